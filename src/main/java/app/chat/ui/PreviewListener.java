/*
 * When a contact is chosen in the contact dialog, it attaches that contact to the highlighted
 * preview item. The image URL is used when it is not blank, and the subtitle otherwise. The item
 * is then refreshed in the adapter and the preview rebound.
 */
package app.chat.ui;

import app.chat.message.ConversationSummary;

import com.jallenor.android.journalism.model.PreviewDataModel;
import com.jallenor.android.journalism.ui.PreviewScreenActivity;

public class PreviewListener implements ContactSelectionDialog.OnContactSelectedListener {

    public final PreviewScreenActivity activity;

    public PreviewListener(PreviewScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onContactSelected(ConversationSummary conversation) {
        if (activity.previewAdapter != null) {
            int imagePos = activity.previewAdapter.highlightedPosition;
            if (activity.previewItems.get(imagePos) != null) {
                PreviewDataModel previewDataModel = activity.previewItems.get(imagePos);
                // A null conversation leaves the item unchanged but still refreshes and rebinds
                // it.
                if (conversation != null) {
                    if (conversation.imageUrl != null && !"".equalsIgnoreCase(conversation.imageUrl.trim())) {
                        previewDataModel.setContact(conversation.imageUrl);
                    } else {
                        previewDataModel.setContact(conversation.subtitle);
                    }
                }
                activity.previewAdapter.notifyItemChanged(imagePos);
                activity.bindPreview(activity.previewItems.get(imagePos));
            }
        }
    }
}
