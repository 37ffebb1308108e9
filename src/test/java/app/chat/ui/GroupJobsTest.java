/*
 * Drives group conversations end to end under Robolectric against a backend process that
 * BackendStub starts once for the class and stops after the last test. Each test signs in with
 * BackendStub.login and builds a group either through the screens (drawer, pager pages, naming
 * dialog, contact picker) or directly with createGroup. It then opens ChatActivity and its details
 * fragment. Results are checked both in what the screens show, through shown and the header, and
 * in what the server holds, through serverMembers. UI work finishes asynchronously, so steps poll
 * with waitFor, which gives up without failing; an assertion follows each wait.
 */
package app.chat.ui;

import static app.BackendStub.request;
import static app.BackendStub.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.chat.message.Conversation;
import app.response.ServerResponse;
import app.sync.SyncAdapter;
import app.ui.adapter.ContactListAdapter;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.AddressBookProvider;
import com.jallenor.android.journalism.provider.ConversationListProvider;
import com.jallenor.android.journalism.provider.ConversationUserListProvider;
import com.jallenor.android.journalism.provider.MuteProvider;
import com.jallenor.android.journalism.ui.BloggerActivity;
import com.jallenor.android.journalism.ui.ChatActivity;
import com.jallenor.android.journalism.ui.ChatFragment;

