/*
 * Shows one web page in a WebView inside a fragment, with swipe-to-refresh, an optional social
 * bar, fullscreen video, image upload pickers and two JavaScript bridges. Every load goes through
 * syncCookies: when the WebView has no cookie for the news host, cookieSyncTask copies stored
 * cookies in after a one-second wait and posts message 0 to handler, which then loads currentUrl;
 * otherwise the page loads at once. The chooser methods in MyChromeClient store a pending
 * ValueCallback and photoFile, which onActivityResult consumes under request codes 1 and 2.
 * Request 980 turns an image preview result into a chat message for the conversation set by the
 * page, stored by saveChatMessage.
 */
package com.jallenor.android.journalism.ui;

import app.chat.message.ChatMessage;
import app.chat.message2.ChatUtils;
import app.chat.message2.PageWebViewClient;
import app.chat.message2.ServiceHelper;
import app.newscenter.service.NewsCenterBinder;
import app.newscenter.service.NewsCenterBinderContract;
import app.sync.SyncAdapter;
import app.chat.ui.FollowTopicTask2;
import app.chat.ui.SaveStoryTask;
import app.exception.ServiceException;
import app.http.PrefsCookieStore;
import app.response.ResponseType;
import app.response.ServerResponse;
import com.github.mrengineer13.snackbar.SnackBar;
import app.journalism.util.JournalUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.model.BloggerHome;
import com.jallenor.android.journalism.provider.BloggerHomeProvider;
import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.jallenor.android.journalism.service.ChatMessageSendService;
import com.jallenor.androidlib.RediffApplication;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.cookie.Cookie;

/**
 * Fragment that hosts the page and answers refresh, button clicks and page-client callbacks;
 * currentUrl, context and showSocial come only from the argument constructors, and onClick and
 * syncCookies both dereference context.
 */
