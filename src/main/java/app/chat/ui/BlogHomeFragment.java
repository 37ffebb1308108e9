/*
 * Shows a swipe-refreshable, endlessly scrolling list of topics read through a CursorLoader from
 * TopicProvider, and starts background sync sessions that refill that provider. onCreate picks the
 * query and sync type from the FILTER_TYPE argument and, while not initialized, starts a
 * TopicsLoadTask through onRefresh; onActivityCreated then starts loader 0, whose cursor
 * onLoadFinished swaps into the TopicAdapter. Scrolling near the end calls loadNextPage, but only
 * when type_string is 2000, and pull-to-refresh is enabled only while the first row sits at the
 * top. The shared arguments Bundle carries story_launch_scenario and type_string into every
 * session request, so it is updated before each request.
 */
package app.chat.ui;

import app.chat.message.Product;
import app.chat.message.SectionItem;
import app.chat.message2.ServiceHelper;
import com.github.mrengineer13.snackbar.SnackBar;
import app.exception.ServiceException;
import com.nostra13.universalimageloader.core.ImageLoader;
import app.interval.IntervalTable;
import app.journalism.util.JournalUtils;
import app.newscenter.service.NewsCenterBinder;
import app.newscenter.service.NewsCenterBinderContract;
import app.paging.EndlessScrollListener;
import app.paging.ForwardingScrollListener;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.sync.SyncAdapter;
import app.ui.adapter.SectionsAdapter;
import app.ui.adapter.TopicAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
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
import com.jallenor.android.journalism.provider.TopicProvider;
import com.jallenor.android.journalism.ui.BloggerActivity;
import com.jallenor.androidlib.RediffApplication;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.lang.ref.WeakReference;

