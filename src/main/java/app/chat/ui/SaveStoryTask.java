/*
 * Saves the current story for later reading through the news center service and records its URL in
 * SavedStoriesProvider. onPreExecute hides the view, and doInBackground sends args through
 * openSession with the READ_IT_LATER sync type. onPostExecute acts only while the fragment has an
 * activity and a response arrived. It then shows the view without elevation. On success it toasts,
 * restyles the view as saved and upserts the URL row; on failure it reports the error string.
 */
package app.chat.ui;

import app.chat.message2.ServiceHelper;
import app.exception.ServiceException;
import app.newscenter.service.NewsCenterBinderContract;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.sync.SyncAdapter;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.SavedStoriesProvider;
import com.jallenor.android.journalism.ui.WebUIFragment;

public class SaveStoryTask extends AsyncTask<Void, Void, ResponseType> {

    public final Bundle args;
    public final WebUIFragment fragment;
    public final View view;

    public SaveStoryTask(WebUIFragment fragment, View view, Bundle args) {
        super();
        this.fragment = fragment;
        this.view = view;
        this.args = args;
    }

    @Override
    public void onPreExecute() {
        view.setVisibility(View.INVISIBLE);
    }

    @Override
    public ResponseType doInBackground(Void... params) {
        ResponseType response = null;
        try {
            NewsCenterBinderContract service = ((NewsCenterBinderContract) ServiceHelper.getService());
            // The sync type is sent as its enum ordinal. Service or remote errors are printed and
            // leave the response null.
            response = (ResponseType) service.openSession(SyncAdapter.SyncType.READ_IT_LATER.ordinal(), args, true);
        } catch (RemoteException | ServiceException e1) {
            e1.printStackTrace();
        }
        return response;
    }

    @Override
    public void onPostExecute(ResponseType type) {
        super.onPostExecute(type);
        if (fragment.getActivity() != null) {
            if (type != null) {
                view.setVisibility(View.VISIBLE);
                // setElevation exists only from Lollipop on, so older devices skip it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    view.setElevation(0);
                }
                ServerResponse response = (ServerResponse) type;
                if (response.success) {
                    Toast.makeText(fragment.getActivity(), R.string.saved_successfull_text, Toast.LENGTH_LONG).show();
                    ((TextView) view).setText(fragment.context.getString(R.string.button_saved));
                    ((TextView) view).setBackgroundColor(fragment.context.getResources().getColor(R.color.white_btn));
                    ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_beenhere, 0, 0, 0);

                    // currentUrl is read when the response arrives, not when the task was started.
                    String url = fragment.currentUrl;
                    Cursor cursor = fragment.context.getContentResolver().query(SavedStoriesProvider.CONTENT_URI, new String[]{"_id"}, "url=?", new String[]{url}, null);

                    ContentValues values = new ContentValues();
                    values.put("url", url);
                    // Upsert by URL: a null, closed or empty cursor leads to an insert, while a
                    // cursor with one or more matching rows leads to an update of those rows. This
                    // code therefore never adds a second row for a URL that is already stored.
                    if (cursor == null || cursor.isClosed() || cursor.getCount() <= 0) {
                        fragment.context.getContentResolver().insert(SavedStoriesProvider.CONTENT_URI, values);
                    } else {
                        fragment.context.getContentResolver().update(SavedStoriesProvider.CONTENT_URI, values, "url=?", new String[]{url});
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                } else {
                    if (response.errorCode == 4) {
                        fragment.showActionSnack(response.errorString, 2);
                    } else {
                        Toast.makeText(fragment.getActivity(), response.errorString, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
}
