/*
 * A dialog click listener that ignores every click, and also ignores its SettingsFragment
 * argument.
 */
package app.chat.ui;

import android.content.DialogInterface;

public class NoOpClickListener implements android.content.DialogInterface.OnClickListener {

    public NoOpClickListener(SettingsFragment settingsFragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // No Operation
    }
}
