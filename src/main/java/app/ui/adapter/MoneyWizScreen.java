/*
 * Declares the callback MoneyWizAdapter uses to report the view of a tapped row.
 */
package app.ui.adapter;

import android.view.View;

public class MoneyWizScreen {

	public interface ItemClickCallback{
		void onItemClick(View view);
	}
}
