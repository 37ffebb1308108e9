"""
Stands in for: the chat part of the app's backend server (the conv_* and sync_conv requests that
app.journalism.api.JournalistApi sends to <host_api>?searchtype=<request>). Loaded by backend.py
(its EXTENSIONS); each function do_<request>(backend, form, cookies) returns (status, body, headers).

State, in backend.state["chat"]:
  convs  cid -> {cid, name, type (one_on_one | group), created (ms), updated (ms),
                 members: email -> {isadmin, rw, joined}, messages: [message, ...]}
  a message: {messageid, sender, text, time (ms; sent to the app in seconds), replyto, url, urltitle, urlimage, visible,
              delivered: email -> ts, read: email -> ts,
              attachment: {name, size, type, file} (only for a message posted with an uploaded file)}
  seq    the counter behind new conversation and message ids
  uploads  compose key (ckey) -> {owner, cid, file, display, size, type}: the files posted to
         /bn/wupload.cgi, stored under <state-dir>/chat_uploads/<file>

Answered requests (form fields as the app sends them; answers in the JSON its parsers read):
  conv_create_new_conv  convname, [userlist a,b] -> conv{status,cid,conv_name,msg,no_email_ids_found}
                        (CreateGroupParser); the caller becomes the group's admin
  conv_1_to_1_new       userlist, [userlistname] -> conv{status,cid,chatname,users[{user,name}]}
                        (ConversationParser2); an existing pair conversation is reused, with the
                        caller put back in it if he had left it
  conv_get_conv_list    -> conv{status,convlst,conversations[...]} (ConversationListParser2): the
                        caller's conversations with privilege, unread, msgtime, users_count,
                        chatuser[] and the last message
  sync_conv             LAST_SYNC_TIME -> the same, only conversations changed after it
  conv_post_message_new cid, message, msgid, [replytoid, url, urltitle, urlimage,
                        attachment, composekey, size, type] ->
                        conv{status,msg,conversations[{messageid,time}]} (SendMessageParser), or
                        conv{status:failure} + rjournalist.conv.error_msg when not a writing member
                        or when composekey names no file this user uploaded to this conversation;
                        with composekey the message carries that upload as its attachment
                        (attachment=Y, attachment_name, attachment_size, attachment_type in the lists)
  conv_get_message_list_new cid, [offset] -> conv{status,hasmoremsg,offset,limit,count,userlist,
                        conversations[messages, oldest first]} (MessageListParser); pages of 20
                        counted from the newest message
  conv_sync_msgs_list   cid, last_msg_time (seconds) -> the same answer with the messages after
                        last_msg_time, the newest 20 of them (MessageListParser; AlarmSyncService)
  get_conv_mem_count    cid -> conv{status,cid,count,users[{user,name,privilege{RW,archival,isadmin,
                        visibility,crtime}}]} (ConversationUsersParser)
  conv_post_message_readreceipt / conv_post_message_delivery  cid, msgid -> conv{status,msg}
                        (ReadDeliveryParser): marks msgid and the earlier messages of the others as
                        read (and delivered) / delivered by the caller
  topic.<topic>         conv_post_message_new, conv_get_message_list_new and get_conv_mem_count on a
                        cid "topic.<topic>" (a story's comment chat) create that open conversation
                        ("#<topic>", a group) when missing and add the caller as a writing member
  get_conv_categories   -> conv{status,category{domain:[...]}} (FilterCategoriesParser): the filters a
                        dynamic group can be made from, here the e-mail domains of the users
  conv_1_to_1           as conv_1_to_1_new (ConversationParser2)
  conv_sync_updates     -> conv{status,convlst,conversations[...]}, the caller's conversations most
                        recently changed first (ConversationListParser stores the first one's name)
  conv_message_review   cid, msgid a,b, [visible Y|N] -> {responseCode, rjournalist{conv{status,msg,
                        messageids}}} (GenericResponseParser): an admin shows or hides those messages
  conv_invite           email, rowid -> {responseCode, rjournalist{status,contacts{rowid}}}
                        (ContactInviteParser): an invitation mail to email (the outbox), kept in
                        chat["invites"]
  conv_list_follower    -> {responseCode, rjournalist{total,follower[{followername,followerid,...}]}}
                        (FollowersParser): the members of the caller's conversations
All need a signed-in user; without one (no session, or one the server ended) they answer
{"conv": {status failure, errorMessage "Unauthorized Access"}} (Backend.session_ended), on which the
conversation sync logs out. The upload and attachment addresses answer HTTP 401.
The sections further down add: group details and leaving; the attachment upload and
download addresses (post_for /bn/wupload.cgi, file_for /conv/attach); fetch_url_meta_data, the
link preview read from this stub's own pages.
"""

