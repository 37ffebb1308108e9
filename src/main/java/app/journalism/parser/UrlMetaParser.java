/*
 * Builds link previews as ChatMessageKey values. primaryId holds a success or failure marker,
 * secondaryId the URL, title the page title and summary the image URL. parseObject reads these
 * from a server JSON reply under conv. parseUsingJsoup fetches the page itself and reads its title
 * and og:image meta tag.
 */
package app.journalism.parser;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import app.chat.message.ChatMessageKey;
import app.chat.message2.ChatUtils;
import app.helpers.AppUtils;
import app.support.DimensionUtils;
import app.response.ResponseType;
import app.settings.parse.SettingsParser;
import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;
import org.jsoup.Jsoup;

public class UrlMetaParser extends SettingsParser<ResponseType> {
    public UrlMetaParser(Context context) {
    }

    @Override
    public ResponseType parseObject(JsonObject jObject) {
        ChatMessageKey metaInfoKey = new ChatMessageKey();
        try {
            JsonObject node = jObject.getJsonObject("conv");
            if (node != null) {
                String status = node.get("status").toString();
                if ("success".equalsIgnoreCase(status)) {
                    metaInfoKey.primaryId = status;
                    String url = node.get("url").toString();
                    metaInfoKey.secondaryId = url;
                    if (node.map.containsKey("title")) {
                        try {
                            // Html.fromHtml strips markup and decodes entities, so Tom &amp; Jerry
                            // becomes Tom & Jerry. If this throws JsonException, the raw title is
                            // read again and used instead.
                            Spanned titleSpan = Html.fromHtml(node.get("title").toString());

                            metaInfoKey.title = String.valueOf(titleSpan);
                        } catch (JsonException e) {
                            metaInfoKey.title = node.get("title").toString();
                            ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "a.k.a.a.m.a1", "Exception in processing url Title: " + e.getLocalizedMessage());
                        }
                    } else {
                        metaInfoKey.title = "";
                    }
                    String image = node.get("image").toString();
                    metaInfoKey.summary = image;
                } else {
                    metaInfoKey.primaryId = "failure";
                }
            }
        } catch (Exception e) {
            AppUtils.logErrorToSinkVoid(e, new StringBuilder("Exception in processing url metaInfo: "), ChatUtils.LogLevel.ERROR, "a.k.a.a.m.a1");

            metaInfoKey.primaryId = "failure";
        }
        return metaInfoKey;
    }

    /**
     * Blocks on an HTTP fetch of urlLink, so it has to run off Android's main thread. Only
     * IOException is turned into failure. A null link also gives failure.
     */
    public ResponseType parseUsingJsoup(String urlLink) {
        ChatMessageKey linkInfo = new ChatMessageKey();
        if (urlLink != null) {
            try {
                Document doc = Jsoup.connect(urlLink).get();
                String title = doc.title();
                linkInfo.primaryId = "success";
                linkInfo.title = title;
                String imageLink = findMetaContent(doc, "og:image");
                linkInfo.summary = imageLink;
                linkInfo.secondaryId = urlLink;
            } catch (IOException e) {
                ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "a.k.a.a.m.a1", "Exception in parseUsingJSoup: " + e.getLocalizedMessage());
                linkInfo.primaryId = "failure";
            }
        } else {
            linkInfo.primaryId = "failure";
        }
        return linkInfo;
    }

    /**
     * Looks up meta tags by name first, then by property, and returns the content attribute of the
     * first match. Jsoup's attr returns an empty string, never null, for a missing attribute. The
     * first matching tag therefore wins even without content, and null is returned only when
     * neither query matches.
     */
    public String findMetaContent(Document doc, String metaName) {
        String cssQuery = "meta[name=" + metaName + "]";
        Elements elements = doc.select(cssQuery);
        for (Element element : elements) {
            String link = element.attr("content");
            if (link != null) return link;
        }

        cssQuery = "meta[property=" + metaName + "]";
        elements = doc.select(cssQuery);
        for (Element element : elements) {
            String link = element.attr("content");
            if (link != null) return link;
        }
        return null;
    }

    @Override
    public ResponseType parseArray(JsonArray json) {
        return null;
    }
}
