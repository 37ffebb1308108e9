#!/usr/bin/env python3
"""
Stands in for: the app's backend server, i.e. the REST API that app.journalism.api.JournalistApi
calls (POST <host_api>?searchtype=<request>, form values, answers in the JSON envelopes the parsers
in app/journalism/parser read: "rmail", "@attributes", "rjournalist", top-level config), and the
account web pages around it (e-mail verification link, forgotten password, SAML sign-in page).
hosts.xml points host_api and the other :8701 addresses here.

Start:  python3 stubs/backend.py [--port 8701] [--state-dir target/stubs/backend]
                                 [--user EMAIL:PASSWORD ...] [--saml-domain DOMAIN ...]
Stop:   Ctrl-C or SIGTERM (state is saved, the port is released, exit code 0).
Only the Python 3 standard library is used, plus the machine's `openssl` and `keytool` commands
(and a bcprov jar from ~/.m2, or $BCPROV_JAR) for the push certificates.

Listens on 127.0.0.1 only. State (users and password hashes, sessions, OTPs, device tokens, server
config and menu, short links, the outbox of mails and SMS, generated certificates) lives in
<state-dir>/state.json and <state-dir>/certs/, and is kept across restarts.

Answered requests (searchtype = the SyncType name in lower case):
  login          user_name, password -> rmail{Rl,Rm,Rsc,Rt,ols,els,show_button} beside the server
                 config (the `config` answer's keys) + Set-Cookie Rl/Rm/Rsc/Rt (Rl = the plain e-mail
                 address, which the app stores as the user's e-mail), or rmail{msg} (ChatLoginParser);
                 for a two-factor user rmail{twoFA=1, twoFAUrl=/login/2fa?token=} and the code by mail
  sign_up        username, password, email -> @attributes responsecode 203 (verification mail sent) / 206
  email_verify   email -> @attributes 200 (mail sent again) / 206 (PrcIdParser)
  saml_check     domain_val -> rmail{status,url} (MailResponseParser); url = /login/saml on this server
  get_mobile_otp phone_number, countryCode, username -> @attributes 200/206; the SMS goes to the outbox
  verify_otp     phone_number, verfiy_otp, countryCode, username -> @attributes 200 with profileId, email,
                 display_name, show=Happening, config (OtpVerifyParser) + session cookies / 206
  logout, logout_new             -> rmail{result} (LogoutParser); ends the session, expires the cookies
  config         -> {MQTT_VERSION, inviteMessage, @attributes{appversion, menu[], ActionItems[],
                    ListViewContextMenu, Search, tooltip, splash, ...}} (SettingsJsonParser)
  config_sync    -> rmail{show_button} of the session user (ChatButtonParser)
  update_device_token  device_token, deviceId -> {status, message, errorMessage} (ErrorParser)
  certificate_download filename = usercalist.pem | usercert.pem | userprivkey.pem | mystore.bks -> the
                 file as plain text (the .bks Base64); CA and per-user client certificates are
                 generated with openssl, the BKS store with keytool (store password = the app's
                 R.string.mystore_password, key password CHANGE_ME as PushService uses them)
  shorten_url    shorten_url = Base64(url) -> rjournalist{status,shorturl,message}; GET /s/<id> redirects
Web pages: GET /verify?token=  GET|POST /ajaxprism/forgotpwd.php  GET|POST /reset  GET|POST /login/saml
GET|POST /login/2fa?token= (the mailed code); both sign-in pages end by handing the login answer to the
app's JavaScript bridge rediffBolUserLogin.postLoginResponse. GET /apps/<name>: a published app file.
Operator pages: GET /stub/outbox (mails and SMS "sent"), GET /stub/state (users without hashes, sessions,
devices), GET|PUT /stub/config (the server config and menu sent by `config`), PUT /stub/saml_domains
and PUT /stub/two_factor (JSON lists of domains / e-mail addresses), PUT /stub/rights ({"<email>":
{"rbolchat": 0, ...}}: changes those users' chat rights, the show_button of their login answers),
PUT /stub/apps/<name>?version=N (publishes an app file: the config's appversion becomes N and app_link
points at /apps/<name>).
PUT /stub/sessions/expire?email= ends that user's sessions (the app's next request finds it ended).
A request that needs a signed-in user, without a valid Rsc/Rm cookie pair (no session, or one the
server ended), is answered the way its parser reads an ended session (Backend.session_ended, which
the modules call): the conversation answers {"conv": {status failure, errorMessage "Unauthorized
Access"}}, the news, story and guru answers responseCode 307. Requests whose parser reads no ended
session answer HTTP 401 (BaseHttpClient -> UnauthorizedException): config_sync, update_device_token,
certificate_download, and the chat attachment and upload addresses.

The modules beside this file answer the other requests (each header says how):
  backend_news.py      trending, get_suggestion, read_it_later, follow_topic, unfollow_topic,
                       followed_topic_list, digest_list, stock_gainers_losers, get_location_list,
                       get_location, get_authors, section, conversations, money_sns, home_trending;
                       the story pages (/news/<id>.htm), the shop (/mshop/...) and the device help page
  backend_chat.py      conv_create_new_conv, conv_1_to_1_new, conv_get_conv_list, sync_conv,
                       conv_post_message_new, conv_get_message_list_new, conv_sync_msgs_list,
                       get_conv_mem_count, conv_post_message_readreceipt, conv_post_message_delivery,
                       get_conv_categories, conv_get_userlist, conv_add_user, conv_edit_user,
                       conv_delete_user, conv_leave_conv, conv_delete_conv, conv_info_edit_name,
                       fetch_url_meta_data, conv_1_to_1, conv_sync_updates, conv_message_review,
                       conv_invite, conv_list_follower; the chat upload (/bn/wupload.cgi) and attachments (/conv/attach)
  backend_story.py     uploadimage, uploadvideo, addproduct (ADD_NEW_PRODUCT, whose Bundle names this
                       searchtype), product_view, image_download, delete_profile_image; the profile photo
                       (/ajaxprism/profiledetails, /image.php) and uploads (/uploads/<name>)
  backend_contacts.py  fetch_address_book, conv_create_dynamic_grp; /image.php avatars when no uploaded
                       photo answers
  backend_guru.py      guru_trending, guru_home, guru_follow, guru_unfollow, userinfo_edit_name,
                       guru_topic_headline, get_topic_list, get_guru_list, follow_topics, follow_gurus,
                       conv_keep_alive, follow_author, guru_suggestion
  backend_calls.py     the video room pages (/room/<room>)
Besides do_<request>, page_for and the real-time hooks, a module may answer other addresses:
file_for(backend, path, query, cookies) for GET and post_for(backend, path, query, form, cookies) for POST return
None for a path they don't own, else (status, body, headers[, content_type]) with body a dict, str or bytes.

Not answered (HTTP 404 with {"errorMessage": ...}), because nothing in the app sends them:
  all, get_count, conv_sync_cdata   no case in RediffNewsCenterService.performRequest (ALL is the
                                    account sync, which sends config, image_download and trending)
  add_new_product                   sent as searchtype=addproduct (UploadAttachmentService)
The modules also answer the dispatch cases no screen sends (conversations and money_sns: only
SyncAdapter cases for "toUpdate" extras no caller sets, conversations also BlogHomeFragment with
FILTER_TYPE 1700, which no screen opens; conv_list_follower: FilterDialogFragment with filterType 11,
which nothing opens; conv_1_to_1, conv_invite, conv_sync_updates, conv_message_review,
guru_suggestion, home_trending: no caller opens a session with these types); DispatchCasesTest sends them.
The money site (host_money_site, /money/index.html) is served by backend_news.py.
"""

