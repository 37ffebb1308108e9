/*
 * Shows the participants of one chat conversation and lets the user rename it, add users, grant or
 * revoke admin and write rights, hide a participant, delete or leave the conversation, and open a
 * one-to-one chat with a participant. Each server request runs in an AsyncTask that calls the
 * bound service's openSession with a sync type; on success the list tasks restart a CursorLoader,
 * and onLoadFinished regroups its rows into the adapter's list. The scroll listener, the loader
 * callbacks and the tasks share the fields offset, lastOffset, loading, fetching and listEnd to
 * decide when another page may be requested. pendingAction, set by the confirm dialog, makes any
 * successful request delete the local conversation and finish the activity. onCreate must read the
 * conversation id before onActivityCreated starts the loader, and onCreateView must build the
 * adapter, header, menu-dependent views and refresh layout before onLoadFinished uses them.
 */
package app.chat.ui;

import app.chat.message.Conversation;
import app.chat.message.Contact;
import app.chat.message.Follower;
import app.chat.message.MediaItem;
import app.chat.message.SectionItem;
import app.chat.message.Address2;
import app.chat.message2.ChatUtils;
import app.chat.message2.ServiceHelper;
import app.exception.ServiceException;
import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;
import j.b.JsonException;
import j.b.JsonObject;
import app.newscenter.service.NewsCenterBinderContract;
import app.paging.EndlessScrollListener;
import app.response.ServerResponse;
import app.sync.SyncAdapter;
import app.ui.adapter.ParticipantListAdapter;
import app.ui.dialog.YesNoCancelDialogFragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mrengineer13.snackbar.SnackBar;
import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.provider.AddressBookProvider;
import com.jallenor.android.journalism.provider.ContactsMapProvider;
import com.jallenor.android.journalism.provider.ConversationListProvider;
import com.jallenor.android.journalism.provider.ConversationUserListProvider;
import com.jallenor.android.journalism.sipcall.SipService;
import com.jallenor.android.journalism.ui.ChatActivity;
import com.jallenor.android.journalism.ui.ChatFragment;
import com.jallenor.android.journalism.ui.GuruActivity;
import com.jallenor.androidlib.RediffApplication;

import java.util.ArrayList;

/**
 * Provide UI for single conversation and its related options like add user, remove users
 */
