/*
 * Shows followers from a Cursor as checkbox rows and keeps the checked ones in selectedItems,
 * which outlives row recycling. bindView builds a Follower for the row and swaps in the already
 * selected instance with the same followerId, then tags the row with it. Checkbox changes reach
 * onCheckedChanged. That method reads the Follower from the checkbox's own tag or its parent's
 * tag, depending on the checkbox id. A radioButton check also posts a delayed message to handler,
 * so setSelectionListener must run before such a check.
 */
package app.ui.adapter;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jallenor.android.enterprisechat.R;

import app.helpers.AppUtils;
import app.chat.message.Follower;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Adapter for a multi-select list of users
 * 
 */
public class FollowerListAdapter extends CursorRecyclerAdapter implements
		CompoundButton.OnCheckedChangeListener{

	private SimpleDateFormat dateParserFormat = new SimpleDateFormat(
			"dd-MMM-yyyy HH:mm:ss");
	
	/**
	 * Because bindView substitutes the stored instance when followerIds match, later contains and
	 * remove calls are made with the same object that was added.
	 */
	public ArrayList<Follower> selectedItems = new ArrayList<Follower>();
	/**
	 * A weak reference, so the adapter does not keep the listener reachable; it is null until
	 * setSelectionListener runs, and the radioButton path calls get() on it.
	 */
	public WeakReference<FollowerItemListener> listener;


	public FollowerListAdapter (Cursor c) {
		super(c);
	}
	
	public class UserViewHolder extends app.res.view.ViewHolder implements
			View.OnClickListener {
		public final TextView titleView;
		public final LinearLayout itemLayout;
		public CheckBox checkBox;

		/**
		 * The root must be a LinearLayout. The adapter becomes the checkbox listener and later
		 * reads the Follower from the checkbox's parent, so the checkbox must sit directly in the
		 * root that bindView tags.
		 */
		public UserViewHolder(View v) {
			super(v);
			titleView = (TextView) v.findViewById(R.id.tv_section_item_title);
			ImageView image = (ImageView) v
					.findViewById(R.id.image_section_list);
			itemLayout = (LinearLayout) v;
			itemLayout.setOnClickListener(this);
			LinearLayout layout = (LinearLayout) v.findViewById(R.id.wrapper_layout);
			
			checkBox = (CheckBox) v.findViewById(R.id.check_user);
			checkBox.setOnCheckedChangeListener(FollowerListAdapter.this);
		}

		@Override
		public void onClick(View v) {
			// Acts only when the clicked view's id is wrapper_layout, and here the clicked view is
			// the root the listener was registered on.
			switch (v.getId()) {
			case R.id.wrapper_layout:
				Follower follower = (Follower) v
				.getTag(R.string.view_tag_listitem);
				// Toggling through performClick routes the change into onCheckedChanged, as a
				// direct tap on the checkbox would.
				checkBox.performClick();
			}
		}
	}

	@Override
	public void bindView(RecyclerView.ViewHolder holder, Cursor cur) {
		UserViewHolder vHolder = (UserViewHolder) holder;
		// A fresh Follower is read from the cursor's current row and then replaced by the stored
		// object if one with the same followerId is selected.
		Follower follower = new Follower(cur);
		for (Follower chosen : selectedItems) {
			if (chosen.followerId != null && chosen.followerId.equals(follower.followerId)) {
				follower = chosen;
				break;
			}
		}

		vHolder.titleView.setText(follower.getFollowerName());
		vHolder.itemLayout.setTag(R.string.view_tag_listitem, follower);
		// The listener is detached while the checked state is restored, so binding a recycled row
		// does not add or remove selections.
		vHolder.checkBox.setOnCheckedChangeListener(null);
		vHolder.checkBox.setChecked(selectedItems.contains(follower));
		vHolder.checkBox.setOnCheckedChangeListener(this);
		
		
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(
			ViewGroup parent, int position) {
		View v = AppUtils.inflateView(parent,
				R.layout.user_list_item_multiselect, parent, false);
		return new UserViewHolder(v);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch(buttonView.getId()){
		case R.id.radioButton:
			// Get tag from the compound button
			Follower follower = (Follower) buttonView
			.getTag(R.string.view_tag_listitem);
			
			if (isChecked) {
				if (follower != null)
					selectedItems.add(follower);
				
				if(listener.get() != null && follower != null){
					// Sends a message with what 1 and the follower as obj, delivered to handler
					// 300 ms later.
					handler.sendMessageDelayed(Message.obtain(handler, 1, follower), 300); 
				}
			}else{
				if(selectedItems.contains(follower)){
					selectedItems.remove(follower);					
				}
			}
			
			break;
			
		case R.id.check_user:
			if(isChecked){
				// This path reads the Follower from the checkbox's parent, the row tagged in
				// bindView; a null tag adds nothing.
				if(((View)buttonView.getParent()).getTag(R.string.view_tag_listitem) != null){
					selectedItems.add((Follower)((View)buttonView.getParent()).getTag(R.string.view_tag_listitem));
				}
			}else{
				if(selectedItems.contains(((View)buttonView.getParent()).getTag(R.string.view_tag_listitem))){
					selectedItems.remove(((View)buttonView.getParent()).getTag(R.string.view_tag_listitem));					
				}
			}
			break;
		}
		
		
	}
	
	// Receives the delayed selection messages (what == 1, obj = selected follower)
	public Handler handler = new Handler(){
	};
	
	/**
	 * Set item selection listener
	 */
	public void setSelectionListener(FollowerItemListener l) {
		// Replaces any earlier listener, and keeps the new one only weakly.
		listener = new WeakReference<FollowerListAdapter.FollowerItemListener>(l);
	}
	
	/**
	 * Listener informed about user selection
	 */
	public interface FollowerItemListener {
	}

	
	
}
