/*
 * Unfollows a topic for a GuruMasterFragment list without blocking the UI. onPreExecute turns on
 * the list's refresh indicator, and doInBackground sends the first Article's topicName as
 * topic_name_string through openSession with the UNFOLLOW_TOPIC sync type. onPostExecute acts only
 * while the fragment has an activity: it asks the activity to rebuild its options menu, shows the
 * error string in a SnackBar on failure, and calls onRefresh.
 */
package app.chat.ui;

import app.chat.message.Article;
import app.chat.message2.ServiceHelper;
import com.github.mrengineer13.snackbar.SnackBar;
import app.exception.ServiceException;
import app.newscenter.service.NewsCenterBinderContract;
import app.response.ServerResponse;
import app.sync.SyncAdapter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

public class UnfollowTopicTask extends AsyncTask<Article, Void, ServerResponse> {

    public final GuruMasterFragment listFragment;

    public UnfollowTopicTask(GuruMasterFragment listFragment) {
        super();
        this.listFragment = listFragment;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        GuruMasterFragment.setRefreshing(listFragment, true);
    }

    @Override
    public ServerResponse doInBackground(Article... params) {
        ServerResponse response = null;
        Bundle args;
        args = new Bundle();
        // Only the first Article is used, so execute needs at least one argument or this index
        // throws.
        String topic_name = params[0].topicName;
        args.putString("topic_name_string", topic_name);
        try {
            NewsCenterBinderContract service = ((NewsCenterBinderContract) ServiceHelper.getService());
            response = (ServerResponse) service.openSession(SyncAdapter.SyncType.UNFOLLOW_TOPIC.ordinal(), args, true);
        } catch (ServiceException e1) {
            e1.printStackTrace();
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
        return response;
    }

    @Override
    public void onPostExecute(ServerResponse type) {
        if (listFragment.getActivity() != null) {
            super.onPostExecute(type);
            listFragment.getActivity().invalidateOptionsMenu();
            ServerResponse response = type;
            if (response != null) {
                if (response.success) {
                    String message = response.resMessage;
                } else {
                    SnackBar.Builder builder = new SnackBar.Builder(listFragment.getActivity());
                    builder.withMessage(response.errorString);
                    builder.show();
                }
            }
            // Runs for every attached completion, including a null response, so the list reloads
            // whether or not the unfollow succeeded.
            listFragment.onRefresh();
        }
    }

}