import argparse
import base64
import copy
import hashlib
import html
import json
import os
import re
import secrets
import shutil
import signal
import subprocess
import sys
import tempfile
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HOST = "127.0.0.1"
API_PATH = "/core/6.0/rjournalist"
# The app opens mystore.bks with R.string.mystore_password and its key with this passphrase
# (PushService.connect); the store password is read from the app's strings.xml.
KEY_PASSPHRASE = "CHANGE_ME"
CERT_FILES = ("usercalist.pem", "usercert.pem", "userprivkey.pem", "mystore.bks")
OTP_TTL = 300
OTP_TRIES = 5
EMAIL_RE = re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$")


EXTENSIONS = []
for _name in ("backend_chat", "backend_news", "backend_story", "backend_contacts", "backend_guru",
              "backend_socket", "backend_push", "backend_calls"):
    try:
        EXTENSIONS.append(__import__(_name))
    except ImportError:
        pass


def log(*parts):
    print(time.strftime("%H:%M:%S"), *parts, file=sys.stderr, flush=True)


def default_config():
    """The server configuration and menu that `config` sends, kept in the state (PUT /stub/config)."""
    def item(menu_id, name, rank, action):
        return {"Name": name, "MenuId": menu_id, "Level": 0, "Parent": -1, "Rank": rank,
                "NotifCount": 0, "ActionType": "Activity", "Action": action}
    return {
        "MQTT_VERSION": 2,
        "inviteMessage": "Join me on the chat: install the app and sign in with your e-mail.",
        "@attributes": {
            "version": "1",
            "appversion": "1",
            "app_link": "",
            "refreshinterval": "4",
            "appId": "1",
            "SearchSNS": "1",
            "SearchSNSUrl": "",
            "launchmenuid": "1700",
            "max_drawer_open_count": "3",
            "close_drawer_time": "2000",
            "LoadMoreLimit": "200",
            "SyncCount": "20",
            "LoadMoreCount": "20",
            "max_upload_size": "10",
            "tooltip": {
                "home": "Swipe from the left edge to open the menu",
                "login": "Sign in to chat with your colleagues",
                "chat": {"attachment": "Attach photos, videos and documents",
                         "emoji": "Add an emoji", "recorder": "Hold to record a voice message",
                         "invitation": "Schedule a live chat"},
                "guru": {"chat": "Message this guru", "name": "Edit your name",
                         "location": "Set your location", "following": "People you follow"},
                "convsettings": {"admin": "Make admin", "rw": "Allow or stop writing",
                                 "delete": "Remove from the conversation"},
            },
            "splash": {"splash_image": "", "splash_timeout": "1000"},
            "menu": [
                item(1000, "Happening Now", 100, "Home"),
                item(2100, "Daily Digest", 200, "Daily Digest"),
                item(1400, "News Guru", 300, "GuruFragment"),
                item(2200, "Money Wiz", 400, "Money"),
                item(1700, "Conversations", 500, "Conversation"),
                item(1600, "Settings", 600, "Settings"),
                item(2500, "Shopping", 650, "Shopping"),
                item(1200, "Saved Stories", 700, "SavedStoriesFragment"),
                item(2000, "Followed topics", 750, "BlogHomeFragment"),
                item(1303, "Write a story", 800, "BlogPostFragment"),
                item(1302, "My Stories", 850, "ProductFragment"),
                item(1355, "Drafts", 900, "BlogDraftsFragment"),
            ],
            "ActionItems": [{"Name": "search", "Visible": 1}, {"Name": "filter", "Visible": 1}],
            "ListViewContextMenu": {"Items": [
                {"Name": "Share", "parent": "1000", "MenuId": 1, "Rank": 1},
                {"Name": "Save", "parent": "1000", "MenuId": 2, "Rank": 2},
            ]},
            "Search": {
                "SearchUrl": "", "SearchCount": "20",
                "SearchFilter": [
                    {"Name": "Title", "parent": 1000, "search_id": 1051, "Key": "title"},
                    {"Name": "Author", "parent": 1000, "search_id": 1052, "Key": "author"},
                    {"Name": "Section", "parent": 1000, "search_id": 1053, "Key": "section"},
                    {"Name": "Title", "parent": 3000, "search_id": 1051, "Key": "title"},
                    {"Name": "Author", "parent": 3000, "search_id": 1052, "Key": "author"},
                    {"Name": "Section", "parent": 3000, "search_id": 1053, "Key": "section"},
                ],
            },
        },
    }


