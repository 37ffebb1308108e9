/*
 * Asks the bound news-center service, off the main thread, for a GET_LOCATION session with the
 * given coordinates. The float coordinates are widened to double under "getLatitude" and
 * "getLongitude". A RemoteException or ServiceException is printed and yields null, and
 * onPostExecute ignores the result either way.
 */
package app.chat.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import app.chat.message2.ServiceHelper;
import app.exception.ServiceException;
import app.newscenter.service.NewsCenterBinderContract;
import app.response.ResponseType;
import app.sync.SyncAdapter;

/**
 * Task used to fetch location
 */
public class LocationFetchTask extends AsyncTask<Void, Void, ResponseType> {

    public final float longitude;

    public final float latitude;

    public LocationFetchTask(BloggerFeedFragment object, float latitude, float longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public ResponseType doInBackground(Void... params) {
        Bundle bundle = new Bundle();
        bundle.putDouble("getLatitude", latitude);
        bundle.putDouble("getLongitude", longitude);
        try {
            NewsCenterBinderContract service = ServiceHelper.getService();
            return service.openSession(SyncAdapter.SyncType.GET_LOCATION.ordinal(), bundle, true);
        } catch (RemoteException | ServiceException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onPostExecute(ResponseType response) {

    }
}
