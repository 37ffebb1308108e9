/*
 * Shows the local list of chat conversations, loaded through a CursorLoader on
 * ConversationListProvider, and decorates each row with its latest visible message, mute state,
 * delivery status and sender prefix read straight from the database. Server work runs in
 * AsyncTasks that call the bound service's openSession with a SyncAdapter sync type: ConvListTask
 * syncs, lists or creates conversations, CategoriesTask fetches conversation categories and
 * AddUserTask adds members. Group creation is a chain of target-fragment dialogs whose results
 * return through onActivityResult under request codes 1, 10 and 11. That chain leads to
 * ConvListTask("addUser"), then AddUserDialogFragment, onUsersSelected and AddUserTask, which
 * opens the new chat. pageMode, set in onCreate, is both the loader id and the value group
 * creation checks, and the loader is restarted after a sync and on the updateChatListUI broadcast.
 */
package app.chat.ui;

import app.chat.message.Conversation;
import app.chat.message2.AppConstants;
import app.chat.message2.ChatUtils;
import app.chat.message2.ServiceHelper;
import app.database.DatabaseManager;
import app.exception.ServiceException;
import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;
import app.newscenter.service.NewsCenterBinder;
import app.response.ServerResponse;
import app.sync.SyncAdapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.provider.ConversationListProvider;
import com.jallenor.android.journalism.service.PendingReqInfoJobIntentService;
import com.jallenor.android.journalism.service.SendDeliveryReadInfoJobIntentService;
import com.jallenor.android.journalism.ui.BloggerActivity;
import com.jallenor.android.journalism.ui.ChatActivity;
import com.jallenor.android.journalism.ui.starredActivity;
import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.ui.FAB.ButtonFloat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PreviewScreenOwner extends ConversationListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AddUserDialogFragment.SelectionCallback {
    /**
     * Created in onUsersSelected and dismissed in AddUserTask.onPostExecute, so AddUserTask relies
     * on onUsersSelected having run first.
     */
    public ProgressDialog progressDialog;
    public ButtonFloat addUserButton;
    /**
     * Kept in a field only so onPause can dismiss it; it stays null until a new group has been
     * created.
     */
    public AddUserDialogFragment addUserDialog;
    /**
     * Registered on the host activity in onCreate and unregistered in onDestroy, so the two calls
     * must stay paired.
     */
    public ConvUpdateReceiver updateReceiver = null;
    /**
     * Set in onPrepareOptionsMenu each time the menu is prepared.
     */
    public SearchView searchView;

    /**
     * Runs one openSession call for the conversation list; the actionName passed in picks between
     * creating a conversation ("addUser") and syncing or listing, and onPostExecute routes the
     * result to a loader restart, the add-user dialog, a category fetch or an authentication
     * failure.
     */
    public class ConvListTask extends AsyncTask<Bundle, Object, ServerResponse> {
        public String actionName = "";
        /**
         * Snapshot of the "chat_sync" preference taken in onPreExecute; the refresh indicator and
         * the preference write in onPostExecute both depend on it being false only before the
         * first completed run.
         */
        public Boolean chatSynced=false;

        public ConvListTask() {
        }

        public ConvListTask(String actionName) {
            this.actionName = actionName;
        }

        /**
         * Reads the "chat_sync" flag before the background call; when no run has completed yet,
         * the refresh indicator is shown so the first load is visible to the user.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "convFrag", AppUtils.newBuilderWith("inside GetListOfConversationTask ").append(pageMode).toString());
            if(getActivity() !=null)
            {
                SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                 chatSynced = app_preferences.getBoolean("chat_sync", false);

            }
            if(!chatSynced)
                setRefreshingState(true);

            ChatUtils.clearGlideCache(getActivity().getApplicationContext());

        }

        /**
         * Chooses the sync type from actionName and the bundle, then blocks on the bound service;
         * every failure is turned into a ServerResponse with success false and the exception
         * message, so onPostExecute always receives a response object.
         */
        @Override
        protected ServerResponse doInBackground(Bundle... bundles) {

            ServerResponse serverResponse;
            try {

                // The order matters: "addUser" is checked first, so a create bundle never reaches
                // the sync branches even if it carried LAST_SYNC_TIME.
                if (actionName.equals("addUser")) {
                    //Create New Conversation based on User Selection: As part of Create Group Flow
                    serverResponse = (ServerResponse) ((NewsCenterBinder) ServiceHelper.getService()).openSession(SyncAdapter.SyncType.CONV_CREATE_NEW_CONV.ordinal(), bundles[0], true);

                } else if (bundles[0] != null && bundles[0].getLong("LAST_SYNC_TIME") != -1) {
                    //Sync Conversations and its messages
                    serverResponse = (ServerResponse) ((NewsCenterBinder) ServiceHelper.getService()).openSession(SyncAdapter.SyncType.SYNC_CONV.ordinal(), bundles[0], true);

                } else {
                    // Reached when the bundle is null or LAST_SYNC_TIME is exactly -1, as
                    // showEmptyState sends when no sync time is stored; a bundle without that key
                    // reads 0 from Bundle.getLong and takes the SYNC_CONV branch instead.
                    serverResponse = (ServerResponse) ((NewsCenterBinder) ServiceHelper.getService()).openSession(SyncAdapter.SyncType.CONV_GET_CONV_LIST.ordinal(), bundles[0], true);
                }
            } catch (RemoteException | ServiceException e) {
                // Service and binder failures are logged through logErrorResult; anything else
                // goes to the broader sink below with this task's name as a prefix.
                serverResponse = AppUtils.logErrorResult(e);
                serverResponse.success = false;
                serverResponse.errorString = e.getMessage();
            } catch (Exception e) {
                serverResponse = AppUtils.logErrorToSinkResult(e, AppUtils.newBuilderWith("GetListOfConversationTask: "), ChatUtils.LogLevel.ERROR, "ChatListFragment");
                serverResponse.success = false;
                serverResponse.errorString = e.getMessage();
            }
            return serverResponse;

        }


        /**
         * The refresh indicator is cleared first, whatever the outcome, so it never stays spinning
         * after a failed call.
         */
        @Override
        protected void onPostExecute(ServerResponse s) {
            super.onPostExecute(s);
            setRefreshingState(false);

            // Marks the chat as synced after the first completed run, whether or not it succeeded,
            // so later runs skip the refresh indicator; commit writes synchronously on the main
            // thread.
            if(!chatSynced)
            {
                if(getActivity()!=null)
                {
                    SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                    SharedPreferences.Editor editor = app_preferences.edit();
                    editor.putBoolean("chat_sync", true);
                    editor.commit();
                }

            }
            // Every branch touches the activity, so a result that arrives after the fragment is
            // detached is dropped.
            if (getActivity() != null) {
                // A group just created goes on to the add-user dialog below.
                if (s.success && !(actionName.equals("addUser") && "success".equalsIgnoreCase(s.statusMessage))) {

                    // error code 307 is an error: the loader is not restarted
                    if (s.errorCode != 307) {
                        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "convFrag", AppUtils.newBuilderWith("onpostexecute restartloader  ").append(pageMode).toString());
                        getLoaderManager().restartLoader(pageMode, null, PreviewScreenOwner.this);

                        if (JournalUtils.isNetworkConnected(getActivity())) {
                            new CategoriesTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Bundle());
                        }
                    }
                } else if (s.errorCode == 200) {

                    // For a create call the service returns the new conversation id in email and
                    // its name in resMessage; these fill the "cid" and "cName" arguments that
                    // AddUserDialogFragment reads and hands back through onUsersSelected.
                    String convId = s.email;
                    String convName = s.resMessage;
                    /* If conversation created successfully add users to conversation dialog*/
                    if (actionName.equals("addUser")) {
                        addUserDialog = new AddUserDialogFragment();
                        Bundle arg = AppUtils.bundleTwoPairs("cid", convId, "cName", convName);
                        addUserDialog.setArguments(arg);
                        addUserDialog.show(getFragmentManager(), "addUserDialog");
                    } else {
                        if (JournalUtils.isNetworkConnected(getActivity())) {
                            new CategoriesTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Bundle());
                        }
                    }


                } else {

                    // Reached on failure, and also for a successful "addUser" create whose
                    // errorCode is not 200; in that case no add-user dialog is shown.
                    int errorCode = s.errorCode;
                    ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "ChatListFragment", "Error code: " + errorCode);
                    ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "ChatListFragment", AppUtils.newBuilderWith("Error code: ").append(s.errorString).toString());
                    ChatUtils.writeLog(getActivity(), "ChatListFragment", "Error code: " + errorCode);
                    ChatUtils.writeLog(getActivity(), "ChatListFragment", AppUtils.newBuilderWith("Error code: ").append(s.errorString).toString());
                    // Only these two exact messages are treated as an authentication failure and
                    // passed to the host, which must be a BloggerActivity for the cast to hold;
                    // any other error still triggers a category fetch when online.
                    if (s.errorString != null &&
                            (s.errorString.equals("Could not authenticate the request") ||
                                    s.errorString.equals("Unauthorized Access"))) {
                        ((BloggerActivity) getActivity()).onAuthenticationFailed("");
                    } else {
                        if (JournalUtils.isNetworkConnected(getActivity())) {
                            new CategoriesTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Bundle());
                        }
                    }
                }

            }
        }
    }

    /**
     * Fetches conversation categories through openSession with GET_CONV_CATEGORIES; the result is
     * only logged, and the Context passed in is not stored.
     */
    public class CategoriesTask extends AsyncTask<Bundle, Void, ServerResponse> {
        public CategoriesTask(Context context) {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "GetCategoriesForDynamicGrp", "inside " + "onPreExecute" + " ");


        }

        @Override
        protected ServerResponse doInBackground(Bundle... bundles) {

            ServerResponse serverResponse;
            try {


                serverResponse = (ServerResponse) ((NewsCenterBinder) ServiceHelper.getService()).openSession(SyncAdapter.SyncType.GET_CONV_CATEGORIES.ordinal(), bundles[0], true);


                return serverResponse;


            } catch (Exception e) {
                serverResponse = AppUtils.logErrorToSinkResult(e, AppUtils.newBuilderWith("GetCategoriesForDynamicGrp: "), ChatUtils.LogLevel.ERROR, "ChatListFragment");
                serverResponse.success = false;
                serverResponse.errorString = e.getMessage();
            }
            return serverResponse;


        }


        /**
         * A successful call whose statusMessage is not "success" is logged with the server
         * message; nothing on screen changes in either branch.
         */
        @Override
        protected void onPostExecute(ServerResponse s) {
            super.onPostExecute(s);
            if (s.success) {
                if (!"success".equalsIgnoreCase(s.statusMessage)) {
                    ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "ChatListFragment", AppUtils.newBuilderWith("Response error msg: ").append(s.resMessage).toString());
                }

            } else {
                ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "ChatListFragment", AppUtils.newBuilderWith("Error: ").append(s.errorString).toString());


            }


        }


    }

    /**
     * Adds the chosen users to conversation convId and, on success, opens it in ChatActivity as
     * admin with write access; convId and convName are kept because the service response is not
     * read for them.
     */
    public class AddUserTask extends AsyncTask<Bundle, Object, ServerResponse> {

        public String convId;
        public String convName;

        public AddUserTask(String convId, String convName) {
            this.convId = convId;
            this.convName = convName;

        }

        @Override
        protected ServerResponse doInBackground(Bundle... bundles) {

            ServerResponse serverResponse;
            try {

                serverResponse = (ServerResponse) ((NewsCenterBinder) ServiceHelper.getService()).openSession(SyncAdapter.SyncType.CONV_ADD_USER.ordinal(), bundles[0], true);

            } catch (RemoteException | ServiceException e) {
                e.printStackTrace();
                ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "ChatListFragment", "new ConversationGetUserListTask().execute()");
                serverResponse = new ServerResponse();
                serverResponse.success = false;
                serverResponse.errorString = e.getMessage();
            } catch (Exception e) {
                serverResponse = AppUtils.logErrorToSinkResult(e, AppUtils.newBuilderWith("ConversationGetUserListTask: "), ChatUtils.LogLevel.ERROR, "ChatListFragment");
                serverResponse.success = false;
                serverResponse.errorString = e.getMessage();
            }
            return serverResponse;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * The progress dialog is dismissed only while attached; when detached the dialog stays
         * open and the new chat is not started.
         */
        @Override
        protected void onPostExecute(ServerResponse s) {
            super.onPostExecute(s);

            if (getActivity() != null) {
                progressDialog.dismiss();
                if (s.success) {
                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("cid", convId);
                    bundle.putString("convname", convName);
                    bundle.putInt("admin", 1);
                    bundle.putInt("write", 1);
                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);
                } else {
                    ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "ChatListFragment", String.valueOf(s.errorString));

                }

            }

        }
    }



    /**
     * Builds the preview text for a conversation whose list row has no last message, from its
     * newest visible message: a prefix chosen by attachment_type, followed by the caption. The
     * query has LIMIT 1, so the loop body runs at most once and an empty conversation returns "".
     */
    public final String getLastMessageText(String convId) {
        String lastMessage = "";
        SQLiteDatabase database1 = DatabaseManager.getInstance().database;
        String query = "SELECT convid, mtext, attachment_type  FROM conversationmessages WHERE convid = ? AND visible = 'Y' ORDER BY time DESC LIMIT 1";
        Cursor messageCursor = database1.rawQuery(query, new String[]{String.valueOf(convId)});

        if(messageCursor != null){
            while (messageCursor.moveToNext()){
                String conv_id = messageCursor.getString(messageCursor.getColumnIndex("convid"));
                String caption = messageCursor.getString(messageCursor.getColumnIndex("mtext"));
                String attachmentType = messageCursor.getString(messageCursor.getColumnIndex("attachment_type"));
                String fileName = "";

                // For image and video a prefix string is used, and the word "image " or "video "
                // is added only when the caption is null or blank; for example an image with
                // caption "hi" gives the prefix followed by "hi", with no word.
                if(attachmentType.contains("image")){
                    fileName = "\uD83D\uDCF7 ";
                    if(caption == null || "".equalsIgnoreCase(caption.trim())){
                        fileName = AppUtils.concatPair(fileName, "image ");
                    }
                }else if(attachmentType.contains("video")){
                    fileName = "\uD83D\uDCF9 ";
                    if(caption == null || "".equalsIgnoreCase(caption.trim())){
                        fileName = AppUtils.concatPair(fileName, "video ");
                    }
                }else if(attachmentType.contains("audio")){
                    fileName = "♪ audio";
                }else if(attachmentType.contains("application") || attachmentType.contains("text/plain")){
                    // Documents and plain-text files show the caption after the prefix, or a fixed
                    // "attachment file" label when the caption is blank.
                    if((caption != null && !"".equalsIgnoreCase(caption.trim()))) {
                        fileName = AppUtils.concatPair( "\uD83D\uDCCE ", caption);
                    } else {
                        fileName = "\uD83D\uDCCE attachment file";
                    }
                }else if(attachmentType.contains("text/x-vcard")){
                    fileName = "👤 contact. ";
                }
                if(attachmentType.contains("video") && fileName.equals("audio3gp")){
                    fileName = "♪ audio";
                }
                // The caption is appended only when it is non-null and does not contain
                // "audio3gp"; otherwise only the prefix is used, so an audio message reads "♪
                // audio" rather than its caption.
                lastMessage = caption != null && !caption.contains("audio3gp") ? AppUtils.concatPair(fileName, caption) : fileName;

            }
            messageCursor.close();
        }

        // The pattern is only tested when there is text; a match hands the string to linkifyEmails
        // with the activity as context.
        if(!lastMessage.isEmpty() && ChatUtils.matchesRegex("@[a-zA-Z0-9-_.]+@[a-zA-Z0-9-_]+[.][a-zA-z0-9.]+", lastMessage)){
            lastMessage = ChatUtils.linkifyEmails(getActivity(), lastMessage);
        }

        return lastMessage;
    }

    /**
     * Returns the id of the newest visible message in the conversation, or "" when it has none;
     * onLoadFinished uses it to look up delivery status when the list row has no last message id.
     */
    public final String getLastMessageId(String convId){
        String messageId = "";
        SQLiteDatabase database1 = DatabaseManager.getInstance().database;
        String query = "SELECT convid, messageid  FROM conversationmessages WHERE convid = ? AND visible = 'Y' ORDER BY time DESC LIMIT 1";
        Cursor messageCursor = database1.rawQuery(query, new String[]{String.valueOf(convId)});

        if(messageCursor != null){
            while (messageCursor.moveToNext()){
                messageId =  messageCursor.getString(messageCursor.getColumnIndex("messageid"));

            }
            messageCursor.close();
        }

        return messageId;
    }

    /**
     * Opens the group-creation dialog with this fragment as target under request code 10, so its
     * result comes back to case 10 of onActivityResult.
     */
    public final void showCreateGroupDialog(String categoryId){
        Bundle bundle = AppUtils.bundleTwoPairs("title", "New Group",
                "message", "Create new Group");
        // The category id travels under the "convname" key; onOptionsItemSelected passes "" and
        // case 11 passes the category chosen in the filter dialog.
        bundle.putString("convname", categoryId);


        ConversationCreationDialog convDialog = new ConversationCreationDialog();
        convDialog.setArguments(bundle);
        convDialog.setTargetFragment(PreviewScreenOwner.this, 10);
        convDialog.show(getFragmentManager(), "ConvCreationDialogFrag");
    }

    /**
     * The loader id is pageMode, set in onCreate, and must match the id used by every
     * restartLoader call in this class.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host is cast to BloggerActivity, so this fragment works only inside that activity;
        // the delivery/read and pending-request jobs are queued only while online.
        getLoaderManager().initLoader(pageMode, null, this);

        ((BloggerActivity) getActivity()).attachFragment(this);
        if (JournalUtils.isNetworkConnected(getActivity())) {
            SendDeliveryReadInfoJobIntentService.enqueueDeliveryWork(getActivity().getApplicationContext());
            PendingReqInfoJobIntentService.enqueue(getActivity().getApplicationContext());
        }

    }

    /**
     * Handles the results of the three target-fragment dialogs used in group creation: 1 from
     * ConversationInputDialog, 10 from ConversationCreationDialog and 11 from
     * CategoryFilterDialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The typed group name is sent to ConvListTask as a create request; the bundle keys
            // and conv_type_id are what the service call reads.
            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    String userSelectValue = data.getStringExtra("data");
                    ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "ChatListFragment", "UserSelectValue: " + userSelectValue);
                    // Group creation only proceeds in the mode set by onCreate; in any other
                    // pageMode the result is ignored.
                    if (pageMode == 1720) {

                        Bundle bundle = new Bundle();
                        bundle.putString("conv_type", "createconversation");
                        bundle.putInt("conv_type_id", 1790);
                        bundle.putString("convname", userSelectValue);
                        new ConvListTask("addUser").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bundle);
                    }
                }
                break;
            }

            case 10: {
                if (resultCode == Activity.RESULT_OK && data != null && pageMode == 1720) {
                    String userSelectValue = data.getStringExtra("data");
                    ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "ChatListFragment", "UserSelectValue: " + userSelectValue);

                    // A GRP_TYPE of 1 opens the category filter dialog instead of creating the
                    // group right away; a missing extra reads -1 and takes the plain create path
                    // below.
                    if (data.getIntExtra("GRP_TYPE", -1) == 1) {
                        String grpName = data.getStringExtra("data");
                        CategoryFilterDialog categoryFilterDialog = new CategoryFilterDialog();
                        Bundle bundle = new Bundle();
                        bundle.putString("data", grpName);
                        categoryFilterDialog.setArguments(bundle);
                        categoryFilterDialog.groupCreatedListener = new CategoryFilterDialog.GroupCreatedListener() {
                            @Override
                            public void onGroupCreated() {
                                ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "ChatListFragment", "Get back the call");
                            }
                        };
                        categoryFilterDialog.setTargetFragment(PreviewScreenOwner.this, 11);
                        categoryFilterDialog.show(getFragmentManager(), "categorySelectionDialog");

                    } else {

                        Bundle bundle = new Bundle();
                        bundle.putString("conv_type", "createconversation");
                        bundle.putInt("conv_type_id", 1790);
                        bundle.putString("convname", userSelectValue);
                        new ConvListTask("addUser").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bundle);


                    }
                }
            }
            break;

            // When the category dialog reports is_back, the create dialog is reopened with the
            // chosen category, which returns to case 10 and can loop until a group is created.
            case 11: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    boolean isBack = data.getBooleanExtra("is_back", false);
                    String chosenCategory = data.getStringExtra("data");
                    if (isBack) {
                        showCreateGroupDialog(chosenCategory);
                    }
                }
            }
            break;
        }
    }

    /**
     * Moves the host's ViewPager to the page for new chats; which page that is depends on
     * AppConstants.testFlag, 2 when set and 1 otherwise.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.add_user_button) {
            addUserButton = (ButtonFloat) v.findViewById(R.id.add_user_button);
            ViewPager pager = (ViewPager) getActivity().findViewById(R.id.pager);
            if (AppConstants.testFlag)
                pager.setCurrentItem(2);
            else
                pager.setCurrentItem(1);
        }
    }

    /**
     * pageMode must be set here, before onActivityCreated uses it as the loader id; the receiver
     * is registered on the activity rather than the fragment, so onDestroy must unregister it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageMode = 1720;
        updateReceiver = new ConvUpdateReceiver();
        IntentFilter updateIntentFilter = new IntentFilter("updateChatListUI");
        getActivity().registerReceiver(updateReceiver, updateIntentFilter);
    }


    /**
     * Queries visible conversations, leaving out any cid that contains "guru." or "topic.", newest
     * last message first. A "searchQuery" argument adds a name LIKE filter; for example "ann"
     * binds "%ann%" as the fourth argument.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri;
        String query;
        String args1[];

        uri = ConversationListProvider.contentUri;
        String[] from = new String[]{"name", "cid", "admin",
                "write", "unread", "refid", "type", "lstmessage",
                "last_message_id", "lstmessagetime", "keep_alive", "crtime"};

        // The selection placeholders are positional, so the args1 array must keep the two cid
        // patterns and the visible value in this order.
        query = "cid NOT LIKE ? AND cid NOT LIKE ? AND visible=?";

        args1 = new String[]{"%guru.%","%topic.%", "1"};

        String searchQuery = null;
        // The query is also copied into searchText so onPrepareOptionsMenu can restore it into the
        // SearchView.
        if(args!=null) {
            try {
                searchQuery = args.getString("searchQuery");
                searchText = searchQuery;
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        // The argument array is rebuilt with the search pattern appended, so the placeholders and
        // values stay in step.
        if(searchQuery!=null){

            query=AppUtils.concatPair(query, " AND (name LIKE ? )");
            args1 = new String[]{"%guru.%","%topic.%", "1", AppUtils.concatTriple("%", searchQuery, "%")};

        }

        // Returning null here leaves the LoaderManager without a loader for pageMode.
        if (uri != null) {
            String sortby = "lstmessagetime DESC";
            CursorLoader cursorLoader = new CursorLoader(getActivity(), uri, from, query, args1, sortby);
            return cursorLoader;
        } else {
            return null;
        }
    }

    /**
     * The floating button comes from the layout inflated by the superclass, so that layout must
     * contain add_user_button.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);


        addUserButton = (ButtonFloat) view.findViewById(R.id.add_user_button);
        addUserButton.setVisibility(View.VISIBLE);
        addUserButton.setOnClickListener(this);
        addUserButton.setIconDrawable(getResources().getDrawable(R.drawable.ic_chat_white_24dp));

        return view;
    }


    /**
     * The activity can already be gone here, in which case the receiver is not unregistered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null)
            getActivity().unregisterReceiver(updateReceiver);

    }

    /**
     * Turns the loader cursor into Conversation objects in two passes over the same cursor: the
     * first collects every cid to read mute rows in one query, the second builds each
     * Conversation, fills in a missing preview and delivery status, and totals the unread counts
     * for the host. Any exception is logged and leaves the current list as it was.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            Cursor conversationCursor = data;
            ArrayList<Conversation> conversations = new ArrayList<>();
            SQLiteDatabase myDataBase = DatabaseManager.getInstance().database;
            HashMap<String, List<String>> notficationList = new HashMap<>();
            HashMap<String, Integer> imagesList = new HashMap<>();
            String convIds = "";

            // Each id is wrapped in double quotes to form an IN list; for example ids a and b
            // build "a","b", and the trailing comma is cut off in the query below.
            if (conversationCursor != null) {
                while (conversationCursor.moveToNext()) {
                    String local_id = conversationCursor.getString(conversationCursor.getColumnIndex("cid"));
                    // double quotes inside an id are doubled so the id stays one quoted value
                    convIds += "\"" + String.valueOf(local_id).replace("\"", "\"\"") + "\",";
                }
                // Rewinds to before the first row so the second pass starts at row 0; without it
                // the second loop would see no rows.
                conversationCursor.moveToPosition(-1);
            }

            // With no conversations the mute query is skipped, since an empty IN list is not valid
            // SQL.
            if (convIds.length() > 0) {
                String query = "SELECT convid, duration, notification  FROM mute WHERE convid IN (" + convIds.substring(0, convIds.length() - 1) + ")";
                Cursor mutedCursor = myDataBase.rawQuery(query, null);
                long currentTime = System.currentTimeMillis();
                if (mutedCursor != null) {
                    while (mutedCursor.moveToNext()) {
                        long notificationStartTime = mutedCursor.getLong(mutedCursor.getColumnIndex("duration"));
                        Integer repeat = mutedCursor.getInt(mutedCursor.getColumnIndex("notification"));


                        // A conversation counts as muted only while its stored duration time is
                        // still in the future; expired mute rows are ignored, and the notification
                        // column read above is not used.
                        if (notificationStartTime > currentTime) {
                            String ConvID_notificationStatus = mutedCursor.getString(mutedCursor.getColumnIndex("convid"));
                            ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "conv", "convID: " + ConvID_notificationStatus);
                            List<String> c = new ArrayList<>();
                            c.add(0, "mute");
                            notficationList.put(ConvID_notificationStatus, c);

                        }
                    }
                    mutedCursor.close();
                }
            }


            // convCount is the sum of the unread column over all rows and is passed to the host
            // once the loop ends.
            int convCount = 0;
            if (conversationCursor != null) {

                while (conversationCursor.moveToNext()) {
                    Conversation conv = new Conversation(conversationCursor, loader.getId());
                    convCount += conversationCursor.getInt(conversationCursor.getColumnIndex("unread"));
                    List<String> notState = notficationList.get(conv.cid);
                    String keepAliveCampaign = conversationCursor.getString(conversationCursor.getColumnIndex("keep_alive"));
                    String lastMsg = conv.lastMessage;
                    String lastMessageText = "", notificationText = "";


                    // When the list row has no last message, the preview is rebuilt from the
                    // message table, and only then is a missing last message id looked up as well.
                    if ((lastMsg == null) || ("".equalsIgnoreCase(lastMsg.trim()))) {
                        lastMessageText = getLastMessageText(conv.cid);
                        lastMsg = lastMessageText;
                    }
                    if (notState != null) {
                        notificationText = notState.get(0);
                    }
                    String lastMessageId = conv.lastMessageId;
                    if (lastMsg != null && !lastMsg.equals("")) {
                        conv.label = lastMsg;

                        conv.lastMessage = lastMsg;
                        if ((lastMessageId == null) || ("".equalsIgnoreCase(lastMessageId.trim())))
                            lastMessageId = getLastMessageId(conv.cid);
                    }
                    // notes carries "mute" for muted conversations and "" otherwise.
                    conv.notes = notificationText;
                    int convVersion = applyMessageStatus(conv.cid, lastMessageId, conv);


                    try {
                        // Names may hold HTML entities or tags and are shown as plain text; if
                        // parsing fails the raw name is kept.
                        conv.name = String.valueOf(Html.fromHtml(conv.name));
                    } catch (Exception e) {

                    }

                    conversations.add(conv);
                }
                //put total unread count in hostCallback
                int convType = loader.getId() == 1722 ? 1 : 0;
                hostCallback.get().onChatAction(convType, convCount);

            }
            // The list is replaced when the load found conversations, or when noTimestamp is not
            // -1; noTimestamp is decremented on every update, so starting from 0 one empty load
            // clears the list (0 becomes -1) and later empty loads leave it in place.
            if (conversations.size() > 0 || AppConstants.noTimestamp != -1) {
                AppConstants.noTimestamp = AppConstants.noTimestamp - 1;
                this.chatList.clear();
                this.chatList.addAll(conversations);
                adapter.conversations = this.chatList;
                adapter.notifyDataSetChanged();
            }

        } catch (Exception e) {
            AppUtils.logErrorToSinkVoid(e, AppUtils.newBuilderWith("onLoadFinished: "), ChatUtils.LogLevel.ERROR, "ChatListFragment");

        }
    }

    /**
     * Sets conversation.version from the newest visible message with id msgId and returns it: 0
     * when someone else sent it, 4 for the user's own unsent message, 1 sent, 2 received, 3 read.
     * For conversations with a nonzero type it also prefixes lastMessage and label with "You: " or
     * the sender's name.
     */
    public final int applyMessageStatus(String convId, String msgId, Conversation conversation) {
        int msgVersion = 0;
        String senderName = "";

        // Without a message id the lookup is skipped, so version becomes 0 and no sender prefix is
        // added.
        if ((convId != null) && (msgId != null) && (!"".equalsIgnoreCase(msgId.trim()))) {

            SQLiteDatabase database1 = DatabaseManager.getInstance().database;
            String query = "SELECT sender, senderName, send_status, read_status, received_status  FROM conversationmessages WHERE convid = ? AND messageid = ? AND visible = 'Y' ORDER BY time DESC LIMIT 1";

            Cursor messageCursor = database1.rawQuery(query, new String[]{convId, msgId});

            if (messageCursor != null) {

                String userEmail = RediffApplication.appHelper.getString("email", "");
                while (messageCursor.moveToNext()) {
                    String sender = messageCursor.getString(messageCursor.getColumnIndex("sender"));
                    String senderDisplayName = messageCursor.getString(messageCursor.getColumnIndex("senderName"));
                    String sendStatus = messageCursor.getString(messageCursor.getColumnIndex("send_status"));
                    String readStatus = messageCursor.getString(messageCursor.getColumnIndex("read_status"));
                    String rcvdStatus = messageCursor.getString(messageCursor.getColumnIndex("received_status"));
                    // The user's own messages are found by comparing the trimmed sender with the
                    // "email" stored in app preferences, ignoring case.
                    if ((sender != null) && (userEmail.equalsIgnoreCase(sender.trim()))) {

                        // Read is checked before received, so a message flagged both read and
                        // received shows 3; none of them applies unless send_status is "Y".
                        msgVersion = 4;
                        if ("Y".equalsIgnoreCase(sendStatus)) {
                            if ("Y".equalsIgnoreCase(readStatus)) {
                                msgVersion = 3;
                            } else if ("Y".equalsIgnoreCase(rcvdStatus)) {
                                msgVersion = 2;
                            } else {
                                msgVersion = 1;
                            }

                        }
                        if (conversation.type != 0)
                            senderName = "You: ";
                    } else {
                        // Other senders get their display name and ": " as prefix, or the raw
                        // sender and a colon when no display name is stored.
                        msgVersion = 0;
                        if (conversation.type != 0) {
                            if ((senderDisplayName != null) && (!"".equalsIgnoreCase(senderDisplayName)))
                                senderName = AppUtils.concatPair(senderDisplayName, ": ");
                            else if (sender != null)
                                senderName = AppUtils.concatPair(sender, ":");
                        }


                    }
                }
                messageCursor.close();
            }
        }
        // The prefix is added to whatever preview is present, including text filled in by
        // onLoadFinished; a null preview stays null.
        if (conversation.lastMessage != null)
            conversation.lastMessage = AppUtils.newBuilderWith(senderName).append(conversation.lastMessage).toString();
        if (conversation.label != null)
            conversation.label = AppUtils.newBuilderWith(senderName).append(conversation.label).toString();
        conversation.version = msgVersion;
        return msgVersion;

    }

    /**
     * Hiding an item opens its conversation, which is read from the view tag stored under
     * conv_title.
     */
    @Override
    public void onItemHidden(View tagView) {
        openConversation((Conversation) tagView.getTag(R.id.conv_title));
    }

    @Override
    public void onItemShown(View tagView) {
    }

    @Override
    public void loadData() {
    }

    /**
     * Asks the service for the conversation list only after the login flag is set. LAST_SYNC_TIME
     * defaults to -1 here, so with no stored time ConvListTask lists conversations, and with a
     * stored time it syncs them.
     */
    @Override
    public void showEmptyState() {
        Bundle bundle = new Bundle();
        bundle.putString("conv_type", "listconversation");
        bundle.putInt("conv_type_id", 1793);
        bundle.putLong("LAST_SYNC_TIME", RediffApplication.appHelper.getLong("LAST_SYNC_TIME", -1L));
        if (RediffApplication.appHelper.getBoolean("rediffmp_login_done", false))
            new ConvListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bundle);
    }

    /**
     * Called by AddUserDialogFragment with the chosen contacts; each user's label is taken as a
     * user id. An empty selection returns before any dialog is shown, so AddUserTask never runs
     * without progressDialog set.
     */
    @Override
    public void  onUsersSelected(ArrayList<Conversation> users, String cId, String cName) {
        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "tag_extra_one", "addUserToConv: " + cId);
        if(users.size()==0)
            return;
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Adding user to " + cName);
        progressDialog.setProgressDrawable(getResources().getDrawable(R.drawable.circular_progress));
        progressDialog.show();

        Bundle bundle = new Bundle();
        bundle.putString("conv_type", "adduserinconversation");
        bundle.putInt("conv_type_id", 1795);
        bundle.putString("cid", cId);
        bundle.putString("convname", cName);
        StringBuffer userId = new StringBuffer();
        StringBuffer userName = new StringBuffer();
        // Users with an empty label are skipped; each other id and contact name is appended with a
        // leading comma, stripped below by substring(1).
        for(Conversation user : users){
            if(!user.label.equals("")){
                userId.append(AppUtils.newBuilderWith(",").append(user.label).toString());
                userName.append(","+ JournalismApplication.getContactName(getContext(), user.label));
            }
        }
        // The value is stored only when longer than two characters; for example a single id "ab"
        // gives ",ab" (length 3) and is stored as "ab", while a one-character id gives length 2
        // and is left out.
        if(userId.length()>2) {
            bundle.putString("user", userId.substring(1));
        }
        if(userName.length()>2) {
            bundle.putString("userlistname", userName.substring(1));
        }
        new AddUserTask(cId, cName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bundle);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Handles the add and starred menu items, then always returns the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Bundle arguments = new Bundle();
        switch (item.getItemId()) {
            // Without network only a toast is shown. When dynamic groups are enabled and
            // categories exist, the category-aware create dialog opens (request 10); otherwise the
            // plain name dialog opens with request code 1.
            case R.id.action_add: {

                if (!JournalUtils.isNetworkConnected(getActivity())) {
                    Toast.makeText(getActivity(), "No network. Please connect to network", Toast.LENGTH_LONG).show();

                } else if (ChatUtils.isCreateDynamicGroupEnabled() && ChatUtils.hasCategories(getActivity())) {

                    if (JournalUtils.isNetworkConnected(getActivity())) {
                        showCreateGroupDialog("");
                    }

                } else {
                    arguments.putString("title", "New Group");
                    arguments.putString("message", "Create new Group");

                    ConversationInputDialog convDialog = new ConversationInputDialog();
                    convDialog.setArguments(arguments);
                    convDialog.setTargetFragment(PreviewScreenOwner.this, 1);
                    convDialog.show(getFragmentManager(), "ConversationDialogFragment");
                }
            }
            break;

            // Any pending mBundle is forwarded to the starred screen and then cleared, so it is
            // delivered only once.
            case R.id.action_starred_list: {
                arguments.putString("show", "STARRED_LIST");
                Intent intent = new Intent(getActivity(), starredActivity.class);
                Bundle args = new Bundle();
                if (mBundle != null) {
                    args.putAll(mBundle);
                }
                intent.putExtras(args);
                getActivity().startActivity(intent);
                mBundle = null;
                ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "convHome", "Starred clicked");
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if(addUserDialog!=null)
            addUserDialog.dismiss();
    }

    /**
     * Hides the clear item, shows starred and search, and shows add only when group creation is
     * enabled. searchText must be non-null, since equals is called on it.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.action_clear_calllist).setVisible(false);
        if (ChatUtils.isCreateGroupEnabled()) {
            menu.findItem(R.id.action_add).setVisible(true);
        }
        menu.findItem(R.id.action_starred_list).setVisible(true);

        menu.findItem(R.id.action_search).setVisible(true);
        searchView = (SearchView)  MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "Query", searchText);
        // A non-empty search is written back into the SearchView without submitting it, so
        // recreating the menu keeps the visible filter in step with the loaded list.
        if(!searchText.equals("")) {
            searchView.setIconified(false);
            searchView.setQuery(searchText, false);
        }
        searchView.setSuggestionsAdapter(null);
        searchView.setOnCloseListener(new SearchCloseListener3(this));
        searchView.setOnQueryTextListener(new SearchQueryListener5(this));
    }

    /**
     * An empty list triggers a refresh on every resume, so the screen reloads itself after
     * returning with no data.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(chatList.size() == 0)
            onRefresh();
    }

    /**
     * Restarts the conversation loader when the "updateChatListUI" broadcast arrives, which
     * rebuilds the list from the database.
     */
    public class ConvUpdateReceiver extends BroadcastReceiver {
        ConvUpdateReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "ChatListFragment", "update ChatList UI Broadcast received");
            // Broadcasts that arrive while the fragment is not visible are only logged, so the
            // list is not reloaded for them.
            if (isVisible()) {
                ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "ChatListFragment", "update ChatList UI fragment is visible");
                getLoaderManager().restartLoader(pageMode, null, PreviewScreenOwner.this);
            } else {
                ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "ChatListFragment", "update ChatList UI fragment is not visible");
            }
        }
    }
}
