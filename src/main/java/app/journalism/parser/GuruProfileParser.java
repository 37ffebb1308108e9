/*
 * Parses person profile responses from the JSON tree. parseObject reads the response code and, on
 * 200, stores the JSON under rjournalist (or the whole object) as text in a ServerResponse.
 * parseProfile turns a profile object into an ArticleDetail: its generic fields carry names,
 * counts and flags, and a flat list of Article rows is built for display. The isGuru value, stored
 * in expanded, decides how that list is filled. A guru gets topics with recent articles; anyone
 * else gets the gurus they follow, with those gurus' articles. The key strings are public instance
 * fields that are read during parsing.
 */
package app.journalism.parser;

import android.content.Context;

import java.util.ArrayList;

import app.chat.message.Article;
import app.chat.message.ArticleDetail;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;
import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;

public class GuruProfileParser extends SettingsParser<ResponseType> {

    /**
     * Key names used by parseProfile. They can be changed on an instance before parsing.
     */
    public String journalistKey = "rjournalist";
    public String headlinesKey = "headlines";
    public String countKey = "count";
    public String firstNameKey = "firstname";
    public String lastNameKey = "lastname";
    public String personIdKey = "personid";
    public String profileImageKey = "profile_image";
    public String topicKey = "topic";
    /**
     * Replaced by each parseObject call, so it holds only the latest result.
     */
    public ServerResponse response;

    public GuruProfileParser(Context context) {

    }

    /**
     * errorCode comes from responseCode, top-level or under @attributes, via Integer.parseInt, so a non-numeric code
     * throws. Codes outside the switch leave success and errorString untouched.
     */
    @Override
    public ResponseType parseObject(JsonObject json) throws JsonException {
        response = new ServerResponse();
        if (json.map.containsKey("responseCode")) {
            response.errorCode = Integer.parseInt(json.getString("responseCode"));
        } else if (json.map.containsKey("@attributes")) {
            if (json.getJsonObject("@attributes").map.containsKey("responseCode")) {
                response.errorCode = Integer.parseInt(json.getJsonObject("@attributes").getString("responseCode"));
            }
        }
        // Codes -1, 307 and 500 each mark the response as failed and copy errorMessage into
        // errorString.
        switch (response.errorCode) {
            case -1:
                response.success = false;
                response.errorString = json.getString("errorMessage");
                break;
            case 200:
                // success is set to false first. A JsonException while unwrapping then leaves the
                // response failed, with errorCode changed to 3.
                response.success = false;
                try {
                    JsonObject jRoot = json;
                    // Without an rjournalist key the whole object is kept, so resMessage holds
                    // either the inner object or the full response as a string.
                    if (jRoot.has(journalistKey)) {
                        jRoot = jRoot.getJsonObject(journalistKey);
                    }
                    response.success = true;
                    response.resMessage = jRoot.toString();
                } catch (JsonException e) {
                    response.errorCode = 3;
                    response.errorString = e.getMessage();
                }
                break;
            case 307:
                response.success = false;
                response.errorString = json.getString("errorMessage");
                break;
            case 500:
                response.success = false;
                response.errorString = json.getString("errorMessage");
                response.errorString = json.getString("errorMessage");
                break;
        }

        return response;
    }

