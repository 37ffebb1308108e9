/*
 * Shows a full-screen dialog that lists address-book contacts, narrows them by nickname as the
 * user types, and returns the picked contacts to the host activity. A CursorLoader with id 1
 * queries AddressBookProvider, and onLoadFinished turns each row into a Conversation in the users
 * list shown by ContactListAdapter. Each text change restarts that loader with the new search
 * text. onPause destroys the loader and onResume recreates it with the current text. The add
 * button passes selectedUsers, plus the chat id and name read in onCreate, to the activity's
 * SelectionCallback.
 */
package app.chat.ui;

import app.chat.message.Conversation;
import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;
import app.ui.adapter.ContactListAdapter;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.provider.AddressBookProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class AddUserDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks,
        SwipeRefreshLayout.OnRefreshListener, Toolbar.OnMenuItemClickListener,  View.OnClickListener,
        TextWatcher {

    /**
     * Read from the "cid" and "cName" arguments; both are passed through to the callback, and the
     * name also forms the toolbar title.
     */
    public String chatId;
    public String chatName;
    public ImageButton addUserButton;
    /**
     * Held weakly so this dialog does not keep the host activity reachable.
     */
    public WeakReference<SelectionCallback> callbackRef;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public EditText searchInput;
    public ContactListAdapter adapter;
    /**
     * Backing list of the adapter; rebuilt on every finished load and emptied on loader reset.
     */
    public ArrayList<Conversation> users = new ArrayList<Conversation>();
    public Toolbar toolbar;
    public View rootView;
    public TextView selectedText;
    public SwipeRefreshLayout refreshLayout;
    /**
     * Contacts picked in the list, handed as this same object to the callback when the add button
     * is pressed.
     */
    public ArrayList<Conversation> selectedUsers = new ArrayList<Conversation>();
    public int selectedCount = 0;

    public static int getSelectedCount(AddUserDialogFragment fragment) {
        return fragment.selectedCount;
    }

    public static ImageButton getAddUserButton(AddUserDialogFragment fragment) {
        return fragment.addUserButton;
    }

    public interface SelectionCallback {
        void onUsersSelected(ArrayList<Conversation> counts, String chatId, String name);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // White background and full width and height make the dialog fill the screen; onStart
        // applies the same layout again.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement SelectionCallback, otherwise this cast throws
        // ClassCastException when the fragment attaches.
        callbackRef = new WeakReference<SelectionCallback>((SelectionCallback) activity);
    }

    @Override
    public void onClick(View v) {
        // The add button delivers the selection before dismissing; any other clicked view, such as
        // the toolbar navigation icon, only dismisses.
        switch (v.getId()) {
           case R.id.add_user:
               Log.d("tag_extra_one", AppUtils.newBuilderWith("add_user | checkitem").append(
                       String.valueOf(selectedUsers)).append(
                       " | cid: ").append(chatId).toString());
               callbackRef.get().onUsersSelected(selectedUsers, chatId, chatName);
               dismiss();
               break;
           default:
               dismiss();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with an arguments bundle, since getString is called on it
        // directly.
        Bundle bundle = getArguments();
        this.chatId = bundle.getString("cid");
        this.chatName = bundle.getString("cName");
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Custom_Material_Dialog);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // When the loader starts with a null bundle, as from onCreateView and onRefresh, getString
        // throws, the catch prints it and query stays null, so no selection is applied and every
        // contact row loads.
        String query = null;

        try {
            query = bundle.getString("searchQuery");
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }

        Uri baseUri = AddressBookProvider.contentUri;

        String select = null;
        String[] args = null;
        // Any non-null query, even the empty string sent when the search box is cleared, adds the
        // nickname LIKE filter with the argument AppUtils.concatTriple builds from "%", the query
        // and "%"; only a null query skips it.
        if (query != null) {
            select = "(nickname LIKE ? )";
            args = new String[]{AppUtils.concatTriple("%", query, "%")};
        }

        // Rows come back sorted by nickname ascending, which is the order the list shows.
        return new CursorLoader(getActivity(), baseUri, null, select, args,
                "nickname ASC");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.conv_add_dialog, container);
        addUserButton = (ImageButton) rootView.findViewById(R.id.add_user);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_Layout_filter);
        toolbar = (Toolbar) rootView.findViewById(R.id.categories_dialog_toolbar);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.categories_recyclerView);
        searchInput = (EditText) rootView.findViewById(R.id.category_input);
        selectedText = (TextView) rootView.findViewById(R.id.selected_txt);


        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ContactListAdapter(getActivity(), users);
        // The adapter gets the very list that onClick later hands to the callback, not a copy.
        adapter.selected = selectedUsers;
        recyclerView.setAdapter(adapter);
        // First load runs with no query, so the whole address book is queried.
        getLoaderManager().initLoader(1, null, this);

        int version = Build.VERSION.SDK_INT;
        addUserButton.setImageDrawable(getResources().getDrawable(R.drawable.followed_white, getActivity().getTheme()));
        toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back_light);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationOnClickListener(this);

        toolbar.setTitle(AppUtils.newBuilderWith("Add user to ").append(chatName).toString());

        // Places the add button at the right end of the toolbar, vertically centred, 30 pixels
        // from the edge.
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        params.rightMargin = 30;
        addUserButton.setLayoutParams(params);

        searchInput.addTextChangedListener(this);
        searchInput.setTextColor(Color.BLACK);
        addUserButton.setOnClickListener(this);

        // No action is taken here when the adapter reports a contact through this listener.
        adapter.listener = new ContactListAdapter.ContactSelectionListener() {
            @Override
            public void onAddedToPref(Conversation conversation) {
            }
        };

        // Pull-to-refresh is turned off, so onRefresh runs only if called directly; onLoadFinished
        // still clears any spinner.
        refreshLayout.setEnabled(false);
        return rootView;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return true;
    }


    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        // Cleared before the row count check so an empty result also empties the list.
        users.clear();
        refreshLayout.setRefreshing(false);

        Log.d("tag_extra", "Cursor: " + String.valueOf(cursor.getCount()));
        if (cursor.getCount() > 0) {
            // Assign a mapping of column names;
            HashMap<String, Integer> columnMap = JournalUtils.getColumnIndexMap(cursor);

            // get the data from cursor column by column.
            HashMap<String, String> propsmap = new HashMap<String, String>();
            // Declared outside the loop; each row overwrites it when the nickname column exists,
            // otherwise every contact gets "".
            String nick_Name = "";
            // Rewinds to before the first row so the loop reads every row even if the cursor was
            // moved earlier.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                String firstName = "";
                String lastName = "";
                String email = "";
                String cell = "";
                String prcId = "";
                String converId = "";

                if (columnMap.containsKey("firstname")) {
                    int fn = columnMap.get("firstname");
                    firstName = cursor.getString(fn);

                }
                if (columnMap.containsKey("lastname")) {
                    int fn = columnMap.get("lastname");
                    lastName = cursor.getString(fn);

                }

                if (columnMap.containsKey("nickname")) {
                    int fn = columnMap.get("nickname");
                    nick_Name = cursor.getString(fn);

                }
                if (columnMap.containsKey("email")) {
                    int fn = columnMap.get("email");
                    email = cursor.getString(fn);

                }
                if (columnMap.containsKey("cell")) {
                    int fn = columnMap.get("cell");
                    cell = cursor.getString(fn);

                }
                if (columnMap.containsKey("prcId")) {
                    int fn = columnMap.get("prcId");
                    prcId = cursor.getString(fn);

                }
                if (columnMap.containsKey("convid")) {
                    int fn = columnMap.get("convid");
                    converId = cursor.getString(fn);

                }

                // Rows whose prcId equals JournalismApplication.pendingToken are left out; without
                // a prcId column the compared value is "".
                if (prcId.equals(JournalismApplication.pendingToken)) {
                    continue;
                }

                // Only nickname and email reach the list: the email serves as both label and
                // profileId, and flags is 1 for every contact.
                Conversation ch = new Conversation();
                ch.name = nick_Name;
                ch.label = email;
                ch.profileId = email;
                ch.flags = 1;
                users.add(ch);
            }

        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Emptied so the adapter shows no rows from the released cursor.
        users.clear();
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Loader 1 is torn down on each pause and recreated in onResume.
        getLoaderManager().destroyLoader(1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recreates loader 1 after a pause, keeping the current search text.
        Bundle bundle = null;
        // Only a non-empty search box yields a bundle; otherwise the recreated loader gets null
        // and loads all contacts.
        if (searchInput.length() > 0) {
            bundle = new Bundle();
            bundle.putString("searchQuery", String.valueOf(searchInput.getText()));
        }
        getLoaderManager().initLoader(1, bundle, this);
    }

    @Override
    public void onRefresh() {
        // Restarts with no query, so this reloads the full list whatever the search box holds.
        getLoaderManager().restartLoader(1, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Log.d("tag_extra_one", AppUtils.newBuilderWith("dialog: ").append(String.valueOf(dialog)).toString());
        // getDialog() returns null when the fragment is not shown as a dialog, hence the check.
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every keystroke restarts loader 1 with the whole current text, replacing the previous
        // query.
        Bundle bundle = new Bundle();
        bundle.putString("searchQuery", String.valueOf(s));
        getLoaderManager().restartLoader(1, bundle, this);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
