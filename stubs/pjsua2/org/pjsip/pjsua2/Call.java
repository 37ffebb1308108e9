package org.pjsip.pjsua2;

/*
 * Stand-in for the native pjsua2 binding (the SWIG-generated Java classes over pjproject's
 * libpjsua2), which is built from the pjproject sources and is not served by Maven Central.
 * Only the classes and members the app calls are here. There is no SIP stack behind them: every
 * call reports "not connected" with no media, and placing or answering a call fails.
 */
import java.util.Collections;

public class Call {
    private static final String NOT_CONNECTED = "Not connected: the native pjsua2 library is not in this build";

    private int id;
    private final pjsip_role_e role;
    private String remoteUri = "";

    /** A call made here starts with INVALID_ID (outgoing); one with an id was offered to us. */
    public Call(Account account, int callId) {
        this.id = callId;
        this.role = callId == pjsua2Constants.INVALID_ID ? pjsip_role_e.PJSIP_ROLE_UAC : pjsip_role_e.PJSIP_ROLE_UAS;
    }

    /** The call as it stands: never connected, so disconnected, with no account and no media. */
    public CallInfo getInfo() throws Exception {
        return new CallInfo(id, role, pjsua2Constants.INVALID_ID, remoteUri, "", "",
                pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, "DISCONNCTD", NOT_CONNECTED,
                new CallMediaInfoVector(Collections.<CallMediaInfo>emptyList()));
    }

    /** No media is ever negotiated, so there is none at any index. */
    public Media getMedia(int index) {
        return null;
    }

    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
        remoteUri = dstUri;
        throw new Exception(NOT_CONNECTED);
    }

    public void answer(CallOpParam prm) throws Exception {
        throw new Exception(NOT_CONNECTED);
    }

    /** A call that never connected is already ended; there is nothing to send. */
    public void hangup(CallOpParam prm) throws Exception {
    }

    public void delete() {
        id = pjsua2Constants.INVALID_ID;
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }
}
