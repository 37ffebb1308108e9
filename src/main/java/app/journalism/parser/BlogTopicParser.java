/*
 * Parses journalist blog replies in two separate steps. parseObject turns the response code into a
 * ServerResponse and, on 200, keeps the JSON under rjournalist as a string in resMessage.
 * parseTopics takes a parsed topic object and fills a Category with the topics as Product items
 * and the articles as Card items. The public key fields name the JSON keys both methods read, so
 * they can be changed on an instance before parsing.
 */
package app.journalism.parser;

import android.content.Context;

import java.util.ArrayList;

import app.chat.message.Card;
import app.chat.message.Category;
import app.chat.message.Product;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;

import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;

public class BlogTopicParser extends SettingsParser<ResponseType> {

    public String rootKey = "rjournalist";

    public String topicSetKey = "topicset";
    public String articleListKey = "articlelist";
    public String topicCountKey = "topiccount";
    public String topicKey = "topic";
    public String topicNameKey = "topicname";
    public String topicImageKey = "topicimage";
    public String articlesKey = "articles";
    public String urlKey = "url";
    public String titleKey = "title";
    public String descKey = "desc";
    public String imageUrlKey = "imageurl";
    /**
     * Holds the response from the latest parseObject call and is replaced on each call.
     */
    public ServerResponse result;

    public BlogTopicParser(Context context) {
        super();
    }

    @Override
    public ResponseType parseObject(JsonObject o) {

        result = new ServerResponse();

        // A top-level responseCode wins over one inside @attributes. A non-numeric value makes
        // Integer.parseInt throw NumberFormatException, which propagates out of this method.
        if (o.map.containsKey("responseCode")) {
            result.errorCode = Integer.parseInt(o.optString("responseCode"));
        } else if (o.map.containsKey("@attributes")) {
            try {
                JsonObject attributes = o.getJsonObject("@attributes");
                if (attributes.map.containsKey("responseCode"))
                    result.errorCode = Integer.parseInt(attributes.optString("responseCode"));
            } catch (JsonException exception) {
                result.errorString = exception.getMessage();
            }
        }

        // Codes not listed here leave success and errorString as they were initialised or set
        // above.
        switch (result.errorCode) {
            case 200:
                result.success = false;
                // The rjournalist wrapper is optional; without it the whole object is kept. If
                // unwrapping throws, errorCode becomes 3 and success stays false.
                try {
                    if (o.has(rootKey))
                        o = o.getJsonObject(rootKey);
                    result.success = true;
                    result.resMessage = o.toString();
                } catch (JsonException exception) {
                    result.errorCode = 3;
                    result.errorString = exception.getMessage();
                }
                break;

            case -1:
            case 500:
                result.success = false;
                result.errorString = o.optString("errorMessage");
                break;

            case 307:
                result.success = false;
                result.errorString = o.optString("errorMessage");
                break;
        }
        return result;
    }

    public Category parseTopics(JsonObject topics, Category topicListCategory) throws JsonException {

        if (topics.has(topicSetKey)) {

            JsonArray topicSet = topics.getJsonArray(topicSetKey);
            // enabled chooses where articles come from. When true, they are the "articles" array
            // in topicset[1]. When false, they are the url array in the first element of
            // articlelist, which optJsonArray may return as null.
            boolean existingCategory = topicListCategory.enabled;
            JsonObject topicCountSet = topicSet.getJsonObject(0);
            JsonArray articles = null;
            if (existingCategory) {
                articles = topicSet.getJsonObject(1).getJsonArray(articlesKey);
            } else {
                articles = topics.getJsonArray(articleListKey).getJsonObject(0).optJsonArray(urlKey);
            }

            // topiccount, not the length of the topic array, drives the loop. If the count is
            // larger than the array, getJsonObject throws JsonException to the caller after the
            // subcategories have already been cleared.
            int topicCount = topicCountSet.getInt(topicCountKey);
            JsonArray availableTopics = topicCountSet.getJsonArray(topicKey);

            // Subcategories are always rebuilt. Each Product keeps the topic name in code and the
            // topic image in id.
            topicListCategory.subcategories.clear();
            ArrayList<Product> topicList = topicListCategory.subcategories;
            for (int i = 0; i < topicCount; i++) {
                JsonObject topicObj = availableTopics.getJsonObject(i);

                Product cardItem = new Product();
                cardItem.code = topicObj.getString(topicNameKey);
                cardItem.id = topicObj.getString(topicImageKey);
                topicList.add(cardItem);
            }

            // Old article cards are cleared only when new articles exist, so an empty or missing
            // list keeps the previous cards.
            if (articles != null && articles.length() > 0) {

                topicListCategory.topics.clear();
                ArrayList<Card> topicsList = topicListCategory.topics;
                for (int j = 0; j < articles.length(); j++) {
                    JsonObject articleObj = articles.getJsonObject(j);

                    Card cardItem = new Card();
                    cardItem.name = articleObj.getString(titleKey);
                    cardItem.description = articleObj.getString(descKey);
                    cardItem.imageUrl = articleObj.getString(imageUrlKey);
                    cardItem.url = articleObj.getString(urlKey);
                    topicsList.add(cardItem);
                }
            }
        }

        // Returns the same Category that was passed in, changed in place. Without a topicset key
        // it comes back untouched.
        return topicListCategory;
    }

    @Override
    public ResponseType parseArray(JsonArray o) {
        return null;
    }
}
