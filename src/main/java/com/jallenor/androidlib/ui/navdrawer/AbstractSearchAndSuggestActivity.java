/*
 * An abstract navigation-drawer activity that connects an action-bar SearchView to a suggestion
 * store and hands search events to subclasses. onCreate creates the store, and onCreateOptionsMenu
 * finds the SearchView, sets its icon and adapter, and registers the listeners. Typed text goes
 * through QueryTextHandler, which queries the store, rebuilds suggestionCursor and reports counts
 * through onQueryResults. A clicked suggestion is written to the store as history unless a
 * matching history row already exists, and is then passed to onSuggestionSelected. onCreate must
 * run before the menu is created, because every listener reads suggestionDatabase, and searchView
 * stays null until onCreateOptionsMenu.
 */
package com.jallenor.androidlib.ui.navdrawer;

import app.res.DrawableRes;
import app.res.ScreenIds;
import app.res.ViewIds;
import app.database.DatabaseManager;
import app.search.SearchSuggestionAdapter;
import app.search.Suggestion;
import app.search.SuggestionStore;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import java.lang.reflect.Field;

public abstract class AbstractSearchAndSuggestActivity extends AbstractNavDrawerActivity implements
        SearchView.OnQueryTextListener, View.OnFocusChangeListener, View.OnClickListener,
        SearchView.OnSuggestionListener {

    public MenuItem searchMenuItem;
    public MatrixCursor suggestionCursor;

    public CursorAdapter suggestionsAdapter;
    /**
     * The column order matters: QueryTextHandler fills rows by position 0 to 2, so it relies on
     * the store's cursor returning id, text and type in this order.
     */
    public static String[] SUGGESTION_COLUMNS = {BaseColumns._ID, "suggestion", "type"};

    public SearchSuggestionAdapter defaultAdapter;

    /**
     * Called from a suggestion click with the clicked row's position, and from a submit with
     * position -1.
     */
    public abstract void onSuggestionSelected(SearchView view, Suggestion suggestion, int position);

    /**
     * Called only when the query is strictly longer than getMinQueryLength(). For example, with a
     * minimum of 2, "ab" is not reported and "abc" is.
     */
    public abstract void onQueryResults(String query, int suggestionCount);

    public abstract Drawable getDefaultIcon();

    public abstract int getMinQueryLength();

    /**
     * If this is false when the menu is created, a new SearchSuggestionAdapter replaces
     * suggestionsAdapter. If it is true, the adapter already held in suggestionsAdapter is kept.
     */
    public boolean suggestionsInitialized;

    public SearchView searchView;
    public ImageView closeButton;
    public SuggestionStore suggestionDatabase;
    public Menu menu;
    public Drawable searchIcon;

    /**
     * Updates two places: the SearchView's private "mSearchButton" image, reached through
     * reflection, and the menu item's icon. A missing or inaccessible field is ignored, so only
     * the menu item changes. searchView must already be set.
     */
    public void setSearchIcon(Drawable drawable) {
        searchIcon = drawable;
        try {
            Field privateField = SearchView.class.getDeclaredField("mSearchButton");
            privateField.setAccessible(true);
            ImageView mSearchButton = (ImageView) privateField.get(searchView);
            mSearchButton.setImageDrawable(searchIcon);
        } catch(NoSuchFieldException ex) {
            // Disregard, we didn't use closed source field
        } catch(IllegalAccessException ex) {
            // Disregard, we didn't use closed source field
        }

        // menu stays null until onCreateOptionsMenu stores it, so an early call updates only the
        // search button.
        if(menu != null) {
            MenuItem searchItem = menu.findItem(ViewIds.action_search);
            searchItem.setIcon(drawable);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before the menu is built, since the focus, click and query listeners all
        // query it.
        suggestionDatabase = new SuggestionStore();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(ScreenIds.home, menu);
        // Kept so setSearchIcon can find the search item again later.
        this.menu = menu;
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(ViewIds.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        setSearchIcon(getDefaultIcon());

        if(!suggestionsInitialized) {
            defaultAdapter = new SearchSuggestionAdapter(this, null, false);
            suggestionsAdapter = defaultAdapter;
        }

        // Both the focus and query handlers later read suggestionsAdapter, not the SearchView's
        // own adapter.
        searchView.setSuggestionsAdapter(suggestionsAdapter);

        searchView.setOnSuggestionListener(this);
        searchView.setOnQueryTextListener(new QueryTextHandler());
        searchView.setOnFocusChangeListener(this);
        searchView.setOnSearchClickListener(this);

        // The close button is looked up by id inside the SearchView and given the cancel icon.
        closeButton = (ImageView) searchView.findViewById(ViewIds.search_close_btn);
        closeButton.setImageResource(DrawableRes.ic_action_cancel);

        return true;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Reacts only to focus changes on the search view itself.
        if(v.getId() == searchView.getId()) {
            if(suggestionsAdapter != null) {
                // An empty query loads the stored suggestions, which are copied by column name
                // into a new MatrixCursor.
                Cursor suggestions = suggestionDatabase.querySuggestions("");
                int count = SUGGESTION_COLUMNS.length;
                MatrixCursor cursor = new MatrixCursor(SUGGESTION_COLUMNS);

                if(suggestions.moveToFirst()) {
                    do {
                        Object[] obj = new Object[count];
                        obj[0] = suggestions.getString(suggestions
                                .getColumnIndex(SUGGESTION_COLUMNS[0]));
                        obj[1] = suggestions.getString(suggestions
                                .getColumnIndex(SUGGESTION_COLUMNS[1]));
                        obj[2] = suggestions.getString(suggestions
                                .getColumnIndex(SUGGESTION_COLUMNS[2]));

                        cursor.addRow(obj);
                    } while (suggestions.moveToNext());
                }
            }

            // On losing focus, the view collapses and its text is cleared without submitting,
            // because the second argument is false.
            if(!hasFocus) {
                searchView.onActionViewCollapsed();
                searchView.setQuery("", false);
                searchView.clearFocus();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        final Handler handler = new Handler();
    }

    /**
     * This will trigger on all suggestions, both historical and freshly inputed search queries.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        // Resolve clicked item cursor
        CursorAdapter selectedAdapter = searchView.getSuggestionsAdapter();
        // The adapter item is a cursor already positioned on the clicked row.
        Cursor clickedSuggestion = (Cursor) selectedAdapter.getItem(position);

        String queryText = clickedSuggestion.getString(clickedSuggestion
                .getColumnIndex("suggestion"));

        Suggestion suggestion = new Suggestion();
        suggestion.suggestion = queryText;
        boolean added = false;
        // Scans the store's matches for this text, looking for an exact match whose type is
        // "history".
        Cursor databaseCursor = suggestionDatabase.querySuggestions(queryText);

        int count = databaseCursor.getColumnCount();
        if(databaseCursor.moveToFirst()) {
            do {
                Object[] obj = new Object[count];
                obj[0] = databaseCursor.getString(databaseCursor
                        .getColumnIndex("_id"));

                obj[1] = databaseCursor.getString(databaseCursor
                        .getColumnIndex("suggestion"));

                obj[2] = databaseCursor.getString(databaseCursor
                        .getColumnIndex("type"));

                // Example: clicking "pizza" when a ("pizza","history") row exists sets added,
                // skips the insert and reports type "data". Otherwise type becomes "history" and a
                // new row is inserted.
                if(obj[1].equals(queryText) && obj[2].equals("history")) {
                    added = true;
                    break;
                }

            } while (databaseCursor.moveToNext());
        }

        if(!added) {
            suggestion.type = "history";
            SuggestionStore store = suggestionDatabase;
            // Lazily attach the store to the shared database before inserting
            if(store.database == null) {
                store.database = DatabaseManager.getInstance().database;
                SQLiteDatabase database = store.database;
            }
            // Writes the new history row into the "suggestions" table.
            store.database.insert("suggestions", null, suggestion.toContentValues());
        } else {
            suggestion.type = "data";
        }
        // Fills the box without submitting, so onQueryTextSubmit does not also fire.
        searchView.setQuery(queryText, false);

        onSuggestionSelected(searchView, suggestion, position);

        // Returning true tells SearchView the click is handled, so its default suggestion handling
        // is skipped.
        return true;
    }

    /**
     * Handles text entry: queries the stored suggestions and reports the result count once the
     * query is longer than the minimum query length.
     */
    public class QueryTextHandler implements SearchView.OnQueryTextListener {

        @Override
        public boolean onQueryTextChange(String query) {
            // Runs on every text change; each call replaces suggestionCursor with a fresh cursor.
            Cursor queryResults = suggestionDatabase.querySuggestions(query);

            suggestionCursor = new MatrixCursor(SUGGESTION_COLUMNS);
            // The adapter filters on the same text, separately from the store query above.
            suggestionsAdapter.getFilter().filter(query);

            // When the store has matches, rows are copied by position, the store's count is
            // reported, and true is returned.
            if(queryResults.getCount() != 0) {
                int count = SUGGESTION_COLUMNS.length;
                if(queryResults.moveToFirst()) {
                    do {
                        Object[] obj = new Object[count];
                        obj[0] = queryResults.getString(0);
                        obj[1] = queryResults.getString(1);
                        obj[2] = queryResults.getString(2);
                        Log.e("Suggestion",queryResults.getString(queryResults.getColumnIndex("suggestion")));
                        suggestionCursor.addRow(obj);
                    } while (queryResults.moveToNext());
                }
                if(query.length() > getMinQueryLength()) {
                    onQueryResults(query, queryResults.getCount());
                }

                queryResults.close();
                return true;
            }

            // When the store has no matches, the adapter's current count is reported instead, or 0
            // if there is no adapter, and false is returned.
            if(query.length() > getMinQueryLength()) {
                int suggestionCount = 0;
                if(suggestionsAdapter != null) {
                    suggestionCount = suggestionsAdapter.getCount();
                }
                onQueryResults(query, suggestionCount);
            }
            // The store cursor is closed on both return paths.
            queryResults.close();
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Submitted text is passed on as type "data" with position -1 and is not added to the
            // stored history.
            onSuggestionSelected(searchView, new Suggestion(query, "data"), -1);
            return true;
        }
    }
}
