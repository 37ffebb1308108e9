/*
 * Shows a dialog, stretched to fill the screen, that lists stories for one API type: either a
 * topic (type 1055) or a place given by latitude and longitude strings. onCreate reads the
 * arguments and calls onRefresh, which starts FeedLoadTask to open a TRENDING session on the
 * service from ServiceHelper. On success the loader is restarted, so onCreateLoader queries
 * BloggerHomeProvider and onLoadFinished refills the homes list that the adapter shows. Scrolling
 * calls fetchTrending for further pages, and a row's save button goes through saveStory or
 * toggleSaved. The one arguments bundle is shared and rewritten by onCreate, onCreateView,
 * onRefresh and fetchTrending before each service call.
 */
package app.chat.ui;

import app.journalism.util.JournalUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import app.ui.adapter.BloggerHomeAdapter;
import app.chat.message2.ServiceHelper;
import app.image.cache.ConversationHelper;
import app.image.cache.ImageCache;
import com.github.mrengineer13.snackbar.SnackBar;
import app.paging.EndlessScrollListener;
import app.exception.ServiceException;
import app.newscenter.service.NewsCenterBinder;
import app.newscenter.service.NewsCenterBinderContract;
import app.sync.SyncAdapter;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.helpers.AppUtils;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.model.BloggerHome;
import com.jallenor.android.journalism.provider.BloggerHomeProvider;
import com.jallenor.android.journalism.provider.SavedStoriesProvider;
import com.jallenor.android.journalism.ui.SearchActivity;
import com.jallenor.android.journalism.ui.WebviewActivity;
import com.jallenor.androidlib.RediffApplication;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * A {@link DialogFragment} showing a list of stories for a topic or a location.
 */
public class BloggerFeedFragment extends DialogFragment implements LoaderManager.LoaderCallbacks, SwipeRefreshLayout.OnRefreshListener {
    /**
     * True only while the first row and its top edge are both visible; set by the scroll listener
     * and used to enable pull-to-refresh.
     */
    public boolean atTop;
    public BloggerHomeAdapter bloggerAdapter;
    public Bundle arguments;
    public ImageView backButton;
    public String town;
    public TextView townHeader;
    /**
     * Built in onCreateView and paused in onPause; the adapter is given the tracker singleton
     * instead.
     */
    public ConversationHelper imageLoader;

    public SnackBar.Builder snackBar;
    /**
     * The same list object is handed to the adapter, and onLoadFinished clears and refills it in
     * place.
     */
    public ArrayList<BloggerHome> homes;
    public ImageLoader tracker = ImageLoader.getInstance();
    public String logTag = BloggerFeedFragment.class.getSimpleName();
    public SwipeRefreshLayout swipeRefresh;
    /**
     * Read from "story_api_type"; chooses the loader selection and which argument keys onCreate
     * and onCreateView read.
     */
    public int apiType;
    /**
     * 0 for a fresh load in onRefresh and 1 for a further page in fetchTrending; copied into
     * arguments before each service call.
     */
    public int launchScenario;
    /**
     * True from FeedLoadTask's onPreExecute until its onPostExecute.
     */
    public boolean loading;
    public EndlessScrollListener scrollListener;
    public ProgressWheel progressWheel;
    public String topicId, latitude, longitude;
    public RecyclerView recyclerView;
    public TextView emptyView;

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The default selection matches any row whose apiType column contains the API type as a
        // substring, via the "%type%" pattern below.
        String query = "apiType LIKE ?";
        String[] queryParms, projection;
        projection = new String[]{"_id", "apiType", "author", "title", "clusterimageharvesttime", "tags", "source", "imageurl", "url",  "description", "savedstate"};
        // Type 3000 gets two selection arguments, the pattern "%3000%" and the string "999", so
        // its selection needs exactly two placeholders joined by OR.
        if (apiType == 3000) {
            queryParms = new String[]{AppUtils.newBuilderWith("%").append(String.valueOf(apiType)).append("%").toString(), String.valueOf(999)};
            query = AppUtils.concatQuad("apiType LIKE ?", " OR ", "apiType", " =?");
        } else if (apiType == 1055) {
            // Topic feeds pass the "%1055%" pattern plus a second argument built from topicId
            // between % signs, so a row must match both the apiType and the tags tests.
            queryParms = new String[]{AppUtils.newBuilderWith("%").append(String.valueOf(apiType)).append("%").toString(), AppUtils.appendPair(AppUtils.newBuilderWith("%"), topicId, "%")};

            query = AppUtils.concatQuad("apiType LIKE ?", " AND ", "tags", " LIKE ?");
            Log.d("journo", AppUtils.newBuilderWith("Selection args are ").append(queryParms[0]).append(" and  ").append(queryParms[1]).toString());
        } else
            queryParms = new String[]{AppUtils.newBuilderWith("%").append(String.valueOf(apiType)).append("%").toString()};

