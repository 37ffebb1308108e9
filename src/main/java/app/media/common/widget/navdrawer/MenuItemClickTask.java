/*
 * Posted as a Runnable, so the selection happens later, on whatever thread runs it. It searches
 * the drawer items of the activity's nav config for menuId and hands the found position and icon,
 * with tag and title, to checkItem.
 */
package app.media.common.widget.navdrawer;

import android.os.Bundle;

import app.kit.base.ui.drawer.DrawerItem;
import app.kit.base.ui.drawer.MenuList;

import com.jallenor.androidlib.ui.navdrawer.AbstractNavDrawerActivity;

/**
 * Selects a drawer entry as if the user had tapped it: the entry is checked, the drawer closes and
 * the activity opens the screen of the menu id under the given tag.
 */
public class MenuItemClickTask implements Runnable {

    public final AbstractNavDrawerActivity activity;
    public final int menuId;
    public final String title;
    public final String url;
    public final String tag;
    public final Bundle extras;

    /**
     * url and extras travel with the entry; the activity reads the address of an entry from its
     * own drawer items by menu id.
     */
    public MenuItemClickTask(AbstractNavDrawerActivity activity, int menuId, String title, String url,
                             String tag, Bundle extras) {
        this.activity = activity;
        this.menuId = menuId;
        this.title = title;
        this.url = url;
        this.tag = tag;
        this.extras = extras;
    }

    @Override
    public void run() {
        MenuList config = activity.getNavConfig();
        // When no drawer item has menuId, index stays -1 and iconRes stays 0, and these are passed
        // to checkItem as they are.
        int index = -1;
        int iconRes = 0;
        for (int i = 0; i < config.drawerItems.size(); ++i) {
            DrawerItem item = config.drawerItems.get(i);
            if (item.itemId == menuId) {
                index = i;
                iconRes = item.iconRes;
                // The first item with the id wins; later items with the same id are never looked
                // at.
                break;
            }
        }
        activity.checkItem(menuId, config.groupId, index, tag, title, iconRes);
    }
}
