package app.chat.ui;

import app.login.fragments.LoginFragment;

import com.jallenor.android.journalism.ui.LoginActivity;

/**
 * Login state listener bound to a login task of LoginActivity.
 */
public class LoginListenerAdapter implements
        LoginFragment.LoginStateListener {

    /**
     * Stored once by the constructor, as passed.
     */
    public final LoginActivity.SamlCheckTask loginListener;

    public LoginListenerAdapter(final LoginActivity.SamlCheckTask callbacks) {
        loginListener = callbacks;
    }

}
