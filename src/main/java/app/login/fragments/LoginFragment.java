/*
 * Runs a two-step login: the user first enters an email-style username, then a password, and the
 * login button's tag ("next" or "pwd") tells onClick which step is active. resetToUsername,
 * showPasswordStep and showLoading switch the shared view fields between these states, and tapping
 * the locked username field returns to the first step. Valid input goes to the hosting
 * AbstractLoginFragmentActivity, while sign-up and forgot-password go to the LoginFragmentListener
 * captured in onAttach. onCreateView must run before any state method, because they all use the
 * view fields it assigns.
 */
package app.login.fragments;

import app.chat.ui.LoginListenerAdapter;
import com.jallenor.android.enterprisechat.R;
import app.res.Strings;
import app.res.ViewIds;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.jallenor.android.journalism.ui.LoginActivity;
import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.login.AbstractLoginFragmentActivity;
import com.jallenor.androidlib.ui.processbutton.ActionProcessButton;

/**
 * Main class that is used for handling login.
 *
 */
public class LoginFragment extends BaseLoginFragment implements View.OnClickListener {

  /**
   * The host activity, set in onAttach; onClick sends it sign-up and forgot-password requests.
   */
  public LoginFragmentListener callback;
  public EditText passwordField;
  public ActionProcessButton loginButton;
  public Button signUpButton;
  public Button forgotPasswordButton;
  public CheckBox showPasswordBox;

  public Button copyDeviceIdButton;
  public AutoCompleteTextView usernameField;
  /**
   * When set, the username click handler reaches the LoginActivity through it by casting to
   * LoginListenerAdapter and then to its loginListener's context, so any other implementation
   * fails there with ClassCastException.
   */
  public LoginStateListener flowListener;
  public RelativeLayout passwordSection;

  /**
   * Contract the hosting activity must implement; onAttach throws if it does not.
   */
  public interface LoginFragmentListener {
    void signUp(String e, String s);

    void forgotPassword();
  }

  public interface LoginStateListener {
  }

  /**
   * Returns to the username step: the username becomes editable, the password is cleared, disabled
   * and hidden, and the button is tagged "next" so that the next click is treated as the first
   * step.
   */
  public void resetToUsername() {

    usernameField.setEnabled(true);
    usernameField.setFocusable(true);
    usernameField.setFocusableInTouchMode(true);
    passwordField.setText("");
    passwordField.setEnabled(false);
    passwordSection.setVisibility(View.GONE);
    loginButton.setProgress(0);
    loginButton.setEnabled(true);
    loginButton.setText(getResources().getString(Strings.login_btn_label_next));
    loginButton.setTag("next");
    signUpButton.setEnabled(true);
    forgotPasswordButton.setEnabled(true);

    usernameField.requestFocus();

    // Manually open soft keyboard
    if (getActivity() != null) {
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.showSoftInput(usernameField, InputMethodManager.SHOW_FORCED);
    }
  }

  /**
   * Puts the button into its progress state with value 1 and disables every input; resetToUsername
   * and showPasswordStep re-enable them.
   */
  public void showLoading() {
    loginButton.setProgress(1);
    loginButton.setEnabled(false);
    usernameField.setEnabled(false);
    passwordField.setEnabled(false);
    signUpButton.setEnabled(false);
    forgotPasswordButton.setEnabled(false);
  }

