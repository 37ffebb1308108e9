/*
 * Builds a selectable list of forward targets from recent conversations and address-book contacts,
 * and returns the chosen ones to the calling activity. loadItems queries two content providers and
 * refills the shared items list, putting a header row before each non-empty group. It then pushes
 * that list to the adapter. It runs once when the view is built and again on swipe-to-refresh.
 * Tapping a row toggles it in the adapter's selection, up to a limit, and updates a summary line.
 * The send button packs the selection into a result intent and finishes the activity. onCreateView
 * must run before loadItems, because loadItems writes to adapter.
 */
package app.chat.ui;

import app.chat.message.Conversation;
import app.chat.message2.ChatUtils;
import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;
import app.ui.adapter.ForwardListAdapter;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.provider.AddressBookProvider;
import com.jallenor.android.journalism.provider.ConversationListProvider;
import com.jallenor.android.journalism.ui.ChatForwardActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the adapter's ForwardCallback, so the adapter reports row taps through onItemClicked.
 */
public class ChatForwardFragment extends Fragment implements ForwardListAdapter.ForwardCallback {

    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;

    public TextView selectedText;
    public FloatingActionButton sendButton;
    public FrameLayout selectedFrame;
    public SearchView searchView;
    public ForwardListAdapter adapter;
    /**
     * This same list object is handed to the adapter in onCreateView and refilled in place by
     * loadItems. Header rows in it are marked dirty and carry a label.
     */
    public ArrayList<Conversation> items = new ArrayList<>();
    /**
     * Mirrors the size of adapter.getNames() after the last tap; while it is zero the send button
     * does nothing.
     */
    public int selectedCount = 0;
    public SwipeRefreshLayout refreshLayout;

    /**
     * The fragment's arguments, copied whole into the result intent so the caller gets its own
     * extras back alongside the selection.
     */
    public Bundle bundleArgs;

