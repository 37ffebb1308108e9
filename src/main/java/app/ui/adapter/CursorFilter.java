/*
 * Filters a cursor-backed adapter by asking its query provider for a new cursor that matches the
 * constraint. performFiltering, which Filter runs on a worker thread, falls back to the adapter's
 * current cursor when no provider is set. publishResults, which runs on the UI thread, swaps the
 * result into the adapter and closes the cursor it replaces. Every method casts the adapter to
 * CursorRecyclerAdapter, so only that type can be passed in.
 */
package app.ui.adapter;

import android.database.Cursor;
import android.widget.Filter;
import android.widget.FilterQueryProvider;

public class CursorFilter extends Filter {

    public FilterAdapter adapter;

    public CursorFilter(FilterAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {

         return ((CursorRecyclerAdapter)adapter).convertToString(((Cursor) resultValue));
    }

    @Override
    public FilterResults performFiltering(CharSequence constraint) {

        Cursor cursor = null;
        FilterQueryProvider queryProvider = ((CursorRecyclerAdapter)adapter).filterQueryProvider;
        if (queryProvider != null ) {
            cursor = queryProvider.runQuery(constraint);
        }
        else {
            cursor = ((CursorRecyclerAdapter) adapter).cursor;
        }

        FilterResults results = new FilterResults();
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    @Override
    public void publishResults(CharSequence constraint, FilterResults results) {
        Cursor oldCursor = ((CursorRecyclerAdapter)adapter).cursor;

        // Skips the swap when filtering produced no cursor or handed back the same cursor, so the
        // adapter keeps what it shows.
        if (results.values != null && results.values != oldCursor) {
            Cursor retainCursor = ((CursorRecyclerAdapter) adapter).swapCursor((Cursor) results.values);
            if (retainCursor != null) {
                // The adapter now holds the new cursor, and the one it hands back is no longer
                // observed by it, so this filter closes it; null comes back when nothing was
                // replaced.
                retainCursor.close();
            }
        }
    }


    public interface FilterAdapter {

    }
}
