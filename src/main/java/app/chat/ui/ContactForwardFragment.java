/*
 * Lets the user pick phone contacts to forward and returns them to the calling activity. A
 * CursorLoader queries the device contacts with a LIKE filter on display name, onLoadFinished
 * copies the rows into contacts, and ContactListAdapter2 shows them. Tapping a row opens a
 * ContactSelectionDialog whose choice toggles that contact in the adapter's selectedContacts;
 * updateSelection then shows the chosen names and sets selectedCount. The send button puts one
 * string per selected contact into the result intent and finishes the activity.
 */
package app.chat.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.chat.message.ConversationSummary;
import app.chat.message2.ChatUtils;
import app.helpers.AppUtils;
import app.ui.adapter.ContactListAdapter2;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.ui.PhoneContactActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ContactForwardFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks, ContactListAdapter2.ContactClickListener {
    public final String tag = ContactForwardFragment.class.getSimpleName();

    public LinearLayoutManager layoutManager;
    public RecyclerView recyclerView;
    public ContactListAdapter2 adapter;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * Backing list handed to the adapter; onLoadFinished refills this same list in place.
     */
    public List<ConversationSummary> contacts = new ArrayList<>();
    /**
     * Null until loadContacts runs; loadContacts turns null into "" and keeps any other value, and
     * onCreateLoader reads it.
     */
    public String searchQuery = null;
    /**
     * Single-element array for the one "?" in the LIKE selection; onCreateLoader overwrites its
     * element on every load.
     */
    public String[] selectionArgs = new String[]{searchQuery};
    public SearchView searchView;
    public FrameLayout selectedFrame;
    public TextView selectedText;
    /**
     * Mirrors the selection size and is set only by updateSelection; the send button does nothing
     * while it is 0.
     */
    public int selectedCount = 0;
    public Bundle arguments;
    public FloatingActionButton sendButton;


    /**
     * The three columns read by onLoadFinished: _ID, lookup key and display name.
     */
    @SuppressLint("InlinedApi")
    public static final String[] CONTACT_PROJECTION = {
            ContactsContract.Contacts._ID,
            "lookup",
            "display_name",
    };

    private static final String[] FROM_COLUMNS = {
            "display_name"
    };


    private static final int[] TO_IDS = {
            android.R.id.text1
    };


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // searchQuery is still null at first creation, so this call goes through initLoader.
        loadContacts(searchQuery);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_img_btn:
                if (selectedCount > 0) {
                    ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, tag, AppUtils.newBuilderWith(
                            "totalSelected contact- ").append(selectedCount).toString());
                    // A contact with a non-blank imageUrl contributes that URL and has the file
                    // named by its subtitle deleted if it exists; any other contact contributes
                    // its subtitle. For example, imageUrl "u" with subtitle "/x.png" adds "u" and
                    // removes /x.png.
                    List<ConversationSummary> selectedContacts = adapter.selectedContacts;
                    ArrayList<String> arrayList = new ArrayList<>();
                    for (int i = 0; i < selectedContacts.size(); i++) {
                        ConversationSummary contactData = selectedContacts.get(i);
                        if (contactData.imageUrl != null && !"".equalsIgnoreCase(contactData.imageUrl.trim())) {
                            arrayList.add(contactData.imageUrl);
                            String sdCard = contactData.subtitle;
                            if (sdCard != null) {
                                File image = new File(sdCard);
                                if (image.exists()) {
                                    image.delete();
                                }
                            }
                        } else {
                            arrayList.add(contactData.subtitle);
                        }
                    }

                    if (getActivity() != null) {
                        Intent intent = new Intent();
                        // The fragment's arguments are copied into the result next to the
                        // "contacts" list.
                        intent.putExtras(arguments);
                        intent.putStringArrayListExtra("contacts", arrayList);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        arguments = getArguments();
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, @Nullable Bundle args) {
        // AppUtils.appendPair is given a builder started with "%", the query and "%", and its
        // result fills the selection argument.
        selectionArgs[0] = AppUtils.appendPair(AppUtils.newBuilderWith("%")
                , searchQuery, "%");

        if (getActivity() != null) {
            // No sort order is given, so rows come in the contacts provider's default order.
            return new CursorLoader(
                    getActivity(), ContactsContract.Contacts.CONTENT_URI,
                    CONTACT_PROJECTION, "display_name LIKE ?", selectionArgs, null);
        }

        return null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem searchItem = menu.findItem(R.id.action_search);

        // The host must be a PhoneContactActivity with a support action bar; the SearchView is
        // built on that bar's themed context.
        Context context = ((PhoneContactActivity) getActivity()).getSupportActionBar().getThemedContext();
        searchView = new SearchView(context);

        // The search item shows in the bar if there is room and collapses its view when closed.
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchItem.setActionView(searchView);

        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextListener(new SearchQueryListener4(this));
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.chat_forward_fragment,
                container, false);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(new SearchRefreshListener(this));
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view);
        selectedFrame = (FrameLayout) rootView.findViewById(R.id.selected_frame);
        // The selection bar stays hidden until updateSelection receives at least one name.
        selectedFrame.setVisibility(View.GONE);
        selectedText = (TextView) rootView.findViewById(R.id.selected_txt);
        sendButton = (FloatingActionButton) rootView.findViewById(R.id.send_img_btn);

        recyclerView.setHasFixedSize(true);


        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ContactListAdapter2(getActivity(), contacts);
        // The adapter reports row taps through the ContactClickListener interface, which this
        // fragment implements in showContactPicker.
        adapter.clickListener = ContactForwardFragment.this;
        recyclerView.setAdapter(adapter);
        sendButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onLoadFinished(@NonNull Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        try {
            // A null or empty cursor leaves the previous contacts in place; only a cursor with
            // rows clears and refills the list. Each row maps _ID to timestamp, display name to
            // title and lookup key to conversationId.
            if (cursor != null && cursor.getCount() > 0) {
                contacts.clear();
                while (cursor.moveToNext()) {
                    ConversationSummary contactData = new ConversationSummary();
                    contactData.timestamp = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    contactData.title = cursor.getString(cursor.getColumnIndex("display_name"));
                    contactData.conversationId = cursor.getString(cursor.getColumnIndex("lookup"));
                    contacts.add(contactData);
                }
            }
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    // The cursor is rewound rather than closed, since the CursorLoader owns it and
                    // may deliver it again.
                    cursor.moveToPosition(-1);
                }
            }

            adapter.contacts = contacts;
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            // Any exception while reading is logged with the tag, and the adapter keeps its old
            // data.
            AppUtils.logErrorToSinkVoid(e, AppUtils.newBuilderWith("onLoadFinished: "),
                    ChatUtils.LogLevel.ERROR, tag);
        }

    }


    @Override
    public void onLoaderReset(@NonNull Loader loader) {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public static void setSearchQuery(ContactForwardFragment contactFragment, String newText) {
        contactFragment.loadContacts(newText);
    }

    public final void loadContacts(String newText) {
        if (getActivity() != null) {
            // A non-null query restarts loader 0 so the new text is queried; null becomes "", and
            // initLoader reuses an existing loader 0 if there is one.
            if (newText != null) {
                searchQuery = newText;
                LoaderManager.getInstance(getActivity()).restartLoader(0, null, this);
            } else {
                searchQuery = "";
                LoaderManager.getInstance(getActivity()).initLoader(0, null, this);
            }
        }
        // The swipe spinner is turned off on every call, before the loader has delivered anything.
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void showContactPicker(View view) {
        // The row view carries the contact as its plain tag and its adapter position under
        // R.id.relative_id, parsed back from its string form.
        ConversationSummary contactData = (ConversationSummary) view.getTag();
        int adapterPosition = Integer.parseInt(String.valueOf(view.getTag(R.id.relative_id)));
        FragmentManager fm = getChildFragmentManager();
        ContactSelectionDialog phoneNumberDialogFragment = new ContactSelectionDialog();
        phoneNumberDialogFragment.contact = contactData;
        phoneNumberDialogFragment.listener = new ContactSelectionDialog.OnContactSelectedListener() {
            @Override
            public void onContactSelected(ConversationSummary contact) {
                ContactListAdapter2 listAdapter = adapter;
                int index = -1;
                for (int i = 0; i < listAdapter.selectedContacts.size(); i++) {
                    // Contacts are matched by conversationId, which holds the contacts lookup key,
                    // ignoring case.
                    if (listAdapter.selectedContacts.get(i).conversationId.equalsIgnoreCase(contact.conversationId)) {
                        index = i;
                        break;
                    }
                }
                // an already selected contact is deselected, any other is added
                if (index > -1 && index < listAdapter.selectedContacts.size()) {
                    listAdapter.selectedContacts.remove(index);
                } else {
                    listAdapter.selectedContacts.add(contact);
                }
                listAdapter.notifyItemChanged(adapterPosition);
                List<String> selectedNames = adapter.getSelectedNames();
                updateSelection(selectedNames);
            }
        };
        // The dialog is shown through the child fragment manager under the tag "phone_contact".
        phoneNumberDialogFragment.show(fm, "phone_contact");
    }

    public void updateSelection(List<String> selectedNames) {
        StringBuilder selectedString = new StringBuilder();
        selectedCount = selectedNames.size();
        if (selectedCount > 0) {
            selectedFrame.setVisibility(View.VISIBLE);
            // Names are joined in reverse list order and the final ", " is cut off, so ["Ann",
            // "Bo"] gives "Bo, Ann". The cut happens only after at least one name was appended.
            for (int i = selectedCount - 1; i >= 0; i--) {
                selectedString.append(selectedNames.get(i));
                selectedString.append(", ");
            }
            selectedString.setLength(selectedString.length() - 2);
            selectedText.setText(selectedString.toString());
        } else {
            selectedFrame.setVisibility(View.GONE);
        }
    }

}
