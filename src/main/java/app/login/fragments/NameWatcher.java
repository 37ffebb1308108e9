/*
 * Hooks on the name field of PhoneVerificationFragment; only afterTextChanged does anything. The
 * confirm check it runs is the one PhoneNumberWatcher also uses, so both fields feed one rule.
 */
package app.login.fragments;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Clears the name field's error as the user edits it and re-checks whether confirm can be pressed.
 */
public class NameWatcher implements TextWatcher {

    public final PhoneVerificationFragment fragment;

    public NameWatcher(PhoneVerificationFragment fragment) {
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
        // The error is only cleared when one is set, so typing into a field with no error makes no
        // setError call.
        if (fragment.nameField.getError() != null) {
            fragment.nameField.setError(null);
        }
        PhoneNumberWatcher.updateConfirmButton(fragment);
    }
}
