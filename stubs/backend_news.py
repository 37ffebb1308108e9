"""
Stands in for: the news part of the app's backend (the story feeds, search filters, places, saved
stories, followed topics, digest and market data that app.journalism.api.JournalistApi asks for) and
the news site's web pages (stories, shop, device help). Loaded by stubs/backend.py, which calls
do_<request>(backend, form, cookies) for searchtype=<request>; not started on its own.

State: backend.state["news"] = {"stories": [...], "pages": {apiType: next offset}}. When it is empty
a small set of stories is put in (titles, links on this server's news site (host_news_site),
authors - each byline one person, profile_id, the gurus of backend_guru.py -, sections, topics,
towns, publish times, view counts); the answers are read from that state, filtered and sorted as
each request asks.

Answered requests:
  trending        story_api_type (3000 "Now" newest first, 1000 ranked by views with currrank/prevrank,
                  1051 title / 1052 author / 1053 section search on blogger_api_user_input,
                  1054 hashtag (blogger_api_user_input, spaces as _), 1055 topic feed (topicid), others newest first),
                  story_launch_scenario (0 first page, 1 the next page; the lists the app
                  replaces on each load - 1000, 1100, 2100, 1054, 1055 - are sent whole) ->
                  {responseCode:200, rjournalist:{curr_time,total,headlines[]}} (BloggerHomeListParser)
                  1100 nearby: the stories within NEARBY_KM of latitude/longitude (each story has a town)
  home_trending   -> {responseCode:200, rjournalist:{gurus[{user{firstname,lastname},guruprofile{personid,
                  profile_image}}], topics[{topicname,topicimage,conversationid "topic.<topic>"}]}}
                  (GurusParser): the five most read bylines and topics
  get_location_list  -> {responseCode, rjournalist:{version, towns[], localities[{locality,town,state,y,x,
                  gid}]}} (LocationListParser): the places of the app's src/main/assets/locations.sql
                  (read from that file) and LOCALITIES
  get_location    getLatitude, getLongitude -> {responseCode, rjournalist:{features[{id, properties{name,
                  address (the town), zoom_flag 5 town | 1 locality}, geometry{coordinates}}]}}
                  (MapFeaturesParser): the places within NEARBY_KM, nearest first
  get_authors     -> {rjournalist:{rjournalist:{author_list[{byline_source,id,emailid,name,prcid}]}}}
                  (AuthorsParser): the stories' bylines; prcid is the author's profile_id
  section         -> {sections[{title,id,rank,parent,imageUrl}]} (SectionsParser2): the stories' sections
  get_suggestion  blogger_api_sns (URL-encoded text) -> {rjournalist:{sns:[titles]}} (SuggestionsParser)
  read_it_later   the signed-in user's saved stories (state "saved": {email: {url: story}}); type_string
                  0 saves url_string (title_string, desc_string, image_url_string), 2 removes it ->
                  {rjournalist:{status}}; 1 lists them newest first -> {status, responseCode,
                  rjournalist:{curr_time,total,headlines[]}} (TopicAndStoryParser); without a session
                  responseCode 307 (Backend.session_ended), on which the list broadcasts "forcelogout"
  follow_topic    type_string 3: the signed-in user follows topic_name_string (state "follows":
                  {email: [topic ids]}, "topics": {name: id}) -> {status, rjournalist:{code 200|210,
                  itemid, message}}; unfollow_topic (type_string 5, topic id or name in
                  topic_name_string) -> code 200 | 211 (TopicAndStoryParser)
  conversations   (list 1700) the topics whose comment chat (backend_chat.py "topic.<topic>") has
                  messages, latest talk first -> the followed_topic_list answer (TopicsParser); signed-in
                  users only (responseCode 307 otherwise)
  followed_topic_list  the signed-in user's followed topics -> {responseCode, curr_time,
                  rjournalist:{headlines[{topicid,title,topicname_link,image,description}]}} (TopicsParser)
  digest_list     today's digest: the stories of the last 24 hours, most read first, numbered by position
                  -> {rjournalist:{headlines[{title,news_publish_url,image,description,position,
                  Byline_Source,Byline,byline_screen,byline_image,Profile_Id,topics,publish_date}]}} (MailerParser)
  stock_gainers_losers  the market state ("market": per exchange bse/nse, companies with previous
                  close and last price) -> {responseCode:200, rjournalist:{gainers,losers:{bse,nse:[...]},
                  BSEMarketData, NSEMarketData}} (MarketSharesParser); the top five by percentage change
                  are the gainers, the bottom five the losers
  money_sns       blogger_api_sns -> {rjournalist:{sns[{name,url}]}} (MoneySnsParser): the companies
                  whose name or code matches, url their row on the money site
Web pages: GET /news/<guid>.htm is the story's page (its byline and topic links call the app's
"Android" JavaScript bridge: callGuru, goToChat); /mshop/index.html and /mshop/item/<n>.html the
shop the drawer's "Shopping" entry opens (host_shop_site); /worldnews/mobapphtml/opti_device.html
the device help page (host_device_optimise_page); /money/index.html the money site
(host_money_site), one row per quote, its CompanyURL "#<code>" the row's anchor (see page_for).
"""

