/*
 * On a successful MQTT publish it re-reads the sent payload and, when that payload is a chat read
 * receipt, broadcasts its msgId through the given service; failures are only logged. One listener
 * holds one payload, so each publish needs its own.
 */
package app.mqtt;

import android.content.Intent;
import android.util.Log;

import com.jallenor.androidlib.support.push.PushService;

import j.b.JsonObject;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

public class MqttDeliveryListener implements IMqttActionListener {
    public final PushService service;
    public final String payload;

    public MqttDeliveryListener(PushService service, String payload) {
        this.service = service;
        this.payload = payload;
    }

    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
        Log.d("DELIVERY", "Success");
        try {
            JsonObject msg = new JsonObject(payload);
            // The payload must hold message.conversation.conv with msgId and type; any exception
            // while parsing or walking it is caught below, so no broadcast is sent.
            JsonObject msgId = msg.getObject("message").getObject("conversation").getObject("conv");
            String messageId = msgId.get("msgId").toString();
            String type = msgId.get("type").toString();
            if (type.equals("chat_read")) {
                Intent i = new Intent();
                i.setAction("com.jallenor.android.journalism.ui.ChatFragment.intent.action.PROCESS_MQTT_READ_RESPONSE_SENT");
                i.putExtra("msgId", messageId);
                service.sendBroadcast(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
        Log.d("DELIVERY", "Failed");

    }
}
