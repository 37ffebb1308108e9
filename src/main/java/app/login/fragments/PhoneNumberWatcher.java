/*
 * Runs after each edit of the phone field. updateConfirmButton is also called from NameWatcher, so
 * the button reflects both fields whichever was edited last. Enabling is done by setButtonEnabled
 * here and disabling by the fragment's setButtonDisabled; the verify button reuses
 * setButtonEnabled.
 */
package app.login.fragments;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;

import com.jallenor.androidlib.ui.processbutton.ActionProcessButton;

/**
 * Clears the phone field's error as the user edits it, and enables the confirm button once a name
 * of at least 2 characters and a number are entered. The number's length is checked when confirm
 * is pressed.
 */
public class PhoneNumberWatcher implements TextWatcher {

    public final PhoneVerificationFragment fragment;

    public PhoneNumberWatcher(PhoneVerificationFragment fragment) {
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
        if (fragment.phoneNumberField.getError() != null) {
            fragment.phoneNumberField.setError(null);
        }
        updateConfirmButton(fragment);
    }

    /**
     * Shared with NameWatcher: confirm needs both a name and a number.
     */
    public static void updateConfirmButton(PhoneVerificationFragment fragment) {
        // Any of the three views can be unset while the fragment has no view; then the button is
        // left as it is.
        if (fragment.confirmButton == null || fragment.nameField == null || fragment.phoneNumberField == null) {
            return;
        }
        // Both values are trimmed first, so blanks do not count. "  A " gives a name length of 1
        // and keeps confirm off, while "Al" with the number "9" turns it on.
        boolean ready = fragment.nameField.getText().toString().trim().length() > 1
                && fragment.phoneNumberField.getText().toString().trim().length() > 0;
        if (ready) {
            setButtonEnabled(fragment, fragment.confirmButton);
        } else {
            fragment.setButtonDisabled(fragment.confirmButton);
        }
    }

    /**
     * The counterpart of the fragment's setButtonDisabled: enabled, in the theme's accent colour.
     */
    public static void setButtonEnabled(PhoneVerificationFragment fragment, ActionProcessButton button) {
        button.setEnabled(true);
        // Without an activity there is no theme to read, so the button is enabled but keeps its
        // current colour.
        if (fragment.getActivity() != null) {
            TypedValue value = new TypedValue();
            // resolveRefs is true, so a reference to a colour resource is followed and value.data
            // holds the colour itself.
            fragment.getActivity().getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, value, true);
            button.setButtonColor(value.data);
        }
    }
}
