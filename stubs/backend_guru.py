"""
Stands in for: the guru part of the app's backend (the news gurus directory, guru profiles,
following gurus and topics, a guru's topic articles and the onboarding picks that
app.journalism.api.JournalistApi asks for). Loaded by stubs/backend.py, which calls
do_<request>(backend, form, cookies) for searchtype=<request>; not started on its own.

The gurus are the bylines of the stories in backend_news.py (a guru's personid is the stories'
profile_id); their topics and articles are read from those stories. State:
  backend.state["gurus"]         personid -> {firstname, lastname, location, aboutme, base followers}
  backend.state["guru_follows"]  email -> [personid, ...] (the gurus a user follows)
  backend.state["profiles"]      email -> {firstname, lastname, location, aboutme} (a user's own profile)
  backend.state["follows"]       email -> [topic id, ...] (shared with backend_news.py)
Following a guru opens the guru's conversation "guru.<personid>" in backend_chat.py's state
(backend.state["chat"]["convs"]) with the follower as a writing member.

Answered requests:
  guru_trending   GuruFragment = 1403 (gurus by news section, each with its latest article per
                  topic) | 1402 (gurus by followers) -> {responseCode, rjournalist:{sections[{count,
                  sectiontitle, headlines[{firstname,lastname,personid,profile_link,followercount,
                  profile_image,topic,article}]}]}} (SectionsParser)
  guru_home       guruProfileId: a guru -> {responseCode, rjournalist:{count, headlines{firstname,
                  lastname,aboutme,location,personid,profile_image,topic{topic[]}}, isGuru 1,
                  guruFollower{...,isfollowing}, guruRecentPublished{articles{topicArticle[]}},
                  lastConversation[]}}; the signed-in user's own id (e-mail) -> isGuru 0 with
                  personfollowing{guruList[]} (GuruProfileParser); 500 for an unknown id
  guru_follow     guruProfileId -> {responseCode, status, rjournalist:{conversation{cid, name}}}
                  (ConversationParser3)
  guru_unfollow   guruProfileId -> {responseCode, rjournalist:{appsmessage}} (AppsMessageParser)
  userinfo_edit_name  firstname, lastname, location, aboutme -> the user's own profile (AppsMessageParser)
  guru_topic_headline GuruId, [TopicId = topic name or id] -> {responseCode, rjournalist:{topicset[
                  {topiccount, topic[{topicname,topicimage}]}, {articles[...]}], articlelist[{url[...]}]}}
                  (BlogTopicParser): the guru's topics and the articles of TopicId (all without it)
  get_topic_list  -> {responseCode, rjournalist:{sections[{headlines[{topicid,topicname,topicdisplay,
                  topicimage}]}]}} (FollowItemsParser)
  get_guru_list   -> the same with headlines[{firstname,lastname,personid,profile_link,profile_image,
                  isfollowing,topic{...}}]
  guru_suggestion blogger_api_sns -> {responseCode, rjournalist:{sns[{PERSONID,FIRSTNAME,MIDDLENAME,
                  LASTNAME}]}} (GuruSnsHandler): the gurus whose name holds the text
  follow_topics   topic_name_string = comma-separated topic ids -> {responseCode, rjournalist:{appsmessage}}
  follow_gurus    guruProfileId = comma-separated personids -> the same
  follow_author   type_string 4, topic_author_string = the story author's personid -> the user follows
                  that guru -> {appsstatus:{appsmessage Success|Failure, code}} (TopicAndStoryParser)
  conv_keep_alive cid -> {conv:{status, keepalive}} (KeepAliveParser): the conversation's key the guru
                  post box needs before it sends (any conversation of backend_chat.py's state the user
                  is a member of)
All but guru_trending, guru_home (someone else's), guru_topic_headline, guru_suggestion and the two lists
need a signed-in user (responseCode 307 otherwise).
"""

import json
import secrets
import time

import backend_news

GURUS = {
    # byline -> location, about
    "Asha Rao": ("Bengaluru", "Covers cities, transport and the environment."),
    "Vikram Iyer": ("Chennai", "Weather and public policy."),
    "Neha Shah": ("Mumbai", "Markets, banking and startups."),
    "Rahul Menon": ("Kochi", "Cricket and everything else on a field."),
    "Priya Nair": ("Thiruvananthapuram", "Films and festivals."),
}


def signed_in(backend, cookies):
    session, user = backend.session_user(cookies)
    return user["email"] if user else None


def not_signed_in():
    return 200, {"responseCode": "307", "errorMessage": "Please sign in."}, []


