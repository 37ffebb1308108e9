package org.pjsip.pjsua2;

/*
 * Stand-in for the native pjsua2 binding (the SWIG-generated Java classes over pjproject's
 * libpjsua2), which is built from the pjproject sources and is not served by Maven Central.
 * Only the classes and members the app calls are here. There is no SIP stack behind them: every
 * call reports "not connected" with no media, and placing or answering a call fails.
 */
public enum pjsip_inv_state {
    PJSIP_INV_STATE_CONFIRMED(5),
    PJSIP_INV_STATE_DISCONNECTED(6);

    private final int swigValue;

    pjsip_inv_state(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }
}