DEFAULT_RIGHTS = {"rbolchat": 1, "rbolchatupload": 1, "rbolchatdownload": 1, "rbolchatcreategroup": 1,
                  "rbolchatcreatedynamicgroup": 1, "rbolindividualchat": 1}


class Backend:
    """All server state and the request handlers. One lock guards the state."""

    def __init__(self, state_dir, port, saml_domains):
        self.state_dir = os.path.abspath(state_dir)
        self.cert_dir = os.path.join(self.state_dir, "certs")
        self.state_file = os.path.join(self.state_dir, "state.json")
        self.base = "http://%s:%d" % (HOST, port)
        self.lock = threading.RLock()
        os.makedirs(self.cert_dir, exist_ok=True)
        self.state = {"users": {}, "sessions": {}, "otps": {}, "tokens": {}, "devices": {},
                      "short": {}, "outbox": [], "config": default_config(), "saml_domains": []}
        if os.path.exists(self.state_file):
            with open(self.state_file, encoding="utf-8") as f:
                self.state.update(json.load(f))
        for d in saml_domains:
            if d.lower() not in self.state["saml_domains"]:
                self.state["saml_domains"].append(d.lower())
        self.store_password = read_store_password()

    def notify(self, event, recipients, data):
        """Hands a server event (a new message, a receipt, an invitation...) for the e-mail addresses in
        recipients to each module's on_event(backend, event, recipients, data): the real-time
        modules send it on (socket.io, MQTT)."""
        for module in EXTENSIONS:
            if hasattr(module, "on_event"):
                try:
                    module.on_event(self, event, recipients, data)
                except Exception as e:
                    log("event", event, "not sent by", module.__name__, e)

    def save(self):
        with self.lock:
            tmp = self.state_file + ".tmp"
            with open(tmp, "w", encoding="utf-8") as f:
                json.dump(self.state, f, indent=1, sort_keys=True)
            os.replace(tmp, self.state_file)

    # ---- users and sessions -------------------------------------------------------------------

    @staticmethod
    def hash_password(password, salt):
        return hashlib.pbkdf2_hmac("sha256", password.encode("utf-8"), bytes.fromhex(salt), 100000).hex()

    def add_user(self, email, password, username="", verified=False):
        email = email.strip().lower()
        salt = secrets.token_hex(16)
        user = {"email": email, "username": username or email.split("@")[0],
                "display_name": username or email.split("@")[0], "salt": salt,
                "hash": self.hash_password(password, salt), "verified": verified, "phone": None,
                "rights": dict(DEFAULT_RIGHTS), "created": int(time.time())}
        self.state["users"][email] = user
        return user

    def check_password(self, email, password):
        user = self.state["users"].get((email or "").strip().lower())
        if user and password is not None and secrets.compare_digest(
                user["hash"], self.hash_password(password, user["salt"])):
            return user
        return None

    def new_session(self, user):
        sid = secrets.token_hex(16)
        session = {"sid": sid, "email": user["email"], "rm": secrets.token_hex(20),
                   "rt": str(int(time.time())), "ols": secrets.token_hex(8), "els": secrets.token_hex(8),
                   "created": int(time.time())}
        self.state["sessions"][sid] = session
        return session

    def session_user(self, cookies):
        session = self.state["sessions"].get(cookies.get("Rsc", ""))
        if session and cookies.get("Rm") == session["rm"]:
            user = self.state["users"].get(session["email"])
            if user:
                return session, user
        return None, None

    @staticmethod
    def session_ended(envelope):
        """The answer to a request that needs a session when the session is missing or ended, read
        the way the request's parser reads an ended session: "conv" (the conversation parsers; "rmail"
        for the address book, in its own envelope) gives
        status failure with errorString "Unauthorized Access", on which the conversation sync logs out
        (SyncJobService, AlarmSyncBroadcastReceiver, PreviewScreenOwner); "307" gives responseCode 307,
        on which the news, story and guru screens broadcast "forcelogout"."""
        if envelope != "307":
            return 200, {envelope: {"status": "failure", "errorMessage": "Unauthorized Access",
                                    "error_msg": "Unauthorized Access", "message": "Unauthorized Access"}}, []
        # TopicAndStoryParser reads responseCode only under status Success.
        return 200, {"status": "Success", "responseCode": "307", "errorMessage": "Please sign in again."}, []

    @staticmethod
    def session_cookies(session):
        values = {"Rl": session["email"], "Rm": session["rm"],
                  "Rsc": session["sid"], "Rt": session["rt"]}
        return ["%s=%s; Path=/" % (k, v) for k, v in values.items()]

    @staticmethod
    def expired_cookies():
        return ["%s=; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT" % k
                for k in ("Rl", "Rm", "Rsc", "Rt")]

    def login_answer(self, user, session):
        """The rmail object ChatLoginParser reads (and the app turns into cookies on the SAML path),
        beside the server config (SettingsJsonParser) that LoginActivity applies after the login."""
        return dict(self.config_for(user),
                    rmail={"Rl": user["email"], "Rm": session["rm"],
                           "Rsc": session["sid"], "Rt": session["rt"], "ols": session["ols"],
                           "els": session["els"], "show_button": dict(user["rights"])})

    def send_mail(self, to, subject, body):
        self.state["outbox"].append({"kind": "mail", "to": to, "subject": subject, "body": body,
                                     "time": int(time.time())})
        log("mail to", to, "-", subject, "-", body)

    def send_sms(self, to, text):
        self.state["outbox"].append({"kind": "sms", "to": to, "sender": "RM-rediff", "text": text,
                                     "time": int(time.time())})
        log("sms to", to, "-", text)

    def new_token(self, kind, email, ttl=86400):
        token = secrets.token_urlsafe(24)
        self.state["tokens"][token] = {"kind": kind, "email": email, "expires": int(time.time()) + ttl}
        return token

    def take_token(self, token, kind):
        entry = self.state["tokens"].get(token or "")
        if not entry or entry["kind"] != kind:
            return None
        del self.state["tokens"][token]
        if entry["expires"] < time.time():
            return None
        return self.state["users"].get(entry["email"])

    def config_for(self, user):
        config = copy.deepcopy(self.state["config"])
        config["@attributes"]["user"] = user["email"] if user else ""
        return config

    # ---- API requests -------------------------------------------------------------------------

    def api(self, request, form, cookies):
        """Returns (status, body, extra headers); body is a dict (JSON) or str (plain text)."""
        handler = getattr(self, "do_" + request, None) if re.fullmatch(r"[a-z0-9_]+", request) else None
        if handler is None and re.fullmatch(r"[a-z0-9_]+", request):
            # The chat and news requests live in backend_chat.py / backend_news.py beside this file,
            # as functions do_<request>(backend, form, cookies).
            for module in EXTENSIONS:
                if hasattr(module, "do_" + request):
                    function = getattr(module, "do_" + request)
                    handler = lambda form, cookies, function=function: function(self, form, cookies)
                    break
        if handler is None:
            return 404, {"errorMessage": "searchtype %s is not answered by this stub" % request}, []
        with self.lock:
            result = handler(form, cookies)
            # The real-time modules (backend_socket.py, backend_push.py) send on what a request
            # changed (a new message, a receipt, an invitation...) to the members it concerns.
            for module in EXTENSIONS:
                if hasattr(module, "after_request"):
                    try:
                        module.after_request(self, request, form, cookies, result)
                    except Exception as e:
                        log("after", request, "failed in", module.__name__, e)
            self.save()
        return result

    def do_login(self, form, cookies):
        email = (form.get("user_name") or "").strip().lower()
        if not email or not form.get("password"):
            return 200, {"rmail": {"msg": "Enter your e-mail address and password."}}, []
        user = self.check_password(email, form.get("password"))
        if not user:
            return 200, {"rmail": {"msg": "The e-mail address or password is wrong."}}, []
        if not user["verified"]:
            return 200, {"rmail": {"msg": "Verify your e-mail address first: open the link sent to %s."
                                          % email}}, []
        if user.get("two_factor"):
            # Two-factor sign-in (ChatLoginParser: twoFA=1 -> 217): the app opens twoFAUrl, where the
            # code mailed now is typed; that page posts the login answer back (postLoginResponse).
            token = self.new_token("2fa", email, OTP_TTL)
            self.state["tokens"][token].update(code="%05d" % secrets.randbelow(100000), tries=0)
            self.send_mail(email, "Your sign-in code", "Sign-in code: %s" % self.state["tokens"][token]["code"])
            return 200, {"rmail": {"twoFA": "1", "twoFAUrl": "%s/login/2fa?token=%s" % (self.base, token)}}, []
        session = self.new_session(user)
        return 200, self.login_answer(user, session), self.session_cookies(session)

    def check_two_factor(self, token, code):
        """(user, message): the user when code is the one mailed for that pending two-factor sign-in."""
        entry = self.state["tokens"].get(token or "")
        if not entry or entry["kind"] != "2fa" or entry["expires"] < time.time():
            self.state["tokens"].pop(token or "", None)
            return None, "The sign-in has expired. Sign in again from the app."
        if (code or "").strip() != entry["code"]:
            entry["tries"] += 1
            if entry["tries"] >= OTP_TRIES:
                del self.state["tokens"][token]
                return None, "Too many wrong codes. Sign in again from the app."
            return None, "The code is wrong."
        del self.state["tokens"][token]
        return self.state["users"].get(entry["email"]), ""

    def do_sign_up(self, form, cookies):
        username = (form.get("username") or "").strip()
        password = form.get("password") or ""
        email = (form.get("email") or "").strip().lower()
        if not username:
            return 200, attributes("206", "Enter a user name."), []
        if not EMAIL_RE.match(email):
            return 200, attributes("206", "Enter a valid e-mail address."), []
        if len(password) < 6:
            return 200, attributes("206", "The password needs at least 6 characters."), []
        if email in self.state["users"]:
            return 200, attributes("206", "An account with %s already exists. Sign in." % email), []
        self.add_user(email, password, username)
        self.mail_verification(email)
        return 200, attributes("203", "Account created. Open the link sent to %s to verify it." % email,
                               email=email), []

    def mail_verification(self, email):
        token = self.new_token("verify", email)
        self.send_mail(email, "Verify your e-mail address",
                       "Open %s/verify?token=%s to verify %s." % (self.base, token, email))

    def do_email_verify(self, form, cookies):
        email = (form.get("email") or "").strip().lower()
        user = self.state["users"].get(email)
        if not user:
            return 200, attributes("206", "No account uses %s." % (email or "this address")), []
        if user["verified"]:
            return 200, attributes("206", "%s is already verified. Sign in." % email), []
        self.mail_verification(email)
        return 200, attributes("200", "A verification link was sent to %s." % email, email=email), []

    def do_saml_check(self, form, cookies):
        domain = (form.get("domain_val") or "").strip().lower()
        if domain and domain in self.state["saml_domains"]:
            url = "%s/login/saml?domain=%s" % (self.base, urllib.parse.quote(domain))
            return 200, {"rmail": {"status": "success", "url": url}}, []
        return 200, {"rmail": {"status": "failure", "url": ""}}, []

    def do_get_mobile_otp(self, form, cookies):
        phone = re.sub(r"\D", "", form.get("phone_number") or "")
        cc = re.sub(r"\D", "", form.get("countryCode") or "")
        if not 3 <= len(phone) <= 16 or not cc:
            return 200, attributes("206", "Enter a valid phone number and country."), []
        session, user = self.session_user(cookies)
        code = "%05d" % secrets.randbelow(100000)
        self.state["otps"]["+%s%s" % (cc, phone)] = {
            "code": code, "expires": int(time.time()) + OTP_TTL, "tries": 0,
            "name": (form.get("username") or "").strip(), "email": user["email"] if user else None}
        self.send_sms("+%s%s" % (cc, phone), "OTP is: %s. It is valid for 5 minutes." % code)
        return 200, attributes("200", "A verification code was sent to +%s %s." % (cc, phone)), []

    def do_verify_otp(self, form, cookies):
        phone = re.sub(r"\D", "", form.get("phone_number") or "")
        cc = re.sub(r"\D", "", form.get("countryCode") or "")
        number = "+%s%s" % (cc, phone)
        entry = self.state["otps"].get(number)
        if not entry or entry["expires"] < time.time():
            self.state["otps"].pop(number, None)
            return 200, attributes("206", "The code has expired. Ask for a new one."), []
        if (form.get("verfiy_otp") or "").strip() != entry["code"]:
            entry["tries"] += 1
            if entry["tries"] >= OTP_TRIES:
                del self.state["otps"][number]
                return 200, attributes("206", "Too many wrong codes. Ask for a new one."), []
            return 200, attributes("206", "The code is wrong."), []
        del self.state["otps"][number]
        session, user = self.session_user(cookies)
        if user is None and entry["email"]:
            user = self.state["users"].get(entry["email"])
        if user is None:
            user = next((u for u in self.state["users"].values() if u.get("phone") == number), None)
        if user is None:
            return 200, attributes("206", "No account uses %s. Sign in with your e-mail first." % number), []
        user["phone"] = number
        name = (form.get("username") or entry["name"] or "").strip()
        if name:
            user["display_name"] = name
        headers = []
        if session is None or session["email"] != user["email"]:
            session = self.new_session(user)
            headers = self.session_cookies(session)
        answer = attributes("200", "Your number %s is verified." % number, profileId=user["email"],
                            email=user["email"], display_name=user["display_name"], show="Happening",
                            config=json.dumps(self.config_for(user)))
        return 200, answer, headers

    def do_logout(self, form, cookies):
        session, user = self.session_user(cookies)
        if session is None:
            return 200, {"rmail": {"result": "logout:failure:not signed in"}}, self.expired_cookies()
        del self.state["sessions"][session["sid"]]
        for device in self.state["devices"].values():
            if device.get("sid") == session["sid"]:
                device["active"] = False
        return 200, {"rmail": {"result": "logout:success"}}, self.expired_cookies()

    do_logout_new = do_logout

    def do_config(self, form, cookies):
        session, user = self.session_user(cookies)
        return 200, self.config_for(user), []

    def do_config_sync(self, form, cookies):
        session, user = self.session_user(cookies)
        if user is None:
            return 401, {"errorMessage": "Unauthorized Access"}, []
        return 200, {"rmail": {"show_button": dict(user["rights"])}}, []

    def do_update_device_token(self, form, cookies):
        session, user = self.session_user(cookies)
        if user is None:
            return 401, {"errorMessage": "Unauthorized Access"}, []
        token = (form.get("device_token") or "").strip()
        device_id = (form.get("deviceId") or "").strip()
        if not token or not device_id:
            return 200, {"status": "failure", "errorMessage": "No device token or device id given."}, []
        self.state["devices"][device_id] = {"email": user["email"], "token": token, "sid": session["sid"],
                                            "active": True, "updated": int(time.time())}
        return 200, {"status": "success", "message": "Device token saved.", "errorMessage": ""}, []

    def do_certificate_download(self, form, cookies):
        session, user = self.session_user(cookies)
        if user is None:
            return 401, {"errorMessage": "Unauthorized Access"}, []
        name = form.get("filename") or ""
        if name not in CERT_FILES:
            return 404, {"errorMessage": "No such file: %s" % name}, []
        try:
            files = self.user_certificates(user["email"])
        except (OSError, subprocess.CalledProcessError) as e:
            log("certificate generation failed:", e)
            return 500, {"errorMessage": "certificate generation failed"}, []
        with open(files[name], "rb") as f:
            data = f.read()
        if name.endswith(".bks"):
            return 200, base64.b64encode(data).decode("ascii"), []
        return 200, data.decode("ascii"), []

    def do_shorten_url(self, form, cookies):
        try:
            url = base64.b64decode(form.get("shorten_url") or "", validate=False).decode("utf-8").strip()
        except (ValueError, UnicodeDecodeError):
            url = ""
        if not re.match(r"^https?://\S+$", url):
            return 200, {"rjournalist": {"status": "Failure", "message": "Not a web address."}}, []
        short = self.state["short"]
        key = next((k for k, v in short.items() if v == url), None)
        if key is None:
            key = to_base62(len(short) + 1000)
            short[key] = url
        return 200, {"rjournalist": {"status": "Success", "shorturl": "%s/s/%s" % (self.base, key),
                                     "message": ""}}, []

    # ---- certificates -------------------------------------------------------------------------

    def ca(self):
        """The CA of the push TLS material, made once: ca.key/ca.pem, and a broker certificate
        for 127.0.0.1 (broker.key/broker.pem) that an MQTT stand-in can serve."""
        key, pem = os.path.join(self.cert_dir, "ca.key"), os.path.join(self.cert_dir, "ca.pem")
        if not os.path.exists(pem):
            run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-sha256", "-days", "3650",
                 "-subj", "/CN=Stub Push CA", "-keyout", key, "-out", pem])
            self.sign(os.path.join(self.cert_dir, "broker"), "/CN=127.0.0.1",
                      "subjectAltName=IP:127.0.0.1,DNS:localhost")
        return key, pem

    def sign(self, stem, subject, ext=None):
        key, pem = os.path.join(self.cert_dir, "ca.key"), os.path.join(self.cert_dir, "ca.pem")
        run(["openssl", "req", "-newkey", "rsa:2048", "-nodes", "-sha256", "-subj", subject,
             "-keyout", stem + ".key", "-out", stem + ".csr"])
        cmd = ["openssl", "x509", "-req", "-sha256", "-days", "825", "-in", stem + ".csr", "-CA", pem,
               "-CAkey", key, "-CAcreateserial", "-out", stem + ".pem"]
        if ext:
            with open(stem + ".ext", "w") as f:
                f.write(ext + "\n")
            cmd += ["-extfile", stem + ".ext"]
        run(cmd)

    def user_certificates(self, email):
        ca_key, ca_pem = self.ca()
        stem = os.path.join(self.cert_dir, "user-" + hashlib.sha1(email.encode()).hexdigest()[:16])
        bks = stem + ".bks"
        if not os.path.exists(stem + ".pem"):
            self.sign(stem, "/CN=" + email)
        if not os.path.exists(bks):
            make_bks(stem, ca_pem, bks, self.store_password)
        return {"usercalist.pem": ca_pem, "usercert.pem": stem + ".pem", "userprivkey.pem": stem + ".key",
                "mystore.bks": bks}