def gurus(backend):
    """personid -> guru, made from the stories' bylines on first use."""
    data = backend.state.setdefault("gurus", {})
    if not data:
        for s in backend_news.news(backend)["stories"]:
            if s["profile_id"] not in data:
                first, _, last = s["byline"].partition(" ")
                location, about = GURUS.get(s["byline"], ("", ""))
                data[s["profile_id"]] = {"personid": s["profile_id"], "firstname": first, "lastname": last,
                                         "location": location, "aboutme": about,
                                         "profile_image": s["profile_image"], "base": 100 + 10 * len(data)}
    return data


def name_of(guru):
    return (guru["firstname"] + " " + guru["lastname"]).strip()


def stories_of(backend, personid, topic=None):
    stories = [s for s in backend_news.news(backend)["stories"] if s["profile_id"] == personid
               and (topic is None or s["topic"] == topic)]
    return sorted(stories, key=lambda s: -s["publish_date"])


def topics_of(backend, personid):
    topics = []
    for s in stories_of(backend, personid):
        if s["topic"] not in topics:
            topics.append(s["topic"])
    return topics


def followers(backend, personid):
    follows = backend.state.setdefault("guru_follows", {})
    return gurus(backend)[personid]["base"] + sum(1 for ids in follows.values() if personid in ids)


def url_item(story):
    return {"title": story["title"], "imageurl": story["image"], "url": story["link"], "desc": story["description"]}


def topic_item(backend, name):
    return {"topicid": str(backend_news.topic_ids(backend)[name]), "topicdisplay": name}


def headline(backend, guru):
    return {"firstname": guru["firstname"], "lastname": guru["lastname"], "personid": guru["personid"],
            "profile_link": "%s/guru/%s" % (backend.base, guru["personid"]),
            "followercount": str(followers(backend, guru["personid"])), "profile_image": guru["profile_image"]}


def do_guru_trending(backend, form, cookies):
    section_id = (form.get("GuruFragment") or "").strip()
    everyone = gurus(backend)
    sections = []
    if section_id == "1403":
        # By news section: each guru writing in it, with the latest article of each topic.
        names = []
        for s in sorted(backend_news.news(backend)["stories"], key=lambda s: -s["publish_date"]):
            if s["section"] not in names:
                names.append(s["section"])
        for name in names:
            heads = []
            for personid, guru in everyone.items():
                mine = [s for s in stories_of(backend, personid) if s["section"] == name]
                if mine:
                    item = headline(backend, guru)
                    item["topic"] = [{"topic": [topic_item(backend, s["topic"])],
                                      "article": {"url": [url_item(s)]}} for s in mine]
                    heads.append(item)
            sections.append({"count": len(heads), "sectiontitle": name, "headlines": heads})
    elif section_id == "1402":
        # The most followed gurus, each with the topic and article of the latest story.
        heads = []
        for personid in sorted(everyone, key=lambda p: (-followers(backend, p), p)):
            latest = stories_of(backend, personid)[0]
            item = headline(backend, everyone[personid])
            item["topic"] = topic_item(backend, latest["topic"])
            item["article"] = {"url": [url_item(latest)]}
            heads.append(item)
        sections.append({"count": len(heads), "sectiontitle": "Most followed", "headlines": heads})
    else:
        return 200, {"responseCode": "500", "errorMessage": "Unknown guru section %s" % section_id}, []
    return 200, {"responseCode": "200", "rjournalist": {"sections": sections}}, []


def followed_gurus(backend, email):
    return backend.state.setdefault("guru_follows", {}).setdefault(email, []) if email else []


