package com.jallenor.android.journalism.ui;

import app.chat.message.ChatMessage;
import app.chat.message.Conversation;
import app.chat.message2.ChatState;
import app.chat.message2.ChatUtils;
import app.helpers.AppUtils;
import app.res.tooltip.TooltipBuilder;
import app.res.tooltip.TooltipCache;
import app.res.tooltip.TooltipController;
import app.res.tooltip.TooltipGravity;
import app.res.tooltip.TooltipListener;
import app.ui.adapter.MessageAdapter;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.model.Message;
import com.jallenor.android.journalism.model.PreviewDataModel;
import com.jallenor.android.journalism.provider.ChatInviteProvider;
import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.jallenor.android.journalism.receiver.ContactAlarmReceiver;
import com.jallenor.android.journalism.service.ChatMessageSendService;
import com.jallenor.androidlib.RediffApplication;
import com.vanniktech.emoji.EmojiEditText;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public class ChatFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener, Handler.Callback, TooltipListener {

    public boolean autoScrollEnabled;
    public boolean canReply;
    public FrameLayout attachmentContainer;
    public ImageView attachmentImage;
    public EmojiEditText messageInput;
    public ImageView attachButton;
    public ImageView invitationButton;
    public Bundle conversationArgs;
    public String userName;
    public String conversationId;
    public String conversationName;
    public TextView conversationInfoText;
    public int convType;
    public MenuItem optionsMenuItem;
    public List<Message> messages;
    /**
     * Every message appended by addMessage, used to drop duplicates by id.
     */
    public Set<Message> selectedMessages;
    public MenuItem actionMenuItem;
    public MenuItem extraMenuItem;
    public LinearLayout layoutInfo;
    public MessageAdapter messageAdapter;
    public LinearLayoutManager layoutManager2;
    public ActionMode actionMode;
    public ImageButton attachButton3;
    public ImageView cameraButton;
    // When set, the hosting activity finishes with RESULT_OK once a message has been stored.
    public String sharedContent;
    public int loadedCount = 0;
    /**
     * Number of selection changes counted while the action mode is open.
     */
    public int scrollOffset = 0;
    public boolean canEdit = true;
    public boolean canShare = true;
    public Message replyMessage = null;
    public WeakHashMap<String, Conversation> mentionCache = new WeakHashMap<>();

    public interface BundleCallback {

        void onBundle(Bundle bundle);
    }

    public void showChatInvite(Bundle extras) {


        // The row id selects one invite. If no row matches, no dialog is shown and the cursor is
        // still closed.
        String rowId = extras.getString("rowid");

        Cursor cursor = getActivity().getContentResolver().query(ChatInviteProvider.contentUri, new String[]{"status", "senderName", "time", "title"}, "_id=?", new String[]{rowId}, null);

        if (null != cursor) {
            if (cursor.moveToNext()) {
                String time = cursor.getString(cursor.getColumnIndex("time"));
                String senderName = cursor.getString(cursor.getColumnIndex("senderName"));
                String title = cursor.getString(cursor.getColumnIndex("title"));

                // The time column is parsed as epoch milliseconds; non-numeric text throws
                // NumberFormatException.
                Long timeInMillis = Long.valueOf(time);
                Calendar calOne = Calendar.getInstance();
                calOne.setTimeInMillis(timeInMillis);
                Date timeToConvert1 = calOne.getTime();
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                String stringTime1 = sdf.format(timeToConvert1);
                SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm");
                final String timeforMs = sdf1.format(timeToConvert1);

                // Reminder fires five minutes before the chat starts
                calOne.add(Calendar.MINUTE, -5);

                // This is 300,000 ms before the start, e.g. a chat at 18:30 is reminded at 18:25.
                final long newTimeStamp = calOne.getTimeInMillis();

                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle(title);
                dialog.setMessage("You have been invited for live chat on " + stringTime1 + " by " + senderName);

                // Back cannot dismiss the dialog, so the invite is always accepted or declined.
                dialog.setCancelable(false);
                dialog.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ContentValues statusValues = new ContentValues();
                        // Status 1 marks the invite accepted before its alarm is scheduled.
                        statusValues.put("status", 1);
                        getActivity().getContentResolver().update(ChatInviteProvider.contentUri, statusValues, "_id=?", new String[]{rowId});
                        Bundle bundle = new Bundle();
                        bundle.putString("rowid", rowId);
                        bundle.putString("title", title);
                        bundle.putString("time", timeforMs);
                        bundle.putLong("newTimeStamp", newTimeStamp);
                        scheduleChatInvite(bundle);
                    }
                });

                dialog.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining deletes the invite row rather than changing its status.
                        getActivity().getContentResolver().delete(ChatInviteProvider.contentUri, "_id=?", new String[]{rowId});

                    }
                });
                dialog.show();


            }
            cursor.close();


        }


    }


    /**
     * The attachment preview is hidden even when nothing is sent. Sending stops when there is no
     * user, or when the text is empty after trimming and mention replacement.
     */
    public final void sendMessage() {


        attachmentContainer.setVisibility(View.GONE);
        if (userName == null)
            return;
        String message = messageInput.getText().toString().trim();
        message = ChatUtils.replaceEmailsWithNames(message, mentionCache, true);

        if (message.isEmpty()) {
            return;
        }

        // The input is cleared before saveDraft, so the cached draft for this conversation becomes
        // empty rather than holding the sent text.
        messageInput.setText("");

        saveDraft();
        sendMessage(message, null);

    }

    /**
     * Returns Conversation.getConversationType for cid, or 0 when the fragment is detached or has
     * no resolver.
     */
    public final int getUnreadCount(String cid) {
        if (getActivity() != null) {
            ContentResolver cr = getActivity().getContentResolver();
            if (cr != null) {
                return Conversation.getConversationType(cr, cid);
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    public void scheduleChatInvite(Bundle bundle) {

        String rowId = bundle.getString("rowid");
        String title = bundle.getString("title");
        String time = bundle.getString("time");
        Long newTimeStamp = bundle.getLong("newTimeStamp");


        Intent intent = new Intent(getActivity(), ContactAlarmReceiver.class);
        intent.setAction("com.jallenor.android.Journalism.receiver.ContactAlarmReceiver.chatInvite");
        intent.putExtra("cid", conversationId);
        intent.putExtra("type", 7);
        intent.putExtra("rowid", rowId);
        intent.putExtra("title", title);
        intent.putExtra("time", time);
        // conversationArgs must be set before scheduling; a null bundle throws.
        intent.putExtra("convname", conversationArgs.getString("convname"));
        intent.putExtra("CONV_TYPE", conversationArgs.getString("CONV_TYPE"));
        intent.putExtra("write", conversationArgs.getInt("write"));
        // The numeric row id is the request code, so each invite keeps its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras when the same invite is scheduled again. A
        // non-numeric row id throws here.
        int start = Integer.parseInt(rowId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), start, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager;
        alarmManager = (AlarmManager) this.getActivity().getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device. Setting again with the
        // same PendingIntent replaces the earlier alarm.
        alarmManager.set(AlarmManager.RTC_WAKEUP, newTimeStamp, pendingIntent);

    }

    /**
     * Drafts are cached per conversation id in JournalismApplication.contactCache.
     */
    public final void saveDraft() {
        if (messageInput != null && !messageInput.equals("")) {
            String cid = conversationId;
            String draft = messageInput.getText().toString();
            JournalismApplication.contactCache.put(cid, draft);
        }
    }

    /**
     * Returns true only when a row with this conversation and message id exists. Every failure is
     * logged and reported as false.
     */
    public final boolean messageExists(Bundle timeStampBundle) {
        try {

            String messageId = timeStampBundle.getString("msgId");
            String cId = timeStampBundle.getString("messageCid");

            boolean exists = false;

            Cursor cursor = null;
            try {
                cursor = getActivity().getContentResolver().query(ChatMessageProvider.contentUri, null, "convid=? AND messageid=? ", new String[]{cId, messageId}, null);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        cursor.close();
                        return true;
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "ChatFrag", "checkIfMessageExist " + e.getLocalizedMessage());
                if (null != cursor)
                    cursor.close();
            }
            return exists;
        } catch (Exception e) {
            AppUtils.logErrorToSink(e, AppUtils.newBuilderWith("checkIfMessageExist: "), ChatUtils.LogLevel.ERROR, "ChatFrag");
            return false;
        }
    }

    public final synchronized void addMessage(Bundle timeStampBundle) {

        String message = timeStampBundle.getString("message");
        String cId = timeStampBundle.getString("messageCid");
        String senderName = timeStampBundle.getString("sendername");
        String userName = timeStampBundle.getString("username");
        int priority = timeStampBundle.getInt("attachment");
        String messageId = timeStampBundle.getString("msgId");
        boolean isSent = timeStampBundle.getBoolean("isSent");
        // The default is the current time in seconds, e.g. 90,500 ms becomes 90.
        Long time = timeStampBundle.getLong("chatTime", (System.currentTimeMillis() / 1000));
        String visible = timeStampBundle.getString("visible");
        String replyToID = timeStampBundle.getString("replytoid");
        String urlStr = timeStampBundle.getString("url", null);
        String urltitle = timeStampBundle.getString("urltitle", null);
        String urlImage = timeStampBundle.getString("urlimage", null);

        String contentType;
        int attachment;


        // A pending reply is consumed here. The replied message's title (its id) is written back
        // into the bundle so saveMessageToDb below stores it as replymsgid. This must run before
        // the save.
        if (replyToID == null && replyMessage != null) {
            replyToID = replyMessage.getTitle();

            timeStampBundle.putString("replytoid", replyToID);
            hideReplyBar();
        }


        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "addtodb: ", timeStampBundle.toString());

        // The convid and messageid lookup keeps a redelivered bundle from being inserted twice. A
        // failed lookup counts as absent, so the row is inserted.
        if (!messageExists(timeStampBundle)) {
            saveMessageToDb(timeStampBundle);
        }

        // Map the attachment type to the message view type
        if (priority == 1) {
            contentType = timeStampBundle.getString("attachType");
            if (contentType.contains("image"))
                attachment = 4;
            else if (contentType.contains("video"))
                attachment = 5;
            else if (contentType.contains("audio"))
                attachment = 6;

            else if (contentType.contains("info"))
                attachment = 8;
            else if (contentType.contains("url"))
                attachment = -1;
            else
                attachment = 3;
        } else {
            contentType = "";
            attachment = 0;
        }

        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "chatFragment", "cid: " + this.conversationId);
        // Messages for another conversation are stored above but never added to this list; only a
        // refresh is issued.
        if (cId.equals(conversationId)) {
            Message.MessageBuilder builder = new Message.MessageBuilder(attachment);
            builder.groupSender = senderName;
            builder.content = message;
            builder.title = messageId;
            builder.date = time;
            builder.visible = visible;
            builder.source = replyToID;
            builder.subject = conversationId;

            boolean isDupliatedMessage = false;
            // Status 1 marks the message as sent by the current user. A null username in the
            // bundle throws here.
            if (userName.equals(this.userName))
                builder.status = 1;
            else
                builder.status = 0;
            builder.sent = isSent;
            builder.priority = priority;
            if (priority == 1) {


                try {
                    String path = timeStampBundle.getString("localAttachPath");
                    String apath = timeStampBundle.getString("attachPath");
                    String aname = timeStampBundle.getString("attachName");


                    ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "tag_extra_video",
                            "localAttachPath: " + path);
                    ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "tag_extra_video",
                            "attachPath: " + apath);
                    // A local path wins over a remote one. The file name is the text after the
                    // last "/", e.g. "/a/b/c.jpg" gives "c.jpg"; a path without "/" is used whole.
                    if (path != null) {
                        builder.from = path;
                        builder.to = path.substring(path.lastIndexOf("/") + 1);
                    } else if (apath != null) {
                        builder.cc = apath;
                        builder.to = aname;
                    }

                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
                builder.summary = contentType;
            }

            ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "builder: ", builder.build().toString());
            if (urlStr != null && !"".equalsIgnoreCase(urlStr.trim())) {
                builder.threadUrl = urlStr;
                builder.threadTag = urltitle;
                builder.imageUrl = urlImage;
            }
            Message msg = builder.build();
            // selectedMessages holds every message appended by this method. The duplicate test
            // compares ids case-insensitively against it.
            for (Message selectedMessage : selectedMessages) {
                if (selectedMessage != null && msg.getTitle() != null && msg.getTitle().equalsIgnoreCase(selectedMessage.getTitle())) {
                    isDupliatedMessage = true;
                    break;
                }
            }

            if (!isDupliatedMessage) {
                selectedMessages.add(msg);
                messages.add(msg);
                messageAdapter.messages = messages;
                messageAdapter.notifyItemInserted(messages.size() - 1);
                ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "New Msg", selectedMessages.size() + ":" + messages.size() + " Last Msg: " + messages.get(messages.size() - 1));
            }
            // The user's own messages always scroll into view, even when the fragment is not
            // resumed.
            if (userName.equals(this.userName))
                scrollToLatest();
            else if (isResumed()) {
                // Scrolls only if the user was already at the bottom. For example, with 10 items
                // after the insert, a last fully visible position of 8 means the view showed the
                // previous last item; any other position shows a toast instead.
                if (layoutManager2.findLastCompletelyVisibleItemPosition() != messageAdapter.getItemCount() - 2)
                    Toast.makeText(getActivity(), "New Message Received.", Toast.LENGTH_LONG).show();
                else
                    scrollToLatest();
            }
        } else {
            ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "New Msg", " Last Msg cid: ");
            messageAdapter.notifyDataSetChanged();
        }

    }

    public final void saveMessageToDb(Bundle timeStampBundle) {
        String messageId = timeStampBundle.getString("msgId");
        String message = timeStampBundle.getString("message");
        String cId = timeStampBundle.getString("messageCid");
        int attachment = timeStampBundle.getInt("attachment");
        boolean isSent = timeStampBundle.getBoolean("isSent");
        // This reads "cTime", not the "chatTime" key used for the on-screen message. When it is
        // absent, the current time in seconds is stored.
        long time = timeStampBundle.getLong("cTime", (System.currentTimeMillis() / 1000));

        String sendStatus = isSent ? "Y" : "N";
        String senderName = timeStampBundle.getString("sendername");
        String userName = timeStampBundle.getString("username");
        String urlStr = null, urltitle = null, urlImage = null;
        // URL fields are taken only when the url value is non-null, and written only when it is
        // non-blank.
        if (timeStampBundle.containsKey("url") && timeStampBundle.getString("url", null) != null) {
            urlStr = timeStampBundle.getString("url");
            urltitle = timeStampBundle.getString("urltitle");
            urlImage = timeStampBundle.getString("urlimage");
        }
        String contentType = "";
        ContentValues values = new ContentValues();
        values.put("convid", cId);
        values.put("messageid", messageId);
        values.put("sender", userName);
        values.put("senderName", senderName);
        values.put("attachment", attachment);
        // Every row written here is marked visible, self and retry_count 0. send_status is "Y" or
        // "N" from isSent.
        values.put("visible", "Y");
        values.put("send_status", sendStatus);
        values.put("self", "Y");
        values.put("mtext", message);
        values.put("time", time);
        values.put("retry_count", 0);

        if (urlStr != null && !"".equalsIgnoreCase(urlStr.trim())) {

            values.put("url", urlStr);
            values.put("url_title", urltitle);
            values.put("url_image", urlImage);
        }

        // replymsgid is written whenever the key exists, even if its value is null.
        if (timeStampBundle.containsKey("replytoid")) {
            values.put("replymsgid", timeStampBundle.getString("replytoid"));
        }


        if (attachment == 1) {
            try {
                String path = timeStampBundle.getString("localAttachPath");
                String apath = timeStampBundle.getString("attachPath");
                String apname = timeStampBundle.getString("attachName");
                ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "tag_extra_video",
                        "addtodb localAttachpath: " + path);
                ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "tag_extra_video",
                        "addtodb attachpath: " + apath);
                ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "tag_extra_video",
                        "addtodb attachpath: " + apname);
                if (path != null) {
                    values.put("local_attachment_path", path);
                    values.put("attachment_name", path.substring(path.lastIndexOf("/") + 1));
                } else if (apath != null) {
                    values.put("attachment_path", apath);
                    values.put("attachment_name", apname);
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
            contentType = timeStampBundle.getString("attachType");
            values.put("attachment_type", contentType);
        }
        // This shares the monitor with addMessage, so an insert and its conversation timestamp
        // update never interleave with another add.
        synchronized (this) {

            if (getActivity() != null) {
                getActivity().getContentResolver().insert(ChatMessageProvider.contentUri, values);
                ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "New Msg", "Added to DB");
            }
            ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "updatetime: ", "chatFrag: " + time + " | " + message);
            values.clear();
            ChatMessage msg = new ChatMessage();
            msg.conversationId = cId;
            msg.time = time;
            msg.messageText = message;

            if (attachment == 1) {
                msg.attachment = attachment;
                msg.setAttachmentType(contentType);
            }

            ChatMessage.updateConversationTimeStamp(getActivity(), msg, false);


            // The send service is started after every insert so it can pick up rows whose
            // send_status is "N".
            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), ChatMessageSendService.class);
                intent.setAction("conv_send_msg");
                getActivity().startService(intent);
            }
        }
        // When content was shared into this screen, the activity finishes with RESULT_OK right
        // after the first stored message.
        if (sharedContent != null) {
            Intent resultIntent = new Intent();
            if (getActivity() != null) {
                getActivity().setResult(Activity.RESULT_OK, resultIntent);
                getActivity().finish();
            }
        }
    }


    /**
     * Opens the preview for this one conversation; the result comes back with request code 100.
     */
    public final void openPreview(Bundle data) {
        if (data != null) {
            Intent intent = new Intent(getActivity(), PreviewScreenActivity.class);
            intent.putExtra("preview_title", "Preview Screen");
            String cid = data.getString("messageCid");
            ArrayList<String> selected_conv_name = new ArrayList<>();
            selected_conv_name.add(conversationName);
            intent.putStringArrayListExtra("selected_conv_name", selected_conv_name);
            intent.putExtra("single_selected_cid", cid);

            ArrayList<PreviewDataModel> previewSelectedfiles = new ArrayList<>();
            if (data.containsKey("localAttachPath")) {
                String attachpath = data.getString("localAttachPath");
                if (attachpath != null) {
                    String path = attachpath.replace("file://", "");
                    File file = new File(path);
                    PreviewDataModel previewDataModel = new PreviewDataModel();
                    previewDataModel.setPath(file.getAbsolutePath());
                    previewDataModel.setThumbnail(PreviewScreenActivity.getThumbnail(getActivity(), file));
                    previewDataModel.setDescription("");
                    previewSelectedfiles.add(previewDataModel);
                }
            }
            intent.putParcelableArrayListExtra("preview_selected_files", previewSelectedfiles);

            startActivityForResult(intent, 100);
        }
    }


    /**
     * The id picks the anchor and text. Id 1 and unknown ids keep attachButton as the anchor.
     */
    public final void showTooltip(int id) {
        TooltipCache cache = TooltipCache.DEFAULT;
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        ImageView v = attachButton;
        String text;

        switch (id) {
            case 0:
                v = attachmentImage;
                text = RediffApplication.appHelper.getString("tooltip_chat_emoji", "Add some emotions in it");
                break;
            case 1:
                text = RediffApplication.appHelper.getString("tooltip_chat_attachment", "Share audio or documents");
                break;
            case 2:
                v = cameraButton;
                text = RediffApplication.appHelper.getString("tooltip_chat_camera", "Share picture, video using camera or from gallery");
                break;
            case 3:
                v = attachButton3;
                text = RediffApplication.appHelper.getString("tooltip_chat_recorder", "Record your own audio messsge and send");
                break;
            case 4:
                v = invitationButton;
                text = RediffApplication.appHelper.getString("tooltip_chat_invitation", "Schedule a live chat with your followers");
                break;
            default:
                text = RediffApplication.appHelper.getString("tooltip_chat_attachment", "Share a picture, video, audio or simply talk to your followers");

        }

        FragmentActivity activity = getActivity();
        TooltipBuilder builder = new TooltipBuilder(id);
        builder.anchor(v, TooltipGravity.RIGHT);
        // The tooltip closes by itself after 5000 ms.
        builder.closePolicy(cache, 5000L);
        builder.checkNotBuilt();
        builder.text = text;
        builder.checkNotBuilt();
        builder.showArrow = true;
        // Half the screen width, e.g. 540 px on a 1080 px screen.
        int maxWidth = metrics.widthPixels / 2;
        builder.checkNotBuilt();
        builder.maxWidth = maxWidth;
        builder.checkNotBuilt();
        builder.listener = this;
        builder.build();
        new TooltipController(activity, builder).show();
    }


    /**
     * createTempFile appends random digits to "JPEG_<yyyyMMdd_HHmmss>_" plus ".jpg", so two photos
     * in the same second still get distinct files. mkdir creates only the last directory level.
     */
    public final File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat(
                "yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = AppUtils.concatTriple("JPEG_", timeStamp, "_");
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!dir.isDirectory())
            dir.mkdir();
        File image = File.createTempFile(imageFileName, ".jpg", dir);

        return image;
    }


    /**
     * Runs on every select or deselect. scrollOffset counts the selection changes and becomes the
     * action-mode title. The menu flags are rebuilt from the pinned messages each time, so they
     * always reflect the whole current selection.
     */
    public void onSelectionChanged(int index, boolean isSelected) {

        if (isSelected) {
            scrollOffset++;
            // Only items of type below 7 are recorded or cleared in the adapter maps, but the
            // counter above changes for every item.
            if (messageAdapter.messages.get(index).type < 7) {
                ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "click", "setnewselection");
                messageAdapter.selectedPositions.put(index, isSelected);
                messageAdapter.pinnedMessages.put(index, messageAdapter.messages.get(index));
                messageAdapter.notifyItemChanged(index);
            }
        } else {
            scrollOffset--;
            if (messageAdapter.messages.get(index).type < 7) {
                messageAdapter.selectedPositions.remove(Integer.valueOf(index));
                messageAdapter.pinnedMessages.remove(Integer.valueOf(index));
                messageAdapter.notifyItemChanged(index);
            }
        }

        HashMap<Integer, Message> selectedMessages = messageAdapter.pinnedMessages;
        // Every flag starts permissive and is narrowed below. Any selected message with priority 1
        // turns autoScrollEnabled off, and any with count 1 turns canReply off.
        autoScrollEnabled = true;
        canReply = true;
        canEdit = true;
        canShare = true;
        for (Message message : selectedMessages.values()) {
            if (message != null && message.getVisible() != null) {

                if (message.getPriority() == 1)
                    autoScrollEnabled = false;
                if (message.getCount() == 1)
                    canReply = false;


            }
        }
        // Edit and share are limited to a single selection. Sharing also needs the message to have
        // status 1 (sent by this user) and a conversation type other than 2.
        if (selectedMessages.size() > 1) {
            canEdit = false;
            canShare = false;
        } else if (selectedMessages.size() == 1) {

            canEdit = true;


            if (((Message) selectedMessages.values().toArray()[0]).getStatus() == 1) {
                if (convType != 2) {
                    canShare = true;
                } else {
                    canShare = false;
                }
            } else {
                canShare = false;
            }

            conversationId.contains("_1_1_");
        }
        // The flags must be final before invalidate, because the action mode rebuilds its menu
        // from them.
        actionMode.invalidate();
        actionMode.setTitle(String.valueOf(scrollOffset));

        // With more than one change counted, replying is re-enabled regardless of the loop above.
        if (scrollOffset > 1)
            canReply = true;
        // Once the count drops to zero or below, the action mode closes and ChatState.debugFlag is
        // cleared.
        if (scrollOffset <= 0) {
            actionMode.finish();
            ChatState.debugFlag = false;

        }
    }
}
