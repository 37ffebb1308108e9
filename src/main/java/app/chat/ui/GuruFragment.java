/*
 * Shows a sectioned, pull-to-refresh list of Guru entries read through GuruProvider. Once the
 * activity exists, the fragment starts a loader whose id is the apiType argument and runs
 * RefreshTask right away. RefreshTask asks the news center service in the background for a
 * GURU_TRENDING sync and, if that succeeds, restarts the same loader. onLoadFinished builds Guru
 * objects from the cursor and groups them by section title into GuruTrendingAdapter2 instances
 * kept in sectionsByKey. It then computes header positions for the SectionHeaderAdapter and gives
 * the flat list to guruAdapter, which that header adapter wraps. Item callbacks open an article in
 * WebviewActivity or a hashtag search in SearchActivity.
 */
package app.chat.ui;

import app.chat.message.Guru;
import app.chat.message2.SectionComparator;
import app.chat.message2.SectionHeaderAdapter;
import app.chat.message2.ServiceHelper;
import app.exception.ServiceException;
import app.image.cache.ConversationHelper;
import app.image.cache.ImageCache;
import app.newscenter.service.NewsCenterBinder;
import app.newscenter.service.NewsCenterBinderContract;
import app.paging.EndlessScrollListener;
import app.paging.ForwardingScrollListener;
import app.response.ServerResponse;
import app.sync.SyncAdapter;
import app.helpers.AppUtils;
import app.ui.adapter.GuruTrendingAdapter;
import app.ui.adapter.GuruTrendingAdapter2;
import app.ui.adapter.SeparatedListAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.model.BloggerHome;
import com.jallenor.android.journalism.provider.GuruProvider;
import com.jallenor.android.journalism.ui.SearchActivity;
import com.jallenor.android.journalism.ui.WebviewActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

