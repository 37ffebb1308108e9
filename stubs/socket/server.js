#!/usr/bin/env node
/*
 * Stands in for: the app's real-time socket.io server (R.string.host_socket, path /socket.io/), which
 * app.socket.SocketManager / WebSocketService (io.socket:socket.io-client 2.1.0, socket.io v4) talk to.
 * It is the npm package socket.io 4.x; install with `npm ci --prefix stubs/socket`.
 *
 * Start:  node stubs/socket/server.js [--port 8702]     (listens on 127.0.0.1 only)
 * Stop:   Ctrl-C or SIGTERM.
 *
 * Events from the app:
 *   user      {channel: e-mail, name, app, tokenid, version, deviceId} (+ ack): the socket joins the
 *             room of that e-mail; answered with the ack {status:"success", channel} and the event
 *             `user_registered` {channel, name}
 *   istyping  {channel, cid, fromName, to} (+ ack): relayed as `istyping` {action:"istyping", cid,
 *             from: channel, fromName} to the sockets of `to` (e-mails, one or a list); the ack gets
 *             {status:"success", to}
 * Events to the app:
 *   update    whatever the backend stub hands in through POST /emit (stubs/backend_socket.py sends
 *             {message: "<json>"} with a new message, a delivery or read receipt, a member change...)
 *
 * HTTP on the same port (for the backend stub and tests):
 *   POST /emit   {to: [e-mails], event, data} -> emits event with data to every socket registered for
 *                those e-mails -> {status:"success", sockets: <how many got it>}
 *   GET  /users  -> {"<e-mail>": <number of registered sockets>, ...}
 */
"use strict";

const http = require("http");
const { Server } = require("socket.io");

const args = process.argv.slice(2);
const portAt = args.indexOf("--port");
const PORT = portAt >= 0 ? Number(args[portAt + 1]) : 8702;
const HOST = "127.0.0.1";

function log(...parts) {
    console.error(new Date().toISOString().slice(11, 19), "[socket]", ...parts);
}

function room(email) {
    return "user:" + String(email || "").trim().toLowerCase();
}

function recipients(to) {
    return (Array.isArray(to) ? to : [to]).filter((e) => e && String(e).trim());
}

function answer(res, status, body) {
    res.writeHead(status, { "Content-Type": "application/json" });
    res.end(JSON.stringify(body));
}

const httpServer = http.createServer((req, res) => {
    if (req.method === "GET" && req.url === "/users") {
        const users = {};
        for (const [name, sockets] of io.of("/").adapter.rooms) {
            if (name.startsWith("user:")) users[name.slice(5)] = sockets.size;
        }
        return answer(res, 200, users);
    }
    if (req.method === "POST" && req.url === "/emit") {
        let body = "";
        req.on("data", (chunk) => (body += chunk));
        req.on("end", () => {
            let request;
            try {
                request = JSON.parse(body);
            } catch (e) {
                return answer(res, 400, { status: "failure", error: "body is not JSON" });
            }
            if (!request || typeof request.event !== "string" || !request.event) {
                return answer(res, 400, { status: "failure", error: "event is missing" });
            }
            const rooms = recipients(request.to).map(room);
            let sockets = 0;
            for (const r of rooms) sockets += (io.of("/").adapter.rooms.get(r) || new Set()).size;
            if (rooms.length) io.to(rooms).emit(request.event, request.data);
            log("emit", request.event, "to", rooms.join(","), "->", sockets, "socket(s)");
            answer(res, 200, { status: "success", sockets });
        });
        return;
    }
    // socket.io answers its own path; anything else is unknown here.
    if (!req.url.startsWith("/socket.io/")) answer(res, 404, { status: "failure", error: "not found" });
});

const io = new Server(httpServer, { path: "/socket.io/", serveClient: false });

io.on("connection", (socket) => {
    log("connected", socket.id);
    socket.on("user", (info, ack) => {
        const channel = info && String(info.channel || "").trim().toLowerCase();
        if (!channel) {
            if (typeof ack === "function") ack({ status: "failure", error: "channel is missing" });
            return;
        }
        socket.data.channel = channel;
        socket.join(room(channel));
        log("registered", channel, "app", info.app, "device", info.deviceId);
        if (typeof ack === "function") ack({ status: "success", channel });
        socket.emit("user_registered", { channel, name: info.name || "" });
    });
    socket.on("istyping", (info, ack) => {
        const from = (info && (info.channel || socket.data.channel)) || "";
        const to = recipients(info && info.to);
        if (!info || !info.cid || !to.length) {
            if (typeof ack === "function") ack({ status: "failure", error: "cid or to is missing" });
            return;
        }
        socket.to(to.map(room)).emit("istyping", { action: "istyping", cid: info.cid, from, fromName: info.fromName || "" });
        if (typeof ack === "function") ack({ status: "success", to });
    });
    socket.on("disconnect", (reason) => log("disconnected", socket.id, socket.data.channel || "", reason));
});

httpServer.listen(PORT, HOST, () => log("listening on", HOST + ":" + PORT));

for (const signal of ["SIGINT", "SIGTERM"]) {
    // The connections end with the process, so the clients notice at once (and try to reconnect).
    process.on(signal, () => {
        io.close();
        process.exit(0);
    });
}
