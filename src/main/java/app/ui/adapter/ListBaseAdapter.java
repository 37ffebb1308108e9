/*
 * Backs a RecyclerView with a list passed in by the caller, where a null list counts as empty and
 * each item id is just its position.
 */
package app.ui.adapter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class ListBaseAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView
		.Adapter<VH> {

	public List<T> items;

	public ListBaseAdapter(List<T> items) {
		this.items = items;
	}

	public int getItemCount() {
		return this.items != null ? this.items.size() : 0;
	}

	public long getItemId(int position) {
		//use this method only if hasstableids set to true
		return position;
	}

	public void clearItems() {
		int count = getItemCount();
		this.items.clear();
		// The count is read before clearing so the removal notice covers every former row.
		notifyItemRangeRemoved(0, count);
	}


}