public class ConversationFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener, YesNoCancelDialogFragment.DialogClickListener, View.OnClickListener, FilterDialogFragment.FilterDialogListener, AddUserDialogFragment.SelectionCallback {
    public RecyclerView recyclerView;
    public SwipeRefreshLayout refreshLayout;
    /**
     * Written by onScrollStateChanged and applied to refreshLayout, so swipe-to-refresh is
     * possible only while the first row sits at the top of the list.
     */
    public boolean refreshEnabled;
    public LinearLayoutManager layoutManager;
    public Toolbar toolbar;
    public ParticipantListAdapter adapter;
    public Context appContext = null;
    /**
     * Rows shown by the adapter. onLoadFinished rebuilds this same list object in place and hands
     * it to the adapter, so the request tasks can change or remove rows by index and notify the
     * adapter with that index. Besides participants it holds a heading row and a trailing button
     * row, told apart by their flags value.
     */
    public  ArrayList<Conversation> participants = new ArrayList<Conversation>();
    public String logTag = ConversationFragment.class.getSimpleName();
    /**
     * loading is set by onCreateLoader and by the scroll listener before a page request, and
     * cleared at the end of onLoadFinished, which ignores any cursor arriving while it is false.
     * listEnd is set when the cursor is empty or a response reports a count of zero or less, and
     * stops scroll paging until onRefresh or the retry action clears it.
     */
    public boolean loading = false, listEnd = false;
    /**
     * True from the construction of a UserListTask with a start offset until the end of a task's
     * onPostExecute while the activity is attached; the scroll listener requests no page while it
     * is set.
     */
    public boolean fetching = false;
    public String conversationId = null, conversationName = null;
    /**
     * The one loader id used for initLoader and for every restartLoader call, so each restart
     * replaces the same participant query.
     */
    public int loaderId = 100;
    public TextView headerView;
    /**
     * Starts from the "admin" argument and is replaced in onLoadFinished by the current user's own
     * admin level, which is 0 when that user is not among the rows. A value of 1 shows the
     * settings item and, for convType 1, the add-participant row, and makes the confirm dialog and
     * onPositiveClick delete the conversation instead of leaving it.
     */
    public int adminLevel = 0;
    /**
     * Set to 1 by the confirm dialog's positive button and back to 0 by its other buttons. While
     * it is 1, a successful response to any of the four request tasks also deletes the local
     * conversation in the background and then finishes the activity.
     */
    public int pendingAction = 0;
    public SnackBar.Builder alertConfig;
    /**
     * When this is 1 after a successful response that does not finish the activity, the task
     * resets it to 0 and calls onRefresh to reload the first page.
     */
    public int refreshPending = 0;
    public LinearLayout addParticipantLayout;
    public AddUserDialogFragment addUserDialog;
    public Bundle arguments;
    /**
     * The name returned by the rename dialog. EditNameTask copies it into conversationName on
     * success, and onDetach compares the two with the original argument to decide whether the chat
     * screen is rebuilt.
     */
    public String pendingConvName;
    /**
     * Page size sent as "count" with every user-list request. offset is the start index of the
     * last page applied, and lastOffset keeps the offset from just before a scroll-triggered
     * request so onLoadFinished can position the list.
     */
    public int pageCount = 100;
    public int offset = 0;
    public int lastOffset = 0;
    /**
     * Taken from the "CONV_TYPE" argument; an admin sees the add-participant row only when it is
     * 1.
     */
    public int convType = 1;
    /**
     * Holds the first item of the inflated menu so onLoadFinished can show or hide it after each
     * load.
     */
    public MenuItem settingsItem = null;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader starts here, once the activity exists, because onCreateLoader builds its
        // CursorLoader from getActivity(). Both casts need the host to be a ChatActivity, with
        // which this fragment registers as filter listener and user-selection callback.
        getLoaderManager().initLoader(loaderId, null, this);
        ((ChatActivity) getActivity()).setDialogListener((FilterDialogFragment.FilterDialogListener) this);
        ((ChatActivity) getActivity()).setChatListener((AddUserDialogFragment.SelectionCallback) this);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is the one given to the rename dialog through setTargetFragment in
        // onOptionsItemSelected; the dialog's result carries the new name under the "data" extra.
        if (requestCode == 2) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    //Old and new conversation name are different only then edit conversation service will call
                    pendingConvName = data.getExtras().getString("data");
                    if (!pendingConvName.equals(conversationName)) {
                        Bundle extras = new Bundle();
                        extras.putString("convname", pendingConvName);
                        extras.putString("cid", conversationId);
                        // 1791 is the code EditNameTask checks in onPostExecute; with any other
                        // code a successful rename would update neither the title nor the activity
                        // result.
                        new EditNameTask(1791).execute(extras);
                    }
                    break;
                default:
                    break;

            }
        }
    }

    @Override
    public void onClick(View v) {
        // The dialog receives the conversation id and name. onUsersSelected is this fragment's
        // SelectionCallback method, registered with ChatActivity in onActivityCreated.
        if (v.getId() == R.id.ll_add_participant) {
            addUserDialog = new AddUserDialogFragment();
            Bundle extras = new Bundle();
            extras.putString("cid", conversationId);
            extras.putString("cName", conversationName);
            addUserDialog.setArguments(extras);
            // The reference is kept so onPause can dismiss the dialog; each click creates a new
            // one.
            addUserDialog.show(getFragmentManager(), "addUserDialog");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        alertConfig = new SnackBar.Builder(getActivity());
        Intent intent = getActivity().getIntent();
        arguments = getArguments();
        // The conversation id comes from the activity's intent, but the admin level, name and type
        // come from the fragment arguments, so those arguments must be present whenever the intent
        // carries "cid". Without "cid" conversationId stays null and no first page is requested.
        if(intent.hasExtra("cid")) {
            conversationId = intent.getStringExtra("cid");
            adminLevel = arguments.getInt("admin");
            conversationName = arguments.getString("convname");
            convType = arguments.getInt("CONV_TYPE");
            // This runs before onCreateView, so setRefreshing finds no refresh layout and no
            // indicator is shown for this first request.
            onRefresh();
        }




        // The application context is what the request tasks pass to
        // Conversation.deleteConversation from their background threads.
        appContext = getActivity().getApplicationContext();

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri cntUri =  ConversationUserListProvider.contentUri;
        // Setting loading here makes onLoadFinished apply the first cursor delivered after every
        // initLoader or restartLoader; cursors the loader delivers later on content changes are
        // ignored once onLoadFinished has cleared the flag.
        loading = true;

        String[] where = new String[1];
        where[0] = conversationId;



        // The query has no limit or offset, so it returns all stored participant rows whose cid
        // equals conversationId, ordered by display name.
        CursorLoader cursorLoader = new CursorLoader(getActivity(), cntUri, null, "cid=? ", where, "dispname ASC");

        return cursorLoader;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.conversation_chat_settings, menu);
        // The first menu item is the settings entry. It is hidden here for non-admins and for ids
        // containing "topic."; onLoadFinished later sets its visibility again from the loaded role
        // alone.
        if(settingsItem != null) {
            settingsItem = menu.getItem(0);
        } else {
            settingsItem =  menu.getItem(0);
        }
        if(adminLevel ==0 || conversationId.contains("topic.")) {
            settingsItem.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frameLayout = (FrameLayout) inflater.inflate(R.layout.blog_home_fragment, container, false);
        recyclerView = (RecyclerView) frameLayout.findViewById(R.id.trendingrecyclerView);
        recyclerView.setHasFixedSize(true);
        // The toolbar belongs to ChatActivity, so setToolbarTitle writes into the activity's
        // custom title view.
        toolbar =  ((ChatActivity) getActivity()).getToolbar();
        setToolbarTitle(conversationName);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemViewCacheSize(50);
        this.adapter = new ParticipantListAdapter(this,getActivity(),participants,R.layout.userlistconv,conversationId);

        // The adapter starts with the role and type from the arguments; onLoadFinished later
        // updates the role through setUserRole.
        this.adapter.userRole = adminLevel;
        this.adapter.conversationType = convType;
        recyclerView.setAdapter(this.adapter);
        headerView = (TextView) frameLayout.findViewById(R.id.headerView);
        addParticipantLayout = (LinearLayout) frameLayout.findViewById(R.id.ll_add_participant);
        addParticipantLayout.setOnClickListener(this);



        // At first only an admin of a type-1 conversation sees the add-participant row;
        // onLoadFinished re-evaluates this after each load.
        if((adminLevel == 1) && (convType == 1))
            addParticipantLayout.setVisibility(View.VISIBLE);


        headerView.setVisibility(View.VISIBLE);

        // onLoadMore is left empty; paging is driven from onScrolled below, which checks the
        // shared flags before requesting the next page.
        EndlessScrollListener scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
            }

            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                // Reset before every check, so when the list has no child views swipe-to-refresh
                // is disabled.
                refreshEnabled = false;
                if (view != null && view.getChildCount() > 0) {
                    boolean firstItemVisible = ((LinearLayoutManager)view.getLayoutManager()).findFirstVisibleItemPosition()==0;

                    boolean topOfFirstItemVisible = false;
                    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1)
                            topOfFirstItemVisible = view.getChildAt(0).getTop() >=  view.getTop();
                    else
                        topOfFirstItemVisible= view.getChildAt(0).getTop() >= view.getTop();

                    // Swipe-to-refresh is enabled only when position 0 is the first visible row
                    // and its top edge is not above the list's top, that is, when the list is
                    // scrolled fully up.
                    refreshEnabled =  firstItemVisible && topOfFirstItemVisible;
                    Log.d(logTag,""+refreshEnabled);
                }
                refreshLayout.setEnabled(refreshEnabled);
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);

                int totalItem = layoutManager.getItemCount() ;
                int visibleItem = layoutManager.findLastVisibleItemPosition();
                Log.d("conversationfrag",totalItem +" | "+ visibleItem+ " | "+ layoutManager.findFirstVisibleItemPosition()+" | "+listEnd+" | "+ConversationFragment.this.loading+" | "+fetching);
                // A page is requested when the last visible position is within one of the end and
                // no load, fetch or end-of-list flag is set. Example: with 102 rows, last visible
                // 100 gives 102 < 102, false; last visible 101 gives 102 < 103, true.
                if (totalItem < visibleItem + 2 &&  !ConversationFragment.this.loading && !listEnd && !fetching) {
                    refreshLayout.setEnabled(refreshEnabled);
                    // Next page starts after the current offset; the offset itself is updated once the page is loaded
                    int nextStart = offset + pageCount;
                    // Kept so onLoadFinished can compute the scroll position once the new rows
                    // arrive.
                    lastOffset = offset;
                    // Set before the request so further scroll events do not ask for the same page
                    // again, and so the next cursor is applied.
                    ConversationFragment.this.loading = true;
                    loadUserList(String.valueOf(nextStart));
                    Log.d("conversationfrag","inside | "+ nextStart);
                }
            }
        };
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        refreshLayout = (SwipeRefreshLayout) frameLayout.findViewById(R.id.swiperefreshLayouttrending);
        refreshLayout.setColorSchemeResources(R.color.swipe_color_1, R.color.swipe_color_2, R.color.swipe_color_3, R.color.swipe_color_4);
        refreshLayout.setOnRefreshListener(this);
        recyclerView.addOnScrollListener(scrollListener);



        // Row actions from the adapter. The three edit actions send an "edituserconversation"
        // request through EditUserTask whose "privtype" names the change; on success EditUserTask
        // applies the same change to the row whose name matches "user".
        adapter.listener = new ParticipantListAdapter.ActionListener2() {
            @Override
            public void onAddContact(Conversation item) {
                // Opens the system insert-contact screen prefilled with the participant's display
                // name and mobile number; nothing is saved by this code.
                Intent addContactIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
                addContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);

                addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, item.displayName);
                addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, item.mobile);

                startActivity(addContactIntent);
            }

            @Override
            public void onEditUser(Conversation item) {
                Bundle extras = new Bundle();
                extras.putString("conv_type", "edituserconversation");
                extras.putInt("conv_type_id", 1794);
                extras.putString("cid", item.cid);
                extras.putString("user", item.name);
                extras.putString("privtype", "isadmin");
                extras.putString("userlistname",item.displayName);
                // Toggles admin rights: "Y" grants them when the participant's level is 0 and "N"
                // revokes them otherwise; on success the row's adminLevel becomes 1 for "Y" and 0
                // for "N".
                extras.putString("privvalue",item.adminLevel==0?"Y":"N");
                new EditUserTask().execute(extras);
            }

            @Override
            public void onOpenChat(Conversation item) {
                // A stored conversation whose refid contains the participant's profile id is
                // opened directly; if none is found OneToOneChatTask asks the server to create
                // one.
                Conversation conversation = findConversationByRefId(ConversationFragment.this,item.profileId);
                if(conversation != null) {
                    Intent chatIntent = new Intent(getActivity(),ChatActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("cid",conversation.cid);
                    extras.putString("convname",conversation.name);
                    extras.putInt("admin",conversation.adminLevel);
                    extras.putInt("write", conversation.writeLevel);
                    // refid is passed only when it is present and non-empty.
                    if(conversation.refId!=null && !conversation.refId.isEmpty())
                        extras.putString("refid", conversation.refId);
                    extras.putInt("CONV_TYPE", conversation.type);
                    chatIntent.putExtras(extras);
                    getActivity().startActivity(chatIntent);
                } else {
                    // Runs on the thread pool executor, so it does not queue behind other tasks on
                    // AsyncTask's default serial executor.
                    new OneToOneChatTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,item);
                }
            }

            @Override
            public void onHideUser(Conversation item) {
                Bundle extras = new Bundle();
                extras.putString("conv_type", "edituserconversation");
                extras.putInt("conv_type_id", 1794);
                extras.putString("cid", item.cid);
                extras.putString("user", item.name);
                extras.putString("privtype", "visibility");
                // Sets the participant's visibility to "N"; on success EditUserTask removes the
                // row and updates the participant count in the header.
                extras.putString("privvalue", "N");
                extras.putString("userlistname", item.displayName);
                new EditUserTask().execute(extras);
            }

            @Override
            public void onOpenGuru(Conversation item) {
                String guruId = item.profileId;
                final Bundle bundle = new Bundle();
                // The profile id must be numeric, since parseInt throws NumberFormatException
                // otherwise; it is passed both as an int and as the original string.
                bundle.putInt("guru_id", Integer.parseInt(guruId));
                bundle.putString("guruProfileId", guruId);
                bundle.putString("guru_name", item.displayName);
                Intent intent = new Intent(getActivity(), GuruActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }

            @Override
            public void onToggleWriteAccess(Conversation item) {
                Bundle extras = new Bundle();
                extras.putString("conv_type", "edituserconversation");
                extras.putInt("conv_type_id", 1794);
                extras.putString("cid", item.cid);
                extras.putString("user", item.name);
                extras.putString("privtype", "RW");
                extras.putString("userlistname",item.displayName);
                // Toggles write access: "RW" when the participant's writeLevel is 0 and "RO"
                // otherwise; on success writeLevel becomes 1 for "RW" and 0 for any other value.
                extras.putString("privvalue",item.writeLevel==0?"RW":"RO");
                new EditUserTask().execute(extras);
            }
        };

        return frameLayout;
    }



    @Override
    public void onDetach() {
        super.onDetach();
        try{
            // After a successful rename conversationName equals pendingConvName, so this runs only
            // when the server accepted a name that differs from the one the chat screen was given.
            // The chat screen is rebuilt with the new name.
            if(pendingConvName != null && pendingConvName.equals(conversationName) && !pendingConvName.equals(arguments.getString("convname"))) {
                // The new ChatFragment reuses the original arguments with only "convname" changed,
                // so the id, admin level and type carry over.
                ChatFragment chatFragment = new ChatFragment();
                arguments.putString("convname",pendingConvName);
                chatFragment.setArguments(arguments);
                if (getActivity() != null) {
                    // The replacement is put on the back stack, and it is skipped when the
                    // fragment no longer has an activity.
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.chat_frame, chatFragment).addToBackStack(null).commit();
                }
            }
        } catch(Exception e) {
            // Any exception from the rebuild is logged at ERROR level with a short prefix and not
            // rethrown, so detaching completes.
            ChatUtils.LogLevel level = ChatUtils.LogLevel.ERROR;
            AppUtils.logErrorToSinkVoid(e,new StringBuilder("Exception while deattaching conv setting - "),level,
                    logTag);
        }

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Stays 0 if the current user is not found among the rows, which hides the admin controls
        // below.
        int role = 0;
        if (loading) {
            // The cursor holds every stored participant of the conversation, later pages
            // included, so the old entries are always dropped.
            participants.clear();

            // An empty cursor marks the end of the list, so the scroll listener stops requesting
            // pages.
            if (data.getCount() == 0) {
                listEnd = true;
            }

            while (data.moveToNext()) {
                participants.add(new Conversation(data));
            }

            // Counted before the heading and button rows are added, so the header shows the number
            // of cursor rows, the current user included.
            int total = participants.size();
            if ( participants.size() > 0) {
                ArrayList<Conversation> items = participants;
                // The stored "email" value identifies the current user and is compared with each
                // participant's profileId.
                String mainUserId = RediffApplication.appHelper.getString("email", "");
                ArrayList<Conversation>  withProfileId = new ArrayList<>();
                ArrayList<Conversation> withoutProfileId =  new ArrayList<>();
                Conversation userItem = null;
                Conversation headerItem = new Conversation();
                headerItem.flags =  ParticipantListAdapter.ViewType.VIEW_HEADING.ordinal();
                // The heading row introduces participants without a profile id and is added only
                // when at least one such participant exists.
                headerItem.displayName =  "Invited user to Group";
                // Need to add one more item to add button
                Conversation dummyConversation = new Conversation();
                dummyConversation.flags= ParticipantListAdapter.ViewType.VIEW_BUTTON.ordinal();


                // Split participants into those with and without a profile id
                for (int i = 0 ; i < items.size(); i ++) {
                    // Every cursor row is flagged as a participant view before the split;
                    // profileId must not be null here, since equals is called on it.
                    items.get(i).flags = ParticipantListAdapter.ViewType.VIEW_PARTICIPANT.ordinal();
                    if(!items.get(i).profileId.equals("")) {
                        withProfileId.add(items.get(i));
                    } else {
                        withoutProfileId.add(items.get(i));
                    }

                }

                for(int i=0;i< withProfileId.size();i++) {
                    if(withProfileId.get(i).profileId != null && withProfileId.get(i).name !=null) {
                        // The current user's row is relabelled "You" and taken out so it can be
                        // appended after the other profiled participants.
                        if(withProfileId.get(i).profileId.equals(mainUserId)) {
                            userItem = withProfileId.get(i);
                            userItem.displayName = "You";
                            withProfileId.remove(i);
                        }
                    }

                }
                // Add main User if chat is group or topic not one to one
                if (!conversationId.contains("_1_1_") && userItem != null) {
                    // Appending places "You" last among the participants with a profile id; in a
                    // one-to-one conversation, whose id contains "_1_1_", that row is left out.
                    withProfileId.add(userItem);
                }

                // items is the same object as participants, so removeAll(items) empties it before
                // the ordered rebuild. Example: rows A (profile a), B (profile equal to the user's
                // email) and C (no profile) become [A, You, heading, C, button], and the header
                // reads "3 Participants".
                items.removeAll(items);
                items.addAll(withProfileId);
                if (withoutProfileId.size() >0) {
                    items.add(headerItem);
                    items.addAll(withoutProfileId);
                }

                // The button row always ends a non-empty list, even when every participant has a
                // profile id.
                items.add(dummyConversation);

                if (userItem != null) {
                    role = userItem.adminLevel;
                }
                // The adapter is pointed at the same list object, which the index-based edits in
                // the request tasks rely on.
                this.adapter.items = participants;


                this.adapter.notifyDataSetChanged();

                // After a later page the list scrolls to size - lastOffset - 1; for example 205
                // rows with lastOffset 100 scroll to position 104. While offset is 0 the position
                // is left as it is.
                if (offset > 0) {
                    int pos = participants.size() - lastOffset - 1;
                    recyclerView.scrollToPosition(pos);
                }
            }
            // The role is set on the adapter even when the cursor was empty, in which case it is
            // 0.
            this.adapter.setUserRole(role);
            if (headerView!=null) {
                // Example: 12 cursor rows give a bold "12 Participants " header.
                headerView.setText(Html.fromHtml(new StringBuilder().append("<b>").append(String.format("%1$d Participants ",total)).append("</b>").toString()));
            }
            // Cleared so later cursors from the same loader are ignored until the next restart or
            // scroll request.
            loading = false;
            adminLevel = role;
            // settingsItem has to exist already, so the options menu must be created before the
            // first cursor is applied.
            if (adminLevel == 1) {
                settingsItem.setVisible(true);
                if(convType == 1 )
                    addParticipantLayout.setVisibility(View.VISIBLE);
                else
                    addParticipantLayout.setVisibility(View.GONE);
            } else {
                settingsItem.setVisible(false);
                addParticipantLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.clearItems();
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onNegativeClick(View v) {
        // Clearing pendingAction keeps a later successful task response from finishing the
        // activity.
        pendingAction = 0;
    }

    @Override
    public void onNeutralClick(View v) {
        pendingAction = 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Bundle extras = new Bundle();

        switch (item.getItemId()) {
            case R.id.action_edit:
                // The rename dialog gets the current name and the cid from the fragment arguments;
                // request code 2 routes its result to onActivityResult.
                extras.putString("title", "Edit");
                extras.putString("message", "Edit Conversation");
                extras.putString("convname", conversationName);
                extras.putString("cid", arguments.getString("cid"));
                FragmentManager fm = getActivity().getSupportFragmentManager();
                ConversationInputDialog conversationEditDialog = new ConversationInputDialog();
                conversationEditDialog.setArguments(extras);
                conversationEditDialog.setTargetFragment(this,2);
                conversationEditDialog.show(fm, ConversationFragment.class.getSimpleName());

                break;
            default:
                break;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The add-user dialog opened by onClick is dismissed whenever the fragment pauses.
        if(addUserDialog!=null) {
            addUserDialog.dismiss();
        }
    }

    @Override
    public void onPositiveClick(View v) {
        // Marks the confirmed action, so on success the request task deletes the local
        // conversation and finishes the activity.
        pendingAction = 1;
        // An admin deletes the whole conversation; anyone else leaves it by setting their own
        // visibility to "N", identified by the stored "email" value. showConfirmDialog chooses its
        // title with the same adminLevel check.
        if (adminLevel == 1) {
            Bundle extras = new Bundle();
            extras.putString("cid", conversationId);
            extras.putString("convname", conversationName);

            new DeleteConversationTask().execute(extras);
        } else {
            Bundle extras = new Bundle();
            extras.putString("conv_type", "edituserconversation");
            extras.putInt("conv_type_id", 1794);
            extras.putString("cid", conversationId);
            extras.putString("user", RediffApplication.appHelper.getString("email", ""));
            extras.putString("privtype", "visibility");
            extras.putString("privvalue", "N");

            new EditUserTask().execute(extras);

        }

    }

    @Override
    public void onRefresh() {

        // Without a network connection a snackbar offers a retry that resets paging and requests
        // the first page, and the refresh indicator is stopped.
        if (!JournalUtils.isNetworkConnected(getActivity())) {
            alertConfig.withMessage(getString(R.string.network_failure));
            AppUtils.putShortAndInt((short) 5000, alertConfig, R.string.retry);
            alertConfig.withStyle(SnackBar.Style.ALERT);
            SnackBar.OnMessageClickListener alertCallback = new SnackBar.OnMessageClickListener() {
                @Override
                public void onMessageClick(Parcelable object) {
                    offset = 0;
                    listEnd = false;
                    loadUserList(String.valueOf(offset));

                }
            };
            alertConfig.withOnClickListener(alertCallback);
            alertConfig.show();
            setRefreshing(false);
        } else {

            // A refresh starts again from the first page and clears listEnd so scrolling can page
            // again.
            offset = 0;
            listEnd = false;
            Bundle extras = AppUtils.bundleString("conv_type", "listusersofconversation");
            extras.putString("cid", conversationId);
            extras.putString("count", String.valueOf(pageCount));
            extras.putString("start", String.valueOf(offset));
            // The string constructor sets fetching and records "0" as the start, which becomes
            // offset when the response reports a positive count.
            new UserListTask(String.valueOf(offset)).execute(extras);
        }

    }


    /**
     * Renames the conversation on the server. The result is applied only when the request code is
     * 1791 and the fragment is still attached to its activity.
     */
    public class EditNameTask extends AsyncTask<Bundle, Integer, ServerResponse> {
        public int requestCode;
        public EditNameTask(int requestCode) {
            this.requestCode = requestCode;
        }
        @Override
        protected ServerResponse doInBackground(Bundle... params) {
            ServerResponse mServerResponse = null;

            try {
                NewsCenterBinderContract service = ServiceHelper.getService();
                // The bound service returns the response directly on this background thread; the
                // sync type's ordinal selects the operation and the bundle carries "convname" and
                // "cid".
                mServerResponse = (ServerResponse) service.openSession(SyncAdapter.SyncType.CONV_INFO_EDIT_NAME.ordinal(), params[0], true);

            } catch ( RemoteException | ServiceException e) {
                e.printStackTrace();
                Log.e(logTag, "new ConversationListTask().execute()");
                // A remote or service failure becomes a response with success false and the
                // exception message, so onPostExecute gets a response object in these cases.
                mServerResponse = new ServerResponse();
                mServerResponse.success=false;
                mServerResponse.errorString=e.getMessage();
            }
            return mServerResponse;
        }
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            setRefreshingState(ConversationFragment.this,true);

        }
        @Override
        protected void onPostExecute(ServerResponse result) {
            super.onPostExecute(result);
            setRefreshingState(ConversationFragment.this,false);

            // Nothing is applied once the fragment has left its activity.
            if(getActivity() != null ) {
                if (result.success) {
                    switch (requestCode) {
                        case 1791:
                            // Notify activity conversation has been edited
                            try{
                                // getConvName returns pendingConvName, so the accepted name
                                // becomes the current one; onDetach relies on that equality.
                                conversationName =  getConvName(ConversationFragment.this);
                                setToolbarTitle(getConvName(ConversationFragment.this));
                                // The activity's result is set to RESULT_OK with an intent
                                // carrying this action, for the screen that started the activity
                                // to read.
                                Intent startMain = new Intent();
                                startMain.setAction("com.jallenor.android.merchant.action.CHECK_UPDATES");
                                getActivity().setResult(Activity.RESULT_OK,startMain);
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }
            }

        }

    }


    /**
     * Deletes the conversation on the server. Its post-execute branches are shared with the other
     * request tasks; with pendingAction 1, which is how onPositiveClick runs it, success finishes
     * the activity.
     */
    public class DeleteConversationTask extends AsyncTask<Bundle, Integer, ServerResponse> {
        public Bundle requestBundle;
        public String startOffset = null;

        @Override
        protected ServerResponse doInBackground(Bundle... params) {

            ServerResponse mServerResponse = null;

            try {
                // The request bundle is kept so onPostExecute can check which change was
                // requested.
                requestBundle = params[0];
                NewsCenterBinderContract service = ServiceHelper.getService();
                mServerResponse = (ServerResponse) service.openSession(SyncAdapter.SyncType.CONV_DELETE_CONV.ordinal(), params[0], true);
                // The local copy is removed on the background thread right after a successful
                // response, before onPostExecute finishes the activity.
                if (pendingAction == 1 && mServerResponse.success) {
                    Conversation.deleteConversation(appContext, conversationId);
                }
            } catch ( RemoteException | ServiceException e) {
                mServerResponse = AppUtils.logErrorResult(e);
                mServerResponse.success=false;
                mServerResponse.errorString=e.getMessage();
            }
            return mServerResponse;

        }
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            setRefreshingState(ConversationFragment.this, true);
        }

        @Override
        protected void onPostExecute(ServerResponse result) {
            super.onPostExecute(result);

            if(getActivity() != null) {
                setRefreshingState(ConversationFragment.this, false);
                if (result.success) {
                    if (pendingAction == 1) {
                        getActivity().finish();
                    } else {
                        // For an "edituserconversation" request, the participant whose name equals
                        // "user" gets the requested change in place, and the adapter is notified
                        // at that index.
                        if (requestBundle.getString("conv_type").equals("edituserconversation")) {
                            for (int i = 0; i < participants.size(); i++) {
                                if (participants.get(i).name != null && participants.get(i).name.equals(requestBundle.getString("user"))) {
                                    if (requestBundle.getString("privtype").equals("RW")) {
                                        if (requestBundle.getString("privvalue").equals("RW"))
                                            participants.get(i).writeLevel = 1;
                                        else
                                            participants.get(i).writeLevel = 0;

                                        adapter.notifyItemChanged(i);
                                    } else if (requestBundle.getString("privtype").equals("isadmin")) {
                                        participants.get(i).adminLevel = 0;
                                        if (requestBundle.getString("privvalue").equals("Y"))
                                            participants.get(i).adminLevel = 1;
                                        adapter.notifyItemChanged(i);
                                    } else if (requestBundle.getString("privtype").equals("visibility")) {
                                        // Removing shifts later rows down by one; offset is
                                        // reduced by one when it is positive.
                                        participants.remove(i);

                                        if (offset > 0) {
                                            offset--;
                                        }
                                        adapter.notifyItemRemoved(i);
                                    }

                                }
                            }

                        } else {
                            int count = 0;

                            try {
                                // Other responses are read as JSON with the count nested under
                                // "conv"; a parse failure leaves count at 0, which marks the end
                                // of the list.
                                JsonObject response = new JsonObject(result.resMessage);
                                count = Integer.parseInt(response.getJsonObject("conv").get("count").toString());
                                Log.d("postexecute", "conv: " + count);
                            } catch (JsonException e) {
                                e.printStackTrace();
                            }

                            if (count <= 0) {
                                listEnd = true;
                            } else {

                                if (startOffset != null)
                                    offset = Integer.parseInt(startOffset);
                                Log.d("postexecute", "else part: " + offset);

                                // The start offset, when one was given, becomes the current offset
                                // before the loader is restarted.
                                getLoaderManager().restartLoader(loaderId, null, ConversationFragment.this);
                            }

                        }
                        if (refreshPending == 1) {
                            refreshPending = 0;
                            onRefresh();
                        }
                    }
                } else {
                    // On failure the offset is still taken from the start offset and the loader is
                    // restarted, so the stored rows are shown again and onLoadFinished clears
                    // loading.
                    if (startOffset != null)
                        offset = Integer.parseInt(startOffset);
                    getLoaderManager().restartLoader(loaderId, null, ConversationFragment.this);
                    Log.d(logTag, String.valueOf(result.errorString));
                }
                // Cleared only while attached; a task finishing after the fragment lost its
                // activity leaves fetching as it was.
                fetching = false;
            }

        }

    }


    /**
     * Requests one page of participants, or carries another conversation request in the same
     * bundle format. Its post-execute logic matches DeleteConversationTask, except that the count
     * is read from the top level of the response.
     */
    public class UserListTask extends AsyncTask<Bundle, Integer, ServerResponse> {
        public Bundle requestBundle;
        public String startOffset = null;
        public UserListTask() {
        }
        /**
         * fetching is set on the calling thread before execute, so the scroll listener is blocked
         * from the moment the task is created.
         */
        public UserListTask(String startOffset) {
            this.startOffset = startOffset;
            fetching = true;
        }

        @Override
        protected ServerResponse doInBackground(Bundle... params) {

            ServerResponse mServerResponse = null;

            try {
                requestBundle = params[0];
                NewsCenterBinderContract service = ServiceHelper.getService();
                // The sync type is fixed to the user-list type; the bundle supplies conv_type, cid
                // and, for page requests, count and start.
                mServerResponse = (ServerResponse) service.openSession(SyncAdapter.SyncType.CONV_GET_USERLIST.ordinal(), params[0], true);
                if (pendingAction == 1 && mServerResponse.success) {
                    Conversation.deleteConversation(appContext, conversationId);
                }
            } catch ( RemoteException | ServiceException e) {
                mServerResponse = AppUtils.logErrorResult(e);
                mServerResponse.success=false;
                mServerResponse.errorString=e.getMessage();
            }
            return mServerResponse;

        }
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            setRefreshingState(ConversationFragment.this, true);
        }

        @Override
        protected void onPostExecute(ServerResponse result) {
            super.onPostExecute(result);

            if(getActivity() != null) {
                setRefreshingState(ConversationFragment.this, false);
                if (result.success) {
                    if (pendingAction == 1) {
                        getActivity().finish();
                    } else {
                        if (requestBundle.getString("conv_type").equals("edituserconversation")) {
                            for (int i = 0; i < participants.size(); i++) {
                                if (participants.get(i).name != null && participants.get(i).name.equals(requestBundle.getString("user"))) {
                                    if (requestBundle.getString("privtype").equals("RW")) {
                                        if (requestBundle.getString("privvalue").equals("RW"))
                                            participants.get(i).writeLevel = 1;
                                        else
                                            participants.get(i).writeLevel = 0;

                                        adapter.notifyItemChanged(i);
                                    } else if (requestBundle.getString("privtype").equals("isadmin")) {
                                        participants.get(i).adminLevel = 0;
                                        if (requestBundle.getString("privvalue").equals("Y"))
                                            participants.get(i).adminLevel = 1;
                                        adapter.notifyItemChanged(i);
                                    } else if (requestBundle.getString("privtype").equals("visibility")) {
                                        participants.remove(i);

                                        if (offset > 0) {
                                            offset--;
                                        }
                                        adapter.notifyItemRemoved(i);
                                    }

                                }
                            }

                        } else {
                            int count = 0;

                            try {
                                JsonObject response = new JsonObject(result.resMessage);
                                // Example: a response whose "count" is 40 for a request started at
                                // "100" sets offset to 100 and restarts the loader; a count of 0
                                // sets listEnd and leaves the loader as it is.
                                count = Integer.parseInt(response.get("count").toString());
                                Log.d("postexecute", "conv: " + count);
                            } catch (JsonException e) {
                                e.printStackTrace();
                            }

                            if (count <= 0) {
                                listEnd = true;
                            } else {

                                if (startOffset != null)
                                    offset = Integer.parseInt(startOffset);
                                Log.d("postexecute", "else part: " + offset);

                                getLoaderManager().restartLoader(loaderId, null, ConversationFragment.this);
                            }

                        }
                        if (refreshPending == 1) {
                            refreshPending = 0;
                            onRefresh();
                        }
                    }
                } else {
                    if (startOffset != null)
                        offset = Integer.parseInt(startOffset);
                    getLoaderManager().restartLoader(loaderId, null, ConversationFragment.this);
                    Log.d(logTag, String.valueOf(result.errorString));
                }
                fetching = false;
            }

        }

    }

    /**
     * Clears the toolbar's built-in title and writes into the custom toolbar_title view; it needs
     * toolbar, which onCreateView sets.
     */
    public final void setToolbarTitle(String title) {
        toolbar.setTitle(null);
        ((TextView)toolbar.findViewById(R.id.toolbar_title)).setText(title);
    }

    /**
     * Static wrapper the inner tasks call; setRefreshing posts the change to the refresh layout.
     */
    public static void setRefreshingState(ConversationFragment fragment, boolean isRefreshing) {
        fragment.setRefreshing(isRefreshing);
    }

    /**
     * Uses a LIKE pattern, so any stored conversation whose refid contains refId matches, and the
     * first row returned is used. Returns null when nothing matches or the query gives no cursor.
     */
    public static Conversation findConversationByRefId(ConversationFragment fragment, final String refId) {
        Conversation conv = null;

        ContentResolver resolver = fragment.getActivity().getApplicationContext().getContentResolver();

        // Find the conversation whose refid contains the given id
        Cursor cursor = resolver.query(ConversationListProvider.contentUri, null, "refid LIKE ?", new String[]{"%" + refId + "%"}, null);
        if (cursor != null && cursor.moveToNext()) {
            conv = new Conversation(cursor);
            cursor.close();
            // The cursor is nulled after closing so the check below does not close it a second
            // time; it is closed on both paths.
            cursor = null;
        }
        if (cursor != null) {
            cursor.close();
        }
        return conv;
    }

    public static int getPageCount(ConversationFragment fragment) {
        return fragment.pageCount;
    }

    /**
     * Returns the pending name from the rename dialog, not conversationName.
     */
    public static String getConvName(ConversationFragment fragment) {
        return fragment.pendingConvName;
    }

    /**
     * Null until onCreateView has run.
     */
    public static TextView findHeaderView(ConversationFragment fragment) {
        return fragment.headerView;
    }

    /**
     * Looks up the stored phone number for a prcId in the contacts map and returns null when no
     * row matches; the cursor is closed once on both paths.
     */
    public static String queryPhoneNumber(ConversationFragment fragment, String prcId) {
        Cursor cursor = fragment.getActivity().getApplicationContext().getContentResolver()
                .query(ContactsMapProvider.contentUri, new String[]{"phoneno"}, "prcId= ?", new String[]{prcId}, null);
        String phNo;
        if (cursor != null && cursor.moveToNext()) {
            phNo = cursor.getString(0);
            cursor.close();
            cursor = null;
        } else {
            phNo = null;
        }
        if (cursor != null) {
            cursor.close();
        }
        return phNo;
    }


    /**
     * Opens a one-to-one chat with a participant who has no stored conversation: it asks the
     * server to create one and then opens ChatActivity for the id it returns, while a
     * non-cancelable progress dialog is shown.
     */
    public class OneToOneChatTask extends AsyncTask<Conversation,Integer,ServerResponse> {
        public ProgressDialog progressDialog;
        @Override
        protected ServerResponse doInBackground(Conversation... params) {

            ServerResponse mServerResponse = null;
            Contact contact =null;
            ContentResolver resolver = ConversationFragment.this.getActivity().getContentResolver();
            // The participant's profileId is looked up as an email in the address book. Without a
            // cursor or a matching row no contact is built, no request is sent, and the result is null.
            Cursor cursor = resolver.query(AddressBookProvider.contentUri,null,"email=?",new String[]{params[0].profileId},null);
            if(cursor !=null) {
                if (cursor.moveToNext())
                    contact = new Contact(cursor, JournalUtils.getColumnMap(cursor));
                cursor.close();
            }
            try {
                if (contact !=null) {
                    Bundle mBundle = new Bundle();
                    // The request names the contact's email and a "first last" display name.
                    mBundle.putString("userlist", contact.email);
                    mBundle.putString("userlistname", contact.firstName+" "+contact.lastName);
                    NewsCenterBinderContract service = ServiceHelper.getService();

                    mServerResponse = (ServerResponse) service.openSession(SyncAdapter.SyncType.CONV_1_TO_1_NEW.ordinal(),mBundle,true);


                }
            } catch (ServiceException | RemoteException e) {
                mServerResponse = AppUtils.logErrorResult(e);
                mServerResponse.success=false;
                mServerResponse.errorString=e.getMessage();
            }
            return mServerResponse;
        }

        @Override
        protected void onPostExecute(ServerResponse response) {
            super.onPostExecute(response);
            // The progress dialog is dismissed for every outcome, including a null result when no
            // contact was found.
            progressDialog.dismiss();
            if( response !=null && response.success && response.resMessage != null) {

                ContentResolver resolver = ConversationFragment.this.getActivity().getContentResolver();
                // A successful response's resMessage is taken as the new conversation id and
                // looked up in the stored conversation list; when no row is found nothing is
                // opened.
                Cursor cursorData = resolver.query(ConversationListProvider.contentUri,null,"cid=?",new String[]{response.resMessage},null);
                if(cursorData !=null && cursorData.moveToNext()) {
                    // The cid, name, admin and write values, with the optional refid and type read
                    // below, build the ChatActivity extras.
                    int id = cursorData.getInt(cursorData.getColumnIndex("_id"));
                    String name = cursorData.getString(cursorData.getColumnIndex("name"));
                    String cid = cursorData.getString(cursorData.getColumnIndex("cid"));
                    int unread = cursorData.getInt(cursorData.getColumnIndex("unread"));
                    int read = cursorData.getInt(cursorData.getColumnIndex("read"));
                    int write = cursorData.getInt(cursorData.getColumnIndex("write"));
                    int admin = cursorData.getInt(cursorData.getColumnIndex("admin"));
                    int archive = cursorData.getInt(cursorData.getColumnIndex("archive"));
                    int visible = cursorData.getInt(cursorData.getColumnIndex("visible"));
                    long crtime = cursorData.getLong(cursorData.getColumnIndex("crtime"));

                    String lstmessage = "";
                    String messageid = "";

                    // Each optional column is read inside its own try block, so a missing or
                    // unreadable column leaves that value at its default instead of aborting the
                    // open.
                    try {
                        lstmessage = cursorData.getString(cursorData.getColumnIndex("lstmessage"));
                    } catch (Exception e) {

                    }

                    try {
                        messageid = cursorData.getString(cursorData.getColumnIndex("last_message_id"));
                    } catch (Exception e) {

                    }
                    long lstmessagetime = 0;
                    try {
                        lstmessagetime = cursorData.getLong(cursorData.getColumnIndex("lstmessagetime"));

                    } catch (Exception e) {

                    }

                    int hasMore = 0;
                    try {
                        hasMore = cursorData.getInt(cursorData.getColumnIndex("hasmore"));
                    } catch (Exception e) {

                    }

                    String refid = null;
                    try {
                        refid = cursorData.getString(cursorData.getColumnIndex("refid"));
                    } catch (Exception e) {

                    }


                    int convType = 0;
                    try {
                        convType = cursorData.getInt(cursorData.getColumnIndex("type"));
                    } catch (Exception e) {

                    }

                    int subStatus = 0;
                    try {
                        subStatus = cursorData.getInt(cursorData.getColumnIndex("sub_status"));
                    } catch (Exception e) {

                    }

                    String dispname = null;
                    String profileId = null;
                    String mobile = null;
                    try {
                        dispname = cursorData.getString(cursorData.getColumnIndex("dispname"));
                        profileId = cursorData.getString(cursorData.getColumnIndex("profileid"));
                        mobile = cursorData.getString(cursorData.getColumnIndex("mobile"));

                    } catch (Exception e) {

                    }
                    // The extras match those onOpenChat builds for an existing conversation.
                    Intent chatIntent = new Intent(getActivity(), ChatActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("cid", cid);
                    extras.putString("convname", name);
                    extras.putInt("admin", admin);
                    extras.putInt("write", write);
                    if (refid != null && !refid.isEmpty())
                        extras.putString("refid", refid);
                    extras.putInt("CONV_TYPE", convType);
                    chatIntent.putExtras(extras);
                    getActivity().startActivity(chatIntent);
                    cursorData.close();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is non-cancelable and indeterminate and is shown before the background
            // work starts; onPostExecute dismisses it.
            progressDialog = new ProgressDialog(ConversationFragment.this.getActivity());

            progressDialog.setMessage("Processing please wait..");
            progressDialog.dismiss();
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
    }


    /**
     * Sends a participant edit or, from onPositiveClick, the current user's leave request. Its
     * post-execute logic matches DeleteConversationTask and also refreshes the header count after
     * a row is removed.
     */
    public class EditUserTask extends AsyncTask<Bundle, Integer, ServerResponse> {

        public Bundle requestBundle;
        public String startOffset = null;

        @Override
        protected ServerResponse doInBackground(Bundle... params) {


            ServerResponse mServerResponse = null;

            try {
                requestBundle = params[0];
                NewsCenterBinderContract service = ServiceHelper.getService();
                // With pendingAction 1 this is the leave request, and the local conversation is
                // deleted as soon as the server accepts it.
                mServerResponse = (ServerResponse) service.openSession(SyncAdapter.SyncType.CONV_EDIT_USER.ordinal(), params[0], true);
                if (pendingAction == 1 && mServerResponse.success) {
                    Conversation.deleteConversation(appContext, conversationId);
                }

            } catch ( RemoteException | ServiceException e) {
                mServerResponse = AppUtils.logErrorResult(e);
                mServerResponse.success=false;
                mServerResponse.errorString=e.getMessage();
            }
            return mServerResponse;

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            setRefreshingState(ConversationFragment.this, true);
        }

        @Override
        protected void onPostExecute(ServerResponse result) {
            super.onPostExecute(result);

            if (getActivity() != null) {
                setRefreshingState(ConversationFragment.this, false);
                if (result.success) {
                    if (pendingAction == 1) {
                        getActivity().finish();
                    } else {
                        if (requestBundle.getString("conv_type").equals("edituserconversation")) {
                            for (int i = 0; i < participants.size(); i++) {
                                if (participants.get(i).name != null && participants.get(i).name.equals(requestBundle.getString("user"))) {
                                    if (requestBundle.getString("privtype").equals("RW")) {
                                        if (requestBundle.getString("privvalue").equals("RW"))
                                            participants.get(i).writeLevel = 1;
                                        else
                                            participants.get(i).writeLevel = 0;

                                        adapter.notifyItemChanged(i);
                                    } else if (requestBundle.getString("privtype").equals("isadmin")) {
                                        participants.get(i).adminLevel = 0;
                                        if (requestBundle.getString("privvalue").equals("Y"))
                                            participants.get(i).adminLevel = 1;
                                        adapter.notifyItemChanged(i);
                                    } else if (requestBundle.getString("privtype").equals("visibility")) {
                                        participants.remove(i);

                                        if (offset > 0) {
                                            offset--;
                                        }
                                        adapter.notifyItemRemoved(i);
                                        // Example: with 6 rows before removal, 5 remain and the
                                        // header reads "4 Participants ".
                                        int remaining = participants.size() - 1;
                                        if (findHeaderView(ConversationFragment.this) != null) {
                                            findHeaderView(ConversationFragment.this).setText(Html.fromHtml(new StringBuilder().append("<b>").append(String.format("%1$d Participants ", remaining)).append("</b>").toString()));
                                        }
                                    }

                                }
                            }

                        } else {
                            int count = 0;

                            try {
                                JsonObject response = new JsonObject(result.resMessage);
                                count = Integer.parseInt(response.getJsonObject("conv").get("count").toString());
                                Log.d("postexecute", "conv: " + count);
                            } catch (JsonException e) {
                                e.printStackTrace();
                            }

                            if (count <= 0) {
                                listEnd = true;
                            } else {

                                if (startOffset != null)
                                    offset = Integer.parseInt(startOffset);
                                Log.d("postexecute", "else part: " + offset);

                                getLoaderManager().restartLoader(loaderId, null, ConversationFragment.this);
                            }

                        }
                        if (refreshPending == 1) {
                            refreshPending = 0;
                            onRefresh();
                        }
                    }
                } else {
                    if (startOffset != null)
                        offset = Integer.parseInt(startOffset);
                    getLoaderManager().restartLoader(loaderId, null, ConversationFragment.this);
                    Log.d(logTag, String.valueOf(result.errorString));
                }
                fetching = false;
            }
        }

    }


    /**
     * Adds the users chosen in the add-user dialog. Unlike the other tasks, a positive count in
     * the response starts a fresh first-page request rather than restarting the loader directly.
     */
    public class AddUserTask extends AsyncTask<Bundle, Integer, ServerResponse> {
        public Bundle requestBundle;
        public String startOffset = null;

        @Override
        protected ServerResponse doInBackground(Bundle... params) {


            ServerResponse mServerResponse = null;

            try {
                requestBundle = params[0];
                NewsCenterBinderContract service = ServiceHelper.getService();
                mServerResponse = (ServerResponse) service.openSession(SyncAdapter.SyncType.CONV_ADD_USER.ordinal(), params[0], true);
                if (pendingAction == 1 && mServerResponse.success) {
                    Conversation.deleteConversation(appContext, conversationId);
                }

            } catch (RemoteException | ServiceException e) {
                mServerResponse = AppUtils.logErrorResult(e);
                mServerResponse.success=false;
                mServerResponse.errorString=e.getMessage();
            }
            return mServerResponse;

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            setRefreshingState(ConversationFragment.this, true);
        }

        @Override
        protected void onPostExecute(ServerResponse result) {
            super.onPostExecute(result);

            if (getActivity() != null) {
                setRefreshingState(ConversationFragment.this, false);
                if (result.success) {
                    if (pendingAction == 1) {
                        getActivity().finish();
                    } else {
                        if (requestBundle.getString("conv_type").equals("edituserconversation")) {
                            for (int i = 0; i < participants.size(); i++) {
                                if (participants.get(i).name != null && participants.get(i).name.equals(requestBundle.getString("user"))) {
                                    if (requestBundle.getString("privtype").equals("RW")) {
                                        if (requestBundle.getString("privvalue").equals("RW"))
                                            participants.get(i).writeLevel = 1;
                                        else
                                            participants.get(i).writeLevel = 0;

                                        adapter.notifyItemChanged(i);
                                    } else if (requestBundle.getString("privtype").equals("isadmin")) {
                                        participants.get(i).adminLevel = 0;
                                        if (requestBundle.getString("privvalue").equals("Y"))
                                            participants.get(i).adminLevel = 1;
                                        adapter.notifyItemChanged(i);
                                    } else if (requestBundle.getString("privtype").equals("visibility")) {
                                        participants.remove(i);

                                        if (offset > 0) {
                                            offset--;
                                        }
                                        adapter.notifyItemRemoved(i);
                                    }

                                }
                            }

                        } else {
                            int count = 0;

                            try {
                                JsonObject response = new JsonObject(result.resMessage);
                                // The count is read from the top level of the response, as in
                                // UserListTask.
                                count = Integer.parseInt(response.get("count").toString());
                                Log.d("postexecute", "conv: " + count);
                            } catch (JsonException e) {
                                e.printStackTrace();
                            }

                            // A positive count requests the first page again from 0; otherwise
                            // listEnd is set.
                            if (count > 0) {

                                if (startOffset != null)
                                    offset = Integer.parseInt(startOffset);
                                Log.d("postexecute", "else part: " + offset);
                                Bundle bundle = new Bundle();
                                bundle.putString("conv_type", "listusersofconversation");
                                bundle.putString("cid", conversationId);
                                bundle.putString("count", String.valueOf(getPageCount(ConversationFragment.this)));
                                bundle.putString("start","0");

                                // UserListTask("0") sets fetching and, on a positive count, sets
                                // offset to 0 and restarts the loader.
                                new UserListTask("0").execute(bundle);

                            } else {
                                listEnd = true;
                            }

                        }
                        if (refreshPending == 1) {
                            refreshPending = 0;
                            onRefresh();
                        }
                    }
                } else {
                    if (startOffset != null)
                        offset = Integer.parseInt(startOffset);
                    getLoaderManager().restartLoader(loaderId, null, ConversationFragment.this);
                    Log.d(logTag, String.valueOf(result.errorString));
                }
                fetching = false;
            }
        }

    }


    /**
     * Both branches post the change to the refresh layout, so it runs on the UI thread after the
     * code currently running there; before onCreateView creates the layout nothing happens.
     */
    public final void setRefreshing(boolean value) {

        if (refreshLayout != null) {
            if (!value) {
                refreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                });

            } else {
                refreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(true);
                    }
                });
            }
        }

    }


    /**
     * This fragment is passed as the dialog's click listener, and its onPositiveClick uses the
     * same adminLevel check to delete or leave, matching the two titles.
     */
    public void showConfirmDialog() {
        DialogFragment fragment;
        if (adminLevel == 1) {
            fragment = YesNoCancelDialogFragment.newInstance(this, "Delete Conversation", "Are you sure, you want to Delete this Conversation?", getString(R.string.yes), getString(R.string.cancel), null);
        } else {
            fragment = YesNoCancelDialogFragment.newInstance(this, "Leave Conversation", "Are you sure, you want to Leave this Conversation?", getString(R.string.yes), getString(R.string.cancel), null);
        }
        fragment.show(getActivity().getSupportFragmentManager(), "confirmDialog");
    }

    /**
     * Turns a phone number into a SIP address and calls it. With a stored country code "+44",
     * "0123 456-789" becomes "0123456789", its leading 0 becomes "44", giving "sip:44123456789@"
     * plus the host_sip string. A number containing "+" only loses the plus; any other number gets
     * the code prefixed.
     */
    public final void callNumber(String number) {

        number = number.replace("-", "");
        number = number.replace(" ", "");
        String defaultCC = RediffApplication.appHelper.getString("user_verify_number_cc", "");
        if ((defaultCC).contains("+"))
            defaultCC = defaultCC.replace("+", "");
        if (number.contains("+"))
            number = number.replace("+", "");
        else if (number.startsWith("0"))
            number = number.replaceFirst("0", defaultCC);
        else
            number = defaultCC + number;
        String sipAddress = "sip:" + number + "@" + getString(R.string.host_sip);
        SipService.getInstance().makeCall(sipAddress);

    }


    /**
     * Requests one page beginning at start; setRefreshing shows the indicator and the task sets
     * fetching.
     */
    public void loadUserList(String start) {
        Bundle extras = AppUtils.bundleString("conv_type", "listusersofconversation");
        extras.putString("cid", conversationId);
        extras.putString("count", String.valueOf(pageCount));
        extras.putString("start",start);
        setRefreshing(true);
        new UserListTask(start).execute(extras);
    }


    @Override
    public void onFilterApplied(DialogFragment dialogFragment,ArrayList<Follower> userList, int requestId) {
        // An empty selection sends nothing and leaves the dialog open.
        if(userList.size() ==0)
            return;
        Bundle extras = new Bundle();
        extras.putString("conv_type", "adduserinconversation");
        extras.putInt("conv_type_id", 1795);
        extras.putString("cid", conversationId);
        StringBuffer usersbuffer = new StringBuffer();
        for( Follower follower : userList) {
            // Each email is prefixed with a comma and substring(1) drops the first one, so emails
            // a and b give "a,b".
            usersbuffer.append(new StringBuilder().append(",").append(follower.followerEmail).toString());
        }
        extras.putString("user", usersbuffer.substring(1));
        // Sent through the no-argument UserListTask, so fetching stays as it was and the response
        // does not change offset. The toast appears at once, before the server answers.
        new UserListTask().execute(extras);
        Toast.makeText(getActivity(), "UserAdded", Toast.LENGTH_LONG
        ).show();
        dialogFragment.dismiss();
    }

    @Override
    public void onUsersSelected(ArrayList<Conversation> selectedUsers, String cid, String convName) {
        Log.d("tag_extra_one", "addUserToConv: "+ cid);

        if(selectedUsers.size() ==0)
            return;
        Bundle extras = new Bundle();
        extras.putString("conv_type", "adduserinconversation");
        extras.putInt("conv_type_id", 1795);
        extras.putString("cid", cid);
        extras.putString("convname",convName);
        StringBuffer usersbuffer = new StringBuffer();
        StringBuffer usersbufferdisplayName = new StringBuffer();

        for( Conversation conv : selectedUsers) {
            // Only users with a non-empty label are sent; the label is both the value sent as
            // "user" and the key for the contact-name lookup.
            if(conv.label !=null && !conv.label.equals("")) {
                usersbuffer.append(new StringBuilder().append(",").append(conv.label).toString());
                usersbufferdisplayName.append("," + JournalismApplication.getContactName(getContext(), conv.label));
            }
        }
        // The "user" and "userlistname" keys are added only when the joined text is longer than
        // two characters; the request is sent either way.
        if(usersbuffer.length() >2)
            extras.putString("user", usersbuffer.substring(1));
        if(usersbufferdisplayName.length() >2) {
            extras.putString("userlistname", usersbufferdisplayName.substring(1));
        }

        new AddUserTask().execute(extras);
    }



    /**
     * The remaining filter callbacks belong to FilterDialogListener and do nothing here.
     */
    @Override
    public void onFilterConfirmed(DialogFragment dialogFragment, ArrayList<SectionItem> filterItems, int requestId) {

    }

    @Override
    public void onFilterCancelled(DialogFragment dialogFragment, int requestId) {

    }


    @Override
    public void onFilterSearch(DialogFragment dialogFragment, MediaItem searchRequest, int requestId) {

    }

    @Override
    public void onCategoriesChanged(DialogFragment dialog, ArrayList<Address2> categories, int requestId) {

    }
}
