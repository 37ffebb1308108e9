/*
 * Collects an email address for verification and hands it to the hosting login activity.
 * onCreateView builds the screen: it pre-fills the field from the activity's preferences, suggests
 * device account names that look like emails, and wires the submit button, the cancel button and
 * the keyboard Done action to onClick. onClick only checks that the field is non-empty before
 * calling the activity, and cancel pops the fragment back stack. Attaching succeeds only when the
 * host implements VerificationMarker.
 */
package app.login.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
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
 * Class used to handle email verification
 *
 */
public class EmailVerificationFragment extends BaseLoginFragment implements View.OnClickListener {

  public AutoCompleteTextView emailInput;
  public ActionProcessButton submitButton;
  public Button cancelButton;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // A host that is not a VerificationMarker makes attaching throw, before any view is created.
    if (!(activity instanceof VerificationMarker)) {
      throw new IllegalArgumentException("Activity must implemement ParseOnLoadingListener");
    }
  }

  /**
   * This method translate your button clicks in to all the possible actions that can be
   * performed from this screen.
   */
  @Override
  public void onClick(View v) {

    // Hiding keyboard
    InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

    // submit button clicked
    if (v.getId() == ViewIds.bSubmit) {

      // The text is used untrimmed, so a field holding only spaces passes the emptiness check
      // below.
      String email = emailInput.getText().toString();

      if (email.length() == 0) {
        emailInput.setError(getResources().getString(Strings.no_email_toast));
      } else {
        // A non-empty address goes to the activity's showError; the cast assumes the host is an
        // AbstractLoginFragmentActivity and throws ClassCastException otherwise.
        AbstractLoginFragmentActivity loginActivity = ((AbstractLoginFragmentActivity) this.getActivity());
        loginActivity.showError(email);
      }

    } else if (v.getId() == ViewIds.bCancel) {
      // Pops the top back-stack entry synchronously, returning to the screen that added this
      // fragment.
      this.getFragmentManager().popBackStackImmediate();
    }
  }

  /**
   * This method populates the view for this fragment and points variables to elements in the view.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView;
    rootView = inflater.inflate(R.layout.fragment_emailverification, container, false);
    ImageView imageView = (ImageView) rootView.findViewById(ViewIds.tvTitle);
    emailInput = (AutoCompleteTextView) rootView.findViewById(ViewIds.login_help_email_input);
    // SignUpFragment writes key "email_id" when its sign-up button is pressed; if the key is
    // missing, the field stays empty.
    SharedPreferences prefs = this.getActivity().getPreferences(Context.MODE_PRIVATE);
    String email = prefs.getString("email_id", null);
    if (email != null) {
      emailInput.setText(email);
    }
    Bundle bundle = getArguments();
    if (bundle != null) {
      // getInt yields 0 when the key is absent, so 0 means the layout's default image is kept.
      int iconId = bundle.getInt("image_value");

      if (iconId != 0) {
        imageView.setImageResource(iconId);
      }
    }

    TextView textView = (TextView) rootView.findViewById(ViewIds.login_help_instructions);

    // After 100 ms, sends a synthetic touch down and up at point (0, 0) so the field reacts as if
    // it had been tapped.
    emailInput.postDelayed(new Runnable() {
      @Override
      public void run() {
        emailInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        emailInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
      }
    }, 100);

    // The keyboard's Done action runs the same path as the submit button; submitButton is read
    // when the action fires, and by then the assignment further down has run.
    emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          onClick(submitButton);

          return true;
        }
        return false;
      }
    });

    // Builds autocomplete suggestions from device account names, keeping only those that match the
    // platform email pattern; with no matching accounts the adapter is empty.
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
    emailInput.setAdapter(adapter);

    submitButton = (ActionProcessButton) rootView.findViewById(ViewIds.bSubmit);
    submitButton.setOnClickListener(this);

    cancelButton = (Button) rootView.findViewById(ViewIds.bCancel);
    cancelButton.setOnClickListener(this);

    return rootView;
  }
}
