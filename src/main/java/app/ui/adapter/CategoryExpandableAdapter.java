/*
 * Shows groups of string options as an expandable list: each Options entry is a group headed by
 * its name, and each string in its values is a child row. The full data stays in categories while
 * filteredCategories holds what the list shows, and every getter reads only the latter. The filter
 * builds reduced copies of the groups whose values contain the search text, ignoring case, and
 * publishes them on the UI thread, after which notifyDataSetChanged redraws. A child shows a check
 * mark when its group's valueList contains that child's text.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallenor.android.enterprisechat.R;

import java.util.ArrayList;
import java.util.List;

import app.chat.message.Options;

public class CategoryExpandableAdapter extends BaseExpandableListAdapter implements Filterable {
	public Context context;
	public List<Options> categories;
	public List<Options> filteredCategories;

	public CategoryExpandableAdapter(Context context, List<Options> categories) {
		this.context = context;
		this.categories = categories;
		// Both fields start as the same list, so the full data shows until a filter result is
		// published.
		filteredCategories = categories;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Reads the filtered values, so child positions refer to what is on screen, not to the
		// full list.
		return filteredCategories.get(groupPosition).values.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		final String childText = (String) getChild(groupPosition, childPosition);

		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A recycled convertView keeps its inflated layout, so only new rows are inflated;
			// every row still has its text and check mark reset below.
			convertView = infalInflater.inflate(R.layout.conv_category_child_layout, null);
		}

		TextView txtListChild = (TextView) convertView.findViewById(R.id.tv_category_name);
		ImageView imageView = (ImageView) convertView.findViewById(R.id.imgv_category_sel);
		Options categories = filteredCategories.get(groupPosition);
		List<String> selecteValues = categories.valueList;

		// Selection is matched by string equality, so a child is marked when any entry of
		// valueList equals its text.
		if (selecteValues != null && !selecteValues.isEmpty() && selecteValues.contains(childText)) {
			imageView.setVisibility(View.VISIBLE);
		} else {
			imageView.setVisibility(View.GONE);
		}

		txtListChild.setText(childText);
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Missing groups or value lists count as zero children rather than failing.
		if (filteredCategories != null && filteredCategories.get(groupPosition) != null && filteredCategories.get(groupPosition).values != null)
			return filteredCategories.get(groupPosition).values.size();
		else
			return 0;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence textToSearch) {
				String searchString = textToSearch.toString();
				List<Options> filtererdOptions;
				// An empty search restores the full categories list as given to the constructor.
				if (searchString.isEmpty()) {
					filtererdOptions = categories;
				} else {
					List<Options> options = new ArrayList<>();
					for (Options column : categories) {
						List<String> entries = column.values;
						List<String> childOptions = new ArrayList<>();
						for (String entry : entries) {
							// Both sides are lowercased, so a search for "DEL" matches "Delhi" and
							// "New Delhi".
							if (entry.toLowerCase().contains(searchString.toLowerCase())) {
								childOptions.add(entry);
							}
						}
						// Groups with no matching value are dropped; kept groups carry over name
						// and valueList, so check marks stay correct while filtering.
						if (childOptions.size() > 0) {
							Options newColumn = new Options();
							newColumn.name = column.name;
							newColumn.values = childOptions;
							newColumn.valueList = column.valueList;
							options.add(newColumn);
						}
					}
					filtererdOptions = options;
				}

				FilterResults filterResults = new FilterResults();
				filterResults.values = filtererdOptions;
				return filterResults;

			}
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				if (results != null && results.values != null) {
					// performFiltering runs on a worker thread, but this method runs on the UI
					// thread, so the shown list is only ever swapped here.
					filteredCategories = (ArrayList<Options>) results.values;
					notifyDataSetChanged();
				}
			}

		};
	}

	@Override
	public Object getGroup(int groupPosition) {
		return filteredCategories.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		if (filteredCategories != null)
			return filteredCategories.size();
		return 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		Options options = filteredCategories.get(groupPosition);

		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.conv_category_header_layout, null);
		}

		TextView lblListHeader = (TextView) convertView.findViewById(R.id.tv_category_header);
		String headerOriginal = options.name;
		String headerFormatted = null;
		if (headerOriginal != null) {
			headerOriginal = headerOriginal.trim();
			// The trimmed name gets an upper-case first letter, so "  fruits" shows as "Fruits".
			headerFormatted = headerOriginal.substring(0, 1).toUpperCase() + headerOriginal.substring(1);
			lblListHeader.setText(headerFormatted);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Group and child ids are positions, which shift whenever the filter changes the list, so
		// they are reported as unstable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
