/*
 * Shows a full-screen dialog that lets the user search and pick from a locally stored list
 * (locations, sections, followers or authors), chosen by the integer filter type. onCreate maps
 * the filter type to a content URI and a sync type. onCreateView builds the matching adapter and
 * wires up the search field. onResume registers the sync receivers and starts loader 111, whose
 * cursor bindCursor hands to that adapter. Each keystroke goes through the adapter's Filter into
 * FilterQuery, which rewrites the shared selection string and queries the same URI again.
 * Pull-to-refresh and the first view creation run FeedSyncTask, whose results and the sync
 * broadcasts drive the spinner and an error snack bar; choices reach the host through a weakly
 * held FilterDialogListener.
 */
package app.chat.ui;

import app.chat.message.Address2;
import app.chat.message.Follower;
import app.chat.message.MediaItem;
import app.chat.message.SectionItem;
import app.chat.message2.ServiceHelper;
import app.exception.ServiceException;
import app.newscenter.service.NewsCenterBinder;
import app.newscenter.service.NewsCenterBinderContract;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.sync.SyncAdapter;
import app.ui.adapter.AuthorListAdapter;
import app.ui.adapter.FollowerListAdapter;
import app.ui.adapter.LocationAdapter;
import app.ui.adapter.SectionsAdapter;

import com.github.mrengineer13.snackbar.SnackBar;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.AuthorsProvider;
import com.jallenor.android.journalism.provider.FollowerListProvider;
import com.jallenor.android.journalism.provider.LocProvider;
import com.jallenor.android.journalism.provider.Sections;
import com.jallenor.androidlib.ui.materialedittext.MaterialEditText;
import com.balysv.materialripple.MaterialRippleLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The fragment is its own loader callback, click and menu listener, text watcher, refresh listener
 * and adapter callback, so every event from the dialog lands in this one object and branches on
 * filterType.
 */
