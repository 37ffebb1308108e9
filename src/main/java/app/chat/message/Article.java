/*
 * A plain data row: a parser fills the public fields and the list adapter reads them according to
 * type.
 */
package app.chat.message;

/**
 * One row of a profile's reads list (ArticleDetail.items): a guru or topic header, a story, or a
 * "more" footer. Which fields are filled depends on type; the rest stay null.
 */
public class Article {

    /**
     * Row kinds. The ordinals are the list's view types: 0 and 2 are headers, 1 a story and 3 a
     * footer, so the order must stay as it is.
     */
    public enum ProfileItemType {
        GURU, NEWS, TOPIC, MORE
    }

    /**
     * Its ordinal is the row's view type, and it decides which other fields are meaningful.
     */
    public ProfileItemType type;

    // story rows
    public String title;
    public String description;
    public String imageUrl;
    public String url;

    // topic headers and topic footers
    public String topicName;

    // guru headers; personId also marks the footer of a followed guru's stories
    public String guruName;
    public String personId;
    public String profileImage;
    public String location;

    /**
     * On a GURU row, GuruMasterFragment treats this as already followed, so the row's button sends
     * an unfollow.
     */
    public boolean ownProfile;
    public boolean followed;

    public Article() {
    }
}
