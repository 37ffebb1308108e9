/*
 * Builds an ACTION_SEND intent with a fixed subject and a text holding the application-wide
 * androidId. It then starts that intent through a chooser from the login fragment.
 */
package app.login.fragments;

import android.content.DialogInterface;
import android.content.Intent;

import com.jallenor.androidlib.RediffApplication;

/**
 * The device-id dialog's Share button: closes the dialog and offers the device id to other apps
 * as plain text.
 */
public class ShareDeviceIdListener implements DialogInterface.OnClickListener {

    public final LoginFragment fragment;

    public ShareDeviceIdListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is dismissed first, so it closes even when the fragment has lost its activity
        // and nothing is shared.
        dialog.dismiss();
        if (fragment.getActivity() == null) {
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, "Device Id");
        share.putExtra(Intent.EXTRA_TEXT, "Device Id - " + RediffApplication.androidId);
        fragment.startActivity(Intent.createChooser(share, "Share Device Id"));
    }
}
