package com.jallenor.android.journalism.ui;

import app.helpers.AppUtils;
import app.ui.adapter.MessageAdapter;
import app.chat.message2.ChatUtils;
import app.chat.service.messaging.listeners.chat.ChatEventListener;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;
import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.model.Message;
import com.jallenor.android.journalism.model.PreviewDataModel;
import com.jallenor.android.journalism.provider.ChatInviteProvider;
import com.jallenor.android.journalism.provider.MuteProvider;

import j.b.JsonException;
import j.b.JsonObject;
import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * Chat screen fragment. Results of pickers, recorders, invite, mute and forward screens started
 * from here all come back through onActivityResult and turn into messages or stored rows.
 */
public class ChatFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener, Handler.Callback, ChatEventListener {

    public RecyclerView attachmentList;

    public Bundle extraArguments;
    public Bundle conversationArgs;

    public Set<Message> selectedMessages;

    public List<Message> messages;

    public String userName, senderName, conversationId;

    public MessageAdapter messageAdapter;

    public MenuItem callItem;

    /**
     * 0 until a mute is stored from this fragment, then 1.
     */
    public int muteState = 0;

    /** Implemented by the hosting activity to receive the extras of an invite result. */
    public interface BundleCallback {
        void onBundle(Bundle bundle);
    }

