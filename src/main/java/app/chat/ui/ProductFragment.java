/*
 * Shows stories read from StoryProvider through a CursorLoader and bound to a BlogAdapter in a
 * RecyclerView, and asks the server for updates. The first onCreate, a pull-to-refresh and a
 * filter choice from the menu run FetchProductsTask, and scrolling to the end runs reloadProducts.
 * Both pass the fragment's arguments Bundle to NewsCenterBinder.openSession with the PRODUCT_VIEW
 * sync type, after setting its story_launch_scenario (0 fresh list, 1 next page) and
 * story_api_type, so that Bundle is the request state shared by every path. Rows reach the screen
 * only through onLoadFinished.
 */
package app.chat.ui;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.github.mrengineer13.snackbar.SnackBar;
import app.chat.message2.MenuActionProvider;
import app.chat.message2.ServiceHelper;
import app.exception.ServiceException;
import app.interval.IntervalTable;
import app.journalism.util.JournalUtils;
import app.newscenter.service.NewsCenterBinder;
import app.paging.EndlessScrollListener;
import app.paging.ForwardingScrollListener;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.sync.SyncAdapter;
import app.ui.adapter.BlogAdapter;

import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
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
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.StoryProvider;
import com.jallenor.android.journalism.ui.BloggerActivity;
import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.ui.FAB.ButtonFloat;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.lang.ref.WeakReference;