import time

PAGE = 20


def _now():
    return int(time.time() * 1000)


def _seconds(ms):
    """The app keeps message and conversation times in seconds (ChatListAdapter shows time * 1000)."""
    return ms // 1000


def _chat(backend):
    chat = backend.state.setdefault("chat", {})
    chat.setdefault("convs", {})
    chat.setdefault("seq", 0)
    chat.setdefault("uploads", {})
    return chat


def _next(chat):
    chat["seq"] += 1
    return chat["seq"]


def _name_of(backend, email):
    user = backend.state["users"].get(email)
    return user["display_name"] if user else email.split("@")[0]


def _new_conv(chat, cid, name, kind, now):
    conv = {"cid": cid, "name": name, "type": kind, "created": now, "updated": now,
            "members": {}, "messages": []}
    chat["convs"][cid] = conv
    return conv


def _add_member(conv, email, isadmin, now):
    conv["members"].setdefault(email, {"isadmin": "Y" if isadmin else "N", "rw": "RW", "joined": now})


def _open_topic(backend, cid, email):
    """Topic conversations ("topic.<topic>", a story's comment chat) are open: the first member to
    read, post or count it creates it (name "#<topic>", a group), and any signed-in user who does so
    joins it as a writing member."""
    if not cid.startswith("topic.") or len(cid) <= len("topic."):
        return
    chat = _chat(backend)
    now = _now()
    conv = chat["convs"].get(cid) or _new_conv(chat, cid, "#" + cid[len("topic."):], "group", now)
    _add_member(conv, email, False, now)


def _message_json(backend, msg, email):
    others = lambda marks: [{"email": e, "ts": _seconds(ts)} for e, ts in sorted(marks.items()) if e != msg["sender"]]
    out = {"messageid": msg["messageid"], "sender": msg["sender"],
           "senderName": _name_of(backend, msg["sender"]), "text": msg["text"], "time": str(_seconds(msg["time"])),
           "self": "Y" if msg["sender"] == email else "N", "visible": msg["visible"], "attachment": "N",
           "read_status": others(msg["read"]), "delivery_status": others(msg["delivered"])}
    if msg.get("attachment"):
        out.update({"attachment": "Y", "attachment_name": msg["attachment"]["name"],
                    "attachment_size": str(msg["attachment"]["size"]), "attachment_type": msg["attachment"]["type"]})
    for key in ("replyto", "url", "urltitle", "urlimage"):
        if msg.get(key):
            out[key] = msg[key]
    return out


def _conv_json(backend, conv, email):
    member = conv["members"][email]
    unread = sum(1 for m in conv["messages"] if m["sender"] != email and email not in m["read"])
    last = conv["messages"][-1] if conv["messages"] else None
    entry = {"cid": conv["cid"], "name": conv["name"], "type": conv["type"], "unread": str(unread),
             "users_count": len(conv["members"]),
             "privilege": {"RW": member["rw"], "archival": "N", "isadmin": member["isadmin"],
                           "issuperadmin": "N", "visibility": "Y", "crtime": str(_seconds(conv["created"]))},
             "chatuser": [{"email": e, "name": _name_of(backend, e)} for e in sorted(conv["members"])]}
    if last is not None:
        entry["msgtime"] = _seconds(last["time"])
        entry["messages"] = [_message_json(backend, last, email)]
    return entry


