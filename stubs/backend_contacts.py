"""
Stands in for: the contacts part of the app's backend server (the address book and the groups made
from categories, that app.journalism.api.JournalistApi sends to <host_api>?searchtype=<request>).
Loaded by backend.py (its EXTENSIONS, after backend_chat.py, whose answers come first); each
function do_<request>(backend, form, cookies) returns (status, body, headers).

State: the users of backend.state["users"] are the company directory; conversations are the ones
backend_chat.py keeps in backend.state["chat"].

Answered requests (form fields as the app sends them; answers in the JSON its parsers read):
  fetch_address_book       -> rmail{status:"Success", contact[{email,fname,lname}]} (AddressBookParser):
                           every other user of the server, the name split from the display name
  conv_create_dynamic_grp  convname, filter_value 1 (everybody) | key_filters_tag [key, ...] with
                           <key> [value, ...] (a Bundle's lists arrive as "[a, b]"; the key "domain"
                           matches the e-mail domain) -> conv{status,cid,conv_name,msg,
                           no_email_ids_found} (CreateGroupParser); the caller is the group's admin,
                           every matching user a member
All need a signed-in user; without one the answer says "Unauthorized Access" in the request's
envelope (rmail / conv, Backend.session_ended).

Files: file_for(backend, path, query, cookies) answers GET /image.php?uid=<e-mail or id>&type=profile
with the user's profile picture (ChatFragment's shortcut icon, the contacts' avatars) when no earlier
module (backend_story.py keeps uploaded photos) has one: a PNG in a colour of its own per uid.
backend.py calls it for GET paths it doesn't answer itself.
"""

import hashlib
import struct
import zlib

import backend_chat


def _names(user):
    parts = (user.get("display_name") or user["email"].split("@")[0]).split(None, 1)
    return parts[0], parts[1] if len(parts) > 1 else ""


def do_fetch_address_book(backend, form, cookies):
    session, user = backend.session_user(cookies)
    if user is None:
        return backend.session_ended("rmail")
    contacts = []
    for email, other in sorted(backend.state["users"].items()):
        if email != user["email"]:
            first, last = _names(other)
            contacts.append({"email": email, "fname": first, "lname": last})
    return 200, {"rmail": {"status": "Success", "contact": contacts}}, []


def _list(value):
    """A Bundle's ArrayList as the app sends it: "[a, b]"."""
    return [v.strip() for v in (value or "").strip().strip("[]").split(",") if v.strip()]


def _matches(email, filters):
    for key, values in filters.items():
        if key == "domain" and email.split("@", 1)[-1] not in values:
            return False
    return True


def do_conv_create_dynamic_grp(backend, form, cookies):
    session, user = backend.session_user(cookies)
    if user is None:
        return backend.session_ended("conv")
    name = (form.get("convname") or "").strip()
    if not name:
        return 200, {"conv": {"status": "failure", "error_msg": "Group name is empty"}}, []
    if form.get("filter_value") == "1":
        filters = {}
    else:
        filters = {key: _list(form.get(key)) for key in _list(form.get("key_filters_tag"))}
        unknown = [key for key in filters if key != "domain"]
        if not filters or unknown:
            return 200, {"conv": {"status": "failure", "error_msg": "Unknown filter %s" % ",".join(unknown)}}, []
    chat = backend_chat._chat(backend)
    now = backend_chat._now()
    conv = backend_chat._new_conv(chat, "dgrp%d@conv" % backend_chat._next(chat), name, "dynamic_group", now)
    backend_chat._add_member(conv, user["email"], True, now)
    for email in sorted(backend.state["users"]):
        if _matches(email, filters):
            backend_chat._add_member(conv, email, False, now)
    return 200, {"conv": {"status": "success", "cid": conv["cid"], "conv_name": name,
                          "msg": "Group created", "no_email_ids_found": len(conv["members"])}}, []


def _png(width, height, rgb):
    row = b"\x00" + bytes(rgb) * width
    chunk = lambda kind, data: (struct.pack(">I", len(data)) + kind + data
                                + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


def file_for(backend, path, query, cookies=None):
    """The answer (status, body, headers, content type) to GET /image.php?uid=..., or None."""
    if path != "/image.php" or not query.get("uid"):
        return None
    return 200, _png(120, 120, hashlib.sha256(query["uid"].lower().encode("utf-8")).digest()[:3]), [], "image/png"
