/*
 * Binds a list of Conversation objects into RecyclerView rows inflated from one layout that must
 * contain every view the holder looks up. The adapter-wide viewType decides which avatar, badges
 * and buttons onBindViewHolder shows, and binding also stores the Conversation as a tag on the
 * root layout, the avatar container and some buttons. ConversationViewHolder routes clicks on
 * those views to actionListener, cast to ConversationListFragment. The exception is an avatar
 * click, which opens a profile popup whose actions an inline listener handles. For this to work,
 * actionListener must hold a ConversationListFragment and context must be an activity before any
 * row is clicked.
 */
package app.ui.adapter;

import app.chat.message.Conversation;
import app.chat.message2.ChatUtils;
import app.chat.ui.ConversationListFragment;
import app.chat.ui.ProfileDetailFragment;
import app.journalism.util.JournalUtils;
import com.bumptech.glide.Glide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.ContactsMapProvider;
import com.jallenor.android.journalism.ui.ProfileImagePreview;
import de.hdodenhof.circleimageview.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.List;

/**
 * Adapter for displaying list of message threads in ConversationList screen
 * 
 */
public class ChatListAdapter extends ListBaseAdapter {

	/**
	 * Cast to AppCompatActivity and Activity when an avatar is clicked, so it must be an activity
	 * context for those clicks to work.
	 */
	public Context context;
	public int layoutResId;
	/**
	 * Also handed to the base class; onBindViewHolder reads rows from this field by position.
	 */
	public List<Conversation> conversations;
	/**
	 * Applies to every row: 1720 and 1722 get their own bind branches, 1721 its own avatar-click
	 * branch, and any other value the default bind branch.
	 */
	public int viewType;
	/**
	 * Passed to ChatUtils.showProfilePopup when an avatar is clicked.
	 */
	public final FragmentManager fragmentManager;

	public interface ConversationActionListener {
	}

	public ChatListAdapter(Context context, FragmentManager fragmentManager,
			int layoutResId, List<Conversation> conversations, int viewType) {
		super(conversations);
		this.conversations = conversations;
		this.layoutResId = layoutResId;
		this.context = context;
		this.fragmentManager = fragmentManager;
		this.viewType = viewType;
	}

	/**
	 * Set from outside after construction; every click path casts it to ConversationListFragment.
	 */
	public ConversationActionListener actionListener;

