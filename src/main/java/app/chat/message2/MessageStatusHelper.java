/*
 * Reports delivery and read receipts for chat messages to the server on background tasks, then
 * marks the message in the local message table. Each task takes the conversation id and the
 * message id as its two parameters and calls the bound service through ServiceHelper. It retries
 * recursively when the server returns a failed response or when an exception is thrown. On success
 * it updates the local status flags through updateMessageStatus and deletes the matching pending
 * request record.
 */
package app.chat.message2;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import app.chat.message.PendingRequest;
import app.helpers.AppUtils;
import app.newscenter.service.NewsCenterBinder;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.sync.SyncAdapter;

import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.provider.ChatMessageProvider;

public class MessageStatusHelper {
    public final String tag = MessageStatusHelper.class.getSimpleName();
    public Context context;

    public MessageStatusHelper(Context context) {
        this.context = context;
    }

    public class DeliveryTask extends AsyncTask<String, Void, ResponseType> {
        public final String tag = DeliveryTask.class.getSimpleName();

        @Override
        public ResponseType doInBackground(String... params) {

            // Run with execute(conversationId, messageId). When the application has no
            // authenticated HTTP client, the task returns null without contacting the server.
            if (JournalismApplication.authHttpClient != null) {
                return sendDelivery(params[0], params[1], 0);
            }

            return null;
        }

        /**
         * retries starts at 0 and recursion stops once it reaches 3, so at most four calls are
         * made. After the fourth call, a failed response is returned as it is, while an exception
         * yields null.
         */
        public final ResponseType sendDelivery(String conversationId, String messageId, int retries) {
            try {
                Bundle hm = new Bundle();
                hm.putString("cid", conversationId);
                hm.putString("msgid", messageId);
                // getService throws RemoteException when no binder is set, and a null response
                // raises an exception on the next line. Both land in the catch below and count as
                // a failed attempt.
                ServerResponse response = (ServerResponse) ((NewsCenterBinder) ServiceHelper.getService()).openSession(SyncAdapter.SyncType.CONV_POST_MESSAGE_DELIVERY.ordinal(), hm, true);
                if (response.success) {
                    updateMessageStatus(false, response, conversationId, messageId);

                    if (context != null) {
                        PendingRequest pr = new PendingRequest();
                        // Deletes the pending request stored for this conversation, this message
                        // and the delivery sync type.
                        pr.deleteRequest(context, conversationId, messageId, SyncAdapter.SyncType.CONV_POST_MESSAGE_DELIVERY.ordinal());
                    }

                } else {
                    if (response.errorString != null) {
                        ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, tag, "Failure in sending  delivery - " + response.errorString);
                    }
                    //retry
                    if (retries < 3) {
                        return sendDelivery(conversationId, messageId, retries + 1);
                    }
                }
                return response;
            } catch (Exception exception) {
                AppUtils.logErrorToContext(exception, new StringBuilder("Error in sending  delivery - "), context, tag);

                if (retries < 3) {
                    return sendDelivery(conversationId, messageId, retries + 1);
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(ResponseType responseType) {
            super.onPostExecute(responseType);
        }
    }

    public class ReadReceiptTask extends AsyncTask<String, Void, ResponseType> {
        public final String tag = ReadReceiptTask.class.getSimpleName();

        @Override
        public ResponseType doInBackground(String... params) {

            if (JournalismApplication.authHttpClient != null) {
                return sendReadReceipt(params[0], params[1], 0);
            }

            return null;
        }

        /**
         * Follows the same retry rule as sendDelivery: up to four attempts are made. A failing
         * response after the last attempt is returned, and an exception after the last attempt
         * gives null.
         */
        public final ResponseType sendReadReceipt(String conversationId, String messageId, int retries) {
            Bundle hm = AppUtils.bundleTwoPairs("cid",conversationId,"msgid",messageId);
            try {
                final ServerResponse response = (ServerResponse) ((NewsCenterBinder) ServiceHelper.getService()).openSession(SyncAdapter.SyncType.CONV_POST_MESSAGE_READRECEIPT.ordinal(), hm, true);
                if (response.success) {
                    updateMessageStatus(true, response, conversationId, messageId);
                    PendingRequest pr = new PendingRequest();
                    pr.deleteRequest(context, conversationId, messageId, SyncAdapter.SyncType.CONV_POST_MESSAGE_READRECEIPT.ordinal());
                } else {
                    ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, tag, response.errorString);

                    //retry
                    if (retries < 3) {
                        return sendReadReceipt(conversationId, messageId, retries + 1);
                    }
                }

                return response;
            } catch (Exception ie) {
                if (context != null) {
                    AppUtils.logErrorToContext(ie, new StringBuilder("post read info error - "), context, tag);
                }

                if (retries < 3) {
                    return sendReadReceipt(conversationId, messageId, retries + 1);
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(ResponseType responseType) {
            super.onPostExecute(responseType);
        }
    }

    /**
     * Runs on the calling task's background thread. A read receipt sets both read_status and
     * received_status to Y, and a delivery sets only received_status, on the row matching
     * messageid and convid.
     */
    public final void updateMessageStatus(boolean isReadReceipt, ServerResponse response, String conversationId, String messageId) {
        String time = response.resMessage;
        try {
            ContentValues cv = new ContentValues();
            if (isReadReceipt) {
                cv.put("read_status", "Y");
                cv.put("received_status", "Y");
            } else {
                cv.put("received_status", "Y");
            }
            String[] selectionArgs = {messageId, conversationId};
            int v = context.getContentResolver().update(ChatMessageProvider.contentUri, cv, "messageid=? AND convid=?", selectionArgs);
            Log.d(tag, "updateStatus - " + v);
            // When no row matched, the thread sleeps five seconds and runs the same update once
            // more. The second count is not checked.
            if (v == 0) {
                try {
                    Thread.sleep(5000);
                    v = context.getContentResolver().update(ChatMessageProvider.contentUri, cv, "messageid=? AND convid=?", selectionArgs);
                } catch (Exception e) {
                    Log.e(tag, "updateMessageStatusInDB - " + e.getLocalizedMessage());
                }
            }
        } catch (Exception ie) {
            AppUtils.logErrorTag(ie, new StringBuilder("updateMessageStatusInDB - "), tag);
        }
    }
}
