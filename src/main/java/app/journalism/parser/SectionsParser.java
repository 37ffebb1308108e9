/*
 * Turns a trending-sections server response into guru/topic rows and stores them with
 * Guru.replaceBySection under the section id given to the constructor. parseObject reads the
 * response code from the top level or from "@attributes", and for code 200 unwraps "rjournalist".
 * It then passes each entry of "sections" to parseSection, or the object itself when there is no
 * such array. parseSection appends to the shared rows list one row per headline that has a topic,
 * merging guru fields, its first topic and an optional article link. rows and response are
 * overwritten on each call.
 */
package app.journalism.parser;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

import app.chat.message.Guru;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;
import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;

public class SectionsParser extends SettingsParser<ResponseType> {

    public Context context;
    public ArrayList<ContentValues> rows;
    public String journalistKey = "rjournalist";
    public String sectionsKey = "sections";
    public String sectionTitleKey = "sectiontitle";
    public String headlinesKey = "headlines";
    public String countKey = "count";
    public String firstNameKey = "firstname";
    public String lastNameKey = "lastname";
    public String personIdKey = "personid";
    public String profileLinkKey = "profile_link";
    public String followerCountKey = "followercount";
    public String topicKey = "topic";
    public String topicIdKey = "topicid";
    public String topicDisplayKey = "topicdisplay";
    public String profileImageKey = "profile_image";
    public ServerResponse response;
    /**
     * Fixed at construction; it is stored with every row and also chooses the alternate topic
     * layout used when it equals 1403.
     */
    public int sectionId;

