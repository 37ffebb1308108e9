/*
 * Binds author rows from a cursor into a RecyclerView, each row showing the author's name and a
 * profile image loaded by URL, and collects picked authors in selectedItems. A row click or a
 * checked radio button adds the author to that list. When a callback is registered, it also posts
 * message 1 to the handler with a 300 ms delay. The handler then casts the callback to
 * FilterDialogFragment, reports the dialog's selected authors to the dialog's listener and
 * dismisses the dialog. setSelectionCallback must be called before any click, because callbackRef
 * is dereferenced without a null check.
 */
package app.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.res.view.ViewHolder;
import app.chat.message.Address2;
import app.chat.ui.FilterDialogFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.jallenor.android.enterprisechat.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class AuthorListAdapter extends CursorRecyclerAdapter implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Created with no looper argument, so it runs on the looper of the thread that builds the
	 * adapter and delivers the delayed selection messages there.
	 */
	public Handler handler;

	// marker for the host that is told about a picked author
	public interface SelectionCallback {
	}

	public ArrayList<Address2> selectedItems;

	public void setSelectionCallback(SelectionCallback callback) {
		// Held weakly so the adapter does not keep the host alive; once the reference is cleared,
		// clicks still record authors but skip the callback.
		this.callbackRef = new WeakReference<>(callback);
	}

	public WeakReference<SelectionCallback> callbackRef;

	public AuthorListAdapter(Context context, Cursor c, int flags) {
		super(c);
		new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		selectedItems = new ArrayList<>();              // initialize list for selected authors

		this.handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// What 1 marks a picked author; the callback must be a FilterDialogFragment, or
				// the cast throws ClassCastException.
				if (msg.what == 1) {
					if (callbackRef.get() != null) {
						Object callback = callbackRef.get();
						Address2 author = (Address2) msg.obj;
						FilterDialogFragment dialog = (FilterDialogFragment) callback;
						if (dialog.listenerRef.get() != null) {
							dialog.listenerRef.get().onCategoriesChanged(dialog, dialog.authorsAdapter.selectedItems, dialog.filterType);
						}

						// The dialog is dismissed even when its listener is gone, so each handled
						// pick closes it.
						dialog.dismiss();
					}
				}
			}
		};
	}


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_list_item, parent, false);
		return new AuthorViewHolder(view);
	}

	@Override
	public void bindView(RecyclerView.ViewHolder holder, Cursor cursor) {
		AuthorViewHolder viewHolder = (AuthorViewHolder) holder;

		// Author fields are stored in Address2 slots: byline in state, id in street, mail id in
		// city, name in zip, profile id in country.
		Address2 author = new Address2();
		author.setState(cursor.getString(cursor.getColumnIndex("author_byline")));
		author.setStreet(cursor.getString(cursor.getColumnIndex("author_id")));
		author.setCity(cursor.getString(cursor.getColumnIndex("author_mailid")));
		author.setZip(cursor.getString(cursor.getColumnIndex("author_name")));
		String profileId = cursor.getString(cursor.getColumnIndex("author_profileid"));
		author.setCountry(profileId);

		viewHolder.nameView.setText(cursor.getString(cursor.getColumnIndex("author_name")));

		// The default icon is set first so a recycled row does not show the previous author's
		// picture while the new image loads.
		viewHolder.imageView.setImageResource(R.drawable.ic_default_author);

		// Example: profile id 42 gives the host string + "/image.php?uid=42&type=profile"; a null
		// id is concatenated as the text "null".
		String ImageUrl = viewHolder.itemView.getContext().getString(R.string.host_profile_images) + "/image.php?uid=" + profileId + "&type=profile";
		ImageLoader.getInstance().displayImage(ImageUrl, viewHolder.imageView);
		// Click handling reads this keyed tag back to learn which author the row holds.
		viewHolder.itemView.setTag(R.string.view_tag_listitem, author);
	}

	@Override
	public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
		// Two controls share this listener: the radio button carries the author in the keyed tag,
		// while the checkbox carries it in its parent view's plain tag.
		int viewId = checkBox.getId();
		switch (viewId) {
			case R.id.radioButton:
				Address2 mediaItem = (Address2) checkBox.getTag(R.string.view_tag_listitem);
				// Checking adds the author without checking whether it is already present, so the
				// list can hold duplicates.
				if (isChecked) {
					if (mediaItem != null)
						selectedItems.add(mediaItem);
					if (callbackRef.get() != null && mediaItem != null) {
						handler.sendMessageDelayed(Message.obtain(handler, 1, mediaItem), 300);
					}
				} else {
					// ArrayList.remove drops only the first equal entry.
					if (selectedItems.contains(mediaItem))
						selectedItems.remove(mediaItem);
				}
				break;
			case R.id.chekbox_item:
				if (isChecked) {
					if (((View)checkBox.getParent()).getTag() != null)
						selectedItems.add((Address2) ((View)checkBox.getParent()).getTag());
				} else {
					if (selectedItems.contains(((View)checkBox.getParent()).getTag()))
						selectedItems.remove(((View)checkBox.getParent()).getTag());
				}
				break;
		}
	}

	/**
	 * Holds one row's views and treats a click on the whole row like a radio selection.
	 */
	public class AuthorViewHolder extends ViewHolder implements View.OnClickListener {
		public View itemView;
		public ImageView imageView;
		public TextView nameView;


		public AuthorViewHolder(View view) {
			super(view);
			itemView = view;
			imageView = (ImageView) view.findViewById(R.id.image_section_list);
			nameView = (TextView) view.findViewById(R.id.tv_section_item_title);

			itemView.setOnClickListener(this);
		}


		@Override
		public void onClick(View view) {
			Address2 mediaItem = (Address2) view.getTag(R.string.view_tag_listitem);
			if (mediaItem != null)
				selectedItems.add(mediaItem);
			if (callbackRef.get() != null && mediaItem != null) {
				handler.sendMessageDelayed(Message.obtain(handler, 1, mediaItem), 300);
			}

		}
	}
}
