package com.jallenor.android.journalism.sync;

import app.sync.SyncAdapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.androidlib.provider.SettingsProvider;

public class SyncService extends Service {
	public static SyncAdapter syncAdapter = null;
	public static final Object syncLock = new Object();
	
	@Override
	public void onCreate() {
		// One lock shared by every instance, so the static adapter is built at most once and later
		// onCreate calls reuse it.
		synchronized (syncLock) {
			if (syncAdapter == null) {
				syncAdapter = new SyncAdapter(getApplicationContext(), true);
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}

	/**
	 * Asks the framework to run this adapter (toUpdate ALL) under the app's account, which is added
	 * first if the device does not have it (type and authority of res/xml/syncadapter.xml); a request
	 * that is not manual only runs where the account's sync is on.
	 */
	public static void requestSync(Context context) {
		Account account = new Account(context.getString(R.string.app_name), context.getPackageName());
		AccountManager.get(context).addAccountExplicitly(account, null, null);
		ContentResolver.setSyncAutomatically(account, SettingsProvider.authority, true);
		ContentResolver.requestSync(account, SettingsProvider.authority, new Bundle());
	}
}