	/**
	 * Looks up the row views once and registers itself as click listener on the root, edit, call
	 * and delete buttons and the avatar container, so onClick tells them apart by view id.
	 */
	public class ConversationViewHolder extends app.res.view.ViewHolder implements
			View.OnClickListener {

		public final TextView titleView, messageView, sourceView, timeView;
		public final RelativeLayout rootLayout;
		public final Button editButton;
		public final ImageButton callButton, deleteButton;
		public final CircleImageView groupImage;
		public final RelativeLayout groupImageContainer;
		public final ImageView muteIcon, callTypeIcon;

		public ConversationViewHolder(View v) {
			super(v);
			titleView = (TextView) v.findViewById(R.id.conv_title);
			messageView = (TextView) v.findViewById(R.id.conv_msg);
			editButton = (Button) v.findViewById(R.id.baddEdit);
			
			
			callButton = (ImageButton) v.findViewById(R.id.callbutton);
			deleteButton = (ImageButton) v.findViewById(R.id.deletebutton);

			TextView callDuration = (TextView) v
					.findViewById(R.id.call_duration);

			sourceView = (TextView) v.findViewById(R.id.conv_source);
			timeView = (TextView) v.findViewById(R.id.conv_time);
			groupImage = (CircleImageView) v
					.findViewById(R.id.conv_group_image);
			groupImageContainer = (RelativeLayout) v
					.findViewById(R.id.conv_group_image_container);
			muteIcon = (ImageView) v.findViewById(R.id.conv_mute);

			callTypeIcon = (ImageView) v.findViewById(R.id.sip_call_type_image);
			// The inflated layout's root must be a RelativeLayout, since the root view is cast
			// directly.
			rootLayout = (RelativeLayout) v;
			rootLayout.setOnClickListener(this);
			editButton.setOnClickListener(this);
			callButton.setOnClickListener(this);
			deleteButton.setOnClickListener(this);
			groupImageContainer.setOnClickListener(this);

		}

		@Override
		public void onClick(View v) {
			// Edit, call and delete clicks go to onItemShown, the avatar container opens the
			// popup, and the root or any other id goes to onItemHidden.
			switch (v.getId()) {
			case R.id.baddEdit:
				((ConversationListFragment) actionListener).onItemShown(v);
				
				break;

			case R.id.callbutton:
				((ConversationListFragment) actionListener).onItemShown(v);
				break;
			case R.id.deletebutton:
				((ConversationListFragment) actionListener).onItemShown(v);
				break;
			case R.id.conv_group_image_container:

				String image = "";
				// This is the plain tag set on groupImageContainer in onBindViewHolder.
				final Conversation conversation = (Conversation) v.getTag();
				if (viewType == 1721) {
					// Writes the label into refId on the list's own Conversation object, so the
					// change stays in the list after the click.
					conversation.refId = conversation.label;
					image = JournalUtils.buildProfilePictureUrl(conversation.refId, "100X100");
				} else if (viewType == 1720) {
					// One-to-one conversations have "_1_1_" in the cid
					String cid = conversation.cid;

					if (cid != null && cid.contains("_1_1_")) {

						image = JournalUtils.buildProfilePictureUrl(conversation.refId, "100X100");
					}

				}

				// Leaves without a popup when no URL was built or refId is empty; for example,
				// viewType 1720 with a cid lacking "_1_1_" keeps image as "".
				if (image == null || image.isEmpty() || conversation.refId == null || conversation.refId.isEmpty())
					return;

				String imageDetailName = conversation.name;

				final String profileImageUrl = image;

				((AppCompatActivity) context).overridePendingTransition(0, 0);

				// The popup calls back with an action code. Code 1 tags the view with the
				// conversation under conv_title and forwards it to onItemHidden. Code 4 opens
				// ProfileImagePreview for a result with request code 111.
				ProfileDetailFragment.ItemActionListener itemActionListender = new ProfileDetailFragment.ItemActionListener() {

					@Override
					public void onItemAction(ProfileDetailFragment fragment,
							View view, int action) {
						// refId is read again when the action fires rather than when the popup
						// opened; on an empty refId the method returns before dismiss is reached.
						if (conversation.refId == null
								|| conversation.refId.isEmpty())
							return;

						switch (action) {
						case 1:
							view.setTag(R.id.conv_title, conversation);
							((ConversationListFragment) actionListener)
									.onItemHidden(view);
							break;
						case 4:
							Intent intent = new Intent(context,
									ProfileImagePreview.class);
							// ProfileImagePreview receives the URL under "data", the conversation
							// name under "convTitle", and the fixed marker "otherProfileImage"
							// under "isProfile".
							intent.putExtra("data", profileImageUrl);
							intent.putExtra("convTitle", conversation.name);
							intent.putExtra("isProfile", "otherProfileImage");
							if (profileImageUrl != null
									&& !profileImageUrl.isEmpty()) {
								((Activity) context).startActivityForResult(
										intent, 111);
							}
							break;
						default:
							break;
						}
						fragment.dismiss();
					}
				};

				// The popup is given the conversation with displayName set to name just before the
				// call.
				conversation.displayName = conversation.name;
				ChatUtils.showProfilePopup(context, fragmentManager,
						conversation, v, 1,
						itemActionListender);
				break;
			default:
				((ConversationListFragment) actionListener).onItemHidden(v);
				break;

			}
		}

	}

