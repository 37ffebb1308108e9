/*
 * Binds the rows of an Android Cursor to a RecyclerView and leaves only bindView to subclasses.
 * The adapter owns its current cursor and keeps two observers registered on whichever cursor it
 * holds. The data-set observer flips dataValid and refreshes the list, while the content observer
 * forwards changes to the onContentChanged hook. After construction, swapCursor is where observers
 * move between cursors and the _id column is looked up again. getFilter lazily creates a
 * CursorFilter, which feeds its new cursors back through swapCursor.
 */
package app.ui.adapter;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import app.helpers.AppUtils;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
        implements Filterable, CursorFilter.FilterAdapter {

    /**
     * False while there is no cursor or after the cursor reported itself invalid; getItemCount
     * then returns 0 and onBindViewHolder throws.
     */
    public boolean dataValid;
    public Cursor cursor;
    /**
     * Index of the "_id" column in the current cursor, or -1 when there is none.
     */
    public int rowIdColumn;
    public CursorContentObserver contentObserver;
    public DataSetObserver dataSetObserver;
    public CursorFilter filter;
    /**
     * When null, filtering reuses the current cursor instead of running a query.
     */
    public FilterQueryProvider filterQueryProvider;

    public CursorRecyclerAdapter(Cursor cursor) {

        boolean cursorPresent = (cursor != null);
        this.cursor = cursor;
        this.dataValid = cursorPresent;
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor has no "_id"
        // column, so every cursor given to this adapter must include one.
        this.rowIdColumn = cursorPresent ? cursor.getColumnIndexOrThrow("_id"):-1;
        // Created even without a cursor so that a later swapCursor has observers to register.
        this.contentObserver = new CursorContentObserver();
        this.dataSetObserver = new CursorDataSetObserver();
        if ( cursorPresent ) {
            if ( contentObserver != null)
                cursor.registerContentObserver(contentObserver);
            if ( dataSetObserver != null)
                cursor.registerDataSetObserver(dataSetObserver);
        }

    }

    /**
     * Called with the cursor already moved to the row being bound.
     */
    public abstract void bindView(VH vh, Cursor cursor);

    /**
     * Gives CursorFilter.convertResultToString its text: "" for null, otherwise the cursor's own
     * toString.
     */
    public CharSequence convertToString(Cursor cursor) {
        return cursor == null ? "" :cursor.toString();
    }

    /**
     * Empty hook run by the content observer on the Handler's thread; subclasses override it to
     * react to content changes.
     */
    public void onContentChanged() {
    }

    /**
     * Returns the replaced cursor without closing it, so the caller must close it; returns null
     * when the new cursor equals the current one, and nothing changes then.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor != null && newCursor.equals(cursor)) {
            return null;
        }
        // Observers come off the old cursor before it is returned, so its later changes no longer
        // refresh this adapter.
        Cursor oldCursor = this.cursor;
        if ( oldCursor != null) {
            if ( contentObserver != null)
                oldCursor.unregisterContentObserver(contentObserver);
            if ( dataSetObserver != null)
                oldCursor.unregisterDataSetObserver(dataSetObserver);
        }
        cursor = newCursor;
        if (newCursor != null) {
            if (contentObserver != null)
                newCursor.registerContentObserver(contentObserver);
            if ( dataSetObserver != null)
                newCursor.registerDataSetObserver(dataSetObserver);
            rowIdColumn = newCursor.getColumnIndexOrThrow("_id");
            dataValid = true;
            notifyDataSetChanged();
        } else {
            rowIdColumn = -1;
            dataValid = false;
            // For example, swapping a 10-row cursor for null removes items 0 to 9; with no old
            // cursor the range is empty.
            notifyItemRangeRemoved(0, oldCursor != null ? oldCursor.getCount() : 0);
        }
        return oldCursor;

    }

    @Override
    public Filter getFilter() {
        // One filter per adapter, built on first request and reused afterwards.
        if ( filter == null) {
            filter = new CursorFilter(this);
        }
        return filter;
    }

    @Override
    public int getItemCount() {
        if (dataValid && cursor != null) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // moveToPosition fails for positions outside the cursor, and such positions then report id
        // 0.
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(rowIdColumn);
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // RecyclerView must not bind rows while the data is invalid; getItemCount reporting 0 in
        // that state normally prevents it.
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException(AppUtils.concatInt("couldn't move cursor to position " , position));
        }

        bindView(holder, cursor);

    }


    public class CursorContentObserver extends ContentObserver {
        public CursorContentObserver() {
            // A Handler built with no arguments uses the Looper of the thread that creates it, so
            // the adapter must be created on a thread that has one, such as the main thread.
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Also receives notifications that the cursor itself raises.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    }

    public class CursorDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            // The cursor reports new data, so rows become readable again and the whole list is
            // redrawn.
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            // After invalidation getItemCount drops to 0, so the redraw empties the list.
            dataValid = false;
            notifyDataSetChanged();
        }
    }
}
