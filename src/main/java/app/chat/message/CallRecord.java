/*
 * Holds one call log entry and moves it to and from the call content provider. saveToDb inserts
 * the fields as one row, the Cursor constructor rebuilds an entry from a queried row, and
 * deleteFromDb removes a row by its _id. The saved flag stops one instance from inserting twice.
 */
package app.chat.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.jallenor.android.journalism.provider.JitsiCallProvider;

import app.call.CallType;

import java.util.HashMap;

public class CallRecord {
    public String roomName;

    public long callTotalDuration;
    public long callTime;
    public CallType callType;
    public String roomUrl;
    public String conversationId;
    public String callerEmail;
    public String calleeEmail;
    /**
     * Row key read from the _id column. Only the Cursor constructor sets it, so an entry built
     * with the no-argument constructor keeps 0.
     */
    public int id;
    public String getRoomName() {
        return roomName;
    }

    /**
     * Starts false for every new instance, including instances read from a cursor, and becomes
     * true after the first insert.
     */
    public boolean saved = false;

    public CallRecord() {
    }

    /**
     * Writes every field except id under the provider's column names. callType must be set,
     * because its code is read without a null check. A second call on the same instance does
     * nothing.
     */
    public void saveToDb(Context context) {
        if (!saved) {
                Log.d("r", "inserting in to db");
                ContentValues contentValues = new ContentValues();
            contentValues.put("cid", conversationId);
            contentValues.put("roomUrl", roomUrl);
            contentValues.put("roomName", roomName);
            contentValues.put("callerEmailId", callerEmail);
            contentValues.put("calleeEmailId", calleeEmail);
            contentValues.put("callType", callType.code);
            contentValues.put("callTime", callTime);
            contentValues.put("callTotalDuration", callTotalDuration);
            context.getContentResolver().insert(JitsiCallProvider.CONTENT_URI, contentValues);

            saved = true;
        }

    }

    public void deleteFromDb(Context context) {
        // Matches the _id column against id, so it reaches a stored row only when this entry came
        // from the Cursor constructor.
        context.getContentResolver().delete(JitsiCallProvider.CONTENT_URI,
                "_id = ? ",
                new String[]{String.valueOf(this.id)}
        );
    }

    /**
     * columnIndexes maps column names to Integer cursor indexes. Each field is read only when its
     * column name is a key; otherwise it keeps its default. The cursor must already be positioned
     * on a row.
     */
    public CallRecord(Cursor cursor, HashMap columnIndexes) {
        if (columnIndexes.containsKey("_id")) {
            this.id = cursor.getInt((Integer) columnIndexes.get("_id"));
        }
        if (columnIndexes.containsKey("cid")) {
            this.conversationId = cursor.getString((Integer) columnIndexes.get("cid"));
        }
        if (columnIndexes.containsKey("roomUrl")) {
            this.roomUrl = cursor.getString((Integer) columnIndexes.get("roomUrl"));
        }
        if (columnIndexes.containsKey("roomName")) {
            this.roomName = cursor.getString((Integer) columnIndexes.get("roomName"));
        }
        if (columnIndexes.containsKey("callerEmailId")) {
            this.callerEmail = cursor.getString((Integer) columnIndexes.get("callerEmailId"));
        }
        if (columnIndexes.containsKey("calleeEmailId")) {
            this.calleeEmail = cursor.getString((Integer) columnIndexes.get("calleeEmailId"));
        }
        if (columnIndexes.containsKey("callType")) {
            // The stored code is compared with each CallType's code in turn. When nothing matches,
            // callType stays null.
            int callTypeCode = cursor.getInt((Integer) columnIndexes.get("callType"));
            for (CallType callType : CallType.values()) {
                if (callTypeCode == callType.code) {
                    this.callType = callType;
                    break;
                }
            }
        }
        if (columnIndexes.containsKey("callTime")) {
            this.callTime = cursor.getLong((Integer) columnIndexes.get("callTime"));
        }
        if (columnIndexes.containsKey("callTotalDuration")) {
            this.callTotalDuration = cursor.getLong((Integer) columnIndexes.get("callTotalDuration"));
        }
    }
}
