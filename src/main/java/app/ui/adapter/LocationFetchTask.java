/*
 * Runs a location lookup off the UI thread through the bound service, sending the latitude and
 * longitude in a Bundle for a GET_LOCATION session. Back on the UI thread, a SuggestionList result
 * is checked, and if its first entry has count of at least 5, that entry's url text is written
 * into the adapter holder's locationEdit. A remote or service failure returns null, which the
 * result check ignores.
 */
package app.ui.adapter;

import app.chat.message.Suggestion;
import app.chat.message.SuggestionList;
import app.chat.message2.ServiceHelper;
import app.exception.ServiceException;
import app.newscenter.service.NewsCenterBinder;
import app.response.ResponseType;
import app.sync.SyncAdapter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.jallenor.android.journalism.adapters.GuruHeaderAdapter;

import java.util.List;

public class LocationFetchTask extends AsyncTask<Void, Void, ResponseType> {

    public final double longitude, latitude;
    public final GuruHeaderAdapter adapter;

    public LocationFetchTask(final GuruHeaderAdapter adapter, double latitude, double longitude) {
        super();
        this.adapter = adapter;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public ResponseType doInBackground(Void... params) {

        Bundle extras = new Bundle();
        extras.putDouble("getLatitude", latitude);
        extras.putDouble("getLongitude", longitude);

        try {
            // The session type is sent as the enum's ordinal, so reordering SyncType changes the
            // number sent.
            return ((NewsCenterBinder) ServiceHelper.getService()).openSession(SyncAdapter.SyncType.GET_LOCATION.ordinal(), extras, true);
        } catch (RemoteException | ServiceException e) {

            e.printStackTrace();
        }

        // A null result reaches onPostExecute, where the instanceof test is false for null.
        return null;
    }

    @Override
    public void onPostExecute(ResponseType genericResponse) {
        if(genericResponse instanceof SuggestionList) {
            SuggestionList sugList = (SuggestionList) genericResponse;
            List<Suggestion> options = sugList.items;
            // Only the first suggestion counts: with count 4 the field is left unchanged, and with
            // count 5 its url is filled in.
            if (options != null && !options.isEmpty() && options.get(0).count>=5) {
            	adapter.holder.locationEdit.setText(options.get(0).url);
            }
        }
    }
}
