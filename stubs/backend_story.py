"""
Stands in for: the citizen-journalism part of the app's backend: the media upload
(MediaUploader: multipart POST to <host_api>?searchtype=uploadimage|uploadvideo), publishing a story
(ADD_NEW_PRODUCT, searchtype=addproduct, answered for UploadResponseHandler) and the signed-in
user's story list (PRODUCT_VIEW, answered for StoryListParser). Loaded by stubs/backend.py, which
calls do_<request>(backend, form, cookies) for searchtype=<request>; not started on its own.

The upload body is multipart/form-data; backend.py's Handler.form() reads url-encoded forms only, so
it hands multipart bodies to multipart_form(content_type, raw) below (the field "file" arrives as
{"filename": ..., "data": bytes}).

State: backend.state["story"] = {"uploads": {name: {owner, path, type, size}}, "stories": [...],
"profile": {email: {path, type, name}}, "places": [the gazetteer: name, address, lat, lon, kind]};
the uploaded files are written under <state-dir>/uploads/ (served at GET /uploads/<name>), profile
pictures under <state-dir>/profile/. A published story is also put into backend.state["news"]["stories"] (the shape
backend_news.py keeps), so the news feed (trending 3000) lists it.

Answered requests:
  uploadimage   multipart field "file" (JPEG) -> [{"ui_image_url": <url>}] or [{"error": ...}]
  uploadvideo   multipart field "file" (MP4), headers profileId/privacy/category ->
                {"thum_url": <url>, "ivsid": <id>} or {"error": ...}
  addproduct    image, uimages, profileId, email, headline, content, label, location (URL-encoded),
                unique_key, alttext -> {code: 200, appsmessage} / {code: 500, appsmessage}
                (a repeated unique_key gives the story already stored, not a second one)
  product_view  story_api_type (0 all, 2 published, 1 picked, 3 unpicked), story_launch_scenario
                (0 first page, 1 next page) -> {responseCode: 200, rjournalist: {article_list:[
                {mobile_headline, abstract_report, image_url (URL-encoded), live_url, utime (ms)}]}}
  (get_location is answered by backend_news.py, which adds this module's gazetteer PLACES to its towns)
  delete_profile_image  login, session_id -> rmail{status: success, message} / rmail{status: failure,
                reason} when there is no picture (MailStatusParser)
  image_download splash_image (the address the app shows) -> {splash: {splash_image, splash_timeout}
                (the server config's), changed: Y/N (whether the app's address is out of date)}; sent
                by the account sync (SyncAdapter ALL) through the plain client, which reads nothing
                of the answer (NoOpParser); needs no session
Profile photo (MediaUploader.uploadProfilePhoto, host_profile_details):
  POST /ajaxprism/profiledetails  angular, els, ols, output=json, profilepicture=1, session_id (= Rsc),
                login (= Rl), action=upload, upload_filename, cropimage (Base64 JPEG/PNG) ->
                rmail{status: success, message} / rmail{status: failure, reason}
  GET /image.php?uid=<email>&type=profile[&size=...] -> the user's uploaded picture (image/jpeg or
                image/png); without one the address is left to the other modules (404 if none answers)
  GET /uploads/<name> -> an uploaded story photo or video
These three are answered through backend.py's post_for / file_for hook (post_for(b, path, query, form,
cookies), file_for(b, path, query, cookies) -> (status, body, headers, content_type) or None).
Requests but image_download need a signed-in user (401 otherwise; product_view answers responseCode
307, Backend.session_ended, on which ProductFragment logs out); the session_id and login of the
profile requests must be the caller's own.
"""

import base64
import binascii
import html
import os
import re
import secrets
import time
import urllib.parse

PAGE_SIZE = 20
# The gazetteer GET_LOCATION searches (kept in the state, so an operator can add places there).
PLACES = [("Bengaluru", "Karnataka, India", 12.9716, 77.5946, "town"),
          ("Majestic Bus Station", "Gandhi Nagar, Bengaluru", 12.9767, 77.5713, "place"),
          ("Cubbon Park", "Kasturba Road, Bengaluru", 12.9763, 77.5929, "place"),
          ("Lalbagh Botanical Garden", "Mavalli, Bengaluru", 12.9507, 77.5848, "place"),
          ("Mysuru", "Karnataka, India", 12.2958, 76.6394, "town"),
          ("Mysore Palace", "Sayyaji Rao Road, Mysuru", 12.3052, 76.6552, "place")]
IMAGE_TYPES = (".jpg", ".jpeg", ".png", ".gif", ".webp")


def story_state(backend):
    data = backend.state.setdefault("story", {})
    data.setdefault("uploads", {})
    data.setdefault("stories", [])
    data.setdefault("pages", {})
    data.setdefault("profile", {})
    data.setdefault("places", [dict(zip(("name", "address", "lat", "lon", "kind"), p)) for p in PLACES])
    return data


