/*
 * Handles a tap on one PreviewAdapter row by making that position the highlighted one and showing
 * its data in PreviewScreenActivity. It swaps highlightedPosition on the activity's adapter, asks
 * the activity to update captions for the old and new positions, and refreshes both rows. It then
 * binds the tapped row's PreviewDataModel.
 */
package app.ui.adapter;

import android.view.View;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.model.PreviewDataModel;
import com.jallenor.android.journalism.ui.PreviewScreenActivity;

public class PreviewItemClickListener implements View.OnClickListener {
    public final int position;
    public final PreviewAdapter owner;

    /**
     * The position is fixed when the listener is created, so a row rebound to another position
     * needs a new listener.
     */
    public PreviewItemClickListener(PreviewAdapter previewListAdapter, int position2) {
        this.owner = previewListAdapter;
        this.position = position2;
    }

    @Override
    public void onClick(View v) {
        PreviewAdapter.PreviewListener listener = this.owner.listener;
        int newPosition = this.position;
        // The clicked view must carry its PreviewDataModel under R.id.rl_root. The adapter's context
        // must be the PreviewScreenActivity.
        PreviewDataModel model = (PreviewDataModel) v.getTag(R.id.rl_root);
        PreviewScreenActivity activity = (PreviewScreenActivity) owner.context;
        PreviewAdapter adapter = activity.previewAdapter;
        // move the selection to the clicked item and refresh both rows
        if (adapter != null) {
            int oldPosition = adapter.highlightedPosition;
            adapter.highlightedPosition = newPosition;
            activity.updateCaption(oldPosition, newPosition);
            activity.previewAdapter.notifyItemChanged(oldPosition);
            activity.previewAdapter.notifyItemChanged(newPosition);
        }
        activity.bindPreview(model);
    }
}
