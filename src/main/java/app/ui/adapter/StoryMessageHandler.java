package app.ui.adapter;

import android.os.Handler;
import android.os.Message;

import app.chat.message.MediaItem;
import app.chat.ui.FilterDialogFragment;

public class StoryMessageHandler extends Handler {

	public final LocationAdapter adapter;

	/**
	 * Binds to the Looper of the thread that creates it.
	 */
	public StoryMessageHandler(LocationAdapter adapter) {
		super();
		this.adapter = adapter;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// Message 1 carries a MediaItem. The adapter's callback must be a FilterDialogFragment,
		// which receives it through notifySearch.
		if (msg.what == 1) {
			if (adapter.listener.get() != null) {
				Object callback = adapter.listener.get();
				MediaItem item = (MediaItem) msg.obj;
				((FilterDialogFragment) callback).notifySearch(item);
			}
		}
	}
}
