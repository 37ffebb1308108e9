package org.eclipse.paho.android.service.handler;

/**
 * Constants shared by the push connection code.
 */
public class ActivityConstants {
    /** An unset option (will topic, will message, user name, password). */
    public static final String empty = "";
}
