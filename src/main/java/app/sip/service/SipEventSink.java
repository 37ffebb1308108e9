package app.sip.service;

/**
 * Interface for SIP event listener
 */
public interface SipEventSink {

}
