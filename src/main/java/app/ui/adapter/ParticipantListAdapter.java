/*
 * Shows the participants of a conversation as a RecyclerView list with three row kinds, chosen by
 * each item's flags: participant rows, an "Invited Contacts" heading and an exit button.
 * Participant rows take their label, icons and icon visibility from the participant's fields, the
 * current user's role and the conversation id. Taps and context-menu choices are checked against
 * that role and forwarded to listener or to the presenter fragment. conversationId and
 * conversationType are read when holders are created, so they must be set before the list first
 * lays out. On the first bind of row 0 for a role-1 user, a chain of three tooltips runs:
 * showTooltip stores an index in the tooltip, and onTooltipClose reads it back to show the next
 * one.
 */
package app.ui.adapter;

import app.chat.ui.ConversationFragment;
import app.chat.ui.ProfileDetailFragment;
import app.chat.message.Conversation;
import app.chat.message2.ChatUtils;
import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;
import app.res.view.ViewHolder;
import app.ui.tooltip.TooltipBase;
import app.ui.tooltip.TooltipBuilder;
import app.ui.tooltip.TooltipCache;
import app.ui.tooltip.TooltipCallback;
import app.ui.tooltip.TooltipController;
import app.ui.tooltip.TooltipGravity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.ContactsMapProvider;
import com.jallenor.android.journalism.ui.ProfileImagePreview;
import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.ui.navdrawer.AbstractNavDrawerActivity;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * Participants list adapter that displays the participants of a conversation.
 * <p>
 * Each participant row offers admin, write access and delete actions. Participants with admin level 2
 * get the admin-plus icon. Tooltips explain the admin, write access and delete actions.
 */
