package app.sip.service;

/**
 * Declares no methods, so implementers take on no obligations from it.
 */
public interface SipListener {

}