def multipart_form(content_type, raw):
    """Parses a multipart/form-data body (bytes) into a dict; file fields become
    {"filename", "data"}. For backend.py's Handler.form()."""
    match = re.search(r'boundary="?([^";]+)"?', content_type or "")
    form = {}
    if not match:
        return form
    delimiter = b"--" + match.group(1).encode("latin-1")
    for part in raw.split(delimiter)[1:]:
        if part.startswith(b"--"):
            break
        part = part[2:] if part.startswith(b"\r\n") else part
        head, _, body = part.partition(b"\r\n\r\n")
        if body.endswith(b"\r\n"):
            body = body[:-2]
        headers = head.decode("utf-8", "replace")
        name = re.search(r'name="?([^";\r\n]+)"?', headers)
        filename = re.search(r'filename="([^"]*)"', headers)
        if not name:
            continue
        if filename:
            form[name.group(1)] = {"filename": filename.group(1), "data": body}
        else:
            form[name.group(1)] = body.decode("utf-8", "replace")
    return form


def save_upload(backend, user, upload, kind):
    name = "%s-%s" % (secrets.token_hex(6), re.sub(r"[^A-Za-z0-9._-]", "_", upload["filename"]) or kind)
    folder = os.path.join(backend.state_dir, "uploads")
    os.makedirs(folder, exist_ok=True)
    path = os.path.join(folder, name)
    with open(path, "wb") as out:
        out.write(upload["data"])
    story_state(backend)["uploads"][name] = {"owner": user["email"], "path": path, "type": kind,
                                             "size": len(upload["data"]), "time": int(time.time())}
    return name, "%s/uploads/%s" % (backend.base, name)


def do_uploadimage(backend, form, cookies):
    session, user = backend.session_user(cookies)
    if not user:
        return 401, [{"error": "Sign in to upload."}], []
    upload = form.get("file")
    if not isinstance(upload, dict) or not upload["data"]:
        return 200, [{"error": "No file was sent."}], []
    if not upload["data"].startswith((b"\xff\xd8", b"\x89PNG", b"GIF8", b"RIFF")):
        return 200, [{"error": "%s is not an image." % upload["filename"]}], []
    name, url = save_upload(backend, user, upload, "image")
    return 200, [{"ui_image_url": url}], []


def do_uploadvideo(backend, form, cookies):
    session, user = backend.session_user(cookies)
    if not user:
        return 401, {"error": "Sign in to upload."}, []
    upload = form.get("file")
    if not isinstance(upload, dict) or not upload["data"]:
        return 200, {"error": "No file was sent."}, []
    if upload["data"][4:8] != b"ftyp":
        return 200, {"error": "%s is not an MP4 video." % upload["filename"]}, []
    name, url = save_upload(backend, user, upload, "video")
    return 200, {"thum_url": url, "ivsid": name}, []


def text(form, key):
    return urllib.parse.unquote_plus(form.get(key) or "").strip()


def do_addproduct(backend, form, cookies):
    session, user = backend.session_user(cookies)
    if not user:
        return 401, {"code": 500, "appsmessage": "Sign in to post a story."}, []
    data = story_state(backend)
    key = (form.get("unique_key") or "").strip()
    for story in data["stories"]:
        if key and story["unique_key"] == key and story["owner"] == user["email"]:
            return 200, {"code": 200, "appsmessage": "Your story was already received."}, []
    headline = text(form, "headline")
    content = text(form, "content")
    if not headline or not content:
        return 200, {"code": 500, "appsmessage": "A story needs a headline and some text."}, []
    images = [u for u in (form.get("uimages") or "").split(",") if u and u != "null"]
    now = int(time.time())
    guid = "%d-%s" % (9000 + len(data["stories"]), re.sub(r"[^a-z0-9]+", "-", headline.lower()).strip("-"))
    story = {"guid": guid, "owner": user["email"], "unique_key": key, "headline": headline,
             "content": content, "label": text(form, "label"), "location": text(form, "location"),
             "alttext": form.get("alttext") or "", "images": images, "utime": now,
             "status": "published", "picked": False,
             "live_url": "%s/news/%s.htm" % (backend.base, guid)}
    data["stories"].append(story)
    news = backend.state.get("news")
    if isinstance(news, dict) and isinstance(news.get("stories"), list):
        byline = user.get("display_name") or user["email"]
        news["stories"].append({"guid": guid, "title": headline, "section": "Citizen journalism",
                                "byline": byline, "topic": story["label"].split(",")[0].strip() or "Citizen",
                                "views": 0, "prev_views": 0, "publish_date": now * 1000,
                                "description": re.sub(r"<[^>]+>", "", content)[:200],
                                "link": story["live_url"], "image": images[0] if images else "",
                                "source": "Citizen journalism", "profile_id": form.get("profileId") or "",
                                "profile_name": byline, "screen_name": user.get("username", ""),
                                "profile_image": ""})
    return 200, {"code": 200, "appsmessage": "Your story is published."}, []


