/*
 * Unsaves a story on the server in the background and, on success, removes it from local saved
 * stories and resets its bookmark icon. onPreExecute hides the tapped icon view. doInBackground
 * calls openSession on the news service with the READ_IT_LATER sync type and the given args.
 * onPostExecute shows the icon again and applies the result. args must hold "url_string", which
 * identifies the local row to delete.
 */
package app.chat.ui;

import app.chat.message2.ServiceHelper;
import app.exception.ServiceException;
import app.newscenter.service.NewsCenterBinderContract;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.sync.SyncAdapter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.SavedStoriesProvider;

public class UnsaveStoryTask extends AsyncTask<Void, Void, ResponseType> {

    public final Bundle args;
    public final View itemView;

public final BloggerHomeFragment3 fragment;

public UnsaveStoryTask(BloggerHomeFragment3 fragment, View item, Bundle args) {
        this.fragment = fragment;
        this.itemView = item;
        this.args = args;
        }

@Override
public void onPreExecute() {
        // The icon is hidden while the request runs and made visible again in onPostExecute,
        // whether it succeeds or fails.
        itemView.setVisibility(View.INVISIBLE);
        }

@Override
public ResponseType doInBackground(Void... params) {
        try {
        NewsCenterBinderContract newsService = ServiceHelper.getService();

        ResponseType responseObject = newsService.openSession(SyncAdapter.SyncType.READ_IT_LATER.ordinal(), args, true);

        return responseObject;
        } catch (RemoteException | ServiceException e) {
        e.printStackTrace();
        }
        return null;
        }

@Override
    public void onPostExecute(ResponseType responseType) {
        super.onPostExecute(responseType);
        itemView.setVisibility(View.VISIBLE);
        // A null activity means the fragment is detached, so no content resolver or toast context
        // is available.
        if (fragment.getActivity() != null && responseType != null) {
            ServerResponse response = (ServerResponse) responseType;
        if (response.success) {
        String uri = args.getString("url_string");
        String[] selectionSearchArgs = new String[]{
        uri};
        // Deletes every saved-story row whose url column equals url_string.
        fragment.getActivity().getContentResolver().delete(SavedStoriesProvider.CONTENT_URI, "url=?", selectionSearchArgs);
        if (BloggerHomeFragment3.getEmptyView(fragment) != null) {
            BloggerHomeFragment3.getEmptyView(fragment).setText("No Favourites found.");
        }
        ((ImageView) itemView).setBackgroundResource(R.drawable.ic_action_turned_in);
        ((ImageView) itemView).setTag(R.string.save, null);
        Toast.makeText(fragment.getActivity(), R.string.delete_successfull_text, Toast.LENGTH_LONG).show();
        } else {
            // On failure the server's errorString is logged and shown in the fragment's snackbar.
            Log.i(BloggerHomeFragment3.TAG, "failure case");
            Log.i(BloggerHomeFragment3.TAG, response.errorString);
            fragment.snackbar.withMessage(response.errorString);
            fragment.snackbar.show();
        }
        }

        }
}
