/*
 * Base activity for screens with a navigation drawer. A subclass supplies a MenuList from
 * createConfig, which drives everything onCreate builds: the layout, the drawer, navigation view
 * and toolbar ids, the drawer items, the titles, the logo and the toggle strings. onCreate also
 * reads two values from the "my_app_settings" preferences, which setPreference and getSetting
 * wrap. They track how often the user has opened the drawer, up to learnedLimit, and until then a
 * fresh start opens the drawer by itself and schedules a tooltip. The drawer listener keeps the
 * checked item in step with the back stack and shows a one-time home tooltip to logged-in users.
 */
package com.jallenor.androidlib.ui.navdrawer;

import app.kit.base.ui.drawer.DelayedTooltipRunnable;
import app.kit.base.ui.drawer.DrawerItem;
import app.kit.base.ui.drawer.MenuList;
import app.kit.base.ui.drawer.OpenDrawerRunnable;
import app.ui.tooltip.TooltipBuilder;
import app.ui.tooltip.TooltipGravity;
import app.ui.tooltip.TooltipCache;
import app.ui.tooltip.TooltipController;
import app.ui.dialog.SettingsCache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

public abstract class AbstractNavDrawerActivity extends AppCompatActivity {

    public NavigationView navigationView;
    // Titles
    public CharSequence title;
    /**
     * Saved with the instance state alongside title.
     */
    public CharSequence drawerTitle;

    // Top-level drawer items
    public Menu navigationMenu;
    /**
     * Found in onCreate; only isDrawerOpen checks it for null, so the other drawer methods need
     * onCreate to have run.
     */
    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;
    public Toolbar toolbar;
    /**
     * createConfig fills this in onCreate before setContentView, because it supplies the layout
     * resource.
     */
    public MenuList navConfig;

    // Id of the last checked drawer item
    public int checkedItemId = 0;

    // Whether the drawer has been opened often enough, based on Config and shared prefs
    public boolean learnedDrawer;

    // Number of times the drawer has been opened
    public int learnedCount;

    // Whether the drawer is being opened automatically on the first run
    public boolean firstRunPending;

    // Whether the Bundle is set already in onCreate (i.e., the Activity was rebuilt)
    public boolean restoredState;

    /**
     * Built with this activity at construction, before onCreate; showHomeTooltip reads the tooltip
     * text through it.
     */
    public SettingsCache tooltipHelper = new SettingsCache(this);

    /**
     * Handle a selected menu item.
     *
     * @param selectedItemId - Resource ID of the menu item.
     * @param tag
     * @param title
     */
    public abstract void onMenuItemSelected(int selectedItemId, String tag, String title);

    /**
     * Configure the Navigation View.
     *
     * @param navigationView - The navigation view to configure.
     */
    public abstract void configureNavigationView(NavigationView navigationView);

    /**
     * Resolve the tag for the selected item.
     *
     * @param itemId - The menu item ID that is checked.
     * @return The tag passed on with the selected item.
     */
    public abstract String resolveItemTag(int itemId);

    /**
     * Define a Config for the drawer.
     *
     * @return The {@link MenuList}
     */
    public abstract MenuList createConfig();

    /**
     * Hook to set up the Toolbar before it becomes the action bar.
     */
    public void setupToolbarOptions() {

    }

    /**
     * Whether the intro has been shown.
     *
     * @return True to keep the drawer from opening automatically on the first run.
     */
    public abstract boolean hasShownIntro();

    /**
     * Whether the user is logged in; the home tooltip is only shown then.
     *
     * @return True if the user is logged in, false otherwise.
     */
    public abstract boolean isUserLoggedIn();

    /**
     * Get the anchor View for the home tooltip.
     *
     * @return View that should serve as anchor for the tooltip.
     */
    public abstract View getTooltipTarget();

