package com.jallenor.android.journalism.ui;

import app.ui.adapter.MessageAdapter;
import app.chat.message.ChatMessageKey;
import app.chat.ui.MessageComparator;
import app.chat.util.ChatUtils;
import app.journalism.util.JournalUtils;
import app.lib.ui.callback.SelectionListener;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.model.Message;
import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.jallenor.android.journalism.provider.ConversationListProvider;
import com.jallenor.androidlib.RediffApplication;
import de.hdodenhof.circleimageview.CircleImageView;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.vanniktech.emoji.EmojiEditText;

import java.io.File;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ChatFragment extends Fragment implements
        LoaderManager.LoaderCallbacks,
        View.OnClickListener,
        Handler.Callback,
        SelectionListener {

    public interface BundleCallback {
        void onBundle(Bundle bundle);
    }

    /**
     * When true and sending typed text, the pending link preview from attachmentUploader is
     * attached.
     */
    public boolean hasPendingImage;

    public String conversationName, conversationId;

    public Bundle conversationArgs;
    public String userName;
    public String senderName;

    public LinearLayoutManager layoutManager2; //recyclerview layout manager

    public MessageAdapter messageAdapter; //recyclerview adapter

    //child views
    public RelativeLayout attachmentBar, inputContainer;
    public ImageView attachmentImage;
    public ProgressWheel progressWheel;
    public LinearLayout attachOptions; //custom layout contains attach options
    public TextView titleView;
    public RecyclerView messageList; //recyclerview that displays messages
    public MenuItem attachMenuItem;
    public MenuItem infoMenuItem;

    // variables used for chat fetch
    public String filterText = "";

    public boolean isLoading = false, isRefreshing = false;

    //all message bundles
    public List<Message> messages;

    //message being replied to
    public Message replyMessage = null;

    public ChatUtils.UrlMetaDataTask attachmentHelper = null;
    public ChatMessageKey attachmentUploader;

    /**
     * Kept as a copy of messages after every send, read or acknowledgement update.
     */
    public Set<Message> selectedMessages;
    public String draftText;
    public EmojiEditText messageInput;

    public final void markMessageSent(Intent extras) {
        String messageId = extras.getStringExtra("msgid");
        String[] oldMessageIds = extras.getStringArrayExtra("oldmsgids");
        List<String> oldMessageIdslist = oldMessageIds != null ? Arrays
                .asList(oldMessageIds) : new ArrayList<>();
        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "processMessageReceivedResponse", messageId);
        for (int x = 0; x < messages.size(); x++) {
            Message bundle = messages.get(x);
            int type = bundle.type;
            String message = bundle.getTitle();
            // Matches the current msgid or any previous id listed in "oldmsgids". Only the first
            // matching entry with type below 7 is updated.
            if (type < 7 && (message.equals(messageId) || oldMessageIdslist.contains(message))) {
                bundle.setPinned("Y");
                ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "sendmsg",
                        "inside");
                messageAdapter.notifyItemChanged(x);
                break;
            }
        }
        // selectedMessages is reset to mirror every message, whether or not a match was found.
        selectedMessages.clear();
        selectedMessages.addAll(messages);
    }

    public final void processSendResponse(Intent responseIntent) {
        String messageId = responseIntent.getStringExtra("msgid");
        String status = responseIntent.getStringExtra("status");
        for (int x = 0; x < messages.size(); x++) {
            Message message = messages.get(x);

            int type = message.type;
            String seqId = message.getTitle();
            // Only entries with type below 7 whose title equals msgid are handled. The loop stops
            // after the first match, so one response updates one message.
            if (type >= 7 || !seqId.equals(messageId)) {
                continue;
            }
            ChatUtils.logByLevel(
                    ChatUtils.LogLevel.DEBUG,
                    "tag_extra_one",
                    "onReceiveResult:  username: "
                            + message.getThreadId() + " | message: "
                            + message.getMessageId());

            if (status.equals("success")) {
                ChatUtils.writeLog(
                        getActivity(),
                        "Chat",
                        "process msg resp - msgid -" + messageId + " status- " + status);
                String newMessageId = responseIntent
                        .getStringExtra("newMessageid");
                ChatUtils.writeLog(getActivity(), "Chat",
                        "process msg resp - newmsg - " + newMessageId);
                // Only entries after x are searched, from the end backward. Removing at y > x
                // leaves index x unchanged, so notifyItemChanged(x) below still points at the
                // acknowledged message.
                for (int y = messages.size() - 1; y > x; y--) {
                    Message newmessages = messages
                            .get(y);
                    if (type >= 7 || newMessageId == null || !newMessageId.equals(newmessages.getTitle())) {
                        continue;
                    }
                    ChatUtils.writeLog(getActivity(), "Chat",
                            "process msg resp - remove new");
                    messages.remove(y);//removing duplicate message

                    messageAdapter.notifyItemRemoved(y);
                    break;
                }
                ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "sendmsg",
                        "newmessage: " + newMessageId + " | " + messageId);
                // Rank records the send state shown by the adapter: 0 after success or size limit,
                // 1 after failure, 2 while uploading. During upload, RetryCount holds the progress
                // value rather than a retry count.
                message.setRank(0);
                message.setRetryCount(0);
                // With a server id the message becomes read and visible under the new id. Without
                // one it is hidden instead.
                if (newMessageId != null) {
                    message.setRead(true);
                    message.setTitle(newMessageId);
                    message.setVisible("Y");
                } else {
                    message.setHidden(true);
                }
                message.setTitle(newMessageId);
                messageAdapter
                        .notifyItemChanged(x);
            } else if (status.equals("failure")) {
                ChatUtils.writeLog(
                        getActivity(),
                        "Chat",
                        "process msg resp - msgid -" + messageId + " status- " + status);
                ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "ChatFrag", "ProcessResponse - upload failure ");
                message.setRank(1);
                messageAdapter
                        .notifyItemChanged(x);//showing failed status message

                //visit in selectedList
                for (Message selectedMessage : selectedMessages) {
                    if (seqId
                            .equalsIgnoreCase(selectedMessage
                                    .getTitle())) {
                        selectedMessage.setRank(message
                                .getRank());

                        break;
                    }
                }
            } else if (status.equals("progress")) {
                int progress = responseIntent.getIntExtra("progress",
                        0);
                message.setRetryCount(progress);
                message.setRank(2);
                ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "progressText", String.valueOf(progress));
                messageAdapter
                        .notifyItemChanged(x);//showing progress status message
            } else if (status.equals("sizelimitrchd")) {
                ChatUtils.writeLog(
                        getActivity(),
                        "Chat",
                        "process msg resp - msgid -" + messageId + " status- " + status);
                // When the size limit is reached, the row is hidden in the provider by messageid
                // and dropped from the list. The removal uses the same index the adapter is
                // notified with.
                message.setRank(0);
                message.setRetryCount(0);
                ContentValues contentValues = new ContentValues();
                contentValues.put("visible", "N");
                getActivity().getContentResolver().update(
                        ChatMessageProvider.contentUri, contentValues, "messageid=?",
                        new String[]{messageId});
                messages.remove(x);
                messageAdapter
                        .notifyItemRemoved(x);
            }
            // selectedMessages is rebuilt from the full list after every handled response. This
            // also replaces the rank copied into it on failure.
            selectedMessages.clear();
            selectedMessages.addAll(messages);
            break;

        }
    }

    public final void startLoadTask(String filter) {
        // The thread pool executor lets this load run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        new ChatLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{conversationId, filterText, filter});
    }

    public static void copyMessagesToClipboard(ChatFragment chatFragment) {
        ClipboardManager clipboard = (ClipboardManager) chatFragment.getActivity()
                .getSystemService(Context.CLIPBOARD_SERVICE);

        StringBuilder stringBuilder = new StringBuilder();
        HashMap<String, Message> bundlesCopy = chatFragment.messageAdapter.pinnedMessages;
        // With no pinned map, the clipboard is left untouched and no toast is shown.
        if (bundlesCopy != null) {
            List<Message> bundleCopyToSort = new ArrayList<>(bundlesCopy.values());
            Collections.sort(bundleCopyToSort, new MessageComparator(chatFragment));
            // This counts every pinned entry, including null or invisible ones. A single visible
            // message therefore still gets the date and name prefix if any other entry is pinned.
            int bundleSize = bundlesCopy.size();
            for (Message bundle : bundleCopyToSort) {
                if (bundle != null && bundle.getVisible() != null && bundle.getVisible().equals("Y")) {
                    String messageText = "";
                    try {
                        messageText = bundle.getMessageId();
                        if (bundleSize > 1) {
                            String name = bundle.getThreadId();
                            long time = bundle.getTimestamp();
                            // With more than one entry each line reads "[date time]name: text",
                            // for example "[date time]name: hi". A lone entry is copied as bare
                            // text.
                            messageText = "[" + DateUtils.formatDateTime(chatFragment.getActivity(), time,
                                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL) + "]" + name + ": " + messageText;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    stringBuilder.append(messageText).append("\n");
                }
            }
            // Drops the trailing newline so the clipboard text ends on the last message.
            if (stringBuilder.length() > 0) {
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            }
            ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "CopyData", "" + stringBuilder.toString());
            ClipData clip = ClipData.newPlainText("Label", stringBuilder);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(chatFragment.getActivity(), "Message Copied", Toast.LENGTH_SHORT).show();
        }

    }

    public final void setRecyclerVisible(boolean show, RecyclerView messageList) {
        if (messageList != null) {
            if (show)
                messageList.setVisibility(View.VISIBLE);
            else
                messageList.setVisibility(View.GONE);
        }
    }

    public final void setupToolbar(Toolbar toolbar) {
        if (toolbar != null) {
            // Clearing the built-in title leaves the custom toolbar_title view as the only title
            // shown.
            toolbar.setTitle(null);
            TextView tvTitle = toolbar.findViewById(R.id.toolbar_title);

            try {
                // The name is decoded from HTML and written back to the field, so every call
                // decodes it again. If decoding throws, the raw name is shown.
                conversationName = String.valueOf(Html.fromHtml(conversationName));
            } catch (Exception e) {

            }
            tvTitle.setText(conversationName);

            CircleImageView imageProfilePicture = toolbar.findViewById(R.id.cimgv_profile_image);
            // Ids containing "_1_1_" get a profile picture from the "refid" argument, with the
            // person icon as placeholder and error image. All others get the group icon.
            if (conversationId.contains("_1_1_")) {
                String imgUrl = JournalUtils.buildProfilePictureUrl(conversationArgs.getString("refid"), "100X100");
                ChatUtils.loadImageWithGlide(getActivity().getApplicationContext(), imageProfilePicture, imgUrl, R.drawable.ic_new_person, R.drawable.ic_new_person);
            }else {
                imageProfilePicture.setImageResource(R.drawable.ic_new_group);
            }

        }
    }

    public final void showLiveChatDialog(Intent chatIntent) {
        Bundle liveChatExtras = chatIntent.getExtras ();

        String liveChatTitle = liveChatExtras.getString ("title");
        chatIntent.getExtras ().getString ("date");
        String liveChatTime = chatIntent.getExtras ().getString ("time");

        AlertDialog.Builder liveChatDialog = new AlertDialog.Builder (getActivity ());
        liveChatDialog.setTitle ("Live Chat - " + liveChatTitle);
        liveChatDialog.setMessage ("Live chat " + liveChatTitle + " will start at " + liveChatTime);
        // The dialog cannot be dismissed by back or an outside tap, only by Ok.
        liveChatDialog.setCancelable (false);
        liveChatDialog.setPositiveButton ("Ok", new DialogInterface.OnClickListener () {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "livechat", "Ok");
            }
        });
        liveChatDialog.show ();
    }

    /**
     * toggles attachment options
     *
     * @param id type of options: 1 for camera, 2 for attachments
     */

    public final void toggleAttachmentOptions(int id) {
        Integer viewType = null;
        if (attachOptions.getTag() != null) {
            viewType = (Integer) attachOptions.getTag();
        }
        // The tag remembers which option set is open. Asking for the open set again closes the
        // bar, so repeated taps toggle.
        if (attachOptions.isShown() && viewType != null && viewType == id) {
            animateInputBar(false);
            attachOptions.setTag(null);
        } else {
            // Any other request first collapses the bar and clears its views, so the two option
            // sets never stack.
            animateInputBar(false);
            attachOptions.setTag(null);
            attachOptions.removeAllViews();
            View view = null;
            switch (id) {
                case 1:
                    // With attachToRoot set to true, inflate returns attachOptions itself, so the
                    // findViewById calls search the freshly added children.
                    view = getLayoutInflater().inflate(
                            R.layout.options_layout_for_camera,
                            attachOptions, true);

                    view.findViewById(R.id.imgv_ic_photo)
                            .setOnClickListener(this);
                    view.findViewById(R.id.imgv_ic_video)
                            .setOnClickListener(this);
                    attachOptions.setTag(1);
                    break;
                case 2:
                    view = getLayoutInflater().inflate(
                            R.layout.options_layout_for_attachment,
                            attachOptions, true);
                    view.findViewById(R.id.imgv_ic_file)
                            .setOnClickListener(this);
                    view.findViewById(R.id.imgv_ic_audio)
                            .setOnClickListener(this);
                    view.findViewById(R.id.imgv_ic_gallery)
                            .setOnClickListener(this);
                    view.findViewById(R.id.imgv_ic_contact)
                            .setOnClickListener(this);
                    attachOptions.setTag(2);
                    break;
            }
            // An id other than 1 or 2 leaves the bar collapsed, with no tag set.
            if (view != null) {
                animateInputBar(true);
            }
        }
    }

    public final void clearConversation(String conversationId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("visible", "N");
        // A null or empty id changes nothing. Otherwise messages are hidden in the provider, not
        // deleted, and the conversation's last message preview is blanked before the in-memory
        // lists are cleared.
        if (conversationId != null && !conversationId.equals("")) {
            try {
                getActivity().getContentResolver().update(
                        ChatMessageProvider.contentUri, contentValues,
                        "convid=?", new String[]{conversationId});
                ContentValues contentValues2 = new ContentValues();
                contentValues2.put("lstmessage", "");
                getActivity()
                        .getContentResolver()
                        .update(ConversationListProvider.contentUri,
                                contentValues2, "cid=?",
                                new String[]{conversationId});
                selectedMessages.clear();
                messages.clear();
                messageAdapter.notifyDataSetChanged();
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

    }

    public final void sendMessage(String message, Bundle bundle) {
        Bundle outboundBundle = new Bundle();
        outboundBundle.putString("sendername", senderName);
        outboundBundle.putString("username", userName);
        outboundBundle.putString(
                "message",
                message);
        Long time = new SecureRandom().nextLong();
        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "XMPP", "rand: " + time);
        // The id is the current time in milliseconds plus a random long, as a decimal string, so
        // it can be negative or wrap on overflow. Example: a time of 1000 plus a random 234 gives
        // "1234". It only needs to differ between sends, not to sort.
        outboundBundle.putString("msgId", System.currentTimeMillis() + time
                + "");
        outboundBundle.putBoolean("isSent", false);
        outboundBundle.putString("messageCid", conversationId);
        // Link preview fields are attached only for typed messages, not shared content, and only
        // while hasPendingImage is set and an uploader exists.
        if (bundle == null && hasPendingImage) {
            if (attachmentUploader != null) {
                outboundBundle.putString("url", attachmentUploader.b);
                outboundBundle.putString("urltitle", attachmentUploader.c);
                outboundBundle.putString("urlimage", attachmentUploader.d);
            }
        }
        draftText = "";

        // The preview task is cancelled and its result dropped only after its values were copied
        // above, so the next message starts with no preview.
        if (attachmentHelper != null) {
            attachmentHelper.cancel(true);
            attachmentHelper = null;
            attachmentUploader = null;
        }

        if (replyMessage != null) {
            outboundBundle.putString("replytoid", replyMessage.getTitle());
        }

        if (bundle != null) {
            if (bundle.get("msgcid") != null) {
                outboundBundle.putString("messageCid", bundle
                        .get("msgcid").toString());
            }
            if (bundle.getString("re_c_action").equals(
                    Intent.ACTION_SEND_MULTIPLE)) {
                ArrayList<Uri> imagesUris = bundle
                        .getParcelableArrayList("re_c_a_stream");
                outboundBundle.putInt("attachment", 1);

                RediffApplication.appHelper.stringCache.put("forward_text",
                        "yes");

                RediffApplication.appHelper.saveValue("forward_text",
                        "yes");
                if (imagesUris != null) {
                    // Each shared Uri becomes its own message with a fresh msgId. The same
                    // outboundBundle is rewritten and passed on each time, keeping the text,
                    // sender and conversation fields. The thread sleeps 100 ms between items; an
                    // interrupt only skips that pause.
                    for (Uri uri : imagesUris) {
                        try {
                            String filePath = ChatUtils.resolveFilePath(getActivity(),
                                    uri);

                            String mimeType = ChatUtils
                                    .getMimeType(getActivity(), uri);
                            outboundBundle.putString("attachType",
                                    mimeType);
                            outboundBundle.putString("localAttachPath",
                                    "file://" + filePath);
                            Long randNum = new SecureRandom().nextLong();
                            outboundBundle.putString("msgId",
                                    String.valueOf(System
                                            .currentTimeMillis() + randNum));
                            processIncomingBundle(outboundBundle);
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                }
            } else if (bundle.getString("re_c_action").equals(
                    "chatForward")
                    && bundle.containsKey("selectedList")) {
                //forward option for selected messages
                ArrayList<Parcelable> origBundlesArray = conversationArgs
                        .getParcelableArrayList("selectedList");

                // Forwarded messages come from the incoming bundle when it carries "selectedList".
                // Otherwise they come from the fragment's conversationArgs.
                ArrayList<Parcelable> processedBundlesArray = bundle
                        .getParcelableArrayList("selectedList") != null ?
                        bundle.getParcelableArrayList("selectedList") :
                        origBundlesArray;

                for (Parcelable oneBundle : processedBundlesArray) {
                    Message message1 = (Message) oneBundle;

                    ChatUtils.logByLevel(
                            ChatUtils.LogLevel.DEBUG,
                            "cab",
                            "inside selectedlist condition:attachtype: "
                                    + message1.getSubject()
                                    + " | attachment: "
                                    + message1.getPriority()
                                    + " | attachpath: "
                                    + message1.getSender()
                                    + " | message: "
                                    + message1.getMessageId()
                                    + " | localattachpath: "
                                    + message1.getBody());
                    Long randNum = new SecureRandom().nextLong();
                    outboundBundle.putString(
                            "msgId",
                            String.valueOf(System.currentTimeMillis()
                                    + randNum));

                    // Attachment fields are reset for every forwarded message because
                    // outboundBundle is shared. Otherwise a plain text message would inherit the
                    // previous message's attachment.
                    outboundBundle.putInt("attachment", 0);

                    outboundBundle.putString("message",
                            message1.getMessageId());
                    outboundBundle.putString("attachType", "");
                    outboundBundle.putString("localAttachPath", "");
                    if (message1.getPriority() == 1) {
                        outboundBundle.putInt("attachment", 1);

                        outboundBundle.putString("attachType",
                                message1.getSubject());
                        outboundBundle.putString("localAttachPath",
                                message1.getBody());

                    }
                    if (message1.getAttachmentUrl() != null) {
                        outboundBundle.putString("url", message1.getAttachmentUrl ());
                        outboundBundle.putString("urltitle",
                                message1.getAttachmentType ());
                        outboundBundle.putString("urlimage",
                                message1.getAttachmentName ());
                    }
                    processIncomingBundle(outboundBundle);

                }

                // The consumed keys are removed, and the rest of the bundle is returned to the
                // calling activity as RESULT_OK.
                bundle.remove("re_c_action");
                bundle.remove("selectedList");

                Intent intent = new Intent();

                intent.putExtras(bundle);

                getActivity().setResult(Activity.RESULT_OK, intent);

            } else {
                // The "forward_text" flag is set in both the string cache and the saved value, but
                // only when the screen was opened by ACTION_SEND.
                if (conversationArgs.containsKey("re_c_action") && conversationArgs.getString("re_c_action").equals(android.content.Intent.ACTION_SEND)) {
                    RediffApplication.appHelper.stringCache.put("forward_text", "yes");

                    RediffApplication.appHelper.saveValue("forward_text", "yes");
                }
                outboundBundle.putInt("attachment", 1);
                Uri imageUri = (Uri) bundle.getParcelable("re_c_stream");
                String imagePath = ChatUtils.resolveFilePath(getActivity(),
                        imageUri);

                String imageMimeType = ChatUtils.getMimeType(getActivity(),
                        imageUri);
                outboundBundle.putString("attachType", imageMimeType);
                outboundBundle.putString("localAttachPath", "file://"
                        + imagePath);
                processIncomingBundle(outboundBundle);

            }
        } else {
            processIncomingBundle(outboundBundle);

            if (conversationArgs.containsKey("re_c_action") && conversationArgs.getString("re_c_action").equals(android.content.Intent.ACTION_SEND)) {
                RediffApplication.appHelper.stringCache.put("forward_text", "yes");
                RediffApplication.appHelper.saveValue("forward_text", "yes");
            }

        }
        // The reply bar is always closed after sending, so the next message is not sent as a
        // reply.
        hideReplyBar();

    }

    public static File createVideoFile(int id) {
        File imageFile = null;
        File storageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "MyCameraVideo");
        // Returns null if the folder cannot be created.
        if (!storageDir.exists()) {
            if (!storageDir.mkdirs()) {
                ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "MyCameraVideo", "Failed to create directory MyCameraVideo.");
                return null;
            }
        }
        Date date = new Date();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(date.getTime());

        String imageFileName;

        // Only id 2 produces a file; any other id returns null. Names have one-second resolution,
        // so two calls within the same second return the same path.
        switch (id) {

            // 2: video
            case 2:
                imageFileName = "VID_" + timeStamp + ".mp4";
                imageFile = new File(storageDir.getPath() + File.separator
                        + imageFileName);
                break;

        }

        return imageFile;
    }

    /**
     * Passes only the "rowid" extra on to showChatInvite.
     */
    public final void onRowIdReceived(Intent intent) {
        Bundle extras = intent.getExtras();
        String row = extras.getString("rowid");
        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "rowid", row);
        Bundle bundle = new Bundle();
        bundle.putString("rowid", row);
        showChatInvite(bundle);
    }

    public final void hideReplyBar() {
        inputContainer.setVisibility(View.GONE);
        replyMessage = null;
    }

    public final void processReadStatus(Intent intentValues) {
        String messageId = intentValues.getStringExtra("msgid");
        String[] oldMessageIds = intentValues.getStringArrayExtra("oldmsgids");
        List<String> oldMessageIdslist = oldMessageIds != null ? Arrays
                .asList(oldMessageIds) : new ArrayList<>();
        for (int x = 0; x < messages.size(); x++) {
            Message bundle = messages.get(x);
            int type = bundle.type;
            String message = bundle.getTitle();
            // Uses the same matching as markMessageSent, but sets the archived flag to "Y" instead
            // of pinned.
            if (type < 7 && (message.equals(messageId) || oldMessageIdslist.contains(message))) {
                bundle.setArchived("Y");
                ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "updateRead",
                        "inside | " + messageId);
                messageAdapter.notifyItemChanged(x);
                break;
            }
        }
        selectedMessages.clear();
        selectedMessages.addAll(messages);
    }

    //Handles the outgoing message bundle
    public final synchronized void processIncomingBundle(Bundle inboundBundle) {
        inboundBundle.getString("message");
        inboundBundle.getString("messageCid");

        addMessage(inboundBundle);
    }
}
