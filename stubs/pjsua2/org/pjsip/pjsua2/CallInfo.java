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
public class CallInfo {
    private final int id;
    private final pjsip_role_e role;
    private final int accId;
    private final String remoteUri;
    private final String remoteContact;
    private final String callIdString;
    private final pjsip_inv_state state;
    private final String stateText;
    private final String lastReason;
    private final CallMediaInfoVector media;

    CallInfo(int id, pjsip_role_e role, int accId, String remoteUri, String remoteContact,
            String callIdString, pjsip_inv_state state, String stateText, String lastReason,
            CallMediaInfoVector media) {
        this.id = id;
        this.role = role;
        this.accId = accId;
        this.remoteUri = remoteUri;
        this.remoteContact = remoteContact;
        this.callIdString = callIdString;
        this.state = state;
        this.stateText = stateText;
        this.lastReason = lastReason;
        this.media = media;
    }

    public int getId() {
        return id;
    }

    public pjsip_role_e getRole() {
        return role;
    }

    /**
     * The stub's Call always passes 0 here, whatever account made the call; pjsua2 gives the id of
     * the account the call belongs to.
     */
    public int getAccId() {
        return accId;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public String getRemoteContact() {
        return remoteContact;
    }

    /**
     * The stub's Call fills this with "call-" and its number; pjsua2 gives the value of the SIP
     * Call-ID header.
     */
    public String getCallIdString() {
        return callIdString;
    }

    public pjsip_inv_state getState() {
        return state;
    }

    public String getStateText() {
        return stateText;
    }

    public String getLastReason() {
        return lastReason;
    }

    public CallMediaInfoVector getMedia() {
        return media;
    }
}