    /**
     * Fills an ArticleDetail from one profile object. Most sections are read only when their keys
     * are present. ownProfile only sets the flag on the GURU rows built for followed gurus.
     * Several string counts pass through Integer.parseInt, so a non-numeric count throws
     * NumberFormatException out of the method.
     */
    public ArticleDetail parseProfile(JsonObject json, boolean ownProfile) throws JsonException {
        json.getInt(countKey);
        ArticleDetail guruProfile = new ArticleDetail();
        if (json.has(headlinesKey)) {
            JsonObject jsonGuru = json.getJsonObject(headlinesKey);
            // The author is the first and last name joined by a space. With only a last name the
            // result starts with a space, as in " Smith".
            StringBuffer sb = new StringBuffer();
            if (jsonGuru.has(firstNameKey)) {
                sb.append(jsonGuru.optString(firstNameKey, ""));
            }
            if (jsonGuru.has(lastNameKey)) {
                sb.append(" " + jsonGuru.optString(lastNameKey, ""));
            }
            String aboutMe = jsonGuru.getString("aboutme");

            // An aboutme value of "0" is treated as empty.
            if (aboutMe.equals("0")) aboutMe = "";
            guruProfile.parentId = aboutMe;
            guruProfile.description = jsonGuru.getString("location");
            guruProfile.author = sb.toString();
            guruProfile.imageUrl = jsonGuru.optString(personIdKey, "");
            guruProfile.summary = jsonGuru.optString(profileImageKey, "");

            // Topics are nested twice, as topic inside topic. Each array entry becomes one
            // Attachment whose url is the topic name, and commentCount gets the number of topics.
            if (jsonGuru.has(topicKey)) {
                JsonObject topicObject = jsonGuru.optJsonObject(topicKey);
                if (topicObject != null) {
                    JsonArray topicArray = topicObject.optJsonArray(topicKey);
                    if (topicArray != null) {
                        ArticleDetail.Attachment attachments = null;
                        ArrayList<ArticleDetail.Attachment> holders = new ArrayList<>();
                        for (int i = 0; i < topicArray.length(); i++) {
                            JsonObject topicJson = topicArray.getJsonObject(i);
                            attachments = new ArticleDetail.Attachment();
                            attachments.url = topicJson.get("topicname").toString();
                            topicJson.get("topicimage").toString();
                            topicJson.get("topicid").toString();
                            // Share, comment and follower counts default when absent. A present
                            // but non-numeric value throws and stops the whole parse.
                            Integer.parseInt(
                                    topicJson.opt("topicShareCount") != null ?
                                            topicJson.opt("topicShareCount").toString()
                                            : "0");
                            Integer.parseInt(
                                    topicJson.opt("topicCommentsCount") != null ?
                                            topicJson.opt("topicCommentsCount").toString()
                                            : "1");
                            Integer.parseInt(
                                    topicJson.opt("topicFollowerCount") != null ?
                                            topicJson.opt("topicFollowerCount").toString()
                                            : "1");
                            holders.add(attachments);
                        }
                        guruProfile.attachments = holders;
                        guruProfile.commentCount = holders.size();
                    }
                }
            }
        }
        // expanded is true only for the exact string "1". Without isGuru it stays as the new
        // ArticleDetail left it, and it then chooses the branch below.
        if (json.map.containsKey("isGuru")) {
            if (json.getString("isGuru").equals("1")) {
                guruProfile.expanded = true;
            } else {
                guruProfile.expanded = false;
            }
        }

        // Following counts go to replyCount (gurus) and pageCount (topics). The follower count,
        // and the isfollowing flag stored in closed, are read only for a guru. isfollowing is
        // compared with "1" ignoring case, and an absent flag means false.
        if (json.map.containsKey("guruFollower")) {
            JsonObject jsonGuru = json.getJsonObject("guruFollower");
            String followingTopics = jsonGuru.getString("guruFollowingTopicscount");
            String followingGurus = jsonGuru.getString("guruFollowingGuruscount");
            guruProfile.replyCount = Integer.parseInt(followingGurus);
            guruProfile.pageCount = Integer.parseInt(followingTopics);

            if (guruProfile.expanded) {
                String followers = jsonGuru.getString("guruFollowercount");
                guruProfile.viewCount = Integer.parseInt(followers);

                if (jsonGuru.map.containsKey("isfollowing")) {
                    if (jsonGuru.get("isfollowing").toString().equalsIgnoreCase("1")) {
                        guruProfile.closed = true;
                    } else {
                        guruProfile.closed = false;
                    }
                } else {
                    guruProfile.closed = false;
                }
            }
        }

        if (guruProfile.expanded) {
            if (json.map.containsKey("guruRecentPublished")) {
                JsonObject guruJson = json.optJsonObject("guruRecentPublished");
                JsonObject articlesJson = null;
                if (guruJson != null) {
                    articlesJson = guruJson.optJsonObject("articles");
                }
                JsonArray topicJson = null;
                if (articlesJson != null) {
                    topicJson = articlesJson.optJsonArray("topicArticle");
                }
                // Each topic with an articles array adds a TOPIC row, then its articles as NEWS
                // rows. A topic named others shows all of its articles. Other topics show at most
                // two and add a MORE row when there are more. For example, five articles give
                // TOPIC, two NEWS and MORE. likeCount sums all article counts, shown or not, so
                // those five add 5.
                if (topicJson != null) {
                    ArrayList<Article> items = new ArrayList<>();
                    int aggregateCount = 0;
                    for (int i = 0; i < topicJson.length(); i++) {
                        JsonObject topicArticle = topicJson.getJsonObject(i);
                        JsonObject topic = topicArticle.optJsonObject("topic");
                        JsonArray articleJson = topicArticle.optJsonArray("articles");

                        // A topic entry without an articles array adds no rows and counts nothing.
                        if (articleJson != null) {
                            int count = 0;
                            boolean addMore = false;
                            Article topicHolder = new Article();
                            topicHolder.type = Article.ProfileItemType.TOPIC;
                            topicHolder.topicName = topic.getString("topicname");
                            topicHolder.ownProfile = false;
                            items.add(topicHolder);
                            if (topic.getString("topicname").equals("others")) {
                                count = articleJson.length();
                            } else if (articleJson.length() > 2) {
                                count = 2;
                                addMore = true;
                            } else {
                                count = articleJson.length();
                            }
                            for (int x = 0; x < count; x++) {
                                Article holder = new Article();
                                holder.type = Article.ProfileItemType.NEWS;
                                JsonObject articleJO = articleJson.getJsonObject(x);
                                holder.title = articleJO.get("title").toString();
                                holder.description = articleJO.get("desc").toString();
                                holder.imageUrl = articleJO.get("imageurl").toString();
                                holder.url = articleJO.get("url").toString();
                                items.add(holder);
                            }
                            if (addMore) {
                                Article moreHolder = new Article();
                                moreHolder.topicName = topic.getString("topicname");
                                moreHolder.type = Article.ProfileItemType.MORE;
                                items.add(moreHolder);
                            }
                            aggregateCount += articleJson.length();
                        }

                    }

                    guruProfile.items = items;
                    guruProfile.likeCount = aggregateCount;
                }
            }

            // Each entry overwrites the previous one, so the last entry wins. text loses its first
            // and last characters, so [hi] becomes hi; text shorter than two characters makes
            // substring throw. An empty time is stored as "0" in shareUrl.
            if (json.map.containsKey("lastConversation")) {
                JsonArray lastConversation = json.optJsonArray("lastConversation");
                if (lastConversation != null && lastConversation.length() > 0) {
                    for (int i = 0; i < lastConversation.length(); i++) {
                        JsonObject last = lastConversation.getJsonObject(i);
                        String timeStamp = last.getString("time");
                        String lastConv = last.getString("text");
                        guruProfile.lastUpdated = lastConv.substring(1, lastConv.length() - 1);
                        if (timeStamp == null || timeStamp.isEmpty()) {
                            timeStamp = String.valueOf(0L);
                        }
                        guruProfile.shareUrl = timeStamp;
                    }
                }
            }
        } else {
            if (json.map.containsKey("personfollowing")) {
                JsonObject people = json.optJsonObject("personfollowing");
                JsonArray guruArray = null;
                if (people != null) {
                    if (people.map.containsKey("guruList")) {
                        guruArray = people.optJsonArray("guruList");
                    }
                }
                // Each followed guru adds a GURU row with name, image, location and person id. It
                // is followed by at most two NEWS rows, plus a MORE row carrying the person id
                // when the guru has more than two articles. A guru without an articles object gets
                // one NEWS row whose title, image, description and url are all null.
                if (guruArray != null) {
                    ArrayList<Article> items = new ArrayList<>();
                    for (int i = 0; i < guruArray.length(); i++) {
                        JsonObject user = guruArray.optJsonObject(i).optJsonObject("user");
                        JsonObject profile = guruArray.optJsonObject(i).optJsonObject("guruprofile");
                        JsonObject published = guruArray.optJsonObject(i).optJsonObject("guruRecentPublished");

                        Article holder = new Article();
                        holder.type = Article.ProfileItemType.GURU;
                        holder.guruName = user.getString("firstname") + " " + user.getString("lastname");
                        if (ownProfile) {
                            holder.ownProfile = true;
                        } else {
                            holder.ownProfile = false;
                        }
                        holder.profileImage = profile.getString("profile_image");
                        holder.location = profile.getString("location");
                        holder.personId = user.getString("personid");
                        items.add(holder);


                        JsonObject articlesJson = null;
                        if (published != null) {
                            articlesJson = published.optJsonObject("articles");
                        }
                        if (articlesJson != null) {
                            JsonArray articles = articlesJson.optJsonArray("url");
                            // count is articles.length() capped at 2. For example, three articles
                            // give two NEWS rows and a MORE row; two articles give both rows and
                            // no MORE.
                            int count = articles.length();
                            if (count < 2) {
                                count = articles.length();
                            } else {
                                count = 2;
                            }
                            for (int x = 0; x < count; x++) {
                                JsonObject articleObject = articles.optJsonObject(x);
                                Article articleHolder = new Article();
                                articleHolder.type = Article.ProfileItemType.NEWS;
                                articleHolder.title = articleObject.getString("title");
                                articleHolder.imageUrl = articleObject.getString("imageurl");
                                articleHolder.description = articleObject.getString("desc");
                                articleHolder.url = articleObject.getString("url");
                                items.add(articleHolder);
                            }
                            if (articles.length() > 2) {
                                Article articleHolder = new Article();
                                articleHolder.personId = user.getString("personid");
                                articleHolder.type = Article.ProfileItemType.MORE;
                                items.add(articleHolder);
                            }
                        } else {
                            Article articleHolder = new Article();
                            articleHolder.type = Article.ProfileItemType.NEWS;
                            articleHolder.title = null;
                            articleHolder.imageUrl = null;
                            articleHolder.description = null;
                            articleHolder.url = null;
                            items.add(articleHolder);
                        }
                    }

                    guruProfile.items = items;
                }
            }
        }
        return guruProfile;
    }

    @Override
    public ResponseType parseArray(JsonArray json) {
        return null;
    }
}
