package com.jallenor.android.journalism.ui;

import app.helpers.AppUtils;
import app.ui.adapter.MessageAdapter;
import app.call.CallUtils;
import app.call.PrefsHelper;
import app.chat.ui.ConversationEditListener;
import app.chat.ui.ConversationFragment;
import app.chat.ui.MuteDialogFragment;
import app.chat.message2.AppConstants;
import app.chat.util.ChatUtils;
import app.chat.message2.MessageComparator;
import app.journalism.util.JournalUtils;
import app.ui.dialog.YesNoCancelDialogFragment;
import app.lib.ui.listener.FragmentListener;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.model.Message;
import com.jallenor.android.journalism.provider.ContactsMapProvider;
import com.jallenor.android.journalism.provider.ConversationListProvider;
import com.jallenor.android.journalism.provider.MuteProvider;
import com.jallenor.androidlib.RediffApplication;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TreeSet;

/**
 * A chat fragment containing messages view and input form.
 */
public class ChatFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener, Handler.Callback, FragmentListener {

    /**
     * Static, so this flag is shared by all instances of this fragment.
     */
    public static boolean isForeground;
    public static int chatState = 1;
    public MediaPlayer mediaPlayer;
    public ImageButton sendButton;
    public Bundle conversationArgs;
    public String userName;
    public String conversationId;
    public TextView titleView;
    public MenuItem attachMenuItem;
    public List<Message> messages;
    public MenuItem callItem;
    public MenuItem infoMenuItem;
    public MenuItem attachMenuItem2;
    public MenuItem forwardMenuItem;
    public ProgressWheel progressWheel;
    public long lastActivityTime;
    public RecyclerView messageList;
    public MessageAdapter messageAdapter;
    public LinearLayoutManager layoutManager2;
    public ActionMode mActionMode;
    public LinearLayout attachOptions;
    public ImageView cameraButton;
    public String pendingMediaUrl;
    public RecyclerView attachmentList;
    /**
     * A follow-up load after the first result happens only while this is empty.
     */
    public String pendingText = "";
    public String refId = null;
    /**
     * Starts at 1 so that the first finished load triggers exactly one follow-up load.
     */
    public int needsReload = 1;
    public boolean isLoading = false;
    public int loadState = 0; // denotes load direction
    public boolean canLoadMore = true;
    public int loadedCount = 0;
    public int muteState = 0;
    public SeekBar seekBar = null;

