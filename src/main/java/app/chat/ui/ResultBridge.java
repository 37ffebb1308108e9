package app.chat.ui;

import app.ui.dialog.AlertDialogs;

import android.os.Parcelable;

/**
 * Passes every dialog result to its owner as null and ignores the Parcelable.
 */
public class ResultBridge implements AlertDialogs.AlertCallback	{
public final SearchFragment owner;
	public ResultBridge(SearchFragment fragment)	{this.owner = fragment;}
	
	@Override
	public void onResult(Parcelable result) {
		SearchFragment.applyResult( this.owner, null);
	}
}
