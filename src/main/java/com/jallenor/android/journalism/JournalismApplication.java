/*
 * Sets up process-wide state when the app process starts: TLS on older devices, analytics, the
 * database, the HTTP clients, the image loader, the service binding, fonts, SIP, emoji, sync
 * scheduling, broadcast receivers, and a process lifecycle observer that starts or stops the
 * WebSocket service. Public static fields hold state shared with the rest of the app, such as the
 * login response, device token, HTTP clients and receivers, and static helpers read and reset that
 * state. A login can come from an installed mail app: readMailLoginSettings copies its provider
 * rows into loginResponse, and syncCookiesFromLogin then turns the "rmail" object into cookies in
 * PrefsCookieStore, which getCookieString and getCookieValue read back. resetOnLogout and
 * clearUserData wipe preferences, provider tables, cookies and the session, and cancel sync.
 * scheduleSyncJob only schedules once there is a login and a recorded LAST_SYNC_TIME.
 */
package com.jallenor.android.journalism;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;
import app.http.PrefsCookieStore;
import app.database.DatabaseManager;
import app.interval.IntervalTable;
import app.journalism.api.JournalistApi;
import app.call.CallUtils;
import app.call.PrefsHelper;
import app.chat.message2.AppConstants;
import app.chat.message2.CertificateLoader;
import app.chat.message2.ChatUtils;
import app.chat.message2.MessageStatusHelper;
import app.chat.message2.ServiceHelper;
import app.chat.message.Conversation;
import app.chat.message.PendingRequest;
import app.news.session.SessionManager;
import app.sip.service.SipAppInterface;
import app.sync.SyncAdapter;
import app.journalism.util.JournalUtils;
import app.platform.security.SecurityProviderInstaller;
import app.helpers.AppUtils;

import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.jallenor.android.journalism.provider.AddressBookProvider;
import com.jallenor.android.journalism.provider.AttachmentDB;
import com.jallenor.android.journalism.provider.AuthorsProvider;
import com.jallenor.android.journalism.provider.BlogProvider;
import com.jallenor.android.journalism.provider.BloggerHomeProvider;
import com.jallenor.android.journalism.provider.ChatInviteProvider;
import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.jallenor.android.journalism.provider.ConversationListProvider;
import com.jallenor.android.journalism.provider.ConversationUserListProvider;
import com.jallenor.android.journalism.provider.FollowerListProvider;
import com.jallenor.android.journalism.provider.GroupChatMessageStatusProvider;
import com.jallenor.android.journalism.provider.JitsiCallProvider;
import com.jallenor.android.journalism.provider.MuteProvider;
import com.jallenor.android.journalism.provider.ReadStoriesProvider;
import com.jallenor.android.journalism.provider.SavedStoriesProvider;
import com.jallenor.android.journalism.provider.Sections;
import com.jallenor.android.journalism.provider.ShortURL;
import com.jallenor.android.journalism.provider.StoryProvider;
import com.jallenor.android.journalism.provider.TopicProvider;
import com.jallenor.android.journalism.receiver.BackupAlarmReceiver;
import com.jallenor.android.journalism.receiver.ContactAlarmReceiver;
import com.jallenor.android.journalism.receiver.DeviceStatusCheckReceiver;
import com.jallenor.android.journalism.receiver.NetworkStateCheckReceiver;
import com.jallenor.android.journalism.service.RediffNewsCenterService;
import com.jallenor.android.journalism.service.SyncJobService;
import com.jallenor.android.journalism.sync.SyncService;
import com.jallenor.androidlib.ui.AppUpdateActivity;
import com.jallenor.android.journalism.ui.BloggerActivity;
import com.jallenor.android.journalism.utils.ChatBroadcastReceiver;
import com.jallenor.android.journalism.utils.ChatVideoCallReceiver;
import com.jallenor.android.journalism.websocket.WebSocketService;
import com.jallenor.androidlib.RediffApplication;
import com.jallenor.android.enterprisechat.R;
import com.jallenor.androidlib.provider.MenuProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;

import javax.net.ssl.SSLContext;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import j.b.JsonException;
import j.b.JsonObject;

/**
 * The application object is also the ServiceConnection for the RediffNewsCenterService binding
 * made in onCreate, so the binder arrives through onServiceConnected here.
 */
