/*
 * Builds and drives the header view of a guru profile screen: the constructor inflates the header
 * layout and wraps it in a ViewHolder, whose one click handler routes taps on the photo, emoji,
 * attachment, send, follow/edit, location and topic controls to the outer adapter's methods. The
 * adapter fields (holder, guru, viewMode, editing, emojiPanelOpen, topicsExpanded) are the state
 * these handlers share and flip. Profile edits flow from the edit fields into the guru object and
 * then to the GuruMasterFragment held weakly in listener. Typed messages become a Bundle that is
 * inserted through ChatMessageProvider and handed to ChatMessageSendService, while the location
 * dialog reports back through onFilterSearch.
 */
package com.jallenor.android.journalism.adapters;

import app.helpers.AppUtils;
import app.ui.adapter.GuruPhotoDialogListener;
import app.ui.adapter.LocationFetchTask;
import app.ui.touch.Selectable;
import app.chat.message.SectionItem;
import app.chat.message.ChatMessage;
import app.chat.message.Follower;
import app.chat.message.ArticleDetail;
import app.chat.message.MediaItem;
import app.chat.message.Address2;
import app.chat.ui.FilterDialogFragment;
import app.chat.ui.AttachmentDialogListener;
import app.chat.ui.GuruMasterFragment;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import app.image.cache.ConversationHelper;
import app.journalism.util.JournalUtils;
import app.chat.message2.KeepAliveListener;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.model.BloggerHome;
import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.jallenor.android.journalism.service.ChatMessageSendService;
import com.jallenor.android.journalism.ui.ChatActivity;
import com.jallenor.android.journalism.ui.ChatUploadImagePreview;
import com.jallenor.android.journalism.ui.GuruActivity;
import com.jallenor.android.journalism.ui.WebviewActivity;
import com.jallenor.androidlib.RediffApplication;
import de.hdodenhof.circleimageview.CircleImageView;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.emoji.Emojicon;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.NavigableMap;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static app.chat.ui.GuruMasterFragment.GuruViewMode.GURU_HOME_USER_VIEW;

/**
 * Acts as the listener for the location FilterDialogFragment and, briefly, as a LocationListener
 * while onFilterSearch asks the location providers for updates.
 */
public class GuruHeaderAdapter implements FilterDialogFragment.FilterDialogListener,LocationListener {
    public Context context;
    public final ConversationHelper dataSource;
    public ArticleDetail guru;
    /**
     * Maps each power of a thousand to its short-scale letter. It is filled once in the static
     * block, and being a TreeMap it keeps the keys in ascending order.
     */
    public static final NavigableMap<Long, String> shortScaleSuffixes = new TreeMap<Long, String>();
    /**
     * Created once in the constructor and never replaced; showTopics, toggleEditMode and the
     * location callbacks all write through this same holder.
     */
    public ViewHolder holder;
    /**
     * True while the emoji container is shown. toggleEmojicons reads it to pick between hiding and
     * showing, then flips it.
     */
    public boolean emojiPanelOpen = false;
    /**
     * Held weakly so the adapter does not keep the Selectable alive. Callers cast get() to
     * GuruMasterFragment. The follow button checks for null, but toggleEditMode and
     * saveMessageToDb call get() directly, so setListener must have run and the target must still
     * be reachable when they run.
     */
    public WeakReference<Selectable> listener;
    /**
     * Decides what the follow button does: in GURU_HOME_USER_VIEW it follows or unfollows, and in
     * any other mode it toggles profile editing.
     */
    public GuruMasterFragment.GuruViewMode viewMode = GURU_HOME_USER_VIEW;
    /**
     * True while the edit fields are showing. toggleEditMode flips it and uses the new value to
     * choose which way to switch.
     */
    public boolean editing = false;
    public File photoFile;
    /**
     * The fragment most recently created by toggleEmojicons; each opening of the panel replaces
     * it.
     */
    public EmojiconsFragment emojiconsFragment;

    /**
     * When false, showTopics lists the first topic plus an "and N more topics" row. When true, it
     * lists every topic.
     */
    public boolean topicsExpanded = false;

    /**
     * The layout is inflated with no parent, so it gets no parent layout params. The root view is
     * tagged with the holder so code that has the view can reach the holder again.
     */
    public  GuruHeaderAdapter(Context context, ConversationHelper dataSource, ArticleDetail guru) {
        this.context = context;
        this.guru = guru;
        this.dataSource = dataSource;

        View header = LayoutInflater.from(this.context).inflate(R.layout.guru_master_header_layout, null, false);

        holder = new ViewHolder(header);

        header.setTag(holder);
    }

