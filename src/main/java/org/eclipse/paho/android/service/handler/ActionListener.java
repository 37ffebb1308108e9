/*
 * Finishes each asynchronous MQTT action by branching on the Action fixed at construction. Success
 * and failure both record onto the shared Connection and then call the push service with the
 * outcome flag. The varargs data is kept as given and passed back with every disconnect, subscribe
 * and unsubscribe result, so the service can match a result to its request. One instance serves
 * one action, and only connect and disconnect change the connection's status.
 */
package org.eclipse.paho.android.service.handler;

import android.content.Context;

import com.jallenor.androidlib.support.push.PushService;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

import java.util.Arrays;

/**
 * Result of one MQTT action (connect, disconnect, subscribe, unsubscribe): records it on the
 * connection and reports it to the push service with the data the action was started with (the
 * topics, or the disconnect marker).
 */
public class ActionListener implements IMqttActionListener {

    public enum Action {
        CONNECT, DISCONNECT, SUBSCRIBE, UNSUBSCRIBE
    }

    private final Action action;
    private final Connection connection;
    private final PushService service;
    private final String[] data;

    /**
     * data may be empty when no varargs are passed; Arrays.toString then renders it as [].
     */
    public ActionListener(Context context, Action action, Connection connection, PushService service, String... data) {
        this.action = action;
        this.connection = connection;
        this.service = service;
        this.data = data;
    }

    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
        switch (action) {
            case CONNECT:
                // The status is set before the service is told, so isConnected already reflects
                // the outcome while onConnectResult runs.
                connection.changeConnectionStatus(Connection.ConnectionStatus.CONNECTED);
                service.onConnectResult(true);
                break;
            case DISCONNECT:
                connection.changeConnectionStatus(Connection.ConnectionStatus.DISCONNECTED);
                service.onDisconnectResult(true, data);
                break;
            case SUBSCRIBE:
                connection.addAction("Subscribed to " + Arrays.toString(data));
                service.onSubscribeResult(true, data);
                break;
            case UNSUBSCRIBE:
                connection.addAction("Unsubscribed from " + Arrays.toString(data));
                service.onUnsubscribeResult(true, data);
                break;
        }
    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
        switch (action) {
            case CONNECT:
                // Failed connects and disconnects both leave the connection in ERROR, which
                // isConnected reads as not connected. changeConnectionStatus records the status,
                // and the next line adds the cause.
                connection.changeConnectionStatus(Connection.ConnectionStatus.ERROR);
                connection.addAction("Client failed to connect: " + exception);
                service.onConnectResult(false);
                break;
            case DISCONNECT:
                connection.changeConnectionStatus(Connection.ConnectionStatus.ERROR);
                connection.addAction("Client failed to disconnect: " + exception);
                service.onDisconnectResult(false, data);
                break;
            // Subscription failures leave the connection status as it was; only the history and
            // the result flag record them.
            case SUBSCRIBE:
                connection.addAction("Failed to subscribe to " + Arrays.toString(data) + ": " + exception);
                service.onSubscribeResult(false, data);
                break;
            case UNSUBSCRIBE:
                connection.addAction("Failed to unsubscribe from " + Arrays.toString(data) + ": " + exception);
                service.onUnsubscribeResult(false, data);
                break;
        }
    }
}
