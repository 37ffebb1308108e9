/*
 * Shows location rows from a cursor, one title per row, and turns a tap or a check into a
 * selection. bindView copies the row's columns into a MediaItem and stores it as the row view's
 * tag. Clicks and check changes read that tag back and add it to selectedItems. While the listener
 * is still held, they also post it to handler as message 1 with a 300 ms delay. setListener keeps
 * the listener only through a WeakReference.
 */
package app.ui.adapter;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jallenor.android.enterprisechat.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import app.chat.message.MediaItem;
import app.helpers.AppUtils;
import app.res.view.ViewHolder;

public class LocationAdapter extends CursorRecyclerAdapter implements CompoundButton.OnCheckedChangeListener {

	/**
	 * An ArrayList, so clicking the same row twice adds the same item twice; unchecking removes
	 * one occurrence at a time.
	 */
	public ArrayList<MediaItem> selectedItems;
	public WeakReference<LocationListener2> listener;
	private final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"dd-MMM-yyyy HH:mm:ss");
	public Handler handler;


	public LocationAdapter(Cursor c) {
		super(c);
		this.selectedItems = new ArrayList<MediaItem>();
		// The handler is given this adapter so the delayed messages it receives can refer back to
		// it.
		this.handler = new StoryMessageHandler(this);
	}

	public class LocationViewHolder extends ViewHolder implements
			View.OnClickListener {

		public View itemView;
		public TextView titleView;

		public LocationViewHolder(View v) {
			super(v);
			this.itemView = v;
			titleView = (TextView) v
					.findViewById(R.id.tv_location_item_title);
			this.itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// The item comes from the tag set in bindView. listener is dereferenced here, so
			// setListener must be called before the first click.
			MediaItem tag = (MediaItem) v.getTag(R.string.view_tag_listitem);
			if (tag != null){
				selectedItems.add(tag);
			}
			// informing ui to send message with a given delay

			if (listener.get() != null && tag != null) {
				// what is 1 and obj is the tapped item; the 300 ms delay lets the tap feedback
				// show before the message is handled.
				Message message = Message.obtain(handler, 1, tag);
				handler.sendMessageDelayed(message, 300);
			}
		}
	}
	
	@Override
	public void bindView(RecyclerView.ViewHolder vh, Cursor cursor) {
		LocationViewHolder viewHolder = (LocationViewHolder) vh;
		// A new item per bind; columns map as locality to download path, town to url, state to
		// fileName, gid to localPath, x to caption and y to mimeType.
		MediaItem item = new MediaItem();
		String locality = cursor.getString(cursor
				.getColumnIndex("locality"));
		
		String town = cursor.getString(cursor
				.getColumnIndex("town"));
		item.mimeType = cursor.getString(cursor
				.getColumnIndex("y"));
		item.caption = cursor.getString(cursor
				.getColumnIndex("x"));
		item.setDownloadPath(locality);
		item.url = town;
		item.fileName = cursor.getString(cursor
				.getColumnIndex("state"));
		item.localPath = cursor.getString(cursor
				.getColumnIndex("gid"));

		
		// With locality "Andheri" and town "Mumbai" the title is "Andheri, Mumbai"; an empty
		// locality shows only "Mumbai".
		if (locality.isEmpty()) {
			viewHolder.titleView.setText(town);
		} else {
			viewHolder.titleView.setText(locality + ", " + town);
		}
		// This is the tag onClick reads back, so each rebind replaces the item of a recycled row.
		viewHolder.itemView.setTag(R.string.view_tag_listitem, item);
		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The radio button carries its item under the view_tag_listitem key, while the check box
		// relies on its parent view's plain tag.
		switch (buttonView.getId()) {
		case R.id.radioButton:
			MediaItem tag = (MediaItem) buttonView
					.getTag(R.string.view_tag_listitem);
			if (isChecked) {
				if (tag != null) {
					selectedItems.add(tag);
				}

				if (listener.get() != null && tag != null) {
					Message message = Message.obtain(handler, 1, tag);
					handler.sendMessageDelayed(message, 300);
				}
			} else {
				if (selectedItems.contains(tag)) {
					selectedItems.remove(tag);
				}
			}
			break;
		case R.id.chekbox_item:
			if (isChecked) {
				if (((View) buttonView.getParent()).getTag() != null) {
					selectedItems.add((MediaItem) ((View) buttonView
							.getParent()).getTag());
				}
			} else {
				if (selectedItems.contains(((View) buttonView.getParent())
						.getTag())) {
					selectedItems.remove(((View) buttonView.getParent())
							.getTag());
				}
			}
			break;
		}

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
		View newView = AppUtils.inflateView(parent, R.layout.location_list_item, parent,
						false);
		return new LocationViewHolder(newView);
	}

	public void setListener(LocationListener2 listener) {
		/**
		 * creating a weak reference so that it would be garbage collected
		 * whenever required.
		 */
		this.listener = new WeakReference<LocationListener2>(listener);
	}

	public 	interface LocationListener2 {
	}
}
