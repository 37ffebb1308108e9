/*
 * Lifecycle order matters here. onCreate restores the menu id and reads the arguments,
 * onCreateView builds the list with an adapter that has no cursor yet, and onActivityCreated
 * starts the loader so its results find the views in place. Each finished load swaps in the cursor
 * and picks between the list and the empty text, and a reset drops the cursor. The options menu
 * binds the host's filter item to the menu id, and onDetach hides that item again.
 */
package app.chat.ui;

import app.chat.message2.MenuActionProvider;
import app.ui.adapter.PreviewCursorAdapter;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.BlogProvider;
import com.jallenor.android.journalism.ui.BloggerActivity;
import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.ui.FAB.ButtonFloat;

/**
 * Lists the story drafts kept in BlogProvider, newest first, through cursor loader 0. Each row
 * (PreviewCursorAdapter) edits the draft in the host's editor, retries its upload or deletes it;
 * the list follows the provider, so those changes show at once. The floating button starts a new
 * story. Argument "showfilter" (default true) shows the host's filter action for this menu id.
 */
public class BlogDraftsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = BlogDraftsFragment.class.getSimpleName();
    /**
     * Passed to the filter's action provider. It comes from the constructor, or from saved state
     * under "menu_id".
     */
    public int menuId;
    public boolean showFilter = true;
    public RecyclerView recyclerView;
    public TextView headerView;
    public TextView emptyView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public PreviewCursorAdapter adapter;
    public MenuItem filterMenuItem;

    /**
     * Used when the framework re-creates the fragment; menuId then comes back from the saved
     * state.
     */
    public BlogDraftsFragment() {
    }

    /**
     * The id is not put into the arguments, so only onSaveInstanceState carries it across a
     * re-creation.
     */
    public BlogDraftsFragment(final int menuId) {
        this.menuId = menuId;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The current value serves as the default, so a saved state without the key keeps it.
            menuId = savedInstanceState.getInt("menu_id", menuId);
        }
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Without arguments, showFilter keeps its initial value, true.
            showFilter = arguments.getBoolean("showfilter", true);
        }
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.product_fragment, container, false);
        headerView = (TextView) root.findViewById(R.id.headerView);
        headerView.setText(R.string.drafts_header);
        // The layout is shared with other lists; its status line and progress bar are not used for
        // drafts.
        root.findViewById(R.id.headerStatus).setVisibility(View.GONE);
        root.findViewById(R.id.progressBar).setVisibility(View.GONE);

        recyclerView = (RecyclerView) root.findViewById(R.id.productrecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The rows call back into the host (edit, login), so the adapter gets the activity.
        adapter = new PreviewCursorAdapter(getActivity(), null);
        // The adapter starts with no cursor; onLoadFinished supplies it.
        recyclerView.setAdapter(adapter);

        // Drafts live only on the device, so there is nothing to pull from the server.
        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swiperefreshLayout);
        swipeRefreshLayout.setEnabled(false);

        emptyView = (TextView) root.findViewById(android.R.id.empty);
        emptyView.setText(R.string.no_drafts);

        ((ButtonFloat) root.findViewById(R.id.buttonFloat_add_new)).setOnClickListener(new View.OnClickListener() {
            // Assumes the host is a BloggerActivity; openScreen gets a screen code and the name of
            // the fragment to show.
            @Override
            public void onClick(View v) {
                ((BloggerActivity) getActivity()).openScreen(
                        1303, BlogPostFragment.class.getSimpleName(), null);
            }
        });
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader that already exists for id 0, for example after rotation, and
        // hands back its last cursor instead of querying again.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("menu_id", menuId);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The item belongs to the host's menu; when the host has none, nothing else happens here.
        filterMenuItem = menu.findItem(R.id.action_product_filter);
        if (filterMenuItem != null) {
            if (showFilter) {
                // The provider is attached only when the filter is shown, but visibility is set in
                // both cases.
                MenuItemCompat.setActionProvider(filterMenuItem, new MenuActionProvider(getActivity(), menuId));
            }
            // As on the stories list, the filter is offered only to a logged-in user.
            filterMenuItem.setVisible(showFilter && RediffApplication.appHelper.getBoolean("rediffmp_login_done", false));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hides the host's item so it doesn't stay visible after this list has gone.
        if (filterMenuItem != null) {
            filterMenuItem.setVisible(false);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // A null projection, selection and arguments mean every column of every draft, ordered by
        // the last_updated column.
        return new CursorLoader(getActivity(), BlogProvider.contentUri, null, null, null, "last_updated DESC");
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        // The loader owns the cursor, so the one handed back is not closed here.
        adapter.swapCursor(cursor);
        // A null cursor counts as empty.
        boolean empty = cursor == null || cursor.getCount() == 0;
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the list's space in the layout while the empty text shows.
        recyclerView.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        adapter.swapCursor(null);
    }
}
