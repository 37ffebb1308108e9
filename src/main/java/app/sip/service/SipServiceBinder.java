/*
 * Binder handed to clients of SipService; it holds the service and answers isRegistered by asking
 * the service directly, so a bound client that casts it to SipListener can query registration
 * state.
 */
package app.sip.service;

import android.os.Binder;
import android.util.Log;

import com.jallenor.android.journalism.sipcall.SipService;

/**
 * [Wrapper] Class that binds the SipcallService to the Activity
 *
 */

public class SipServiceBinder extends Binder implements SipListener {

	public SipService service = null;

	public SipServiceBinder(SipService service) {
		Log.d("Acme_Sip", "SipServiceBinder const");
		this.service = service;
		service.getApplicationContext();
	}

	@Override
	public boolean isRegistered() {
		Log.d("Acme_Sip", "SipServiceBinder isRegistered");
		return service.isRegistered();
	}
}
