/*
 * Acts on the server's reply to a story upload for the story identified by uniqueKey. Code 200
 * deletes the story from BlogProvider and its attachments from AttachmentDB, then shows a success
 * notification. Code 500 keeps the story, marks it failed with the server's appsmessage and shows
 * a failure notification. parseObject always returns null, so the outcome is visible only through
 * the providers and notifications.
 */
package app.journalism.parser;

import android.content.ContentValues;
import android.content.Context;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.AttachmentDB;
import com.jallenor.android.journalism.provider.BlogProvider;

import app.chat.message2.NotificationHelper;
import app.response.ResponseType;
import app.settings.parse.SettingsParser;

import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;

public class UploadResponseHandler extends SettingsParser<ResponseType> {

    public Context context;
    /**
     * Matches the unique_key column in both providers. When it is null, codes 200 and 500 return
     * without any change.
     */
    public String uniqueKey;

    public UploadResponseHandler(Context context, String uniqueKey) {
        super();
        this.context = context;
        this.uniqueKey = uniqueKey;
    }

    @Override
    public ResponseType parseObject(JsonObject o) throws JsonException {
        String responseCode = null;
        // "code" takes precedence over "responseCode". When neither gives a non-empty value, the
        // method throws JsonException instead of returning, and a non-numeric value makes parseInt
        // throw NumberFormatException.
        if (o.map.containsKey("code"))
            responseCode = o.get("code").toString();
        else if (o.map.containsKey("responseCode"))
            responseCode = o.get("responseCode").toString();

        if (responseCode == null || responseCode.isEmpty())
            throw new JsonException("Unable toupload story");

        switch (Integer.parseInt(responseCode)) {
            case 200:
                if (uniqueKey == null)
                    return null;
                // The story row is deleted before the notification is shown, and its attachment
                // rows after it.
                context.getContentResolver().delete(BlogProvider.contentUri, "unique_key=?",
                                                       new String[]{uniqueKey});
                new NotificationHelper(0, context, context.getString(R.string.story_upload_title), "", context.getString(R.string.story_upload_success), null).show();
                context.getContentResolver().delete(AttachmentDB.contentUri, "unique_key = ? ", new String[]{uniqueKey});
                break;

            case 500:
                if (uniqueKey == null)
                    return null;
                ContentValues values = new ContentValues();
                // mark the story as failed to sync
                values.put("sync_state", -2);
                // The same text is stored on the story row and used as the notification body.
                String errormsg = o.optString("appsmessage");
                values.put("errormsg", errormsg);
                context.getContentResolver().update(BlogProvider.contentUri, values, "unique_key=?",
                                                    new String[]{uniqueKey});
                new NotificationHelper(1, context, context.getString(R.string.story_upload_failed), "", errormsg, null).show();
                // Any other code changes nothing and still returns null.
                break;
        }

        return null;
    }

    @Override
    public ResponseType parseArray(JsonArray o) {
        return null;
    }
}
