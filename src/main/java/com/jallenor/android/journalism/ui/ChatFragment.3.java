package com.jallenor.android.journalism.ui;

import app.helpers.AppUtils;
import app.ui.adapter.MessageAdapter;
import app.chat.message.ChatMessageKey;
import app.chat.message.Conversation;
import app.chat.ui.InviteChatDialog;
import app.chat.ui.ChatScrollListener;
import app.chat.ui.MessageClickListener;
import app.chat.ui.ChatMessageHandler;
import app.chat.ui.ChatSendWatcher;
import app.chat.ui.ChatMentionWatcher;
import app.chat.message2.MessageComparator;
import app.chat.message2.ChatUtils;
import app.ui.touch.RecyclerTouchListener;
import app.image.ImageCropper;
import app.res.chat.ui.callback.ChatCallbacks;
import com.vanniktech.emoji.EmojiPopup;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.model.Message;
import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.jallenor.androidlib.RediffApplication;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.vanniktech.emoji.EmojiEditText;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

public class ChatFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, Handler.Callback, ChatCallbacks {

    public ChatMessageKey attachmentUploader;

    /**
     * A weak-keyed map: entries can disappear once their key string is no longer strongly
     * referenced elsewhere. It is used to swap email addresses for names in outgoing text.
     */
    public WeakHashMap<String, Conversation> mentionCache = new WeakHashMap<>();

    public FrameLayout attachmentContainer;

    public TextView titleView;

    public ImageView thumbnailView;

    public ImageButton cropImage;

    public ImageView keyboardIcon;

    public ChatUtils.UrlMetaDataTask attachmentHelper = null;

    public TextView readOnlyMessageView;

    public EmojiPopup EmojiPopup;

    public RelativeLayout emojiContainer;

    public ImageView emojiIcon;

    public ImageView attachmentImage;

    public EmojiPopup avatarRequests;

    public boolean hasPendingImage;

    public EmojiEditText replyInput;

    public RelativeLayout inputContainer;

    public RecyclerView attachmentList;

    public EmojiEditText messageInput;

    public RecyclerView captionSuggestionList;

    public FloatingActionButton scrollToBottomButton;

    public LinearLayoutManager layoutManager2;

    public RecyclerView messageList;

    public String conversationName;

    public LinearLayout bottomBar;

    public RecyclerView.LayoutManager layoutManager;

    public ActionMode.Callback actionModeCallback;

    public ProgressWheel progressWheel;

    public String[] loadArgs;

    public String userName;

    public String senderName;

    public String conversationId;

    public Bundle conversationArgs;

    public String loadWhere;

    public String loadOrder;

    public String lastMessageId;

    public long lastActivityTime;

    public boolean isRefreshing = false;

    public String pendingText = "";

    public int loadedCount = 0;

    public List<Message> messages;
    public MessageAdapter messageAdapter;
    public Set<Message> selectedMessages;

    public LinearLayout attachOptions;

    public ImageView attachButton;

    public ImageView cameraButton;

    public ImageView invitationButton;

    public ImageButton attachButton3;

    public ImageButton attachButton2;

    public File cameraOutputFile;
    public File attachmentFile;

    public Toolbar toolbar;
    public TextView titleText;

    public MenuItem attachMenuItem;
    public MenuItem forwardMenuItem;

    /**
     * Activity result request codes (1 to 5) are kept apart from the permission request codes (13
     * to 15) below, so results and permission callbacks are never confused.
     */
    private final static int PICK_IMAGE = 1;
    private final static int REQ_CAMERA = 2;
    private final static int REQ_VIDEO = 3;
    private final static int REQ_AUDIO = 4;
    private final static int REQ_DOCUMENT = 5;

    /**
     * This id identifies the message cursor loader; onCreateLoader only serves this id.
     */
    private final static int CHAT_LOADER_ID = 1793;

    // Camera Permission
    private static final int REQUEST_CAMERA = 13;

    // Mic Permission
    private static final int REQUEST_MIC = 14;

    // Contact Permission
    private static final int REQUEST_READ_CONTACT = 15;

    public interface BundleCallback {
        void onBundle(Bundle bundle);
    }

    public String draftText;

    public int muteState = 0;

    public SendMessageReceiver sendMessageReceiver;
    public ChatEventReceiver connectivityReceiver = null;
    /**
     * Set from the platform's short animation time in onCreateView and used for the preview view
     * switch.
     */
    public int animationDuration;

    public Message replyMessage = null;


