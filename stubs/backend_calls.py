"""
Stands in for: the video-conference server's room pages at host_video_room
(http://127.0.0.1:8701/room/<room>, the address RediffJitsiMeetViewActivity's WebView loads). It is
not a conference server: no audio or video is carried. GET /room/<room> answers a plain page that
names the room's conversation and its members, read from the chat state backend_chat.py keeps
(backend.state["chat"]["convs"]); the room id is the conversation id without its non-alphanumeric
characters (CallUtils.toRoomId). An unknown room is not answered here (404 from backend.py).
The call signals themselves ("appVideoCall:<room address>" and "appVideoCall:accepted|rejected|
cancelled|busy|...") travel as ordinary chat messages (conv_post_message_new in backend_chat.py).
Loaded by stubs/backend.py; not started on its own. Python 3 standard library only.
"""

import html
import re

ROOM_PATH = "/room/"


def page_for(backend, path):
    if not path.startswith(ROOM_PATH):
        return None
    room = path[len(ROOM_PATH):]
    for conv in backend.state.get("chat", {}).get("convs", {}).values():
        if room and re.sub("[^a-zA-Z0-9]", "", conv["cid"]) == room:
            members = "".join("<li>%s</li>" % html.escape(email) for email in sorted(conv["members"]))
            title = "Video room: %s" % conv["name"]
            return ("<!DOCTYPE html><html><head><meta charset='utf-8'><title>%s</title></head><body>"
                    "<h1>%s</h1><p>Room %s</p><ul>%s</ul></body></html>"
                    % (html.escape(title), html.escape(title), html.escape(room), members))
    return None