def _conv_list(backend, email, since):
    chat = _chat(backend)
    convs = [c for c in chat["convs"].values() if email in c["members"] and c["updated"] > since]
    convs.sort(key=lambda c: c["updated"], reverse=True)
    return 200, {"conv": {"status": "success", "convlst": str(_now()),
                          "conversations": [_conv_json(backend, c, email) for c in convs]}}, []


def do_conv_get_conv_list(backend, form, cookies):
    session, user = backend.session_user(cookies)
    if user is None:
        return backend.session_ended("conv")
    return _conv_list(backend, user["email"], -1)


def do_sync_conv(backend, form, cookies):
    session, user = backend.session_user(cookies)
    if user is None:
        return backend.session_ended("conv")
    try:
        since = int(form.get("LAST_SYNC_TIME", "-1") or -1)
    except ValueError:
        since = -1
    return _conv_list(backend, user["email"], since)


def do_conv_sync_updates(backend, form, cookies):
    """The caller's conversations, the most recently changed first (ConversationListParser stores
    the name of the first one); a caller in no conversation gets a failure."""
    session, user = backend.session_user(cookies)
    if user is None:
        return backend.session_ended("conv")
    status, body, headers = _conv_list(backend, user["email"], -1)
    if not body["conv"]["conversations"]:
        return 200, {"conv": {"status": "failure", "errorMessage": "No conversations"}}, []
    return status, body, headers


def _userlist(form):
    return [e.strip().lower() for e in (form.get("userlist") or "").split(",") if e.strip()]


def do_conv_create_new_conv(backend, form, cookies):
    session, user = backend.session_user(cookies)
    if user is None:
        return backend.session_ended("conv")
    name = (form.get("convname") or "").strip()
    if not name:
        return 200, {"conv": {"status": "failure", "error_msg": "Group name is empty", "conv_name": ""}}, []
    chat = _chat(backend)
    now = _now()
    conv = _new_conv(chat, "grp%d@conv" % _next(chat), name, "group", now)
    _add_member(conv, user["email"], True, now)
    for email in _userlist(form):
        if email in backend.state["users"]:
            _add_member(conv, email, False, now)
    return 200, {"conv": {"status": "success", "cid": conv["cid"], "conv_name": name,
                          "msg": name, "no_email_ids_found": len(conv["members"])}}, []


def do_conv_1_to_1_new(backend, form, cookies):
    session, user = backend.session_user(cookies)
    if user is None:
        return backend.session_ended("conv")
    others = _userlist(form)
    if len(others) != 1 or others[0] not in backend.state["users"] or others[0] == user["email"]:
        return 200, {"conv": {"status": "failure", "error_msg": "No such user"}}, []
    pair = sorted([user["email"], others[0]])
    cid = "%s_1_1_%s" % (pair[0], pair[1])
    chat = _chat(backend)
    conv = chat["convs"].get(cid)
    if conv is None:
        now = _now()
        conv = _new_conv(chat, cid, _name_of(backend, others[0]), "one_on_one", now)
        for email in pair:
            _add_member(conv, email, False, now)
    # A member who left (or blocked) the pair conversation is back in it when he starts it again.
    _add_member(conv, user["email"], False, _now())
    users = [{"user": e, "name": _name_of(backend, e)} for e in pair]
    return 200, {"conv": {"status": "success", "cid": cid, "chatname": _name_of(backend, others[0]),
                          "users": users}}, []


def do_conv_1_to_1(backend, form, cookies):
    """The one-to-one conversation with userlist, as conv_1_to_1_new (ConversationParser2)."""
    return do_conv_1_to_1_new(backend, form, cookies)


