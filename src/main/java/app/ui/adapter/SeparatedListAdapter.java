/*
 * Joins named child adapters into one ListView, laying out each section as a header row, then the
 * child's rows, then a footer row, in the order the sections were added. getItem, getItemViewType
 * and getView walk the sections in the same way: they subtract each section's size, the child
 * count plus 2, from the position until the position falls inside one section. Headers report view
 * type 0, footers type 1, and child rows 1 plus the child's own type plus the type counts of
 * earlier sections. A child's data change reaches this adapter only if dataSetObserver is
 * registered on that child.
 */
package app.ui.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.jallenor.android.enterprisechat.R;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SeparatedListAdapter extends BaseAdapter implements AdapterCallback {

	/**
	 * LinkedHashMap keeps the sections in insertion order, and that order is the order on screen.
	 */
	public final Map<String, Adapter> sections = new LinkedHashMap<>();

	/**
	 * View type returned for footer rows; isEnabled treats this type as not clickable.
	 */
	public int _dividerViewType = 1;
	/**
	 * Calls notifyDataSetChanged on this adapter whenever a child it is registered with reports a
	 * change.
	 */
	public DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}
	};
	public final SectionHeaderAdapter headerAdapter;
	public final ArrayAdapter<String> footerAdapter;
	public SectionClickListener clickListener;

	// marker interface
	public interface SectionItemAdapter {
	}


	public interface SectionClickListener {
		void onHeaderClick(View v);

		void onFooterClick(View v);
	}

	public SeparatedListAdapter(Context context, SectionClickListener clickListener) {
		// Header titles are picked by section index, so they must be added in the same order as
		// the sections.
		headerAdapter = new SectionHeaderAdapter(context, R.layout.list_header, R.id.list_header_title, null);
		footerAdapter = new ArrayAdapter<>(context, R.layout.list_footer, R.id.list_footer_title);

		this.clickListener = clickListener;
	}

	public void refreshSections() {
		Iterator<Map.Entry<String, Adapter>> iter = sections.entrySet().iterator();
		Map.Entry<String, Adapter> entry;

		while (iter.hasNext()) {
			entry = iter.next();
			if (entry.getValue() instanceof AdapterCallback) {
				((SeparatedListAdapter) entry.getValue()).refreshSections();
			}
		}
	}

	public Object getItem(int position) {
		for (Object i : sections.keySet()) {
			Adapter adapter = sections.get(i);
			int size = adapter.getCount() + 2;

			if (position == 0) {
				return i;
			}
			// Example: a section with 3 rows has size 5, so position 0 returns its key, positions
			// 1 to 3 return child rows 0 to 2, and position 4 returns the key again for the
			// footer; position 5 becomes position 0 of the next section.
			if (position < size - 1) {
				return adapter.getItem(position - 1);
			}
			if (position < size) {
				return i;
			}

			// otherwise jump into next section
			position -= size;
		}
		return null;
	}

	public int getCount() {
		// total together all sections, plus a header and a footer for each section
		int total = 0;
		for (Adapter adapter : sections.values()) {
			if (adapter != null) {
				total += adapter.getCount() + 2;
			}
		}
		return total;
	}

	@Override
	public int getViewTypeCount() {
		// Starts at 2 to count the header and footer types.
		int total = 2;


		for (Adapter adapter : sections.values()) {
			if (adapter != null) {
				total += adapter.getViewTypeCount();
			}
		}

		Log.d("SeperatedAdapter", "TypeCount = " + total);
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int type = 1;
		for (Object key : sections.keySet()) {
			Adapter adapter = sections.get(key);
			int size = adapter.getCount() + 2;

			// check if position inside this section
			if (position == 0) {
				return 0;
			}
			if (position < size - 1) {
				return type + adapter.getItemViewType(position - 1);
			}
			if (position < size) {
				return _dividerViewType;
			}

			// otherwise jump into next section
			position -= size;
			type += adapter.getViewTypeCount();
		}
		// Returned only for a position past every section.
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Headers and footers cannot be selected, so not all items are enabled.
		return false;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	public boolean isEnabled(int position) {
		int type = getItemViewType(position);
		return (type != 0 && type != _dividerViewType);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionnum = 0;
		for (Object key : sections.keySet()) {
			Adapter adapter = sections.get(key);
			if (adapter != null) {

				int size = adapter.getCount() + 2;

				// check if position inside this section
				if (position == 0) {
					View header = headerAdapter.getView(sectionnum, convertView, parent);
					// Only SectionItemAdapter children get visibility control; such a child is
					// cast to RecentReadsAdapter, and its header shows only for view modes past
					// the first two and only when it has rows.
					if (header != null && adapter instanceof SectionItemAdapter) {
						RecentReadsAdapter rra = (RecentReadsAdapter) adapter;
						boolean visible = false;
						// the first two view modes never show the header
						switch (rra.viewMode.ordinal()) {
							case 0:
							case 1:
								break;
							default:
								visible = rra.getCount() > 0;
								break;
						}

						if (visible) {
							header.setVisibility(View.VISIBLE);
						} else {
							header.setVisibility(View.GONE);
						}
					}
					return header;
				}
				if (position > 0 && position < size - 1) {
					return adapter.getView(position - 1, convertView, parent);
				}

				if (position == size - 1) {
					View footer = footerAdapter.getView(sectionnum, convertView, parent);
					// A new listener is set on each bind, and footer clicks go to clickListener,
					// which must not be null.
					footer.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							clickListener.onFooterClick(v);
						}
					});
					return footer;
				}

				// otherwise jump into next section
				position -= size;
				sectionnum++;
			}
		}

		// Reached only when the position lies past all non-null sections.
		return null;
	}

}
