/*
 * bindView builds a SectionItem from each cursor row, shows its title and image, and stores the
 * item as the row view's tag. The holder's click handler reads that tag back and records it. Only
 * if a listener is still held, it posts the item to handler as message 1 with a delay.
 */
package app.ui.adapter;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jallenor.android.enterprisechat.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.chat.message.SectionItem;
import app.res.view.ViewHolder;

/**
 * Lists rows of the sections table as SectionItems (title, imageUrl as url, id as position). A
 * tapped section is added to selectedItems and reported to the listener 300 ms later through
 * CallbackHandler.
 */
public class SectionsAdapter extends CursorRecyclerAdapter {

	/**
	 * Grows by one entry per tap, duplicates included; nothing here clears it.
	 */
	public ArrayList<SectionItem> selectedItems;
	public WeakReference<ScrollPageListener> listenerRef;
	public Handler handler;

	public SectionsAdapter(Cursor c) {
		super(c);
		this.selectedItems = new ArrayList<SectionItem>();
		// An empty reference, so listenerRef.get() returns null before setListener is called
		// instead of failing.
		this.listenerRef = new WeakReference<ScrollPageListener>(null);
		this.handler = new CallbackHandler(this);
	}

	/**
	 * Held weakly, so the adapter does not keep the screen alive.
	 */
	public void setListener(ScrollPageListener listener) {
		this.listenerRef = new WeakReference<ScrollPageListener>(listener);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_list_item, parent, false);
		return new SectionViewHolder(view);
	}

	@Override
	public void bindView(RecyclerView.ViewHolder holder, Cursor cursor) {
		SectionViewHolder viewHolder = (SectionViewHolder) holder;
		// Columns are looked up by name on every bind, so the cursor must carry title, imageUrl
		// and id.
		SectionItem item = new SectionItem(cursor.getString(cursor.getColumnIndex("title")),
				cursor.getString(cursor.getColumnIndex("imageUrl")),
				cursor.getInt(cursor.getColumnIndex("id")));

		viewHolder.titleView.setText(item.title);
		// Sections without a picture show the title alone.
		if (TextUtils.isEmpty(item.url)) {
			viewHolder.imageView.setVisibility(View.GONE);
		} else {
			viewHolder.imageView.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(item.url, viewHolder.imageView);
		}
		// The tag is keyed by a resource id, as keyed view tags require. It is replaced on every
		// rebind, so a recycled view always reports its current row.
		viewHolder.itemView.setTag(R.string.view_tag_listitem, item);
	}

	public class SectionViewHolder extends ViewHolder implements View.OnClickListener {
		public View itemView;
		public ImageView imageView;
		public TextView titleView;

		public SectionViewHolder(View view) {
			super(view);
			itemView = view;
			imageView = (ImageView) view.findViewById(R.id.image_section_list);
			titleView = (TextView) view.findViewById(R.id.tv_section_item_title);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			SectionItem item = (SectionItem) view.getTag(R.string.view_tag_listitem);
			// A view clicked before its first bind has no tag.
			if (item == null) {
				return;
			}
			selectedItems.add(item);
			// The listener is checked at tap time, but the delayed message is handled later, when
			// the listener may be gone.
			if (listenerRef.get() != null) {
				handler.sendMessageDelayed(Message.obtain(handler, 1, item), 300);
			}
		}
	}

	/**
	 * Told which section was picked.
	 */
	public interface ScrollPageListener {
		void onSectionSelected(SectionItem item);
	}
}
