/*
 * Shows the stories stored for one search tag and list type, refreshes them through a bound
 * background service, and lets the user follow or unfollow the tag, follow a story's author and
 * save stories. A refresh starts in loadTrending, which clears this list's rows from the local
 * store and runs TrendingLoadTask. When the service call returns, loader 177 is restarted,
 * onCreateLoader queries the rows again and onLoadFinished copies them into stories, the list
 * shared with the adapter. Follow, unfollow and save run as AsyncTasks that call openSession with
 * a sync type, then update the options menu, the local store or the chat screen on the main
 * thread. The fragment expects "blogger_api_type" and "Hashtag" in its arguments, and
 * onViewCreated must have run before any refresh, because the tasks and loader callbacks use the
 * views and adapter it sets up.
 */
package app.chat.ui;

import app.exception.ServiceException;
import app.response.ResponseType;
import app.response.ServerResponse;
import com.github.mrengineer13.snackbar.SnackBar;
import app.image.cache.ConversationHelper;
import app.image.cache.ImageCache;
import app.nav.NavMenuHelper;
import app.ui.adapter.BloggerHomeAdapter;
import app.newscenter.service.NewsCenterBinder;
import app.chat.message2.ServiceHelper;
import app.sync.SyncAdapter.SyncType;

import com.nostra13.universalimageloader.core.ImageLoader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.model.BloggerHome;
import com.jallenor.android.journalism.provider.BloggerHomeProvider;
import com.jallenor.android.journalism.provider.ConversationListProvider;
import com.jallenor.android.journalism.provider.GuruProvider;
import com.jallenor.android.journalism.provider.SavedStoriesProvider;
import com.jallenor.android.journalism.provider.TopicProvider;
import com.jallenor.android.journalism.ui.BloggerActivity;
import com.jallenor.android.journalism.ui.ChatActivity;
import com.jallenor.android.journalism.ui.SearchActivity;
import com.jallenor.androidlib.RediffApplication;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The loader callbacks are raw here, so onLoadFinished receives an Object and casts it to Cursor.
 * The fragment is its own refresh listener and click listener.
 */
public class SearchFragment extends Fragment implements LoaderManager.LoaderCallbacks, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener
{
	/**
	 * Created in onViewCreated. onLoadFinished hands it the rebuilt list and the guru range, so it
	 * must exist before the loader first delivers.
	 */
	public BloggerHomeAdapter adapter;
	/**
	 * The shared loader instance, passed into the adapter's constructor.
	 */
	public ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * This is the same list object the adapter is built with. onLoadFinished clears and refills it
	 * in place, and TrendingLoadTask reads its size to decide on the empty view.
	 */
	public ArrayList<BloggerHome> stories = new ArrayList<BloggerHome>();
	/**
	 * The list type read from the arguments in onCreate. It selects the stored rows, is sent with
	 * each refresh and is what loadTrending clears. The options menu appears only when it equals
	 * 1054.
	 */
	public int apiType;
	/**
	 * Assigned in onViewCreated before loadTrending runs, because TrendingLoadTask.onPreExecute
	 * hides it synchronously.
	 */
	public TextView emptyView;
	/**
	 * Set in onCreateView. setRefreshing does nothing while it is still null.
	 */
	public SwipeRefreshLayout refreshLayout;
	
	/**
	 * Filled in by onCreateLoader each time the loader is started.
	 */
	public String selection, sortOrder;
	/**
	 * onLoadFinished also reuses this array as the sectionId argument of its query.
	 */
	public String[] selectionArgs;
	
	/**
	 * Built in onViewCreated with the thumbnail size and a cache builder whose memory fraction is
	 * 0.25.
	 */
	public ConversationHelper imageHelper;
	public int thumbnailSize;
	
	/**
	 * Found by the same id in the view that onCreateView returned, so it is the same layout as
	 * refreshLayout. The tasks use one field or the other.
	 */
	public SwipeRefreshLayout swipeRefresh;
	
	// Alert code.
	public SnackBar.Builder alertBuilder;

