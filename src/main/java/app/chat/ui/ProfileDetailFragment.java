package app.chat.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.chat.message.Conversation;
import app.chat.message2.ChatUtils;
import app.journalism.util.JournalUtils;

/**
 * Profile popup of a chat member: picture, name and address, and a message button. Taps are
 * reported to itemListener as action 1 (message) or 4 (picture); the listener decides whether to
 * dismiss. badgeCount 1 offers the message button, 0 (the user's own profile, or a chat already
 * open with that person) hides it. popupBottom is the placeholder drawable for the picture.
 */
public class ProfileDetailFragment extends QuickActionDialog implements View.OnClickListener {

    public Conversation profile;
    public int badgeCount;
    public ItemActionListener itemListener;

    /**
     * ChatUtils.showProfilePopup keeps the popup it shows here, one at a time.
     */
    public static class InstanceHolder {
        public static ProfileDetailFragment instance;
    }

    public interface ItemActionListener {
        void onItemAction(ProfileDetailFragment fragment, View view, int actionId);
    }

    public interface ProfileSelectionListener {
        void onProfileSelected(Conversation profile);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // A popup recreated by the system after a restart has lost its profile.
        if (profile == null) {
            dismissAllowingStateLoss();
            return view;
        }

        String name = !TextUtils.isEmpty(profile.displayName) ? profile.displayName : profile.name;
        holder.nameView.setText(name);
        String address = !TextUtils.isEmpty(profile.label) ? profile.label : profile.refId;
        holder.emailView.setText(address);
        holder.emailView.setVisibility(TextUtils.isEmpty(address) ? View.GONE : View.VISIBLE);

        String id = !TextUtils.isEmpty(profile.profileId) ? profile.profileId : profile.refId;
        ChatUtils.loadImageWithGlide(getActivity(), holder.profileImage,
                JournalUtils.buildProfilePictureUrl(id, "original"), popupBottom, popupBottom);

        holder.messageButton.setVisibility(badgeCount == 1 ? View.VISIBLE : View.GONE);
        holder.messageButton.setOnClickListener(this);
        holder.profileImage.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (itemListener == null) {
            return;
        }
        if (v == holder.messageButton) {
            itemListener.onItemAction(this, v, 1);
        } else if (v == holder.profileImage) {
            itemListener.onItemAction(this, v, 4);
        }
    }
}
