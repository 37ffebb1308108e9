/*
 * Asks the news service, off the main thread, to open a read-it-later session with the fragment's
 * arguments. Back on the main thread it stores the story in the saved-stories provider on success,
 * or shows the server's error in a snack bar. The story and arguments come in through the
 * constructor, and values passed to execute are ignored.
 */
package app.chat.ui;

import app.newscenter.service.NewsCenterBinder;
import app.newscenter.service.NewsCenterBinderContract;
import app.chat.message2.ServiceHelper;
import app.exception.ServiceException;
import app.sync.SyncAdapter;
import app.response.ResponseType;
import app.response.ServerResponse;
import com.github.mrengineer13.snackbar.SnackBar;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.model.BloggerHome;
import com.jallenor.android.journalism.provider.SavedStoriesProvider;

public class ReadLaterSaveTask extends AsyncTask<BloggerHome, Void, ResponseType> {
    public final DetailsFragment fragment;
    public final Bundle arguments;
    public final BloggerHome story;

    public ReadLaterSaveTask(DetailsFragment fragment, Bundle arguments, BloggerHome story) {
        this.fragment = fragment;
        this.arguments = arguments;
        this.story = story;
    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public ResponseType doInBackground(BloggerHome... params) {
        ResponseType result = null;

        try {
            NewsCenterBinderContract service = ServiceHelper.getService();
            // The sync type is passed as its ordinal, and the service is cast to NewsCenterBinder.
            result = ((NewsCenterBinder) service).openSession(SyncAdapter.SyncType.READ_IT_LATER.ordinal(), arguments, true);
        } catch (RemoteException|ServiceException e) {
            e.printStackTrace();
        }
        return result;
    }

    @SuppressLint("NewApi")
    @Override
    public void onPostExecute(ResponseType result) {
        super.onPostExecute(result);
        // Stops if the fragment was detached while the request ran, since every later step needs
        // its activity.
        if (null == fragment.getActivity()) return;
        if (null != result) {
            ServerResponse serverResponse = (ServerResponse) result;
            if (serverResponse.success) {
                Toast.makeText(fragment.getActivity(), R.string.saved_successfull_text, Toast.LENGTH_LONG).show();
                // The story's url is the key: a saved row with the same url is updated with the
                // fresh fields; otherwise a new row is inserted.
                Cursor newsCursor = fragment.getActivity().getContentResolver().query(SavedStoriesProvider.CONTENT_URI, null, "url=?",
                                new String[]{story.getUrl()}, null);
                ContentValues contentValues = new ContentValues();
                contentValues.put("description", story.getDescription());
                contentValues.put("profile_image", story.getProfileImage());
                contentValues.put("image_path", story.getImageUrl());
                contentValues.put("title", story.getTitle());
                contentValues.put("url", story.getUrl());
                contentValues.put("profile_name", story.getProfileName());
                contentValues.put("screen_name", story.getScreenName());
                contentValues.put("source", story.getSource());
                contentValues.put("tags", story.getTags());
                contentValues.put("utime", story.getClusterImageHarvestTime());
                if (null != newsCursor && !newsCursor.isClosed() && newsCursor.getCount() > 0 && newsCursor.moveToFirst()) {
                    int postIdIndex = newsCursor.getColumnIndex("url");
                    // postId is the url read back from the matched row, so the update selects the
                    // same rows as the query.
                    String postId = newsCursor.getString(postIdIndex);
                    fragment.getActivity().getContentResolver().update(SavedStoriesProvider.CONTENT_URI, contentValues, "url=?", new String[]{postId});
                } else {
                    fragment.getActivity().getContentResolver().insert(SavedStoriesProvider.CONTENT_URI, contentValues);
                }
                if (null != newsCursor) {
                    newsCursor.close();
                }
            } else {
                // On failure nothing is stored; the server's error text is logged and shown.
                Log.i("Details Activity", "failure case");
                Log.i("Details Activity", serverResponse.errorString);
                SnackBar.Builder alertBuilder = new SnackBar.Builder(fragment.getActivity());
                alertBuilder.withMessage(serverResponse.errorString);
                alertBuilder.show();
            }
        }
    }
}