def do_conv_post_message_new(backend, form, cookies):
    session, user = backend.session_user(cookies)
    if user is None:
        return backend.session_ended("conv")
    _open_topic(backend, form.get("cid", ""), user["email"])
    email = user["email"]
    conv = _chat(backend)["convs"].get(form.get("cid", ""))
    if conv is None or email not in conv["members"] or conv["members"][email]["rw"] != "RW":
        return 200, {"conv": {"status": "failure"},
                     "rjournalist": {"conv": {"error_msg": "You cannot write to this conversation"}}}, []
    now = _now()
    message = {"messageid": "%d%03d" % (now, _next(_chat(backend)) % 1000), "sender": email,
               "text": form.get("message", ""), "time": now, "visible": "Y",
               "delivered": {}, "read": {}}
    for key, field in (("replyto", "replytoid"), ("url", "url"), ("urltitle", "urltitle"), ("urlimage", "urlimage")):
        if form.get(field):
            message[key] = form[field]
    if form.get("composekey"):
        # The file uploaded to /bn/wupload.cgi under this compose key (ckey) by the same user.
        upload = _chat(backend)["uploads"].get(form["composekey"])
        if upload is None or upload["owner"] != email or upload["cid"] != conv["cid"]:
            return 200, {"conv": {"status": "failure"},
                         "rjournalist": {"conv": {"error_msg": "No uploaded file for this message"}}}, []
        message["attachment"] = {"name": upload["display"], "size": upload["size"],
                                 "type": form.get("type") or upload["type"], "file": upload["file"]}
    conv["messages"].append(message)
    conv["updated"] = now
    return 200, {"conv": {"status": "success", "msg": "Message sent",
                          "conversations": [{"messageid": message["messageid"], "time": str(_seconds(now))}]}}, []


def do_conv_get_message_list_new(backend, form, cookies):
    session, user = backend.session_user(cookies)
    if user is None:
        return backend.session_ended("conv")
    _open_topic(backend, form.get("cid", ""), user["email"])
    email = user["email"]
    conv = _chat(backend)["convs"].get(form.get("cid", ""))
    if conv is None or email not in conv["members"]:
        return 200, {"conv": {"status": "failure", "message": "No such conversation"}}, []
    try:
        offset = max(0, int(form.get("offset") or 0))
    except ValueError:
        offset = 0
    messages = [m for m in conv["messages"] if m["visible"] == "Y"]
    end = len(messages) - offset
    page = messages[max(0, end - PAGE):max(0, end)]
    now = _now()
    for m in page:
        if m["sender"] != email:
            m["delivered"].setdefault(email, now)
    return 200, {"conv": {"status": "success", "hasmoremsg": "Y" if end - PAGE > 0 else "N",
                          "offset": str(offset), "limit": str(PAGE), "count": len(page),
                          "userlist": ",".join(sorted(conv["members"])),
                          "conversations": [_message_json(backend, m, email) for m in page]}}, []


def do_conv_sync_msgs_list(backend, form, cookies):
    """The missed messages of cid: those after last_msg_time (seconds, the newest time the app
    stores), the newest PAGE of them, in the message list's answer; hasmoremsg says more were missed."""
    session, user = backend.session_user(cookies)
    if user is None:
        return backend.session_ended("conv")
    email = user["email"]
    conv = _chat(backend)["convs"].get(form.get("cid", ""))
    if conv is None or email not in conv["members"]:
        return 200, {"conv": {"status": "failure", "message": "No such conversation"}}, []
    try:
        since = int(form.get("last_msg_time") or 0)
    except ValueError:
        since = 0
    missed = [m for m in conv["messages"] if m["visible"] == "Y" and _seconds(m["time"]) > since]
    page = missed[-PAGE:]
    now = _now()
    for m in page:
        if m["sender"] != email:
            m["delivered"].setdefault(email, now)
    return 200, {"conv": {"status": "success", "hasmoremsg": "Y" if len(missed) > PAGE else "N",
                          "offset": "0", "limit": str(PAGE), "count": len(page),
                          "userlist": ",".join(sorted(conv["members"])),
                          "conversations": [_message_json(backend, m, email) for m in page]}}, []


def do_get_conv_mem_count(backend, form, cookies):
    session, user = backend.session_user(cookies)
    if user is None:
        return backend.session_ended("conv")
    _open_topic(backend, form.get("cid", ""), user["email"])
    conv = _chat(backend)["convs"].get(form.get("cid", ""))
    if conv is None or user["email"] not in conv["members"]:
        return 200, {"conv": {"status": "failure", "error_msg": "No such conversation"}}, []
    users = [{"user": e, "name": _name_of(backend, e),
              "privilege": {"RW": m["rw"], "archival": "N", "isadmin": m["isadmin"], "visibility": "Y",
                            "crtime": str(_seconds(m["joined"]))}}
             for e, m in sorted(conv["members"].items())]
    return 200, {"conv": {"status": "success", "cid": conv["cid"], "count": str(len(users)), "users": users}}, []