public class JournalismApplication extends RediffApplication implements
		ServiceConnection {
	public static final String TAG = JournalismApplication.class
			.getSimpleName();

	/**
	 * Holds the default until onCreate reads the installed package's versionName, and falls back
	 * to "0.1" again if that lookup throws.
	 */
	public static String versionName = "0.1";

	public static String platformId = "1";
	public static String pendingToken = null;
	/**
	 * Read from the manifest meta-data key "consumer_key" in onCreate and left null when the key
	 * is absent; it is then passed to authHttpClient as is.
	 */
	public static String consumerKey;
	/**
	 * Read from the manifest meta-data key "consumer_secret" in onCreate; it stays null when the
	 * key is missing.
	 */
	public static String consumerSecret;
	/**
	 * A WeakHashMap holds its keys weakly, so an entry can disappear once nothing else refers to
	 * its key string.
	 */
	public static WeakHashMap<String, Conversation> conversationCache;
	/**
	 * Built in onCreate with the inherited userAgent, the flag false and no key or secret.
	 */
	public static JournalistApi plainHttpClient;
	/**
	 * Built in onCreate with the flag true and the manifest consumer key and secret, after those
	 * are read.
	 */
	public static JournalistApi authHttpClient;

	/**
	 * Starts with zero permits, so a thread that acquires it blocks until onServiceConnected
	 * releases one; each new connection adds one more permit.
	 */
	public static Semaphore serviceLatch = new Semaphore(0);
	/**
	 * Null until onCreate creates it, so restartSipService relies on onCreate having run first.
	 */
	public static SipAppInterface sipService = null;

	public static CertificateLoader appComponent = null;

	/**
	 * Null until onCreate replaces it with an empty map.
	 */
	public static HashMap<String, String> contactCache = null;

	/**
	 * onTerminate unregisters each of these receiver fields that is non-null and sets it back to
	 * null.
	 */
	public static BroadcastReceiver alarmReceiver = null;
	/**
	 * registerReceivers registers a chat receiver only while this field is null.
	 */
	public static BroadcastReceiver chatReceiver = null;
	/**
	 * registerReceivers registers a network receiver only while this field is null.
	 */
	public static BroadcastReceiver networkReceiver = null;

	/**
	 * registerReceivers registers a video call receiver only while this field is null.
	 */
	public static BroadcastReceiver videoCallReceiver = null;

	/**
	 * An empty string means no token. manageWebSocketService then calls SessionManager.start
	 * instead of starting the socket. onCreate loads it from the "device_token" preference, and
	 * setDeviceToken updates it.
	 */
	public static String deviceToken = "";

	/**
	 * JSON text of the login answer taken from the mail app, with empty meaning none;
	 * scheduleSyncJob counts a non-empty value as a login even when the login preference flag is
	 * false.
	 */
	public static String loginResponse = "";
	/**
	 * Gate for readMailLoginSettings. clearMailLoginResponse sets it to false, so later reads are
	 * skipped for the rest of the process.
	 */
	public static boolean mailSettingsEnabled = true;
	public static String pendingEmail = "";

	/**
	 * Set from the "Rl" field, or to "" when that field is absent, while a mail login is parsed;
	 * it keeps that value only when chat is not allowed and is set back to null when chat is
	 * allowed.
	 */
	public static String mailRlValue = null;

	/**
	 * MultiDex must be installed right after the base context is attached, before any class from a
	 * secondary dex file is loaded.
	 */
	@Override
	public void attachBaseContext(Context context) {
		super.attachBaseContext(context);
		MultiDex.install(context);
	}

	/**
	 * Reads the mail app's login only while "rediffmp_login_done" is false, so an existing login
	 * is never overwritten at start-up.
	 */
	public void ensureMailSettings() {
		if (!RediffApplication.appHelper.getBoolean(
				"rediffmp_login_done", false)) {
			readMailLoginSettings();
		}
	}

	/**
	 * Adds a "RuW" cookie valued "A_" plus the device id, then one cookie per key of the "rmail"
	 * object in loginResponse, all on AppConstants.cookieDomain with path "/". loginResponse and
	 * the cookie domain must already be set. For example, rmail {"Rl":"x","n":5} adds cookies Rl=x
	 * and n=5 next to RuW.
	 */
	public final void syncCookiesFromLogin(){
		PrefsCookieStore store = PrefsCookieStore.getInstance();

		BasicClientCookie rmailCookie = new BasicClientCookie("RuW",
				"A_" + RediffApplication.deviceId);
		rmailCookie.setDomain(AppConstants.cookieDomain);
		rmailCookie.setPath("/");
		store.addCookie(rmailCookie);

		String result="";
		JsonObject mJCookieSettings=null;
		try {
			mJCookieSettings=new JsonObject(loginResponse);
		} catch (JsonException jsonEx) {
			jsonEx.printStackTrace();
		}

		// When the answer has no "rmail" object, only the RuW cookie is stored.
		JsonObject mRmailLogin= mJCookieSettings.getObject("rmail");
		if (mRmailLogin!=null) {
			Iterator<String> mRmailLoginIterator = mRmailLogin.keys();
			String newval="";
			while (mRmailLoginIterator.hasNext())
			{
				String key = mRmailLoginIterator.next();
				ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, TAG, "getJCookieString:CookieStore:Key: " + key);
				try
				{
					// Non-string values such as numbers become text through String.valueOf; if
					// reading a value throws, the cookie is still stored, with an empty value.
					newval=String.valueOf(mRmailLogin.get(key));
				}
				catch (Exception e)
				{
					e.printStackTrace();
					newval="";
				}
				BasicClientCookie cookie = new BasicClientCookie(key, newval);
				cookie.setDomain(AppConstants.cookieDomain);
				cookie.setPath("/");
				store.addCookie(cookie);
			}
		}

		ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, TAG, "getJCookieString:CookieStore: will print from cookiestore.");
		// Only cookie names are logged, one debug line per cookie in the whole store, including
		// cookies added earlier.
		for (Cookie cookie : store.getCookies()) {
			result = "getJCookieString:CookieStore: "+ cookie.getName();
			ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, TAG, result);
		}
	}

	/**
	 * Order matters here: the cookie domain is set before any login cookie is built, the database
	 * is opened before providers are used, and the HTTP clients are built after the manifest
	 * credentials are read.
	 */
	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate - JournalismApplication start  "+System.currentTimeMillis());
		super.onCreate();
		// The cookies built from a login answer (mail app, SAML page) go to the API host of hosts.xml.
		AppConstants.cookieDomain = getString(R.string.cookie_domain);

		// Below API 23 a security provider is installed and a TLSv1.2 context is built; any
		// failure is only logged, and start-up continues.
		if (Build.VERSION.SDK_INT < 23) {
			try {
				SecurityProviderInstaller.install(getApplicationContext());
				SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
				// Passing nulls makes the context use the default key managers, trust managers and
				// random source.
				sslContext.init(null, null, null);
				sslContext.createSSLEngine();

			} catch (Exception e) {
				ChatUtils.LogLevel logLevel=ChatUtils.LogLevel.ERROR;
				String tag=TAG;
				String msg="onCreate ";
				AppUtils.logErrorToSinkVoid(e,new StringBuilder().append(msg),logLevel,tag);
			}

		}

		// Retrieve consent value from shared preferences
		Context context = getApplicationContext();
		// The consent value comes from the "jitsiPref" file and is sent to the analytics client as
		// the persistent label "cs_ucfr".
		PrefsHelper prefsHelper = PrefsHelper.getInstance(context);
		String consentValue = prefsHelper.context.getSharedPreferences("jitsiPref", Context.MODE_PRIVATE)
				.getString("comscoreConsentVal", "1"); // Default to "1" if not found

		Map<String, String> persistentLabels = new HashMap<>();
		persistentLabels.put("cs_ucfr", consentValue);
		PublisherConfiguration comscoreConfig = new PublisherConfiguration.Builder()
				.publisherId("YOUR_PUBLISHER_ID")
				.persistentLabels(persistentLabels)
				.build();
		// The publisher client must be added to the configuration before Analytics.start, so the
		// first events carry the consent label.
		Analytics.getConfiguration().addClient(comscoreConfig);

		Analytics.getConfiguration().enableImplementationValidationMode();
		Analytics.start(this);

		DatabaseManager dbm = DatabaseManager.getInstance();
		try {
			// A NameNotFoundException from opening the database is rethrown unchecked, which stops
			// application start-up.
			dbm.open(this, true, true);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		PackageManager packageManager = getPackageManager();
		try {
			// Flag 0 asks only for basic package info, which is enough for versionName.
			versionName = packageManager.getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "0.1";
		}

		try {
			// GET_META_DATA is needed, or metaData would be null and neither credential would be
			// read.
			ApplicationInfo e = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			if (e != null && e.metaData != null) {
				if (e.metaData.containsKey("consumer_secret")) {
					consumerSecret = e.metaData.getString("consumer_secret");
				}

				if (e.metaData.containsKey("consumer_key")) {
					consumerKey = e.metaData.getString("consumer_key");
				}
			}
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}
		// userAgent is inherited from RediffApplication and must be ready once super.onCreate
		// returns.
		plainHttpClient = new JournalistApi(userAgent, false,  null, null);
		authHttpClient = new JournalistApi(userAgent, true, consumerKey, consumerSecret);

		// Called only to create the singleton now, at start-up.
		IntervalTable.getInstance();

		// Image loader: 2 MB LRU memory cache, sized to 13% of the maximum heap
		Context applicationContext = getApplicationContext();
		// Images are cached in memory and on disk by default and scaled with EXACTLY_STRETCHED,
		// which can stretch an image to fill its target size.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();

		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(applicationContext);
		// 2097152 bytes is 2 × 1024 × 1024, which is 2 MB.
		MemoryCache memoryCache = new LruMemoryCache(2097152);
		builder.memoryCache(memoryCache);
		builder.memoryCacheSizePercentage(13);
		builder.defaultDisplayImageOptions(defaultOptions);

		ImageLoaderConfiguration config = builder.build();
		// ImageLoader is a process singleton, so this init must run before any image is displayed
		// anywhere in the app.
		ImageLoader.getInstance().init(config);
		// BIND_AUTO_CREATE starts the service if needed; the binder comes later through
		// onServiceConnected, which also releases serviceLatch.
		bindService(new Intent(this, RediffNewsCenterService.class), this,
				Context.BIND_AUTO_CREATE);
		// Each named typeface field is overridden with the given font file; only DEFAULT_BOLD gets
		// the bold font.
		JournalUtils.overrideTypefaceField(this, "DEFAULT", "robotolight.ttf");
		JournalUtils.overrideTypefaceField(this, "MONOSPACE", "robotolight.ttf");
		JournalUtils.overrideTypefaceField(this, "SERIF", "robotolight.ttf");
		JournalUtils.overrideTypefaceField(this, "SANS", "robotolight.ttf");
		JournalUtils.overrideTypefaceField(this, "DEFAULT_BOLD", "Roboto-Bold.ttf");
		JournalUtils.overrideTypefaceField(this, "SANS_SERIF", "robotolight.ttf");

		appComponent = new CertificateLoader(this);

		sipService = new SipAppInterface(getApplicationContext());

		EmojiManager.install(new GoogleEmojiProvider());
		// Reads the stored token, or an empty string when none has been saved through
		// setDeviceToken.
		deviceToken = appHelper.getString("device_token", "");

		Log.d("App_Sip", "startSipService from Journalism:OnCreate");
		Context appContext = getApplicationContext();
		// Chat removal, backup and contact fetch scheduling only run for a user already logged in;
		// the sync request below runs either way.
		if(RediffApplication.appHelper.getBoolean(
				"rediffmp_login_done", false)) {
			Log.d("RemoveChat", "Journalism StartRemove");
			BloggerActivity.startChatRemoval(appContext);
			BackupAlarmReceiver.scheduleBackup(appContext);
			ContactAlarmReceiver.scheduleContactFetch(appContext);
		}
		// The sync adapter's run checks the login itself.
		SyncService.requestSync(appContext);
		// A fresh empty map each time the process starts, so nothing cached here outlives the
		// process.
		contactCache = new HashMap<String, String>();

		registerReceivers();

		// A VM policy built with no detections replaces any earlier one, so no VM-level violations
		// are detected or penalized.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		Log.d(TAG, "onCreate - JournalismApplication end  "+System.currentTimeMillis());

		// The mail app's login is read only on devices that ChatUtils does not report as rooted.
		if(!ChatUtils.isRooted(getApplicationContext())){
			ensureMailSettings();
		}

		// ProcessLifecycleOwner sends ON_RESUME when the first activity resumes and ON_STOP
		// shortly after the last activity stops, so these callbacks follow the whole app, not one
		// screen.
		ProcessLifecycleOwner.get().getLifecycle().addObserver(new LifecycleObserver() {
			@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
			public void onAppResumed() {
				if(RediffApplication.appHelper.getBoolean(
						"rediffmp_login_done", false)) {
					manageWebSocketService(getApplicationContext(), true);
				}
				// A newer version announced by the server config (SettingsJsonParser) is offered.
				if(RediffApplication.appHelper.getBoolean("appVerChanged", false)) {
					// NEW_TASK is required because the activity is started from the application
					// context, not from an activity.
					startActivity(new Intent(getApplicationContext(), AppUpdateActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
			}

			@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
			public void onAppStopped() {
				if(RediffApplication.appHelper.getBoolean(
						"rediffmp_login_done", false)) {
					manageWebSocketService(getApplicationContext(), false);
				}

				// Runs on every stop; scheduleSyncJob checks the login and the last sync time
				// itself.
				scheduleSyncJob(getApplicationContext());
			}
		});

		if(RediffApplication.appHelper.getBoolean(
				"rediffmp_login_done", false)) {
			// Schedules at start-up for a logged-in user; scheduleSyncJob skips scheduling when
			// job 1010 is already pending.
			scheduleSyncJob(getApplicationContext());
		}

	}

	/**
	 * The binder is handed to ServiceHelper before the permit is released, so a thread woken from
	 * serviceLatch finds the service set.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		ServiceHelper.setService(binder);
		serviceLatch.release();
	}


	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Resets ServiceHelper; serviceLatch keeps any permits already released, so later acquires
		// do not wait for a reconnect.
		ServiceHelper.init();

	}

	/**
	 * Android calls onTerminate only in emulated processes, not on production devices, so these
	 * unregistrations do not run on real phones.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();

		if (alarmReceiver != null) {
			unregisterReceiver(alarmReceiver);
			alarmReceiver = null;
		}

		if (chatReceiver != null) {
			unregisterReceiver(chatReceiver);
			chatReceiver = null;
		}

		if (networkReceiver != null) {
			unregisterReceiver(networkReceiver);
			networkReceiver = null;
		}

		if (videoCallReceiver != null) {
			unregisterReceiver(videoCallReceiver);
			videoCallReceiver = null;
		}
	}

	/**
	 * Looks for an active notification with id 15. If there is none and the "jitsiNotification"
	 * flag is false, it clears the call state and returns. Otherwise it clears the flag and, if
	 * the notification was found, fires its content intent and cancels it. Any exception is logged
	 * and swallowed.
	 */
	@SuppressWarnings("deprecation")
	public static void resetCallNotification(Context context) {
		try {
			PrefsHelper prefsHelper = PrefsHelper.getInstance(context);

			boolean isJitsiNotificationEnabled = prefsHelper.context
					.getSharedPreferences("jitsiPref", Context.MODE_PRIVATE)
					.getBoolean("jitsiNotification", false);

			// Look for the call notification among the active notifications.
			NotificationManager mManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// getActiveNotifications returns only the notifications posted by this app.
			StatusBarNotification[] activeNotificationList = mManager
					.getActiveNotifications();
			StatusBarNotification statusBarNotification = null;
			int i = 0;
			// i is declared outside the loop so that after it ends, i equal to the array length
			// means no notification with id 15 was found.
			for (; i < activeNotificationList.length; ++i) {
				ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, TAG, "activeStatus - i : "+activeNotificationList[i].getId());
				if (activeNotificationList[i].getId() == 15) {
					statusBarNotification = activeNotificationList[i];
					break;
				}
			}
			// Example: with no matching notification and the flag false, only
			// CallUtils.clearCallState runs; with the flag true, the flag is reset even though
			// there is nothing to cancel.
			if(i == activeNotificationList.length && !isJitsiNotificationEnabled){
				CallUtils.clearCallState(context);
				return;
			}

			// Reset the flag.
			prefsHelper.putBoolean("jitsiPref", "jitsiNotification", false);
			// The content intent is sent before the cancel so its action runs while the
			// notification still exists.
			if (statusBarNotification != null) {
				// Perform the pending action to stop the call.
				statusBarNotification.getNotification().contentIntent
						.send();
				// Remove the notification.
				mManager.cancel(statusBarNotification.getId());
			}

		} catch (Exception e) {
			ChatUtils.LogLevel logLevel=ChatUtils.LogLevel.ERROR;
			AppUtils.logErrorToSinkVoid(e,new StringBuilder().append("checkAndResetCallParameters error "),logLevel,TAG);
		}
	}

	/**
	 * Writes the token to the string cache, the stored preference and the static field, so later
	 * reads from any of them agree.
	 */
	public static void setDeviceToken(String token){
		final String DEVICE_TOKEN = "device_token";
		RediffApplication.appHelper.stringCache.put(DEVICE_TOKEN, token);
		RediffApplication.appHelper.saveValue(DEVICE_TOKEN, token);
		deviceToken=token;
	}

	/**
	 * Wipes chat, conversation and address-book rows, the last sync time, the sync flags and the
	 * stored email, then cancels the sync job and alarm, stops the socket and resets the session.
	 * Unlike resetOnLogout, it leaves menus, cookies and the login flag alone.
	 */
	public static void clearUserData(Context context) {
		RediffApplication.appHelper.remove("LAST_SYNC_TIME");
		//Clears the Chat, Contact Data.
		ContentResolver r = context.getContentResolver();
		r.delete(ConversationListProvider.contentUri, null, null);
		r.delete(ConversationUserListProvider.contentUri, null, null);
		r.delete(ChatMessageProvider.contentUri, null, null);
		r.delete(GroupChatMessageStatusProvider.contentUri,null,null);
		r.delete(ChatInviteProvider.contentUri, null, null);
		r.delete(AddressBookProvider.contentUri, null, null);

		// Call history and the conversation counter are cleared only when AppConstants.testFlag is
		// set.
		if (AppConstants.testFlag){
			r.delete(JitsiCallProvider.CONTENT_URI,null,null);
			SharedPreferences sharedPref = context.getSharedPreferences(AppConstants.settingsName,Context.MODE_PRIVATE);
			final SharedPreferences.Editor edit = sharedPref.edit();
			// Reset the number of conversations
			edit.putInt("number_conv_count",0);
			edit.commit();
			CallUtils.clearCallState(context.getApplicationContext());
		}

		// Both flags live in the default shared preferences, the same file resetOnLogout uses.
		final String CHAT_SYNC = "chat_sync";
		final String CONTACT_SYNC = "contact_sync";
		final android.content.SharedPreferences.Editor edits = PreferenceManager
				.getDefaultSharedPreferences(context).edit();

		edits.putBoolean(CHAT_SYNC, false);
		edits.putBoolean(CONTACT_SYNC, false);
		edits.commit();
		final String EMAIL = "email";
		RediffApplication.appHelper.stringCache.put(EMAIL, "");
		RediffApplication.appHelper.saveValue(EMAIL, "");
		// Cancelling both the job and the alarm undoes what scheduleSyncJob set up.
		JournalUtils.cancelSyncJob(context.getApplicationContext());
		JournalUtils.cancelSyncAlarm(context.getApplicationContext());
		stopWebSocketService(context.getApplicationContext());

		SessionManager.reset();
	}

	/**
	 * The SIP service restarts only for a logged-in user; sipService must already exist, which
	 * onCreate makes sure of.
	 */
	public static void restartSipService(Context context) {
		Log.d("App_Sip", "JournalismApp restartSipService");
		if(RediffApplication.appHelper.getBoolean(
		"rediffmp_login_done", false)){
			Log.d("App_Sip", "JournalismApp restartSipService restartSipService");
			sipService.restartSipService(context);
		}
	}

	/**
	 * Schedules only when there is a login, either through the flag or a non-empty loginResponse,
	 * and LAST_SYNC_TIME is not -1. It then schedules periodic job 1010 if it is not already
	 * pending, and schedules the sync alarm each time the login check passes.
	 */
	public static void scheduleSyncJob(final Context context) {
        		long lastSyncTime = RediffApplication.appHelper.getLong(
        				"LAST_SYNC_TIME", -1);
			boolean REDIFFMP_LOGIN_DONE =RediffApplication.appHelper.getBoolean(
					"rediffmp_login_done", false);
        		ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, TAG, "scheduling from on create after app start lastSyncTime - " + lastSyncTime);
        		// Example: a logged-in user who has never synced has lastSyncTime -1, so neither
        		// the job nor the alarm is scheduled.
        		if((REDIFFMP_LOGIN_DONE||!"".equalsIgnoreCase(loginResponse.trim())) && lastSyncTime != -1) {
        	        boolean isJobPresent = false;
        	        try {

        	            JobScheduler scheduler = (JobScheduler) context.getApplicationContext().getSystemService(JOB_SCHEDULER_SERVICE );
        	            // Checking the pending jobs first keeps an existing job 1010 and its
        	            // period timing from being replaced; if the lookup throws, isJobPresent
        	            // stays false and a new schedule is attempted.
        	            for (JobInfo jobInfo : scheduler.getAllPendingJobs()) {
            	            int jobId = jobInfo.getId();
            	            if(jobId == 1010) {
            	            	isJobPresent =true;
            	            	break;
            	            }
        	            }

        	        } catch (Exception e) {
					ChatUtils.LogLevel logLevel=ChatUtils.LogLevel.ERROR;
					String tag="SchedulerUtil";
					String msg="is sync job schedule: ";
					AppUtils.logErrorToSinkVoid(e,new StringBuilder().append(msg),logLevel,tag);
        	        }
        	        if (!isJobPresent) {

        	        	try {

        	        		JobScheduler scheduler = (JobScheduler) context.getApplicationContext().getSystemService(JOB_SCHEDULER_SERVICE );
        	        		ComponentName name = new ComponentName(context, SyncJobService.class);
        	        		PersistableBundle persistableBundle = new PersistableBundle();
        	        		// The extras hold the last sync time as it was when the job was
        	        		// scheduled; they are not updated later.
        	        		persistableBundle.putLong("LAST_SYNC_TIME",(long) lastSyncTime);
        	        		// 900000 ms is 15 minutes, the platform minimum period; a persisted
        	        		// job survives reboot only if the app holds the RECEIVE_BOOT_COMPLETED
        	        		// permission.
        	        		scheduler.schedule(new JobInfo.Builder(1010, name)
                    			.setPeriodic(900000L)
                			.setPersisted(true)
                			.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                			.setExtras(persistableBundle)
                			.build()
                			);

        	        	 } catch (Exception e){
							 ChatUtils.LogLevel logLevel=ChatUtils.LogLevel.ERROR;
							 String tag="SchedulerUtil";
							 String msg="start sync job: ";
							 AppUtils.logErrorToSinkVoid(e,new StringBuilder().append(msg),logLevel,tag);
                 	        }
        	        }

					// Runs whenever the login check passes, even when job 1010 was already
					// pending.
					JournalUtils.scheduleSyncAlarm(context);
    	     }
    	}

    // Stops the WebSocket service.
    public static void stopWebSocketService(Context context){
    	Log.d(TAG, "stopping WebSocketService");
        // stopService has no effect if the service is not running, so calling it twice is
        // harmless.
        context.stopService(new Intent(context,WebSocketService.class));
    }

	/**
	 * Clears the following 1) Shared preferences 2) Menus table 3) Blogger
	 * Monitor providers
	 *
	 * @param context
	 */
	public static void resetOnLogout(Context context) {
		// Clear the shared preference
		RediffApplication.appHelper.remove("vendor_id");
		RediffApplication.appHelper.remove("vendor_name");
		RediffApplication.appHelper.remove("vendor_pub");
		RediffApplication.appHelper.remove("vendor_login");
		RediffApplication.appHelper.remove("vendor_email");
		// The login flag is removed here and then set back to false explicitly further down, so
		// later reads find false rather than a missing key.
		RediffApplication.appHelper.remove("rediffmp_login_done");
		RediffApplication.appHelper.remove("vendor_phone");
		RediffApplication.appHelper.remove("book_vendor");
		RediffApplication.appHelper.remove("SearchSNS");
		RediffApplication.appHelper.remove("SearchSNSUrl");
		RediffApplication.appHelper.remove("SearchFilterCount");
		RediffApplication.appHelper.remove("SearchCount");
		RediffApplication.appHelper.remove("SearchUrl");
		RediffApplication.appHelper.remove("splash_image");
		RediffApplication.appHelper.remove("splash_timeout");

		RediffApplication.appHelper.remove("followed_topics_total_count");
		RediffApplication.appHelper.remove("nearby_me_total_count");
		RediffApplication.appHelper.remove("trending_total");
		RediffApplication.appHelper.remove("blogger_utime");
		RediffApplication.appHelper.remove("lst_conversations");
		RediffApplication.appHelper.remove("lst_daily_digest");
		RediffApplication.appHelper.remove("lst_author_filter");
		RediffApplication.appHelper.remove("lst_section_filter");
		RediffApplication.appHelper.remove("lst_title_filter");
		RediffApplication.appHelper.remove("lst_followed_topics");
		RediffApplication.appHelper.remove("lst_happening");
		RediffApplication.appHelper.remove("lst_nearbyme");
		RediffApplication.appHelper.remove("lst_saved_stories");
		RediffApplication.appHelper.remove("lst_story_submitted");
		RediffApplication.appHelper.remove("lst_story_all");
		RediffApplication.appHelper.remove("lst_story_published");
		RediffApplication.appHelper.remove("blogger_now_utime");
		RediffApplication.appHelper.remove("now_total");
		RediffApplication.appHelper.remove("blogger_search_by_author_utime");
		RediffApplication.appHelper.remove("search_by_author_total");
		RediffApplication.appHelper.remove("blogger_search_by_title_utime");
		RediffApplication.appHelper.remove("search_by_title_total");
		RediffApplication.appHelper.remove("blogger_search_by_section_utime");
		RediffApplication.appHelper.remove("search_by_section_total");
		RediffApplication.appHelper.remove("read_it_later_utime");
		RediffApplication.appHelper.remove("read_it_later_total");
		RediffApplication.appHelper.setBoolean("rediffmp_login_done", false);

		// 1000 matches the "Happening Now" MenuId inserted below, so the app opens on that menu
		// after logout.
		RediffApplication.appHelper.setInt("launchmenuid", 1000);
		// The email is read before it is blanked further down so it can still be written to
		// "acra.user.email".
		String email = RediffApplication.appHelper.getString("email",null);

		RediffApplication.appHelper.getString("profileId", RediffApplication.deviceId);
		RediffApplication.appHelper.getString("user_verify_number", "");
		RediffApplication.appHelper.remove("profileId");
		RediffApplication.appHelper.remove("follower_count_total");
		RediffApplication.appHelper.remove("LAST_SYNC_TIME");

		// reset push notifications
		final String DEVICE_ID = "rediff.push.uuid";
		final String ACRA_EMAIL = "acra.user.email";
		final String IS_NOTIF_REGISTERED = "rediff.push.notifregistered";
		final String CHAT_SYNC = "chat_sync";
		final String CONTACT_SYNC = "contact_sync";
		final android.content.SharedPreferences.Editor edit1 = PreferenceManager
				.getDefaultSharedPreferences(context).edit();

		// The push uuid is reset to the device id and the push registration flag is set to false,
		// so push registration runs again after the next login.
		edit1.putString(DEVICE_ID, RediffApplication.deviceId);
		edit1.putString(ACRA_EMAIL,email);
		edit1.putBoolean(IS_NOTIF_REGISTERED, false);
		edit1.putBoolean(CHAT_SYNC, false);
		edit1.putBoolean(CONTACT_SYNC, false);
		edit1.commit();
		// The cache and the stored preference are both updated, so later reads of "deviceID"
		// agree.
		RediffApplication.appHelper.stringCache.put("deviceID", RediffApplication.deviceId);
		RediffApplication.appHelper.saveValue("deviceID", RediffApplication.deviceId);

		SharedPreferences sharedPref = context.getSharedPreferences(AppConstants.settingsName,Context.MODE_PRIVATE);

		final SharedPreferences.Editor edit = sharedPref.edit();

		// Resets the conversation count kept in the chat settings file.
		edit.putInt("number_conv_count",0);

		edit.commit();
		// remove all cookies on migrating the user
		// Set cookie sync manager (as this is what we use)
		CookieSyncManager.createInstance(context);
		// Get cookie manager
		CookieManager.getInstance();
		// Now remove cookies (from cookie manager)
		CookieManager.getInstance().removeAllCookie();
		// CookieSyncManager.createInstance must run before getInstance, which throws otherwise;
		// sync pushes the removal to storage.
		CookieSyncManager.getInstance().sync();

		// reset Menus
		ContentResolver resolver1 = context.getContentResolver();
		// All menu rows are deleted and then the logged-out menu set is inserted again; each Rank
		// value sets its position, for example 100 for "Happening Now" and 200 for "Daily Digest".
		resolver1.delete(MenuProvider.contentUri, null, null);
		// One ContentValues is reused and cleared after each insert, so no column carries over to
		// the next row.
		ContentValues values = new ContentValues();
		values.put("MenuId", 1000);
		values.put("Name", "Happening Now");
		values.put("Level", 0);
		values.put("Parent", -1);
		values.put("NotifCount", -1);
		values.put("Rank", 100);
		values.put("ActionType", "Activity");
		values.put("Action", "Home");

		resolver1.insert(MenuProvider.contentUri, values);

		values.clear();

		values.put("MenuId", 123);
		values.put("Name", "Login");
		values.put("Level", 0);
		values.put("Parent", -1);
		values.put("NotifCount", -1);
		values.put("Rank", 1100);
		values.put("ActionType", "Activity");
		values.put("Action", "Login");
		resolver1.insert(MenuProvider.contentUri, values);
		values.clear();

		values.put("MenuId", 2100);
		values.put("Name", "Daily Digest");
		values.put("Level", 0);
		values.put("Parent", -1);
		values.put("NotifCount", -1);
		values.put("Rank", 200);
		values.put("ActionType", "Activity");
		values.put("Action", "Daily Digest");
		resolver1.insert(MenuProvider.contentUri, values);
		values.clear();

		values.put("MenuId", 1400);
		values.put("Name", "News Guru");
		values.put("Level", 0);
		values.put("Parent", -1);
		values.put("NotifCount", -1);
		values.put("Rank", 300);
		values.put("ActionType", "Activity");
		values.put("Action", "GuruFragment");
		resolver1.insert(MenuProvider.contentUri, values);
		values.clear();

		values.put("MenuId", 2200);
		values.put("Name", "Money Wiz");
		values.put("Level", 0);
		values.put("Parent", -1);
		values.put("NotifCount", -1);
		values.put("Rank", 400);
		values.put("ActionType", "Activity");
		values.put("Action", "Money");
		resolver1.insert(MenuProvider.contentUri, values);
		values.clear();

		values.put("MenuId", 1700);
		values.put("Name", "Conversations");
		values.put("Level", 0);
		values.put("Parent", -1);
		values.put("NotifCount", -1);
		values.put("Rank", 500);
		values.put("ActionType", "Activity");
		values.put("Action", "Conversation");
		resolver1.insert(MenuProvider.contentUri, values);
		values.clear();

		values.put("MenuId", 2500);
		values.put("Name", "Shopping");
		values.put("Level", 0);
		values.put("Parent", -1);
		values.put("NotifCount", -1);
		values.put("Rank", 650);
		values.put("ActionType", "Activity");
		values.put("Action", "Shopping");
		resolver1.insert(MenuProvider.contentUri, values);
		values.clear();

		values.put("MenuId", 1600);
		values.put("Name", "Settings");
		values.put("Level", 0);
		values.put("Parent", -1);
		values.put("NotifCount", -1);
		values.put("Rank", 600);
		values.put("ActionType", "Activity");
		values.put("Action", "Settings");
		resolver1.insert(MenuProvider.contentUri, values);
		values.clear();

		values.put("MenuId", 123);
		values.put("Name", "Login");
		values.put("Level", 0);
		values.put("Parent", -1);
		values.put("NotifCount", -1);
		values.put("Rank", 700);
		values.put("ActionType", "Activity");
		values.put("Action", "Login");
		resolver1.insert(MenuProvider.contentUri, values);
		values.clear();
		Log.d(TAG, "Login Inserted");
		// Notifying the menu URI lets cursors that observe it reload the rebuilt menu.
		resolver1.notifyChange(MenuProvider.contentUri, null);

		// clear cookies from prefs cookie store
		PrefsCookieStore.getInstance().clear();
		// Clear blogger monitor providers
		ContentResolver contentResolver = context.getContentResolver();
		// The blogger and story tables are cleared after the cookies, while the ContentResolver
		// stays the same.
		contentResolver.delete(AttachmentDB.contentUri, null, null);
		contentResolver.delete(AuthorsProvider.contentUri, null, null);
		contentResolver.delete(BloggerHomeProvider.CONTENT_URI, null, null);
		contentResolver.delete(BlogProvider.contentUri, null, null);
		contentResolver.delete(SavedStoriesProvider.CONTENT_URI, null, null);
		contentResolver.delete(Sections.CONTENT_URI, null, null);
		contentResolver.delete(ShortURL.CONTENT_URI, null, null);
		contentResolver.delete(StoryProvider.CONTENT_URI, null, null);
		contentResolver.delete(TopicProvider.CONTENT_URI, null, null);
		contentResolver.delete(FollowerListProvider.contentUri, null, null);

		//Clears the Chat, Contact Data.
		contentResolver.delete(ConversationListProvider.contentUri, null, null);
		contentResolver.delete(ConversationUserListProvider.contentUri, null, null);
		contentResolver.delete(ChatMessageProvider.contentUri, null, null);
		contentResolver.delete(GroupChatMessageStatusProvider.contentUri,null,null);
		contentResolver.delete(ReadStoriesProvider.CONTENT_URI,null,null);
		contentResolver.delete(ChatInviteProvider.contentUri, null, null);
		contentResolver.delete(MuteProvider.CONTENT_URI, null, null);
		contentResolver.delete(AddressBookProvider.contentUri, null, null);
		// Setting both sync times to 0 makes the next contact and backup sync start from scratch.
		RediffApplication.appHelper.setLong("rediff_contact_sync_time", (long)0);
		RediffApplication.appHelper.setLong("rediff_backup_sync_time", (long)0);

		if (AppConstants.testFlag){
			contentResolver.delete(JitsiCallProvider.CONTENT_URI,null,null);
		}

		// Runs on every logout; the call table itself is cleared only when testFlag is set.
		CallUtils.clearCallState(context.getApplicationContext());

		// Clearing loginResponse means scheduleSyncJob no longer counts the user as logged in.
		loginResponse="";
		final String EMAIL_ID = "email";
		RediffApplication.appHelper.stringCache.put(EMAIL_ID, "");
		RediffApplication.appHelper.saveValue(EMAIL_ID, "");
		// readMailLoginSettings sets this back to false when a new mail login arrives.
		RediffApplication.appHelper.setBoolean("rediffmp_logout_done",true);
		stopWebSocketService(context.getApplicationContext());
		SessionManager.reset();
		JournalUtils.cancelSyncJob(context.getApplicationContext());
		JournalUtils.cancelSyncAlarm(context.getApplicationContext());

	}


	/**
	 * Builds a header-style string of "name=value;" pairs in store order. For example, cookies
	 * RuW=A_x and Rl=y give "RuW=A_x;Rl=y;", with a trailing semicolon; an empty store gives "".
	 */
	public static String getCookieString() {
		List<Cookie> cookies = PrefsCookieStore.getInstance().getCookies();
		StringBuilder sb = new StringBuilder();
		String result = "";
		for (Cookie cookie : cookies) {
			result =
					"getJCookieString: " + cookie.getName();
			ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, TAG, result);
			sb.append(cookie.getName()).append("=").append(cookie.getValue())
					.append(";");
		}
		return sb.toString();
	}

	/**
	 * Queries the mail app's "user_settings" provider, collects its key/value rows, and, if a
	 * "loginresponse" row exists, stores it in loginResponse. If the answer allows chat, it builds
	 * cookies from it; if not, it wipes user data and clears the response. Every failure is logged
	 * and ends the read without throwing.
	 */
	public void readMailLoginSettings() {
		if(mailSettingsEnabled) {
			try {
				String mailPackage = getMailPackageName(this);
				String contentUrlBuilder =
						"content://" + mailPackage + ".user_settings/" + "user_settings";

				Uri add = Uri.parse(contentUrlBuilder);
				ProviderInfo providerInfo =
						getPackageManager().resolveContentProvider(add.getAuthority(), 0);
				// The provider authority must resolve to the mail package itself; otherwise the
				// read stops before any query.
				if (providerInfo == null || !mailPackage.equals(providerInfo.packageName)) {
					return;
				}
				ContentResolver resolver = getContentResolver();
				// acquireContentProviderClient returns null when the provider cannot be reached,
				// and then nothing is read.
				ContentProviderClient providerClient =
						resolver.acquireContentProviderClient(add);
				if (providerClient != null) {
					try {
						Cursor cursor = providerClient.query(add, null, null, null, null);
						Map<String, String> mailLogin = new HashMap<String, String>();
						// Column 0 is the key and column 1 the value; if a key appears twice, the
						// later row wins.
						while (cursor != null && cursor.moveToNext()) {
							String key = cursor.getString(0);
							String val = cursor.getString(1);
							Log.d("key = ", key);

							mailLogin.put(key, val);
						}

						if (cursor != null && !cursor.isClosed()) {
							cursor.close();
						}
						ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, TAG, "login sso settings of other app check - " + mailLogin.size());
						if (mailLogin.containsKey("loginresponse")) {
							// The session is reset before the new response replaces the old one.
							SessionManager.reset();
							loginResponse = mailLogin.get("loginresponse");

							ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, TAG,
									"getJCookieStringLoginResponse: received");

							RediffApplication.appHelper.setBoolean("rediffmp_logout_done", false);
							boolean canShowChatFeature =false;
							// Example: {"rmail":{"show_button":{"rbolchat":1}}} allows chat;
							// rbolchat 0, a missing "show_button" or a missing "rmail" leaves
							// canShowChatFeature false.
							JsonObject mMainObj=new JsonObject((loginResponse));
							if(mMainObj.map.containsKey("rmail")){
								JsonObject mRmailObj=mMainObj.getObject("rmail");
								int rBoolChat;

								if (mRmailObj!=null&&mRmailObj.map.containsKey("show_button")){
									JsonObject show_button= mRmailObj.getObject("show_button");
									if (show_button!=null&&show_button.map.containsKey("rbolchat")){
										rBoolChat = show_button.getInt("rbolchat");
										canShowChatFeature = rBoolChat != 0;

									}
								}

								// "Rl" is read as text with toString, and becomes "" when absent.
								if (mRmailObj != null && mRmailObj.map.containsKey("Rl")) {
									mailRlValue = mRmailObj.get("Rl").toString();
								} else {
									mailRlValue = "";
								}
							}

							// When chat is not allowed, the response is blanked and clearUserData
							// runs before returning, so no cookies are built and mailRlValue keeps
							// the "Rl" value read above.
							if(!canShowChatFeature){
								loginResponse="";
								clearUserData(getApplicationContext());
								return;
							}else{
								mailRlValue = null;
							}

							ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "mailLoRes-", "received");

							// Only runs once loginResponse holds an answer that allows chat.
							syncCookiesFromLogin();
						} else{
							ChatUtils.writeLog(getApplicationContext(), "RediffApplication", "mailLoginRes- is Empty");
							ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "RediffApplication", "mailLoRes- Empty");

						}
					} catch (Exception e) {
						ChatUtils.writeLog(getApplicationContext(), "RediffApplication", "mailLoginRes- is Empty");
						ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "RediffApplication", "mailLoRes- error " + e.getLocalizedMessage());
					}
				}
			} catch (Exception e) {
				String tag=TAG;
				String msg="readParams - ";
				AppUtils.logErrorTag(e,new StringBuilder().append(msg),tag);


			}
		}
	}

	/**
	 * Checks whether this app's process has foreground importance. The service is stopped only
	 * when the process is not in the foreground, the service is running and foreground is false.
	 * It is started only when it is not running and foreground is true. Example: foreground false
	 * while the process is still in the foreground changes nothing.
	 */
	public static void manageWebSocketService(Context context, boolean foreground){
		ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG,"JournaliApp","AlarmReceiver - manageWebSocketService");


		ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> mProcesses = mActivityManager.getRunningAppProcesses();
		//check if app is in foreground
		boolean isForeground = false;
		if(mProcesses!=null){
			String packageName = context.getPackageName();
			for (ActivityManager.RunningAppProcessInfo process : mProcesses)
				if (process.processName.equals(packageName)
						&& process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
				{
					isForeground = true;
					break;
				}

		}

		//start/stop service based on state of app
		if (!isForeground && ChatUtils.isServiceRunning(context,WebSocketService.class.getName()) && !foreground) {
				ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG,"JournaliApp","AlarmReceiver - manageWebSocketService - stop");
				stopWebSocketService(context);
		}else {
			if (!ChatUtils.isServiceRunning(context,WebSocketService.class.getName()) && foreground) {

					ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG,"JournaliApp","AlarmReceiver - manageWebSocketService - start");

					// Without a device token, a session is started instead of the socket, and the
					// method returns.
					if (deviceToken == null || "".equalsIgnoreCase(deviceToken)) {
						SessionManager.start(context);
						return;
					}
				Log.d("App_Sip", "JournalismApp startWebSocketService");
				// The socket starts only for a logged-in user; otherwise nothing happens after the
				// token check.
				if(RediffApplication.appHelper.getBoolean("rediffmp_login_done", false)) {
					if (deviceToken == null || "".equalsIgnoreCase(deviceToken)) {
						SessionManager.start(context);
					} else {
						Log.d("App_Sip", "Start Websocket service");
						context.startService(new Intent(context, WebSocketService.class));
					}
				}

			}
		}

	}

	/**
	 * getPackageGids throws NameNotFoundException for a package that is not installed. The
	 * enterprise mail package is preferred, then the other mail package is tried, and if neither
	 * is installed the enterprise name is still returned.
	 */
	public static String getMailPackageName(Context context) {
		String packageName = "com.jallenor.entmail.and";
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageGids("com.jallenor.entmail.and");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			try {
				pm.getPackageGids("com.jallenor.mail.and");
				packageName = "com.jallenor.mail.and";
			}
			catch (PackageManager.NameNotFoundException ex)
			{
				ex.printStackTrace();
			}
		}
		ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "MailPkg","Mail PkgName - "+packageName);
		return packageName;
	}

	/**
	 * The chat, network and video call receivers are checked against their static fields before
	 * registering. The device status receiver listens for idle mode changes and screen on and off.
	 */
	public void registerReceivers(){
		if (chatReceiver == null) {
			IntentFilter filterERROR = new IntentFilter();
			filterERROR.addAction("chatBroadcastShowNotification");
			filterERROR.addAction("chatBroadcast");
			registerReceiver(new ChatBroadcastReceiver(), filterERROR);
		}

		if (networkReceiver == null) {
			IntentFilter filterERROR = new IntentFilter();
			// On API 24 and later, CONNECTIVITY_ACTION reaches only receivers registered at
			// runtime like this one, not manifest receivers.
			filterERROR.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(new NetworkStateCheckReceiver(), filterERROR);
		}

		if (videoCallReceiver == null) {
			IntentFilter videoCallFilter = new IntentFilter();
			videoCallFilter.addAction("CHAT_VIDEO_CALL");
			registerReceiver(new ChatVideoCallReceiver(), videoCallFilter);

		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);

		DeviceStatusCheckReceiver receiver = new DeviceStatusCheckReceiver();
		registerReceiver(receiver, filter);

	}

	/**
	 * Scales the bitmap to 120x120, crops it to a circle and requests a pinned shortcut on API 26
	 * and later, or sends the legacy install broadcast below that. Example: a 240x180 bitmap gets
	 * scale factors 0.5 and about 0.667, giving a 120x120 result.
	 */
	public static void createShortcut(Context context, String name, Bitmap bitmap, Intent shortcutIntent){
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int newWidth = 120;
		int newHeight = 120;
		// scale the icon to 120x120
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// The last argument turns on bilinear filtering for smoother scaling.
		Bitmap s=Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

		// ARGB_8888 keeps an alpha channel so the corners outside the circle can stay transparent.
		final Bitmap output = Bitmap.createBitmap(s.getWidth(),
				s.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(output);
		final int color = -12434878;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, s.getWidth(),s.getHeight());

		paint.setAntiAlias(true);
		// The canvas starts fully transparent before the circle is drawn.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// crop the scaled icon to a circle
		canvas.drawCircle(s.getWidth() / 2, s.getHeight() / 2,
				s.getWidth() / 2, paint);
		// With SRC_IN, the icon's pixels are kept only where the circle was drawn, so everything
		// outside the circle stays transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(s, rect, rect, paint);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
				// The shortcut id is the name plus "_ID", and the label is the name itself.
				ShortcutInfoCompat pinShortcutInfo =
						new ShortcutInfoCompat.Builder(context, name+"_ID").setIntent(shortcutIntent)
								.setShortLabel(name)
								.setIcon(IconCompat.createWithAdaptiveBitmap(output))
								.build();

				// The null callback means the app gets no notice whether the user accepted the
				// pin.
				ShortcutManagerCompat.requestPinShortcut(context, pinShortcutInfo,
						null);
			}
			else {
				// A toast is shown only on API 26 and later when the launcher does not support
				// pinned shortcuts.
				Toast.makeText(context,
						"Device does not support shortcut creation.",
						Toast.LENGTH_LONG).show();
			}
		}
		else{
			// Below API 26 the legacy launcher broadcast carries the intent, name and circular
			// icon, with "duplicate" false.
			Intent addIntent = new Intent();
			addIntent
					.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

			addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,shortcutIntent);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON,output);
			addIntent.putExtra("duplicate", false);
			context
					.sendBroadcast(addIntent);

		}


	}

	/**
	 * Reads every attribute row of the mail app's settings provider and keeps the "loginresponse"
	 * value, taken from column 1. If that response contains the stored email, it deletes every
	 * attribute row one by one. It then disables later mail reads.
	 */
	public static void clearMailLoginResponse(Context context) {
		try {
			String email = RediffApplication.appHelper.getString("email",null);

			String mailLoginRespone = "";
			String contentUrlBuilder =
					"content://" + getMailPackageName(context) + ".user_settings/" + "user_settings";
			ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, TAG, "Logging out from mail");
			Uri add = Uri.parse(contentUrlBuilder);
			ContentResolver resolver = context.getContentResolver();
			ContentProviderClient providerClient =
					resolver.acquireContentProviderClient(add);
			if (providerClient != null) {
				try {
					Cursor cursor = providerClient.query(add, null, null, null, null);
					List<String> attributeList = new ArrayList<>();
					while (cursor != null && cursor.moveToNext()) {
						// Rows are matched by the "attribute" column name; the trimmed,
						// case-insensitive name "loginresponse" selects the login row.
						String attributeName = cursor.getString(cursor.getColumnIndex("attribute"));
						if ("loginresponse".equalsIgnoreCase(attributeName.trim())) {
							mailLoginRespone = cursor.getString(1);
						}
						attributeList.add(attributeName);
					}
					cursor.close();
					// delete settings
					if (mailLoginRespone.contains(email)) {
						// Each delete uses "attribute=?", so one call removes every row with that
						// attribute name; the result count is only logged.
						if (!attributeList.isEmpty() && attributeList.size() > 0) {
							for (int i = 0; i < attributeList.size(); i++) {
								int delResult = providerClient.delete(add,
										"attribute=?", new String[] { attributeList.get(i) });

								Log.i(TAG, "mail setting for " + attributeList.get(i) + " delResult: "
										+ delResult);
							}
						}

					}
					// Runs once the query succeeds, whether or not any rows were deleted, so
					// readMailLoginSettings stops reading for the rest of the process.
					mailSettingsEnabled = false;
				}catch (Exception e) {
					ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, TAG,"clearMailLoginResponse "+e.getLocalizedMessage());
				}
			}

		}catch (Exception e){
			String tag=TAG;
			String msg="clearMail - ";
			AppUtils.logErrorTag(e,new StringBuilder().append(msg),tag);


		}
	}

	/**
	 * Scans the whole store and returns the value of the last cookie with that exact name, or ""
	 * when there is none.
	 */
	public static String getCookieValue(String name){
		List<Cookie> cookies = PrefsCookieStore.getInstance().getCookies();
		String value ="";
		for (Cookie cookie : cookies) {
			if(cookie.getName().equals(name)){
				value = cookie.getValue();
			}
		}

		return value;
	}


	/**
	 * Example: accountId "a1", messageId "m2" and key "f.pdf" give the host_attachments string
	 * plus "?cid=a1&msgid=m2&download=1&path=1&file_name=f.pdf"; the values are appended as given,
	 * with no URL encoding.
	 */
	public static String buildAttachmentUrl(String accountId, String messageId, String key){
		StringBuilder builder = new StringBuilder();
		builder.append(RediffApplication.appHelper.context.getString(R.string.host_attachments)).append("?cid=").append(accountId).append("&msgid=").append(messageId).append("&download=1&path=1&file_name=").append(key);
		return builder.toString();
	}

	/**
	 * Returns the first "nickname" found for the email in the address book. Otherwise it returns
	 * the email itself, or "" when the email is null. A failed query is logged to both sinks and
	 * the fallback is returned.
	 */
	public static String getContactName(Context context, String email){
		String nickName="";
		if(email!=null){
			nickName = email;
		}
		Cursor c = null;
		try {
			String query = "email= ?";
			String[] cols = new String[] { "nickname" };
			c = context.getContentResolver().query(AddressBookProvider.contentUri, cols, query, new String[] { email }, null);
			if (c != null) {
				while (c.moveToNext()) {
					nickName = c.getString(0);
					break;
				}
				c.close();
			}
		} catch (Exception e) {
			ChatUtils.LogLevel logLevel=ChatUtils.LogLevel.ERROR;
			String tag=TAG;
			String msg="getContactName: ";
			AppUtils.logErrorToSinkVoid(e,new StringBuilder().append(msg),logLevel,tag);
			AppUtils.logErrorToContext(e,new StringBuilder().append(msg),context,tag);
			if(c!=null) {
				c.close();
			}
		}
		return nickName;
	}
	/**
	 * Skips the request when its message id is already in the pending delivery list. Otherwise it
	 * saves a delivery request with retryCount 0 and then runs the delivery task on the thread
	 * pool, so the request is recorded before the send starts.
	 */
	public static void sendDeliveryReceipt(Context context, String conversationId,
										   String messageId){
		MessageStatusHelper helper = new MessageStatusHelper(context);
		PendingRequest request = new PendingRequest();
		if (!request.getDeliveryMessageIds(helper.context).contains(messageId)) {
			request.conversationId = conversationId;
			request.messageId = messageId;
			request.retryCount = 0;
			request.requestType = SyncAdapter.SyncType.CONV_POST_MESSAGE_DELIVERY
					.ordinal();
			request.save(helper.context);
			// THREAD_POOL_EXECUTOR lets delivery tasks run in parallel rather than queueing behind
			// other AsyncTasks.
			helper.new DeliveryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, conversationId, messageId);
		} else {
			ChatUtils.writeLog(helper.context, helper.tag, "This delivery receipt request is present in pending db - " +messageId + " for conv - "+conversationId);
		}
	}

	/**
	 * Does the same work as syncCookiesFromLogin, but for JSON passed in. The RuW cookie is added
	 * before parsing, so it is stored even when the JSON is invalid, and parse errors are logged,
	 * not thrown.
	 */
	public static void updateCookiesFromLogin(String loginJson){
		PrefsCookieStore store = PrefsCookieStore.getInstance();

		BasicClientCookie rmailCookie = new BasicClientCookie("RuW",
				"A_" + RediffApplication.deviceId);
		rmailCookie.setDomain(AppConstants.cookieDomain);
		rmailCookie.setPath("/");
		store.addCookie(rmailCookie);

		JsonObject mJCookieSettings=null;
		try {
			mJCookieSettings = new JsonObject(loginJson);
			JsonObject mRmailLogin = mJCookieSettings.getObject("rmail");
			if (mRmailLogin != null) {
				Iterator<String> mRmailLoginIterator = mRmailLogin.keys();
				while (mRmailLoginIterator.hasNext()) {
					String key = mRmailLoginIterator.next();
					String newval="";

					try {
						// A value that cannot be read leaves newval empty, and the cookie is still
						// added under its key.
						newval = String.valueOf(mRmailLogin.get(key));
					} catch (Exception e) {
						e.printStackTrace();

					}
					BasicClientCookie cookie = new BasicClientCookie(key, newval);
					cookie.setDomain(AppConstants.cookieDomain);
					cookie.setPath("/");
					store.addCookie(cookie);
				}
			}
		}catch (Exception e){
			ChatUtils.LogLevel logLevel=ChatUtils.LogLevel.ERROR;
			String tag=TAG;
			String msg="update cookie error - ";
			AppUtils.logErrorToSinkVoid(e,new StringBuilder().append(msg),logLevel,tag);

		}

	}
}