	/**
	 * There are three outcomes. Request 201 with RESULT_OK does nothing. Any other request with
	 * RESULT_OK passes the data on to the host activity and closes it. Any result other than
	 * RESULT_OK reruns loader 177, so the list is read from the store again. For example,
	 * requestCode 1000 with RESULT_OK takes the second path, and requestCode 201 with
	 * RESULT_CANCELED takes the third.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if( requestCode != 201 || resultCode != Activity.RESULT_OK )
		{
			if(resultCode == Activity.RESULT_OK)
			{
				getActivity().setResult(Activity.RESULT_OK, data);
				getActivity().finish();
			}
			else
			{
				getLoaderManager().restartLoader(177, null, this);
			}
		}
	}

	/**
	 * The snack builder is made here, once, and getAlertBuilder returns this same object later.
	 * Only when apiType is 1054 does the fragment contribute the follow/unfollow menu.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		alertBuilder = new SnackBar.Builder(getActivity());
		
		apiType = getArguments().getInt("blogger_api_type");
				
		if( apiType == 1054 )
			setHasOptionsMenu(true);	
		else
			setHasOptionsMenu(false);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Ignores id and args. Rows are filtered by the same apiType that loadTrending deletes and
		// refreshes, newest harvest time first; a story also in another list keeps its types as a
		// comma list ("1054,3000").
		selectionArgs = new String[]{"%" + apiType + "%"};
		selection = "apiType LIKE ? ";
		sortOrder = "clusterimageharvesttime DESC";
		
		// A null projection asks for every column, which onLoadFinished passes row by row to the
		// BloggerHome constructor.
		CursorLoader cl = new CursorLoader(getActivity(), BloggerHomeProvider.CONTENT_URI, null, selection, selectionArgs, sortOrder);
		
		return cl;
	}
	
	/**
	 * The menu is chosen from the local topic table each time it is built. The follow and unfollow
	 * tasks call invalidateOptionsMenu when they finish, which rebuilds the menu so the shown
	 * action matches the new state.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		boolean hasFollowed = isTopicFollowed(getArguments().getString("Hashtag"));
		
		if( hasFollowed ){
			inflater.inflate(R.menu.search_unfollow, menu);
		}else{
			inflater.inflate(R.menu.search_follow, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Inflates without a parent and registers this fragment as the refresh listener. onViewCreated
	 * registers it again on the same layout and replaces the colours set here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout rl = (RelativeLayout)inflater.inflate(R.layout.search_fragment, null);
		refreshLayout = (SwipeRefreshLayout)rl.findViewById(R.id.swiperefreshLayout);

		// set swipe refresh color
		refreshLayout.setColorSchemeResources(R.color.swipe_color_1, R.color.swipe_color_2,
				R.color.swipe_color_3, R.color.swipe_color_4);
		refreshLayout.setOnRefreshListener(this);
		
		return rl;
	}

	/**
	 * Receives loader 177's cursor. A null cursor leaves everything as it was. An empty cursor
	 * only shows the no-story message, leaving stories and the adapter untouched. Otherwise
	 * stories is rebuilt from every row, in the loader's newest-first order.
	 */
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		Cursor cursor = (Cursor) data;
		