    /**
     * Declares no methods. The attach button casts imageSourceListener to
     * GuruMasterFragment.AttachmentHolder, so the field must hold such an object before that
     * button is tapped.
     */
    public interface ImageSourceListener{
    }
    public ImageSourceListener imageSourceListener;

    /**
     * Ignores which view was clicked and always opens the location search dialog.
     */
    public class LocationClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            openLocationDialog();
        }
    }

    /**
     * The name prefix carries a timestamp in yyyyMMdd_HHmmss form, in the device's default locale
     * and time zone. File.createTempFile adds a unique part before ".jpg" and creates the empty
     * file in the public Pictures directory. It throws IOException if that directory cannot be
     * written.
     */
    public final File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = AppUtils.concatTriple("JPEG_", timeStamp, "_");
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }

    static {
        shortScaleSuffixes.put(1000L, "k");
        shortScaleSuffixes.put(1000000L, "M");
        shortScaleSuffixes.put(1000000000L, "G");
        shortScaleSuffixes.put(1000000000000L, "T");
        shortScaleSuffixes.put(1000000000000000L, "P");
        shortScaleSuffixes.put(1000000000000000000L, "E");
    }

    /**
     * Returns null when the MyCameraVideo folder can neither be found nor created, and also for
     * any packType other than 2. Only a File path is built; nothing is written to disk here.
     */
    static public File createVideoFile ( int packType ) {

        String timeStamp;

        File storageDir;
        File videoFile = null;

        storageDir = new File ( Environment.getExternalStoragePublicDirectory ( Environment.DIRECTORY_PICTURES ), "MyCameraVideo" );

        // Because of short-circuiting, mkdirs is only attempted when the directory is missing.
        if ( !storageDir.exists () && !storageDir.mkdirs () ) {
            Log.d ( "MyCameraVideo", "Failed to create directory MyCameraVideo." );
        }
        else {
            Date date = new Date ();
            timeStamp = new SimpleDateFormat ( "yyyyMMdd_HHmmss" ).format ( date.getTime () );

            if ( packType == 2 )
                videoFile = new File ( storageDir.getPath () + File.separator + "VID_" + timeStamp + ".mp4" );
        }
        return videoFile;
    }

    public void setListener(Selectable listener) {
        this.listener = new WeakReference<>(listener);
    }


    /**
     * An inner class, so it reads and writes the adapter's state directly. One instance exists per
     * header. It is the click listener for every header control and also for the topic rows that
     * showTopics inflates.
     */
    public class ViewHolder implements View.OnClickListener, EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener {

        public View itemView;
        public RelativeLayout personnelFieldsView;
        public RelativeLayout personnelFieldsEditView;
        public final TextView nameText;
        public final EditText nameEdit;
        public final TextView locationText;
        public final EditText locationEdit;
        public final TextView aboutText;
        public final EditText aboutEdit;
        public final TextView feedNameText;
        public final RelativeLayout feedLayout;
        public final LinearLayout postLinearLayout;
        public final RelativeLayout postLayout;
        public final TextView postText;
        public final TextView postTimeText;
        public final TextView postMoreText;
        public final Button followButton;
        public final CircleImageView guruImage;
        public final ImageView guruImageEdit;

        public EmojiconEditText messageInput;
        public ImageButton sendButton;
        public TextView chatText;
        public FrameLayout emojiconsContainer;
        public LinearLayout textLinear;
        public ImageView emoticonsButton, attachButton;

        public TextView followingCountText;
        public RelativeLayout followerListLayout;
        public TextView followerCountText;
        public TextView postCountText;
        public TextView topicCountText;
        public ViewGroup topicListLayout;
        public RelativeLayout topicOpenLayout;
        public ImageView topicOpenImage;
        public TextView followingHeaderText;

        /**
         * Every id looked up here must exist in guru_master_header_layout. A missing view makes
         * the setOnClickListener calls below throw NullPointerException while the header is being
         * built.
         */
        public ViewHolder(View v) {
            itemView = v;

            personnelFieldsView = (RelativeLayout) itemView.findViewById(R.id.personnelfieldstv);
            personnelFieldsEditView = (RelativeLayout) itemView.findViewById(R.id.personnelfieldsetv);
            nameText = (TextView) itemView.findViewById(R.id.tvname);
            locationText = (TextView) itemView.findViewById(R.id.tvlocation);
            aboutText = (TextView) itemView.findViewById(R.id.tvaboutme);
            nameEdit = (EditText) itemView.findViewById(R.id.tvnameedit);
            locationEdit = (EditText) itemView.findViewById(R.id.tvlocationedit);
            aboutEdit = (EditText) itemView.findViewById(R.id.tvaboutmeedit);

            guruImage = (CircleImageView) itemView.findViewById(R.id.guru_image);
            guruImageEdit = (ImageView) itemView.findViewById(R.id.guru_image_edit);

            followButton = (Button) itemView.findViewById(R.id.followbutton);

            followingCountText = (TextView) itemView.findViewById(R.id.tvfollowingCount);
            followerListLayout = (RelativeLayout) itemView.findViewById(R.id.followerlist);
            followerCountText = (TextView) itemView.findViewById(R.id.tvfollowercount);
            postCountText = (TextView) itemView.findViewById(R.id.tvpostcount);
            topicCountText = (TextView) itemView.findViewById(R.id.tvtopiccount);
            topicListLayout = (ViewGroup) itemView.findViewById(R.id.topiclist);
            topicOpenLayout = (RelativeLayout) itemView.findViewById(R.id.topiclistopenlayout);
            topicOpenImage = (ImageView) itemView.findViewById(R.id.topicopenimage);

            followingHeaderText = (TextView) itemView.findViewById(R.id.guru_following_header);

            textLinear = (LinearLayout) itemView.findViewById(R.id.text_linear);
            // The text entry row starts hidden whatever the layout says.
            textLinear.setVisibility(View.GONE);

            feedNameText = (TextView) itemView.findViewById(R.id.guru_name_feed);

            feedLayout = (RelativeLayout) itemView.findViewById(R.id.guru_feed_relative);

            postLinearLayout = (LinearLayout) itemView.findViewById(R.id.guru_post_linear);

            postLayout = (RelativeLayout) itemView.findViewById(R.id.guru_post);

            postText = (TextView) itemView.findViewById(R.id.guru_post_text);

            postTimeText = (TextView) itemView.findViewById(R.id.guru_post_time);

            postMoreText = (TextView) itemView.findViewById(R.id.guru_post_more);

            messageInput = (EmojiconEditText) v.findViewById(R.id.message_input);
            sendButton = (ImageButton) v.findViewById(R.id.send_button);
            chatText = (TextView) v.findViewById(R.id.chat_text_id);
            emojiconsContainer = (FrameLayout) v.findViewById(R.id.emojicons);
            attachButton = (ImageView) v.findViewById(R.id.conv_attach);
            emoticonsButton = (ImageView) v.findViewById(R.id.emoticons_button);

            guruImage.setOnClickListener(this);
            guruImageEdit.setOnClickListener(this);
            emoticonsButton.setOnClickListener(this);
            attachButton.setOnClickListener(this);
            sendButton.setOnClickListener(this);
            postMoreText.setOnClickListener(this);
            followButton.setOnClickListener(this);
            messageInput.setOnClickListener(this);
            locationEdit.setOnClickListener(this);
            topicOpenImage.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.guru_image_edit:
                    // GuruPhotoDialogListener receives the adapter and the same labels, so it can
                    // map the chosen index back to its label.
                    final CharSequence[] options = { "Take Photo", "Choose from Gallery", "Cancel" };
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Add Photo or Video!");
                    builder.setItems(options, new GuruPhotoDialogListener(GuruHeaderAdapter.this, options));
                    builder.show();
                    break;
                case R.id.guru_image:
                    openImagePreviewFor(GuruHeaderAdapter.this, v);
                    break;
                case R.id.emoticons_button:
                    toggleEmojicons(false, R.id.emojicons, emojiconsContainer);
                    break;
                // The conversation id is "guru." followed by guru.imageUrl, the same form used by
                // openChat and sendMessage. It is stored on the fragment before the attachment
                // dialog opens.
                case R.id.conv_attach : {
                    GuruMasterFragment.AttachmentHolder source =  ((GuruMasterFragment.AttachmentHolder) imageSourceListener);
                    final String guruCid = AppUtils.newBuilderWith("guru.").append(guru.imageUrl).toString();
                    final CharSequence[] items = { "Take Photo", "Take Video", "Choose from Gallery", "Cancel" };
                    GuruMasterFragment fragment = source.getFragment();
                    fragment.cid = guruCid;
                    AlertDialog.Builder attachBuilder = new AlertDialog.Builder(fragment.getActivity());
                    attachBuilder.setTitle("Add Photo or Video!");
                    attachBuilder.setItems(items, new AttachmentDialogListener(source, items));
                    attachBuilder.show();
                    break;
                }
                case R.id.send_button:
                    sendMessageFor(GuruHeaderAdapter.this, messageInput);
                    break;
                case R.id.followbutton:
                    // guru.closed is read as the follow state: true calls unfollowGuru and false
                    // calls followGuru. If the listener is unset or has been collected, the tap
                    // does nothing.
                    if (viewMode == GURU_HOME_USER_VIEW){
                        if((listener != null)&&(listener.get()!= null)){
                            if (guru.closed)
                                ((GuruMasterFragment)listener.get()).unfollowGuru(guru);
                            else
                                ((GuruMasterFragment)listener.get()).followGuru(guru);
                        }
                    } else {
                        toggleEditMode(GuruHeaderAdapter.this);
                    }
                    break;
                case R.id.tvlocationedit:
                    new LocationClickListener().onClick(v);
                    break;
                case R.id.guru_post_more:
                    onPostMoreClicked(GuruHeaderAdapter.this);
                    break;
                // Setting the flag to true first makes toggleEmojicons take its hiding branch.
                // Tapping the input therefore always ends with the emoji panel closed.
                case R.id.message_input:
                    emojiPanelOpen = true;
                    toggleEmojicons(false, R.id.emojicons, emojiconsContainer);
                    break;
                // The arrow icon is swapped to match the new state before showTopics rebuilds the
                // list from that state.
                case R.id.topicopenimage:
                    topicsExpanded = !topicsExpanded;
                    if(topicsExpanded){
                        holder.topicOpenImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_black_24dp));
                    } else {
                        holder.topicOpenImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_black_24dp));
                    }
                    showTopics();
                    break;
            }
        }

        /**
         * Html.fromHtml parses the post, and then every URLSpan is replaced by a BloggerLinkSpan
         * covering the same character range. clearSpans also drops all other styling spans, so
         * only the links stay marked up. The second half turns guru.shareUrl into a relative time
         * label.
         */
        public void bindPost(String post) {
            postText.setText(Html.fromHtml(post));
            postText.setMovementMethod(LinkMovementMethod.getInstance());
            CharSequence  text = postText.getText();
            if (text instanceof Spannable) {
                Log.d("gurupost","inside");
                int end = text.length();
                Spannable sp = (Spannable) text;
                URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
                SpannableStringBuilder style = new SpannableStringBuilder(text);
                style.clearSpans();
                for(URLSpan url:urls) {
                    BloggerLinkSpan myURLSpan = new BloggerLinkSpan(url.getURL(),context);
                    style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                postText.setText(style);
            }

            // shareUrl must be all digits, or Long.parseLong throws NumberFormatException. Its
            // digits are counted and the value is padded with zeros up to 13 digits. For example,
            // 1700000000 has 10 digits, is multiplied by 10 three times and becomes 1700000000000.
            long ago = 0;
            if (guru.shareUrl != null) {
                long time = Long.parseLong(guru.shareUrl);
                long tmp = time;
                int i = 0;
                while (tmp > 0) {
                    tmp = tmp / 10;
                    i++;
                }
                // scale seconds-based timestamps up to milliseconds (13 digits)
                if (i < 13) {
                    for (int j=13-i; j>0; j--)
                        time = time * 10;
                }
                ago = time;
            }
            // When ago stays 0, a label is still computed here, but it is replaced by an empty
            // string below.
            long now = new Date().getTime();
            String timeAgo = "";
            timeAgo = DateUtils.getRelativeTimeSpanString(ago, now, DateUtils.SECOND_IN_MILLIS).toString();
            if (timeAgo != null) {
                try {
                    // URLDecoder only changes '%' sequences and '+' signs. A stray '%' makes it
                    // throw IllegalArgumentException, which this catch does not handle.
                    timeAgo = URLDecoder.decode(timeAgo,"UTF-8");
                }catch (UnsupportedEncodingException e){
                }
            }
            // A zero or negative time shows nothing. Zero is left when shareUrl is null.
            if (ago > 0)
                postTimeText.setText(timeAgo);
            else
                postTimeText.setText("");
        }

        /**
         * Each opening builds a new EmojiconsFragment and replaces whatever was in the container.
         * The soft keyboard is hidden first if any view has focus. The context must be a
         * FragmentActivity, or the casts throw ClassCastException.
         */
        public void toggleEmojicons(boolean useSystemDefaults, int containerId, FrameLayout container) {
            if (GuruHeaderAdapter.this.emojiPanelOpen) {
                container.setVisibility(View.GONE);
                GuruHeaderAdapter.this.emojiPanelOpen = false;
            } else {
                GuruHeaderAdapter.this.emojiPanelOpen = true;

                EmojiconsFragment fragment;
                fragment = new EmojiconsFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("useSystemDefaults", useSystemDefaults);
                fragment.setArguments(bundle);
                GuruHeaderAdapter.this.emojiconsFragment = fragment;
                View view = ((FragmentActivity) GuruHeaderAdapter.this.context).getCurrentFocus();
                if (view != null) {
                    ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {
                        @Override
                        public void onReceiveResult(int resultCode, Bundle receivedBundle) {
                            super.onReceiveResult(resultCode, receivedBundle);
                        }
                    };
                    InputMethodManager inputMethodManager = (InputMethodManager) GuruHeaderAdapter.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    container.setVisibility(View.VISIBLE);
                    ((FragmentActivity) GuruHeaderAdapter.this.context).getSupportFragmentManager().beginTransaction().replace(containerId, GuruHeaderAdapter.this.emojiconsFragment).commit();
                } else {
                    container.setVisibility(View.VISIBLE);
                    ((FragmentActivity) GuruHeaderAdapter.this.context).getSupportFragmentManager().beginTransaction().replace(containerId, GuruHeaderAdapter.this.emojiconsFragment).commit();
                }
            }
        }

        /**
         * Passes the chosen emoji to messageInput through the library's helper, so emoji always go
         * into the chat input and never into the profile edit fields.
         */
        @Override
        public void onEmojiconClicked(Emojicon emojicon) {
            EmojiconsFragment.input(messageInput, emojicon);
        }
        @Override
        public void onEmojiconBackspaceClicked(View v) {
            EmojiconsFragment.backspace(messageInput);
        }


    }

    /**
     * Strips backslashes and double quotes from the href, which keeps escaping left by the HTML
     * out of the URL. On click it opens the link in WebviewActivity using the adapter's context.
     */
    public class BloggerLinkSpan extends ClickableSpan {

        public String url;

        public BloggerLinkSpan(String url, Context context) {
            this.url = url;
            this.url = this.url.replace("\\","");
            this.url = this.url.replace("\"","");
        }

        @Override
        public void onClick(View widget) {
            BloggerHome home = new BloggerHome();
            home.setUrl(url);
            // The guru toolbar colour resource id is passed through setOrder.
            home.setOrder(R.color.toolbar_background_gurus);
            WebviewActivity.launch(home,context,false);
        }
    }

    public GuruMasterFragment.GuruViewMode getViewMode() {
        return viewMode;
    }

    /**
     * Static wrapper so the holder can call through the adapter reference. It simply opens the
     * chat.
     */
    static public void onPostMoreClicked(GuruHeaderAdapter guruHeaderAdapter) {
        guruHeaderAdapter.openChat();
    }

    /**
     * Opens ChatActivity for the conversation "guru." plus guru.imageUrl. The conversation is
     * titled "@" plus guru.author, and write is set to 1.
     */
    public final void openChat() {
        final String guruCid = AppUtils.newBuilderWith("guru.").append(guru.imageUrl).toString();
        Log.d("gurupostmore",guru.author);
        Intent intent = new Intent(context, ChatActivity.class);
        Bundle bundle = AppUtils.bundleString("cid", guruCid);
        bundle.putString("convname", AppUtils.newBuilderWith("@").append(guru.author).toString());
        bundle.putInt("write", 1);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Reads a URI string from the view's tag under R.id.imageView1 and does nothing if no tag was
     * set. The uid query value names the file. If there is a type parameter, everything from the
     * first "type" onward is cut off: "…?uid=7&type=2" gives data "…?uid=7&" and fileName "7.jpg".
     * The context must be an Activity, and the result comes back with request code 111.
     */
    public final void openImagePreview(View view) {
        String gurudata = (String)(view.getTag(R.id.imageView1));
        String data = gurudata;
        if (gurudata == null)
            return;
        Uri uri = Uri.parse(gurudata);
        String fileName = null;
        if (uri.getQueryParameter("uid") != null)
            fileName = uri.getQueryParameter("uid") + ".jpg";

        if (uri.getQueryParameter("type") != null) {
            int index = gurudata.indexOf("type");
            if (index != -1) {
                data = gurudata.substring(0, index);
            }
        }

        Intent intent = new Intent(context, ChatUploadImagePreview.class);
        intent.putExtra("data", data);
        intent.putExtra("fileName", fileName);
        intent.putExtra("forceDownload", 1);
        ((Activity) context).startActivityForResult(intent, 111);
    }

    /**
     * When collapsed, max is the smaller of 2 and the topic count, and row 1 is replaced by a
     * summary row. With 5 topics that is the first topic name and then "and 4 more topics". With 1
     * topic only that topic is shown. When expanded, every attachment's url is listed as a topic
     * name.
     */
    public final void showTopics() {
        int max = 2;
        holder.topicListLayout.setVisibility(View.VISIBLE);
        // Clearing first makes repeated calls rebuild the list instead of adding to it.
        holder.topicListLayout.removeAllViews();
        if (!topicsExpanded) {
            if (guru.attachments.size() <= 2){
                max = guru.attachments.size();
            }
        } else {
            max = guru.attachments.size();
        }
        for (int i = 0; i < max; i++) {
            View header;
            if ((i == 1) && (!topicsExpanded)) {
                ViewGroup viewGroup = holder.topicListLayout;
                int tmp = (guru.attachments.size()) - 1;
                header = LayoutInflater.from(context).inflate(R.layout.topic_more_item, holder.topicListLayout, false);
                RelativeLayout topicMoreView = (RelativeLayout) header.findViewById(R.id.topic_more_relative_layout);
                TextView textView = (TextView) header.findViewById(R.id.topicmoreview);
                textView.setText(AppUtils.newBuilderWith("and ").append(Integer.toString(tmp)).append(" more topics").toString());
                topicMoreView.setOnClickListener(holder);
                viewGroup.addView(header, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                ViewGroup viewGroup = holder.topicListLayout;
                String name = guru.attachments.get(i).url;
                header = LayoutInflater.from(context).inflate(R.layout.topic_item, holder.topicListLayout, false);
                RelativeLayout topicMoreView = (RelativeLayout) header.findViewById(R.id.topic_relative_layout);
                TextView textView = (TextView) header.findViewById(R.id.topicview);
                textView.setText(name);
                // Each topic row is tagged with its name, and its click goes to the holder's
                // shared onClick.
                header.setTag(name);
                topicMoreView.setOnClickListener(holder);
                viewGroup.addView(header, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

        }
    }

    static public void openImagePreviewFor(GuruHeaderAdapter guruHeaderAdapter, View v) {
        guruHeaderAdapter.openImagePreview(v);
    }

    /**
     * Entering edit mode copies author, description and parentId into the name, location and about
     * fields. Leaving it writes the edited text back through the setters and then calls
     * updateProfile. The follow button doubles as the EDIT and SAVE control for this mode.
     */
    static public void toggleEditMode(GuruHeaderAdapter guruHeaderAdapter) {
        guruHeaderAdapter.editing = !guruHeaderAdapter.editing;
        if (guruHeaderAdapter.editing) {
            guruHeaderAdapter.holder.personnelFieldsView.setVisibility(View.GONE);
            guruHeaderAdapter.holder.personnelFieldsEditView.setVisibility(View.VISIBLE);
            guruHeaderAdapter.holder.nameEdit.setText(guruHeaderAdapter.guru.author);
            guruHeaderAdapter.holder.locationEdit.setText(guruHeaderAdapter.guru.description);
            guruHeaderAdapter.holder.aboutEdit.setText(guruHeaderAdapter.guru.parentId);
            guruHeaderAdapter.holder.guruImageEdit.setVisibility(View.VISIBLE);
            guruHeaderAdapter.holder.followButton.setText("SAVE");
        } else {
            guruHeaderAdapter.guru.setAuthor(guruHeaderAdapter.holder.nameEdit.getText().toString());
            guruHeaderAdapter.guru.setDescription(guruHeaderAdapter.holder.locationEdit.getText().toString());
            guruHeaderAdapter.guru.setParentId(guruHeaderAdapter.holder.aboutEdit.getText().toString());
            guruHeaderAdapter.holder.followButton.setText("EDIT");
            guruHeaderAdapter.holder.personnelFieldsView.setVisibility(View.VISIBLE);
            guruHeaderAdapter.holder.personnelFieldsEditView.setVisibility(View.GONE);
            ((GuruMasterFragment)guruHeaderAdapter.listener.get()).updateProfile(guruHeaderAdapter.guru);
            guruHeaderAdapter.holder.guruImageEdit.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a searchable FilterDialogFragment of type 10 with the guru toolbar colour. Pressing
     * the keyboard search action copies the typed text into locationEdit but leaves the dialog
     * open. The context must be a GuruActivity, whose fragment's child fragment manager hosts the
     * dialog.
     */
    public void openLocationDialog() {
        FilterDialogFragment location = new FilterDialogFragment();
        location.searchBarEnabled = true;
        location.setListener(this);
        location.imeOptions = EditorInfo.IME_ACTION_SEARCH;
        location.editorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    holder.locationEdit.setText(v.getText().toString());
                    handled = true;
                }

                return handled;
            }
        };
        location.toolbarColor = context.getResources().getColor(R.color.toolbar_background_gurus);
        location.filterHint = "Location";
        location.filterType = 10;
        GuruActivity activity =(GuruActivity) context;
        location.show(activity.fragment.getChildFragmentManager(), "");
    }

    /**
     * The remaining FilterDialogListener callbacks are intentionally empty; only onFilterSearch
     * acts on the location dialog.
     */
    @Override
    public void onFilterCancelled(DialogFragment dialog, int type) {

    }

    @Override
    public void onFilterApplied(DialogFragment dialog, ArrayList<Follower> users, int type) {
    }

    @Override
    public void onCategoriesChanged(DialogFragment dialog, ArrayList<Address2> tags, int type) {
    }

    @Override
    public void onFilterConfirmed(DialogFragment dialog, ArrayList<SectionItem> locations, int type) {
    }

    /**
     * The entry "Reset" starts a lookup of the current position and keeps the dialog open. Any
     * other entry is written into locationEdit and the dialog is dismissed. filter.url must not be
     * null.
     */
    @Override
    public void onFilterSearch(DialogFragment dialog, MediaItem filter, int type) {
        boolean flag = false ;
        if (filter.url.equals("Reset")) {
            flag = true ;
            double lat = 0, lon = 0;
            LocationManager locationManager = null;
            Location loc = null ;
            try {
                locationManager = (LocationManager) context.getSystemService(context.LOCATION_SERVICE);
                boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                Log.v("isGPSEnabled", "=" + isGPSEnabled);

                boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                Log.v("isNetworkEnabled", "=" + isNetworkEnabled);

                // The network provider is asked first and GPS second. When both are enabled, the
                // GPS last-known result replaces the network one, whatever it is.
                if (isGPSEnabled || isNetworkEnabled) {

                    if (isNetworkEnabled) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                1, 1, GuruHeaderAdapter.this);
                        Log.d("Network", "Network");

                        loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    }

                    // if GPS Enabled get lat/long using GPS Services
                    if (isGPSEnabled) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                1, 1, GuruHeaderAdapter.this);
                        Log.d("GPS Enabled", "GPS Enabled");

                            loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                    }
                    // Updates are removed right after being requested, so the position comes only
                    // from the last-known fixes. A missing location permission throws
                    // SecurityException, which the catch below swallows.
                    locationManager.removeUpdates(GuruHeaderAdapter.this);


                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (loc != null) {
                lat = loc.getLatitude();
                lon = loc.getLongitude();

                // The coordinates and the adapter go to LocationFetchTask. It runs on the shared
                // thread pool, so several lookups can run at the same time.
                LocationFetchTask task = new LocationFetchTask(this, lat, lon);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }

        if (!flag) {
            holder.locationEdit.setText(filter.url);
            dialog.dismiss();
        }
    }

    static public void sendMessageFor(GuruHeaderAdapter guruHeaderAdapter, EmojiconEditText v) {
        guruHeaderAdapter.sendMessage(v);
    }

    /**
     * Empty or whitespace-only input is ignored, and the stored text is trimmed. The packet is
     * only built inside the keep-alive callback, and its result is used as the AES key bytes.
     * Cipher.init rejects keys that are not 16, 24 or 32 bytes long. The catch then swallows that
     * failure, and the message is neither saved nor cleared from the input.
     */
    public final void sendMessage(final EmojiconEditText view) {
        Log.d("mMessageText", view.getText().toString());
        if ((view.getText() != null) && (!view.getText().toString().trim().isEmpty())) {

            String mMessageText = view.getText().toString().trim();
            final String guruId = AppUtils.newBuilderWith("guru.").append(guru.imageUrl).toString();
            final String message = mMessageText;
            JournalUtils journalUtils = null;
            journalUtils.checkKeepAlive(context, guruId, new KeepAliveListener() {
                @Override
                public void onResult(String result) {
                    String secretKey = result;
                    try {
                        JournalUtils util = null;

                        Bundle packet = new Bundle();
                        byte[] raw = secretKey.getBytes();
                        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
                        Cipher cipher = Cipher.getInstance("AES");
                        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
                        byte[] encrypted = cipher.doFinal(message.getBytes());
                        String encrypt = util.encodeBase64(encrypted);
                        packet.putString("message", encrypt);

                        // A missing email falls back to "DefaultUser" and a missing display name
                        // to an empty string.
                        String email = RediffApplication.appHelper.getString("email", "DefaultUser");
                        packet.putString("sendername", RediffApplication.appHelper.getString("display_name", ""));
                        packet.putString("username", email);
                        packet.putString("message", message);

                        // set unique msgId
                        SecureRandom secureRandom = new SecureRandom();
                        // Adding a random long to the clock can wrap past Long.MAX_VALUE, so ids
                        // may be negative.
                        String msgId = String.valueOf(System.currentTimeMillis() + (secureRandom.nextLong()));
                        packet.putString("msgId", msgId);
                        // isSent false makes saveMessageToDb store send_status "N".
                        packet.putBoolean("isSent", false);
                        packet.putString("messageCid",AppUtils.newBuilderWith("guru.").append(guru.imageUrl).toString() );
                        saveMessage(packet);
                        view.setText("");
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Synchronized on the adapter, so saves started from overlapping callbacks run one at a time.
     */
    public final synchronized void saveMessage(Bundle packet) {
        saveMessageToDb(packet);

    }
    /**
     * Turns a message Bundle into a ChatMessageProvider row. A missing "attachment" reads as 0, so
     * the text messages from sendMessage skip the attachment branch. A missing cTime defaults to
     * the current time in seconds, not milliseconds.
     */
    public final void saveMessageToDb(Bundle data) {

        String msgId = data.getString("msgId");
        String mtext = data.getString("message");
        String cid = data.getString("messageCid");
        int attachmentValue = data.getInt("attachment");
        boolean isSent = data.getBoolean("isSent");
        long time = data.getLong("cTime", System.currentTimeMillis() / 1000);
        String send_status;

        if (isSent)
            send_status = "Y";
        else
            send_status = "N";

        String sendername = data.getString("sendername");
        String senderid = data.getString("username");

        ContentValues values = new ContentValues();
        values.put("convid", cid);
        values.put("messageid", msgId);

        values.put("sender", senderid);
        values.put("senderName", sendername);
        values.put("attachment", attachmentValue);
        values.put("visible", "Y");
        values.put("send_status", send_status);
        values.put("self", "Y");
        values.put("mtext", mtext);
        values.put("time", time);
        // A local attachment path wins over a remote one. The remote name is stored only together
        // with the remote path.
        if (attachmentValue == 1) {
            try {
                String localAttachPath = data.getString("localAttachPath");
                String attachPath = data.getString("attachPath");
                String attachName = data.getString("attachName");

                Log.d("tag_extra_video", "addtodb localAttachpath: " + localAttachPath);
                Log.d("tag_extra_video", "addtodb attachpath: " + attachPath);

                if (localAttachPath != null) {
                    values.put("local_attachment_path", localAttachPath);
                } else if (attachPath != null) {
                    values.put("attachment_path", attachPath);
                    values.put("attachment_name", attachName);
                }

            } catch (NullPointerException ne) {
                ne.printStackTrace();
            }
            values.put("attachment_type", data.getString("attachType"));
        }
        Log.d("ContentValues: ", String.valueOf(values));
        // The row is inserted first, then the conversation timestamp is updated, then
        // ChatMessageSendService is started with action conv_send_msg. All of this happens under
        // the adapter's lock.
        synchronized (this) {
            Uri inserturi = context.getContentResolver().insert(ChatMessageProvider.contentUri, values);

            Log.d("ContentValues: ", "inserturi: " + inserturi);
            values.clear();
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.conversationId = cid;
            chatMessage.time = time;
            chatMessage.messageText = mtext;
            ChatMessage.updateConversationTimeStamp(context, chatMessage, false);

            Intent intent = new Intent(context, ChatMessageSendService.class);
            intent.setAction("conv_send_msg");
            context.startService(intent);
        }

        // The toast appears whatever the insert returned. The guru is then followed if guru.closed
        // is false, using the same meaning of closed as the follow button.
        Toast.makeText(context, "Sent to Guru Successfully.", Toast.LENGTH_SHORT).show();
        if(!guru.closed) {
            ((GuruMasterFragment) listener.get()).followGuru(guru);
        }
    }

    /**
     * These LocationListener callbacks are intentionally empty; the adapter is only registered for
     * the short time inside onFilterSearch.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