import html
import math
import os
import re
import sys
import time
import urllib.parse

PAGE_SIZE = 20

SEED = [
    # title, section, byline, topic, views, hours ago, description
    ("City council approves new metro line to the airport", "India", "Asha Rao", "Metro", 5400, 1,
     "The 18 km line will link the airport with the central business district by 2029."),
    ("Monsoon arrives early over the southern coast", "India", "Vikram Iyer", "Monsoon", 8200, 2,
     "Forecasters expect rainfall above the long-period average this season."),
    ("Markets close higher as banking stocks rally", "Business", "Neha Shah", "Markets", 7100, 3,
     "The benchmark index gained 1.2 per cent led by private lenders."),
    ("National team names squad for the home series", "Sports", "Rahul Menon", "Cricket", 9600, 4,
     "Two uncapped players earn a call-up for the five-match series."),
    ("Startup raises funds to build electric buses", "Business", "Neha Shah", "Electric vehicles", 3900, 6,
     "The company plans to put 500 buses on city roads within two years."),
    ("Scientists map a new species of frog in the Western Ghats", "Science", "Asha Rao", "Wildlife", 2100, 8,
     "The frog was found on a rocky stream bed at 1,200 metres."),
    ("Film festival opens with a record number of entries", "Movies", "Priya Nair", "Cinema", 4400, 10,
     "More than 300 films from 60 countries will be screened this week."),
    ("Metro fares to stay unchanged this year", "India", "Vikram Iyer", "Metro", 3100, 12,
     "The operator said ridership growth covers the higher power costs."),
]


# The town each seed story is about (the nearby feed, 1100, finds them by distance).
STORY_TOWNS = ["Bengaluru", "Chennai", "Mumbai", "Mumbai", "Pune", "Mysuru", "Kolkata", "Bengaluru"]
NEARBY_KM = 50
ASSET_TOWNS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets", "locations.sql")
# A locality the server has beyond the towns and localities the app ships in locations.sql.
LOCALITIES = [("Powai", "Mumbai", "Maharashtra", 19.1176, 72.9060, "601")]


def towns():
    """The server's places: the rows of the app's locations.sql (the towns and localities the app
    ships) and LOCALITIES."""
    rows = []
    with open(ASSET_TOWNS, encoding="utf-8") as f:
        for m in re.finditer(r"VALUES \('((?:[^']|'')*)', '((?:[^']|'')*)', '((?:[^']|'')*)', ([-\d.]+), ([-\d.]+), '(\d+)'\)", f.read()):
            rows.append((m.group(1).replace("''", "'"), m.group(2).replace("''", "'"), m.group(3).replace("''", "'"),
                         float(m.group(4)), float(m.group(5)), m.group(6)))
    return rows + LOCALITIES