def do_guru_home(backend, form, cookies):
    email = signed_in(backend, cookies)
    personid = (form.get("guruProfileId") or "").strip()
    everyone = gurus(backend)
    follows = backend.state.setdefault("follows", {}).get(email, []) if email else []
    following = followed_gurus(backend, email)
    counts = {"guruFollowingTopicscount": str(len(follows)), "guruFollowingGuruscount": str(len(following))}
    if personid in everyone:
        guru = everyone[personid]
        topics = topics_of(backend, personid)
        head = {k: guru[k] for k in ("firstname", "lastname", "aboutme", "location", "personid", "profile_image")}
        head["topic"] = {"topic": [dict(topic_item(backend, t), topicname=t, topicimage=stories_of(backend, personid, t)[0]["image"],
                                        topicShareCount="0", topicCommentsCount="0",
                                        topicFollowerCount=str(sum(1 for ids in backend.state.get("follows", {}).values()
                                                                   if backend_news.topic_ids(backend)[t] in ids)))
                                   for t in topics]}
        chat = backend.state.get("chat", {}).get("convs", {}).get("guru." + personid)
        last = [{"time": str(m["time"] // 1000), "text": json.dumps(m["text"])}
                for m in (chat or {}).get("messages", [])[-1:]]
        answer = {"count": "1", "headlines": head, "isGuru": "1",
                  "guruFollower": dict(counts, guruFollowercount=str(followers(backend, personid)),
                                       isfollowing="1" if personid in following else "0"),
                  "guruRecentPublished": {"articles": {"topicArticle": [
                      {"topic": {"topicname": t}, "articles": [url_item(s) for s in stories_of(backend, personid, t)]}
                      for t in topics]}},
                  "lastConversation": last}
        return 200, {"responseCode": "200", "rjournalist": answer}, []
    if email is None or personid != email:
        return 200, {"responseCode": "500", "errorMessage": "There is no such profile."}, []
    user = backend.state["users"][email]
    mine = backend.state.setdefault("profiles", {}).get(email) or {
        "firstname": user.get("display_name", ""), "lastname": "", "location": "", "aboutme": ""}
    head = dict(mine, personid=email, profile_image="%s/image.php?uid=%s&type=profile" % (backend.base, email))
    guru_list = []
    for pid in following:
        guru = everyone[pid]
        guru_list.append({"user": {"firstname": guru["firstname"], "lastname": guru["lastname"], "personid": pid},
                          "guruprofile": {"profile_image": guru["profile_image"], "location": guru["location"]},
                          "guruRecentPublished": {"articles": {"url": [url_item(s) for s in stories_of(backend, pid)]}}})
    answer = {"count": "1", "headlines": head, "isGuru": "0", "guruFollower": counts,
              "personfollowing": {"guruList": guru_list}}
    return 200, {"responseCode": "200", "rjournalist": answer}, []


def guru_conversation(backend, email, personid):
    """The guru's conversation in backend_chat.py's state, with email as a writing member."""
    convs = backend.state.setdefault("chat", {}).setdefault("convs", {})
    cid = "guru." + personid
    now = int(time.time() * 1000)
    conv = convs.setdefault(cid, {"cid": cid, "name": name_of(gurus(backend)[personid]), "type": "group",
                                  "created": now, "updated": now, "members": {}, "messages": []})
    conv["members"].setdefault(email, {"isadmin": 0, "rw": 1, "joined": now})
    return conv


def do_guru_follow(backend, form, cookies):
    email = signed_in(backend, cookies)
    if email is None:
        return not_signed_in()
    personid = (form.get("guruProfileId") or "").strip()
    if personid not in gurus(backend):
        return 200, {"responseCode": "500", "message": "There is no such guru."}, []
    following = followed_gurus(backend, email)
    if personid not in following:
        following.append(personid)
    conv = guru_conversation(backend, email, personid)
    name = json.dumps({"type": "guru", "name": conv["name"]})
    return 200, {"responseCode": "200", "status": "success",
                 "rjournalist": {"conversation": {"cid": conv["cid"], "name": name}}}, []


def apps_message(text):
    return 200, {"responseCode": "200", "status": "success", "rjournalist": {"appsmessage": text}}, []


def do_guru_unfollow(backend, form, cookies):
    email = signed_in(backend, cookies)
    if email is None:
        return not_signed_in()
    personid = (form.get("guruProfileId") or "").strip()
    following = followed_gurus(backend, email)
    if personid not in following:
        return 200, {"responseCode": "500", "errorMessage": "You do not follow this guru."}, []
    following.remove(personid)
    return apps_message("You no longer follow %s" % name_of(gurus(backend)[personid]))


def do_userinfo_edit_name(backend, form, cookies):
    email = signed_in(backend, cookies)
    if email is None:
        return not_signed_in()
    first = (form.get("firstname") or "").strip()
    if not first:
        return 200, {"responseCode": "500", "errorMessage": "Enter your name."}, []
    backend.state.setdefault("profiles", {})[email] = {
        "firstname": first, "lastname": (form.get("lastname") or "").strip(),
        "location": (form.get("location") or "").strip(), "aboutme": (form.get("aboutme") or "").strip()}
    return apps_message("Your profile is saved.")


def do_guru_topic_headline(backend, form, cookies):
    personid = (form.get("GuruId") or "").strip()
    if personid not in gurus(backend):
        return 200, {"responseCode": "500", "errorMessage": "There is no such guru."}, []
    topics = topics_of(backend, personid)
    wanted = (form.get("TopicId") or "").replace("_", " ").strip().lower()
    ids = backend_news.topic_ids(backend)
    topic = next((t for t in topics if wanted in (t.lower(), str(ids[t]))), None)
    topic_set = [{"topiccount": str(len(topics)),
                  "topic": [{"topicname": t, "topicimage": stories_of(backend, personid, t)[0]["image"]} for t in topics]}]
    articles = [url_item(s) for s in stories_of(backend, personid, topic)]
    answer = {"topicset": topic_set}
    if topic is not None:
        topic_set.append({"articles": articles})
    else:
        answer["articlelist"] = [{"url": articles}]
    return 200, {"responseCode": "200", "rjournalist": answer}, []


def do_get_topic_list(backend, form, cookies):
    stories = backend_news.news(backend)["stories"]
    heads = []
    for name, topic_id in backend_news.topic_ids(backend).items():
        image = next((s["image"] for s in stories if s["topic"] == name), "")
        heads.append({"topicid": str(topic_id), "topicname": name, "topicdisplay": name, "topicimage": image})
    return 200, {"responseCode": "200", "rjournalist": {"sections": [{"headlines": heads}]}}, []


def do_get_guru_list(backend, form, cookies):
    following = followed_gurus(backend, signed_in(backend, cookies))
    heads = []
    for personid, guru in gurus(backend).items():
        latest = stories_of(backend, personid)[0]
        item = headline(backend, guru)
        item["isfollowing"] = personid in following
        item["topic"] = dict(topic_item(backend, latest["topic"]), topicname=latest["topic"],
                             topicimage=latest["image"], viewcount=latest["views"])
        heads.append(item)
    return 200, {"responseCode": "200", "rjournalist": {"sections": [{"headlines": heads}]}}, []


def do_guru_suggestion(backend, form, cookies):
    """Guru names holding blogger_api_sns -> {responseCode, rjournalist:{sns[{PERSONID,FIRSTNAME,
    MIDDLENAME,LASTNAME}]}} (GuruSnsHandler), the most followed first."""
    import urllib.parse
    text = urllib.parse.unquote_plus(form.get("blogger_api_sns") or "").strip().lower()
    everyone = gurus(backend)
    found = [p for p in sorted(everyone, key=lambda p: (-followers(backend, p), p))
             if text and text in name_of(everyone[p]).lower()]
    return 200, {"responseCode": "200", "rjournalist": {"sns": [
        {"PERSONID": p, "FIRSTNAME": everyone[p]["firstname"], "MIDDLENAME": "", "LASTNAME": everyone[p]["lastname"]}
        for p in found]}}, []


def do_follow_topics(backend, form, cookies):
    email = signed_in(backend, cookies)
    if email is None:
        return not_signed_in()
    known = set(backend_news.topic_ids(backend).values())
    follows = backend.state.setdefault("follows", {}).setdefault(email, [])
    picked = [int(t) for t in (form.get("topic_name_string") or "").split(",") if t.strip().isdigit()]
    for topic_id in picked:
        if topic_id in known and topic_id not in follows:
            follows.append(topic_id)
    return apps_message("You follow %d topics." % len(follows))


def do_follow_gurus(backend, form, cookies):
    email = signed_in(backend, cookies)
    if email is None:
        return not_signed_in()
    following = followed_gurus(backend, email)
    for personid in (form.get("guruProfileId") or "").split(","):
        personid = personid.strip()
        if personid in gurus(backend) and personid not in following:
            following.append(personid)
            guru_conversation(backend, email, personid)
    return apps_message("You follow %d gurus." % len(following))


def do_conv_keep_alive(backend, form, cookies):
    """The conversation's keep-alive key (16 characters, the AES key the guru post box encrypts
    with), kept on the conversation, for a member of cid (KeepAliveParser)."""
    email = signed_in(backend, cookies)
    conv = backend.state.get("chat", {}).get("convs", {}).get((form.get("cid") or "").strip())
    if email is None or conv is None or email not in conv["members"]:
        return 200, {"conv": {"status": "failure", "error_msg": "Not a member of this conversation."}}, []
    if not conv.get("keepalive"):
        conv["keepalive"] = secrets.token_hex(8)
    return 200, {"conv": {"status": "success", "keepalive": conv["keepalive"]}}, []


def do_follow_author(backend, form, cookies):
    """type_string 4: the signed-in user follows the story's author (topic_author_string = the
    author's personid) as a guru -> {appsstatus:{appsmessage, code}} (TopicAndStoryParser)."""
    email = signed_in(backend, cookies)
    personid = (form.get("topic_author_string") or "").strip()
    if email is None or personid not in gurus(backend):
        return 200, {"appsstatus": {"appsmessage": "Failure", "code": "500"}}, []
    following = followed_gurus(backend, email)
    if personid not in following:
        following.append(personid)
    guru_conversation(backend, email, personid)
    return 200, {"appsstatus": {"appsmessage": "Success", "code": "200"}}, []
