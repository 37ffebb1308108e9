/*
 * Applies a contact-sync reply to the ContactsMapProvider content provider. parseObject reads a
 * response code and, on 200, unwraps rjournalist and contacts, then takes one of two paths fixed
 * by isFullSync at construction. The incremental path matches each returned row to a local entry
 * in the caller's contactMap by clientid. It then deletes that row, confirms it or marks it
 * failed, addressing it by localId. The full path updates rows selected by serverId. Both paths
 * queue ContentProviderOperations, apply them in one batch, and record the server's currtime as
 * contact_sync_ts in RediffApplication.appHelper.
 */
package app.journalism.parser;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.jallenor.android.journalism.provider.ContactsMapProvider;
import com.jallenor.androidlib.RediffApplication;

import java.util.ArrayList;
import java.util.HashMap;

import app.contact.ContactMapEntry;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;
import app.ui.dialog.SettingsCache;

import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;

public class ContactSyncHandler extends SettingsParser<ResponseType> {

    /**
     * Fixed in the constructor. It selects which reply layout and which update rules parseObject
     * applies.
     */
    public boolean isFullSync = false;
    public String rootKey = "rjournalist";
    /**
     * Keyed by the clientid the server echoes back. Each entry supplies the localId and syncState
     * of a pending local change. It is only read here, and only by the incremental path.
     */
    public final HashMap<Integer, ContactMapEntry> contactMap;
    public Context context;

    public ContactSyncHandler(Context context, HashMap<Integer, ContactMapEntry> contactMap, boolean isFullSync) {
        super();
        this.contactMap = contactMap;
        this.context = context;
        this.isFullSync = isFullSync;
    }

