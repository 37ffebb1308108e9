package com.jallenor.android.journalism.ui;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.vanniktech.emoji.EmojiPopup;
import app.chat.base.widget.events.listener.ChatListener;
import app.ui.adapter.MessageAdapter;
import app.chat.message.ChatMessageKey;
import app.chat.message.Conversation;
import app.chat.ui.ConversationFragment;
import app.chat.message2.ChatUtils;
import app.helpers.AppUtils;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.model.Message;
import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.jallenor.android.journalism.provider.ConversationListProvider;
import com.jallenor.android.journalism.websocket.WebSocketService;
import com.jallenor.androidlib.RediffApplication;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.vanniktech.emoji.EmojiEditText;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

// Chat screen of one conversation: its fields, the bundle callback type, and the methods that
// handle link previews, typing state, the toolbar, message loading and the conversation details screen.
public class ChatFragment extends Fragment
        implements LoaderManager.LoaderCallbacks,
        View.OnClickListener, Handler.Callback, ChatListener {

    /**
     * These two are static, so every ChatFragment instance shares them.
     */
    public static boolean isForeground;
    public static int chatState = 1;

    public RecyclerView.LayoutManager layoutManager;
    public boolean canReply;
    public RelativeLayout emojiContainer;
    public boolean autoScrollEnabled;
    public FrameLayout attachmentContainer;
    public TextView titleText;
    public ImageView thumbnailView;
    public File attachmentFile;
    public ImageView attachmentImage;
    public File cameraOutputFile;
    public EmojiEditText messageInput;
    public MediaPlayer mediaPlayer;
    public EmojiPopup emojiPopup;
    public ImageView emojiIcon;
    public ImageView keyboardIcon;
    public TextView readOnlyMessageView;
    public RelativeLayout inputContainer;
    public ImageView cameraButton;
    public boolean hasPendingImage;
    public ImageView thumbUpIcon;
    public ChatMessageKey attachmentUploader;
    public RecyclerView captionSuggestionList;
    public String draftText;
    public EmojiEditText replyInput;
    public EmojiPopup replyEmojiPopup;
    public SendBulkReadReceiptTask convLoadTask;
    public ImageButton sendButton;
    public int animationDuration;
    public ImageButton replySendButton;
    public Bundle conversationArgs;
    public String conversationName;
    public String lastMessageId;
    public String conversationId;
    public String senderName;
    public Toolbar toolbar;
    public TextView titleView;
    public int convType;
    public MenuItem attachMenuItem;
    public List<Message> messages;
    public Set<Message> selectedMessages;
    public CountDownTimer typingTimer;
    public MenuItem forwardMenuItem;
    public int loadOffset;
    public MenuItem infoMenuItem;
    public MenuItem callItem;
    public MenuItem deleteMenuItem;
    public Bundle extraArguments;
    public LinearLayout bottomBar;
    public String pendingMediaUrl;
    public ProgressWheel progressWheel;
    public FloatingActionButton scrollToBottomButton;
    public long lastActivityTime;
    public RecyclerView messageList;
    public String loadWhere;
    public MessageAdapter messageAdapter;
    public String[] loadArgs;
    public LinearLayoutManager linearLayoutManager;
    public String loadOrder;
    public ActionMode actionMode;
    public ActionMode.Callback actionModeCallback;
    public RelativeLayout attachmentBar;
    public LinearLayout attachOptions;
    public SendMessageReceiver sendMessageReceiver;
    public ImageButton attachButton;
    public ImageView invitationButton;
    public String statusText;
    public RecyclerView attachmentList;
    public String userName = "";
    public String pendingText = "";
    public String refId = null;
    public int needsReload = 1;
    public boolean isLoading = false;
    public int loadState = 0;
    public boolean canLoadMore = true;
    public int scrollOffset = 0;
    public boolean isRefreshing = false;
    public int muteState = 0;
    public int unreadCount = 0;
    public int pageLimit = 500;
    public ImageLoader appState = ImageLoader.getInstance();
    public ChatEventReceiver connectivityReceiver = null;
    public int loadedCount = 0;
    public boolean canEdit = true;
    public boolean canShare = true;
    public SeekBar seekBar = null;
    public Message replyMessage = null;
    /**
     * Weak keys let entries vanish once nothing else refers to their key, so these maps are never
     * a complete member list.
     */
    public WeakHashMap<String, Conversation> mentionCache = new WeakHashMap<>();
    public WeakHashMap<String, Conversation> memberCache = new WeakHashMap<>();
    public Handler callbackHandler = new Handler(this);
    public ChatUtils.UrlMetaDataTask attachmentHelper = null;
    /**
     * Read together with the fixed 500 ms offset in typingCheckTask.
     */
    public long typingDebounceMillis = 500L;
    public long lastTypingTime = 0L;
    public Runnable typingCheckTask = new Runnable() {
        @Override
        public void run() {
            long time = System.currentTimeMillis();
            // With typingDebounceMillis at 500 the threshold is lastTypingTime + 500 - 500 =
            // lastTypingTime, so the check passes once any time has passed since the last
            // keystroke was recorded.
            if (time > (lastTypingTime + typingDebounceMillis - 500)) {
                String trim = String.valueOf(messageInput.getText());
                if (!"".equalsIgnoreCase(trim.trim())) {
                    getActivity();
                    String urlMatched = ChatUtils.findFirstUrl(trim, draftText);
                    // An empty match means the text has no URL, and a match equal to draftText
                    // means that URL was already looked up, so no new lookup starts in either
                    // case.
                    if ("".equals(urlMatched) || urlMatched.equalsIgnoreCase(draftText)) {
                        // This reset runs only when there is no URL but an earlier preview URL is
                        // still held, so the stale preview state is dropped.
                        if (!urlMatched.equalsIgnoreCase(draftText)) {
                            hasPendingImage = false;
                            draftText = "";
                            attachmentUploader = null;
                        }
                        return;
                    }
                    hasPendingImage = true;
                    draftText = urlMatched;
                    // Any lookup still running for an earlier URL is cancelled, so only the newest
                    // URL is being fetched.
                    if (attachmentHelper != null) {
                        attachmentHelper.cancel(true);
                        attachmentHelper = null;
                    }

                    // The task gets callbackHandler, and handleMessage reads a what of 10 as a
                    // ChatMessageKey result, so the preview is updated from that message.
                    attachmentHelper = new ChatUtils.UrlMetaDataTask(callbackHandler);
                    attachmentHelper.execute(new String[]{urlMatched});
                    return;
                }
                // With blank input the preview is hidden and any running lookup is cancelled, so a
                // late result has nothing to attach to.
                attachmentContainer.setVisibility(View.GONE);
                attachmentUploader = null;
                hasPendingImage = false;
                if (attachmentHelper != null) {
                    attachmentHelper.cancel(true);
                    attachmentHelper = null;
                    attachmentUploader = null;
                }
            }
        }
    };

    public static void forwardResult(ChatFragment chatFragment, Intent data) {
        chatFragment.processReadStatus(data);
    }

    public static void updateRecyclerScroll(ChatFragment instance, boolean animate, RecyclerView view1) {
        instance.setRecyclerVisible(animate, view1);

    }

    public static void refreshMessages(ChatFragment instance) {
        instance.hideReplyBar();
    }

    /**
     * Null or blank paths are ignored. The viewer is found from the file extension's MIME type.
     */
    public final void openAttachment(String string) {
        if (string != null && !"".equalsIgnoreCase(string.trim())) {
            String uri2 = string.replace("file:///", "");
            Uri media = Uri.fromFile(new File(uri2));
            Intent target = new Intent("android.intent.action.VIEW");
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri2);
            String type = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : "application/*";
            if (type == null || "".equalsIgnoreCase(type.trim())) {
                type = "application/*";
            }
            target.setDataAndType(media, type);
            try {
                // resolveActivity is checked first so a missing viewer shows a toast. The catch
                // handles a viewer that disappears between the check and the launch.
                if (target.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(target);
                } else {
                    Toast.makeText(getActivity(), "Unable to find suitable application to open attachment. Kindly install an application to open same.", Toast.LENGTH_LONG).show();
                }
            } catch (ActivityNotFoundException e) {
                ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "ChatFrag", AppUtils.newBuilderWith("openAttachment: ").append(e.getLocalizedMessage()).toString());
            }
        }
    }

    /**
     * This records only the first time a message is seen. A stored lastSeen other than 0 is kept,
     * and an unknown messageid changes nothing.
     */
    public void markLastSeen(String messageId) {
        String[] projection = new String[]{"lastSeen"};
        String selection = "messageid=?";
        String[] selctionArgs = new String[]{messageId};
        Cursor cr = getActivity().getContentResolver().query(ChatMessageProvider.contentUri, projection, selection, selctionArgs, null);
        if (cr != null) {
            if (cr.moveToFirst()) {
                ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "lastseen", System.currentTimeMillis() + " | " + cr.getLong(cr.getColumnIndex("lastSeen")));
                if (cr.getLong(cr.getColumnIndex("lastSeen")) == 0) {
                    ContentValues values = new ContentValues();
                    values.put("lastSeen", System.currentTimeMillis());
                    getActivity().getContentResolver().update(ChatMessageProvider.contentUri, values, selection, selctionArgs);
                }
            }
            cr.close();
        }
    }

    /**
     * Sends a typing notice through WebSocketService. Any exception is logged and never passed on
     * to the caller.
     */
    public final void emitIsTyping() {
        try {
            String senderEmail = null;
            Intent intent = new Intent(getActivity(), WebSocketService.class);
            intent.putExtra("istyping", "isTyping");
            intent.putExtra("cid", conversationId);
            senderEmail = RediffApplication.appHelper.getPreference("email", "DefaultUser");
            intent.putExtra("channel", senderEmail);
            intent.putExtra("fromName", JournalismApplication.getContactName(getActivity(), senderEmail));

            List<String> receipients = new ArrayList<>();
            // An id containing "_1_1_" marks a one-to-one conversation, whose only recipient is
            // the "refid" argument. When that argument is missing, the list is empty.
            if (conversationId.contains("_1_1_")) {
                String email = conversationArgs.getString("refid");
                if (email != null) {
                    receipients.add(email);
                }
            } else {
                // Group recipients are the memberCache keys. Its keys are weak, so members no
                // longer referenced elsewhere may be missing from the list.
                if (memberCache != null) {
                    Set<String> keys = memberCache.keySet();
                    for (String k : keys) {
                        if (k != null) {
                            receipients.add(k);
                        }
                    }
                }
            }

            intent.putStringArrayListExtra("to", (ArrayList<String>) receipients);
            if (getActivity() != null)
                getActivity().startService(intent);
        } catch (Exception e) {
            AppUtils.logErrorToSink(e, AppUtils.newBuilderWith("emitIsTypingMsg "), ChatUtils.LogLevel.ERROR, "ChatFrag");
        }
    }

    public final void setupToolbar() {
        toolbar = ((ChatActivity) getActivity()).getToolbar();
        applyToolbar(toolbar);
        toolbar.setSubtitle("");
        titleView = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
        toolbar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps are ignored unless isForeground is set. A missing or blank id, or a
                // one-to-one id, opens the profile image options, and any other id opens the group
                // details.
                if (isForeground) {
                    if (conversationId == null || "".equalsIgnoreCase(conversationId.trim()) || conversationId.contains("_1_1_")) {
                        showImageOptions(toolbar.findViewById(R.id.cimgv_profile_image));
                    } else {
                        openConversationDetails();
                    }
                }
            }
        });
    }

    @Override
    public boolean handleMessage(android.os.Message message) {
        ChatMessageKey presence;

        if (message != null) {
            switch (message.what) {
                case 10:
                    presence = (ChatMessageKey) message.obj;
                    // The result is stored before it is checked. Every failure path sets it back
                    // to null so no rejected result stays attached.
                    attachmentUploader = (ChatMessageKey) message.obj;
                    try {
                        // The preview shows only when primaryId is "success", secondaryId is
                        // non-blank, there is a title or a summary, and the input is still
                        // non-blank. Text cleared while the lookup ran also hides the preview.
                        if (presence.primaryId == null || !"success".equalsIgnoreCase(presence.primaryId.trim()) || presence.secondaryId == null || "".equalsIgnoreCase(presence.secondaryId.trim()) || (presence.title == null && presence.summary == null) || messageInput == null || "".equalsIgnoreCase(String.valueOf(messageInput.getText()).trim())) {
                            titleText.setText("");
                            RequestBuilder<Drawable> placeholderRequest = Glide.with(this).load(Integer.valueOf(R.drawable.ree));
                            placeholderRequest.apply(new RequestOptions().placeholder(R.drawable.ree).error(R.drawable.ree));
                            placeholderRequest.into(thumbnailView);
                            attachmentContainer.setVisibility(View.GONE);
                            attachmentUploader = null;
                            hasPendingImage = false;
                        } else {
                            attachmentContainer.setVisibility(View.VISIBLE);
                            if (presence.title != null && !"".equals(presence.title.trim())) {
                                titleText.setText(presence.title);
                            } else {
                                titleText.setText(presence.secondaryId);
                            }
                            // A non-blank summary is used as the image source. Otherwise the
                            // R.drawable.ree placeholder is loaded, so no thumbnail from an older
                            // preview stays visible.
                            if (presence.summary != null && !"".equals(presence.summary.trim())) {
                                RequestBuilder<Drawable> imageRequest = Glide.with(this).load(presence.summary);
                                imageRequest.apply(new RequestOptions().placeholder(R.drawable.ree).error(R.drawable.ree));
                                imageRequest.into(thumbnailView);
                            } else {
                                RequestBuilder<Drawable> placeholderRequest = Glide.with(this).load(Integer.valueOf(R.drawable.ree));
                                placeholderRequest.apply(new RequestOptions().placeholder(R.drawable.ree).error(R.drawable.ree));
                                placeholderRequest.into(thumbnailView);
                            }
                        }
                    } catch (Exception e) {
                        AppUtils.logErrorToSink(e, AppUtils.newBuilderWith("showUrlPreview: "), ChatUtils.LogLevel.ERROR, "ChatFrag");
                        if (attachmentContainer != null) {
                            attachmentContainer.setVisibility(View.GONE);
                        }
                        attachmentUploader = null;
                        hasPendingImage = false;
                    }
                    break;
            }
        }
        // Returning false leaves the message unconsumed, so the Handler's own handleMessage still
        // runs after this one.
        return false;
    }

    public void showMediaMissingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("This media does not exist");
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }

    public final void openForwardContacts() {
        Intent intent = new Intent(getActivity(), PhoneContactActivity.class);
        intent.setAction("chatForward");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The result comes back to onActivityResult under request code 900. SINGLE_TOP reuses the
        // contacts screen if it is already on top.
        startActivityForResult(intent, 900);
    }

    public final void scrollToLatest() {
        messageList.scrollToPosition(messageAdapter.getItemCount() - 1);
    }

    /**
     * Adds the admin flag and the cid to conversationArgs and reuses that bundle as the arguments
     * of the new fragment, so the arguments of this fragment change as well.
     */
    public final void openConversationDetails() {
        Fragment fragment = new ConversationFragment();
        conversationArgs.putString("convname", conversationArgs.getString("convname"));
        int admin = conversationArgs.getInt("admin");
        // An admin of 0 is looked up from the first matching conversation row. If there is no row,
        // it stays 0.
        if (admin == 0) {
            Cursor cursor = getActivity().getContentResolver().
                    query(ConversationListProvider.contentUri, null, "cid=?", new String[]{conversationId}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    admin = cursor.getInt(cursor.getColumnIndex("admin"));
                    break;
                }
                cursor.close();
            }
        }
        conversationArgs.putInt("admin", admin);
        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "ChatFrag", String.valueOf(conversationArgs.getInt("admin")));
        conversationArgs.putString("cid", conversationId);
        fragment.setArguments(conversationArgs);
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.chat_frame, fragment, ConversationFragment.class.getSimpleName())
                .addToBackStack(ConversationFragment.class.getSimpleName())
                .commit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The keyboard starts hidden every time the chat opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        chatState = 1;
        // Kept in seconds, e.g. 1700000000123 ms becomes 1700000000. The time filter below
        // compares against this value.
        lastActivityTime = (long) (System.currentTimeMillis() / 1000);
        {
            String[] projection = new String[]{"unread"};
            String selection = "cid=?";
            String[] selectionArgs = new String[]{conversationId};
            Cursor cursor = getActivity().getContentResolver()
                    .query(ConversationListProvider.contentUri,
                            projection,
                            selection,
                            selectionArgs,
                            null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    unreadCount = cursor.getInt(cursor.getColumnIndex("unread"));
                }
                cursor.close();
            }
        }
        Integer displaySizeLimit = pageLimit;
        if (unreadCount > displaySizeLimit) {
            displaySizeLimit = unreadCount;
        }
        // With no pending text the query keeps only messages older than the time taken at open. In
        // both cases rows with visible "N" are left out, and rows come newest first.
        if (!pendingText.equals("")) {
            loadWhere = "convid=? AND visible!=\"N\"";
            loadArgs = new String[]{String.valueOf(conversationId)};
            loadOrder = "time DESC";
        } else {
            loadWhere = "convid=? AND visible!=\"N\" AND time < ?";
            loadArgs = new String[]{String.valueOf(conversationId), String.valueOf(lastActivityTime)};
            loadOrder = "time DESC";
        }
        // initLoader reuses a loader that already exists under this id instead of restarting it,
        // so a second call does not run the query again.
        LoaderManager.getInstance(getActivity()).initLoader(1793, null, this);
        setHasOptionsMenu(true);
    }

    /**
     * Callback that hands over a Bundle.
     */
    public interface BundleCallback {
        void onBundle(Bundle bundle);
    }
}