public class FilterDialogFragment extends DialogFragment
        implements LoaderManager.LoaderCallbacks,
        View.OnClickListener, Toolbar.OnMenuItemClickListener,
        SectionsAdapter.ScrollPageListener, LocationAdapter.LocationListener2, AuthorListAdapter.SelectionCallback, TextWatcher, SwipeRefreshLayout.OnRefreshListener, FollowerListAdapter.FollowerItemListener {

    /**
     * Read from the FILTER_TITLE argument and used as the search field's floating label.
     */
    public String filterTitle;

    /**
     * Read from FILTER_HINT and shown as the search field's hint.
     */
    public String filterHint;

    /**
     * Read from FILTER_TEXT and appended to the search field when non-empty, so the list opens
     * already filtered.
     */
    public String filterText;

    public MaterialRippleLayout rippleLayout;

    /**
     * Ordinal of a SyncAdapter.SyncType chosen in onCreate; it is sent to FeedSyncTask and
     * compared with the broadcast extra, so that only syncs for this list move the spinner.
     */
    public int syncType;

    /**
     * Built in onViewCreated and anchored to the fragment's view; it is null until then.
     */
    public SnackBar.Builder errorBanner = null;

    public View locationLayout;

    public ImageView locationIcon;

    public TextView titleView;

    /**
     * Set to true once a sync result arrives; onViewCreated starts a refresh only while it is
     * still false.
     */
    public boolean restoredState;

    /**
     * When true, onAttach and onCreate skip the host-listener check and argument reading, and
     * onCreateView applies toolbarColor, imeOptions and editorActionListener.
     */
    public boolean searchBarEnabled = false;

    public int toolbarColor;

    /**
     * The value -1 leaves the search field's default IME options in place.
     */
    public int imeOptions;

    public TextView.OnEditorActionListener editorActionListener;

    public Toolbar toolbar;

    public View rootView;
    public SwipeRefreshLayout swipeRefresh;

    /**
     * One provider is shared by whichever adapter is built in onCreateView, so that adapter's
     * filtering runs FilterQuery.runQuery.
     */
    public FilterQuery queryProvider;

    public Bundle arguments;

    public LocationAdapter locationAdapter;

    public LinearLayoutManager layoutManager;
    public RecyclerView recyclerView;
    public SectionsAdapter sectionsAdapter;
    public AuthorListAdapter authorsAdapter;
    public FollowerListAdapter followerAdapter;


    public TextView positiveButton;
    public TextView negativeButton;
    public TextView neutralButton;


    /**
     * Per the switch comments, 10 is locations, 1053 sections, 11 followers and 1052 authors; any
     * other value leaves contentUri null and builds no adapter.
     */
    public int filterType;
    /**
     * Held weakly, so each call site checks get() for null before calling the host.
     */
    public WeakReference<FilterDialogListener> listenerRef;

    /**
     * These query fields are shared state: onCreate sets them, onCreateLoader reads them, and
     * FilterQuery.runQuery overwrites selection on each keystroke.
     */
    public String selection;
    public Uri contentUri;
    public String[] projection;
    public String[] selectionArgs;
    public String sortOrder;
    /**
     * Fetched in onResume; onPause destroys loader 111 through it.
     */
    public LoaderManager loaderManager;
    public MaterialEditText searchInput;
    /**
     * Set only by FilterQuery for locations; while it is true, onLoadFinished leaves the adapter's
     * filtered cursor in place instead of rebinding the loader's full result.
     */
    public boolean searchActive;
    /**
     * Static accessor used by LocationListTask to reach the spinner.
     */
    public static SwipeRefreshLayout getSwipeRefresh(FilterDialogFragment f) {
        return f.swipeRefresh;
    }

    /**
     * Static form of setRefreshing, called from FeedSyncTask with the outer fragment.
     */
    public static void setRefreshingFor(FilterDialogFragment f, boolean isBoolean) {
        if (!isBoolean) {
            f.swipeRefresh.setRefreshing(false);
        } else f.swipeRefresh.setRefreshing(true);
    }

    /**
     * Registered for "sync_started" in onResume and unregistered in onPause. A missing extra gives
     * -1, which can never equal an enum ordinal.
     */
    public BroadcastReceiver syncStartedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            int type = intent.getIntExtra("sync_started_for", -1);

            if (type == syncType) {
                swipeRefresh.setRefreshing(true);
            }

        }
    };
    /**
     * Registered for "sync_finished"; it reads the same "sync_started_for" key as the start
     * receiver to match the sync type.
     */
    public BroadcastReceiver syncFinishedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            int type = intent.getIntExtra("sync_started_for", -1);

            if (type == syncType) {

                swipeRefresh.setRefreshing(false);

                restoredState = true;

                // The default is true, so a broadcast without this extra counts as success and
                // shows no banner.
                boolean complete = intent
                        .getBooleanExtra(
                                "sync_error_response",
                                true);

                if (!complete) {

                    int errorCode = intent.getIntExtra("sync_error_code", 0);

                    // Error code 307 also sends a local "forcelogout" broadcast before the message
                    // is shown, the same rule FeedSyncTask.onPostExecute applies.
                    if (errorCode == 307) {

                        Intent intent2 = new Intent(
                                "forcelogout");

                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                                intent2);
                    }

                    errorBanner.withMessage(intent
                            .getStringExtra("sync_error_message"));

                    errorBanner.show();


                }


            }
        }
    };

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);


    }

    /**
     * Unless the search bar is enabled, the host activity must implement FilterDialogListener; a
     * failed cast is rethrown with an explanatory message. In search-bar mode, listenerRef is set
     * only through setListener.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        if (!searchBarEnabled) {

            // Verify that the host activity implements the callback interface
            try {
                listenerRef = new WeakReference<>((FilterDialogListener) activity);
            } catch (ClassCastException e) {
                // The activity doesn't implement the interface, throw exception
                throw new ClassCastException("Host activity must implement CategoriesFilterDialogFragment.CategoriesFilterDialogListener");
            }

        }

    }

    /**
     * Routes clicks by view id. Confirm reports the section selection, the title row sends a reset
     * search, and Cancel reports a cancel. Neutral just dismisses, and any other id reports a
     * cancel and dismisses.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.categories_positive:

                // sectionsAdapter exists only for filter type 1053, so for other types Confirm
                // just closes the dialog.
                if (listenerRef.get() != null && sectionsAdapter != null) {

                    //Notify the filter
                    listenerRef.get().onFilterConfirmed(FilterDialogFragment.this,
                            sectionsAdapter.selectedItems,
                            filterType);
                }

                dismiss();

                break;

            case R.id.tv_location_item_title:

                //Notify the reset
                notifySearch(new MediaItem("Reset", null, null));

                dismiss();

                break;

            case R.id.categories_negative:

                if (listenerRef.get() != null) {

                    //Notify the cancel
                    listenerRef.get().onFilterCancelled(FilterDialogFragment.this, filterType);
                }

                // cancel() runs the dialog's cancel handling before dismissing, unlike the
                // dismiss() calls in the other branches.
                FilterDialogFragment.this.getDialog().cancel();

                break;

            case R.id.categories_neutral:

                dismiss();

                break;


            default:

                if (listenerRef.get() != null) {

                    //Notify the cancel
                    listenerRef.get().onFilterCancelled(FilterDialogFragment.this, filterType);

                }

                dismiss();


                break;
        }


    }

    /**
     * In search-bar mode the arguments are not read, so filterType keeps whatever was assigned to
     * the public field, 0 by default, which matches no case below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        arguments = getArguments();

        if (arguments != null && !searchBarEnabled) {

            filterType = arguments.getInt("FILTER_TYPE");

            filterTitle = arguments.getString("FILTER_TITLE");

            filterHint = arguments.getString("FILTER_HINT");

            filterText = arguments.getString("FILTER_TEXT");

        }

        // Null projection, selection, args and sort order mean all columns, all rows and the
        // provider's default order. Locations share the SECTION sync type with sections.
        switch (filterType) {

            case 10: // locations

                contentUri = LocProvider.contentUri;

                projection = null;

                selection = null;

                selectionArgs = null;

                sortOrder = null;

                syncType = SyncAdapter.SyncType.SECTION.ordinal();

                break;

            case 1053: // sections

                contentUri = Sections.CONTENT_URI;

                projection = null;

                selection = null;

                selectionArgs = null;

                sortOrder = null;

                syncType = SyncAdapter.SyncType.SECTION.ordinal();


                break;

            case 11: // followers

                contentUri = FollowerListProvider.contentUri;

                projection = null;

                selection = null;

                selectionArgs = null;

                sortOrder = null;

                syncType = SyncAdapter.SyncType.CONV_LIST_FOLLOWER.ordinal();

                break;

            case 1052: // authors

                contentUri = AuthorsProvider.contentUri;

                projection = null;

                selection = null;

                selectionArgs = null;

                sortOrder = null;

                syncType = SyncAdapter.SyncType.GET_AUTHORS.ordinal();

                break;

        }

        // The style is set here so it applies when the dialog is built later in the lifecycle.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Custom_Material_Dialog);

        Dialog dialog = getDialog();

        if (dialog != null)

        {

            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);

        }


    }

    /**
     * Only id 111 yields a loader; any other id gets null. Because it reads the shared query
     * fields, a loader created after a search uses the last selection FilterQuery wrote.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        switch (id) {

            case 111:

                CursorLoader cursorLoader = new CursorLoader(getActivity(),
                        contentUri, projection, selection, selectionArgs, sortOrder);

                return cursorLoader;

        }
        return null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewgroup, Bundle savedInstanceState) {

        super.onCreateView(inflater, viewgroup, savedInstanceState);

        rootView = inflater.inflate(R.layout.filter_list_dialog, viewgroup);

        locationLayout = rootView.findViewById(R.id.location_layout_top);
        locationIcon = (ImageView) rootView.findViewById(R.id.image_loaction);
        locationIcon.setVisibility(View.GONE);

        titleView = (TextView) rootView.findViewById(R.id.tv_location_item_title);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_Layout_filter);

        toolbar = (Toolbar) rootView.findViewById(R.id.categories_dialog_toolbar);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.categories_recyclerView);

        positiveButton = (TextView) rootView.findViewById(R.id.categories_positive);

        negativeButton = (TextView) rootView.findViewById(R.id.categories_negative);

        neutralButton = (TextView) rootView.findViewById(R.id.categories_neutral);

        searchInput = (MaterialEditText) rootView.findViewById(R.id.category_input);

        rippleLayout = (MaterialRippleLayout) rootView.findViewById(R.id.MaterialRippleLayoutCat2);

        FragmentActivity activity = getActivity();

        layoutManager = new LinearLayoutManager(activity);

        recyclerView.setLayoutManager(layoutManager);

        queryProvider = new FilterQuery(filterType);

        // Each adapter starts with a null cursor that bindCursor fills once the loader delivers.
        // Each one gets the shared queryProvider and this fragment as its callback.
        switch (filterType) {

            case 10:

                locationAdapter = new LocationAdapter(null);

                locationAdapter.filterQueryProvider = queryProvider;

                recyclerView.setAdapter(locationAdapter);

                locationAdapter.setListener(this);

                titleView.setVisibility(View.GONE);

                titleView.setText("Near Me");

                Drawable drawable;



                // The theme-taking getDrawable overload is used from API 22 on; older releases
                // fall back to the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    drawable = getResources().getDrawable(R.drawable.big_pin, null);
                } else
                    drawable = getResources().getDrawable(R.drawable.big_pin);

                locationIcon.setImageDrawable(drawable);

                locationLayout.setVisibility(View.VISIBLE);

                titleView.setOnClickListener(this);

                break;

            case 1053:

                sectionsAdapter = new SectionsAdapter(null);

                sectionsAdapter.filterQueryProvider = queryProvider;

                recyclerView.setAdapter(sectionsAdapter);

                sectionsAdapter.setListener(this);

                titleView.setVisibility(View.GONE);

                locationLayout.setVisibility(View.GONE);


                break;

            case 11:

                followerAdapter = new FollowerListAdapter(null);

                followerAdapter.filterQueryProvider = queryProvider;

                recyclerView.setAdapter(followerAdapter);

                followerAdapter.setSelectionListener(this);

                titleView.setVisibility(View.GONE);

                locationLayout.setVisibility(View.GONE);

                break;

            case 1052:

                authorsAdapter = new AuthorListAdapter(activity, null, filterType);

                authorsAdapter.filterQueryProvider = queryProvider;

                recyclerView.setAdapter(authorsAdapter);

                authorsAdapter.setSelectionCallback(this);

                titleView.setVisibility(View.GONE);

                locationLayout.setVisibility(View.GONE);

                break;
        }

        searchInput.addTextChangedListener(this);

        searchInput.setFloatingLabel(1);

        searchInput.setFloatingLabelText(getString(R.string.catagory_select));

        searchInput.setFloatingLabelText(filterTitle);

        searchInput.setHint(filterHint);

        // The text watcher is already attached, so appending the saved text fires onTextChanged
        // and filters the list at once.
        if (filterText != null && filterText.length() > 0) {

            searchInput.append(filterText);
        }

        searchInput.setHintTextColor(Color.WHITE);

        searchInput.setTextColor(Color.WHITE);

        Drawable drawable = getResources().getDrawable(R.drawable.ic_action_search);

        searchInput.setCompoundDrawables(drawable, null, null, null);

        rippleLayout.setVisibility(View.GONE);

        negativeButton.setOnClickListener(this);

        positiveButton.setOnClickListener(this);

        neutralButton.setOnClickListener(this);

        swipeRefresh.setOnRefreshListener(this);

        toolbar.setOnMenuItemClickListener(this);

        toolbar.setVisibility(View.VISIBLE);

        toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back_light);

        toolbar.setNavigationOnClickListener(this);

        // Applies only in search-bar mode, where the caller sets toolbarColor, imeOptions and
        // editorActionListener on the public fields before the view is built.
        if (searchBarEnabled) {

            toolbar.setBackgroundColor(toolbarColor);

            if (imeOptions != -1) {

                searchInput.setImeOptions(imeOptions);

            }

            if (editorActionListener != null) {

                searchInput.setOnEditorActionListener(editorActionListener);

                // For locations, this listener replaces the one just set. It reports the typed
                // text as a MediaItem search and returns false, so the editor's default handling
                // still runs. It is installed only when editorActionListener is non-null.
                if (filterType == 10) {
                    searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            notifySearch(new MediaItem(v.getText().toString(),null,null));
                            return false;
                        }
                    });
                }

            }


        }

        return rootView;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Requires a host that is an AppCompatActivity with a support action bar.
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        activity.getSupportActionBar().setHomeButtonEnabled(false);

    }

    /**
     * Binds the loader's cursor unless a location search is active. The spinner is stopped here
     * only for a non-empty cursor, so an empty list keeps spinning until a sync result or
     * broadcast turns it off.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {

        Cursor cursor = (Cursor) data;

        if (!searchActive) {

            bindCursor(filterType, cursor);
        }


            if (cursor != null && cursor.getCount() > 0)

                setRefreshing(false);


    }

    public final void setRefreshing(boolean refreshing) {

        if (!refreshing) {
            swipeRefresh.setRefreshing(false);
        } else swipeRefresh.setRefreshing(true);

    }

    /**
     * Hands the cursor to the one adapter built for this filter type; unknown types do nothing.
     * Passing null detaches the current cursor.
     */
    public final void bindCursor(int filterType, Cursor cursor) {

        switch (filterType) {

            case 10:

                locationAdapter.swapCursor(cursor);

                break;

            case 1053:

                sectionsAdapter.swapCursor(cursor);

                break;

            case 11:

                followerAdapter.swapCursor(cursor);

                break;

            case 1052:

                authorsAdapter.swapCursor(cursor);

                break;
        }

    }
    /**
     * Detaches the cursor so the adapter stops using data the loader is about to release.
     */
    @Override
    public void onLoaderReset(Loader loader) {

        bindCursor(filterType, null);

    }

    /**
     * Any toolbar menu item confirms the section selection and closes, the same as the Confirm
     * button.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        item.getItemId();

        if (listenerRef.get() != null && sectionsAdapter != null) {

            listenerRef.get().onFilterConfirmed(FilterDialogFragment.this,
                    sectionsAdapter.selectedItems,
                    filterType);
        }

        dismiss();

        return true;

    }

    /**
     * Reports the follower adapter's selections through onFilterApplied and consumes the event
     * without dismissing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        super.onOptionsItemSelected(item);

        item.getItemId();

        if (listenerRef.get() != null) {

            listenerRef.get().onFilterApplied(FilterDialogFragment.this,
                    followerAdapter.selectedItems,
                    filterType);
        }

        return true;
    }

    /**
     * Mirrors onResume. Destroying loader 111 means the next resume builds a fresh loader from the
     * current query fields.
     */
    @Override
    public void onPause() {

        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                syncFinishedReceiver);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                syncStartedReceiver);

        loaderManager.destroyLoader(111);

    }

    /**
     * Triggered by swipe-to-refresh and by onViewCreated; it syncs the list kind chosen by
     * syncType.
     */
    @Override
    public void onRefresh() {

        new FeedSyncTask().execute(syncType);

    }

    @Override
    public void onResume() {

        super.onResume();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                syncFinishedReceiver,
                new IntentFilter("sync_finished"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                syncStartedReceiver,
                new IntentFilter("sync_started"));

        // The activity's loader manager is used, so id 111 lives in the activity's loader
        // namespace and not in the fragment's.
        loaderManager = getActivity().getSupportLoaderManager();

        loaderManager.initLoader(111, null, FilterDialogFragment.this);


    }

    /**
     * Each change sends the whole current text to the active adapter's Filter, which was given
     * queryProvider in onCreateView.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        Filter filter = null;

        switch (filterType) {

            case 10:

                filter = locationAdapter.getFilter();

                break;

            case 1053:

                filter = sectionsAdapter.getFilter();

                break;

            case 11:

                filter = followerAdapter.getFilter();

                break;

            case 1052:

                filter = authorsAdapter.getFilter();

                break;
        }

        filter.filter(s);

    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);


        // For locations, a one-column count query checks whether any rows are stored. An empty
        // store starts LocationListTask, and the probe cursor is closed either way.
        if (filterType == 10) {

            // Fetch the location list when none is stored yet
            Cursor query = getActivity().getContentResolver()
                    .query(LocProvider.contentUri,
                            new String[]{"_id"},
                            null,
                            null,
                            null);

            if (query != null) {

                if (query.getCount() == 0) {
                    new LocationListTask().execute();
                }

                query.close();
            }

        }

        // The banner needs the created view as its anchor, so it is built here and not in
        // onCreate.
        errorBanner = new SnackBar.Builder(getActivity(),
                getView());


        // A state where a sync has already finished skips the automatic refresh.
        if (!restoredState) {
            onRefresh();
        }

        // Outside touches do not close the dialog, so it closes only through its own buttons,
        // toolbar and callbacks.
        FilterDialogFragment.this.getDialog().setCanceledOnTouchOutside(
                false);

    }

    /**
     * Picking one section reports the adapter's whole selectedItems list and closes the dialog.
     */
    @Override
    public void onSectionSelected(SectionItem sectionItem) {

        if (listenerRef.get() != null) {

            listenerRef.get().onFilterConfirmed(FilterDialogFragment.this,
                    sectionsAdapter.selectedItems,
                    filterType);
        }

        dismiss();


    }

    /**
     * Follower picks are not reported here; follower selections reach the host only through
     * onOptionsItemSelected.
     */
    public void onOptionSelected(Follower f) {
    }

    /**
     * Sends a search item to the host if it is still alive; it is used by the title row reset and
     * the location editor action.
     */
    public void notifySearch(MediaItem item) {

        if (listenerRef.get() != null) {

            //Notify the search
            listenerRef.get().onFilterSearch(FilterDialogFragment.this, item, filterType);

        }

    }

    /**
     * The only way to set the host in search-bar mode, where onAttach does not set it.
     */
    public void setListener(FilterDialogListener listener) {

        listenerRef = new WeakReference<>(listener);

    }

    /**
     * Builds the LIKE clause for each filter type and queries the shared contentUri. Locations and
     * followers match a prefix, while sections and authors match anywhere in the text. For
     * example, typing O'Ne for locations gives town LIKE 'O''Ne%'.
     */
    public class FilterQuery implements FilterQueryProvider {

        public int queryType;

        public FilterQuery(int TYPE) {

            queryType = TYPE;

        }

        @Override
        public Cursor runQuery(CharSequence constraint) {

            // Quotes are doubled so the text stays inside the SQL literal
            String escaped = String.valueOf(constraint).replace("'", "''");

            // Writes the outer selection field, so a loader created later also uses the last
            // search clause.
            switch (queryType) {

                case 10:

                    // Only the location type tracks searchActive; clearing the text ends search
                    // mode so loader results bind again.
                    if (constraint.length() == 0)
                        searchActive = false;
                    else searchActive = true;

                    selection = "town LIKE '" + escaped + "%'";

                    break;

                case 1053:

                    selection = "title LIKE '%"
                            + escaped + "%'";

                    break;

                case 11:

                    selection = "followername LIKE '" + escaped + "%'";

                    break;

                case 1052:

                    selection = "author_name LIKE '%"
                            + escaped + "%'";

                    break;
            }

            ContentResolver contentResolver = getActivity().getContentResolver();

            Cursor cursor = contentResolver.query(contentUri, projection, selection,
                    selectionArgs, sortOrder);

            return cursor;

        }
    }

    /**
     * Takes the sync type as its first parameter and opens a service session for it. The result is
     * kept only when it is a ServerResponse; otherwise, or when the service throws, it returns
     * null.
     */
    public class FeedSyncTask extends AsyncTask<Integer, Void, ServerResponse> {

        @Override
        public ServerResponse doInBackground(Integer... arg0) {

            ServerResponse serverResponse = null;

            try {

                Bundle extras = new Bundle();

                int TYPE = arg0[0];

                // The extras carry a launch scenario of 0 and the requested API type.
                extras.putInt("story_launch_scenario", 0);

                extras.putInt("story_api_type", TYPE);

                NewsCenterBinderContract mService = ServiceHelper.getService();

                ResponseType responseType = ((NewsCenterBinder) mService).openSession(TYPE, extras, true);

                if (responseType != null && responseType instanceof ServerResponse)
                    serverResponse = (ServerResponse) responseType;


            } catch (ServiceException e) {
                e.printStackTrace();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            return serverResponse;
        }

        /**
         * Runs on the main thread and stops the spinner. It marks restoredState so a recreated
         * view does not sync again. A failed response shows its message, and code 307 also
         * broadcasts "forcelogout".
         */
        @Override
        protected void onPostExecute(ServerResponse result) {

            super.onPostExecute(result);

            setRefreshingFor(FilterDialogFragment.this, false);

            restoredState = true;

            if (result != null) {

                if (!result.success) {

                    if (result.errorCode == 307) {

                        Intent intent = new Intent(
                                "forcelogout");

                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                                intent);
                    }

                    errorBanner.withMessage(result.resMessage);

                    errorBanner.show();
                }


            }

        }

        @Override
        protected void onPreExecute() {

            // Turns the spinner on before the background call starts.
            super.onPreExecute();

            setRefreshingFor(FilterDialogFragment.this, true);

        }

    }

    /**
     * Downloads the location list when the local store is empty; it passes null extras and the
     * GET_LOCATION_LIST ordinal.
     */
    public class LocationListTask extends AsyncTask<Void, Void, ResponseType> {

        @Override
        protected ResponseType doInBackground(Void... arg0) {

            ResponseType responseType = null;

            try {

                NewsCenterBinderContract mService = ServiceHelper.getService();

                int locationTypeId = SyncAdapter.SyncType.GET_LOCATION_LIST.ordinal();

                responseType = ((NewsCenterBinder) mService).openSession(locationTypeId, null, true);

            } catch (RemoteException | ServiceException e) {
                e.printStackTrace();
            }

            return responseType;
        }

        @Override
        protected void onPostExecute(ResponseType result) {

            super.onPostExecute(result);

            // A null result leaves the spinner running; only a non-null result stops it.
            if (result != null) {

                // The cast requires the service to answer this request with a ServerResponse.
                ServerResponse response = (ServerResponse) result;

                if (response.success) {

                    Log.d("location", "stopping progress");

                }

                getSwipeRefresh(FilterDialogFragment.this).setRefreshing(false);

            }

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            Log.d("location", "starting progress");

            swipeRefresh.setRefreshing(true);

        }
    }


    /**
     * The activity that creates an instance of FilterDialogFragment must
     * implement this interface in order to receive event callbacks.
     */
    public interface FilterDialogListener {

        public void onCategoriesChanged(DialogFragment dialogFragment,
                                               ArrayList<Address2> selectedCatagory, int filterType);
        /**
         * Called with sectionsAdapter.selectedItems from the Confirm button, any toolbar menu item
         * and a section pick.
         */
        public void onFilterConfirmed(DialogFragment dialogFragment,
                                             ArrayList<SectionItem> selectedCatagory, int filterType);
        /**
         * Called with followerAdapter.selectedItems from onOptionsItemSelected.
         */
        public void onFilterApplied(DialogFragment dialogFragment,
                                           ArrayList<Follower> selectedCatagory, int filterType);
        /**
         * Called from the Cancel button and from clicks on any unlisted view.
         */
        public void onFilterCancelled(DialogFragment dialogFragment, int filterType);
        /**
         * Called with the reset item from the title row and with typed text from the location
         * editor action.
         */
        public void onFilterSearch(DialogFragment dialogFragment, MediaItem item, int filterType);

    }
}
