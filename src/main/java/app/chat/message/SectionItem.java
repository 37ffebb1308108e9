package app.chat.message;

/**
 * Class to represent an item in the section
 */
public class SectionItem implements Cloneable {
    public String title;
    public String url;
    public int position;

    /**
     * Setter
     *
     * @param title Title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /* Overriding method to return a clone of this Object */
    @Override
    public Object clone() {
        // Copies through the constructor instead of super.clone(); strings and an int need no
        // deeper copy.
        return new SectionItem(title, url, position);
    }

    /* Empty constructor */
    public SectionItem() {
    }

    /**
     * Constructor to initialize values
     *
     * @param title    String
     * @param url      String
     * @param position int
     */
    public SectionItem(String title, String url, int position) {
        this.title = title;
        this.url = url;
        this.position = position;
    }

}
