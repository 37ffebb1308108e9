/*
 * Runs a Socket.IO client as a started, unbound service. onCreate builds a SocketManager, wires
 * its listeners to connection, message, update, typing and registration events, and then connects.
 * onStartCommand turns intents marked "isTyping" into an "istyping" emit over that same socket,
 * and onDestroy schedules a sync job and disconnects. The socketClient field is the state shared
 * by all three callbacks.
 */
package com.jallenor.android.journalism.websocket;

import app.chat.message2.ChatUtils;
import app.socket.SocketManager;
import app.socket.TransportListener;
import app.socket.TypingAckCallback;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.jallenor.android.journalism.JournalismApplication;

import io.socket.client.Socket;

import j.b.JsonObject;

import java.util.List;

/**
 * WebSocketService is the service by the client to use the WebSocket functions.
 */
public class WebSocketService extends Service {
    /**
     * Assigned in onCreate; onStartCommand and onDestroy null-check it before use.
     */
    public SocketManager socketClient;

    @Override
    public void onCreate(){
        Log.d("WebSocket_Log", "WebSocketService onCreate");
        super.onCreate();
        Log.d("WebSocket_Log", "WebSocketService init");
        socketClient = new SocketManager();
        SocketManager client = socketClient;
        client.context = getApplicationContext();
        // All handlers are registered before connect() is called, so events raised during or right
        // after the handshake reach a listener. "connect_timeout" shares the handler used for
        // "connect_error".
        client.socket.io().on("transport", new TransportListener(client));
        client.socket.on("connect", client.onConnectListener);
        client.socket.on("connection", client.onConnect2Listener);
        client.socket.on("disconnect", client.onDisconnectListener);
        client.socket.on("connect_error", client.onConnectErrorListener);
        client.socket.on("connect_timeout", client.onConnectErrorListener);
        client.socket.on("message", client.onNewMessageListener);
        client.socket.on("update", client.onUpdateMessageListener);
        client.socket.on("istyping", client.onTypingListener);
        client.socket.on("user_registered", client.onRegisteredListener);
        Log.d("WebSocket_Log", "Before mSocket connect");
        client.socket.connect();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means nothing can bind, so the service is driven only through start
        // intents.
        return null;
    }

    @Override
    public void onDestroy(){
        // The sync job is scheduled even when socketClient is null.
        JournalismApplication.scheduleSyncJob(getApplicationContext());
        SocketManager client = socketClient;
        if(client!=null) {
            ChatUtils.writeLog(client.context, "a.k.a.a.u.b", "Before mSocket disconnect");
            client.socket.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // The match ignores case, so an "istyping" extra of "ISTYPING" also triggers an emit.
        if(intent != null && "isTyping".equalsIgnoreCase(intent.getStringExtra("istyping"))){
            if(socketClient != null){
                String cid = intent.getStringExtra("cid");
                String channel = intent.getStringExtra("channel");
                String from = intent.getStringExtra("fromName");
                List<String> to = intent.getStringArrayListExtra("to");
                SocketManager client = socketClient;
                Socket socket = client.socket;
                // Without a live connection the typing event is dropped rather than queued.
                if(socket != null && socket.connected() && cid != null){
                    try {
                        if(!cid.isEmpty() && to != null && !to.isEmpty()){
                            JsonObject payload = new JsonObject();
                            payload.put("channel", channel);
                            payload.put("cid", cid);
                            payload.put("fromName", from);
                            // Only the first recipient goes out; a "to" list of ["a","b"] sends
                            // "to":"a".
                            payload.put("to", to.get(0));
                            ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "a.k.a.a.u.b", "typing");
                            // The payload is re-parsed from its string form into an
                            // org.json.JSONObject. Any exception lands in the catch below and is
                            // logged, not rethrown.
                            client.socket.emit("istyping", new org.json.JSONObject(payload.toString()), new TypingAckCallback(client));
                        }
                    } catch (Exception e) {
                        ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "a.k.a.a.u.b", "error in emitting isTyping: " + e.getMessage());
                        Context context = client.context;
                        if(context != null){
                            ChatUtils.writeLog(context, "a.k.a.a.u.b", "error in emitting isTyping: " + e.getMessage());
                        }
                    }
                }
            }
            // The extra is cleared whether or not the emit happened.
            intent.removeExtra("istyping");
        }
        // Not recreated by the system if it is killed.
        return START_NOT_STICKY;
    }
}
