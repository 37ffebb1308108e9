/*
 * Hosts the app's main navigation: a drawer built from the top-level rows of the MenuProvider
 * table, a content frame where each entry's fragment replaces the last one on the back stack, and
 * a toolbar search with stored and server suggestions. openScreen is the single route to a screen.
 * handleIntent, drawer taps, the profile picture, login results and hosted lists all call it, and
 * it turns a menu id into a fragment through createScreen and a back-stack name through
 * resolveItemTag. A content observer and a logout broadcast keep the drawer in step with the menu
 * table and the login state. Hosted fragments register through weak references and receive the
 * dialog, filter and chat events relayed here, and the static methods at the end manage the chat
 * media removal alarm.
 */
package com.jallenor.android.journalism.ui;

import app.call.PrefsHelper;
import app.chat.message.Address2;
import app.chat.message.Conversation;
import app.chat.message.Follower;
import app.chat.message.MediaItem;
import app.chat.message.SectionItem;
import app.chat.message2.ChatUtils;
import app.chat.message2.ServiceHelper;
import app.chat.ui.AddUserDialogFragment;
import app.chat.ui.BlogDraftsFragment;
import app.chat.ui.BlogHomeFragment;
import app.chat.ui.BlogPostFragment;
import app.chat.ui.BloggerHomeFragment;
import app.chat.ui.BloggerHomeFragment3;
import app.chat.ui.BloggerHomeFragment4;
import app.chat.ui.ChatEventListener;
import app.chat.ui.ChatPagerFragment;
import app.chat.ui.ConversationListFragment;
import app.chat.ui.FilterDialogFragment;
import app.chat.ui.FilterDialogFragment2;
import app.chat.ui.IntCallback;
import app.chat.ui.MarketFragment;
import app.chat.ui.OptimiseSettingClickListener;
import app.chat.ui.OptimiseSettingWebClickListener;
import app.chat.ui.ProductFragment;
import app.chat.ui.SettingsFragment;
import app.chat.ui.TabbedPagerFragment;
import app.exception.ServiceException;
import app.journalism.util.JournalUtils;
import app.kit.base.ui.drawer.DrawerItem;
import app.kit.base.ui.drawer.MenuList;
import app.nav.NavMenuHelper;
import app.newscenter.service.NewsCenterBinder;
import app.search.Suggestion;
import app.sync.SyncAdapter;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.model.BloggerHome;
import com.jallenor.android.journalism.receiver.RemoveChatMediaReceiver;
import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.provider.MenuProvider;
import com.jallenor.androidlib.ui.navdrawer.AbstractSearchAndSuggestActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The main screen: a navigation drawer over the content frame, with story search in the toolbar.
 * The drawer lists the top level of the menu table (MenuProvider) and follows its changes; each
 * entry opens its screen by menu id, and menu 123 opens login. Hosted screens reach back through
 * the listeners they register here. Shares, notifications and links that start this activity are
 * routed to their screen.
 */
