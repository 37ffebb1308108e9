/*
 * Brings the stored location table in line with the server's "rjournalist" reply, which lists
 * towns and localities in two arrays of the same shape. Both arrays are merged into one map keyed
 * by gid, and each stored row is then compared with that map. A row whose gid is in the map is
 * updated if a field differs and is taken out of the map, a row whose gid is absent is deleted,
 * and what remains in the map is inserted. All changes reach the provider in one applyBatch call,
 * after which observers are notified and a list version is stored. Any exception yields success
 * false.
 */
package app.journalism.parser;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.jallenor.android.journalism.provider.LocProvider;
import com.jallenor.androidlib.RediffApplication;

import j.b.JsonArray;
import j.b.JsonObject;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Parser that syncs the server's town and locality list into {@link LocProvider}.
 */
public class LocationListParser extends SettingsParser<ResponseType> {
    public Context context;


    public LocationListParser(Context context) {
        this.context = context;
    }


    @Override
    public ResponseType parseObject(JsonObject jsonObject) {


        ServerResponse serverResponse = new ServerResponse();

        ArrayList<ContentProviderOperation> operationList;
        List<LocationEntry> incomingList;
        HashMap<String, LocationEntry> incomingMap;
        Cursor cursor;

        try {

            operationList = new ArrayList<ContentProviderOperation>();

            incomingList = new ArrayList<LocationEntry>();
            incomingMap = new HashMap<String, LocationEntry>();

            JsonObject rjournalistObj = jsonObject.getJsonObject("rjournalist");

            JsonArray town_arr = rjournalistObj.getJsonArray("towns");

            for (int i = 0; i < town_arr.length(); i++) {
                JsonObject job_value = town_arr.getJsonObject(i);
                LocationEntry location = new LocationEntry(job_value.optString("locality"),
                        job_value.optString("town"), job_value.optString("state"), job_value.optString("y"),
                        job_value.optString("x"), job_value.optString("gid"));
                incomingList.add(location);
            }

            JsonArray loc_arr = rjournalistObj.getJsonArray("localities");

            for (int i = 0; i < loc_arr.length(); i++) {
                JsonObject job_value = loc_arr.getJsonObject(i);

                LocationEntry location = new LocationEntry(job_value.optString("locality"),
                        job_value.optString("town"), job_value.optString("state"), job_value.optString("y"),
                        job_value.optString("x"), job_value.optString("gid"));

                incomingList.add(location);
            }

            // put list to hashmap
            for (LocationEntry entry : incomingList) {
                incomingMap.put(entry.groupId, entry);
            }

            cursor = context.getContentResolver().query(LocProvider.contentUri,
                    null, null, null, null);

            String id;
            String locality;
            String town;
            String state;
            String latitude;
            String longitude;
            String gId;

            // The query has no projection or selection, so every stored row is visited once.
            while (cursor.moveToNext()) {

                id = cursor.getString(cursor.getColumnIndex("_id"));
                locality = cursor.getString(cursor.getColumnIndex("locality"));
                town = cursor.getString(cursor.getColumnIndex("town"));
                state = cursor.getString(cursor.getColumnIndex("state"));
                latitude = cursor.getString(cursor.getColumnIndex("y"));
                longitude = cursor.getString(cursor.getColumnIndex("x"));
                gId = cursor.getString(cursor.getColumnIndex("gid"));

                // Taking a matched gid out of the map marks it as handled, which keeps it out of
                // the insert loop below.
                LocationEntry match = incomingMap.get(gId);
                if (match != null) {

                    // remove entry from map
                    incomingMap.remove(gId);

                    // A row is addressed by the content URI with its _id appended as the last path
                    // segment.
                    Uri existingUri = LocProvider.contentUri.buildUpon().appendPath(id).build();

                    // A null incoming field never counts as a change, so a row whose only
                    // difference is a null latitude is left alone. If another field differs, the
                    // update also writes that null. gid is not compared because rows were matched
                    // by it.
                    if ((match.locality != null && !match.locality.equals(locality))
                            || (match.town != null && !match.town.equals(town))
                            || (match.state != null && !match.state.equals(state))
                            || (match.latitude != null && !match.latitude.equals(latitude))
                            || (match.longitude != null && !match.longitude.equals(longitude))
                            ) {
                        // Update existing record

                        operationList.add(ContentProviderOperation.newUpdate(existingUri)
                                .withValue("locality", match.locality)
                                .withValue("town", match.town)
                                .withValue("state", match.state)
                                .withValue("y", match.latitude)
                                .withValue("x", match.longitude)
                                .build());
                    } else {
                        Log.i("LocationsListParser", "No action: " + existingUri);
                    }
                } else {
                    // Entry existing in table but not in incoming list - Delete it...
                    Uri deleteUri = LocProvider.contentUri.buildUpon().appendPath(id).build();
                    // The gid of this row is in neither incoming array, so the row is removed.
                    operationList.add(ContentProviderOperation.newDelete(deleteUri).build());
                }
            }

            cursor.close();

            //now save the locations
            //save new entries

            for (LocationEntry entry : incomingMap.values()) {

                // Inserts carry gid, unlike updates, because gid is what later syncs match rows
                // by.
                operationList.add(ContentProviderOperation.newInsert(LocProvider.contentUri)
                        .withValue("locality", entry.locality)
                        .withValue("town", entry.town)
                        .withValue("state", entry.state)
                        .withValue("y", entry.latitude)
                        .withValue("x", entry.longitude)
                        .withValue("gid", entry.groupId)
                        .build());
            }

            // Updates and deletes are queued before inserts and applied in one batch; a single
            // notifyChange follows instead of one per row.
            context.getContentResolver().applyBatch(LocProvider.authority, operationList);
            context.getContentResolver().notifyChange(LocProvider.contentUri, null, false);


            // The stored version is the server version plus 0.1, so "3" becomes 3.1; a non-numeric
            // version leaves 0.1.
            float version = 0.1f;

            try {
                version = version + Float.parseFloat(rjournalistObj.get("version").toString());
            } catch (NumberFormatException nfe) {
            }
            String versionString = String.valueOf(version);
            // The same string goes to stringCache and through saveValue under one key.
            RediffApplication.appHelper.stringCache.put("Location_list_version", versionString);
            RediffApplication.appHelper.saveValue("Location_list_version", versionString);
            serverResponse.success = true;

            return serverResponse;


        } catch (Exception e) {
            serverResponse.success = false;
            return serverResponse;
        }
    }


    /**
     * Holds one incoming row with final fields; groupId is the gid used to match stored rows.
     */
    public static class LocationEntry {

        public final String locality;
        public final String town;
        public final String state;
        public final String latitude;
        public final String longitude;
        public final String groupId;

        public LocationEntry(String locality, String town, String state, String latitude, String longitude, String gId) {
            this.locality = locality;
            this.town = town;
            this.state = state;
            this.latitude = latitude;
            this.longitude = longitude;
            this.groupId = gId;
        }

    }

    @Override
    public ResponseType parseArray(JsonArray jsonArray) {
        return null;
    }


}
