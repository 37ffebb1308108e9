/*
 * Dialog click handler that only dismisses the dialog; its constructor ignores the fragment it
 * receives.
 */
package app.login.fragments;

import android.content.DialogInterface;

public class DismissDialogListener implements DialogInterface.OnClickListener {
  public DismissDialogListener(LoginFragment loginFragment) {
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}
