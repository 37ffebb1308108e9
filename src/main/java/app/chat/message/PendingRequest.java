/*
 * Keeps read-receipt and delivery requests that still have to be sent, storing them as rows in the
 * pending request content provider and reading them back. A request is identified by its
 * conversation id, message id and request type, and updateRetryCount and deleteRequest match rows
 * on all three. loadAll returns only rows whose retryCount is below 3. Raising a request's count
 * to 3 with updateRetryCount therefore drops it from later loads without deleting the row.
 */
package app.chat.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.jallenor.android.journalism.provider.PendingReadDelReqProvider;

import app.chat.message2.ChatUtils;
import app.helpers.AppUtils;
import app.sync.SyncAdapter;

import java.util.ArrayList;
import java.util.List;

public class PendingRequest {

    /**
     * Ordinal of a SyncAdapter.SyncType value such as CONV_POST_MESSAGE_DELIVERY. Queries pass it
     * as a text argument.
     */
    public int requestType;
    public int retryCount;
    public String conversationId;
    public String messageId;

    public PendingRequest() {
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * Builds one request per row with retryCount below 3, in ascending id order. A null context or
     * a null cursor gives an empty list.
     */
    public static List<PendingRequest> loadAll(Context context) {

        List<PendingRequest> requests = new ArrayList<>();
        if (context != null) {
            Cursor cursor = context.getContentResolver().query(PendingReadDelReqProvider.CONTENT_URI, null, "retryCount< 3 ", null, "id");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    PendingRequest request = new PendingRequest(cursor);
                    requests.add(request);
                }
                cursor.close();
            }
        }

        return requests;
    }

    /**
     * The new row's id is one above the highest stored id, so ids start at 0. With stored ids 0
     * to 2, the next one gets id 3.
     */
    public void save(Context context) {
        Cursor cursor = null;
        int id = 0;
        try {
            cursor = context.getContentResolver().
                    query(PendingReadDelReqProvider.CONTENT_URI, null, null, null, "id");
            // moveToLast reaches the highest stored id only because the query sorts by id. An
            // empty table leaves id at 0.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToLast();
                id = cursor.getInt(cursor.getColumnIndex("id")) + 1;
                cursor.close();
            }
            ContentValues cv = new ContentValues();
            cv.put("id", id);
            cv.put("cid", conversationId);
            cv.put("msgId", this.messageId);
            cv.put("requestType", this.requestType);
            cv.put("retryCount", this.retryCount);

            context.getContentResolver().insert(PendingReadDelReqProvider.CONTENT_URI, cv);


        } catch (Exception e) {
            // Any failure in the query or the insert is only logged. The request is then not
            // stored, and the caller is not told.
            ChatUtils.writeLog(context, "a.k.a.a.l.w",
                    "Error while inserting pending " + this.requestType + " request for " + this.messageId);
            if (cursor != null && cursor.getCount() > 0) cursor.close();
        }
    }

    /**
     * Writes the current retryCount to every row with the same conversation id, message id and
     * request type. String.valueOf turns a null id into the text null, and the selection then
     * compares against that text. Failures are logged, not thrown.
     */
    public void updateRetryCount(Context context) {
        try {

            ContentValues cv = new ContentValues();
            cv.put("retryCount", this.retryCount);

            context.getContentResolver().update(PendingReadDelReqProvider.CONTENT_URI,
                    cv,
                    "cid = ? AND msgId = ? AND requestType = ?",
                    new String[]{String.valueOf(this.conversationId), String.valueOf(this.messageId), this.requestType + ""});

        } catch (Exception e) {

            ChatUtils.writeLog(context, "a.k.a.a.l.w",
                    "Error while updating pending request" + this.requestType + " request for " + this.messageId);
        }
    }


    /**
     * Expects the cursor to be positioned on a row that has the id, cid, msgId, requestType and
     * retryCount columns.
     */
    public PendingRequest(Cursor cursor) {
        cursor.getInt(cursor.getColumnIndex("id"));
        String convId = cursor.getString(cursor.getColumnIndex("cid"));
        String messageId = cursor.getString(cursor.getColumnIndex("msgId"));
        int requestType = cursor.getInt(cursor.getColumnIndex("requestType"));
        int retryCount = cursor.getInt(cursor.getColumnIndex("retryCount"));
        this.conversationId = convId;
        this.messageId = messageId;
        this.requestType = requestType;
        this.retryCount = retryCount;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getRetryCount()
    {
        return retryCount;
    }

    /**
     * Lists the message ids of every stored read-receipt request in id order, whatever its
     * retryCount. Returns an empty list when the context or cursor is null.
     */
    public List<String> getReadReceiptMessageIds(Context context) {
        List<String> list = new ArrayList<>();
        String selection = "requestType= ?";
        String[] arguments = new String[]{"" + SyncAdapter.SyncType.CONV_POST_MESSAGE_READRECEIPT.ordinal()};
        String sortOrder = "id";
        String[] projection = new String[]{"msgId"};

        if (context != null) {
            Cursor cursor = context.getContentResolver().query(PendingReadDelReqProvider.CONTENT_URI, projection, selection, arguments, sortOrder);
            if (cursor != null) {
                int i = cursor.getColumnIndex("msgId");
                while (cursor.moveToNext()) {
                    list.add(cursor.getString(i));
                }
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Deletes the rows matching all three keys and logs how many were removed. It uses only its
     * arguments, not this instance's fields.
     */
    public void deleteRequest(Context context, String convId, String msgId, int requestType) {
        int rowsDeleted = context.getContentResolver().delete(PendingReadDelReqProvider.CONTENT_URI, "cid = ? AND msgId = ? AND requestType = ?",
                new String[]{String.valueOf(convId), String.valueOf(msgId), AppUtils.concatInt("", requestType)});
        ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "a.k.a.a.l.w", "Item deleted: " + rowsDeleted);
    }

    /**
     * Same query as getReadReceiptMessageIds, but for the delivery request type.
     */
    public List<String> getDeliveryMessageIds(Context context) {
        List<String> list = new ArrayList<>();
        String selection = "requestType= ?";
        String[] arguments = new String[]{"" + SyncAdapter.SyncType.CONV_POST_MESSAGE_DELIVERY.ordinal()};
        String sortOrder = "id";
        String[] projection = new String[]{"msgId"};

        if (context != null) {
            Cursor cursor = context.getContentResolver().query(PendingReadDelReqProvider.CONTENT_URI, projection, selection, arguments, sortOrder);
            if (cursor != null) {
                int i = cursor.getColumnIndex("msgId");
                while (cursor.moveToNext()) {
                    list.add(cursor.getString(i));
                }
                cursor.close();
            }
        }

        return list;
    }

    /**
     * True when at least one delivery request row exists for convId, whatever its retryCount.
     * False with a null context or cursor. Only the cid column is fetched, because the method uses
     * just the row count.
     */
    public boolean hasDeliveryRequest(Context context, String convId) {
        boolean hasReq = false;
        List<String> list = new ArrayList<>();

        String selection = "requestType= ? AND cid= ?";
        String[] arguments = new String[]{"" + SyncAdapter.SyncType.CONV_POST_MESSAGE_DELIVERY.ordinal(), convId};
        String sortOrder = "id";
        String[] projection = new String[]{"cid"};

        if (context != null) {
            Cursor cursor = context.getContentResolver().query(PendingReadDelReqProvider.CONTENT_URI, projection, selection, arguments, sortOrder);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    hasReq = true;
                }
                cursor.close();
            }
        }

        return hasReq;
    }
}