public class BlogHomeFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, Toolbar.OnMenuItemClickListener, SectionsAdapter.ScrollPageListener, TopicAdapter.TopicListener, TextWatcher, SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = BlogHomeFragment.class.getSimpleName();

    public static final String CAST_ERROR_MESSAGE = null;

    public RecyclerView recyclerView;
    public SwipeRefreshLayout refreshLayout;
    public Uri contentUri;
    public String[] projection;
    public String selection, sortOrder;
    public String[] selectionArgs;
    /**
     * Held weakly, so the fragment does not keep the listener reachable; onClick checks get() for
     * null before each call.
     */
    public WeakReference<ActionListener2> actionListenerRef;
    /**
     * 0 for a refresh and 1 for a page load; it is written into arguments as story_launch_scenario
     * before each session request.
     */
    public int launchScenario;
    /**
     * Whether pull-to-refresh may start; it is recomputed on each scroll-state change and
     * reapplied in onResume.
     */
    public boolean refreshEnabled;
    public TopicAdapter topicAdapter;
    public LinearLayoutManager layoutManager;
    public SnackBar.Builder alertBuilder = null;
    /**
     * filterType selects the query in onCreate; syncType is a SyncAdapter.SyncType ordinal that
     * onRefresh hands to TopicsLoadTask.
     */
    public int filterType, syncType;
    /**
     * Read from the type_string argument and used three ways: as the resulttype selection value,
     * as the TopicAdapter's type, and as the gate for paging.
     */
    public int typeString;
    public TextView emptyView;
    public ProgressWheel progressWheel;
    public EndlessScrollListener scrollListener;
    /**
     * While false, onCreate starts a sync, and onCreateView shows the spinner if that sync is
     * still running.
     */
    public boolean initialized;
    /**
     * True from the moment onRefresh starts a task until TopicsLoadTask.onPostExecute runs.
     */
    private boolean syncRunning;
    public Bundle arguments;
    public String headerText = null;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    public TextView headerView, headerStatus;
    public boolean allowDragLoad = false;
    public boolean allowSettleLoad = true;

    public BlogHomeFragment() {
        IntervalTable.getInstance();
    }

    /**
     * headerText is set only through this constructor; the no-arg constructor leaves it null, and
     * onCreateView shows whatever it holds in the header.
     */
    public BlogHomeFragment(Context context, String headerText) {
        IntervalTable.getInstance();
        this.headerText = headerText;
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Id 0 is the only id onCreateLoader handles, and its query uses the fields onCreate has
        // already set, so onCreate must run first.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v) {

        // The negative button and any unlisted view both report filterType to the listener; the
        // positive and neutral buttons do nothing.
        switch (v.getId()) {
            case R.id.categories_negative:
                if (actionListenerRef.get() != null)
                    actionListenerRef.get().onAction(this, filterType);
                break;
            case R.id.categories_positive:
            case R.id.categories_neutral:
                break;
            default:
                if (actionListenerRef.get() != null)
                    actionListenerRef.get().onAction(this, filterType);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null here; int keys that are missing read as 0.
        arguments = getArguments();
        typeString = arguments.getInt("type_string");
        launchScenario = arguments.getInt("story_launch_scenario");

        filterType = arguments.getInt("FILTER_TYPE");
        String intentTitle = arguments.getString("FILTER_TITLE");
        String filterHint = arguments.getString("FILTER_HINT");

        // The defaults query the whole TopicProvider table with a followed-topic-list sync. Only
        // FILTER_TYPE 1700 and 2000 narrow the query to rows whose resulttype equals typeString,
        // and 1700 also switches the sync to CONVERSATIONS. Example: FILTER_TYPE 2000 with
        // type_string 2000 gives selection "resulttype = ?" with args {"2000"}.
        contentUri = TopicProvider.CONTENT_URI;
        syncType = SyncAdapter.SyncType.FOLLOWED_TOPIC_LIST.ordinal();
        projection = null;
        selection = null;
        selectionArgs = null;
        sortOrder = null;
        switch (filterType) {
            case 1700:
                contentUri = TopicProvider.CONTENT_URI;
                syncType = SyncAdapter.SyncType.CONVERSATIONS.ordinal();
                projection = null;
                selection = "resulttype = ?";
                selectionArgs = new String[]{String.valueOf(typeString)};
                sortOrder = null;
                break;
            case 2000:
                contentUri = TopicProvider.CONTENT_URI;
                syncType = SyncAdapter.SyncType.FOLLOWED_TOPIC_LIST.ordinal();
                projection = null;
                selection = "resulttype = ?";
                selectionArgs = new String[]{String.valueOf(typeString)};
                sortOrder = null;
                break;
        }

        // The builder must exist before onRefresh runs, because onRefresh uses it when offline.
        alertBuilder = new SnackBar.Builder(getActivity());
        // This runs before any view exists, so setRefreshing skips the spinner because
        // refreshLayout is null; onCreateView shows the spinner later if the sync is still
        // running.
        if (!initialized) onRefresh();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        switch (id) {
            case 0:
                // A null projection and sort order mean all columns in the provider's default
                // order.
                return new CursorLoader(getActivity(), contentUri, projection, selection, selectionArgs, sortOrder);
        }
        // Any other id yields no loader.
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FrameLayout rootView = (FrameLayout) inflater.inflate(R.layout.blog_home_fragment, container, false);

        // The hosting activity must be a BloggerActivity
        try {
            BloggerActivity bloggerActivity = (BloggerActivity) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(CAST_ERROR_MESSAGE);
        }


        recyclerView = (RecyclerView) rootView.findViewById(R.id.trendingrecyclerView);
        headerView = (TextView) rootView.findViewById(R.id.headerView);
        headerStatus = (TextView) rootView.findViewById(R.id.headerStatus);
        headerView.setText(headerText);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts with no cursor; onLoadFinished supplies one.
        topicAdapter = new TopicAdapter(getActivity(), null, typeString);
        scrollListener = new EndlessScrollListener(layoutManager) {

            @Override
            public void onLoadMore(int page) {

                // Paging happens only for type_string 2000, whatever filterType is.
                if (typeString == 2000) {
                    loadNextPage();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                // Pull-to-refresh is allowed only when adapter position 0 is visible and its
                // view's top is at or below the RecyclerView's top; a null or empty list disables
                // it.
                refreshEnabled = false;

                if (recyclerView == null || recyclerView.getChildCount() <= 0)
                    ;
                else {
                    boolean firstItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() == 0;
                    boolean topRowVerticalPosition = recyclerView.getChildAt(0).getTop() >= recyclerView.getTop();

                    refreshEnabled = (firstItem && topRowVerticalPosition);
                }
                // refreshLayout is assigned further down in onCreateView, before any scroll can
                // reach this.
                refreshLayout.setEnabled(refreshEnabled);
            }
        };
        recyclerView.setOnScrollListener(scrollListener);
        recyclerView.setAdapter(topicAdapter);
        topicAdapter.setListener(this);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefreshLayouttrending);

        refreshLayout.setColorSchemeResources(R.color.swipe_color_1, R.color.swipe_color_2, R.color.swipe_color_3, R.color.swipe_color_4);
        refreshLayout.setOnRefreshListener(this);

        progressWheel = (ProgressWheel) rootView.findViewById(R.id.progressBar);

        emptyView = (TextView) rootView.findViewById(android.R.id.empty);
        // Restores the spinner if the sync started in onCreate is still running when the view is
        // built.
        if (!initialized && syncRunning) setRefreshing(true);

        // The wrapper receives scrollListener along with the image loader and the two load flags,
        // and it replaces scrollListener as the RecyclerView's registered listener.
        ForwardingScrollListener forwardingScrollListener = new ForwardingScrollListener(imageLoader, null, allowDragLoad, allowSettleLoad, scrollListener);
        recyclerView.setOnScrollListener(forwardingScrollListener);


        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the loader 0 started in onActivityCreated.
        getLoaderManager().destroyLoader(0);
    }

    @Override
    public void onDestroyView() {
        // Afterwards the action bar's home button is disabled, which requires the host to be an
        // AppCompatActivity with a support action bar.
        super.onDestroyView();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The spinner stops here only when rows arrive; an empty result leaves the spinner to
        // TopicsLoadTask.onPostExecute.
        if (cursor != null && cursor.getCount() > 0) {
            setRefreshing(false);
        }
        // The previous cursor handed back by swapCursor is closed here.
        Cursor oldCursor = topicAdapter.swapCursor(cursor);
        if (oldCursor != null) {
            oldCursor.close();
        }
        if (cursor == null || cursor.getCount() == 0) {
            // A null or empty result hides the count header.
            headerStatus.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        topicAdapter.changeCursor(null);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The id is read but not acted on, and returning true marks every item as handled.
        item.getItemId();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        item.getItemId();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRefresh() {

        // When offline, this shows a 5000-duration alert whose retry action calls onRefresh again,
        // stops the spinner and starts no task.
        if (JournalUtils.isNetworkConnected(getActivity()) == false) {
            alertBuilder.withMessage(getString(R.string.network_failure));
            alertBuilder.withDuration((short) 5000).withActionMessageId(R.string.retry).withStyle(SnackBar.Style.ALERT);
            alertBuilder.withOnClickListener(new SnackBar.OnMessageClickListener() {
                @Override
                public void onMessageClick(Parcelable result) {
                    onRefresh();
                }
            });
            alertBuilder.show();
            setRefreshing(false);
            return;
        }
        // Resets the scenario to 0 and writes it and typeString into the arguments Bundle, which
        // TopicsLoadTask sends with the session.
        launchScenario = 0;
        arguments.putInt("story_launch_scenario", launchScenario);
        arguments.putInt("type_string", typeString);
        // TopicsLoadTask.onPostExecute clears this flag even if the fragment has detached by then.
        syncRunning = true;
        new TopicsLoadTask(syncType, arguments).execute();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Chooses the stored count string by typeString, with "0" as the default: 1700 reads
        // lst_conversations and any other value reads lst_followed_topics. The header is set to
        // GONE, so only its text changes.
        if (topicAdapter.getItemCount() > 0) {
            String conversationCount;
            switch (typeString) {
                case 1700:
                    conversationCount = RediffApplication.appHelper.getString("lst_conversations", "0");
                    break;
                case 2000:
                    conversationCount = RediffApplication.appHelper.getString("lst_followed_topics", "0");
                    break;
                default:
                    conversationCount = RediffApplication.appHelper.getString("lst_followed_topics", "0");
            }

            headerStatus.setVisibility(View.GONE);
            headerStatus.setText(conversationCount);
        }
        // Reapplies the last computed refreshEnabled; before the first scroll-state change it is
        // false, so pull-to-refresh stays off until the user scrolls.
        refreshLayout.setEnabled(refreshEnabled);
    }

    @Override
    public void onSectionSelected(SectionItem id) {

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void onTopicSelected(Product product, int position) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Fetches the next page of followed topics on a worker thread, shows progressWheel in the
     * meantime and reports failures on the UI thread.
     */
    public final void loadNextPage() {

        new AsyncTask<Void, Void, ResponseType>() {

            @Override
            public void onPostExecute(ResponseType result) {
                super.onPostExecute(result);
                // Returns early once the fragment has detached, because the steps below need the
                // activity.
                if (getActivity() == null) return;
                progressWheel.setVisibility(View.GONE);
                if (result == null)
                    return;
                // Treats the response as a ServerResponse; a null result from a failed call
                // returns quietly after the wheel is hidden.
                ServerResponse s = (ServerResponse) result;
                if (!s.success) {
                    Log.i(TAG, "failure case");
                    // Error code 307 broadcasts a local forcelogout intent. 1234 shows the
                    // threshold message and resets the scroll listener's previousTotal to 0. Any
                    // other failure shows errorString and puts it in the empty view.
                    if (s.errorCode == 307) {
                        Intent intent = new Intent("forcelogout");
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    } else if (s.errorCode == 1234) //LOAD MORE THRESHOLD REACHED
                    {
                        alertBuilder.withMessage(getString(R.string.load_more_threshold_reached));
                        alertBuilder.withDuration((short) 5000);
                        alertBuilder.show();
                        if (scrollListener != null)
                            scrollListener.previousTotal = 0;
                    } else {
                        Log.i(TAG, s.errorString);
                        alertBuilder.withMessage(s.errorString);
                        alertBuilder.show();
                        if (emptyView != null) {
                            emptyView.setText(s.errorString);
                        }
                    }
                }
            }

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                progressWheel.setVisibility(View.VISIBLE);

            }

            @Override
            public ResponseType doInBackground(Void... params) {

                ResponseType response = null;
                NewsCenterBinderContract binder = null;
                // Runs on the worker thread but still writes launchScenario and the shared
                // arguments Bundle, setting scenario 1 before the session call.
                launchScenario = 1;
                arguments.putInt("story_launch_scenario", launchScenario);

                try {
                    binder = ServiceHelper.getService();
                    // Always requests FOLLOWED_TOPIC_LIST rather than syncType; a RemoteException
                    // or ServiceException is printed and leaves the response null.
                    response = ((NewsCenterBinder) binder).openSession(SyncAdapter.SyncType.FOLLOWED_TOPIC_LIST.ordinal(), arguments, true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (ServiceException e) {
                    e.printStackTrace();
                }
                return response;
            }
        }.execute();
    }

    /**
     * Posts the change to refreshLayout's message queue instead of applying it directly; when
     * refreshLayout is not yet assigned, this does nothing.
     */
    public final void setRefreshing(final boolean flag) {

        if (refreshLayout != null) {
            if (flag == false) {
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

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        throw null;
    }

    /**
     * Callback that onClick invokes with this fragment and with filterType as the position.
     */
    public interface ActionListener2 {
        public void onAction(Fragment fragment, int position);
    }

    /**
     * Runs one sync session of the given type. The bundle is the fragment's own arguments object,
     * and onRefresh creates a new task for each refresh.
     */
    public class TopicsLoadTask extends AsyncTask<Void, Void, ServerResponse> {

        public int syncType;
        public Bundle bundle;

        public TopicsLoadTask(int syncType, Bundle bundle) {
            this.bundle = bundle;
            this.syncType = syncType;
        }

        @Override
        public void onPostExecute(ServerResponse result) {
            super.onPostExecute(result);
            // Cleared before the detach check, so a result that arrives late still ends the
            // running state.
            syncRunning = false;
            if (getActivity() == null) return;
            setRefreshing(false);
            if (result == null) return;
            // On success the adapter is only notified to redraw; on failure a new SnackBar builder
            // shows errorString.
            if (result.success) {
                topicAdapter.notifyDataSetChanged();
            } else {
                SnackBar.Builder alertBuilder = new SnackBar.Builder(getActivity());
                alertBuilder.withMessage(result.errorString);
                alertBuilder.show();
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public ServerResponse doInBackground(Void... params) {

            ServerResponse response = null;
            NewsCenterBinderContract binder = null;
            try {
                binder = ServiceHelper.getService();
                // Casts the binder to NewsCenterBinder and the result to ServerResponse. A
                // RemoteException or ServiceException is printed and the task returns null, which
                // onPostExecute ignores after stopping the spinner.
                response = (ServerResponse) ((NewsCenterBinder) binder).openSession(syncType, bundle, true);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (ServiceException e) {
                e.printStackTrace();
            }
            return response;
        }
    }
}
