/*
 * Handles clicks on mention spans: looks up the clicked address in the address book, builds a
 * Conversation profile from the row, and shows the profile popup through
 * ChatUtils.showProfilePopup. Popup position 1 hands the profile to the ProfileSelectionListener,
 * such as the one from ChatUtils.createReplyListener. Position 4 opens the profile picture preview
 * for a result. The popup gets badge value 0 when the clicked address is the stored current user's
 * email, and 1 otherwise.
 */
package app.chat.message2;

import app.chat.message.Conversation;
import app.chat.ui.ProfileDetailFragment;
import app.journalism.util.JournalUtils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.AddressBookProvider;
import com.jallenor.android.journalism.ui.ProfileImagePreview;
import com.jallenor.androidlib.RediffApplication;

import java.util.HashMap;

public final class ProfileClickListener implements LinkSpan.LinkClickListener {

    /**
     * Must be an Activity, because the picture action casts it to call startActivityForResult.
     */
    public final Context context;
    public final ProfileDetailFragment.ProfileSelectionListener listener;
    public final FragmentManager fragManager;

    public ProfileClickListener(Context context, ProfileDetailFragment.ProfileSelectionListener listener, FragmentManager fragmentManager) {
        this.context = context;
        this.listener = listener;
        this.fragManager = fragmentManager;
    }

    @Override
    public void onProfileClick(String email, final View v) {
        if (email == null || v == null) {
            return;
        }
        final ContentResolver resolver = context.getContentResolver();
        // The lookup is by the email column, whereas startOneToOneConversation looks contacts up
        // by prcId.
        Cursor cursor = resolver.query(AddressBookProvider.contentUri, null, "email=?", new String[]{email}, null);
        if (cursor == null || cursor.getCount() == 0) {
            return;
        }
        Conversation profile = null;
        HashMap<String, Integer> cp = JournalUtils.getColumnIndexMap(cursor);
        cursor.moveToFirst();
        // Each row builds a new profile, so with several matches the last row wins. Columns
        // missing from the cursor default to "".
        do {
            String firstname = cp.containsKey("firstname") ? cursor.getString(cp.get("firstname")) : "";
            String lastname = cp.containsKey("lastname") ? cursor.getString(cp.get("lastname")) : "";
            String nickname = cp.containsKey("nickname") ? cursor.getString(cp.get("nickname")) : "";
            String defaultEmail = cp.containsKey("email") ? cursor.getString(cp.get("email")) : "";
            String defaultTel = cp.containsKey("cell") ? cursor.getString(cp.get("cell")) : "";
            String emailId = cp.containsKey("prcId") ? cursor.getString(cp.get("prcId")) : "";
            String cid = cp.containsKey("convid") ? cursor.getString(cp.get("convid")) : "";
            Conversation profile2;
            profile = (profile2 = new Conversation());
            // The name is "first last"; a null part becomes the text "null" through concatenation.
            profile2.name = (firstname + " " + lastname);
            profile.label = defaultEmail;
            profile.refId = defaultEmail;
            profile.profileId = emailId;
            profile.cid = cid;
            profile.displayName = profile.name;
        } while (cursor.moveToNext());
        cursor.close();
        if (profile == null) {
            return;
        }

        final String imageUrl = JournalUtils.buildProfilePictureUrl(email, "100X100");

        final Conversation profile1 = profile;
        ProfileDetailFragment.ItemActionListener listener1 = new ProfileDetailFragment.ItemActionListener() {
            @Override
            public void onItemAction(ProfileDetailFragment frag, View itemView, int position) {
                // When the profile has no refId, the action is ignored and the popup is not
                // dismissed.
                if(profile1.refId!=null&&!profile1.refId.isEmpty()){
                    switch (position) {
                        case View.NO_ID:
                            break;
                        case 1:
                            //profile conversation
                            itemView.setTag(R.id.conv_title, profile1);
                            if (listener != null) {
                                listener.onProfileSelected(profile1);
                            }
                            break;
                        case 4:
                            //view profile picture
                            Intent profileImagePreview = new Intent(context, ProfileImagePreview.class);
                            profileImagePreview.putExtra("data", imageUrl);
                            profileImagePreview.putExtra("convTitle", profile1.name);
                            profileImagePreview.putExtra("isProfile", "otherProfileImage");
                            // The preview opens only for a non-empty URL. The result returns to
                            // the Activity's onActivityResult under request code 111.
                            if (imageUrl != null && !imageUrl.isEmpty()) {
                                ((Activity) context).startActivityForResult(profileImagePreview, 111);
                            }

                            break;
                        default:
                            break;
                    }
                    // Every handled position, including unknown ones, dismisses the popup.
                    frag.dismiss();
                }
            }
        };
        // A missing stored email defaults to "", which never equals a non-null clicked address.
        if (email.equals(RediffApplication.appHelper.getString("email", ""))) {
            ChatUtils.showProfilePopup(context, fragManager, profile1, v, 0, listener1);
        } else {
            ChatUtils.showProfilePopup(context, fragManager, profile1, v, 1, listener1);
        }
    }
}
