package com.jallenor.android.journalism.ui;

import app.chat.message.ChatMessage;
import app.chat.message.Conversation;
import app.chat.message.PendingRequest;
import app.chat.message2.ChatUtils;
import app.chat.message2.MessageStatusHelper;
import app.chat.request.ChatRequest;
import app.chat.ui.ChatMessageHandler;
import app.chat.ui.ChatTypingTimer;
import app.helpers.StringHelper;
import app.res.ui.tooltip.core.TooltipController;
import app.res.ui.tooltip.core.TooltipItem;
import app.res.ui.tooltip.core.TooltipListener;
import app.ui.adapter.MessageAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.model.Message;
import com.jallenor.android.journalism.provider.AddressBookProvider;
import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.jallenor.android.journalism.provider.ConversationListProvider;
import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.ui.navdrawer.AbstractNavDrawerActivity;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.vanniktech.emoji.EmojiEditText;

import j.b.JsonObject;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ChatFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener,
        Handler.Callback, TooltipListener {

    public Toolbar toolbar;
    public TextView titleView;
    public ImageButton sendButton;

    public String pendingText = "";
    public String conversationId;
    public String lastMessageId;
    public Bundle extraArguments;

    public int loadState = 0;
    public boolean canLoadMore = true;
    public int needsReload =1;

    public ProgressWheel progressWheel;

    public int loadedCount = 0;

    public MessageAdapter messageAdapter;
    public List<Message> messages;
    public Set<Message> selectedMessages;

    public LinearLayout bottomBar;

    public CountDownTimer typingTimer;
    public int unreadCount = 0;
    public EmojiEditText messageInput;
    public MenuItem attachMenuItem;
    public MenuItem callItem;
    public MenuItem infoMenuItem;
    public MenuItem attachMenuItem2;
    public MenuItem forwardMenuItem;

    public long lastActivityTime;
    public LinearLayoutManager layoutManager2;

    public interface BundleCallback {
        void onBundle(Bundle b);
    }

    /**
     * Merges a freshly loaded batch into the list shown by the adapter. A null batch means there
     * is nothing more to load.
     */
    public final void updateMessages(TreeSet<Message> updatedMessages) {
        int mes = 0;

        ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "New Msg", selectedMessages.size() + ":" + messages.size());
        if (updatedMessages != null) {
            // A non-zero loadState means an older page is being put in front of what is already
            // shown. messages must not be empty here, because messages.get(0) is read.
            if (loadState != 0) {
                String firstTitle;
                // getTitle() holds the message id in this class (deleteSelectedMessages passes it
                // as "messageid"), so this is the id of the top row now shown.
                firstTitle = messages.get(0).getTitle();
                selectedMessages.addAll(updatedMessages);

                // Copies messages from the merged set to the front, keeping their order, until it
                // reaches the row that is already at the top. mes ends as the count added; for
                // example, 4 older messages give rows 0..3 as new.
                for (Message message : selectedMessages) {
                    if (firstTitle != null)
                        if (firstTitle.equalsIgnoreCase(message.getTitle())) break;
                    messages.add(mes, message);
                    mes++;
                }
                messageAdapter.messages = messages;
                messageAdapter.notifyItemRangeInserted(0, mes);

                // The rows that were already shown have moved down by mes, so they are marked as
                // changed.
                messageAdapter.notifyItemRangeChanged(mes, messages.size()-1);

                canLoadMore = false;
                progressWheel.setVisibility(View.GONE);
            } else {
                // isLoading is true once the unread marker row has been added. A reload must keep
                // that row, because it is not part of selectedMessages.
                if(messageAdapter.isLoading){
                    ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "New Msg", selectedMessages.size() + ":" + messages.size()+" Last Msg: " +messages.get(messages.size()-1));
                    int dateLinePosition;
                    selectedMessages.addAll(updatedMessages);
                    Message dt = null;
                    // Find the marker row (no message id, type 7) so it can be put back after the reload
                    for(dateLinePosition = messages.size()-1; dateLinePosition >= 0; dateLinePosition--) {
                        Message messageObject = messages.get(dateLinePosition);
                        if (messageObject.getTitle() == null || "".equalsIgnoreCase(messageObject.getTitle())) {
                            if (messageObject.type == 7) {
                                dt = messageObject;
                                break;
                            }
                        }
                    }
                    messages.clear();
                    messages.addAll(selectedMessages);
                    // The marker goes back at its old index only if that index is still inside the
                    // rebuilt list. Otherwise it is dropped.
                    if(dateLinePosition > -1 && dateLinePosition < messages.size()){
                        messages.add(dateLinePosition,dt);
                    }

                } else {
                    // This is the first fill: the batch replaces the whole selection rather than
                    // being merged into it.
                    selectedMessages.clear();
                    selectedMessages.addAll(updatedMessages);

                    messages.clear();
                    messages.addAll(selectedMessages);
                }
                messageAdapter.messages = messages;
                messageAdapter.notifyDataSetChanged();
                int newPosition;
                // pendingText holds a message id to jump to. It is used once and then cleared,
                // which also suppresses the unread marker for this pass.
                if(!pendingText.equals("")){
                    ((ChatMessageHandler)messageAdapter.listener).scrollToMessage(pendingText);
                    canLoadMore = false;
                    pendingText="";
                    needsReload = 0;
                }else if(unreadCount>0){

                    // Worked example: 10 rows with 3 unread gives newPosition 6, and the marker
                    // goes in at 7, just above the 3 unread rows. If unreadCount >= size,
                    // newPosition is 1 and the marker goes at 0.
                    int currentSize = messageAdapter.getItemCount();

                    if(unreadCount >= currentSize)
                        newPosition = 1;
                    else
                        newPosition = currentSize - unreadCount - 1;
                    if(!messageAdapter.isLoading){
                        // Insert a marker row in front of the unread messages
                        Message message1 = new Message();
                        message1.type = 7;

                        // A computed position that happens to equal 1 (5 rows, 3 unread) is also
                        // treated as "all unread", so the marker goes at the top.
                        if(newPosition != 1){
                            messages.add(newPosition+1,message1);
                            messageAdapter.notifyItemInserted(newPosition+1);
                        } else{
                            messages.add(0,message1);
                            messageAdapter.notifyItemInserted(0);
                        }
                        // Setting isLoading makes the marker go in only once. Later reloads take
                        // the branch above and keep it.
                        messageAdapter.isLoading = true;
                    }
                    layoutManager2.scrollToPositionWithOffset(newPosition,0);
                }

                canLoadMore = false;
                progressWheel.setVisibility(View.GONE);
            }
        } else {
            // A null batch stops further paging. The wheel is only touched if it is present and
            // shown.
            if (canLoadMore) {
                canLoadMore = false;
                if (progressWheel != null && progressWheel.isShown()) progressWheel.setVisibility(View.GONE);
            }
        }


    }


    /**
     * Asks for confirmation, then hides the messages in the adapter's pinnedMessages. Choosing
     * "No" has no listener, so nothing changes and the action mode stays open.
     */
    public final void deleteSelectedMessages(final ActionMode mode) {
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (Message message : messageAdapter.pinnedMessages.values()) {
                    if (message != null) {
                        // Only rows still marked visible are handled. Deleting sets visible to "N"
                        // in the provider rather than removing the row.
                        if (message.getVisible() != null && message.getVisible().equals("Y")) {
                            ContentValues values = new ContentValues();
                            values.put("visible", "N");
                            try {
                                if (getActivity() != null) {
                                    ContentResolver resolver = getActivity().getContentResolver();
                                    if (resolver != null) {
                                        String messageId = message.getTitle();
                                        resolver.update(ChatMessageProvider.contentUri, values, "messageid=?", new String[]{messageId});
                                        int position = messageAdapter.findPositionByMessageId(messageId);
                                        messages.remove(position);
                                        messageAdapter.notifyItemRemoved(position);
                                        selectedMessages.clear();
                                        // The selection is rebuilt from the shown list so that a
                                        // later merge in updateMessages does not bring the removed
                                        // row back.
                                        selectedMessages.addAll(messages);

                                        // getDate() is used as the conversation id here. If the
                                        // hidden message was the conversation's last one, the list
                                        // preview is rewritten from the last message that is still
                                        // visible.
                                        Conversation conversation = Conversation.getConversationByCid(resolver, message.getDate());
                                        if(conversation != null && messageId.equalsIgnoreCase(conversation.lastMessageId)){
                                            ChatMessage chatMessage = ChatMessage.getLastVisibleMessageForConversation(getActivity(), message.getDate());
                                            ContentValues cv1 = new ContentValues();
                                            cv1.put("lstmessage", ChatUtils.getMessagePreview(chatMessage));
                                            cv1.put("lstmessagetime", chatMessage.time);
                                            cv1.put("last_message_id", chatMessage.messageId);

                                            int count = resolver.update(ConversationListProvider.contentUri, cv1, "cid=?",
                                                    new String[]{chatMessage.conversationId});

                                            ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "ChatFrag", "Delete messag update conv count "+count);

                                        }
                                    } else Toast.makeText(getActivity(), "Unable to Delete, Please try again", Toast.LENGTH_LONG).show();
                                } else ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "ChatFrag", "Delete msg error - unable to find activity");

                            } catch (ArrayIndexOutOfBoundsException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                // Runs after the loop whatever happened, so the selection and the action mode
                // always end after "Yes".
                messageAdapter.clearSelection();
                mode.finish();
            }
        };

        ChatUtils.showDialog(getActivity(), getString(R.string.msg_del_confirmation_txt),
                false, "Yes", yesListener, "No", null);
    }




    /**
     * Opens the existing one-to-one conversation with the message's sender, or offers to start a
     * new one. getDisplayName() is used as the refid/email key.
     */
    public final void populateInfoFor1to1(Message message) {
        final String refId = message.getDisplayName();
        // Kept while the dialog is open. Only Cancel clears it.
        lastMessageId = message.getTitle();
        try{
            Cursor cursor = getActivity().getContentResolver().query(ConversationListProvider.contentUri,
                    null, "refid=?", new String[]{refId}, null);
            String tmpId = null;
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // If several conversations match, the last row's cid wins.
                    while (cursor.moveToNext()) {
                        tmpId = cursor.getString(cursor.getColumnIndex("cid"));
                    }
                }
                cursor.close();
            }

            if(tmpId != null){
                openConversation(tmpId,  false, true);
            } else {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // The address book is searched by email with the same key. A new
                        // conversation is started only if a prcId is found; otherwise "Yes" just
                        // closes the dialog.
                        Cursor cursor = getActivity().getContentResolver().query(AddressBookProvider.contentUri,
                                null, "email=?", new String[]{refId}, null);
                        String tmpPrcId = null;
                        if (cursor != null) {
                            if (cursor.getCount() > 0) {
                                while (cursor.moveToNext()) {
                                    tmpPrcId = cursor.getString(cursor.getColumnIndex("prcId"));
                                }
                            }
                            cursor.close();
                        }

                        if(tmpPrcId != null){
                            ChatFragment.handleSend(ChatFragment.this, tmpPrcId,  true, true, true);
                        }

                    }
                };

                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        lastMessageId = null;
                        dialog.dismiss();
                    }
                };

                ChatUtils.showDialog(getActivity(), "Would you like to start new conversation with " +message.getDisplayName(), false, "Yes", listener, "Cancel", cancelListener);
            }
        }catch (Exception e){
            // Any failure, such as a missing activity, is only logged.
            StringHelper.logErrorToSink(e, StringHelper.newBuilderWith("populateMessageInfoListFor1to1: "), ChatUtils.LogLevel.ERROR, "ChatFrag");
        }
    }

    public class SendMessageReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is routed to its own handler. Unknown actions and intents without an
            // action are ignored.
            if(intent !=null && intent.getAction() != null){
                switch (intent.getAction()){
                    case "com.jallenor.android.journalism.ui.ChatFragment.intent.action.RESPONSE":{
                        ChatFragment.handleForwardIntent(ChatFragment.this, intent);
                        break;
                    }
                    case "com.jallenor.android.journalism.ui.ChatFragment.intent.action.RESPONSE_RECEIVED":{
                        ChatFragment.forwardIntent(ChatFragment.this, intent);
                        break;
                    }
                    case "com.jallenor.android.journalism.ui.ChatFragment.intent.action.RESPONSE_READ":{
                        ChatFragment.forwardResult(ChatFragment.this, intent);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onTooltipOpen(TooltipItem item) {

    }

    @Override
    public void onTooltipClose(TooltipItem item, boolean fromUser, boolean containsTouch) {
        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "tooltipclose", ((TooltipController)item).tooltipId +" | " + fromUser+" | "+ containsTouch);
        // The tooltips form a chain: closing ids 0 to 2 opens the next one, and 3 ends it. The
        // preference is set on every close, so the tour counts as seen after the first one.
        int position =  ((TooltipController)item).tooltipId;
        if(position < 3)
            showTooltip(position+1);
        AbstractNavDrawerActivity.setPreference(getActivity(), "tooltip_chat", "true");
    }

    @Override
    public void onTooltipDismiss(TooltipItem item) {

    }

    @Override
    public void onTooltipTap(TooltipItem item) {

    }

    /**
     * Turns a broadcast for this conversation into a message bundle. When the fragment is resumed,
     * it also queues a read receipt.
     */
    public final void processIncomingMessage(Intent intent) {
        Bundle bundle = new Bundle();
        String text = intent.getStringExtra("mtext");
        String messageId = intent.getStringExtra("messageid");
        bundle.putString("msgId", messageId);
        bundle.putString("message", text);
        bundle.putString("sendername", intent.getStringExtra("senderName"));
        bundle.putString("username", intent.getStringExtra("sender"));
        bundle.putBoolean("isSent", true);
        bundle.putString("messageCid", conversationId);
        // Time is in seconds. If the intent has none, the current time is used.
        bundle.putLong("chatTime", intent.getLongExtra("time", System.currentTimeMillis() / 1000L));
        bundle.putString("visible", intent.getStringExtra("visible"));
        int attachment;
        if (intent.getIntExtra("attachment", 0) == 1) {
            String attachName = intent.getStringExtra("attachment_name");
            String attachType = intent.getStringExtra("attachment_type");
            System.out.println("attachment type in chat fragment:" + attachType);
            String attachSize = intent.getStringExtra("attachment_size");
            // An "audio3gp" message whose type says video is stored as audio/3gpp.
            bundle.putString("attachType",
                    text.equals("audio3gp") && attachType.contains("video") ? "audio/3gpp" : attachType);
            bundle.putString("attachSize", attachSize);
            bundle.putString("attachName", attachName);
            bundle.putString("attachPath", JournalismApplication.getAttachmentPath(conversationId, intent.getStringExtra("messageid"), attachName));
            attachment = 1;
        } else {
            attachment = 0;
        }
        bundle.putInt("attachment", attachment);
        bundle.putString("chatBroadcastReceiver", "Yes");
        bundle.putString("replytoid", intent.getStringExtra("replymsgid"));
        bundle.putString("url", intent.getStringExtra("url"));
        bundle.putString("urltitle", intent.getStringExtra("url_title"));
        bundle.putString("urlimage", intent.getStringExtra("url_image"));
        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "tag_extra_one",
                StringHelper.newBuilderWith("processIncomingUpdateUI:  username: ").append(String.valueOf(intent.getStringExtra("sender")))
                        .append(" | msgId: ").append(messageId).append(" | message: ").append(String.valueOf(text))
                        .toString());
        // Video call requests are not shown as chat messages
        if (text == null || !text.startsWith("rediffVideoCall:")) {
            processIncomingBundle(bundle);
        }
        // Send a read receipt for messages from others while the chat is visible
        if (!bundle.getString("username", "Peer").equals(RediffApplication.preferences.getString("email", ""))
                && RediffApplication.preferences.getBoolean("read_receipts", true) && isResumed()) {
            StringHelper.newBuilderWith("rediffedge/").append(conversationId).toString();
            Long timestamp = System.currentTimeMillis() / 1000L;
            String prcId = JournalismApplication.currentPrcId;
            String readMessageId = intent.getStringExtra("messageid");
            String displayName = RediffApplication.preferences.getString("display_name", "");
            try {
                // This sleeps 100 ms on the thread that delivered the broadcast.
                Thread.sleep(100L);
                JsonObject payload = new JsonObject();
                JsonObject messageBody = new JsonObject();
                JsonObject conversation = new JsonObject();
                JsonObject conv = new JsonObject();
                conv.put("cid", (Object) conversationId);
                conv.put("msgId", (Object) readMessageId);
                conv.put("timestamp", timestamp);
                conv.put("prcId", (Object) prcId);
                conv.put("dispName", (Object) displayName);
                conv.put("type", (Object) "chat_read");
                conversation.put("conv", conv);
                messageBody.put("conversation", conversation);
                messageBody.put("type", (Object) "chat_read");
                payload.put("message", messageBody);
                payload.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            MessageStatusHelper statusHelper = new MessageStatusHelper(getContext());
            String cid = conversationId;
            PendingRequest request = new PendingRequest();
            // Checks the pending request store first, so a repeated broadcast for the same message
            // id does not queue a second receipt. The request is stored before the task starts.
            if (!request.getPendingMessageIds(statusHelper.context).contains(readMessageId)) {
                request.conversationId = cid;
                request.messageId = readMessageId;
                // status 0 marks a newly queued request.
                request.status = 0;
                request.requestType = ChatRequest.RequestType.CONV_POST_MESSAGE_READRECEIPT.ordinal();
                request.insert(statusHelper.context);
                statusHelper.new ReadReceiptTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{cid, readMessageId});
            } else {
                ChatUtils.log(statusHelper.context, statusHelper.tag,
                        StringHelper.concat("This read receipt request is present in pending db - ", readMessageId, " for conv - ", cid));
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader loader) {

    }

    /**
     * Handles events for the open conversation only, chosen by the int "type" extra. Other types
     * are ignored.
     */
    public class ChatEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String cid = intent.getStringExtra("cid");
            int type = intent.getIntExtra("type", -1);
            if(cid.equals(conversationId)){
                switch (type){
                    case 5:{
                        processIncomingMessage(intent);
                        break;
                    }
                    case 6:{
                        onRowIdReceived(intent);
                        break;
                    }
                    case 7:{
                        showLiveChatDialog(intent);
                        break;
                    }
                    case 18: {
                        // While typingTimer is set, further typing events do nothing, so the
                        // subtitle is not reset on each keystroke.
                        if(typingTimer == null) {
                            if (titleView != null) {
                                titleView.setVisibility(View.VISIBLE);
                                TextView titleTv = toolbar.findViewById(R.id.toolbar_title);
                                titleTv.setSingleLine(true);
                                titleTv.setEllipsize(TextUtils.TruncateAt.END);
                                // Ids without "_1_1_" are treated as group chats. These show who
                                // is typing when the sender name is not blank.
                                if (!conversationId.contains("_1_1_")) {
                                    String sender = intent.getStringExtra("fromName");
                                    if (sender != null && !sender.trim().isEmpty())
                                        titleView.setText(sender.trim() +" "+getString(R.string.typing_subtitle_msg));
                                    else
                                        titleView.setText(getString(R.string.typing_subtitle_msg));
                                } else
                                    titleView.setText(getString(R.string.typing_subtitle_msg));
                            }


                            // Runs for 2000 ms, ticking every 1000 ms.
                            typingTimer = new ChatTypingTimer(ChatFragment.this, 2000, 1000);
                            typingTimer.start();
                        }

                        break;
                    }
                }
            }
        }
    }

}
