/*
 * Runs a profile screen as one list: a header row from the header adapter on top of the reads rows
 * from the reads adapter, both drawing images through one shared loader. ProfileTask loads the
 * profile on the first onActivityCreated and on every pull, with at most one load running at a
 * time, and showProfile pushes its result into both adapters. Follow, unfollow and edit actions go
 * through RequestTask, which sends one request to the background service and then starts a new
 * load. Camera and picker results arrive in onActivityResult and become either a profile photo
 * upload or a queued attachment message.
 */
package app.chat.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.adapters.GuruHeaderAdapter;
import com.jallenor.android.journalism.service.UserInfoUploadService;
import com.jallenor.android.journalism.ui.GuruActivity;
import com.jallenor.android.journalism.ui.GuruTopicArticleActivity;
import com.jallenor.androidlib.RediffApplication;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;

import app.chat.message.Article;
import app.chat.message.ArticleDetail;
import app.chat.message2.ChatUtils;
import app.chat.message2.ServiceHelper;
import app.exception.ServiceException;
import app.image.cache.ConversationHelper;
import app.journalism.parser.GuruProfileParser;
import app.journalism.util.JournalUtils;
import app.response.ServerResponse;
import app.sync.SyncAdapter;
import app.ui.adapter.RecentReadsAdapter;
import com.github.mrengineer13.snackbar.SnackBar;
import app.ui.touch.Selectable;
import j.b.JsonException;
import j.b.JsonObject;

/**
 * A guru's or a user's profile, hosted by GuruActivity: the profile header (GuruHeaderAdapter) on
 * top of the reads list (RecentReadsAdapter). The profile is the GURU_HOME answer for the
 * "guruProfileId" argument, read by GuruProfileParser.parseProfile; pull to refresh loads it
 * again.
 *
 * Someone else's profile can be followed, chatted with (text and attachments go to the guru's
 * conversation "guru.<personid>") and its topics and gurus opened. The user's own profile is
 * edited in place instead: name, location, about and photo.
 *
 * Request codes of the activities the header and its dialogs start from here: 6 (camera) and 1
 * (gallery) change the profile photo; 2 (camera photo), 3 (camera video) and 5 (gallery) send an
 * attachment to the guru.
 */
public class GuruMasterFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        Selectable, GuruActivity.Callbacks {

    /**
     * GURU_HOME_USER_VIEW: someone else's profile, whose header button follows and unfollows.
     * USER_HOME_USER_VIEW: the user's own profile, whose header button edits it.
     */
    public enum GuruViewMode {
        GURU_HOME_USER_VIEW, USER_HOME_USER_VIEW
    }

    /**
     * Implemented by activities that can host this fragment.
     */
    public interface GuruMasterListener {
    }

    /**
     * The header's attachment source: gives the header's attach dialog this fragment, which
     * starts the camera or the picker and receives the result.
     */
    public static class AttachmentHolder implements GuruHeaderAdapter.ImageSourceListener {
        public final GuruMasterFragment fragment;

        public AttachmentHolder(GuruMasterFragment fragment) {
            this.fragment = fragment;
        }

        public GuruMasterFragment getFragment() {
            return fragment;
        }
    }

    /**
     * Stays empty when no argument is given, and then ownProfile is false.
     */
    public String guruProfileId;
    public boolean ownProfile;
    public GuruViewMode viewMode = GuruViewMode.GURU_HOME_USER_VIEW;
    /** The conversation attachments are sent to; the header sets it when attach is tapped. */
    public String cid;
    /** Camera output for a new profile photo (request 6). */
    public File cropTempFile;
    /** Camera outputs for attachments (requests 2 and 3). */
    public File cameraPhotoFile, cameraVideoFile;

