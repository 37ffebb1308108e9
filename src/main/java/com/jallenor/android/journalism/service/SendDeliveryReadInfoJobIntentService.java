/*
 * Sends delivery or read receipts for chat messages in the background and records their outcome.
 * onHandleWork asks ChatUtils which messages to report for the intent's action and conversation
 * id, and skips any already waiting in the PendingRequest store. It saves a pending entry for each
 * remaining message and sends its receipt at once through the service binder. On success the
 * message row is marked received, or read and received, and the pending entry is deleted; on
 * failure the send is retried a few times. The context field is set in onCreate and for each work
 * item, and cleared in onDestroy.
 */
package com.jallenor.android.journalism.service;

import app.helpers.AppUtils;
import app.chat.message.PendingRequest;
import app.newscenter.service.NewsCenterBinder;
import app.newscenter.service.NewsCenterBinderContract;
import app.sync.SyncAdapter;
import app.chat.message2.ChatUtils;
import app.chat.message2.ServiceHelper;
import app.response.ServerResponse;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.model.Message;
import com.jallenor.android.journalism.provider.ChatMessageProvider;

import java.util.ArrayList;
import java.util.List;

public class SendDeliveryReadInfoJobIntentService extends JobIntentService {

    public Context context;
    public final String logTag = SendDeliveryReadInfoJobIntentService.class.getSimpleName();

