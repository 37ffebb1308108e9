/*
 * Mutable holder for one informational row: its text, heading, level, timestamp, start time,
 * expanded state and InfoType kind.
 */
package app.chat.message;

public class InfoItem {
    public long timestamp;
    public int level;
    public boolean expanded;
    public InfoType type;
    public String text;
    public String heading;
    public long startTime;

    public InfoItem() {
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
