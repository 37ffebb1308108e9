/*
 * Replays stored pending chat requests against the server in a background job, one request at a
 * time. Message-list fetch requests send the stored message id as an offset; every other type
 * sends it as a message id and, for read receipts and delivery reports, updates the local message
 * row on success. A successful request is deleted from storage, a failed one has its retry count
 * raised, and an exception leaves it unchanged, so it is tried again on a later run. The context
 * field is set when the service is created or starts work and cleared on destroy, and
 * updateMessageStatus reads it.
 */
package com.jallenor.android.journalism.service;

import app.chat.message.PendingRequest;
import app.chat.message2.ChatUtils;
import app.chat.message2.ServiceHelper;
import app.helpers.AppUtils;
import app.newscenter.service.NewsCenterBinder;
import app.response.ServerResponse;
import app.sync.SyncAdapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.jallenor.android.journalism.provider.ChatMessageProvider;

import java.util.List;

public class PendingReqInfoJobIntentService extends JobIntentService {

    public final String tag = PendingReqInfoJobIntentService.class.getSimpleName();
    /**
     * Set in onCreate and again at the start of onHandleWork, cleared in onDestroy;
     * updateMessageStatus reads it, so that method needs the service alive.
     */
    public Context context;

    public static void enqueue(Context context) {
        Intent intent = new Intent(context, PendingReqInfoJobIntentService.class);
        // JobIntentService needs every enqueue for a class to use the same job id; the intent
        // carries no extras because the work loads the stored requests itself.
        PendingReqInfoJobIntentService.enqueueWork(context, PendingReqInfoJobIntentService.class, 1018, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        context = null;
    }

    @Override
    public void onHandleWork(@NonNull final Intent i) {

        context = this;

        List<PendingRequest> list = PendingRequest.loadAll(context);
        if (list.isEmpty()) return;

        ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, tag, AppUtils.newBuilderWith("list size - ").append(list.size()).toString());
        ChatUtils.writeLog(context, tag, AppUtils.newBuilderWith("pending list size - ").append(list.size()).toString());
        for (PendingRequest info : list) {

            // Requests missing either id are skipped and stay in storage, neither deleted nor
            // counted as a retry.
            if (info.conversationId != null && info.messageId != null) {

                if (info.requestType == SyncAdapter.SyncType.CONV_GET_MESSAGE_LIST_NEW.ordinal()) {

                    try {
                        // The stored messageId is sent as offset, with an empty nowmsgid.
                        Bundle bundle = new Bundle();
                        bundle.putString("cid", info.conversationId);
                        bundle.putString("nowmsgid", "");
                        bundle.putString("offset", info.messageId);
                        ServerResponse response = (ServerResponse) ((NewsCenterBinder) ServiceHelper.getService()).openSession(SyncAdapter.SyncType.CONV_GET_MESSAGE_LIST_NEW.ordinal(), bundle, true);
                        // Success deletes the stored request; failure only raises its retry count,
                        // so it is replayed on the next run.
                        if (response.success) {
                            info.deleteRequest(context, info.conversationId, info.messageId, info.requestType);
                        } else {
                            ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, tag, "Fetching pending msg  error -" + response.errorString);

                            ChatUtils.writeLog(context, tag, "Fetching pending msg  error -" + response.errorString);
                            info.retryCount = info.getRetryCount() + 1;
                            info.updateRetryCount(context);
                        }
                    } catch (Exception e) {
                        // Any exception, such as a failed cast or a null response, is logged and
                        // leaves the request untouched while the loop moves on to the next one.
                        AppUtils.logErrorToContext(e, AppUtils.newBuilderWith("Fetching pending msg  error - "), context, tag);
                    }
                } else {

                    Bundle bundle = new Bundle();
                    bundle.putString("cid", info.conversationId);
                    bundle.putString("msgid", info.messageId);

                    try {
                        ServerResponse response = (ServerResponse) ((NewsCenterBinder) ServiceHelper.getService()).openSession(info.requestType, bundle, true);

                        if (response.success) {
                            // Read receipts mark the local message read and received, delivery
                            // reports mark it received, and any other type is deleted without a
                            // local update.
                            if (info.requestType == SyncAdapter.SyncType.CONV_POST_MESSAGE_READRECEIPT.ordinal()) {
                                updateMessageStatus(true, info.conversationId, info.messageId);
                            } else if (info.requestType == SyncAdapter.SyncType.CONV_POST_MESSAGE_DELIVERY.ordinal()) {
                                updateMessageStatus(false, info.conversationId, info.messageId);
                            }
                            info.deleteRequest(context, info.conversationId, info.messageId, info.requestType);
                        } else {
                            ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, tag, "Pending read/del error- " + response.errorString);
                            ChatUtils.writeLog(context, tag, "Pending read/del error- " + response.errorString);
                            info.retryCount = info.getRetryCount() + 1;
                            info.updateRetryCount(context);
                        }
                    } catch (Exception e) {
                        AppUtils.logErrorToContext(e, AppUtils.newBuilderWith("Pending read/del error - "), context, tag);
                    }
                }

            }
        }
    }

    /**
     * Writes status flags to the local row matched by both message id and conversation id, using
     * the context field. A read update sets both read_status and received_status to "Y"; a
     * delivery update sets only received_status. If no row matches, it waits 200 ms and tries once
     * more without checking the second count. Failures are logged and never thrown to the caller.
     */
    public final void updateMessageStatus(boolean isReadStatusMsg, String conversationId, String messageId) {
        try {
            ContentValues cv = new ContentValues();
            int count;

            if (isReadStatusMsg) {
                cv.put("read_status", "Y");
                cv.put("received_status", "Y");
            } else {
                cv.put("received_status", "Y");

            }
            count = context.getContentResolver().update(
                    ChatMessageProvider.contentUri,
                    cv,
                    "messageid=? AND convid=?",
                    new String[]{messageId, conversationId});

            ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, tag, "updateStatus - " + count);
            // A count of 0 means no row matched the two ids at that moment.
            if (count == 0) {
                try {
                    // Retry once after a short pause
                    Thread.sleep(200);
                    context.getContentResolver().update(
                            ChatMessageProvider.contentUri,
                            cv,
                            "messageid=? AND convid=?",
                            new String[]{messageId, conversationId});
                } catch (Exception ex) {
                    ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, tag, "updateMessageStatusInDB - " + ex.getLocalizedMessage());
                }
            }
        } catch (Exception e) {
            AppUtils.logErrorToSinkVoid(e, AppUtils.newBuilderWith("updateMessageStatusInDB - "), ChatUtils.LogLevel.ERROR, tag);
        }
    }
}
