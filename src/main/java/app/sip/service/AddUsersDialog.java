/*
 * Full-screen dialog for picking contacts to add to a call, keeping existing plus new users at
 * five or fewer. onCreate reads the users already in the call from the "cUsers" argument and
 * derives remainingSlots. onCreateView builds the list and starts loader 10000 for an unfiltered
 * load, and each keystroke restarts loader 1 with a display-name filter. Both loaders feed
 * onLoadFinished, which refills the contacts list that the adapter holds by reference. The
 * adapter's click callback shows the add button only while the selection fits the free slots, and
 * the add button hands the selection to the host activity.
 */
package app.sip.service;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.message.Conversation;
import app.journalism.util.JournalUtils;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.ContactsMapProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddUsersDialog extends DialogFragment implements LoaderManager.LoaderCallbacks,
        Toolbar.OnMenuItemClickListener, View.OnClickListener, TextWatcher {
    public LinearLayoutManager layoutManager;
    public ContactListAdapter adapter;
    public View rootView;
    public Toolbar toolbar;
    public EditText searchInput;
    public ImageButton addButton;
    public RecyclerView recyclerView;
    /**
     * Shared with the adapter by reference: onLoadFinished clears and refills this same list, so
     * notifyDataSetChanged is enough to redraw.
     */
    public ArrayList<Conversation> contacts;
    /**
     * Starts as an empty list, then becomes the adapter's own selectedItems list after the first
     * contact click, so later check changes show up here without copying.
     */
    public ArrayList<Conversation> selectedContacts;
    public WeakReference<OnUsersSelectedListener> activityRef;
    public List<String> existingUsers;
    /**
     * Five minus the users already in the call, e.g. 3 existing users leave 2. With more than five
     * existing users it goes negative and the add button can never be shown.
     */
    public int remainingSlots;

    {
        // Set here, before onCreate, so the adapter built in onCreateView and the click callback
        // always find non-null lists.
        contacts = new ArrayList<>();
        selectedContacts = new ArrayList<>();
        remainingSlots = 0;
    }

    /**
     * Static accessors that the anonymous selection listener in onCreateView calls with
     * AddUsersDialog.this.
     */
    public static int getRemainingSlots(AddUsersDialog dialog) {
        return dialog.remainingSlots;
    }

    public static ImageButton getAddButton(AddUsersDialog dialog) {
        return dialog.addButton;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails with ClassCastException at attach time unless the host activity
        // implements OnUsersSelectedListener.
        activityRef = new WeakReference<>((OnUsersSelectedListener) activity);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The add button and the toolbar's navigation arrow both route here; only the add button
        // delivers the selection, and any other view just closes the dialog.
        if (id == R.id.add_user) {
            activityRef.get().onUsersSelected(selectedContacts);
            dismiss();
        } else {
            dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must supply a "cUsers" string list in the arguments, or this throws. These
        // names are later compared against contact display names.
        existingUsers = getArguments().getStringArrayList("cUsers");
        remainingSlots = 5 - existingUsers.size();
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Custom_Material_Dialog);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String searchQuery = null;
        try {
            // Loader 10000 is started with null args, so this throws NullPointerException, which
            // is caught and leaves searchQuery null, giving the unfiltered query.
            searchQuery = args.getString("searchQuery");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        Uri uri1 = ContactsMapProvider.contentUri;
        String[] selection1 = {"_id", "invitestate", "displayname", "phoneno", "prcId", "serverId", "convid"};
        // Only rows whose invitestate is 3 or 4 are listed, for both the unfiltered and the search
        // query.
        String selectionClause = "( invitestate= ? OR invitestate= ?)";
        String[] selectionArgs = new String[]{String.valueOf(3), String.valueOf(4)};
        if (searchQuery != null) {
            // The search text is bound as an argument, not concatenated into the SQL
            selectionClause = selectionClause + " AND (displayname LIKE ?)";
            // Typing "an" gives the pattern "%an%", matching any display name containing "an";
            // empty text gives "%%", which matches every non-null name.
            selectionArgs = new String[]{String.valueOf(3), String.valueOf(4), "%" + searchQuery + "%"};
        }
        // Rows are ordered by invitestate, highest first, and then alphabetically by name;
        // onLoadFinished keeps the first row it sees for each serverId, so this order decides
        // which duplicate survives.
        String Order = "invitestate DESC, displayname ASC";
        return new CursorLoader(getActivity(), uri1, selection1, selectionClause, selectionArgs, Order);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.sipcall_add_dialog, container);
        addButton = (ImageButton) rootView.findViewById(R.id.add_user);
        toolbar = (Toolbar) rootView.findViewById(R.id.categories_dialog_toolbar);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.categories_recyclerView);
        searchInput = (EditText) rootView.findViewById(R.id.category_input);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter holds the contacts list itself, not a copy, which is why later reloads only
        // need a notify.
        adapter = new ContactListAdapter(contacts, remainingSlots);
        recyclerView.setAdapter(adapter);
        // Initial unfiltered load: null args make onCreateLoader skip the search clause, and
        // onLoadFinished destroys this loader after its first delivery.
        getLoaderManager().initLoader(10000, null, this);
        int currentSdk = Build.VERSION.SDK_INT;
        addButton.setImageDrawable(getResources().getDrawable(R.drawable.followed_white, getActivity().getTheme()));
        toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back_light);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationOnClickListener(this);
        toolbar.setTitle("Add Users to Call");
        // Right-aligned and vertically centred, 30 pixels in from the right edge.
        ViewGroup.MarginLayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
                Toolbar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        layoutParams.rightMargin = 30;
        addButton.setLayoutParams(layoutParams);
        searchInput.addTextChangedListener(this);
        searchInput.setTextColor(Color.BLACK);
        searchInput.setCompoundDrawables(getResources().getDrawable(R.drawable.ic_action_search), null, null, null);
        addButton.setOnClickListener(this);

        adapter.selectionListener = new ContactListAdapter.ContactSelectionListener() {
            @Override
            public void onContactClicked(Conversation contact) {
                // When a checkbox is clicked, its checked-change listener has already run before
                // this click callback, so selectedItems already includes or excludes the clicked
                // contact.
                selectedContacts = adapter.selectedItems;
                int slots = selectedContacts.size();
                // With 2 free slots, selecting 1 or 2 shows the button; 0 hides it; 3 hides it and
                // also shows the toast below.
                if (slots > 0 && slots <= getRemainingSlots(AddUsersDialog.this)) {
                    getAddButton(AddUsersDialog.this).setVisibility(View.VISIBLE);
                } else {
                    getAddButton(AddUsersDialog.this).setVisibility(View.INVISIBLE);
                }
                if (slots > getRemainingSlots(AddUsersDialog.this))
                    Toast.makeText(getActivity(), "Can not select more contacts in current call", Toast.LENGTH_SHORT).show();
            }
        };
        return rootView;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data1) {
        Cursor data = (Cursor) data1;
        // Cleared first so each load, whether unfiltered or a search, replaces the list rather
        // than appending to it; an empty cursor leaves it empty.
        contacts.clear();
        Log.d("tag_extra", "Cursor: " + String.valueOf(data.getCount()));
        if (data.getCount() > 0) {
            // Maps column names to indexes; each field below is read only if its column is in the
            // cursor, and otherwise keeps its default.
            HashMap<String, Integer> colIds = JournalUtils.getColumnIndexMap(data);
            HashMap<String, Integer> usersToImport = new HashMap<String, Integer>();
            // Rewinds to before the first row so the loop covers every row even if the cursor was
            // moved earlier.
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                int id = 0;
                List<String> info = null;
                String serverId = null;
                String profileId = null;
                String uid = null;
                byte onHikeSortOrder = 0;
                String displayName = null;
                String cid = null;
                if (colIds.containsKey("_id")) {
                    id = data.getInt(colIds.get("_id"));
                }
                if (colIds.containsKey("rawContactId")) {
                    data.getInt(colIds.get("rawContactId"));
                }
                if (colIds.containsKey("versionNo")) {
                    data.getInt(colIds.get("versionNo"));
                }
                if (colIds.containsKey("displayname")) {
                    displayName = data.getString(colIds.get("displayname"));
                }
                if (colIds.containsKey("serverId")) {
                    serverId = data.getString(colIds.get("serverId"));
                }
                if (colIds.containsKey("syncstate")) {
                    data.getInt(colIds.get("syncstate"));
                }
                if (colIds.containsKey("onlinestate")) {
                    data.getInt(colIds.get("onlinestate"));
                }
                if (colIds.containsKey("invitestate")) {
                    // The invitestate value is narrowed to a byte and later stored as the
                    // contact's sortIndex.
                    onHikeSortOrder = (byte) data.getInt(colIds.get("invitestate"));
                }
                // A missing or null phone number leaves info null, which drops the row below.
                if (colIds.containsKey("phoneno") &&
                        !data.isNull(colIds.get("phoneno"))) {
                    info = new ArrayList<>();
                    info.add(data.getString(colIds.get("phoneno")));
                }
                if (colIds.containsKey("prcId")) {
                    profileId = data.getString(colIds.get("prcId"));
                }
                if (colIds.containsKey("serverId")) {
                    uid = data.getString(colIds.get("serverId"));
                }
                if (colIds.containsKey("convid"))
                    cid = data.getString((Integer) colIds.get("convid"));

                // Users already in the call are matched by display name and skipped.
                if (!existingUsers.contains(displayName)) {
                    if (info == null)
                        info = new ArrayList();
                    // Drops rows without a phone number, and rows whose serverId was already
                    // taken, so each serverId appears at most once. Rows with a null serverId
                    // share the null key, so only the first of those is kept.
                    if (info.size() == 0 || usersToImport.containsKey(uid))
                        continue;
                    usersToImport.put(uid, 1);
                    Conversation contact = new Conversation();
                    contact.name = displayName;
                    contact.profileId = profileId;
                    if (cid != null)
                        contact.cid = cid;
                    else
                        contact.cid = null;
                    contact.rowId = id;
                    contact.sortIndex = onHikeSortOrder;
                    // The phone number becomes the label that the adapter shows under the name.
                    contact.label = info.get(0);
                    contacts.add(contact);
                }
            }
        }
        adapter.notifyDataSetChanged();
        // Only the unfiltered loader is destroyed here; the search loader (id 1) stays alive until
        // onPause destroys it.
        getLoaderManager().destroyLoader(10000);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Empties the shared list so the adapter shows no rows while no data is loaded.
        contacts.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Consumes every menu click without acting on it.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records whether a search loader was running before destroying it, so onResume can rerun
        // that search.
        searchPaused = getLoaderManager().getLoader(1) != null;
        getLoaderManager().destroyLoader(1);
    }

    private boolean searchPaused;

    @Override
    public void onResume() {
        super.onResume();
        if (searchPaused) {
            searchPaused = false;
            // Reruns the search through the same path a keystroke takes, using the text now in the
            // field.
            onTextChanged(searchInput.getText(), 0, 0, 0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Log.d("tag_extra_one", "dialog: " + String.valueOf(dialog));
        if (dialog != null) {
            // Stretches the dialog window to fill the screen in both directions.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Bundle bundle = new Bundle();
        bundle.putString("searchQuery", String.valueOf(s));
        // Each change restarts loader 1 with the whole current text, which replaces the previous
        // query's loader.
        getLoaderManager().restartLoader(1, bundle, this);
    }

    public interface OnUsersSelectedListener {
        void onUsersSelected(ArrayList<Conversation> contacts);
    }
}
