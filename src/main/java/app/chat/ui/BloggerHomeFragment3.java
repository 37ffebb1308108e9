/*
 * Shows a swipe-to-refresh list of BloggerHome items read from NewsLetterProvider through a cursor
 * loader, and lets the user open or save each item. onCreate and onRefresh start a DigestListTask
 * that asks the bound service for a DIGEST_LIST session. The list itself is rebuilt only in
 * onLoadFinished, which refills the shared homes list that the adapter was given. Save-button taps
 * run one of two background tasks on the thread pool, and a successful saveStory also inserts or
 * updates a SavedStoriesProvider row. The syncRunning, refreshEnabled and initialized flags link
 * the lifecycle callbacks to the sync and scroll state.
 */
package app.chat.ui;

import app.helpers.AppUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import app.image.cache.ConversationHelper;
import app.image.cache.ImageCache;
import app.interval.IntervalTable;
import app.chat.message2.ServiceHelper;
import app.exception.ServiceException;
import app.journalism.util.JournalUtils;
import app.newscenter.service.NewsCenterBinder;
import app.paging.EndlessScrollListener;
import app.paging.ForwardingScrollListener;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.sync.SyncAdapter.SyncType;
import app.ui.adapter.BloggerHomeAdapter;
import app.ui.adapter.BloggerHomeAdapter.OnTrendingActionListener;
import com.github.mrengineer13.snackbar.SnackBar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.model.BloggerHome;
import com.jallenor.android.journalism.provider.NewsLetterProvider;
import com.jallenor.android.journalism.provider.SavedStoriesProvider;
import com.jallenor.android.journalism.ui.BloggerActivity;
import com.jallenor.android.journalism.ui.SearchActivity;
import com.jallenor.android.journalism.ui.WebviewActivity;
import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.provider.MenuProvider;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class BloggerHomeFragment3 extends Fragment implements LoaderManager.LoaderCallbacks, SwipeRefreshLayout.OnRefreshListener {
    public static final String TAG = BloggerHomeFragment2.class.getSimpleName();

    /**
     * Weak so that callbacks which outlive the host activity, such as the login snackbar click, do
     * not keep it alive; callers check get() for null.
     */
    public WeakReference<BloggerActivity> activityRef;

    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;

    public EndlessScrollListener scrollListener; // Custom implementation of scroll listener

    public BloggerHomeAdapter adapter;
    public TextView emptyView;

    public SnackBar.Builder snackbar;

    public TextView headerView;
    public TextView headerStatus;
    public Bundle arguments;
    /**
     * apiType comes from the "type_string" argument and selects behaviour: 1051 allows next-page
     * loading, and 1000 opens a topic dialog instead of the web view.
     */
    public int apiType, launchScenario;
    /**
     * Recomputed on each scroll-state change and reapplied in onResume; it starts false, so
     * swipe-to-refresh stays off until the list reports it is at the top.
     */
    public boolean refreshEnabled;

    // runs before the field initializers below
    {
        IntervalTable.getInstance();
    }

    public String headerText, menuId = null;
    public boolean initialized = false;
    /**
     * Set when onRefresh starts a digest sync and cleared first thing in
     * DigestListTask.onPostExecute; onCreateView reads it to show the spinner if a sync is still
     * in flight.
     */
    private boolean syncRunning;
    public String[] projection;
    /**
     * The adapter holds this same list object, so onLoadFinished can clear and refill it in place
     * before calling notifyDataSetChanged.
     */
    public ArrayList<BloggerHome> homes = new ArrayList();
    public SwipeRefreshLayout swipeRefreshLayout;
    public ImageLoader imageCache = ImageLoader.getInstance();
    public boolean isLoading = false;
    public boolean autoLoad = true;

    /**
     * The context argument is not kept; only the tag is stored, and onCreateView shows it as the
     * initial header text.
     */
    public BloggerHomeFragment3(Context mContext, String tag) {
        this.headerText = tag;
    }

    /**
     * Used when the system re-creates the fragment.
     */
    public BloggerHomeFragment3() {
    }

    /**
     * Loader 0 is initialised here and destroyed in onDestroy; its callbacks are onCreateLoader,
     * onLoadFinished and onLoaderReset below.
     */
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        /* register for Loader callback */
        getLoaderManager().initLoader(0, null, this);
	}