    /**
     * Dispatches each result by request code. Message-sending branches build a bundle with a fresh
     * msgId and isSent false and pass it to processIncomingBundle.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "tag_extra: ", requestCode+" || "+data);
        // A result other than OK is handled only for request code 200 whose action is
        // "ACITON_FINISH", which closes the host activity. Every other cancelled or failed result
        // is dropped.
        if (Activity.RESULT_OK != resultCode) {
            if (requestCode == 200) {
                if (data != null && "ACITON_FINISH".equals(data.getAction()) && getActivity() != null) {
                    getActivity().finish();
                    return;
                }
            }
            return;
        }
        switch (requestCode) {
            // Request codes 1 to 5 hand the result to handleFileResult under their own code. An
            // IOException is only printed, so that result is lost.
            case 1:
                try {
                    handleFileResult(requestCode, data, null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    handleFileResult(requestCode, data, null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    handleFileResult(requestCode, data, null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                try {
                    handleFileResult(requestCode, data, null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 6709:
                try {
                    Uri resultUri = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                    File localFile = new File(resultUri.getPath());
                    ((ChatActivity) getActivity()).setOutputFile(localFile);
                    handleFileResult(2, data, null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 900:
                ArrayList<String> pickedContactsList = data.getStringArrayListExtra("contacts");
                if (pickedContactsList != null && !pickedContactsList.isEmpty()) {
                    for (String contactName : pickedContactsList) {
                        Bundle sendContactBundle = new Bundle();
                        ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "ChatFrag", "contact path constructed- file://" + contactName);
                        SecureRandom mRandom = new SecureRandom();
                        // A random long plus the current time in milliseconds makes the id. The
                        // sum may wrap past Long.MAX_VALUE, and only its decimal string is used.
                        sendContactBundle.putString("msgId", String.valueOf(mRandom.nextLong() + System.currentTimeMillis()));   //To be unique
                        sendContactBundle.putString("message", "");
                        sendContactBundle.putString("sendername", senderName);
                        sendContactBundle.putString("username", userName);
                        sendContactBundle.putBoolean("isSent", false);
                        // The conversation id is taken from the attached ChatActivity and falls
                        // back to the field when the fragment is detached.
                        if (getActivity() != null)
                            sendContactBundle.putString("messageCid", ((ChatActivity) getActivity()).getConversationId());
                        else
                            sendContactBundle.putString("messageCid", conversationId);
                        // Attachment string and flag follows, in this case it is vcard file
                        sendContactBundle.putInt("attachment", 1);
                        sendContactBundle.putString("attachType", "text/x-vcard");
                        sendContactBundle.putString("localAttachPath", "file://" + contactName);
                        processIncomingBundle(sendContactBundle);
                    }
                }
                break;
            case 500:
                Bundle audioBundle = new Bundle();
                String audioFile = AppUtils.newBuilderWith("file://").append(data.getExtras().getString("audioFile")).toString();
                SecureRandom mRandom = new SecureRandom();
                String msgId = String.valueOf(mRandom.nextLong() + System.currentTimeMillis());
                String audioType = ChatUtils.getMimeType(getActivity(), Uri.parse(audioFile));
                ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "audioFile", audioFile + " | " + audioType + " | " + Uri.parse(audioFile));
                audioBundle.putString("msgId", msgId);
                audioBundle.putString("message", "audio3gp");
                audioBundle.putString("attachType", audioType);
                audioBundle.putInt("attachment", 1);
                audioBundle.putString("localAttachPath", audioFile);
                audioBundle.putString("sendername", senderName);
                audioBundle.putString("username", userName);
                audioBundle.putBoolean("isSent", false);
                audioBundle.putString("messageCid", conversationId);
                ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "bundle", String.valueOf(audioBundle));
                processIncomingBundle(audioBundle);
                break;
            case 123:
                String newinvitedusers = data.getExtras().getString("cid");
                // Acts only when a selected list came back for a conversation other than this one.
                // The activity must implement BundleCallback to take the extras, and then this
                // fragment removes itself.
                if (data.getExtras().containsKey("selectedList") && !data.getExtras().getString("cid").equals(conversationId)) {
                    ((BundleCallback) getActivity()).onBundle(data.getExtras());
                    getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
                }
                break;
            case 143:
                Bundle bundlechatinvite = data.getExtras();
                boolean clickedval = bundlechatinvite.getBoolean("checked");
                int responseid = bundlechatinvite.getInt("position");
                long now = System.currentTimeMillis();
                Calendar cal1 = Calendar.getInstance();
                // Position picks the mute length from now: 0 adds 8 hours, 1 adds 7 days and 2
                // adds one year. If the call is made at 10:00, position 0 stores an expiry of
                // 18:00. Any other position leaves the calendar at the current time, so the expiry
                // equals the moment of the call.
                switch (responseid) {
                    case 0:
                        cal1 = Calendar.getInstance();
                        cal1.add(Calendar.HOUR, 8);
                        break;
                    case 1:
                        cal1 = Calendar.getInstance();
                        cal1.add(Calendar.DAY_OF_MONTH, 7);
                        break;
                    case 2:
                        cal1 = Calendar.getInstance();
                        cal1.add(Calendar.YEAR, 1);
                        break;
                    default:
                        break;
                }
                long expire_time = cal1.getTimeInMillis();

                ContentValues valueschat = new ContentValues();
                valueschat.put("convid", conversationId);
                valueschat.put("duration", expire_time);
                valueschat.put("notification", clickedval);
                getActivity().getContentResolver().insert(MuteProvider.CONTENT_URI,
                        valueschat);
                getActivity().invalidateOptionsMenu();
                // Marks the conversation muted in this fragment once the row is stored. The menu
                // was invalidated just before so it is rebuilt with the new state.
                muteState = 1;
                break;
            case 200:
                userName = data.getStringExtra("username");
                int numUsers = data.getIntExtra("numUsers", 1);
                getResources().getString(R.string.message_welcome);
                getResources().getQuantityString(R.plurals.message_participants, numUsers, numUsers);
                break;

            case 700:
                String chatinvite_title = data.getExtras().getString("title");
                String chatinvite_date = data.getExtras().getString("date");
                Long chatinvite_timestamp = data.getExtras().getLong("timestamp");
                String chatinvite_time = data.getExtras().getString("time");
                ContentValues values = new ContentValues();
                values.put("convid", conversationId);
                values.put("status", 1);
                values.put("time", chatinvite_timestamp);
                values.put("title", chatinvite_title);
                values.put("senderName", senderName);
                values.put("userName", userName);
                Uri s = getActivity().getContentResolver().insert(ChatInviteProvider.contentUri,
                        values);
                // The last path segment of the inserted row's Uri is its key. It is passed on as
                // rowid so the scheduled reminder can refer to that row.
                String insert_key = s.getLastPathSegment();

                ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "activityResult", conversationId + " | " + chatinvite_timestamp + " |" + chatinvite_title + " | " + chatinvite_time + " | " + chatinvite_date);
                // The reminder is scheduled 5 minutes, or 300000 ms, before the invite time. A
                // timestamp of 1000000 ms gives 700000 ms.
                Long newTimeStamp = chatinvite_timestamp - 5 * 60 * 1000L; // subtracting 5 mins
                ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "newTimeStamp", newTimeStamp + "");
                Bundle authBundle = new Bundle();
                authBundle.putString("rowid", insert_key);
                authBundle.putString("title", chatinvite_title);
                authBundle.putString("time", chatinvite_time);
                authBundle.putLong("newTimeStamp", newTimeStamp);
                scheduleChatInvite(authBundle);

                String channel = "examplechat/" + conversationId;
                try {
                    JsonObject rootObj = new JsonObject();
                    JsonObject message = new JsonObject();
                    JsonObject conversation = new JsonObject();
                    JsonObject conv = new JsonObject();
                    conv.put("cid", (Object) conversationId);
                    conv.put("title", (Object) chatinvite_title);
                    conv.put("timeStamp", chatinvite_timestamp);
                    conv.put("senderName", (Object) senderName);
                    conv.put("userName", (Object) userName);
                    conv.put("type", (Object) "chat_invite");

                    ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "obj", conv + "");

                    conversation.put("conv", conv);
                    message.put("conversation", conversation);
                    message.put("type", (Object) "chat_invite");
                    rootObj.put("message", message);

                    String rootstr = rootObj.toString();
                } catch (JsonException e) {
                    e.printStackTrace();
                }
                Toast.makeText(getActivity(), "Your Chat invite has been sent successfully.", Toast.LENGTH_LONG).show();

                break;
            case 456:
                // Forward the selected messages to the chosen conversations and contacts
                final Bundle extras = data.getExtras();
                extraArguments = extras;
                ArrayList<String> cids = data.getStringArrayListExtra("cids");
                ArrayList<String> contacts = data.getStringArrayListExtra("contacts");
                Toast.makeText(getActivity(), "Forwarding..", Toast.LENGTH_LONG).show();
                if (extras.containsKey("selectedList") && (ArrayList<Message>) extras.getParcelableArrayList("selectedList") != null) {
                    ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "XMPP", "inside selectedlist chatfragment");
                    if (cids != null) {
                        for (int i = 0; i < cids.size(); i++) {
                            ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "chatFragment", "cid: " + cids.get(i));
                            Bundle forBundle = new Bundle();
                            // Each target gets its own copy of all result extras, including the
                            // selected list, with msgcid set to that target.
                            forBundle.putAll(extras);
                            forBundle.putString("msgcid", cids.get(i));
                            sendMessage("", forBundle);
                        }
                        // Opens the single target conversation only when it was the sole
                        // destination, with no contacts chosen as well.
                        if (cids.size() == 1 && (contacts == null || contacts.isEmpty())) {
                            openConversation(cids.get(0), true, false);
                        }
                    }
                }
                if (contacts != null && !contacts.isEmpty()) {
                    // Jumping into a contact's conversation happens only when there are no cids
                    // and exactly one contact. With several targets the user stays on the current
                    // screen.
                    boolean autoJump = ((cids == null || cids.isEmpty()) && contacts.size() == 1);
                    for (String target : contacts) {
                        openContactConversation(target, autoJump, false, false);
                    }
                }
                break;
            case 100:
                ArrayList<PreviewDataModel> previewDataModelArrayList = data.getParcelableArrayListExtra("send_selected_files");
                // Files are sent only when there is a non-empty list and a non-empty conversation
                // id. Each file becomes one attachment message carrying its caption as text, with
                // a MIME type taken from the file name.
                if (previewDataModelArrayList != null && !previewDataModelArrayList.isEmpty() && conversationId != null && !conversationId.isEmpty()) {
                    for (PreviewDataModel previewDataModel : previewDataModelArrayList) {
                        String localConversationId = conversationId;
                        String filePath = previewDataModel.getFilePath();
                        File f = new File(filePath);
                        String mimetype = ChatUtils.getMimeTypeFor(getActivity(), f.getName());
                        Bundle dataBundle = new Bundle();
                        dataBundle.putInt("attachment", 1);
                        dataBundle.putString("attachType", mimetype);
                        dataBundle.putString("localAttachPath", "file://" + filePath);
                        dataBundle.putString("sendername", senderName);
                        dataBundle.putString("username", userName);
                        dataBundle.putBoolean("isSent", false);
                        dataBundle.putString("messageCid", localConversationId);
                        dataBundle.putString("message", previewDataModel.getCaption());
                        SecureRandom fileRandom = new SecureRandom();
                        dataBundle.putString("msgId", String.valueOf(fileRandom.nextLong() + System.currentTimeMillis()));
                        processIncomingBundle(dataBundle);
                    }
                }

                break;
            case 1111:
                Bundle forwardBundle = data.getExtras();
                int actionType = 0;
                if (forwardBundle != null) {
                    actionType = forwardBundle.getInt("preview_action_performed", 0);
                    // Actions 1 and 3 share the count update below. Action 1 returns after it,
                    // while action 3 has no break and falls through into the forward step of
                    // action 2, so a 3 both updates the list and forwards.
                    switch (actionType) {
                        case 1:
                        case 3:
                            final Message message = forwardBundle.getParcelable("preview_message");
                            if (message != null && message.getTitle() != null) {
                                int position = 0;
                                // The match is by title, ignoring case, and only the first match
                                // gets the new count. Position counts the items passed over, so it
                                // is the index of that match.
                                for (Message message1 : messages) {
                                    if (message.getTitle().equalsIgnoreCase(message1.getTitle())) {
                                        message1.setCount(message.getCount());
                                        break;
                                    }
                                    position++;
                                }
                                messageAdapter.notifyItemChanged(position);
                                // After a count update the selection is replaced by every message
                                // in the list.
                                selectedMessages.clear();
                                selectedMessages.addAll(messages);
                            }
                            if (actionType == 1) {
                                return;
                            }
                        case 2:
                            Message previewMessage = forwardBundle.getParcelable("preview_message");
                            if (previewMessage != null) {
                                List<Message> messageList = new ArrayList<>();
                                boolean isDownload = false;
                                boolean isUpload = false;

                                // A priority 1 message is not forwarded when chat upload is
                                // disabled, or when its status is not 1 and its body is empty.
                                // Only the remaining messages go into the list and on to the
                                // forward screen.
                                if (previewMessage.getPriority() == 1 && !ChatUtils.isChatUploadEnabled()) {
                                    isUpload = true;
                                } else if (previewMessage.getPriority() == 1 && previewMessage.getStatus() != 1 && (previewMessage.getBody() == null || previewMessage.getBody().equals(""))) {
                                    isDownload = true;
                                } else {
                                    try {
                                        String realPathFromURI = previewMessage.getMessageId();
                                        previewMessage.setMessageId(realPathFromURI);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    messageList.add(previewMessage);
                                }

                                if (messageList.size() > 0) {
                                    Intent intent = new Intent(getActivity(), ChatForwardActivity.class);
                                    intent.setAction("chatForward");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    Bundle bundle1 = new Bundle();
                                    if (conversationArgs != null) {
                                        bundle1.putAll(conversationArgs);
                                    }
                                    bundle1.putParcelableArrayList("selectedList", (ArrayList<? extends Parcelable>) messageList);
                                    intent.putExtras(bundle1);
                                    if (isUpload) {
                                        intent.putExtra("uploadRestricted", getString(R.string.msg_file_upload_restriction));
                                    }
                                    if (isDownload) {
                                        intent.putExtra("fileNotDwlded", getString(R.string.msg_file_forward_constraint));
                                    }
                                    // The forward screen reports back under request code 456,
                                    // which sends the chosen messages in the 456 branch of this
                                    // method.
                                    startActivityForResult(intent, 456);
                                } else {
                                    if (isUpload) {
                                        ChatUtils.showDialog(getActivity(), getString(R.string.msg_file_upload_restriction), false, "Ok", null, null, null);
                                    } else if (isDownload) {
                                        ChatUtils.showDialog(getActivity(), getString(R.string.msg_file_forward_constraint), false, "Ok", null, null, null);
                                    }
                                }
                            }
                    }
                }
                break;
            case 5:
                try {
                    handleFileResult(requestCode, data, null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
