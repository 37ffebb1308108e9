/*
 * Exercises contacts, search, one-to-one chats, blocking, live-chat invitations, home-screen
 * shortcuts and chat settings in Robolectric against one backend stub process with three accounts.
 * Tests drive the real screens and dialogs. They then check the content providers the app writes
 * to and, through serverMembers, the server's own member lists. Background work is awaited with
 * waitFor, which polls a condition while advancing the main looper. Every test logs in first, and
 * the stub's data lives for the whole class, so tests that need a conversation create their own.
 */
package app.chat.ui;

import static app.BackendStub.request;
import static app.BackendStub.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import app.BackendStub;
import app.chat.message.Conversation;
import app.response.ServerResponse;
import app.sync.SyncAdapter;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.AddressBookProvider;
import com.jallenor.android.journalism.provider.ChatInviteProvider;
import com.jallenor.android.journalism.provider.ConversationListProvider;
import com.jallenor.android.journalism.ui.BloggerActivity;
import com.jallenor.android.journalism.ui.ChatActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Contacts, search, one-to-one chats, block, invitations, shortcut and chat settings. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {

    /**
     * One stub for the whole class, so stored conversations and invitations carry over between
     * tests.
     */
    private static Process backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Two accounts share a domain and the third has another; the category and search tests
        // depend on that split.
        backend = BackendStub.start("target/stubs/backend-contacts-test", "ana@corp.example:secret1",
                "bo@corp.example:secret2", "cy@press.example:secret3");
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        backend.destroy();
        backend.waitFor();
    }

    @Before
    public void bindService() {
        BackendStub.bindService();
    }

    /**
     * Queries all columns with no sort order; callers close the cursor with try-with-resources.
     */
    private static Cursor query(android.net.Uri uri, String selection, String... args) {
        return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
    }

    /**
     * Polls up to 60 times, each round sleeping 100 ms of real time and advancing the main looper
     * by 500 ms, so it gives up after about 6 seconds. A timeout returns silently, so the caller's
     * next assertion reports the failure.
     */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    private static <T extends Fragment> T show(BloggerActivity host, T page) {
        // commitNow attaches the fragment synchronously, so its view exists when this returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        return page;
    }

    /** The main screen's Conversations item, then the pager's contacts tab. */
    private static ChatListFragment contactsTab(BloggerActivity host) {
        // The fragment in content_frame is then cast to ChatPagerFragment, and the idle lets the
        // pager build its pages before they are searched.
        host.openScreen(1700, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the first ChatListFragment among the pager's pages, or null if there is none.
        for (Fragment page : ((ChatPagerFragment) host.getSupportFragmentManager().findFragmentById(R.id.content_frame)).pagerAdapter.fragments) {
            if (page instanceof ChatListFragment) {
                return (ChatListFragment) page;
            }
        }
        return null;
    }

    /**
     * Names are trimmed so that padding around a name does not break list comparisons.
     */
    private static List<String> names(ConversationListFragment page) {
        List<String> names = new ArrayList<>();
        for (Conversation row : page.adapter.conversations) {
            names.add(row.name.trim());
        }
        return names;
    }

    private static void search(BloggerActivity host, String text) {
        // Invalidating and idling rebuilds the options menu, so the shadow returns a menu that
        // holds the search item.
        host.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = shadowOf(host).getOptionsMenu();
        SearchView view = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Passing false does not submit, so the filter must follow the query text alone.
        view.setQuery(text, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String oneToOne(String other) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("userlist", other);
        // resMessage holds the one-to-one conversation's id.
        ServerResponse opened = request(SyncAdapter.SyncType.CONV_1_TO_1_NEW, bundle);
        assertTrue(opened.success);
        return opened.resMessage;
    }

    private static List<String> serverMembers(String cid) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("conv_type", "listusersofconversation");
        bundle.putString("cid", cid);
        bundle.putString("count", "100");
        bundle.putString("start", "0");
        // The response is ignored: the request stores the member list in
        // ConversationUserListProvider, and the "name" column is read back for this cid.
        request(SyncAdapter.SyncType.CONV_GET_USERLIST, bundle);
        List<String> members = new ArrayList<>();
        try (Cursor rows = query(com.jallenor.android.journalism.provider.ConversationUserListProvider.contentUri, "cid=?", cid)) {
            while (rows.moveToNext()) {
                members.add(rows.getString(rows.getColumnIndex("name")));
            }
        }
        return members;
    }

    /**
     * Opens the chat screen with the extras a list row passes; admin is the caller's choice and
     * write is always 1.
     */
    private static ChatActivity openChat(String cid, String name, int admin) {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        open.putExtra("cid", cid);
        open.putExtra("convname", name);
        open.putExtra("admin", admin);
        open.putExtra("write", 1);
        open.putExtra("CONV_TYPE", 1);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private static Intent tapRow(BloggerActivity host, ConversationListFragment page, int position) throws Exception {
        // Measured and laid out by hand so the RecyclerView binds holders;
        // findViewHolderForAdapterPosition returns null for a position that is not bound.
        page.recyclerView.measure(0, 0);
        page.recyclerView.layout(0, 0, 1000, 2000);
        page.recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Waits until the click has started an activity, then pops that intent.
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void contactsTabSyncsTheAddressBook() throws Exception {
        login("ana@corp.example", "secret1");
        BloggerActivity host = Robolectric.buildActivity(BloggerActivity.class).setup().get();
        ChatListFragment contacts = contactsTab(host);
        // Waits for at least two rows, then asserts the exact list.
        waitFor(() -> contacts.adapter.getItemCount() >= 2);
        System.out.println("Contacts tab shows: " + names(contacts));
        // The expected list holds the other two accounts, in this order.
        assertEquals(List.of("Bo", "Cy"), names(contacts));
        try (Cursor row = query(AddressBookProvider.contentUri, "email=?", "cy@press.example")) {
            assertTrue("the address book is stored", row.moveToFirst());
            assertEquals("Cy", row.getString(row.getColumnIndex("firstname")).trim());
        }
    }

    @Test
    public void searchFiltersConversationsAndContacts() throws Exception {
        login("ana@corp.example", "secret1");
        // Two groups, only one of which matches the later "sports" search.
        for (String name : new String[]{"Sports desk", "Night shift"}) {
            Bundle extras = new Bundle();
            extras.putString("conv_type", "createconversation");
            extras.putInt("conv_type_id", 1790);
            extras.putString("convname", name);
            assertTrue(new PreviewScreenOwner().new ConvListTask("addUser").doInBackground(extras).success);
        }
        BloggerActivity host = Robolectric.buildActivity(BloggerActivity.class).setup().get();
        PreviewScreenOwner chats = show(host, new PreviewScreenOwner());
        waitFor(() -> chats.adapter.getItemCount() >= 2);
        // The lower-case query matches "Sports desk", so the filter ignores case.
        search(host, "sports");
        waitFor(() -> chats.adapter.getItemCount() == 1);
        assertEquals(List.of("Sports desk"), names(chats));
        search(host, "weather");
        waitFor(() -> chats.adapter.getItemCount() == 0);
        assertEquals("a search that matches nothing shows nothing", List.of(), names(chats));

        // The chats page is removed before the contacts page is added, so the same host's search
        // now drives the contacts list.
        host.getSupportFragmentManager().beginTransaction().remove(chats).commitNow();
        ChatListFragment contacts = show(host, new ChatListFragment());
        waitFor(() -> contacts.adapter.getItemCount() >= 2);
        // A fragment of an email address matches only the account with that domain, so contacts
        // are filtered on more than the shown name.
        search(host, "press.example");
        waitFor(() -> contacts.adapter.getItemCount() == 1);
        assertEquals(List.of("Cy"), names(contacts));
        // An empty query restores the full list.
        search(host, "");
        waitFor(() -> contacts.adapter.getItemCount() == 2);
        assertEquals("clearing the search shows everybody again", List.of("Bo", "Cy"), names(contacts));
    }

    @Test
    public void tappingAContactStartsThenReopensAOneToOneChat() throws Exception {
        login("ana@corp.example", "secret1");
        BloggerActivity host = Robolectric.buildActivity(BloggerActivity.class).setup().get();
        ChatListFragment contacts = contactsTab(host);
        waitFor(() -> contacts.adapter.getItemCount() >= 2);
        // Positions in names match adapter positions, so this index addresses Cy's row.
        int cy = names(contacts).indexOf("Cy");

        Intent started = tapRow(host, contacts, cy);
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        String cid = started.getStringExtra("cid");
        System.out.println("Chat with Cy: " + cid + " / " + started.getStringExtra("convname"));
        // A one-to-one conversation id contains "_1_1_".
        assertTrue(cid.contains("_1_1_"));
        try (Cursor row = query(ConversationListProvider.contentUri, "cid=?", cid)) {
            assertTrue("the one-to-one conversation is stored", row.moveToFirst());
        }
        // containsAll is used, so the test accepts extra members on the server.
        assertTrue(serverMembers(cid).containsAll(List.of("ana@corp.example", "cy@press.example")));

        // The second tap opens the same conversation (the contact now carries its cid).
        waitFor(() -> cid.equals(contacts.adapter.conversations.get(cy).cid));
        Intent again = tapRow(host, contacts, cy);
        assertEquals(cid, again.getStringExtra("cid"));
    }

    @Test
    public void createsAGroupFromACategory() throws Exception {
        login("ana@corp.example", "secret1");
        BloggerActivity host = Robolectric.buildActivity(BloggerActivity.class).setup().get();
        PreviewScreenOwner chats = show(host, new PreviewScreenOwner());
        // Categories arrive with the list fetch, so the flag is polled before the add action is
        // used.
        waitFor(() -> app.chat.message2.ChatUtils.hasCategories(host));
        assertTrue("the categories are fetched with the list", app.chat.message2.ChatUtils.hasCategories(host));

        chats.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        shadowOf(Looper.getMainLooper()).idle();
        ConversationCreationDialog naming = (ConversationCreationDialog) host.getSupportFragmentManager().findFragmentByTag("ConvCreationDialogFrag");
        androidx.appcompat.app.AlertDialog namingDialog = (androidx.appcompat.app.AlertDialog) naming.getDialog();
        ((EditText) namingDialog.findViewById(R.id.ettext)).setText("Corp only");
        ((RadioGroup) namingDialog.findViewById(R.id.rdgrp_grp_type)).check(R.id.rdbtn_category_grp);
        namingDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        CategoryFilterDialog filter = (CategoryFilterDialog) host.getSupportFragmentManager().findFragmentByTag("categorySelectionDialog");
        // Finds the domain among the first category's values; the same index serves as the child
        // position for both calls below.
        int domain = filter.categoryAdapter.filteredCategories.get(0).values.indexOf("corp.example");
        // Calls onChildClick with a child view built by the adapter, as the expandable list would
        // on a tap in group 0.
        filter.onChildClick(filter.categoryList, filter.categoryAdapter.getChildView(0, domain, false, null, filter.categoryList), 0, domain, 0);
        filter.createButton.performClick();
        // The dialog closes once creation has finished.
        waitFor(() -> filter.getDialog() == null);

        // A refresh pulls the new group into the list.
        chats.onRefresh();
        waitFor(() -> names(chats).contains("Corp only"));
        assertTrue(names(chats).contains("Corp only"));
        String cid = null;
        for (Conversation row : chats.adapter.conversations) {
            if ("Corp only".equals(row.name)) {
                cid = row.cid;
            }
        }
        List<String> members = serverMembers(cid);
        System.out.println("Category group members: " + members);
        // The category group holds exactly the two accounts in that domain; the third account is
        // left out.
        assertEquals(List.of("ana@corp.example", "bo@corp.example"), members);
    }

    @Test
    public void blockingAContactTakesTheUserOutOfTheChat() throws Exception {
        login("ana@corp.example", "secret1");
        String cid = oneToOne("bo@corp.example");
        ChatActivity chat = openChat(cid, "Bo", 0);

        chat.chatFragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_blockcontact));
        shadowOf(Looper.getMainLooper()).idle();
        app.ui.dialog.YesNoCancelDialogFragment confirm = (app.ui.dialog.YesNoCancelDialogFragment)
                chat.getSupportFragmentManager().findFragmentByTag("confirmDialog");
        // Confirms the block in the yes/no dialog.
        confirm.positiveButton.performClick();
        // Waits until the conversation's local row is gone.
        waitFor(() -> {
            try (Cursor row = query(ConversationListProvider.contentUri, "cid=?", cid)) {
                return !row.moveToFirst();
            }
        });
        assertTrue("the chat screen closes", chat.isFinishing());
        try (Cursor row = query(ConversationListProvider.contentUri, "cid=?", cid)) {
            assertFalse("the conversation is dropped locally", row.moveToFirst());
        }
        login("bo@corp.example", "secret2");
        // Read as BO, the server's member list holds only BO, so the blocking user left the
        // conversation.
        assertEquals(List.of("bo@corp.example"), serverMembers(cid));
    }

    @Test
    public void schedulesReceivesAndRemindsOfALiveChat() throws Exception {
        login("ana@corp.example", "secret1");
        String cid = oneToOne("bo@corp.example");
        ChatActivity chat = openChat(cid, "Bo", 0);
        java.util.Calendar at = java.util.Calendar.getInstance();
        // Two hours ahead leaves room for the 5-minute reminder and for the 10-minute minimum
        // tested below.
        at.add(java.util.Calendar.HOUR_OF_DAY, 2);
        invite(chat, "Budget review", at);

        try (Cursor row = query(ChatInviteProvider.contentUri, "convid=?", cid)) {
            assertTrue("the invitation is stored", row.moveToFirst());
            // The sender's copy is stored with status 1, whereas a received invitation is queried
            // with status 0 further down.
            assertEquals(1, row.getInt(row.getColumnIndex("status")));
            assertEquals("Budget review", row.getString(row.getColumnIndex("title")));
        }
        ShadowAlarmManager alarms = shadowOf((AlarmManager) chat.getSystemService(android.content.Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm reminder = alarms.getNextScheduledAlarm();
        assertNotNull("a reminder alarm is set", reminder);
        // The dialog only takes hour and minute, so seconds and milliseconds are zeroed before
        // computing the expected reminder. An invitation at 14:30 gives a reminder at 14:25:00.
        at.set(java.util.Calendar.SECOND, 0);
        at.set(java.util.Calendar.MILLISECOND, 0);
        assertEquals(at.getTimeInMillis() - 5 * 60 * 1000L, reminder.triggerAtTime);

        // Bo receives it: the chat_invite message as the chat screen builds it, delivered on the
        // conversation's topic, is stored as a pending invitation and announced (type 6).
        login("bo@corp.example", "secret2");
        // Delivered while logged in as BO, so it is another user's invitation.
        deliverInvite(cid, "Budget review", at);
        try (Cursor row = query(ChatInviteProvider.contentUri, "convid=? AND status=0", cid)) {
            assertTrue("the received invitation is stored", row.moveToFirst());
        }
        assertEquals(6, lastChatBroadcast().getIntExtra("type", -1));

        // The reminder alarm fires: ContactAlarmReceiver announces the live chat (type 7).
        Intent alarm = shadowOf(reminder.operation).getSavedIntent();
        new com.jallenor.android.journalism.receiver.ContactAlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), alarm);
        Intent announced = lastChatBroadcast();
        assertEquals(7, announced.getIntExtra("type", -1));
        assertEquals(cid, announced.getStringExtra("cid"));
        System.out.println("Reminder: " + announced.getStringExtra("msg"));
    }

    /** The chat screen's invitation button, then the dialog filled in and confirmed. */
    private static InviteChatDialog invite(ChatActivity chat, String title, java.util.Calendar at) {
        // The two onActivityResult calls supply the date picker's answer (request 101) and the
        // time picker's answer (request 102); OK then validates and saves.
        chat.findViewById(R.id.invitation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        InviteChatDialog invite = (InviteChatDialog) chat.getSupportFragmentManager().findFragmentByTag("invitedialog");
        invite.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("year", at.get(java.util.Calendar.YEAR))
                .putExtra("month", at.get(java.util.Calendar.MONTH)).putExtra("day", at.get(java.util.Calendar.DAY_OF_MONTH)));
        invite.onActivityResult(102, Activity.RESULT_OK, new Intent().putExtra("hour", at.get(java.util.Calendar.HOUR_OF_DAY))
                .putExtra("minute", at.get(java.util.Calendar.MINUTE)));
        invite.titleField.setText(title);
        invite.okButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return invite;
    }

    /** ana's chat_invite message, as the chat screen builds it, delivered on the conversation's topic. */
    private static void deliverInvite(String cid, String title, java.util.Calendar at) {
        // Built by concatenation, so cid and title must not contain quotes or backslashes or the
        // JSON breaks.
        String message = "{\"message\":{\"type\":\"chat_invite\",\"conversation\":{\"conv\":{\"cid\":\"" + cid
                + "\",\"title\":\"" + title + "\",\"timeStamp\":" + at.getTimeInMillis()
                + ",\"senderName\":\"ana\",\"userName\":\"ana@corp.example\",\"type\":\"chat_invite\"}}}}";
        // The topic is the conversation id under a fixed prefix.
        new com.jallenor.android.journalism.utils.NewsCenterMQTTListner().onMqttMessage(RuntimeEnvironment.getApplication(), message, "rediffedge/" + cid);
    }

    /**
     * Keeps the last "chatBroadcast" intent among all broadcasts sent so far and fails if there is
     * none.
     */
    private static Intent lastChatBroadcast() {
        Intent last = null;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("chatBroadcast".equals(sent.getAction())) {
                last = sent;
            }
        }
        assertNotNull(last);
        return last;
    }

    @Test
    public void pinsAShortcutThatOpensTheConversation() throws Exception {
        login("ana@corp.example", "secret1");
        Bundle extras = new Bundle();
        extras.putString("conv_type", "createconversation");
        extras.putInt("conv_type_id", 1790);
        extras.putString("convname", "Desk");
        String cid = new PreviewScreenOwner().new ConvListTask("addUser").doInBackground(extras).email;
        ChatActivity chat = openChat(cid, "Desk", 1);
        // The shortcut action pins a shortcut, and the test waits for the pinned list to become
        // non-empty.
        chat.chatFragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_shortcut));
        android.content.pm.ShortcutManager shortcuts = chat.getSystemService(android.content.pm.ShortcutManager.class);
        waitFor(() -> !shortcuts.getPinnedShortcuts().isEmpty());
        android.content.pm.ShortcutInfo pinned = shortcuts.getPinnedShortcuts().get(0);
        assertEquals("Desk", pinned.getShortLabel().toString());

        // The shortcut opens the main screen, which opens the conversation.
        BloggerActivity host = Robolectric.buildActivity(BloggerActivity.class, pinned.getIntent()).setup().get();
        Intent opened = shadowOf(host).getNextStartedActivity();
        // Skips other started activities until ChatActivity appears, or until none are left.
        while (opened != null && !ChatActivity.class.getName().equals(opened.getComponent().getClassName())) {
            opened = shadowOf(host).getNextStartedActivity();
        }
        assertNotNull("the conversation is opened", opened);
        assertEquals(cid, opened.getStringExtra("cid"));
    }

    @Test
    public void chatSettingsAreStoredAndScheduleMediaRemoval() throws Exception {
        login("ana@corp.example", "secret1");
        BloggerActivity host = Robolectric.buildActivity(BloggerActivity.class).setup().get();
        host.openScreen(1600, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The loop keeps the last SettingsFragment among the attached fragments.
        SettingsFragment settings = null;
        for (Fragment shown : host.getSupportFragmentManager().getFragments()) {
            if (shown instanceof SettingsFragment) {
                settings = (SettingsFragment) shown;
            }
        }
        assertNotNull("Settings is shown", settings);
        android.view.View screen = settings.getView();
        screen.findViewById(R.id.switch_read_receipts).performClick();
        // The read-receipts setting is true when unset, and one click turns it off.
        assertFalse(com.jallenor.androidlib.RediffApplication.appHelper.getBoolean("read_receipts", true));

        screen.findViewById(R.id.switch_remove_chat_media).performClick();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.getSystemService(android.content.Context.ALARM_SERVICE));
        // Turning removal on schedules a repeating alarm with a 5-minute interval.
        assertEquals(5 * 60000L, alarms.peekNextScheduledAlarm().interval);

        // The interval picker (request 123) answers 1 h 30.
        screen.findViewById(R.id.update_time).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment picker = settings.getParentFragmentManager().findFragmentByTag("timePicker");
        assertEquals(123, picker.getTargetRequestCode());
        // 1 h 30 gives 1 × 60 + 30 = 90 minutes, so the interval is 90 × 60000 = 5,400,000 ms.
        settings.onActivityResult(123, Activity.RESULT_OK, new Intent().putExtra("hour", 1).putExtra("minute", 30));
        assertEquals("Auto remove chat media on every 90 mins", settings.removeMediaText.getText().toString());
        assertEquals(90 * 60000L, alarms.peekNextScheduledAlarm().interval);
        // Exactly one alarm remains, so the 5-minute alarm was replaced rather than added to.
        assertEquals(1, alarms.getScheduledAlarms().size());

        screen.findViewById(R.id.switch_remove_chat_media).performClick();
        assertTrue("turning removal off cancels the alarm", alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void invitationsTooSoonOrFromOneselfAreNotKept() throws Exception {
        login("ana@corp.example", "secret1");
        String cid = oneToOne("bo@corp.example");
        ChatActivity chat = openChat(cid, "Bo", 0);
        java.util.Calendar at = java.util.Calendar.getInstance();
        // Five minutes ahead is under the 10-minute minimum, so the dialog must refuse it.
        at.add(java.util.Calendar.MINUTE, 5);
        InviteChatDialog invite = invite(chat, "Quick sync", at);
        assertNotNull("less than 10 minutes ahead is refused", invite.timeField.getError());
        try (Cursor row = query(ChatInviteProvider.contentUri, "convid=?", cid)) {
            assertFalse(row.moveToFirst());
        }

        // The sender's own invitation coming back on the conversation topic is not stored again.
        deliverInvite(cid, "Quick sync", at);
        try (Cursor row = query(ChatInviteProvider.contentUri, "convid=?", cid)) {
            assertFalse(row.moveToFirst());
        }
    }
}
