/*
 * Callbacks that report SIP registration results, incoming calls, and call and media state changes
 * to SipManager.
 */
package app.sip.service;

import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Interface for SIP event listener
 */
public interface SipEventSink {

    void notifyRegState(pjsip_status_code code, String reason, int expiration);

    void notifyIncomingCall(SipCall call);

    void notifyCallState(SipCall call);

    void notifyCallMediaState(SipCall call);
}
