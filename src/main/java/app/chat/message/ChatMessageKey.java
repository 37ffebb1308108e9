package app.chat.message;

import app.response.ResponseType;

/**
 * Plain response holder of two ids, a title and a summary.
 */
public class ChatMessageKey implements ResponseType {
    public String primaryId;
    public String secondaryId;

    public String title;
    public String summary;
}