  /**
   * Moves to the password step: the username stays enabled but not focusable, so tapping it fires
   * its click listener, which goes back to resetToUsername; the button is tagged "pwd" for
   * onClick.
   */
  public void showPasswordStep() {

    usernameField.setEnabled(true);
    usernameField.setFocusable(false);
    usernameField.setFocusableInTouchMode(false);
    passwordField.setEnabled(true);
    passwordSection.setVisibility(View.VISIBLE);
    loginButton.setProgress(0);
    loginButton.setEnabled(true);
    loginButton.setText(getResources().getString(Strings.login_button_label));
    loginButton.setTag("pwd");

    signUpButton.setEnabled(true);
    forgotPasswordButton.setEnabled(true);

    passwordField.requestFocus();

    // Manually open soft keyboard
    if (getActivity() != null) {
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // The check comes before the cast, so a wrong host gets an IllegalArgumentException rather
    // than a ClassCastException.
    if (!(activity instanceof LoginFragmentListener)) {
      throw new IllegalArgumentException("Activity must implemement ParseLoginFragmentListener");
    }

    callback = (LoginFragmentListener) activity;

    // The host must also be a VerificationMarker; this check runs after callback has already been
    // assigned.
    if (!(activity instanceof VerificationMarker)) {
      throw new IllegalArgumentException("Activity must implemement ParseOnLoadingListener");
    }
  }

  /**
   * This method translate your button clicks in to all the possible actions that can be
   * performed from a login screen.
   */
  @Override
  public void onClick(View v) {

    // Hiding keyboard
    InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

    // login button clicked
    if (v.getId() == ViewIds.bLogin) {

      // Trimmed, so surrounding spaces do not fail the email pattern check.
      String username = usernameField.getText().toString().trim();

      // Empty input is caught first; any other input must match the platform email pattern.
      if (username.length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(username).matches()) {
        usernameField.setError(getResources().getString(Strings.no_emaill_username_toast));
      } else if (username.endsWith("@webmail.example") || username.endsWith("@company.example")) {
        usernameField.setError(getResources().getString(Strings.free_user_toast));
      } else {

        // String.valueOf turns a missing tag into the text "null", which is why that string is
        // checked; a button with no tag or an empty tag does nothing here.
        String tag = String.valueOf(v.getTag()).trim();

        if (!"null".equalsIgnoreCase(tag) && !"".equalsIgnoreCase(tag)) {
          // First step: only the username goes to the activity's showMessage; the password is not
          // read.
          if ("next".equalsIgnoreCase(tag)) {
            ((AbstractLoginFragmentActivity) this.getActivity()).showMessage(username);
          } else if ("pwd".equalsIgnoreCase(tag)) {
            // Second step: an empty password shows an error; otherwise the username and password
            // go to the activity's showDialog.
            String password = passwordField.getText().toString();

            if (password.length() == 0) {
              passwordField.setError(getResources().getString(Strings.no_password_toast));
            } else {
              ((AbstractLoginFragmentActivity) this.getActivity()).showDialog(username, password);
            }
          }
        }
      }

    } else if (v.getId() == ViewIds.bSignUp) {
      // Passes whatever is typed, unvalidated and possibly empty, to the host's signUp.
      String username = usernameField.getText().toString().trim();
      String password = passwordField.getText().toString();
      callback.signUp(username, password);
    } else if (v.getId() == ViewIds.bForgotPassword) {
      callback.forgotPassword();
    } else if (v.getId() == ViewIds.btn_copy_device_id) {
      // Copies the device id from RediffApplication as plain text, then shows a non-cancelable
      // dialog whose Ok button dismisses it and whose Share button uses ShareDeviceIdListener.
      if (getActivity() != null) {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("lbl_device_id", RediffApplication.androidId);
        clipboard.setPrimaryClip(clip);

        String deviceIdTitle = "Device Id - " + RediffApplication.androidId;

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
        dlgAlert.setTitle(deviceIdTitle);
        dlgAlert.setMessage("Device Id has been copied to Clipboard. Kindly click on Share Button, to share it externally.");
        dlgAlert.setCancelable(false);
        dlgAlert.setPositiveButton("Ok", new DismissDialogListener(LoginFragment.this));
        dlgAlert.setNegativeButton("Share", new ShareDeviceIdListener(LoginFragment.this));
        dlgAlert.create().show();
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * This method populates the view for this fragment and points variables to elements in the view.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_login_imageview, container, false);
    ImageView imageView = (ImageView) rootView.findViewById(ViewIds.tvTitle);
    usernameField = (AutoCompleteTextView) rootView.findViewById(ViewIds.etUsernameField);

    // Acts only in the password step, where showPasswordStep makes the field non-focusable; in the
    // username step the check fails and nothing happens. It resets to the username step and, when
    // flowListener is set, sets the host LoginActivity's backState to 0.
    usernameField.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // if clicked on the view when username needs to be edited
        if (!usernameField.isFocusable()) {
          resetToUsername();

          if (flowListener != null) {
            ((LoginActivity) ((LoginListenerAdapter) flowListener).loginListener.context).backState = 0;
          }
        }
      }
    });

