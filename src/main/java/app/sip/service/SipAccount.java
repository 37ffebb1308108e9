/*
 * Bridges the pjsua2 account callbacks to the sink. Each callback turns its parameter object into
 * plain values or a SipCall and forwards it right away.
 */
package app.sip.service;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnRegStateParam;

/**
 * The signed-in user's SIP account: reports its registration and every call offered to it to the
 * SipEventSink (SipManager), which shows incoming calls on CallActivity.
 */
public class SipAccount extends Account {
    public SipEventSink sink;

    public SipAccount(SipEventSink sink) {
        this.sink = sink;
    }

    @Override
    public void onRegState(OnRegStateParam prm) {
        // The code, reason and expiration are passed on as pjsua2 gives them; nothing is kept
        // here.
        sink.notifyRegState(prm.getCode(), prm.getReason(), prm.getExpiration());
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam prm) {
        // The call is wrapped by its id only, and a new SipCall is made for each offer.
        sink.notifyIncomingCall(new SipCall(prm.getCallId()));
    }
}
