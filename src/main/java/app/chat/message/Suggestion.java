package app.chat.message;

public class Suggestion {
    public String title;
    public String label;
    public String url;
    public String type;
    public int count;
    public ItemHolder category;

    public Suggestion() {
    }

    @Override
    public String toString() {
        return title + " - " + label + " - " + url;
    }
}
