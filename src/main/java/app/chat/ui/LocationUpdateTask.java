/*
 * Sends a latitude and longitude to the service's GET_LOCATION session on a background thread and,
 * back on the main thread, may store a town name on the fragment. The result is used only when it
 * is a SuggestionList and the fragment's activity is still present and not finishing. A
 * RemoteException or ServiceException is printed and yields null, which leaves the fragment
 * unchanged.
 */
package app.chat.ui;

import app.chat.message.Suggestion;
import app.chat.message.SuggestionList;
import app.chat.message2.ServiceHelper;
import app.exception.ServiceException;
import app.newscenter.service.NewsCenterBinderContract;
import app.response.ResponseType;
import app.sync.SyncAdapter.SyncType;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.List;

public class LocationUpdateTask
        extends AsyncTask<Void, Void, ResponseType> {

    public final BloggerHomeFragment2 fragment;
    public final float latitude;
    public final float longitude;

    public LocationUpdateTask(BloggerHomeFragment2 fragment,
                              float latitude, float longitude) {
        this.fragment = fragment;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public ResponseType doInBackground(Void... params) {
        // The float coordinates are widened to doubles in the request bundle.
        Bundle args = new Bundle();
        args.putDouble("getLatitude", latitude);
        args.putDouble("getLongitude", longitude);
        try {
            NewsCenterBinderContract service = ServiceHelper.getService();
            return service.openSession(
                    SyncType.GET_LOCATION.ordinal(), args, true);
        } catch (RemoteException | ServiceException remoteException) {
            remoteException.printStackTrace();
        }
        return null;
    }

    @Override
    public void onPostExecute(final ResponseType result) {

        if (fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
            return;
        }

        // Any other result type, including null, is ignored.
        if (result instanceof SuggestionList) {
            List<Suggestion> suggestionItems = ((SuggestionList) result).items;
            if ((suggestionItems != null) && !suggestionItems.isEmpty()) {
                Suggestion suggestion;
                // The loop does not stop at the first match, so the last suggestion with a count
                // of at least 5 wins. Example: counts 2, 7 and 9 set townName to the third
                // suggestion's url, while counts 1 and 4 leave townName unchanged.
                for (int i = 0; i < suggestionItems.size(); i++) {
                    suggestion = suggestionItems.get(i);
                    if (suggestion.count >= 5) {
                        fragment.townName = suggestionItems.get(i).url;
                    }
                }
            }
        }

    }
}
