package app.ui.adapter;

import android.os.Handler;
import android.os.Message;

import app.chat.message.MediaItem;
import app.chat.ui.FilterDialogFragment;

public class StoryMessageHandler extends Handler {

	public final LocationListAdapter adapter;

	/**
	 * Binds to the Looper of the thread that creates it.
	 */
	public StoryMessageHandler(LocationListAdapter adapter) {
		super();
		this.adapter = adapter;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// Message 1 carries a MediaItem. The adapter's callback must be a FilterDialogFragment,
		// which receives it through onLocationSelected.
		if (msg.what == 1) {
			if (adapter.callbackRef.get() != null) {
				Object callback = adapter.callbackRef.get();
				MediaItem item = (MediaItem) msg.obj;
				((FilterDialogFragment) callback).onLocationSelected(item);
			}
		}
	}
}
