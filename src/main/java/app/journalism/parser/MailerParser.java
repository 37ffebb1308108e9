/*
 * Replaces the stored news digest with the headlines in a server reply. parseObject first logs and
 * deletes every row of the newsletter provider. When "rjournalist" holds "headlines", it writes
 * one row per headline, updating by url if an insert hits a constraint. It then may show a digest
 * notification and records a "Last updated" text in the app helper's cache and settings.
 */
package app.journalism.parser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.util.Log;

import app.helpers.AppUtils;
import app.chat.message2.ChatNotifier;
import app.ui.dialog.SettingsCache;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;

import com.jallenor.android.journalism.provider.NewsLetterProvider;
import com.jallenor.androidlib.RediffApplication;

import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MailerParser extends SettingsParser<ResponseType> {

    public Context context = null;

    /**
     * The digest notification is shown only when this flag is false.
     */
    public boolean sendNotification = false;
    public MailerParser(Context context,boolean sendNotification) {
        this.context = context;
        this.sendNotification = sendNotification;
    }

    @Override
    public ResponseType parseObject(JsonObject jsonObject) {
        try {
            // Existing rows are deleted before the reply is read, so a reply without headlines
            // leaves the table empty.
            Cursor cursor = context.getContentResolver().query(NewsLetterProvider.CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Log.d("MailerParser", DatabaseUtils.dumpCurrentRowToString(cursor));
                }
                cursor.close();
            }
            context.getContentResolver().delete(NewsLetterProvider.CONTENT_URI,null,null);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        ServerResponse serverResponse = new ServerResponse();
        try {

            // When rjournalist is absent, no field of serverResponse is set here, and the method
            // still records the timestamp and returns.
            if (jsonObject.map.containsKey("rjournalist")) {
                JsonObject rjournalist = jsonObject.optJsonObject("rjournalist");
                if (rjournalist.map.containsKey("headlines")){
                    JsonArray headlinesArray = rjournalist.optJsonArray("headlines");
                    // One ContentValues instance is reused and cleared for each headline, so no
                    // column carries over from the previous row.
                    ContentValues values = new ContentValues();
                    if (headlinesArray !=null){
                        JsonObject headlineJO = null;
                        for (int i = 0; i< headlinesArray.length(); i++){
                            headlineJO = headlinesArray.getJsonObject(i);
                            values.clear();
                            values.put("title", headlineJO.optString("title"));
                            values.put("url", headlineJO.optString("news_publish_url"));
                            values.put("imageurl", headlineJO.optString("image"));
                            values.put("description", headlineJO.optString("description"));
                            values.put("position", headlineJO.optString("position"));
                            values.put("source", headlineJO.optString("Byline_Source"));
                            values.put("profile_name", headlineJO.optString("Byline"));
                            values.put("screen_name", headlineJO.optString("byline_screen"));
                            values.put("profile_imagelong", headlineJO.optString("byline_image"));
                            values.put("profile_id", headlineJO.optString("Profile_Id"));
                            // Only the first comma-separated topic is kept, with a leading '#'
                            // removed. For example, "#india,politics" gives "india", and an empty
                            // topics value gives "".
                            String tag = headlineJO.optString("topics");
                            String[] tagsArray = tag.split(",");
                            if (tagsArray != null && tagsArray.length > 0){
                                tag = tagsArray[0];
                            }
                            if (!tag.trim().equals("") && tag.trim().startsWith("#")) {
                                tag = tag.substring(1);
                            }
                            values.put("tags", tag);
                            // publish_date is stored as a long, with 0 when missing.
                            values.put("last_updated",headlineJO.optLong("publish_date",0L));
                            String b64String = headlineJO.optString("imageb64");
                            // The imageb64 text is stored as the bytes of the string itself;
                            // nothing here decodes it.
                            if (b64String != null && !b64String.isEmpty()){
                                values.put("image_small",b64String.getBytes());
                            }
                            try
                            {
                                // When the insert throws SQLiteConstraintException, the row with
                                // the same url is updated with these values instead.
                                context.getContentResolver().insert(NewsLetterProvider.CONTENT_URI, values);
                                Log.d("MailerParser", "insert called");
                            }
                            catch (SQLiteConstraintException e) {
                                Log.d("MailerParser", "Update called");
                                context.getContentResolver()
                                        .update(NewsLetterProvider.CONTENT_URI, values,
                                                "url = ?",
                                                new String[]{values.getAsString("url")});
                            }
                        }
                    } else {
                        // A null headlines array returns at once with code 3, which skips the
                        // notification and the timestamp update.
                        serverResponse.success = false;
                        serverResponse.errorCode = 3;
                        serverResponse.errorString = "Incorrect data format received";
                        return serverResponse;
                    }
                    serverResponse.success = true;
                    if (!sendNotification) {
                        ChatNotifier.chatNotifier.showNotification(4,
                                context, "Sample Chat - News Digest", "Your news Digest for today is ready.", null);
                    }
                }else {
                    serverResponse.success = false;
                    serverResponse.errorCode = 3;
                    serverResponse.errorString = "Incorrect data format received";
                }
            }
        } catch (JsonException e) {
            // A JsonException during the headline loop keeps any rows already written and reports
            // code 3.
            serverResponse.success = false;
            serverResponse.errorCode = 3;
            serverResponse.errorString = "Incorrect data format received";
        }
        SettingsCache appHelper = RediffApplication.appHelper;
        // The text uses the pattern "dd MMM, yyyy HH:mm " with the default locale. It is written
        // to the in-memory stringCache and the persisted setting under the same key, so both hold
        // the same text.
        String result = AppUtils.concatPair("Last updated ",
                new SimpleDateFormat("dd MMM, yyyy HH:mm ").format(Calendar.getInstance().getTime()));
        appHelper.stringCache.put("lst_daily_digest",result);
        appHelper.setString("lst_daily_digest",result);
        return serverResponse;
    }

    @Override
    public ResponseType parseArray(JsonArray arr) {
        return null;
    }
}
