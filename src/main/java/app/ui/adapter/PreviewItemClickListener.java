package app.ui.adapter;

import android.view.View;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.model.PreviewDataModel;
import com.jallenor.android.journalism.ui.PreviewScreenActivity;

/**
 * Click handler for one preview row. The position is fixed when the listener is made, so a row
 * that moves needs a new listener.
 */
public class PreviewItemClickListener implements View.OnClickListener {
    public final int position;
    public final PreviewAdapter owner;

    public PreviewItemClickListener(PreviewAdapter previewListAdapter, int position2) {
        this.owner = previewListAdapter;
        this.position = position2;
    }

    @Override
    public void onClick(View v) {
        PreviewAdapter.ItemSelectionListener listener = this.owner.listener;
        int newPosition = this.position;
        // The clicked view must carry its PreviewDataModel under R.id.rl_root. The listener must
        // be a PreviewScreenActivity.ItemSelectionHandler.
        PreviewDataModel model = (PreviewDataModel) v.getTag(R.id.rl_root);
        PreviewScreenActivity.ItemSelectionHandler handler = (PreviewScreenActivity.ItemSelectionHandler) listener;
        PreviewScreenActivity activity = handler.activity;
        PreviewAdapter adapter = activity.previewAdapter;
        // move the selection to the clicked item and refresh both rows
        if (adapter != null) {
            int oldPosition = adapter.selectedPosition;
            adapter.selectedPosition = newPosition;
            activity.updateSelection(oldPosition, newPosition);
            activity.previewAdapter.notifyItemChanged(oldPosition);
            activity.previewAdapter.notifyItemChanged(newPosition);
        }
        // The preview is shown even when the activity has no adapter yet.
        handler.activity.showPreview(model);
    }
}