def _receipt(backend, form, cookies, marks):
    session, user = backend.session_user(cookies)
    if user is None:
        return backend.session_ended("conv")
    email = user["email"]
    conv = _chat(backend)["convs"].get(form.get("cid", ""))
    ids = [m["messageid"] for m in conv["messages"]] if conv is not None and email in conv["members"] else []
    if form.get("msgid") not in ids:
        return 200, {"conv": {"status": "failure", "error_msg": "No such message"}}, []
    now = _now()
    for m in conv["messages"][:ids.index(form["msgid"]) + 1]:
        if m["sender"] != email:
            for mark in marks:
                m[mark].setdefault(email, now)
    conv["updated"] = now
    return 200, {"conv": {"status": "success", "msg": "Updated"}}, []


def do_conv_post_message_readreceipt(backend, form, cookies):
    return _receipt(backend, form, cookies, ("delivered", "read"))


def do_conv_post_message_delivery(backend, form, cookies):
    return _receipt(backend, form, cookies, ("delivered",))


def do_conv_message_review(backend, form, cookies):
    """An admin of cid shows (visible Y, the default) or hides (N) the messages msgid (a,b) ->
    {responseCode:200, rjournalist:{conv{status,msg,messageids}}} (GenericResponseParser); a hidden
    message leaves the message lists."""
    session, user = backend.session_user(cookies)
    if user is None:
        return backend.session_ended("conv")
    conv = _chat(backend)["convs"].get(form.get("cid", ""))
    if conv is None or conv["members"].get(user["email"], {}).get("isadmin") != "Y":
        return 200, {"responseCode": "500", "message": "Only an admin can review messages"}, []
    visible = "N" if form.get("visible") == "N" else "Y"
    wanted = [i.strip() for i in (form.get("msgid") or "").split(",") if i.strip()]
    reviewed = [m for m in conv["messages"] if m["messageid"] in wanted]
    if not reviewed:
        return 200, {"responseCode": "500", "message": "No such message"}, []
    for m in reviewed:
        m["visible"] = visible
    conv["updated"] = _now()
    return 200, {"responseCode": "200", "rjournalist": {"conv": {
        "status": "success", "msg": "%d messages %s" % (len(reviewed), "shown" if visible == "Y" else "hidden"),
        "messageids": ",".join(m["messageid"] for m in reviewed)}}}, []


def do_get_conv_categories(backend, form, cookies):
    session, user = backend.session_user(cookies)
    if user is None:
        return backend.session_ended("conv")
    domains = sorted({email.split("@", 1)[1] for email in backend.state["users"] if "@" in email})
    return 200, {"conv": {"status": "success", "category": {"domain": domains}}}, []


# --- group details, leave --------------------------------------------------------------------
# conv_get_userlist     cid, start, count -> conv{status,cid,count,users[{user,name,privilege{...}}]}
#                       (ConvListUserParser): one page of the members, sorted by e-mail; a
#                       conv_type "adduserinconversation" with user is an add (as conv_add_user)
# conv_add_user         cid, user a,b -> the same with the added members (admins only)
# conv_edit_user        cid, user, privtype isadmin|RW|visibility, privvalue -> conv{status,msg}
#                       (StatusResponseParser); visibility N removes the user: any member may
#                       remove himself (leave), only an admin may remove others or change privileges
# conv_delete_user      cid, user -> conv{status,msg} (StatusResponseParser), admins only
# conv_leave_conv       cid -> conv{status,cid} (ConversationParser): the caller leaves
# conv_delete_conv      cid -> conv{status,cid} (ConversationParser), admins only
# conv_info_edit_name   cid, convname -> conv{status,conversations[the renamed conversation]}
#                       (ConversationListParser2 with 1791), admins only
# A refusal is conv{status:failure,error_msg,errorMessage}.


def _failure(message):
    return 200, {"conv": {"status": "failure", "error_msg": message, "errorMessage": message}}, []


