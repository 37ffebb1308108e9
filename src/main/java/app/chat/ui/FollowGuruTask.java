/*
 * Background task that follows a guru. onPreExecute turns on the fragment's refresh spinner.
 * doInBackground sends the first article's personId as guruProfileId through a news-center service
 * session of the GURU_FOLLOW sync type. onPostExecute stops the spinner and reports the result:
 * success shows a toast naming the guru, and failure shows the server's error string in a
 * snackbar. Service and remote errors yield null, which only stops the spinner.
 */
package app.chat.ui;

import app.chat.message.Article;
import app.chat.message2.ServiceHelper;
import app.exception.ServiceException;
import app.newscenter.service.NewsCenterBinder;
import app.newscenter.service.NewsCenterBinderContract;
import app.response.ServerResponse;
import app.sync.SyncAdapter;

import com.github.mrengineer13.snackbar.SnackBar;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Toast;

public class FollowGuruTask extends AsyncTask {

    public final GuruMasterFragment fragment;
    public final Article guru;

    public FollowGuruTask(GuruMasterFragment guruMasterFragment, Article parseArticle) {
        fragment = guruMasterFragment;
        guru = parseArticle;
    }

    @Override
    public Object doInBackground(Object[] params) {
        // The params array itself must be an Article[]. Only the first element's personId is
        // sent, while the toast uses guru's name.
        Article[] articles = (Article[]) params;

        try {
            Bundle followGuruServiceParams = new Bundle();
            followGuruServiceParams.putString("guruProfileId", articles[0].personId);
            NewsCenterBinderContract service = ServiceHelper.getService();
            // The service is cast to NewsCenterBinder, so any other implementation of the contract
            // throws a ClassCastException, which is not caught here.
            return (ServerResponse) ((NewsCenterBinder) service)
                    .openSession(SyncAdapter.SyncType.GURU_FOLLOW.ordinal(), followGuruServiceParams, true);
        } catch (ServiceException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onPostExecute(Object o) {
        ServerResponse response = (ServerResponse) o;
        // If the fragment has lost its activity, the spinner and menu are left as they are and the
        // result is dropped.
        if (fragment.getActivity() == null) {
            return;
        }
        super.onPostExecute(response);
        fragment.getActivity().invalidateOptionsMenu();
        GuruMasterFragment.setRefreshing(fragment, false);
        if (response != null) {
            if (response.success) {
                Toast.makeText(fragment.getActivity(),
                        "You are now following " + guru.guruName,
                        Toast.LENGTH_LONG).show();

                // success is already true here, so only a non-null message decides whether the
                // list is refreshed.
                if (response.success && response.resMessage != null) {
                    fragment.onRefresh();
                }
            } else {
                SnackBar.Builder alert = new SnackBar.Builder(fragment.getActivity());
                alert.withMessage(response.errorString);
                alert.show();
            }
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        GuruMasterFragment.setRefreshing(fragment, true);
    }
}
