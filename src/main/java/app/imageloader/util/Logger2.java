/*
 * Writes formatted messages and exception stack traces to LogCat under one fixed tag, with debug
 * output gated by a global volatile switch.
 */
package app.imageloader.util;

import android.util.Log;

/**
 * Utility for logging.
 */
public final class Logger2 {

	/**
	 * Whether debug messages will be logged to LogCat.
	 */
	public static volatile boolean debugEnabled = false;

	public static void logDebug(String message, Object... args) {
		if (debugEnabled) {
			printLog(Log.DEBUG, null, message, args);
		}
	}

	public static void logError(String message, Object... args) {
		printLog(Log.ERROR, null, message, args);
	}

	public static void logWarning(String message, Object... args) {
		printLog(Log.WARN, null, message, args);
	}

	public static void logException(Throwable ex) {
		printLog(Log.ERROR, ex, null);
	}

	public static void printLog(int priority, Throwable ex, String message, Object... args) {
		
		// Formatting runs only when arguments are given, so a message with no arguments is printed
		// exactly as passed, percent signs included.
		if (args.length > 0) message = String.format(message, args);

		if (ex != null) {
			// When no message is given, as from logException, the exception's own message is used,
			// and the stack trace is added on the next line.
			if (message == null) message = ex.getMessage();
			message = String.format("%1$s\n%2$s", message, Log.getStackTraceString(ex));
		}
		Log.println(priority, "d", message);
	}


}