public class ProductFragment extends Fragment implements LoaderManager.LoaderCallbacks,
        SwipeRefreshLayout.OnRefreshListener,
        IntCallback {

    public static final String TAG = ProductFragment.class.getSimpleName();
    /**
     * 0 after a fresh-list request and 1 once reloadProducts has run; the offline retry in
     * onRefresh picks its action from it.
     */
    public int launchScenario;
    /**
     * Sent as story_api_type; onPositionSelected sets it from the filter, and onResume picks the
     * header status key from it.
     */
    public int storyApiType;
    /**
     * One builder shared by onRefresh and reloadProducts for their snackbars.
     */
    public SnackBar.Builder alertBuilder = null;
    public Bundle arguments;
    /**
     * Both flags are handed to the ForwardingScrollListener built in onCreateView.
     */
    public boolean allowDragLoad;
    public boolean allowSettleLoad;
    public RecyclerView recyclerView;
    public TextView emptyView;
    public TextView headerView;
    public TextView headerStatus;
    public String headerText;
    public SwipeRefreshLayout swipeRefreshLayout;
    public BlogAdapter adapter;
    public ProgressWheel progressWheel;
    public Uri uri;
    public String sort;
    /**
     * True only when item 0 is fully at the top; pull-to-refresh is enabled from it after each
     * scroll state change and in onResume.
     */
    public boolean isAtTop;
    /**
     * Read from menu_id_after and parsed as an int for the filter MenuActionProvider, so it must
     * hold a decimal integer or onCreateOptionsMenu throws NumberFormatException.
     */
    public String menuIdAfter;
    public boolean loadStarted = false;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Set only when the host is a BloggerActivity; being weak, get() can return null, which the
     * filter actions check.
     */
    public WeakReference<BloggerActivity> activityRef;
    public LinearLayoutManager layoutManager;
    public EndlessScrollListener scrollListener;
    public MenuItem filterMenuItem;

    /**
     * Both constructors fetch the IntervalTable instance and start with drag loading off and
     * settle loading on.
     */
    public ProductFragment() {

        IntervalTable.getInstance();
        allowDragLoad = false;
        allowSettleLoad = true;
    }

    /**
     * Also stores the title that onCreateView puts into headerView.
     */
    public ProductFragment(final String headerText) {

        IntervalTable.getInstance();
        allowDragLoad = false;
        allowSettleLoad = true;
        this.headerText = headerText;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Starts loader 0, built by onCreateLoader; the same id is restarted on filter changes and
        // destroyed in onDestroy.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // uri and sort (descending utime) are set only when arguments exist; onCreateView and
        // onRefresh also dereference arguments, so the fragment needs an arguments Bundle.
        arguments = getArguments();
        if (arguments != null) {
            storyApiType = arguments.getInt("story_api_type");
            launchScenario = arguments.getInt("story_launch_scenario");
            menuIdAfter = arguments.getString("menu_id_after");
            uri = StoryProvider.CONTENT_URI;
            sort = "utime DESC";
        }
        alertBuilder = new SnackBar.Builder(getActivity());
        // Runs the first fetch before any view exists; setRefreshing tolerates the still-null
        // swipeRefreshLayout.
        if (!loadStarted) {
            onRefresh();
        }
        setHasOptionsMenu(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {

        switch (id) {
            case 0:
                // Any id other than 0 yields no loader.
                return new CursorLoader(getActivity(), uri, null, null, null, sort);
            default:
                return null;
        }

    }

    @Override
    @TargetApi(11)
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        //noinspection ConstantConditions
        filterMenuItem = menu.findItem(R.id.action_product_filter);//filter
        // Needs onCreateView to have set activityRef, since get() is called here without a check.
        MenuItemCompat.setActionProvider(filterMenuItem, new MenuActionProvider(activityRef.get(), Integer.parseInt(menuIdAfter)));
        // The filter item shows only once the stored flag rediffmp_login_done is true; it defaults
        // to hidden.
        boolean bVisibility = RediffApplication.appHelper.getBoolean("rediffmp_login_done", false);
        filterMenuItem.setVisible(bVisibility);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.product_fragment, container, false);
        if (getActivity() instanceof BloggerActivity) {
            activityRef = new WeakReference<BloggerActivity>((BloggerActivity) getActivity());
            if (activityRef.get() != null) {
                activityRef.get().registerFragment(this);
            }
        }
        recyclerView = (RecyclerView) root.findViewById(R.id.productrecyclerView);
        headerView = (TextView) root.findViewById(R.id.headerView);
        headerStatus = (TextView) root.findViewById(R.id.headerStatus);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        headerView.setText(headerText);
        // The adapter starts without a cursor until onLoadFinished swaps one in.
        adapter = new BlogAdapter(getActivity(), (Cursor) null, arguments.getString("menu_id_after"));

        // Paging: each onLoadMore call, whatever the page number, runs reloadProducts.
        scrollListener = new EndlessScrollListener(layoutManager) {

            @Override
            public void onLoadMore(final int page) {

                reloadProducts();
            }

            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {

                isAtTop = false;
                if (recyclerView != null) {
                    if (recyclerView.getChildCount() > 0) {

                        // Example: with the list's own top at 0, item 0 first visible and its view
                        // 10 pixels above, the child's getTop() is -10, so isAtTop stays false and
                        // pulling down scrolls instead of refreshing.
                        final boolean enable = (((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition()) == 0;
                        final boolean topOfItem = recyclerView.getChildAt(0).getTop() >= recyclerView.getTop();
                        isAtTop = enable && topOfItem;
                        Log.d(TAG, new StringBuilder("").append(isAtTop).toString());
                    }

                }
                swipeRefreshLayout.setEnabled(isAtTop);

            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {

                super.onScrolled(recyclerView, dx, dy);
            }

        };
        // Replaced further down by a ForwardingScrollListener that is given scrollListener, since
        // setOnScrollListener keeps only the listener set last.
        recyclerView.setOnScrollListener(scrollListener);
        recyclerView.setAdapter(adapter);
        // Empty callback, so no adapter events are handled here.
        adapter.setCallback(new BlogAdapter.BlogCallback() {
        });

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swiperefreshLayout);
        // SwipeRefreshLayout Color.
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_color_1, R.color.swipe_color_2, R.color.swipe_color_3, R.color.swipe_color_4);
        // SwipeRefreshLayout Refresh listener.
        swipeRefreshLayout.setOnRefreshListener(this);

        progressWheel = (ProgressWheel) root.findViewById(R.id.progressBar);
        emptyView = (TextView) root.findViewById(android.R.id.empty);
        // Turns the spinner on while the fetch started in onCreate runs.
        if (!loadStarted) {
            setRefreshing(true);
        }

        recyclerView.setOnScrollListener(new ForwardingScrollListener(imageLoader, null, allowDragLoad, allowSettleLoad, scrollListener));

        ((ButtonFloat) root.findViewById(R.id.buttonFloat_add_new)).setOnClickListener(new View.OnClickListener() {
            // The add button opens screen 1303 for a BlogPostFragment and assumes the host is a
            // BloggerActivity.
            @Override
            public void onClick(View v) {
                ((BloggerActivity) getActivity()).openScreen(
                        1303, BlogPostFragment.class.getSimpleName(), null);
            }
        });
        return root;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Pairs with initLoader in onActivityCreated.
        getLoaderManager().destroyLoader(0);
    }

    @Override
    public void onDetach() {

        super.onDetach();
        // Hides the filter item when the fragment leaves its activity; the item is null if no
        // options menu was created.
        if (filterMenuItem != null) {
            filterMenuItem.setVisible(false);
        }

    }

    @Override
    public void onLoadFinished(final Loader loader, final Object data) {

        final Cursor cursor = (Cursor) data;
        if (cursor != null) {
            // The spinner stops here only when rows exist; an empty result leaves it running until
            // FetchProductsTask finishes.
            if (cursor.getCount() > 0) {
                setRefreshing(false);
            }
        }
        // swapCursor hands back the previous cursor, which is closed here once the adapter no
        // longer uses it.
        final Cursor old = adapter.swapCursor(cursor);
        if (old != null) {
            old.close();
        }
        // A null cursor leaves the empty view and header status as they were.
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }

        }
        if (cursor != null && cursor.getCount() == 0) {
            headerStatus.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(final Loader loader) {

        // Drops the adapter's cursor when the loader resets.
        adapter.swapCursor(null);
    }

    @Override
    public void onRefresh() {

        // Offline: the snackbar's retry repeats this method when launchScenario is 0 and calls
        // reloadProducts when it is 1, so after any page load a retry follows the paging path;
        // other values do nothing.
        if (!JournalUtils.isNetworkConnected(getActivity())) {

            alertBuilder.withMessage(getString(R.string.network_failure));
            alertBuilder.withDuration((short) 5000);
            alertBuilder.withActionMessageId(R.string.retry);
            alertBuilder.withStyle(SnackBar.Style.ALERT);
            alertBuilder.withOnClickListener(new SnackBar.OnMessageClickListener() {

                @Override
                public void onMessageClick(final Parcelable result) {

                    if (launchScenario == 0) {
                        onRefresh();
                    } else if (launchScenario == 1) {
                        reloadProducts();
                    }
                }
            });
            alertBuilder.show();
            setRefreshing(false);
        } else {
            // Sets the Bundle's scenario to 0 but leaves the launchScenario field as it was.
            arguments.putInt("story_launch_scenario", 0);
            arguments.putInt("story_api_type", storyApiType);
            new FetchProductsTask(arguments).execute();
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Example: storyApiType 1 (the Picked filter) matches no case and reads
        // lst_story_submitted; each key falls back to "0". The text is set while headerStatus
        // stays hidden.
        if (adapter.getItemCount() > 0) {
            String headerStatusText = "0";
            switch (storyApiType) {
                case 0:
                    headerStatusText = RediffApplication.appHelper.getString("lst_story_all", "0");
                    break;
                case 1302:
                    headerStatusText = RediffApplication.appHelper.getString("lst_story_submitted", "0");
                    break;
                case 2:
                    headerStatusText = RediffApplication.appHelper.getString("lst_story_published", "0");
                    break;
                default:
                    headerStatusText = RediffApplication.appHelper.getString("lst_story_submitted", "0");
            }
            headerStatus.setVisibility(View.GONE);
            headerStatus.setText(headerStatusText);
        }
        swipeRefreshLayout.setEnabled(isAtTop);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
    }

    public final void reloadProducts() {

        // Requests one more page through openSession on a worker thread and handles the reply on
        // the UI thread.
        new AsyncTask<Void, ResponseType, ResponseType>() {

            @Override
            protected ResponseType doInBackground(final Void... voids) {

                // Written from the worker thread into the shared field and Bundle before the call.
                launchScenario = 1;
                arguments.putInt("story_launch_scenario", launchScenario);
                try {
                    return ((NewsCenterBinder) ServiceHelper.getService()).openSession(SyncAdapter.SyncType.PRODUCT_VIEW.ordinal(),
                            arguments, true);
                } catch (final RemoteException e) {
                    e.printStackTrace();

                } catch (final ServiceException e) {
                    e.printStackTrace();
                }

                // A RemoteException or ServiceException leaves the result null, so onPostExecute
                // only hides the progress wheel.
                return null;
            }

            @Override
            protected void onPostExecute(final ResponseType responseType) {

                super.onPostExecute(responseType);
                // Skips all UI work once the fragment has no activity.
                if (getActivity() != null) {
                    //noinspection ConstantConditions
                    progressWheel.setVisibility(View.GONE);

                    final ServerResponse response = (ServerResponse) responseType;
                    if (response != null) {
                        if (!response.success) {
                            Log.i(TAG, "failure case");
                            // Error 307 sends a local "forcelogout" broadcast; 1234 reports the
                            // load-more limit and sets scrollListener.previousTotal back to 0; any
                            // other code shows errorString in a snackbar and in the empty view.
                            if (response.errorCode == 307) {
                                Intent intent = new Intent("forcelogout");
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                            } else if (response.errorCode == 1234) {
                                alertBuilder.withMessage(getString(R.string.load_more_threshold_reached));
                                alertBuilder.withDuration((short) 5000);
                                alertBuilder.show();
                                //reset
                                if (scrollListener != null) {
                                    scrollListener.previousTotal = 0;
                                }

                            } else {
                                Log.i(TAG, response.errorString);

                                alertBuilder.withMessage(response.errorString);
                                alertBuilder.show();

                                if (emptyView != null) {
                                    emptyView.setText(response.errorString);
                                }
                            }

                        }
                    }
                }
            }

            @Override
            protected void onPreExecute() {

                super.onPreExecute();
                progressWheel.setVisibility(View.VISIBLE);
            }
        }.execute();
    }

    public final void setRefreshing(final boolean isLoading) {

        // Posting to the layout's queue defers the indicator change until queued view work has
        // run; with no view yet, the call does nothing.
        if (swipeRefreshLayout != null) {
            if (!isLoading) {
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

    @Override
    public void onPositionSelected(final int position) {
        // 1351 to 1354 pick api type and header (All 0, Published 2, Picked 1, Unpicked 3), and
        // 1351 also reattaches the adapter. 1355 and 1356 go to the activity's notifyAction, then,
        // like any unmatched value, continue with apiType 0 and an empty header.
        String filterButton = "";
        int apiType = 0;
        switch (position) {


            case 1351:
                recyclerView.setAdapter(adapter);
                apiType = 0;
                filterButton = "All";
                break;
            case 1352:
                apiType = 2;
                filterButton = "Published";

                break;
            case 1353:
                apiType = 1;
                filterButton = "Picked";
                break;
            case 1354:
                apiType = 3;
                filterButton = "Unpicked";
                break;
            case 1355:
                if (activityRef != null && activityRef.get() != null) {
                    activityRef.get().notifyAction(position);
                }
                break;
            case 1356:
                if (activityRef != null && activityRef.get() != null) {
                    activityRef.get().notifyAction(position);
                }
                break;
        }

        // Every path then starts a fresh fetch: scenario 0, the chosen type in both the field and
        // the Bundle, the spinner on, and loader 0 restarted so the list is queried again.
        // Example: 1353 shows "Picked" and sends story_api_type 1.
        headerStatus.setVisibility(View.GONE);
        headerView.setText(filterButton);
        launchScenario = 0;
        arguments.putInt("story_launch_scenario", launchScenario);
        storyApiType = apiType;
        arguments.putInt("story_api_type", apiType);
        new FetchProductsTask(arguments).execute();
        setRefreshing(true);
        //noinspection ConstantConditions
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Fetches a fresh list through openSession on a worker thread. bdl is the fragment's own
     * arguments Bundle passed by reference, so doInBackground reads whatever values it holds at
     * that moment.
     */
    public class FetchProductsTask extends AsyncTask<Void, ResponseType, ResponseType> {

        public Bundle bdl;

        public FetchProductsTask(final Bundle bdl) {

            this.bdl = bdl;

        }

        @Override
        protected ServerResponse doInBackground(final Void... voids) {

            try {
                return (ServerResponse) ((NewsCenterBinder) ServiceHelper.getService()).openSession(SyncAdapter.SyncType.PRODUCT_VIEW.ordinal(),
                        bdl, true);
            } catch (final RemoteException e) {
                e.printStackTrace();

            } catch (final ServiceException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final ResponseType responseType) {

            super.onPostExecute(responseType);
            if (getActivity() != null) {
                // The spinner stops for every outcome, including a null result from a failed call.
                setRefreshing(false);

                final ServerResponse response = (ServerResponse) responseType;
                if (response != null) {
                    if (response.success) {

                        // Success only refreshes the adapter's views; new rows arrive through the
                        // loader.
                        adapter.notifyDataSetChanged();

                    } else {
                        // Failures show errorString in a snackbar from a builder made just for
                        // this message.
                        SnackBar.Builder alertBuilder = new SnackBar.Builder(getActivity());
                        alertBuilder.withMessage(response.errorString);
                        alertBuilder.show();
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }
    }
}