def _member_conv(backend, form, cookies):
    """(user, conv, error answer) for a request on the conversation named by cid."""
    session, user = backend.session_user(cookies)
    if user is None:
        return None, None, backend.session_ended("conv")
    conv = _chat(backend)["convs"].get(form.get("cid", ""))
    if conv is None or user["email"] not in conv["members"]:
        return user, None, _failure("No such conversation")
    return user, conv, None


def _is_admin(conv, email):
    return conv["members"][email]["isadmin"] == "Y"


def _user_json(backend, email, member):
    return {"user": email, "name": _name_of(backend, email),
            "privilege": {"RW": member["rw"], "archival": "N", "isadmin": member["isadmin"],
                          "visibility": "Y", "crtime": str(_seconds(member["joined"]))}}


def _users_answer(backend, conv, emails):
    users = [_user_json(backend, e, conv["members"][e]) for e in emails]
    return 200, {"conv": {"status": "success", "cid": conv["cid"], "count": str(len(users)), "users": users}}, []


def _users_of(form):
    return [e.strip().lower() for e in (form.get("user") or "").split(",") if e.strip()]


def do_conv_add_user(backend, form, cookies):
    user, conv, error = _member_conv(backend, form, cookies)
    if error:
        return error
    if not _is_admin(conv, user["email"]):
        return _failure("Only an admin can add members")
    unknown = [e for e in _users_of(form) if e not in backend.state["users"]]
    if unknown or not _users_of(form):
        return _failure("No such user: %s" % ",".join(unknown))
    now = _now()
    added = []
    for email in _users_of(form):
        if email not in conv["members"]:
            _add_member(conv, email, False, now)
            added.append(email)
    conv["updated"] = now
    return _users_answer(backend, conv, added)


def do_conv_invite(backend, form, cookies):
    """Invites a contact (email, rowid = the contact's serverId on the phone) to the chat: a mail
    from the caller goes to the outbox and the invite is kept in chat["invites"] ->
    {responseCode:200, rjournalist:{status, contacts{rowid}}} (ContactInviteParser)."""
    session, user = backend.session_user(cookies)
    if user is None:
        return backend.session_ended("conv")
    email = (form.get("email") or "").strip().lower()
    if "@" not in email:
        return 200, {"responseCode": "200", "rjournalist": {"status": "failure", "errorMessage": "No e-mail address"}}, []
    invites = _chat(backend).setdefault("invites", {}).setdefault(user["email"], [])
    if email not in invites:
        invites.append(email)
    backend.send_mail(email, "%s invites you to chat" % _name_of(backend, user["email"]),
                      "%s (%s) invites you to chat. Sign up at %s." % (_name_of(backend, user["email"]), user["email"], backend.base))
    return 200, {"responseCode": "200", "rjournalist": {"status": "success",
                                                       "contacts": {"rowid": form.get("rowid") or email}}}, []


def do_conv_get_userlist(backend, form, cookies):
    if form.get("conv_type") == "adduserinconversation":
        return do_conv_add_user(backend, form, cookies)
    user, conv, error = _member_conv(backend, form, cookies)
    if error:
        return error
    try:
        start = max(0, int(form.get("start") or 0))
        count = max(1, int(form.get("count") or 100))
    except ValueError:
        start, count = 0, 100
    return _users_answer(backend, conv, sorted(conv["members"])[start:start + count])


def do_conv_list_follower(backend, form, cookies):
    """The people the caller can add: every member of the caller's conversations, with the number
    of conversations they share -> {responseCode:200, rjournalist:{total, follower[{followername,
    followerid, followeremail, followercity, followercolor, followercount, followerimagename}]}}
    (FollowersParser)."""
    session, user = backend.session_user(cookies)
    if user is None:
        return backend.session_ended("conv")
    shared = {}
    for conv in _chat(backend)["convs"].values():
        if user["email"] in conv["members"]:
            for email in conv["members"]:
                if email != user["email"]:
                    shared[email] = shared.get(email, 0) + 1
    profiles = backend.state.get("profiles", {})
    follower = [{"followername": _name_of(backend, e), "followerid": e, "followeremail": e,
                 "followercity": profiles.get(e, {}).get("location", ""),
                 "followercolor": str(sum(e.encode()) % 8), "followercount": str(n),
                 "followerimagename": "%s/image.php?uid=%s&type=profile" % (backend.base, e)}
                for e, n in sorted(shared.items(), key=lambda item: (-item[1], item[0]))]
    return 200, {"responseCode": "200", "rjournalist": {"total": str(len(follower)), "follower": follower}}, []


