package com.jallenor.android.journalism.ui;

import app.chat.message.PendingRequest;
import app.chat.message2.AppConstants;
import app.chat.message2.ChatUtils;
import app.chat.message2.MessageComparator;
import app.chat.message2.ServiceHelper;
import app.chat.ui.ChatMessageHandler;
import app.exception.ServiceException;
import app.helpers.AppUtils;
import app.newscenter.service.NewsCenterBinder;
import app.newscenter.service.NewsCenterBinderContract;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.sync.SyncAdapter;
import app.ui.adapter.MessageAdapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.model.Message;
import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.vanniktech.emoji.EmojiEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ChatFragment extends Fragment implements LoaderManager.LoaderCallbacks,
        View.OnClickListener,
        Handler.Callback,
        ChatMessageHandler {

    public ActionMode actionMode;
    public MessageAdapter messageAdapter;
    public LinearLayout bottomBar;


    public MenuItem infoMenuItem;
    public MenuItem forwardMenuItem;
    public Toolbar toolbar;
    public TextView titleView;

    public ProgressWheel progressWheel;

    public RelativeLayout inputContainer;
    public EmojiEditText messageInput;
    public ImageButton sendButton;

    public SendBulkReadReceiptTask convLoadTask;

    /**
     * Static, so this value is shared by every instance of this fragment.
     */
    public static int chatState = 1;
    public long lastActivityTime;

    //pagination parameters
    public RecyclerView messageList;
    public LinearLayoutManager layoutManager;
    public RecyclerView.LayoutManager recyclerLayoutManager;
    public String loadOrder;
    public boolean isLoading = false;
    /**
     * loadedCount grows in steps of 20, one step per completed page load.
     */
    public int loadedCount = 0, pageLimit = 500, scrollOffset = 0;

    //Menu items visibility varables
    public boolean canEdit;
    public boolean canShare = true;
    public boolean canShowInfo = true;
    public boolean canReply;

    public LinearLayout attachOptions;
    public MenuItem attachMenuItem, attachMenuItem2;
    public ImageButton attachButton3;

    public RelativeLayout attachmentBar;

    public Message replyMessage = null;
    public Bundle conversationArgs;

    public interface BundleListener {
        void onBundleReady(Bundle bundle);
    }

    public class ChatLoadTask extends AsyncTask<String, Integer, ResponseType> {
        public boolean hasOffset = false;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (isLoading)
                progressWheel.setVisibility(View.VISIBLE);


        }


        @Override
        public ResponseType doInBackground(String... params) {
            if (JournalismApplication.authClient != null) {

                Bundle args = new Bundle();
                args.putString("cid", params[0]);
                args.putString("nowmsgid", params[1]);
                if (params.length > 2 && params[2] != null) {
                    args.putString("offset", params[2]);
                    hasOffset = true;
                } else {
                    hasOffset = false;
                }

                //check if pending messages call or not
                if (params.length > 3) {
                    if (params[3].equalsIgnoreCase("true"))
                        args.putBoolean(AppConstants.pendingMessagesKey, true);
                }
                try {
                    NewsCenterBinderContract service = ServiceHelper.getService();
                    int requestType = SyncAdapter.SyncType.CONV_GET_MESSAGE_LIST_NEW.ordinal();
                    NewsCenterBinder mBinder = (NewsCenterBinder) service;
                    return (ServerResponse) mBinder.openSession(requestType,
                            args, true);

                } catch (RemoteException e) {
                    e.printStackTrace();
                    return null;
                } catch (ServiceException e) {
                    e.printStackTrace();
                    return null;
                }

            }
            // Null here and on either service exception means "no response", which onPostExecute
            // treats as nothing to reload.
            return null;
        }

        @Override
        public void onPostExecute(ResponseType result) {
            super.onPostExecute(result);
            // The fragment may have been detached while the request ran; all UI and loader work is
            // skipped then.
            if (getActivity() != null) {
                if (!hasOffset)
                    lastActivityTime = System.currentTimeMillis() / 1000L;
                progressWheel.setVisibility(View.GONE);

                ServerResponse response = (ServerResponse) result;
                // Reset whatever the outcome, including a null response.
                chatState = 1;
                if (response != null) {
                    // With pageLimit at 500 this gives "time DESC LIMIT 500", newest first.
                    loadOrder = "time DESC LIMIT " + pageLimit;
                    if (response.success) {
                        if (!hasOffset) {
                            // On a first-page load the count moves only once, from 0 to 20, so
                            // repeated refreshes do not keep growing it.
                            if (isLoading && loadedCount == 0) {
                                loadedCount += 20;
                                ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "Conversation", "Previous Msg load complete");
                                ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "Conversation", String.valueOf(response.resMessage));
                            }
                        } else {
                            //count should be increased only when this is a paged call
                            loadedCount += 20;
                            ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "Conversation", "Previous Msg load complete");
                            ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "Conversation", String.valueOf(response.resMessage));
                        }
                        ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "New Msg", "Msg Api call finish");
                        // The loader is restarted on success and on failure, so the list always
                        // requeries the local store after a response. A null response restarts
                        // nothing.
                        LoaderManager.getInstance(getActivity())
                                .restartLoader(1793, null, ChatFragment.this);
                    } else {
                        if (hasOffset) {
                            ChatUtils.writeLog(getActivity(), "Conversation", String.valueOf(response.errorString));
                        }
                        LoaderManager.getInstance(getActivity())
                                .restartLoader(1793, null, ChatFragment.this);
                        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "Chat Fragment error", String.valueOf(response.resMessage));
                    }
                }
            }
        }


    }

    public class SendBulkReadReceiptTask extends AsyncTask<String, Integer, ServerResponse> {

        public final String TAG = SendBulkReadReceiptTask.class.getSimpleName();
        public Context context;
        public String conversationId;

        public SendBulkReadReceiptTask(Context context, String conversationId) {
            super();
            this.context = context;
            this.conversationId = conversationId;
        }

        @Override
        public ServerResponse doInBackground(String... params) {
            try {
                if (context != null) {
                    // getDate() holds the conversation id and getTitle() the message id here, as
                    // the pending request and the send call below both use them that way. Messages
                    // missing either are skipped.
                    List<Message> userMessages = ChatUtils.getMessagesToSendInfo(context, "com.jallenor.android.journalism.service.action.READ", conversationId);
                    List<String> readReceiptsPendingMsgIds = new PendingRequest().getReadReceiptMessageIds(context);

                    for (Message message : userMessages) {
                        if (message.getDate() != null && message.getTitle() != null) {
                            // Message ids already in the pending read-receipt table are skipped,
                            // so a repeated run of this task never queues or sends a duplicate
                            // receipt.
                            if (!readReceiptsPendingMsgIds.contains(message.getTitle())) {
                                PendingRequest obj = new PendingRequest();
                                obj.conversationId = message.getDate();
                                obj.messageId = message.getTitle();
                                obj.requestType = SyncAdapter.SyncType.CONV_POST_MESSAGE_READRECEIPT.ordinal();
                                obj.retryCount = 0;
                                // The pending row is saved before the send, so a receipt that
                                // still fails after all retries stays queued. Only a successful
                                // send deletes it again.
                                obj.save(getActivity());
                                sendReadInfo(message.getDate(), message.getTitle(), 0);
                            } else {
                                ChatUtils.writeLog(context, TAG, "This read receipt request is present in pending db - " + message.getTitle() + " for conv - " + message.getDate());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppUtils.logErrorToSink(e, new StringBuilder("SendBulkMsgReadReceiptTask - doInBackground"), ChatUtils.LogLevel.ERROR, TAG);
            }
            // Always returns null. Failures are only logged, and onPostExecute ignores the value.
            return null;
        }

        public final void sendReadInfo(final String conversationId, String mid, final int count) {

            if (JournalismApplication.authClient != null) {
                Bundle args = new Bundle();
                args.putString("cid", conversationId);
                args.putString("msgid", mid);
                ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, TAG, "Send Message Read status Request");
                try {
                    NewsCenterBinderContract service = ServiceHelper.getService();
                    int requestType = SyncAdapter.SyncType.CONV_POST_MESSAGE_READRECEIPT.ordinal();
                    NewsCenterBinder mBinder = (NewsCenterBinder) service;
                    ServerResponse response = (ServerResponse) mBinder.openSession(requestType, args, true);
                    // On success the local row is marked read before the pending request is
                    // removed, so the message is not left both sent and unmarked.
                    if (response.success) {
                        updateMessageStatus("read_status", conversationId, mid);
                        new PendingRequest().deleteRequest(context, conversationId, mid, SyncAdapter.SyncType.CONV_POST_MESSAGE_READRECEIPT.ordinal());

                    } else {
                        ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, TAG, response.errorString + " retring for count - " + count);
                        // Recursive retry: count starts at 0 and stops after 3, so one receipt
                        // gets at most four attempts, one first try plus three retries.
                        if (count < 3) {
                            sendReadInfo(conversationId, mid, count + 1);
                        }
                    }
                } catch (RemoteException e) {
                    AppUtils.logErrorToSink(e, AppUtils.buildStringInt(" retring for count - ", count, " sendReadInfo - "), ChatUtils.LogLevel.ERROR, TAG);
                    if (count < 3) {
                        sendReadInfo(conversationId, mid, count + 1);
                    }
                } catch (ServiceException e) {
                    AppUtils.logErrorToSink(e, AppUtils.buildStringInt(" retring for count - ", count, " sendReadInfo - "), ChatUtils.LogLevel.ERROR, TAG);
                    if (count < 3) {
                        sendReadInfo(conversationId, mid, count + 1);
                    }
                } catch (Exception e) {
                    AppUtils.logErrorToSink(e, AppUtils.buildStringInt(" retring for count - ", count, " sendReadInfo - "), ChatUtils.LogLevel.ERROR, TAG);
                    if (count < 3) {
                        sendReadInfo(conversationId, mid, count + 1);
                    }
                }
            }

        }

        @Override
        public void onPostExecute(ServerResponse response) {
            super.onPostExecute(response);
            // Releases the fragment's handle on this task so a new bulk read-receipt run can be
            // started.
            convLoadTask = null;
        }

        public final void updateMessageStatus(String column, String conversationId, String messageID) {
            try {
                int updateStatus;
                ContentValues values = new ContentValues();
                values.put(column, "Y");
                String[] selectionArgs = {messageID, conversationId};
                updateStatus = context.getContentResolver().update(ChatMessageProvider.contentUri, values, "messageid=? AND convid=?", selectionArgs);
                ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, TAG, "updateStatus - " + updateStatus);

                // Zero rows means no message matched this id and conversation yet. The single
                // retry's result is not checked.
                if (updateStatus == 0) {
                    // retry once after a short pause
                    try {
                        // This runs on the task's background thread via doInBackground, so the
                        // pause does not block the UI thread.
                        Thread.sleep(200L);
                        context.getContentResolver().update(ChatMessageProvider.contentUri, values, "messageid=? AND convid=?", selectionArgs);
                    } catch (Exception e) {
                        ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, TAG, "updateMessageStatusInDB - " + e.getLocalizedMessage());
                    }
                }
            } catch (Exception e) {
                AppUtils.logErrorToSink(e, new StringBuilder("updateMessageStatusInDB - "), ChatUtils.LogLevel.ERROR, TAG);
            }
        }
    }

    public class MessageActionCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // activate CAB
            scrollOffset = 0;
            // Kept so other code can tell whether the contextual action bar is open; cleared again
            // in onDestroyActionMode.
            actionMode = mode;
            getActivity().getMenuInflater().inflate(R.menu.chat_context_menu, menu);
            return true;
        }


        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            MenuItem copyItem = menu.findItem(R.id.action_copy);
            MenuItem starred = menu.findItem(R.id.action_starred);
            MenuItem replyItem = menu.findItem(R.id.action_reply);
            // Despite its name this is the info item, and its visibility follows canShowInfo.
            MenuItem shareItem = menu.findItem(R.id.action_info);
            MenuItem replyPrivate = menu.findItem(R.id.action_reply_privately);

            if (starred != null) {
                starred.setVisible(true);
                // The star is shown "on" by default and switched to the "off" icon below when
                // canReply is false.
                starred.setIcon(R.drawable.abc_btn_rating_star_on_mtrl_alpha);
            }


            if (copyItem != null) {
                if (canEdit == false) {
                    copyItem.setVisible(false);
                } else
                    copyItem.setVisible(true);
            }

            // Because this runs after the default above, canReply alone decides which star icon is
            // shown.
            if (canReply == false && starred != null) {
                starred.setIcon(R.drawable.abc_btn_rating_star_off_mtrl_alpha);
            }

            if (replyItem != null) {
                // The reply item's visibility follows canShare, not canReply.
                replyItem.setVisible(canShare);
            }

            if (shareItem != null) {
                shareItem.setVisible(canShowInfo);
            }

            if (replyPrivate != null) {
                // Reply-privately is always hidden from this menu.
                replyPrivate.setVisible(false);
            }


            return true;
        }


        @Override
        public boolean onActionItemClicked(ActionMode mode,
                                           MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete:
                    ChatFragment.handleActionMode(ChatFragment.this, mode);
                    break;
                case R.id.action_info:
                    if (messageAdapter.pinnedMessages.values().size() > 0) {
                        // pinnedMessages is a HashMap, so with several messages selected the one
                        // taken here follows its iteration order, not selection order.
                        replyMessage = (Message) messageAdapter.pinnedMessages.values().toArray()[0];
                        openMessageDetail();
                    }
                    break;
                case R.id.action_copy:
                    ChatFragment.copyMessagesToClipboard(ChatFragment.this);
                    break;
                case R.id.action_reply:
                    scrollOffset = 0;
                    HashMap<Integer, Message> getPinnedMsg = messageAdapter.pinnedMessages;
                    if (getPinnedMsg.values().size() > 0) {
                        replyMessage = (Message) getPinnedMsg.values().toArray()[0];
                        inputContainer.setVisibility(View.VISIBLE);
                        populateReplyView(inputContainer, replyMessage);
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);

                        if (imm != null) {
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        }
                    }
                    break;
                case R.id.action_starred:
                    HashMap<Integer, Message> getPinnedStarMsg = messageAdapter.pinnedMessages;
                    for (Message message1 : getPinnedStarMsg.values()) {
                        if (message1 != null && message1.getVisible() != null) {
                            String msgId;
                            ContentValues values = new ContentValues();
                            // A count of 1 marks the message as starred. Each tap flips it between
                            // 0 and 1 in both the database row and the in-memory message.
                            if (message1.getCount() == 1) {
                                values.put("starred", 0);
                                message1.setCount(0);
                            } else {
                                values.put("starred", 1);
                                message1.setCount(1);
                            }

                            try {
                                msgId = message1.getTitle();
                                getActivity().getContentResolver().update(ChatMessageProvider.contentUri, values, "messageid=?", new String[]{msgId});
                                // The row is refreshed only if the adapter still holds the
                                // message; -1 means it is not shown.
                                int position = messageAdapter.findPositionByMessageId(msgId);
                                if (position != -1) {
                                    messageAdapter.notifyItemChanged(position);
                                }
                            } catch (ArrayIndexOutOfBoundsException e) {
                                e.printStackTrace();
                            } catch (Exception ex) {
                            }
                        }
                    }

                    break;


                case R.id.action_forward:
                    scrollOffset = 0;
                    HashMap<Integer, Message> selectedMessages = messageAdapter.pinnedMessages;
                    ArrayList<Message> sortedMessageList = new ArrayList<>();
                    // The TreeSet sorts the selection with MessageComparator and drops messages
                    // that compare as equal, so the forward list has no duplicates.
                    Set<Message> sortedUniqueMessages = new TreeSet<>(new MessageComparator());
                    java.util.Iterator getAllMessagesIterator = selectedMessages.entrySet().iterator();
                    int unsupportedCount = 0, restrictedCount = 0;
                    while (getAllMessagesIterator.hasNext()) {
                        java.util.Map.Entry eachMessage = (java.util.Map.Entry) getAllMessagesIterator.next();
                        final Message selectedMsg = (Message) eachMessage.getValue();
                        // Priority 1 marks an attachment. Attachments are counted as restricted
                        // when chat uploads are disabled, and as unsupported when not in status 1
                        // with an empty body.
                        if (selectedMsg.getPriority() == 1 && !ChatUtils.isChatUploadEnabled()) {
                            restrictedCount++;
                        } else if (selectedMsg.getPriority() == 1 && (selectedMsg.getStatus() != 1 && (selectedMsg.getBody() == null || selectedMsg.getBody().equals("")))) {
                            //attachment file is not downloaded
                            unsupportedCount++;
                        } else {
                            // Only messages whose visible flag is "Y" are forwarded; others are
                            // silently left out.
                            if (selectedMsg.getVisible() != null && selectedMsg.getVisible().equals("Y")) {
                                try {
                                    selectedMsg.setMessageId(selectedMsg.getMessageId());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                sortedUniqueMessages.add(selectedMsg);
                            }
                        }
                    }
                    sortedMessageList.addAll(sortedUniqueMessages);
                    if (sortedMessageList.size() > 0) {
                        Intent forwardIntent = new Intent(getActivity(), ChatForwardActivity.class);
                        forwardIntent.setAction("chatForward");
                        forwardIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        Bundle extras = new Bundle();
                        if (conversationArgs != null)
                            extras.putAll(conversationArgs);
                        extras.putParcelableArrayList("selectedList", sortedMessageList);
                        forwardIntent.putExtras(extras);

                        // Skipped messages do not stop the forward; their warnings travel with the
                        // intent.
                        if (restrictedCount > 0)
                            forwardIntent.putExtra("uploadRestricted", getString(R.string.msg_file_upload_restriction));
                        if (unsupportedCount > 0)
                            forwardIntent.putExtra("fileNotDwlded", getString(R.string.msg_file_forward_constraint));

                        // Request code 456 identifies the forward result when it comes back to
                        // this fragment.
                        startActivityForResult(forwardIntent, 456);
                        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "XMPP", "selectedMessage: " + String.valueOf(sortedMessageList));
                    } else if (restrictedCount > 0)
                        ChatUtils.showDialog(getActivity(), getString(R.string.msg_file_upload_restriction), false, "Ok", null, null, null);
                    else if (unsupportedCount > 0)
                        ChatUtils.showDialog(getActivity(), getString(R.string.msg_file_forward_constraint), false, "Ok", null, null, null);

                    break;
                case R.id.action_reply_privately:
                    scrollOffset = 0;
                    HashMap<Integer, Message> single1to1 = messageAdapter.pinnedMessages;

                    replyPrivatelyTo((Message) single1to1.values().toArray()[0]);


                    break;

                default:
                    break;
            }

            // close CAB after item click, except for delete requests
            if (item.getItemId() != R.id.action_delete) {
                // Selection is cleared before finish() so the list redraws without highlights at
                // once.
                messageAdapter.clearSelection();
                mode.finish();
            }
            return true;
        }


        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            // clears the selection in case the client does not call finish.

            messageAdapter.clearSelection();
            // Leaving action mode also resets the global debug flag and rebuilds the normal
            // toolbar.
            AppConstants.debugFlag = false;
            setupToolbar(toolbar);
        }


    }

}