    //method for retrieving data from content providers
    public final void loadItems(String query) {
        // The adapter shares this list, so clearing it first makes each call rebuild the rows
        // rather than append duplicates.
        items.clear();

        ContentProviderClient providerClient = getActivity().getContentResolver().acquireContentProviderClient(ConversationListProvider.contentUri);
        String projection[] = new String[]{
                "name",
                "cid",
                "admin",
                "write",
                "unread",
                "refid",
                "type",
                "lstmessage",
                "last_message_id",
                "lstmessagetime",
                "keep_alive",
                "crtime"};

        // Only visible conversations are listed. A non-empty query adds a name substring match:
        // for query "ab" the selection becomes "visible=1 AND (name LIKE ? )" with the argument
        // "%ab%".
        String selection = "visible=1";
        String[] selectionArgs = null;

        // query must not be null; an empty string means no name filter.
        if (!query.equals("")) {
            selection = AppUtils.concatPair(selection, " AND (name LIKE ? )");
            selectionArgs = new String[]{AppUtils.concatTriple("%", query, "%")};
        }

        Cursor convCursor = null;
        try {
            // Results come newest last message first. On RemoteException the cursor stays null and
            // the conversation section is skipped entirely.
            convCursor = providerClient.query(ConversationListProvider.contentUri, projection, selection, selectionArgs,
                    "lstmessagetime DESC");
        } catch (RemoteException e){
            e.printStackTrace();
        }

        // The "Recent Chats" header is added only when at least one conversation matched, so an
        // empty result leaves no orphan header.
        if (convCursor != null && convCursor.getCount()>0) {
            Conversation recent = new Conversation();
            recent.dirty = true;
            recent.label = "Recent Chats";
            this.items.add(recent);
            while (convCursor.moveToNext()) {
                Conversation item = new Conversation(convCursor, 1720);
                try {
                    // Stored names may hold HTML markup or entities and are converted to plain
                    // text; if conversion throws, the raw name is kept.
                    item.setName(String.valueOf(Html.fromHtml(item.name)));
                } catch (Exception e) {
                }
                this.items.add(item);
            }
        }

        if (convCursor != null && !convCursor.isClosed()) {
            convCursor.close();
        }

        //from contact list
        ContentProviderClient addressBookContentProviderClient = getActivity().getContentResolver().acquireContentProviderClient(AddressBookProvider.contentUri);
        Cursor contactCursor = null;

        String typeSql;
        String[] typeArgs;
        // The filter is built even for an empty query but is used only in the filtered branch
        // below.
        String filter = AppUtils.concatTriple("%", query, "%");
        typeSql = "nickname LIKE ?";
        typeArgs = new String[]{filter};

        // An empty query lists every contact unfiltered; otherwise contacts are matched by
        // nickname substring only, not by first or last name.
        if(query.length() >0)
        {
            try {
                contactCursor = addressBookContentProviderClient.query(AddressBookProvider.contentUri, null, typeSql, typeArgs, null);
            } catch (RemoteException e){
                e.printStackTrace();
            }
        } else {
            try {
                contactCursor = addressBookContentProviderClient.query(AddressBookProvider.contentUri, null, null, null, null);
            } catch (RemoteException e){
                e.printStackTrace();
            }
        }

        // The "All Contacts" header follows the same rule and appears only when the contact cursor
        // has rows.
        if (contactCursor!= null && contactCursor.getCount()>0) {
            Conversation recent = new Conversation();
            recent.dirty = true;
            recent.label = "All Contacts";
            this.items.add(recent);

            // Each field is read only if its column is present, so a missing column yields an
            // empty string instead of an error.
            HashMap<String, Integer> columnIndex = JournalUtils.getColumnIndexMap(contactCursor);

            // moveToFirst with do-while is safe here because the count check above guarantees a
            // first row.
            contactCursor.moveToFirst();
            do {

                String first = "";
                if (columnIndex.containsKey("firstname"))
                    first = contactCursor.getString(columnIndex.get("firstname"));

                String last = "";
                if (columnIndex.containsKey("lastname"))
                    last = contactCursor.getString(columnIndex.get("lastname"));

                String nickname = "";
                if (columnIndex.containsKey("nickname"))
                    nickname = contactCursor.getString(columnIndex.get("nickname"));

                String email = "";
                if (columnIndex.containsKey("email"))
                    email = contactCursor.getString(columnIndex.get("email"));

                String mobile = "";
                if (columnIndex.containsKey("cell"))
                    mobile = contactCursor.getString(columnIndex.get("cell"));

                String profileId = "";
                if (columnIndex.containsKey("prcId"))
                    profileId = contactCursor.getString(columnIndex.get("prcId"));

                String convId = "";
                if (columnIndex.containsKey("convid"))
                    convId = contactCursor.getString(columnIndex.get("convid"));

                // Contacts whose profile id equals JournalismApplication.pendingToken are left out
                // of the list.
                if (!profileId.equals(JournalismApplication.pendingToken)) {

                    Conversation item = new Conversation();
                    // The display name is first and last joined by a space, the email serves as
                    // both label and refId, and the convid column fills cid. A contact row can
                    // therefore carry a conversation id.
                    item.setName(AppUtils.concatTriple(first," ", last));
                    item.label = email;
                    item.profileId = profileId;
                    item.setCid(convId);
                    item.setRefId(email);

                    this.items.add(item);
                }

            } while (contactCursor.moveToNext());


        }

        if (contactCursor!= null && !contactCursor.isClosed()) {
            contactCursor.close();
        }

        // Re-points the adapter at the refilled list and redraws every row.
        adapter.items = items;
        adapter.notifyDataSetChanged();

        // Stops the spinner that the refresh listener turned on; refreshLayout is null only before
        // onCreateView has run.
        if(refreshLayout!= null){
            refreshLayout.setRefreshing(false);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call, onCreateOptionsMenu is not invoked and no search view is created.
        setHasOptionsMenu(true);

        bundleArgs = getArguments();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Expects the menu to already contain action_search and the host to be a
        // ChatForwardActivity. The search view is built with the action bar's themed context so it
        // is styled like the toolbar.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        ActionBar actionBar = ((ChatForwardActivity) getActivity()).getSupportActionBar();
        Context actionBarContext = actionBar.getThemedContext();
        searchView = new SearchView(actionBarContext);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchItem.setActionView(searchView);
        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextListener(new SearchQueryListener3(this));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.chat_forward_fragment, container, false);


        recyclerView = (RecyclerView) layout.findViewById(R.id.recycle_view);
        selectedText = (TextView) layout.findViewById(R.id.selected_txt);

        refreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.swipe_refresh);