import app.BackendStub;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Group creation, details, mute and leave against stubs/backend.py with stubs/backend_chat.py. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    /**
     * One backend process is shared by every test in the class, so groups and memberships made by
     * one test are still there in the next; the long-group test signs in as di for that reason.
     */
    private static Process backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Each entry is address:password. The list is built mutable because the loop below appends
        // to it.
        List<String> users = new ArrayList<>(List.of("ana@corp.example:secret1", "bo@corp.example:secret2",
                "cy@corp.example:secret3", "di@corp.example:secret4"));
        // Adds a hundred more accounts, m000 through m099 (i = 7 gives m007), for 104 in all. One
        // group can then outgrow a single page of members.
        for (int i = 0; i < 100; i++) {
            users.add(String.format("m%03d@corp.example:secret5", i)); // members of a group longer than one page
        }
        // The first argument is the directory the process works in; the accounts are passed as an
        // array.
        backend = BackendStub.start("target/stubs/backend-groups-test", users.toArray(new String[0]));
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        backend.destroy();
        // Waiting for exit after destroy makes sure the process has ended before the class
        // finishes.
        backend.waitFor();
    }

    @Before
    public void bindService() {
        // Runs before each test, so every request the test makes has a bound service to go
        // through.
        BackendStub.bindService();
    }

    /**
     * Creates a group through the conversation task directly, with no screen involved. members is
     * a comma-separated address list. The group's id comes back in the response's email field, and
     * callers use it as the cid.
     */
    private static String createGroup(String name, String members) {
        Bundle extras = new Bundle();
        extras.putString("conv_type", "createconversation");
        extras.putInt("conv_type_id", 1790);
        extras.putString("convname", name);
        extras.putString("userlist", members);
        // doInBackground is called on the test thread, so the request has completed when this line
        // returns.
        ServerResponse created = new PreviewScreenOwner().new ConvListTask("addUser").doInBackground(extras);
        assertTrue(created.success);
        return created.email;
    }

    /**
     * Fetches the signed-in user's conversation list so that ConversationListProvider holds a
     * newly made group before a chat is opened for it.
     */
    private static void refreshConversationList() {
        Bundle bundle = new Bundle();
        bundle.putString("conv_type", "listconversation");
        bundle.putInt("conv_type_id", 1793);
        bundle.putLong("LAST_SYNC_TIME", -1L);
        new PreviewScreenOwner().new ConvListTask().doInBackground(bundle);
    }

    private static Cursor query(android.net.Uri uri, String selection, String... args) {
        return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
    }

    /**
     * Polls up to 60 times. Each round sleeps 100 ms of real time for background threads and runs
     * the main looper 500 ms ahead for posted work, so the whole wait is at most about 6 s real
     * and 30 s of looper time. A timeout returns quietly, so callers assert afterwards.
     */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /**
     * Opens the chat screen with the cid and name the conversation list would pass. In these tests
     * admin is 1 for the group's creator and 0 for a plain member. setup() takes the activity
     * through create, start and resume, and the looper then runs one second ahead for its first
     * loads.
     */
    private static ChatActivity openChat(String cid, String name, int admin) throws Exception {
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

    /** The chat screen's "Group info" menu item, then the members as the details screen lists them. */
    private static ConversationFragment openDetails(ChatActivity activity) throws Exception {
        activity.chatFragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_group_info));
        shadowOf(Looper.getMainLooper()).idle();
        // The details fragment is found under its class's simple name, the tag the menu action
        // shows it with.
        ConversationFragment details = (ConversationFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ConversationFragment.class.getSimpleName());
        // Returns only once at least one member row is shown and no page fetch is under way.
        waitFor(() -> !shown(details).isEmpty() && !details.fetching);
        return details;
    }

    private static List<String> shown(ConversationFragment details) {
        List<String> names = new ArrayList<>();
        for (Conversation row : details.participants) {
            // Keeps only participant rows. Null entries, rows without a name and rows of any other
            // view type of ParticipantListAdapter are skipped.
            if (row != null && row.name != null && row.flags == app.ui.adapter.ParticipantListAdapter.ViewType.VIEW_PARTICIPANT.ordinal()) {
                names.add(row.name);
            }
        }
        return names;
    }

    private static String storedName(String cid) {
        try (Cursor row = query(ConversationListProvider.contentUri, "cid=?", cid)) {
            // With no row for this cid the method returns an empty string rather than null, so
            // equals checks on the result simply fail instead of throwing.
            return row.moveToFirst() ? row.getString(row.getColumnIndex("name")) : "";
        }
    }

    /**
     * Asks the server for the group's members, 100 starting at 0, through the same sync request
     * the app uses. It then reads the names back from ConversationUserListProvider in row order;
     * the first two tests compare that order exactly.
     */
    private static List<String> serverMembers(String cid) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("conv_type", "listusersofconversation");
        bundle.putString("cid", cid);
        bundle.putString("count", "100");
        bundle.putString("start", "0");
        assertTrue(request(SyncAdapter.SyncType.CONV_GET_USERLIST, bundle).success);
        List<String> members = new ArrayList<>();
        try (Cursor rows = query(ConversationUserListProvider.contentUri, "cid=?", cid)) {
            while (rows.moveToNext()) {
                members.add(rows.getString(rows.getColumnIndex("name")));
            }
        }
        return members;
    }

    /** Ticks the contacts of these addresses in the add-user dialog, then presses its add button. */
    private static void pickAndAdd(FragmentManager manager, String... emails) throws Exception {
        // Runs pending main-thread work first, so the picker opened by the previous step is
        // attached and can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        AddUserDialogFragment picker = (AddUserDialogFragment) manager.findFragmentByTag("addUserDialog");
        // Only a count check: the wait ends once the picker has loaded at least as many contacts
        // as there are addresses to tick.
        waitFor(() -> picker.users.size() >= emails.length);
        // A RecyclerView binds view holders only for rows it has laid out, so the list gets a 1000
        // by 2000 area first. findViewHolderForAdapterPosition would return null for a row outside
        // it.
        picker.recyclerView.measure(0, 0);
        picker.recyclerView.layout(0, 0, 1000, 2000);
        for (int i = 0; i < picker.users.size(); i++) {
            // Each loaded contact is visited once, so a matching row is clicked at most once even
            // if an address appears twice in emails.
            if (List.of(emails).contains(picker.users.get(i).label)) {
                ((ContactListAdapter.ContactHolder) picker.recyclerView.findViewHolderForAdapterPosition(i)).root.performClick();
            }
        }
        // The add button hands the ticked contacts to whichever screen opened the picker: a new
        // group's creation or an existing group's details.
        picker.addUserButton.performClick();
    }

    /** The chat pager from the drawer's Conversations item, signed in as ana. */
    private static BloggerActivity conversations() throws Exception {
        login("ana@corp.example", "secret1");
        request(SyncAdapter.SyncType.CONFIG, new Bundle()); // the signed-in drawer, as after sign-in
        BloggerActivity host = Robolectric.buildActivity(BloggerActivity.class).setup().get();
        // 1700 is the id of the drawer's Conversations item. performIdentifierAction returns false
        // when no item handles that id, and the message then names the item.
        assertTrue("the drawer's Conversations item", host.navigationView.getMenu().performIdentifierAction(1700, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    private static <T extends Fragment> T page(BloggerActivity host, Class<T> type) {
        // Searches the pager adapter's own fragment list. The first instance of the type wins, and
        // null comes back when there is none.
        for (Fragment page : ((ChatPagerFragment) host.getSupportFragmentManager().findFragmentById(R.id.content_frame)).pagerAdapter.fragments) {
            if (type.isInstance(page)) {
                return type.cast(page);
            }
        }
        return null;
    }

    /** Names the group in the dialog a group's creation opens, ticks the members in the picker that follows, adds them. */
    private static Intent nameAndPick(BloggerActivity host, FragmentManager pager, String name, String... emails) throws Exception {
        nameAndAdd(pager, name, emails);
        // peekNextStartedActivity leaves the started intent queued, so polling doesn't consume it;
        // getNextStartedActivity then takes it.
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent chat = shadowOf(host).getNextStartedActivity();
        // The started chat carries the typed name, which shows the group was made under it.
        assertEquals(name, chat.getStringExtra("convname"));
        return chat;
    }

    private static void nameAndAdd(FragmentManager pager, String name, String... emails) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // The naming dialog is looked up under two tags, ConvCreationDialogFrag first, so one
        // helper serves both creation entry points the tests use.
        Fragment naming = pager.findFragmentByTag("ConvCreationDialogFrag");
        if (naming == null) {
            naming = pager.findFragmentByTag("ConversationDialogFragment");
        }
        // This one is the AppCompat AlertDialog, unlike the platform AlertDialog the mute test
        // casts to.
        androidx.appcompat.app.AlertDialog nameDialog = (androidx.appcompat.app.AlertDialog) ((DialogFragment) naming).getDialog();
        ((EditText) nameDialog.findViewById(R.id.ettext)).setText(name);
        ((RadioGroup) nameDialog.findViewById(R.id.rdgrp_grp_type)).check(R.id.rdbtn_normal_grp);
        // Pressing the positive button submits the name and group type; the picker is expected to
        // follow under the addUserDialog tag.
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> pager.findFragmentByTag("addUserDialog") != null);
        pickAndAdd(pager, emails);
    }

    @Test
    public void newGroupRowCreatesAGroupWithThePickedMembersAndGroupInfoAddsAnother() throws Exception {
        BloggerActivity host = conversations();
        ChatListFragment contacts = page(host, ChatListFragment.class);
        // Tapping the contacts page's New Group row starts creation.
        contacts.addParticipantLayout.performClick();
        Intent chat = nameAndPick(host, contacts.getParentFragmentManager(), "Picked", "bo@corp.example", "cy@corp.example");
        String cid = chat.getStringExtra("cid");
        // An exact list, so order matters: the creator first, then the picked members as given.
        assertEquals(List.of("ana@corp.example", "bo@corp.example", "cy@corp.example"), serverMembers(cid));

        // The chat is built from the very intent the creation flow started, so its extras are the
        // ones that flow produced.
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
        ConversationFragment details = openDetails(activity);
        assertTrue(shown(details).toString(), shown(details).containsAll(List.of("bo@corp.example", "cy@corp.example")));
        // The details screen's add row opens the same picker, this time adding to the existing
        // group.
        details.addParticipantLayout.performClick();
        pickAndAdd(activity.getSupportFragmentManager(), "di@corp.example");
        waitFor(() -> shown(details).contains("di@corp.example") && !details.fetching);
        System.out.println("Group made from the New Group row: " + shown(details));
        assertTrue("the added member is listed", shown(details).contains("di@corp.example"));
        assertTrue(serverMembers(cid).contains("di@corp.example"));
    }

    @Test
    public void conversationsTabAddCreatesAGroupWithThePickedMember() throws Exception {
        BloggerActivity host = conversations();
        PreviewScreenOwner chats = page(host, PreviewScreenOwner.class);
        ChatPagerFragment pager = (ChatPagerFragment) host.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Clicks the tab at the chats page's position, which is taken from the pager's fragment
        // list.
        pager.tabLayout.getTabAt(pager.pagerAdapter.fragments.indexOf(chats)).view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The toolbar's add action, with the chats page selected, starts group creation.
        shadowOf(host).clickMenuItem(R.id.action_add);
        Intent chat = nameAndPick(host, chats.getParentFragmentManager(), "Tabbed", "cy@corp.example");
        assertEquals(List.of("ana@corp.example", "cy@corp.example"), serverMembers(chat.getStringExtra("cid")));
    }

    @Test
    public void aMemberTheServerRefusesEndsTheAddingSpinner() throws Exception {
        BloggerActivity host = conversations();
        // ed has left the company: the server no longer knows him, the phone's address book still does.
        ContentValues ed = new ContentValues();
        ed.put("email", "ed@corp.example");
        ed.put("nickname", "Ed");
        ed.put("prcId", "ed@corp.example");
        // The address book row is what lets the picker offer ed, since the server has no account
        // for him.
        host.getContentResolver().insert(AddressBookProvider.contentUri, ed);
        PreviewScreenOwner chats = page(host, PreviewScreenOwner.class);
        ChatPagerFragment pager = (ChatPagerFragment) host.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        pager.tabLayout.getTabAt(pager.pagerAdapter.fragments.indexOf(chats)).view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(host).clickMenuItem(R.id.action_add);
        nameAndAdd(chats.getParentFragmentManager(), "Alumni", "ed@corp.example");
        // Right after the add, the progress dialog is up while the request runs.
        assertTrue(chats.progressDialog.isShowing());
        // The wait ends as soon as the spinner closes, or after its 60 rounds.
        waitFor(() -> !chats.progressDialog.isShowing());
        assertFalse("the spinner ends when the add is refused", chats.progressDialog.isShowing());
        // No chat screen is started for a group whose member was refused.
        assertEquals(null, shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void groupDetailsListRemoveAndRename() throws Exception {
        login("ana@corp.example", "secret1");
        // Made directly rather than through the screens: ana with bo and cy.
        String cid = createGroup("Desk", "bo@corp.example,cy@corp.example");
        refreshConversationList();

        ConversationFragment details = openDetails(openChat(cid, "Desk", 1));
        System.out.println("Group details list: " + shown(details) + " / " + details.headerView.getText());
        assertTrue(shown(details).contains("ana@corp.example"));
        assertTrue(shown(details).contains("bo@corp.example"));
        // Three members, ana, bo and cy; trim ignores whitespace around the header text.
        assertEquals("3 Participants", details.headerView.getText().toString().trim());
        // ana made the group and opened it with admin 1, so the add row is visible.
        assertEquals(View.VISIBLE, details.addParticipantLayout.getVisibility());


        // Remove: the delete icon of bo's row (ParticipantListAdapter -> onHideUser).
        Conversation bo = null;
        // Finds bo's row by name. If several rows match, the last one is used.
        for (Conversation row : details.participants) {
            if (row != null && "bo@corp.example".equals(row.name)) {
                bo = row;
            }
        }
        // Calls the adapter's listener directly, the same call the delete icon's click makes.
        details.adapter.listener.onHideUser(bo);
        waitFor(() -> !shown(details).contains("bo@corp.example"));
        assertFalse("the removed member is gone from the list", shown(details).contains("bo@corp.example"));

        // Rename: the edit dialog's result (request code 2).
        details.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("data", "Desk 2"));
        // The new name is stored by ConversationListParser2 (1791 -> Conversation.updateNames). The
        // toolbar/conversationName update in EditNameTask.onPostExecute waits on result.success, which
        // ConversationListParser2 never sets (req-groups.md), so it is not asserted here.
        waitFor(() -> storedName(cid).equals("Desk 2"));
        assertEquals("Desk 2", storedName(cid));
        // Server state after the removal: cy remains and bo is gone.
        List<String> members = serverMembers(cid);
        assertTrue(members.contains("cy@corp.example") && !members.contains("bo@corp.example"));

        // Only an admin may add: cy (a plain member) gets no add button, and the server refuses the add.
        login("cy@corp.example", "secret3");
        // cy's own conversation list is fetched so the group is known locally before she opens it.
        refreshConversationList();
        ConversationFragment asMember = openDetails(openChat(cid, "Desk 2", 0));
        assertEquals(View.GONE, asMember.addParticipantLayout.getVisibility());
        // The add row is hidden for cy, so the picker's selection is built by hand. Only label is
        // set, the address the add request is made for.
        Conversation again = new Conversation();
        again.label = "bo@corp.example";
        ArrayList<Conversation> refused = new ArrayList<>();
        refused.add(again);
        asMember.onUsersSelected(refused, cid, "Desk 2");
        // The condition is never true, so this waits the full 60 rounds (about 6 s real time) to
        // let the refused request finish.
        waitFor(() -> false);
        assertFalse(shown(asMember).contains("bo@corp.example"));
        assertFalse("the server kept bo out", serverMembers(cid).contains("bo@corp.example"));
    }

    @Test
    public void mutesAndUnmutesAConversation() throws Exception {
        login("ana@corp.example", "secret1");
        String cid = createGroup("Quiet", "bo@corp.example");
        refreshConversationList();
        ChatActivity activity = openChat(cid, "Quiet", 1);
        ChatFragment chat = activity.chatFragment;

        // The mute menu action shows MuteDialogFragment, which is found under that tag once the
        // looper has idled.
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_mute));
        shadowOf(Looper.getMainLooper()).idle();
        MuteDialogFragment dialog = (MuteDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MuteDialogFragment");
        AlertDialog shownDialog = (AlertDialog) dialog.getDialog();
        ((RadioGroup) shownDialog.findViewById(R.id.radioGroup1)).check(R.id.mute_1_week);
        // The clock just before the click is the base the stored expiry is compared with.
        long clicked = System.currentTimeMillis();
        shownDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // One week in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000.
        long week = 7L * 24 * 3600 * 1000;
        try (Cursor row = query(MuteProvider.CONTENT_URI, "convid=?", cid)) {
            assertTrue("a mute row is stored", row.moveToFirst());
            // The duration column holds an absolute expiry time rather than a length, since it is
            // compared with click time plus a week.
            long expiry = row.getLong(row.getColumnIndex("duration"));
            System.out.println("Muted until " + new java.util.Date(expiry));
            // Allows 60 s either way between the click and the stored time.
            assertTrue(Math.abs(expiry - (clicked + week)) < 60_000);
        }
        // muteState is 1 after muting and 0 after unmuting in this test.
        assertEquals(1, chat.muteState);

        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_unmute));
        // The query runs without idling the looper first, so the row has to be gone by the end of
        // the menu handling.
        try (Cursor row = query(MuteProvider.CONTENT_URI, "convid=?", cid)) {
            assertFalse("unmute deletes the row", row.moveToFirst());
        }
        assertEquals(0, chat.muteState);

        // An expired mute is dropped when the conversation is opened again.
        ContentValues expired = new ContentValues();
        expired.put("convid", cid);
        // The expiry is one second in the past.
        expired.put("duration", System.currentTimeMillis() - 1000);
        expired.put("notification", true);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MuteProvider.CONTENT_URI, expired);
        // Reopening runs the chat screen's setup again. It finds the expired row, deletes it and
        // leaves muteState at 0.
        ChatActivity reopened = openChat(cid, "Quiet", 1);
        assertEquals(0, reopened.chatFragment.muteState);
        try (Cursor row = query(MuteProvider.CONTENT_URI, "convid=?", cid)) {
            assertFalse("the expired row is deleted", row.moveToFirst());
        }
    }

    @Test
    public void aMemberLeavesAGroup() throws Exception {
        login("ana@corp.example", "secret1");
        // ana creates the group with bo; bo then signs in to leave it.
        String cid = createGroup("Leavers", "bo@corp.example");
        login("bo@corp.example", "secret2");
        refreshConversationList();
        // admin 0, since bo is a plain member.
        ChatActivity activity = openChat(cid, "Leavers", 0);
        ConversationFragment details = openDetails(activity);
        assertTrue(shown(details).contains("bo@corp.example"));

        // The "Leave Conversation" confirmation's Yes.
        details.onPositiveClick(null);
        // Leaving ends with the chat activity finishing; the wait is the usual 60 rounds at most.
        waitFor(activity::isFinishing);
        assertTrue("the screen closes", activity.isFinishing());
        try (Cursor row = query(ConversationListProvider.contentUri, "cid=?", cid)) {
            assertFalse("the conversation is dropped locally", row.moveToFirst());
        }
        // Signs back in as ana, a remaining member, to read the server's list.
        login("ana@corp.example", "secret1");
        List<String> members = serverMembers(cid);
        System.out.println("Members after bo left: " + members);
        assertFalse(members.contains("bo@corp.example"));
        assertTrue(members.contains("ana@corp.example"));
    }

    @Test
    public void longPressingAMemberRowOffersProfileMessageAndAddToContacts() throws Exception {
        login("ana@corp.example", "secret1");
        String cid = createGroup("Pressed", "bo@corp.example");
        refreshConversationList();
        ConversationFragment details = openDetails(openChat(cid, "Pressed", 1));
        // Stays -1 when bo isn't listed; with several matches the last one wins.
        int bo = -1;
        for (int i = 0; i < details.participants.size(); i++) {
            if (details.participants.get(i) != null && "bo@corp.example".equals(details.participants.get(i).name)) {
                bo = i;
            }
        }
        // Laid out so that bo's row has a view holder to long-press.
        details.recyclerView.measure(0, 0);
        details.recyclerView.layout(0, 0, 1000, 2000);
        // performLongClick returns true only when a listener handled the press.
        assertTrue("the long press is taken", details.recyclerView.findViewHolderForAdapterPosition(bo).itemView.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        // The menu is a platform AlertDialog list, and its adapter's items are read as strings.
        android.widget.ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            entries.add(String.valueOf(menu.getAdapter().getItem(i)));
        }
        System.out.println("Context menu of bo's row: " + entries);
        // Exactly three entries. For the second only the "Message " start is checked.
        assertEquals(3, entries.size());
        assertEquals("Profile", entries.get(0));
        assertTrue(entries.toString(), entries.get(1).startsWith("Message "));
        assertEquals("Add to Contacts", entries.get(2));
    }

    @Test
    public void scrollingToTheEndOfALongMemberListShowsTheNextPage() throws Exception {
        login("di@corp.example", "secret4");
        // di, so the m-users never join the follower lists the picker tests read as ana
        List<String> members = new ArrayList<>();
        // m000 to m099, the same numbering as the accounts made when the class starts.
        for (int i = 0; i < 100; i++) {
            members.add(String.format("m%03d@corp.example", i));
        }
        // A group of 101 people: di plus the hundred m accounts.
        String cid = createGroup("Crowd", String.join(",", members));
        refreshConversationList();
        ConversationFragment details = openDetails(openChat(cid, "Crowd", 1));
        // With 101 members and a page of 100, the first load leaves at least one member out; the
        // test expects m099 to be among them.
        assertFalse("one page of 100 first", shown(details).contains("m099@corp.example"));
        // The first page has come in full before the user reaches its end.
        waitFor(() -> !details.loading && !details.fetching);
        // The user scrolls to the end of the list, again if the next page has not come yet.
        for (int i = 0; i < 3 && !shown(details).contains("m099@corp.example"); i++) {
            details.recyclerView.measure(0, 0);
            details.recyclerView.layout(0, 0, 1000, 2000);
            // Scrolling to the last adapter position is what asks for the next page.
            details.recyclerView.scrollToPosition(details.adapter.getItemCount() - 1);
            waitFor(() -> shown(details).contains("m099@corp.example") && !details.fetching);
        }
        System.out.println("Long group after scrolling to its end: " + details.headerView.getText());
        assertTrue("the next page's member is listed", shown(details).contains("m099@corp.example"));
        // Once the second page is in, the header counts all 101.
        assertEquals("101 Participants", details.headerView.getText().toString().trim());
    }

}
