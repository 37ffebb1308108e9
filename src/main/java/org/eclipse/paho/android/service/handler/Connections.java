/*
 * Process-wide registry of Connection objects keyed by handle, created lazily on the first
 * getInstance and kept in a static field. All map access is synchronized on the single instance,
 * so callbacks on different threads see one consistent map. createClient only builds a client;
 * registering the Connection that wraps it is a separate addConnection call.
 */
package org.eclipse.paho.android.service.handler;

import android.content.Context;

import org.eclipse.paho.android.service.MqttAndroidClient;

import java.util.HashMap;

/**
 * The push service's MQTT connections, kept for the life of the process and found by client
 * handle.
 */
public class Connections {

    private static Connections instance = null;
    private final HashMap<String, Connection> connections = new HashMap<>();

    public static synchronized Connections getInstance(Context context) {
        // Lazy creation is synchronized, so concurrent first calls still share one instance.
        if (instance == null) {
            instance = new Connections();
        }
        return instance;
    }

    public synchronized Connection getConnection(String handle) {
        return connections.get(handle);
    }

    public synchronized void addConnection(Connection connection) {
        // A second connection with the same handle replaces the first.
        connections.put(connection.handle(), connection);
    }

    public synchronized void removeConnection(Connection connection) {
        // Null is ignored. Otherwise whatever is filed under that handle is removed, even a
        // different object with the same handle.
        if (connection != null) {
            connections.remove(connection.handle());
        }
    }

    public MqttAndroidClient createClient(Context context, String serverUri, String clientId) {
        return new MqttAndroidClient(context, serverUri, clientId);
    }
}
