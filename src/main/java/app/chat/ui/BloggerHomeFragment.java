/*
 * Shows a pull-to-refresh list of saved stories inside a BloggerActivity host. A CursorLoader on
 * SavedStoriesProvider feeds onLoadFinished, which rebuilds the blogs list that the adapter shares
 * and reads the header title from MenuProvider. A refresh, a load-more request from the endless
 * scroll listener and a saved-story removal each run a READ_IT_LATER service session on an
 * AsyncTask. The refresh and load-more paths send the fragment's own arguments bundle, with the
 * launch scenario written into it. Results return on the main thread, where snackbars report
 * errors and the refresh spinner is turned off.
 */
package app.chat.ui;

import com.nostra13.universalimageloader.core.ImageLoader;
import app.chat.message2.ServiceHelper;
import app.exception.ServiceException;
import app.interval.IntervalTable;
import app.newscenter.service.NewsCenterBinderContract;
import app.paging.EndlessScrollListener;
import app.paging.ForwardingScrollListener;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.sync.SyncAdapter.SyncType;
import app.ui.adapter.BloggerHomeAdapter;
import com.github.mrengineer13.snackbar.SnackBar;
import app.image.cache.ConversationHelper;
import app.image.cache.ImageCache;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.model.BloggerHome;
import com.jallenor.android.journalism.provider.SavedStoriesProvider;
import com.jallenor.android.journalism.ui.BloggerActivity;
import com.jallenor.android.journalism.ui.SearchActivity;
import com.jallenor.android.journalism.ui.WebviewActivity;
import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.provider.MenuProvider;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class BloggerHomeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks {
    public static final String TAG = BloggerHomeFragment2.class.getSimpleName();
    public BloggerHomeAdapter adapter;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public EndlessScrollListener scrollListener;
    public SwipeRefreshLayout refreshLayout;
    public ProgressWheel progressWheel;
    public int launchScenario;
    public SnackBar.Builder snackBar;
    public int type;
    public Bundle arguments;
    public String menuId;
    public TextView emptyView, headerView, headerStatus;
    public String title;
    /**
     * While false, onCreate starts a refresh and onCreateView shows the spinner for a sync that is
     * still running.
     */
    public boolean loaded = false;
    /**
     * True from the moment onRefresh starts a LoadTask until that task's onPostExecute runs;
     * onCreateView reads it to restore the spinner.
     */
    private boolean syncRunning;
    public ImageLoader provider;
    /**
     * This same list object is handed to the adapter in onCreateView, and onLoadFinished clears
     * and refills it in place, so the adapter sees the new rows without being given a new list.
     */
    public ArrayList<BloggerHome> blogs = new ArrayList<>();
    public boolean isLoading = false;
    public boolean canLoadMore = true;
    public boolean swipeEnabled;
    public ConversationHelper imageLoader;
    /**
     * Held weakly so the fragment does not keep the activity from being collected; the login
     * snackbar checks get() for null before using it.
     */
    public WeakReference<BloggerActivity> hostActivity;

    public BloggerHomeFragment() {
        // Fragments are recreated through the no-arg constructor, so the title is null on this
        // path until onLoadFinished sets the header text.
        this(null, null);
    }

    public BloggerHomeFragment(Context context, String title) {
        IntervalTable.getInstance();
        provider = ImageLoader.getInstance();
        this.title = title;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is the only id onCreateLoader answers; starting it here is what makes
        // onLoadFinished fill the list from saved stories.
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
        arguments = getArguments();
        // The arguments are read on every create, a restore included. The arguments bundle must
        // be non-null because onRefresh and loadBloggers write into it.
        type = arguments.getInt("type_string");
        menuId = arguments.getString("menu_id_after");
        launchScenario = arguments.getInt("story_launch_scenario");
        // The builder has to exist before onRefresh below, because the offline path of onRefresh
        // shows a snackbar with it.
        snackBar = new SnackBar.Builder(getActivity());
        // This runs before onCreateView, so refreshLayout is still null and any setRefreshing call
        // made now does nothing; onCreateView shows the spinner later if the sync is still
        // running.
        if (!loaded)
            onRefresh();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any other loader id yields null.
        if (id != 0) {
            return null;
        }
        // All saved-story rows, with the largest utime first.
        return new CursorLoader(getActivity(), SavedStoriesProvider.CONTENT_URI, null, null, null, "utime DESC");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Each of these three items must exist in the inflated menu, because findItem's result is
        // used without a null check.
        MenuItem menuItem = menu.findItem(R.id.action_product_filter);
        menuItem.setVisible(false);
        menuItem = menu.findItem(R.id.action_location);
        menuItem.setVisible(false);
        menuItem = menu.findItem(R.id.action_search);
        menuItem.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout fLayout = (FrameLayout) inflater.inflate(R.layout.blog_home_fragment, container, false);
        try {
            // The host must be a BloggerActivity; any other host fails here with the rethrown
            // ClassCastException.
            hostActivity = new WeakReference<>((BloggerActivity) getActivity());
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    "the host activity must implement SavedStoriesFragmentCallBack");
        }
        FragmentActivity fragmentActivity = getActivity();
        // When no activity is attached, no thumbnail cache is built and imageLoader is left null.
        if (fragmentActivity != null) {
            // The cache is named "thumbs", uses a memory cache fraction of 0.25 and is attached
            // through the support fragment manager, so the host must also be an AppCompatActivity.
            ImageCache.ImageCacheBuilder builder = new ImageCache.ImageCacheBuilder(getActivity(), "thumbs");
            builder.setMemoryCacheFraction(0.25f);
            int mThumbnailSize = getActivity().getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
            imageLoader = new ConversationHelper(fragmentActivity, mThumbnailSize);
            imageLoader.setPlaceholderImage(R.drawable.image_default);
            imageLoader.addImageCache(((AppCompatActivity) fragmentActivity).getSupportFragmentManager(), builder);
        } else {
            imageLoader = null;
        }
        recyclerView = (RecyclerView) fLayout.findViewById(R.id.trendingrecyclerView);
        headerView = (TextView) fLayout.findViewById(R.id.headerView);
        headerStatus = (TextView) fLayout.findViewById(R.id.headerStatus);
        headerView.setText(title);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter shares the blogs list. Screen type 1200 matches the value passed to each
        // BloggerHome and the MenuId used for the header lookup in onLoadFinished.
        adapter = new BloggerHomeAdapter(getActivity(), R.layout.blog_home_item_new, blogs, menuId, provider, null, type);
        adapter.screenType = 1200;
        recyclerView.setAdapter(adapter);

        // Each load-more callback from the endless listener calls loadBloggers; the page number is
        // not passed on.
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
                loadBloggers();
            }

            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                swipeEnabled = false;
                if (null != view && view.getChildCount() > 0) {
                    // Example: with first visible position 0, the first child's top at 0 and the
                    // list's top at 0, swiping is enabled; once that child has scrolled to a top
                    // of -30, it is disabled.
                    boolean firstItemVisible = ((LinearLayoutManager) view.getLayoutManager()).findFirstVisibleItemPosition() == 0;
                    boolean topOfFirstItemVisible = view.getChildAt(0).getTop() >= view.getTop();
                    swipeEnabled = firstItemVisible && topOfFirstItemVisible;

                }

                // pull-to-refresh is only allowed while the list is scrolled to the very top
                refreshLayout.setEnabled(swipeEnabled);

                // In any state other than dragging, meaning idle or settling, the image loader's
                // loading flag is cleared.
                if (scrollState != RecyclerView.SCROLL_STATE_DRAGGING) {
                    imageLoader.setLoading(false);
                }

            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
            }
        };
        // The forwarding listener set further down replaces this one, and this listener is handed
        // to it.
        recyclerView.setOnScrollListener(scrollListener);
        adapter.listener = new BloggerHomeAdapter.OnTrendingActionListener() {

            @Override
            public void onItemAction(View view, int position, BloggerHome trendingHome) {

                switch (view.getId()) {
                    case R.id.listitem_layout:

                        // The story is read from the tapped view's tag rather than from the
                        // position argument, and its order is set to a colour resource id before
                        // WebviewActivity opens it.
                        BloggerHome bHome = (BloggerHome) view.getTag(R.string.cursor_tag_listitem);
                        bHome.setOrder(R.color.toolbar_background_my_stories);
                        WebviewActivity.launch(bHome, getActivity(), false);

                        break;

                    case R.id.savedButton:
                        // Type 2, the stored email (null when none is saved) and the story url
                        // make up the request that deleteSavedStory sends to the READ_IT_LATER
                        // session.
                        Bundle bundle = new Bundle();
                        bundle.putInt("type_string", 2);
                        bundle.putString("email", RediffApplication.appHelper.getString("email", null));
                        bundle.putString("url_string", trendingHome.getUrl());
                        deleteSavedStory(bundle, view);
                        break;
                }
            }

            @Override
            public void onTagClick(View view, String str, String pHashTag) {
                Bundle bundle = new Bundle();
                bundle.putString("Hashtag", pHashTag);
                // Opens search for the tapped hashtag with blogger API type 1054.
                bundle.putInt("blogger_api_type", 1054);
                SearchActivity.start(getActivity(), bundle);
            }

            @Override
            public void onLoginPrompt(final String str) {
                snackBar.withMessage(str);
                // The shared builder is reconfigured on every prompt: message, 5000 duration,
                // login action, alert style and click listener are all set before show.
                snackBar.withDuration((short) 5000).withActionMessageId(R.string.login_snack_action);
                snackBar.withStyle(SnackBar.Style.ALERT);
                snackBar.withOnClickListener(new SnackBar.OnMessageClickListener() {
                    @Override
                    public void onMessageClick(Parcelable result) {
                        // The host may already have been collected, so the weak reference is
                        // checked before screen 123 is opened.
                        if (hostActivity.get() != null) {
                            hostActivity.get().openScreen(123, null, null);
                        }
                    }
                });
                snackBar.show();
            }
        };
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        refreshLayout = (SwipeRefreshLayout) fLayout.findViewById(R.id.swiperefreshLayouttrending);
        refreshLayout.setColorSchemeResources(R.color.swipe_color_1, R.color.swipe_color_2,
                R.color.swipe_color_3, R.color.swipe_color_4);
        refreshLayout.setOnRefreshListener(this);
        emptyView = (TextView) fLayout.findViewById(android.R.id.empty);
        progressWheel = (ProgressWheel) fLayout.findViewById(R.id.progressBar);
        // Restores the spinner for a sync that onCreate started before refreshLayout existed.
        if (!loaded && syncRunning) setRefreshing(true);
        // wraps the endless scroll listener so image loading is managed while scrolling
        ForwardingScrollListener fwListener = new ForwardingScrollListener(provider, imageLoader, isLoading, canLoadMore, scrollListener);
        // This call replaces the listener set above, so the RecyclerView's scroll events go to
        // fwListener. isLoading and canLoadMore are passed as the values they hold at this moment.
        recyclerView.setOnScrollListener(fwListener);

        return fLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases loader 0 so no further cursors are delivered to this fragment.
        getLoaderManager().destroyLoader(0);
    }

    @Override
    public void onLoadFinished(Loader loader, final Object cursorObject) {
        final Cursor c = (Cursor) cursorObject;
        // The spinner is stopped here only when rows arrived; for an empty result it is left to
        // LoadTask.onPostExecute.
        if (c != null && c.getCount() > 0) {
            setRefreshing(false);
        }
        // The list is rebuilt from scratch on each delivery. A cursor of 3 rows leaves blogs with
        // exactly 3 items, newest utime first, and a null or empty cursor leaves it empty.
        blogs.clear();
        if (c != null && c.moveToFirst()) {
            do {
                BloggerHome discoverHome = new BloggerHome(c, 1200);
                blogs.add(discoverHome);
            }
            while (c.moveToNext());
        }
        Log.d("Journo", "API TYPE : " + type + " Cursor Count: " + (c != null ? c.getCount() : 0) + "   List count:" + blogs.size());
        adapter.items2 = blogs;
        adapter.notifyDataSetChanged();
        String headerString = null;
        // The header title is the Name column of the first MenuProvider row whose MenuId is 1200.
        // With no such row, headerString stays null and the header text is cleared. The query runs
        // on the main thread.
        Cursor c1 = getActivity().getContentResolver().query(
                MenuProvider.contentUri, null,
                "MenuId = ? ",
                new String[]{String.valueOf(1200)}, null);
        if (null != c1) {
            if (c1.moveToNext()) {
                headerString = c1.getString(c1.getColumnIndex("Name"));
            }
            c1.close();
        }
        headerView.setText(headerString);
        // The status line is hidden when the cursor is null or has no rows.
        if (c == null || c.getCount() == 0) {
            headerStatus.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        adapter.clearItems();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (imageLoader != null)
            imageLoader.setLoading(false);
    }

    @Override
    public void onRefresh() {

        // When offline, a retry snackbar whose action calls onRefresh again is shown, the spinner
        // is stopped and no request is made.
        if (!app.journalism.util.JournalUtils.isNetworkConnected(getActivity())) {
            snackBar.withMessage(getString(R.string.network_failure));
            snackBar.withDuration((short) 5000).withActionMessageId(R.string.retry);
            snackBar.withStyle(SnackBar.Style.ALERT);
            snackBar.withOnClickListener(new SnackBar.OnMessageClickListener() {
                @Override
                public void onMessageClick(Parcelable result) {
                    onRefresh();
                }
            });
            snackBar.show();
            setRefreshing(false);
            return;
        }

        // A refresh sends scenario 0 and loadBloggers sends 1. Both write into the same arguments
        // bundle, which LoadTask receives by reference rather than as a copy.
        launchScenario = 0;
        arguments.putInt("story_launch_scenario", launchScenario);
        syncRunning = true;
        new LoadTask(arguments).execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the swipe state from the last scroll check, so refresh stays disabled if the
        // list was left scrolled down.
        refreshLayout.setEnabled(swipeEnabled);
        imageLoader.exitTasksEarly = false;
        imageLoader.setLoading(false);
        adapter.notifyDataSetChanged();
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


    /**
     * Requests the next page whenever the endless listener asks for one, with the progress wheel
     * showing while the request runs. On success nothing further happens here. A null result,
     * which comes from a caught RemoteException or ServiceException, only hides the wheel.
     */
    public final void loadBloggers() {
        new AsyncTask<Void, Void, ResponseType>() {
            @Override
            public void onPreExecute() {
                super.onPreExecute();
                progressWheel.setVisibility(View.VISIBLE);
            }

            @Override
            public ResponseType doInBackground(Void... params) {
                try {
                    // This runs on the worker thread and writes scenario 1 into the arguments
                    // bundle that onRefresh also uses.
                    launchScenario = 1;
                    arguments.putInt("story_launch_scenario", launchScenario);
                    NewsCenterBinderContract service = ServiceHelper.getService();
                    return service.openSession(SyncType.READ_IT_LATER.ordinal(),
                            arguments, true);
                } catch (RemoteException | ServiceException remoteException) {
                    remoteException.printStackTrace();
                }
                return null;
            }

            @Override
            public void onPostExecute(ResponseType response) {
                super.onPostExecute(response);
                // If the fragment has been detached, the views are left as they are.
                if (getActivity() == null) {
                    return;
                }
                progressWheel.setVisibility(View.GONE);
                if (response != null) {
                    ServerResponse serverResponse = (ServerResponse) response;
                    if (!((ServerResponse) response).success) {
                        Log.i(TAG, "failure case");
                        // Error 307 broadcasts a local forcelogout intent. Error 1234 shows the
                        // load-more threshold message and resets the scroll listener's
                        // previousTotal to 0. Any other code shows errorString in a snackbar and
                        // in the empty view.
                        if (serverResponse.errorCode == 307) {
                            Intent intent = new Intent(
                                    "forcelogout");
                            LocalBroadcastManager.getInstance(getActivity())
                                    .sendBroadcast(intent);
                        } else if (serverResponse.errorCode == 1234) {
                            snackBar.withMessage(getString(R.string.load_more_threshold_reached));
                            snackBar.withDuration((short) 5000);
                            snackBar.show();
                            if (scrollListener != null) {
                                scrollListener.previousTotal = 0;
                            }
                        } else {
                            Log.i(TAG, serverResponse.errorString);
                            snackBar.withMessage(serverResponse.errorString);
                            snackBar.show();
                            if (emptyView != null)
                                emptyView.setText(serverResponse.errorString);
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * The change is posted to the refresh layout's message queue, so it takes effect after the
     * current main-thread work finishes. Before onCreateView has set refreshLayout, the call does
     * nothing.
     */
    public final void setRefreshing(final boolean refreshOnStart) {
        if (refreshLayout != null) {
            if (!refreshOnStart) {
                refreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                });

            } else {
                refreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(true);
                    }
                });
            }
        }
    }

    /**
     * Asks the service to remove a saved story and, on success, deletes the matching local row.
     * The button view is hidden while the request runs.
     */
    public final void deleteSavedStory(final Bundle bundle, final View view) {
        new AsyncTask<Object, Void, ResponseType>() {
            @Override
            public void onPreExecute() {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public ResponseType doInBackground(Object... params) {

                try {

                    NewsCenterBinderContract service = ServiceHelper.getService();
                    return service.openSession(SyncType.READ_IT_LATER.ordinal(),
                            bundle, true);
                } catch (RemoteException | ServiceException remoteException) {
                    remoteException.printStackTrace();
                }
                return null;
            }

            @Override
            public void onPostExecute(ResponseType response) {
                super.onPostExecute(response);
                // The button is restored before the activity check, so it reappears even if the
                // fragment has been detached.
                view.setVisibility(View.VISIBLE);
                if (getActivity() == null) {
                    return;
                }
                if (response != null) {
                    if (((ServerResponse) response).success) {
                        // Only the row whose url equals the bundle's url_string is deleted, and
                        // only after the server reports success.
                        getActivity().getContentResolver().delete(
                                SavedStoriesProvider.CONTENT_URI,
                                "url=?",
                                new String[]{bundle.getString("url_string")});
                        if (emptyView != null)
                            emptyView.setText("No Favourites found.");
                        Toast.makeText(getActivity(),
                                R.string.delete_successfull_text,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // On failure, the server's errorString goes to the log and to the shared
                        // snackbar. A null result changes nothing apart from restoring the button.
                        Log.i(TAG, "failure case");
                        Log.i(TAG, ((ServerResponse) response).errorString);
                        snackBar.withMessage(((ServerResponse) response).errorString);
                        snackBar.show();

                    }
                }
            }
        }.execute();

    }

    // ///////////////////
    // InnerClass//
    // ///////////////////
    public class LoadTask extends AsyncTask<Void, Void, ResponseType> {
        /**
         * This is the fragment's own arguments bundle, so its story_launch_scenario can be changed
         * afterwards by loadBloggers.
         */
        public Bundle args;

        public LoadTask(Bundle args) {
            this.args = args;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        public ResponseType doInBackground(Void... params) {

            try {

                NewsCenterBinderContract service = ServiceHelper
                        .getService();
                // Exceptions are printed and turned into a null result, which onPostExecute treats
                // as nothing to report.
                return (ServerResponse) service.openSession(
                        SyncType.READ_IT_LATER.ordinal(), this.args,
                        true);
            } catch (RemoteException | ServiceException remoteException) {
                remoteException.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(final ResponseType response) {
            super.onPostExecute(response);
            // Cleared before the detach check, so a later onCreateView does not show the spinner
            // for a sync that has already finished.
            syncRunning = false;
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // The spinner is stopped for every result, a null one included.
            setRefreshing(false);
            if (response != null) {
                if (((ServerResponse) response).success) {
                    // Only a redraw is requested here; the rows themselves come from the loader's
                    // cursor in onLoadFinished.
                    adapter.notifyDataSetChanged();
                } else {
                    // A new SnackBar.Builder is used here instead of the shared snackBar.
                    SnackBar.Builder errorBar = new SnackBar.Builder(getActivity());
                    errorBar.withMessage(((ServerResponse) response).errorString);
                    errorBar.show();
                }
            }
        }
    }

}
