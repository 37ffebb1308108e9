/*
 * Shows address-book contacts as a searchable list of Conversation rows and lets the user open
 * chats, invite contacts, create groups and add users to groups. A CursorLoader over
 * AddressBookProvider, filtered by searchText and keyed by pageMode, fills chatList in
 * onLoadFinished. Dialogs return to onActivityResult by request code: 1 comes from the simple
 * input dialog, 10 from the creation dialog and 11 from the category filter. Each AsyncTask calls
 * ServiceHelper.getService().openSession with a SyncType ordinal and a Bundle, then restarts the
 * loader or opens a conversation on the main thread. The fields for dialogs, selectedUserId and
 * the inherited list state are shared between these callbacks and tasks.
 */
package app.chat.ui;

import app.chat.message.Contact;
import app.chat.message.Conversation;
import app.chat.message2.AppConstants;
import app.chat.message2.ChatUtils;
import app.chat.message2.ServiceHelper;
import app.exception.ServiceException;
import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;
import app.newscenter.service.NewsCenterBinder;
import app.response.ServerResponse;
import app.sync.SyncAdapter.SyncType;
import app.ui.adapter.ChatPagerAdapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.provider.AddressBookProvider;
import com.jallenor.android.journalism.provider.ContactsMapProvider;
import com.jallenor.android.journalism.provider.ConversationListProvider;
import com.jallenor.android.journalism.service.ContactFetchService;
import com.jallenor.android.journalism.ui.ChatActivity;

import java.util.ArrayList;
import java.util.HashMap;

import static app.chat.message2.ChatUtils.LogLevel.DEBUG;
import static app.chat.message2.ChatUtils.LogLevel.ERROR;

/**
 * Fragment to show the Chat list
 */
