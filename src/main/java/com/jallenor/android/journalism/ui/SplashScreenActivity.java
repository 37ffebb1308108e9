/*
 * Serves as the launch splash screen. It gives the splash base class a config naming the layout,
 * image, preload file and next activity. In onCreate it then overrides typeface fields, starts
 * login-dependent background work and asks for the three permissions one at a time. The permission
 * chain runs through onRequestPermissionsResult with request codes 10, 11 and 12. Any denial
 * finishes the activity, and a full grant sets the shared showOnResume flag and calls onResume.
 * When the stored login flag is set, an UpdateTokenTask opens a device-token session in the
 * background, and onDestroy cancels it.
 */
package com.jallenor.android.journalism.ui;

import app.chat.message2.ChatUtils;
import app.chat.message2.ServiceHelper;
import app.helpers.AppUtils;
import app.journalism.api.JournalistApi;
import app.sync.SyncAdapter;
import app.journalism.util.JournalUtils;
import app.newscenter.service.NewsCenterBinder;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.ui.splash.SplashConfig;
import app.util.Marker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.ui.splashscreen.AbstractSplashScreenActivity;

import java.util.ArrayList;

/**
 * In this activity, we usually perform all initial operations. 
 * This activity is shown a while before the application appears. 
 */
public class SplashScreenActivity extends AbstractSplashScreenActivity implements Marker {

	public static String getLogTag() {
		return TAG;
	}

	public static final String TAG = SplashScreenActivity.class.getSimpleName();

	/**
	 * Order matters: index i is requested with code i + 10, and onRequestPermissionsResult assumes
	 * indexes 0, 1 and 2 map to codes 10, 11 and 12.
	 */
	public final String[] permissions = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_PHONE_STATE
	};

	/**
	 * Kept so onDestroy can cancel the running token task; stays null unless the login flag was
	 * set during onCreate.
	 */
	public UpdateTokenTask tokenTask;

	@Override
	public SplashConfig createSplashConfig() {
        Log.d("SPLASH", "getSplashConfig - SplashScreenAct  " + System.currentTimeMillis());
        final ArrayList<String> preloadFiles = new ArrayList<>();
        preloadFiles.add("locations.sql");

        SplashConfig splashConfig = new SplashConfig();

        splashConfig.position = R.layout.splashscreen;
        splashConfig.imageId = R.id.SplashImageView;
        splashConfig.defaultImageId = R.drawable.news_center_splash_v1;

        splashConfig.delay=0;

        splashConfig.targetActivity = BloggerActivity.class;
        splashConfig.skippable = true;
        splashConfig.preloadFiles = preloadFiles;
        Log.d("SPLASH", "end getSplashConfig- SplashScreenAct  " + System.currentTimeMillis());

		return splashConfig;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JournalUtils.overrideTypefaceField(this,"DEFAULT", "robotolight.ttf");
		JournalUtils.overrideTypefaceField(this,"MONOSPACE", "robotolight.ttf");
		JournalUtils.overrideTypefaceField(this,"SERIF", "robotolight.ttf");
		JournalUtils.overrideTypefaceField(this,"SANS", "robotolight.ttf");

		JournalUtils.overrideTypefaceField(this, "DEFAULT_BOLD", "Roboto-Bold.ttf");
		JournalUtils.overrideTypefaceField(this, "SANS_SERIF", "robotolight.ttf");

		Log.d("SPLASH", "onCreate - SplashScreenAct  " + System.currentTimeMillis());

		// Login-dependent work runs only when the stored flag is true; a missing key reads as
		// false, so a device that never logged in skips it.
		if(RediffApplication.appHelper.getBoolean("rediffmp_login_done", false) ) {
			new ChatUtils.UserInfoTask(SplashScreenActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			JournalismApplication.appComponent.downloadMissingCertificates();
		}

		// getExtras() is null when there are no extras, and getString returns null when "launch"
		// is absent. Both end in a swallowed NullPointerException that leaves skipDelay unchanged,
		// so only the exact string "true" sets it.
		try {
			Log.d("Extras", getIntent().getExtras().toString());
			skipDelay = getIntent().getExtras().getString("launch").equals("true");
		} catch (NullPointerException e) { }

		// Requests only the first missing permission. For example, if read storage is held but
		// write is not, counter stops at 1 and code 11 is sent; onRequestPermissionsResult
		// requests the rest.
		int counter = 0;
		for(; counter < permissions.length; ++counter) {
			if(!ChatUtils.hasPermission(this, permissions[counter])) {
				ActivityCompat.requestPermissions(this, new String[]{permissions[counter]}, counter + 10);
				break;
			}
		}

		// counter reaches permissions.length only when nothing was missing. Otherwise showOnResume
		// stays false until the chain ends at code 12. Both branches write the same static field
		// of the base class.
		if(counter == permissions.length)
			AbstractSplashScreenActivity.showOnResume = true;
		else
			showOnResume = false;

        // execute() runs on AsyncTask's serial executor, unlike UserInfoTask above, which uses the
        // thread pool.
        if(RediffApplication.appHelper.getBoolean("rediffmp_login_done", false) ) {
			//decouple update token into another thread
			tokenTask = new UpdateTokenTask(this);
			tokenTask.execute();

        }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(true) may interrupt the background thread, and a cancelled task is not delivered
		// to onPostExecute.
		if(tokenTask != null && !tokenTask.isCancelled())
			tokenTask.cancel(true);
		tokenTask = null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Each step requests the next permission without checking whether it is already held. An
		// empty grantResults (interrupted request) and a denial both finish the activity, and
		// codes other than 10 to 12 are ignored.
		switch (requestCode) {
		case 10:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{this.permissions[1]}, 11);
			} else {
				finish();
			}
			break;
		case 11:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{this.permissions[2]}, 12);
			} else {
				finish();
			}
			break;
		case 12:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				showOnResume = true;
				// onResume is invoked directly here, outside the lifecycle, right after the flag
				// is set.
				this.onResume();
			} else {
				finish();
			}
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	
		Log.d("SPLASH", "onResume - SplashScreenAct  " + System.currentTimeMillis());

	}

	/**
	 * Non-static inner class, so besides context it also holds a reference to the enclosing
	 * activity.
	 */
	public class UpdateTokenTask extends AsyncTask<String, Void, ResponseType<String>> {

		public Context context;

		public UpdateTokenTask(Context context) { this.context = context; }

		@Override
		public void onPreExecute() {

		}

		@Override
		public ResponseType<String> doInBackground(String[] params) {
			// Without the authenticated client no session is attempted; onPostExecute then
			// receives null and logs nothing.
			if(JournalismApplication.authHttpClient == null)
				return null;

			ResponseType<String> responseType = null;
			try {
				// Any exception is caught here, including a failed cast of the service to
				// NewsCenterBinder, and responseType then stays null.
				responseType = (ResponseType<String>) ((NewsCenterBinder) ServiceHelper.getService())
						.openSession(SyncAdapter.SyncType.UPDATE_DEVICE_TOKEN.ordinal(), null, true);
			} catch (Exception e) {
				e.printStackTrace();

				if(context != null)
					AppUtils.logErrorToContext(e, new StringBuilder("update device token error - "), context, SplashScreenActivity.getLogTag());
			} return responseType;
		}

		@Override
		public void onPostExecute(ResponseType<String> r) {
			// The result is cast to ServerResponse for logging, so a ResponseType of another class
			// would throw here.
			if(r != null)
				ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, SplashScreenActivity.getLogTag(),
						"FCM_TOKEN_RESPONSE = " + ((ServerResponse) r).toString());
		}


	}
}
