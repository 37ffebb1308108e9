/*
 * Owns the pjsua endpoint and account, and tracks calls in the static activeCalls map keyed by
 * remote URI. initSip must run before register. register creates the account on first use and
 * re-enables registration after that. The SipEventSink callbacks only post numbered messages to a
 * handler built on this object. handleMessage then relays call and media state to CallActivity's
 * handler, and either declines an incoming call or answers it when no call is active. Both
 * makeCall and an answered incoming call open CallActivity for the first active call.
 */
package app.sip.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.sipcall.CallActivity;
import com.jallenor.androidlib.RediffApplication;

import java.util.HashMap;
import java.util.Map;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.pjsip_status_code;

public class SipManager implements  Handler.Callback, SipEventSink {

    /**
     * Bound to the Looper of the thread that builds this manager, so that thread needs one. The
     * pjsua callbacks reach handleMessage through it.
     */
    public final Handler handler = new Handler(this);
    /**
     * Static so SipCall can reach it; each new manager replaces it with an empty map, dropping
     * earlier entries.
     */
    public static Map<String, SipCall> activeCalls = new HashMap<>();
    public boolean registered = false;
    public Context context = null;
    public Endpoint endpoint = null;
    public SipAccount account = null;


    public SipManager(Context sipServiceContext) {
        Log.d("Rediff_Sip", "Sip const");
        context = sipServiceContext;
        activeCalls = new HashMap<>();
    }

    public boolean isRegistered() {
        Log.d("Rediff_Sip", "Sip isRegistered");
        return registered;
    }

    /**
     * Starts the SIP engine: pjsua must be created, initialised and started before the account is
     * created.
     */
    public void initSip() {
        try {
            endpoint = new Endpoint();
            endpoint.libCreate();
            endpoint.libInit(new EpConfig());
            endpoint.libStart();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the user's verified number, "sip:<cc><number>@<host_sip>", at the SIP server of the
     * hosts setting; the answer arrives through notifyRegState.
     */
    public void register() {
        Log.d("Rediff_Sip", "Sip register");
        String host = context.getString(R.string.host_sip);
        // The plus is stripped from the country code before the number is appended, e.g. "+44" and
        // "7000" give "sip:447000@host". With neither setting stored, the URI becomes "sip:@host".
        String number = RediffApplication.appHelper.getString("user_verify_number_cc", "").replace("+", "")
                + RediffApplication.appHelper.getString("user_verify_number", "");
        AccountConfig config = new AccountConfig();
        config.setIdUri("sip:" + number + "@" + host);
        config.getRegConfig().setRegistrarUri("sip:" + host);
        try {
            // The account is created once; later calls only switch registration back on. The
            // result arrives through notifyRegState.
            if (account == null) {
                account = new SipAccount(this);
                account.create(config);
            } else {
                account.setRegistration(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void makeCall(String remoteUri) {
    	Log.d("Rediff_Sip", "Sip makeCall");
    	if (registered) {
            SipCall call = new SipCall(-1);
            CallOpParam prm = new CallOpParam();
            // Only calls offered to this user keep audioEnabled, so the call log lists this one as
            // outgoing and no missed-call notice follows it.
            call.audioEnabled = false;
            // Stored for RetryCallRunnable, which re-dials with the same URI and parameters.
            call.retryUri = remoteUri;
            call.callParam = prm;
            try {
                call.makeCall(remoteUri, prm);
                // Set only after makeCall succeeded; a failure skips adding the call and is
                // printed.
                call.startTime = System.currentTimeMillis();
                // A call added to a running call joins the call screen already shown.
                boolean firstCall = activeCalls.isEmpty();
                // A second call to the same remote URI replaces the earlier map entry.
                activeCalls.put(call.getInfo().getRemoteUri(), call);
                if (firstCall) {
                    showCallActivity();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // When not registered, nothing is dialled and the request is only logged.
        Log.d("Rediff_Sip", "User is not registered");
    }

    public void showCallActivity() {
        Log.d("Rediff_Sip", "Sip showCallActivity");
        Intent intent = new Intent(context, CallActivity.class);
        // Starting an activity from a context that is not an activity requires this flag.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void unregister() {
        Log.d("Rediff_Sip", "Sip unregister");
        try {
            // If register never ran, account is null; the exception is caught and printed.
            account.setRegistration(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyRegState(pjsip_status_code code, String reason, int expiration) {
        // Registered only on a 200 OK with a nonzero expiration; an OK with expiration 0 is an
        // unregistration and leaves this false.
        registered = code == pjsip_status_code.PJSIP_SC_OK && expiration != 0;
        // Message codes used with this handler: 1 incoming call, 2 call state, 3 registration
        // text, 5 media state.
        Message.obtain(handler, 3, (expiration == 0 ? "Unregistration: " : "Registration: ") + reason).sendToTarget();
    }

    @Override
    public void notifyIncomingCall(SipCall call) {
        Message.obtain(handler, 1, call).sendToTarget();
    }

    @Override
    public void notifyCallState(SipCall call) {
        try {
            // The CallInfo is read here, on the callback thread. If reading it fails, no message
            // is posted.
            Message.obtain(handler, 2, call.getInfo()).sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyCallMediaState(SipCall call) {
        Message.obtain(handler, 5, null).sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg) {
    	Log.d("Rediff_Sip", "Sip handleMessage" + msg.toString());
        if (msg.what == 2) {
            CallInfo ci = (CallInfo) msg.obj;
            // Call and media updates are dropped while CallActivity has no active handler.
            if (CallActivity.activeHandler != null)
                    Message.obtain(CallActivity.activeHandler, 2, ci).sendToTarget();
        } else if (msg.what == 5) {
            if (CallActivity.activeHandler != null)
                    Message.obtain(CallActivity.activeHandler, 5, null).sendToTarget();
        } else if (msg.what == 3) {
            String statusText = (String) msg.obj;
        } else if (msg.what == 1) {
            // Incoming call: declined while another call is active
            SipCall call = (SipCall) msg.obj;
            CallOpParam prm = new CallOpParam();
            if (activeCalls.size() > 0) {
                // Rejects the new call with a SIP decline status and does not add it to
                // activeCalls.
                prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
                try {
                    call.hangup(prm);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Otherwise the call is answered with 180 Ringing, then recorded by remote URI and
                // the call screen is opened.
                prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
                try {
                    call.answer(prm);
                } catch (Exception ignored) { }
                try {
                    CallInfo info = call.getInfo();
                    String clid = info.getRemoteUri();
					Time now = new Time();
					now.setToNow();
					// Start time in epoch milliseconds, the same unit makeCall records with
					// currentTimeMillis.
					call.startTime = now.toMillis(false);
                    activeCalls.put(clid, call);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showCallActivity();
            }
        } else {
            // Unknown codes return false so the Handler's default handling applies.
            return false;
        }

        return true;
    }

}