		if( cursor != null )
		{
			if(cursor.getCount() > 0)
			{
				emptyView.setVisibility(View.GONE);
				stories.clear();
				// The delivered cursor may not be at its start, so rewinding to before the first
				// row lets moveToNext visit every row.
				cursor.moveToPosition(-1);
				
				
				while( cursor.moveToNext() )
				{
					BloggerHome blogger = new BloggerHome(cursor);
					stories.add(blogger);
				}
				
				if( stories.size() > 5 )
				{
					getActivity().getContentResolver().query(GuruProvider.contentUri, null, "sectionId=?", selectionArgs, null);
					
					// Both branches give the adapter the same range, 10000 to 11000.
					adapter.guruRangeStart = 10000;
					adapter.guruRangeEnd = 11000;
				}else{
					adapter.guruRangeStart = 10000;
					adapter.guruRangeEnd = 11000;
				}

				Log.d("Journo", "API TYPE :  Search Cursor Count: " + cursor.getCount() + "   List count:" + stories.size());
					
				// items2 gets the same list the adapter was built with, then the adapter is told
				// to redraw.
				adapter.items2 = stories;
				adapter.notifyDataSetChanged();
			}else{
				emptyView.setText(getString(R.string.no_story));
				emptyView.setVisibility(View.VISIBLE);
			}
			
		}
	}
	
	/**
	 * The fragment keeps no reference to the cursor itself, only BloggerHome objects built from
	 * it, so there is nothing to release here.
	 */
	@Override
	public void onLoaderReset(Loader loader) {
	}

	/**
	 * Any menu item toggles the follow state of the tag, because the item itself is not checked.
	 * Without the login flag, a login snack is shown whose action goes to a ResultBridge built on
	 * this fragment. Spaces in the tag become underscores, the form isTopicFollowed looks up; for
	 * example, "world cup" is sent as "world_cup".
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
			
		String topicName = getArguments().getString("Hashtag");
		
		if(RediffApplication.appHelper.getBoolean("rediffmp_login_done", false)){
			boolean hasFollowed = isTopicFollowed(topicName);
			if( hasFollowed ){
				/*Unfollow topic*/
				new UnfollowTopicTask(topicName.replace(" ", "_")).execute();
			}else{
				/*Follow topic*/
				
				Bundle params = new Bundle();
				// Type 3 is what this fragment sends for a follow request. UnfollowTopicTask sends
				// 5, and the save request sends 0.
				params.putInt("type_string", 3);
				params.putString("topic_name_string", getArguments().getString("Hashtag").replace(" ", "_"));
				new FollowTopicTask(params).execute();
			}
			
		}else{
			SnackBar.Builder alertBuilder = new SnackBar.Builder(getActivity());
			alertBuilder.withMessage(getActivity().getResources().getString(R.string.login_snack));
			alertBuilder.withDuration((short)5000).withActionMessageId(R.string.login_snack_action);
			alertBuilder.withStyle(SnackBar.Style.ALERT);
			final ResultBridge resultBridge = new ResultBridge(this);
			alertBuilder.withOnClickListener(resultBridge);
			alertBuilder.show();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A pull on the swipe layout ends here and starts a full reload, clearing the stored rows
	 * first.
	 */
	@Override
	public void onRefresh() {
		loadTrending();
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Sets up the list, the image helper and the adapter, then starts the first refresh. The order
	 * matters: the adapter and emptyView are assigned before loadTrending, because the task's
	 * onPreExecute runs at once on this thread and the later loader callback uses both.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swiperefreshLayout);
		swipeRefresh.setOnRefreshListener(this);
		// This call replaces the colour scheme set in onCreateView, since both calls reach the
		// same layout.
		swipeRefresh.setColorSchemeColors(Color.RED, Color.YELLOW, Color.BLUE, Color.GREEN, Color.BLACK);
		
		RecyclerView list = (RecyclerView)view.findViewById(R.id.recycle_view);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
		list.setLayoutManager(layoutManager);
		list.setHasFixedSize(true);
		
		/*
		 * Set up for Image loading.
		 */
		ImageCache.ImageCacheBuilder cacheBuilder = new ImageCache.ImageCacheBuilder(getActivity(), "thumbs" );
		cacheBuilder.setMemoryCacheFraction(0.25f);
		
		thumbnailSize = getActivity().getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		
		imageHelper= new ConversationHelper(getActivity(), thumbnailSize);
		imageHelper.setPlaceholderImage(R.drawable.image_default);
		// The cache is registered through the activity's support fragment manager, so the activity
		// must be an AppCompatActivity or this cast fails.
		imageHelper.addImageCache(((AppCompatActivity)getActivity()).getSupportFragmentManager(), cacheBuilder);
		
		// The adapter is built around stories, so later in-place changes to that list are what it
		// shows. The last argument is the fixed value 1054, not apiType.
		adapter = new BloggerHomeAdapter(getActivity(), R.layout.blog_home_item_new, stories, getArguments().getString("Hashtag"), imageLoader, 1054);
		list.setAdapter(adapter);
		// Clicks inside list rows come back through this listener.
		adapter.listener = new BloggerHomeAdapter.OnTrendingActionListener() {
			
			@Override
			public void onTagClick(View view, String text, String selection) {
				
				Bundle bdl = new Bundle();
				bdl.putString("Hashtag", selection);
				
		        SearchActivity.start(getActivity(), bdl);
			}
			
			@Override
			public void onLoginPrompt(String snackTitle) {
			}
			
			@Override
			public void onItemAction(View view, int position,
					BloggerHome holder) {
				
				switch (view.getId()) {
					// Here the row's story is read from the view tag rather than from the holder
					// argument.
					case R.id.action_follow:
						BloggerHome sectionObj = (BloggerHome)view.getTag(R.string.cursor_tag_listitem);
						new FollowGuruTask().execute(sectionObj);
						break;
					case R.id.savedButton:
						// Builds the save request from the tapped story plus the stored email, and
						// hands saveStory the button view, which that method hides and then
						// restores.
						final BloggerHome sObj = holder;
						Bundle bundle = new Bundle();
						bundle.putInt("type_string", 0);
						
						bundle.putString( "email", RediffApplication.appHelper.getString( "email", null ) );
						
						bundle.putString( "url_string", sObj.getUrl() );
						
						bundle.putString( "title_string", sObj.getTitle() );
						
						bundle.putString( "desc_string", sObj.getDescription() );
						bundle.putString( "image_url_string", sObj.getImageUrl() );
						
						saveStory(bundle, view, sObj);
						break;
			
					case R.id.listitem_layout:
						BloggerHome holder1 = (BloggerHome)view.getTag(R.string.cursor_tag_listitem);
						// A row opens the author screen only when it has no URL and a non-empty
						// mobileTitle2, which is sent as the profile id. Rows with a URL do
						// nothing here.
						if( holder1.getUrl() == null )
			    		{
							if( holder1.getMobileTitle2() != null && !holder1.getMobileTitle2().isEmpty() )
							{
								Intent intent = new Intent(getActivity(), BloggerActivity.class);
								intent.putExtra("guruName", holder1.getProfileName());
								intent.putExtra("guruProfileId", holder1.getMobileTitle2());
								intent.putExtra("sectionId", apiType);
								intent.putExtra("guruTopicName", holder1.getScreenName());
								intent.putExtra("guruImageUrl", holder1.getProfileImage());
								intent.setAction("re_guru_home");
								
								startActivity(intent);
							}
			    		}
						break;
				}
			}
		};

		// Assigned before loadTrending below, whose task touches this view at once.
		emptyView = (TextView)view.findViewById(R.id.empty);
		
		loadTrending();
	}
	
	/**
	 * Returns true when the local topic table has at least one row whose name equals the tag with
	 * spaces turned into underscores. Any exception, including the one a null name raises at
	 * replace, is printed and yields false, so a missing tag leads to the follow menu.
	 */
	public final boolean isTopicFollowed(String topicName)
	{
		boolean followed = false;
		
		try{
			Cursor curFollowed = getActivity().getContentResolver().query(TopicProvider.CONTENT_URI, null, "topicname=?",
	        		new String[]{topicName.replace(" ", "_")}, null);
			
			if( curFollowed != null )
			{
				if( curFollowed.getCount() > 0 )
				{
					followed = true;
		        }
				curFollowed.close();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return followed;
	}
	
	/**
	 * Starts the login screen with request code 1000 while the fragment is attached. A detached
	 * fragment does nothing.
	 */
	public static void startLogin(SearchFragment sf, String msg) {
		
		FragmentActivity activity = sf.getActivity();
		if( activity != null ){
			NavMenuHelper.getInstance().startLoginActivity(activity, 1000, null);
		}
	}
	
	/**
	 * Method to refresh trending. 
	 */
	public final void loadTrending()
	{
		// The request carries the tag as user input, and apiType as both the story type and the
		// search type.
		Bundle trendingBundle = new Bundle();
		trendingBundle.putBoolean("blogger_is_filter", true);
		trendingBundle.putInt("story_launch_scenario", 0);
		trendingBundle.putInt("story_api_type", apiType);
		trendingBundle.putString("blogger_api_user_input", getArguments().getString("Hashtag"));
		trendingBundle.putInt("blogger_api_search_type", apiType);
    	
    	/*
		 * clear table before loading.
		 */
		String del_where = "apiType=?";
		String[] del_selectionArgs = {String.valueOf(apiType)};
		// Rows whose type is exactly apiType are removed outright, so stale rows of this list do
		// not outlast the refresh.
		getActivity().getContentResolver().delete(BloggerHomeProvider.CONTENT_URI, del_where, del_selectionArgs);
		// A story also in other lists ("1051,3000") stays in them, without this list's type.
		Cursor shared = getActivity().getContentResolver().query(BloggerHomeProvider.CONTENT_URI, new String[]{"_id", "apiType"},
				"apiType LIKE ?", new String[]{"%" + apiType + "%"}, null);
		while (shared != null && shared.moveToNext()) {
			// Wrapping the value in commas makes the match whole-item. With apiType 1054,
			// "1054,3000" becomes ",1054,3000,", the replace leaves ",3000,", and the substring
			// below trims the outer commas to give "3000".
			String types = ("," + shared.getString(1) + ",").replace("," + apiType + ",", ",");
			ContentValues values = new ContentValues();
			values.put("apiType", types.substring(1, types.length() - 1));
			// Each row is updated by its own _id, so a shared story keeps its other types and
			// loses only this one.
			getActivity().getContentResolver().update(BloggerHomeProvider.CONTENT_URI, values, "_id=?", new String[]{shared.getString(0)});
		}
		if (shared != null)
			shared.close();
		
		TrendingLoadTask trendingLoadTask = new TrendingLoadTask(trendingBundle);
		// The thread pool executor lets this refresh run alongside other AsyncTasks instead of
		// queuing behind them on the default serial executor.
		trendingLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Asks the service for a TRENDING session with the bundle from loadTrending, then reloads from
	 * the local store. The response itself is not inspected, so success, failure and null all lead
	 * to the same reload.
	 */
	public class TrendingLoadTask extends AsyncTask<Void, Void, ServerResponse> {
		
		public Bundle params;
		
		public TrendingLoadTask(Bundle params) {
			this.params = params;
		}

		@Override
		public ServerResponse doInBackground(Void... params) {
			try {
				NewsCenterBinder binder = (NewsCenterBinder) ServiceHelper.getService();
				Bundle requestBundle = this.params;
	            Object responseObject = binder.openSession(SyncType.TRENDING.ordinal(), requestBundle, true);
	            ServerResponse response = (ServerResponse) responseObject;
	            return response;
			} catch (RemoteException | ServiceException e) {
				e.printStackTrace();
	        }
			return null;
		}
		
		@Override
		public void onPostExecute(ServerResponse response) {
			// When the fragment is no longer attached, the reload and the view updates are
			// skipped.
			if( getActivity() != null ){
				super.onPostExecute(response);
				
				/*
				 * Reload the stored stories and update UI.
				 */
				getLoaderManager().restartLoader(177, null, SearchFragment.this);

			    // Stops the spinner through swipeRefresh, which is the same layout that
			    // setRefreshing works on.
			    swipeRefresh.setRefreshing(false);
			    
			    Log.d("search", "broadcast rec");
			    if(stories.size()==0){
					emptyView.setVisibility(View.VISIBLE);

			    }else{

			    	emptyView.setVisibility(View.GONE);
			    }
			}
		}
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			
			emptyView.setVisibility(View.GONE);
			swipeRefresh.postDelayed(new Runnable() {
			    @Override
			    public void run() {
			    	swipeRefresh.setRefreshing(true);
			    }
			}, 200);
		}
	}
	
	/**
	 * Save a story in db and remote server. If unable to save, show an error dialog.
	 */
	public final void saveStory(final Bundle params, final View view, final BloggerHome sObj)
	{
		// The view is the tapped save button. It is hidden while the request runs and shown again
		// afterwards, with the saved icon on success. The task is started without arguments, so
		// the outer params bundle is what doInBackground sends.
		new AsyncTask<BloggerHome, Void, ResponseType>() {
			@Override
			public void onPreExecute() {
				view.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public ResponseType doInBackground(BloggerHome... sEntity) {
				// Work is attempted only while the service is bound. Thread.interrupted also
				// clears the interrupt flag it reads. Otherwise the result is null and
				// onPostExecute only restores the button.
				if( ServiceHelper.isServiceBound() && !Thread.interrupted() ){
					try {
						// Waits up to two seconds for a permit on the shared latch, then carries
						// on whether or not one came.
						JournalismApplication.serviceLatch.tryAcquire(2L, TimeUnit.SECONDS);
						NewsCenterBinder binder = (NewsCenterBinder)ServiceHelper.getService();
						return binder.openSession(SyncType.READ_IT_LATER.ordinal(), params, true);
					} catch (RemoteException | ServiceException | InterruptedException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
	
			@Override
			public void onPostExecute(ResponseType result) {
				super.onPostExecute(result);
				view.setVisibility(View.VISIBLE);
				// setElevation exists only from Lollipop onwards, hence the version check.
				if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ){
					view.setElevation(0);
				}
				
				// A null result (service unbound, thread interrupted or an exception caught) or a
				// detached fragment leaves only the restored button.
				if( getActivity() != null && result != null ){
					ServerResponse response = (ServerResponse) result;
					if( response.success ){
						/*
						 * Mark the story as saved and store it in db.
						 */
						((ImageView) view).setBackgroundResource(R.drawable.ic_action_beenhere);
						// Saved stories are kept one per URL: an existing row with the same url is
						// updated with these values, otherwise a new row is inserted.
						Cursor curDuplicate = getActivity().getContentResolver().query(SavedStoriesProvider.CONTENT_URI, 
			    				null, 
			    				"url=?", 
			    				new String[]{sObj.getUrl()}, null);
						
						ContentValues cv = new ContentValues();
						cv.put("description", sObj.getDescription());
						cv.put("profile_image", sObj.getProfileImage());
						cv.put("image_path", sObj.getImageUrl());
						cv.put("title", sObj.getTitle());
						cv.put("url", sObj.getUrl());
						cv.put("profile_name", sObj.getProfileName());
						cv.put("screen_name", sObj.getScreenName());
						cv.put("source", sObj.getSource());
						cv.put("tags", sObj.getTags());
						cv.put("utime", sObj.getClusterImageHarvestTime());
						
						if(curDuplicate != null && !curDuplicate.isClosed() && curDuplicate.getCount() > 0 && curDuplicate.moveToFirst())
						{
							//There is entry already. so update.
							String where = "url=?";
							String[] selectionArgs = new String[]{ curDuplicate.getString(curDuplicate.getColumnIndex("url")) };
							getActivity().getContentResolver().update(SavedStoriesProvider.CONTENT_URI, cv, where, selectionArgs);
						}else{
							//There is no any entry. insert.
							getActivity().getContentResolver().insert(SavedStoriesProvider.CONTENT_URI, cv);
						}
						
						curDuplicate.close();
					}else{
						// Both calls get the one builder made in onCreate, so the message set by
						// the first call is what the second call shows.
						getAlertBuilder(SearchFragment.this).withMessage(response.errorString);
						getAlertBuilder(SearchFragment.this).show();
					}
				}
			}
		}.execute();
	}
	
	/**
	 * Sends the follow bundle built in onOptionsItemSelected as a FOLLOW_TOPIC session. On success
	 * it shows a toast and, when resMessage carries a conversation id, opens that conversation's
	 * chat screen from the local list. On failure it shows the server's error text in a snack.
	 */
	@SuppressLint("NewApi")
	public class FollowTopicTask extends AsyncTask<Void, Void, ResponseType>{

		public Bundle params; 
		
		public FollowTopicTask(Bundle params){
			
			this.params = params;
		}
		@Override
		public void onPreExecute() {
			
			/*
			 * Show progress while working in background.
			 */
			setRefreshing(SearchFragment.this, true);
		}
		
		@Override
		public ResponseType doInBackground(Void... params) {
			
			try {
                NewsCenterBinder binder = (NewsCenterBinder) ServiceHelper.getService();
                Object responseObject = binder.openSession(SyncType.FOLLOW_TOPIC.ordinal(), this.params, true);
                // Returned as a ResponseType, which onPostExecute casts to ServerResponse to read
                // success, errorString and resMessage.
                return (ResponseType) responseObject;
            } catch (RemoteException | ServiceException e) {
                e.printStackTrace();
             
            }
			return null;
		}
		
		@Override
		public void onPostExecute(ResponseType result) {
			
			/*
			 * Hide progress after background completion. 
			 */
			setRefreshing(SearchFragment.this, false);
			
			// The spinner is cleared before this check, so it stops even after the fragment has
			// left. Everything below needs an attached activity.
			if(getActivity() != null){
				super.onPostExecute(result);
				// Rebuilding the menu makes onCreateOptionsMenu re-read the topic table.
				getActivity().invalidateOptionsMenu();
				
				if(result != null){
					ServerResponse response = (ServerResponse) result;
					if(response.success){
						/*Show toast here*/
						Toast.makeText(getActivity(), getString(R.string.follow_topic_success_text), Toast.LENGTH_LONG).show();
						
						/*Open chat for this conversation*/
						if(response.success && response.resMessage != null){
							/*Open conversation regarding to this*/
							Cursor curConverstations = getActivity().getContentResolver().query(ConversationListProvider.contentUri, null,
									"cid=?", new String[]{response.resMessage}, null);
							
							// Only the first conversation whose cid equals resMessage is used. Its
							// name, admin, write and type values go to ChatActivity.
							if (curConverstations != null && curConverstations.moveToNext()){
								int rid = curConverstations.getInt(curConverstations.getColumnIndex("_id"));
								String name = curConverstations.getString(curConverstations.getColumnIndex("name"));
								String cid = curConverstations.getString(curConverstations.getColumnIndex("cid"));
								int unreadcount = curConverstations.getInt(curConverstations.getColumnIndex("unread"));
								int readcount = curConverstations.getInt(curConverstations.getColumnIndex("read"));
								int _write = curConverstations.getInt(curConverstations.getColumnIndex("write"));
								int admin = curConverstations.getInt(curConverstations.getColumnIndex("admin"));
								int archive = curConverstations.getInt(curConverstations.getColumnIndex("archive"));
								int visibility = curConverstations.getInt(curConverstations.getColumnIndex("visible"));
								long createdAt = curConverstations.getLong(curConverstations.getColumnIndex("crtime"));
								String lastMessage = null;
								String last_message_id = null;
								long lastMessageTime = 0;
								int hasmore = 0;
								String refid = null;
								int convtype = 0;
								int subStatus = 0;
								String displayName = null, profileId = null, mobile = null;

								// Each optional column is read in its own try, so a failed read,
								// for example when getColumnIndex returns -1 for a missing column,
								// keeps that variable's default (convtype stays 0) without
								// skipping the others.
								try{
									lastMessage = curConverstations.getString(curConverstations.getColumnIndex("lstmessage"));
								}catch(Exception e){}
								
								try{
									last_message_id =curConverstations.getString(curConverstations.getColumnIndex("last_message_id"));
								}catch(Exception e){}
								
								try{
									lastMessageTime =curConverstations.getLong(curConverstations.getColumnIndex("lstmessagetime"));
								}catch(Exception e){}
								
								try{
									hasmore = curConverstations.getInt(curConverstations.getColumnIndex("hasmore"));
								}catch(Exception e){}
								
								try{
									refid = curConverstations.getString(curConverstations.getColumnIndex("refid"));
								}catch(Exception e){}
								
								try{
									convtype =curConverstations.getInt(curConverstations.getColumnIndex("type"));
								}catch(Exception e){}
								
								try{
									subStatus = curConverstations.getInt(curConverstations.getColumnIndex("sub_status"));
								}catch(Exception e){}
								
								// These three reads share one try, so a failure on the first
								// leaves the other two null as well.
								try{
									displayName = curConverstations.getString(curConverstations.getColumnIndex("dispname"));
									profileId = curConverstations.getString(curConverstations.getColumnIndex("profileid"));
									mobile = curConverstations.getString(curConverstations.getColumnIndex("mobile"));
								}catch(Exception e){}
								
								Intent intent = new Intent(getActivity(), ChatActivity.class);
								
								Bundle bundle = new Bundle();
								bundle.putString("cid", cid);
								bundle.putString("convname", name);
								bundle.putInt("admin", admin);
								bundle.putInt("write", _write);
								bundle.putInt("CONV_TYPE", convtype);
								
								intent.putExtras(bundle);
								
								// This starts the chat screen through the activity, whereas
								// FollowGuruTask uses the fragment's own startActivity for the
								// same screen.
								getActivity().startActivity(intent);
								
								curConverstations.close();
							}
						}
						
					}else{
						SnackBar.Builder builder = new SnackBar.Builder(getActivity());
						builder.withMessage(response.errorString);
						builder.show();
					}
				}
			}
		}
	}
	
	/**
	 * A static helper used by the follow, unfollow and guru tasks. It posts the change to the
	 * layout's message queue instead of applying it at once, and does nothing before onCreateView
	 * has set refreshLayout.
	 */
	public static void setRefreshing(SearchFragment sf, boolean state){
		if(sf.refreshLayout != null) {
			if (!state) {
				sf.refreshLayout.post(new HideRefreshRunnable(sf));
			} else {
				sf.refreshLayout.post(new ShowRefreshRunnable(sf));
			}
		}
	}
	
	/**
	 * Returns the shared builder rather than a new one, so settings made in earlier calls stay on
	 * it.
	 */
	public static SnackBar.Builder getAlertBuilder(SearchFragment sf) {
		return sf.alertBuilder;
	}
	
	/**
	 * Sends an UNFOLLOW_TOPIC request with type 5, the topic name and its local topicid. The
	 * caller has already swapped spaces for underscores, so the replace here changes nothing and
	 * the topic table is searched in the same form.
	 */
	public class UnfollowTopicTask extends AsyncTask<Void, Void, ServerResponse>{

		public String topicName;
		
		public UnfollowTopicTask(String topicName){
			this.topicName = topicName;
		}
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			
			/*Show progress for background work*/
			setRefreshing(SearchFragment.this, true);
		}
		
		@Override
		public ServerResponse doInBackground(Void... params) {
			
			try {
				Bundle requestBundle = new Bundle();
				requestBundle.putInt("type_string", 5);

				// With a null or empty name, neither the name nor the id is added, and only the
				// type goes into the request.
				if (topicName != null && !topicName.isEmpty() ) {
					requestBundle.putString("topic_name_string", topicName.replace(" ", "_"));

					Cursor curTopic = getActivity().getContentResolver().query(TopicProvider.CONTENT_URI,
							new String[]{"topicid"}, "topicname=?", new String[]{topicName}, null);

					// Stays null when no local row matches, and is then sent as a null id.
					String topicId = null;

					if (curTopic != null && !curTopic.isClosed()) {
						if (curTopic.getCount() > 0 && curTopic.moveToNext()) {
							topicId = curTopic.getString(curTopic.getColumnIndex("topicid"));
						}
						curTopic.close();
					}
					requestBundle.putString("topic_id_string", topicId);
				}else{
					Toast.makeText(getActivity(), getResources().getString(R.string.blank_topic), Toast.LENGTH_SHORT).show();
				}
				
				NewsCenterBinder binder = (NewsCenterBinder) ServiceHelper.getService();
				Object responseObject = binder.openSession(SyncType.UNFOLLOW_TOPIC.ordinal(), requestBundle, true);
				// A response of any other type ends as null, the same as a caught exception.
				if (responseObject instanceof ServerResponse) {
					return (ServerResponse) responseObject;
				}
			} catch (RemoteException | ServiceException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@SuppressLint("NewApi")
		@Override
		public void onPostExecute(ServerResponse result) {
			
			// Unlike FollowTopicTask, this task clears the spinner only while the fragment is
			// attached.
			if( getActivity() != null ){
				/*
				 * Hide the background progress. 
				 */
				setRefreshing(SearchFragment.this, false);
				
				super.onPostExecute(result);
				// The menu is rebuilt, so its follow or unfollow action is chosen again from the
				// topic table.
				getActivity().invalidateOptionsMenu();
				
				if( getActivity() != null && result != null )
				{
					ServerResponse response = (ServerResponse) result;
					if( response.success ){
						/*
						 * Show friendly message.
						 */
						Toast.makeText(getActivity(), getString(R.string.topic_unfollowed_success), Toast.LENGTH_LONG).show();
						
					}else{
						/* Show Alert */
						SnackBar.Builder alertBuilder = new SnackBar.Builder(getActivity());
						alertBuilder.withMessage(response.errorString);
						alertBuilder.show();
					}
				}
			}
		}
	}
	
	/**
	 * Follows a story's author by sending the story's mobileTitle2 as guruProfileId in a
	 * GURU_FOLLOW session. The result is handled like FollowTopicTask's, with its own success
	 * text.
	 */
	public class FollowGuruTask extends AsyncTask<BloggerHome, Void, ServerResponse>{

		@Override
		public void onPreExecute() {
			
			/*Show progress for background work.*/
			setRefreshing(SearchFragment.this, true);
			
			super.onPreExecute();
			// Without the login flag, the task shows a login snack whose action does nothing, then
			// cancels itself. Cancelling here, before the work starts, skips doInBackground and
			// leads to onCancelled, which clears the spinner set just above.
			if(!RediffApplication.appHelper.getBoolean("rediffmp_login_done", false)){
				SnackBar.Builder alertBuilder = new SnackBar.Builder(getActivity());
				alertBuilder.withMessage(getActivity().getResources().getString(R.string.login_snack));
				alertBuilder.withDuration((short)5000).withActionMessageId(R.string.login_snack_action);
				alertBuilder.withStyle(SnackBar.Style.ALERT);
				SnackBar.OnMessageClickListener callback = new SnackBar.OnMessageClickListener() {
					@Override
					public void onMessageClick(Parcelable parcelable) {
					}
				};
				alertBuilder.withOnClickListener(callback);
				alertBuilder.show(); 
				cancel(true);
			}
		}
		@Override
		public void onCancelled(ServerResponse response) {
			setRefreshing(SearchFragment.this, false);
		}

		@Override
		public ServerResponse doInBackground(BloggerHome... params) {
			
			try{
				// Only the first story passed to execute is used.
				BloggerHome holder = params[0];
				
				Bundle aBundle = new Bundle();
				aBundle.putString("guruProfileId", holder.getMobileTitle2());

		        NewsCenterBinder binder = (NewsCenterBinder)ServiceHelper.getService();
		        Object object = binder.openSession(SyncType.GURU_FOLLOW.ordinal(), aBundle, true);
		        return (ServerResponse)object;
			}
			catch(ServiceException se){
				se.printStackTrace();
			} catch (RemoteException re) {
				re.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(ServerResponse response) {
			
			/*Hide the background progress*/
			setRefreshing(SearchFragment.this, false);
			
			if(getActivity() != null){
				super.onPostExecute(response);
				// The menu is rebuilt here too, even though following an author does not change
				// the topic table it reads.
				getActivity().invalidateOptionsMenu();
				
				if( response != null ){
					if(response.success){
						/*Success message*/
						Toast.makeText(getActivity(), getString(R.string.follow_guru_success_text), Toast.LENGTH_LONG).show();
						
						/*Open chat for this conversation*/
						if( response.success && response.resMessage != null ){
							/*Open conversation regarding to this*/
							Cursor curConverstations = getActivity().getContentResolver().query(ConversationListProvider.contentUri, null,
									"cid=?", new String[]{response.resMessage}, null);
							
							// Uses the same conversation lookup as FollowTopicTask: the first row
							// whose cid equals resMessage opens ChatActivity with the same five
							// values.
							if (curConverstations != null && curConverstations.moveToNext()){
								int rid = curConverstations.getInt(curConverstations.getColumnIndex("_id"));
								String name = curConverstations.getString(curConverstations.getColumnIndex("name"));
								String cid = curConverstations.getString(curConverstations.getColumnIndex("cid"));
								int unreadcount = curConverstations.getInt(curConverstations.getColumnIndex("unread"));
								int readcount = curConverstations.getInt(curConverstations.getColumnIndex("read"));
								int _write = curConverstations.getInt(curConverstations.getColumnIndex("write"));
								int admin = curConverstations.getInt(curConverstations.getColumnIndex("admin"));
								int archive = curConverstations.getInt(curConverstations.getColumnIndex("archive"));
								int visibility = curConverstations.getInt(curConverstations.getColumnIndex("visible"));
								long createdAt = curConverstations.getLong(curConverstations.getColumnIndex("crtime"));
								String lastMessage = null;
								String last_message_id = null;
								long lastMessageTime = 0;
								int hasmore = 0;
								String refid = null;
								int convtype = 0;
								int subStatus = 0;
								String displayName = null, profileId = null, mobile = null;

								try{
									lastMessage = curConverstations.getString(curConverstations.getColumnIndex("lstmessage"));
								}catch(Exception e){}
								
								try{
									last_message_id =curConverstations.getString(curConverstations.getColumnIndex("last_message_id"));
								}catch(Exception e){}
								
								try{
									lastMessageTime =curConverstations.getLong(curConverstations.getColumnIndex("lstmessagetime"));
								}catch(Exception e){}
								
								try{
									hasmore = curConverstations.getInt(curConverstations.getColumnIndex("hasmore"));
								}catch(Exception e){}
								
								try{
									refid = curConverstations.getString(curConverstations.getColumnIndex("refid"));
								}catch(Exception e){}
								
								try{
									convtype =curConverstations.getInt(curConverstations.getColumnIndex("type"));
								}catch(Exception e){}
								
								try{
									subStatus = curConverstations.getInt(curConverstations.getColumnIndex("sub_status"));
								}catch(Exception e){}
								
								try{
									displayName = curConverstations.getString(curConverstations.getColumnIndex("dispname"));
									profileId = curConverstations.getString(curConverstations.getColumnIndex("profileid"));
									mobile = curConverstations.getString(curConverstations.getColumnIndex("mobile"));
								}catch(Exception e){}
								
								Intent intent = new Intent(getActivity(), ChatActivity.class);
								
								Bundle bundle = new Bundle();
								bundle.putString("cid", cid);
								bundle.putString("convname", name);
								bundle.putInt("admin", admin);
								bundle.putInt("write", _write);
								bundle.putInt("CONV_TYPE", convtype);
								
								intent.putExtras(bundle);
								
								startActivity(intent);
								
								curConverstations.close();
							}
						}
						
					}else{
						SnackBar.Builder builder = new SnackBar.Builder(getActivity());
						builder.withMessage(response.errorString);
						builder.show();
					}
				}
			}
		}
	}

	/**
	 * Required by View.OnClickListener; it takes no action.
	 */
	@Override
	public void onClick(View arg0) {
		
	}

}