    /**
     * Only the DELIVERY action is queued by this method. Job id 1000 is used for every enqueue of
     * this class, as JobIntentService expects one id per service.
     */
    public static void enqueueDeliveryWork(Context context) {
        Intent deliveryIntent = new Intent(context, SendDeliveryReadInfoJobIntentService.class);
        deliveryIntent.setAction("com.jallenor.android.journalism.service.action.DELIVERY");

        enqueueWork(context, SendDeliveryReadInfoJobIntentService.class, 1000, deliveryIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    @Override
    public void onHandleWork(@NonNull Intent intent) {
        context = this;

        if(intent!=null) {
            String actionType = intent.getAction();
            // A missing cid becomes an empty string before being passed to getMessagesToSendInfo.
            String cId = intent.getStringExtra("cid") != null ? intent.getStringExtra("cid") : "";

            ChatUtils.writeLog(this.getApplicationContext(), logTag, "send delivery read info - " + actionType);



            List<Message> messageList = ChatUtils.getMessagesToSendInfo(context, actionType, cId);

            if (messageList != null) {

                ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, logTag, "list size - " + messageList.size());
                ChatUtils.writeLog(this.getApplicationContext(), logTag, "list size - " + messageList.size());


                // Ids already pending for this action are loaded once, before the loop. For an
                // action other than DELIVERY or READ, the list stays empty and neither branch
                // below matches, so nothing is saved or sent.
                PendingRequest pendingRequest = new PendingRequest();
                List<String> mIdList = new ArrayList<String>();
                if("com.jallenor.android.journalism.service.action.DELIVERY".equalsIgnoreCase(actionType)) {
                    mIdList = pendingRequest.getDeliveryMessageIds(context);
                } else if ("com.jallenor.android.journalism.service.action.READ".equalsIgnoreCase(actionType)) {
                    mIdList = pendingRequest.getReadReceiptMessageIds(context);
                }
                for (Message message : messageList) {

                    // getDate() supplies the conversation id and getTitle() the message id. A
                    // message missing either one is skipped.
                    if (message.getDate() != null && message.getTitle() != null) {


                        PendingRequest request = new PendingRequest();
                        request.conversationId = message.getDate();
                        request.messageId = message.getTitle();
                        request.retryCount = 0;

                        if ("com.jallenor.android.journalism.service.action.DELIVERY".equalsIgnoreCase(actionType)) {
                            if (!mIdList.contains(message.getTitle())) {
                                request.requestType = SyncAdapter.SyncType.CONV_POST_MESSAGE_DELIVERY.ordinal();
                                // The pending entry is saved before sending, so a receipt that
                                // fails every attempt stays in the store. Only a successful send
                                // deletes it, inside sendDeliveryReceipt.
                                request.save(context);
                                sendDeliveryReceipt(message.getDate(), message.getTitle(), 0);
                            } else {
                                ChatUtils.writeLog(context, logTag, "This delivery receipt request is present in pending db - " + message.getTitle() + " for conv - " + message.getDate());
                            }
                        } else if ("com.jallenor.android.journalism.service.action.READ".equalsIgnoreCase(actionType)) {
                            if (!mIdList.contains(message.getTitle())) {
                                request.requestType = SyncAdapter.SyncType.CONV_POST_MESSAGE_READRECEIPT.ordinal();
                                request.save(context);
                                sendReadReceipt(message.getDate(), message.getTitle(), 0);
                            } else {
                                ChatUtils.writeLog(context, logTag, "This read receipt request is present in pending db - " + message.getTitle() + " for conv - " + message.getDate());
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        context = null;
    }

    /**
     * Sends one delivery receipt synchronously and retries by recursion. retry starts at 0, and
     * each failure, whether an unsuccessful response or an exception, calls again with retry+1
     * while retry < 3, giving at most four attempts (retry 0, 1, 2, 3). Nothing is attempted while
     * authHttpClient is null.
     */
    public final void sendDeliveryReceipt(String conId, String msgId, int retry) {



        if (JournalismApplication.authHttpClient != null) {

            Bundle args = AppUtils.bundleTwoPairs("cid", conId, "msgid", msgId);

            try {
                NewsCenterBinderContract serviceApi = ServiceHelper.getService();
                // A ClassCastException from either cast, or a null response dereferenced on
                // success, is thrown inside the try and counted as a failed attempt.
                ServerResponse serverResponse = (ServerResponse) ((NewsCenterBinder) serviceApi)
                        .openSession(SyncAdapter.SyncType.CONV_POST_MESSAGE_DELIVERY.ordinal(), args, true);

                if (serverResponse.success) {
                    // false marks only received_status on the matching row.
                    updateMessageStatus(false, conId, msgId);
                    PendingRequest pendingRequest = new PendingRequest();
                    pendingRequest.deleteRequest(context, conId, msgId, SyncAdapter.SyncType.CONV_POST_MESSAGE_DELIVERY.ordinal());
                } else {
                    ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, logTag, serverResponse.errorString);
                    if (retry < 3) {
                        retry++;
                        sendDeliveryReceipt(conId, msgId, retry);
                    }
                }

            } catch (Exception ee) {
                AppUtils.logErrorToContext(ee,AppUtils.newBuilderWith("message delivery receipt - "),context,logTag);
                if (retry < 3) {
                    retry++;
                    sendDeliveryReceipt(conId, msgId, retry);
                }
            }

        }
    }

    /**
     * Follows the same flow and four-attempt limit as sendDeliveryReceipt, but uses the
     * READRECEIPT type and, on success, marks the message both read and received.
     */
    public final void sendReadReceipt(String conId, String msgId, int retry) {



        if (JournalismApplication.authHttpClient != null) {

            Bundle args = AppUtils.bundleTwoPairs("cid", conId, "msgid", msgId);

            try {

                NewsCenterBinderContract serviceApi = ServiceHelper.getService();
                ServerResponse serverResponse = (ServerResponse) ((NewsCenterBinder) serviceApi)
                        .openSession(SyncAdapter.SyncType.CONV_POST_MESSAGE_READRECEIPT.ordinal(), args, true);


                if (serverResponse.success) {
                    updateMessageStatus(true, conId, msgId);
                    PendingRequest pendingRequest = new PendingRequest();
                    pendingRequest.deleteRequest(context,conId,msgId,SyncAdapter.SyncType.CONV_POST_MESSAGE_READRECEIPT.ordinal());
                } else {
                    ChatUtils.logByLevel(ChatUtils.LogLevel.INFO,logTag,serverResponse.errorString);
                    if (retry < 3) {
                        retry++;
                        sendReadReceipt(conId, msgId, retry);
                    }
                }

            } catch (Exception ee) {
                AppUtils.logErrorToContext(ee,AppUtils.newBuilderWith("sendReadInfo - "),context,logTag);
                if (retry < 3) {
                    retry++;
                    sendReadReceipt(conId, msgId, retry);
                }
            }

        }
    }

    /**
     * Updates the row matching both the message id and the conversation id. When no row matched,
     * it sleeps 5 seconds on the work thread and runs the same update once more, without checking
     * that second count.
     */
    public final void updateMessageStatus(boolean read,String conId, String msgId) {
        try {
            ContentValues values = new ContentValues();
            if (read) {
                values.put("read_status", "Y");
                values.put("received_status", "Y");
            } else {
                values.put("received_status", "Y");

            }
            int updated = context.getContentResolver().update(ChatMessageProvider.contentUri, values, "messageid=? AND convid=?", new String[]{msgId, conId});
            ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG,logTag,"updateStatus - "+updated);
            if(updated == 0) {
                try {
                    Thread.sleep(5000);
                    context.getContentResolver().update(ChatMessageProvider.contentUri, values, "messageid=? AND convid=?", new String[]{msgId, conId});
                } catch (Exception e) {
                    ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR,logTag,"updateMessageStatusInDB - "+e.getLocalizedMessage());
                    ChatUtils.writeLog(context, logTag, "update Msg Status DB - " + e.getLocalizedMessage());
                }
            }
        } catch (Exception e) {
            AppUtils.logErrorToSinkVoid(e,AppUtils.newBuilderWith("updateMessageStatusInDB - "), ChatUtils.LogLevel.ERROR,logTag);
            AppUtils.logErrorToContext(e,AppUtils.newBuilderWith("update Msg Status DB - "), context, logTag);
        }

    }
}
