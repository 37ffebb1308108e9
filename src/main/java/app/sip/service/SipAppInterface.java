/*
 * Starts the SIP service when it is not running and not registered. restartSipService first checks
 * whether the service is running. Only if it is down does it ask the SipServiceConnection's binder
 * whether SIP is registered, and it starts the service when that answer is false.
 */
package app.sip.service;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import app.util.ServiceUtils;

import com.jallenor.android.journalism.sipcall.SipService;

public class SipAppInterface {
    public SipServiceConnection sipServiceStub = null;

    /**
     * Create SIPAppInterface instance
     *
     * @param appContext Application context
     */
    public SipAppInterface(Context appContext) {
        Log.d("Rediff_Sip", "SipAppInterface creation");
        sipServiceStub = new SipServiceConnection();
    }



    /**
     * Restart sip service
     *
     * @param appContext Application context
     */
    public void restartSipService(Context appContext) {
        Log.d("Rediff_Sip", "SipAppInterface restartSipService");
        // A running service is left alone and only logged.
        if (!ServiceUtils.isServiceRunning(appContext, SipService.class)) {
            Log.d("Rediff_Sip", "SipAppInterface restartSipService restarting service");
            if (!isSipRegistered()) {
                Log.d("Rediff_Sip", "SipAppInterface restartSipService restarting service");
                SipService.start(appContext);
            }
        } else {
            Log.d("Rediff_Sip", "SipAppInterface restartSipService service already running");
        }
    }

    /**
     * Is sip registered
     *
     * @return  true if sip registered else false
     */
    private boolean isSipRegistered() {
        Log.d("Rediff_Sip", "SipAppInterface isSipRegistered");
        boolean isRegistered = false;
        try {
            // getService must return a SipServiceBinder or the cast throws. A RemoteException
            // leaves the result false, which makes restartSipService start the service.
            isRegistered = ((SipServiceBinder) sipServiceStub.getService()).isRegistered();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        Log.d("Rediff_Sip", "SipAppInterface isSipRegistered isRegistered = " + isRegistered);
        return isRegistered;
    }

}