	/**
	 * Fills the row in stages: title, label and edit button; then relative time; then avatar and
	 * badges chosen by viewType; finally the view tags, plus call and delete buttons for 1722.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {

		ConversationViewHolder vHolder = (ConversationViewHolder) holder;
		Conversation convo = conversations.get(pos);
		vHolder.titleView.setText(convo.name);

		// With a label, sortIndex 1 to 4 shows the edit button with the
		// ContactsMapProvider.statusLabels text for that index and 5 hides it. Any other value
		// leaves the button as the recycled holder last had it.
		if (convo.label != null) {
			vHolder.messageView.setText(convo.label);
			vHolder.messageView.setVisibility(View.VISIBLE);
			int sortId = convo.sortIndex;
			if (sortId == 1
					|| sortId == 2) {

				vHolder.editButton
						.setText(ContactsMapProvider.statusLabels.get(convo.sortIndex));
				vHolder.editButton.setVisibility(View.VISIBLE);
				vHolder.editButton.setTag(R.id.baddEdit, convo);
			} else if (sortId == 3
					|| sortId == 4) {

				vHolder.editButton
						.setText(ContactsMapProvider.statusLabels.get(convo.sortIndex));
				vHolder.editButton.setVisibility(View.VISIBLE);
				vHolder.editButton.setTag(R.id.baddEdit, convo);

			} else if (sortId == 5) {
				vHolder.editButton.setVisibility(View.GONE);

			}

		} else {
			// Without a label, the edit button is hidden but still gets the text EXPLORE and that
			// String as its tag instead of a Conversation.
			vHolder.messageView.setVisibility(View.GONE);
			vHolder.editButton.setText("EXPLORE");
			vHolder.editButton.setTag(R.id.baddEdit,
					vHolder.editButton.getText().toString());
			vHolder.editButton.setVisibility(View.GONE);
		}

		// Relative time of the last message
		if ((convo.lastMessageTime != 0)
				&& (convo.lastMessage != null)
				&& (!"".equalsIgnoreCase(convo.lastMessage.trim()))) {

			// lastMessageTime is in seconds and is multiplied by 1000L for milliseconds; a message
			// 45 seconds old reads "45 seconds ago" at second resolution.
			long diff = (new Date().getTime());
			String finalDate = DateUtils.getRelativeTimeSpanString(
					convo.lastMessageTime * 1000L, diff, DateUtils.SECOND_IN_MILLIS)
					.toString();
			ChatUtils
					.logByLevel(ChatUtils.LogLevel.DEBUG, "finalDate",
							"finalDate = " + finalDate);

			// A time ahead of now produces text starting with "In ", which is replaced by "0
			// seconds ago".
			if (finalDate.contains("In ")) {
				finalDate = new String();
				finalDate = 0 + " seconds ago";

				ChatUtils
						.logByLevel(ChatUtils.LogLevel.DEBUG, "finalDate",
								"Changing date = " + finalDate);
			}

			try {
				// Decodes percent escapes and turns plus signs into spaces; UTF-8 is a charset
				// every Java runtime must support, so the catch is not reached.
				finalDate = URLDecoder.decode(finalDate, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			vHolder.timeView.setText(finalDate);
			vHolder.timeView.setVisibility(View.VISIBLE);

		} else {
			vHolder.timeView.setVisibility(View.GONE);
		}

		// Only this view type shows the mute icon, when notes equals "mute", and an unread badge,
		// so a count of 3 reads "3  Unread".
		if (viewType == 1720) {

			if ("mute".equals(convo.notes)) {
				vHolder.muteIcon.setVisibility(
						View.VISIBLE);
			} else {
				vHolder.muteIcon.setVisibility(View.GONE);
			}

			if (convo.unreadCount > 0) {
				vHolder.sourceView.setVisibility(View.VISIBLE);
				vHolder.sourceView.setText(convo.unreadCount + "  Unread");
			} else {
				vHolder.sourceView.setVisibility(View.GONE);
			}

			int type = convo.type;
			String image = "";
			// refId is trimmed with no null check, so every row bound under viewType 1720 needs a
			// non-null refId.
			String trimedRefId = convo.refId.trim();
			int placeHolderResourceId = R.drawable.ic_new_group;
			// A null cid goes to the else branch and loads a person avatar, as does a cid
			// containing "_1_1_"; other cids keep the group placeholder with no URL.
			if (convo.cid != null && !(convo.cid.contains("_1_1_"))) {
				placeHolderResourceId = R.drawable.ic_new_group;

			} else {

				placeHolderResourceId = R.drawable.ic_new_person;
				image = JournalUtils.buildProfilePictureUrl(trimedRefId,
						"100X100");

			}

			// With no URL, the Glide request on the image is cleared before the placeholder is
			// set, so an earlier load for a recycled row cannot overwrite it.
			if (!image.equals("")) {
				ChatUtils.loadImageWithGlide(context.getApplicationContext(),
						vHolder.groupImage, image, placeHolderResourceId,
						R.drawable.ic_new_person);
			} else {
				Glide.with(context.getApplicationContext())
						.clear(vHolder.groupImage);
				vHolder.groupImage.setImageDrawable(null);
				vHolder.groupImage.setImageResource(placeHolderResourceId);
			}

			int version = convo.version;

			// Versions 1 to 4 each choose their own icon; any other value hides the icon.
			switch (version) {
			case 1:
				vHolder.callTypeIcon.setVisibility(View.VISIBLE);
				vHolder.callTypeIcon.setImageResource(R.drawable.ic_action_following);
				break;
				
			case 2:
				vHolder.callTypeIcon.setVisibility(View.VISIBLE);
				vHolder.callTypeIcon.setImageResource(R.drawable.ic_done_all_black_24dp);
				break;

			case 3:
				vHolder.callTypeIcon.setVisibility(View.VISIBLE);
				vHolder.callTypeIcon.setImageResource(R.drawable.ic_done_all_blue_24dp);
				break;

			case 4:
				vHolder.callTypeIcon.setVisibility(View.VISIBLE);
				vHolder.callTypeIcon
						.setImageResource(androidx.appcompat.R.drawable.abc_btn_radio_to_on_mtrl_000);

				break;

			default:
				vHolder.callTypeIcon.setVisibility(View.GONE);
				break;
			}

		}

		else if (viewType == 1722) {

			int placeHolderResourceId = R.drawable.ic_new_person;
			String image = "";
			final String refId = convo.refId;

			// A refId of "group" (any case) gets the group placeholder with no load. When the URL
			// is empty, this branch sets the placeholder directly.
			if (refId == null || refId.isEmpty())
				image = "";
			else if ("group"
					.equalsIgnoreCase(refId)) {
				image = "";
				placeHolderResourceId = R.drawable.ic_new_group;
			} else {
				image = JournalUtils.buildProfilePictureUrl(convo.refId,
						"100X100");
				placeHolderResourceId = R.drawable.ic_new_person;
			}

			if (!image.equals("")) {
				ChatUtils.loadImageWithGlide(context.getApplicationContext(),
						vHolder.groupImage, image, placeHolderResourceId,
						R.drawable.ic_new_person);
			} else {
				Glide.with(context.getApplicationContext())
						.clear(vHolder.groupImage);
				vHolder.groupImage.setImageResource(placeHolderResourceId);
			}

		} else {
			// In other view types, a non-null refId only gates the load, and the URL is built from
			// label.
			if (convo.refId != null) {
				String profileImagePath = JournalUtils.buildProfilePictureUrl(
						convo.label, "100X100");
				if (!profileImagePath.equals("")) {
					ChatUtils.loadImageWithGlide(context.getApplicationContext(),
							vHolder.groupImage, profileImagePath,
							R.drawable.ic_new_person, R.drawable.ic_new_person);

				} else {
					vHolder.groupImage.setImageResource(R.drawable.ic_new_person);

				}
			}

			else {
				vHolder.groupImage.setImageResource(R.drawable.ic_new_person);
			}

		}

		// These tags are what onClick reads back: the root under the conv_title key, and the
		// avatar container as its plain tag.
		vHolder.rootLayout.setTag(R.id.conv_title, convo);
		vHolder.groupImageContainer.setTag(convo);
		// Rows of viewType 1722 replace the edit button with call and delete buttons, and both
		// buttons carry the conversation under the callbutton key.
		if (viewType == 1722) {
			vHolder.editButton.setVisibility(View.GONE);
			vHolder.callButton.setVisibility(View.VISIBLE);
			vHolder.deleteButton.setVisibility(View.VISIBLE);
			vHolder.callButton.setTag(R.id.callbutton,convo);

			vHolder.deleteButton.setTag(R.id.callbutton,
					convo);
			// convo.extra and its callType must be non-null here; an ordinal above 2 leaves the
			// icon visible with whatever image the recycled holder last had.
			vHolder.callTypeIcon.setVisibility(View.VISIBLE);
			// Call direction: received, made, missed
			switch (convo.extra.callType.ordinal()) {
			case 0:
				vHolder.callTypeIcon
						.setImageResource(R.drawable.ic_action_ic_call_received_black_48dp);
				break;
			case 1:
				vHolder.callTypeIcon
						.setImageResource(R.drawable.ic_action_ic_call_made_black_48dp);
				break;
			case 2:
				vHolder.callTypeIcon
						.setImageResource(R.drawable.ic_action_ic_call_missed_48dp);
				break;
			default:
				break;
			}

		}

	}

	/**
	 * Every row inflates the same layoutResId whatever view type RecyclerView passes in i.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
		ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "journo",
				"Position in oncreate is :" + i);
		View v = LayoutInflater.from(parent.getContext()).inflate(layoutResId,
				parent, false);
		return new ConversationViewHolder(v);
	}

}