@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // getArguments() must be non-null here, because the next lines call getInt and getString
        // on it without a check.
        arguments = getArguments();
        // These fields are read on every create, so a restored instance gets them back as well.
        apiType = arguments.getInt("type_string");
        menuId = arguments.getString("menu_id_after");
        launchScenario = arguments.getInt("story_launch_scenario");
        // The snackbar is built before onRefresh below, because onRefresh's offline branch uses
        // it.
        snackbar = new SnackBar.Builder(getActivity());
        // At this point swipeRefreshLayout is still null, so the setRefreshing(false) call inside
        // an offline onRefresh does nothing.
        if (!initialized) {
            onRefresh();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        CursorLoader cursorLoader = null;
        // Only loader id 0 is known; any other id returns null.
        switch (loaderId) {
            case 0:
                // The column order matters: onLoadFinished reads the columns by index 0 to 9, so
                // "imageurl" at index 3 goes to setImageUrl, and so on.
                projection = new String[]{
                        "_id",
                        "title",
                        "last_updated",
                        "imageurl",
                        "profile_name",
                        "tags",
                        "source",
                        "url",
                        "description",
                        "profile_id",
                        "profile_imagelong",
                        "screen_name",
                };
                // Rows are ordered by the provider's "position" column ascending, which gives the
                // display order.
                cursorLoader = new CursorLoader(getActivity(), NewsLetterProvider.CONTENT_URI, projection,
                        null, null, "position ASC");
                break;
        }
        return cursorLoader;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // findItem returns null for an id that is not in the menu, so the host menu must contain
        // all three items or these calls throw.
        menu.findItem(R.id.action_product_filter).setVisible(false);
        menu.findItem(R.id.action_location).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout v = (FrameLayout) inflater.inflate(R.layout.blog_home_fragment, container, false);

        try {
            // The host must be a BloggerActivity; any other activity ends in a ClassCastException
            // here.
            activityRef = new WeakReference<BloggerActivity>((BloggerActivity) getActivity());
        } catch (ClassCastException e) {
            throw new ClassCastException("the host activity must implement " + "SavedStoriesFragmentCallBack");
        }

        recyclerView = (RecyclerView) v.findViewById(R.id.trendingrecyclerView);
        headerView = (TextView) v.findViewById(R.id.headerView);
        headerStatus = (TextView) v.findViewById(R.id.headerStatus);
        headerView.setText(headerText);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Up to 50 off-screen item views are kept bound, so they can be reused without rebinding.
        recyclerView.setItemViewCacheSize(50);

        ImageCache.ImageCacheBuilder cacheBuilder = new ImageCache.ImageCacheBuilder(getActivity(), "thumbs");
        // The "thumbs" image cache may use a quarter of the available memory cache.
        cacheBuilder.setMemoryCacheFraction(0.25f);
        final int displayImageSize = getActivity().getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        ConversationHelper cacheManager = new ConversationHelper(getActivity(), displayImageSize);
        cacheManager.setPlaceholderImage(R.drawable.image_default);
        cacheManager.addImageCache(((AppCompatActivity) getActivity()).getSupportFragmentManager(), cacheBuilder);

        // Items are shared with the homes field, which is empty until the loader delivers rows.
        adapter = new BloggerHomeAdapter(getActivity(), R.layout.blog_home_item_new, homes, menuId, imageCache,
                apiType);
        adapter.showSequence = true;
        recyclerView.setAdapter(adapter);

        // Registered directly at first and then wrapped by the ForwardingScrollListener below,
        // which receives it as a delegate.
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
                // Only apiType 1051 triggers paging; for every other type, reaching the end of the
                // list does nothing.
                if (apiType == 1051) {
                    loadNextPage();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                // Swipe-to-refresh is enabled only when the first item is at position 0 and its
                // top edge is not above the RecyclerView's top. For example, a first child with
                // top -5 against a list top of 0 disables it. An empty list also leaves it off.
                refreshEnabled = false;
                if (view == null || view.getChildCount() <= 0) {

                } else {

                    int firstVisibleItem = ((LinearLayoutManager) view.getLayoutManager())
                            .findFirstVisibleItemPosition();
                    boolean topOfTheList = firstVisibleItem == 0;
                    boolean topIsVisibleCompletely = false;

                    // Both branches compare the first child's top with the list's top; the older
                    // path also tolerates having no children.
                    if (Build.VERSION.SDK_INT >= 19) {
                        topIsVisibleCompletely = view.getChildAt(0).getTop() >= view.getTop();
                    } else {
                        int top = view.getChildCount() > 0 ? view.getChildAt(0).getTop() : 0;
                        topIsVisibleCompletely = top >= view.getTop();
                    }
                    refreshEnabled = topOfTheList && topIsVisibleCompletely;
                }
                // This runs after onCreateView has set swipeRefreshLayout, because scroll events
                // arrive only once the view exists.
                swipeRefreshLayout.setEnabled(refreshEnabled);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        };
        // Replaced further down by the forwarding listener, which passes events on to this one.
        recyclerView.setOnScrollListener(scrollListener);

        // Handles taps on tags, item bodies and save buttons, plus login prompts raised by the
        // adapter.
        adapter.listener = new OnTrendingActionListener() {

            @Override
            public void onTagClick(View view, String tag, String url) {
                Bundle intentBundle = new Bundle();
                intentBundle.putString("Hashtag", url);
                intentBundle.putInt("blogger_api_type", 1054);
                // A tag tap opens search with the tag's url under "Hashtag" and blogger API type
                // 1054.
                SearchActivity.start(getActivity(), intentBundle);
            }

            @Override
            public void onItemAction(View view, int itemPosition, BloggerHome item) {
                // The item opened comes from the view's cursor_tag_listitem tag, while setOrder is
                // applied to the item argument.
                switch (view.getId()) {
                    case R.id.listitem_layout:
                        BloggerHome homeObject = (BloggerHome) view.getTag(R.string.cursor_tag_listitem);
                        // Any apiType other than 1000 opens the web view with the whole homes
                        // list; 1000 shows a BloggerFeedFragment dialog instead.
                        if (apiType != 1000) {
                            item.setOrder(R.color.toolbar_background_recap);
                            WebviewActivity.launchWithList(homeObject, getActivity(), false, homes);

                        } else {

                            // The bundle's "topicid" holds getTags() and its "topicname" holds
                            // getTopicId(), as written.
                            String topicId = homeObject.getTags();
                            String topicName = homeObject.getTopicId();

                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            BloggerFeedFragment inputNameDialog = new BloggerFeedFragment();
                            Bundle topicbundle = new Bundle();
                            topicbundle.putInt("story_api_type", 1055);
                            topicbundle.putString("topicid", topicId);
                            topicbundle.putString("topicname", topicName);
                            inputNameDialog.setArguments(topicbundle);
                            inputNameDialog.show(fm, "Trending_Topic_Fragment_Dialog");
                        }
                        break;
                    case R.id.savedButton:
                        Bundle trendingData = new Bundle();
                        trendingData.putString("email",
                                RediffApplication.appHelper.getString("email", null));
                        trendingData.putString("url_string", item.getUrl());
                        trendingData.putString("title_string", item.getTitle());
                        trendingData.putString("desc_string", item.getDescription());
                        trendingData.putString("image_url_string", item.getImageUrl());
                        Log.d("savedStories", "Saved tag is: " + (String) view.getTag(R.string.save));
                        // After a successful saveStory the button carries the tag "saved". A
                        // tagged button therefore sends type 2 through saveStoryFor, which runs
                        // UnsaveStoryTask. An untagged one sends type 0 through removeStoryFor,
                        // which runs saveStory.
                        if ((String) view.getTag(R.string.save) != null) {
                            trendingData.putInt("type_string", 2);
                            saveStoryFor(BloggerHomeFragment3.this, trendingData, view, item);

                        } else {
                            trendingData.putInt("type_string", 0);
                            removeStoryFor(BloggerHomeFragment3.this, trendingData, view, item);
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onLoginPrompt(final String message) {

                // The shared snackbar builder is reconfigured on each prompt, so its message,
                // style and click action replace those set by any earlier prompt or network error.
                snackbar.withMessage(message);
                AppUtils.putShortAndInt((short) 5000, snackbar, R.string.login_snack_action);
                snackbar.withStyle(SnackBar.Style.ALERT);
                snackbar.withOnClickListener(new SnackBar.OnMessageClickListener() {

                    @Override
                    public void onMessageClick(Parcelable data) {
                        // The activity may already be gone when the snackbar is clicked, so the
                        // weak reference is checked before use.
                        if (activityRef.get() != null) {
                            // 123 is the login menu id handed to openScreen.
                            activityRef.get().openScreen(123, null, null);
                        }
                    }
                });
                snackbar.show();

            }
        };
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swiperefreshLayouttrending);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_color_1, R.color.swipe_color_2, R.color.swipe_color_3,
                R.color.swipe_color_4);
        swipeRefreshLayout.setOnRefreshListener(this);

        final ProgressWheel pb = (ProgressWheel) v.findViewById(R.id.progressBar);

        emptyView = (TextView) v.findViewById(android.R.id.empty);

        // If a sync started in onCreate is still running when the view is created, the spinner is
        // shown; DigestListTask clears it when the sync ends.
        if (!initialized && syncRunning) { /* implies a fresh load */
            setRefreshing(true);
        }

        // isLoading and autoLoad are booleans, so their current values are copied; later changes
        // to the fields do not reach this listener.
        ForwardingScrollListener forwardingListener = new ForwardingScrollListener(
                imageCache, null, isLoading, autoLoad,
                /* delegated/forwarded listeners */
                scrollListener);
        /* register new listener, replace default above */
        recyclerView.setOnScrollListener(forwardingListener);

        /* finally, return the view */
        return v;
    } /* eof onCreateView */

    /**
     * Releases loader 0, which onActivityCreated registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        /* unregister; destroy internal registered loader instances */
        getLoaderManager().destroyLoader(0);
    }

    /**
     * Rebuilds homes from the cursor, refreshes the adapter, then sets the header from the
     * MenuProvider row whose MenuId is 2100.
     */
    @Override
    public void onLoadFinished(Loader loader, Object object) {
        Cursor data = (Cursor) object;
        // The list is cleared even when the cursor is empty, so an empty result empties the
        // screen.
        homes.clear();
        // The spinner is stopped here only when rows arrived; otherwise it is stopped by
        // DigestListTask.onPostExecute.
        if (data != null && data.moveToFirst()) {
            setRefreshing(false);
            do {
                BloggerHome home = new BloggerHome();
                // Only indexes 0 to 9 are read; the projection's profile_imagelong and screen_name
                // columns are not copied into the item.
                home.setRowId(data.getLong(0));
                home.setTitle(data.getString(1));
                home.setClusterImageHarvestTime(data.getLong(2));
                home.setImageUrl(data.getString(3));
                home.setProfileName(data.getString(4));
                home.setTags(data.getString(5));
                home.setSource(data.getString(6));
                home.setUrl(data.getString(7));
                home.setDescription(data.getString(8));
                home.setProfileId(data.getString(9));
                // Every row gets the API type "2100", whatever apiType this fragment was started
                // with.
                home.setApiType(String.valueOf(2100));
                homes.add(home);
            } while (data.moveToNext());
        }

        Log.d("Journo", AppUtils.newBuilderWith("API TYPE : ").append(apiType)
                .append(" Cursor Count: ").append(data.getCount()).append("   List count:").append(homes.size())
                .toString()); /* debug logging */
        adapter.items = homes;
        adapter.notifyDataSetChanged();

        // The header name comes from the first MenuProvider row with MenuId 2100; with no row,
        // menuName stays null and the header text is cleared.
        Cursor menuCursor = getActivity().getContentResolver().query(MenuProvider.contentUri, null, "MenuId = ? ",
                new String[]{String.valueOf(2100)}, null);
        String menuName = null;
        if (menuCursor != null) {
            if (menuCursor.moveToNext()) {
                menuName = menuCursor.getString(menuCursor.getColumnIndex("Name"));
            }
            menuCursor.close();
        }
        headerView.setText(menuName);

        // An empty cursor hides the status line under the header; it is never made visible again
        // here.
        if (data.getCount() == 0) {
            headerStatus.setVisibility(View.GONE);
        }

    }

    /**
     * Runs when the loader's cursor is being released, so the adapter drops its items to avoid
     * reading from a closed cursor.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        Log.i(TAG, "onLoaderReset");
        adapter.clearItems();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs on every menu preparation, so these two items stay hidden even if something else shows
     * them again after creation.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.action_product_filter).setVisible(false);
        menu.findItem(R.id.action_location).setVisible(false);
    }

    /**
     * Triggered by the swipe gesture, by onCreate and by the snackbar's retry action.
     */
    @Override
    public void onRefresh() {

        /* requires Network connectivity */
        if (!JournalUtils.isNetworkConnected(getActivity())) {
            // When offline, a snackbar with a retry action that calls onRefresh again is shown,
            // and the spinner is stopped instead of starting a sync.
            snackbar.withMessage(getString(R.string.network_failure));
            AppUtils.putShortAndInt((short) 5000, snackbar, R.string.retry);
            snackbar.withStyle(SnackBar.Style.ALERT);
            snackbar.withOnClickListener(new SnackBar.OnMessageClickListener() {

                @Override
                public void onMessageClick(Parcelable data) {
                    onRefresh();
                }
            });
            snackbar.show();
            setRefreshing(false);

        } else {
            // Writing into the arguments bundle changes the fragment's own argument bundle, so the
            // reset launch scenario and the update flag are also seen when onCreate reads the
            // arguments again.
            launchScenario = 0;
            arguments.putInt("story_launch_scenario", launchScenario);
            arguments.putInt("story_api_type", apiType);
            arguments.putBoolean("com.jallenor.android.merchant.action.CHECK_UPDATES", true);
            // Set before the task starts, so a view created while the sync runs shows the spinner.
            syncRunning = true;
            new DigestListTask(arguments).execute();
        }
    }

    /**
     * Reapplies the last computed swipe state, which is false until a scroll-state change has set
     * it.
     */
    @Override
    public void onResume() {
        super.onResume();
        swipeRefreshLayout.setEnabled(refreshEnabled);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /* sets refreshing state for the given fragment */
    public static void setRefreshingFor(final BloggerHomeFragment3 object, boolean state) {
        // Static helper so that code holding only a fragment reference can toggle its spinner.
        object.setRefreshing(state);
    }

    /**
     * Static accessor for the empty-state view; it is null until onCreateView has run.
     */
    public static TextView getEmptyView(final BloggerHomeFragment3 object) {
        return object.emptyView;
    }

    /**
     * The change is posted to the layout's message queue rather than applied at once. With no
     * layout yet, that is before onCreateView, the call does nothing.
     */
    public final void setRefreshing(boolean state) {
        if (swipeRefreshLayout != null) {
            if (!state) {
                swipeRefreshLayout.post(new Runnable() {

                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            } else {
                swipeRefreshLayout.post(new Runnable() {

                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                });
            }
        }
    }

    /**
     * Called from the scroll listener when apiType is 1051.
     */
    public void loadNextPage() {

    }

    /* called to fetch the digest list */
    public class DigestListTask extends AsyncTask<Void, Void, ServerResponse> {
        /**
         * This is the fragment's own arguments bundle, passed by onRefresh, so keys written there
         * reach the service.
         */
        public Bundle args;

        public DigestListTask(Bundle args) {
            this.args = args;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public ServerResponse doInBackground(Void... params) {
            ServerResponse result = null;

            try {
                // Any RemoteException or ServiceException is printed and leaves result null, which
                // onPostExecute treats as a silent failure.
                NewsCenterBinder helper = (NewsCenterBinder) ServiceHelper.getService();
                result = (ServerResponse) helper.openSession(SyncType.DIGEST_LIST.ordinal(), args, true);
            } catch (RemoteException | ServiceException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void onPostExecute(ServerResponse response) {
            super.onPostExecute(response);
            // Cleared before the activity check, so a fragment that was detached mid-sync is not
            // left marked as syncing.
            syncRunning = false;

            if (getActivity() == null) {
                return;
            }
            BloggerHomeFragment3.setRefreshingFor(BloggerHomeFragment3.this, false);
            // A null response only stops the spinner. A failure shows the server's error string in
            // a fresh snackbar, and success just notifies the adapter, because new rows arrive
            // through the loader.
            if (response != null) {
                if (response.success) {
                    adapter.notifyDataSetChanged();
                } else {
                    SnackBar.Builder builder = new SnackBar.Builder(getActivity());
                    builder.withMessage(response.errorString);
                    builder.show();
                }
            }
        }
    }

    /**
     * Despite its name, this runs saveStory, the READ_IT_LATER request.
     */
    public static void removeStoryFor(final BloggerHomeFragment3 object, Bundle params, View view, BloggerHome item) {
        object.saveStory(params, view, item);

    }

    /**
     * Despite its name, this runs runBackgroundTask, which starts an UnsaveStoryTask.
     */
    public static void saveStoryFor(final BloggerHomeFragment3 object, Bundle params, View view, BloggerHome item) {
        object.runBackgroundTask(params, view);

    }

    /**
     * The task runs on the thread-pool executor, so it does not wait behind other AsyncTasks on
     * the default serial executor.
     */
    @SuppressLint("NewApi")
    public final void saveStory(final Bundle params, final View view, final BloggerHome item) {
        new AsyncTask<BloggerHome, Void, ResponseType>() {
            @Override
            public void onPreExecute() {
                // The button is hidden for the whole request and shown again in onPostExecute,
                // whatever the outcome.
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public ResponseType doInBackground(BloggerHome... bloggerhume) {
                ResponseType result = null;

                // Check for service binding and adjust accordingly.
                if (ServiceHelper.isServiceBound() && (!Thread.interrupted())) {
                    try {
                        // Waits up to two seconds for a permit on serviceLatch; the result is not
                        // checked, so the session call goes ahead either way. With the service
                        // unbound, result stays null.
                        JournalismApplication.serviceLatch.tryAcquire(2, TimeUnit.SECONDS);
                        NewsCenterBinder helper = (NewsCenterBinder) ServiceHelper.getService();
                        result = helper.openSession(SyncType.READ_IT_LATER.ordinal(), params, true);
                    } catch (RemoteException | ServiceException | InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return result;
            }

            @Override
            @SuppressLint("NewApi")
            public void onPostExecute(ResponseType responseType) {
                super.onPostExecute(responseType);
                view.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    view.setElevation(0f);
                }

                // A null result, from an unbound service or a failed call, ends here with the
                // button visible but unchanged.
                if (getActivity() == null || responseType == null) {
                    return;
                }
                ServerResponse response = (ServerResponse) responseType;

                if (response.success) {
                    Toast.makeText(getActivity(), R.string.saved_successfull_text, Toast.LENGTH_LONG).show();
                    ((ImageView) view).setBackgroundResource(R.drawable.ic_action_beenhere);
                    ((ImageView) view).setTag(R.string.save, "saved");
                    // The saved row is keyed by url: an existing row with the same url is updated,
                    // otherwise a new row is inserted.
                    Cursor cursor = getActivity().getContentResolver().query(SavedStoriesProvider.CONTENT_URI, null,
                            "url=?", new String[]{item.getUrl()}, null);
                    ContentValues journalValues = new ContentValues();
                    journalValues.put("description", item.getDescription());
                    journalValues.put("profile_image", item.getProfileImage());
                    journalValues.put("image_path", item.getImageUrl());
                    journalValues.put("title", item.getTitle());
                    journalValues.put("url", item.getUrl());
                    journalValues.put("profile_name", item.getProfileName());
                    journalValues.put("screen_name", item.getScreenName());
                    journalValues.put("source", item.getSource());
                    journalValues.put("tags", item.getTags());
                    journalValues.put("utime", item.getClusterImageHarvestTime());

                    if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0 && cursor.moveToFirst()) {
                        getActivity().getContentResolver().update(SavedStoriesProvider.CONTENT_URI, journalValues,
                                "url=?",
                                new String[]{cursor.getString(cursor.getColumnIndex("url"))});
                    } else {
                        getActivity().getContentResolver().insert(SavedStoriesProvider.CONTENT_URI, journalValues);

                    }
                    cursor.close();
                } else {
                    // On failure the shared snackbar builder shows the server's error text, using
                    // whatever style and action it still holds from earlier use.
                    Log.i(TAG, "failure case");
                    Log.i(TAG, response.errorString);
                    snackbar.withMessage(response.errorString);
                    snackbar.show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts an UnsaveStoryTask with this fragment, the tapped view and the request bundle on the
     * thread pool.
     */
    public final void runBackgroundTask(Bundle bundle, View view) {
        new UnsaveStoryTask(this, view, bundle)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