public class ParticipantListAdapter extends ListBaseAdapter
        implements TooltipCallback {

    /**
     * The same list given to the base class; its positions drive the count, the view types and
     * binding, and a null entry yields view type 0 and is left unbound.
     */
    public List<Conversation> items4;
    public int layoutId;
    public Context context;
    /**
     * Substrings of this id change behaviour: "_1_1_" hides row actions, and "topic." or "guru."
     * trims the context menu to Profile.
     */
    public String conversationId = "";
    /**
     * Roles used are 0, 1 and 2: 0 cannot act on other participants, 1 can act on participants
     * below admin level 2, and 2 can act on all of them.
     */
    public int userRole;
    /**
     * Receives the row actions: admin, write access, hide, message, profile and add to contacts.
     */
    public ActionListener2 listener;
    public ConversationFragment presenter;
    /**
     * Row 0's holder, stored just before the first tooltip; showTooltip reads its icons, so it
     * must be set before any tooltip is shown.
     */
    public ParticipantViewHolder tooltipHolder;
    /**
     * 1 shows the exit button; 2 hides the exit button and the row actions. Holders read it only
     * when they are built.
     */
    public int conversationType = 1;

    /**
     * The presenter supplies the confirm dialog, phone calls and the child fragment manager for
     * the profile popup, and context must be an Activity for the image preview to start.
     */
    public ParticipantListAdapter(ConversationFragment presenter, Context context, List<Conversation> list, int listItemLayout, String convId) {
        super(list);
        this.items4 = list;
        this.context = context;
        this.layoutId = listItemLayout;
        this.conversationId = convId;
        this.presenter = presenter;
    }

    /**
     * Icons follow the new role on the next bind, but exit-button text already chosen when the
     * holder was created stays as it is.
     */
    public void setUserRole(int userRole) {
        this.userRole = userRole;
    }

    public boolean isCurrentUser(Conversation conversation) {
        // Compares the stored "email" setting with the participant's profileId, so the user's own
        // row is found by profile id; a null participant never matches.
        String email = RediffApplication.appHelper.getString("email", "");
        if (conversation != null && email.equals(conversation.profileId)) return true;
        return false;
    }

    public int getUserRole() {
        return userRole;
    }

    @Override
    public void onTooltipShown(TooltipBase tooltip) {

    }

    @Override
    public void onTooltipClose(TooltipBase tooltip, boolean msg1, boolean msg2) {
        // Every tooltip comes from showTooltip through a TooltipController whose id is the index
        // passed there.
        int index = ((TooltipController) tooltip).tooltipId;
        // Indices run 0, 1, 2: closing the write-access tip (0) shows the admin tip (1), closing
        // that shows the delete tip (2), and closing tip 2 ends the chain.
        if (index < 2) {
            index++;
            showTooltip(index);
        }
    }

    @Override
    public void onTooltipFailed(TooltipBase tooltip) {

    }

    @Override
    public void onTooltipHidden(TooltipBase tooltip) {
    }

    public class ParticipantViewHolder extends ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
        public CircleImageView profileImage;
        public ImageView adminIcon;
        public ImageView editIcon;
        public ImageView deleteIcon;
        public TextView nameText;
        public TextView mobileText;
        public RelativeLayout actionLayout;
        public Conversation participant;
        public View itemView;

        public ParticipantViewHolder(View itemView) {
            super(itemView);
            profileImage = (CircleImageView) itemView.findViewById(R.id.cimgv_profile_image);
            nameText = (TextView) itemView.findViewById(R.id.profilename);
            mobileText = (TextView) itemView.findViewById(R.id.mobile_no);
            actionLayout = (RelativeLayout) itemView.findViewById(R.id.rl_user_action);
            adminIcon = (ImageView) itemView.findViewById(R.id.adminuser);
            editIcon = (ImageView) itemView.findViewById(R.id.rwuser);
            deleteIcon = (ImageView) itemView.findViewById(R.id.deleteuser);
            this.itemView = itemView;

            // With actions hidden the three icons get no click listener, so only the name and the
            // profile image react to taps.
            if (conversationId.contains("_1_1_") || conversationType == 2) {
                actionLayout.setVisibility(View.GONE);
            } else {
                adminIcon.setOnClickListener(this);
                editIcon.setOnClickListener(this);
                deleteIcon.setOnClickListener(this);
            }
            nameText.setOnClickListener(this);
            profileImage.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The participant always comes from the admin icon's tag, set in onBindViewHolder,
            // whichever view was tapped.
            this.participant = (Conversation) adminIcon.getTag();
            // on the own row only delete is allowed; other rows depend on the user role and the participant's admin level
            boolean show;
            if (isCurrentUser(participant)) {
                show = v.getId() == R.id.deleteuser;
            } else {
                // For example, role 1 with a participant at admin level 2 gives false, role 2
                // gives true for any participant, and role 0 always gives false.
                show = userRole != 0 && (userRole == 2 || participant.adminLevel != 2);
            }

            // The profile image opens a popup even without permission; show then only chooses the
            // popup mode. A tap on the name matches no case, so it does nothing when permitted and
            // shows the toast otherwise.
            if (show || v.getId() == R.id.cimgv_profile_image) {
                switch (v.getId()) {
                    case R.id.adminuser:
                        ((ActionListener2) listener).onEditUser(participant);
                        break;
                    case R.id.rwuser:
                        ((ActionListener2) listener).onToggleWriteAccess(participant);
                        break;
                    case R.id.deleteuser:
                        // Deleting one's own row asks the presenter for confirmation instead of
                        // hiding the participant.
                        if (isCurrentUser(participant)) {
                            presenter.showConfirmDialog();
                        } else
                            ((ActionListener2) listener).onHideUser(participant);
                        break;
                    case R.id.cimgv_profile_image:

                        ProfileDetailFragment.ItemActionListener mListener = new ProfileDetailFragment.ItemActionListener() {
                            @Override
                            public void onItemAction(ProfileDetailFragment fragment, View view, int actionCode) {

                                // Nothing happens, not even dismissing the popup, when the
                                // participant has no profile id.
                                if (participant.profileId != null && !participant.profileId.isEmpty()) {
                                    // Code 1 opens a chat and code 4 previews the full-size
                                    // profile picture; any other code only dismisses the popup.
                                    switch (actionCode) {
                                        case 1:
                                            view.setTag(R.id.conv_title, participant);
                                            ((ActionListener2) listener).onOpenChat(participant);
                                            break;
                                        case 4:
                                            Intent intent = new Intent(context, ProfileImagePreview.class);
                                            String imageUrl = JournalUtils.buildProfilePictureUrl(participant.profileId, "original");
                                            intent.putExtra("data", imageUrl);
                                            intent.putExtra("convTitle", participant.displayName);
                                            intent.putExtra("isProfile", "otherProfileImage");
                                            // With no picture URL no activity is started, but the
                                            // popup is still dismissed.
                                            if (imageUrl == null || imageUrl.isEmpty()) {
                                            } else
                                                ((Activity) context).startActivityForResult(intent, 111);
                                            break;
                                    }
                                    fragment.dismiss();
                                }
                            }
                        };

                        //the popup options depend on whether the user may act on this participant
                        if (show)
                            ChatUtils.showProfilePopup(context, presenter.getChildFragmentManager(), participant, v, 1, mListener);
                        else
                            ChatUtils.showProfilePopup(context, presenter.getChildFragmentManager(), participant, v, 0, mListener);
                        break;
                }
            } else
                Toast.makeText(context, "You do not have required permission to perform this action.", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {

            // The participant comes from the row view's tag, set during binding; the user's own
            // row gets no menu.
            Conversation participant = (Conversation) view.getTag();
            if (isCurrentUser(participant)) return;
            ContentResolver resolver = context.getContentResolver();

            // Looks up the participant's profile id in the contacts map provider to decide whether
            // the participant is already a contact.
            Cursor cursor = resolver.query(ContactsMapProvider.contentUri, null,
                    "prcId=?",
                    new String[]{participant.profileId}, null);
            String nameString = participant.displayName;
            boolean contactExists = false;
            // Only the presence of a first row matters; the cursor is closed on both paths.
            if (cursor != null && cursor.moveToNext()) {
                contactExists = true;
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }
            // Menu ids used by onMenuItemClick: 1 Profile, 2 Message, 3 Call, 4 Add to Contacts.
            MenuItem item = contextMenu.add(0, 1, 0, "Profile");
            item.setOnMenuItemClickListener(this);

            // Conversations whose id contains "topic." or "guru." offer only Profile.
            if (!conversationId.contains("topic.") && !conversationId.contains("guru.")) {
                // A known contact is labelled by display name; otherwise the participant's mobile
                // is shown.
                if (contactExists) {
                    item = contextMenu.add(0, 2, 0, AppUtils.concatPair("Message ", nameString));
                    item.setOnMenuItemClickListener(this);
                } else {
                    item = contextMenu.add(0, 2, 0, AppUtils.newBuilderWith("Message ").append(participant.mobile).toString());
                    item.setOnMenuItemClickListener(this);
                }

                // Call is offered only for known contacts and Add to Contacts only for others, so
                // ids 3 and 4 never appear together.
                if (contactExists) {
                    item = contextMenu.add(0, 3, 0, AppUtils.concatPair("Call ", nameString));
                    item.setOnMenuItemClickListener(this);
                } else {
                    item = contextMenu.add(0, 4, 0, "Add to Contacts");
                    item.setOnMenuItemClickListener(this);
                }
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {

            // Uses the row view's tag, which onBindViewHolder set to the same participant as the
            // menu.
            Conversation participant = (Conversation) itemView.getTag();
            if (menuItem.getItemId() == 3) {
                // The number is looked up through the presenter by profile id before the call is
                // placed.
                String number = ConversationFragment.queryPhoneNumber(presenter, participant.profileId);
                presenter.callNumber(number);
            } else if (menuItem.getItemId() == 2) {
                ((ActionListener2) listener).onOpenChat(participant);
            } else if (menuItem.getItemId() == 1) {
                ((ActionListener2) listener).onOpenGuru(participant);
            } else if (menuItem.getItemId() == 4) {
                ((ActionListener2) listener).onAddContact(participant);
            } else
                return false;
            // Returning false for other ids lets the menu system go on handling them.
            return true;
        }
    }

    /**
     * Static row with fixed text and no binding; onCreateViewHolder also uses it for any unknown
     * view type.
     */
    public class HeadingViewHolder extends ViewHolder {
        public HeadingViewHolder(View v) {
            super(v);
            TextView tView = (TextView) v.findViewById(R.id.md_inviteduser_text);
            tView.setText("Invited Contacts");

        }
    }

    /* Binds a participant row. On the first row the action tooltips are shown once,
     * if they were not shown before and the current user role is 1.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only participant rows are bound; heading and button rows are set up entirely in their
        // holders.
        if (items4.get(position) == null || items4.get(position).flags != ViewType.VIEW_PARTICIPANT.ordinal())
            return;
        ParticipantViewHolder viewHolder = (ParticipantViewHolder) holder;
        Conversation participant = items4.get(position);
        // All four tags hold the participant, because onClick reads the admin icon's tag and the
        // context menu reads the row's tag.
        viewHolder.itemView.setTag(participant);
        viewHolder.nameText.setTag(participant);
        viewHolder.editIcon.setTag(participant);
        viewHolder.deleteIcon.setTag(participant);
        viewHolder.adminIcon.setTag(participant);

        // With a mobile number the number becomes the bold-free main label and the display name
        // goes in brackets below it; the user's own row, labelled "You", keeps the single bold
        // name.
        String nameString = participant.mobile;
        String displayName = participant.displayName;
        // The display name falls back to name and then to profileId when it is null or blank.
        if (displayName == null || "".equalsIgnoreCase(displayName.trim())) {
            displayName = participant.name;
            if (displayName == null || "".equalsIgnoreCase(displayName.trim()))
                displayName = participant.profileId;

        }
        String tempId = participant.profileId;
        // Rows without a profile id load no picture and show only the bold display name.
        if (!"".equalsIgnoreCase(tempId)) {
            String imgUrl = JournalUtils.buildProfilePictureUrl(tempId, "100X100");
            // The person placeholder is used both while loading and on failure.
            ChatUtils.loadImageWithGlide(context, viewHolder.profileImage, imgUrl, R.drawable.ic_new_person, R.drawable.ic_new_person);
            if (nameString != null && !nameString.isEmpty() && !displayName.equals("You")) {
                viewHolder.nameText.setText(nameString);
                viewHolder.nameText.setTypeface(null, Typeface.NORMAL);
                viewHolder.mobileText.setText("(" + displayName + ")");
                viewHolder.mobileText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.nameText.setText(displayName);
                viewHolder.nameText.setTypeface(null, Typeface.BOLD);
                viewHolder.mobileText.setVisibility(View.GONE);
            }

        } else {
            if (displayName != null && !displayName.isEmpty()) {
                viewHolder.nameText.setText(displayName);
                viewHolder.nameText.setTypeface(null, Typeface.BOLD);
            } else {

                viewHolder.nameText.setText(displayName);
                viewHolder.nameText.setTypeface(null, Typeface.BOLD);
            }
            viewHolder.mobileText.setVisibility(View.GONE);
        }

        int role = getUserRole();
        // Icons for other participants depend on the viewer's role; the user's own row always
        // shows its own admin and write levels.
        if (!isCurrentUser(participant)) {
            switch (role) {
                case 0:
                    // A role-0 user sees only the admin level of others, and the edit and delete
                    // icons are hidden here.
                    viewHolder.editIcon.setVisibility(View.INVISIBLE);
                    viewHolder.deleteIcon.setVisibility(View.INVISIBLE);
                    if (participant.adminLevel == 1)
                        viewHolder.adminIcon.setImageResource(R.drawable.ic_admin_black_24dp);
                    else if (participant.adminLevel == 2)
                        viewHolder.adminIcon.setImageResource(R.drawable.ic_adminplus_black_24dp);
                    else
                        viewHolder.adminIcon.setImageResource(R.drawable.ic_admin_grey_24dp);
                    break;
                case 1:
                    if (participant.adminLevel == 1)
                        viewHolder.adminIcon.setImageResource(R.drawable.ic_admin_black_24dp);
                    else if (participant.adminLevel == 2)
                        viewHolder.adminIcon.setImageResource(R.drawable.ic_adminplus_black_24dp);
                    else
                        viewHolder.adminIcon.setImageResource(R.drawable.ic_admin_grey_24dp);

                    // Write level 1 shows the black edit icon, any other value the grey one.
                    if (participant.writeLevel == 1)
                        viewHolder.editIcon.setImageResource(R.drawable.ic_edit_black_24dp);
                    else
                        viewHolder.editIcon.setImageResource(R.drawable.ic_edit_grey_24dp);

                    break;
                case 2:
                    if (participant.adminLevel == 1)
                        viewHolder.adminIcon.setImageResource(R.drawable.ic_admin_black_24dp);
                    else if (participant.adminLevel == 2)
                        viewHolder.adminIcon.setImageResource(R.drawable.ic_adminplus_black_24dp);
                    else
                        viewHolder.adminIcon.setImageResource(R.drawable.ic_admin_grey_24dp);

                    if (participant.writeLevel == 1)
                        viewHolder.editIcon.setImageResource(R.drawable.ic_edit_black_24dp);
                    else
                        viewHolder.editIcon.setImageResource(R.drawable.ic_edit_grey_24dp);
                    break;
            }
        } else {
            if (participant.adminLevel == 1)
                viewHolder.adminIcon.setImageResource(R.drawable.ic_admin_black_24dp);
            else if (participant.adminLevel == 2)
                viewHolder.adminIcon.setImageResource(R.drawable.ic_adminplus_black_24dp);
            else
                viewHolder.adminIcon.setImageResource(R.drawable.ic_admin_grey_24dp);

            if (participant.writeLevel == 1)
                viewHolder.editIcon.setImageResource(R.drawable.ic_edit_black_24dp);
            else
                viewHolder.editIcon.setImageResource(R.drawable.ic_edit_grey_24dp);
        }

        // Tooltips start only from row 0 and only for role 1.
        if (position == 0) {
            if (getUserRole() == 1) {
                String isToolTipShown = AbstractNavDrawerActivity.getSetting(context, "tooltip_conv_settings", "false");
                // The setting is saved as "true" before the tooltip is shown, so later binds of
                // row 0 never start the chain again.
                if (isToolTipShown.equals("false")) {
                    tooltipHolder = viewHolder;
                    AbstractNavDrawerActivity.setPreference(context, "tooltip_conv_settings", "true");
                    showTooltip(0);
                }
            }
        }

        // Runs after the role switch, so the admin and edit icon visibility set here overrides
        // what was set there.
        if (participant.profileId.equals("")) {
            viewHolder.adminIcon.setVisibility(View.INVISIBLE);
            viewHolder.editIcon.setVisibility(View.INVISIBLE);
        } else if (conversationId.contains("_1_1_")) {
            viewHolder.adminIcon.setVisibility(View.INVISIBLE);
            viewHolder.editIcon.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.adminIcon.setVisibility(View.VISIBLE);
            viewHolder.editIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows one step of the tooltip chain on tooltipHolder's icons: 0 points at the edit icon, 1
     * at the admin icon, 2 at the delete icon, and any other index behaves like 0.
     */
    public void showTooltip(int conversationIndex) {

        // Every switch branch replaces this value.
        View view = tooltipHolder.adminIcon;
        String message;
        TooltipCache tooltipCache = TooltipCache.DEFAULT;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        switch (conversationIndex) {
            case 1:
                view = tooltipHolder.adminIcon;
                // Texts come from the application's stored strings, with the given text as
                // default.
                message = RediffApplication.appHelper.getString("tooltip_conv_admin",
                        "Tap to make user as admin for this group");
                break;
            case 0:
                view = tooltipHolder.editIcon;
                message = RediffApplication.appHelper.getString("tooltip_conv_rw",
                        "Tap to assign write access to user");
                break;
            case 2:
                view = tooltipHolder.deleteIcon;
                message = RediffApplication.appHelper.getString("tooltip_conv_delete",
                        "Tap to delete this user");
                break;
            default:
                view = tooltipHolder.editIcon;
                message = RediffApplication.appHelper.getString("tooltip_conv_rw",
                        "Tap to assign write access to user");
        }

        // The index given here is what onTooltipClose reads back from the controller to pick the
        // next step.
        TooltipBuilder builder = new TooltipBuilder(conversationIndex);
        builder.anchor(view, TooltipGravity.RIGHT);
        // Uses the default close policy with 5000 as its time value.
        builder.closePolicy(tooltipCache, 5000L);
        builder.checkNotBuilt();
        builder.text = message;
        builder.checkNotBuilt();
        builder.showArrow = true;
        // At most half the screen width; for example, 1080 px gives 540.
        int offset = metrics.widthPixels / 2;
        builder.checkNotBuilt();
        builder.maxWidth = offset;
        builder.checkNotBuilt();
        // With this adapter as callback, closing the tooltip reaches onTooltipClose and continues
        // the chain.
        builder.callback = this;
        builder.build();

        // The built settings are handed to a controller, which displays the tooltip.
        TooltipController controller = new TooltipController(context, builder);
        controller.show();
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives no rows.
        if (items4 == null || items4.size() == 0) return 0;
        return items4.size();
    }

    @Override
    public int getItemViewType(int position) {

        // Item flags hold ViewType ordinals; null items give 0, the participant type.
        if (items4.get(position) != null)
            return items4.get(position).flags;
        else
            return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        ViewHolder holder;

        // Participant rows use the layout passed to the constructor, the button row uses the exit
        // layout, and any other type gets the heading.
        if (viewType == ViewType.VIEW_PARTICIPANT.ordinal()) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(layoutId, parent, false);
            holder = new ParticipantViewHolder(v);
        } else if (viewType == ViewType.VIEW_BUTTON.ordinal()) {
            View v = AppUtils.inflateView(parent, R.layout.deleteuser_layout, parent, false);
            holder = new ExitButtonViewHolder(v);
        } else {
            View v = AppUtils.inflateView(parent, R.layout.group_invited_userlist_heading, parent, false);
            holder = new HeadingViewHolder(v);
        }
        return holder;
    }

    /**
     * Row with the exit button, whose text and visibility are fixed when the holder is created.
     */
    public class ExitButtonViewHolder extends ViewHolder implements View.OnClickListener {

        public Button exitButton;

        public ExitButtonViewHolder(View v) {
            super(v);
            exitButton = (Button) v.findViewById(R.id.exitgroupbutton);
            exitButton.setOnClickListener(this);

            if (conversationType == 1) {
                exitButton.setVisibility(View.VISIBLE);
                // Role 1 sees "Delete Conversation"; every other role sees "Leave Conversation".
                if (userRole == 1)
                    exitButton.setText("Delete Conversation");
                else
                    exitButton.setText("Leave Conversation");
            } else
                exitButton.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View view) {

            if (view.getId() == R.id.exitgroupbutton) {
                // Same confirmation as deleting one's own participant row.
                presenter.showConfirmDialog();
            }
        }
    }

    /**
     * Ordinals 0, 1 and 2 are the values stored in each item's flags, so reordering these
     * constants changes which row kind an item gets.
     */
    public enum ViewType {
        VIEW_PARTICIPANT,
        VIEW_HEADING,
        VIEW_BUTTON
    }

    /**
     * Each callback gets the participant taken from the tapped row's tags; onOpenChat is reached
     * both from popup code 1 and from the Message menu item.
     */
    public interface ActionListener2 {
        void onAddContact(Conversation item);

        void onEditUser(Conversation item);

        void onOpenChat(Conversation item);

        void onHideUser(Conversation item);

        void onOpenGuru(Conversation item);

        void onToggleWriteAccess(Conversation item);
    }
}
