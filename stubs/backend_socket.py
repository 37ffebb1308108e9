"""
Stands in for: the backend's side of the real-time socket channel: after a chat request has changed
something, the backend tells the other members' apps through the socket.io server (stubs/socket/
server.js on R.string.host_socket, 127.0.0.1:8702) with the event `update`, which app.socket.
SocketManager hands to MessageProcessor.processMessage. Loaded by backend.py (its EXTENSIONS), which
calls after_request(backend, request, form, cookies, result) after every answered request.

What it sends (POST <socket server>/emit {to, event:"update", data:{message:"<json>"}}; the inner json
is {type:"conversation", conversation:{conv:{status:"success", type, cid, ...}}}):
  conv_post_message_new          NEWMESSAGE {convlst, msg, conversations[the stored message]}
                                 to the other members
  conv_post_message_delivery     CONVDELIVERY {user, msgid, sendingdivtime} to the other members
  conv_post_message_readreceipt  CONVREADRECEIPT {user, msgid, sendingdivtime} to the other members
  conv_create_new_conv, conv_1_to_1_new (a new pair), conv_add_user, conv_get_userlist (an add)
                                 ADDUSER {invitedby, msg, users[{user, conversation_name,
                                 privilege{RW,isadmin,archival,visibility,crtime}}]} to the added
                                 members and (for an add) the members already there
  conv_edit_user, conv_delete_user, conv_leave_conv
                                 EDITUSER {sender, user, msg, name, privileges{...}} to the
                                 members (a removed member gets visibility N)
  conv_info_edit_name            CONVUPDATE {sender, msg, convname} to the other members
  conv_delete_conv               DELETECONV {msg} to the other members
Only answered successes are sent on. The socket server's address: $SOCKET_EMIT_URL or
http://127.0.0.1:8702/emit. If the socket server is not running the event is dropped (logged by
backend.py). Python 3 standard library only.
"""

import json
import os
import time
import urllib.request

import backend_chat

EMIT_URL = os.environ.get("SOCKET_EMIT_URL", "http://127.0.0.1:8702/emit")

# cid -> {email: member entry} as last seen, so a removal or a deleted conversation still knows
# whom to tell; conversations created after this module was loaded are the new ones.
_members_seen = {}
_loaded = int(time.time() * 1000)


def _emit(recipients, conv):
    recipients = sorted(set(recipients))
    if not recipients:
        return
    inner = {"type": "conversation", "conversation": {"conv": dict({"status": "success"}, **conv)}}
    body = json.dumps({"to": recipients, "event": "update",
                       "data": {"message": json.dumps(inner)}}).encode("utf-8")
    request = urllib.request.Request(EMIT_URL, data=body, headers={"Content-Type": "application/json"})
    with urllib.request.urlopen(request, timeout=5) as answer:
        answer.read()


def _privilege(member, visible="Y"):
    return {"RW": member["rw"], "isadmin": member["isadmin"], "archival": "N", "visibility": visible,
            "crtime": str(backend_chat._seconds(member["joined"]))}


def _added(backend, conv, emails, inviter):
    # A pair conversation is named after the other person: for the one invited, the inviter.
    name = backend_chat._name_of(backend, inviter) if conv["type"] == "one_on_one" else conv["name"]
    users = [{"user": e, "conversation_name": name, "privilege": _privilege(conv["members"][e])}
             for e in emails]
    _emit([e for e in conv["members"] if e != inviter],
          {"type": "ADDUSER", "cid": conv["cid"], "invitedby": inviter,
           "msg": "%s added %s" % (backend_chat._name_of(backend, inviter),
                                   ", ".join(backend_chat._name_of(backend, e) for e in emails)),
           "users": users})


def _edited(backend, conv, members, sender, target, member, visible, text):
    _emit([e for e in members if e != sender],
          {"type": "EDITUSER", "cid": conv["cid"], "sender": sender, "user": target, "msg": text,
           "name": conv["name"], "privileges": _privilege(member, visible)})


def after_request(backend, request, form, cookies, result):
    status, body, _headers = result
    chat = backend.state.get("chat", {}).get("convs", {})
    answer = body.get("conv", {}) if isinstance(body, dict) else {}
    seen = _members_seen
    try:
        if status != 200 or answer.get("status") != "success":
            return
        session, user = backend.session_user(cookies)
        me = user["email"] if user else None
        cid = answer.get("cid") or form.get("cid", "")
        conv = chat.get(cid)
        now = str(int(time.time()))
        if request == "conv_post_message_new" and conv:
            msgid = answer["conversations"][0]["messageid"]
            message = next(m for m in conv["messages"] if m["messageid"] == msgid)
            others = [e for e in conv["members"] if e != me]
            for email in others:
                _emit([email], {"type": "NEWMESSAGE", "cid": cid, "convlst": str(backend_chat._now()),
                                "msg": answer.get("msg", ""),
                                "conversations": [backend_chat._message_json(backend, message, email)]})
        elif request in ("conv_post_message_delivery", "conv_post_message_readreceipt") and conv:
            kind = "CONVDELIVERY" if request == "conv_post_message_delivery" else "CONVREADRECEIPT"
            _emit([e for e in conv["members"] if e != me],
                  {"type": kind, "cid": cid, "user": me, "msgid": form.get("msgid", ""),
                   "sendingdivtime": now})
        elif request in ("conv_create_new_conv", "conv_1_to_1_new") and conv:
            if cid not in seen and conv["created"] >= _loaded:
                _added(backend, conv, [e for e in conv["members"] if e != me], me)
        elif (request == "conv_add_user" or form.get("conv_type") == "adduserinconversation") and conv:
            added = [u["user"] for u in answer.get("users", [])]
            if added:
                _added(backend, conv, added, me)
        elif request in ("conv_edit_user", "conv_delete_user", "conv_leave_conv"):
            before = seen.get(cid, {})
            target = me if request == "conv_leave_conv" else (form.get("user") or "").strip().lower()
            if target in before:
                gone = conv is None or target not in conv["members"]
                member = before[target] if gone else conv["members"][target]
                text = ("%s left" % backend_chat._name_of(backend, target)) if gone and target == me else \
                    ("%s removed %s" % (backend_chat._name_of(backend, me), backend_chat._name_of(backend, target))
                     if gone else "%s changed %s's rights" % (backend_chat._name_of(backend, me),
                                                               backend_chat._name_of(backend, target)))
                _edited(backend, conv or {"cid": cid, "name": ""}, before, me, target, member,
                        "N" if gone else "Y", text)
        elif request == "conv_info_edit_name" and conv:
            _emit([e for e in conv["members"] if e != me],
                  {"type": "CONVUPDATE", "cid": cid, "sender": me, "convname": conv["name"],
                   "msg": "%s renamed the conversation to %s" % (backend_chat._name_of(backend, me), conv["name"])})
        elif request == "conv_delete_conv" and conv is None:
            _emit([e for e in seen.get(cid, {}) if e != me],
                  {"type": "DELETECONV", "cid": cid,
                   "msg": "%s deleted the conversation" % backend_chat._name_of(backend, me)})
    finally:
        seen.clear()
        for key, c in chat.items():
            seen[key] = {e: dict(m) for e, m in c["members"].items()}
