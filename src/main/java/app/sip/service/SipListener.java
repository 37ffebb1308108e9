package app.sip.service;

/**
 * What the bound SIP service's binder offers to the activities that connect to it.
 */
public interface SipListener {

	boolean isRegistered();
}