    @Override
    public ResponseType parseObject(JsonObject jsonResponse) {

        ServerResponse response = new ServerResponse();
        Log.d("ContactSync", "Response Received :  " + System.currentTimeMillis());
        // A top-level responseCode wins. A malformed @attributes object is silently ignored,
        // leaving errorCode at its initial value so no case below matches.
        if (jsonResponse.map.containsKey("responseCode")) {
            response.errorCode = Integer.parseInt(jsonResponse.optString("responseCode"));
        } else if (jsonResponse.map.containsKey("@attributes")) {
            try {
                JsonObject attributes = jsonResponse.getJsonObject("@attributes");
                if (attributes.map.containsKey("responseCode"))
                    response.errorCode = Integer.parseInt(attributes.optString("responseCode"));
            } catch (JsonException ignored) {

            }
        }

        switch (response.errorCode) {
            case 200:

                // Incremental reply layout: an optional rjournalist wrapper, then contacts holding
                // status, a data array and currtime.
                if (!isFullSync) {
                    // The preset code 2 remains if contacts or status is missing, or if a
                    // JsonException ends parsing, because the catch below is empty.
                    response.success = false;
                    response.errorCode = 2;
                    try {
                        if (jsonResponse.has(rootKey)) jsonResponse = jsonResponse.getJsonObject(rootKey);

                        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

                        if (jsonResponse.map.containsKey("contacts")) {
                            jsonResponse = jsonResponse.getJsonObject("contacts");
                            if (jsonResponse.map.containsKey("status")) {
                                boolean isSuccess = jsonResponse.get("status").toString()
                                                               .equalsIgnoreCase("success");

                                if (isSuccess) {
                                    JsonArray array = jsonResponse.getJsonArray("data");
                                    Log.d("ContactSync", "Response rows got :" + array.length());

                                    for (int i = 0; i < array.length(); i++) {
                                        JsonObject data = array.getJsonObject(i);
                                        // Rows whose status is not 1 are skipped. Rows whose
                                        // clientid is not in contactMap are skipped too, so only
                                        // changes held in the map are acted on.
                                        if (data.getInt("status") == 1) {
                                            ContactMapEntry entry = contactMap.get(data.getInt("clientid"));
                                            ContentProviderOperation.Builder builder;

                                            if (entry != null) {
                                                // syncState 2 deletes the local row. syncState 1
                                                // confirms it by setting syncstate 0 and storing the
                                                // server's prcid and rowid. Any other state sets
                                                // syncstate to -2. Each row is addressed by
                                                // appending its localId to the content URI.
                                                if (entry.getSyncState() == 2) {
                                                    builder = ContentProviderOperation.newDelete(Uri.withAppendedPath(
                                                            ContactsMapProvider.contentUri,
                                                            String.valueOf(entry.localId)
                                                    ));
                                                } else if (entry.getSyncState() == 1) {
                                                    builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(
                                                            ContactsMapProvider.contentUri,
                                                            String.valueOf(entry.localId)
                                                    ));

                                                    ContentValues values = new ContentValues();
                                                    values.put(
                                                            "syncstate",
                                                            0
                                                    );

                                                    values.put(
                                                            "prcId",
                                                            data.optString("prcid")
                                                    );

                                                    values.put(
                                                            "serverId",
                                                            data.optString("rowid")
                                                    );

                                                    // Example: the row {status:1, clientid:7,
                                                    // globalstatus:0}, with entry 7 in state 1, gives an
                                                    // update with syncstate 0 and invitestate 1. With
                                                    // globalstatus 1 it would be invitestate 3.
                                                    if (data.getInt("globalstatus") == 1) {
                                                        values.put(
                                                                "invitestate",
                                                                3
                                                        );

                                                    } else {
                                                        values.put(
                                                                "invitestate",
                                                                1
                                                        );
                                                    }

                                                    builder.withValues(values);
                                                } else {
                                                    builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(
                                                            ContactsMapProvider.contentUri,
                                                            String.valueOf(entry.localId)
                                                    ));
                                                    builder.withValue(
                                                            "syncstate",
                                                            -2
                                                    );
                                                }

                                                ops.add(builder.build());
                                            }
                                        }
                                    }
                                    Log.d("ContactSync",
                                          "End of Parsing response :  " + System.currentTimeMillis());

                                    // The batch runs only when something was queued. On
                                    // RemoteException, OperationApplicationException or
                                    // NullPointerException, the method returns at once with
                                    // errorCode 2, leaving success false and the timestamp
                                    // unchanged.
                                    if (ops.size() > 0) {
                                        try {
                                            ContentProviderResult[] results = context.getContentResolver().applyBatch(
                                                    ContactsMapProvider.authority,
                                                    ops
                                            );
                                            Log.d("ContactSync",
                                                  "Response updated rows" + results.length);
                                        } catch (RemoteException | OperationApplicationException | NullPointerException e) {
                                            e.printStackTrace();
                                            return response;
                                        }

                                    }
                                    Log.d("ContactSync",
                                          "End of DB ops Received :  " + System.currentTimeMillis());
                                    // On this path currtime is stored only while contact_sync_ts
                                    // is still empty, so later incremental replies never move it.
                                    // Both stringCache and saveValue are written so cached reads
                                    // and the saved value agree.
                                    if (RediffApplication.appHelper.getString(
                                            "contact_sync_ts",
                                            ""
                                    ).equals("") && jsonResponse.map.containsKey("currtime")) {
                                        SettingsCache settings = RediffApplication.appHelper;
                                        String currentTime = jsonResponse.get("currtime").toString();
                                        settings.stringCache.put("contact_sync_ts", currentTime);
                                        settings.saveValue("contact_sync_ts", currentTime);
                                    }

                                    response.success = true;
                                    response.errorCode = 0;

                                } else {
                                    // A non-success status gives code 6 with the server's
                                    // errorMessage, and nothing is applied.
                                    response.errorCode = 6;
                                    response.errorString = jsonResponse.get("errorMessage")
                                                                       .toString();
                                }

                            }
                        }
                    } catch (JsonException ignored) {

                    }
                } else {
                    // Full reply layout: contacts holding status, a contacts array and currtime.
                    // Every row becomes an update, and contactMap is not consulted.
                    response.success = false;
                    response.errorCode = 2;
                    try {
                        if (jsonResponse.has(rootKey))
                            jsonResponse = jsonResponse.getJsonObject(rootKey);

                        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                        if (jsonResponse.map.containsKey("contacts")) {
                            jsonResponse = jsonResponse.getJsonObject("contacts");
                            if (jsonResponse.map.containsKey("status")) {
                                boolean isSuccess = jsonResponse.get("status").toString()
                                                               .equalsIgnoreCase("success");

                                if (isSuccess) {
                                    JsonArray array = jsonResponse.getJsonArray("contacts");
                                    Log.d("ContactSync",
                                          "Response rows got :" + array.length());
                                    for (int i = 0; i < array.length(); i++) {
                                        JsonObject contact = array.getJsonObject(i);
                                        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(
                                                ContactsMapProvider.contentUri);
                                        ContentValues values = new ContentValues();
                                        values.put(
                                                "syncstate",
                                                0
                                        );

                                        values.put(
                                                "prcId",
                                                contact.optString("prcid")
                                        );

                                        values.put(
                                                "serverId",
                                                contact.optString("rowid")
                                        );

                                        // invitestate starts at 1, or 3 when globalstatus is 1,
                                        // then localstatus is added when present. For example,
                                        // globalstatus 1 with localstatus 1 gives 4, and
                                        // globalstatus 0 with no localstatus gives 1.
                                        int invState = 1;
                                        if (contact.getInt("globalstatus") == 1) {
                                            invState = 3;
                                        }

                                        if (contact.map.containsKey("localstatus")) {
                                            invState += contact.getInt("localstatus");
                                        }

                                        values.put("invitestate", invState);
                                        // The local row is chosen by serverId equal to the
                                        // server's rowid, not by local id.
                                        builder.withSelection("serverId=?", new String[]{contact.get("rowid").toString()});
                                        builder.withValues(values);
                                        ops.add(builder.build());
                                    }
                                    Log.d("ContactSync",
                                          "End of Parsing response :  " + System.currentTimeMillis());

                                    if (ops.size() > 0) {
                                        try {
                                            ContentProviderResult[] results = context.getContentResolver().applyBatch(
                                                    ContactsMapProvider.authority,
                                                    ops
                                            );
                                            Log.d("ContactSync", "Response updated rows" + results.length);
                                        } catch (RemoteException | OperationApplicationException | NullPointerException e) {
                                            e.printStackTrace();
                                            return response;
                                        }

                                    }
                                    Log.d("ContactSync",
                                          "End of DB ops Received :  " + System.currentTimeMillis());
                                    // Unlike the incremental path, a full sync overwrites
                                    // contact_sync_ts whenever currtime is present.
                                    if (jsonResponse.map.containsKey("currtime")) {

                                        SettingsCache settings = RediffApplication.appHelper;
                                        String currentTime = jsonResponse.get("currtime").toString();
                                        settings.stringCache.put("contact_sync_ts", currentTime);
                                        settings.saveValue("contact_sync_ts", currentTime);
                                    }
                                    response.success = true;
                                    response.errorCode = 0;
                                } else {
                                    // currtime is recorded even when the status is not success,
                                    // before code 6 is set.
                                    if (jsonResponse.map.containsKey("currtime")) {
                                        SettingsCache settings = RediffApplication.appHelper;
                                        String currentTime = jsonResponse.get("currtime").toString();
                                        settings.stringCache.put("contact_sync_ts", currentTime);
                                        settings.saveValue("contact_sync_ts", currentTime);
                                    }
                                    response.errorCode = 6;
                                    response.errorString = jsonResponse.get("errorMessage")
                                                                       .toString();
                                }

                            }

                        }
                    } catch (JsonException ignored) {

                    }
                }
                break;

            // Here and in the -1/500 case, errorMessage is read from the top-level object, because
            // unwrapping happens only in the 200 case.
            case 307:
                response.success = false;
                response.errorString = jsonResponse.optString("errorMessage");
                break;

            case -1:
            case 500:
                response.success = false;
                response.errorString = jsonResponse.optString("errorMessage");
                break;
        }
        return response;
    }

    @Override
    public ResponseType parseArray(JsonArray o) {
        // Array replies are not handled and yield null.
        return null;
    }
}
