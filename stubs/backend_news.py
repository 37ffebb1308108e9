"""
Stands in for: the news part of the app's backend (the story feeds and title suggestions that
app.journalism.api.JournalistApi asks for). Loaded by stubs/backend.py, which calls
do_<request>(backend, form, cookies) for searchtype=<request>; not started on its own.

State: backend.state["news"] = {"stories": [...], "pages": {apiType: next offset}}. When it is empty
a small set of stories is put in (titles, links on this server's news site (host_news_site),
authors, sections, topics, publish times, view counts); the answers are read from that state,
filtered and sorted as each request asks.

Answered requests:
  trending        story_api_type (3000 "Now" newest first, 1000 ranked by views with currrank/prevrank,
                  1051 title / 1052 author / 1053 section search on blogger_api_user_input,
                  1054 hashtag (Hashtag), 1055 topic feed (topicid), others newest first),
                  story_launch_scenario (0 first page, 1 the next page; the lists the app
                  replaces on each load - 1000, 1100, 2100, 1054, 1055 - are sent whole) ->
                  {responseCode:200, rjournalist:{curr_time,total,headlines[]}} (BloggerHomeListParser)
  get_suggestion  blogger_api_sns (URL-encoded text) -> {rjournalist:{sns:[titles]}} (SuggestionsParser)
Web pages: GET /news/<guid>.htm is the story's page (see page_for).
"""

import html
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


def slug(text):
    return "".join(c if c.isalnum() else "-" for c in text.lower()).strip("-")


def news(backend):
    data = backend.state.setdefault("news", {})
    if not data.get("stories"):
        now = int(time.time() * 1000)
        stories = []
        for n, (title, section, byline, topic, views, hours, description) in enumerate(SEED):
            guid = "%d-%s" % (1000 + n, slug(title))
            author = slug(byline)
            stories.append({"guid": guid, "title": title, "section": section, "byline": byline,
                            "topic": topic, "views": views, "prev_views": views - 150 * (n % 3),
                            "publish_date": now - hours * 3600 * 1000, "description": description,
                            "link": "%s/news/%s.htm" % (backend.base, guid),
                            "image": "%s/news/images/%s.jpg" % (backend.base, guid),
                            "source": "News Desk", "profile_id": str(5000 + n % 4),
                            "profile_name": byline, "screen_name": author,
                            "profile_image": "%s/image.php?uid=%s&type=profile" % (backend.base, 5000 + n % 4)})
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
        tag = (form.get("Hashtag") or "").lstrip("#").strip().lower()
        chosen = [s for s in newest if tag and tag == slug(s["topic"]).replace("-", "_")]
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


def do_get_suggestion(backend, form, cookies):
    text = urllib.parse.unquote_plus(form.get("blogger_api_sns") or "").strip().lower()
    stories = sorted(news(backend)["stories"], key=lambda s: -s["views"])
    titles = [s["title"] for s in stories if text and text in s["title"].lower()]
    return 200, {"rjournalist": {"sns": titles[:10]}}, []


def page_for(backend, path):
    """The HTML of a story page for GET /news/<guid>.htm, or None."""
    if not (path.startswith("/news/") and path.endswith(".htm")):
        return None
    guid = path[len("/news/"):-len(".htm")]
    for s in news(backend)["stories"]:
        if s["guid"] == guid:
            return ("<!DOCTYPE html><html><head><meta charset='utf-8'><title>%s</title>"
                    "<meta property='og:title' content='%s'></head><body><h1>%s</h1><p>By %s, %s</p>"
                    "<p>%s</p></body></html>" % (html.escape(s["title"]), html.escape(s["title"], True),
                                                  html.escape(s["title"]), html.escape(s["byline"]),
                                                  html.escape(s["section"]), html.escape(s["description"])))
    return None