    @Override
    public void onLoadFinished(@NonNull Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "tag_extra4", "call to onload finish");
        // Results are applied only while the static chatState is 1, and it is set to 0 once a
        // result is applied. Later deliveries are ignored until something sets it back to 1, and
        // being static it is shared by every instance of this fragment.
        if (chatState == 1 && cursor != null) {
            // A closed cursor cannot be read, so the loader is restarted and the method returns
            // early, which also skips the follow-up load below.
            if (cursor.isClosed()) {
                loader.startLoading();
                return;
            }
            TreeSet<Message> dataSet;
            Comparator<Message> messageComparator = new MessageComparator();
            // The set keeps MessageComparator's order, not the cursor's order. Rows that compare
            // as equal are kept only once.
            dataSet = new TreeSet<>(messageComparator);
            if (cursor.moveToFirst()) {
                do {
                    Message.MessageBuilder messageBuilder;
                    // lastActivityTime takes the time of whichever row the query returns last, so
                    // it depends on the query's sort order.
                    if (cursor.isLast()) {
                        long lastMessageTime = cursor.getLong(cursor.getColumnIndex("time"));
                        lastActivityTime = lastMessageTime;
                        String timeString = String.valueOf(lastMessageTime);
                        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "Journo", "lastFetchTime: " + timeString);
                    }
                    String sender = cursor.getString(cursor.getColumnIndex("sender"));
                    String sender_name = cursor.getString(cursor.getColumnIndex("senderName"));
                    String msgText = cursor.getString(cursor.getColumnIndex("mtext"));
                    String convDate = cursor.getString(cursor.getColumnIndex("convid"));
                    int attachment = cursor.getInt(cursor.getColumnIndex("attachment"));
                    String msgId = cursor.getString(cursor.getColumnIndex("messageid"));
                    String recipient = cursor.getString(cursor.getColumnIndex("attachment_name"));
                    String attachmentType = cursor.getString(cursor.getColumnIndex("attachment_type"));
                    String sender2 = cursor.getString(cursor.getColumnIndex("attachment_path"));
                    String extra = cursor.getString(cursor.getColumnIndex("local_attachment_path"));
                    String sendStatus = cursor.getString(cursor.getColumnIndex("send_status"));
                    String receivedStatus = cursor.getString(cursor.getColumnIndex("received_status"));
                    String readStatus = cursor.getString(cursor.getColumnIndex("read_status"));
                    int retryCount = cursor.getInt(cursor.getColumnIndex("retry_count"));
                    String visibleState = cursor.getString(cursor.getColumnIndex("visible"));
                    String imageFailed = cursor.getString(cursor.getColumnIndex("attachment_deleted"));
                    String intentExtra = cursor.getString(cursor.getColumnIndex("replymsgid"));
                    int messageCount = cursor.getInt(cursor.getColumnIndex("starred"));
                    long lastMessageTime = cursor.getLong(cursor.getColumnIndex("time"));
                    String url = cursor.getString(cursor.getColumnIndex("url"));
                    String urlTitle = cursor.getString(cursor.getColumnIndex("url_title"));
                    String urlImage = cursor.getString(cursor.getColumnIndex("url_image"));
                    int messageType;

                    // The substring checks run in this order and the first match wins, so a type
                    // containing both "image" and "video" becomes 4. Rows whose attachment flag is
                    // not 1 are always type 0.
                    if (attachment == 1) {
                        if (attachmentType.contains("image")) {
                            messageType = 4;
                        } else if (attachmentType.contains("video")) {
                            messageType = 5;
                        } else if (attachmentType.contains("audio")) {
                            messageType = 6;
                        } else if (attachmentType.contains("info")) {
                            messageType = 8;
                        } else {
                            messageType = 3;
                        }
                    } else {
                        messageType = 0;
                    }

                    // Audio recordings are stored as video attachments tagged "audio3gp"
                    if (messageType == 5 && msgText.equals("audio3gp"))
                        messageType = 6;

                    // A null sender is never treated as self.
                    int isSelf = sender != null && sender.equals(userName) ? 1 : 0;
                    boolean isSent;
                    boolean isNotApplicable;
                    // A send_status of "Y" means sent and "NA" means sending does not apply. Any
                    // other value leaves both flags false.
                    if (sendStatus.equals("Y")) {
                        isSent = true;
                        isNotApplicable = false;
                    } else if (sendStatus.equals("NA")) {
                        isSent = false;
                        isNotApplicable = true;
                    } else {
                        isSent = false;
                        isNotApplicable = false;
                    }
                    // The name falls back first to the contact lookup, then to the raw sender id
                    // when the lookup is null or blank.
                    if (sender_name == null) {
                        sender_name = JournalismApplication.getContactName(getActivity(), sender);
                        if (sender_name == null || "".equalsIgnoreCase(sender_name.trim()))
                            sender_name = sender;
                    }
                    messageBuilder = new Message.MessageBuilder(messageType);
                    messageBuilder.senderName = sender_name;
                    messageBuilder.conversationId = convDate;
                    messageBuilder.text = msgText;
                    messageBuilder.fromSelf = isSelf;
                    messageBuilder.attachment = attachment;
                    messageBuilder.attachmentName = recipient;
                    messageBuilder.attachmentType = attachmentType;
                    messageBuilder.messageId = msgId;
                    messageBuilder.attachmentPath = sender2;
                    messageBuilder.localAttachmentPath = extra;
                    messageBuilder.time = lastMessageTime;
                    // Progress always starts at 0 for messages read from the cursor.
                    messageBuilder.progress = 0;
                    messageBuilder.retryCount = retryCount;
                    messageBuilder.sent = isSent;
                    messageBuilder.sendNotApplicable = isNotApplicable;
                    messageBuilder.receivedStatus = receivedStatus;
                    messageBuilder.readStatus = readStatus;
                    messageBuilder.visible = visibleState;
                    messageBuilder.sender = sender;
                    messageBuilder.starred = messageCount;
                    messageBuilder.replyMessageId = intentExtra;
                    messageBuilder.url = url;
                    messageBuilder.urlTitle = urlTitle;
                    messageBuilder.urlImage = urlImage;

                    dataSet.add(messageBuilder.build());
                } while (cursor.moveToNext());
                updateMessages(dataSet);
            } else {
                if (canLoadMore && loadState > 0) {
                    updateMessages(null);
                } else {
                    isLoading = true;
                }
            }
            chatState = 0;
        }

        // This runs even when the result above was skipped. needsReload starts at 1, so only the
        // first delivery triggers one follow-up load, and only when no draft text is pending.
        // messages must already be assigned here because its size is read.
        if (needsReload == 1) {
            needsReload = 0;
            if (pendingText.equals("")) {
                loadedCount += messages.size();
                startLoadTask(null);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment conversationFragment;
        FragmentTransaction mFragmentTransaction;
        switch (item.getItemId()) {
            case R.id.action_call:
                PrefsHelper prefsHelperCall = PrefsHelper.getInstance(getActivity().getApplicationContext());
                SharedPreferences sharedPreferences = prefsHelperCall.context.getSharedPreferences("jitsiPref", Context.MODE_PRIVATE);
                boolean isCallOngoingg = sharedPreferences.getBoolean("isCallOngoing", false);
                // A call starts only when there is a network and the "isCallOngoing" flag in
                // jitsiPref is false. An ongoing call takes priority over the network message.
                if (JournalUtils.isNetworkConnected(getActivity()) && !isCallOngoingg) {
                    try {
                        String conversationUrl = "https://collab.chat.example/" + conversationId;
                        String callRoom = CallUtils.toRoomId(conversationUrl);
                        String callUrl = "chatVideoCall:" + callRoom;
                        Bundle bundleBuilder = CallUtils.createMessageBundle(conversationId, callUrl);
                        CallUtils.sendMessage(bundleBuilder);
                        PrefsHelper prefsHelper = PrefsHelper.getInstance(getActivity().getApplicationContext());
                        prefsHelper.putBoolean("jitsiPref", "isCallInitiator", true);
                        prefsHelper.putInt("jitsiPref", "inConfJoinedCount", 0);
                        prefsHelper.putString("jitsiPref", "callRoom", callRoom);
                        prefsHelper.putString("jitsiPref", "cid", conversationId);
                        String calleeEmail = "";
                        // Only conversation ids containing "_1_1_" have a single callee. For every
                        // other id the callee email stays empty.
                        if (conversationId.contains("_1_1_")) {
                            calleeEmail = conversationArgs.getString("refid");
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("JITSI_CID", conversationId);
                        bundle.putString("JITSI_CALL_URL", callRoom);
                        bundle.putString("JITSI_CALL_NAME", conversationArgs.getString("convname"));
                        bundle.putString("JITSI_CALLER_EMAIL_ID", RediffApplication.appHelper.getString("email", ""));
                        bundle.putString("JITSI_CALLEE_EMAIL_ID", calleeEmail);
                        bundle.putLong("JITSI_CALL_TIME", GregorianCalendar.getInstance().getTimeInMillis());
                        CallUtils.showCallActivity(getActivity(), bundle, false);
                    } catch (Exception e) {
                        ChatUtils.LogLevel loglvl = ChatUtils.LogLevel.ERROR;
                        AppUtils.logException(e, AppUtils.newBuilderWith("Exception while calling "), loglvl, "ChatFrag");
                    }
                } else if (isCallOngoingg) {
                    Toast.makeText(getActivity(), "Currently you have a call ongoing.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.network_failure) + ". Kindly connect to a network", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.action_unmute:
                getActivity().getContentResolver().delete(
                        MuteProvider.CONTENT_URI, "convid=?", new String[]{conversationId});
                getActivity().invalidateOptionsMenu();
                muteState = 0;
                break;
            case R.id.action_mute:
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                MuteDialogFragment showMuteDialogFragment = new MuteDialogFragment();
                showMuteDialogFragment.setArguments(conversationArgs);
                // The mute dialog reports back to this fragment as its target, carrying request
                // code 143.
                showMuteDialogFragment.setTargetFragment(this, 143);
                showMuteDialogFragment.show(fragmentManager, "MuteDialogFragment");
                break;
            case R.id.action_group_info:
            case R.id.action_settings:
                conversationFragment = new ConversationFragment();
                conversationArgs.putString("convname", conversationArgs.getString("convname"));
                // getInt returns 0 when "admin" is missing, so a missing value and a stored 0 both
                // fall back to the provider row for this conversation.
                int isAdmin = conversationArgs.getInt("admin");
                if (isAdmin == 0) {
                    Cursor cursorData = getActivity().getContentResolver().query(ConversationListProvider.contentUri, null, "cid=?",
                            new String[]{conversationId}, null);
                    if (cursorData != null && cursorData.moveToNext()) {
                        isAdmin = cursorData.getInt(cursorData.getColumnIndex("admin"));
                        cursorData.close();
                    }
                }
                conversationArgs.putInt("admin", isAdmin);
                ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "TAG", String.valueOf(conversationArgs.getInt("admin")));
                conversationArgs.putString("cid", conversationId);
                // The same conversationArgs bundle is handed over, so the admin and cid values
                // written above also stay in this fragment's own arguments.
                conversationFragment.setArguments(conversationArgs);
                mFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                mFragmentTransaction.replace(R.id.chat_frame, conversationFragment, ConversationFragment.class.getSimpleName())
                        .addToBackStack(ConversationFragment.class.getSimpleName())
                        .commit();
                break;
            case R.id.action_shortcut:
                if (refId != null) {
                    // The shortcut icon URL is built from refId, which onPrepareOptionsMenu sets.
                    // Without a refId an empty icon string is passed.
                    String customIcon = AppUtils.appendPair(AppUtils.newBuilderWith("https://img.chat.example/image.php?uid="), refId, "&type=profile");
                    new PushNotificationTask().execute(new String[]{customIcon});
                } else {
                    new PushNotificationTask().execute(new String[]{""});
                }
                break;
            case R.id.action_clearChat:
                // The conversation is cleared only after the user confirms. Cancel does nothing.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Are you sure you want to clear messages in this chat?");
                builder.setPositiveButton("Clear", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearConversation(conversationId);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
                break;
            case R.id.action_blockcontact:
                // Blocking is offered only for ids containing "_1_1_". For other ids this item
                // does nothing.
                if (conversationId.contains("_1_1_")) {
                    YesNoCancelDialogFragment dialogFragment = YesNoCancelDialogFragment.newInstance(new ConversationEditListener(this),
                            "Block Contact",
                            "Are you sure, you want to block this contact?",
                            getString(R.string.ok),
                            getString(R.string.cancel),
                            null);
                    dialogFragment.show(getActivity().getSupportFragmentManager(), "confirmDialog");
                }
                break;
            default:
                break;
        }
        // Every branch falls through to super, so the return value is always the superclass
        // result, even for items handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        isForeground = false;
        ContentValues values = new ContentValues();
        values.put("unread", 0);
        // Leaving the chat resets its unread count to 0 in the conversation list.
        getActivity().getContentResolver().update(ConversationListProvider.contentUri, values, "cid=?", new String[]{conversationId});
        // The player is released here and created again in onStart.
        mediaPlayer.release();
        seekBar = null;
        saveDraft();
        JournalismApplication.pendingEmail = "";
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        attachMenuItem = menu.findItem(R.id.action_mute);
        attachMenuItem.setVisible(false);
        callItem = menu.findItem(R.id.action_unmute);
        callItem.setVisible(false);
        infoMenuItem = menu.findItem(R.id.action_call);
        menu.findItem(R.id.action_group_info);
        attachMenuItem2 = menu.findItem(R.id.action_settings);
        menu.findItem(R.id.action_blockcontact);
        forwardMenuItem = menu.findItem(R.id.action_mail);
        forwardMenuItem.setVisible(false);
        // Mute and unmute are both hidden first, then exactly one is shown: unmute when muteState
        // is 1, mute for any other value.
        boolean isMute = muteState == 1;
        if (isMute) {
            callItem.setVisible(true);
        } else {
            attachMenuItem.setVisible(true);
        }
        // Settings are hidden for ids containing "_1_1_".
        if (conversationId.contains("_1_1_")) {
            attachMenuItem2.setVisible(false);
        }
        if (!conversationId.contains("_1_1_") && !conversationId.contains("guru")) {
            refId = null;
        } else if (conversationId.contains("_1_1_")) {
            refId = conversationArgs.getString("refid");
        } else {
            // For ids containing "guru", the ref id is the text after the last '.'. For example
            // "team.guru.u42" gives "u42". With no '.', lastIndexOf returns -1, so the whole id is
            // used.
            refId = conversationId.substring(conversationId.lastIndexOf(".") + 1);
        }

        if (refId == null || !conversationId.contains("_1_1_")) {
        } else {
            Uri uriChatFriend = ContactsMapProvider.contentUri;
            Context context = getActivity();
            ContentResolver resolver = context.getApplicationContext().getContentResolver();
            String[] projection = {"phoneno"};
            String selection = "prcId= ?";
            String[] selArgs = {refId};
            Cursor cFriend = resolver.query(uriChatFriend, projection, selection, selArgs, null);
            if (cFriend != null && cFriend.moveToNext()) {
                String phone = cFriend.getString(0);
                cFriend.close();
            }
        }

        // The call item stays visible only when AppConstants.testFlag is set and the id contains
        // "_1_1_".
        if (AppConstants.testFlag) {
            CallUtils.isOldDevice();
            if (!conversationId.contains("_1_1_")) {
                infoMenuItem.setVisible(false);
            }
        } else {
            infoMenuItem.setVisible(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 13:
                // An empty grantResults array counts as not granted.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ((ChatActivity) getActivity()).setConversationId(conversationId);
                    toggleAttachmentOptions(1);
                }
                break;
            case 14:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showDialog();
                }
                break;
            case 15:
                if (attachOptions != null) {
                    animateInputBar(false);
                    attachOptions.setTag(null);
                }
                openForwardContacts();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "chatFragment", "onResume");
        // onResume sets pendingEmail to this conversation and onPause clears it, so it holds the
        // open conversation only while this fragment is resumed.
        JournalismApplication.pendingEmail = conversationId;
        isForeground = true;
        setupToolbar();
        try {
            NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            // Failures while cancelling the notification are ignored.
            if (nm != null)
                nm.cancel(5);
        } catch (Exception e) {
        }
        // Pending file handling runs only when the arguments carry "previewData".
        pendingMediaUrl = conversationArgs.getString("previewData");
        if (pendingMediaUrl != null) {
            ((ChatActivity) getActivity()).setConversationId(conversationId);
            String filePath;
            filePath = conversationArgs.getString("dataUri");
            String photoFile = conversationArgs.getString("photoFile");
            String videoFile = conversationArgs.getString("videoFile");
            // When both photoFile and videoFile are present, the video file is set last and wins.
            if (photoFile != null) {
                File fileCam = new File(photoFile);
                ((ChatActivity) getActivity()).setOutputFile(fileCam);
            }
            if (videoFile != null) {
                File fileCam = new File(videoFile);
                ((ChatActivity) getActivity()).setOutputFile(fileCam);
            }
            int transferHandle = conversationArgs.getInt("requestCode");
            try {
                handleFileResult(transferHandle, null, filePath);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (conversationId != null && !"".equalsIgnoreCase(conversationId.trim())) {
            // The member count is fetched only for non-blank ids that do not contain "_1_1_".
            if (!conversationId.contains("_1_1_")) {// only for groups: fetch the member count
                new MemberCountTask().execute(new String[]{conversationId});
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh player is made on every start to pair with the release in onPause.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    public interface BundleCallback {
        void onBundle(Bundle bundle);
    }
}
