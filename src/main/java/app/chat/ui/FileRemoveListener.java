/*
 * Dialog click handler that removes the highlighted item from a PreviewScreenActivity's preview
 * list, moves the highlight to a neighbouring item and rebinds the preview, or cancels and
 * finishes the activity when only one item is left.
 */
package app.chat.ui;

import android.app.Activity;
import android.content.DialogInterface;

import app.chat.message2.ChatUtils;

import com.jallenor.android.journalism.ui.PreviewScreenActivity;

public class FileRemoveListener implements DialogInterface.OnClickListener {

    public final PreviewScreenActivity activity;

    public FileRemoveListener(PreviewScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();

        int newHighLighted;
        int oldHighlighted;
        // Nothing else happens until the adapter exists, although the dialog has already been
        // dismissed.
        if (activity.previewAdapter == null) return;

        oldHighlighted = activity.previewAdapter.highlightedPosition;
        // The activity finishes with RESULT_CANCELED only when one item remains and the highlight
        // is 0 or less.
        if (oldHighlighted <= 0 && activity.previewItems.size() == 1) {
            ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, PreviewScreenActivity.TAG, "No file selected to send");
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        } else {
            // Removing the last item moves the highlight back by one; otherwise the next item
            // slides into the same index. Example: with 3 items, highlight 2 becomes 1, while
            // highlight 0 stays 0.
            if (oldHighlighted == activity.previewItems.size() - 1) {
                newHighLighted = oldHighlighted - 1;
                activity.updateCaption(oldHighlighted, newHighLighted);
            } else {
                activity.updateCaption(oldHighlighted, oldHighlighted + 1);
                newHighLighted = oldHighlighted;
            }


            activity.previewItems.remove(oldHighlighted);
            activity.previewAdapter.highlightedPosition = newHighLighted;
            activity.previewAdapter.notifyItemRemoved(oldHighlighted);
            // Rebinds every row from the removed index to the end, so the shifted rows redraw.
            activity.previewAdapter.notifyItemRangeChanged(oldHighlighted, activity.previewItems.size());
            activity.previewAdapter.notifyItemChanged(newHighLighted);
            activity.bindPreview(activity.previewItems.get(newHighLighted));
        }
    }

}
