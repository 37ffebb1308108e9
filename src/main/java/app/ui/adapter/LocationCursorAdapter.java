/*
 * Turns each location row from a cursor into a bold HTML title and tags the title view with a
 * MediaItem that holds the row's fields.
 */
package app.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import app.chat.message.MediaItem;

import com.jallenor.android.enterprisechat.R;

public class LocationCursorAdapter extends CursorAdapter {

	public Context context;

	protected LocationCursorAdapter() {
		super(null, null);
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflates with the context field, not the context argument.
		return LayoutInflater.from(this.context).inflate(R.layout.location_list_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView titleView = (TextView) view.findViewById(R.id.tv_location_item_title);

		String locality = cursor.getString(cursor.getColumnIndex("locality"));
		String town = cursor.getString(cursor.getColumnIndex("town"));
		String state = cursor.getString(cursor.getColumnIndex("state"));

		// The MediaItem fields are used as slots: y goes in mimeType, x in caption, locality in
		// downloadPath, town in url and state in fileName.
		MediaItem media = new MediaItem();
		media.mimeType = cursor.getString(cursor.getColumnIndex("y"));
		media.caption = cursor.getString(cursor.getColumnIndex("x"));
		media.downloadPath = locality;
		media.url = town;
		media.fileName = cursor.getString(cursor.getColumnIndex("state"));

		// The four branches cover locality and state each being empty or not, and a present state
		// follows a comma in small grey text. Example: locality "Old Town", town "Springfield" and
		// an empty state give bold "Old Town Springfield".
		if (locality.isEmpty() && state.isEmpty())
			titleView.setText(Html.fromHtml(" <p> <span><b>" + town + "</b> </span></p>"));
		else if (!locality.isEmpty() && state.isEmpty())
			titleView.setText(Html.fromHtml(" <p> <span><b>" + locality + " " + town + "</b> </span></p>"));
		else if (locality.isEmpty() && !state.isEmpty()) {
			titleView.setText(Html.fromHtml(" <p> <span><b>" + town + ", </b> </span> <span style=\"color:grey ; " +
					"font-size:80%\"  >" + state + " </span></p>"));
		}
		else {
			titleView.setText(Html.fromHtml(" <p> <span><b>" + locality + " " + town + ", </b> </span> <span style=\"color:grey ; " +
					"font-size:80%\"  >" + state + " </span></p>"));
		}

		// The MediaItem is attached to the title view's tag, not to the row view's tag.
		titleView.setTag(media);
	}
}
