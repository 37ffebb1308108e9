/*
 * Callback that receives a media item and its position within the parent.
 */
package app.ui.touch;

import app.chat.message.MediaItem;

public interface RowActionListener {

	void onRowAction(MediaItem mediaItem, int positionInParent);
	
}
