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
public class EpConfig {
}
