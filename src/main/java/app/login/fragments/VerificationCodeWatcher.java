/*
 * Works like PhoneNumberWatcher, but for the code field of PhoneVerificationFragment. It reuses
 * that class's setButtonEnabled and the fragment's setButtonDisabled for the verify button.
 */
package app.login.fragments;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Clears the code field's error as the user edits it, and enables the verify button while a code
 * is entered.
 */
public class VerificationCodeWatcher implements TextWatcher {

    public final PhoneVerificationFragment fragment;

    public VerificationCodeWatcher(PhoneVerificationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The error is cleared before the button check, so it goes even when the verify button is
        // not set.
        if (fragment.verificationCodeField.getError() != null) {
            fragment.verificationCodeField.setError(null);
        }
        if (fragment.verifyCodeButton == null) {
            return;
        }
        // Whitespace alone does not count: " " disables the button, and "1" enables it.
        if (s.toString().trim().length() > 0) {
            PhoneNumberWatcher.setButtonEnabled(fragment, fragment.verifyCodeButton);
        } else {
            fragment.setButtonDisabled(fragment.verifyCodeButton);
        }
    }
}
