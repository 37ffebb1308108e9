/*
 * Keeps the SipListener binder received on bind and clears it on disconnect; getService throws
 * RemoteException before onServiceConnected has run or after the service disconnects, so callers
 * must handle that.
 */
package app.sip.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

/**
 * [Connector] Supporting class for the bounded service
 *
 */

public class SipServiceConnection implements ServiceConnection {

	public SipListener binder = null;


	public SipServiceConnection() {
		Log.d("Acme_Sip", "SipServiceConnection const");
	}

	public SipListener getService() throws RemoteException {
		Log.d("Acme_Sip", "SipServiceConnection getService");
		if (binder == null)
			throw new RemoteException();
		return binder;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.d("Acme_Sip", "SipServiceConnection onServiceConnected");
		// This cast assumes the service returned a SipListener binder, such as SipServiceBinder.
		binder = (SipListener) service;

	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.d("Acme_Sip", "SipServiceConnection onServiceDisconnected");
		binder = null;
	}
}
