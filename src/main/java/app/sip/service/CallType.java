package app.sip.service;

/**
 * Different call types
 */
public enum CallType {INCOMING_CALL, OUTGOING_CALL, MISSED_CALL}