        // A refresh reloads using the current search text. The reload runs only once the options
        // menu has created searchView.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(true);
                }

                if(searchView!= null){
                    String query = String.valueOf(searchView.getQuery());
                    // String.valueOf turns a null query into "null", and that text is treated as
                    // no query.
                    if (!"null".equalsIgnoreCase(query.trim()) ) {
                        loadItems(query.trim());
                    } else{
                        loadItems("");
                    }
                }
            }
        });

        sendButton = (FloatingActionButton) layout.findViewById(R.id.send_img_btn);


        selectedFrame = (FrameLayout) layout.findViewById(R.id.selected_frame);

        recyclerView.setHasFixedSize(true);


        //set layout manager
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        //create adapter (default)
        adapter = new ForwardListAdapter(getActivity(), items);

        //put some extra params in bundle
        Bundle bundle = new Bundle();
        bundle.putString("conv_type", "listconversation");
        bundle.putInt("conv_type_id", 1793);

        recyclerView.setAdapter(adapter);
        adapter.callback = this;

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until at least one row is selected.
                if(selectedCount>0){

                    Log.d("totalSelected",""+selectedCount);

                    ArrayList<String> selectedCidList = new ArrayList<>();
                    ArrayList<String> selectedProfileList = new ArrayList<>();
                    ArrayList<String> selectedName = new ArrayList<>();

                    // Reads the adapter's selection list, not items, so header rows never reach
                    // the result.
                    List<Conversation> selected_items = adapter.selected;

                    for(int i=0;i<selected_items.size();i++){

                        String cid = selected_items.get(i).cid;
                        String name = selected_items.get(i).name;
                        selectedName.add(name);

                        // Selections with a cid go to "cids" and the rest go to "contacts" by
                        // profileId. Every selected name goes to "selected_conv_name" in selection
                        // order.
                        if(cid != null){
                            selectedCidList.add(cid);

                        }else{
                            selectedProfileList.add(String.valueOf(selected_items.get(i).profileId));
                        }
                    }

                    Intent intent = new Intent();
                    intent.putExtras(bundleArgs);
                    intent.putStringArrayListExtra("cids",selectedCidList);
                    intent.putStringArrayListExtra("contacts",selectedProfileList);
                    intent.putStringArrayListExtra("selected_conv_name",selectedName);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            }
        });

        loadItems("");

        return layout;
    }

    @Override
    public void onItemClicked(View view) {

        // Each row view carries its Conversation as the view tag.
        Conversation item = (Conversation) view.getTag();
        // A tap proceeds if the row is already pinned or fewer than five names are listed. With
        // five names listed, tapping a pinned row still deselects it, while tapping a new row
        // shows the limit dialog.
        if (item.pinned || (adapter.getNames().size() < 5)) {

            Log.d("chatForward", "inside click | " +item.rowId + " | " + item.cid);
            String cid = item.cid;
            String name = item.name;

            ForwardListAdapter a = adapter;
            int sindex = -1;
            // Selection entries are matched by name, ignoring case, not by cid. A row whose name
            // matches any selected entry therefore removes that entry instead of being added.
            for (int i = 0; i < a.selected.size(); i++) {
                if (a.selected.get(i).name.equalsIgnoreCase(item.name)) {
                    sindex = i;
                    break;
                }
            }

            if (sindex != -1 && sindex < a.selected.size()) {
                item.pinned = false;
                a.selected.remove(sindex);
            } else {
                item.pinned = true;
                a.selected.add(item);
            }

            adapter.notifyDataSetChanged();

            List<String> list = adapter.getNames();
            StringBuilder sbNames = new StringBuilder();

            selectedCount = list.size();
        if (selectedCount > 0) {

            selectedFrame.setVisibility(View.VISIBLE);
            int count = selectedCount;
            // Names are joined from the last list entry to the first. For names [A, B, C] the
            // builder holds "C, B, A, " and the substring drops the trailing ", ".
            for (int i = count - 1; i >= 0; i--) {
                sbNames.append(list.get(i));
                sbNames.append(", ");
            }

            selectedText.setText(sbNames.substring(0, sbNames.length() - 2));
        }else{
                // Hides the summary frame once the last selection is removed.
                selectedFrame.setVisibility(View.GONE);
            }

        }else{

            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
            // Shown when a new row is tapped while the selection is already at the limit; OK only
            // dismisses it.
            ChatUtils.showDialog(getActivity(), getString(R.string.msg_max_forward_limit), false, "Ok", okListener, null, null);
        }

    }
}