    public SwipeRefreshLayout refreshLayout;
    public ListView listView;
    /**
     * Thumbnails are sized by image_thumbnail_size; the header and the reads rows share this
     * loader.
     */
    public ConversationHelper imageLoader;
    public GuruHeaderAdapter headerAdapter;
    public RecentReadsAdapter readsAdapter;
    public ArticleDetail profile;
    /**
     * The running or the last load: onRefresh checks it so loads never overlap, and onDestroy
     * cancels it.
     */
    public ProfileTask profileTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // With no arguments, or no key, the id is the empty string.
        guruProfileId = args != null ? args.getString("guruProfileId", "") : "";
        String myProfileId = RediffApplication.appHelper.getString("profileId", "");
        // The isEmpty check keeps a missing argument from matching a missing stored profileId.
        ownProfile = !TextUtils.isEmpty(guruProfileId) && guruProfileId.equals(myProfileId);
        // Fixed for the fragment's life and copied into both adapters in onCreateView.
        viewMode = ownProfile ? GuruViewMode.USER_HOME_USER_VIEW : GuruViewMode.GURU_HOME_USER_VIEW;
        // The activity forwards its emoji panel events to this fragment's header.
        if (getActivity() instanceof GuruActivity) {
            ((GuruActivity) getActivity()).setFragmentRef(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.guru_master_fragment, container, false);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.guru_master_refresh);
        refreshLayout.setColorSchemeResources(R.color.swipe_color_1, R.color.swipe_color_2, R.color.swipe_color_3,
                R.color.swipe_color_4);
        refreshLayout.setOnRefreshListener(this);
        listView = (ListView) view.findViewById(R.id.guru_master_list);

