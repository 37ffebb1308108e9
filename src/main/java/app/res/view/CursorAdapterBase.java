/*
 * Adapts CursorRecyclerAdapter's bindView, which gets the holder and the positioned cursor, into
 * bindViewHolder with the row position added. changeCursor builds on swapCursor for callers that
 * do not keep the old cursor.
 */
package app.res.view;

import android.content.Context;
import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.CursorRecyclerAdapter;

/**
 * Cursor-backed list adapter whose rows are bound with their position. The cursor handling
 * (swapCursor, counts, ids, filtering) is CursorRecyclerAdapter's, so the cursor needs an "_id"
 * column. The holders made by onCreateViewHolder must be ViewHolders.
 */
public abstract class CursorAdapterBase extends CursorRecyclerAdapter {

	public CursorAdapterBase(Context context, Cursor cursor) {
		super(cursor);
	}

	/**
	 * Called with the cursor already moved to position. Binds nothing by itself; subclasses bind
	 * their row.
	 */
	public void bindViewHolder(ViewHolder holder, Cursor cursor, int position) {
	}

	@Override
	public void bindView(RecyclerView.ViewHolder holder, Cursor cursor) {
		// The position is read back from the cursor; the cast throws ClassCastException for a
		// holder that is not a ViewHolder.
		bindViewHolder((ViewHolder) holder, cursor, cursor.getPosition());
	}

	/**
	 * Like swapCursor, but closes the cursor it replaces.
	 */
	public void changeCursor(Cursor cursor) {
		Cursor old = swapCursor(cursor);
		// swapCursor may return null when there was no cursor before, so only a real previous
		// cursor is closed.
		if (old != null) {
			old.close();
		}
	}
}
