/*
 * Hands binding clients the binder of a SyncAuthenticator built in onCreate; the system calls
 * onCreate before onBind, so onBind always finds the instance set.
 */
package com.jallenor.androidlib.network.sync;

import app.lib.core.network.sync.SyncAuthenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncAuthenticatorService extends Service {

	public SyncAuthenticator authenticator;
	  @Override
	  public void onCreate() {
	    authenticator = new SyncAuthenticator(this);
	  }
		@Override
		public IBinder onBind(Intent intent) {
			return authenticator.getIBinder();
		}
}