def attributes(code, message, **extra):
    values = {"responsecode": code, "message": message}
    values.update(extra)
    return {"@attributes": values}


def to_base62(n):
    chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
    out = ""
    while n:
        n, r = divmod(n, 62)
        out = chars[r] + out
    return out or "0"


def run(cmd):
    subprocess.run(cmd, check=True, stdout=subprocess.DEVNULL, stderr=subprocess.PIPE)


def read_store_password():
    """R.string.mystore_password of the app, the password PushService opens mystore.bks with."""
    strings = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "res", "values",
                           "strings.xml")
    try:
        with open(strings, encoding="utf-8") as f:
            m = re.search(r'<string name="mystore_password"[^>]*>([^<]*)</string>', f.read())
            if m:
                return html.unescape(m.group(1))
    except OSError:
        pass
    return os.environ.get("MYSTORE_PASSWORD", "changeit")


def bcprov_jar():
    if os.environ.get("BCPROV_JAR"):
        return os.environ["BCPROV_JAR"]
    root = os.path.expanduser("~/.m2/repository/org/bouncycastle")
    found = []
    for folder, _, files in os.walk(root):
        found += [os.path.join(folder, f) for f in files if re.match(r"bcprov-jdk\d+on-[\d.]+\.jar$", f)]
    if not found:
        raise OSError("no bcprov jar found (set BCPROV_JAR)")
    return sorted(found)[-1]


