/*
 * Shows location suggestions from a cursor. newView inflates location_list_item, and bindView
 * writes the row's "suggestion" column in bold while hiding the row's image.
 */
package app.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.jallenor.android.enterprisechat.R;

public class LocationSuggestionAdapter extends CursorAdapter {
	public Context context;
	public LocationSuggestionAdapter(Context context, Cursor c) {
		super(context, c);
		this.context = context;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView tv = (TextView) view.findViewById(R.id.tv_location_item_title);
		ImageView imageView = (ImageView) view.findViewById(R.id.image_loaction);
		// The image is hidden on every bind, so recycled rows never show it.
		imageView.setVisibility(View.GONE);
		// The cursor must have a "suggestion" column with non-null values; getColumnIndex returns
		// -1 when the column is missing.
		String itemData = cursor.getString(cursor.getColumnIndex("suggestion"));
		// An empty suggestion skips setText, leaving whatever text the view already had.
		if (!itemData.isEmpty()) {
			// The value is inserted into the HTML before Html.fromHtml, so any markup inside it is
			// rendered as well.
			tv.setText(Html.fromHtml(" <p> <span><b>" + itemData + "</b> </span></p>"));
		}
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflates with the context stored at construction rather than the one passed in.
		LayoutInflater inflater = LayoutInflater.from(this.context);
		View v = inflater.inflate(R.layout.location_list_item, parent, false);

		return v;
	}

}
