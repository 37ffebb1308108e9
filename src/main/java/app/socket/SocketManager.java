/*
 * Wraps a Socket.IO client set up for the websocket transport on the /socket.io/ path, against the
 * host taken from a string resource, together with the event listeners that react to it. The
 * constructor builds the socket and the listener objects, but it neither attaches them to the
 * socket nor connects, so each listener acts only once something registers it with socket.on. The
 * connect listener registers the user by emitting a "user" event built from the "Rl" cookie. The
 * connect, disconnect and connect-error listeners share the connected flag and the context field.
 * The typing and update listeners parse the first argument as JSON and pass it to
 * MessageProcessor.
 */
package app.socket;

import com.jallenor.android.enterprisechat.R;
import app.chat.message2.ChatUtils;
import app.chat.message2.ChatUtils.LogLevel;
import app.chat.message2.MessageProcessor;
import app.helpers.AppUtils;
import app.http.PrefsCookieStore;

import android.content.Context;

import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.androidlib.RediffApplication;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import j.b.JsonObject;

import java.net.URISyntaxException;

public class SocketManager {
    public Context context;
    /**
     * The constructor never assigns this, so it stays null until the first connect or disconnect
     * event. Both connect listeners set it true, and the disconnect listener sets it false.
     */
    public Boolean connected;
    public Emitter.Listener onConnectErrorListener;
    public Emitter.Listener onConnectListener;
    public Emitter.Listener onConnect2Listener;
    public Emitter.Listener onDisconnectListener;
    public Emitter.Listener onNewMessageListener;
    public Emitter.Listener onRegisteredListener;
    public Socket socket;
    /**
     * The payload is the first emitted argument, turned to text and parsed as JSON. A parse
     * failure, a processing failure or an empty args array is caught and logged, so none of them
     * reaches the emitter.
     */
    public Emitter.Listener onTypingListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                ChatUtils.logByLevel(LogLevel.INFO, SocketManager.logTag(), "is Typing = " + args);
                // Each event gets a new MessageProcessor, so no processor state carries over from
                // one event to the next.
                new MessageProcessor(SocketManager.this.context).processTypingEvent(new JsonObject(args[0].toString()));
            } catch (Exception e) {
                ChatUtils.logByLevel(LogLevel.ERROR, SocketManager.logTag(), "is Typing error - ");
                if (SocketManager.this.context != null) {
                    AppUtils.logErrorToContext(e, AppUtils.newBuilderWith("is Typing error - "), SocketManager.this.context, "a.k.a.a.u.b");
                    ChatUtils.writeLog(SocketManager.this.context, "a.k.a.a.u.b", AppUtils.newBuilderWith("is Typing: error - ").append(String.valueOf(args)).toString());
                }
            }
        }
    };
    /**
     * The log line reads args[0] before the try block, so only parsing and processing failures are
     * caught here. An empty args array fails at that log line.
     */
    public Emitter.Listener onUpdateMessageListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            ChatUtils.logByLevel(LogLevel.INFO, SocketManager.logTag(), AppUtils.newBuilderWith("Update message arrived args = ").append(args[0].toString()).toString());
            MessageProcessor messageProcessor = new MessageProcessor(SocketManager.this.context);
            try {
                ChatUtils.writeLog(SocketManager.this.context, "a.k.a.a.u.b", "getting message ");
                messageProcessor.processMessage(new JsonObject(args[0].toString()));
            } catch (Exception e) {
                ChatUtils.logByLevel(LogLevel.ERROR, "a.k.a.a.u.b", "update Message: error - ");
                if (SocketManager.this.context != null) {
                    AppUtils.logErrorToContext(e, AppUtils.newBuilderWith("update Message: error - "), SocketManager.this.context, "a.k.a.a.u.b");
                    ChatUtils.writeLog(SocketManager.this.context, "a.k.a.a.u.b", AppUtils.newBuilderWith("update Message: error - ").append(String.valueOf(args)).toString());
                }
            }
        }
    };

    /**
     * This is the short tag used by most log calls in this package. Other calls pass the longer
     * literal tag directly.
     */
    public static String logTag() {
        return "b";
    }

    public SocketManager() {
        Boolean.valueOf(true);
        ChatUtils.logByLevel(LogLevel.INFO, "a.k.a.a.u.b", "Socket created");
        // Websocket transport on the /socket.io/ path
        io.socket.client.IO.Options options = new io.socket.client.IO.Options();
        // Only the websocket transport is listed, so the client does not start with long polling.
        options.transports = new String[]{"websocket"};
        options.path = "/socket.io/";
        try {
            // IO.socket builds the client without opening a connection. If the host string is not
            // a valid URI, the exception is swallowed and socket stays null.
            this.socket = io.socket.client.IO.socket(RediffApplication.appHelper.context.getString(R.string.host_socket), options);
        } catch (URISyntaxException e2) {
        }
        // This listener only logs that a message arrived. It does not parse or process the
        // payload.
        this.onNewMessageListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                ChatUtils.logByLevel(LogLevel.INFO, SocketManager.logTag(), "New message arrived");
                if (SocketManager.this.context != null) {
                    ChatUtils.writeLog(SocketManager.this.context, "a.k.a.a.u.b", AppUtils.newBuilderWith("onNewMessage: call: -  ").append(String.valueOf(args)).toString());
                }
            }
        };
        this.onConnectListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                ChatUtils.logByLevel(LogLevel.INFO, SocketManager.logTag(), "Socket connected");
                try {
                    if (SocketManager.this.context != null) {
                        ChatUtils.writeLog(SocketManager.this.context, "a.k.a.a.u.b", "Socket connected  - " + args);
                    }
                } catch (Exception e) {
                }
                // The flag is set before registration is tried, so it stays true even when the
                // cookie is missing or the emit fails.
                SocketManager.this.connected = Boolean.valueOf(true);
                // Register the user on the socket with the id taken from the "Rl" cookie
                try {
                    JsonObject userInfo = new JsonObject();
                    PrefsCookieStore preferencesCookieStore = PrefsCookieStore.getInstance();
                    String rlCookie = preferencesCookieStore.getCookieValue("Rl");
                    preferencesCookieStore.getCookieValue("Rlo");
                    // With no "Rl" cookie, no "user" event is emitted and the listener returns
                    // after logging. The socket stays connected and the flag stays true.
                    if (rlCookie == null) {
                        ChatUtils.logByLevel(LogLevel.ERROR, "a.k.a.a.u.b", "onConnect: call: rlCookie is null");
                        ChatUtils.logByLevel(LogLevel.ERROR, "a.k.a.a.u.b", "onConnect: call: not able to connect.");
                        if (SocketManager.this.context != null) {
                            ChatUtils.writeLog(SocketManager.this.context, "a.k.a.a.u.b", "onConnect: call: rlCookie is null - " + args);
                            return;
                        }
                        return;
                    }
                    // Only "%40" is turned back into "@". Any other percent escapes in the cookie
                    // value stay as they are, both in the channel and in the name lookup below.
                    userInfo.put("channel", rlCookie.replace("%40", "@"));
                    userInfo.put("name", JournalismApplication.getContactName(SocketManager.this.context, rlCookie.replace("%40", "@")));
                    userInfo.put("app", "android");
                    userInfo.put("tokenid", JournalismApplication.deviceToken);
                    userInfo.put("version", RediffApplication.appVersion);
                    userInfo.put("deviceId", RediffApplication.getAndroidIdKey());
                    // The payload goes through toString and is rebuilt as an org.json.JSONObject,
                    // which is the JSON type the Socket.IO Java client sends. The ack only logs.
                    SocketManager.this.socket.emit("user", new org.json.JSONObject(userInfo.toString()), new io.socket.client.Ack() {
                        @Override
                        public void call(Object... args) {
                            ChatUtils.logByLevel(LogLevel.INFO, SocketManager.logTag(), "register ack");
                        }
                    });
                } catch (Exception e2) {
                    // This catches failures from the cookie store, the JSON puts, the name lookup
                    // and the emit. None of them resets the connected flag.
                    ChatUtils.logByLevel(LogLevel.ERROR, "a.k.a.a.u.b", "onConnect: call: not able to connect.");
                    if (SocketManager.this.context != null) {
                        AppUtils.logErrorToContext(e2, AppUtils.newBuilderWith("onConnect: call: error - "), SocketManager.this.context, "a.k.a.a.u.b");
                    }
                }
            }
        };
        // This second connect handler marks the socket as connected but does not register the
        // user.
        this.onConnect2Listener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                ChatUtils.logByLevel(LogLevel.INFO, SocketManager.logTag(), "Socket connected 2");
                SocketManager.this.connected = Boolean.valueOf(true);
                if (SocketManager.this.context != null) {
                    ChatUtils.writeLog(SocketManager.this.context, "a.k.a.a.u.b", AppUtils.newBuilderWith("Socket connected 2 - ").append(String.valueOf(args)).toString());
                }
            }
        };
        this.onDisconnectListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The flag is cleared before the null check on context, so it goes false even when
                // no sync job can be scheduled.
                SocketManager.this.connected = Boolean.valueOf(false);
                ChatUtils.logByLevel(LogLevel.INFO, "a.k.a.a.u.b", "diconnected");
                if (SocketManager.this.context != null) {
                    JournalismApplication.scheduleSyncJob(SocketManager.this.context);
                    ChatUtils.writeLog(SocketManager.this.context, "a.k.a.a.u.b", AppUtils.newBuilderWith("onDisconnect: call: -  ").append(String.valueOf(args)).toString());
                }
            }
        };
        // A connect error schedules the same sync job as a disconnect, but it leaves the connected
        // flag unchanged.
        this.onConnectErrorListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                ChatUtils.logByLevel(LogLevel.ERROR, SocketManager.logTag(), "Error connecting");
                if (SocketManager.this.context != null) {
                    JournalismApplication.scheduleSyncJob(SocketManager.this.context);
                    ChatUtils.writeLog(SocketManager.this.context, "a.k.a.a.u.b", AppUtils.newBuilderWith("onConnectError: call: -  ").append(String.valueOf(args)).toString());
                }
            }
        };
        this.onRegisteredListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                ChatUtils.logByLevel(LogLevel.INFO, SocketManager.logTag(), AppUtils.newBuilderWith("user registered = ").append(String.valueOf(args)).toString());
            }
        };
    }
}
