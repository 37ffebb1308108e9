/*
 * Empty Fragment subclass that the login, sign-up and verification screens extend.
 */
package app.login.fragments;

import androidx.fragment.app.Fragment;

public class BaseLoginFragment extends Fragment {
}
