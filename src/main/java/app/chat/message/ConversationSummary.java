/*
 * Plain holder for one conversation's list entry: title, subtitle, image URL, conversation id and
 * timestamp.
 */
package app.chat.message;

public class ConversationSummary {

    public String title;
    public long timestamp;
    public String conversationId;
    public String subtitle;
    public String imageUrl;

    public ConversationSummary() {
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTitle() {
        return title;
    }
}