        // The second argument is the thumbnail size in pixels that the header and the rows load
        // at.
        imageLoader = new ConversationHelper(getActivity(),
                getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size));
        imageLoader.setPlaceholderImage(R.drawable.image_default);

        // The header starts empty and is filled once the profile arrives. It has to be added
        // before the adapter is set.
        headerAdapter = new GuruHeaderAdapter(getActivity(), imageLoader, new ArticleDetail());
        headerAdapter.setListener(this);
        headerAdapter.imageSourceListener = new AttachmentHolder(this);
        headerAdapter.viewMode = viewMode;
        // INVISIBLE rather than GONE, so the empty header keeps its height until showProfile makes
        // it visible.
        headerAdapter.holder.itemView.setVisibility(View.INVISIBLE);
        // Added as a header that can't be selected and carries no data object.
        listView.addHeaderView(headerAdapter.holder.itemView, null, false);

        readsAdapter = new RecentReadsAdapter(getActivity(), imageLoader, R.layout.recent_read, new ArrayList<Object>());
        // The list given to the constructor is replaced at once; showProfile replaces items again
        // on every load.
        readsAdapter.items = new ArrayList<Article>();
        readsAdapter.viewMode = viewMode;
        readsAdapter.setListener(this);
        listView.setAdapter(readsAdapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load runs only once the activity exists, because the task's callbacks use
        // getActivity.
        onRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (profileTask != null) {
            // With cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so the
            // views of a destroyed fragment are never touched.
            profileTask.cancel(true);
        }
    }

    /**
     * Loads the profile again, unless a load is already running.
     */
    @Override
    public void onRefresh() {
        // A PENDING or RUNNING task blocks a new one, so a pull during a load just joins it; that
        // load's onPostExecute then hides the spinner.
        if (profileTask != null && profileTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }
        // An AsyncTask can run only once, so each load needs a new instance.
        profileTask = new ProfileTask();
        profileTask.execute();
    }

    /**
     * Shows or hides the pull-to-refresh spinner, on the spinner's own thread.
     */
    public static void setRefreshing(GuruMasterFragment fragment, boolean refreshing) {
        if (fragment.refreshLayout != null) {
            // Does nothing before onCreateView has set refreshLayout; RefreshRunnable2 applies the
            // state when the posted runnable runs.
            fragment.refreshLayout.post(new RefreshRunnable2(fragment, refreshing));
        }
    }

    /**
     * Fills the header and the reads list with a freshly parsed profile.
     */
    public final void showProfile(ArticleDetail detail) {
        profile = detail;
        headerAdapter.guru = detail;
        GuruHeaderAdapter.ViewHolder holder = headerAdapter.holder;
        holder.itemView.setVisibility(View.VISIBLE);

        // The detail's fields carry the profile as follows: author is the name, description the
        // location, parentId the about text, summary the photo URL and closed whether the guru is
        // followed; expanded switches the guru-only sections.
        holder.nameText.setText(detail.author);
        holder.locationText.setText(detail.description);
        holder.aboutText.setText(detail.parentId);
        holder.feedNameText.setText(detail.author);
        if (getActivity() instanceof GuruActivity && !TextUtils.isEmpty(detail.author)) {
            ((GuruActivity) getActivity()).setToolbarTitle(detail.author);
        }

        // The tag is what the header's picture preview opens.
        holder.guruImage.setTag(R.id.imageView1, detail.summary);
        // The tag is set even when the URL is empty, but only a non-empty URL is loaded, so with
        // none the image view keeps what it showed.
        if (!TextUtils.isEmpty(detail.summary)) {
            imageLoader.loadImage(detail.summary, holder.guruImage);
        }

        if (viewMode == GuruViewMode.GURU_HOME_USER_VIEW) {
            holder.followButton.setText(detail.closed ? "UNFOLLOW" : "FOLLOW");
        } else if (!headerAdapter.editing) {
            holder.followButton.setText("EDIT");
        }

        // Followers and topics are only known for gurus.
        holder.followerListLayout.setVisibility(detail.expanded ? View.VISIBLE : View.GONE);
        // Each count is passed to formatCount as a string; following is the sum of replyCount and
        // pageCount, so for example 3 and 4 show 7.
        holder.followerCountText.setText(JournalUtils.formatCount(String.valueOf(detail.viewCount)));
        holder.followingCountText.setText(JournalUtils.formatCount(String.valueOf(detail.replyCount + detail.pageCount)));
        holder.postCountText.setText(JournalUtils.formatCount(String.valueOf(detail.likeCount)));
        holder.topicCountText.setText(JournalUtils.formatCount(String.valueOf(detail.commentCount)));
        // The topics opener shows only for a guru profile with at least one entry in attachments;
        // otherwise both the opener and the list are hidden.
        if (detail.expanded && detail.attachments != null && !detail.attachments.isEmpty()) {
            holder.topicOpenLayout.setVisibility(View.VISIBLE);
            headerAdapter.showTopics();
        } else {
            holder.topicOpenLayout.setVisibility(View.GONE);
            holder.topicListLayout.setVisibility(View.GONE);
        }

        // The guru's last post, and the box to write to the guru, on someone else's guru profile.
        if (!TextUtils.isEmpty(detail.lastUpdated)) {
            holder.feedLayout.setVisibility(View.VISIBLE);
            holder.bindPost(detail.lastUpdated);
        } else {
            holder.feedLayout.setVisibility(View.GONE);
        }
        holder.textLinear.setVisibility(detail.expanded && !ownProfile ? View.VISIBLE : View.GONE);

        readsAdapter.model = detail;
        // A null items list becomes an empty one, so the adapter's items are never null.
        readsAdapter.items = detail.items != null ? detail.items : new ArrayList<Article>();
        readsAdapter.notifyDataSetChanged();
    }

    /**
     * The follow button of a guru or topic row in the reads list. A guru row of the user's own
     * list is a guru the user follows.
     */
    public void handleFeedItem(Article item) {
        if (item == null) {
            return;
        }
        // A GURU row in the user's own list counts as followed even when its followed flag is
        // false, so ownProfile true with followed false still sends an unfollow.
        boolean following = item.followed || (item.type == Article.ProfileItemType.GURU && item.ownProfile);
        // Only GURU rows and TOPIC rows that have a name send anything; NEWS and MORE rows fall
        // through and nothing happens.
        if (item.type == Article.ProfileItemType.GURU) {
            if (following) {
                Bundle args = new Bundle();
                args.putString("guruProfileId", item.personId);
                // The unfollow names the guru by personId under guruProfileId, the same key
                // unfollowGuru uses.
                new RequestTask(SyncAdapter.SyncType.GURU_UNFOLLOW).execute(args);
            } else {
                // FollowGuruTask reads its params as an Article[].
                new FollowGuruTask(this, item).execute(new Article[]{item});
            }
        } else if (item.type == Article.ProfileItemType.TOPIC && item.topicName != null) {
            if (following) {
                new UnfollowTopicTask(this).execute(item);
            } else {
                Bundle args = new Bundle();
                // Follow requests are type 3, with spaces in the topic name as underscores.
                args.putInt("type_string", 3);
                // For example, "World News" is sent as "World_News".
                args.putString("topic_name_string", item.topicName.replace(" ", "_"));
                new RequestTask(SyncAdapter.SyncType.FOLLOW_TOPIC).execute(args);
            }
        }
    }

    /**
     * The header's follow button on a guru profile.
     */
    public void followGuru(ArticleDetail guru) {
        Article article = new Article();
        article.type = Article.ProfileItemType.GURU;
        // The profile detail keeps the guru's person id in its imageUrl field, and this sends it
        // on as personId.
        article.personId = guru.imageUrl;
        article.guruName = guru.author;
        new FollowGuruTask(this, article).execute(new Article[]{article});
    }

    /**
     * The header's unfollow button on a followed guru's profile.
     */
    public void unfollowGuru(ArticleDetail guru) {
        Bundle args = new Bundle();
        args.putString("guruProfileId", guru.imageUrl);
        new RequestTask(SyncAdapter.SyncType.GURU_UNFOLLOW).execute(args);
    }

    /**
     * Saves the user's own profile after the header's edit: the full name split at its first
     * space, the location and the about-me text.
     */
    public void updateProfile(ArticleDetail guru) {
        String name = guru.author != null ? guru.author.trim() : "";
        // Worked through: " Jo  Ann Lee " is trimmed to "Jo  Ann Lee", which gives first name "Jo"
        // and last name "Ann Lee"; a single word gives an empty last name.
        int space = name.indexOf(' ');
        Bundle args = new Bundle();
        args.putString("firstname", space == -1 ? name : name.substring(0, space));
        args.putString("lastname", space == -1 ? "" : name.substring(space + 1).trim());
        // Missing fields are sent as empty strings rather than left out.
        args.putString("location", guru.description != null ? guru.description : "");
        args.putString("aboutme", guru.parentId != null ? guru.parentId : "");
        new RequestTask(SyncAdapter.SyncType.USERINFO_EDIT_NAME).execute(args);
    }

    /**
     * A guru row or a guru's "more" row: that guru's articles. A "more" row only carries the
     * guru's id, so the rest comes from the guru's row above it.
     */
    public void openGuruArticle(Article item) {
        if (item == null || getActivity() == null) {
            return;
        }
        Article guru = item;
        // Only a row without a name is looked up. If several GURU rows have the same personId, the
        // last one wins; with no match, the tapped row itself supplies the values, which valueOf
        // turns into empty strings.
        if (item.guruName == null && profile != null && profile.items != null) {
            for (Article row : profile.items) {
                if (row.type == Article.ProfileItemType.GURU && row.personId != null && row.personId.equals(item.personId)) {
                    guru = row;
                }
            }
        }
        Bundle extras = new Bundle();
        // GuruId always comes from the tapped row, even when the other extras come from the
        // matched guru row.
        extras.putString("GuruId", valueOf(item.personId));
        extras.putString("GuruName", valueOf(guru.guruName));
        extras.putString("GuruLocation", valueOf(guru.location));
        extras.putString("GuruImageUrl", valueOf(guru.profileImage));
        GuruTopicArticleActivity.launch(getActivity(), extras, false);
    }

    /**
     * A topic row or a topic's "more" row: the guru's articles of that topic.
     */
    public void openTopicArticle(String guruId, String topicName) {
        if (getActivity() == null) {
            return;
        }
        Bundle extras = new Bundle();
        extras.putString("GuruId", valueOf(guruId));
        // Name, location and photo come from the loaded profile, or are empty before any load has
        // finished.
        extras.putString("GuruName", profile != null ? valueOf(profile.author) : "");
        extras.putString("GuruLocation", profile != null ? valueOf(profile.description) : "");
        extras.putString("GuruImageUrl", profile != null ? valueOf(profile.summary) : "");
        extras.putString("TopicId", valueOf(topicName));
        GuruTopicArticleActivity.launch(getActivity(), extras, true);
    }

    /**
     * Maps null to the empty string, so the launched activity always finds every extra present.
     */
    private static String valueOf(String value) {
        return value != null ? value : "";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results, and results that arrive after the fragment has left its activity, are
        // dropped; every branch below needs the activity.
        if (resultCode != Activity.RESULT_OK || getActivity() == null) {
            return;
        }
        switch (requestCode) {
            // The camera's photo is read from cropTempFile, not from the returned intent.
            case 6:
                if (cropTempFile != null) {
                    uploadProfilePhoto(cropTempFile);
                }
                break;
            // The picked content Uri is turned into a file path, and a Uri with no resolvable path
            // is dropped.
            case 1:
                if (data != null && data.getData() != null) {
                    String path = ChatUtils.resolveFilePath(getActivity(), data.getData());
                    if (path != null) {
                        uploadProfilePhoto(new File(path));
                    }
                }
                break;
            case 2:
                if (cameraPhotoFile != null) {
                    sendAttachment(cameraPhotoFile, "image/jpeg");
                }
                break;
            case 3:
                if (cameraVideoFile != null) {
                    sendAttachment(cameraVideoFile, "video/mp4");
                }
                break;
            case 5:
                if (data != null && data.getData() != null) {
                    String path = ChatUtils.resolveFilePath(getActivity(), data.getData());
                    if (path != null) {
                        // The MIME type comes from the picked Uri, unlike the fixed types of the
                        // two camera cases.
                        sendAttachment(new File(path), ChatUtils.getMimeType(getActivity(), data.getData()));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Uploads the new photo in the background and shows it right away.
     */
    public final void uploadProfilePhoto(File photo) {
        // Nothing is uploaded or shown for a file that doesn't exist.
        if (!photo.exists()) {
            return;
        }
        Intent upload = new Intent(getActivity(), UserInfoUploadService.class);
        upload.putExtra("file_url", Uri.fromFile(photo).toString());
        upload.putExtra("file_name", photo.getName());
        getActivity().startService(upload);
        // The header shows the local file at once, without waiting for the upload.
        headerAdapter.holder.guruImage.setImageURI(Uri.fromFile(photo));
    }

    /**
     * Queues the file as an attachment message to the guru's conversation; the send service
     * uploads it.
     */
    public final void sendAttachment(File file, String mimeType) {
        if (!file.exists() || headerAdapter == null || headerAdapter.guru == null) {
            return;
        }
        // The header's cid wins when set; otherwise the id is "guru." followed by the person id,
        // which the profile keeps in imageUrl.
        String conversationId = !TextUtils.isEmpty(cid) ? cid : "guru." + headerAdapter.guru.imageUrl;
        Bundle packet = new Bundle();
        // The id is the current time in milliseconds plus a random long.
        packet.putString("msgId", String.valueOf(System.currentTimeMillis() + new SecureRandom().nextLong()));
        packet.putString("message", "");
        packet.putString("messageCid", conversationId);
        packet.putInt("attachment", 1);
        packet.putString("localAttachPath", "file://" + file.getAbsolutePath());
        packet.putString("attachType", mimeType);
        packet.putBoolean("isSent", false);
        packet.putString("sendername", RediffApplication.appHelper.getString("display_name", ""));
        packet.putString("username", RediffApplication.appHelper.getString("email", "DefaultUser"));
        headerAdapter.saveMessage(packet);
    }

    /**
     * Loads the profile (GURU_HOME) and parses it off the main thread.
     */
    public class ProfileTask extends AsyncTask<Void, Void, ArticleDetail> {

        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on
         * the main thread.
         */
        public String error;

        @Override
        public void onPreExecute() {
            setRefreshing(GuruMasterFragment.this, true);
        }

        @Override
        public ArticleDetail doInBackground(Void... params) {
            Bundle args = new Bundle();
            args.putString("guruProfileId", guruProfileId);
            try {
                // The request is named by the SyncType ordinal, so changing the order of that enum
                // changes the request sent.
                ServerResponse response = (ServerResponse) ServiceHelper.getService()
                        .openSession(SyncAdapter.SyncType.GURU_HOME.ordinal(), args, true);
                // A null answer ends the load with no message, because error is still null in a
                // new task.
                if (response == null) {
                    return null;
                }
                if (!response.success || response.resMessage == null) {
                    error = response.errorString;
                    return null;
                }
                // The whole answer text is parsed as one JSON object, and ownProfile goes to the
                // parser with it.
                return new GuruProfileParser(getActivity()).parseProfile(new JsonObject(response.resMessage), ownProfile);
            } catch (ServiceException | RemoteException | JsonException e) {
                // Any failure yields a null detail, with its message kept for the snackbar.
                error = e.getMessage();
                ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "GuruMaster", "profile: " + e.getMessage());
            }
            return null;
        }

        @Override
        public void onPostExecute(ArticleDetail detail) {
            // The spinner is turned off first, even when the fragment has already left its
            // activity.
            setRefreshing(GuruMasterFragment.this, false);
            if (getActivity() == null) {
                return;
            }
            if (detail != null) {
                showProfile(detail);
            } else if (error != null) {
                // Reached only on failure with a message; a null answer shows nothing and leaves
                // the last profile on screen.
                SnackBar.Builder alert = new SnackBar.Builder(getActivity());
                alert.withMessage(error);
                alert.show();
            }
        }
    }

    /**
     * One follow, unfollow or profile request; the profile is loaded again afterwards.
     */
    public class RequestTask extends AsyncTask<Bundle, Void, ServerResponse> {

        public final SyncAdapter.SyncType type;

        public RequestTask(SyncAdapter.SyncType type) {
            this.type = type;
        }

        @Override
        public void onPreExecute() {
            setRefreshing(GuruMasterFragment.this, true);
        }

        @Override
        public ServerResponse doInBackground(Bundle... params) {
            try {
                // Only the first Bundle is sent.
                return (ServerResponse) ServiceHelper.getService().openSession(type.ordinal(), params[0], true);
            } catch (ServiceException | RemoteException e) {
                // A failed call yields a null response, which shows no snackbar; the reload below
                // still runs.
                ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "GuruMaster", type + ": " + e.getMessage());
            }
            return null;
        }

        @Override
        public void onPostExecute(ServerResponse response) {
            setRefreshing(GuruMasterFragment.this, false);
            if (getActivity() == null) {
                return;
            }
            // The host's options menu is rebuilt after every request.
            getActivity().invalidateOptionsMenu();
            // Only an answer that came back and reports failure shows its errorString.
            if (response != null && !response.success) {
                SnackBar.Builder alert = new SnackBar.Builder(getActivity());
                alert.withMessage(response.errorString);
                alert.show();
            }
            // Reloads so the header and rows show the server's state; it does nothing if a load is
            // still running.
            onRefresh();
        }
    }
}