def do_product_view(backend, form, cookies):
    session, user = backend.session_user(cookies)
    if not user:
        return backend.session_ended("307")
    data = story_state(backend)
    mode = (form.get("story_api_type") or "0").strip()
    mine = sorted((s for s in data["stories"] if s["owner"] == user["email"]), key=lambda s: -s["utime"])
    if mode == "2":
        mine = [s for s in mine if s["status"] == "published"]
    elif mode == "1":
        mine = [s for s in mine if s["picked"]]
    elif mode == "3":
        mine = [s for s in mine if not s["picked"]]
    pages = data["pages"].setdefault(user["email"], {})
    start = pages.get(mode, 0) if form.get("story_launch_scenario") == "1" else 0
    page = mine[start:start + PAGE_SIZE]
    pages[mode] = start + len(page)
    quote = lambda value: urllib.parse.quote_plus(value or "")
    articles = [{"mobile_headline": quote(s["headline"]),
                 "abstract_report": quote(re.sub(r"<[^>]+>", "", s["content"])[:200]),
                 "image_url": quote(s["images"][0] if s["images"] else ""),
                 "live_url": s["live_url"], "utime": s["utime"] * 1000} for s in page]
    return 200, {"responseCode": "200", "rjournalist": {"article_list": articles}}, []


def page_for(backend, path):
    """GET /uploads/<name> is not HTML; backend.py serves only pages, so a story of this module
    (GET /news/<guid>.htm) is given here when backend_news.py does not hold it."""
    if not (path.startswith("/news/") and path.endswith(".htm")):
        return None
    guid = path[len("/news/"):-len(".htm")]
    for s in story_state(backend)["stories"]:
        if s["guid"] == guid:
            images = "".join("<img src='%s' alt='%s'>" % (html.escape(u, True), html.escape(s["alttext"], True))
                             for u in s["images"])
            return ("<!DOCTYPE html><html><head><meta charset='utf-8'><title>%s</title></head><body>"
                    "<h1>%s</h1>%s<div>%s</div></body></html>"
                    % (html.escape(s["headline"]), html.escape(s["headline"]), images, s["content"]))
    return None


IMAGE_MAGIC = {b"\xff\xd8": "image/jpeg", b"\x89P": "image/png"}


def profile_owner(backend, form, cookies):
    """The signed-in user, when the form's session_id and login are that user's own."""
    session, user = backend.session_user(cookies)
    if not user or form.get("session_id") != session["sid"] or \
            urllib.parse.unquote(form.get("login") or "").lower() != user["email"]:
        return None
    return user


def do_image_download(backend, form, cookies):
    splash = dict(backend.state["config"]["@attributes"].get("splash") or {})
    changed = (form.get("splash_image") or "") != (splash.get("splash_image") or "")
    return 200, {"splash": splash, "changed": "Y" if changed else "N"}, []


def do_delete_profile_image(backend, form, cookies):
    user = profile_owner(backend, form, cookies)
    if not user:
        return 401, {"rmail": {"status": "failure", "reason": "Sign in again."}}, []
    picture = story_state(backend)["profile"].pop(user["email"], None)
    if not picture:
        return 200, {"rmail": {"status": "failure", "reason": "You have no profile photo."}}, []
    if os.path.exists(picture["path"]):
        os.remove(picture["path"])
    return 200, {"rmail": {"status": "success", "message": "Your profile photo is removed."}}, []


def post_for(backend, path, query, form, cookies):
    if path != "/ajaxprism/profiledetails":
        return None
    user = profile_owner(backend, form, cookies)
    if not user:
        return 401, {"rmail": {"status": "failure", "reason": "Sign in again."}}, [], None
    if form.get("action") != "upload" or form.get("profilepicture") != "1":
        return 200, {"rmail": {"status": "failure", "reason": "Unknown action."}}, [], None
    try:
        data = base64.b64decode(form.get("cropimage") or "")
    except (binascii.Error, ValueError):
        data = b""
    kind = IMAGE_MAGIC.get(data[:2])
    if not kind:
        return 200, {"rmail": {"status": "failure", "reason": "The photo is not a JPEG or PNG image."}}, [], None
    folder = os.path.join(backend.state_dir, "profile")
    os.makedirs(folder, exist_ok=True)
    target = os.path.join(folder, re.sub(r"[^A-Za-z0-9._-]", "_", user["email"]))
    with open(target, "wb") as out:
        out.write(data)
    story_state(backend)["profile"][user["email"]] = {"path": target, "type": kind,
                                                      "name": form.get("upload_filename") or "",
                                                      "time": int(time.time())}
    return 200, {"rmail": {"status": "success", "message": "Your profile photo is changed."}}, [], None


def file_for(backend, path, query, cookies):
    data = story_state(backend)
    if path == "/image.php":
        picture = data["profile"].get(urllib.parse.unquote(query.get("uid") or "").strip().lower())
        if not picture:
            return None  # another module (backend_contacts.py) may draw an avatar for the uid
    elif path.startswith("/uploads/"):
        picture = data["uploads"].get(path[len("/uploads/"):])
        if picture:
            picture = dict(picture, type="video/mp4" if picture["type"] == "video" else "image/jpeg")
    else:
        return None
    if not picture or not os.path.exists(picture["path"]):
        return 404, {"errorMessage": "no such picture"}, [], None
    with open(picture["path"], "rb") as f:
        return 200, f.read(), [], picture["type"]