    @Override
    public void onClick(View view) {
        Bundle bundle;
        switch (view.getId()) {
            case R.id.send_button: {
                if (view.getTag() != null) {
                    // The send button's icon is carried as an Integer drawable id in
                    // attachButton3's tag (set in onCreateView). While that tag is the mic icon,
                    // the button records audio instead of sending. The cast fails if the tag ever
                    // holds anything but an Integer.
                    int imageName = (Integer) attachButton3.getTag();
                    if (imageName == R.drawable.ic_mic_white_24dp) {
                        // A permission state of 1 proceeds, 0 asks the system for the permission,
                        // and any other value only offers the settings screen. The same three-way
                        // split is used for the camera and contacts buttons.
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
                // The attachment options are closed before the emoji popup toggles, so both panels
                // are never open together.
                if (attachOptions.isShown()) {
                    toggleAttachmentOptions(0);
                }
                EmojiPopup.toggle();
            }
            break;

            case R.id.emoticons_button_preview: {
                avatarRequests.toggle();
            }
            break;

            case R.id.message_input: {
                // Tapping the text field dismisses an open emoji popup so the system keyboard can
                // take its place.
                if (EmojiPopup.isShowing()) {
                    EmojiPopup.toggle();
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
                ((ChatActivity) getActivity()).prepareAttachment(conversationId);
                toggleAttachmentOptions(2);
                break;
            }

            case R.id.invitation: {
                FragmentManager fm = getFragmentManager();

                InviteChatDialog dialogFragment = new InviteChatDialog();
                // Request code 700 on the target fragment routes the dialog's result back to this
                // fragment. The dialog cannot be dismissed by tapping outside it.
                dialogFragment.setTargetFragment(ChatFragment.this, 700);
                dialogFragment.setCancelable(false);
                dialogFragment.show(fm, "invitedialog");
                break;
            }

            case R.id.imgv_ic_camera: {
                if (ChatUtils.checkPermissionState(getActivity(), android.Manifest.permission.CAMERA) == 1) {
                    ((ChatActivity) getActivity()).prepareAttachment(conversationId);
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

            case R.id.crop_image: {

                Uri sourceUri = (Uri) view.getTag();
                // The cropped file name comes from the source's last path segment. For
                // "primary:DCIM/IMG_1.jpg" the part after the last "/" is "IMG_1.jpg", and
                // everything from the first "." is dropped, giving "IMG_1". A name like "a.b.jpg"
                // keeps only "a".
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
                // The base name is joined with "_cropped_", the current time in milliseconds and
                // ".jpg". This lets repeated crops of one source get distinct names in the "sent"
                // storage directory.
                fileName2 = AppUtils.concatQuad(filePure2, "_cropped_", String.valueOf(System.currentTimeMillis()), ".jpg");
                Uri destUri = Uri.fromFile(new File(JournalUtils.getStorageDir(getActivity(), 3, "sent"), fileName2));

                new ImageCropper(sourceUri, destUri).start(getActivity(), this);

            }
            break;
            case R.id.send_button_preview: {
                String replyText = replyInput.getText().toString().trim();
                replyText = ChatUtils.replaceEmailsWithNames(replyText, mentionCache, true);
                // The preview send reuses the Bundle stored earlier in the preview image's tag; a
                // reply target and the caption text are added to it.
                bundle = (Bundle) emojiIcon.getTag();
                if (replyMessage != null)
                    bundle.putString("replytoid", replyMessage.getTitle());
                // The preview image is cleared both as a bitmap and as a resource, so no earlier
                // picture is left showing once the preview closes.
                emojiIcon.setImageBitmap(null);
                emojiIcon.setImageResource(0);
                emojiIcon.invalidate();
                animateViewSwitch(130, animationDuration, null);
                if (toolbar != null)
                    toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_background));
                // The trimmed text is never null here. An empty caption still sends the bundle;
                // only the "message" key is left out.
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

            case R.id.imgv_ic_photo: {
                if (attachOptions != null) {
                    animateInputBar(false);
                    attachOptions.setTag(null);
                }
                Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                try {
                    // The capture file is also passed to the activity via setCaptureFile, so the
                    // result handler can find the picture after the camera returns.
                    cameraOutputFile = createImageFile();
                } catch (IOException e) {

                }
                camIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(cameraOutputFile));
                ((ChatActivity) getActivity()).setCaptureFile(cameraOutputFile);
                startActivityForResult(camIntent, REQ_CAMERA);
            }
            break;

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
                videoCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(attachmentFile));

                ((ChatActivity) getActivity()).setCaptureFile(attachmentFile);
                startActivityForResult(videoCapture, REQ_VIDEO);
            }
            break;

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
                Uri fileUri = FileProvider.getUriForFile(getActivity(), "com.jallenor.android.enterprisechat.provider", getActivity().getExternalCacheDir());
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

                startActivityForResult(Intent.createChooser(intent, "Choose Doc/Pdf/Text"), REQ_DOCUMENT);
            }
            break;

        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The fragment must be created with arguments; "cid" is optional and leaves conversationId
        // null when absent, while "convname" is always read.
        conversationArgs = getArguments();
        // Without a stored email the user name falls back to "DefaultUser", and the display name
        // falls back to an empty string.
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
        // Both receivers are registered as not exported, so they only get broadcasts from this
        // app. Each registration here is matched by an unregister in onDestroy.
        ContextCompat.registerReceiver(getActivity(), sendMessageReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        connectivityReceiver = new ChatEventReceiver(null);
        intentFilter.setPriority(9999999);

        final IntentFilter filter = new IntentFilter("chatBroadcastUpdateUi");
        ContextCompat.registerReceiver(getActivity(), connectivityReceiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        if (id == CHAT_LOADER_ID) {
            ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG,"onClick",lastActivityTime+" | "+loadOrder);
            // Load arguments are rebuilt only while no text is pending; otherwise the previous
            // loadArgs are reused, which are null on the very first load.
            if (pendingText.equals("")) {
                if (!isRefreshing) {
                    loadArgs = new String[]{String.valueOf(conversationId), String.valueOf(lastActivityTime)};
                } else {
                    // A refresh passes the last activity time plus one, e.g. 1000 becomes "1001".
                    // The flag is reset so that only this one load uses the shifted value.
                    loadArgs = new String[]{String.valueOf(conversationId), String.valueOf((lastActivityTime + 1L))};
                    isRefreshing = false;
                }
            }
            return new CursorLoader(getActivity(), ChatMessageProvider.CONTENT_URI, null,
                    loadWhere, loadArgs, loadOrder);
        }
        // Only CHAT_LOADER_ID is served here; any other id yields null despite the @NonNull
        // annotation.
        return null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chat_menu_main, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.chat_fragment_main_new, container, false);
        bottomBar = (LinearLayout) v.findViewById(R.id.conversation_top_layout);
        progressWheel = (ProgressWheel) v.findViewById(R.id.progressBar);
        messageList = (RecyclerView) v.findViewById(R.id.recycview_messages);
        layoutManager2 = new LinearLayoutManager(getActivity());
        // Stacking from the end fills the list from the bottom, so the newest messages are visible
        // when the conversation opens.
        layoutManager2.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager2);
        messages = new ArrayList<>();
        // Selection is a TreeSet ordered by MessageComparator. Messages the comparator treats as
        // equal count as one selection, and iteration follows that order.
        selectedMessages = new TreeSet<>(new MessageComparator());
        // The adapter is handed conversationId, so onCreate must already have read it from the
        // arguments.
        messageAdapter = new MessageAdapter(getActivity(), messages, conversationId,this);
        messageAdapter.listener = new ChatMessageHandler(this);
        messageList.setAdapter(messageAdapter);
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
        titleView = (TextView) v.findViewById(R.id.tv_title);
        thumbnailView = (ImageView) v.findViewById(R.id.imgview_thumbnail);
        attachmentImage = (ImageView) v.findViewById(R.id.emoticons_button);
        messageInput = (EmojiEditText) v.findViewById(R.id.message_input);
        messageInput.clearFocus();
        attachButton = (ImageView) v.findViewById(R.id.conv_attach);
        cameraButton = (ImageView) v.findViewById(R.id.imgv_ic_camera);
        invitationButton = (ImageView) v.findViewById(R.id.invitation);

        attachButton3 = (ImageButton) v.findViewById(R.id.send_button);
        // The send button starts with the mic icon's id as its tag; onClick reads this tag to
        // choose between recording and sending.
        attachButton3.setTag(R.drawable.ic_mic_white_24dp);
        readOnlyMessageView = (TextView) v.findViewById(R.id.readonlymsg);

        //intialize frames for preview layout
        FrameLayout frameLayout = (FrameLayout) v.findViewById(R.id.emojicons);
        emojiContainer = (RelativeLayout) v.findViewById(R.id.image_preview_top_layout);
        emojiIcon = (ImageView) v.findViewById(R.id.image_preview_chat);
        keyboardIcon = (ImageView) v.findViewById(R.id.emoticons_button_preview);

        captionSuggestionList = (RecyclerView) v.findViewById(R.id.rcv_cap_name_suggestions);
        captionSuggestionList.setHasFixedSize(true);
        // The same layoutManager field is reassigned here, so after this line it holds the caption
        // suggestion list's manager, not the attachment list's.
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
        messageInput.addTextChangedListener(new ChatSendWatcher(this));

        replyInput.addTextChangedListener(new ChatMentionWatcher(this));



        // The fragment registers itself only with a ChatActivity host, though several click
        // handlers cast the host to ChatActivity without checking.
        if (getActivity() instanceof ChatActivity) ((ChatActivity) getActivity()).setChatFragment(this);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both receivers registered in onCreate are removed here; registering a new receiver in
        // onCreate needs a matching unregister.
        getActivity().unregisterReceiver(sendMessageReceiver);
        getActivity().unregisterReceiver(connectivityReceiver);
        draftText = "";
        attachmentUploader = null;
        hasPendingImage = false;
        attachmentHelper = null;
        saveDraft();
        mentionCache.clear();
        // mentionCache is null after this, so nothing may use it once the fragment is destroyed.
        mentionCache = null;
    }
}