def make_bks(stem, ca_pem, bks, store_password):
    """BKS store with the user's key and chain (alias client, key password CHANGE_ME) and the CA as
    a trusted certificate (alias ca)."""
    provider = ["-providerclass", "org.bouncycastle.jce.provider.BouncyCastleProvider",
                "-providerpath", bcprov_jar()]
    tmp = tempfile.mkdtemp()
    try:
        p12 = os.path.join(tmp, "client.p12")
        run(["openssl", "pkcs12", "-export", "-in", stem + ".pem", "-inkey", stem + ".key", "-certfile", ca_pem,
             "-name", "client", "-out", p12, "-passout", "pass:" + KEY_PASSPHRASE])
        out = os.path.join(tmp, "store.bks")
        run(["keytool", "-importkeystore", "-noprompt", "-srckeystore", p12, "-srcstoretype", "PKCS12",
             "-srcstorepass", KEY_PASSPHRASE, "-srcalias", "client", "-destalias", "client",
             "-destkeystore", out, "-deststoretype", "BKS", "-deststorepass", store_password,
             "-destkeypass", KEY_PASSPHRASE] + provider)
        run(["keytool", "-importcert", "-noprompt", "-trustcacerts", "-alias", "ca", "-file", ca_pem,
             "-keystore", out, "-storetype", "BKS", "-storepass", store_password] + provider)
        shutil.move(out, bks)
    finally:
        shutil.rmtree(tmp, ignore_errors=True)


