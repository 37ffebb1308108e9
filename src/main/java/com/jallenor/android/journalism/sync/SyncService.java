package com.jallenor.android.journalism.sync;

import app.sync.SyncAdapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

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
}
