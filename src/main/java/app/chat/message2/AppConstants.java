/*
 * Shared static settings: preference file and key names, the sync mode and interval, a
 * no-timestamp marker and on/off state codes. Apart from the two final state codes, all of these
 * are mutable statics, so any code can change them at runtime.
 */
package app.chat.message2;

public class AppConstants{
	public static String cookieDomain = ".acme.example";
	public static boolean debugFlag = false;
	public static boolean testFlag = false;
	public static String uploadAttachKey = "upload_attach";
	public static int syncMode = 1;
	/**
	 * 15 × 60 × 1000 = 900,000 ms, or fifteen minutes.
	 */
	public static long syncIntervalMillis = 15 * 60 * 1000;
	public static String settingsName = "settings";
	public static String notifEnabledKey = "notif_enabled";
	public static String vibrationEnabledKey = "vibration_enabled";
	public static String soundEnabledKey = "sound_enabled";
	public static String pendingMessagesKey = "pendingMessages";
	public static long noTimestamp = -1;
	public static final Integer STATE_ON = 1;
	public static final Integer STATE_OFF = 0;
}
