/*
 * When its dialog button is clicked, records that the optimise-settings alert was handled, opens a
 * bundled HTML page in WebPageViewerActivity titled with the optimise screen string, and closes
 * the dialog.
 */
package app.chat.ui;

import app.call.PrefsHelper;

import android.content.Context;
import android.content.DialogInterface;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.ui.BloggerActivity;
import com.jallenor.android.journalism.ui.WebPageViewerActivity;

public class OptimiseSettingWebClickListener implements DialogInterface.OnClickListener {

    public final BloggerActivity activity;
    public final PrefsHelper settings;
    public final Context context;

    public OptimiseSettingWebClickListener(BloggerActivity activity,
                                           PrefsHelper settingsObj, Context context) {
        this.activity = activity;
        this.settings = settingsObj;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Writes the same file and key as OptimiseSettingClickListener, so either button marks the
        // alert as seen.
        settings.putBoolean("jitsiPref", "optimiseSettingAlert", true);
        // This URL points into the app's own assets folder, not the network.
        String searchURL = "file:///android_asset/noconnect.html";
        WebPageViewerActivity.openPage(context,
                activity.getString(R.string.optimise_screen_title), searchURL);
        dialog.dismiss();
    }

}