        // No sort order is passed, so rows come in the provider's default order; the resulting
        // cursor is delivered to onLoadFinished.
        return new CursorLoader(getActivity(), BloggerHomeProvider.CONTENT_URI, projection, query, queryParms, null);
    }


    /**
     * Nothing to release here, because homes holds BloggerHome objects built from the cursor
     * rather than the cursor itself.
     */
    @Override
    public void onLoaderReset(Loader loader) {

    }


    @Override
    public void onResume() {

        Log.d(logTag, "onResume");
        super.onResume();


    }


    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onStart() {
        super.onStart();

        // getDialog returns null when the fragment is not shown as a dialog; then there is no
        // window to size.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Created before onRefresh so that onLoadFinished and the adapter always have a list to
        // work on.
        homes = new ArrayList<>();
        arguments = getArguments();
        // Without arguments, apiType stays 0 and latitude and longitude stay null.
        if (arguments != null) {
            apiType = arguments.getInt("story_api_type");

            boolean isBloggerNewsFilter = arguments.getBoolean("blogger_is_filter", false);
            String saveEntryId = arguments.getString("menu_id_after");

            launchScenario = arguments.getInt("story_launch_scenario");
            // Topic feeds carry a topic id; every other type is read as lat and long strings,
            // which onCreateView and onRefresh later parse as floats.
            if (apiType == 1055) {

                topicId = arguments.getString("topicid");
                String name = arguments.getString("topicname");
            }
            else  {

                latitude = arguments.getString("lat");
                longitude = arguments.getString("long");

            }
        }
        // Loading starts before any view exists, so view fields reached from onRefresh may still
        // be null; setSwipeRefreshing checks for that.
        onRefresh();


    }

    @Override
    public Dialog onCreateDialog(android.os.Bundle savedInstanceState) {

        // A plain Dialog without a title bar; onStart then stretches its window to the full
        // screen.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }



    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feed_list_fragment, container, false);

        // The thumbnail cache may take a quarter of the memory cache budget and is attached to the
        // activity's fragment manager through the helper.
        ImageCache.ImageCacheBuilder cacheBuilder = new ImageCache.ImageCacheBuilder(getActivity(), "thumbs");
        cacheBuilder.setMemoryCacheFraction(0.25f);
        Resources resources = getActivity().getResources();
        int thumbnailSize = resources.getDimensionPixelSize(R.dimen.image_thumbnail_size);
        ConversationHelper taskFragment = new ConversationHelper(getActivity(), 50);
        taskFragment.setPlaceholderImage(R.drawable.image_default);
        taskFragment.addImageCache(((AppCompatActivity)getActivity()).getSupportFragmentManager(), cacheBuilder);
        this.imageLoader = taskFragment;
        snackBar = new SnackBar.Builder(getActivity());

        // Writes values back into the shared arguments bundle that the service calls read; for a
        // location feed the lat and long strings are stored again as floats under "latitude" and
        // "longitude".
        if (apiType == 1055) {
            arguments.putString("topicid", topicId);

            this.town = arguments.getString("topicname");
        }
        else {
            arguments.putFloat("latitude", Float.parseFloat(latitude));
            arguments.putFloat("longitude", Float.parseFloat(longitude));
            this.town = arguments.getString("town");
        }
        townHeader = view.findViewById(R.id.headerTown);

        townHeader.setText(town);

        // Keeps the bundle's launch scenario and API type in step with the fields before any
        // service call reads them.
        arguments.putInt("story_launch_scenario", launchScenario);
        arguments.putInt("story_api_type", apiType);
        progressWheel = view.findViewById(R.id.progressBar1);
        emptyView = view.findViewById(android.R.id.empty);

        recyclerView = view.findViewById(R.id.rv_feed);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Hidden until FeedLoadTask finishes, whatever its result.
        recyclerView.setVisibility(View.INVISIBLE);
        backButton = view.findViewById(R.id.ivback);


        Log.d("journo", AppUtils.newBuilderWith("Tag is set to: ").append(town).toString());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        swipeRefresh = view.findViewById(R.id.swiperefreshLayouttrending1);
        swipeRefresh.setColorSchemeResources(R.color.swipe_color_1, R.color.swipe_color_2, R.color.swipe_color_3, R.color.swipe_color_4);
        swipeRefresh.setOnRefreshListener(this);
        // Pull-to-refresh starts disabled; the scroll listener turns it on only when the list sits
        // at its top.
        swipeRefresh.setEnabled(false);
        bloggerAdapter = new BloggerHomeAdapter(getActivity(), R.layout.blog_home_item_new,
                homes, "story_api_type", tracker, 1100);
        bloggerAdapter.screenType = apiType;
        recyclerView.setAdapter(this.bloggerAdapter);
        // Row callbacks: a login prompt shows a snack bar, a row tap opens the story, the save
        // button saves or toggles, and a tag tap opens a search.
        bloggerAdapter.listener = new BloggerHomeAdapter.OnTrendingActionListener() {
            @Override
            public void onLoginPrompt(String snackMessage) {
                snackBar.withMessage(snackMessage);
                AppUtils.putShortAndInt((short) 5000, snackBar, R.string.login_snack_action);
                snackBar.withStyle(SnackBar.Style.ALERT);
                snackBar.withOnClickListener(new SnackBar.OnMessageClickListener() {
                    @Override
                    public void onMessageClick(Parcelable model) {

                    }
                });
                snackBar.show();

            }

            @Override
            public void onItemAction(View listItemView, int itemPosition, BloggerHome item) {
                switch (listItemView.getId()) {
                    case R.id.listitem_layout:
                        // The story to open is taken from the row view's tag, not from the item
                        // parameter.
                        BloggerHome home = (BloggerHome) listItemView.getTag(R.string.cursor_tag_listitem);
                        home.setOrder(R.color.toolbar_background);
                        WebviewActivity.launch(home, getActivity(), false);

                        break;
                    case R.id.savedButton:

                        // type_string is set again below: 2 when the button already carries a save
                        // tag, which goes to toggleSaved, otherwise 0 with saveStory, which also
                        // stores the story locally.
                        Bundle saveBundle = AppUtils.bundleInt("type_string", 0);


                        // The stored email is read with null as the fallback.
                        saveBundle.putString("email", RediffApplication.appHelper.getString("email", null));
                        saveBundle.putString("url_string", item.getUrl());
                        saveBundle.putString("title_string", item.getTitle());
                        saveBundle.putString("desc_string", item.getDescription());
                        saveBundle.putString("image_url_string", item.getImageUrl());

                        String isReadTagString = (String) listItemView.getTag(R.string.save);
                        if (isReadTagString != null) {
                            saveBundle.putInt("type_string", 2);
                            toggleSaved(saveBundle, listItemView);
                        } else {
                            saveBundle.putInt("type_string", 0);
                            saveStory(saveBundle, listItemView, item);
                        }

                        break;
                }

            }

            @Override
            public void onTagClick(View view, String tag, String s2) {

                // Only the third callback argument is passed on, as the hashtag, together with API
                // type 1054 for the search screen.
                Bundle args = new Bundle();
                args.putString("Hashtag", s2);
                args.putInt("blogger_api_type", 1054);
                SearchActivity.start(getActivity(), args);

            }
        };


        // Each onLoadMore call from the endless scroll listener starts one fetchTrending request.
        this.scrollListener = new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page) {
                fetchTrending();


            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                Log.d("journo", "scrolling is coming here now what");
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView listView,
                                             int scrollState) {

                // Reset first so that an empty list, or one whose first row is off screen, leaves
                // pull-to-refresh disabled.
                atTop = false;

                if (listView != null && listView.getChildCount() > 0) {
                    // check if the first item of the list is visible
                    boolean firstItemVisible = false;
                    final LinearLayoutManager layoutManager = (LinearLayoutManager) listView.getLayoutManager();
                    final int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                    if (firstVisibleItem == 0) {
                        firstItemVisible = true;
                    }
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible;


                    final View topView = listView.getChildAt(0);


                    // The first row counts only if its top is not above the list's top; a partly
                    // scrolled first row fails this test.
                    topOfFirstItemVisible = topView.getTop() >= listView.getTop();

                    // we are at the top only when the first item is visible and its top is visible
                    atTop = firstItemVisible && topOfFirstItemVisible;
                }

                // Runs on every scroll state change, so the refresh gesture follows the latest
                // position.
                swipeRefresh.setEnabled(atTop);
            }
        };

        recyclerView.addOnScrollListener(this.scrollListener);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getDialog().dismiss();

            }
        });

        return view;
    }

    /**
     * Posts the change to the refresh layout's message queue so it runs on the UI thread; calls
     * made before onCreateView sets swipeRefresh are dropped.
     */
    public final void setSwipeRefreshing(final boolean refreshing) {
        if (swipeRefresh != null) {
            if (refreshing) {
                swipeRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(true);
                    }
                });

            } else {
                swipeRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                    }
                });

            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the thumbnail helper from loading while the fragment is paused; the field is null
        // before onCreateView.
        if (imageLoader != null) {
            imageLoader.setLoading(false);
        }
    }

    @Override
    public void onRefresh() {
        // When offline, shows a snack bar whose retry click calls onRefresh again, and stops the
        // spinner; nothing is requested.
        if (!JournalUtils.isNetworkConnected(getActivity())) {

            // onRefresh may run from onCreate, before the view and its snack bar exist
            if (snackBar == null) {
                snackBar = new SnackBar.Builder(getActivity());
            }
            snackBar.withMessage(getString(R.string.network_failure));
            AppUtils.putShortAndInt((short) 5000, snackBar, R.string.retry);
            snackBar.withStyle(SnackBar.Style.ALERT);
            snackBar.withOnClickListener(new SnackBar.OnMessageClickListener() {
                @Override
                public void onMessageClick(Parcelable model) {

                    onRefresh();
                }
            });
            snackBar.show();
            setSwipeRefreshing(false);

        } else {
            // Type 1100 also starts LocationFetchTask with the parsed coordinates, alongside the
            // feed load.
            if (apiType == 1100) {
                float lat = Float.parseFloat(latitude);
                float lon = Float.parseFloat(longitude);
                Log.d(logTag, AppUtils.newBuilderWith("get palces: ").append(String.valueOf(lat)).append(", ").append(String.valueOf(lon)).toString());
                new LocationFetchTask(this, lat, lon).execute();
            }
            // A refresh is a fresh load, scenario 0, unlike fetchTrending's 1; the service reads
            // both values from the bundle.
            launchScenario = 0;
            arguments.putInt("story_launch_scenario", launchScenario);
            arguments.putInt("story_api_type", apiType);
            new FeedLoadTask(arguments).execute();
        }
    }






    public final void toggleSaved(Bundle saveBundle, View anchorView) {

        // Runs on the thread pool, so it can run alongside other AsyncTasks instead of queueing
        // behind them on the serial executor.
        new SavedStoryTask(this, anchorView, saveBundle).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }


    /**
     * Requests a further page: sets launch scenario 1 in the shared bundle and opens a TRENDING
     * session, showing the progress wheel while it runs.
     */
    public final void fetchTrending() {


        AsyncTask<Void, Void, ResponseType> task = new AsyncTask<Void, Void, ResponseType>() {
            @Override
            protected ResponseType doInBackground(Void... params) {

                // Stays null when the service call throws; onPostExecute then only hides the
                // progress wheel.
                ResponseType serverResponse = null;
                launchScenario = 1;
                arguments.putInt("story_launch_scenario", launchScenario);
                try {
                    NewsCenterBinderContract serviceBinder = ServiceHelper.getService();
                    serverResponse = ((NewsCenterBinder) serviceBinder).openSession(SyncAdapter.SyncType.TRENDING.ordinal(), arguments, true);
                } catch (RemoteException | ServiceException e) {
                    e.printStackTrace();
                }


                return serverResponse;

            }

            @Override
            protected void onPostExecute(ResponseType responseObject) {
                ServerResponse serverResponse = (ServerResponse) responseObject;
                super.onPostExecute(serverResponse);
                // UI work is skipped if the fragment was detached while the request ran.
                if (getActivity() != null) {
                    progressWheel.setVisibility(View.GONE);
                    if (serverResponse != null) {

                        if (!serverResponse.success) {
                            Log.i(logTag, "failure case");
                            // Error 307 sends a local "forcelogout" broadcast; 1234 shows the
                            // load-more-threshold message and resets the scroll listener's page
                            // counter to 0; any other error goes to a snack bar and the empty
                            // view.
                            if (serverResponse.errorCode == 307) {

                                Intent intent = new Intent("forcelogout");
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                            } else if (serverResponse.errorCode == 1234) {
                                snackBar.withMessage(getString(R.string.load_more_threshold_reached));
                                snackBar.withDuration(Short.valueOf((short) 5000));
                                snackBar.show();
                                if (BloggerFeedFragment.this.scrollListener != null)
                                    BloggerFeedFragment.this.scrollListener.currentPage = 0;


                            } else {
                                Log.i(logTag, serverResponse.errorString);
                                snackBar.withMessage(serverResponse.errorString);
                                snackBar.show();
                                if (emptyView != null) {
                                    emptyView.setText(serverResponse.errorString);
                                }

                            }

                        }


                    }

                }
            }


            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Hidden again in onPostExecute whenever the activity still exists, whether or not
                // the request succeeded.
                progressWheel.setVisibility(View.VISIBLE);

            }
        };
        task.execute();
    }

    /**
     * Saves one story: hides the button during a READ_IT_LATER session built from saveBundle, and
     * on success marks the button and writes the story into SavedStoriesProvider, keyed by url.
     */
    public final void saveStory(final Bundle saveBundle, final View view, final BloggerHome home) {


        AsyncTask<BloggerHome, Void, ResponseType> task = new AsyncTask<BloggerHome, Void, ResponseType>() {
            @Override
            protected void onPreExecute() {
                // An invisible button cannot be tapped, so a second save cannot start until
                // onPostExecute shows it again.
                view.setVisibility(View.INVISIBLE);

            }


            @Override
            protected ResponseType doInBackground(BloggerHome... params) {

                ResponseType serverResponse = null;

                // The service is called only when it is bound and this thread has not been
                // interrupted; otherwise null is returned and the post step just restores the
                // button.
                if (ServiceHelper.isServiceBound() && !Thread.interrupted()) {
                    try {
                        // Waits at most two seconds on the service latch before opening the
                        // session.
                        JournalismApplication.serviceLatch.tryAcquire(2L, TimeUnit.SECONDS);
                        NewsCenterBinderContract serviceBinder = ServiceHelper.getService();
                        serverResponse = ((NewsCenterBinder) serviceBinder).openSession(SyncAdapter.SyncType.READ_IT_LATER.ordinal(), saveBundle, true);
                    } catch (RemoteException | ServiceException | InterruptedException e) {
                        e.printStackTrace();
                    }

                }
                return serverResponse;

            }

            @Override
            protected void onPostExecute(ResponseType responseObject) {
                ServerResponse serverResponse = (ServerResponse) responseObject;
                super.onPostExecute(serverResponse);
                // Restored before the activity check, so the button reappears even after a failed,
                // empty or detached result.
                view.setVisibility(View.VISIBLE);
                // View.setElevation exists only from API level 21.
                if (Build.VERSION.SDK_INT >= 21)
                    view.setElevation(0);
                if (getActivity() != null) {

                    if (serverResponse != null) {

                        if (serverResponse.success) {
                            Toast.makeText(getActivity(), R.string.saved_successfull_text, Toast.LENGTH_LONG).show();
                            ((ImageView) view).setBackgroundResource(R.drawable.ic_action_beenhere);
                            // Looks for an already saved row with the same url to choose between
                            // insert and update.
                            Cursor cursor = getActivity().getContentResolver().query(SavedStoriesProvider.CONTENT_URI, null, "url=?", new String[]{home.getUrl()}, null);
                            ContentValues contentValuesSave = new ContentValues();

                            contentValuesSave.put("description", home.getDescription());

                            contentValuesSave.put("profile_image", home.getProfileImage());
                            contentValuesSave.put("image_path", home.getImageUrl());
                            contentValuesSave.put("title", home.getTitle());
                            contentValuesSave.put("url", home.getUrl());
                            contentValuesSave.put("profile_name", home.getProfileName());
                            contentValuesSave.put("screen_name", home.getScreenName());
                            contentValuesSave.put("source", home.getSource());
                            contentValuesSave.put("tags", home.getTags());
                            contentValuesSave.put("utime", Long.valueOf(home.getClusterImageHarvestTime()));

                            // A null, closed, empty or unpositionable cursor means nothing is
                            // saved yet, so insert; otherwise update the row whose url matches.
                            if (cursor == null || cursor.isClosed() || cursor.getCount() <= 0 || !cursor.moveToFirst()) {
                                getActivity().getContentResolver().insert(SavedStoriesProvider.CONTENT_URI, contentValuesSave);

                            } else {
                                getActivity().getContentResolver().update(SavedStoriesProvider.CONTENT_URI, contentValuesSave, "url=?", new String[]{cursor.getString(cursor.getColumnIndex("url"))});

                            }

                            // Closed on both the insert and the update path.
                            if (cursor != null) {
                                cursor.close();
                            }

                        } else {
                            Log.i(logTag, "failure case");
                            Log.i(logTag, serverResponse.errorString);
                            snackBar.withMessage(serverResponse.errorString);
                            snackBar.show();

                        }

                    }

                }
            }
        };
        task.execute();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(logTag, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // Shows the spinner while the first FeedLoadTask runs.
        setSwipeRefreshing(true);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        // Loader id 0 uses this fragment as callbacks; FeedLoadTask restarts the same id after a
        // successful load so the query runs again.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Loads the first page: opens a TRENDING session with the given bundle and, on success,
     * restarts the loader so the list is re-read from BloggerHomeProvider.
     */
    public class FeedLoadTask extends AsyncTask<Void, Void, ServerResponse> {
        public Bundle args;

        public FeedLoadTask(Bundle b) {
            // Keeps the fragment's arguments object itself, not a copy, so later edits to it are
            // seen here.
            args = b;
        }

        @Override
        protected ServerResponse doInBackground(Void... params) {
            ResponseType serverResponse = null;
            try {
                NewsCenterBinderContract serviceBinder = ServiceHelper.getService();
                serverResponse = ((NewsCenterBinder) serviceBinder).openSession(SyncAdapter.SyncType.TRENDING.ordinal(), args, true);
            } catch (RemoteException | ServiceException e) {
                // A failed call becomes a ServerResponse with success false and the exception's
                // message, which onPostExecute shows in a snack bar.
                ServerResponse response = AppUtils.logErrorResult(e);
                response.success = false;
                response.errorString = e.getMessage();
                return response;
            }

            // A null result passes through; onPostExecute then only stops the spinner and shows
            // the list.
            return (ServerResponse) serverResponse;
        }

        @Override
        protected void onPostExecute(ServerResponse responseObject) {
            super.onPostExecute(responseObject);
            if (getActivity() != null) {
                // Cleared on any result, together with the spinner, before the response is
                // checked.
                BloggerFeedFragment.this.loading = false;
                BloggerFeedFragment.this.setSwipeRefreshing(false);
                recyclerView.setVisibility(View.VISIBLE);
                if (null != responseObject) {
                    if (responseObject.success) {

                        // Restarting loader 0 runs onCreateLoader's query again, and
                        // onLoadFinished then refills homes.
                        getLoaderManager().restartLoader(0, null, BloggerFeedFragment.this);
                        Log.d(FeedLoadTask.class.getSimpleName(), "Calling on post execute");
                        bloggerAdapter.notifyDataSetChanged();

                    } else {
                        // Uses a new snack bar builder rather than the shared snackBar field.
                        SnackBar.Builder alertBuilder = new SnackBar.Builder(getActivity());
                        alertBuilder.withMessage(responseObject.errorString);
                        alertBuilder.show();
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            BloggerFeedFragment.this.setSwipeRefreshing(true);
            loading = true;
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The same homes list is cleared and refilled, so the adapter, which holds it, sees the
        // new rows.
        Cursor cursor = (Cursor) data;
        homes.clear();

        // A null or empty cursor leaves the list empty, which still clears the adapter.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Each BloggerHome is built from the cursor's current row; the loop ends after the
                // last row.
                BloggerHome home = new BloggerHome(cursor);
                homes.add(home);
            } while (cursor.moveToNext());

            Log.d(BloggerFeedFragment.class.getSimpleName(), AppUtils.newBuilderWith("API TYPE : ").append(apiType).append(" Cursor Count: ").append(cursor.getCount()).append("   List count:").append(homes.size()).toString());

        }
        bloggerAdapter.items = this.homes;
        bloggerAdapter.notifyDataSetChanged();


    }

}