def place(row):
    locality, town, state, lat, lon, gid = row
    return {"locality": locality, "town": town, "state": state, "y": str(lat), "x": str(lon), "gid": gid}


def distance_km(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2
    return 6371 * 2 * math.asin(math.sqrt(a))


def slug(text):
    return "".join(c if c.isalnum() else "-" for c in text.lower()).strip("-")


def news(backend):
    data = backend.state.setdefault("news", {})
    if not data.get("stories"):
        now = int(time.time() * 1000)
        stories = []
        bylines = []
        for n, (title, section, byline, topic, views, hours, description) in enumerate(SEED):
            guid = "%d-%s" % (1000 + n, slug(title))
            author = slug(byline)
            if byline not in bylines:
                bylines.append(byline)
            # Each byline is one person (profile_id), the guru of backend_guru.py.
            person = 5000 + bylines.index(byline)
            town = next(t for t in towns() if t[1] == STORY_TOWNS[n] and not t[0])
            stories.append({"guid": guid, "title": title, "section": section, "byline": byline,
                            "town": town[1], "lat": town[3], "lon": town[4],
                            "topic": topic, "views": views, "prev_views": views - 150 * (n % 3),
                            "publish_date": now - hours * 3600 * 1000, "description": description,
                            "link": "%s/news/%s.htm" % (backend.base, guid),
                            "image": "%s/news/images/%s.jpg" % (backend.base, guid),
                            "source": "News Desk", "profile_id": str(person),
                            "profile_name": byline, "screen_name": author,
                            "profile_image": "%s/image.php?uid=%s&type=profile" % (backend.base, person)})
        data["stories"] = stories
    data.setdefault("pages", {})
    return data


def headline(story, rank=None):
    item = {"guid": story["guid"], "title": story["title"], "link": story["link"],
            "description": story["description"], "image": story["image"],
            "publish_date": str(story["publish_date"]), "source": story["source"],
            "byline": story["byline"], "profile_name": story["profile_name"],
            "screen_name": story["screen_name"], "profile_image": story["profile_image"],
            "profile_id": story["profile_id"], "topic": story["topic"], "dispname": story["section"]}
    if rank is not None:
        item["currrank"], item["prevrank"] = str(rank[0]), str(rank[1])
    return item


def ranks(stories, key):
    ordered = sorted(stories, key=lambda s: -s[key])
    return {s["guid"]: i + 1 for i, s in enumerate(ordered)}


def do_trending(backend, form, cookies):
    data = news(backend)
    stories = data["stories"]
    api_type = (form.get("story_api_type") or "3000").strip()
    text = urllib.parse.unquote_plus(form.get("blogger_api_user_input") or "").strip().lower()
    newest = sorted(stories, key=lambda s: -s["publish_date"])
    rank = None
    if api_type == "1000":
        chosen = sorted(stories, key=lambda s: -s["views"])
        now_rank, prev_rank = ranks(stories, "views"), ranks(stories, "prev_views")
        rank = lambda s: (now_rank[s["guid"]], prev_rank[s["guid"]])
    elif api_type == "1051":
        chosen = [s for s in newest if text and text in s["title"].lower()]
    elif api_type == "1052":
        chosen = [s for s in newest if text and (text in s["byline"].lower() or text == s["profile_id"])]
    elif api_type == "1053":
        chosen = [s for s in newest if text and text == s["section"].lower()]
    elif api_type == "1054":
        tag = text.lstrip("#").replace(" ", "_")
        chosen = [s for s in newest if tag and tag == slug(s["topic"]).replace("-", "_")]
    elif api_type == "1100":
        try:
            lat, lon = float(form.get("latitude") or ""), float(form.get("longitude") or "")
        except ValueError:
            lat = lon = None
        chosen = [s for s in newest if lat is not None and
                  distance_km(lat, lon, s["lat"], s["lon"]) <= NEARBY_KM] if lat is not None and abs(lat) <= 90 else []
    elif api_type == "1055":
        topic = (form.get("topicid") or "").strip().lower()
        chosen = [s for s in newest if topic and topic == s["topic"].lower()]
    else:
        chosen = newest
    # The app replaces the stored rows of these lists on every load (BloggerHome.bulkSaveAndUpdate),
    # so they are always sent whole; the others are paged, "load more" giving the next page.
    paged = api_type not in ("1000", "1100", "2100", "1054", "1055")
    start = data["pages"].get(api_type, 0) if paged and form.get("story_launch_scenario") == "1" else 0
    page = chosen[start:start + PAGE_SIZE]
    data["pages"][api_type] = start + len(page)
    return 200, {"responseCode": "200",
                 "rjournalist": {"curr_time": str(int(time.time())), "total": str(len(chosen)),
                                 "headlines": [headline(s, rank(s) if rank else None) for s in page]}}, []


def do_home_trending(backend, form, cookies):
    """The trending gurus (the stories' bylines, most read first) and topics (most read first, each
    with its comment chat "topic.<topic>" of backend_chat.py) -> {responseCode:200, rjournalist:{
    gurus[{user{firstname,lastname}, guruprofile{personid,profile_image}}], topics[{topicname,
    topicimage,conversationid}]}} (GurusParser)."""
    stories = news(backend)["stories"]
    views = {}
    for s in stories:
        views[s["profile_id"]] = views.get(s["profile_id"], 0) + s["views"]
        views["#" + s["topic"]] = views.get("#" + s["topic"], 0) + s["views"]
    gurus, topics = [], []
    for s in sorted(stories, key=lambda s: -s["views"]):
        if s["profile_id"] not in [g["guruprofile"]["personid"] for g in gurus]:
            first, _, last = s["byline"].partition(" ")
            gurus.append({"user": {"firstname": first, "lastname": last},
                          "guruprofile": {"personid": s["profile_id"], "profile_image": s["profile_image"]}})
        if s["topic"] not in [t["topicname"] for t in topics]:
            topics.append({"topicname": s["topic"], "topicimage": s["image"], "conversationid": "topic." + s["topic"]})
    gurus.sort(key=lambda g: -views[g["guruprofile"]["personid"]])
    topics.sort(key=lambda t: -views["#" + t["topicname"]])
    return 200, {"responseCode": "200", "rjournalist": {"gurus": gurus[:5], "topics": topics[:5]}}, []


def do_get_suggestion(backend, form, cookies):
    text = urllib.parse.unquote_plus(form.get("blogger_api_sns") or "").strip().lower()
    stories = sorted(news(backend)["stories"], key=lambda s: -s["views"])
    titles = [s["title"] for s in stories if text and text in s["title"].lower()]
    return 200, {"rjournalist": {"sns": titles[:10]}}, []


SHOP = [
    # name, price in rupees
    ("Noise-cancelling headphones", 7499), ("Smart watch", 3999), ("Power bank 20000 mAh", 1299),
    ("Bluetooth speaker", 2499),
]


def shop_page(backend):
    items = "".join("<li><a href='/mshop/item/%d.html'>%s</a> Rs %d</li>" % (n, html.escape(name), price)
                    for n, (name, price) in enumerate(SHOP))
    return ("<!DOCTYPE html><html><head><meta charset='utf-8'><title>Shop</title></head><body><h1>Shop</h1>"
            "<ul>%s</ul></body></html>" % items)


def page_for(backend, path):
    """The HTML of a story page for GET /news/<guid>.htm, the shop (/mshop/...) or the device help
    page (/worldnews/mobapphtml/opti_device.html), or None."""
    if path == "/mshop/index.html":
        return shop_page(backend)
    if path.startswith("/mshop/item/") and path.endswith(".html"):
        n = path[len("/mshop/item/"):-len(".html")]
        if n.isdigit() and int(n) < len(SHOP):
            name, price = SHOP[int(n)]
            return ("<!DOCTYPE html><html><head><meta charset='utf-8'><title>%s</title></head><body><h1>%s</h1>"
                    "<p>Rs %d</p><p><a href='/mshop/index.html'>Shop</a></p></body></html>"
                    % (html.escape(name), html.escape(name), price))
    if path == "/money/index.html":
        # The money site (host_money_site); a quote's CompanyURL is the anchor of its row.
        rows = "".join("<tr id='%s'><td>%s</td><td>%s</td><td>%.2f</td><td>%+.2f</td></tr>"
                       % (html.escape(c["code"], True), html.escape(exchange.upper()), html.escape(c["name"]),
                          c["price"], c["price"] - c["prev"])
                       for exchange, companies in sorted(market(backend).items()) for c in companies)
        return ("<!DOCTYPE html><html><head><meta charset='utf-8'><title>Markets</title></head><body>"
                "<h1>Markets</h1><table>%s</table></body></html>" % rows)
    if path == "/worldnews/mobapphtml/opti_device.html":
        return ("<!DOCTYPE html><html><head><meta charset='utf-8'><title>Get every message</title></head>"
                "<body><h1>Get every message</h1><p>Your phone's battery saver can stop the app from"
                " receiving messages in the background. Open Settings, Apps, this app, Battery, and"
                " choose \"Don't optimise\".</p></body></html>")
    if not (path.startswith("/news/") and path.endswith(".htm")):
        return None
    guid = path[len("/news/"):-len(".htm")]
    for s in news(backend)["stories"]:
        if s["guid"] == guid:
            # The byline opens the author's guru profile through the app's "Android" bridge
            # (WebUIFragment.WebAppInterface.callGuru); the topic link opens the topic's chat.
            guru = "javascript:Android.callGuru('%s','%s')" % (s["byline"].replace("'", ""), s["profile_id"])
            chat = "javascript:Android.goToChat('%s')" % s["topic"].replace("'", "")
            return ("<!DOCTYPE html><html><head><meta charset='utf-8'><title>%s</title>"
                    "<meta property='og:title' content='%s'></head><body><h1>%s</h1>"
                    "<p>By <a href=\"%s\">%s</a>, %s</p><p>%s</p><p><a href=\"%s\">Talk about #%s</a></p>"
                    "</body></html>" % (html.escape(s["title"]), html.escape(s["title"], True),
                                        html.escape(s["title"]), html.escape(guru, False), html.escape(s["byline"]),
                                        html.escape(s["section"]), html.escape(s["description"]),
                                        html.escape(chat, False), html.escape(s["topic"])))
    return None


def signed_in(backend, cookies):
    session, user = backend.session_user(cookies)
    return user["email"] if user else None


def do_read_it_later(backend, form, cookies):
    email = signed_in(backend, cookies)
    kind = (form.get("type_string") or "").strip()
    if email is None:
        if kind == "1":
            return backend.session_ended("307")
        return 200, {"rjournalist": {"status": "Failure"}}, []
    saved = backend.state.setdefault("saved", {}).setdefault(email, {})
    url = (form.get("url_string") or "").strip()
    if kind == "0":
        if not url:
            return 200, {"rjournalist": {"status": "Failure"}}, []
        known = next((s for s in news(backend)["stories"] if s["link"] == url), None)
        saved[url] = {"link": url, "title": form.get("title_string") or (known or {}).get("title", ""),
                      "description": form.get("desc_string") or (known or {}).get("description", ""),
                      "image": form.get("image_url_string") or (known or {}).get("image", ""),
                      "service": (known or {}).get("section", "news"), "status": "1",
                      "publish_date": str(int(time.time() * 1000)), "imageb64": ""}
        return 200, {"rjournalist": {"status": "Success"}}, []
    if kind == "2":
        if saved.pop(url, None) is None:
            return 200, {"rjournalist": {"status": "Failure"}}, []
        return 200, {"rjournalist": {"status": "Success"}}, []
    if kind == "1":
        items = sorted(saved.values(), key=lambda s: -int(s["publish_date"]))
        return 200, {"status": "Success", "responseCode": "200",
                     "rjournalist": {"curr_time": str(int(time.time())), "total": str(len(items)),
                                     "headlines": items}}, []
    return 200, {"rjournalist": {"status": "Failure"}}, []


def topic_ids(backend):
    ids = backend.state.setdefault("topic_ids", {})
    for s in news(backend)["stories"]:
        ids.setdefault(s["topic"], 100 + len(ids))
    return ids


def do_follow_topic(backend, form, cookies):
    email = signed_in(backend, cookies)
    if email is None:
        return 200, {"status": "Failure"}, []
    name = (form.get("topic_name_string") or "").replace("_", " ").strip()
    if not name:
        return 200, {"status": "Failure"}, []
    ids = topic_ids(backend)
    known = next((t for t in ids if t.lower() == name.lower()), None)
    if known is None:
        known = name
        ids[name] = 100 + len(ids)
    follows = backend.state.setdefault("follows", {}).setdefault(email, [])
    if ids[known] in follows:
        return 200, {"status": "Success", "rjournalist": {"code": "210", "message": "Already followed"}}, []
    follows.append(ids[known])
    return 200, {"status": "Success", "rjournalist": {"code": "200", "itemid": str(ids[known]),
                                                      "message": "You now follow %s" % known}}, []


def do_unfollow_topic(backend, form, cookies):
    email = signed_in(backend, cookies)
    if email is None:
        return 200, {"status": "Failure"}, []
    key = (form.get("topic_name_string") or form.get("topicid") or "").replace("_", " ").strip().lower()
    ids = topic_ids(backend)
    follows = backend.state.setdefault("follows", {}).setdefault(email, [])
    topic_id = next((i for t, i in ids.items() if t.lower() == key or str(i) == key), None)
    if topic_id is None or topic_id not in follows:
        return 200, {"status": "Success", "rjournalist": {"code": "211", "message": "Topic is not followed"}}, []
    follows.remove(topic_id)
    return 200, {"status": "Success", "rjournalist": {"code": "200", "itemid": str(topic_id),
                                                      "message": "Topic unfollowed"}}, []


def do_followed_topic_list(backend, form, cookies):
    email = signed_in(backend, cookies)
    if email is None:
        return 200, {"responseCode": "307", "message": "Please sign in."}, []
    ids = topic_ids(backend)
    names = {i: t for t, i in ids.items()}
    stories = news(backend)["stories"]
    headlines = []
    for topic_id in backend.state.setdefault("follows", {}).get(email, []):
        name = names[topic_id]
        latest = max((s for s in stories if s["topic"] == name), key=lambda s: s["publish_date"], default=None)
        headlines.append({"topicid": str(topic_id), "title": name,
                          "topicname_link": "%s/topic/%s" % (backend.base, slug(name)),
                          "image": latest["image"] if latest else "",
                          "description": latest["title"] if latest else "", "imageb64": ""})
    return 200, {"responseCode": "200", "curr_time": str(int(time.time())),
                 "rjournalist": {"headlines": headlines}}, []


def do_conversations(backend, form, cookies):
    """The topics being talked about (list 1700): each topic whose comment chat "topic.<topic>"
    (backend_chat.py) has messages, the most recent talk first, its last message as the description
    -> {responseCode, curr_time, rjournalist:{headlines[{topicid,title,topicname_link,image,
    description}]}} (TopicsParser)."""
    email = signed_in(backend, cookies)
    if email is None:
        return 200, {"responseCode": "307", "message": "Please sign in."}, []
    ids = topic_ids(backend)
    stories = news(backend)["stories"]
    convs = backend.state.get("chat", {}).get("convs", {})
    talked = []
    for name, topic_id in ids.items():
        messages = [m for m in convs.get("topic." + name, {}).get("messages", []) if m.get("visible") == "Y"]
        if messages:
            latest = max((s for s in stories if s["topic"] == name), key=lambda s: s["publish_date"], default=None)
            talked.append((messages[-1]["time"], {"topicid": str(topic_id), "title": name,
                                                  "topicname_link": "%s/topic/%s" % (backend.base, slug(name)),
                                                  "image": latest["image"] if latest else "",
                                                  "description": messages[-1]["text"], "imageb64": ""}))
    talked.sort(key=lambda t: -t[0])
    return 200, {"responseCode": "200", "curr_time": str(int(time.time())),
                 "rjournalist": {"headlines": [h for _, h in talked]}}, []


def do_digest_list(backend, form, cookies):
    now = int(time.time() * 1000)
    stories = [st for st in news(backend)["stories"] if now - st["publish_date"] <= 24 * 3600 * 1000]
    stories.sort(key=lambda st: -st["views"])
    headlines = []
    for position, st in enumerate(stories, 1):
        headlines.append({"title": st["title"], "news_publish_url": st["link"], "image": st["image"],
                          "description": st["description"], "position": str(position),
                          "Byline_Source": st["source"], "Byline": st["byline"],
                          "byline_screen": st["screen_name"], "byline_image": st["profile_image"],
                          "Profile_Id": st["profile_id"], "topics": "#" + st["topic"],
                          "publish_date": str(st["publish_date"]), "imageb64": ""})
    return 200, {"responseCode": "200", "rjournalist": {"curr_time": str(int(time.time())),
                                                        "headlines": headlines}}, []


MARKET_SEED = [
    # code, name, previous close, last price
    ("500180", "HDFC Bank", 1612.40, 1648.10), ("500325", "Reliance Industries", 2890.00, 2861.25),
    ("532540", "Tata Consultancy", 3921.15, 3990.60), ("500209", "Infosys", 1502.30, 1480.05),
    ("532174", "ICICI Bank", 1088.70, 1121.35), ("500112", "State Bank of India", 812.20, 806.90),
    ("500696", "Hindustan Unilever", 2398.55, 2352.10), ("532454", "Bharti Airtel", 1210.00, 1236.45),
    ("500510", "Larsen & Toubro", 3522.80, 3498.30), ("500570", "Tata Motors", 972.40, 1001.85),
    ("532215", "Axis Bank", 1146.25, 1129.60), ("500875", "ITC", 436.10, 441.75),
]


def market(backend):
    data = backend.state.setdefault("market", {})
    if not data:
        for exchange, skew in (("bse", 0.0), ("nse", 0.05)):
            data[exchange] = [{"code": code, "name": name, "prev": prev, "price": round(price + skew, 2)}
                              for code, name, prev, price in MARKET_SEED]
    return data


def do_stock_gainers_losers(backend, form, cookies):
    data = market(backend)
    body = {"gainers": {}, "losers": {}}
    for exchange in ("bse", "nse"):
        rows = []
        for c in data[exchange]:
            change = round(c["price"] - c["prev"], 2)
            rows.append((change / c["prev"] * 100, {
                "CompanyCode": c["code"], "CompanyName": c["name"],
                "CompanyURL": "#%s" % c["code"], "PreviousClosePrice": "%.2f" % c["prev"],
                "Price": "%.2f" % c["price"], "Change": "%.2f" % change,
                "PercentageChange": "%.2f" % (change / c["prev"] * 100)}))
        rows.sort(key=lambda r: -r[0])
        body["gainers"][exchange] = [r[1] for r in rows[:5] if r[0] > 0]
        body["losers"][exchange] = [r[1] for r in reversed(rows[-5:]) if r[0] < 0]
        prev = sum(c["prev"] for c in data[exchange]) * 10
        last = sum(c["price"] for c in data[exchange]) * 10
        body["%sMarketData" % exchange.upper()] = {
            "MarketLastTradedPrice": "%.2f" % last, "MarketChange": "%.2f" % (last - prev),
            "MarketChangePercent": "%.2f" % ((last - prev) / prev * 100),
            "MarketLastTradedTime": time.strftime("%d %b %Y %H:%M")}
    return 200, {"responseCode": "200", "rjournalist": body}, []


def do_money_sns(backend, form, cookies):
    """Money search suggestions: the listed companies whose name or code holds blogger_api_sns, each
    with its row on the money site -> {rjournalist:{sns[{name,url}]}} (MoneySnsParser)."""
    text = urllib.parse.unquote_plus(form.get("blogger_api_sns") or "").strip().lower()
    sns = []
    for exchange, companies in sorted(market(backend).items()):
        for c in companies:
            if text and (text in c["name"].lower() or text == c["code"]):
                sns.append({"name": "%s (%s)" % (c["name"], exchange.upper()),
                            "url": "%s/money/index.html#%s" % (backend.base, c["code"])})
    return 200, {"rjournalist": {"sns": sns[:10]}}, []


def do_get_location_list(backend, form, cookies):
    """The towns and localities of the location filter, with the list's version."""
    return 200, {"responseCode": "200", "rjournalist": {
        "version": "1", "towns": [place(t) for t in towns() if not t[0]],
        "localities": [place(t) for t in towns() if t[0]]}}, []


def do_get_location(backend, form, cookies):
    """The places near getLatitude/getLongitude, nearest first: towns (zoom_flag 5) and localities
    (zoom_flag 1) within NEARBY_KM."""
    try:
        lat, lon = float(form.get("getLatitude") or ""), float(form.get("getLongitude") or "")
    except ValueError:
        return 200, {"responseCode": "500", "errorMessage": "Send getLatitude and getLongitude."}, []
    near = sorted((distance_km(lat, lon, t[3], t[4]), t) for t in towns())
    features = [(d, {"id": t[5], "properties": {"name": t[0] or t[1], "address": t[1], "zoom_flag": 1 if t[0] else 5},
                     "geometry": {"type": "Point", "coordinates": [str(t[3]), str(t[4])]}})
                for d, t in near if d <= NEARBY_KM]
    # The places of backend_story.py's gazetteer (landmarks a story is tagged with) join the towns.
    story = sys.modules.get("backend_story")
    if story:
        for i, p in enumerate(story.story_state(backend)["places"]):
            d = distance_km(lat, lon, p["lat"], p["lon"])
            if d <= NEARBY_KM:
                features.append((d, {"id": "place-%d" % i, "geometry": {"type": "Point", "coordinates": [p["lat"], p["lon"]]},
                                     "properties": {"name": p["name"], "address": p["address"],
                                                    "zoom_flag": 5 if p["kind"] == "town" else 1}}))
    features.sort(key=lambda f: f[0])
    return 200, {"responseCode": "200", "rjournalist": {"features": [f for d, f in features]}}, []


def do_get_authors(backend, form, cookies):
    """The stories' authors for the author filter (AuthorsParser reads rjournalist.rjournalist)."""
    authors = {}
    for s in news(backend)["stories"]:
        authors.setdefault(s["profile_id"], {"byline_source": s["source"], "id": s["profile_id"],
                                             "emailid": "%s@news.example" % s["screen_name"],
                                             "name": s["byline"], "prcid": s["profile_id"]})
    return 200, {"rjournalist": {"rjournalist": {"author_list": sorted(authors.values(), key=lambda a: a["name"])}}}, []


def do_section(backend, form, cookies):
    """The news sections of the stories, most stories first, for the section filter (SectionsParser2)."""
    counts = {}
    for s in news(backend)["stories"]:
        counts[s["section"]] = counts.get(s["section"], 0) + 1
    ordered = sorted(counts, key=lambda n: (-counts[n], n))
    return 200, {"sections": [{"title": n, "id": 1 + i, "rank": 1 + i, "parent": 0,
                               "imageUrl": "%s/news/sections/%s.png" % (backend.base, slug(n))}
                              for i, n in enumerate(ordered)]}, []