# ---- web pages ------------------------------------------------------------------------------------

def page(title, body):
    return ("<!DOCTYPE html><html><head><meta charset='utf-8'><title>%s</title></head><body><h1>%s</h1>%s"
            "</body></html>" % (html.escape(title), html.escape(title), body))


def signed_in_page(answer):
    """The page that ends a web sign-in (SAML, two-factor): it hands the login answer (a JSON text) to
    the app's JavaScript bridge (WebPageViewerActivity: rediffBolUserLogin.postLoginResponse)."""
    script = ("<script>var r=%s;if(window.rediffBolUserLogin){rediffBolUserLogin.postLoginResponse(r);}"
              "</script>" % json.dumps(answer).replace("</", "<\\/"))
    return page("Signed in", "<p>Signed in.</p>" + script)


def form_page(title, action, fields, message="", hidden=None):
    parts = ["<p>%s</p>" % html.escape(message)] if message else []
    parts.append("<form method='post' action='%s'>" % html.escape(action))
    for name, value in (hidden or {}).items():
        parts.append("<input type='hidden' name='%s' value='%s'>" % (html.escape(name), html.escape(value)))
    for name, label, kind in fields:
        parts.append("<p><label>%s <input type='%s' name='%s'></label></p>" % (html.escape(label), kind, name))
    parts.append("<p><button type='submit'>%s</button></p></form>" % html.escape(title))
    return page(title, "".join(parts))


