/*
 * Dialog click listener that launches the stored intent from the given settings fragment's
 * activity, whichever dialog button was pressed.
 */
package app.chat.ui;

import android.content.DialogInterface;
import android.content.Intent;

public class IntentClickListener implements DialogInterface.OnClickListener {

    public final SettingsFragment fragment;
    public final Intent intent;

    public IntentClickListener(final SettingsFragment fragment, final Intent intent) {
        this.fragment = fragment;
        this.intent = intent;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        fragment.getActivity().startActivity(intent);
    }
}
