/*
 * Plain data holder whose public fields are set by the caller and never validated; getTitle
 * returns the title field unchanged.
 */
package app.kit.base.ui.drawer;

/**
 * One entry of the navigation drawer: the menu id, the title shown, an optional web address the
 * entry opens, its position among the entries and its icon (0 for none).
 */
public class DrawerItem {

    public int itemId;
    public String title;
    public String url;
    public int order;
    public int iconRes;

    public String getTitle() {
        return title;
    }
}
