/*
 * Handles a pick in the country dialog: puts the chosen label in the country code field, looks up
 * the country name for it, and closes the dialog.
 */
package app.login.fragments;

import android.content.DialogInterface;

public class CountrySelectListener implements DialogInterface.OnClickListener {
    public final CharSequence[] ccs;
    public final PhoneVerificationFragment fragment;

    public CountrySelectListener(final PhoneVerificationFragment fragment, final CharSequence[] ccs) {
        this.fragment = fragment;
        this.ccs = ccs;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.countryCodeField.setText(ccs[which]);
        String countryName = fragment.findCountryName(ccs[which].toString());
        // With no match the field keeps its text but becomes focusable for typing.
        if (countryName.length() != 0) fragment.registrationCodeField.setText(countryName);
        else fragment.registrationCodeField.setFocusable(true);
        dialog.dismiss();
    }
}
