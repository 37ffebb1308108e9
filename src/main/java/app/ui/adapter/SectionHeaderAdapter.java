/*
 * Shows section header titles from its own copy of the list and hides the title view for a null or
 * empty entry. Its add, remove and getCount all work on that copy, and each change refreshes the
 * view.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jallenor.android.enterprisechat.R;

import java.util.ArrayList;
import java.util.List;

public class SectionHeaderAdapter extends ArrayAdapter<String> {

	public Context context;
	public int layoutResId;
	public ArrayList<String> items;

	public SectionHeaderAdapter(Context context, int layoutResId, int textViewResourceId, List<String> items) {
		super(context, layoutResId, textViewResourceId, items);

		this.context = context;
		this.layoutResId = layoutResId;
		if (items != null) {
			// Copies the list so later changes to the caller's list do not reach this adapter; a
			// null list starts an empty copy.
			this.items = new ArrayList<String>(items);
		} else {
			this.items = new ArrayList<String>();
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final HeaderViewHolder viewHolder;
		// Inflates a row only when none is recycled, and the holder is kept on the view's tag so
		// recycled rows skip findViewById.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(layoutResId, parent, false);
			viewHolder = new HeaderViewHolder(view);
			view.setTag(viewHolder);
		} else {
			viewHolder = (HeaderViewHolder) view.getTag();
		}
		
		String title = items.get(position);
		// GONE collapses the title view rather than leaving blank text in it.
		if (title == null || title.isEmpty()) {
			viewHolder.titleView.setVisibility(View.GONE);
		} else {
			viewHolder.titleView.setVisibility(View.VISIBLE);
			viewHolder.titleView.setText(title);
		}

		return view;
	}

	@Override
	public void remove(String object) {
		// Only the local copy changes, not the list held by the ArrayAdapter base class.
		items.remove(object);
		notifyDataSetChanged();
	}

	@Override
	public void add(String object) {
		items.add(object);
		notifyDataSetChanged();
	}

	public class HeaderViewHolder {
		public TextView titleView;

		public HeaderViewHolder(View root) {
			titleView = (TextView) root.findViewById(R.id.list_header_title);
		}
	}
}
