/*
 * Receives the MQTT client's callbacks for one client handle. Connection loss and delivery
 * confirmations look up the matching Connection in the shared Connections registry by that handle
 * and record on it. Nothing happens if that connection has already been removed. Incoming messages
 * bypass the registry entirely and are rebroadcast within the app as an intent.
 */
package org.eclipse.paho.android.service.handler;

import android.content.Context;
import android.content.Intent;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import java.nio.charset.StandardCharsets;

/**
 * Callback of the push service's MQTT client. Each message that arrives is handed to the app's
 * push listener (PushMessageListener) as an "mqttalert" broadcast carrying the payload and the
 * topic it came on.
 */
public class MqttCallbackHandler implements MqttCallback {

    private final Context context;
    private final String clientHandle;

    public MqttCallbackHandler(Context context, String clientHandle) {
        this.context = context;
        this.clientHandle = clientHandle;
    }

    @Override
    public void connectionLost(Throwable cause) {
        Connection connection = Connections.getInstance(context).getConnection(clientHandle);
        if (connection != null) {
            // Marked DISCONNECTED rather than ERROR; the cause is kept only in the history.
            connection.changeConnectionStatus(Connection.ConnectionStatus.DISCONNECTED);
            connection.addAction("Connection lost: " + cause);
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        Intent intent = new Intent("com.jallenor.android.apps.action.mqttalert");
        // Restricting the intent to the app's own package keeps receivers in other apps from
        // getting it.
        intent.setPackage(context.getPackageName());
        // Payload bytes are decoded as UTF-8; malformed sequences become replacement characters
        // instead of failing.
        intent.putExtra("message", new String(message.getPayload(), StandardCharsets.UTF_8));
        // The topic travels under a second extra key, which receivers must read by that exact key.
        intent.putExtra("772668920845", topic);
        context.sendBroadcast(intent);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        // Looked up again on each call, so a connection removed meanwhile is skipped.
        Connection connection = Connections.getInstance(context).getConnection(clientHandle);
        if (connection != null) {
            connection.addAction("Delivered message " + token.getMessageId());
        }
    }
}
