/*
 * Forwards the MQTT client's trace output to Android's log under the caller's tag: debug lines at
 * debug level, errors and exceptions at error level, with the stack trace included for exceptions.
 */
package org.eclipse.paho.android.service.handler;

import android.util.Log;

import org.eclipse.paho.android.service.MqttTraceHandler;

/**
 * Writes the MQTT client's trace to the log.
 */
public class MqttTraceCallback implements MqttTraceHandler {

    @Override
    public void traceDebug(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void traceError(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void traceException(String tag, String message, Exception e) {
        Log.e(tag, message, e);
    }
}