    public SectionsParser(Context context, int sectionId) {
        super();
        rows = new ArrayList<ContentValues>();
        this.sectionId = sectionId;
        this.context = context;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public ResponseType parseObject(JsonObject json) {
        // rows is cleared per call so replaceBySection receives only this response's rows.
        if(rows!=null){
            rows.clear();
        }
        response = new ServerResponse();
        if (json.map.containsKey("responseCode")) {
            // responseCode must be numeric text here: Integer.parseInt throws
            // NumberFormatException otherwise, and this method has no handler for it.
            response.errorCode = Integer.parseInt(json.optString("responseCode"));
        } else if (json.map.containsKey("@attributes")) {
            JsonObject attributes = json.optJsonObject("@attributes");
            if(attributes != null && attributes.map.containsKey("responseCode")){
                response.errorCode = Integer.parseInt(attributes.optString("responseCode"));
            }
        }
        switch (response.errorCode) {
            case -1:
                response.success = false;
                response.errorString = json.optString("errorMessage");
                response.errorString = json.optString("errorMessage");
                break;
            case 200:
                response.success = false;
                // Within this case, 0 means the rows were saved and 3 means a JsonException error while
                // parsing.
                response.errorCode = 2;
                try {
                    // Reassigning json means the section lookup below works whether or not the
                    // data is wrapped in "rjournalist".
                    if (json.has(journalistKey)) {
                        json = json.getJsonObject(journalistKey);
                    }
                    JsonArray Sections = json.optJsonArray(sectionsKey);
                    // With a non-empty "sections" array, each element is one section; otherwise
                    // the object is read as a single section, so a payload with "count" and
                    // "headlines" directly under it still works.
                    if(Sections!=null && Sections.length()>0){
                        for (int i = 0; i < Sections.length(); i++) {
                            JsonObject sectionObj = Sections.getJsonObject(i);
                            // Every section is stored under the constructor's sectionId; no
                            // per-section id is read from the payload.
                            parseSection(sectionObj, sectionId);
                        }
                    }else {
                        parseSection(json, sectionId);
                    }
                    // The rows from all sections are stored in one call, and this runs even when
                    // no rows were produced.
                    Guru.replaceBySection(context, rows, sectionId);
                    response.success = true;
                    response.errorCode = 0;
                } catch (JsonException e) {
                    e.printStackTrace();
                    response.errorCode = 3;
                    response.errorString = e.getMessage();
                }
                break;
            case 500:
                response.success = false;
                response.errorString = json.optString("errorMessage");
                response.errorString = json.optString("errorMessage");
                break;
            case 307:
                response.success = false;
                response.errorString = json.optString("errorMessage");
                break;
            default:
                break;
        }
        return response;
    }

    /**
     * Parses one trending section and adds a row to {@link #rows} for each
     * headline that has a topic.
     *
     * @param json section object
     * @param sectionType section id stored with each row
     */
    @SuppressWarnings("rawtypes")
    public void parseSection(JsonObject json, int sectionType) {
        try {
            String sectionTitle;
            //Number of gurus in the section
            int count = json.getInt(countKey);

            //Setting the section title of a particular section
            if (json.has(sectionTitleKey)) {
                sectionTitle = json.getString(sectionTitleKey);
            } else {
                sectionTitle = "";
            }

            // A section without headlines adds no rows and is not an error.
            if (json.has(headlinesKey)) {
                JsonArray headlines = json.getJsonArray(headlinesKey);
                for (int nindexvalue = 0; nindexvalue < count; ++nindexvalue) {

                    JsonObject leadership = headlines.getJsonObject(nindexvalue);
                    StringBuffer statusBuffer = new StringBuffer();

                    if (leadership.has(firstNameKey)) {
                        statusBuffer.append(leadership.optString(firstNameKey, ""));
                    }
                    if (leadership.has(lastNameKey)) {
                        // The space is added only with a last name: first "Ana" and last "Lee"
                        // give "Ana Lee", while a last name alone gives " Lee".
                        statusBuffer.append(" " + leadership.optString(lastNameKey, ""));
                    }

                    String guruName = statusBuffer.toString();
                    String personId = leadership.optString(personIdKey, "");
                    String profileUrl = leadership.optString(profileLinkKey, "");
                    // Missing fields fall back to empty strings and a follower count of 0 rather
                    // than failing the headline.
                    long followerCount = leadership.optLong(followerCountKey, 0L);
                    String guruImageUrl = leadership.optString(profileImageKey, "");

                    //Topics list
                    JsonArray array = null;
                    // Headlines without a "topic" key produce no row at all.
                    if(leadership.has(topicKey)){
                        // "topic" may be a single object or an array; a single object is wrapped
                        // in a one-element array so both shapes go through the same loop.
                        if(leadership.optJsonArray(topicKey) == null){
                            array = new JsonArray();
                            JsonObject obj = leadership.getJsonObject(topicKey);
                            array.list.add(obj);
                        }else{
                            array = leadership.getJsonArray(topicKey);
                        }
                        // gRow holds the guru fields shared by the row built from this headline's
                        // topic.
                        ContentValues gRow = new ContentValues();
                        gRow.put("guruName", guruName);
                        gRow.put("guruProfileId", personId);
                        gRow.put("guruProfileUrl", profileUrl);
                        gRow.put("guruImageUrl", guruImageUrl);
                        gRow.put("followerCount", followerCount);
                        gRow.put("sectionId", sectionType);
                        gRow.put("sectionTitle", sectionTitle);

                        // The loop runs once, with nCount 0, so only the first topic of each
                        // headline becomes a row.
                        for (int nCount = 0; nCount < 1; ++nCount) {
                            JsonObject topicObj = null;
                            // section 1403 nests each topic in its own "topic" array
                            if(sectionId == 1403)
                                topicObj = array.optJsonObject(nCount).optJsonArray("topic").getJsonObject(0);
                            else
                                topicObj = array.getJsonObject(nCount);
                            // topicValues refers to gRow itself and is not modified; its entries
                            // are copied into the new row below.
                            ContentValues topicValues = gRow;
                            ContentValues values = new ContentValues();
                            JsonObject articleObjItem = null;
                            String topicId = topicObj.optString(topicIdKey, "");
                            values.put("topicId", topicId);
                            String guruTopicName = topicObj.optString(topicDisplayKey, "");
                            values.put("guruTopicName", guruTopicName);
                            // In the 1403 layout the article sits in the topic entry; otherwise it
                            // sits on the headline. In either case only the first "url" item is
                            // used.
                            if(sectionId == 1403){
                                if(array.optJsonObject(nCount).optJsonObject("article")!=null){
                                    JsonArray article = array.optJsonObject(nCount).optJsonObject("article").optJsonArray("url");
                                    articleObjItem = article.optJsonObject(0);
                                }
                            }else {
                                if(leadership.optJsonObject("article")!=null){
                                    JsonArray article = leadership.optJsonObject("article").optJsonArray("url");
                                    articleObjItem = article.optJsonObject(0);
                                }
                            }
                            // Without an article, the row has no article keys at all; with an
                            // article, a missing title, image or url is stored as an empty string.
                            if(articleObjItem!=null){
                                Object articleTitle = articleObjItem.opt("title");
                                values.put("articleTitle", articleTitle != null ? articleTitle.toString() : "");
                                Object articleImage = articleObjItem.opt("imageurl");
                                values.put("articleImage", articleImage != null ? articleImage.toString() : "");
                                Object articleUrl = articleObjItem.opt("url");
                                values.put("articleUrl", articleUrl != null ? articleUrl.toString() : "");
                            }
                            // A fresh ContentValues per row keeps the guru fields and
                            // topic/article fields together; their key sets do not overlap, so
                            // putAll order does not matter.
                            ContentValues cvalues = new ContentValues();
                            cvalues.putAll(topicValues);
                            cvalues.putAll(values);
                            rows.add(cvalues);
                        }
                    }
                }
            }
        } catch (JsonException e1) {
            // A JsonException ends this section early. Rows already added stay, and parseObject still
            // reports success.
            e1.printStackTrace();
        }
    }

    @Override
    public ResponseType parseArray(JsonArray array) {
        return null;
    }

}