@SuppressLint("NewApi")
public class WebUIFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
		PageWebViewClient.PageCallback {

	/**
	 * Static, so one flag is shared by every instance: while any cookieSyncTask runs, onCreateView
	 * and onRefresh skip their direct load and leave it to handler message 0.
	 */
	public static boolean cookieSyncing;
	public SwipeRefreshLayout swipeRefresh;
	public View rootView;
	public WebView webView;
	public TextView followButton, shareButton;
	public MyChromeClient chromeClient;
	public boolean videoFullscreen;
	/**
	 * Pending callback of the older single-Uri chooser (request code 1); it is answered and nulled
	 * in onActivityResult so the WebView gets one reply per chooser.
	 */
	public ValueCallback<Uri> uploadCallback;
	/**
	 * Pending callback of onShowFileChooser (request code 2); answered and nulled the same way,
	 * and answered with null first if a new chooser opens while it is still set.
	 */
	public ValueCallback<Uri[]> uploadCallbackArray;
	public LinearLayout socialLayout;
	public SnackBar.Builder dialogBuilder;
	public String currentUrl;
	public Context context;
	public boolean showSocial;
	/**
	 * Set in onCreateView only when the host is a BloggerActivity; the login snack action reaches
	 * the host through it.
	 */
	public WeakReference<BloggerActivity> activityRef;
	/**
	 * File the camera is told to write to; onActivityResult reads it back when the camera returns
	 * no data intent.
	 */
	public File photoFile;

	{
		new AtomicBoolean(true);
		new Handler();
		new StringBuilder("The Host Activity shold be ").append(BloggerActivity.class.getName()).toString();
	}

	public Uri photoUri = null;
	/**
	 * convId has the form "topic." plus the lowercased name and is set from the page through
	 * setConv; preview results are saved under it.
	 */
	public String convId, convName;
	public Boolean cacheEnabled = false;
	/**
	 * Tab index handed to PageWebViewClient and compared in message 4 so that only the visible tab
	 * retitles the toolbar.
	 */
	public int tabPosition = 0;
	public Toolbar toolbar = null;

	// 0: cookies synced, reload the page; 3: open a hashtag search; 4: url changed in a tab
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			int what = message.what;
			// Message 0 is sent by cookieSyncTask.onPostExecute once the stored cookies are in the
			// WebView.
			if (what == 0) {
				syncCookies(currentUrl);
				webView.loadUrl(JournalUtils.normalizeUrl(currentUrl));
			} else if (what == 3) {
				// obj holds the hashtag text, passed to SearchActivity with the bundle keys below.
				String hashtag = (String) message.obj;
				Bundle bundle = new Bundle();
				bundle.putString("Hashtag", hashtag);
				bundle.putInt("blogger_api_type", 1054);
				SearchActivity.start(getActivity(), bundle);
			} else if (what == 4) {
				// currentUrl is updated for every tab, but the title changes only when position
				// matches the activity's current tab; the NullPointerException catch covers a
				// detached fragment, where getActivity returns null.
				currentUrl = (String) message.obj;
				int position = message.getData().getInt("position");
				try {
					int currentPosition = ((WebviewActivity) getActivity()).getCurrentPosition();
					Log.d("url_change", position + " | " + currentPosition);
					if (position == currentPosition && toolbar != null && webView != null) {
						toolbar.setTitle(webView.getTitle());
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}
	};

	public WebUIFragment() {
	}

	@SuppressLint("SetJavaScriptEnabled")
	public WebUIFragment(Context context, String actualUrl, boolean showSocial, Boolean cacheenabled, int mPosition) {
		currentUrl = actualUrl;
		this.context = context;
		this.showSocial = showSocial;
		this.cacheEnabled = cacheenabled;
		this.tabPosition = mPosition;

	}

	@SuppressLint("SetJavaScriptEnabled")
	public WebUIFragment(Context context, String actualUrl, boolean showSocial) {
		currentUrl = actualUrl;
		this.context = context;
		this.showSocial = showSocial;
	}

	/**
	 * Returns the value it stored, so it can be used inline.
	 */
	public static boolean setCookieSyncing(boolean synch) {
		cookieSyncing = synch;
		return synch;
	}

	 public static List<String> extractUrls(String input) 
	    { 
	        List<String> result = new ArrayList<String>(); 

	        String regex = 
	            "((https?|ftp|gopher|telnet|file):" + 
	            "((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)"; 

	        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE); 
	        Matcher m = p.matcher(input); 
	        while (m.find()) { 
	            result.add(input.substring(m.start(0), m.end(0))); 
	        } 

	        return result;
	    } 
 

	/**
	 * Returns an empty string before onCreateView has created the WebView.
	 */
	public String getPageTitle() {
		if (webView != null)
			return webView.getTitle();
		else
			return "";
	}

	/**
	 * Opens the system settings screen.
	 */
	public void openSettings() {
		// Request code 0 has no branch in onActivityResult, so its result goes to the superclass.
		final Intent settingsIntent = new Intent("android.settings.SETTINGS");
		startActivityForResult(settingsIntent, 0);
	}

	/**
	 * Reads the login flag from the shared app helper; false when it was never written.
	 */
	public final boolean isLoggedIn() {

		return RediffApplication.appHelper.getBoolean(
				"rediffmp_login_done", false);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 980) { // For image preview


			if (resultCode == Activity.RESULT_OK)
			{
				String str = data.getExtras().getString("message");
				String imgInfoArray = data.getExtras().getString("imagePath");
				String MimeType = data.getExtras().getString("mimeType");
				Log.d("previewimage: ", "message: " + str );

				String msgId = String.valueOf(System.currentTimeMillis());

				String email = RediffApplication.appHelper.getString(
						"email", "DefaultUser");

				String sendername = RediffApplication.appHelper.getString(
						"display_name", "");

				Bundle bundle = new Bundle();
				bundle.putString("msgId", msgId);
				bundle.putString("message", str);

				bundle.putString("attachType", MimeType);
				bundle.putInt("attachment", 1);
				bundle.putString("localAttachPath", "file://"+imgInfoArray);
				bundle.putString("sendername", sendername);
				bundle.putString("username", email);
				bundle.putBoolean("isSent", false);
				bundle.putString("messageCid", convId);
				String sender_name = bundle.getString("sendername");
				String sender_id = bundle.getString("username");
				String message = bundle.getString("message");
				int attachment = bundle.getInt("attachment");
				String _id = bundle.getString("msgId");
				String cid = bundle.getString("messageCid");
				boolean sent = bundle.getBoolean("isSent");
				Long time = bundle.getLong("chatTime", System.currentTimeMillis() / 1000);
				String path = null;
				String name = null;
				if (attachment == 1) {
					String type = bundle.getString("attachType");
					if (!type.contains("image")) {
						type.contains("video");
					}
				}
				// Only a null convId, meaning the page never called setConv, stops the save;
				// otherwise the bundle is stored and the page's refreshData() is called to redraw.
				if(cid == null) {
					return;
				}
				if(cid.equals(convId)) {
					time.longValue();
					if (attachment == 1) {
						try {
							path = bundle.getString("localAttachPath");
							path = bundle.getString("attachPath");
							name = bundle.getString("attachName");
						} catch (NullPointerException e) {
							e.printStackTrace();
						}

					}
				}
				saveChatMessage(bundle);
				webView.loadUrl("javascript: refreshData()");
			}
		} else if (requestCode == 1) {
			if (uploadCallback == null)
				return;
		    
			Uri result = null;
			if (resultCode == Activity.RESULT_OK) {
					if (data == null)
					{
						try {
							result = ChatUtils.correctImageOrientation(getActivity(), photoFile);
						} catch (IOException e) {
							e.printStackTrace();
						}
					} 
					else
					{
					    result = data.getData();
					}
			
				Log.d("Result: ", String.valueOf(result));
				webView.loadUrl("javascript: getImageData('"+result+"')");
			}
			// The WebView expects an answer for every chooser it opened, null included, before it
			// opens another.
			uploadCallback.onReceiveValue(result);
			uploadCallback = null;
		}  else if (requestCode == 2)
		{
		    // With no pending callback the result is not ours and goes to the superclass.
		    if (uploadCallbackArray == null) {
		        super.onActivityResult(requestCode, resultCode, data);
		        return;
		    }
		    Uri[] results = null;
		    if (resultCode == Activity.RESULT_OK) 
		    {
		        // the camera returns no data intent when the photo was written to the output file
		        Uri photo_uri = data != null ? data.getData() : null;
		        if (photo_uri == null) {
		        	try {
						photo_uri = ChatUtils.correctImageOrientation(getActivity(), photoFile);
						Log.d("showfilechooser","phototaken: "+photo_uri);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
		        }
		        else
		        {
		        	// Gallery pick: the URI is rebuilt from the intent's data string and wrapped
		        	// in a one-element array.
		        	String dataString = data.getDataString();
				    photo_uri = Uri.parse(data.getDataString());
				    Log.d("showfilechooser","gallery: "+data.getDataString()+" | "+ data.getData()+" | " +Uri.parse(data.getDataString())+" | "+data.getData());

		        }
		        if (photo_uri != null) {
		        	results = new Uri[]{photo_uri};
		        }
		        webView.loadUrl("javascript: getImageData('"+photo_uri+"')");
		    }
			// results stays null on cancel or when no URI could be built, which the WebView takes
			// as no file chosen.
			uploadCallbackArray.onReceiveValue(results);
			uploadCallbackArray = null;
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(final View view) {
		// The row for currentUrl in the saved-stories table supplies the fields for both buttons;
		// the share button has no case, so its click only runs this query.
		Cursor cursor = context.getContentResolver().query(BloggerHomeProvider.CONTENT_URI,
				null, "url=?",
				new String[] { currentUrl }, null);
		switch (view.getId()) {
		// Read-later sends a type_string 0 bundle with url, title, description and image to
		// SaveStoryTask; without login it shows the login snack (action type 1).
		case R.id.readitlater:
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToNext()) {
					final Bundle bundle = new Bundle();
					bundle.putInt("type_string", 0);
					final String email = RediffApplication.appHelper
							.getString("email", null);
					bundle.putString("email", email);

					// Send the details to the StoryServices
					bundle.putString(
							"url_string",
							cursor.getString(cursor
									.getColumnIndex("url")));
					bundle.putString(
							"title_string",
							cursor.getString(cursor
									.getColumnIndex("title")));
					bundle.putString(
							"desc_string",
							cursor.getString(cursor
									.getColumnIndex("description")));
					bundle.putString(
							"image_url_string",
							cursor.getString(cursor
									.getColumnIndex("imageurl")));
					if (isLoggedIn()) {
						final SaveStoryTask saveToPocket = new SaveStoryTask(
								WebUIFragment.this, view, bundle);
						saveToPocket.execute();
					} else {
						showActionSnack(
								context.getString(R.string.login_snack),
								1);

					}

				}

				cursor.close();
			}
			break;
		// Follow-similar needs a non-empty tags column; spaces become underscores, so "indian
		// cricket" is sent as topic "indian_cricket", with the row's apiType and profile_id.
		case R.id.followsimilar:
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToNext()) {
					final Bundle followBundle = new Bundle();
					followBundle.putInt("type_string", 3);
					if (cursor.getString(cursor
							.getColumnIndex("tags")) != null
							&& !cursor
									.getString(
											cursor.getColumnIndex("tags"))
									.isEmpty()) {
						followBundle
								.putString(
										"topic_name_string",
										cursor.getString(
												cursor.getColumnIndex("tags"))
												.replace(" ", "_"));

						followBundle.putInt("story_api_type", cursor.getInt(cursor
								.getColumnIndex("apiType")));
						followBundle
								.putString(
										"topic_author_string",
										cursor.getString(cursor
												.getColumnIndex("profile_id")));
						if (isLoggedIn()) {
							final FollowTopicTask2 followTopic = new FollowTopicTask2(
									WebUIFragment.this, view, followBundle);
							followTopic.execute();
						} else {
							showActionSnack(
									context.getString(R.string.login_snack),
									1);

						}
					} else {// if tag is blank.
						// A blank or null tag shows a toast instead of following.
						Toast.makeText(context,
								getResources().getString(R.string.blank_topic),
								Toast.LENGTH_SHORT).show();
					}
				}
				cursor.close();
			}
			break;
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu is never invoked for this fragment.
		setHasOptionsMenu(true);
		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is added only for URLs containing "mshop"; other pages get no items from this
		// fragment.
		if(currentUrl!=null && currentUrl.contains("mshop"))
			inflater.inflate(R.menu.webview_menu_main, menu);
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_web, null);
		// activityRef stays null under any other host.
		if (getActivity() instanceof BloggerActivity) {
			activityRef = new WeakReference<BloggerActivity>(
					(BloggerActivity) getActivity());
		}
		swipeRefresh = (SwipeRefreshLayout) rootView
				.findViewById(R.id.swiperefreshLayoutweb);
		swipeRefresh.setColorSchemeResources(R.color.swipe_color_1,
				R.color.swipe_color_2, R.color.swipe_color_3,
				R.color.swipe_color_4);

		swipeRefresh.setOnRefreshListener(this);
		socialLayout = (LinearLayout) rootView.findViewById(R.id.social);
		// showSocial decides whether the bottom follow, share and read-later bar is shown.
		if (showSocial) {
			socialLayout.setVisibility(View.VISIBLE);
		} else {
			socialLayout.setVisibility(View.GONE);

		} // Hide bottom social links on the
		// Webview

		webView = (WebView) rootView.findViewById(R.id.mainwebview);
		// Only a WebviewActivity host supplies a toolbar; with any other host it stays null and
		// message 4 never retitles.
		if (getActivity() instanceof WebviewActivity){
			toolbar = ((WebviewActivity) getActivity()).getToolbar();
		}


		webView.setWebViewClient(new PageWebViewClient(getActivity(), swipeRefresh, handler, this, toolbar, this.cacheEnabled, this.tabPosition));

		WebSettings webSettings = webView.getSettings();
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		// Zoom stays available by gesture, but the on-screen controls are hidden from API 11.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) webSettings.setDisplayZoomControls(false);
		// From API 21, HTTP subresources are refused inside HTTPS pages.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
		webSettings.setLoadsImagesAutomatically(true);

		
		// Load the url, update the cookies of the webview
		
		if(currentUrl!=null) {
			// If syncCookies started a task, cookieSyncing is now true and the load waits for
			// handler message 0; otherwise the page loads here.
			syncCookies(currentUrl);
			if (!cookieSyncing) {
				webView.loadUrl(JournalUtils.normalizeUrl(currentUrl));
			}
		}

	    // Page scripts reach WebAppInterface as "Android" and MetaJsInterface as "MY_JS".
	    webView.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");
		chromeClient = new MyChromeClient();
		webView.setWebChromeClient(chromeClient);
		webView.addJavascriptInterface(new MetaJsInterface(getActivity()),
				"MY_JS");
		// The follow, share and read-later buttons all share this fragment's onClick, which
		// switches on view id.
		followButton = (TextView) rootView.findViewById(R.id.followsimilar);
		followButton.setText(getResources().getString(R.string.follow));
		followButton.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ic_action_add, 0, 0, 0);
		followButton.setGravity(Gravity.CENTER);

		followButton.setOnClickListener(this);

		shareButton = (TextView) rootView.findViewById(R.id.share);
		shareButton.setText(getResources().getString(R.string.share));
		shareButton.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ic_action_share, 0, 0, 0);
		shareButton.setGravity(Gravity.CENTER);
		shareButton.setOnClickListener(this);

		final TextView readItLater = (TextView) rootView
				.findViewById(R.id.readitlater);
		readItLater.setOnClickListener(this);

		webView.setDownloadListener(new DownloadListener() {
			

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// isAdded guards against a detached fragment, where getActivity is null. Downloads
				// go to an external ACTION_VIEW handler and the host activity is closed.
				if (isAdded()) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
					getActivity().finish();
				}

			}
		});
		
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Forwarded so the page's work pauses and resumes with the fragment.
		webView.onPause();
	}

	@Override
	public void onRefresh() {
		// Refresh repeats the first-load path: a cookie sync when needed, else a direct reload.
		if (currentUrl != null)
		{
			syncCookies(currentUrl);
			if (!cookieSyncing) {
				webView.loadUrl(JournalUtils.normalizeUrl(currentUrl));
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		webView.onResume();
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
	 * Methods exposed to page JavaScript as "Android". They run on a WebView background thread,
	 * which is why showToast posts its work to the view.
	 */
	public class WebAppInterface {
	    public Context context;

	    /** Instantiate the interface and set the context */
	    public WebAppInterface(Context c) {
	        context = c;
	    }

	    /** Reloads the page when called from the web page */
	    @JavascriptInterface
	    public void showToast(String toast) {
	    	// Despite its name this reloads the page, through onRefresh on the view's thread.
	    	webView.post(new Runnable() {
	    	    @Override
	    	    public void run() {
	    	    	onRefresh();
	    	    }
	    	});
	    }
	    
	    @JavascriptInterface
	    public void callGuru(String guru,String gru_id)
	    {
	    	// The cast requires a WebviewActivity host.
	    	Log.d("callGuru", guru+" | "+gru_id);
	    	((WebviewActivity)getActivity()).openGuruProfile(guru,gru_id);
	    }
	    
	    @JavascriptInterface
	    public void previewImage(String str)
	    {
	    	// The result comes back under request 980 and is saved as a chat message.
	    	Intent i = new Intent(context, ChatUploadImagePreview.class);
			i.putExtra("data", str);
			startActivityForResult(i, 980); //for photo preview action
			Log.d("previewImage", str);
	    }
	    
	    @JavascriptInterface
	    public void showPreview(String str, String file)
	    {
	    	// Strips the thumbnail flag: ".../v.mp4?id=7&thumb=1" becomes ".../v.mp4?id=7".
	    	// Request 111 has no branch in onActivityResult, so its result goes to the superclass.
	    	str = str.replace("&thumb=1", "");
	    	Intent i = new Intent(context, ChatUploadImagePreview.class);
			i.putExtra("data", str);
			i.putExtra("fileName", file);
			startActivityForResult(i, 111); //for video preview action - custom
			Log.d("showPreview", str);
	    }
	    
	    @JavascriptInterface
	    public void goToChat(String str)
	    {
	       Log.d("weburl", str);
	       // "%26" is turned back into '&' and the id is lowercased: "Rock%26Roll" opens cid
	       // "topic.rock&roll" named "Rock&Roll", with admin and write rights both set to 1.
	       String cid = str;
		   cid= cid.replace("%26", "&");
			Bundle bundle = new Bundle();

			// Send the conversation id, name and rights to ChatActivity
			bundle.putString("cid", "topic." + cid.toLowerCase());
			bundle.putString("convname", cid);
			bundle.putInt("admin", 1);
			bundle.putInt("write", 1);
			final Intent chatIntent = new Intent(context, ChatActivity.class);
			chatIntent.putExtras(bundle);
			context.startActivity(chatIntent);
	    }
	    
	    @JavascriptInterface
	    public void showLogin()
	    {
	    	((WebviewActivity)getActivity()).showLoginAlert();
	    }
 
	    @JavascriptInterface
	    public void setConv(String conv)
	    {
	    	// Same transform as goToChat. The page must call this before previewImage, or the
	    	// preview result has no conversation and is not saved.
	    	String cid = conv;
			cid = cid.replace("%26", "&");
	        convId = "topic."+cid.toLowerCase();
	        convName = cid;
			Log.d("setconv: ", convId);
	    }
	    
	    @JavascriptInterface
	    public void showArticle(String msg)
	    {
	    	Log.d("showArticle", "str: "+ msg);
	    	// Only the first URL found is opened, since the loop breaks after one pass; a message
	    	// with no URL opens nothing.
	    	List<String> result = extractUrls(msg) ;
	    	for (Iterator<String> iterator = result.iterator(); iterator.hasNext();)
	    	{
	    		String s = iterator.next();
	    		BloggerHome i = new BloggerHome();
	    		i.setUrl(s);
	    		i.setOrder(R.color.toolbar_conversations);
	    		WebviewActivity.launch(i, context, false);
	    		break;
	    	}
	    }
	  
	}

	/**
	 * onPreExecute runs on the UI thread, sets the shared flag and drops session cookies; the
	 * background step only waits one second before onPostExecute copies cookies back on the UI
	 * thread.
	 */
	public class cookieSyncTask extends AsyncTask<Void, Void, Void> {
		public CookieManager cookieManager;

		@Override
		protected void onPreExecute() {
			cookieSyncing = true;
			CookieSyncManager.createInstance(context);
			cookieManager = CookieManager.getInstance();
			cookieManager.removeSessionCookie();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			SystemClock.sleep(1000);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Returns early if the host is gone or the task was cancelled; cookieSyncing then
			// stays true and no reload message is sent.
			if (getActivity() == null || isCancelled())
				return;
			PrefsCookieStore instance = PrefsCookieStore.getInstance();
			final List<Cookie> cookies = instance.getCookies();
			for (Cookie cookie : cookies) {
				// Each stored cookie is set under its own domain as "name=value;", so cookie sid
				// with value abc on .example.com becomes setCookie(".example.com", "sid=abc;").
				final String cookieString = cookie.getName() + "="
						+ cookie.getValue() + ";";
				cookieManager.setCookie(cookie.getDomain(), cookieString);
			}
			CookieSyncManager.getInstance().sync();
			setCookieSyncing(false);
			// Clearing the flag before posting 0 lets later refreshes load directly again.
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * url only gates the null check; the test is whether the WebView already has a cookie for the
	 * host_news_site string, and each call that finds none starts a new cookieSyncTask.
	 */
	public final void syncCookies(String url) {
		if (url == null) return;
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		String cookie = cookieManager.getCookie(context.getString(R.string.host_news_site));
		if (cookie == null || cookie.length() <= 0)
		{
			final cookieSyncTask syncCookie = new cookieSyncTask();
			syncCookie.execute();
		}
	}

	/**
	 * Exposed as "MY_JS"; the page's description and keywords are only printed to standard output
	 * on the UI thread, and the constructor ignores its context.
	 */
	public class MetaJsInterface {

		public MetaJsInterface(Context c) {
		}

		/** Logs the page description */
		@JavascriptInterface
		public void setDesc(final String str) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String out = "Desc: " + str;
						System.out.println(out);
				}
			});

		}

		@JavascriptInterface
		public void setKeywords(final String str) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String out = "Keywords: " + str;
					System.out.println(out);
				}
			});
		}
	}

	/**
	 * Chrome client that shows HTML5 video fullscreen by swapping the activity content view, and
	 * opens the image pickers for file inputs.
	 */
	public class MyChromeClient extends WebChromeClient implements
			MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
		public VideoView videoView;
		public RelativeLayout rootLayout;
		public FrameLayout fullscreenContainer;
		public CustomViewCallback customViewCallback;

		public MyChromeClient() {
			new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			super.onProgressChanged(view, progress);
		}

		/**
		 * Builds a path in the public Pictures directory under a subfolder created on demand,
		 * named IMG_<milliseconds>.jpg; the file itself is not created here, and the mkdirs result
		 * is not checked.
		 */
		private File createImageFile() {
			File imageStorageDir = new File(
			Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES
			)
				, "AndroidExampleFolder");
			if (!imageStorageDir.exists()) {
				imageStorageDir.mkdirs();
			}
			String timeStamp = String.valueOf(System.currentTimeMillis());
			File file = new File(
				imageStorageDir + File.separator + "IMG_"
					+ String.valueOf(timeStamp) + ".jpg"
			);
			return file;
		}

		@Override
		public View getVideoLoadingProgressView() {
			// -1 is MATCH_PARENT, so the placeholder fills its parent while video loads.
			FrameLayout videoLoadingProgressView = new FrameLayout(getActivity());
			videoLoadingProgressView
					.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
			return videoLoadingProgressView;
		}

		/**
		 * At the end of playback the container is hidden, the custom view is torn down and
		 * rootLayout is set back as the activity content.
		 */
		@Override
		public void onCompletion(MediaPlayer mp) {
			mp.stop();
			fullscreenContainer.setVisibility(View.GONE);
			onHideCustomView();
			getActivity().setContentView(rootLayout);
		}

		@Override
		public void onConsoleMessage(String message, int lineNumber,
				String sourceID) {
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			// Returning true marks the message as handled, so the WebView does not log it itself;
			// the three-argument overload it calls does nothing.
			onConsoleMessage(cm.message(), cm.lineNumber(), cm.sourceId());
			return true;
		}

		/** Video playback error callback **/
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// The content view is replaced by a fresh fragment_web layout, not by rootLayout.
			getActivity().setContentView(R.layout.fragment_web);
			onHideCustomView();
			return true; // Must be 'true' otherwise onComplete will be called
							// anyway
		}

		@Override
		public void onHideCustomView() {
			// Does nothing unless onShowCustomView captured a VideoView; otherwise it removes it,
			// tells the WebView through the callback, shows the page root again and clears
			// videoFullscreen.
			if (videoView == null)
				return;
			videoView.setVisibility(View.GONE);
			fullscreenContainer.removeView(videoView);
			videoView = null;
			fullscreenContainer.setVisibility(View.GONE);
			customViewCallback.onCustomViewHidden();
			rootLayout.setVisibility(View.VISIBLE);
			videoFullscreen = false;
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// Only a FrameLayout whose focused child is a VideoView takes over the screen; for
			// other FrameLayouts the container and callback are stored but nothing is shown.
			// videoFullscreen ends false either way.
			if (!(view instanceof FrameLayout))
				return;

			fullscreenContainer = (FrameLayout) view;
			customViewCallback = callback;
			rootLayout = (RelativeLayout) getActivity().findViewById(
					R.id.webview_root);
			if (fullscreenContainer.getFocusedChild() instanceof VideoView) {
				videoView = (VideoView) fullscreenContainer.getFocusedChild();
				rootLayout.setVisibility(View.GONE);
				fullscreenContainer.setVisibility(View.VISIBLE);
				getActivity().setContentView(fullscreenContainer);
				videoView.setOnCompletionListener(this);
				videoView.setOnErrorListener(this);
				videoView.start();
			}
			videoFullscreen = false;
		}

		@Override
		public boolean onShowFileChooser(
			WebView webView, ValueCallback<Uri[]> filePathCallback,
			WebChromeClient.FileChooserParams fileChooserParams
		) {
			// Any earlier pending callback is answered with null first, so the WebView is not left
			// waiting on it.
			if (uploadCallbackArray != null) {
			    uploadCallbackArray.onReceiveValue(null);
			}
			uploadCallbackArray = filePathCallback;

			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera entry is offered only when some app handles ACTION_IMAGE_CAPTURE;
			// photoFile is recorded so the request 2 branch can find the photo when the camera
			// returns no data. "PhotoPath" carries the previous photoUri, since it is set before
			// photoUri is updated.
			if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
				photoFile = createImageFile();
				takePictureIntent.putExtra("PhotoPath", photoUri);
				if (photoFile != null) {
					photoUri = Uri.fromFile(photoFile);
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				} else {
					takePictureIntent = null;
				}
			}

			Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
			contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
			contentSelectionIntent.setType("image/*");

			Intent[] intentArray;
			if(takePictureIntent != null) {
				intentArray = new Intent[]{takePictureIntent};
			} else {
				intentArray = new Intent[0];
			}

			Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
			chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
			chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

			startActivityForResult(chooserIntent, 2);

			return true;
		}

		// Legacy file chooser entry points
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType)
		{
			// Older chooser entry with no @Override, since WebChromeClient declares no public
			// method by this name; it always offers the camera and reports any exception in a
			// toast.
			uploadCallback = uploadMsg;
			try {
				photoFile =  createImageFile();
				photoUri = Uri.fromFile(photoFile);
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

				Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
				contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
				contentSelectionIntent.setType("image/*");

				Intent chooserIntent = Intent.createChooser(contentSelectionIntent, "Image Chooser");
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] {takePictureIntent});

				startActivityForResult(chooserIntent, 1);
			} catch (Exception e) {
				Toast.makeText(context, "Exception:" + e,
						Toast.LENGTH_LONG).show();
			}
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg)
		{
			// Both shorter and longer forms delegate here; acceptType and capture are not used.
			openFileChooser(uploadMsg, "");
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg,
									String acceptType,
									String capture)
		{
			openFileChooser(uploadMsg, acceptType);
		}
	}

	/**
	 * Static entry point that just delegates to the instance method.
	 */
	public static void followAuthorFrom(WebUIFragment webUIFragment, Bundle followAuthor) {
		webUIFragment.followAuthor(followAuthor);
	}

	/**
	 * Opens a FOLLOW_AUTHOR session on the news center service off the UI thread, passing the enum
	 * ordinal as the sync type.
	 */
	public final void followAuthor(final Bundle followAuthor) {
		new AsyncTask<Void, Void, ResponseType>() {
			@Override
			protected ResponseType doInBackground(Void... params) {
				ResponseType serverResponse = null;
				try {

					final NewsCenterBinderContract serviceInterface = ServiceHelper
							.getService();
					serverResponse = ((NewsCenterBinder) serviceInterface).openSession(
							SyncAdapter.SyncType.FOLLOW_AUTHOR.ordinal(),
							followAuthor, true);
				} catch (final RemoteException exception) {
					exception.printStackTrace();
				} catch (final ServiceException exception) {
					exception.printStackTrace();
				}
				// Remote and service failures are printed and leave the response null, which
				// onPostExecute ignores.
				return serverResponse;
			}

			@Override
			protected void onPostExecute(final ResponseType serverResponse) {
				super.onPostExecute(serverResponse);
				if (getActivity() != null) {
					if (null == serverResponse)
						return;
					final ServerResponse response = (ServerResponse) serverResponse;
					// Success shows a toast; error code 4 shows the settings snack (action type
					// 2); any other failure shows nothing.
					if (response.success) {
						Toast.makeText(getActivity(),
								R.string.follow_author_success_text,
								Toast.LENGTH_LONG).show();
					} else if (response.errorCode == 4)
						showActionSnack(
								response.errorString,
								2);
				}

			}

		}.execute();
	}

	// actionType 1: login action, 2: settings action
	public void showActionSnack(String errorString, final int actionType) {
		// Nothing is shown when detached. Each call builds a new builder; action type 1 opens
		// screen 123 on the BloggerActivity host for login, action type 2 opens system settings,
		// and other values show nothing.
		if (getActivity() != null) {
			dialogBuilder = new SnackBar.Builder(getActivity());
			switch (actionType) {
			case 1:
				dialogBuilder.withMessage(errorString);
				dialogBuilder.withDuration((short) 5000);
				dialogBuilder.withActionMessageId(R.string.login_snack_action);
				dialogBuilder.withStyle(SnackBar.Style.ALERT);
				dialogBuilder.withOnClickListener(new SnackBar.OnMessageClickListener() {
					@Override
					public void onMessageClick(Parcelable token) {
						if (activityRef.get() != null) {
							activityRef.get().openScreen(
									123,
									null, null);
						}

					}
				});
				dialogBuilder.show();
				break;
			case 2:
				dialogBuilder.withMessage(errorString);
				dialogBuilder.withDuration((short) 5000);
				dialogBuilder.withActionMessageId(R.string.action_settings);
				dialogBuilder.withStyle(SnackBar.Style.DEFAULT);
				dialogBuilder.withOnClickListener(new SnackBar.OnMessageClickListener() {
					@Override
					public void onMessageClick(Parcelable token) {
						openSettings();
					}
				});
				dialogBuilder.show();
				break;
			}

		}
	}

	public final void saveChatMessage(Bundle mBundle) {
		String _id = mBundle.getString("msgId");
		String message = mBundle.getString("message");
		String cid = mBundle.getString("messageCid");
		int attachment = mBundle.getInt("attachment");
		boolean sent = mBundle.getBoolean("isSent");
		// Time is stored in seconds; no "cTime" key is written by onActivityResult, so now is
		// used, e.g. 12,345,678 ms gives 12,345.
		long time = mBundle.getLong("cTime", System.currentTimeMillis() / 1000);
		// Stored as "Y" or "N"; a preview message arrives with isSent false, so it is saved as
		// "N".
		String sent_status = sent ? "Y" : "N";
		String sender_name = mBundle.getString("sendername");
		String sender_id = mBundle.getString("username");
		ContentValues values = new ContentValues();
		values.put("convid", cid);
		values.put("messageid", _id);
		values.put("sender", sender_id);
		values.put("senderName", sender_name);
		values.put("attachment", attachment);
		values.put("visible", "Y");
		values.put("send_status", sent_status);
		values.put("self", "Y");
		values.put("mtext", message);
		values.put("time", time);

		// Link-preview columns are written only when the bundle carries a "url".
		if (mBundle.getString("url", null) != null)
		{
			String url = mBundle.getString("url", null);
			String title = mBundle.getString("urltitle", null);
			String url_image = mBundle.getString("urlimage", null);
			values.put("url", url);
			values.put("url_title",title);
			values.put("url_image", url_image);
		}
		if (attachment == 1) {
			try {
				String localAttachPath = mBundle.getString("localAttachPath");
				String attachPath = mBundle.getString("attachPath");
				String attachName = mBundle.getString("attachName");
				Log.d("tag_extra_video", "addtodb localAttachpath: "+localAttachPath);
				Log.d("tag_extra_video", "addtodb attachpath: "+attachPath);
				// A local path wins; otherwise the remote path and name are stored only when
				// attachPath is non-null.
				if (localAttachPath != null) {
					values.put("local_attachment_path",localAttachPath);
				} else {
					if(attachPath != null) values.put("attachment_path",attachPath);
					if(attachPath != null) values.put("attachment_name",attachName);
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			values.put("attachment_type", mBundle.getString("attachType"));
		}

		// Locking the fragment keeps the insert, the conversation timestamp update and the service
		// start together when two saves run at once.
		synchronized (this) {
			getActivity().getContentResolver().insert(
					ChatMessageProvider.contentUri, values);

			values.clear();
			ChatMessage msg = new ChatMessage();
			msg.conversationId = cid;
			msg.time = time;
			msg.messageText = message;

			ChatMessage.updateConversationTimeStamp(getActivity(), msg, false);

			// ChatMessageSendService is started with action conv_send_msg once the row is stored.
			Intent i = new Intent(getActivity(), ChatMessageSendService.class);
			i.setAction("conv_send_msg");
			getActivity().startService(i); // start the send service
		}
	}

	/**
	 * False before the view exists, so the host falls back to its own back handling.
	 */
	public boolean canGoBack() {
		Log.d("canGoBack",webView+"");
		if(webView!=null)
			return webView.canGoBack();
		else
			return false;
	}
  

}