    /**
     * Every value is stored as a string, flags and counts included: a count of 3 is saved as "3"
     * and read back with Integer.valueOf. apply() writes asynchronously.
     */
    public static void setPreference(Context context, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences("my_app_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.apply();
    }
    /**
     * Reads from the same preference file and returns defValue when the key is absent.
     */
    public static String getSetting(Context context, String key, String defValue) {
        SharedPreferences settings = context.getSharedPreferences("my_app_settings", Context.MODE_PRIVATE);
        return settings.getString(key, defValue);
    }

    /**
     * Check an Item in the navDrawer.
     *
     * @param drawerItemId - The ID of the MenuItem.
     */
    @SuppressWarnings("WeakerAccess")
    public void checkItem(int drawerItemId, int groupId, int index, String tag, String title, int iconRes) {
        // findItem returns null for an id that is not in the menu, so drawerItemId must belong to
        // the populated menu.
        navigationMenu.findItem(drawerItemId).setChecked(true);
        onMenuItemSelected(drawerItemId, tag, title);
        // Kept so that onSaveInstanceState can store it as "lastItemChecked".
        checkedItemId = drawerItemId;
        if (drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.closeDrawer(navigationView);
        }
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(navigationView);
    }

    public final void showHomeTooltip() {
        TooltipCache tooltipCache = TooltipCache.DEFAULT;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The subclass supplies the anchor, and the tooltip sits to its right.
        View homeAnchor = getTooltipTarget();
        String tooltipText = tooltipHelper.getString("tooltip_home", "How about adding a nice picture of yourself here");
        TooltipBuilder builder = new TooltipBuilder();

        builder.anchor(homeAnchor, TooltipGravity.RIGHT);
        // 5000L is passed to closePolicy together with the default cache.
        builder.closePolicy(tooltipCache, 5000L);
        // checkNotBuilt is called before each direct write to a builder field.
        builder.checkNotBuilt();
        builder.text = tooltipText;
        builder.checkNotBuilt();
        builder.showArrow = true;
        // Half the screen width caps the tooltip width, e.g. a 1080px screen gives 540px.
        int xOffset = dm.widthPixels / 2;
        builder.checkNotBuilt();
        builder.maxWidth = xOffset;
        builder.checkNotBuilt();
        builder.callback = null;
        builder.build();

        TooltipController controller = new TooltipController(this, builder);
        controller.show();
        // Marks the tooltip as shown so that onDrawerOpened does not show it again.
        setPreference(AbstractNavDrawerActivity.this,"tooltip_home", "true");

    }

    @SuppressWarnings("WeakerAccess")
    public MenuList getNavConfig() {
        return navConfig;
    }

    @SuppressWarnings("WeakerAccess")
    public Toolbar getToolbar() {
        return toolbar;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isDrawerOpen() {
        // Returns false while drawerLayout is still null.
        return drawerLayout != null && drawerLayout.isDrawerOpen(navigationView);
    }

    public void openDrawer() {
        drawerLayout.openDrawer(navigationView);
    }

    @SuppressWarnings("WeakerAccess")
    public void populateDrawerItems() {
        // The subclass setup runs first, and then the config items replace the menu.
        configureNavigationView(navigationView);
        ArrayList<DrawerItem> items = navConfig.drawerItems;
        Log.d("statechange","inside populatedraweritems: "+items.size());
        // An empty item list leaves the navigation view's menu as it was.
        if (items.size() > 0) {
            navigationMenu.clear();
            for (int i = 0; i < items.size(); ++i) {
                int itemId = items.get(i).itemId;
                String itemTitle = items.get(i).title;
                int order = items.get(i).order;
                // Each item goes into the config's group with its own id, order and title.
                MenuItem item = navigationMenu.add(navConfig.groupId,itemId,order,itemTitle);
                int itemIcon = items.get(i).iconRes;
                Log.d("mIcon",itemTitle + " | " + itemIcon +" | "+itemId);
                // An item without a positive icon resource borrows the first item's icon.
                if (itemIcon > 0) item.setIcon(itemIcon);
                else item.setIcon(items.get(0).iconRes);

            }
            // Exclusive checkable group: checking one item unchecks the others.
            navigationMenu.setGroupCheckable(navConfig.groupId, true, true);
            navigationMenu.setGroupVisible(navConfig.groupId,true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the toggle icon in step with the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored as the string "true" or "false"; any other text parses as false.
        Boolean b = Boolean.valueOf(getSharedPreferences("my_app_settings", MODE_PRIVATE).getString("navigation_drawer_learned", "false"));
        learnedDrawer = b;
        // Defaults to 1 when nothing is stored, so counting starts from 1.
        learnedCount = Integer.valueOf(getSharedPreferences("my_app_settings", MODE_PRIVATE).getString("navigation_drawer_learned_count", "1"));
        navConfig = createConfig();
        final int layoutRes = navConfig.layoutRes;
        setContentView(layoutRes);

        // On a fresh start the title comes from titleRes unless a logo is used. On a rebuild the
        // checked item is restored, and restoredState blocks the first-run auto-open below.
        if (savedInstanceState == null) {
            MenuList config = navConfig;
            if (!config.useLogo) {
                title = drawerTitle = getString(config.titleRes);
            }
        } else {
            checkedItemId = savedInstanceState.getInt("lastItemChecked");
            restoredState = true;
        }
        drawerLayout = (DrawerLayout) findViewById(navConfig.drawerLayoutId);
        navigationView = (NavigationView) findViewById(navConfig.navigationViewId);
        // The menu must be fetched before populateDrawerItems, which clears and fills it.
        navigationMenu = navigationView.getMenu();
        ArrayList<DrawerItem> navDrawer = navConfig.drawerItems;
        populateDrawerItems();

        toolbar = (Toolbar) findViewById(navConfig.toolbarId);
        toolbar.setTitleTextColor(Color.BLACK);
        toolbar.setSubtitleTextColor(Color.RED);
        toolbar.setTitleTextAppearance(this, android.R.layout.simple_expandable_list_item_1);

        // The subclass hook runs while the toolbar is not yet the action bar.
        setupToolbarOptions();

        setSupportActionBar(toolbar);

        // getSupportActionBar returns the toolbar only after setSupportActionBar above, so these
        // calls must come after it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        if (navConfig.useLogo) {
            toolbar.setLogo(navConfig.logoRes);
        }
        getSupportActionBar().setTitle(navConfig.titleRes);
        getSupportActionBar().setSubtitle(navConfig.subtitleRes);

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(final MenuItem menuItem) {
                // The tag and title go to the subclass before the item is checked and the drawers
                // close.
                String tag = resolveItemTag(menuItem.getItemId());
                onMenuItemSelected(menuItem.getItemId(), tag, String.valueOf(menuItem.getTitle()));
                menuItem.setChecked(true);
                drawerLayout.closeDrawers();
                return true;
            }
        });

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, navConfig.openRes,
                navConfig.closeRes) {
            @Override
            public void onDrawerClosed(View view) {

                Log.d("drawer", "close");
                getSupportActionBar().setTitle(navConfig.titleRes);
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Clears the first-run flag once the drawer has opened.
                if (firstRunPending) firstRunPending = false;

                getSupportActionBar().setTitle(navConfig.titleRes);
                // Rebuilds the options menu so onPrepareOptionsMenu can hide items while the
                // drawer is open.
                ActivityCompat.invalidateOptionsMenu(AbstractNavDrawerActivity.this);

                // learnedLimit -1 turns counting off. Otherwise each open adds 1 and saves the
                // count: with limit 3 and the default start of 1, the second open reaches 3 and
                // sets learned to true. That stored flag also stops the first-run auto-open on
                // later starts.
                if (navConfig.learnedLimit != -1 && (!learnedDrawer && !firstRunPending)) {
                    learnedCount += 1;
                    setPreference(AbstractNavDrawerActivity.this,"navigation_drawer_learned_count", String.valueOf(learnedCount));
                    if (learnedCount >= navConfig.learnedLimit) {
                        learnedDrawer = true;
                        setPreference(AbstractNavDrawerActivity.this,"navigation_drawer_learned", "true");
                    }
                }
                super.onDrawerOpened(drawerView);
                // Taken together, the two tests show the home tooltip only when the user is logged
                // in and "tooltip_home" is still "false", so it appears once.
                if (isUserLoggedIn() ||
                        !getSetting(AbstractNavDrawerActivity.this, "tooltip_login", "false").equals("false")) {
                    if (isUserLoggedIn() &&
                            getSetting(AbstractNavDrawerActivity.this, "tooltip_home","false").equals("false")) {
                        showHomeTooltip();
                    }
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // Keep the checked drawer item in line with the fragment on top of the back stack
                Log.d("statechange",newState+" | 2 | "+isDrawerOpen());
                Log.d("statechange"," size: "+navigationMenu.size());
                // 2 is DrawerLayout.STATE_SETTLING, so this runs when the drawer settles while
                // isDrawerOpen reports false.
                if(newState == 2 && (!isDrawerOpen())) {
                    // Needs at least one back stack entry; the name of the top entry decides the
                    // item.
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        String frag_name = getSupportFragmentManager()
                                .getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1)
                                .getName();
                        String currentFragTitle=null;

                        // Maps back stack entry names to drawer titles; two names share "Guru
                        // Central", and an unlisted name leaves currentFragTitle null so nothing
                        // changes.
                        if (frag_name.equals("DailyDigestFragment")) {
                            currentFragTitle="Daily Digest";
                        }
                        else if (frag_name.equals("GuruFragment") || frag_name.equals("GuruCenterFragment")) {
                            currentFragTitle="Guru Central";
                        }
                        else if (frag_name.equals("ChatPagerFragment"))
                            currentFragTitle="Conversations";

                        else if (frag_name.equals("MoneyWizLandingFragment"))
                            currentFragTitle="Money Wiz";

                        else if (frag_name.equals("SettingsFragment"))
                            currentFragTitle="Settings";

                        else if (frag_name.equals("SavedStoriesFragment"))
                            currentFragTitle="Saved Stories";

                        else if (frag_name.equals("Home"))
                            currentFragTitle="Happening Now";

                        if (currentFragTitle != null) {
                            MenuList menuList = navConfig;
                            DrawerItem selectDrawerItem = null;
                            // The first drawer item whose title matches exactly wins.
                            for(int i=0;i < menuList.drawerItems.size();i++)
                                if (menuList.drawerItems.get(i).getTitle().equals(currentFragTitle)) {
                                    selectDrawerItem = menuList.drawerItems.get(i);
                                    break;
                                }

                            if (selectDrawerItem!=null) {
                                Log.d("drawerItem", getSupportFragmentManager().getBackStackEntryCount() + " | " + selectDrawerItem.itemId);
                                // The matching item id must be present in navigationMenu.
                                navigationMenu.findItem(selectDrawerItem.itemId).setChecked(true);
                            }
                        }
                    }
                }
            }
        };

        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle);

        // Syncs the toggle indicator with whether the drawer is open.
        drawerToggle.syncState();

        // The drawer opens by itself only on a fresh start, before the drawer is learned and when
        // the subclass reports that no intro was shown.
        if (!learnedDrawer && (!restoredState && !hasShownIntro())) {
            // On the first run, open the drawer automatically.
            firstRunPending = true;
            // Delay opening the drawer.
            new Handler().postDelayed(new OpenDrawerRunnable(this), 200);
            // Tooltip delay in milliseconds from the config, counted from now and independent of
            // the 200ms open delay.
            long delay = navConfig.tooltipDelay;
            // Delay showing the tooltip by the configured time
            new Handler().postDelayed(new DelayedTooltipRunnable(this), delay);
        }
        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The hardware menu key toggles the drawer and is consumed.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (drawerLayout.isDrawerOpen(navigationView)) {
                drawerLayout.closeDrawer(navigationView);
            } else {
                drawerLayout.openDrawer(navigationView);
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the toggle's home button is handled here; every other item returns false without
        // reaching the superclass.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // If the drawer is open, hide action items
        if (navConfig.hiddenItemIds != null) {
            // Each listed id found in the menu is hidden while the drawer is open; ids not in this
            // menu are skipped, and a null list skips the whole step.
            boolean drawerOpen = drawerLayout.isDrawerOpen(navigationView);
            for (int id : navConfig.hiddenItemIds) {
                if (menu.findItem(id) != null) {
                    menu.findItem(id).setVisible(!drawerOpen && menu.findItem(id).isVisible());
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // title is saved only when no logo is used, matching setTitle and onCreate.
        if (!navConfig.useLogo) {
            outState.putCharSequence("title", title);
        }
        outState.putCharSequence("drawerTitle", drawerTitle);
        // onCreate reads this back into checkedItemId on a rebuild.
        outState.putInt("lastItemChecked", checkedItemId);
    }

    @Override
    public void setTitle(CharSequence title) {
        // With a logo the call is ignored, so the bar keeps the titleRes title.
        if (!navConfig.useLogo) {
            this.title = title;
            getSupportActionBar().setTitle(this.title);
        }
    }
}