    passwordSection = (RelativeLayout) rootView.findViewById(ViewIds.rl_pwd_section);
    copyDeviceIdButton = (Button) rootView.findViewById(ViewIds.btn_copy_device_id);
    copyDeviceIdButton.setOnClickListener(this);

    passwordField = (EditText) rootView.findViewById(ViewIds.etPasswordField);
    // Pre-fill order: the activity preference "email_id" comes first; otherwise, if appHelper's
    // "rediffmp_login_done" flag is false, its "email" value is used and focus moves to the
    // password; with the flag true and no preference, nothing is filled.
    SharedPreferences prefs = this.getActivity().getPreferences(Context.MODE_PRIVATE);
    String email = prefs.getString("email_id", null);
    if (email != null) {
      usernameField.setText(email);
      passwordField.requestFocus();
    } else if (!RediffApplication.appHelper.getBoolean("rediffmp_login_done", false)) {
      String emailId = RediffApplication.appHelper.getString("email", "");
      if (emailId != null && !emailId.isEmpty()) {
        usernameField.setText(emailId);
        passwordField.requestFocus();
      } else {
        usernameField.requestFocus();
      }
    }

    usernameField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Manually remove error message, when user tries to make changes in Username field
        if (usernameField.getError() != null) {
          usernameField.setError(null);
        }
      }
    });

    Bundle bundle = getArguments();

    if (bundle != null) {

      // Key "LoginFlag" selects which argument holds the logo: "image_value" when it is true,
      // "imageID" otherwise; 0, which getInt returns for a missing key, keeps the layout image.
      if (bundle.getBoolean("LoginFlag")) {
        int logo = bundle.getInt("image_value");
        if (logo != 0) {
          imageView.setImageResource(logo);
        }
      } else {
        int logo = bundle.getInt("imageID");

        if (logo != 0) {
          imageView.setImageResource(logo);
        }
      }
    }

    signUpButton = (Button) rootView.findViewById(ViewIds.bSignUp);
    signUpButton.setOnClickListener(this);

    forgotPasswordButton = (Button) rootView.findViewById(ViewIds.bForgotPassword);
    forgotPasswordButton.setOnClickListener(this);

    loginButton = (ActionProcessButton) rootView.findViewById(ViewIds.bLogin);
    loginButton.setOnClickListener(this);
    loginButton.setMode(ActionProcessButton.Mode.ENDLESS);


    // Done on the password keyboard goes through onClick with the login button, so the button's
    // current tag still decides the step.
    passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          onClick(loginButton);

          return true;
        }
        return false;
      }
    });

    showPasswordBox = (CheckBox) rootView.findViewById(ViewIds.show_password);

    showPasswordBox.setText(getResources().getString(Strings.show));
    // Checked shows the password in plain text by removing the transformation, and unchecked
    // restores masking. The cursor goes back to the end in both cases, and the label stays "show"
    // either way.
    showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        showPasswordBox.setText(getResources().getString(Strings.show));
        if (isChecked) {
          passwordField.setTransformationMethod(null);
          passwordField.setSelection(passwordField.length());
        } else {
          passwordField.setTransformationMethod(new PasswordTransformationMethod());
          passwordField.setSelection(passwordField.length());
        }
      }
    });
    return rootView;
  }

  /**
   * Copies extras into a new Bundle, so adding or removing keys in the caller's bundle later does
   * not change the fragment's arguments.
   */
  public static Fragment newInstance(Bundle extras) {
    Bundle args = new Bundle(extras);
    Fragment loginFragment = new LoginFragment();
    loginFragment.setArguments(args);
    return loginFragment;
  }
}
