/*
 * Keeps process-wide values in static fields that other classes read directly. The package name is
 * captured as soon as a base context is attached. onCreate then fills the settings helper, device
 * id, version name, Android ID and HTTP user agent, falling back to defaults when a lookup throws.
 */
package com.jallenor.androidlib;

import app.helpers.AppUtils;
import app.support.DimensionUtils;
import app.ui.dialog.SettingsCache;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

public class RediffApplication extends Application {
	public static String packageName;
	public static String 	userAgent;
	public static SettingsCache appHelper;
	public static String 		appLabel,appVersion="", androidId = "",
																									deviceId="";
	public static Boolean debugEnabled = true;
	@Override
	public void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Set here rather than in onCreate because Android attaches the application's base context
		// before it creates content providers, and the providers' static authorities read this
		// field when their classes load.
		packageName = base.getPackageName();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appHelper = new SettingsCache(getApplicationContext());
		deviceId =  DimensionUtils.getDeviceId(getApplicationContext());

       	try {
       		appVersion = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
       	} catch (Exception ex) {
       		Log.e("App Ver Issue: ", ex.getLocalizedMessage());
       		// A version name of "0.0" is what callers see when the package lookup fails.
       		appVersion="0.0";
       	}

       	try {
			androidId = Settings.Secure.getString(getApplicationContext()
					.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception ex) {
			Log.e("App uUId Issue: ", ex.getLocalizedMessage());
			androidId = "";
		}
		userAgent	= System.getProperty("http.agent");
	}
	public static String getAndroidIdKey() {
		// Prefixes the id with "a-": an androidId of "abc123" gives the key "a-abc123".
		return AppUtils.newBuilderWith("a-").append(androidId).toString();
	}
	public void setLoggingEnabled(boolean value) {
		// Intentionally empty.
	}
}