public class GuruFragment extends Fragment implements
        SeparatedListAdapter.SectionClickListener,
        LoaderManager.LoaderCallbacks,
        SwipeRefreshLayout.OnRefreshListener, GuruTrendingAdapter.GuruTrendingListener {

    public SwipeRefreshLayout swipeRefresh;
    public ConversationHelper thumbnailLoader;
    /**
     * Used both as the loader id and as the value sent to the service; only 1402 and 1403 make
     * onCreateLoader build a loader.
     */
    public int apiType;
    public GuruTrendingAdapter<Guru, GuruTrendingAdapter.GuruViewHolder> guruAdapter;
    public GuruTrendingAdapter2.AuthorClickListener authorClickListener;
    public LinearLayoutManager layoutManager;
    public RecyclerView recyclerView;
    public CursorLoader cursorLoader;
    public LoaderManager loaderManager;
    /**
     * Section adapters keyed by section title, in first-seen order; entries stay across loads and
     * only have clearItems called before each refill.
     */
    public LinkedHashMap<String, GuruTrendingAdapter2> sectionsByKey;
    public GuruTrendingAdapter2 currentSection;
    /**
     * Set by the scroll listener to whether the list sits at its very top, which decides if
     * pull-to-refresh is allowed.
     */
    public boolean loadingFlag;
    public EndlessScrollListener scrollListener;
    public SectionHeaderAdapter sectionAdapter;

    public static int getApiType(GuruFragment fragment) {
        return fragment.apiType;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Thumbnails get a cache named "thumbs" registered with the activity's support
            // fragment manager; with no activity, thumbnailLoader stays null.
            ImageCache.ImageCacheBuilder imgCacheBuilder = new ImageCache.ImageCacheBuilder(getActivity(), "thumbs");
            imgCacheBuilder.setMemoryCacheFraction(0.25f);
            int image_size = getActivity().getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
            thumbnailLoader = new ConversationHelper(activity, image_size);
            thumbnailLoader.setPlaceholderImage(R.drawable.image_default);
            // The host must be an AppCompatActivity or this cast throws ClassCastException.
            thumbnailLoader.addImageCache(((AppCompatActivity) activity).getSupportFragmentManager(), imgCacheBuilder);
            thumbnailLoader.fadeInEnabled = false;
        } else {
            thumbnailLoader = null;
        }

        loaderManager = getLoaderManager();
        swipeRefresh.setOnRefreshListener(this);
        sectionsByKey = new LinkedHashMap<>();
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        this.scrollListener = new EndlessScrollListener(this.layoutManager) {
            @Override
            public void onLoadMore(int page) {

            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Reset first so a list with no children leaves pull-to-refresh disabled.
                loadingFlag = false;

                if (recyclerView != null && recyclerView.getChildCount() > 0) {
                    // check if the first item of the list is visible
                    boolean firstItemVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() == 0;
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible;
                    int version = Build.VERSION.SDK_INT;
                    // Compares the first child's top with the RecyclerView's top; refresh is
                    // enabled only when item 0 is visible and not partly scrolled off.
                    topOfFirstItemVisible = recyclerView.getChildAt(0).getTop() >= recyclerView.getTop();
                    // enabling or disabling the refresh layout
                    loadingFlag = firstItemVisible && topOfFirstItemVisible;
                }

                swipeRefresh.setEnabled(loadingFlag);
            }
        };

        // This wrapper, built from both image loaders and the endless listener, is what the
        // RecyclerView receives; the endless listener is not attached directly.
        ForwardingScrollListener scrollListener = new ForwardingScrollListener(
                ImageLoader.getInstance(),
                thumbnailLoader,
                true,
                true,
                this.scrollListener);

        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(50);
        recyclerView.setOnScrollListener(scrollListener);
        recyclerView.setLayoutManager(layoutManager);

        // Adapters are built once; when the view is recreated the existing guruAdapter and
        // sectionAdapter are attached again with their data.
        if (guruAdapter == null) {
            guruAdapter = new GuruTrendingAdapter<>(getActivity(), thumbnailLoader, new ArrayList<Guru>());
            guruAdapter.setListener(this);
            sectionAdapter = new SectionHeaderAdapter(getActivity(), R.layout.section, R.id.list_header_title_frame, R.id.section_text,
                  guruAdapter);
        }
        recyclerView.setAdapter(sectionAdapter);
        // The loader shows what is already stored for apiType, while onRefresh fetches new data
        // and restarts the loader on success.
        loaderManager.initLoader(apiType, null, this);
        onRefresh();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        setHasOptionsMenu(true);
        // getArguments must be non-null; a missing "story_api_type" makes getInt return 0.
        apiType = bundle.getInt("story_api_type");
        boolean flag = bundle.getBoolean("blogger_is_filter", false);
        String sectionTitle = bundle.getString("menu_id_after");
        int offset = bundle.getInt("story_launch_scenario");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Rows are filtered to sectionId equal to the loader id; for any other id no loader is
        // built and the current cursorLoader field is returned.
        if (id == 1402 || id == 1403) {
            String guruSelection = "sectionId = ?";
            String[] guruSelectionArgs = new String[]{String.valueOf(id)};
            cursorLoader = new CursorLoader(getActivity(), GuruProvider.contentUri, null, guruSelection, guruSelectionArgs,
                  null);
        }

        return cursorLoader;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem searchViewItem = menu.findItem(R.id.action_search);
        // The menu must contain action_search; this fragment makes it visible.
        searchViewItem.setVisible(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.guru_fragment_layout, container, false);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefreshLayout_guru);
        recyclerView = (RecyclerView) view.findViewById(R.id.guru_recyclerView);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loader is removed only on destroy; onPause only stops thumbnail loading.
        getLoaderManager().destroyLoader(apiType);
    }

    @Override
    public void openBlogger(Guru drillDown) {
        String articleTitle = drillDown.articleTitle;
        String articleImage = drillDown.articleImage;
        String articleUrl = drillDown.articleUrl;
        FragmentActivity activity = getActivity();
        BloggerHome bloggerHome = new BloggerHome();
        // Opens the entry's URL and title in WebviewActivity, passing the gurus toolbar colour
        // resource as the order and no description or tags.
        bloggerHome.setOrder(R.color.toolbar_background_gurus);
        bloggerHome.setUrl(articleUrl);
        bloggerHome.setTitle(articleTitle);
        bloggerHome.setDescription(null);
        bloggerHome.setTags(null);

        WebviewActivity.launch(bloggerHome, activity, false);

    }

    // Posts the refreshing state to the swipe layout once its view exists.
    public static void setRefreshing(GuruFragment fragment, boolean refreshing) {
        // Does nothing when onCreateView has not yet set swipeRefresh.
        ViewGroup layout = fragment.swipeRefresh;
        if (layout != null) {
            layout.post(new SetRefreshingRunnable(fragment, refreshing));
        }
    }

    @Override
    public void onFooterClick(View footerView) {

    }

    @Override
    public void onHeaderClick(View headerView) {

    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        // Loads for any other id are ignored.
        int id = loader.getId();
        if (id == 1402 || id == 1403) {
            int headerSlot = loader.getId();
            ArrayList<Guru> guruList = new ArrayList<>();

            // Sections from earlier loads are emptied but kept, so they keep their first-seen
            // order across reloads.
            for (String sectionTitle : sectionsByKey.keySet()) {
                sectionsByKey.get(sectionTitle).clearItems();
            }

            if (cursor != null) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    Guru guru = new Guru(cursor);
                    guruList.add(guru);

                    String sectionTitle = guru.sectionTitle;
                    // A row joins the adapter for its section title, creating that adapter's list
                    // if needed; a new title gets a new GuruTrendingAdapter2 holding just that
                    // row.
                    if (sectionsByKey.containsKey(sectionTitle)) {
                        currentSection = sectionsByKey.get(sectionTitle);

                        if (currentSection.items5 == null) {
                            currentSection.items5 = new ArrayList<>();
                        }
                        currentSection.items5.add(guru);
                    } else {
                        ArrayList<Guru> gurus = new ArrayList<>();
                        gurus.add(guru);

                        currentSection = new GuruTrendingAdapter2(getActivity(), gurus, ImageLoader.getInstance());
                        sectionsByKey.put(sectionTitle, currentSection);
                    }
                }
            }


            for (String section : sectionsByKey.keySet()) {
                sectionsByKey.get(section).notifyDataSetChanged();
            }

            LinkedHashMap<String, GuruTrendingAdapter2> localSections = sectionsByKey;
            ArrayList<SectionHeaderAdapter.SectionItem> offsets = new ArrayList<SectionHeaderAdapter.SectionItem>();
            int count = 0;
            // Each section's order is the number of items in the sections before it; for example,
            // section A with 3 items and B with 2 give orders 0 and 3.
            for (String title : localSections.keySet())
            {
                offsets.add(new SectionHeaderAdapter.SectionItem(count, title));

                count += localSections.get( title ).getItemCount();
            }

            SectionHeaderAdapter.SectionItem items[] = new SectionHeaderAdapter.SectionItem[ offsets.size() ];

            for (int i = 0; i < offsets.size(); i++) {
                items[ i ] = offsets.get( i );
            }
            SectionHeaderAdapter adapter = sectionAdapter;

            adapter.sections.clear();
            // After sorting with SectionComparator, each position adds one for every header placed
            // before it: in the example A's header lands at 0 and B's at 3 + 1 = 4, because A's
            // header takes a row too. The sections map is keyed by these positions.
            Arrays.sort(items, new SectionComparator(adapter));
            int offset = 0;
            for (SectionHeaderAdapter.SectionItem section : items)
            {
                section.position = section.order + offset;
                adapter.sections.append(section.position, section);
                offset++;
            }
            adapter.notifyDataSetChanged();


            GuruTrendingAdapter<Guru, GuruTrendingAdapter.GuruViewHolder> guruTrendingAdapter2 = guruAdapter;
            // The flat list of all rows, in cursor order, becomes guruAdapter's items, which the
            // header adapter wraps.
            guruTrendingAdapter2.items = guruList;
            guruAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops thumbnail loading while the fragment is paused.
        thumbnailLoader.setLoading(false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

    }

    @Override
    public void onRefresh() {
        // The thread pool executor lets this run alongside other AsyncTasks instead of queueing
        // behind them on the default serial executor.
        new RefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

    }

    @Override
    public void openHashtag(Guru drillDown) {

        android.os.Bundle hashTagQuery = new android.os.Bundle();
        // Opens SearchActivity for the tapped topic, passed as "Hashtag" together with
        // blogger_api_type 1054.
        hashTagQuery.putString("Hashtag", drillDown.topicName);
        hashTagQuery.putInt("blogger_api_type", 1054);
        SearchActivity.start(getActivity(), hashTagQuery);
    }

    public class RefreshTask extends AsyncTask {

        /**
         * Override this method to perform a computation on a background thread. The
         * specified parameters are the parameters passed to {@link #execute}
         * by the caller of this task.
         * <p/>
         * This method can call {@link #publishProgress} to publish updates
         * on the UI thread.
         *
         * @param params The parameters of the task.
         * @return A result, defined by the subclass of this task.
         * @see #onPreExecute()
         * @see #onPostExecute
         * @see #publishProgress
         */
        @Override
        public Object doInBackground(Object[] params) {
            try {
                Bundle outdata = new Bundle();
                // apiType goes to the service under the key "GuruFragment"; the sync kind is sent
                // as the ordinal of SyncType.GURU_TRENDING, so reordering that enum changes the
                // value sent.
                outdata.putInt("GuruFragment", getApiType(GuruFragment.this));
                NewsCenterBinderContract newsCenterBinderContract = ServiceHelper.getService();
                SyncAdapter.SyncType gurusTrending = SyncAdapter.SyncType.GURU_TRENDING;
                int ordinal = gurusTrending.ordinal();
                ServerResponse openSession = (ServerResponse) ((NewsCenterBinder) newsCenterBinderContract).openSession(ordinal, outdata, true);
                return openSession;

            } catch (RemoteException | ServiceException e) {
                // These two exception types become a ServerResponse marked unsuccessful with the
                // exception's message, so onPostExecute receives a response instead of the
                // exception.
                ServerResponse serverResponse = AppUtils.logErrorResult(e);
                serverResponse.success = false;
                serverResponse.errorString = e.getMessage();
                return serverResponse;
            }
        }

        @Override
        public void onPostExecute(Object result) {
            ServerResponse response = (ServerResponse) result;
            super.onPostExecute(response);
            // The spinner stops after both success and failure; the loader restarts only on
            // success and while the fragment is still added, since getLoaderManager needs an
            // attached fragment.
            setRefreshing(GuruFragment.this, false);
            if (response.success && isAdded()) {
                getLoaderManager().restartLoader(getApiType(GuruFragment.this), null, GuruFragment.this);
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            final GuruFragment guruFragment = GuruFragment.this;
            SwipeRefreshLayout swiperefreshlayout = guruFragment.swipeRefresh;
            if (swiperefreshlayout != null) {
                // Posted to the layout's message queue, so the spinner starts on the UI thread
                // after pending layout work.
                swiperefreshlayout.post(new SetRefreshingRunnable(guruFragment, true));
            }
        }
    }
}
