/*
 * Shows one conversation's messages and its compose bar, and turns user actions into outgoing
 * message Bundles. Stored rows reach the screen through a CursorLoader on ChatMessageProvider:
 * onLoadFinished turns each row into a Message, and updateMessages merges them into the messages
 * list and the selectedMessages TreeSet, which the code re-syncs after each change. ChatLoadTask
 * asks the server for a fresh or older page and then restarts the loader. Outgoing text,
 * attachments, forwards and replies all go through processIncomingBundle to addMessage, which
 * stores the row with saveMessageToDb and starts the send service. Two receivers registered in
 * onCreate bring send, delivery and read results, incoming messages, invites and typing events
 * back into the list, and picker, recorder, mute and invite results arrive through
 * onActivityResult. The static chatState gate must be 1 before the loader restarts, or the new
 * cursor is ignored.
 */
package com.jallenor.android.journalism.ui;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.vanniktech.emoji.EmojiPopup;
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
import android.app.Activity;
import android.os.Parcelable;
import android.provider.MediaStore;
import com.jallenor.android.journalism.model.PreviewDataModel;
import com.jallenor.android.journalism.provider.ChatInviteProvider;
import com.jallenor.android.journalism.provider.MuteProvider;
import j.b.JsonException;
import j.b.JsonObject;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Calendar;
import app.chat.ui.InviteChatDialog;
import app.chat.ui.ChatScrollListener;
import app.chat.ui.MessageClickListener;
import app.chat.ui.ChatMessageHandler;
import app.chat.ui.ChatSendWatcher;
import app.chat.ui.ChatMentionWatcher;
import app.chat.message2.MessageComparator;
import app.ui.touch.RecyclerTouchListener;
import app.image.ImageCropper;
import android.content.IntentFilter;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import java.util.TreeSet;
import app.call.CallUtils;
import app.call.PrefsHelper;
import app.chat.ui.ConversationEditListener;
import app.chat.ui.MuteDialogFragment;
import app.chat.message2.AppConstants;
import app.journalism.util.JournalUtils;
import app.ui.dialog.YesNoCancelDialogFragment;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import androidx.fragment.app.FragmentTransaction;
import com.jallenor.android.journalism.provider.ContactsMapProvider;
import java.util.Comparator;
import java.util.GregorianCalendar;
import android.os.AsyncTask;
import android.view.inputmethod.InputMethodManager;
import app.chat.ui.ProfileDetailFragment;
import app.chat.ui.RecordAudioDialog;
import app.chat.message2.ZoomFadePageTransformer;
import com.jallenor.androidlib.ui.navdrawer.AbstractNavDrawerActivity;
import java.util.HashSet;
import app.chat.message.ChatMessage;
import app.ui.tooltip.TooltipBuilder;
import app.ui.tooltip.TooltipCache;
import app.ui.tooltip.TooltipController;
import app.ui.tooltip.TooltipGravity;
import app.ui.tooltip.TooltipCallback;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Environment;
import android.util.DisplayMetrics;
import androidx.fragment.app.FragmentActivity;
import com.jallenor.android.journalism.receiver.ContactAlarmReceiver;
import com.jallenor.android.journalism.service.ChatMessageSendService;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.text.Html;
import android.text.format.DateUtils;
import de.hdodenhof.circleimageview.CircleImageView;
import java.util.Arrays;
import java.util.Collections;
import app.chat.message.Contact;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.view.animation.AccelerateDecelerateInterpolator;
import com.jallenor.android.journalism.provider.AddressBookProvider;
import com.vanniktech.emoji.EmojiTextView;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import app.chat.message.PendingRequest;
import app.chat.message2.MessageStatusHelper;
import app.chat.ui.ChatTypingTimer;
import app.chat.ui.MentionSelectionListener;
import app.ui.tooltip.TooltipBase;
import android.content.BroadcastReceiver;
import android.text.TextUtils;
import app.chat.message2.ServiceHelper;
import app.exception.ServiceException;
import app.newscenter.service.NewsCenterBinder;
import app.newscenter.service.NewsCenterBinderContract;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.sync.SyncAdapter;
import android.os.RemoteException;
import app.ui.adapter.ContactSuggestionAdapter;
import com.jallenor.android.journalism.provider.ConversationUserListProvider;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

// Chat screen of one conversation: its fields, the bundle callback type, and the methods that
// handle link previews, typing state, the toolbar, message loading and the conversation details screen.
/**
 * Chat screen fragment. Results of pickers, recorders, invite, mute and forward screens started
 * from here all come back through onActivityResult and turn into messages or stored rows.
 * <p/>
 * A chat fragment containing messages view and input form.
 * <p/>
 * This fragment is responsible for showing the list of messages in a conversation.
 */
