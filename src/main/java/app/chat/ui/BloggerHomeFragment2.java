/*
 * Shows a scrolling list of stories read from BloggerHomeProvider, while background tasks ask the
 * bound NewsCenterBinder service to fetch data into that provider. A pull-to-refresh, a tap on the
 * empty view or a filter callback calls onRefresh, which starts TrendingLoadTask; scrolling near
 * the end calls loadTrendingFeed for the next page. Neither task fills the list itself: loader 0
 * queries the provider and onLoadFinished rebuilds homes for the adapter. The shared arguments
 * Bundle carries the request state (api type, launch scenario, location, search input) that both
 * tasks send. For api type 3000 a second loader (887878) and StockGainersLoadTask keep the market
 * quotes in adapter slot 0, but only while isBeforeMarketClose holds.
 */
package app.chat.ui;

import com.nostra13.universalimageloader.core.ImageLoader;
import app.image.cache.ConversationHelper;
import app.image.cache.ImageCache;
import app.interval.IntervalTable;
import app.journalism.util.JournalUtils;
import app.paging.EndlessScrollListener;
import app.paging.ForwardingScrollListener;
import app.chat.message.Address2;
import app.chat.message.Follower;
import app.chat.message.MediaItem;
import app.chat.message.SectionItem;
import app.chat.message.StockQuote;
import app.chat.message2.MenuActionProvider;
import app.chat.message2.ServiceHelper;
import app.exception.ServiceException;
import app.newscenter.service.NewsCenterBinder;
import app.response.ServerResponse;
import app.sync.SyncAdapter;
import app.ui.adapter.BloggerHomeAdapter;
import com.github.mrengineer13.snackbar.SnackBar;
import app.ui.dialog.SettingsCache;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.model.BloggerHome;
import com.jallenor.android.journalism.provider.BloggerHomeProvider;
import com.jallenor.android.journalism.provider.MarketSharesProvider;
import com.jallenor.android.journalism.provider.SavedStoriesProvider;
import com.jallenor.android.journalism.service.PingsService;
import com.jallenor.android.journalism.ui.BloggerActivity;
import com.jallenor.android.journalism.ui.SearchActivity;
import com.jallenor.android.journalism.ui.WebviewActivity;
import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.provider.MenuProvider;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Fragment listing blogger home stories, loaded through a cursor loader and background load tasks.
 */

