/*
 * Handles a transport event whose first argument is an engine.io Transport, and hooks three
 * listeners onto that transport. Before each request, it builds a Cookie header from every cookie
 * in PrefsCookieStore. It ignores response headers and logs transport errors. The manager is used
 * only to reach its context for file logging.
 */
package app.socket;

import app.chat.message2.ChatUtils;
import app.chat.message2.ChatUtils.LogLevel;
import app.helpers.AppUtils;
import app.http.PrefsCookieStore;

import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;

public class TransportListener implements Emitter.Listener {
    /**
     * Only the context field of the manager is read, and it is read when an error occurs.
     */
    public final SocketManager manager;

    public TransportListener(SocketManager manager) {
        this.manager = manager;
    }

    @Override
    public void call(Object... args) {
        ChatUtils.logByLevel(LogLevel.INFO, SocketManager.logTag(), "socket - call - EVENT_TRANSPORT");
        // Attach the stored cookies to every transport request
        ((Transport) args[0]).on("requestHeaders", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Map<String, List<String>> headers = (Map) args[0];
                PrefsCookieStore preferencesCookieStore = PrefsCookieStore.getInstance();
                // An empty in-memory cookie map is refilled with loadCookies before the header is
                // built, so the first request after startup still carries cookies.
                if (preferencesCookieStore.cookies.isEmpty()) {
                    preferencesCookieStore.loadCookies();
                }
                String cookieString = "";
                // Each cookie is added as name=value followed by a semicolon. For example, cookies
                // a=1 and b=2 give "a=1;b=2;". With no cookies at all, the header is set to an
                // empty string.
                for (Cookie cookie : preferencesCookieStore.cookies.values()) {
                    cookieString = AppUtils.newBuilderWith(cookieString).append(cookie.getName()).append("=").append(cookie.getValue()).append(";").toString();
                }
                // put replaces any Cookie header already in the map with this single value.
                headers.put("Cookie", Arrays.asList(new String[]{cookieString}));
                ChatUtils.logByLevel(LogLevel.INFO, SocketManager.logTag(), "socket - Headers Set");
            }
        });
        ((Transport) args[0]).on("responseHeaders", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
            }
        });
        ((Transport) args[0]).on("error", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                ChatUtils.logByLevel(LogLevel.ERROR, SocketManager.logTag(), AppUtils.newBuilderWith("connect EVENT_ERROR = args = ").append(args.toString()).toString());
                if (TransportListener.this.manager.context != null) {
                    ChatUtils.writeLog(TransportListener.this.manager.context, "a.k.a.a.u.b", AppUtils.newBuilderWith("connect EVENT_ERROR = args = ").append(args.toString()).toString());
                }
            }
        });
    }
}