public class ChatFragment extends Fragment
        implements LoaderManager.LoaderCallbacks,
        View.OnClickListener, Handler.Callback, TooltipCallback {

    /**
     * Static flag, so it is shared by every instance. onResume sets it true and onPause sets it
     * false. The toolbar click listener does nothing while it is false.
     */
    public static boolean isForeground;
    /**
     * Static gate for onLoadFinished, which only converts a cursor while this is 1 and then sets
     * it to 0. onActivityCreated, loadMoreMessages and ChatLoadTask.onPostExecute set it back to 1
     * just before starting or restarting the loader, so a cursor delivered outside those points
     * leaves the list untouched. Being static, it is shared by every instance.
     */
    public static int chatState = 1;
    /**
     * Percent of the attachment download in progress; ChatAttachService resets it to 0 before
     * each download.
     */
    public static int downloadProgress;

    /**
     * Ends up as the layout manager of captionSuggestionList, because onCreateView assigns it
     * twice. The first instance goes to attachmentList, then a fresh one replaces it for the
     * caption list.
     */
    public LinearLayoutManager layoutManager;
    /**
     * Recomputed by onSelectionChanged: it becomes false when a selected message has count 1 (the
     * starred flag) and is forced back to true once more than one message is selected.
     * onPrepareActionMode shows the "star off" icon while it is false.
     */
    public boolean canReply;
    public RelativeLayout emojiContainer;
    /**
     * Set by onSelectionChanged: it starts true and becomes false when any selected message has
     * priority 1, which is the attachment flag.
     */
    public boolean autoScrollEnabled;
    /**
     * The link preview card. handleMessage shows it when a URL lookup succeeds. typingCheckTask
     * and sendMessage() hide it.
     */
    public FrameLayout attachmentContainer;
    public TextView titleText;
    /**
     * Preview image inside attachmentContainer, loaded with Glide from the lookup's summary field,
     * or the placeholder drawable when there is none.
     */
    public ImageView thumbnailView;
    /**
     * Output file of the last video capture. handleFileResult reloads it from
     * ChatActivity.getOutputFile for request code 3.
     */
    public File attachmentFile;
    public ImageView attachmentImage;
    /**
     * Temporary JPEG created for a camera capture. It is also handed to
     * ChatActivity.setOutputFile, because handleFileResult reads the file back from the activity
     * rather than from this field.
     */
    public File cameraOutputFile;
    /**
     * Main compose field. Its text feeds typingCheckTask, sendMessage() and saveDraft, and
     * onViewCreated restores a cached draft into it.
     */
    public EmojiEditText messageInput;
    public MediaPlayer mediaPlayer;
    /**
     * Emoji panel built in onViewCreated for messageInput. The emoticons button toggles it, and
     * tapping the input closes it.
     */
    public EmojiPopup emojiPopup;
    /**
     * Shows the picked image in the attachment preview overlay. handleFileResult stores the
     * ready-to-send Bundle as its tag, and the send_button_preview click reads that tag back to
     * send the file.
     */
    public ImageView emojiIcon;
    /**
     * Emoji toggle of the preview overlay. The second popup swaps its icon between keyboard and
     * smiley as it opens and closes.
     */
    public ImageView keyboardIcon;
    /**
     * Read-only notice. onViewCreated shows it in place of the input row when the "write" argument
     * is not 1.
     */
    public TextView readOnlyMessageView;
    /**
     * Reply bar (text_reply_send_message), visible while replyMessage is set. populateReplyView
     * fills it and hideReplyBar hides it.
     */
    public RelativeLayout inputContainer;
    public ImageView cameraButton;
    /**
     * True while the typed text contains a URL whose preview is being fetched or shown.
     * sendMessage(String, Bundle) copies the preview into the outgoing bundle only when this is
     * true and no extra Bundle was passed.
     */
    public boolean hasPendingImage;
    public ImageView thumbUpIcon;
    /**
     * Last link metadata delivered to handleMessage. secondaryId is the URL, title the page title
     * and summary the image URL, and sendMessage copies them into "url", "urltitle" and
     * "urlimage".
     */
    public ChatMessageKey attachmentUploader;
    /**
     * Suggestion list (rcv_cap_name_suggestions) shown under the caption field of the preview
     * overlay.
     */
    public RecyclerView captionSuggestionList;
    /**
     * The URL last matched in messageInput. typingCheckTask compares each new match with it, so
     * the same link is not fetched twice while the user keeps typing.
     */
    public String draftText;
    /**
     * Caption field of the attachment preview overlay. handleFileResult uses its trimmed text as
     * the message body, and the preview send button sends it with the staged file.
     */
    public EmojiEditText replyInput;
    public EmojiPopup replyEmojiPopup;
    /**
     * Cleared by SendBulkReadReceiptTask.onPostExecute when that task ends.
     */
    public SendBulkReadReceiptTask convLoadTask;
    public ImageButton sendButton;
    /**
     * System short animation time in milliseconds, used by animateViewSwitch for both fades.
     */
    public int animationDuration;
    public ImageButton replySendButton;
    /**
     * Fragment arguments read in onCreate. openConversationDetails and the settings menu write
     * "admin" and "cid" back into this same Bundle before handing it to ConversationFragment, and
     * the forward paths copy it into their intents.
     */
    public Bundle conversationArgs;
    /**
     * Title shown in the toolbar. setupToolbar(Toolbar) passes it through Html.fromHtml and stores
     * the result back here on each call.
     */
    public String conversationName;
    /**
     * Message id carried into a "reply privately" conversation. populateInfoFor1to1 sets it,
     * openConversation sends it as the "chatReplyPrivately" extra, and the cancel button of the
     * prompt clears it.
     */
    public String lastMessageId;
    /**
     * The conversation's cid. Throughout the class, an id containing "_1_1_" marks a one-to-one
     * chat, and the "guru." and "topic." prefixes get their own invitation-button rules in
     * onViewCreated.
     */
    public String conversationId;
    /**
     * Display name from app preferences, stamped as "sendername" on every outgoing bundle.
     */
    public String senderName;
    // Toolbar stuff
    public Toolbar toolbar;
    /**
     * Toolbar subtitle view (toolbar_subtitle). ChatEventReceiver writes the typing text into it.
     */
    public TextView titleView;
    /**
     * Conversation type, taken from the CONV_TYPE argument or from
     * Conversation.getConversationType. A value of 2 hides the reply action in onSelectionChanged,
     * and PushNotificationTask puts it into the shortcut intent.
     */
    public int convType;
    /**
     * onPrepareOptionsMenu points this at the mute item, which is visible only while muteState is
     * 0.
     */
    public MenuItem attachMenuItem;
    //all message bundles
    public List<Message> messages;
    /**
     * Every message appended by addMessage, used to drop duplicates by id.
     * Kept as a copy of messages after every send, read or acknowledgement update.
     */
    public Set<Message> selectedMessages;
    //Typing indicator
    public CountDownTimer typingTimer;
    public MenuItem forwardMenuItem;
    public int loadOffset;
    public MenuItem infoMenuItem;
    public MenuItem callItem;
    public MenuItem deleteMenuItem;
    /**
     * Extras of the last forward result (request 456). openContactConversation and
     * AddConversationTask copy them into a new Bundle with "msgcid" set, so the same selection is
     * resent to each conversation they resolve.
     */
    public Bundle extraArguments;
    /**
     * Row holding the compose controls (conversation_top_layout). animateViewSwitch fades it out
     * while the image preview is open and fades it back in afterwards.
     */
    public LinearLayout bottomBar;
    /**
     * The "previewData" argument. When it is present, onResume treats the "dataUri" argument as a
     * picked file and passes it to handleFileResult.
     */
    public String pendingMediaUrl;
    public ProgressWheel progressWheel;
    public FloatingActionButton scrollToBottomButton;
    /**
     * Time bound in seconds for the loader's "time < ?" selection. onActivityCreated sets it to
     * the current time, onLoadFinished sets it to the time of the oldest row loaded, and a
     * ChatLoadTask without an offset resets it to the current time.
     */
    public long lastActivityTime;
    //recyclerview that displays messages
    public RecyclerView messageList;
    /**
     * Loader selection. It excludes rows whose visible column is "N", and it adds the "time < ?"
     * bound unless pendingText is set.
     */
    public String loadWhere;
    //recyclerview adapter
    public MessageAdapter messageAdapter;
    /**
     * Selection arguments: the cid and, for the bounded form, lastActivityTime as text.
     * onCreateLoader recomputes them on every (re)start while pendingText is empty.
     */
    public String[] loadArgs;
    public LinearLayoutManager linearLayoutManager;
    /**
     * Loader sort order, newest first. It is "time DESC" at first and gains "LIMIT pageLimit"
     * after the first server response or a starred-message reset.
     */
    public String loadOrder;
    /**
     * The contextual action mode, set in onCreateActionMode and cleared in onDestroyActionMode.
     * onSelectionChanged invalidates it, retitles it and finishes it.
     */
    public ActionMode actionMode;
    public ActionMode.Callback actionModeCallback;
    //child views
    public RelativeLayout attachmentBar;
    //custom layout contains attach options
    public LinearLayout attachOptions;
    /**
     * Receives the send, delivery and read results for messages of this screen. Registered in
     * onCreate and unregistered in onDestroy.
     */
    public SendMessageReceiver sendMessageReceiver;
    public ImageView attachButton;
    /**
     * Live chat invitation button. onViewCreated hides it for non-admins of "guru." and group
     * conversations and always for "topic." ones; one-to-one chats keep it.
     */
    public ImageView invitationButton;
    public String statusText;
    /**
     * Suggestion list (rcv_name_suggestions) under the main input.
     */
    public RecyclerView attachmentList;
    /**
     * Email of the signed-in user from app preferences. A message whose sender equals it is
     * treated as the user's own (status 1).
     */
    public String userName = "";
    /**
     * Id of a message to jump to. While it is non-empty the loader drops the time bound, and
     * updateMessages scrolls to it and then clears it.
     */
    public String pendingText = "";
    /**
     * Reference id computed by onPrepareOptionsMenu: for a one-to-one chat it is the "refid"
     * argument, for a cid containing "guru" it is the text after the last dot, and otherwise it is
     * null. The shortcut action builds its icon URL from it.
     */
    public String refId = null;
    /**
     * 1 until the first onLoadFinished, which then starts one ChatLoadTask (when pendingText is
     * empty) and sets it to 0, so the server refresh runs once per screen.
     */
    public int needsReload = 1;
    /**
     * Set to true when a load returns no rows and no older page is pending. ChatLoadTask shows its
     * progress wheel only while this is true, and adds 20 to loadedCount when it is true and
     * loadedCount is still 0.
     */
    public boolean isLoading = false;
    // denotes load direction
    public int loadState = 0;
    /**
     * Starts true. Each updateMessages path sets it to false, and an empty cursor with loadState
     * above 0 calls updateMessages(null) only while it is still true.
     */
    public boolean canLoadMore = true;
    /**
     * Count of messages selected in the action mode. onSelectionChanged adds or subtracts one per
     * change and shows it as the mode's title, and mode creation and several actions reset it to
     * 0.
     */
    public int scrollOffset = 0;
    /**
     * Set in onViewCreated when the arguments contain "chatForward". The next onCreateLoader binds
     * lastActivityTime + 1 instead of lastActivityTime and clears the flag, so a row stamped in
     * the current second is included. Example: lastActivityTime 1000 gives "time < 1001", which
     * includes a row at 1000.
     */
    public boolean isRefreshing = false;
    /**
     * 1 while a mute row for this cid has a duration in the future. onPrepareOptionsMenu uses it
     * to show unmute instead of mute.
     */
    public int muteState = 0;
    /**
     * Unread count read from the conversation row in onActivityCreated. updateMessages uses it to
     * place the unread marker and the first scroll position.
     */
    public int unreadCount = 0;
    /**
     * Page size: the LIMIT in loadOrder and the step by which loadMoreMessages raises loadedCount.
     */
    public int pageLimit = 500;
    /**
     * Universal Image Loader instance used for image thumbnails in the reply bar.
     */
    public ImageLoader appState = ImageLoader.getInstance();
    /**
     * ChatEventReceiver for "chatBroadcast" and "chatBroadcastUpdateUi": incoming messages,
     * invites, live chat notices and typing events. Registered in onCreate and unregistered in
     * onDestroy.
     */
    public ChatEventReceiver connectivityReceiver = null;
    /**
     * Number of messages counted as loaded. loadMoreMessages compares it with the number of stored
     * rows to choose between a bigger local page and a server fetch.
     */
    public int loadedCount = 0;
    //Menu items visibility varables
    public boolean canEdit = true;
    /**
     * Visibility of the reply action. With exactly one selection it is true only for the user's
     * own message in a conversation whose convType is not 2.
     */
    public boolean canShare = true;
    /**
     * Cleared in onPause together with the media player release.
     */
    public SeekBar seekBar = null;
    //message being replied to
    public Message replyMessage = null;
    /**
     * Weak keys let entries vanish once nothing else refers to their key, so these maps are never
     * a complete member list.
     */
    // mentionCache is used to swap email addresses for names in outgoing text.
    public WeakHashMap<String, Conversation> mentionCache = new WeakHashMap<>();
    //Cache of conversation members by id
    public WeakHashMap<String, Conversation> memberCache = new WeakHashMap<>();
    /**
     * Handler built with this fragment as its Callback, so results that UrlMetaDataTask posts to
     * it reach handleMessage on the looper of the thread that created the fragment.
     */
    public Handler callbackHandler = new Handler(this);
    /**
     * The running link metadata lookup. It is cancelled before a new lookup starts and when a
     * message is sent, so only the latest result fills the preview.
     */
    public ChatUtils.UrlMetaDataTask attachmentHelper = null;
    /**
     * Subtracted together with 500 in typingCheckTask. At its value of 500 the two cancel out and
     * the check reduces to "now is later than lastTypingTime".
     */
    public long typingDebounceMillis = 500L;
    /**
     * Time in milliseconds against which typingCheckTask measures the delay.
     */
    public long lastTypingTime = 0L;
    /**
     * Looks at the current input and keeps the link preview in step with it: a new URL starts a
     * metadata lookup, a removed URL clears the preview state, and blank input hides the card.
     */
    public Runnable typingCheckTask = new Runnable() {
        @Override
        public void run() {
            long time = System.currentTimeMillis();
            // With typingDebounceMillis at 500 this is now > lastTypingTime. Example:
            // lastTypingTime 10000 and now 10001 passes; now 10000 does not.
            if (time > (lastTypingTime + typingDebounceMillis - 500)) {
                String trim = String.valueOf(messageInput.getText());
                if (!"".equalsIgnoreCase(trim.trim())) {
                    getActivity();
                    // The first URL in the text, or an empty string when there is none. An empty
                    // result, or the same URL as draftText, starts no new lookup.
                    String urlMatched = ChatUtils.findFirstUrl(trim, draftText);
                    if ("".equals(urlMatched) || urlMatched.equalsIgnoreCase(draftText)) {
                        if (!urlMatched.equalsIgnoreCase(draftText)) {
                            hasPendingImage = false;
                            draftText = "";
                            attachmentUploader = null;
                        }
                        return;
                    }
                    // A new URL: remember it and cancel any older lookup, so a late result for a
                    // previous link cannot replace this one.
                    hasPendingImage = true;
                    draftText = urlMatched;
                    if (attachmentHelper != null) {
                        attachmentHelper.cancel(true);
                        attachmentHelper = null;
                    }

                    // The task posts its result to callbackHandler, which handleMessage reads as
                    // message 10.
                    attachmentHelper = new ChatUtils.UrlMetaDataTask(callbackHandler);
                    attachmentHelper.execute(new String[]{urlMatched});
                    return;
                }
                // Blank input: hide the card and drop any pending lookup, so nothing is attached
                // to the next send.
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

    public ImageButton cropImage;

    public EmojiPopup avatarRequests;

    //recyclerview layout manager
    public LinearLayoutManager layoutManager2;

    public ImageButton attachButton3;

    public ImageButton attachButton2;

    /**
     * Request codes for the pickers started from onClick. onActivityResult sends codes 1 to 5 to
     * handleFileResult, which picks the file source by these same numbers.
     */
    private final static int PICK_IMAGE = 1;
    private final static int REQ_CAMERA = 2;
    private final static int REQ_VIDEO = 3;
    private final static int REQ_AUDIO = 4;
    private final static int REQ_DOCUMENT = 5;

    /**
     * The literal 1793 is also used in onActivityCreated, loadMoreMessages and ChatLoadTask. All
     * of them must match this id, because onCreateLoader builds a loader only for this value.
     */
    private final static int CHAT_LOADER_ID = 1793;

    // Camera Permission
    private static final int REQUEST_CAMERA = 13;

    // Mic Permission
    private static final int REQUEST_MIC = 14;

    // Contact Permission
    private static final int REQUEST_READ_CONTACT = 15;
    /**
     * The settings item, hidden in one-to-one chats by onPrepareOptionsMenu.
     */
    public MenuItem attachMenuItem2;
    public ActionMode mActionMode;

	/**
	 * The fragment arguments as seen by onViewCreated, showImageOptions and PushNotificationTask.
	 * onViewCreated assigns it from getArguments().
	 */
	public Bundle mArgumentBundle;
	/**
	 * The "starredmsgid" argument. While it is non-empty, the next loadMoreMessages clears it and
	 * restores the time-bounded selection before loading.
	 */
	public String starredMessageId = "";
	/**
	 * The "nowmsgid" argument. When it is set, onViewCreated deletes every stored row of this
	 * conversation.
	 */
	public String nowMessageId = "";
	/**
	 * Bulk read receipt task started in onViewCreated. A new one is started only when none exists
	 * or the existing one is for this same cid.
	 */
	public SendBulkReadReceiptTask readReceiptTask;
	/**
	 * Number of stored rows for this cid, counted by loadMoreMessages. When no more local rows
	 * remain it becomes the server offset.
	 */
	public int messageCount;
    public TextView conversationInfoText;
    /**
     * Holds no value in the code shown; the menu items this class uses are looked up in
     * onPrepareOptionsMenu.
     */
    public MenuItem optionsMenuItem;
    public MenuItem actionMenuItem;
    public MenuItem extraMenuItem;
    public LinearLayout layoutInfo;
    // When set, the hosting activity finishes with RESULT_OK once a message has been stored.
    public String sharedContent;

    // variables used for chat fetch
    public String filterText = "";
    public RecyclerView.LayoutManager recyclerLayoutManager;
    /**
     * Visibility of the info action in the contextual menu, read by onPrepareActionMode.
     */
    public boolean canShowInfo = true;

    public ImageButton sendBtn;

    /**
     * Static bridge used by SendMessageReceiver for RESPONSE_READ broadcasts. It marks the
     * matching message as read through processReadStatus.
     */
    public static void forwardResult(ChatFragment chatFragment, Intent data) {
        chatFragment.processReadStatus(data);
    }

    /**
     * Shows or hides the given list. MentionLoadTask calls it to show suggestions when members
     * were found and hide the list otherwise.
     */
    public static void updateRecyclerScroll(ChatFragment instance, boolean animate, RecyclerView view1) {
        instance.setRecyclerVisible(animate, view1);

    }

    /**
     * Hides the reply bar and clears replyMessage. The close button of the reply bar calls it.
     */
    public static void refreshMessages(ChatFragment instance) {
        instance.hideReplyBar();
    }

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
                // Checking resolveActivity first means a device with no viewer gets a toast
                // instead of an exception; the catch still logs an ActivityNotFoundException if
                // one is thrown.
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
     * Records when a message was first seen. The current time is written into lastSeen only while
     * the stored value is 0, so later views never overwrite the first timestamp. Nothing happens
     * when no row has that id.
     */
    public void markLastSeen(String messageId) {
        String[] projection = new String[]{"lastSeen"};
        String selection = "messageid=?";
        String[] selctionArgs = new String[]{messageId};
        Cursor cr = getActivity().getContentResolver().query(ChatMessageProvider.contentUri, projection, selection, selctionArgs, null);
        if (cr != null) {
            if (cr.moveToFirst()) {
                ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "lastseen", System.currentTimeMillis() + " | " + cr.getLong(cr.getColumnIndex("lastSeen")));
                // 0 means not seen yet; any other value is kept.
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
     * Tells WebSocketService that the user is typing in this conversation, sending the cid, the
     * user's email as "channel", the display name as "fromName" and the recipients in "to". Any
     * exception is logged and swallowed, so a failed typing signal never disturbs the input.
     */
    public final void emitIsTyping() {
        try {
            String senderEmail = null;
            Intent intent = new Intent(getActivity(), WebSocketService.class);
            intent.putExtra("istyping", "isTyping");
            intent.putExtra("cid", conversationId);
            senderEmail = RediffApplication.appHelper.getString("email", "DefaultUser");
            intent.putExtra("channel", senderEmail);
            intent.putExtra("fromName", JournalismApplication.getContactName(getActivity(), senderEmail));

            List<String> receipients = new ArrayList<>();
            // One-to-one chat: the single recipient is the "refid" argument, and it is skipped
            // when that argument is missing.
            if (conversationId.contains("_1_1_")) {
                String email = conversationArgs.getString("refid");
                if (email != null) {
                    receipients.add(email);
                }
            } else {
                // Group chat: the recipients are the keys of memberCache, which MemberCountTask
                // fills after onResume; before that the list is empty.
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
            // startService needs an attached activity; a detached fragment sends nothing.
            if (getActivity() != null)
                getActivity().startService(intent);
        } catch (Exception e) {
            AppUtils.logErrorToSinkVoid(e, AppUtils.newBuilderWith("emitIsTypingMsg "), ChatUtils.LogLevel.ERROR, "ChatFrag");
        }
    }

    /**
     * Takes the toolbar from the host, which must be a ChatActivity (the cast throws for any other
     * host), fills its title and avatar, clears the subtitle, and installs the click handler.
     * onResume and onViewCreated both call it.
     */
    public final void setupToolbar() {
        toolbar = ((ChatActivity) getActivity()).getToolbar();
        setupToolbar(toolbar);
        toolbar.setSubtitle("");
        titleView = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
        toolbar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isForeground) {
                    // A blank cid or a one-to-one chat opens the profile popup on the avatar; any
                    // other conversation opens its details screen.
                    if (conversationId == null || "".equalsIgnoreCase(conversationId.trim()) || conversationId.contains("_1_1_")) {
                        showImageOptions(toolbar.findViewById(R.id.cimgv_profile_image));
                    } else {
                        openConversationDetails();
                    }
                }
            }
        });
    }

    /**
     * Handles results posted to callbackHandler. Only what 10 is handled; its obj is the
     * ChatMessageKey from UrlMetaDataTask, with primaryId the status ("success"), secondaryId the
     * URL, title the page title and summary the image URL. The result fills or hides the link
     * preview card and sets attachmentUploader and hasPendingImage to match.
     */
    @Override
    public boolean handleMessage(android.os.Message message) {
        ChatMessageKey presence;

        if (message != null) {
            switch (message.what) {
                case 10:
                    presence = (ChatMessageKey) message.obj;
                    attachmentUploader = (ChatMessageKey) message.obj;
                    try {
                        // The card stays hidden when the lookup failed, the URL is missing or
                        // blank, the page has neither title nor image, or the input has been
                        // cleared since the lookup started, so a late result never shows a preview
                        // for text that is gone.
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
                            // A blank title falls back to the URL itself, so the card always has a
                            // heading.
                            if (presence.title != null && !"".equals(presence.title.trim())) {
                                titleText.setText(presence.title);
                            } else {
                                titleText.setText(presence.secondaryId);
                            }
                            // The summary is used as the image URL; the same placeholder drawable
                            // serves as placeholder and error image, so a broken image still shows
                            // a thumbnail.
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
                        AppUtils.logErrorToSinkVoid(e, AppUtils.newBuilderWith("showUrlPreview: "), ChatUtils.LogLevel.ERROR, "ChatFrag");
                        if (attachmentContainer != null) {
                            attachmentContainer.setVisibility(View.GONE);
                        }
                        attachmentUploader = null;
                        hasPendingImage = false;
                    }
                    break;
            }
        }
        // Returning false means the Handler's own handleMessage also receives the message after
        // this callback.
        return false;
    }

    /**
     * Plain cancelable alert saying the media file is missing.
     */
    public void showMediaMissingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("This media does not exist");
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Opens the contact picker with action "chatForward" and request code 900. The paths it
     * returns come back to onActivityResult as vCard attachments.
     */
    public final void openForwardContacts() {
        Intent intent = new Intent(getActivity(), PhoneContactActivity.class);
        intent.setAction("chatForward");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 900);
    }

    /**
     * Scrolls to the last adapter position.
     */
    public final void scrollToLatest() {
        messageList.scrollToPosition(messageAdapter.getItemCount() - 1);
    }

    /**
     * Replaces this screen in R.id.chat_frame with ConversationFragment and adds it to the back
     * stack, passing conversationArgs with "admin" and "cid" filled in. Because the same Bundle
     * object is passed, the fragment sees later changes to it.
     */
    public final void openConversationDetails() {
        Fragment fragment = new ConversationFragment();
        conversationArgs.putString("convname", conversationArgs.getString("convname"));
        int admin = conversationArgs.getInt("admin");
        // 0 means the argument was missing or the user is not an admin, so the value is read again
        // from the conversation row. Only the first matching row is used.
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

    /**
     * Prepares and starts the first load: hides the soft keyboard, opens the chatState gate,
     * stamps lastActivityTime, reads the unread count, builds the selection and starts loader
     * 1793.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        chatState = 1;
        // Seconds, the unit of the stored "time" column that the selection compares against.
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
        // A jump target is set, so the time bound is dropped and the target can be in the first
        // cursor whatever its age.
        if (!pendingText.equals("")) {
            loadWhere = "convid=? AND visible!=\"N\"";
            loadArgs = new String[]{String.valueOf(conversationId)};
            loadOrder = "time DESC";
        } else {
            // Only rows older than the current second; rows hidden with visible "N" are left out.
            loadWhere = "convid=? AND visible!=\"N\" AND time < ?";
            loadArgs = new String[]{String.valueOf(conversationId), String.valueOf(lastActivityTime)};
            loadOrder = "time DESC";
        }
        // initLoader on the activity's LoaderManager reuses an existing loader with this id
        // instead of creating a new one.
        LoaderManager.getInstance(getActivity()).initLoader(1793, null, this);
        setHasOptionsMenu(true);
    }

    /**
     * Callback that hands over a Bundle.
     * Implemented by the hosting activity to receive the extras of an invite result.
     */
    public interface BundleCallback {
        void onBundle(Bundle bundle);
    }

    /**
     * Routes every result started from this screen. A canceled result does nothing, except that
     * request 200 with action "ACITON_FINISH" closes the host activity. Each request code below
     * handles one picker, dialog or screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "tag_extra: ", requestCode+" || "+data);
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
            // Requests 1 to 4 (gallery, camera, video, audio) are all handled by handleFileResult,
            // which picks the file source from the code.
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
            // A result carrying MediaStore.EXTRA_OUTPUT. The output Uri is stored as the
            // activity's output file and then handled as a camera result (code 2), because that
            // branch of handleFileResult reads the file from ChatActivity.getOutputFile.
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
                        // The id is a random long plus the current time in milliseconds, as text.
                        // Java long addition wraps silently, so the id can be negative.
                        sendContactBundle.putString("msgId", String.valueOf(mRandom.nextLong() + System.currentTimeMillis()));   //To be unique
                        sendContactBundle.putString("message", "");
                        sendContactBundle.putString("sendername", senderName);
                        sendContactBundle.putString("username", userName);
                        sendContactBundle.putBoolean("isSent", false);
                        // The host's cid is preferred, falling back to this fragment's cid once
                        // detached.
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
            // Result of RecordAudioDialog. The recorded file becomes an attachment whose text is
            // the "audio3gp" marker; the loader and the reply bar show such rows as audio even
            // when their type says video.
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
            // Result carrying the invite list. When the extras include "selectedList" and their
            // "cid" differs from this conversation, the extras go to the host, which must
            // implement BundleCallback, and this fragment removes itself.
            case 123:
                String newinvitedusers = data.getExtras().getString("cid");
                if (data.getExtras().containsKey("selectedList") && !data.getExtras().getString("cid").equals(conversationId)) {
                    ((BundleCallback) getActivity()).onBundle(data.getExtras());
                    getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
                }
                break;
            // Mute dialog result. Position 0 mutes for 8 hours, 1 for 7 days and 2 for 1 year from
            // now; any other position stores the current time, which has already passed by the
            // next check. Example: position 0 at 10:00 stores 18:00 of the same day in
            // milliseconds.
            case 143:
                Bundle bundlechatinvite = data.getExtras();
                boolean clickedval = bundlechatinvite.getBoolean("checked");
                int responseid = bundlechatinvite.getInt("position");
                long now = System.currentTimeMillis();
                Calendar cal1 = Calendar.getInstance();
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
                // The dialog's checkbox, stored with the mute row.
                valueschat.put("notification", clickedval);
                // onViewCreated later deletes this row once its duration has passed, which unmutes
                // the chat.
                getActivity().getContentResolver().insert(MuteProvider.CONTENT_URI,
                        valueschat);
                getActivity().invalidateOptionsMenu();
                muteState = 1;
                break;
            // Updates userName from the result. The two resource lookups that follow are evaluated
            // and their results discarded.
            case 200:
                userName = data.getStringExtra("username");
                int numUsers = data.getIntExtra("numUsers", 1);
                getResources().getString(R.string.message_welcome);
                getResources().getQuantityString(R.plurals.message_participants, numUsers, numUsers);
                break;

            // Invite dialog result. The invite is stored with status 1, a reminder alarm is
            // scheduled five minutes before it starts, and the invite is published to the
            // conversation's push topic as a chat_invite JSON message.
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
                // The new row id; scheduleChatInvite parses it as the alarm's request code, so
                // each invite gets its own PendingIntent.
                String insert_key = s.getLastPathSegment();

                ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "activityResult", conversationId + " | " + chatinvite_timestamp + " |" + chatinvite_title + " | " + chatinvite_time + " | " + chatinvite_date);
                // Five minutes earlier, in milliseconds. Example: a timestamp of 600000 gives
                // 300000.
                Long newTimeStamp = chatinvite_timestamp - 5 * 60 * 1000L; // subtracting 5 mins
                ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "newTimeStamp", newTimeStamp + "");
                Bundle authBundle = new Bundle();
                authBundle.putString("rowid", insert_key);
                authBundle.putString("title", chatinvite_title);
                authBundle.putString("time", chatinvite_time);
                authBundle.putLong("newTimeStamp", newTimeStamp);
                scheduleChatInvite(authBundle);

                // The push topic is a fixed prefix followed by the cid.
                String channel = "rediffedge/" + conversationId;
                try {
                    // Nested as {"message": {"conversation": {"conv": {...}}, "type":
                    // "chat_invite"}}, with conv holding the cid, title, time stamp and both
                    // names.
                    JsonObject rootObj = new JsonObject();
                    JsonObject message = new JsonObject();
                    JsonObject conversation = new JsonObject();
                    JsonObject conv = new JsonObject();
                    conv.put("cid", conversationId);
                    conv.put("title", chatinvite_title);
                    conv.put("timeStamp", chatinvite_timestamp);
                    conv.put("senderName", senderName);
                    conv.put("userName", userName);
                    conv.put("type", "chat_invite");

                    ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "obj", conv + "");

                    conversation.put("conv", conv);
                    message.put("conversation", conversation);
                    message.put("type", "chat_invite");
                    rootObj.put("message", message);

                    String rootstr = rootObj.toString();
                    getActivity().startService(new Intent(getActivity(), com.jallenor.android.journalism.service.EdgePushService.class).setAction(com.jallenor.androidlib.support.push.PushService.actionPublish).putExtra("topic", channel).putExtra("message", rootstr));
                } catch (JsonException e) {
                    e.printStackTrace();
                }
                Toast.makeText(getActivity(), "Your Chat invite has been sent successfully.", Toast.LENGTH_LONG).show();

                break;
            // Forward screen result. Every chosen conversation gets the selection through
            // sendMessage with "msgcid" set. Every chosen contact goes through
            // openContactConversation, which opens or creates the one-to-one chat and resends from
            // extraArguments, stored here first.
            case 456:
                // Forward the selected messages to the chosen conversations and contacts
                final Bundle extras = data.getExtras();
                extraArguments = extras;
                ArrayList<String> cids = data.getStringArrayListExtra("cids");
                ArrayList<String> contacts = data.getStringArrayListExtra("contacts");
                Toast.makeText(getActivity(), "Forwarding..", Toast.LENGTH_LONG).show();
                if (extras.containsKey("selectedList") && (ArrayList<Message>) extras.<Message>getParcelableArrayList("selectedList") != null) {
                    ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "XMPP", "inside selectedlist chatfragment");
                    if (cids != null) {
                        for (int i = 0; i < cids.size(); i++) {
                            ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "chatFragment", "cid: " + cids.get(i));
                            Bundle forBundle = new Bundle();
                            forBundle.putAll(extras);
                            forBundle.putString("msgcid", cids.get(i));
                            sendMessage("", forBundle);
                        }
                        // Exactly one conversation and no contacts: that conversation is opened;
                        // openConversation also finishes the current activity.
                        if (cids.size() == 1 && (contacts == null || contacts.isEmpty())) {
                            openConversation(cids.get(0), true, false);
                        }
                    }
                }
                if (contacts != null && !contacts.isEmpty()) {
                    // The screen jumps to the new chat only when exactly one contact and no
                    // conversation was chosen.
                    boolean autoJump = ((cids == null || cids.isEmpty()) && contacts.size() == 1);
                    for (String target : contacts) {
                        openContactConversation(target, autoJump, false, false);
                    }
                }
                break;
            // Preview screen result. Each returned file is sent as its own attachment message,
            // with its caption as text and its MIME type taken from the file name.
            case 100:
                ArrayList<PreviewDataModel> previewDataModelArrayList = data.getParcelableArrayListExtra("send_selected_files");
                if (previewDataModelArrayList != null && !previewDataModelArrayList.isEmpty() && conversationId != null && !conversationId.isEmpty()) {
                    for (PreviewDataModel previewDataModel : previewDataModelArrayList) {
                        String localConversationId = conversationId;
                        String filePath = previewDataModel.getPath();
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
            // Result of the preview of a single message. Action 1 copies the starred count back
            // into the list, action 3 does that and then forwards, and action 2 only forwards.
            // Case 3 runs on into case 2 because only action 1 returns early.
            case 1111:
                Bundle forwardBundle = data.getExtras();
                int actionType = 0;
                if (forwardBundle != null) {
                    actionType = forwardBundle.getInt("preview_action_performed", 0);
                    switch (actionType) {
                        case 1:
                        case 3:
                            final Message message = forwardBundle.getParcelable("preview_message");
                            if (message != null && message.getTitle() != null) {
                                // Finds the first row with the same message id, compared
                                // case-insensitively, and counts its position for the change
                                // notification.
                                int position = 0;
                                for (Message message1 : messages) {
                                    if (message.getTitle().equalsIgnoreCase(message1.getTitle())) {
                                        message1.setCount(message.getCount());
                                        break;
                                    }
                                    position++;
                                }
                                messageAdapter.notifyItemChanged(position);
                                // Keeps selectedMessages equal to messages after the edit.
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

                                // Same rules as the forward action: an attachment cannot be
                                // forwarded while uploads are disabled, nor when it is someone
                                // else's and has no local file yet.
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

                                // The message goes to ChatForwardActivity with request 456, so the
                                // destinations chosen there come back to the case 456 branch.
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
            // Document picker result, handled like the other file requests.
            case 5:
                try {
                    handleFileResult(requestCode, data, null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
        }
    }


    /**
     * Dispatches clicks by view id. The compose row, both emoji toggles, the attach options, the
     * preview overlay and the scroll button all use this fragment as their listener.
     */
    @Override
    public void onClick(View view) {
        Bundle bundle;
        switch (view.getId()) {
            // The send button's tag holds the drawable it shows. With the mic drawable it starts
            // audio recording when permission allows; with any other tag, or none, it sends the
            // typed text.
            case R.id.send_button: {
                if (view.getTag() != null) {
                    int imageName = (Integer) attachButton3.getTag();
                    if (imageName == R.drawable.ic_mic_white_24dp) {
                        // checkPermissionState result 1 opens the recorder, 0 asks for the
                        // permission, and any other value sends the user to the app settings.
                        if (ChatUtils.checkPermissionState(getActivity(), android.Manifest.permission.RECORD_AUDIO) == 1) {
                            showDialog();
                        } else if (ChatUtils.checkPermissionState(getActivity(), android.Manifest.permission.RECORD_AUDIO) == 0) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.RECORD_AUDIO}, REQUEST_MIC);
                        } else {
                            String permissionMessage = "Kindly provide Mic Permission in the app settings on your device";
                            ChatUtils.showSettingsDialog(getActivity(), permissionMessage);
                        }
                    } else {
                        sendMessage();
                    }
                } else {
                    sendMessage();
                }
                break;
            }

            case R.id.emoticons_button: {
                // Closes the attach panel first so it and the emoji panel are not open together.
                if (attachOptions.isShown()) {
                    toggleAttachmentOptions(0);
                }
                emojiPopup.toggle();
            }
            break;

            case R.id.emoticons_button_preview: {
                avatarRequests.toggle();
            }
            break;

            // Tapping the input closes the emoji panel so the soft keyboard can take its place.
            case R.id.message_input: {
                if (emojiPopup.isShowing()) {
                    emojiPopup.toggle();
                }
            }
            break;

            case R.id.message_input_preview: {
                if (avatarRequests.isShowing()) {
                    avatarRequests.toggle();
                }
            }
            break;

            case R.id.conv_attach: {
                ((ChatActivity) getActivity()).setConversationId(conversationId);
                toggleAttachmentOptions(2);
                break;
            }

            // The invite dialog reports back to onActivityResult with request code 700.
            case R.id.invitation: {
                FragmentManager fm = getFragmentManager();

                InviteChatDialog dialogFragment = new InviteChatDialog();
                dialogFragment.setTargetFragment(ChatFragment.this, 700);
                dialogFragment.setCancelable(false);
                dialogFragment.show(fm, "invitedialog");
                break;
            }

            // Camera options open only with camera permission; otherwise the permission is
            // requested, and onRequestPermissionsResult opens them once it is granted.
            case R.id.imgv_ic_camera: {
                if (ChatUtils.checkPermissionState(getActivity(), android.Manifest.permission.CAMERA) == 1) {
                    ((ChatActivity) getActivity()).setConversationId(conversationId);
                    toggleAttachmentOptions(1);
                } else if (ChatUtils.checkPermissionState(getActivity(), android.Manifest.permission.CAMERA) == 0) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.CAMERA},
                            REQUEST_CAMERA);
                } else {
                    String permissionMessage = "Kindly provide Camera Permission in the app settings on your device";
                    ChatUtils.showSettingsDialog(getActivity(), permissionMessage);
                }
            }
            break;

            case R.id.fab_scroll_to_bottom:
                scrollToLatest();
                break;

            // Crops the image shown in the preview. Its source Uri is the view's tag, set by
            // animateViewSwitch(129). The output name keeps the part of the last path segment
            // before its first dot and adds "_cropped_", the current milliseconds and ".jpg".
            // Example: "IMG_1.jpg" becomes "IMG_1_cropped_1712.jpg" when the clock reads 1712.
            case R.id.crop_image: {

                Uri sourceUri = (Uri) view.getTag();
                String src = sourceUri.getLastPathSegment();
                String[] array = src.split("/");
                String fileName2 = "";
                if (src.contains("/")) {
                    if (array.length > 1) {
                        fileName2 = array[array.length - 1];
                    } else {
                        fileName2 = array[0];
                    }
                } else {
                    fileName2 = src;
                }
                String filePure2 = "";
                if (fileName2.contains(".")) {
                    filePure2 = fileName2.split("\\.")[0];
                } else {
                    filePure2 = fileName2;
                }
                fileName2 = AppUtils.concatQuad(filePure2, "_cropped_", String.valueOf(System.currentTimeMillis()), ".jpg");
                // The cropped file goes into the storage folder that JournalUtils.getStorageDir
                // returns for these arguments.
                Uri destUri = Uri.fromFile(new File(JournalUtils.getStorageDir(getActivity(), 3, "sent"), fileName2));

                new ImageCropper(sourceUri, destUri).start(getActivity(), this);

            }
            break;
            // Sends the attachment staged in the preview overlay: its Bundle is the tag that
            // handleFileResult put on emojiIcon. Mentions in the caption are turned into names,
            // the reply id is added when a reply is open, the overlay is cleared and faded out,
            // and the bundle is sent before the caption field is emptied.
            case R.id.send_button_preview: {
                String replyText = replyInput.getText().toString().trim();
                replyText = ChatUtils.replaceEmailsWithNames(replyText, mentionCache, true);
                bundle = (Bundle) emojiIcon.getTag();
                if (replyMessage != null)
                    bundle.putString("replytoid", replyMessage.getTitle());
                emojiIcon.setImageBitmap(null);
                emojiIcon.setImageResource(0);
                emojiIcon.invalidate();
                animateViewSwitch(130, animationDuration, null);
                if (toolbar != null)
                    toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_background));
                // A non-empty caption replaces the "message" text that handleFileResult stored;
                // otherwise the bundle keeps the caption it was built with.
                if (replyText != null && !replyText.isEmpty()) {
                    bundle.putString("message", replyText);
                    processIncomingBundle(bundle);
                    replyInput.setText("");
                    hideReplyBar();
                } else {
                    processIncomingBundle(bundle);
                    replyInput.setText("");
                    hideReplyBar();
                }
                // Focus returns to the main input after sending.
                if (messageInput != null)
                    messageInput.requestFocus();
            }
            break;

            case R.id.imgv_ic_gallery: {
                if (attachOptions != null) {
                    animateInputBar(false);
                    attachOptions.setTag(null);
                }
                //To display the file manger to select the appropriate file.
                String[] mimeTypes = {"image/*", "video/*"};
                Intent intentGallery;
                intentGallery = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intentGallery.setType("*/*");
                intentGallery.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                intentGallery.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                startActivityForResult(Intent.createChooser(intentGallery, "Select a File to Upload"), PICK_IMAGE);

            }
            break;

            // Contacts can be shared only with the read-contacts permission; otherwise the
            // permission is requested or the settings dialog shown.
            case R.id.imgv_ic_contact: {
                if (ChatUtils.checkPermissionState(getActivity(), android.Manifest.permission.READ_CONTACTS) == 1) {
                    if (attachOptions != null) {
                        animateInputBar(false);
                        attachOptions.setTag(null);
                    }
                    openForwardContacts();
                } else if (ChatUtils.checkPermissionState(getActivity(), android.Manifest.permission.READ_CONTACTS) == 0) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.READ_CONTACTS},
                            REQUEST_READ_CONTACT);
                } else {
                    String permissionMessage = "Kindly provide Read Contact Permission in the app settings on your device";
                    ChatUtils.showSettingsDialog(getActivity(), permissionMessage);
                }
            }
            break;

            // Camera capture: a temporary file is created for the full-size picture; if that fails
            // nothing starts. The file goes to the camera through EXTRA_OUTPUT, and the result is
            // handled as request code 2.
            case R.id.imgv_ic_photo: {
                if (attachOptions != null) {
                    animateInputBar(false);
                    attachOptions.setTag(null);
                }
                Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                try {
                    // The capture file is also passed to the activity via setOutputFile, so the
                    // result handler can find the picture after the camera returns.
                    cameraOutputFile = createImageFile();
                } catch (IOException e) {
                    cameraOutputFile = null;
                }
                if (cameraOutputFile == null) {
                    break;
                }
                camIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(cameraOutputFile));
                ((ChatActivity) getActivity()).setOutputFile(cameraOutputFile);
                startActivityForResult(camIntent, REQ_CAMERA);
            }
            break;

            // Video capture into a new MyCameraVideo/VID_<timestamp>.mp4 file; when no file can be
            // made, nothing starts. The same file is given to ChatActivity so request code 3 can
            // find it.
            case R.id.imgv_ic_video: {
                if (attachOptions != null) {
                    animateInputBar(false);
                    attachOptions.setTag(null);
                }
                Intent videoCapture = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                try {
                    attachmentFile = createVideoFile(2);
                } catch (Exception e) {

                }
                if (attachmentFile == null) {
                    break;
                }
                videoCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(attachmentFile));

                ((ChatActivity) getActivity()).setOutputFile(attachmentFile);
                startActivityForResult(videoCapture, REQ_VIDEO);
            }
            break;

            // Opens the document picker for local audio files only (request 4).
            case R.id.imgv_ic_audio: {
                if (attachOptions != null) {
                    animateInputBar(false);
                    attachOptions.setTag(null);
                }
                //To display the file manger to select the appropriate file.
                Intent intentGallery;
                intentGallery = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intentGallery.setType("audio/*");
                intentGallery.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                startActivityForResult(Intent.createChooser(intentGallery, "Select a File to Upload"), REQ_AUDIO);

            }
            break;

            // Opens the document picker for office documents, text, PDF and zip files (request 5).
            case R.id.imgv_ic_file: {
                if (attachOptions != null) {
                    animateInputBar(false);
                    attachOptions.setTag(null);
                }
                Intent intent;

                String[] mimeTypes = {"application/msword",                 //.doc & .docx
                        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                        "application/vnd.ms-powerpoint",                            //.ppt & .pptx
                        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                        "application/vnd.ms-excel",                                 //.xls & .xlsx
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                        "text/plain",                                               //.txt
                        "application/pdf",                                          //.pdf
                        "application/zip"};                                         //.zip

                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(mimeTypes.length == 1 ? mimeTypes[0] : "*/*");

                if (mimeTypes.length > 0) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                }
                int sdk = Build.VERSION.SDK_INT;
                // FileProvider.getUriForFile throws IllegalArgumentException unless a provider
                // with this authority covering the external cache directory is declared.
                Uri fileUri = FileProvider.getUriForFile(getActivity(), "com.jallenor.android.enterprisechat.provider", getActivity().getExternalCacheDir());
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

                startActivityForResult(Intent.createChooser(intent, "Choose Doc/Pdf/Text"), REQ_DOCUMENT);
            }
            break;

        }
    }

    /**
     * Reads the arguments (a non-null Bundle is required), takes the user's email and display name
     * from app preferences, and registers the two broadcast receivers that feed results back into
     * the list.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        conversationArgs = getArguments();
        userName = RediffApplication.appHelper.getString("email","DefaultUser");
        senderName = RediffApplication.appHelper.getString("display_name","");
        if (conversationArgs.containsKey("cid")) {
            conversationId = conversationArgs.getString("cid");
        }
        conversationName = conversationArgs.getString("convname");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jallenor.android.journalism.ui.ChatFragment.intent.action.PROCESS_MQTT_READ_RESPONSE_SENT");
        intentFilter.addAction("com.jallenor.android.journalism.ui.ChatFragment.intent.action.RESPONSE_READ");
        intentFilter.addAction("com.jallenor.android.journalism.ui.ChatFragment.intent.action.RESPONSE_RECEIVED");
        intentFilter.addAction("com.jallenor.android.journalism.ui.ChatFragment.intent.action.RESPONSE");
        sendMessageReceiver = new SendMessageReceiver();
        // Both receivers are registered as not exported (API 33 and up), so they only get
        // broadcasts from this app. Each registration here is matched by an unregister in onDestroy.
        if (Build.VERSION.SDK_INT >= 33)
            getActivity().registerReceiver(sendMessageReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            getActivity().registerReceiver(sendMessageReceiver, intentFilter);

        connectivityReceiver = new ChatEventReceiver();
        intentFilter.setPriority(9999999);

        // The second receiver takes the chat event broadcasts: new messages, invites, live chat
        // notices and typing events.
        final IntentFilter filter = new IntentFilter("chatBroadcastUpdateUi");
        filter.addAction("chatBroadcast");
        if (Build.VERSION.SDK_INT >= 33)
            getActivity().registerReceiver(connectivityReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            getActivity().registerReceiver(connectivityReceiver, filter);

    }

    /**
     * Builds the message loader for id 1793 only. While pendingText is empty the time argument is
     * recomputed on every start, so restartLoader always uses the current lastActivityTime; other
     * ids get null.
     */
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        if (id == CHAT_LOADER_ID) {
            ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG,"onClick",lastActivityTime+" | "+loadOrder);
            if (pendingText.equals("")) {
                if (!isRefreshing) {
                    loadArgs = new String[]{String.valueOf(conversationId), String.valueOf(lastActivityTime)};
                } else {
                    loadArgs = new String[]{String.valueOf(conversationId), String.valueOf((lastActivityTime + 1L))};
                    isRefreshing = false;
                }
            }
            // All columns are requested, because onLoadFinished reads about twenty of them by
            // name.
            return new CursorLoader(getActivity(), ChatMessageProvider.contentUri, null,
                    loadWhere, loadArgs, loadOrder);
        }
        return null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chat_menu_main, menu);
    }

    /**
     * Inflates the screen and wires the message list, the compose row and the preview overlay.
     * messages and selectedMessages are created here, so nothing may add messages before this
     * runs. The adapter receives the same messages list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.chat_fragment_main_new, container, false);
        bottomBar = (LinearLayout) v.findViewById(R.id.conversation_top_layout);
        progressWheel = (ProgressWheel) v.findViewById(R.id.progressBar);
        messageList = (RecyclerView) v.findViewById(R.id.recycview_messages);
        layoutManager2 = new LinearLayoutManager(getActivity());
        // Stacking from the end keeps a short conversation at the bottom, next to the input.
        layoutManager2.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager2);
        messages = new ArrayList<>();
        // The TreeSet keeps MessageComparator's order, and it treats two messages the comparator
        // rates equal as one entry.
        selectedMessages = new TreeSet<>(new MessageComparator());
        messageAdapter = new MessageAdapter(getActivity(), messages, conversationId,this);
        messageAdapter.listener = new ChatMessageHandler(this);
        messageList.setAdapter(messageAdapter);
        // View.setOnScrollChangeListener exists only from API 23.
        messageList.setOnScrollChangeListener(new ChatScrollListener(this));
        actionModeCallback = new MessageActionCallback();
        RecyclerTouchListener touchListener = new RecyclerTouchListener(getActivity(),
                messageList, new MessageClickListener(this));
        messageList.addOnItemTouchListener(touchListener);
        scrollToBottomButton = (FloatingActionButton) v.findViewById(R.id.fab_scroll_to_bottom);
        scrollToBottomButton.setOnClickListener(this);
        attachOptions = (LinearLayout) v.findViewById(R.id.ll_options);

        attachmentList = (RecyclerView) v.findViewById(R.id.rcv_name_suggestions);
        attachmentList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        attachmentList.setLayoutManager(layoutManager);
        inputContainer = (RelativeLayout) v.findViewById(R.id.text_reply_send_message);
        attachmentContainer = (FrameLayout) v.findViewById(R.id.fl_url_meta_info);
        titleText = (TextView) v.findViewById(R.id.tv_title);
        thumbnailView = (ImageView) v.findViewById(R.id.imgview_thumbnail);
        attachmentImage = (ImageView) v.findViewById(R.id.emoticons_button);
        messageInput = (EmojiEditText) v.findViewById(R.id.message_input);
        messageInput.clearFocus();
        attachButton = (ImageView) v.findViewById(R.id.conv_attach);
        cameraButton = (ImageView) v.findViewById(R.id.imgv_ic_camera);
        invitationButton = (ImageView) v.findViewById(R.id.invitation);

        attachButton3 = (ImageButton) v.findViewById(R.id.send_button);
        // The send button starts in mic mode; onClick reads this tag to decide between recording
        // and sending.
        attachButton3.setTag(R.drawable.ic_mic_white_24dp);
        readOnlyMessageView = (TextView) v.findViewById(R.id.readonlymsg);

        //intialize frames for preview layout
        FrameLayout frameLayout = (FrameLayout) v.findViewById(R.id.emojicons);
        emojiContainer = (RelativeLayout) v.findViewById(R.id.image_preview_top_layout);
        emojiIcon = (ImageView) v.findViewById(R.id.image_preview_chat);
        keyboardIcon = (ImageView) v.findViewById(R.id.emoticons_button_preview);

        captionSuggestionList = (RecyclerView) v.findViewById(R.id.rcv_cap_name_suggestions);
        captionSuggestionList.setHasFixedSize(true);
        // A new manager is needed because a LayoutManager can be attached to only one RecyclerView
        // at a time.
        layoutManager = new LinearLayoutManager(getActivity());
        captionSuggestionList.setLayoutManager(layoutManager);

        replyInput = (EmojiEditText) v.findViewById(R.id.message_input_preview);
        cropImage = (ImageButton) v.findViewById(R.id.crop_image);
        attachButton2 = (ImageButton) v.findViewById(R.id.send_button_preview);

        FrameLayout frameLayoutPreview = (FrameLayout) v.findViewById(R.id.emojicons_preview);

        animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        emojiIcon.setVisibility(View.VISIBLE);

        // Hide the upload options when uploads are disabled
        if(!ChatUtils.isChatUploadEnabled()) {
            attachButton.setVisibility(View.GONE);
            cameraButton.setVisibility(View.GONE);
        }

        messageInput.setOnClickListener(this);
        attachmentImage.setOnClickListener(this);
        replyInput.setOnClickListener(this);
        keyboardIcon.setOnClickListener(this);
        cropImage.setOnClickListener(this);
        attachButton2.setOnClickListener(this);
        attachButton3.setOnClickListener(this);

        invitationButton.setOnClickListener(this);
        attachButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        draftText = "";
        // The watchers keep their own reference to this fragment: ChatSendWatcher watches the main
        // input and ChatMentionWatcher watches the caption field.
        messageInput.addTextChangedListener(new ChatSendWatcher(this));

        replyInput.addTextChangedListener(new ChatMentionWatcher(this));



        // Registers this fragment with the host when the host is a ChatActivity.
        if (getActivity() instanceof ChatActivity) ((ChatActivity) getActivity()).setActiveFragment(this);

        return v;
    }

    /**
     * Unregisters both receivers registered in onCreate, drops the link preview state, caches the
     * draft and empties the mention cache. The cache field is then set to null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(sendMessageReceiver);
        getActivity().unregisterReceiver(connectivityReceiver);
        draftText = "";
        attachmentUploader = null;
        hasPendingImage = false;
        attachmentHelper = null;
        // Stores the input text in the app-wide draft cache under the cid; onViewCreated restores
        // it next time.
        saveDraft();
        mentionCache.clear();
        mentionCache = null;
    }

    /**
     * Turns a cursor of stored rows into Messages. It runs only while chatState is 1; a closed
     * cursor makes the loader start again. Rows go into a TreeSet ordered by MessageComparator and
     * then to updateMessages. After the first delivery one server refresh is started.
     */
    @Override
    public void onLoadFinished(@NonNull Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "tag_extra4", "call to onload finish");
        if (chatState == 1 && cursor != null) {
            if (cursor.isClosed()) {
                loader.startLoading();
                return;
            }
            TreeSet<Message> dataSet;
            Comparator<Message> messageComparator = new MessageComparator();
            dataSet = new TreeSet<>(messageComparator);
            if (cursor.moveToFirst()) {
                do {
                    Message.MessageBuilder messageBuilder;
                    // The cursor is sorted newest first, so its last row is the oldest; its time
                    // becomes the next "time < ?" bound. Example: rows at 900, 850 and 800 leave
                    // lastActivityTime at 800.
                    if (cursor.isLast()) {
                        long lastMessageTime = cursor.getLong(cursor.getColumnIndex("time"));
                        lastActivityTime = lastMessageTime;
                        String timeString = String.valueOf(lastMessageTime);
                        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "Journo", "lastFetchTime: " + timeString);
                    }
                    String sender = cursor.getString(cursor.getColumnIndex("sender"));
                    String sender_name = cursor.getString(cursor.getColumnIndex("senderName"));
                    String msgText = cursor.getString(cursor.getColumnIndex("mtext"));
                    String convId = cursor.getString(cursor.getColumnIndex("convid"));
                    int attachment = cursor.getInt(cursor.getColumnIndex("attachment"));
                    String msgId = cursor.getString(cursor.getColumnIndex("messageid"));
                    String attachmentName = cursor.getString(cursor.getColumnIndex("attachment_name"));
                    String attachmentType = cursor.getString(cursor.getColumnIndex("attachment_type"));
                    String attachmentPath = cursor.getString(cursor.getColumnIndex("attachment_path"));
                    String localAttachmentPath = cursor.getString(cursor.getColumnIndex("local_attachment_path"));
                    String sendStatus = cursor.getString(cursor.getColumnIndex("send_status"));
                    String receivedStatus = cursor.getString(cursor.getColumnIndex("received_status"));
                    String readStatus = cursor.getString(cursor.getColumnIndex("read_status"));
                    int retryCount = cursor.getInt(cursor.getColumnIndex("retry_count"));
                    String visibleState = cursor.getString(cursor.getColumnIndex("visible"));
                    String attachmentDeleted = cursor.getString(cursor.getColumnIndex("attachment_deleted"));
                    String replyMsgId = cursor.getString(cursor.getColumnIndex("replymsgid"));
                    int starred = cursor.getInt(cursor.getColumnIndex("starred"));
                    long time = cursor.getLong(cursor.getColumnIndex("time"));
                    String url = cursor.getString(cursor.getColumnIndex("url"));
                    String urlTitle = cursor.getString(cursor.getColumnIndex("url_title"));
                    String urlImage = cursor.getString(cursor.getColumnIndex("url_image"));
                    int messageType;

                    // MIME type to view type: image 4, video 5, audio 6, a type containing "info"
                    // 8, any other attachment 3, plain text 0. The contains checks run in that
                    // order, so the first match wins.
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

                    // 1 when the stored sender is the signed-in user.
                    int isSelf = sender != null && sender.equals(userName) ? 1 : 0;
                    boolean isSent;
                    boolean isNotApplicable;
                    // send_status "Y" means sent, "NA" means not applicable (the hidden flag), and
                    // anything else is still pending.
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
                    // The name falls back from the stored sender name to the contact name, and
                    // then to the raw sender id.
                    if (sender_name == null) {
                        sender_name = JournalismApplication.getContactName(getActivity(), sender);
                        if (sender_name == null || "".equalsIgnoreCase(sender_name.trim()))
                            sender_name = sender;
                    }
                    // Builder fields as used in this class: title holds the message id, messageId
                    // the text, date the cid, threadId the sender name, displayName the sender id,
                    // status the own-message flag, priority the attachment flag, subject the MIME
                    // type, body the local path, sender the remote path, recipient the attachment
                    // name, read the sent flag, pinned the received status, archived the read
                    // status, count the starred flag, note the replied-to id, and attachmentUrl,
                    // attachmentType and attachmentName the link URL, title and image.
                    messageBuilder = new Message.MessageBuilder(messageType);
                    messageBuilder.threadId = sender_name;
                    messageBuilder.date = convId;
                    messageBuilder.messageId = msgText;
                    messageBuilder.status = isSelf;
                    messageBuilder.priority = attachment;
                    messageBuilder.recipient = attachmentName;
                    messageBuilder.subject = attachmentType;
                    messageBuilder.title = msgId;
                    messageBuilder.sender = attachmentPath;
                    messageBuilder.body = localAttachmentPath;
                    messageBuilder.timestampSeconds = time;
                    messageBuilder.offset = 0;
                    messageBuilder.rank = retryCount;
                    messageBuilder.read = isSent;
                    messageBuilder.hidden = isNotApplicable;
                    messageBuilder.pinned = receivedStatus;
                    messageBuilder.archived = readStatus;
                    messageBuilder.visible = visibleState;
                    messageBuilder.displayName = sender;
                    messageBuilder.count = starred;
                    messageBuilder.note = replyMsgId;
                    messageBuilder.attachmentUrl = url;
                    messageBuilder.attachmentType = urlTitle;
                    messageBuilder.attachmentName = urlImage;

                    dataSet.add(messageBuilder.build());
                } while (cursor.moveToNext());
                updateMessages(dataSet);
            } else {
                // No rows: while an older page was requested and more loading is allowed,
                // updateMessages(null) stops the spinner; otherwise isLoading marks that the first
                // server load must show progress.
                if (canLoadMore && loadState > 0) {
                    updateMessages(null);
                } else {
                    isLoading = true;
                }
            }
            // Closes the gate, so later cursor deliveries are ignored until someone sets chatState
            // to 1 again.
            chatState = 0;
        }

        // Runs once after the first delivery: the loaded count grows by the current list size and
        // ChatLoadTask fetches from the server without an offset.
        if (needsReload == 1) {
            needsReload = 0;
            if (pendingText.equals("")) {
                loadedCount += messages.size();
                startLoadTask(null);
            }
        }
    }

    /**
     * Handles the toolbar menu: call, mute and unmute, group info, home shortcut, clear chat and
     * block.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment conversationFragment;
        FragmentTransaction mFragmentTransaction;
        switch (item.getItemId()) {
            // Starts a video call only when there is network and no call flagged as ongoing. The
            // room id comes from a host string plus the cid, an "appVideoCall:" message carrying
            // it is sent to the conversation, the call state is saved in preferences, and the call
            // screen opens. Any exception is logged.
            case R.id.action_call:
                PrefsHelper prefsHelperCall = PrefsHelper.getInstance(getActivity().getApplicationContext());
                SharedPreferences sharedPreferences = prefsHelperCall.context.getSharedPreferences("jitsiPref", Context.MODE_PRIVATE);
                boolean isCallOngoingg = sharedPreferences.getBoolean("isCallOngoing", false);
                if (JournalUtils.isNetworkConnected(getActivity()) && !isCallOngoingg) {
                    try {
                        String conversationUrl = getString(R.string.host_video_room) + conversationId;
                        String callRoom = CallUtils.toRoomId(conversationUrl);
                        String callUrl = "appVideoCall:" + callRoom;
                        Bundle bundleBuilder = CallUtils.createMessageBundle(conversationId, callUrl);
                        CallUtils.sendMessage(bundleBuilder);
                        PrefsHelper prefsHelper = PrefsHelper.getInstance(getActivity().getApplicationContext());
                        prefsHelper.putBoolean("jitsiPref", "isCallInitiator", true);
                        prefsHelper.putInt("jitsiPref", "inConfJoinedCount", 0);
                        prefsHelper.putString("jitsiPref", "callRoom", callRoom);
                        prefsHelper.putString("jitsiPref", "cid", conversationId);
                        String calleeEmail = "";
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
                        AppUtils.logErrorToSinkVoid(e, AppUtils.newBuilderWith("Exception while calling "), loglvl, "ChatFrag");
                    }
                } else if (isCallOngoingg) {
                    Toast.makeText(getActivity(), "Currently you have a call ongoing.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.network_failure) + ". Kindly connect to a network", Toast.LENGTH_LONG).show();
                }
                break;
            // Unmuting deletes the mute row and redraws the menu.
            case R.id.action_unmute:
                getActivity().getContentResolver().delete(
                        MuteProvider.CONTENT_URI, "convid=?", new String[]{conversationId});
                getActivity().invalidateOptionsMenu();
                muteState = 0;
                break;
            // The mute dialog reports its choice to onActivityResult with request code 143.
            case R.id.action_mute:
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                MuteDialogFragment showMuteDialogFragment = new MuteDialogFragment();
                showMuteDialogFragment.setArguments(conversationArgs);
                showMuteDialogFragment.setTargetFragment(this, 143);
                showMuteDialogFragment.show(fragmentManager, "MuteDialogFragment");
                break;
            // Same steps as openConversationDetails: the admin flag is reread when it is 0, then
            // ConversationFragment replaces this screen on the back stack.
            case R.id.action_group_info:
            case R.id.action_settings:
                conversationFragment = new ConversationFragment();
                conversationArgs.putString("convname", conversationArgs.getString("convname"));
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
                conversationFragment.setArguments(conversationArgs);
                mFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                mFragmentTransaction.replace(R.id.chat_frame, conversationFragment, ConversationFragment.class.getSimpleName())
                        .addToBackStack(ConversationFragment.class.getSimpleName())
                        .commit();
                break;
            // A home screen shortcut whose icon is the profile image when refId is known;
            // otherwise PushNotificationTask uses the default avatar.
            case R.id.action_shortcut:
                if (refId != null) {
                    String customIcon = AppUtils.appendPair(AppUtils.newBuilderWith(getString(R.string.host_profile_images) + "/image.php?uid="), refId, "&type=profile");
                    new PushNotificationTask().execute(new String[]{customIcon});
                } else {
                    new PushNotificationTask().execute(new String[]{""});
                }
                break;
            // After confirmation, clearConversation hides every stored message of this chat.
            case R.id.action_clearChat:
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
                // Blocking is offered only in one-to-one chats; ConversationEditListener handles
                // the answer.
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
        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaving the screen: clears the foreground flag, sets the conversation's unread count to 0,
     * releases the media player created in onStart, caches the draft and clears pendingEmail,
     * which onResume set to this cid.
     */
    @Override
    public void onPause() {
        super.onPause();
        isForeground = false;
        ContentValues values = new ContentValues();
        values.put("unread", 0);
        getActivity().getContentResolver().update(ConversationListProvider.contentUri, values, "cid=?", new String[]{conversationId});
        mediaPlayer.release();
        seekBar = null;
        saveDraft();
        JournalismApplication.pendingEmail = "";
    }

    /**
     * Shows either mute or unmute according to muteState, hides settings in one-to-one chats,
     * computes refId, and shows the call item only when AppConstants.testFlag is set and the chat
     * is one-to-one.
     */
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
        boolean isMute = muteState == 1;
        if (isMute) {
            callItem.setVisible(true);
        } else {
            attachMenuItem.setVisible(true);
        }
        if (conversationId.contains("_1_1_")) {
            attachMenuItem2.setVisible(false);
        }
        // Example: the cid "guru.team.42" gives refId "42", the text after the last dot.
        if (!conversationId.contains("_1_1_") && !conversationId.contains("guru")) {
            refId = null;
        } else if (conversationId.contains("_1_1_")) {
            refId = conversationArgs.getString("refid");
        } else {
            refId = conversationId.substring(conversationId.lastIndexOf(".") + 1);
        }

        if (refId == null || !conversationId.contains("_1_1_")) {
        } else {
            // For a one-to-one chat the contact's phone number is read from ContactsMapProvider.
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

        if (AppConstants.testFlag) {
            CallUtils.isOldDevice();
            if (!conversationId.contains("_1_1_")) {
                infoMenuItem.setVisible(false);
            }
        } else {
            infoMenuItem.setVisible(false);
        }
    }

    /**
     * Codes 13, 14 and 15 are REQUEST_CAMERA, REQUEST_MIC and REQUEST_READ_CONTACT. A granted
     * camera permission opens the camera options and a granted mic permission opens the recorder.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 13:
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

    /**
     * Returning to the screen: marks it foreground, publishes the open cid, redraws the toolbar
     * and cancels notification 5. It then sends any media passed in the arguments and starts a
     * member refresh for group chats.
     */
    @Override
    public void onResume() {
        super.onResume();
        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "chatFragment", "onResume");
        JournalismApplication.pendingEmail = conversationId;
        isForeground = true;
        setupToolbar();
        try {
            NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null)
                nm.cancel(5);
        } catch (Exception e) {
        }
        // Media passed in the arguments: "photoFile" or "videoFile" become the activity's output
        // file, so handleFileResult for codes 2 and 3 finds them, while other codes read
        // "dataUri". The "requestCode" argument chooses the branch.
        pendingMediaUrl = conversationArgs.getString("previewData");
        if (pendingMediaUrl != null) {
            ((ChatActivity) getActivity()).setConversationId(conversationId);
            String filePath;
            filePath = conversationArgs.getString("dataUri");
            String photoFile = conversationArgs.getString("photoFile");
            String videoFile = conversationArgs.getString("videoFile");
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
            if (!conversationId.contains("_1_1_")) {// only for groups: fetch the member count
                // The task fetches the member count and then reloads memberCache from local
                // storage, which emitIsTyping uses for group recipients.
                new MemberCountTask().execute(new String[]{conversationId});
            }
        }
    }

    /**
     * A new player for each start, on the music stream; onPause releases it.
     */
    @Override
    public void onStart() {
        super.onStart();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

	/**
	 * Builds both emoji panels, cancels this chat's notifications and applies the arguments:
	 * conversation type, jump targets, invite dialog, invitation button, mute state, read
	 * receipts, read-only mode and any shared or forwarded content. It ends with the first-run
	 * tooltip and the draft restore.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		com.vanniktech.emoji.EmojiPopup.Builder popupBuilder = com.vanniktech.emoji.EmojiPopup.Builder.fromRootView(view);
		popupBuilder.setOnEmojiBackspaceClickListener(v -> ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "setEmoji", "Clicked on Backspace"));
		popupBuilder.setOnEmojiClickListener((emojiView, emoji) -> ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "setEmoji", "Clicked on emoji"));
		// While the panel is open its toggle shows the keyboard icon, and the smiley returns on
		// dismiss.
		popupBuilder.setOnEmojiPopupShownListener(() -> attachmentImage.setImageResource(R.drawable.ic_keyboard_gray_24dp));
		popupBuilder.setOnSoftKeyboardOpenListener(keyBoardHeight -> ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "setEmoji", "Opened soft keyboard"));
		popupBuilder.setOnEmojiPopupDismissListener(() -> attachmentImage.setImageResource(R.drawable.ic_insert_emoticon_24dp));
		popupBuilder.setOnSoftKeyboardCloseListener(() -> ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "setEmoji", "Closed soft keyboard"));
		popupBuilder.setKeyboardAnimationStyle(R.style.emoji_fade_animation_style);
		popupBuilder.setPageTransformer(new ZoomFadePageTransformer());
		emojiPopup = popupBuilder.build(messageInput);

		com.vanniktech.emoji.EmojiPopup.Builder builder = com.vanniktech.emoji.EmojiPopup.Builder.fromRootView(view);
		builder.setOnEmojiBackspaceClickListener(v -> ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "setEmoji", "Clicked on Backspace"));
		builder.setOnEmojiClickListener((emojiView, emoji) -> ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "setEmoji", "Clicked on emoji"));
		builder.setOnEmojiPopupShownListener(() -> keyboardIcon.setImageResource(R.drawable.ic_keyboard_white_24dp));
		builder.setOnSoftKeyboardOpenListener(keyBoardHeight -> ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "setEmoji", "Opened soft keyboard"));
		builder.setOnEmojiPopupDismissListener(() -> keyboardIcon.setImageResource(R.drawable.emoji_1f600));
		builder.setOnSoftKeyboardCloseListener(() -> ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "setEmoji", "Closed soft keyboard"));
		builder.setKeyboardAnimationStyle(R.style.emoji_fade_animation_style);
		builder.setPageTransformer(new ZoomFadePageTransformer());
		// The second panel serves the caption field of the preview overlay.
		avatarRequests = builder.build(replyInput);

		// Cancel the notifications still shown for this conversation
		try {
			NotificationManager ns = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			PrefsHelper prefsHelper = PrefsHelper.getInstance(getActivity().getApplicationContext());
			// The notification ids of this chat are kept as strings in a preference set under
			// "act_notif_" plus the cid; each one is cancelled and the set removed. A non-numeric
			// id or any other exception is swallowed.
			String noti_strings_prefs_key = "act_notif_" + mArgumentBundle.getString("cid");
			HashSet<String> defaultIds = new HashSet<>();
			Set<String> msgIds = prefsHelper.context.getSharedPreferences("jitsiPref", 0)
					.getStringSet(noti_strings_prefs_key, defaultIds);
			if (ns != null) {
				ns.cancel(5);
				if (!noti_strings_prefs_key.isEmpty()) {
					for (String type : msgIds) {
						ns.cancel(Integer.parseInt(type));
					}
					SharedPreferences.Editor editor = prefsHelper.context.getSharedPreferences("jitsiPref", 0).edit();
					editor.remove(noti_strings_prefs_key);
					editor.commit();
				}
			}
		} catch (Exception e) {
			//ignore
		}

		mArgumentBundle = getArguments();
		getActivity().getIntent();
		if (mArgumentBundle.containsKey("cid")) {
			JournalismApplication.pendingEmail = conversationId;
			loadState = 0;
		}

		// The type comes from CONV_TYPE when given; for group chats with 0, and when the argument
		// is absent, it is read from the stored conversation.
		if (mArgumentBundle.containsKey("CONV_TYPE")) {
			convType = mArgumentBundle.getInt("CONV_TYPE", 0);
			if (!conversationId.contains("_1_1_") && convType == 0) {
				convType = getUnreadCount(conversationId);
			}
		} else {
			convType = getUnreadCount(conversationId);
		}

		if (mArgumentBundle.containsKey("nowmsgid")) {
			nowMessageId = mArgumentBundle.getString("nowmsgid");
		}

		if (mArgumentBundle.containsKey("starredmsgid")) {
			starredMessageId = mArgumentBundle.getString("starredmsgid");
		}

		// A screen opened after forwarding includes messages stamped in the current second,
		// through isRefreshing.
		if (mArgumentBundle.containsKey("chatForward")) {
			isRefreshing = true;
		}

		// Opened from an invite notification (type 6): the invite dialog is shown for its stored
		// row.
		if (mArgumentBundle.containsKey("rowid")) {
			int type = mArgumentBundle.getInt("type", 0);
			if (type == 6) {
				showChatInvite(mArgumentBundle);
			}
		}
		// Only admins may schedule live chats in "guru." and other group conversations, "topic."
		// conversations never get the button, and one-to-one chats always keep it.
		if (conversationId.startsWith("guru.")) {
			int isAdmin = mArgumentBundle.getInt("admin", 0);
			if (isAdmin == 0) {
				invitationButton.setVisibility(View.GONE);
			}
		} else if (conversationId.startsWith("topic.")) {
			invitationButton.setVisibility(View.GONE);

		} else if (!conversationId.contains("_1_1_")) {
			int isAdmin = mArgumentBundle.getInt("admin", 0);
			if (isAdmin == 0) {
				invitationButton.setVisibility(View.GONE);
			}
		}

		// An expired mute row is deleted here, which is how a mute ends.
		Cursor mutecursor = getActivity().getContentResolver().query(MuteProvider.CONTENT_URI,
				new String[]{"convid", "duration", "notification"}, "convid=?", new String[]{conversationId}, null);
		if (mutecursor != null && mutecursor.moveToNext()) {
			long timestamp = mutecursor.getLong(mutecursor.getColumnIndex("duration"));
			Integer value = mutecursor.getInt(mutecursor.getColumnIndex("notification"));
			if (timestamp > System.currentTimeMillis()) {
				muteState = 1;
			} else {
				getActivity().getContentResolver().delete(MuteProvider.CONTENT_URI, "convid=?", new String[]{conversationId});
				muteState = 0;
			}
			mutecursor.close();
		} else if (mutecursor != null) {
			mutecursor.close();
		}

		setupToolbar();

		// Read receipts for unread messages are sent in bulk when online. A new task starts only
		// if none exists or the existing one belongs to this cid.
		if (JournalUtils.isNetworkConnected(getActivity())) {
			if (readReceiptTask == null || conversationId.equalsIgnoreCase(readReceiptTask.conversationId)) {
				readReceiptTask = new SendBulkReadReceiptTask(getActivity().getApplicationContext(), conversationId);
				readReceiptTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
			}

		}

		// A "nowmsgid" argument deletes all stored rows of this conversation.
		if (!nowMessageId.equals("")) {
			getActivity().getContentResolver().delete(ChatMessageProvider.contentUri, "convid=?", new String[]{conversationId});
		}
		attachmentBar = view.findViewById(R.id.rl_input_layout);
		// "write" 1 shows the input row; any other value shows the read-only notice instead.
		int write = mArgumentBundle.getInt("write");
		if (write == 1) {
			messageInput.setVisibility(View.VISIBLE);
			attachmentBar.setVisibility(View.VISIBLE);
			readOnlyMessageView.setVisibility(View.GONE);

		} else {
			messageInput.setVisibility(View.GONE);
			attachmentBar.setVisibility(View.GONE);
			readOnlyMessageView.setVisibility(View.VISIBLE);
		}

		if (mArgumentBundle.containsKey("re_c_action")) {
			// Messages forwarded into this chat are sent once, and "selectedList" is then removed
			// from the arguments so a recreated view does not send them again.
			if (mArgumentBundle.getString("re_c_action").equals("chatForward")) {
				if (mArgumentBundle.containsKey("selectedList")) {
					ArrayList<?> selectedList = mArgumentBundle.getParcelableArrayList("selectedList");
					if (selectedList != null) {
						ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "XMPP", "inside selectedlist chatfragment");
						String sendData = "";
						sendMessage(sendData, mArgumentBundle);
						mArgumentBundle.remove("selectedList");
						getArguments().remove("selectedList");
					}
				}
			} else if (mArgumentBundle.getString("re_c_action").equals(Intent.ACTION_SEND)) {
				// An empty "forward_text" preference means the shared content has not been sent
				// yet. sendMessage sets it to "yes", which keeps a recreated view from sending
				// again.
				if (RediffApplication.appHelper.getString("forward_text", "").equals("")) {
					ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "XMPP", "inside action send");
					// Shared text is sent as a plain message; shared image, video and audio pass
					// the whole argument Bundle, so sendMessage reads the stream Uri from
					// "re_c_stream".
					if (mArgumentBundle.getString("re_c_type").equals("text/plain")) {
						String sendData = mArgumentBundle.getString("re_c_text");
						Bundle searchBundle = null;
						sendMessage(sendData, searchBundle);
					} else if (mArgumentBundle.getString("re_c_type").startsWith("image/")) {
						String sendData = "";
						Bundle searchBundle = mArgumentBundle;
						sendMessage(sendData, searchBundle);
					} else if (mArgumentBundle.getString("re_c_type").startsWith("video/")) {
						String sendData = "";
						Bundle searchBundle = mArgumentBundle;
						sendMessage(sendData, searchBundle);
					} else if (mArgumentBundle.getString("re_c_type").startsWith("audio/")) {
						String sendData = "";
						Bundle searchBundle = mArgumentBundle;
						sendMessage(sendData, searchBundle);
					}
				}
			} else if (mArgumentBundle.getString("re_c_action").equals(Intent.ACTION_SEND_MULTIPLE)) {
				if (RediffApplication.appHelper.getString("forward_text", "").equals("")) {
					ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "XMPP", "inside action send multiple");
					String sendData = "";
					Bundle searchBundle = mArgumentBundle;
					sendMessage(sendData, searchBundle);
				}
			} else if(mArgumentBundle.getString("re_c_action").equals("chatReplyPrivately")) {
				String msgId = mArgumentBundle.getString("chatReplyPrivately");
				Message msg = null;
				if (msgId != null && (!"".equalsIgnoreCase(msgId.trim()))) {
					Cursor cursor = getActivity().getContentResolver().query(ChatMessageProvider.contentUri, null, "messageid=?", new String[]{msgId}, null);
					if (cursor != null) {
						if (cursor.getCount() > 0) {
							while (cursor.moveToNext()) {
								String sender = cursor.getString(cursor.getColumnIndex("sender"));
								String senderDisplayName = cursor.getString(cursor.getColumnIndex("senderName"));
								String msgText = cursor.getString(cursor.getColumnIndex("mtext"));
								String convId = cursor.getString(cursor.getColumnIndex("convid"));
								Integer attachment = cursor.getInt(cursor.getColumnIndex("attachment"));
								String attachmentName = cursor.getString(cursor.getColumnIndex("attachment_name"));
								String attachmentMimeType = cursor.getString(cursor.getColumnIndex("attachment_type"));
								String attachmentPath = cursor.getString(cursor.getColumnIndex("attachment_path"));
								String localAttachmentPath = cursor.getString(cursor.getColumnIndex("local_attachment_path"));
								String deliveryStatus = cursor.getString(cursor.getColumnIndex("send_status"));
								String receivedStatus = cursor.getString(cursor.getColumnIndex("received_status"));
								String readStatus = cursor.getString(cursor.getColumnIndex("read_status"));
								int retryCount = cursor.getInt(cursor.getColumnIndex("retry_count"));
								String visible = cursor.getString(cursor.getColumnIndex("visible"));
								String attachmentDeleted = cursor.getString(cursor.getColumnIndex("attachment_deleted"));
								String replyMsgId = cursor.getString(cursor.getColumnIndex("replymsgid"));
								int starred = cursor.getInt(cursor.getColumnIndex("starred"));
								long time = cursor.getLong(cursor.getColumnIndex("time"));
								String url = cursor.getString(cursor.getColumnIndex("url"));
								String urlTitle = cursor.getString(cursor.getColumnIndex("url_title"));
								String urlImage = cursor.getString(cursor.getColumnIndex("url_image"));

								// Message type from the attachment's MIME type
								int attachmentType = 0;
								if (attachment == 1) {
									if (attachmentMimeType.contains("image")) {
										attachmentType = 4;
									} else if (attachmentMimeType.contains("video")) {
										attachmentType = 5;
									} else if (attachmentMimeType.contains("audio")) {
										attachmentType = 6;
									} else if(attachmentMimeType.contains("info")) {
										attachmentType = 8;
									} else {
										attachmentType = 3;
									}
								}
								if (attachmentType == 5 && msgText.equals("audio3gp")) {
									attachmentType = 6;
								}

								int isSelf = sender != null && sender.equals(userName) ? 1 : 0;
								boolean isSent = false;
								boolean isNotApplicable = false;
								if (deliveryStatus.equals("Y")) {
									isSent = true;
								} else if (deliveryStatus.equals("NA")) {
									isNotApplicable = true;
								}
								Message.MessageBuilder messageBuilder = new Message.MessageBuilder(attachmentType);
								messageBuilder.threadId = senderDisplayName;
								messageBuilder.date = convId;
								messageBuilder.messageId = msgText;
								messageBuilder.status = isSelf;
								messageBuilder.priority = attachment;
								messageBuilder.recipient = attachmentName;
								messageBuilder.subject = attachmentMimeType;
								messageBuilder.title = msgId;
								messageBuilder.sender = attachmentPath;
								messageBuilder.body = localAttachmentPath;
								messageBuilder.timestampSeconds = time;
								messageBuilder.offset = 0;
								messageBuilder.rank = retryCount;
								messageBuilder.read = isSent;
								messageBuilder.hidden = isNotApplicable;
								messageBuilder.pinned = receivedStatus;
								messageBuilder.archived = readStatus;
								messageBuilder.visible = visible;
								messageBuilder.displayName = sender;
								messageBuilder.count = starred;
								messageBuilder.note = replyMsgId;
								messageBuilder.attachmentUrl = url;
								messageBuilder.attachmentType = urlTitle;
								messageBuilder.attachmentName = urlImage;
								msg = messageBuilder.build();
							}
							// The last row read is the one shown; the reply bar and keyboard open
							// only when a row was found.
							if (msg != null) {
								replyMessage = msg;
								inputContainer.setVisibility(View.VISIBLE);
								populateReplyView(inputContainer, msg);
								InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
								if (imm != null) {
									imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
								}
							}
						}
						if (cursor != null) {
							cursor.close();
						}
					}
				}
			}
		}

		Context context2 = getActivity();
		String tooltipKey = "tooltip_chat";
		String defaultValue = "false";
		String s2 = AbstractNavDrawerActivity.getSetting(context2, tooltipKey, defaultValue);
		// The setting reads "false" until the tooltip chain has been closed once.
		boolean tooltipPending = s2.equals(defaultValue);

		// The tooltip chain starts at the emoji button, and only in writable chats.
		if (tooltipPending && mArgumentBundle.getInt("write") == 1) {
			showTooltip(0);
		}

		String cachedText;
		// Restores the draft cached by saveDraft for this cid and puts the cursor at its end.
		if (JournalismApplication.contactCache.get(conversationId) != null) {
			cachedText = JournalismApplication.contactCache.get(conversationId);
		} else {
			cachedText = "";
		}
		if (cachedText != null && cachedText.trim().length() > 0) {
			messageInput.setText(cachedText);
			messageInput.setSelection(cachedText.length());
		}
	}

	/**
	 * Opens MessageDetailActivity for replyMessage, which the info action set just before, and
	 * clears it afterwards.
	 */
	public final void openMessageDetail() {
		Intent messageDetailIntent = new Intent(getActivity(), MessageDetailActivity.class);
		messageDetailIntent.putExtra("CONVID", conversationId);
		messageDetailIntent.putExtra("MSGID", replyMessage.getTitle());
		getActivity().startActivity(messageDetailIntent);
		replyMessage = null;
	}

	/**
	 * The recorder reports the recorded file to onActivityResult with request code 500.
	 */
	public final void showDialog() {
		FragmentManager fragmentManager = getFragmentManager();
		RecordAudioDialog newFragment = new RecordAudioDialog();
		newFragment.setTargetFragment(this, 500);
		newFragment.setCancelable(false);
		newFragment.show(fragmentManager, "dialog");
	}

	/**
	 * Static bridges that give the inner classes and helper listeners access to members of this
	 * fragment.
	 */
	public static Bundle accessArgumentBundle(ChatFragment fragment) {
		return fragment.mArgumentBundle;
	}

	public static void accessMarkMessageSent(ChatFragment fragment, Intent intent) {
		fragment.markMessageSent(intent);
	}

	/**
	 * Shows the profile popup for the conversation's name and "refid". Only when the profile id is
	 * non-empty does an action run: 1 stores the conversation on the anchor's tag, and 4 opens the
	 * full-size picture through the activity with request code 111. The popup then closes.
	 */
	public final void showImageOptions(View anchor) {
		final Conversation conversation = new Conversation();
		conversation.displayName = mArgumentBundle.getString("convname");
		conversation.profileId = mArgumentBundle.getString("refid");

		ProfileDetailFragment.ItemActionListener itemActionListener = new ProfileDetailFragment.ItemActionListener() {
			@Override
			public void onItemAction(ProfileDetailFragment fragment, View anchor, int actionId) {
				if (conversation.profileId != null && !conversation.profileId.isEmpty()) {
					switch (actionId) {
						case 1:
							anchor.setTag(R.id.conv_title, conversation);
							break;
						case 4:
							Intent mImageIntent = new Intent(getActivity(), ProfileImagePreview.class);
							String profilePictureUrl = JournalUtils.buildProfilePictureUrl(conversation.profileId, "original");
							mImageIntent.putExtra("data", profilePictureUrl);
							mImageIntent.putExtra("convTitle", conversation.displayName);
							mImageIntent.putExtra("isProfile", "otherProfileImage");
							if (profilePictureUrl != null && !profilePictureUrl.isEmpty()) {
								getActivity().startActivityForResult(mImageIntent, 111);
							}
							break;
					}
					fragment.dismiss();
				}
			}
		};
		ChatUtils.showProfilePopup(getActivity(), getChildFragmentManager(), conversation, anchor, 0, itemActionListener);
	}

	public static void accessDeleteSelectedMessages(ChatFragment fragment, ActionMode mode) {
		fragment.deleteSelectedMessages(mode);
	}

	public final void openVcfContact(Message message) {
		String vcfFilePath = message.getBody();
		if (vcfFilePath != null) {
			vcfFilePath = vcfFilePath.replace("file://", "");
			Intent vcfIntent = new Intent(getActivity(), PhoneContactDetailActivity.class);
			vcfIntent.putExtra("VCF_FILE_PATH", vcfFilePath);
			vcfIntent.putExtra("IS_SENT", message.status);
			getActivity().startActivity(vcfIntent);
		}
	}

	public static void accessSendTextMessage(ChatFragment fragment, String text, boolean firstFlag, boolean secondFlag,
			boolean thirdFlag) {
		fragment.openContactConversation(text, firstFlag, secondFlag, thirdFlag);
	}

	public static void accessProcessSendResponse(ChatFragment fragment, Intent intent) {
		fragment.processSendResponse(intent);
	}

	/**
	 * Loads older messages. It counts every stored row of the conversation: if more rows are
	 * stored than loadedCount, the page grows by pageLimit and the loader restarts; otherwise the
	 * server is asked for older rows starting at the stored count. Example: 620 stored and 520
	 * counted makes loadedCount 1020 and restarts; 520 and 520 calls ChatLoadTask with offset
	 * "520".
	 */
	public static void loadMoreMessages(ChatFragment fragment, int position) {
		fragment.loadState = position;
		ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "chatFragment",
				new StringBuilder("postoload: ").append(String.valueOf(fragment.loadState)).toString());
		Context activity = fragment.getActivity();
		String conversationId = fragment.conversationId;
		Cursor cursor = activity.getContentResolver()
				.query(ChatMessageProvider.contentUri, null, "convid=?", new String[]{conversationId}, "time DESC ");
		int count;
		if (cursor != null && cursor.moveToNext()) {
			count = cursor.getCount();
			cursor.close();
		} else {
			if (cursor != null) {
				cursor.close();
			}
			count = 0;
		}
		fragment.messageCount = count;
		// More messages stored than loaded so far: enlarge the page; otherwise fetch older ones
		if (fragment.messageCount > fragment.loadedCount) {
			// A starred-message view first returns to the normal time-bounded, page-limited
			// selection.
			if (!fragment.starredMessageId.equals("")) {
				fragment.starredMessageId = "";
				fragment.loadWhere = "convid=? AND visible!=\"N\" AND time < ?";
				fragment.loadArgs = new String[]{String.valueOf(fragment.conversationId), String.valueOf(fragment.lastActivityTime)};
				fragment.loadOrder = new StringBuilder("time DESC LIMIT ").append(fragment.pageLimit).toString();
			}
			// Opens the gate, so onLoadFinished converts the restarted loader's cursor.
			chatState = 1;
			fragment.loadedCount += fragment.pageLimit;
			LoaderManager.getInstance(fragment.getActivity()).restartLoader(1793, null, fragment);
		} else {
			if (!fragment.starredMessageId.equals("")) {
				fragment.starredMessageId = "";
				fragment.loadWhere = "convid=? AND visible!=\"N\" AND time < ?";
				fragment.loadArgs = new String[]{String.valueOf(fragment.conversationId), String.valueOf(fragment.lastActivityTime)};
				fragment.loadOrder = "time DESC";
			}
			fragment.progressWheel.setVisibility(View.VISIBLE);
			fragment.startLoadTask(String.valueOf(fragment.messageCount));
		}
	}

    /**
     * Shows the stored invite as a dialog. Its time column holds milliseconds as text and is shown
     * as "dd/MM/yyyy HH:mm". Accept sets status 1 and schedules the reminder; Decline deletes the
     * row. A missing row shows nothing.
     */
    public void showChatInvite(Bundle extras) {


        String rowId = extras.getString("rowid");

        Cursor cursor = getActivity().getContentResolver().query(ChatInviteProvider.contentUri, new String[]{"status", "senderName", "time", "title"}, "_id=?", new String[]{rowId}, null);

        if (null != cursor) {
            if (cursor.moveToNext()) {
                String time = cursor.getString(cursor.getColumnIndex("time"));
                String senderName = cursor.getString(cursor.getColumnIndex("senderName"));
                String title = cursor.getString(cursor.getColumnIndex("title"));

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

                final long newTimeStamp = calOne.getTimeInMillis();

                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle(title);
                dialog.setMessage("You have been invited for live chat on " + stringTime1 + " by " + senderName);

                dialog.setCancelable(false);
                dialog.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ContentValues statusValues = new ContentValues();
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
                        getActivity().getContentResolver().delete(ChatInviteProvider.contentUri, "_id=?", new String[]{rowId});

                    }
                });
                dialog.show();


            }
            cursor.close();


        }


    }


    /**
     * Sends the typed text: the preview card is hidden, mentions are turned into names, and blank
     * text is ignored. The input is cleared and the now empty draft cached before the text goes to
     * sendMessage(String, Bundle).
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

        messageInput.setText("");

        saveDraft();
        sendMessage(message, null);

    }

    /**
     * Returns the conversation type that Conversation.getConversationType reads for the cid, or 0
     * when the fragment is detached.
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

    /**
     * Schedules the reminder broadcast for an invite at "newTimeStamp" (milliseconds, wall clock,
     * waking the device). The request code is the numeric row id, so a second call for the same
     * invite replaces the first one's extras through FLAG_UPDATE_CURRENT. A non-numeric row id
     * throws NumberFormatException.
     */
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
        intent.putExtra("convname", conversationArgs.getString("convname"));
        intent.putExtra("CONV_TYPE", conversationArgs.getInt("CONV_TYPE"));
        intent.putExtra("write", conversationArgs.getInt("write"));
        int start = Integer.parseInt(rowId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), start, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager;
        alarmManager = (AlarmManager) this.getActivity().getSystemService(Context.ALARM_SERVICE);
        // AlarmManager.set is inexact from API 19 on, so the reminder can arrive somewhat after
        // the stored time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, newTimeStamp, pendingIntent);

    }

    /**
     * Caches the current input text in the app-wide draft map under the cid; onViewCreated
     * restores it.
     */
    public final void saveDraft() {
        if (messageInput != null && !messageInput.equals("")) {
            String cid = conversationId;
            String draft = messageInput.getText().toString();
            JournalismApplication.contactCache.put(cid, draft);
        }
    }

    /**
     * True when a row with this cid and message id is already stored. A failed query, or any other
     * exception, counts as false.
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
            AppUtils.logErrorToSinkVoid(e, AppUtils.newBuilderWith("checkIfMessageExist: "), ChatUtils.LogLevel.ERROR, "ChatFrag");
            return false;
        }
    }

    /**
     * Adds one message to storage and to the screen. A pending reply is attached, the row is
     * stored only if it is new, and it is appended to the list when it belongs to this
     * conversation and its id is not already shown. Own messages scroll the list; others scroll
     * only when the user was at the bottom.
     */
    public final synchronized void addMessage(Bundle timeStampBundle) {

        String message = timeStampBundle.getString("message");
        String cId = timeStampBundle.getString("messageCid");
        String senderName = timeStampBundle.getString("sendername");
        String userName = timeStampBundle.getString("username");
        int priority = timeStampBundle.getInt("attachment");
        String messageId = timeStampBundle.getString("msgId");
        boolean isSent = timeStampBundle.getBoolean("isSent");
        // Seconds; missing means now.
        Long time = timeStampBundle.getLong("chatTime", (System.currentTimeMillis() / 1000));
        // A message sent from this screen is stored visible ("Y", saveMessageToDb), and so it shows.
        String visible = timeStampBundle.getString("visible", "Y");
        String replyToID = timeStampBundle.getString("replytoid");
        String urlStr = timeStampBundle.getString("url", null);
        String urltitle = timeStampBundle.getString("urltitle", null);
        String urlImage = timeStampBundle.getString("urlimage", null);

        String contentType;
        int attachment;


        // A reply opened in the bar is attached when the bundle has none, and written into the
        // bundle so saveMessageToDb stores it. The bar closes at once.
        if (replyToID == null && replyMessage != null) {
            replyToID = replyMessage.getTitle();

            timeStampBundle.putString("replytoid", replyToID);
            hideReplyBar();
        }


        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "addtodb: ", timeStampBundle.toString());

        // A message already stored, for example one received, is only shown and not inserted
        // again.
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
        // Messages for another conversation are stored but not appended; the adapter is just
        // refreshed.
        if (cId.equals(conversationId)) {
            Message.MessageBuilder builder = new Message.MessageBuilder(attachment);
            builder.threadId = senderName;
            builder.messageId = message;
            builder.title = messageId;
            builder.timestampSeconds = time;
            builder.visible = visible;
            builder.note = replyToID;
            builder.date = conversationId;

            boolean isDupliatedMessage = false;
            if (userName.equals(this.userName))
                builder.status = 1;
            else
                builder.status = 0;
            builder.read = isSent;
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
                    if (path != null) {
                        builder.body = path;
                        builder.recipient = path.substring(path.lastIndexOf("/") + 1);
                    } else if (apath != null) {
                        builder.sender = apath;
                        builder.recipient = aname;
                    }

                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
                builder.subject = contentType;
            }

            ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "builder: ", builder.build().toString());
            if (urlStr != null && !"".equalsIgnoreCase(urlStr.trim())) {
                builder.attachmentUrl = urlStr;
                builder.attachmentType = urltitle;
                builder.attachmentName = urlImage;
            }
            Message msg = builder.build();
            // Messages are matched by id, ignoring case, against every message already added, so a
            // repeated broadcast does not show a message twice.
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
            if (userName.equals(this.userName))
                scrollToLatest();
            else if (isResumed()) {
                // Before the insert the last item was at itemCount - 2. If that item was fully
                // visible the list follows the new message; otherwise a toast announces it.
                // Example: 10 items after the insert and item 8 fully visible means a scroll.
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

    /**
     * Inserts the outgoing row and wakes the send service. The row is always stored visible and
     * marked as the user's own; send_status is "Y" or "N" from "isSent", and time comes from
     * "cTime", in seconds, falling back to now.
     */
    public final void saveMessageToDb(Bundle timeStampBundle) {
        String messageId = timeStampBundle.getString("msgId");
        String message = timeStampBundle.getString("message");
        String cId = timeStampBundle.getString("messageCid");
        int attachment = timeStampBundle.getInt("attachment");
        boolean isSent = timeStampBundle.getBoolean("isSent");
        long time = timeStampBundle.getLong("cTime", (System.currentTimeMillis() / 1000));

        String sendStatus = isSent ? "Y" : "N";
        String senderName = timeStampBundle.getString("sendername");
        String userName = timeStampBundle.getString("username");
        String urlStr = null, urltitle = null, urlImage = null;
        // Link fields are stored only when the bundle has a non-blank URL.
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
                // Same path rule as addMessage: a local path supplies the name after the last
                // slash; otherwise the remote path and given name are stored.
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
        // Insert, conversation update and service start run together under the fragment's lock,
        // the same lock addMessage and processIncomingBundle hold.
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

            // Updates the conversation's last-message time and preview from this message.
            ChatMessage.updateConversationTimeStamp(getActivity(), msg, false);


            if (getActivity() != null) {
                // "conv_send_msg" tells ChatMessageSendService to send stored rows that are still
                // pending.
                Intent intent = new Intent(getActivity(), ChatMessageSendService.class);
                intent.setAction("conv_send_msg");
                getActivity().startService(intent);
            }
        }
        if (sharedContent != null) {
            Intent resultIntent = new Intent();
            if (getActivity() != null) {
                getActivity().setResult(Activity.RESULT_OK, resultIntent);
                getActivity().finish();
            }
        }
    }


    /**
     * Opens PreviewScreenActivity for one file with this conversation's name; the caption and the
     * send come back through request 100. A null bundle does nothing.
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
     * Shows one first-run tooltip. Ids 0 to 4 anchor it to the emoji, attach, camera, send and
     * invitation buttons, and the texts come from app preferences with built-in defaults. It
     * closes itself after 5000 ms, is at most half the screen wide, and reports to this fragment.
     * onTooltipClose shows the next one up to id 3, so id 4 is reached only by a direct call.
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
        builder.closePolicy(cache, 5000L);
        // Each setter is preceded by checkNotBuilt, and build() comes last.
        builder.checkNotBuilt();
        builder.text = text;
        builder.checkNotBuilt();
        builder.showArrow = true;
        int maxWidth = metrics.widthPixels / 2;
        builder.checkNotBuilt();
        builder.maxWidth = maxWidth;
        builder.checkNotBuilt();
        builder.callback = this;
        builder.build();
        new TooltipController(activity, builder).show();
    }


    /**
     * Creates an empty temp file for a camera picture in the public Pictures folder, named "JPEG_"
     * plus a yyyyMMdd_HHmmss stamp; File.createTempFile adds random digits and ".jpg". mkdir makes
     * only the last folder level.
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
     * Updates the selection of one row and recomputes the action menu flags. Only rows of type
     * below 7 can be selected, so the unread marker never is. The count is shown as the title, and
     * the mode ends when it reaches 0.
     */
    public void onSelectionChanged(int index, boolean isSelected) {

        if (isSelected) {
            scrollOffset++;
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

        // Recomputes the flags from every selected message: any attachment turns off
        // autoScrollEnabled, and any starred message turns off canReply.
        HashMap<Integer, Message> selectedMessages = messageAdapter.pinnedMessages;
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
        // More than one selection hides copy and reply.
        if (selectedMessages.size() > 1) {
            canEdit = false;
            canShare = false;
        } else if (selectedMessages.size() == 1) {

            canEdit = true;


            // A single own message can be replied to unless convType is 2; someone else's message
            // never can.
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
        // invalidate runs onPrepareActionMode again, which applies the flags just computed.
        actionMode.invalidate();
        actionMode.setTitle(String.valueOf(scrollOffset));

        // With several messages selected the star icon shows as on.
        if (scrollOffset > 1)
            canReply = true;
        // Once the count drops to zero or below, the action mode closes and AppConstants.debugFlag is
        // cleared.
        if (scrollOffset <= 0) {
            actionMode.finish();
            AppConstants.debugFlag = false;

        }
    }

    /**
     * Marks the matching message as received (pinned "Y"). It matches the message id or any id in
     * "oldmsgids", only for rows below type 7, and stops at the first match. selectedMessages is
     * then rebuilt from messages.
     */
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
            if (type < 7 && (message.equals(messageId) || oldMessageIdslist.contains(message))) {
                bundle.setPinned("Y");
                ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "sendmsg",
                        "inside");
                messageAdapter.notifyItemChanged(x);
                break;
            }
        }
        selectedMessages.clear();
        selectedMessages.addAll(messages);
    }

    /**
     * Applies a send result to the message with this id. On "success" it takes the server's new id
     * and drops a later copy that already carries that id, on "failure" it shows the failed state,
     * on "progress" it shows upload progress, and on "sizelimitrchd" it hides the row in storage
     * and removes it. Only the first matching row is changed, and selectedMessages is rebuilt.
     */
    public final void processSendResponse(Intent responseIntent) {
        String messageId = responseIntent.getStringExtra("msgid");
        String status = responseIntent.getStringExtra("status");
        for (int x = 0; x < messages.size(); x++) {
            Message message = messages.get(x);

            int type = message.type;
            String seqId = message.getTitle();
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
                // The copy with the new id can only be after the original, so the search runs
                // backward from the end to just after x.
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
                // Rank is the status shown: 0 normal, 1 failed, 2 in progress with the retry count
                // holding the percentage.
                message.setRank(0);
                message.setRetryCount(0);
                if (newMessageId != null) {
                    message.setRead(true);
                    message.setTitle(newMessageId);
                    message.setVisible("Y");
                } else {
                    // Success without a new id leaves the old id and sets the hidden flag.
                    message.setHidden(true);
                }
                message.setTitle(newMessageId != null ? newMessageId : seqId);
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
            selectedMessages.clear();
            selectedMessages.addAll(messages);
            break;

        }
    }

    /**
     * Starts a server fetch of the messages. Its parameters are the cid, filterText and an
     * optional offset; null means a full refresh without paging.
     */
    public final void startLoadTask(String filter) {
        new ChatLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{conversationId, filterText, filter});
    }

    /**
     * Copies the selected messages that are still visible ("Y"), sorted with
     * app.chat.ui.MessageComparator. A single selection copies plain text; several become lines of
     * "[date time]name: text". The trailing newline is dropped.
     */
    public static void copyMessagesToClipboard(ChatFragment chatFragment) {
        ClipboardManager clipboard = (ClipboardManager) chatFragment.getActivity()
                .getSystemService(Context.CLIPBOARD_SERVICE);

        StringBuilder stringBuilder = new StringBuilder();
        HashMap<Integer, Message> bundlesCopy = chatFragment.messageAdapter.pinnedMessages;
        if (bundlesCopy != null) {
            List<Message> bundleCopyToSort = new ArrayList<>(bundlesCopy.values());
            Collections.sort(bundleCopyToSort, new app.chat.ui.MessageComparator(chatFragment));
            // The count includes hidden selections, so the prefixed format is used whenever more
            // than one message was selected.
            int bundleSize = bundlesCopy.size();
            for (Message bundle : bundleCopyToSort) {
                if (bundle != null && bundle.getVisible() != null && bundle.getVisible().equals("Y")) {
                    String messageText = "";
                    try {
                        messageText = bundle.getMessageId();
                        if (bundleSize > 1) {
                            String name = bundle.getThreadId();
                            long time = bundle.getTimestamp();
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
            if (stringBuilder.length() > 0) {
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            }
            ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "CopyData", "" + stringBuilder.toString());
            ClipData clip = ClipData.newPlainText("Label", stringBuilder);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(chatFragment.getActivity(), "Message Copied", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Shows or hides the given list; a null list is ignored.
     */
    public final void setRecyclerVisible(boolean show, RecyclerView messageList) {
        if (messageList != null) {
            if (show)
                messageList.setVisibility(View.VISIBLE);
            else
                messageList.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the custom title and avatar. Html.fromHtml unescapes entities in the name, so "A &amp;
     * B" shows and is stored as "A & B". One-to-one chats load the contact's 100X100 picture and
     * groups show the group icon.
     */
    public final void setupToolbar(Toolbar toolbar) {
        if (toolbar != null) {
            toolbar.setTitle(null);
            TextView tvTitle = toolbar.findViewById(R.id.toolbar_title);

            try {
                conversationName = String.valueOf(Html.fromHtml(conversationName));
            } catch (Exception e) {

            }
            tvTitle.setText(conversationName);

            CircleImageView imageProfilePicture = toolbar.findViewById(R.id.cimgv_profile_image);
            if (conversationId.contains("_1_1_")) {
                String imgUrl = JournalUtils.buildProfilePictureUrl(conversationArgs.getString("refid"), "100X100");
                ChatUtils.loadImageWithGlide(getActivity().getApplicationContext(), imageProfilePicture, imgUrl, R.drawable.ic_new_person, R.drawable.ic_new_person);
            }else {
                imageProfilePicture.setImageResource(R.drawable.ic_new_group);
            }

        }
    }

    /**
     * Shows the live chat notice from a type 7 broadcast, with its title and start time; the Ok
     * button only logs.
     */
    public final void showLiveChatDialog(Intent chatIntent) {
        Bundle liveChatExtras = chatIntent.getExtras ();

        String liveChatTitle = liveChatExtras.getString ("title");
        chatIntent.getExtras ().getString ("date");
        String liveChatTime = chatIntent.getExtras ().getString ("time");

        AlertDialog.Builder liveChatDialog = new AlertDialog.Builder (getActivity ());
        liveChatDialog.setTitle ("Live Chat - " + liveChatTitle);
        liveChatDialog.setMessage ("Live chat " + liveChatTitle + " will start at " + liveChatTime);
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
        if (attachOptions.isShown() && viewType != null && viewType == id) {
            animateInputBar(false);
            attachOptions.setTag(null);
        } else {
            animateInputBar(false);
            attachOptions.setTag(null);
            attachOptions.removeAllViews();
            View view = null;
            switch (id) {
                case 1:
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
            if (view != null) {
                animateInputBar(true);
            }
        }
    }

    /**
     * Clears the chat by setting visible "N" on all its rows, blanking the conversation's
     * last-message preview, and emptying both lists. A null or empty cid does nothing.
     */
    public final void clearConversation(String conversationId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("visible", "N");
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

    /**
     * Builds and sends outgoing messages. With no bundle it sends the text and any link preview.
     * With a bundle it can send every shared stream, resend each message of a forwarded selection,
     * or send one shared stream. The bundle's "msgcid" redirects all of them to another
     * conversation. The reply bar closes at the end.
     */
    public final void sendMessage(String message, Bundle bundle) {
        Bundle outboundBundle = new Bundle();
        outboundBundle.putString("sendername", senderName);
        outboundBundle.putString("username", userName);
        outboundBundle.putString(
                "message",
                message);
        // The id is a random long plus the current milliseconds, as text; long addition wraps, so
        // it can be negative.
        Long time = new SecureRandom().nextLong();
        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "XMPP", "rand: " + time);
        outboundBundle.putString("msgId", System.currentTimeMillis() + time
                + "");
        outboundBundle.putBoolean("isSent", false);
        outboundBundle.putString("messageCid", conversationId);
        // The link preview is attached only to plain typed text.
        if (bundle == null && hasPendingImage) {
            if (attachmentUploader != null) {
                outboundBundle.putString("url", attachmentUploader.secondaryId);
                outboundBundle.putString("urltitle", attachmentUploader.title);
                outboundBundle.putString("urlimage", attachmentUploader.summary);
            }
        }
        draftText = "";

        // Cancels a lookup still running so its result cannot show a preview after the send.
        if (attachmentHelper != null) {
            attachmentHelper.cancel(true);
            attachmentHelper = null;
            attachmentUploader = null;
        }

        // The open reply applies to every message sent by this call.
        if (replyMessage != null) {
            outboundBundle.putString("replytoid", replyMessage.getTitle());
        }

        if (bundle != null) {
            if (bundle.get("msgcid") != null) {
                outboundBundle.putString("messageCid", bundle
                        .get("msgcid").toString());
            }
            // Multiple shared files: each Uri is resolved to a file path and sent with a fresh id,
            // waiting 100 ms between them.
            if (bundle.getString("re_c_action").equals(
                    Intent.ACTION_SEND_MULTIPLE)) {
                ArrayList<Uri> imagesUris = bundle
                        .getParcelableArrayList("re_c_a_stream");
                outboundBundle.putInt("attachment", 1);

                // "forward_text" set to "yes" records that the shared content was sent;
                // onViewCreated checks it before sending again.
                RediffApplication.appHelper.stringCache.put("forward_text",
                        "yes");

                RediffApplication.appHelper.saveValue("forward_text",
                        "yes");
                if (imagesUris != null) {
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

                // The selection passed in the bundle is used; if it is missing, the one in the
                // original arguments.
                ArrayList<Parcelable> processedBundlesArray = bundle
                        .getParcelableArrayList("selectedList") != null ?
                        bundle.getParcelableArrayList("selectedList") :
                        origBundlesArray;

                // The same outbound bundle is reused for each forwarded message, and the text,
                // attachment fields and id are overwritten each time.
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

                    // The attachment fields are reset to empty first and filled only for
                    // attachment messages.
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

                bundle.remove("re_c_action");
                bundle.remove("selectedList");

                Intent intent = new Intent();

                intent.putExtras(bundle);

                // The caller gets RESULT_OK with the remaining extras.
                getActivity().setResult(Activity.RESULT_OK, intent);

            } else {
                if (conversationArgs.containsKey("re_c_action") && conversationArgs.getString("re_c_action").equals(android.content.Intent.ACTION_SEND)) {
                    RediffApplication.appHelper.stringCache.put("forward_text", "yes");

                    RediffApplication.appHelper.saveValue("forward_text", "yes");
                }
                // Single shared stream: "re_c_stream" is resolved to a file path and MIME type and
                // sent as one attachment.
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
        hideReplyBar();

    }

    /**
     * Returns a new MyCameraVideo/VID_<yyyyMMdd_HHmmss>.mp4 file under the public Pictures folder
     * for id 2, and null for any other id or when the folder cannot be created.
     */
    public static File createVideoFile(int id) {
        File imageFile = null;
        File storageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "MyCameraVideo");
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
     * Shows the invite dialog for the row id in a type 6 broadcast.
     */
    public final void onRowIdReceived(Intent intent) {
        Bundle extras = intent.getExtras();
        String row = extras.getString("rowid");
        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "rowid", row);
        Bundle bundle = new Bundle();
        bundle.putString("rowid", row);
        showChatInvite(bundle);
    }

    /**
     * Closing the reply bar also forgets the message, so the next send carries no reply id.
     */
    public final void hideReplyBar() {
        inputContainer.setVisibility(View.GONE);
        replyMessage = null;
    }

    /**
     * Marks the matching message as read (archived "Y"), matching the id or any old id for rows
     * below type 7 and stopping at the first hit. selectedMessages is then rebuilt from messages.
     */
    public final void processReadStatus(Intent intentValues) {
        String messageId = intentValues.getStringExtra("msgid");
        String[] oldMessageIds = intentValues.getStringArrayExtra("oldmsgids");
        List<String> oldMessageIdslist = oldMessageIds != null ? Arrays
                .asList(oldMessageIds) : new ArrayList<>();
        for (int x = 0; x < messages.size(); x++) {
            Message bundle = messages.get(x);
            int type = bundle.type;
            String message = bundle.getTitle();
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


    /**
     * Switches between the compose row and the image preview overlay. 129 and 300 fade the overlay
     * in and the compose row out; 129 also stores the image Uri on the crop button, while 300
     * hides that button. 130 does the reverse. Nothing happens once the fragment is detached.
     */
    public final void animateViewSwitch(int key, long animationDuration, Uri file) {
        if (getActivity() != null) {
            switch (key) {
                case 129:
                case 300:


                    emojiContainer.setAlpha(0);
                    emojiContainer.setVisibility(View.VISIBLE);
                    emojiContainer.animate().alpha(1f).setDuration(animationDuration)
                            .setListener(null);


                    bottomBar.animate().alpha(0f)
                            .setDuration(animationDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    bottomBar.setVisibility(View.GONE);
                                }
                            });

                    if (key != 129) {
                        cropImage.setVisibility(View.GONE);
                    } else {
                        cropImage.setTag(file);
                    }
                    break;
                case 130:

                    bottomBar.setAlpha(0);
                    bottomBar.setVisibility(View.VISIBLE);
                    bottomBar.animate().alpha(1f).setDuration(animationDuration)
                            .setListener(null);


                    emojiContainer.animate().alpha(0f)
                            .setDuration(animationDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    emojiContainer.setVisibility(View.GONE);
                                }
                            });
                    break;
            }
        }
    }

    /**
     * Slides the attach panel in from below (translationY from its height to 0 over 500 ms) or
     * sets it to GONE as it slides down.
     */
    public final void animateInputBar(boolean doReveal) {

        if (doReveal) {
            attachOptions.setVisibility(View.VISIBLE);

            ObjectAnimator animation = ObjectAnimator.ofFloat(attachOptions
                    , "translationY"
                    , attachOptions.getHeight(), 0.f);

            animation.setDuration(500);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.start();
        } else {

            ObjectAnimator animation = ObjectAnimator.ofFloat(attachOptions, "translationY", 0.f
                    , attachOptions.getHeight());
            animation.setDuration(500);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.start();
            attachOptions.setVisibility(View.GONE);
        }

    }



    /**
     * Sends the selected file as an attachment
     */
    public void handleFileResult(int requestCode, Intent data, String scannedResultPath)
            throws IOException {
        Uri uri;

        if (requestCode == 2) {
            File file = ((ChatActivity) getActivity()).getOutputFile();
            uri = ChatUtils.correctImageOrientation(getActivity(), file);

        } else if (requestCode == 3) {
            attachmentFile = ((ChatActivity) getActivity()).getOutputFile();

            uri = ChatUtils.correctImageOrientation(getActivity(), attachmentFile);
        } else if (requestCode == 5) {
            uri = data.getData();
        } else if (null != scannedResultPath) {
            uri = Uri.parse(scannedResultPath);
        } else {
            uri = data.getData();
        }
        String imagePath = ChatUtils.resolveFilePath(getActivity(), uri);
        String mimeType = ChatUtils.getMimeType(getActivity(), Uri.fromFile(new File(imagePath)));
        if (mimeType != null && !mimeType.contains("video")) {
            getActivity();
            // non-video files are limited to 25 MB
            if (!ChatUtils.isFileWithinSize(imagePath, 26214400L)) {
                // 26214400 bytes is 25 × 1024 × 1024.
                ChatUtils.showDialog(getActivity()
                        , getString(R.string.msg_file_size_restriction)
                        , false
                        , "Ok"
                        , null
                        , null
                        ,null);
                return;
            }
        }

        if (requestCode == 5) {

            File fileG1 = new File(data.getData().toString());

            System.out.println("new Path solution: " + fileG1.getAbsolutePath());
        }


        // The type is read again from the original Uri, which may be a content Uri rather than a
        // file.
        mimeType = ChatUtils.getMimeType(getActivity(), uri);
        System.out.println("image path retrived 0" + imagePath);
        if (mimeType != null && imagePath != null) {

            if (mimeType.contains("audio")) {
            } else if (mimeType.contains("video")) {

            } else if (mimeType.contains("image")) {

                animateViewSwitch(129, animationDuration, uri);
            }
            ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "tag_extra:"
                    , "selectImageFile: " + String.valueOf(uri));
            ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "tag_extra:"
                    , "imagepath: " + imagePath);
            ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "tag_extra: ", "mimeType: " + mimeType);


            // The caption typed in the overlay at this moment becomes the message text.
            String body = replyInput.getText().toString().trim();
            final SecureRandom random = new SecureRandom();
            long msid = System.currentTimeMillis();
            String msgId = String.valueOf(random.nextLong() + msid);


            Bundle mData = new Bundle();


            mData.putString("msgId", msgId);
            mData.putString("message", body);

            mData.putString("attachType", mimeType);
            mData.putInt("attachment"
                    , 1);
            System.out.println("path constructed:file://" + imagePath);
            mData.putString("localAttachPath", "file://" + imagePath);

            mData.putString("sendername", senderName);
            mData.putString("username", userName);
            mData.putBoolean("isSent", false);
            if (requestCode == 5) {
                mData.putString("attachName"
                        , "test");
            }
            // The target conversation is the one stored in ChatActivity when the picker was
            // opened.
            mData.putString("messageCid", ((ChatActivity) getActivity()).getConversationId());


            Bitmap bitmap = null;


            // The video thumbnail is cached next to the file: "/x/v.mp4" uses
            // "/x/v.mp4.thumbnail". It is created and saved as JPEG quality 85 when missing.
            if (mimeType.contains("video")) {
                File file = new File(imagePath + ".thumbnail");
                if (file.exists()) {
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                } else {
                    bitmap = ThumbnailUtils.createVideoThumbnail(imagePath, MediaStore.Images.Thumbnails.MINI_KIND);
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                        out.flush();
                        out.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) { // the video thumbnail may be null
                        e.printStackTrace();
                    }

                }
            } else if (mimeType.contains("audio")) {

            } else if (mimeType.contains("image")) {

                int scale = 1;
                File file = new File(imagePath);
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    FileInputStream fis = new FileInputStream(file);
                    BitmapFactory.decodeStream(fis, null, options);
                    // Halves the image while both halves are still at least 600 px. Example:
                    // 4000×3000 gives scale 2 (2000×1500), then 4 (1000×750), and stops because
                    // 500 is under 600, so the image is decoded at 1000×750.
                    while ((options.outWidth / scale / 2) >= 600 && (options.outHeight / scale / 2) >= 600) {
                        scale *= 2;
                    }

                    BitmapFactory.Options options2 = new BitmapFactory.Options();
                    options2.inSampleSize = scale;
                    fis = new FileInputStream(file);
                    bitmap = BitmapFactory.decodeStream(fis, null, options2);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (bitmap != null) {
                    Matrix matrix = new Matrix();
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }

            }
            if (mimeType.contains("audio")) {
                openPreview(mData);
            } else if (requestCode == 5) {
                openPreview(mData);
            } else if (mimeType.contains("audio") || mimeType.contains("image")
                    || mimeType.contains("video")) {
                if (mimeType.contains("video")) {
                    openPreview(mData);
                } else {
                    if (toolbar != null) {
                        toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_background));
                        toolbar.setTitle("");
                    }
                    // Images wait in the overlay; the preview's send button later sends the Bundle
                    // kept in the tag.
                    emojiIcon.setImageBitmap(bitmap);
                    emojiIcon.setTag(mData);
                }
            } else {
                processIncomingBundle(mData);
            }
        } else {
            Toast.makeText(getActivity().getApplicationContext()
                    , "Selected file type is not supported", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Opens the chat screen of the conversation with the given cid
     */
    public void openConversation(String pmsgId, boolean isChatForward, boolean isReplyPrivate) {

        Intent intentn = new Intent(getActivity(), ChatActivity.class);
        Bundle mBundle = new Bundle();

        String conv_query_selection = "cid=?";

        Cursor cursor = getActivity().getContentResolver().query(ConversationListProvider.contentUri
                , null, conv_query_selection, new String[]{pmsgId}, null);
        Conversation conversation = null;
        if (cursor != null && cursor.moveToNext()) {
            conversation = new Conversation(cursor);
            cursor.close();
        }


        if (conversation != null) {
            mBundle.putString("cid", conversation.cid);
            mBundle.putString("convname", conversation.name);
            mBundle.putInt("admin", conversation.adminLevel);
            mBundle.putInt("write", conversation.writeLevel);
            if (null != conversation.refId && !conversation.refId.isEmpty()) {
                mBundle.putString("refid", conversation.refId);
            }
            if (isChatForward) {
                mBundle.putInt("chatForward", 1);
            }
            if (isReplyPrivate) {
                mBundle.putString("re_c_action", "chatReplyPrivately");
                mBundle.putString("chatReplyPrivately", lastMessageId);
            }
            mBundle.putInt("CONV_TYPE", conversation.type);
            intentn.putExtras(mBundle);
            getActivity().startActivity(intentn);
            getActivity().finish();
        }

    }


    /**
     * When user selects a contact to open a one to one chat with
     *
     * @param chatId : selected contact
     * @param isChatForward Identifier to verify if the chat message needs to be shared or not
     * @param isReplyPrivate Identifier to verify if the current message reply is sent privately
     * @param isAlreadyExist : when set, the lookup of an existing conversation is skipped
     */
    public final void openContactConversation(String chatId, boolean isChatForward
            , boolean isReplyPrivate, boolean isAlreadyExist) {
        Contact profileDetails = null;


        String contact_query_selection = "prcId=?";
        Cursor cursor = getActivity().getContentResolver()
                .query(AddressBookProvider.contentUri, null, contact_query_selection, new String[]{chatId}, null);
        if (cursor != null && cursor.getCount() != 0) {

            cursor.moveToNext();
            profileDetails = new Contact(cursor, JournalUtils.getColumnIndexMap(cursor));


            Contact finalProfileDetails = profileDetails;
            if (!isAlreadyExist) {

                String where = "refid=?";
                Cursor con_cursor = getActivity().getContentResolver().query(ConversationListProvider.contentUri, null, where
                        , new String[]{finalProfileDetails.email}, null);

                if (con_cursor != null) {
                    if (con_cursor.getCount() > 0) {

                        //conv found

                        while (con_cursor.moveToNext()) {
                            int con_id = con_cursor.getInt(con_cursor.getColumnIndex("_id"));
                            String con_name = con_cursor
                                    .getString(con_cursor.getColumnIndex("name"));
                            String con_cid = con_cursor.getString(con_cursor.getColumnIndex("cid"));
                            int con_unread = con_cursor
                                    .getInt(con_cursor.getColumnIndex("unread"));
                            int con_read = con_cursor.getInt(con_cursor.getColumnIndex("read"));
                            int con_write = con_cursor.getInt(con_cursor.getColumnIndex("write"));
                            int con_admin = con_cursor.getInt(con_cursor.getColumnIndex("admin"));
                            int con_archive = con_cursor.getInt(con_cursor.getColumnIndex("archive"));
                            int con_visible = con_cursor
                                    .getInt(con_cursor.getColumnIndex("visible"));
                            long con_lmi = con_cursor
                                    .getLong(con_cursor.getColumnIndex("crtime"));

                            String con_lsm = null;
                            try {
                                con_lsm = con_cursor
                                        .getString(con_cursor.getColumnIndex("lstmessage"));
                            } catch (Exception e) {
                            }
                            String con_lmi_s = null;
                            try {
                                con_lmi_s = con_cursor
                                        .getString(con_cursor.getColumnIndex("last_message_id"));
                            } catch (Exception e) {
                            }
                            long con_lmt = -1;
                            try {
                                con_lmt = con_cursor
                                        .getLong(con_cursor.getColumnIndex("lstmessagetime"));
                            } catch (Exception ex) {
                            }
                            int con_hm = -1;
                            try {
                                con_hm = con_cursor.getInt(con_cursor.getColumnIndex("hasmore"));
                            } catch (Exception ex) {
                            }

                            String con_refid = null;
                            try {
                                con_refid = con_cursor
                                        .getString(con_cursor.getColumnIndex("refid"));
                            } catch (Exception ex) {
                            }
                            int con_type = -1;
                            try {
                                con_type = con_cursor.getInt(con_cursor.getColumnIndex("type"));
                            } catch (Exception ex) {
                            }
                            int con_substatus = -1;
                            try {
                                con_substatus = con_cursor
                                        .getInt(con_cursor.getColumnIndex("sub_status"));
                            } catch (Exception ex) {
                            }

                            String con_dispname = null;
                            String con_profileid = null;
                            String con_mobile = null;
                            try {
                                con_dispname = con_cursor
                                        .getString(con_cursor.getColumnIndex("dispname"));
                                con_profileid = con_cursor
                                        .getString(con_cursor.getColumnIndex("profileid"));
                                con_mobile = con_cursor
                                        .getString(con_cursor.getColumnIndex("mobile"));
                            } catch (Exception ex) {
                            }

                            Bundle summ = new Bundle();
                            // extraArguments is set only after a forward result, so only forwards
                            // are resent here.
                            if (null != extraArguments) {
                                summ.putAll(extraArguments);
                                summ.putString("msgcid", con_cid);
                                sendMessage("", summ);
                            }


                            openConversation(con_cid, isChatForward, isReplyPrivate);

                        }
                    }
                    else
                    {

                        new AddConversationTask(isChatForward, isReplyPrivate).
                        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                                , new Contact[]{finalProfileDetails});
                    }
                    con_cursor.close();
                }
                else
                {

                    new AddConversationTask(isChatForward, isReplyPrivate).
                    executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                            , new Contact[]{finalProfileDetails});
                }
            } else {
                new AddConversationTask(isChatForward, isReplyPrivate)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                        , new Contact[]{finalProfileDetails});
            }
            cursor.close();
        }

    }


    /**
     * Fills the reply bar from a message: "You" for the user's own messages, the text or an
     * attachment label, a type icon, a thumbnail, and a close button. Focus then moves to the main
     * input.
     */
    public final void populateReplyView(final RelativeLayout msgParentView, final Message mmessage) {
        TextView username = (TextView) msgParentView.findViewById(R.id.msg_reply_username);
        if (null != mmessage.getDisplayName()
                && mmessage.getDisplayName().equalsIgnoreCase(RediffApplication
                .appHelper.getString("email", "DefaultUser"))) {
            username.setText("You");
        } else {
            username.setText(mmessage.getThreadId());
        }

        EmojiTextView messageContent = (EmojiTextView) msgParentView.findViewById(R.id.msg_reply_message);
        if (mmessage.getPriority() == 0) {
            String mmessage2 = mmessage.getMessageId();

            // Text that JournalUtils.isBase64 accepts is passed through JournalUtils.decryptAes;
            // on failure the original text is kept.
            if (!mmessage2.isEmpty() && JournalUtils.isBase64(mmessage2)) try {
                mmessage2 = new String(JournalUtils.decryptAes("".getBytes(),
                        JournalUtils.decodeBase64(mmessage2)));

            } catch (Exception ef) {
                ef.printStackTrace();
            }

            // Text with an @-prefixed email address gets its addresses turned into links.
            if (!mmessage2.isEmpty() && ChatUtils.matchesRegex("@[a-zA-Z0-9-_.]+@[a-zA-Z0-9-_]+[.][a-zA-z0-9.]+", mmessage2)) {
                mmessage2 = ChatUtils.linkifyEmails(getActivity(), mmessage2);
            }

            messageContent.setEmojiSizeRes(R.dimen.emoji_size_default, false);

            // Text with an anchor tag is rendered as HTML; anything else is shown as is.
            if (mmessage2.contains("<a")) {
                messageContent.setText(Html.fromHtml(mmessage2));
                Html.fromHtml(mmessage2);
            } else {
                messageContent.setText(mmessage2);
            }
            // A link message shows its URL instead of its text.
            if (mmessage.getAttachmentUrl() != null && !""
                    .equalsIgnoreCase(mmessage.getAttachmentUrl().trim())) {
                try {
                    messageContent.setText(mmessage.getAttachmentUrl().trim());
                } catch (Exception e) {
                    ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "ChatFrag"
                            , "populateView: " + e.getMessage());
                }
            }

        } else {
            String mimeType = mmessage.getSubject();
            String fileName = mmessage.getRecipient();
            if (mimeType.contains("image")) {
                messageContent.setText("Photo");
            } else if (mimeType.contains("video")) {
                messageContent.setText("Video");
                if ("audio3gp".equalsIgnoreCase(mmessage.getMessageId()))
                    messageContent.setText("Audio");
            } else if (mimeType.contains("audio")) {
                messageContent.setText("Audio");
            } else if (mimeType.contains("text/x-vcard")) {

                if (null != fileName) {
                    if (-1 != fileName.lastIndexOf("."))
                        messageContent.setText(fileName.substring(0, fileName.lastIndexOf(".")));
                    else
                        messageContent.setText(fileName.trim());
                } else {
                    String remark = mmessage.getBody();
                    if (null != remark) {
                        if (-1 != remark.lastIndexOf("."))
                            messageContent.setText(remark.substring(remark.lastIndexOf("/") + 1, remark.lastIndexOf(".")).trim());
                        else
                            messageContent.setText(remark.substring(remark.lastIndexOf("/") + 1).trim());
                    }
                }

            } else {
                if (null != fileName) {
                    messageContent.setText(fileName.trim());
                } else {
                    String remark = mmessage.getBody();
                    if (null != remark) {
                        messageContent.setText(remark.substring(remark.lastIndexOf("/") + 1).trim());
                    }
                }
            }

        }

        ImageView typeIcon = (ImageView) msgParentView.findViewById(R.id.msg_reply_icon);

        // Attachments get an icon for their type; the "audio3gp" marker shows a mic even when the
        // type says video.
        if (mmessage.getPriority() == 1) {
            typeIcon.setVisibility(View.VISIBLE);

            String mimeType = mmessage.getSubject();
            String fileName = mmessage.getMessageId();
            if (mimeType.contains("image")) {
                typeIcon.setImageResource(R.drawable.ic_photo_camera_black_18dp);
            } else if (mimeType.contains("video")) {
                typeIcon.setImageResource(R.drawable.ic_videocam_black_18dp);
                if ("audio3gp".equalsIgnoreCase(fileName))
                    typeIcon.setImageResource(R.drawable.ic_mic_black_18dp);
            } else if (mimeType.contains("audio")) {
                typeIcon.setImageResource(R.drawable.ic_mic_black_18dp);
            } else if (mimeType.contains("text/x-vcard")) {
                typeIcon.setImageResource(R.drawable.ic_person_circle_black_24dp);
            } else {
                typeIcon.setImageResource(R.drawable.ic_file_black_18dp);
            }
        } else {
            typeIcon.setVisibility(View.GONE);
        }

        ImageView msgImage = (ImageView) msgParentView.findViewById(R.id.msg_reply_thumbnail);
        if (mmessage.getPriority() == 1) {
            // Thumbnails are shown for images and real videos: images load from the local path,
            // and videos use the cached ".thumbnail" file or a new frame. Without a local path a
            // placeholder is shown.
            if (mmessage.getSubject().contains("image") || (mmessage.getSubject().contains("video") && !"audio3gp".equalsIgnoreCase(mmessage.getMessageId()))) {
                msgImage.setVisibility(View.VISIBLE);
                if (mmessage.getBody() != null && !mmessage.getBody().equals("")) {
                    if (mmessage.getSubject().contains("image")) {
                        appState.displayImage(mmessage.getBody(), msgImage);

                    } else {
                        String filename = mmessage.getBody().replace("file://", "");


                        Bitmap thumbnail;
                        File t_file = new File(filename + ".thumbnail");
                        if (t_file.exists()) {
                            thumbnail = BitmapFactory.decodeFile(t_file.getAbsolutePath());
                        } else {
                            thumbnail = ThumbnailUtils.createVideoThumbnail(filename, MediaStore.Images.Thumbnails.MINI_KIND);
                        }
                        msgImage.setImageBitmap(thumbnail);

                    }
                } else {
                    msgImage.setImageResource(R.drawable.ree);
                }
            } else {
                msgImage.setVisibility(View.GONE);
            }
        } else {
            // A text message with a link preview shows the preview image.
            if (mmessage.getAttachmentUrl() != null && !""
                    .equalsIgnoreCase(mmessage.getAttachmentUrl().trim())) {
                msgImage.setVisibility(View.VISIBLE);
                ChatUtils.loadProfileImage(getActivity(), msgImage, mmessage.getAttachmentName());
            } else {
                msgImage.setImageResource(R.drawable.ree);
                msgImage.setVisibility(View.GONE);
            }
        }
        ImageView close = (ImageView) msgParentView.findViewById(R.id.msg_reply_close);

        close.setVisibility(View.VISIBLE);
        // The close button calls refreshMessages, which hides the bar and forgets the reply.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatFragment.refreshMessages(ChatFragment.this);
            }
        });
        if (null != messageInput) {
            messageInput.requestFocus();
        }

    }

    /**
     * Merges a set of loaded messages into the list. With loadState nonzero, older messages are
     * put in front of the current first one. Otherwise the list is rebuilt from selectedMessages,
     * keeping the unread marker if it was already placed, and then scrolled to the jump target or
     * to the first unread. Null only stops the spinner.
     */
    public final void updateMessages(TreeSet<Message> updatedMessages) {
        int mes = 0;

        ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "New Msg", selectedMessages.size() + ":" + messages.size());
        if (updatedMessages != null) {
            if (loadState != 0) {
                String firstTitle;
                firstTitle = messages.get(0).getTitle();
                selectedMessages.addAll(updatedMessages);

                // The set is walked in comparator order, inserting at the front until the current
                // first message is reached. Example: set order a, b, c, d with d shown first
                // inserts a, b, c at positions 0, 1, 2, so mes is 3.
                for (Message message : selectedMessages) {
                    if (firstTitle != null)
                        if (firstTitle.equalsIgnoreCase(message.getTitle())) break;
                    messages.add(mes, message);
                    mes++;
                }
                messageAdapter.messages = messages;
                messageAdapter.notifyItemRangeInserted(0, mes);

                messageAdapter.notifyItemRangeChanged(mes, messages.size()-1);

                canLoadMore = false;
                progressWheel.setVisibility(View.GONE);
            } else {
                // The adapter's isLoading is true once the marker exists; the reload then keeps
                // the marker's old index.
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
                    if(dateLinePosition > -1 && dateLinePosition < messages.size()){
                        messages.add(dateLinePosition,dt);
                    }

                } else {
                    // Without a marker the list is replaced by exactly the loaded set.
                    selectedMessages.clear();
                    selectedMessages.addAll(updatedMessages);

                    messages.clear();
                    messages.addAll(selectedMessages);
                }
                messageAdapter.messages = messages;
                messageAdapter.notifyDataSetChanged();
                int newPosition;
                if(!pendingText.equals("")){
                    ((ChatMessageHandler)messageAdapter.listener).scrollToMessage(pendingText);
                    canLoadMore = false;
                    pendingText="";
                    needsReload = 0;
                }else if(unreadCount>0){

                    int currentSize = messageAdapter.getItemCount();

                    if(unreadCount >= currentSize)
                        newPosition = 1;
                    else
                        newPosition = currentSize - unreadCount - 1;
                    if(!messageAdapter.isLoading){
                        // Insert a marker row in front of the unread messages
                        Message message1 = new Message();
                        message1.type = 7;

                        if(newPosition != 1){
                            messages.add(newPosition+1,message1);
                            messageAdapter.notifyItemInserted(newPosition+1);
                        } else{
                            messages.add(0,message1);
                            messageAdapter.notifyItemInserted(0);
                        }
                        messageAdapter.isLoading = true;
                    }
                    // Scrolls so the row at newPosition is at the top.
                    layoutManager2.scrollToPositionWithOffset(newPosition,0);
                }

                canLoadMore = false;
                progressWheel.setVisibility(View.GONE);
            }
        } else {
            if (canLoadMore) {
                canLoadMore = false;
                if (progressWheel != null && progressWheel.isShown()) progressWheel.setVisibility(View.GONE);
            }
        }


    }


    /**
     * Asks for confirmation, then hides each visible selected message in storage, removes it from
     * the list and rebuilds selectedMessages. If the message was its conversation's last one, the
     * conversation's preview, time and last id are taken from the last message still visible. The
     * selection is then cleared and the mode finished.
     */
    public final void deleteSelectedMessages(final ActionMode mode) {
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (Message message : messageAdapter.pinnedMessages.values()) {
                    if (message != null) {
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
                                        selectedMessages.addAll(messages);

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
                messageAdapter.clearSelection();
                mode.finish();
            }
        };

        ChatUtils.showDialog(getActivity(), getString(R.string.msg_del_confirmation_txt),
                false, "Yes", yesListener, "No", null);
    }




    /**
     * Reply privately to the sender of a group message. refId is the sender's id, which
     * displayName holds. If a conversation with that refid exists, the last one found is opened
     * with the reply. Otherwise a prompt offers to start one, which finds the contact's prcId by
     * email and creates the chat through openContactConversation with every flag set.
     */
    public final void populateInfoFor1to1(Message message) {
        final String refId = message.getDisplayName();
        lastMessageId = message.getTitle();
        try{
            Cursor cursor = getActivity().getContentResolver().query(ConversationListProvider.contentUri,
                    null, "refid=?", new String[]{refId}, null);
            String tmpId = null;
            if (cursor != null) {
                if (cursor.getCount() > 0) {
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
                            ChatFragment.accessSendTextMessage(ChatFragment.this, tmpPrcId,  true, true, true);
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
            AppUtils.logErrorToSinkVoid(e, AppUtils.newBuilderWith("populateMessageInfoListFor1to1: "), ChatUtils.LogLevel.ERROR, "ChatFrag");
        }
    }

    /**
     * Routes the result broadcasts of this screen: RESPONSE goes to processSendResponse,
     * RESPONSE_RECEIVED to markMessageSent and RESPONSE_READ to processReadStatus.
     * PROCESS_MQTT_READ_RESPONSE_SENT is registered in onCreate but has no case here, so it is
     * ignored.
     */
    public class SendMessageReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent !=null && intent.getAction() != null){
                switch (intent.getAction()){
                    case "com.jallenor.android.journalism.ui.ChatFragment.intent.action.RESPONSE":{
                        ChatFragment.accessProcessSendResponse(ChatFragment.this, intent);
                        break;
                    }
                    case "com.jallenor.android.journalism.ui.ChatFragment.intent.action.RESPONSE_RECEIVED":{
                        ChatFragment.accessMarkMessageSent(ChatFragment.this, intent);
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
    public void onTooltipShown(TooltipBase item) {

    }

    /**
     * Closing tooltip n shows n + 1 while n is below 3, and records "tooltip_chat" as "true" so
     * onViewCreated does not start the chain again.
     */
    @Override
    public void onTooltipClose(TooltipBase item, boolean fromUser, boolean containsTouch) {
        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "tooltipclose", ((TooltipController)item).tooltipId +" | " + fromUser+" | "+ containsTouch);
        int position =  ((TooltipController)item).tooltipId;
        if(position < 3)
            showTooltip(position+1);
        AbstractNavDrawerActivity.setPreference(getActivity(), "tooltip_chat", "true");
    }

    @Override
    public void onTooltipHidden(TooltipBase item) {

    }

    @Override
    public void onTooltipFailed(TooltipBase item) {

    }

    /**
     * Turns a received message broadcast into a bundle and shows it; call invitations starting
     * with "appVideoCall:" are not shown. When the message is from someone else, read receipts are
     * enabled and the screen is resumed, a read receipt request is queued and sent, unless one is
     * already pending for that id.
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
        bundle.putLong("chatTime", intent.getLongExtra("time", System.currentTimeMillis() / 1000L));
        bundle.putString("visible", intent.getStringExtra("visible"));
        int attachment;
        if (intent.getIntExtra("attachment", 0) == 1) {
            String attachName = intent.getStringExtra("attachment_name");
            String attachType = intent.getStringExtra("attachment_type");
            System.out.println("attachment type in chat fragment:" + attachType);
            String attachSize = intent.getStringExtra("attachment_size");
            bundle.putString("attachType",
                    text.equals("audio3gp") && attachType.contains("video") ? "audio/3gpp" : attachType);
            bundle.putString("attachSize", attachSize);
            bundle.putString("attachName", attachName);
            // The download URL is built from the cid, message id and attachment name.
            bundle.putString("attachPath", JournalismApplication.buildAttachmentUrl(conversationId, intent.getStringExtra("messageid"), attachName));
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
                AppUtils.newBuilderWith("processIncomingUpdateUI:  username: ").append(String.valueOf(intent.getStringExtra("sender")))
                        .append(" | msgId: ").append(messageId).append(" | message: ").append(String.valueOf(text))
                        .toString());
        // Video call requests are not shown as chat messages
        if (text == null || !text.startsWith("appVideoCall:")) {
            processIncomingBundle(bundle);
        }
        // Send a read receipt for messages from others while the chat is visible
        if (!bundle.getString("username", "Peer").equals(RediffApplication.appHelper.getString("email", ""))
                && RediffApplication.appHelper.getBoolean("read_receipts", true) && isResumed()) {
            AppUtils.newBuilderWith("rediffedge/").append(conversationId).toString();
            Long timestamp = System.currentTimeMillis() / 1000L;
            String prcId = JournalismApplication.pendingToken;
            String readMessageId = intent.getStringExtra("messageid");
            String displayName = RediffApplication.appHelper.getString("display_name", "");
            try {
                Thread.sleep(100L);
                JsonObject payload = new JsonObject();
                JsonObject messageBody = new JsonObject();
                JsonObject conversation = new JsonObject();
                JsonObject conv = new JsonObject();
                conv.put("cid", conversationId);
                conv.put("msgId", readMessageId);
                conv.put("timestamp", timestamp);
                conv.put("prcId", prcId);
                conv.put("dispName", displayName);
                conv.put("type", "chat_read");
                conversation.put("conv", conv);
                messageBody.put("conversation", conversation);
                messageBody.put("type", "chat_read");
                payload.put("message", messageBody);
            } catch (Exception e) {
                e.printStackTrace();
            }
            MessageStatusHelper statusHelper = new MessageStatusHelper(getContext());
            String cid = conversationId;
            PendingRequest request = new PendingRequest();
            // Pending requests are stored first, so a receipt that fails can be sent later; an id
            // already pending is only logged.
            if (!request.getReadReceiptMessageIds(statusHelper.context).contains(readMessageId)) {
                request.conversationId = cid;
                request.messageId = readMessageId;
                // A retry count of 0 marks a newly queued request.
                request.retryCount = 0;
                // The request type is an ordinal of SyncAdapter.SyncType, so reordering that enum
                // changes the type stored.
                request.requestType = SyncAdapter.SyncType.CONV_POST_MESSAGE_READRECEIPT.ordinal();
                request.save(statusHelper.context);
                statusHelper.new ReadReceiptTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{cid, readMessageId});
            } else {
                ChatUtils.writeLog(statusHelper.context, statusHelper.tag,
                        AppUtils.concatQuad("This read receipt request is present in pending db - ", readMessageId, " for conv - ", cid));
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader loader) {

    }

    /**
     * Handles chat events for this cid only: 5 is a new message, 6 an invite row, 7 a live chat
     * notice and 18 a typing signal. Other types are ignored. The cid extra is required, since it
     * is compared with equals.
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
                        // Typing shows "<name> typing" in groups and just the typing text in
                        // one-to-one chats, then starts a 2000 ms timer ticking every 1000 ms.
                        // Events that arrive while the timer is set change nothing.
                        if(typingTimer == null) {
                            if (titleView != null) {
                                titleView.setVisibility(View.VISIBLE);
                                TextView titleTv = toolbar.findViewById(R.id.toolbar_title);
                                titleTv.setSingleLine(true);
                                titleTv.setEllipsize(TextUtils.TruncateAt.END);
                                if (!conversationId.contains("_1_1_")) {
                                    String sender = intent.getStringExtra("fromName");
                                    if (sender != null && !sender.trim().isEmpty())
                                        titleView.setText(sender.trim() +" "+getString(R.string.typing_subtitle_msg));
                                    else
                                        titleView.setText(getString(R.string.typing_subtitle_msg));
                                } else
                                    titleView.setText(getString(R.string.typing_subtitle_msg));
                            }


                            typingTimer = new ChatTypingTimer(ChatFragment.this, 2000, 1000);
                            typingTimer.start();
                        }

                        break;
                    }
                }
            }
        }
    }

    public interface BundleListener {
        void onBundleReady(Bundle bundle);
    }

    /**
     * Fetches messages from the server through the bound service, then restarts the loader so the
     * rows it stored appear. Parameters: cid, filter sent as "nowmsgid", optional offset, and an
     * optional "true" that asks for pending messages. The loader restarts whether the request
     * succeeds or fails.
     */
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
            // Without the authenticated HTTP client no request is made and the result is null.
            if (JournalismApplication.authHttpClient != null) {

                Bundle args = new Bundle();
                args.putString("cid", params[0]);
                args.putString("nowmsgid", params[1]);
                // An offset means a paged request for older messages.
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
            return null;
        }

        @Override
        public void onPostExecute(ResponseType result) {
            super.onPostExecute(result);
            if (getActivity() != null) {
                // A full refresh moves the time bound to now, so the restarted loader includes
                // everything up to this second.
                if (!hasOffset)
                    lastActivityTime = System.currentTimeMillis() / 1000L;
                progressWheel.setVisibility(View.GONE);

                ServerResponse response = (ServerResponse) result;
                chatState = 1;
                if (response != null) {
                    // After any response the loader is limited to pageLimit rows.
                    loadOrder = "time DESC LIMIT " + pageLimit;
                    if (response.success) {
                        // Each page adds 20 to loadedCount. A full refresh adds 20 only when it is
                        // the first load of an empty screen.
                        if (!hasOffset) {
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

    /**
     * Sends read receipts for this conversation's messages that still need them. Each message not
     * already pending is saved as a pending request and sent at once; on success its read_status
     * becomes "Y" and the pending request is deleted.
     */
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
                    List<Message> userMessages = ChatUtils.getMessagesToSendInfo(context, "com.jallenor.android.journalism.service.action.READ", conversationId);
                    List<String> readReceiptsPendingMsgIds = new PendingRequest().getReadReceiptMessageIds(context);

                    for (Message message : userMessages) {
                        if (message.getDate() != null && message.getTitle() != null) {
                            if (!readReceiptsPendingMsgIds.contains(message.getTitle())) {
                                PendingRequest obj = new PendingRequest();
                                obj.conversationId = message.getDate();
                                obj.messageId = message.getTitle();
                                obj.requestType = SyncAdapter.SyncType.CONV_POST_MESSAGE_READRECEIPT.ordinal();
                                obj.retryCount = 0;
                                obj.save(getActivity());
                                sendReadInfo(message.getDate(), message.getTitle(), 0);
                            } else {
                                ChatUtils.writeLog(context, TAG, "This read receipt request is present in pending db - " + message.getTitle() + " for conv - " + message.getDate());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppUtils.logErrorToSinkVoid(e, new StringBuilder("SendBulkMsgReadReceiptTask - doInBackground"), ChatUtils.LogLevel.ERROR, TAG);
            }
            return null;
        }

        /**
         * Sends one receipt, retrying on failure or any exception while count is below 3. Example:
         * count 0 fails, then 1, 2 and 3 are tried, which is four attempts in all.
         */
        public final void sendReadInfo(final String conversationId, String mid, final int count) {

            if (JournalismApplication.authHttpClient != null) {
                Bundle args = new Bundle();
                args.putString("cid", conversationId);
                args.putString("msgid", mid);
                ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, TAG, "Send Message Read status Request");
                try {
                    NewsCenterBinderContract service = ServiceHelper.getService();
                    int requestType = SyncAdapter.SyncType.CONV_POST_MESSAGE_READRECEIPT.ordinal();
                    NewsCenterBinder mBinder = (NewsCenterBinder) service;
                    ServerResponse response = (ServerResponse) mBinder.openSession(requestType, args, true);
                    if (response.success) {
                        updateMessageStatus("read_status", conversationId, mid);
                        new PendingRequest().deleteRequest(context, conversationId, mid, SyncAdapter.SyncType.CONV_POST_MESSAGE_READRECEIPT.ordinal());

                    } else {
                        ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, TAG, response.errorString + " retring for count - " + count);
                        if (count < 3) {
                            sendReadInfo(conversationId, mid, count + 1);
                        }
                    }
                } catch (RemoteException e) {
                    AppUtils.logErrorToSinkVoid(e, AppUtils.buildStringInt(" retring for count - ", count, " sendReadInfo - "), ChatUtils.LogLevel.ERROR, TAG);
                    if (count < 3) {
                        sendReadInfo(conversationId, mid, count + 1);
                    }
                } catch (ServiceException e) {
                    AppUtils.logErrorToSinkVoid(e, AppUtils.buildStringInt(" retring for count - ", count, " sendReadInfo - "), ChatUtils.LogLevel.ERROR, TAG);
                    if (count < 3) {
                        sendReadInfo(conversationId, mid, count + 1);
                    }
                } catch (Exception e) {
                    AppUtils.logErrorToSinkVoid(e, AppUtils.buildStringInt(" retring for count - ", count, " sendReadInfo - "), ChatUtils.LogLevel.ERROR, TAG);
                    if (count < 3) {
                        sendReadInfo(conversationId, mid, count + 1);
                    }
                }
            }

        }

        @Override
        public void onPostExecute(ServerResponse response) {
            super.onPostExecute(response);
            // Clears convLoadTask when the task ends.
            convLoadTask = null;
        }

        /**
         * Sets the given column to "Y" for the message. When no row was updated it waits 200 ms
         * and tries the update once more. Errors are logged.
         */
        public final void updateMessageStatus(String column, String conversationId, String messageID) {
            try {
                int updateStatus;
                ContentValues values = new ContentValues();
                values.put(column, "Y");
                String[] selectionArgs = {messageID, conversationId};
                updateStatus = context.getContentResolver().update(ChatMessageProvider.contentUri, values, "messageid=? AND convid=?", selectionArgs);
                ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, TAG, "updateStatus - " + updateStatus);

                if (updateStatus == 0) {
                    // retry once after a short pause
                    try {
                        Thread.sleep(200L);
                        context.getContentResolver().update(ChatMessageProvider.contentUri, values, "messageid=? AND convid=?", selectionArgs);
                    } catch (Exception e) {
                        ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, TAG, "updateMessageStatusInDB - " + e.getLocalizedMessage());
                    }
                }
            } catch (Exception e) {
                AppUtils.logErrorToSinkVoid(e, new StringBuilder("updateMessageStatusInDB - "), ChatUtils.LogLevel.ERROR, TAG);
            }
        }
    }

    /**
     * Contextual action bar for selected messages. Creating it resets the count, preparing it
     * applies the flags from onSelectionChanged, and each action works on the adapter's selected
     * messages. Destroying it clears the selection and restores the toolbar.
     */
    public class MessageActionCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // activate CAB
            scrollOffset = 0;
            actionMode = mode;
            getActivity().getMenuInflater().inflate(R.menu.chat_context_menu, menu);
            return true;
        }


        /**
         * Shows the star as on or off, copy by canEdit, reply by canShare and info by canShowInfo;
         * reply privately stays hidden.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            MenuItem copyItem = menu.findItem(R.id.action_copy);
            MenuItem starred = menu.findItem(R.id.action_starred);
            MenuItem replyItem = menu.findItem(R.id.action_reply);
            MenuItem shareItem = menu.findItem(R.id.action_info);
            MenuItem replyPrivate = menu.findItem(R.id.action_reply_privately);

            if (starred != null) {
                starred.setVisible(true);
                starred.setIcon(R.drawable.abc_btn_rating_star_on_mtrl_alpha);
            }


            if (copyItem != null) {
                if (canEdit == false) {
                    copyItem.setVisible(false);
                } else
                    copyItem.setVisible(true);
            }

            if (canReply == false && starred != null) {
                starred.setIcon(R.drawable.abc_btn_rating_star_off_mtrl_alpha);
            }

            if (replyItem != null) {
                replyItem.setVisible(canShare);
            }

            if (shareItem != null) {
                shareItem.setVisible(canShowInfo);
            }

            if (replyPrivate != null) {
                replyPrivate.setVisible(false);
            }


            return true;
        }


        /**
         * Runs the chosen action on the selected messages, then clears the selection and ends the
         * mode for every action except delete, whose dialog does that itself.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode,
                                           MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete:
                    ChatFragment.accessDeleteSelectedMessages(ChatFragment.this, mode);
                    break;
                case R.id.action_info:
                    // The info screen opens for one selected message.
                    if (messageAdapter.pinnedMessages.values().size() > 0) {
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
                // Starring toggles each visible selected message between 0 and 1 in storage and in
                // memory, then refreshes its row.
                case R.id.action_starred:
                    HashMap<Integer, Message> getPinnedStarMsg = messageAdapter.pinnedMessages;
                    for (Message message1 : getPinnedStarMsg.values()) {
                        if (message1 != null && message1.getVisible() != null) {
                            String msgId;
                            ContentValues values = new ContentValues();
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


                // Forwards the visible selected messages in comparator order. Attachments are left
                // out while uploads are disabled, and so are others' attachments that were never
                // downloaded. These counts add notes to the forward screen, or show a dialog when
                // nothing is left to forward.
                case R.id.action_forward:
                    scrollOffset = 0;
                    HashMap<Integer, Message> selectedMessages = messageAdapter.pinnedMessages;
                    ArrayList<Message> sortedMessageList = new ArrayList<>();
                    Set<Message> sortedUniqueMessages = new TreeSet<>(new MessageComparator());
                    java.util.Iterator getAllMessagesIterator = selectedMessages.entrySet().iterator();
                    int unsupportedCount = 0, restrictedCount = 0;
                    while (getAllMessagesIterator.hasNext()) {
                        java.util.Map.Entry eachMessage = (java.util.Map.Entry) getAllMessagesIterator.next();
                        final Message selectedMsg = (Message) eachMessage.getValue();
                        if (selectedMsg.getPriority() == 1 && !ChatUtils.isChatUploadEnabled()) {
                            restrictedCount++;
                        } else if (selectedMsg.getPriority() == 1 && (selectedMsg.getStatus() != 1 && (selectedMsg.getBody() == null || selectedMsg.getBody().equals("")))) {
                            //attachment file is not downloaded
                            unsupportedCount++;
                        } else {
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

                        if (restrictedCount > 0)
                            forwardIntent.putExtra("uploadRestricted", getString(R.string.msg_file_upload_restriction));
                        if (unsupportedCount > 0)
                            forwardIntent.putExtra("fileNotDwlded", getString(R.string.msg_file_forward_constraint));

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

                    // The first selected message is used.
                    populateInfoFor1to1((Message) single1to1.values().toArray()[0]);


                    break;

                default:
                    break;
            }

            // close CAB after item click, except for delete requests
            if (item.getItemId() != R.id.action_delete) {
                messageAdapter.clearSelection();
                mode.finish();
            }
            return true;
        }


        /**
         * The mode can end without finish being called, so the selection is cleared here too.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            // clears the selection in case the client does not call finish.

            messageAdapter.clearSelection();
            AppConstants.debugFlag = false;
            setupToolbar(toolbar);
        }


    }

    /**
     * Creates a one-to-one conversation with a contact on the server. On success it resends
     * pending forward extras to it and opens it; showKeyBoard and addNewMessage become
     * openConversation's forward and reply-private flags.
     */
    public class AddConversationTask extends AsyncTask<Contact, Void, ServerResponse> {
        public boolean showKeyBoard;
        public boolean addNewMessage;

        public AddConversationTask(boolean showKeyBoard, boolean addNewMessage) {
            this.showKeyBoard = showKeyBoard;
            this.addNewMessage = addNewMessage;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public ServerResponse doInBackground(Contact... params) {

            // The request carries the contact's prcId and first plus last name.
            Bundle data = new Bundle();
            data.putString("userlist", params[0].prcId);
            data.putString("userlistname", params[0].firstName + " " + params[0].lastName);
            try {

                // The request id is the enum's ordinal, so reordering SyncAdapter.SyncType changes
                // which request is sent.
                ServerResponse result = (ServerResponse) ServiceHelper.getService()
                        .openSession(SyncAdapter.SyncType.CONV_1_TO_1_NEW.ordinal(), data, true);

                return result;

            } catch (ServiceException | RemoteException e) {
                // On failure this returns a ServerResponse with success false and the exception text,
                // rather than null, so onPostExecute logs it in its error branch.
                ServerResponse result = AppUtils.logErrorToSinkResult(e,
                        AppUtils.newBuilderWith("AddConversationTask - ForwarMsg error: "),
                        ChatUtils.LogLevel.ERROR, "ChatFrag");
                result.success = false;
                result.errorString = e.getMessage();
                return result;
            }
        }

        @Override
        public void onPostExecute(ServerResponse result) {
            super.onPostExecute(result);

            // resMessage holds the new cid. The conversation row must already be stored, because
            // it is read back to get the cid.
            if (result != null && result.success) {
                if (result.resMessage != null) {
                    //New invite accepted, OPEN Conversation
                    if (getActivity() != null && getActivity().getContentResolver() != null) {

                        Cursor c = getActivity().getContentResolver().query(ConversationListProvider.contentUri, null, (
                                        "cid=?"),
                                new String[]{result.resMessage}, null);

                        if (c != null) {
                            if (c.moveToNext()) {
                                int id = c.getInt(c.getColumnIndex("_id"));
                                String convname = c.getString(c.getColumnIndex("name"));
                                String cid = c.getString(c.getColumnIndex("cid"));
                                int unread = c.getInt(c.getColumnIndex("unread"));
                                int read = c.getInt(c.getColumnIndex("read"));
                                int write = c.getInt(c.getColumnIndex("write"));
                                int admin = c.getInt(c.getColumnIndex("admin"));
                                int archive = c.getInt(c.getColumnIndex("archive"));
                                int visible = c.getInt(c.getColumnIndex("visible"));
                                long crtime = c.getLong(c.getColumnIndex("crtime"));
                                String last_message = null;
                                try {
                                    last_message = c.getString(c.getColumnIndex("lstmessage"));
                                } catch (Exception e) {
                                }

                                String last_message_id = null;
                                try {
                                    last_message_id = c.getString(c.getColumnIndex("last_message_id"));
                                } catch (Exception e) {
                                }

                                long last_message_time = 0;
                                try {
                                    last_message_time = c.getLong(c.getColumnIndex("lstmessagetime"));
                                } catch (Exception e) {
                                }
                                int hasmore = 0;
                                try {
                                    hasmore = c.getInt(c.getColumnIndex("hasmore"));
                                } catch (Exception e) {
                                }

                                String refid = null;
                                try {
                                    refid = c.getString(c.getColumnIndex("refid"));
                                } catch (Exception e) {
                                }

                                int type = 0;
                                try {
                                    type = c.getInt(c.getColumnIndex("type"));
                                } catch (Exception e) {
                                }

                                int sub_status = 1;
                                try {
                                    sub_status = c.getInt(c.getColumnIndex("sub_status"));
                                } catch (Exception e) {
                                }

                                String _dispname = null;
                                String _profileid = null;
                                String _mobile = null;

                                try {
                                    _dispname = c.getString(c.getColumnIndex("dispname"));
                                    _profileid = c.getString(c.getColumnIndex("profileid"));
                                    _mobile = c.getString(c.getColumnIndex("mobile"));
                                } catch (Exception ex) {
                                }


                                Bundle extraArguments = new Bundle();
                                if (ChatFragment.this.extraArguments != null) {
                                    extraArguments.putAll(ChatFragment.this.extraArguments);
                                    extraArguments.putString("msgcid", cid);
                                    // Forward extras from a 456 result are sent to the new
                                    // conversation before it opens.
                                    sendMessage("", extraArguments);
                                }

                                c.close();
                                openConversation(cid, showKeyBoard, addNewMessage);


                            }
                        }
                    }

                }
            } else if (result != null && !result.success) {
                ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "ChatFrag-AddConversationTask",
                        "AddConversationTask - exception while invite " + result.resMessage);
            }

        }

    }

    /**
     * Loads the conversation's members other than the signed-in user, sorted by display name, and
     * shows them as mention suggestions in the given list. An empty result hides the list.
     */
    public class MentionLoadTask extends AsyncTask<String, Void, Void> {

        public ChatFragment fragment = ChatFragment.this;
        public Context context;
        public RecyclerView recyclerView;
        public List<Conversation> users = new ArrayList<>();
        public EmojiEditText inputEditText;
        public ContactSuggestionAdapter adapter;

        public MentionLoadTask(Context context, RecyclerView recyclerView,
                               EmojiEditText inputEditText) {
            this.context = context;
            this.recyclerView = recyclerView;
            this.inputEditText = inputEditText;
        }

        @Override
        public Void doInBackground(String... params) {

            if (context != null && params[0] != null) {
                users.clear();
                // Members of the conversation other than the signed-in user
                Cursor c = context.getContentResolver().query(ConversationUserListProvider.contentUri, null,
                        "cid=? AND profileid!=?", new String[]{params[0], RediffApplication.appHelper.getString("email", "DefaultUser")}, "dispname ASC");
                if (c != null) {
                    try {
                        while (c.moveToNext()) {
                            users.add(new Conversation(c));
                        }
                        c.close();
                    } catch (Exception ex) {
                        if (!c.isClosed()) {
                            c.close();
                        }

                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {

            if (!users.isEmpty()) {
                updateRecyclerScroll(ChatFragment.this, true, recyclerView);
                MentionSelectionListener listener = new MentionSelectionListener(this);
                // An existing adapter is reused with the new items; otherwise a new one is
                // attached.
                if (recyclerView.getAdapter() != null
                ) {
                    adapter = (ContactSuggestionAdapter) recyclerView.getAdapter();
                    adapter.setContext(getActivity());
                    adapter.setItems(users);
                    adapter.listener = listener;
                    adapter.notifyDataSetChanged();

                } else {
                    adapter = new ContactSuggestionAdapter(getActivity(), users);
                    adapter.listener = listener;
                    recyclerView.setAdapter(adapter);

                }
            } else {
                updateRecyclerScroll(ChatFragment.this, false, recyclerView);
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Creates a home screen shortcut for this conversation. The icon is downloaded from the given
     * URL, or the default avatar is used for an empty string; a failed download leaves it null.
     * The shortcut intent opens BloggerActivity with the conversation's extras and clears the
     * activities above it.
     */
    public class PushNotificationTask extends AsyncTask<String, Void, Bitmap> {


        @Override
        public Bitmap doInBackground(String... params) {
            Bitmap bmp;
            if (!params[0].equals("")) {
                bmp = null;
                try {
                    URL url = new URL(params[0]);
                    URLConnection conn = url.openConnection();
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is);
                    bmp = BitmapFactory.decodeStream(bis);
                    bis.close();
                    is.close();
                } catch (IOException e) {
                    ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "ChatFrag", "Error getting bitmap: " + e.getLocalizedMessage());
                }
            } else {
                bmp = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_contact_large);
            }
            return bmp;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            Intent intent = new Intent(getActivity().getApplicationContext(), BloggerActivity.class);
            intent.setAction("chatPushNofity");
            intent.putExtra("sender", userName);
            intent.putExtra("text", "");
            intent.putExtra("cid", conversationId);
            intent.putExtra("name", "");
            intent.putExtra("write", 1);
            intent.putExtra("hasmoremsg", false);
            intent.putExtra("conv_ecount", 0);
            intent.putExtra("conv_pcount", 0);
            intent.putExtra("messageid", conversationId);
            intent.putExtra("convname", accessArgumentBundle(ChatFragment.this).getString("convname"));

            intent.putExtra("CONV_TYPE", convType);
            intent.putExtra("visible", true);
            intent.putExtra("refid", refId);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            JournalismApplication.createShortcut(getActivity().getApplicationContext(),
                    accessArgumentBundle(ChatFragment.this).getString("convname"), bitmap, intent);
        }


    }

    /**
     * Asks the server for the member count of a group chat. After the request, whatever its
     * result, memberCache is reloaded from the locally stored members of this conversation.
     */
    public class MemberCountTask extends AsyncTask<String, Void, ServerResponse> {

        @Override
        public ServerResponse doInBackground(String... params) {

            try {
                Bundle args = new Bundle();
                args.putString("cid", params[0]);

                ServerResponse result = (ServerResponse) ServiceHelper.getService()
                        .openSession(SyncAdapter.SyncType.GET_CONV_MEM_COUNT.ordinal(), args, true);
                return result;

            } catch (Exception ex) {
                AppUtils.logErrorToSinkVoid(ex, AppUtils.newBuilderWith("GetConvMemberCountTask-doInBkg: "),
                        ChatUtils.LogLevel.ERROR, "ChatFrag");

            }
            return null;
        }

        @Override
        public void onPostExecute(ServerResponse result) {
            super.onPostExecute(result);
            memberCache = ChatUtils.loadConversationUsers(getActivity(), conversationId);
        }
    }
}
