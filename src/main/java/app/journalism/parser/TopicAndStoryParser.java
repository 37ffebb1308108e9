/*
 * Parses replies whose layout depends on requestType into a ServerResponse and mirrors their
 * results into local content providers. The status comes from "rjournalist" for types 0 and 2,
 * from "appsstatus" for type 4, and from the top level otherwise. "Success" or "true", in any
 * case, counts as success; anything else gives errorCode 600 with a string resource. On success,
 * type 3 inserts or updates a TopicProvider row named by topicName, type 5 deletes one, and type 1
 * queues saved-story inserts and updates through saveStories and then stamps a "Last updated"
 * time. JSON key names are public fields at the end of the class.
 */
package app.journalism.parser;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import app.helpers.AppUtils;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.SavedStoriesProvider;
import com.jallenor.android.journalism.provider.TopicProvider;
import com.jallenor.androidlib.RediffApplication;

import j.b.JsonArray;
import j.b.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class TopicAndStoryParser extends SettingsParser<ServerResponse> {

    /**
     * Supplies string resources for error messages and the content resolver for both providers.
     */
    public Context context;
    /**
     * Picks the parsing branch; values 0 to 5 are handled. Any other value reads a top-level
     * status and message, and on success leaves the response exactly as constructed.
     */
    public int requestType;
    /**
     * Used only by type 3 as the "topicname" column; the two-argument constructor leaves it null.
     */
    public String topicName;

    public TopicAndStoryParser(Context context, int requestType) {
        this.context = context;
        this.requestType = requestType;
    }

    public TopicAndStoryParser(Context context, int requestType, String topicName) {
        this.context = context;
        this.requestType = requestType;
        this.topicName = topicName;
    }

    /**
     * Replaced by a fresh list at the start of each parseObject call and filled by saveStories.
     * saveStories therefore depends on parseObject having run first on this instance.
     */
    public ArrayList<ContentProviderOperation> operations;

    @Override
    public ResponseType parseObject(JsonObject obj) {

        Log.i("a.k.a.a.m.s0", AppUtils.newBuilderWith("Response: ").append(obj.toString()).toString());

        ServerResponse response = new ServerResponse();
        operations = new ArrayList<>();

        try {
            String status = "", message = "";
            if (requestType == 0 || requestType == 2) {
                JsonObject journalObj = obj.optObject(journalistKey);
                status = journalObj.optString(statusKey);
            } else if (requestType == 4) {
                JsonObject newsStatusObj = obj.optObject(appsStatusKey);
                status = newsStatusObj.optString(appsMessageKey);
                newsStatusObj.optString(codeKey);
            } else {
                status = obj.optString(statusKey);
            }
            // Types 3 and 5 read their message from "rjournalist" later, and type 4 reads none.
            if (requestType != 3
                    && requestType != 5
                    && requestType != 4) {
                message = obj.optString(messageKey);
            }
            // Matching ignores case, so "SUCCESS" and "True" also count.
            if (status.equalsIgnoreCase("Success") || status.equalsIgnoreCase("true")) {
                if (requestType == 0
                        || requestType == 2
                        || requestType == 4) {
                    // For these types, success is the only field set.
                    response.success = true;
                } else if (requestType == 3) {
                    JsonObject journalistObj = obj.optObject(journalistKey);
                    String code = journalistObj.optString(codeKey);
                    message = journalistObj.optString(messageKey);

                    // itemId stays 0 unless the code is 200, so for code 210 the lookup and write
                    // below use topicid 0.
                    int itemId = 0;
                    if (code.equalsIgnoreCase("200")) {
                        response.success = true;
                        itemId = journalistObj.optInt(itemIdKey);
                    } else if (code.equalsIgnoreCase("210")) {
                        response.success = false;
                        response.errorCode = Integer.parseInt(code);
                        response.errorString = context.getResources().getString(R.string.topic_followed);//Already followed
                    }

                    // Acts as an upsert: the topicid query decides between an update of the
                    // existing row and an insert. Both writes carry the same values, including
                    // resulttype 2000.
                    if (code.equalsIgnoreCase("200") || code.equalsIgnoreCase("210")) {
                        String selection = "topicid=?";
                        String[] selectionArgs = {String.valueOf(itemId)};
                        Cursor cursor = context.getContentResolver().query
                                (TopicProvider.CONTENT_URI, null, selection, selectionArgs, null);
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("topicid", Integer.valueOf(itemId));
                        contentValues.put("topicname", topicName);
                        contentValues.put("resulttype", Integer.valueOf(2000));
                        if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0 && cursor.moveToFirst()) {
                            context.getContentResolver().update(TopicProvider.CONTENT_URI, contentValues, selection, selectionArgs);
                        } else {
                            context.getContentResolver().insert(TopicProvider.CONTENT_URI, contentValues);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                } else if (requestType == 5) {
                    JsonObject journalistObj = obj.optObject(journalistKey);
                    String code = journalistObj.optString(codeKey);
                    message = journalistObj.optString(messageKey);

                    // As in type 3, itemId is 0 unless the code is 200. Here codes 210 and 211
                    // copy the server message into errorString, and all three codes delete the
                    // matching topic row.
                    int itemId = 0;
                    if (code.equalsIgnoreCase("200")) {
                        response.success = true;
                        itemId = journalistObj.optInt(itemIdKey);
                    } else if (code.equalsIgnoreCase("210")) {
                        response.success = false;
                        response.errorCode = Integer.parseInt(code);
                        response.errorString = message;//Already followed
                    } else if (code.equalsIgnoreCase("211")) {
                        response.success = false;
                        response.errorCode = Integer.parseInt(code);
                        response.errorString = message;
                    }

                    if (code.equalsIgnoreCase("200") || code.equalsIgnoreCase("210") || code.equalsIgnoreCase("211")) {
                        String selection = "topicid=?";
                        String[] selectionArgs = {String.valueOf(itemId)};
                        context.getContentResolver().delete(TopicProvider.CONTENT_URI, selection, selectionArgs);
                    }
                } else if (requestType == 1) {
                    if (obj.map.containsKey("responseCode")) {
                        // Without "responseCode", errorCode keeps its starting value, and the
                        // switch below decides the outcome from that.
                        response.errorCode = Integer.parseInt(obj.optString("responseCode"));
                    }
                    // Every case except 200 returns from inside the try, so the "Last updated" stamp
                    // below is skipped on those paths.
                    switch (response.errorCode) {
                        case -1:
                            response.success = false;
                            response.errorString = obj.optString("errorMessage");
                            response.errorString = obj.optString("errorMessage");
                            return response;
                        case 200:
                            // saveStories fills this same response object, so its return value is
                            // not needed here.
                            saveStories(response, obj);
                            break;
                        case 307:
                            response.success = false;
                            response.errorString = obj.optString("errorMessage");
                            return response;
                        case 500:
                            response.success = false;
                            response.errorString = obj.optString("errorMessage");
                            response.errorString = obj.optString("errorMessage");
                            return response;
                        default:
                            return response;
                    }
                }
            } else if (status.equalsIgnoreCase("Failure")) {
                // All three non-success branches give the same result: errorCode 600 with the
                // status_failure_string resource.
                response.success = false;
                response.errorCode = 600;
                response.errorString = context.getResources().getString(R.string.status_failure_string);
            } else if (status.equalsIgnoreCase("false")) {
                response.success = false;
                response.errorCode = 600;
                response.errorString = context.getResources().getString(R.string.status_failure_string);
            } else {
                response.success = false;
                response.errorCode = 600;
                response.errorString = context.getResources().getString(R.string.status_failure_string);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including one from resource lookup or a provider call, ends here with
            // errorCode 1. The type 1 stamp below still runs afterwards.
            response.success = false;
            response.errorString = "Unexpected Error, please try again later";
            response.errorCode = 1;
        }

        // For type 1, this stamp is written after response code 200, a non-success status or a caught exception.
        // It uses the pattern day, short month, year, then 24-hour time with a trailing space, in
        // the default locale.
        if (requestType == 1) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, yyyy HH:mm ");
            Calendar calendar = Calendar.getInstance();
            String currentDateTime = sdf.format(calendar.getTime());
            currentDateTime = AppUtils.concatPair("Last updated ", currentDateTime);
            // The stamp goes to both the in-memory cache and saved storage under the same key.
            RediffApplication.appHelper.stringCache.put("lst_saved_stories", currentDateTime);
            RediffApplication.appHelper.saveValue("lst_saved_stories", currentDateTime);
        }
        return response;
    }

    /**
     * Saves the "headlines" of a saved-stories reply through SavedStoriesProvider. A "total" of
     * "0" fails early with "No Favourites found."; a non-empty total and "curr_time" are stored.
     * Each headline is then looked up by its link: an unknown URL queues an insert, and a known
     * one queues an update of the first row's _id. All queued operations are applied in one
     * applyBatch call. Every failure path sets errorCode 1.
     */
    public final ServerResponse saveStories(ServerResponse response, JsonObject obj) {

        if (obj != null) {
            JsonObject jObj = obj.optObject(journalistKey);
            if (jObj != null) {
                String utime = jObj.optString(currTimeKey);
                String total = jObj.optString(totalKey);

                // An empty or null total is not treated as zero; processing goes on without
                // storing it.
                if (total == null || total.isEmpty()) {
                } else if (total.equals("0")) {
                    response.success = false;
                    response.errorString = "No Favourites found.";
                    response.errorCode = 1;
                    return response;
                } else {
                    RediffApplication.appHelper.stringCache.put("read_it_later_total", total);
                    RediffApplication.appHelper.saveValue("read_it_later_total", total);
                }

                if (utime == null || utime.isEmpty()) {
                } else {
                    RediffApplication.appHelper.stringCache.put("read_it_later_utime", utime);
                    RediffApplication.appHelper.saveValue("read_it_later_utime", utime);
                }

                JsonArray newsArray = jObj.optArray(headlinesKey);

                if (newsArray != null) {
                    byte[] arrImages;
                    JsonObject newsObj;
                    for (int i = 0; i < newsArray.length(); i++) {
                        newsObj = newsArray.optObject(i);
                        // The base64 text is not decoded but stored as its own bytes in the
                        // platform default charset, so "abc" becomes 3 bytes. An empty string
                        // gives a zero-length array.
                        String strImageB64 = newsObj.optString(imageB64Key);
                        arrImages = new byte[strImageB64.length()];
                        if (!strImageB64.isEmpty()) {
                            arrImages = strImageB64.getBytes().clone();
                        }

                        String strUrl = newsObj.optString(linkKey);

                        String selection = "url=?";
                        String[] selectionArgs = {strUrl};
                        Cursor cursor = context.getContentResolver().query
                                (SavedStoriesProvider.CONTENT_URI, null, selection, selectionArgs, null);

                        // A null cursor skips this headline with no operation and no error.
                        if (cursor != null) {
                            // No matching URL queues an insert. Otherwise only the first matching
                            // row is updated, and any further rows with the same URL are left as
                            // they are.
                            if (cursor.getCount() == 0) {
                                operations.add(ContentProviderOperation.newInsert(SavedStoriesProvider.CONTENT_URI)
                                        .withValue("service", newsObj.optString(serviceKey)) // service value
                                        .withValue("utime", Long.valueOf(newsObj.optLong(publishDateKey)))
                                        .withValue("image_path", newsObj.optString(imageKey)) // image
                                        .withValue("title", newsObj.optString(titleKey)) // title
                                        .withValue("status", newsObj.optString(statusKey)) // status
                                        .withValue("description",
                                                newsObj.optString(descriptionKey)) // description
                                        .withValue("url", strUrl) // link
                                        .withValue("image_small", arrImages) // image byte array
                                        .build());
                            } else if (cursor.moveToNext()) {
                                // getColumnIndexOrThrow throws IllegalArgumentException when there
                                // is no _id column, and parseObject's catch turns that into
                                // errorCode 1.
                                String record_id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));

                                Uri updateUri = SavedStoriesProvider.CONTENT_URI.buildUpon()
                                        .appendPath(record_id).build();
                                operations.add(ContentProviderOperation.newUpdate(updateUri)
                                        .withValue("service", newsObj.optString(serviceKey)) // service value
                                        .withValue("utime", Long.valueOf(newsObj.optLong(publishDateKey)))
                                        .withValue("image_path", newsObj.optString(imageKey)) // image
                                        .withValue("title", newsObj.optString(titleKey)) // title
                                        .withValue("status", newsObj.optString(statusKey)) // status
                                        .withValue("description",
                                                newsObj.optString(descriptionKey)) // description
                                        .withValue("url", strUrl) // link
                                        .withValue("image_small", arrImages) // image
                                        .build());
                            }
                            cursor.close();
                        }
                    }
                    try {
                        // Every queued insert and update goes to the provider authority in a
                        // single call, and success is set only if that call returns normally.
                        context.getContentResolver().applyBatch(SavedStoriesProvider.AUTHORITY, operations);
                        response.success = true;
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        response.success = false;
                        response.errorString = "Unexpected Error, please try again later";
                        response.errorCode = 1;
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                        response.success = false;
                        response.errorString = "Unexpected Error, please try again later";
                        response.errorCode = 1;
                    }
                    if (response == null) {
                        response.success = false;
                        response.errorString = "Unexpected Error, please try again later";
                        response.errorCode = 1;

                    }
                } else {
                    // A reply without "headlines" fails even though total and curr_time may
                    // already have been stored.
                    response.success = false;
                    response.errorString = "Unexpected Error, please try again later";
                    response.errorCode = 1;
                }
            } else {
                response.success = false;
                response.errorString = "Unexpected Error, please try again later";
                response.errorCode = 1;
            }
        } else {
            response.success = false;
            response.errorString = "Unexpected Error, please try again later";
            response.errorCode = 1;
        }
        return response;
    }

    @Override
    public ResponseType parseArray(JsonArray array) {
        // Array replies are only logged, and the method always returns null.
        Log.i("a.k.a.a.m.s0", AppUtils.newBuilderWith("Response: ").append(array.toString()).toString());
        return null;
    }

    /**
     * These key names are public and not final, so changing one before parsing changes which JSON
     * key is read.
     */
    public String statusKey = "status";
    public String messageKey = "message";
    public String totalKey = "total";
    public String serviceKey = "service";
    public String publishDateKey = "publish_date";
    public String imageKey = "image";
    public String titleKey = "title";
    public String descriptionKey = "description";
    public String linkKey = "link";
    public String appsStatusKey = "appsstatus";
    public String appsMessageKey = "appsmessage";
    public String codeKey = "code";
    public String itemIdKey = "itemid";
    /**
     * The container key used by types 0, 2, 3 and 5 and by saveStories.
     */
    public String journalistKey = "rjournalist";
    public String headlinesKey = "headlines";
    public String imageB64Key = "imageb64";
    public String currTimeKey = "curr_time";
}
