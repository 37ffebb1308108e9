/*
 * Forwards a snackbar message click to SearchFragment.startLogin for the owning fragment, passing
 * null as the second argument.
 */
package app.chat.ui;

import com.github.mrengineer13.snackbar.SnackBar;

import android.os.Parcelable;

public class ResultBridge implements SnackBar.OnMessageClickListener	{
public final SearchFragment owner;
	public ResultBridge(SearchFragment fragment)	{this.owner = fragment;}
	
	@Override
	public void onMessageClick(Parcelable result) {
		SearchFragment.startLogin( this.owner, null);
	}
}
