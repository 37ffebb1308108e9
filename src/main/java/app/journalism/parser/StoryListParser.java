/*
 * Parses a story-list response whose "rjournalist" value holds JSON text with an "article_list"
 * array. Each article object becomes a Story with URL-decoded headline, abstract and image URL,
 * and the whole list is saved through Story.saveStories. Whether parsing succeeds or fails, a
 * "Last updated" text is cached and saved under a key chosen by mode. result and stories are
 * fields, so a reused parser appends to the same list and overwrites the same result.
 */
package app.journalism.parser;

import android.content.Context;
import android.util.Log;

import app.chat.message.Story;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;

import com.jallenor.androidlib.RediffApplication;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import j.b.JsonArray;
import j.b.JsonObject;

public class StoryListParser extends SettingsParser<ServerResponse> {
  public Context context;
  /**
   * Selects the timestamp key: 0 uses lst_story_all, 2 uses lst_story_published, and 1302 or any
   * other value uses lst_story_submitted.
   */
  public int mode;
  public ServerResponse result;

  /**
   * Grows with every parseObject call on this instance and is never cleared.
   */
  public ArrayList<Story> stories = new ArrayList<Story>();

  public StoryListParser(Context context, int mode) {
    this.context = context;
    this.mode = mode;
    this.result = new ServerResponse();
  }

  @Override
  public ResponseType parseObject(JsonObject responseObject) {

    try {
      // The value is read as text and parsed again into its own object.
      String articles = responseObject.optString("rjournalist");
      JsonArray articleList = new JsonObject(articles).optJsonArray("article_list");
      // If "article_list" is missing, articleList is null and the resulting exception takes the
      // failure path below.
      for (int i = 0; i < articleList.length(); i++) {
        JsonObject articleJson = articleList.optJsonObject(i);
        if (articleJson != null) {
          Story story = new Story();
          // URLDecoder turns '+' into a space and %xx escapes into UTF-8 characters, so
          // "Hello%2C+world" becomes "Hello, world".
          story.headline = URLDecoder.decode((articleJson.optString("mobile_headline")), "UTF-8");
          story.abstractReport = URLDecoder.decode((articleJson.optString("abstract_report")), "UTF-8");
          story.imageUrl = URLDecoder.decode((articleJson.optString("image_url")), "UTF-8");
          // The live URL is kept exactly as received, without decoding.
          story.liveUrl = articleJson.optString("live_url");
          // Articles with no "utime" get 0.
          story.updateTime = articleJson.optLong("utime", 0L);
          stories.add(story);
        }
      }

      // The whole accumulated list is passed, including stories from earlier calls on this
      // instance.
      Story.saveStories(context, stories);

      result.success = true;

    } catch (Exception e) {
      e.printStackTrace();
      result.success = false;
      result.errorString = "Unexpected Error, please try again later";
      result.errorCode = 1;
    }

    // Remember when the list for this mode was last refreshed
    if (mode == 1302) {
      String lastUpdated = formatLastUpdated();
      RediffApplication.appHelper.stringCache.put("lst_story_submitted", lastUpdated);
      RediffApplication.appHelper.saveValue("lst_story_submitted", lastUpdated);
    } else if (mode == 0) {
      String lastUpdated = formatLastUpdated();
      RediffApplication.appHelper.stringCache.put("lst_story_all", lastUpdated);
      RediffApplication.appHelper.saveValue("lst_story_all", lastUpdated);
    } else if (mode == 2) {
      String lastUpdated = formatLastUpdated();
      RediffApplication.appHelper.stringCache.put("lst_story_published", lastUpdated);
      RediffApplication.appHelper.saveValue("lst_story_published", lastUpdated);
    } else {
      String lastUpdated = formatLastUpdated();
      RediffApplication.appHelper.stringCache.put("lst_story_submitted", lastUpdated);
      RediffApplication.appHelper.saveValue("lst_story_submitted", lastUpdated);
    }
    return result;
  }

  @Override
  public ResponseType parseArray(JsonArray jsonArray) {
    // Array responses are only logged, and the current result is returned unchanged.
    Log.e("a.k.a.a.m.y0", jsonArray.toString());
    return result;
  }

  /**
   * Formats the current time as day, short month name, year and 24-hour time, with a trailing
   * space, using the device's default locale and time zone.
   */
  public final String formatLastUpdated() {
    SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, yyyy HH:mm ");
    String currentDate = sdf.format(Calendar.getInstance().getTime());
    return "Last updated " + currentDate;
  }
}