class Handler(BaseHTTPRequestHandler):
    backend = None
    server_version = "BackendStub/1"

    def log_message(self, fmt, *args):
        log(self.address_string(), fmt % args)

    def cookies(self):
        jar = {}
        for header in self.headers.get_all("Cookie") or []:
            for part in header.split(";"):
                if "=" in part:
                    k, v = part.split("=", 1)
                    jar[k.strip()] = v.strip()
        return jar

    def form(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        ctype = self.headers.get("Content-Type") or ""
        if ctype.startswith("multipart/form-data"):
            # Story photos and videos (backend_story.py reads the parts).
            for module in EXTENSIONS:
                if hasattr(module, "multipart_form"):
                    return module.multipart_form(ctype, raw)
        raw = raw.decode("utf-8", "replace")
        return {k: v[-1] for k, v in urllib.parse.parse_qs(raw, keep_blank_values=True).items()}

    def reply(self, status, body, headers=(), content_type=None):
        if isinstance(body, (dict, list)):
            data = json.dumps(body).encode("utf-8")
            content_type = content_type or "application/json; charset=utf-8"
        elif isinstance(body, bytes):
            data = body
        else:
            data = body.encode("utf-8")
            content_type = content_type or "text/plain; charset=utf-8"
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        for cookie in headers:
            self.send_header("Set-Cookie", cookie)
        self.end_headers()
        self.wfile.write(data)

    def html(self, status, text, cookies=()):
        self.reply(status, text, cookies, "text/html; charset=utf-8")

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        query = {k: v[-1] for k, v in urllib.parse.parse_qs(url.query).items()}
        b = self.backend
        if url.path == "/stub/outbox":
            with b.lock:
                return self.reply(200, b.state["outbox"])
        if url.path == "/stub/state":
            with b.lock:
                users = {e: {k: v for k, v in u.items() if k not in ("hash", "salt")}
                         for e, u in b.state["users"].items()}
                return self.reply(200, {"users": users, "sessions": b.state["sessions"],
                                        "devices": b.state["devices"], "saml_domains": b.state["saml_domains"],
                                        "short": b.state["short"]})
        if url.path == "/stub/config":
            with b.lock:
                return self.reply(200, b.state["config"])
        if url.path == "/verify":
            with b.lock:
                user = b.take_token(query.get("token"), "verify")
                if user:
                    user["verified"] = True
                b.save()
            if not user:
                return self.html(400, page("Link expired", "<p>This link is not valid any more.</p>"))
            return self.html(200, page("E-mail verified", "<p>%s is verified. Sign in from the app.</p>"
                                       % html.escape(user["email"])))
        if url.path == "/ajaxprism/forgotpwd.php":
            return self.html(200, form_page("Reset password", url.path, [("email", "E-mail", "email")]))
        if url.path == "/reset":
            return self.html(200, form_page("Set password", "/reset", [("password", "New password", "password")],
                                            hidden={"token": query.get("token", "")}))
        if url.path == "/login/saml":
            return self.html(200, form_page("Sign in", "/login/saml", [("email", "E-mail", "email"),
                                                                       ("password", "Password", "password")],
                                            hidden={"domain": query.get("domain", "")}))
        if url.path == "/login/2fa":
            return self.html(200, form_page("Sign-in code", "/login/2fa", [("code", "Code from the mail", "text")],
                                            "Enter the code mailed to you.", {"token": query.get("token", "")}))
        if url.path.startswith("/apps/"):
            path = os.path.join(b.state_dir, "apps", os.path.basename(url.path))
            if os.path.isfile(path):
                with open(path, "rb") as f:
                    return self.reply(200, f.read(), content_type="application/vnd.android.package-archive")
        if url.path.startswith("/s/"):
            with b.lock:
                target = b.state["short"].get(url.path[3:])
            if target:
                self.send_response(302)
                self.send_header("Location", target)
                self.send_header("Content-Length", "0")
                self.end_headers()
                return
        for module in EXTENSIONS:
            if hasattr(module, "file_for"):
                with b.lock:
                    result = module.file_for(b, url.path, query, self.cookies())
                if result is not None:
                    return self.reply(*result)
        for module in EXTENSIONS:
            if hasattr(module, "page_for"):
                with b.lock:
                    body = module.page_for(b, url.path)
                if body is not None:
                    return self.html(200, body)
        self.reply(404, {"errorMessage": "%s is not answered by this stub" % url.path})

    def do_PUT(self):
        url = urllib.parse.urlsplit(self.path)
        query = {k: v[-1] for k, v in urllib.parse.parse_qs(url.query).items()}
        length = int(self.headers.get("Content-Length") or 0)
        b = self.backend
        if url.path.startswith("/stub/apps/") and query.get("version", "").isdigit():
            # A new app version: the file is served at /apps/<name> and the config's appversion and
            # app_link announce it (SettingsJsonParser -> appVerChanged, appLink -> AppUpdateActivity).
            name = os.path.basename(url.path)
            os.makedirs(os.path.join(b.state_dir, "apps"), exist_ok=True)
            with open(os.path.join(b.state_dir, "apps", name), "wb") as f:
                f.write(self.rfile.read(length))
            with b.lock:
                b.state["config"]["@attributes"].update(appversion=query["version"],
                                                        app_link="%s/apps/%s" % (b.base, name))
                b.save()
            return self.reply(200, b.state["config"]["@attributes"])
        if url.path == "/stub/sessions/expire":
            # The server ends every session of a user (as on a password change or an expired login).
            email = query.get("email", "").strip().lower()
            with b.lock:
                ended = [sid for sid, s in b.state["sessions"].items() if s["email"] == email]
                for sid in ended:
                    del b.state["sessions"][sid]
                b.save()
            return self.reply(200, {"email": email, "ended": len(ended)})
        if url.path in ("/stub/saml_domains", "/stub/two_factor"):
            # The mail domains that sign in on the SAML page; the users who sign in with a mailed code.
            try:
                values = [v.strip().lower() for v in json.loads(self.rfile.read(length).decode("utf-8"))]
            except (ValueError, AttributeError, TypeError):
                return self.reply(400, {"errorMessage": "send a JSON list"})
            with b.lock:
                if url.path == "/stub/saml_domains":
                    b.state["saml_domains"] = values
                else:
                    for email, user in b.state["users"].items():
                        user["two_factor"] = email in values
                b.save()
            return self.reply(200, values)
        if url.path == "/stub/rights":
            # The chat rights a user's login and config_sync answers carry (show_button), by e-mail.
            try:
                changes = json.loads(self.rfile.read(length).decode("utf-8"))
                assert isinstance(changes, dict) and all(isinstance(v, dict) for v in changes.values())
            except (ValueError, AssertionError):
                return self.reply(400, {"errorMessage": "send {\"<email>\": {\"<right>\": 0|1}}"})
            with b.lock:
                rights = {}
                for email, change in changes.items():
                    user = b.state["users"].get(email.strip().lower())
                    if user is not None:
                        user["rights"].update(change)
                        rights[user["email"]] = user["rights"]
                b.save()
            return self.reply(200, rights)
        if url.path != "/stub/config":
            return self.reply(404, {"errorMessage": "not found"})
        try:
            config = json.loads(self.rfile.read(length).decode("utf-8"))
            assert isinstance(config, dict) and isinstance(config.get("@attributes"), dict)
        except (ValueError, AssertionError):
            return self.reply(400, {"errorMessage": "send the config object with an @attributes object"})
        with self.backend.lock:
            self.backend.state["config"] = config
            self.backend.save()
        self.reply(200, config)

    def do_POST(self):
        url = urllib.parse.urlsplit(self.path)
        query = {k: v[-1] for k, v in urllib.parse.parse_qs(url.query).items()}
        form = self.form()
        b = self.backend
        if url.path == API_PATH:
            request = (query.get("searchtype") or "").lower()
            status, body, headers = b.api(request, form, self.cookies())
            log("api", request, "->", status)
            return self.reply(status, body, headers)
        if url.path == "/ajaxprism/forgotpwd.php":
            email = (form.get("email") or "").strip().lower()
            with b.lock:
                if email in b.state["users"]:
                    token = b.new_token("reset", email, 3600)
                    b.send_mail(email, "Reset your password", "Open %s/reset?token=%s to set a new password."
                                % (b.base, token))
                b.save()
            return self.html(200, page("Check your mail", "<p>If %s has an account, a reset link was sent.</p>"
                                       % html.escape(email)))
        if url.path == "/reset":
            password = form.get("password") or ""
            if len(password) < 6:
                return self.html(200, form_page("Set password", "/reset",
                                                [("password", "New password", "password")],
                                                "The password needs at least 6 characters.",
                                                {"token": form.get("token", "")}))
            with b.lock:
                user = b.take_token(form.get("token"), "reset")
                if user:
                    user["salt"] = secrets.token_hex(16)
                    user["hash"] = b.hash_password(password, user["salt"])
                    user["verified"] = True
                    for sid in [s for s, v in b.state["sessions"].items() if v["email"] == user["email"]]:
                        del b.state["sessions"][sid]
                b.save()
            if not user:
                return self.html(400, page("Link expired", "<p>This link is not valid any more.</p>"))
            return self.html(200, page("Password changed", "<p>Sign in with the new password.</p>"))
        if url.path == "/login/saml":
            domain = form.get("domain", "")
            email = (form.get("email") or "").strip().lower()
            with b.lock:
                user = b.check_password(email, form.get("password"))
                ok = user is not None and email.endswith("@" + domain) and user["verified"]
                if ok:
                    session = b.new_session(user)
                    answer = json.dumps(b.login_answer(user, session))
                    b.save()
            if not ok:
                return self.html(200, form_page("Sign in", "/login/saml", [("email", "E-mail", "email"),
                                                                           ("password", "Password", "password")],
                                                "Wrong e-mail address or password.", {"domain": domain}))
            return self.html(200, signed_in_page(answer), b.session_cookies(session))
        if url.path == "/login/2fa":
            token = form.get("token", "")
            with b.lock:
                user, message = b.check_two_factor(token, form.get("code"))
                if user:
                    session = b.new_session(user)
                    answer = json.dumps(b.login_answer(user, session))
                b.save()
            if not user:
                return self.html(200, form_page("Sign-in code", "/login/2fa", [("code", "Code from the mail", "text")],
                                                message, {"token": token}))
            return self.html(200, signed_in_page(answer), b.session_cookies(session))
        for module in EXTENSIONS:
            if hasattr(module, "post_for"):
                with b.lock:
                    result = module.post_for(b, url.path, query, form, self.cookies())
                if result is not None:
                    return self.reply(*result)
        self.reply(404, {"errorMessage": "%s is not answered by this stub" % url.path})


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Backend stand-in for the app (see the file header).")
    parser.add_argument("--port", type=int, default=8701)
    parser.add_argument("--state-dir", default=os.path.join(here, "..", "target", "stubs", "backend"))
    parser.add_argument("--user", action="append", default=[], metavar="EMAIL:PASSWORD",
                        help="create (or reset) a verified user at start")
    parser.add_argument("--saml-domain", action="append", default=[], metavar="DOMAIN",
                        help="mail domain that signs in through the SAML page")
    args = parser.parse_args()

    backend = Backend(args.state_dir, args.port, args.saml_domain)
    for spec in args.user:
        email, _, password = spec.partition(":")
        if not EMAIL_RE.match(email.strip()) or not password:
            parser.error("--user needs EMAIL:PASSWORD")
        backend.add_user(email, password, verified=True)
    backend.save()

    Handler.backend = backend
    server = ThreadingHTTPServer((HOST, args.port), Handler)
    server.daemon_threads = True

    def stop(signum, frame):
        log("stopping on signal", signum)
        threading.Thread(target=server.shutdown, daemon=True).start()

    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    log("backend stub on http://%s:%d%s (state in %s)" % (HOST, args.port, API_PATH, backend.state_dir))
    try:
        server.serve_forever()
    finally:
        server.server_close()
        backend.save()
        log("stopped")


if __name__ == "__main__":
    main()
