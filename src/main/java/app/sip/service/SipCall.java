/*
 * pjsua2 Call subclass holding per-call state that the manager and call screen read, such as URIs,
 * times and the connected audio media. When pjsua reports a media change, it connects each active
 * or remotely held audio stream to the device's capture and playback media. When
 * SipManager.activeCalls holds more than one call, it then links every call's audio to every other
 * call's audio so they form a conference. Both callbacks end by notifying the running SipService's
 * manager. RetryCallRunnable re-dials retryUri with the stored callParam and clears the call's
 * retry fields.
 */
package app.sip.service;

import android.os.Handler;
import android.util.Log;

import com.jallenor.android.journalism.sipcall.SipService;

import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.VideoPreview;
import org.pjsip.pjsua2.VideoWindow;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsua2Constants;
import org.pjsip.pjsua2.pjsua_call_media_status;

public class SipCall extends Call {
    public AudioMedia audioMedia = null;
    public String remoteUri = "";
    public String localUri = "";
    public String displayName = "";
    public long startTime = 0l;
    public long connectedTime = 0l;
    public String statusText = null;
    public boolean audioEnabled = true;
    public boolean onHold = false;
    public int mediaCount = 0;
    public String retryUri = "";
    /**
     * Set together with retryUri by SipManager.makeCall, so a retry can repeat the same call.
     */
    public CallOpParam callParam = null;
	public Handler retryHandler = null;
	public RetryCallRunnable retryRunnable = null;

    public SipCall(int id) {
        // No account is passed; SipManager uses id -1 for a new outgoing call.
        super(null, id);
    }

    public static class RetryCallRunnable implements Runnable {
    	public SipCall sipCall = null;
		public RetryCallRunnable(SipCall sipCall){
			this.sipCall = sipCall;
        }
        
        @Override
		public void run() {
        	try {
				if (this.sipCall != null) {
				Log.d("sip:", "ConnectingRetry Runnable execute  : "+sipCall.retryUri);
					// Any failure here, including a missing retryHandler, is caught and only
					// printed, which leaves the retry fields set.
					sipCall.makeCall(sipCall.retryUri,sipCall.callParam);
					sipCall.retryHandler.removeCallbacks(this);
					sipCall.retryHandler = null;
					sipCall.retryRunnable = null;
				}
	        } catch (Exception e) {
	            e.printStackTrace();
			}
		}
    }
    
    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
    	CallInfo ci;
        try {
            ci = getInfo();
        } catch (Exception e) {
            // If the call's info cannot be read, nothing is wired and the manager is not notified.
            return;
        }
        CallMediaInfoVector cmiv = ci.getMedia();
        
        for (int i = 0; i < cmiv.size(); i++) {
            CallMediaInfo cmi = cmiv.get(i);
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO && (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE || cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) {
                // Kept on the call so the conference step below, and later media callbacks of
                // other calls, can link to it.
                audioMedia = AudioMedia.typecastFromMedia(getMedia(i));
                try {
                    // The call's audio goes to and from the device's sound device.
                    AudDevManager devices = Endpoint.instance().audDevManager();
                    devices.getCaptureDevMedia().startTransmit(audioMedia);
                    audioMedia.startTransmit(devices.getPlaybackDevMedia());
                } catch (Exception ignored) { }
            } else if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_VIDEO &&
                    cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE &&
                    cmi.getVideoIncomingWindowId() != pjsua2Constants.INVALID_ID) {
                new VideoWindow(cmi.getVideoIncomingWindowId());
                new VideoPreview(cmi.getVideoCapDev());
            }
        }

        /*Connect the conference.*/
        if (SipManager.activeCalls.size() > 1) {
            for (int i = 0; i < SipManager.activeCalls.size(); i++) {
                // The map's key order is rebuilt on each pass. With calls A, B and C, every call
                // transmits to the other two, giving six links. A failing link, such as one whose
                // audio media is still null, is printed, and the loop moves on.
                AudioMedia transmitMedia = SipManager.activeCalls.get((SipManager.activeCalls.keySet().toArray()[i])).audioMedia;
                for (int x = 0; x < SipManager.activeCalls.size(); x++) {
                    if (i != x) {
                        try {
                            transmitMedia.startTransmit(SipManager.activeCalls.get((SipManager.activeCalls.keySet().toArray()[x])).audioMedia);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }

        // SipService.getInstance() must return a running instance here, or this throws.
        SipService.getInstance().sipManager.notifyCallMediaState(this);
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        Log.d("Rediff_Sip", "SipMain onCallState");
        // Only relays; the manager reads the call's info and posts it to its handler.
        SipService.getInstance().sipManager.notifyCallState(this);
    }

}
