/*
 * Turns a server reply of headline items into stored BloggerHome rows for one numeric section, and
 * records per-section bookkeeping in the shared app helper. parseObject checks responseCode and,
 * on 200, hands off to parseSectionResponse. That method unwraps the rjournalist object, caches
 * its curr_time and total, feeds the headlines array to parseArray and any gurus array to
 * Guru.replaceBySection. parseArray builds one BloggerHome per item into the shared homes list,
 * bulk-saves them and caches a "Last updated" string. homes is cleared only in parseObject, so
 * items pile up if parseArray or parseSectionResponse is called repeatedly without it.
 */
package app.journalism.parser;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import app.chat.message.Guru;
import app.exception.ServiceException;
import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;

import com.jallenor.android.journalism.model.BloggerHome;
import com.jallenor.androidlib.RediffApplication;

import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class BloggerHomeListParser extends SettingsParser<ResponseType> {
    public ServerResponse result;
    /**
     * Items built by parseArray and bulk-saved for the section; emptied only at the start of
     * parseObject.
     */
    public ArrayList<BloggerHome> homes;
    /**
     * JSON keys read by parseSectionResponse: rootKey names the wrapper object, headlinesKey its
     * item array, and timeKey and totalKey the values cached per section.
     */
    public String rootKey = "rjournalist", headlinesKey = "headlines", timeKey = "curr_time", totalKey = "total";
    /**
     * Numeric section id fixed at construction; it selects the article-id source, the cache keys
     * and the widget broadcast in the methods below.
     */
    public int section = 0;
    public Context context;
    public String imageKey = "imageb64";

    public BloggerHomeListParser(Context context, int sec) {
        homes = new ArrayList<BloggerHome>();
        this.context = context;
        section = sec;
    }

    @Override
    public ResponseType parseObject(JsonObject object) {
        String errorMessage = "";
        // Drops items from any earlier parse so this reply's save starts from an empty list.
        if (null != homes)
            homes.clear();
        result = new ServerResponse();

        // responseCode arrives as text and must be numeric, or Integer.parseInt throws; without
        // the key, errorCode keeps whatever ServerResponse starts with.
        if (object.map.containsKey("responseCode"))
            result.errorCode = Integer.parseInt(object.optString("responseCode"));

        // -1, 307 and 500 are failures carrying errorMessage; 200 returns whatever
        // parseSectionResponse gives, which is null when a gurus array is present.
        switch (result.errorCode) {
            case -1:
                result.success = false;
                result.errorString = object.optString("errorMessage");
                errorMessage = object.optString("errorMessage");
                this.result.errorString = errorMessage;
                return this.result;
            case 200:

                // Every listed section and the default take the same path; only 1100 adds work
                // after parsing.
                switch (section) {
                    case 1000:
                    case 2200:
                    case 3000:
                    case 1051:
                    case 1052:
                    case 1053:
                        return parseSectionResponse(object, section);
                    case 1100:
                        // parseArray has already written lst_happening for this section;
                        // lst_nearbyme is written in addition, to both stringCache and setString
                        // like every cached value here.
                        ServerResponse responseNearby = parseSectionResponse(object, section);
                        // Cache the last updated text for this section
                        String nearbyUpdated = this.lastUpdatedText();
                        RediffApplication.appHelper.stringCache.put("lst_nearbyme", nearbyUpdated);
                        RediffApplication.appHelper.setString("lst_nearbyme", nearbyUpdated);
                        return responseNearby;
                    default:
                        return parseSectionResponse(object, section);
                }
            case 307:
                result.success = false;
                result.errorString = object.optString("errorMessage");

                break;

            case 500:

                result.success = false;

                result.errorString = object.optString("errorMessage");
                this.result.errorString = object.optString("errorMessage");
                break;
        }

        return this.result;
    }

    @Override
    public ResponseType parseArray(JsonArray object) {

        // This local result shadows the field, so parseArray's outcome is returned but never
        // stored in this.result.
        ServerResponse result = new ServerResponse();
        BloggerHome bloggerHome = null;
        try {
            for (int i = 0; i < object.length(); i++) {

                JsonObject bloggerItem = object.optJsonObject(i);
                // Items whose title reads as the literal text "null" are skipped entirely.
                if (!bloggerItem.optString("title").equals("null")) {
                    bloggerHome = new BloggerHome();

                    // apiType records the section as text, e.g. section 1052 becomes "1052".
                    bloggerHome.setApiType(section + "");
                    // publish_date must be decimal epoch milliseconds because Long.parseLong reads
                    // it; an absent or empty value leaves the harvest time unset.
                    if (bloggerItem.optString("publish_date") != null && !bloggerItem.optString("publish_date").isEmpty()) {

                        long publishTime = Long.parseLong(bloggerItem.optString("publish_date"));
                        Date date = new Date(publishTime);
                        long timeInMillis = date.getTime();
                        bloggerHome.setClusterImageHarvestTime(date.getTime());

                    }
                    bloggerHome.setTitle(bloggerItem.optString("title"));
                    bloggerHome.setUrl(bloggerItem.optString("link"));
                    bloggerHome.setDescription(bloggerItem.optString("description"));
                    bloggerHome.setImageUrl(bloggerItem.optString("image").trim());

                    // Sections 1052 and 1100 key items by link, all others by guid; the id chosen
                    // here decides below whether the item is kept.
                    if ((section == 1052) || (section == 1100))
                        bloggerHome.setArticleId(bloggerItem.optString("link"));
                    else
                        bloggerHome.setArticleId(bloggerItem.optString("guid"));

                    bloggerHome.setMobileTitle(bloggerItem.optString("title"));
                    bloggerHome.setSource(bloggerItem.optString("source"));
                    bloggerHome.setProfileName(bloggerItem.optString("profile_name"));
                    bloggerHome.setScreenName(bloggerItem.optString("screen_name"));
                    bloggerHome.setProfileImage(bloggerItem.optString("profile_image"));

                    if (bloggerItem.optString("currrank") != null) {
                        bloggerHome.setCurrRank(bloggerItem.optString("currrank"));

                    }
                    if (bloggerItem.optString("prevrank") != null) {
                        bloggerHome.setPrevRank(bloggerItem.optString("prevrank"));

                    }
                    if (bloggerItem.optString("dispname") != null) {
                        bloggerHome.setTopicId(bloggerItem.optString("dispname"));

                    }

                    // A byline containing "{}", as an empty JSON object would serialize, is
                    // replaced by a single space.
                    String author = bloggerItem.optString("byline");
                    if (author.contains("{}"))
                        author = " ";
                    bloggerHome.setAuthor(author);
                    String topic = null;
                    ArrayList<String> topicArray = new ArrayList<String>();
                    // The tag is the first topics entry, trimmed, with its first character cut,
                    // e.g. " #news" gives "news"; if topics is not a usable array, it is read as a
                    // string and cut the same way.
                    if (bloggerItem.map.containsKey("topics")) {
                        JsonArray array = bloggerItem.optJsonArray("topics");
                        if (array != null && array.length() > 0) {
                            String s = array.optString(0);
                            if (!s.isEmpty())
                                topic = s.trim().substring(1);
                            else
                                topic = s;
                        } else {
                            if (!bloggerItem.optString("topics").trim().equals(""))
                                topic = bloggerItem.optString("topics").trim().substring(1);
                        }
                    }
                    // A topic key overrides anything taken from topics.
                    if (bloggerItem.map.containsKey("topic")) {
                        topic = bloggerItem.optString("topic");
                    }
                    bloggerHome.setTags(topic);

                    bloggerHome.setProfileId(bloggerItem.optString("profile_id"));

                    // Conversation fields are copied only when a conversation object is present.
                    if (bloggerItem.map.containsKey("conversation")) {

                        JsonObject objectConv = bloggerItem.optJsonObject("conversation");
                        bloggerHome.setConvType(objectConv.optString("type"));
                        bloggerHome.setConvSender(objectConv.optString("sender"));
                        bloggerHome.setConvSenderPrc(objectConv.optString("sender_prc"));
                        bloggerHome.setConvMessage(objectConv.optString("message"));
                        bloggerHome.setConvMessageId(objectConv.optString("messageid"));
                        bloggerHome.setConvMessageTime(objectConv.optString("messagetime"));

                    }


                    if (section == 1000 || section == 1100 ||
                            section == 2200 || section == 3000 ||
                            section == 1051 || section == 1052) {
                        if (null != bloggerItem) {
                            String b64String = bloggerItem.optString(imageKey);
                            if (null != b64String && !b64String.isEmpty()) {
                            }
                        }

                    }


                    // Only items with a non-empty article id reach homes and the database.
                    if(null != bloggerHome.getArticleId() && !bloggerHome.getArticleId().isEmpty())
                        homes.add(bloggerHome);

                }//if not null condition
            }
            // An empty headlines array still counts as success, but reports code 700 with a
            // no-match message.
            if (object.length() == 0) {
                result.success = true;
                result.errorCode = 700;
                result.errorString = "We were unable to find stories matching the keywords";
            }
            // Saves the whole homes list for this section; a ServiceException turns the result
            // into failure code 1 and skips the steps after it in the try.
            BloggerHome.bulkSaveAndUpdate(context, homes, section);
            // Set after the save, so the 700 case keeps its code and message but stays successful.
            result.success = true;
            RediffApplication.appHelper.setLong("rediffmp_bestdeal_lst", System.currentTimeMillis());

            // Section 3000 also broadcasts the standard app-widget update action, with no target
            // component set.
            if (section == 3000) {
                Intent intent = new Intent();
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                context.sendBroadcast(intent);
            }
        } catch (ServiceException e) {
            e.printStackTrace();
            result.success = false;
            result.errorString = "Unexpected Error, please try again later";
            result.errorCode = 1;
        }

        // Runs whether or not the save failed: 1052 and 1053 write their own last-updated keys,
        // and every other section, including 1100, writes lst_happening.
        if (section == 1052) {
            String updated = this.lastUpdatedText();
            RediffApplication.appHelper.stringCache.put("lst_author_filter", updated);
            RediffApplication.appHelper.setString("lst_author_filter", updated);
        } else if (section == 1053) {
            String updated = this.lastUpdatedText();
            RediffApplication.appHelper.stringCache.put("lst_section_filter", updated);
            RediffApplication.appHelper.setString("lst_section_filter", updated);
        } else {
            // Cache the last updated text for this section
            String updated = this.lastUpdatedText();
            RediffApplication.appHelper.stringCache.put("lst_happening", updated);
            RediffApplication.appHelper.setString("lst_happening", updated);
        }

        return result;
    }

    /**
     * Returns formatted time of last update.
     *
     * @return Last updated time in format 08 May, 2013 12:00
     */
    public final String lastUpdatedText() {
        // The pattern uses the default locale and ends with a space, so the returned text also
        // ends with a space.
        final String DATE_FORMAT = "dd MMM, yyyy HH:mm ";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        Calendar c = java.util.Calendar.getInstance();
        return AppUtils.concatPair("Last updated ", sdf.format(c.getTime()));
    }

    /**
     * Parses the section specific responses, and accordingly writes to the database.
     *
     * @param object
     * @param section the section id.
     * @return the response object.
     */
    public final ServerResponse parseSectionResponse(JsonObject object, int section) {

        ServerResponse responseObject = new ServerResponse();
        // do/while(false) serves as a breakable block: each break jumps to the failure tail with
        // code 1, while a normal pass returns from inside.
        do {
            if (null == object) {
                break;
            }
            JsonObject entity = object.optJsonObject(rootKey);

            if (null == entity) {
                break;
            }

            // curr_time and total are cached only for sections 1000, 3000, 1051, 1052 and 1053,
            // each under its own key; 1100, 2200 and others store neither.
            String currentTime = entity.optString(timeKey);
            String total = entity.optString(totalKey);

            if (null != currentTime && !currentTime.isEmpty()) {
                // Store the time for the specific section.
                switch (section) {
                    case 1000:
                        RediffApplication.appHelper.stringCache.put("blogger_utime", currentTime);
                        RediffApplication.appHelper.setString("blogger_utime", currentTime);
                        break;
                    case 3000:
                        RediffApplication.appHelper.stringCache.put("blogger_now_utime", currentTime);
                        RediffApplication.appHelper.setString("blogger_now_utime", currentTime);
                        break;
                    case 1051:
                        RediffApplication.appHelper.stringCache.put("blogger_search_by_title_utime", currentTime);
                        RediffApplication.appHelper.setString("blogger_search_by_title_utime", currentTime);
                        break;
                    case 1052:
                        RediffApplication.appHelper.stringCache.put("blogger_search_by_author_utime", currentTime);
                        RediffApplication.appHelper.setString("blogger_search_by_author_utime", currentTime);
                        break;
                    case 1053:
                        RediffApplication.appHelper.stringCache.put("blogger_search_by_section_utime", currentTime);
                        RediffApplication.appHelper.setString("blogger_search_by_section_utime", currentTime);
                        break;

                }
            }
            if (null != total && !total.isEmpty()) {
                switch (section) {
                    case 1000:
                        RediffApplication.appHelper.stringCache.put("trending_total", total);
                        RediffApplication.appHelper.setString("trending_total", total);
                        break;
                    case 3000:
                        RediffApplication.appHelper.stringCache.put("now_total", total);
                        RediffApplication.appHelper.setString("now_total", total);
                        break;
                    case 1051:
                        RediffApplication.appHelper.stringCache.put("search_by_title_total", total);
                        RediffApplication.appHelper.setString("search_by_title_total", total);
                        break;
                    case 1052:
                        RediffApplication.appHelper.stringCache.put("search_by_author_total", total);
                        RediffApplication.appHelper.setString("search_by_author_total", total);
                        break;
                    case 1053:
                        RediffApplication.appHelper.stringCache.put("search_by_section_total", total);
                        RediffApplication.appHelper.setString("search_by_section_total", total);
                        break;


                }
            }

            // Without a headlines array, the response stays the fresh ServerResponse made above,
            // with no fields set here.
            JsonArray harvestResults = entity.optJsonArray(headlinesKey);

            if (null != harvestResults) {
                // parseArray returns a ServerResponse on every path, so the cast holds; it also
                // saves the items as a side effect.
                ServerResponse resultObject = (ServerResponse) parseArray(harvestResults);
                responseObject = resultObject;
            }
            // Gurus are turned into ContentValues rows that replace the stored set for this
            // section.
            JsonArray guruArray = entity.optJsonArray("gurus");
            if (guruArray != null) {

                ArrayList<ContentValues> gurulist = new ArrayList<ContentValues>();
                try {
                    for (int i = 0; i < guruArray.length(); i++) {
                        JsonObject guruItem = guruArray.getJsonObject(i);
                        JsonObject guruUserObj = guruItem.getJsonObject("user");
                        JsonObject guruProfile = guruItem.getJsonObject("guruprofile");
                        ContentValues gurutValues = new ContentValues();

                        if (guruUserObj != null) {
                            String guruName = "";
                            // The name is firstname, then a space and lastname, e.g. "A" and "B"
                            // give "A B"; with only lastname "B" the result is " B".
                            StringBuffer stringBuffer = new StringBuffer();

                            if (guruUserObj.map.containsKey("firstname")) {
                                Object firstname = guruUserObj.opt("firstname");
                                stringBuffer.append(firstname != null ? firstname.toString() : "");
                            }
                            if (guruUserObj.map.containsKey("lastname"))
                                stringBuffer.append(" " + (guruUserObj.opt("lastname") != null ? guruUserObj.opt("lastname").toString() : ""));

                            guruName = stringBuffer.toString();
                            gurutValues.put("guruName", guruName);

                            Object personid = guruUserObj.opt("personid");
                            gurutValues.put("guruProfileId", personid != null ? personid.toString() : "");
                        }
                        String guruSubtext = "";
                        if (guruProfile != null) {
                            // profile_link, profile_image and publishedStories are read with get
                            // and toString, so guruprofile must carry all three.
                            gurutValues.put("guruProfileUrl", guruProfile.get("profile_link").toString());
                            gurutValues.put("guruImageUrl", guruProfile.get("profile_image").toString());

                            // e.g. publishedStories 12 gives "12 Stories, ", to which the
                            // formatted follower count and " Followers" are appended below.
                            guruSubtext = guruProfile.get("publishedStories").toString() + " Stories, ";

                            Object conversationId = guruProfile.opt("conversationid");

                            gurutValues.put("topicId", conversationId != null ? conversationId.toString() : "");
                        }
                        // sectionId ties each row to this parser's section, which replaceBySection
                        // also receives.
                        gurutValues.put("sectionId", this.section);

                        // gurufollower is required on every item; isFollowing "0" stores 0 under
                        // followerCount and any other value stores 1.
                        String isFollowing = guruItem.getJsonObject("gurufollower").get("isFollowing").toString();
                        gurutValues.put("followerCount", isFollowing.equals("0") ? 0 : 1);

                        guruSubtext += JournalUtils.formatCount(guruItem.getJsonObject("gurufollower").get("followercount").toString()) + " Followers";
                        gurutValues.put("sectionTitle", guruSubtext);
                        gurulist.add(gurutValues);
                    }
                    // Called inside the try, so a JsonException on any item skips the replace and
                    // discards every row built so far.
                    Guru.replaceBySection(this.context, gurulist, this.section);

                } catch (JsonException e) {
                    e.printStackTrace();

                }
                // Once a gurus array is present, the method returns null even when headlines were
                // parsed above; callers must allow a null result.
                responseObject = null;
            }
            return responseObject;
        } while (false);

        // Reached only by break, when object is null or lacks the rootKey wrapper.
        responseObject.success = false;
        responseObject.errorString = "Unexpected Error, please try again later";
        responseObject.errorCode = 1;

        return responseObject;
    }
}
