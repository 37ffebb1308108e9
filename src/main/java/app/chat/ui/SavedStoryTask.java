/*
 * Runs the bundle's request as a READ_IT_LATER session on the bound service in the background
 * while the clicked view is hidden. onPostExecute always shows the view again; a null result from
 * a failed call does nothing more, and results are dropped once the fragment has no activity. A
 * successful ServerResponse deletes the SavedStoriesProvider row whose url equals the bundle's
 * "url_string", sets the empty-view text, swaps the icon, clears the save tag and shows a toast. A
 * failed one shows the server's errorString in the fragment's snackbar.
 */
package app.chat.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import app.chat.message2.ServiceHelper;
import app.exception.ServiceException;
import app.newscenter.service.NewsCenterBinderContract;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.sync.SyncAdapter;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.SavedStoriesProvider;

/**
 * Sends a read-it-later request for a story and removes it from the saved stories on success
 */
public class SavedStoryTask extends AsyncTask<Void, Void, ResponseType> {

    public final BloggerFeedFragment mBloggerFeedFragment;
    public final View mView;
    public final Bundle mBundle;

    public SavedStoryTask(BloggerFeedFragment object, View view, Bundle bundle) {
        mBloggerFeedFragment = object;
        mView = view;
        mBundle = bundle;
    }

    @Override
    public void onPreExecute() {
        // An invisible view receives no clicks, so the same story cannot be sent again until the
        // task finishes.
        mView.setVisibility(View.INVISIBLE);
    }

    @Override
    public ResponseType doInBackground(Void... params) {
        try {
            NewsCenterBinderContract service = ServiceHelper.getService();
            return service.openSession(SyncAdapter.SyncType.READ_IT_LATER.ordinal(), mBundle, true);
        } catch (RemoteException | ServiceException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onPostExecute(ResponseType response) {
        super.onPostExecute(response);
        mView.setVisibility(View.VISIBLE);
        if (mBloggerFeedFragment.getActivity() != null) {
            if (response != null) {
                // The service result is cast to ServerResponse, whose success flag picks the
                // branch.
                ServerResponse serverResponse = (ServerResponse) response;
                if (serverResponse.success) {
                    String[] selectionArgs = new String[1];
                    selectionArgs[0] = mBundle.getString("url_string");
                    mBloggerFeedFragment.getActivity().getContentResolver().delete(SavedStoriesProvider.CONTENT_URI, "url=?", selectionArgs);
                    // The empty-view text is set whenever it exists, whether or not other saved
                    // rows remain.
                    if (null != mBloggerFeedFragment.emptyView) {
                        mBloggerFeedFragment.emptyView.setText("No Favourites found.");
                    }
                    ((ImageView) mView).setBackgroundResource(R.drawable.ic_action_turned_in);
                    mView.setTag(R.string.save, null);
                    Toast.makeText(mBloggerFeedFragment.getActivity(), R.string.delete_successfull_text, Toast.LENGTH_LONG).show();
                } else {
                    mBloggerFeedFragment.snackBar.withMessage(serverResponse.errorString);
                    mBloggerFeedFragment.snackBar.show();
                }
            }
        }
    }
}