def _remove(backend, conv, email):
    del conv["members"][email]
    conv["updated"] = _now()
    if not conv["members"]:
        del _chat(backend)["convs"][conv["cid"]]


def do_conv_edit_user(backend, form, cookies):
    user, conv, error = _member_conv(backend, form, cookies)
    if error:
        return error
    target = (form.get("user") or "").strip().lower()
    if target not in conv["members"]:
        return _failure("%s is not a member" % target)
    privtype, value = form.get("privtype"), form.get("privvalue")
    if privtype == "visibility" and value == "N" and target == user["email"]:
        _remove(backend, conv, target)
        return 200, {"conv": {"status": "success", "msg": "You left the conversation"}}, []
    if not _is_admin(conv, user["email"]):
        return _failure("Only an admin can change members")
    if privtype == "visibility" and value == "N":
        _remove(backend, conv, target)
    elif privtype == "isadmin" and value in ("Y", "N"):
        conv["members"][target]["isadmin"] = value
    elif privtype == "RW" and value in ("RW", "RO"):
        conv["members"][target]["rw"] = value
    else:
        return _failure("Unknown privilege %s=%s" % (privtype, value))
    conv["updated"] = _now()
    return 200, {"conv": {"status": "success", "msg": "Updated"}}, []


def do_conv_delete_user(backend, form, cookies):
    user, conv, error = _member_conv(backend, form, cookies)
    if error:
        return error
    target = (form.get("user") or "").strip().lower()
    if target != user["email"] and not _is_admin(conv, user["email"]):
        return _failure("Only an admin can remove members")
    if target not in conv["members"]:
        return _failure("%s is not a member" % target)
    _remove(backend, conv, target)
    return 200, {"conv": {"status": "success", "msg": "Removed"}}, []


def do_conv_leave_conv(backend, form, cookies):
    user, conv, error = _member_conv(backend, form, cookies)
    if error:
        return error
    _remove(backend, conv, user["email"])
    return 200, {"conv": {"status": "success", "cid": conv["cid"], "msg": "Left"}}, []


def do_conv_delete_conv(backend, form, cookies):
    user, conv, error = _member_conv(backend, form, cookies)
    if error:
        return error
    if not _is_admin(conv, user["email"]):
        return _failure("Only an admin can delete the conversation")
    del _chat(backend)["convs"][conv["cid"]]
    return 200, {"conv": {"status": "success", "cid": conv["cid"], "msg": "Deleted"}}, []


def do_conv_info_edit_name(backend, form, cookies):
    user, conv, error = _member_conv(backend, form, cookies)
    if error:
        return error
    if not _is_admin(conv, user["email"]):
        return _failure("Only an admin can rename the conversation")
    name = (form.get("convname") or "").strip()
    if not name:
        return _failure("Group name is empty")
    conv["name"] = name
    conv["updated"] = _now()
    return 200, {"conv": {"status": "success", "conversations": [_conv_json(backend, conv, user["email"])]}}, []


# --- attachments: upload to host_uploads, download from host_attachments ---------------
# POST /bn/wupload.cgi  multipart: ckey, cid, Filename, upfile1 (the file), login, rm, session_id ->
#                       {"rmail": {status, actualName, size, displayName}} (read by
#                       ChatMessageSendService.uploadConv); the file is stored under
#                       <state-dir>/chat_uploads/ and kept in chat["uploads"][ckey]
# GET  /conv/attach     cid, msgid, download=1, path=1, file_name -> the attachment's bytes
#                       (ChatAttachService), for members of the conversation only

import os
import re
import secrets


