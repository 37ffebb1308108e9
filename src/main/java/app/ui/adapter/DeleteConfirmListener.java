/*
 * Handles a dialog button by deleting the BlogProvider rows whose unique_key equals the stored
 * key. The content resolver comes from the owning adapter's context. The button index is not
 * checked, so any button this listener is attached to deletes.
 */
package app.ui.adapter;

import android.content.DialogInterface;

import com.jallenor.android.journalism.provider.BlogProvider;

public class DeleteConfirmListener implements DialogInterface.OnClickListener {

	public final String uniqueKey;
	public final PreviewCursorAdapter owner;

	public DeleteConfirmListener(final PreviewCursorAdapter owner, final String uniqueKey){
		this.owner = owner;
		this.uniqueKey = uniqueKey;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.context.getContentResolver().delete(BlogProvider.contentUri, "unique_key = ? ",
				new String[] { uniqueKey });
	}
}
