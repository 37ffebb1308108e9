"""
Stands in for: the backend's side of the MQTT push channel: after a chat request has changed
something, the backend publishes it on the push broker (stubs/mqtt/broker.sh, mosquitto on
127.0.0.1:8883, TLS with a client certificate from the push CA), on the topics the app's
EdgePushService subscribes to; the app's MqttCallbackHandler hands each message to
NewsCenterMQTTListner.onMqttMessage. Loaded by backend.py (its EXTENSIONS), which calls
after_request(backend, request, form, cookies, result) after every answered request.

What it publishes (QoS 2; payload {"message": {type, conversation: {conv: {...}}}} as onMqttMessage reads it):
  conv_post_message_new          on rediffedge/<cid>: type "conversation", conv {status, type NEWMESSAGE,
                                 cid, conversations[{sender, name, time (s), visible, attachment N|Y,
                                 [attachment_name, attachment_size, attachment_type], messageid, text,
                                 [replyto]}]}
  conv_post_message_delivery     on rediffedge/<cid>: type "chat_received", conv {cid, msgId, timestamp (s),
  conv_post_message_readreceipt  prcId (the reader), dispName, type}; "chat_read" for the read receipt
  conv_create_new_conv, conv_add_user, conv_get_userlist (an add)
                                 on rediffedge/<user id> of each added member (the Rl value of the login
                                 answer, which the app keeps as its "email"): type "invite", conv {cid,
                                 invitedby, msg, users[{conversation_name, privilege{RW, archival, isadmin,
                                 visibility, crtime}}]}
Only answered successes are published. Delivery marks a request sets in passing (a message list
handed out) are not published: the app sends its delivery receipts itself. The news topics
(rediffedge/daily, break, happeningnow) get nothing: the app drops what arrives on them. It publishes with Debian's mosquitto_pub and a client
certificate of its own (certs/push-publisher.*, made from the backend's push CA on first use).
Broker address: $MQTT_HOST (127.0.0.1) and $MQTT_PORT (8883). While no broker listens there nothing
is published; a failed publish is logged. Python 3 standard library plus the mosquitto_pub command.
"""

import json
import os
import socket
import subprocess
import sys

import backend_chat

HOST = os.environ.get("MQTT_HOST", "127.0.0.1")
PORT = os.environ.get("MQTT_PORT", "8883")


def _publish(backend, topic, message):
    try:
        socket.create_connection((HOST, int(PORT)), 1).close()
    except OSError:
        return
    ca_key, ca_pem = backend.ca()
    stem = os.path.join(backend.cert_dir, "push-publisher")
    if not os.path.exists(stem + ".pem"):
        backend.sign(stem, "/CN=backend push")
    payload = json.dumps({"message": message})
    done = subprocess.run(["mosquitto_pub", "-h", HOST, "-p", PORT, "--cafile", ca_pem, "--cert", stem + ".pem",
                           "--key", stem + ".key", "-q", "2", "-t", topic, "-m", payload],
                          stdout=subprocess.DEVNULL, stderr=subprocess.PIPE, timeout=10)
    if done.returncode != 0:
        print("push: publish to %s failed: %s" % (topic, done.stderr.decode(errors="replace").strip()),
              file=sys.stderr, flush=True)


def _conversation(cid, conv):
    return {"type": "conversation", "conversation": {"conv": dict({"status": "success", "cid": cid}, **conv)}}


def _receipt(backend, user, cid, msgid, kind):
    return {"type": kind, "conversation": {"conv": {
        "cid": cid, "msgId": msgid, "timestamp": backend_chat._seconds(backend_chat._now()),
        "prcId": user["email"], "dispName": backend_chat._name_of(backend, user["email"]), "type": kind}}}


def _invite(backend, conv, email, inviter):
    member = conv["members"][email]
    return {"type": "invite", "conversation": {"conv": {
        "cid": conv["cid"], "invitedby": inviter,
        "msg": "%s added you to %s" % (backend_chat._name_of(backend, inviter), conv["name"]),
        "users": [{"user": email, "conversation_name": conv["name"],
                   "privilege": {"RW": member["rw"], "archival": "N", "isadmin": member["isadmin"],
                                 "visibility": "Y", "crtime": str(backend_chat._seconds(member["joined"]))}}]}}}


def _user_id(backend, email):
    """The app subscribes to rediffedge/<its user id>: the Rl value of its login answer (backend.py)."""
    session = next((s for s in backend.state["sessions"].values() if s["email"] == email), None)
    return backend.login_answer(backend.state["users"][email], session)["rmail"]["Rl"] if session else email


def after_request(backend, request, form, cookies, result):
    status, body, headers = result
    answer = body.get("conv", {}) if isinstance(body, dict) else {}
    if status != 200 or answer.get("status") != "success":
        return
    session, user = backend.session_user(cookies)
    if user is None:
        return
    convs = backend_chat._chat(backend)["convs"]
    cid = answer.get("cid") or form.get("cid", "")
    conv = convs.get(cid)
    if conv is None:
        return
    if request == "conv_post_message_new":
        msgid = answer["conversations"][0]["messageid"]
        msg = next(m for m in conv["messages"] if m["messageid"] == msgid)
        entry = {"sender": msg["sender"], "name": backend_chat._name_of(backend, msg["sender"]),
                 "time": str(backend_chat._seconds(msg["time"])), "visible": msg["visible"], "attachment": "N",
                 "messageid": msgid, "text": msg["text"]}
        if msg.get("replyto"):
            entry["replyto"] = msg["replyto"]
        if msg.get("attachment"):
            entry.update({"attachment": "Y", "attachment_name": msg["attachment"]["name"],
                          "attachment_size": str(msg["attachment"]["size"]),
                          "attachment_type": msg["attachment"]["type"]})
        _publish(backend, "rediffedge/" + cid, _conversation(cid, {"type": "NEWMESSAGE", "msg": "",
                                                                   "conversations": [entry]}))
    elif request in ("conv_post_message_delivery", "conv_post_message_readreceipt"):
        kind = "chat_read" if request == "conv_post_message_readreceipt" else "chat_received"
        _publish(backend, "rediffedge/" + cid, _receipt(backend, user, cid, form["msgid"], kind))
    elif request in ("conv_create_new_conv", "conv_add_user") or (
            request == "conv_get_userlist" and form.get("conv_type") == "adduserinconversation"):
        added = [e for e in conv["members"] if e != user["email"]] if request == "conv_create_new_conv" \
            else [u["user"] for u in answer.get("users", [])]
        for email in added:
            _publish(backend, "rediffedge/" + _user_id(backend, email), _invite(backend, conv, email, user["email"]))