def post_for(backend, path, query, form, cookies):
    if path != "/bn/wupload.cgi":
        return None
    session, user = backend.session_user(cookies)
    if user is None:
        return 401, {"rmail": {"status": "failure", "msg": "Sign in to upload"}}, []
    conv = _chat(backend)["convs"].get(form.get("cid", ""))
    upload = form.get("upfile1")
    if conv is None or user["email"] not in conv["members"]:
        return 200, {"rmail": {"status": "failure", "msg": "No such conversation"}}, []
    if not isinstance(upload, dict) or not upload["data"] or not form.get("ckey"):
        return 200, {"rmail": {"status": "failure", "msg": "No file"}}, []
    display = os.path.basename(upload["filename"]) or "file"
    actual = "%s-%s" % (secrets.token_hex(6), re.sub(r"[^A-Za-z0-9._-]", "_", display))
    folder = os.path.join(backend.state_dir, "chat_uploads")
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, actual), "wb") as out:
        out.write(upload["data"])
    _chat(backend)["uploads"][form["ckey"]] = {
        "owner": user["email"], "cid": conv["cid"], "file": actual, "display": display,
        "size": len(upload["data"]), "type": upload.get("type") or "application/octet-stream"}
    backend.save()
    return 200, {"rmail": {"status": "success", "actualName": actual, "size": str(len(upload["data"])),
                           "displayName": display}}, []


def file_for(backend, path, query, cookies):
    if path != "/conv/attach":
        return None
    session, user = backend.session_user(cookies)
    if user is None:
        return 401, {"errorMessage": "Unauthorized Access"}, []
    conv = _chat(backend)["convs"].get(query.get("cid", ""))
    if conv is None or user["email"] not in conv["members"]:
        return 404, {"errorMessage": "No such conversation"}, []
    for m in conv["messages"]:
        if m["messageid"] == query.get("msgid") and m.get("attachment") and m["visible"] == "Y":
            with open(os.path.join(backend.state_dir, "chat_uploads", m["attachment"]["file"]), "rb") as f:
                return 200, f.read(), [], m["attachment"]["type"]
    return 404, {"errorMessage": "No such attachment"}, []


# --- link preview --------------------------------------------------------------------------
# fetch_url_meta_data  url -> conv{status,url,title,content,image} (UrlMetaParser). Nothing is fetched
#                      from outside: only addresses of this stub (its host and port) are read, through
#                      the page_for of the modules beside it (e.g. the story pages /news/<id>.htm);
#                      title from og:title or <title>, content from og:description or the first <p>,
#                      image from og:image (may be empty). Any other address: status failure.

import html as _html
import urllib.parse as _urlparse


def _meta(page, name):
    match = re.search(r"<meta[^>]+property=['\"]%s['\"][^>]+content=['\"]([^'\"]*)['\"]" % re.escape(name), page)
    return _html.unescape(match.group(1)) if match else None


def _tag(page, tag):
    match = re.search(r"<%s[^>]*>(.*?)</%s>" % (tag, tag), page, re.S | re.I)
    return _html.unescape(re.sub(r"<[^>]+>", "", match.group(1))).strip() if match else None


def do_fetch_url_meta_data(backend, form, cookies):
    session, user = backend.session_user(cookies)
    if user is None:
        return backend.session_ended("conv")
    url = (form.get("url") or "").strip()
    parts = _urlparse.urlsplit(url)
    page = None
    if parts.scheme in ("http", "https") and "%s://%s" % (parts.scheme, parts.netloc) == backend.base:
        for module in backend_modules():
            if hasattr(module, "page_for"):
                page = module.page_for(backend, parts.path)
                if page is not None:
                    break
    if page is None:
        return 200, {"conv": {"status": "failure", "url": url, "msg": "No page at this address"}}, []
    return 200, {"conv": {"status": "success", "url": url,
                          "title": _meta(page, "og:title") or _tag(page, "title") or url,
                          "content": _meta(page, "og:description") or _tag(page, "p") or "",
                          "image": _meta(page, "og:image") or ""}}, []


def backend_modules():
    """The stub modules backend.py loaded (its EXTENSIONS), this one included."""
    import sys
    main = sys.modules.get("__main__")
    return getattr(main, "EXTENSIONS", [])