@SuppressLint("NewApi")
public class BloggerHomeFragment2 extends Fragment implements
		LoaderManager.LoaderCallbacks, SwipeRefreshLayout.OnRefreshListener, ChatEventListener, FilterDialogFragment.FilterDialogListener {
	private static final String TAG = BloggerHomeFragment2.class.getSimpleName();
	public static String SHARE_SUFFIX = " -via Rediff News for Android";
    private  LinearLayoutManager layoutManager;
	private RecyclerView recyclerView;
	private BloggerHomeAdapter adapter;

	/**
	 * Market quotes for adapter slot 0; onLoadFinished replaces this list rather than appending to
	 * it, and it is emptied once the market has closed.
	 */
	private ArrayList<StockQuote> marketItems = new ArrayList<StockQuote>();

	private LinearLayout feedMapLayout;
	private TextView mapView;
	/**
	 * Set while a TrendingLoadTask runs, so a view created during the load can show the spinner
	 * again in onViewCreated.
	 */
	private boolean loading;
	private boolean cacheEnabled;
	private boolean firstLoad = true;
	private Bundle arguments;
	/**
	 * Weak so the fragment does not keep a destroyed host activity alive; it is set in
	 * onCreateView, so menu and click code that calls get() relies on the view having been created
	 * first.
	 */
	private WeakReference<BloggerActivity> activityRef;
	private TextView headerView;
	/**
	 * Recomputed on every scroll state change and reapplied in onResume, so pull-to-refresh only
	 * works when the list is scrolled to its very top.
	 */
	private boolean swipeEnabled;
	private SwipeRefreshLayout swipeRefresh;
	private ImageLoader imageConfig = ImageLoader.getInstance();

	private TextView emptyView;
	/**
	 * Static, so a value here is shared by every instance of this fragment; when it equals 1,
	 * onActivityCreated skips the first refresh and onResume shows the spinner instead.
	 */
	private static int refreshOnResume;
	private boolean isFilter;
	protected SnackBar.Builder snackBar;
	private ProgressWheel progressWheel;



	/**
	 * Its previousTotal is reset to 0 whenever a new result set replaces the list, so paging
	 * counts again from the new first page.
	 */
	private EndlessScrollListener scrollListener;
	private MenuItem locationItem;
	private MenuItem filterItem;
	private MenuItem searchItem;

	/**
	 * Selects the query in onCreateLoader, the item layout and menu behaviour; onEvent and
	 * onFilterSearch change it at run time, after which loader 0 is restarted to pick up the new
	 * value.
	 */
	private int apiType;
	public String townName;
	private ConversationHelper imageFetcher;
	private boolean locationChanged = false;
	/**
	 * Written into arguments before each request: onRefresh sends 0 for a fresh load and
	 * loadTrendingFeed sends 1 for the next page.
	 */
	private int launchScenario;
	private String menuId=null;

	/**
	 * The same list object is handed to the adapter and cleared and refilled in onLoadFinished, so
	 * the adapter sees the new rows after notifyDataSetChanged.
	 */
	private ArrayList<BloggerHome> homes = new ArrayList<BloggerHome>();
	/**
	 * Set only by onEvent for search events 1051 to 1053 and shown again by onResume for those
	 * types.
	 */
	private String headerTitle = null;
	private Context context;

    /**
     * Keeps the given context for the layout manager and keyboard handling; rateUrl is not stored.
     */
    public BloggerHomeFragment2(Context context, String rateUrl) {
        this.context=context;
        IntervalTable.getInstance();
    }

    public BloggerHomeFragment2() {
		IntervalTable.getInstance();
	}

	/**
	 * Starts the provider loaders once the host activity exists, sets the pings refresh interval,
	 * then triggers the first network refresh.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // Loader 0 always runs; loader 887878 reads market shares and only the 3000 screen starts
        // it.
        getLoaderManager().initLoader(0, null, this);
        if(apiType==3000)
        getLoaderManager().initLoader(887878, null, this);
        // pings refresh interval
        RediffApplication.appHelper.setFloat("pings_refresh_interval_in_minutes", 0.25f);
                // The value 0.25 minutes set above is 15 seconds; the refresh is skipped when the
                // shared refreshOnResume flag is 1.
                if(refreshOnResume!=1) {
            onRefresh();
        }

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	/**
	 * Reads the request settings from the fragment arguments, prunes stale cached rows and
	 * restarts the SIP service when the login-done flag is set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
		arguments = getArguments();
		// These fields are read from arguments on every create, so a restored instance gets
		// them back as well.
		apiType = arguments.getInt("story_api_type");
		isFilter = arguments.getBoolean("blogger_is_filter",false);
		menuId = arguments.getString("menu_id_after");
		launchScenario = arguments.getInt("story_launch_scenario");
        // One builder is kept and reused by several callbacks, so each use sets its message again
        // before show().
        snackBar = new SnackBar.Builder(getActivity());
        if(!locationChanged && (apiType == 1000 || apiType == 2000 || apiType==3000)){
            Log.d("bloggerhomeone","onCreate");
        }
        // Removes rows of apiType 999 whose harvest time, stored in milliseconds and divided by
        // 1000 to get Unix seconds, is earlier than today's local midnight; a row stamped
        // yesterday at 23:00 is deleted, one from 00:05 today stays.
        getActivity().getContentResolver().delete(BloggerHomeProvider.CONTENT_URI,"datetime(clusterimageharvesttime/1000, 'unixepoch', 'localtime') < datetime('now','start of day') AND apiType == 999 ",null);

        if (RediffApplication.appHelper.getBoolean("rediffmp_login_done",false)) {
            Log.d("SIP", "Restarting SIP Service from BloggerHomeFragment");
            JournalismApplication.restartSipService(getActivity());
        }
	}

	/**
	 * Builds the cursor query for the given loader id; id 0 reads stories of the current apiType
	 * and id 887878 reads market rows with entryType 100 or 101.
	 */
	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		String[] projection = null;
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = null;
		switch (id) {
		case 0:

			// Type 1000 rows also need the rank and topic columns, while other types need the
			// conversation and profile columns instead.
			if (apiType == 1000) {
				projection = new String[] { "_id",
						"apiType", "author",
						"title",
						"clusterimageharvesttime",
						"tags", "source",
						"imageurl",
						"url",
						"description",
						"curr_rank",
						"prev_rank",
						"topic_id",
                        "savedstate",};
			} else {
				projection = new String[] { "_id",
						"apiType", "author",
						"title",
						"clusterimageharvesttime",
						"tags", "source",
						"imageurl",
						"url",
						"description",
                        "savedstate",
						"conv_type",
						"conv_sender",
						"conv_sender_prc",
						"conv_message",
						"conv_message_id",
						"conv_message_time",
						"profile_id",
						"profile_name",
						"profile_image",
                        };
			}
			// LIKE with % on both sides matches any stored apiType whose text contains the number,
			// so "%3000%" matches a row stored as 3000.
			selection = "apiType LIKE ?";
			selectionArgs = new String[] { "%" + (apiType) + "%" };
			// Types 1100, 1000 and 1055 keep the provider's default order; every other type is
			// listed newest harvest time first.
			if (apiType != 1100
					&& apiType != 1000
					&& apiType != 1055) {
				sortOrder = "clusterimageharvesttime DESC";
			}
			return new CursorLoader(getActivity(),
					BloggerHomeProvider.CONTENT_URI, projection, selection,
					selectionArgs, sortOrder);
		// Both entry types are passed as bound arguments, in the order they fill the two
		// placeholders.
		case 887878:
			return new CursorLoader(getActivity(),
					MarketSharesProvider.CONTENT_URI, null,
					"entryType IN (?,?)", new String[] { String.valueOf(100),String.valueOf(101) }, null);

		}
		// Any other loader id gets no loader.
		return null;
	}

	/**
	 * Looks up the menu items and attaches a MenuActionProvider to the filter item, keyed by
	 * menuId when one was passed and by 1000 otherwise.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

        filterItem = menu.findItem(R.id.action_product_filter);
        locationItem = menu.findItem(R.id.action_location);
        searchItem = menu.findItem(R.id.action_search);
        // The location item is hidden here and again in onPrepareOptionsMenu, so it never shows
        // for this fragment.
        locationItem.setVisible(false);
        // menuId must hold an integer string; Integer.parseInt throws NumberFormatException
        // otherwise.
        if (menuId!=null && !menuId.isEmpty()) {
            MenuItemCompat.setActionProvider(
                    filterItem,
                    new MenuActionProvider(activityRef.get(), Integer
                            .parseInt(menuId)));
        }
        else{
            MenuItemCompat.setActionProvider(
                    filterItem,
                    new MenuActionProvider(activityRef.get(), 1000));
        }

	}

	/**
	 * Sets up the thumbnail fetcher, inflates the layout, binds the host activity and builds the
	 * adapter, scroll listener and refresh controls; later lifecycle methods and callbacks expect
	 * every field set here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        if(getActivity()!=null) {
            // The thumbnail memory cache may use a quarter of the memory available to it, and
            // thumbnails are sized from the image_thumbnail_size dimension.
            ImageCache.ImageCacheBuilder builder = new ImageCache.ImageCacheBuilder(
                    getActivity(), "thumbs");
            builder.setMemoryCacheFraction(.25f);
            int w = getActivity().getResources().getDimensionPixelSize(
                    R.dimen.image_thumbnail_size);
            imageFetcher = new ConversationHelper(getActivity(), w);
            imageFetcher.setPlaceholderImage(R.drawable.image_default);
            imageFetcher.addImageCache(((AppCompatActivity)getActivity())
                    .getSupportFragmentManager(), builder);
        } else {
            imageFetcher = null;
        }
        Log.e(TAG, "onCreateView " + getMenuTitle(apiType) + ", " + apiType);
		FrameLayout container1 = (FrameLayout) inflater.inflate(
				R.layout.blog_home_fragment, container, false);
        feedMapLayout = (LinearLayout) container1.findViewById(R.id.layout_feedmap);
        mapView = (TextView) container1.findViewById(R.id.tvmapview);
        // Only the 1100 screen shows the map strip; tapping it marks the activity refreshing,
        // locks paging on a BloggerHomeFragment4 found under the "Home" tag, then goes back.
        if(apiType == 1100) {
		feedMapLayout.setVisibility(View.VISIBLE);
        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityRef.get().setRefreshing(true);
                Fragment fr=getActivity().getSupportFragmentManager().findFragmentByTag("Home");

           if(fr instanceof BloggerHomeFragment4){
               BloggerHomeFragment4 tp=(BloggerHomeFragment4)fr;
               tp.pagingLocked=true;
               tp.viewPager.setPagingEnabled(false);
               }

                getActivity().onBackPressed();

            }
        });
        }

		// The host must be a BloggerActivity; any other host fails here with a ClassCastException
		// carrying the message below.
		try {
			activityRef = new WeakReference<BloggerActivity>((BloggerActivity) getActivity());
		} catch (ClassCastException e) {
			throw new ClassCastException(
					"The Host activity must implement TrendingFragmentCallBack");
		}
		// Registers this fragment for chat events, and the 3000 screen also for conversation
		// events, so those callbacks reach onEvent and the filter methods.
		activityRef.get().registerChatListener(this);

        if(apiType == 3000) {
            activityRef.get().registerConversationListener(this);
        }
		recyclerView = (RecyclerView) container1.findViewById(R.id.trendingrecyclerView);
        headerView = (TextView) container1.findViewById(R.id.headerView);
        recyclerView.setHasFixedSize(true);
        headerView.setText(getMenuTitle(apiType));
        if (apiType == 1000){
            layoutManager = new GridLayoutManager(context, 1);
        }
        else{
            layoutManager = new GridLayoutManager(context, 1);
        }
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemViewCacheSize(50);
		// Type 1000 uses the trending layout with sequence numbers shown; type 3000 also passes
		// marketItems so the adapter can draw the quotes; all other types use the plain item
		// layout.
		if (apiType == 1000) {
			adapter = new BloggerHomeAdapter(getActivity(),R.layout.trending_item, homes, menuId, imageConfig,apiType);
			adapter.showSequence=true;
		}else if (apiType==3000){

			adapter=new BloggerHomeAdapter(getActivity(),R.layout.blog_home_item_new,homes,menuId,imageConfig,townName,apiType,marketItems);

		}else {
			adapter = new BloggerHomeAdapter(getActivity(),R.layout.blog_home_item_new,homes, menuId, imageConfig,townName,apiType);
		}
		// Reaching the end of the list calls loadTrendingFeed, which asks the service for the next
		// page with launch scenario 1.
		scrollListener = new EndlessScrollListener(layoutManager) {
			@Override
			public void onLoadMore(int page) {
				BloggerHomeFragment2.this.loadTrendingFeed();
			}


            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                // Pull-to-refresh is allowed only when item 0 is the first visible item and its
                // top is not above the list's top; scrolled down by half a row, the child's top is
                // negative and swipe stays off.
                swipeEnabled = false;
                if (view != null && view.getChildCount() > 0) {
                    boolean firstItemVisible = ((LinearLayoutManager) view.getLayoutManager()).findFirstVisibleItemPosition() == 0;
                    boolean topOfFirstItemVisible = view.getChildAt(0).getTop() >= view.getTop();
                    swipeEnabled = firstItemVisible && topOfFirstItemVisible;
                }
                swipeRefresh.setEnabled(swipeEnabled);
                // While the user drags nothing changes; any other state ends the fetcher's loading
                // state.
                if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // nothing to do while the user drags
                } else {
                    imageFetcher.setLoading(false);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        };
        recyclerView.setAdapter(adapter);
		// Handles taps from adapter rows: the save button toggles the saved state and the row body
		// opens the story.
		adapter.listener = new BloggerHomeAdapter.OnTrendingActionListener() {

            @Override
            public void onItemAction(View v, int type,BloggerHome feedData)
            {
                switch (v.getId()){
				case R.id.savedButton :
					Bundle mBundle = new Bundle();
					mBundle.putString("email", RediffApplication.appHelper.getString("email", null));
					mBundle.putString("url_string", feedData.getUrl());
					mBundle.putString("title_string", feedData.getTitle());
					mBundle.putString("desc_string", feedData.getDescription());
					mBundle.putString("image_url_string", feedData.getImageUrl());
					Log.d("savedStories", "Saved tag is: "+ (String)v.getTag(R.string.save));
					// A row counts as unsaved only when the button has no save tag and its
					// savedState is not "1"; then it is saved with type 0, otherwise it is removed
					// with type 2.
					if ((String)v.getTag(R.string.save)==null && !"1".equals(feedData.getSavedState())) {
						mBundle.putInt("type_string", 0);
						saveStory(mBundle, v, feedData);
					} else {
						mBundle.putInt("type_string", 2);
						removeSavedStory(mBundle, v, feedData);
					}
					break;

				case R.id.listitem_layout:
					BloggerHome article = (BloggerHome) v.getTag(R.string.cursor_tag_listitem);
                    // Type 1000 rows open a BloggerFeedFragment dialog with api type 1055, passing
                    // the article's tags and topic id, and stop there instead of opening the web
                    // view.
                    if(apiType==1000)
					{
                        String tags= article.getTags();
                        String topicName=article.getTopicId();
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        BloggerFeedFragment fragment = new BloggerFeedFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("story_api_type", 1055);
                        bundle.putString("topicid", tags);
                        bundle.putString("topicname", topicName);
                        fragment.setArguments(bundle);
                        fragment.show(fm, "Trending_Topic_Fragment_Dialog");
                        break;
                    }
					 // Other types open the article in WebviewActivity together with the current
					 // apiType.
					 WebviewActivity.launchWithApiType(article, getActivity(), false, apiType);
					break;

                default:
                    break;
                }
            }
			// A tag tap starts a search for that hashtag with blogger api type 1054.
			@Override
			public void onTagClick(View v, String apiCall, String tagname) {
				Bundle bundle = new Bundle();
				bundle.putString("Hashtag", tagname);
				bundle.putInt("blogger_api_type", 1054);
				SearchActivity.start(getActivity(), bundle);
			}

			// Shows a login prompt whose action opens screen 123 on the host, if the host is still
			// alive.
			@Override
			public void onLoginPrompt(String prompt) {
                snackBar.withMessage(prompt);
                snackBar.withDuration((short)5000);
                snackBar.withActionMessageId(R.string.login_snack_action);
                snackBar.withStyle(SnackBar.Style.ALERT);
                snackBar.withOnClickListener(new SnackBar.OnMessageClickListener() {

                    @Override
                    public void onMessageClick(Parcelable token) {
                        if (activityRef.get() != null)
                            activityRef.get().openScreen(123, null, null);
                    }
                });
                snackBar.show();
			}

		};
        recyclerView.setItemAnimator(new DefaultItemAnimator());

		swipeRefresh = (SwipeRefreshLayout) container1.findViewById(R.id.swiperefreshLayouttrending);
		swipeRefresh.setColorSchemeResources(R.color.swipe_color_1, R.color.swipe_color_2, R.color.swipe_color_3, R.color.swipe_color_4);
		swipeRefresh.setOnRefreshListener(this);

		progressWheel = (ProgressWheel) container1.findViewById(R.id.progressBar);

        emptyView = (TextView) container1.findViewById(android.R.id.empty);
		// The forwarding listener gets the current cacheEnabled and firstLoad values as booleans
		// and also feeds scroll events to the endless scroll listener.
		ForwardingScrollListener forwardingL = new ForwardingScrollListener(
                imageConfig, imageFetcher, cacheEnabled, firstLoad,
				scrollListener);
		recyclerView.setOnScrollListener(forwardingL);

		// The empty view doubles as a retry button.
		emptyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BloggerHomeFragment2.this.onRefresh();
			}
		});

		return container1;
	}



	/**
	 * Destroys only loader 0; the market loader is left to the LoaderManager.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		getLoaderManager().destroyLoader(0);
	}

	/**
	 * Hides the filter action when the fragment leaves its activity, since the menu item can
	 * outlive the fragment.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		if (filterItem != null) {
			filterItem.setVisible(false);
		}
	}

	/**
	 * Routes loader results: the market loader refreshes only adapter slot 0, while loader 0
	 * rebuilds the story list and the empty or list view state.
	 */
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		Cursor cursor = (Cursor) data;
		// An empty or null market cursor changes nothing, so the previous quotes stay.
		if(loader.getId()== 887878) {
            if(cursor!=null && cursor.moveToFirst()) {
                Log.d("moneyCursor: ", cursor.getString(cursor.getColumnIndex("marketType"))+" | "+cursor.getString
                        (cursor.getColumnIndex("change"))+" | "+cursor.getString(cursor.getColumnIndex("percentGain"))+" | " +
                        ""+cursor.getColumnIndex("previousClosePrice"));

                // A new list is built for each load, so quotes from an earlier load never mix with
                // these.
                marketItems = new ArrayList<StockQuote>();
                do {

                    int marketType = cursor.getInt(cursor.getColumnIndex("marketType"));
                    String change = cursor.getString(cursor.getColumnIndex("change"));
                    String percentGain = cursor.getString(cursor.getColumnIndex("percentGain"));
                    // Commas are stripped from the change value, so "1,234.50" is stored as
                    // "1234.50".
                    String changeValue=change.replace(",","");
                    String ltp = cursor.getString(cursor.getColumnIndex("lastTradedPrice"));
                    String pcp = cursor.getString(cursor.getColumnIndex("previousClosePrice"));
                    // Rows are appended to a fresh marketItems list built for this load.
                    marketItems.add(new StockQuote(marketType,changeValue, percentGain,pcp,ltp));
                } while (cursor.moveToNext());
                // Before close the fresh quotes go to slot 0; after close the pings alarm is
                // cancelled and slot 0 gets an empty list.
                if(isBeforeMarketClose()){
                    adapter.stocks = marketItems;
                    adapter.notifyItemChanged(0);//change at 0 th position;
                }else{
                    PingsService.cancelAlarm(getActivity());
                    marketItems = new ArrayList<StockQuote>();
                    adapter.stocks = marketItems;
                    adapter.notifyItemChanged(0);
                }
            }
        }else {
            // For the Now list (adapter type 3000, also while it shows a search or nearby result) an
            // empty BloggerHome is always put at position 0 before the cursor rows. That keeps
            // slot 0, which the adapter draws as the market quotes that notifyItemChanged(0)
            // refreshes.
            homes.clear();
            if(adapter.screenType ==3000){
                homes.add(new BloggerHome());
                if(!isBeforeMarketClose()) {
                    marketItems = new ArrayList<StockQuote>();
                    adapter.stocks = marketItems;
                }
            }
            // Each cursor row becomes one BloggerHome appended after any placeholder at slot 0.
            if(cursor!=null && cursor.moveToFirst()) {
                do {
                    homes.add(new BloggerHome(
                            cursor));
                } while (cursor.moveToNext());
            }

            Log.d("Journo", "API TYPE : "+ apiType+" Cursor Count: "+cursor.getCount()+"   List count:"+homes.size());
            // The header text handed to the adapter is the town last chosen in onFilterSearch.
            adapter.items2 = homes;
            adapter.headerText = townName;
            adapter.notifyDataSetChanged();

            try {
                // The error text shows only when the adapter and cursor are both empty and no
                // refresh is running; otherwise the list is shown and the empty view hidden.
                if (adapter.getItemCount() <= 0 && cursor.getCount() <= 0 && !swipeRefresh.isRefreshing()) {
                    recyclerView.setVisibility(View.INVISIBLE);
                    emptyView.setText("Something seems broken tap here to refresh");
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setText("Loading");
                    emptyView.setVisibility(View.INVISIBLE);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // Type 1000 re-reads its header title from the menu provider after each load.
            if (apiType == 1000) {
                headerView.setText(getMenuTitle(apiType));
            }
        }
	}
	/**
	 * Drops the adapter's items when the loader's cursor goes away, so rows from a closed cursor
	 * are not drawn.
	 */
	@Override
	public void onLoaderReset(Loader loader) {
		adapter.clearItems();
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stops the pings alarm for the 3000 screen while the fragment is not in front, and halts
	 * thumbnail loading.
	 */
	@Override
	public void onPause() {
		super.onPause();
        if(apiType==3000)
        PingsService.cancelAlarm(getActivity());
		if (imageFetcher != null) {
			imageFetcher.setLoading(false);
		}
	}

	/**
	 * Shows search, hides location and sets filter visibility on every menu preparation.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		filterItem = menu.findItem(R.id.action_product_filter);
		locationItem = menu.findItem(R.id.action_location);
		searchItem = menu.findItem(R.id.action_search);
        Log.d("journo","apitype is"+apiType);

		if (searchItem != null) {
			searchItem.setVisible(true);
        }

		// Type 1000 never shows the filter action.
		if (filterItem != null) {
            if(apiType == 1000){
                filterItem.setVisible(false);
            }
            else {
                // Because ?: binds loosest, the whole || chain is the condition: the filter shows
                // only when the user is logged in, the type is not 2000 and the 1100 clause is
                // false; logged in on 3000 shows it, on 1100 with view mode 1 hides it, on 1100
                // with another mode and source "map" shows it.
                filterItem
                        .setVisible(!RediffApplication.appHelper.getBoolean("rediffmp_login_done", false)

                                || (apiType == 1100 ? activityRef
                                .get().getViewMode() ==
                                1
                                || !arguments
                                .getString("source")
                                .equals("map") : false)
                                || apiType == 2000 ? false
                                : true);
            }
        }
		locationItem.setVisible(false);
	}

	/**
	 * Starts a fresh load from page one, or shows the offline state when there is no network.
	 */
	@Override
	public void onRefresh() {
		// Offline: the snackbar's retry action calls onRefresh again, so it keeps retrying for as
		// long as the user taps it.
		if (!JournalUtils.isNetworkConnected(getActivity())) {

			emptyView.setText(R.string.network_failure);
			snackBar.withMessage(getString(R.string.network_failure));
			snackBar.withDuration((short) 5000);
			snackBar.withActionMessageId(R.string.retry);
			snackBar.withStyle(SnackBar.Style.ALERT);
			snackBar.withOnClickListener(new SnackBar.OnMessageClickListener() {

				@Override
				public void onMessageClick(Parcelable token) {
					onRefresh();
				}
			});
			snackBar.show();
			// Rows already on screen stay visible; with none, the error text replaces the list.
			if (recyclerView.getChildCount() > 0) {
				adapter.notifyDataSetChanged();
			} else {
                recyclerView.setVisibility(View.INVISIBLE);
                emptyView.setText("Something seems broken tap here to refresh");
                emptyView.setVisibility(View.VISIBLE);
			}
            setRefreshing2(false);
		} else {
			// Online: "Loading" shows until onLoadFinished decides between the list and the error
			// text.
			emptyView.setVisibility(View.VISIBLE);
            emptyView.setText("Loading");
			// The 1100 screen first sends its saved latitude and longitude from arguments to
			// LocationUpdateTask.
			if (apiType == 1100) {
				Log.d("Location",
						"LAT:  "
								+ arguments
										.getFloat("latitude")
								+ "   LON:  "
								+ arguments
										.getFloat("longitude"));
				float lat = arguments.getFloat("latitude");
				float lon = arguments.getFloat("longitude");
				new LocationUpdateTask(this,lat,lon).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			// Launch scenario 0 and the current apiType are written into arguments before
			// TrendingLoadTask reads that Bundle.
			launchScenario = 0;
			arguments.putInt("story_launch_scenario",launchScenario);
			arguments.putInt("story_api_type",apiType);
			Log.d("bloggerhomeon",""+apiType);
			new TrendingLoadTask(arguments).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			// The 3000 screen fetches gainers and losers only before market close; afterwards its
			// quotes are cleared without a request.
			if (apiType == 3000) {
                if(isBeforeMarketClose()){
                    new StockGainersLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }else{
                    marketItems = new ArrayList<StockQuote>();
                    adapter.stocks = marketItems;
                }
            }

		}

	}


	/**
	 * Reschedules the pings alarm cancelled in onPause, restores the header for search types, and
	 * lets the image fetcher work again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.e("moneyCursor", "onResume " + getMenuTitle(apiType) + ", " + apiType);
        if(apiType == 3000 && isBeforeMarketClose())
            PingsService.scheduleAlarm(getActivity());
        // Search types 1051 to 1053 show the search header set by onEvent rather than a menu
        // title.
        if(apiType==1052 || apiType == 1053 || apiType == 1051){
            headerView.setText(headerTitle);
        }
		swipeRefresh.setEnabled(swipeEnabled);
		if (refreshOnResume == 1 ) {
			setRefreshing2(true);
		}

        // Clearing exitTasksEarly and the loading flag allows queued thumbnail work to continue
        // after a pause.
        imageFetcher.exitTasksEarly=false;
		imageFetcher.setLoading(false);

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.e(TAG, "onStart " + getMenuTitle(apiType) + ", " + apiType);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.e(TAG, "onStop " + getMenuTitle(apiType) + ", " + apiType);
	}

	/**
	 * A load started before the view existed left loading true, so the spinner is shown again
	 * here.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (loading) {
			setRefreshing2(true);
		}

	}

	/**
	 * Runs one TRENDING request through the service for a fresh load; the rows arrive through the
	 * provider and loader 0, not through this task's result.
	 */
	class TrendingLoadTask extends AsyncTask<Void,Void,ServerResponse> {


		/**
		 * Stored as passed, so this is the fragment's own arguments Bundle when onRefresh or
		 * onEvent creates the task.
		 */
		Bundle requestBundle;

		TrendingLoadTask(Bundle requestBundle) {
			this.requestBundle = requestBundle;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setRefreshing2(true);
			loading = true;

		}

		@Override
		protected ServerResponse doInBackground(Void... params) {

			try {
				NewsCenterBinder newscenterInstance = (NewsCenterBinder) ServiceHelper.getService();
				// The request type is sent as the ordinal of SyncAdapter.SyncType.TRENDING,
				// together with the request Bundle.
				return (ServerResponse) newscenterInstance.openSession(SyncAdapter.SyncType.TRENDING.ordinal(), requestBundle, true);
				

			} catch (RemoteException | ServiceException e) {
				e.printStackTrace();
                // A failure becomes a response with success false and the exception's message, so
                // onPostExecute shows it as a snackbar.
                ServerResponse serverResponse = new ServerResponse();
				serverResponse.success = false;
				serverResponse.errorString = e.getMessage();
				return serverResponse;
			}

		}

		@Override
		protected void onPostExecute(ServerResponse response) {
			super.onPostExecute(response);
			// When the fragment has lost its activity the result is dropped and the spinner and
			// loading flag are left as they are.
			if (getActivity() != null) {
				loading = false;
				setRefreshing2(false);
				if (response != null) {
					// Success only re-notifies the adapter; homes is rebuilt in onLoadFinished.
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

	}

	/**
	 * Asks the service to refresh gainers and losers; on success it restarts loader 887878 so
	 * onLoadFinished reads the new market rows.
	 */
	class StockGainersLoadTask extends AsyncTask<Void,Void,ServerResponse> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setRefreshing2(true);

        }

        @Override
        protected ServerResponse doInBackground(Void... params) {

            try {
                NewsCenterBinder newscenterInstance = (NewsCenterBinder) ServiceHelper.getService();
                // No request Bundle is needed for this sync type.
                return (ServerResponse) newscenterInstance.openSession(SyncAdapter.SyncType.STOCK_GAINERS_LOSERS.ordinal(),null, true);
            } catch (RemoteException | ServiceException e) {
                e.printStackTrace();
            }
            // Any service error leaves the result null, so onPostExecute only stops the spinner.
            return null;
        }

        @Override
        protected void onPostExecute(ServerResponse response) {
            super.onPostExecute(response);
            if (getActivity() != null) {
                setRefreshing2(false);
                if (response != null) {
                    if (response.success) {
                        // Restarting the loader makes it query the provider again, which leads to
                        // onLoadFinished for id 887878.
                        BloggerHomeFragment2.this.getLoaderManager().restartLoader(887878,null,BloggerHomeFragment2.this);
                    } else {
                        SnackBar.Builder builder = new SnackBar.Builder(getActivity());
                        builder.withMessage(response.errorString);
                        builder.show();
                    }
                }
            }
        }
    }


	/**
	 * Posts the spinner change to the SwipeRefreshLayout's message queue instead of setting it
	 * directly, and does nothing before the layout exists.
	 */
	private void setRefreshing2(final boolean refreshing) {
		if (swipeRefresh != null) {
			if (!refreshing) {
				swipeRefresh.post(new Runnable() {
					@Override
					public void run() {
						swipeRefresh.setRefreshing(false);
					}
				});
			} else {
				swipeRefresh.post(new Runnable() {
					@Override
					public void run() {
						swipeRefresh.setRefreshing(true);
					}
				});
			}
		}
	}



    /**
     * Reports whether it is a weekday no later than 17:00:00 local time; Tuesday 16:59 gives true,
     * Tuesday 17:05 gives false, any Saturday or Sunday gives false, and early morning on a
     * weekday also gives true.
     */
    public boolean isBeforeMarketClose(){
        Calendar c = Calendar.getInstance();
        if(c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY){
            return false;
        }
        long now = new Date().getTime();
        // market closes at 17:00
        c.set(Calendar.HOUR_OF_DAY, 17);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        // The milliseconds field of c is not set, so the cut-off falls within the first second of
        // 17:00.
        return now <= c.getTimeInMillis();
    }



    /**
     * Removes a story from the saved list through the service and, on success, from the local
     * saved table and the row's saved state.
     */
    private void removeSavedStory(final Bundle storyBundle, final View v, final BloggerHome data) {
        new AsyncTask<Void, Void, ServerResponse>() {


            @Override
            protected void onPreExecute() {
                // The button is hidden while the request runs so it cannot be tapped twice, and
                // shown again whatever the result.
                v.setVisibility(View.INVISIBLE);
            }

            @Override
            protected ServerResponse doInBackground(Void... params) {
                try {
                    NewsCenterBinder newscenterInstance = (NewsCenterBinder) ServiceHelper.getService();
                    // Uses the READ_IT_LATER sync type with the Bundle whose type_string is 2.
                    return (ServerResponse) newscenterInstance.openSession(SyncAdapter.SyncType.READ_IT_LATER.ordinal(), storyBundle, true);

                } catch (RemoteException | ServiceException e) {
                    e.printStackTrace();
                    // A service error returns null, so only the button reappears.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ServerResponse response) {
                super.onPostExecute(response);
                v.setVisibility(View.VISIBLE);
                if (getActivity() != null) {

                    if (response != null) {
                        if (response.success) {
                            ContentResolver r = getActivity().getContentResolver();
                            // The saved row is found by the URL taken from the request Bundle.
                            r.delete(SavedStoriesProvider.CONTENT_URI, "url=?", new String[]{storyBundle.getString("url_string")});
                            if (emptyView != null) {
                                emptyView.setText("No Favourites found.");
                            }
                            ((ImageView)v).setBackgroundResource(R.drawable.ic_action_turned_in);
                            ((ImageView) v).setTag(R.string.save, null);

                            // Writing "0" to the row and the provider makes the next tap on this
                            // button save instead of remove.
                            data.setSavedState("0");
                            data.updateSavedState(getActivity().getContentResolver(), BloggerHomeProvider.CONTENT_URI);

                            Toast.makeText(getActivity(), R.string.delete_successfull_text, Toast.LENGTH_LONG).show();
                        } else {
                            SnackBar.Builder builder = snackBar;
                            builder.withMessage(response.errorString);
                            builder.show();
                        }
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

	/**
	 * Saves a story through the service and, on success, upserts it into the saved table and marks
	 * the row saved.
	 */
	private void saveStory(final Bundle storyBundle, final View v, final BloggerHome data) {
		new AsyncTask<BloggerHome, Void, ServerResponse>() {


			@Override
			protected void onPreExecute() {
				v.setVisibility(View.INVISIBLE);

			}


			@Override
			protected ServerResponse doInBackground(BloggerHome... params) {
				// The request is only tried while the service is bound and the thread is not
				// interrupted; otherwise the result is null and nothing but the button is
				// restored.
				if (ServiceHelper.isServiceBound() && !Thread.interrupted()) {
					try {
						// Waits up to two seconds for a permit from the application's service
						// latch before using the service.
						JournalismApplication.serviceLatch.tryAcquire(2, TimeUnit.SECONDS);
						NewsCenterBinder newscenterInstance = (NewsCenterBinder) ServiceHelper.getService();
						return (ServerResponse) newscenterInstance.openSession(SyncAdapter.SyncType.READ_IT_LATER.ordinal(), storyBundle, true);

					} catch (RemoteException | ServiceException | InterruptedException e) {
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(ServerResponse response) {
				super.onPostExecute(response);
				v.setVisibility(View.VISIBLE);
				v.setElevation(0);
				if (getActivity() != null) {
					if (response != null) {

						if (response.success) {
							Toast.makeText(getActivity(), R.string.saved_successfull_text, Toast.LENGTH_LONG).show();
							 ((ImageView)v).setBackgroundResource(R.drawable.ic_action_beenhere);
							 ((ImageView) v).setTag(R.string.save, "saved");
                            /*Insert or update the saved story, then mark it saved in the blogger home table*/
                            Cursor savedCursor = getActivity().getContentResolver().query(SavedStoriesProvider.CONTENT_URI, null, "url=?", new String[]{data.getUrl()}, null);
                            ContentValues cv = new ContentValues();
                            cv.put("description", data.getDescription());
                            cv.put("profile_image", data.getProfileImage());
                            cv.put("image_path", data.getImageUrl());
                            cv.put("title", data.getTitle());
                            cv.put("url", data.getUrl());
                            cv.put("profile_name", data.getProfileName());
                            cv.put("screen_name", data.getScreenName());
                            cv.put("source", data.getSource());
                            cv.put("tags", data.getTags());
                            cv.put("utime", data.getClusterImageHarvestTime());
                            // No row or an empty cursor means insert; otherwise the existing row
                            // whose URL matches is updated with the same values.
                            if (savedCursor == null || savedCursor.isClosed() || savedCursor.getCount() <= 0 || !savedCursor.moveToFirst()) {
                                //Insert
                                getActivity().getContentResolver().insert(SavedStoriesProvider.CONTENT_URI, cv);
                            } else {
                                //Update
                                getActivity().getContentResolver().update(SavedStoriesProvider.CONTENT_URI, cv, "url=?", new String[]{savedCursor.getString(savedCursor.getColumnIndex("url"))});
                            }
                            savedCursor.close();

                            // Marking the row "1" in memory and in the provider makes the next tap
                            // remove it.
                            data.setSavedState("1");
                            data.updateSavedState(getActivity().getContentResolver(), BloggerHomeProvider.CONTENT_URI);
						} else {
							SnackBar.Builder builder = snackBar;
							builder.withMessage(response.errorString);
							builder.show();
						}
					}

				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}



	/**
	 * Returns the Name of the first MenuProvider row whose MenuId matches, or null when no row
	 * matches or the query returns no cursor.
	 */
	private String getMenuTitle(int menuId) {
		Cursor c = getActivity().getContentResolver().query(
				MenuProvider.contentUri, null,
				"MenuId = ? ", new String[] { String.valueOf
                (menuId) }, null);
		String name = null;
		if(c!=null) {
			if (c.moveToNext()) {
				name = c.getString(c.getColumnIndex("Name"));
			}
			c.close();
		}
		return name;
	}



	/**
	 * Switches the list to a search result: resets paging, builds the header, writes the search
	 * into arguments, drops cached rows of that type, and starts a new load and query.
	 */
	@Override
	public void onEvent(int event, int sortOrder, String searchInput) {
        // The endless listener counts from zero again, so the first page of the new results can
        // trigger paging.
        if(scrollListener!=null)
            scrollListener.previousTotal = 0;
		isFilter = true;
		headerTitle=null;
		if (RediffApplication.appHelper.getBoolean("rediffmp_login_done",
				false)) {

		} else {

		}
		// Only events 1051, 1052 and 1053 change apiType; with input "cricket" the header becomes
		// the results title followed by " 'cricket'". Any other event leaves apiType as it was and
		// the header null.
		switch (event) {
			case 1051:
				headerTitle=getString(R.string.blogger_search_header_results_title);
				headerTitle = headerTitle.concat(" '" + searchInput + "'");
				apiType = 1051;
				break;
			case 1052:
				headerTitle=getString(R.string.blogger_search_header_results_title);
				headerTitle = headerTitle.concat(" '" + searchInput + "'");
				apiType = 1052;
				break;
			case 1053:
				headerTitle=getString(R.string.blogger_search_header_results_title);
				headerTitle = headerTitle.concat(" '" + searchInput + "'");
				apiType = 1053;
				break;
		}
		headerView.setText(headerTitle);
		this.launchScenario = 0;
		arguments.putBoolean("blogger_is_filter",isFilter);
		arguments.putInt("story_launch_scenario",launchScenario);
		arguments.putInt("story_api_type",apiType);
		arguments.putString("blogger_api_user_input", searchInput);
		arguments.putInt("blogger_api_search_type", sortOrder);
		// Deleting the old rows of this type keeps results of an earlier search from appearing
		// under the new one.
		getActivity().getContentResolver().delete(BloggerHomeProvider.CONTENT_URI,"apiType=?",new String[] {String.valueOf(apiType)});
		new TrendingLoadTask(arguments).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// Restarting loader 0 makes onCreateLoader read the changed apiType field.
		this.getLoaderManager().restartLoader(0,null,this);
	}

	/**
	 * Uses only the first address: its country is parsed as the sort order and its zip as the
	 * search input, and only while the fragment is added.
	 */
	@Override
	public void onCategoriesChanged(DialogFragment dialog, ArrayList<Address2> location, int event) {
		if (isAdded()) {
			onEvent(event, Integer.parseInt(location.get(0).country), location.get(0).zip);
		}
	}

	/**
	 * Applied and cancelled filters are ignored by this fragment.
	 */
	@Override
	public void onFilterApplied(DialogFragment dialog, ArrayList<Follower> location, int sort) {

	}

	@Override
	public void onFilterCancelled(DialogFragment dialog, int category) {

	}

	/**
	 * Searches with the first section's title and sort order 0, only while the fragment is added.
	 */
	@Override
	public void onFilterConfirmed(DialogFragment dialog, ArrayList<SectionItem> location, int event) {
		if (isAdded()) {
			onEvent(event, 0, location.get(0).title);
		}
	}

	/**
	 * Applies a chosen place: the item's url is the town name, mimeType and caption hold latitude
	 * and longitude, and the remaining fields fill the location arguments.
	 */
	@Override
	public void onFilterSearch(DialogFragment dialog, MediaItem filterMediaItem, int event) {

		if (dialog != null) {
			dialog.dismiss();
		}
		// With no focused view getCurrentFocus() returns null, and the exception is swallowed so
		// the keyboard step is skipped.
		try {
			((InputMethodManager) context.getSystemService(
					Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
					getActivity().getCurrentFocus().getWindowToken(), 0);
		} catch (NullPointerException nE) {

		}
		// Both coordinates start at 200 and keep that value for any coordinate that fails to
		// parse.
		float latitude = Float.parseFloat("200");
		float longitude = Float.parseFloat("200");
		try {
			// "Reset" only restores the menu title and returns without touching the stored
			// location or loading again.
			if (filterMediaItem.url.equals("Reset")) {
				headerView.setText(getMenuTitle(apiType));
				return;
			} else {
				// Parsing stops at the first bad number: mimeType "12.9" with caption "abc" gives
				// latitude 12.9 and longitude 200, and the header and townName are left unchanged.
				latitude = Float.parseFloat(filterMediaItem.mimeType);
				longitude = Float.parseFloat(filterMediaItem.caption);
				headerView.setText("News for "+filterMediaItem.url);
				townName = filterMediaItem.url;
			}
		} catch (NumberFormatException nE) {
		}

		// The coordinates and town are saved in the application helper as well as in arguments;
		// the town goes into the helper's string cache and is saved.
		RediffApplication.appHelper.setFloat("latitude", latitude);
		RediffApplication.appHelper.setFloat("longitude", longitude);

        SettingsCache settings = RediffApplication.appHelper;
        String town = filterMediaItem.url;
        settings.stringCache.put("town", town);
        settings.saveValue("town", town);

		arguments.putFloat("latitude",latitude);
		arguments.putFloat("longitude",longitude);
		arguments.putString("locality",filterMediaItem.downloadPath);
		arguments.putString("gid", filterMediaItem.localPath);
		arguments.putString("town", filterMediaItem.url);
		arguments.putString("state", filterMediaItem.fileName);
		// Forcing type 1100 makes onRefresh send the new coordinates to LocationUpdateTask, and
		// the restarted loader queries 1100 rows.
		apiType = 1100;
		locationChanged = false;
		onRefresh();
		getLoaderManager().restartLoader(0, null, this);

	}
	/**
	 * Reloads from page one when the listener reports it is done.
	 */
	@Override
	public void onDone() {
		onRefresh();
	}
    /**
     * Loads the next page for the endless scroll listener, with the progress wheel visible while
     * it runs.
     */
    private void loadTrendingFeed() {
        new AsyncTask<Void, Void, ServerResponse>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressWheel.setVisibility(View.VISIBLE);
            }

            @Override
            protected ServerResponse doInBackground(Void... params) {
                // Launch scenario 1 is written into the shared arguments before the request, so a
                // later onRefresh must set it back to 0.
                launchScenario = 1;
                arguments.putInt("story_launch_scenario", launchScenario);
                try {
                    NewsCenterBinder newscenterInstance = (NewsCenterBinder) ServiceHelper.getService();
                    return (ServerResponse) newscenterInstance.openSession(SyncAdapter.SyncType.TRENDING.ordinal(), arguments, true);
                } catch (RemoteException | ServiceException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(ServerResponse serverResponse) {
                super.onPostExecute(serverResponse);

                if (getActivity() != null) {
                    progressWheel.setVisibility(View.GONE);
                    if (serverResponse != null) {
                        if (!serverResponse.success) {
                            Log.i(TAG, "failure case");
                            // Error 307 broadcasts "forcelogout" locally for whatever receiver
                            // handles it; 1234 shows the load-more threshold message and resets
                            // paging; any other error shows its text in the snackbar and the empty
                            // view.
                            if (serverResponse.errorCode == 307) {
                                Intent intent = new Intent("forcelogout");
                                LocalBroadcastManager.getInstance(getActivity())
                                        .sendBroadcast(intent);
                            } else if (serverResponse.errorCode == 1234) {
                                snackBar.withMessage(getString(R.string.load_more_threshold_reached));
                                snackBar.withDuration((short)5000);
                                snackBar.show();
                                if (scrollListener != null) {
                                    scrollListener.previousTotal = 0;
                                }
                            } else {
                                SnackBar.Builder builder = snackBar;
                                builder.withMessage(serverResponse.errorString);
                                builder.show();
                                if (emptyView != null) {
                                    emptyView.setText(serverResponse.errorString);
                                }
                            }
                        }
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
