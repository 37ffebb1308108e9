/*
 * Registration screen that gathers a username, an email and a password and passes them to the
 * hosting AbstractLoginFragmentActivity's handleLogin. onCreateView pre-fills the three fields
 * from fragment arguments, offers device account emails as suggestions for the email field, and
 * wires the buttons and keyboard actions to onClick. onClick saves the typed email to the
 * activity's preferences, where the login and email verification screens read it back, then checks
 * the fields in order before submitting; cancel pops the back stack.
 */
package app.login.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallenor.android.enterprisechat.R;
import app.res.Strings;
import app.res.ViewIds;

import com.jallenor.androidlib.login.AbstractLoginFragmentActivity;
import com.jallenor.androidlib.ui.processbutton.ActionProcessButton;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Signup Fragment to handle register functionality.
 *
 */
public class SignUpFragment extends BaseLoginFragment implements View.OnClickListener {

  public EditText usernameField;
  public EditText passwordField;
  public AutoCompleteTextView emailField;
  public Button cancelButton;
  public ActionProcessButton signUpButton;

  public CheckBox showPasswordBox;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Attaching fails with IllegalArgumentException unless the host implements VerificationMarker.
    if (!(activity instanceof VerificationMarker)) {
      throw new IllegalArgumentException("Activity must implemement ParseOnLoadingListener");
    }
  }

  /**
   * This method translate your button clicks in to all the possible actions that can be
   * performed from the sign up screen.
   */
  @Override
  public void onClick(View v) {

    // Hiding keyboard
    InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

    // sign up button clicked
    if (v.getId() == ViewIds.bSignUp) {
      // Only the username is trimmed; the password and email are taken as typed.
      String username = usernameField.getText().toString().trim();
      String password = passwordField.getText().toString();
      String email = emailField.getText().toString();

      // The email is stored under "email_id" before any validation, so even an empty or rejected
      // value replaces the saved one; commit writes synchronously.
      SharedPreferences prefs = this.getActivity().getPreferences(Context.MODE_PRIVATE);
      SharedPreferences.Editor prefsEditor = prefs.edit();
      prefsEditor.putString("email_id", email);
      prefsEditor.commit();

      // Fields are checked in the order username, email, password, and only the first empty one
      // gets an error; when all are non-empty they go to the activity's handleLogin, with no
      // format check on the email.
      if (username.length() == 0) {
        usernameField.setError(getResources().getString(Strings.no_username_toast));
      } else if (email != null && email.length() == 0) {
        emailField.setError(getResources().getString(Strings.no_email_toast));
      } else if (password.length() == 0) {
        passwordField.setError(getResources().getString(Strings.no_password_toast));
      } else {
        ((AbstractLoginFragmentActivity) this.getActivity()).handleLogin(username, password, email);
      }
    }
    // back button clicked
    else if (v.getId() == ViewIds.bCancel) {
      // Returns synchronously to the screen that added this fragment to the back stack.
      this.getFragmentManager().popBackStackImmediate();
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
    View rootView;
    rootView = inflater.inflate(R.layout.fragment_signup_imageview, container, false);
    ImageView imageView = (ImageView) rootView.findViewById(ViewIds.tvTitle);
    // A non-zero "imageID" argument becomes the title view's background, not its image source; 0,
    // which is returned for a missing key, leaves the layout as it is.
    Bundle bundle = getArguments();
    if (bundle != null) {

      int logo = bundle.getInt("imageID");
      if (logo != 0) {
        imageView.setBackgroundResource(logo);
      }
    }
    // Pre-fill values come from the three string keys; with no arguments or a missing key, each
    // value is null and is passed to setText further down.
    String userName = bundle != null ? bundle.getString("com.jallenor.androidlib.login.LoginSignUpFragment.USERNAME") : null;
    String password = bundle != null ? bundle.getString("com.jallenor.androidlib.login.LoginSignUpFragment.PASSWORD") : null;
    String email = bundle != null ? bundle.getString("com.jallenor.androidlib.login.LoginSignUpFragment.EMAIL") : null;
    usernameField = (EditText) rootView.findViewById(ViewIds.etUsernameField);
    // Focus is requested at once, then after 100 ms a synthetic touch down and up at (0, 0) is
    // sent so the field reacts as if it had been tapped.
    usernameField.requestFocus();
    usernameField.postDelayed(new Runnable() {
      @Override
      public void run() {
        usernameField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        usernameField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
      }
    }, 100);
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
    passwordField = (EditText) rootView.findViewById(ViewIds.etPasswordField);
    // Done on the password keyboard runs the sign-up path, the same as pressing the sign-up
    // button, which has been assigned by the time the action fires.
    passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          onClick(signUpButton);

          return true;
        }
        return false;
      }
    });

    emailField = (AutoCompleteTextView) rootView.findViewById(ViewIds.etEmailField);
    // Done on the email keyboard calls onClick with the password field; its id matches neither
    // button, so the call only hides the keyboard.
    emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          onClick(passwordField);

          return true;
        }
        return false;
      }
    });

    emailField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Manually remove error message, when user tries to make changes in Email field
        if (emailField.getError() != null) {
          emailField.setError(null);
        }
      }
    });

    showPasswordBox = (CheckBox) rootView.findViewById(ViewIds.show_password);
    showPasswordBox.setText(getResources().getString(Strings.show));
    // Checked removes the password mask and relabels the box "hide"; unchecked masks it again and
    // relabels it "show"; the cursor returns to the end each time.
    showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (isChecked) {
          passwordField.setTransformationMethod(null);
          passwordField.setSelection(passwordField.length());
          buttonView.setText(getResources().getString(Strings.hide));
        } else {
          passwordField.setTransformationMethod(new PasswordTransformationMethod());
          passwordField.setSelection(passwordField.length());
          showPasswordBox.setText(getResources().getString(Strings.show));
        }
      }
    });

    // Suggestions are device account names that match the platform email pattern; with none, the
    // dropdown has no entries.
    List<String> emailAddresses = new ArrayList<String>();
    Pattern emailPattern = Patterns.EMAIL_ADDRESS;
    Account[] accounts = AccountManager.get(this.getActivity()).getAccounts();
    for (Account account : accounts) {
      if (emailPattern.matcher(account.name).matches()) {
        emailAddresses.add(account.name);
      }
    }

    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getActivity(),
        R.layout.categories_parent, emailAddresses.toArray(new String[emailAddresses.size()]));
    emailField.setAdapter(adapter);

    // Applied after the adapter is set; null values from missing arguments leave the fields empty.
    usernameField.setText(userName);
    passwordField.setText(password);
    emailField.setText(email);

    cancelButton = (Button) rootView.findViewById(ViewIds.bCancel);
    cancelButton.setOnClickListener(this);

    signUpButton = (ActionProcessButton) rootView.findViewById(ViewIds.bSignUp);
    signUpButton.setOnClickListener(this);
    signUpButton.setMode(ActionProcessButton.Mode.ENDLESS);

    return rootView;
  }
}
