package org.pjsip.pjsua2;

/*
 * Stand-in for the native pjsua2 binding (the SWIG-generated Java classes over pjproject's
 * libpjsua2, the device's SIP telephony engine), which is built from the pjproject sources and is
 * not served by Maven Central. It is not a SIP stack: nothing goes on the network and no audio is
 * carried. It only answers the calls the app makes, through the callbacks the real engine uses:
 * Account.create / setRegistration -> onRegState (200 OK while a registrar is set), makeCall ->
 * onCallState (CALLING, then EARLY: the far end rings), answer -> onCallState (EARLY on 180,
 * CONFIRMED on 200, then onCallMediaState with active audio), hangup -> onCallState (DISCONNECTED).
 * The far end of the calls is RemoteParty (not a pjsua2 class), which a test uses to ring the
 * registered account (-> Account.onIncomingCall) and to answer or end a call.
 * Only the classes and members the app calls are here.
 */
/** The far end of the calls (not a pjsua2 class): what the network would bring the engine. */
public final class RemoteParty {

    /** A call from fromUri to the registered account; returns the call id offered to onIncomingCall. */
    public static int call(String fromUri) {
        if (Endpoint.account == null) {
            throw new IllegalStateException("no registered account to ring");
        }
        int callId = Endpoint.nextCallId++;
        Endpoint.offered.put(callId, "<" + fromUri + ">");
        Endpoint.account.onIncomingCall(new OnIncomingCallParam(callId));
        return callId;
    }

    /** The party at uri picks up the call placed to it. */
    public static void answer(String uri) {
        Call call = find(uri);
        if (call.state() != pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
            throw new IllegalStateException("the call to " + uri + " is not ringing");
        }
        call.connect();
    }

    /** The party at uri ends its call (a caller that gives up before it is answered cancels it). */
    public static void hangUp(String uri) {
        Call call = find(uri);
        call.setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED,
                call.state() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED ? "Normal call clearing" : "Request Terminated");
    }

    private static Call find(String uri) {
        for (Call call : Endpoint.calls.values()) {
            if (call.isWith(uri) && call.state() != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                return call;
            }
        }
        throw new IllegalStateException("no call with " + uri);
    }

    private RemoteParty() {
    }
}
