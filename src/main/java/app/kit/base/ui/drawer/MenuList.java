/*
 * Plain configuration holder whose public fields are set by the caller before the drawer activity
 * reads them. Only drawerItems and learnedLimit have starting values, so the other ints start at 0
 * and hiddenItemIds at null.
 */
package app.kit.base.ui.drawer;

import java.util.ArrayList;

/**
 * The drawer configuration an AbstractNavDrawerActivity is built from: its layout and the ids of
 * the drawer, navigation view and toolbar in it, the toolbar texts, the drawer entries and the
 * first-run behaviour.
 */
public class MenuList {

    public int layoutRes;
    public int drawerLayoutId;
    public int navigationViewId;
    public int toolbarId;

    public boolean useLogo;
    public int logoRes;
    public int titleRes;
    public int subtitleRes;
    // Accessibility texts of the drawer toggle
    public int openRes;
    public int closeRes;

    // Menu group the drawer entries are added to
    public int groupId;
    /**
     * Starts empty rather than null, so callers can add entries straight away.
     */
    public ArrayList<DrawerItem> drawerItems = new ArrayList<DrawerItem>();

    // Action items hidden while the drawer is open; null hides none
    public ArrayList<Integer> hiddenItemIds;

    // User openings after which the drawer counts as learned; -1 never counts them
    public int learnedLimit = -1;

    // Wait before the home tooltip on the first run, in milliseconds
    public long tooltipDelay;
}
