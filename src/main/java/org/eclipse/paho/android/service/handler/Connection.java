/*
 * Holds the state of one MQTT connection: the client it wraps, its connect options, a status that
 * starts at DISCONNECTED, and a timestamped history. ActionListener and MqttCallbackHandler update
 * the status and history as results and events arrive, and Connections files the object under its
 * handle. Every status change is also written to the history and to the debug log through
 * addAction.
 */
package org.eclipse.paho.android.service.handler;

import android.content.Context;
import android.util.Log;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

import java.util.ArrayList;

/**
 * One MQTT connection of the push service: its client, the options it connects with, its status
 * and a history of what happened to it.
 */
public class Connection {

    public enum ConnectionStatus {
        CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED, ERROR
    }

    private final String clientHandle;
    private final String clientId;
    private final String serverUri;
    private final MqttAndroidClient client;
    private MqttConnectOptions connectOptions;
    private ConnectionStatus status = ConnectionStatus.DISCONNECTED;
    private final ArrayList<String> history = new ArrayList<>();

    public Connection(String clientHandle, String clientId, String host, int port, Context context,
                      MqttAndroidClient client, boolean sslConnection) {
        this.clientHandle = clientHandle;
        this.clientId = clientId;
        this.serverUri = (sslConnection ? "ssl://" : "tcp://") + host + ":" + port;
        this.client = client;
    }

    /** The key Connections files this connection under. */
    public String handle() {
        return clientHandle;
    }

    public String getId() {
        return clientId;
    }

    public MqttAndroidClient getClient() {
        return client;
    }

    public void addConnectionOptions(MqttConnectOptions connectOptions) {
        this.connectOptions = connectOptions;
    }

    public void changeConnectionStatus(ConnectionStatus status) {
        // Updates the field first and then records the change, so every status change leaves one
        // history entry.
        this.status = status;
        addAction("Status " + status);
    }

    public boolean isConnected() {
        // Only CONNECTED counts; CONNECTING, DISCONNECTING and ERROR all read as not connected.
        return status == ConnectionStatus.CONNECTED;
    }

    public void addAction(String action) {
        // Entries are prefixed with epoch milliseconds, and nothing here removes them.
        history.add(System.currentTimeMillis() + " " + action);
        Log.d("EdgePushService", serverUri + " " + clientId + ": " + action);
    }
}