public class BloggerActivity extends AbstractSearchAndSuggestActivity implements IntCallback,
        ChatEventListener, FilterDialogFragment.FilterDialogListener, FilterDialogFragment2.FilterDialogListener,
        ConversationListFragment.ChatCallback, AddUserDialogFragment.SelectionCallback {

    public static final String TAG = BloggerActivity.class.getSimpleName();

    /**
     * This action, together with the fixed class and request code 0, identifies one PendingIntent,
     * so creating, finding and cancelling it all refer to the same alarm.
     */
    public static final String REMOVE_CHAT_MEDIA_ALARM = "com.jallenor.android.enterprisechat.receiver.RemoveChatMediaReceiver.alarm";

    // The conversations pager, which shows unread counts on its tabs
    public WeakReference<ChatPagerFragment> chatCallback;
    // The feed that takes search and filter results
    public WeakReference<ChatEventListener> chatListener;
    /**
     * The list that takes the picks of the author, section and location dialogs relayed by the
     * filter callbacks below.
     */
    public WeakReference<FilterDialogFragment.FilterDialogListener> conversationListener;
    // The stories list that takes filter positions
    public WeakReference<IntCallback> positionListener;
    // The conversation list that takes the users picked in the add-user dialog
    public WeakReference<Fragment> attachedFragment;
    // Set by a screen that leaves Home; Home refreshes its pages on return and clears it
    public boolean refreshing;
    /**
     * Set by configureNavigationView; getTooltipTarget also returns it as the anchor of the base
     * activity's tooltip.
     */
    public ImageView profileImage;
    // Last query the server was asked suggestions for, so a query with none is asked once
    public String lastSuggestionQuery;
    /**
     * Registered in onCreate and unregistered in onDestroy; these fields keep the instances so the
     * same ones can be removed.
     */
    public ContentObserver menuObserver;
    public BroadcastReceiver logoutReceiver;

    /**
     * The order matters: the theme is set and the menu table filled before super.onCreate, because
     * Android applies a theme only to views inflated after setTheme. The observer and the receiver
     * registered afterwards are removed in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The toolbar in the layout is the action bar.
        setTheme(R.style.AppTheme_NoActionBar);
        // A first start without login has no menu yet; the logged-out menu is written the way a
        // logout writes it.
        if (!isUserLoggedIn()) {
            Cursor menu = getContentResolver().query(MenuProvider.contentUri, null, null, null, null);
            // A null cursor and zero rows both count as empty. A logged-out start that already has
            // menu rows leaves them untouched.
            boolean menuEmpty = menu == null || menu.getCount() == 0;
            if (menu != null) {
                menu.close();
            }
            if (menuEmpty) {
                JournalismApplication.resetOnLogout(getApplicationContext());
            }
        }
        super.onCreate(savedInstanceState);

        // A server config or a logout rewrites the menu table; the drawer follows it.
        menuObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                // The Handler was created on the main thread in onCreate, so this arrives on the
                // main thread and may rebuild the drawer views.
                refreshDrawer();
            }
        };
        // true also reports changes to URIs below contentUri, so a write to a single menu row
        // rebuilds the drawer too.
        getContentResolver().registerContentObserver(MenuProvider.contentUri, true, menuObserver);

        // Lists and pages broadcast "forcelogout" when the server ends the session.
        logoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A null message means login opens without a toast.
                onAuthenticationFailed(null);
            }
        };
        // A local broadcast, so only senders inside this app's process reach this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver, new IntentFilter("forcelogout"));

        // After a rebuild the fragment manager brings back the screens that were shown.
        if (savedInstanceState == null) {
            // A launch that opens nothing of its own here, such as a guru profile or a web story,
            // still gets Home behind it, since handleIntent returns false for those.
            if (!handleIntent(getIntent())) {
                NavMenuHelper.getInstance().launchHomeMenu(this);
            }
        }
        // Runs on every creation, rebuilds included; the preference flag inside decides whether
        // the dialog appears.
        showOptimiseDialog();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent, which hasShownIntro reads, return this newest intent instead
        // of the one that started the activity.
        setIntent(intent);
        // Unlike in onCreate, a false result opens nothing more here, so the current screen stays.
        handleIntent(intent);
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(menuObserver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (isDrawerOpen()) {
            closeDrawer();
        } else if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            // The last screen is not popped to an empty frame; back leaves the app instead.
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Filter and location actions the hosted lists show and hide for themselves
        getMenuInflater().inflate(R.menu.blogger_actions, menu);
        // The suggestion list shows the stored suggestions starting with the typed text.
        suggestionsAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // A null constraint, as when the filter is cleared, is queried as the empty
                // string.
                return suggestionDatabase.querySuggestions(constraint == null ? "" : constraint.toString());
            }
        });
        return true;
    }

    /**
     * Opens the screen an intent asks for. Returns false when no screen of this activity was
     * opened, so the caller opens the launch screen.
     */
    public boolean handleIntent(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // Shared text or media goes to a conversation, picked in the conversations list.
            Bundle args = new Bundle();
            args.putString("re_c_action", action);
            args.putString("re_c_type", intent.getType());
            args.putString("re_c_text", intent.getStringExtra(Intent.EXTRA_TEXT));
            // SEND carries one stream and SEND_MULTIPLE a list. Each goes under its own key, so
            // the conversations screen can tell them apart.
            if (Intent.ACTION_SEND.equals(action)) {
                args.putParcelable("re_c_stream", intent.getParcelableExtra(Intent.EXTRA_STREAM));
            } else {
                args.putParcelableArrayList("re_c_a_stream", intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
            }
            openScreen(1700, null, args);
            return true;
        } else if ("chatPushNofity".equals(action)) {
            // A copy of the extras, so adding re_c_action changes neither the intent nor the
            // extras ChatActivity receives below.
            Bundle args = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            args.putString("re_c_action", action);
            openScreen(1700, null, args);
            // A notification for one conversation opens it; one for several shows the list.
            if (!args.getBoolean("hasmoremsg", false) && args.getString("cid") != null) {
                // The chat activity opens on top of this one, so back returns to the conversations
                // screen opened just before.
                Intent chat = new Intent(this, ChatActivity.class);
                chat.putExtras(intent.getExtras());
                startActivity(chat);
            }
            return true;
        } else if ("re_sip_misscall".equals(action)) {
            Bundle args = new Bundle();
            args.putString("re_c_action", action);
            openScreen(1700, null, args);
            return true;
        } else if ("re_guru_home".equals(action)) {
            // Returns false even though a profile opens: the profile is a separate activity, so
            // onCreate also opens Home beneath it.
            openGuruProfile(intent.getStringExtra("guruName"), intent.getStringExtra("guruProfileId"));
            return false;
        } else if ("preview".equals(action)) {
            // A story upload failed: the drafts, where it can be sent again
            openScreen(1355, null, null);
            return true;
        } else if ("submited".equals(action)) {
            // A story was sent: the user's stories
            openScreen(1302, null, null);
            return true;
        } else if ("com.jallenor.android.merchant.action.SHOW_DIGEST".equals(action)) {
            openScreen(2100, null, null);
            return true;
        } else if ((Intent.ACTION_VIEW.equals(action) || "redge_break".equals(action)) && intent.getData() != null) {
            // A comment or breaking-news notification carries the story address.
            BloggerHome story = new BloggerHome();
            story.setUrl(intent.getData().toString());
            // The story opens in a separate activity; returning false lets onCreate put Home
            // beneath it.
            WebviewActivity.launch(story, this, false);
            return false;
        } else if ("redge_break_share".equals(action) && intent.getData() != null) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, intent.getData().toString());
            // The chooser lets the user pick the app that shares the story address as plain text.
            startActivity(Intent.createChooser(share, getString(R.string.dialog_share_title)));
            return false;
        } else if (intent.getIntExtra("notification_type", -1) == 0) {
            // Chat invitations
            openScreen(1700, null, null);
            return true;
        }
        // Unknown actions, MAIN from the launcher among them, open nothing here.
        return false;
    }

    /**
     * Opens the screen of a menu id: login for result 123 (menu 123), else the screen fragment,
     * shown in the content frame and put on the back stack under tag (the menu's own tag when
     * null). args become the screen's arguments.
     */
    public void openScreen(int menuId, String tag, Bundle args) {
        // Login is an activity, not a fragment. It gets no back-stack entry and leaves
        // checkedItemId unchanged.
        if (menuId == 123) {
            Intent login = new Intent(this, LoginActivity.class);
            if (args != null) {
                login.putExtras(args);
            }
            // After login the user comes back to the screen shown now.
            login.putExtra("menu_id_after", checkedItemId);
            startActivityForResult(login, 123);
            return;
        }
        // createScreen may write into args, so a fresh Bundle is used in place of null.
        Fragment screen = createScreen(menuId, args != null ? args : new Bundle());
        if (screen == null) {
            Log.w(TAG, "no screen for menu " + menuId);
            return;
        }
        // A tag given by the caller wins. Otherwise resolveItemTag names it, so 1000 gets "Home",
        // the name getViewMode looks up.
        showScreen(screen, tag != null ? tag : resolveItemTag(menuId));
        // Only ids with a drawer entry move the check. An id not in the drawer leaves the previous
        // entry checked and checkedItemId as it was, and that value is what login returns to.
        MenuItem item = navigationMenu.findItem(menuId);
        if (item != null) {
            item.setChecked(true);
            checkedItemId = menuId;
        }
    }

    public void showScreen(Fragment screen, String name) {
        // replace removes the screen shown now, and addToBackStack lets back restore it. Every
        // call adds one entry, which onBackPressed counts, and name serves as both the fragment
        // tag and the back-stack name.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, screen, name)
                .addToBackStack(name)
                .commit();
    }

    /**
     * The screen fragment of a menu id, with its arguments, or null when the id has none. An entry
     * not listed here opens its web address, if the menu gives it one.
     */
    public Fragment createScreen(int menuId, Bundle args) {
        Fragment screen;
        // Lists that take a header show the entry's title until their data names it.
        DrawerItem item = findDrawerItem(menuId);
        // Only 2100 and 1200 use the title. It is null when the id has no drawer entry, as when a
        // notification opens a screen that is not in the drawer.
        String title = item != null ? item.title : null;
        switch (menuId) {
            case 1000:
                screen = new BloggerHomeFragment4();
                break;
            case 2100:
                // These keys are written into the caller's Bundle, and setArguments below hands
                // that same Bundle to the fragment.
                args.putInt("type_string", 2100);
                args.putString("menu_id_after", String.valueOf(2100));
                args.putInt("story_launch_scenario", 0);
                screen = new BloggerHomeFragment3(this, title);
                break;
            case 1400:
                screen = new TabbedPagerFragment();
                break;
            case 2200:
                args.putInt("story_api_type", 2200);
                args.putInt("story_launch_scenario", 0);
                screen = new MarketFragment();
                break;
            case 1700:
                screen = new ChatPagerFragment();
                break;
            case 1600:
                screen = new SettingsFragment();
                break;
            case 1200:
                // Saved stories: request type 1 lists them
                args.putInt("type_string", 1);
                args.putString("menu_id_after", String.valueOf(1200));
                args.putInt("story_launch_scenario", 0);
                screen = new BloggerHomeFragment(this, title);
                break;
            case 2000:
                args.putInt("FILTER_TYPE", 2000);
                args.putInt("type_string", 2000);
                args.putInt("story_launch_scenario", 0);
                screen = new BlogHomeFragment();
                break;
            case 1302:
                args.putInt("story_api_type", 1302);
                args.putInt("story_launch_scenario", 0);
                args.putString("menu_id_after", String.valueOf(1302));
                screen = new ProductFragment();
                break;
            case 1303:
                screen = new BlogPostFragment();
                break;
            case 1355:
                screen = new BlogDraftsFragment(1355);
                break;
            case 2500:
                // 2500 opens the shop address fixed in resources, whatever the menu row's Action
                // holds.
                screen = new WebUIFragment(this, getString(R.string.host_shop_site), false);
                break;
            default:
                // An unlisted id without a web address makes openScreen log it and show nothing.
                if (item == null || item.url == null) {
                    return null;
                }
                screen = new WebUIFragment(this, item.url, false);
                break;
        }
        screen.setArguments(args);
        return screen;
    }

    public DrawerItem findDrawerItem(int menuId) {
        // Returns the first match in drawer order. The list holds only top-level rows, so ids of
        // deeper menu levels are never found.
        for (DrawerItem item : navConfig.drawerItems) {
            if (item.itemId == menuId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Drawer icon of a menu id, 0 for none.
     */
    public int drawerIcon(int menuId) {
        // The value is stored as the DrawerItem's iconRes, so an unlisted id gets 0 and no icon.
        switch (menuId) {
            case 1000:
                return R.drawable.icon_edgefeed_white8;
            case 2100:
                return R.drawable.icon_recap_white8;
            case 1400:
                return R.drawable.icon_gurucentral_white8;
            case 2200:
                return R.drawable.icon_money_white8;
            case 1700:
                return R.drawable.ic_chat_white_24dp;
            case 1600:
                return R.drawable.icon_settings_white8;
            case 123:
                return R.drawable.icon_login_white;
            case 1302:
            case 1303:
            case 1355:
                return R.drawable.icon_stories_white8;
            case 1200:
            case 2000:
                return R.drawable.icon_following_white8;
            default:
                return 0;
        }
    }

    /**
     * Reads the drawer again from the menu table and keeps the checked entry.
     */
    public void refreshDrawer() {
        // createConfig queries the menu table again, and populateDrawerItems then rebuilds the
        // entries from the new config.
        navConfig = createConfig();
        populateDrawerItems();
        // Rebuilding clears the check. If the checked id no longer exists, for example after
        // logout removed its row, nothing is checked while checkedItemId keeps the old value.
        MenuItem checked = navigationMenu.findItem(checkedItemId);
        if (checked != null) {
            checked.setChecked(true);
        }
    }

    @Override
    public MenuList createConfig() {
        MenuList config = new MenuList();
        config.layoutRes = R.layout.activity_blogger;
        config.drawerLayoutId = R.id.drawer_layout;
        config.navigationViewId = R.id.nav_view;
        config.toolbarId = R.id.toolbar;
        config.useLogo = false;
        config.titleRes = R.string.app_name;
        config.subtitleRes = R.string.blogger_subtitle;
        config.openRes = R.string.drawer_open;
        config.closeRes = R.string.drawer_close;
        config.groupId = Menu.NONE;
        // The server config sets after how many openings the drawer stops opening by itself.
        config.learnedLimit = RediffApplication.appHelper.getInt("max_drawer_open_count", 1);
        config.tooltipDelay = 1500;

        // Top-level entries in rank order. An Action that is a web address is the page the entry
        // opens.
        Cursor menu = getContentResolver().query(MenuProvider.contentUri, null, "Level = ?",
                new String[]{String.valueOf(0)}, "Rank ASC");
        // A null cursor gives a drawer with no entries.
        if (menu != null) {
            while (menu.moveToNext()) {
                DrawerItem item = new DrawerItem();
                item.itemId = menu.getInt(menu.getColumnIndex("MenuId"));
                item.title = menu.getString(menu.getColumnIndex("Name"));
                item.order = menu.getInt(menu.getColumnIndex("Rank"));
                item.iconRes = drawerIcon(item.itemId);
                String target = menu.getString(menu.getColumnIndex("Action"));
                // startsWith("http") also accepts https. Any other action leaves url null, so
                // createScreen finds no page for an unlisted id.
                if (target != null && target.startsWith("http")) {
                    item.url = target;
                }
                config.drawerItems.add(item);
            }
            menu.close();
        }
        return config;
    }

    @Override
    public void onMenuItemSelected(int selectedItemId, String tag, String title) {
        // The drawer's tag names the back-stack entry. The title is not used here; createScreen
        // reads it from the drawer item instead.
        openScreen(selectedItemId, tag, null);
    }

    /**
     * Back-stack names the drawer maps to its entries.
     */
    @Override
    public String resolveItemTag(int itemId) {
        switch (itemId) {
            case 1000:
                return "Home";
            case 2100:
                return "DailyDigestFragment";
            case 1400:
                return "GuruFragment";
            case 2200:
                return "MoneyWizLandingFragment";
            case 1700:
                return "ChatPagerFragment";
            case 1600:
                return "SettingsFragment";
            case 1200:
                return "SavedStoriesFragment";
            case 2000:
                return BlogHomeFragment.class.getSimpleName();
            case 1302:
                return ProductFragment.class.getSimpleName();
            case 1303:
                return BlogPostFragment.class.getSimpleName();
            case 1355:
                return BlogDraftsFragment.class.getSimpleName();
            default:
                // Any other id is named by its number, so 2500 becomes "2500".
                return String.valueOf(itemId);
        }
    }

    /**
     * The drawer header: the user's picture, name and address once logged in. The picture leads to
     * the settings, where it is changed, or to login.
     */
    @Override
    public void configureNavigationView(NavigationView navigationView) {
        // A header that is already present is reused, because inflateHeaderView adds another one
        // on each call. This keeps repeated calls from stacking headers.
        View header = navigationView.getHeaderCount() > 0 ? navigationView.getHeaderView(0)
                : navigationView.inflateHeaderView(R.layout.nav_header_blogger);
        profileImage = (ImageView) header.findViewById(R.id.nav_profile_image);
        TextView nameView = (TextView) header.findViewById(R.id.nav_user_name);
        TextView emailView = (TextView) header.findViewById(R.id.nav_user_email);
        if (isUserLoggedIn()) {
            String email = RediffApplication.appHelper.getString("email", "");
            nameView.setText(JournalismApplication.getContactName(this, email));
            emailView.setText(email);
            ChatUtils.loadImageWithGlide(getApplicationContext(), profileImage,
                    JournalUtils.buildProfilePictureUrl(email, "100X100"),
                    R.drawable.ic_new_person, R.drawable.ic_new_person);
        } else {
            nameView.setText(R.string.app_name);
            emailView.setText("");
            profileImage.setImageResource(R.drawable.ic_new_person);
        }
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
                // The login state is read at tap time, so a logout after the header was built
                // still leads to login.
                openScreen(isUserLoggedIn() ? 1600 : 123, null, null);
            }
        });
    }

    /**
     * The drawer opens by itself only on a plain start; a start for a share, a notification or a
     * link goes straight to its screen.
     */
    @Override
    public boolean hasShownIntro() {
        String action = getIntent().getAction();
        // A null action gives false, so the drawer may open by itself; MAIN gives false as well,
        // while SEND gives true.
        return action != null && !Intent.ACTION_MAIN.equals(action);
    }

    @Override
    public boolean isUserLoggedIn() {
        // Every login check in this class reads this one preference.
        return RediffApplication.appHelper.getBoolean("rediffmp_login_done", false);
    }

    @Override
    public View getTooltipTarget() {
        return profileImage;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Login from here (123) or through NavMenuHelper (201)
        if ((requestCode == 123 || requestCode == 201) && resultCode == RESULT_OK) {
            // The login may have changed the menu table and the options menu, so both are rebuilt
            // before the next screen opens.
            refreshDrawer();
            invalidateOptionsMenu();
            int menuAfter = data != null ? data.getIntExtra("menu_id_after", 0) : 0;
            // 123 is excluded so login does not reopen itself. Missing data or a missing extra
            // gives 0 and opens Home, while a login started with menu_id_after 1200 returns to
            // saved stories.
            if (menuAfter != 0 && menuAfter != 123) {
                openScreen(menuAfter, null, null);
            } else {
                NavMenuHelper.getInstance().launchHomeMenu(this);
            }
        }
    }

    /**
     * The server no longer accepts the session: the app returns to its logged-out state and
     * login is offered again.
     */
    public void onAuthenticationFailed(String message) {
        // The reset comes first, so refreshDrawer below reads the logged-out menu.
        JournalismApplication.resetOnLogout(getApplicationContext());
        refreshDrawer();
        invalidateOptionsMenu();
        // A null message from the logout broadcast, or an empty one, shows no toast.
        if (message != null && message.length() > 0) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        // Login then records the checkedItemId of this moment as the screen to return to.
        openScreen(123, null, null);
    }

    /**
     * Edits a stored story draft.
     */
    public void openEditor(String uniqueKey) {
        // Unlike openScreen, this leaves the drawer check alone and sets no arguments Bundle; the
        // draft key goes through the constructor.
        showScreen(new BlogPostFragment(uniqueKey), BlogPostFragment.class.getSimpleName());
    }

    public void openGuruProfile(String guruName, String guruProfileId) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("user_info", true);
        // guruProfileId must be a decimal integer; parseInt throws NumberFormatException for null
        // or other text.
        bundle.putInt("guru_id", Integer.parseInt(guruProfileId));
        bundle.putString("guruProfileId", guruProfileId);
        bundle.putString("guru_name", guruName);
        Intent intent = new Intent(this, GuruActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * A list starts its share action mode: the drawer closes and stays shut until the mode ends.
     */
    public void setupActionMode(int screenType, ActionMode mode) {
        closeDrawer();
        // Locked closed so a swipe cannot open the drawer while the mode is active;
        // onSupportActionModeFinished unlocks it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public void setChatCallback(ChatPagerFragment fragment) {
        // Each register call replaces the previous reference, so only the latest fragment of each
        // kind gets events. The weak references let a removed fragment be collected without
        // unregistering.
        chatCallback = new WeakReference<ChatPagerFragment>(fragment);
    }

    public void registerChatListener(ChatEventListener listener) {
        chatListener = new WeakReference<ChatEventListener>(listener);
    }

    public void registerConversationListener(FilterDialogFragment.FilterDialogListener listener) {
        conversationListener = new WeakReference<FilterDialogFragment.FilterDialogListener>(listener);
    }

    public void registerFragment(IntCallback fragment) {
        positionListener = new WeakReference<IntCallback>(fragment);
    }

    public void attachFragment(Fragment fragment) {
        attachedFragment = new WeakReference<Fragment>(fragment);
    }

    /**
     * A stories filter position that is a screen of its own (1355 drafts) opens it.
     */
    public void notifyAction(int position) {
        // The position is used as a menu id, so 1355 opens the drafts and an id without a screen
        // opens nothing.
        openScreen(position, null, null);
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    /**
     * The page Home shows (0 the first); 0 while Home is not shown.
     */
    public int getViewMode() {
        // "Home" is the name resolveItemTag gives to 1000.
        Fragment home = getSupportFragmentManager().findFragmentByTag("Home");
        // viewPager is null before Home has built its view, which also gives 0.
        if (home instanceof BloggerHomeFragment4 && ((BloggerHomeFragment4) home).viewPager != null) {
            return ((BloggerHomeFragment4) home).viewPager.getCurrentItem();
        }
        return 0;
    }

    // Filter positions picked in the toolbar filter go to the stories list.
    @Override
    public void onPositionSelected(int value) {
        // An event is dropped when no list registered or its fragment has been collected; the
        // relays below follow the same rule.
        if (positionListener != null && positionListener.get() != null) {
            positionListener.get().onPositionSelected(value);
        }
    }

    @Override
    public void onEvent(int event, int errorCode, String msg) {
        if (chatListener != null && chatListener.get() != null) {
            chatListener.get().onEvent(event, errorCode, msg);
        }
    }

    @Override
    public void onDone() {
        if (chatListener != null && chatListener.get() != null) {
            chatListener.get().onDone();
        }
    }

    // Text search dialog: the typed text searches the feed by the dialog's type.
    @Override
    public void onFilterSubmit(DialogFragment dialog, int type, String input) {
        // Passed on with error code 0 and the typed text as the message, so the registered feed
        // receives it through onEvent.
        onEvent(type, 0, input);
    }

    @Override
    public void onFilterCancel(DialogFragment dialog, int type) {
        // The dialog closes itself; the feed keeps what it shows.
    }

    // Pick dialogs (authors, sections, locations): the picks go to the feed.
    @Override
    public void onCategoriesChanged(DialogFragment dialogFragment, ArrayList<Address2> selectedCatagory, int filterType) {
        // All five pick callbacks forward their arguments unchanged to the one registered
        // listener, or are dropped.
        if (conversationListener != null && conversationListener.get() != null) {
            conversationListener.get().onCategoriesChanged(dialogFragment, selectedCatagory, filterType);
        }
    }

    @Override
    public void onFilterConfirmed(DialogFragment dialogFragment, ArrayList<SectionItem> selectedCatagory, int filterType) {
        if (conversationListener != null && conversationListener.get() != null) {
            conversationListener.get().onFilterConfirmed(dialogFragment, selectedCatagory, filterType);
        }
    }

    @Override
    public void onFilterApplied(DialogFragment dialogFragment, ArrayList<Follower> selectedCatagory, int filterType) {
        if (conversationListener != null && conversationListener.get() != null) {
            conversationListener.get().onFilterApplied(dialogFragment, selectedCatagory, filterType);
        }
    }

    @Override
    public void onFilterCancelled(DialogFragment dialogFragment, int filterType) {
        if (conversationListener != null && conversationListener.get() != null) {
            conversationListener.get().onFilterCancelled(dialogFragment, filterType);
        }
    }

    @Override
    public void onFilterSearch(DialogFragment dialogFragment, MediaItem item, int filterType) {
        if (conversationListener != null && conversationListener.get() != null) {
            conversationListener.get().onFilterSearch(dialogFragment, item, filterType);
        }
    }

    /**
     * A conversation page reports its unread count; the pager shows it on that page's tab
     * (0 conversations, 1 calls).
     */
    @Override
    public void onChatAction(int action, int data) {
        // tabLayout is null until the pager's view exists, so a count reported before that is
        // dropped.
        if (chatCallback != null && chatCallback.get() != null && chatCallback.get().tabLayout != null) {
            chatCallback.get().updateBadge(action, data);
        }
    }

    /**
     * Users picked in the add-user dialog go to the conversation list that opened it: the one
     * attached here, else the conversations page shown.
     */
    @Override
    public void onUsersSelected(ArrayList<Conversation> counts, String chatId, String name) {
        // A fragment that was never attached or was collected gives null here.
        Fragment target = attachedFragment != null ? attachedFragment.get() : null;
        if (!(target instanceof AddUserDialogFragment.SelectionCallback)
                && chatCallback != null && chatCallback.get() != null && chatCallback.get().viewPager != null) {
            ChatPagerFragment pager = chatCallback.get();
            // The page the pager shows now becomes the fallback target.
            target = pager.pagerAdapter.getItem(pager.viewPager.getCurrentItem());
        }
        // Only an added fragment that implements the callback receives the users; otherwise the
        // pick is dropped.
        if (target instanceof AddUserDialogFragment.SelectionCallback && target.isAdded()) {
            ((AddUserDialogFragment.SelectionCallback) target).onUsersSelected(counts, chatId, name);
        }
    }

    // Search

    @Override
    public void onSuggestionSelected(SearchView view, Suggestion suggestion, int position) {
        Bundle args = new Bundle();
        // The picked text goes to SearchActivity as the hashtag to search.
        args.putString("Hashtag", suggestion.suggestion);
        SearchActivity.start(this, args);
        if (searchMenuItem != null) {
            // Collapsing closes the search field once the search has been handed off.
            searchMenuItem.collapseActionView();
        }
    }

    /**
     * When no stored suggestion starts with the query, the server is asked once for it; its
     * suggestions are stored and the list filters again.
     */
    @Override
    public void onQueryResults(String query, int suggestionCount) {
        // The guard stops a loop: the re-filter after a fetch can report 0 again for the same
        // query, which then asks nothing more. For example, "ab" with no matches fetches once, and
        // typing on to "abc" fetches again.
        if (suggestionCount == 0 && !query.equals(lastSuggestionQuery) && JournalUtils.isNetworkConnected(this)) {
            lastSuggestionQuery = query;
            // The thread pool executor runs fetches in parallel instead of queueing them behind
            // other AsyncTasks on the serial default.
            new SuggestionFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
        }
    }

    @Override
    public Drawable getDefaultIcon() {
        return ContextCompat.getDrawable(this, R.drawable.ic_action_search);
    }

    @Override
    public int getMinQueryLength() {
        return 2;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // A typed query is handled like a picked suggestion, with -1 since there is no list
        // position. Returning true tells SearchView the submit was handled.
        onSuggestionSelected(searchView, new Suggestion(query, "data"), -1);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // false leaves SearchView's default handling of typing in place.
        return false;
    }

    // The search field opens: the drawer makes way for it.
    @Override
    public void onClick(View v) {
        if (isDrawerOpen()) {
            closeDrawer();
        }
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    public class SuggestionFetchTask extends AsyncTask<String, Void, Object> {

        @Override
        public Object doInBackground(String... params) {
            Bundle bundle = new Bundle();
            // The query is URI-encoded before going to the service, so a space becomes %20.
            bundle.putString("blogger_api_sns", Uri.encode(params[0]));
            try {
                // A blocking call on a pool thread; a RemoteException or ServiceException makes
                // the result null.
                return ((NewsCenterBinder) ServiceHelper.getService()).openSession(
                        SyncAdapter.SyncType.GET_SUGGESTION.ordinal(), bundle, true);
            } catch (RemoteException | ServiceException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            // The result is not used. Filtering again reads the suggestion store with the search
            // field's current text, which may differ from the fetched query.
            if (searchView != null && suggestionsAdapter != null) {
                suggestionsAdapter.getFilter().filter(searchView.getQuery());
            }
        }
    }

    /**
     * Android 8 and later may hold back the chat and call alerts of an app under battery
     * optimisation; a logged-in user is asked once to exempt the app.
     */
    public void showOptimiseDialog() {
        // Shown only on API 26 and later, when logged in, and while the optimiseSettingAlert flag
        // in jitsiPref is still false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isUserLoggedIn()
                && !getSharedPreferences("jitsiPref", MODE_PRIVATE).getBoolean("optimiseSettingAlert", false)) {
            PrefsHelper prefs = PrefsHelper.getInstance(this);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.optimise_screen_title)
                    .setMessage(R.string.optimise_dialog_message)
                    .setPositiveButton(R.string.optimise_dialog_show, new OptimiseSettingWebClickListener(this, prefs, this))
                    .setNegativeButton(R.string.optimise_dialog_later, new OptimiseSettingClickListener(this, prefs))
                    .show();
        }
    }

    public static PendingIntent chatMediaRemovalIntent(Context context, int flags) {
        Intent alarm = new Intent(context, RemoveChatMediaReceiver.class);
        alarm.setAction(REMOVE_CHAT_MEDIA_ALARM);
        // FLAG_IMMUTABLE is added to every caller's flags, since Android 12 and later require a
        // mutability flag. Because action, class and request code are fixed, each call refers to
        // the same PendingIntent.
        return PendingIntent.getBroadcast(context, 0, alarm, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * At app start: starts the chat media removal alarm unless it is already set.
     */
    public static void startChatRemoval(Context context) {
        // With FLAG_NO_CREATE, getBroadcast returns null when no matching PendingIntent exists
        // instead of creating one.
        if (chatMediaRemovalIntent(context, PendingIntent.FLAG_NO_CREATE) == null) {
            scheduleChatMediaRemoval(context);
        }
    }

    /**
     * Sets the chat media removal alarm again from the settings: while "remove_chat_media" is on
     * it repeats every "minute_of_remove_chat_media" minutes (5 by default), and
     * RemoveChatMediaService deletes attachments seen longer ago than that; when off, the alarm is
     * removed.
     */
    public static void scheduleChatMediaRemoval(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = chatMediaRemovalIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling first means a changed interval replaces the old alarm instead of adding a
        // second one.
        alarmManager.cancel(pending);
        if (RediffApplication.appHelper.getBoolean("remove_chat_media", false)) {
            // Converts minutes to milliseconds in long arithmetic: 5 gives 300000 ms, and the
            // first run is one interval from now.
            long interval = RediffApplication.appHelper.getInt("minute_of_remove_chat_media", 5) * 60000L;
            // RTC_WAKEUP fires at wall-clock time and wakes the device if it sleeps.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, pending);
        } else {
            // Cancelling the PendingIntent itself makes the FLAG_NO_CREATE check in
            // startChatRemoval return null. The next app start therefore calls this method again
            // and reads the setting anew.
            pending.cancel();
        }
    }
}