public class ChatListFragment extends ConversationListFragment
        implements LoaderManager.LoaderCallbacks, AddUserDialogFragment.SelectionCallback {

    /**
     * Built in onCreate but not shown there. InviteConversationTask shows it in onPreExecute and
     * dismisses it in onPostExecute.
     */
    public ProgressDialog progressDialog;
    /**
     * Assigned by ConversationListTask when a create call returns error code 200, and dismissed in
     * onPause if it is set.
     */
    public AddUserDialogFragment addUserDialog;
    /**
     * Created and shown in onUsersSelected. It is dismissed after a successful add-user call, or
     * by InviteConversationTask's post-execute if it is still showing.
     */
    public ProgressDialog addUserProgressDialog;
    /**
     * Set from the tapped row's rowId in onItemShown. Read back in onActivityResult under request
     * 1122 to mark that contact's invite state.
     */
    public int selectedUserId;
    /**
     * Taken from the search menu item's action view each time the options menu is prepared.
     */
    public SearchView searchView;
    public ChatPagerAdapter.PageListener pendingCallback;


    /**
     * Returns the instance field as it currently stands. ConversationListTask assigns the field
     * first and then reads it back through this accessor.
     */
    public static AddUserDialogFragment getAddUserDialog(ChatListFragment chatListFragement) {
        return chatListFragement.addUserDialog;
    }

    /**
     * Shows a long toast and does nothing else when there is no network. When dynamic groups are
     * disabled or no categories exist, it opens the plain ConversationInputDialog, whose result
     * arrives under request 1. Otherwise it opens the creation dialog, whose result arrives under
     * request 10, with an empty default name.
     */
    @Override
    public void loadData() {

        if (!JournalUtils.isNetworkConnected(getActivity())) {
            Toast.makeText(getActivity(), "No network. Please connect to network", Toast.LENGTH_LONG).show();
            return;
        }
        if (!ChatUtils.isCreateDynamicGroupEnabled() || !ChatUtils.hasCategories(getActivity())) {
            // Launch Conversation input dialog
            Bundle dialogArgs = AppUtils.bundleTwoPairs("title", "New Group", "message", "Create new Group");
            DialogFragment dialog;
            dialog = new ConversationInputDialog();
            dialog.setArguments(dialogArgs);
            // Request code 1 routes the dialog's result to case 1 of onActivityResult, which calls
            // createConversationWithUser.
            dialog.setTargetFragment(this, 1);
            dialog.show(getFragmentManager(), "ConversationDialogFragment");

        } else {
            // The creation dialog is shown only if the network check passes again at this point;
            // otherwise the call has no effect.
            if (JournalUtils.isNetworkConnected(getActivity())) {
                showConvCreationDialog("");
            }
        }
    }

    /**
     * Starts a contact sync through ContactsUploadTask on the thread-pool executor unless
     * ContactFetchService is already running. In that case only the refresh indicator is switched
     * off.
     */
    @Override
    public void showEmptyState() {
        if (!ServiceHelper.isServiceRunning(getActivity(), ContactFetchService.class)) {
            // Sync the Phone contact with server and upload any unsync contacts to server.
            new ContactsUploadTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Bundle[0]);
        } else {
            setRefreshingState(false);
        }
    }

    /**
     * The row's Conversation comes from the view tag under R.id.conv_title. With a cid, the stored
     * row is re-read from ConversationListProvider so the opened item carries current permissions
     * and counts. Without a cid, refId is treated as a prcId and openChatForPrcId either opens an
     * existing chat or starts an invite.
     */
    @Override
    public void onItemHidden(View target) {
        Conversation openItem = (Conversation) target.getTag(R.id.conv_title);

        // Any exception while reading or opening is caught and only its message is printed, so a
        // failing tap leaves the list as it was.
        try {
            if (openItem.cid != null) {
                System.out.println("came in start chat activity");
                String[] cname = new String[1];
                cname[0] = openItem.cid;
                // Matches exactly one cid value, passed as a bound argument rather than
                // concatenated into the SQL.
                final String selection = "cid=?";
                Cursor cursor = getActivity().getContentResolver().query(ConversationListProvider.contentUri, null, selection, cname, null);
                if (cursor != null && cursor.moveToNext()) {
                    HashMap<String, Integer> columnIndexMap = JournalUtils.getColumnIndexMap(cursor);
                    if (columnIndexMap.containsKey(BaseColumns._ID)) {
                        int id = cursor.getInt(columnIndexMap.get(BaseColumns._ID));
                    }
                    String name = "", cid = "";
                    // These defaults apply when a column is absent from the cursor. For example,
                    // write stays 1 and unread stays 0 if the provider does not return those
                    // columns.
                    int unreadCount = 0, read = 0, write = 1, admin = 0, archive = 0, visible = 0, refId = 0;
                    long servertimestamp = 0;
                    boolean hasmore = false;
                    int  isGroup = 0, invitestate = 0;
                    if (columnIndexMap.containsKey("name")) {
                        name = cursor.getString(columnIndexMap.get("name"));
                    }
                    if (columnIndexMap.containsKey("cid")) {
                        cid = cursor.getString(columnIndexMap.get("cid"));
                    }
                    if (columnIndexMap.containsKey("unread")) {
                        unreadCount = cursor.getInt(columnIndexMap.get("unread"));
                    }
                    if (columnIndexMap.containsKey("read")) {
                        read = cursor.getInt(columnIndexMap.get("read"));
                    }
                    if (columnIndexMap.containsKey("write")) {
                        write = cursor.getInt(columnIndexMap.get("write"));
                    }
                    if (columnIndexMap.containsKey("admin")) {
                        admin = cursor.getInt(columnIndexMap.get("admin"));
                    }
                    if (columnIndexMap.containsKey("archive")) {
                        archive = cursor.getInt(columnIndexMap.get("archive"));
                    }
                    if (columnIndexMap.containsKey("visible")) {
                        visible = cursor.getInt(columnIndexMap.get("visible"));
                    }
                    if (columnIndexMap.containsKey("crtime")) {
                        servertimestamp = cursor.getLong(columnIndexMap.get("crtime"));
                    }
                    if (columnIndexMap.containsKey("hasmore")) {
                        // Any non-zero stored value counts as true, so 1 and 2 both give hasmore
                        // true.
                        hasmore = cursor.getInt(columnIndexMap.get("hasmore")) != 0;
                    }
                    if (columnIndexMap.containsKey("type")) {
                        isGroup = cursor.getInt(columnIndexMap.get("type"));
                    }
                    if (columnIndexMap.containsKey("refid")) {
                        refId = cursor.getInt(columnIndexMap.get("refid"));
                    }
                    if (columnIndexMap.containsKey("sub_status")) {
                        invitestate = cursor.getInt(columnIndexMap.get("sub_status"));
                    }
                    // Only write level, admin level, unread count, created time and type are
                    // copied onto openItem; the other values read above stay local to this method.
                    openItem.writeLevel = write;
                    openItem.adminLevel = admin;
                    openItem.unreadCount = unreadCount;
                    openItem.createdTime = servertimestamp;
                    openItem.type = isGroup;
                }
                // The cursor is closed whether or not a matching row was found, before the
                // conversation is opened.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                if (openItem != null) {
                    openConversation(openItem);
                }
            } else {
                System.out.println("came in invite for conversation");
                // refId is turned into text and looked up as a prcId in the address book.
                openChatForPrcId(String.valueOf(openItem.refId));
            }
        } catch (Exception e) {
            System.out.println("error on click:" + e.getMessage());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // pageMode must already be set; onCreate assigns it before this runs. The tasks below
        // restart the loader with the same id.
        getLoaderManager().initLoader(pageMode, null, this);
    }

    /**
     * Routes results by request code: 10 from ConversationCreationDialog and 11 from
     * CategoryFilterDialog. Code 1 comes from ConversationInputDialog, 301 triggers a refresh, and
     * 1122 updates an invite state.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // A GRP_TYPE of 0 creates the conversation straight away. Any other value,
                        // including the default -1 when the extra is missing, opens the category
                        // filter and passes the typed name along under "data".
                        int groupType = data.getIntExtra("GRP_TYPE", -1);
                        if (groupType == 0) {
                            createConversationWithUser(data);
                        } else {
                            String convNameCreate = data.getStringExtra("data");
                            ControlCallback callback = new ControlCallback(this);
                            CategoryFilterDialog categoryFilterDialog = new CategoryFilterDialog();
                            Bundle args = new Bundle();
                            args.putString("data", convNameCreate);
                            categoryFilterDialog.setArguments(args);
                            // ControlCallback wraps this fragment as the group-created listener.
                            // Target request 11 sends the dialog's own result back to case 11
                            // below.
                            categoryFilterDialog.setGroupCreatedListener(callback);
                            categoryFilterDialog.setTargetFragment(this, 11);
                            categoryFilterDialog.show(getFragmentManager(), "categorySelectionDialog");
                        }
                    }
                }
                break;
            case 11://CATEGORY FILTER DIALOG
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // is_back marks a return from category selection. The creation dialog
                        // reopens pre-filled with the name, so the user can move 10 → 11 → 10
                        // without retyping.
                        if (data.getBooleanExtra("is_back", false)) {
                            String convNameCreate = data.getStringExtra("data");
                            showConvCreationDialog(convNameCreate);
                        }
                    }
                }
                break;
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    createConversationWithUser(data);
                }
                break;
            case 301:
                onRefresh();
                break;
            case 1122:
                // On RESULT_OK, sets invitestate to 2 on every ContactsMapProvider row whose
                // serverId equals the id last stored by onItemShown. For example, tapping rowId 42
                // and getting RESULT_OK updates the rows with serverId "42".
                int uid = selectedUserId;
                if (resultCode == Activity.RESULT_OK) {
                    // Update invite state
                    ContentValues values = new ContentValues();
                    values.put("invitestate", 2);
                    getActivity().getContentResolver().update(ContactsMapProvider.contentUri, values, "serverId=?", new String[]{String.valueOf(uid)});
                }
                break;
        }
    }

    /**
     * data must be non-null because its "data" extra is read directly. That extra becomes the
     * conversation name, sent with conv_type createconversation and id 1790. Action "addUser"
     * makes ConversationListTask use CONV_CREATE_NEW_CONV.
     */
    public final void createConversationWithUser(Intent data) {
        String convname;
        String userNames = data.getStringExtra("data");
        convname = userNames;
        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "ChatListFragment", "UserSelectValue: " + convname);
        Bundle extras = new Bundle();
        extras.putString("conv_type", "createconversation");
        extras.putInt("conv_type_id", 1790);
        extras.putString("convname", convname);
        new ConversationListTask("addUser").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Bundle[]{extras});
    }

    /**
     * pageMode is set to 1721 here, after super.onCreate, so onActivityCreated and every
     * restartLoader call use 1721 as the loader id. The progress dialog is only configured here:
     * the back key can cancel it, touching outside cannot, and it shows no percentage.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        ChatUtils.logByLevel(DEBUG, "CHATPAGER", "onCreate das ChatListFragment");
        super.onCreate(savedInstanceState);
        pageMode = 1721;
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Processing please wait..");
        progressDialog.dismiss();
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(true);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Both initLoader and restartLoader in this class pass null args, so this throws and is
        // caught. searchText then keeps whatever value it already held, and that value still
        // drives the filter below.
        try { // search query
            searchText = args.getString("searchQuery");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Returns null only when the provider's content URI is null. Otherwise the loader queries
        // every column of the address book.
        final Uri uri = AddressBookProvider.contentUri;
        if (uri != null) {
            // The search text is wrapped in % on both sides for a substring match on nickname or
            // email. For example, "ann" becomes "%ann%" and matches a nickname "Joanne". A null or
            // empty search text takes the unfiltered branch and leaves these arguments unused.
            final String[] selargs = {"%" + searchText + "%", "%" + searchText + "%"};
            final String selection;
            if (searchText == null || searchText.length() <= 0) {
                return new CursorLoader(getActivity(), uri,
                        null, null, null, null);
            } else {
                selection = "nickname LIKE ? OR email LIKE ?";
                return new CursorLoader(getActivity(), uri, null, selection, selargs, null);
            }
        }
        return null;
    }

    /**
     * Each address-book row becomes a Conversation whose name is "first last", with the email as
     * both label and profileId, prcId as refId and convid as cid. A missing column leaves that
     * value as an empty string. The rows replace chatList and the adapter is told to redraw.
     */
    @Override
    public void onLoadFinished(@NonNull Loader loader, Object data) {
        Cursor cursorData = (Cursor) data;
        try {
            final ArrayList<Conversation> newConversations = new ArrayList<>();
            if (cursorData != null && cursorData.getCount() > 0) {
                HashMap<String, Integer> columnIndexMap = JournalUtils.getColumnIndexMap(cursorData);
                String firstName;
                String lastName;
                String name;
                String email;
                String mobile;
                String userId;
                String convId;

                cursorData.moveToFirst();
                do {
                    firstName = "";
                    if (columnIndexMap.containsKey("firstname")) {
                         firstName = cursorData.getString(columnIndexMap.get("firstname"));
                    }
                    lastName = "";
                    if (columnIndexMap.containsKey("lastname")) {
                        lastName = cursorData.getString(columnIndexMap.get("lastname"));
                    }
                    name = "";
                    if (columnIndexMap.containsKey("nickname")) {
                        name = cursorData.getString(columnIndexMap.get("nickname"));
                    }
                    email = "";
                    if (columnIndexMap.containsKey("email")) {
                        email = cursorData.getString(columnIndexMap.get("email"));
                    }
                    mobile = "";
                    if (columnIndexMap.containsKey("cell")) {
                        mobile = cursorData.getString(columnIndexMap.get("cell"));
                    }
                    userId = "";
                    if (columnIndexMap.containsKey("prcId")) {
                        userId = cursorData.getString(columnIndexMap.get("prcId"));
                    }
                    convId = "";
                    if (columnIndexMap.containsKey("convid")) {
                        convId = cursorData.getString(columnIndexMap.get("convid"));
                    }
                    // Rows whose prcId equals JournalismApplication.pendingToken are left out of
                    // the list. If the cursor returns a null prcId, equals throws, and the catch
                    // below logs the error without touching the list.
                    if (!userId.equals(JournalismApplication.pendingToken)) {
                        Conversation newConv = new Conversation();
                        newConv.name = firstName + " " + lastName;
                        newConv.label = email;
                        newConv.profileId = email;
                        newConv.refId = userId;
                        newConv.cid = convId;
                        newConversations.add(newConv);
                    }
                } while (cursorData.moveToNext());

            }
            // The list is replaced when the load found rows, or, for an empty load, while
            // AppConstants.noTimestamp is not -1. Every replacement decrements that counter. For
            // example, with the counter at 0, an empty load clears the list and sets it to -1, and
            // a directly following empty load keeps the old list.
            if (((newConversations.size() > 0) || AppConstants.noTimestamp != -1)) {
                AppConstants.noTimestamp--;
                chatList.clear();
                chatList.addAll(newConversations);
                // The adapter is given the same chatList instance, so later changes to chatList
                // are what the adapter displays.
                adapter.conversations = chatList;
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            AppUtils.logErrorToSinkVoid(e, AppUtils.newBuilderWith("onLoadFinished: "), ERROR, "ChatListFragment");
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader loader) {
    }

    /**
     * Dismisses the add-user dialog opened by ConversationListTask, so it does not stay on screen
     * while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (addUserDialog != null) {
            addUserDialog.dismiss();
        }
    }

    /**
     * Hides the add, starred and clear-call items and shows search. A non-empty searchText expands
     * the SearchView and puts the query back without submitting it, so the filter survives a menu
     * rebuild. searchText must be non-null here because equals is called on it.
     */
    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.action_add).setVisible(false);
        menu.findItem(R.id.action_starred_list).setVisible(false);
        menu.findItem(R.id.action_clear_calllist).setVisible(false);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(true);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        ChatUtils.logByLevel(DEBUG, "Query", searchText);
        if (!searchText.equals("")) {
            searchView.setIconified(false);
            searchView.setQuery(searchText, false);
        }
        searchView.setSuggestionsAdapter(null);
        // Both listeners receive this fragment, and through it the searchText and loader that the
        // query drives.
        searchView.setOnCloseListener(new SearchCloseListener(this));
        SearchQueryListener sqListener = new SearchQueryListener(this);
        searchView.setOnQueryTextListener(sqListener);
    }

    /**
     * If the list is empty when the fragment resumes, onRefresh runs automatically.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (chatList.size() == 0) onRefresh();// auto refresh if no conv.
    }

    /**
     * The button's tag under R.id.baddEdit holds the row's Conversation. Its rowId is kept as the
     * selected user id, and its sortIndex is read as the invite state. States 1 and 2 open or
     * invite a chat; states 3 and 4 call the contact's stored phone number. Any other state does
     * nothing.
     */
    @Override
    public void onItemShown(View target) {
        Button addBtn = (Button) target.findViewById(R.id.baddEdit);
        Conversation conversation = (Conversation) addBtn.getTag(R.id.baddEdit);
        selectedUserId = conversation.rowId;
        int inviteState = conversation.sortIndex;
        switch (inviteState) {
            case 1:
            case 2:
                String userId = String.valueOf(selectedUserId);
                openChatForPrcId(userId);
                break;
            case 3:
            case 4:
                String contactID = String.valueOf(this.selectedUserId);
                // The row id is appended as a path segment, so rowId 42 queries
                // ContactsMapProvider.contentUri followed by "/42".
                Uri aContactsUri = Uri.withAppendedPath(ContactsMapProvider.contentUri, contactID);
                Cursor cursor = getActivity().getContentResolver().query(aContactsUri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    HashMap<String, Integer> columnIndexMap = JournalUtils.getColumnIndexMap(cursor);
                    int id = -1;
                    String displayname = "", serverId = "", prcId = "", convid = "";
                    if (columnIndexMap.containsKey(BaseColumns._ID)) {
                        id = cursor.getInt(columnIndexMap.get(BaseColumns._ID));
                    }
                    int refId = -1;
                    if (columnIndexMap.containsKey("rawContactId")) {
                        refId = cursor.getInt(columnIndexMap.get("rawContactId"));
                    }
                    int versionNo = -1, syncstate = 0, onlinestate = 0, invitestate = 0;
                    if (columnIndexMap.containsKey("versionNo")) {
                        versionNo = cursor.getInt(columnIndexMap.get("versionNo"));
                    }
                    if (columnIndexMap.containsKey("displayname")) {
                        displayname = cursor.getString(columnIndexMap.get("displayname"));
                    }
                    if (columnIndexMap.containsKey("serverId")) {
                        serverId = cursor.getString(columnIndexMap.get("serverId"));
                    }
                    if (columnIndexMap.containsKey("syncstate")) {
                        syncstate = cursor.getInt(columnIndexMap.get("syncstate"));
                    }
                    if (columnIndexMap.containsKey("onlinestate")) {
                        onlinestate = cursor.getInt(columnIndexMap.get("onlinestate"));
                    }
                    if (columnIndexMap.containsKey("invitestate")) {
                        invitestate = cursor.getInt(columnIndexMap.get("invitestate"));
                    }
                    // The list holds at most the one number in phoneno. It stays null when the
                    // column is missing or holds SQL NULL, is then replaced by an empty list, and
                    // no call is placed.
                    ArrayList<String> mobileNos = null;
                    if (columnIndexMap.containsKey("phoneno")) {
                        if (!cursor.isNull(columnIndexMap.get("phoneno"))) {
                            mobileNos = new ArrayList<>();
                            mobileNos.add(cursor.getString(columnIndexMap.get("phoneno")));
                        }
                    }
                    if (columnIndexMap.containsKey("prcId")) {
                        prcId = cursor.getString(columnIndexMap.get("prcId"));
                    }
                    if (columnIndexMap.containsKey("serverId")) {
                        serverId = cursor.getString(columnIndexMap.get("serverId"));
                    }
                    if (columnIndexMap.containsKey("convid")) {
                        convid = cursor.getString(columnIndexMap.get("convid"));
                    }
                    if (mobileNos == null) {
                        mobileNos = new ArrayList<>();
                    }
                    if (!mobileNos.isEmpty()) {
                        callNumber(mobileNos.get(0));
                    }
                    cursor.close();
                }
                break;
        }
    }

    /**
     * Called by AddUserDialogFragment with the chosen users. An empty selection returns before any
     * dialog or request is made. Otherwise a progress dialog is shown and
     * AddUserToConversationTask sends conv_type adduserinconversation, id 1795, the cid and
     * comma-joined user lists.
     */
    @Override
    public void onUsersSelected(ArrayList<Conversation> users, String convIdStr, String convName) {
        ChatUtils.logByLevel(DEBUG, "tag_extra_one", "addUserToConv: " + convIdStr);
        if (users.size() == 0) return;

        addUserProgressDialog = new ProgressDialog(getActivity());
        addUserProgressDialog.setIndeterminate(true);
        addUserProgressDialog.setMessage("Adding user to " + convName);
        addUserProgressDialog.setProgressDrawable(getResources().getDrawable(R.drawable.circular_progress));
        addUserProgressDialog.show();

        String cName = convName;
        Bundle extras = new Bundle();
        extras.putString("conv_type", "adduserinconversation");
        extras.putInt("conv_type_id", 1795);

        String userInput = convIdStr;
        extras.putString("cid", userInput);
        extras.putString("convname", cName);
        StringBuffer userSb = new StringBuffer();
        StringBuffer userListName = new StringBuffer();
        // Users with an empty label are skipped. Each kept label goes into "user" as the
        // identifier, and its resolved contact name goes into "userlistname".
        for (Conversation user : users) {
            if (!user.label.equals("")) {
                userSb.append(AppUtils.newBuilderWith(",").append(user.label).toString());
                String name = user.label;
                name = JournalismApplication.getContactName(getContext(), name);
                userListName.append("," + name);
            }
        }
        // Every entry starts with a comma, and substring(1) drops the leading one. For example,
        // labels "a@x" and "b@y" give ",a@x,b@y", sent as "a@x,b@y". The extra is set only when
        // the buffer is longer than two characters.
        if (userSb.length() > 2) {
            extras.putString("user", userSb.substring(1));
        }
        if (userListName.length() > 2) {
            extras.putString("userlistname", userListName.substring(1));
        }
        new AddUserToConversationTask(convIdStr, convName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Bundle[]{extras});
    }

    /**
     * Looks up the contact by prcId in AddressBookProvider and returns quietly when no row
     * matches. It then looks for conversations whose refid is that prcId. If any exist they are
     * opened; if none exist, or the query gives no cursor, InviteConversationTask asks the server
     * for a new one-to-one chat.
     */
    public final void openChatForPrcId(String userId) {
        Cursor aContactsCur = getActivity().getContentResolver().query(AddressBookProvider.contentUri, null, "prcId=?", new String[]{userId}, null);
        if (aContactsCur != null) {
            if (!aContactsCur.moveToNext()) {
                aContactsCur.close();
                return;
            }
            HashMap<String, Integer> columnIndexMap = JournalUtils.getColumnIndexMap(aContactsCur);
            Contact aContact = new Contact(aContactsCur, columnIndexMap);
            aContactsCur.close();

            Cursor cursor = getActivity().getContentResolver().query(ConversationListProvider.contentUri, null, "refid=?", new String[]{aContact.prcId}, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // Every matching conversation row is passed to openConversation in turn, not
                    // just the first.
                    while (cursor.moveToNext()) {
                        openConversation(new Conversation(cursor));
                    }
                } else {
                    // Open chat with invite
                    new InviteConversationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Contact[]{aContact});
                }
                cursor.close();
            } else {
                // Open chat with invite
                new InviteConversationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Contact[]{aContact});
            }
        }
    }

    /**
     * Sends the add-user bundle with CONV_ADD_USER. On success it dismisses the progress dialog
     * and starts ChatActivity with the conversation id and name and admin and write set to 1. On
     * failure it only logs the error string, and the progress dialog stays up.
     */
    public class AddUserToConversationTask extends AsyncTask {
        public String conversationId;
        public String conversationName;

        public AddUserToConversationTask(String convIdStr, String convName) {
            this.conversationId = convIdStr;
            this.conversationName = convName;
        }

        @Override
        public ServerResponse doInBackground(Object... bundles) {
            ServerResponse response;
            try {
                // The session type is the SyncType ordinal and the payload is the first Bundle
                // passed to executeOnExecutor.
                response = (ServerResponse) ServiceHelper.getService().openSession(SyncType.CONV_ADD_USER.ordinal(), ((Bundle[]) bundles)[0], true);

            } catch (ServiceException | RemoteException e) {
                e.printStackTrace();
                ChatUtils.logByLevel(ERROR, "ChatListFragment", "new ConversationGetUserListTask().execute(" + ")");
                // A service or remote failure becomes a new ServerResponse with success false and
                // the exception message. Other exceptions go through logErrorToSinkResult and get
                // the same flags on the response it returns.
                response = new ServerResponse();
                response.success = false;
                response.errorString = e.getMessage();
            } catch (Exception e) {
                response = AppUtils.logErrorToSinkResult(e, AppUtils.newBuilderWith("ConversationGetUserListTask: "), ERROR, "ChatListFragment");
                response.success = false;
                response.errorString = e.getMessage();
            }
            return response;
        }

        @Override
        public void onPostExecute(Object result) {
            ServerResponse response = (ServerResponse) result;
            super.onPostExecute(response);
            // The result is dropped when the fragment is no longer attached, so no activity is
            // started from a detached fragment.
            if (getActivity() != null) {
                if (response.success) {
                    addUserProgressDialog.dismiss();
                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("cid", conversationId);
                    bundle.putString("convname", conversationName);
                    bundle.putInt("admin", 1);
                    bundle.putInt("write", 1);
                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);
                } else {
                    ChatUtils.logByLevel(DEBUG, "ChatListFragment", String.valueOf(response.errorString));
                }
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * The constructor argument selects the call: "addUser" creates a new conversation with
     * CONV_CREATE_NEW_CONV, and any other value fetches the list with CONV_GET_CONV_LIST. Either
     * way the first Bundle is the payload.
     */
    public class ConversationListTask extends AsyncTask {
        public String action = "";

        public ConversationListTask(String from) {
            this.action = from;
        }

        @Override
        public ServerResponse doInBackground(Object... bundles) {
            ServerResponse response;
            try {
                if (action.equals("addUser")) {
                    NewsCenterBinder service = ServiceHelper.getService();
                    int ordinal = SyncType.CONV_CREATE_NEW_CONV.ordinal();
                    Bundle bundle = ((Bundle[]) bundles)[0];
                    response = (ServerResponse) service.openSession(ordinal, bundle, true);
                } else {
                    NewsCenterBinder service1 = ServiceHelper.getService();
                    int ordinal1 = SyncType.CONV_GET_CONV_LIST.ordinal();
                    Bundle bundle1 = ((Bundle[]) bundles)[0];
                    response = (ServerResponse) service1.openSession(ordinal1, bundle1, true);
                }

            } catch (ServiceException | RemoteException e) {
                // Both catch branches rebuild the response and mark it failed, so onPostExecute
                // always reads a response object when these paths are taken.
                response = AppUtils.logErrorResult(e);
                response.success = false;
                response.errorString = e.getMessage();
            } catch (Exception e) {
                response = AppUtils.logErrorToSinkResult(e, AppUtils.newBuilderWith("GetListOfConversationTask: "), ERROR, "ChatListFragment");
                response.success = false;
                response.errorString = e.getMessage();
            }
            return response;
        }

        @Override
        public void onPostExecute(Object result) {
            ServerResponse response = (ServerResponse) result;
            super.onPostExecute(response);
            if (getActivity() == null) return;
            // The list reloads only after a success that is not a create call answered with
            // statusMessage "success". For example, a create call returning success with "success"
            // goes to the else branch, where error code 200 opens the add-user dialog. A plain
            // list fetch that succeeds reloads.
            if (response.success && !(action.equals("addUser") && "success".equalsIgnoreCase(response.statusMessage))) {
                // Any error code other than 307 restarts the loader with pageMode, which runs
                // onCreateLoader and onLoadFinished again. With 307 nothing is reloaded.
                if (response.errorCode != 307) {
                    ChatUtils.logByLevel(DEBUG, "convFrag", "onpostexecute restartloader  " + pageMode);
                    getLoaderManager().restartLoader(pageMode, null, ChatListFragment.this);
                }
            } else {
                int errorCode = response.errorCode;
                // A group created by the create action (error code 200) opens the add-user
                // dialog. The conversation id comes from response.email and its name from
                // response.resMessage. Any other failure is logged and shown as a toast.
                if (errorCode == 200) {
                    String cId = response.email, cName = response.resMessage;
                    if (action.equals("addUser")) {
                        // The dialog is stored in the field so onPause can dismiss it. It is given
                        // the new conversation's id and name under "cid" and "cName".
                        addUserDialog = new AddUserDialogFragment();
                        Bundle args = AppUtils.bundleTwoPairs("cid", cId, "cName", cName);
                        getAddUserDialog(ChatListFragment.this).setArguments(args);
                        getAddUserDialog(ChatListFragment.this).show(getFragmentManager(), "addUserDialog");
                    }
                } else {
                    // Both the code and the error string are logged, and the error string is also
                    // shown to the user as a long toast.
                    ChatUtils.logByLevel(ERROR, "ChatListFragment", "Error code: " + errorCode);
                    ChatUtils.logByLevel(ERROR, "ChatListFragment", "Error code: " + response.errorString);
                    Toast.makeText(getActivity(), response.errorString, Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            ChatUtils.logByLevel(DEBUG, "convFrag", "inside GetListOfConversationTask " + pageMode);
        }
    }

    /**
     * Takes one Contact and sends its prcId as "userlist" and "first last" as "userlistname" with
     * CONV_1_TO_1_NEW. The shared progress dialog shows during the call. On success, resMessage is
     * read as the new conversation id, that conversation is opened if it is already stored
     * locally, and the list reloads.
     */
    public class InviteConversationTask extends AsyncTask {
        @Override
        public ServerResponse doInBackground(Object... contact) {
            ServerResponse response = null;
            Bundle bundle = new Bundle();
            bundle.putString("userlist", ((Contact[]) contact)[0].prcId);
            bundle.putString("userlistname", ((Contact[]) contact)[0].firstName + " " + ((Contact[]) contact)[0].lastName);
            try {
                response = (ServerResponse) ServiceHelper.getService().openSession(SyncType.CONV_1_TO_1_NEW.ordinal(), bundle, true);
                System.out.println("came in try block" + response.resMessage + " " + response.email);
            } catch (ServiceException | RemoteException e) {
                e.printStackTrace();
                System.out.println("came in exception block");
                System.out.println("exception in response of do in background" + response);
                // A service or remote failure is returned as a new failed response carrying the
                // exception message in errorString.
                response = new ServerResponse();
                response.success = false;
                response.errorString = e.getMessage();//error in api-call
            } catch (Exception e) {
                response = AppUtils.logErrorToSinkResult(e, AppUtils.newBuilderWith("AddOrInviteConversationTask: "), ERROR, "ChatListFragment");
                response.success = false;
                response.errorString = e.getMessage();
            }
            return response;
        }

        @Override
        public void onPostExecute(Object object) {
            ServerResponse response = (ServerResponse) object;
            super.onPostExecute(response);
            // Both progress dialogs are dismissed before the result is examined, whether the call
            // succeeded or failed.
            if (addUserProgressDialog != null) {
                if (addUserProgressDialog.isShowing()) {
                    addUserProgressDialog.dismiss();
                }
            }
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            if (response != null) {
                if (response.success) {
                    if (response.resMessage != null) {
                        if (getActivity() != null && getActivity().getContentResolver() != null) {
                            // resMessage carries the conversation id, matched against the cid
                            // column of ConversationListProvider.
                            String cId = response.resMessage;
                            Cursor convCursor = getActivity().getContentResolver().query(ConversationListProvider.contentUri, null, "cid=?", new String[]{cId}, null);
                            // The conversation opens only if a local row for that cid already
                            // exists. Either way the loader restart below still runs.
                            if (convCursor != null && convCursor.moveToNext()) {
                                Conversation conversationAction = new Conversation(convCursor);
                                openConversation(conversationAction);
                                convCursor.close();
                            }
                        }
                        // The restart is wrapped in a try so a failure there is printed instead of
                        // ending onPostExecute with an exception.
                        try {
                            if (getActivity() != null && getLoaderManager() != null) {
                                getLoaderManager().restartLoader(pageMode, null, ChatListFragment.this);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (!response.success) {
                    // A failed invite is only printed, with no toast or retry.
                    System.out.println("exception while invite " + response.resMessage);
                }

            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The message is reset before each show, so the dialog reads the same whichever caller
            // shows it.
            progressDialog.setMessage("Processing please wait..");
            progressDialog.show();

        }
    }

    /**
     * Opens ConversationCreationDialog with the fixed title and message plus a default "convname"
     * pre-filled with the given text. An empty string is passed from loadData, and the previous
     * name is passed when returning from the category filter. Request code 10 sends the result to
     * onActivityResult.
     */
    public final void showConvCreationDialog(String userNames) {
        Bundle dialogArgs = AppUtils.bundleTwoPairs("title", "New Group", "message", "Create new Group");
        Bundle extras = dialogArgs;
        String aDefaultInput = userNames;
        extras.putString("convname", aDefaultInput);
        DialogFragment dialog = new ConversationCreationDialog();
        dialog.setArguments(extras);
        dialog.setTargetFragment(this, 10);
        dialog.show(getFragmentManager(), "ConvCreationDialogFrag");
    }


    /**
     * Asks the service to fetch the address book with FETCH_ADDRESS_BOOK and a null bundle. Errors
     * are only logged, and the result is always a fresh ServerResponse. The "contact_sync"
     * preference controls the spinner: it spins only while no sync has finished, and the flag is
     * set to true after the first run completes.
     */
    public class ContactsUploadTask extends AsyncTask {
        /**
         * Read from preferences in onPreExecute. It decides whether the refresh indicator is shown
         * and whether onPostExecute writes the flag.
         */
        public Boolean contactSynced = false;

        public ContactsUploadTask(boolean showLoader) {

        }

        @Override
        public ServerResponse doInBackground(Object... bundles) {

            try {
                ServiceHelper.getService().openSession(SyncType.FETCH_ADDRESS_BOOK.ordinal(), null, true);
            } catch (ServiceException e) {
                e.printStackTrace();
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                AppUtils.logErrorToSinkVoid(e, AppUtils.newBuilderWith("ContactsUploadTask-doInBackground() "), ERROR, "ChatListFragment");
            }
            return new ServerResponse();
        }

        @Override
        public void onPostExecute(Object result) {
            ServerResponse response = (ServerResponse) result;
            super.onPostExecute(response);
            // The refresh indicator is switched off on every completion, including when the
            // indicator was never switched on.
            setRefreshingState(false);
            if (!contactSynced && getActivity() != null) {
                SharedPreferences prefrences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                SharedPreferences.Editor editor = prefrences.edit();
                editor.putBoolean("contact_sync", true);
                // commit writes the flag synchronously on the main thread, so the next run's
                // onPreExecute reads true.
                editor.commit();
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (getActivity() != null) {
                SharedPreferences prefrences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                contactSynced = prefrences.getBoolean("contact_sync", false);
            }
            if (!contactSynced)
                setRefreshingState(true);
            // The cache clear runs on every start of the task, using the activity's application
            // context.
            ChatUtils.clearGlideCache(getActivity().getApplicationContext());

        }
    }
}
