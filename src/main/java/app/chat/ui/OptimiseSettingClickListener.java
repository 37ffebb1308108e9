/*
 * When its dialog button is clicked, records in PrefsHelper that the optimise-settings alert was
 * handled and closes the dialog; the activity argument is accepted but not kept.
 */
package app.chat.ui;

import app.call.PrefsHelper;

import android.content.DialogInterface;

import com.jallenor.android.journalism.ui.BloggerActivity;

public class OptimiseSettingClickListener implements DialogInterface.OnClickListener {

    public final PrefsHelper settings;

    public OptimiseSettingClickListener(BloggerActivity activity,
                                        PrefsHelper settingsObj) {
        this.settings = settingsObj;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        settings.putBoolean("jitsiPref", "optimiseSettingAlert", true);
        dialog.dismiss();
    }
}
