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
import java.util.ArrayList;
import java.util.List;

public class Call {
    private int id;
    private final pjsip_role_e role;
    private String remoteUri = "";
    private pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private String lastReason = "";
    private final List<CallMediaInfo> media = new ArrayList<>();
    private final AudioMedia audio = new AudioMedia();

    /** INVALID_ID: a call this side will place; an id from onIncomingCall: the call offered under it. */
    public Call(Account account, int callId) {
        this.id = callId;
        this.role = callId == pjsua2Constants.INVALID_ID ? pjsip_role_e.PJSIP_ROLE_UAC : pjsip_role_e.PJSIP_ROLE_UAS;
        if (Endpoint.offered.containsKey(callId)) {
            remoteUri = Endpoint.offered.remove(callId);
            state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
            Endpoint.calls.put(callId, this);
        }
    }

    public CallInfo getInfo() throws Exception {
        String stateText = state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED ? "DISCONNCTD"
                : state.name().substring("PJSIP_INV_STATE_".length());
        return new CallInfo(id, role, 0, remoteUri, remoteUri, "call-" + id, state, stateText, lastReason,
                new CallMediaInfoVector(new ArrayList<>(media)));
    }

    public Media getMedia(int index) {
        return index < media.size() ? audio : null;
    }

    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
        if (Endpoint.account == null) {
            throw new Exception("No account");
        }
        id = Endpoint.nextCallId++;
        Endpoint.calls.put(id, this);
        remoteUri = "<" + dstUri + ">";
        // Both states are reported at once on the caller's thread, and the call then waits in
        // EARLY for RemoteParty; pjsua2 sends an INVITE and reports each state later from its own
        // threads as the far end replies.
        setState(pjsip_inv_state.PJSIP_INV_STATE_CALLING, "");
        setState(pjsip_inv_state.PJSIP_INV_STATE_EARLY, "");
    }

    public void answer(CallOpParam prm) throws Exception {
        if (state != pjsip_inv_state.PJSIP_INV_STATE_INCOMING && state != pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
            throw new Exception("Not an offered call");
        }
        if (prm.statusCode == pjsip_status_code.PJSIP_SC_OK) {
            connect();
        } else {
            setState(pjsip_inv_state.PJSIP_INV_STATE_EARLY, "");
        }
    }

    public void hangup(CallOpParam prm) throws Exception {
        if (state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED && state != pjsip_inv_state.PJSIP_INV_STATE_NULL) {
            // Disconnects at once with a fixed reason; pjsua2 sends CANCEL, BYE or the final
            // response and reports DISCONNECTED later.
            setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED,
                    prm.statusCode == pjsip_status_code.PJSIP_SC_DECLINE && state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
                            ? "Decline" : "Normal call clearing");
        }
    }

    public void delete() {
        Endpoint.calls.remove(id);
        id = pjsua2Constants.INVALID_ID;
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    void connect() {
        setState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, "");
        media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE,
                pjsua2Constants.INVALID_ID, pjsua2Constants.INVALID_ID));
        onCallMediaState(new OnCallMediaStateParam());
    }

    void setState(pjsip_inv_state state, String reason) {
        this.state = state;
        this.lastReason = reason;
        if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            media.clear();
        }
        onCallState(new OnCallStateParam());
    }

    boolean isWith(String uri) {
        return remoteUri.contains(uri);
    }

    pjsip_inv_state state() {
        return state;
    }
}
