/*
 * Drives the phone verification screen: the user enters a name, picks a country from a dialog,
 * types a number, confirms it in a yes/no dialog, then enters a code that may also arrive by SMS.
 * One click handler routes the country fields and buttons by view id, and results go to the
 * hosting login activity through showOtpScreen and handleLoginWithEmail. A five-minute countdown
 * starts once the number is confirmed; when it ends a call-instead button appears, which starts a
 * thirty-second timer of its own. The SMS receiver is registered in onResume and removed in
 * onPause, so it listens only while the screen is in the foreground.
 */
package app.login.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.helpers.AppUtils;
import app.res.MiscRes;
import com.jallenor.android.enterprisechat.R;
import app.res.Strings;
import app.res.ViewIds;
import app.ui.dialog.YesNoCancelDialogFragment;

import com.jallenor.androidlib.login.AbstractLoginFragmentActivity;
import com.jallenor.androidlib.ui.materialedittext.MaterialAutoCompleteTextView;
import com.jallenor.androidlib.ui.materialedittext.MaterialEditText;
import com.jallenor.androidlib.ui.processbutton.ActionProcessButton;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PhoneVerificationFragment extends Fragment implements YesNoCancelDialogFragment.DialogClickListener, View.OnClickListener {
    public TextView explanationView;
    /**
     * The country field holds labels in the "CODE - Name" form that findCountryName and the dialog
     * parse; the registration field usually holds the country name looked up from that label.
     */
    public EditText countryCodeField, registrationCodeField;
    public MaterialEditText phoneNumberField;
    public MaterialEditText verificationCodeField;
    public MaterialAutoCompleteTextView nameField;
    public ActionProcessButton verifyCodeButton, callInsteadButton, confirmButton;
    /**
     * Shared by both countdowns, this fragment's and CallInsteadTimer's, which write mm:ss into
     * it.
     */
    public TextView progressText;
    public Bundle arguments;
    /**
     * Filled from the fragment arguments in onCreateView; a non-empty verifyNumber makes
     * onActivityCreated prefill the form and go straight to code entry.
     */
    public String verifyCountryCode, verifyName, verifyNumber;
    /**
     * Reads incoming SMS PDUs; for a message whose sender and body pass the checks below, it puts
     * a five-character slice of the body into the code field and clicks the verify button, which
     * sends the code on through onClick.
     */
    public BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras == null) return;
            try {
                Object[] raw_pdus = (Object[]) extras.get("pdus");
                if (raw_pdus == null) return;
                for (Object aRaw_pdu : raw_pdus) {
                    SmsMessage incomingMessage = SmsMessage.createFromPdu((byte[]) aRaw_pdu);
                    String senderNum = incomingMessage.getDisplayOriginatingAddress();
                    // A PDU whose sender lacks this fixed substring, case ignored, ends the whole
                    // broadcast, so later PDUs in the same intent are not looked at.
                    if (!senderNum.toLowerCase().contains("rediff")) return;
                    String message = incomingMessage.getDisplayMessageBody();
                    if (!message.toLowerCase().contains("otp")) return;
                    Toast.makeText(context, "senderNum: " + senderNum + ", message: " + message, Toast.LENGTH_LONG).show();
                    // The marker is always found here because the same lowercased body was just
                    // checked; with the marker at index 10 the slice is characters 18 to 22.
                    int startIndex = message.toLowerCase().indexOf("otp");
                    if (startIndex != -1) {
                        // the code sits at a fixed offset after the "otp" marker
                        message = message.substring(startIndex + 8, startIndex + 13);
                    }
                    verificationCodeField.setText(message);
                    verifyCodeButton.performClick();
                }
            } catch (Exception e) {
                // Any failure, such as a body too short for the slice or a PDU that is not a byte
                // array, is logged and drops the rest of the broadcast.
                Log.e("SmsReceiver", "Exception smsReceiver" + e);
            }
        }
    };

    /**
     * Public no-argument constructor, which the fragment framework needs to recreate the fragment.
     */
    public PhoneVerificationFragment() {}

    /**
     * Takes the text before the first dash, trimmed, and matches it against the second
     * comma-separated part of each CountryCodes resource entry; the first part of the first match
     * is returned, or an empty string when none match. Every entry needs at least one comma or the
     * lookup throws.
     */
    public final String findCountryName(String cc) {
        String[] ccData = cc.split("-");
        cc = ccData[0].trim();
        String[] ccCountryCodes = getResources().getStringArray(MiscRes.CountryCodes);
        String countryName = "";
        for (String ccCountryData : ccCountryCodes) {
            String[] ccParts = ccCountryData.split(",");
            if (ccParts[1].trim().equals(cc)) {
                countryName = ccParts[0];
                break;
            }

        }

        // Side effect on every call, whatever the country: the phone field is capped at 10
        // characters.
        phoneNumberField.setMaxCharacters(10);
        return countryName;
    }

    @Override
    public void onClick(View clickedButton) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(clickedButton.getWindowToken(), 0);
        int viewId = clickedButton.getId();
        if (viewId == ViewIds.registration_cc || viewId == ViewIds.phone_number_confirmation_country_code) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setInverseBackgroundForced(true);
            // Labels built from these two-letter codes use the same "CODE - Name" form that
            // findCountryName and CountrySelectListener split on the dash.
            List<String> locales = Arrays.asList(Locale.getISOCountries());
            Locale defaultLocale = Locale.getDefault();
            String[] countryLabels = new String[locales.size()];
            // India is listed first; countries before it shift down by one
            int k = 1;
            // Example: with IN at index 100, code 50 goes to slot 51 and code 99 to slot 100; from
            // code 101 on k is 0, so each later code keeps its own index and no slot is written
            // twice.
            for (int i = 0; i < locales.size(); ++i) {
                final String locale = locales.get(i);
                // Display names use the default locale's language, which onCreateView has set to
                // English.
                Locale thisLocale = new Locale(defaultLocale.getLanguage(), locale);
                if (locale.equals("IN")) {
                    countryLabels[0] = AppUtils.concatBuilderPair(locale, " - ").append(thisLocale.getDisplayCountry()).toString();
                    k = 0;
                } else
                    countryLabels[i + k] = AppUtils.concatBuilderPair(locale, " - ").append(thisLocale.getDisplayCountry()).toString();
            }

            // Maps the code now in the field to its slot in the same reordered list: codes before
            // IN move down one, IN goes to 0, later ones stay. A code not in the list gives -1,
            // which is below IN's index and so becomes 0, preselecting India.
            int currentCcLocation = locales.indexOf(countryCodeField.getText().toString().split("-")[0].trim());
            int indiaLocation = locales.indexOf("IN");
            if (currentCcLocation < indiaLocation) ++currentCcLocation;
            else if (currentCcLocation == indiaLocation) currentCcLocation = 0;

            builder.setSingleChoiceItems(countryLabels, Math.max(currentCcLocation, 0), new CountrySelectListener(this, countryLabels)).setCancelable(true).setTitle(
                    Strings.confirm_phone_number_select_country_code_dialog_title);

            builder.create().show();
            // While the dialog is up, focus moves to the phone field, and 100 ms later a synthetic
            // down and up touch at its origin is sent, as if the user had tapped it.
            phoneNumberField.requestFocus();
            phoneNumberField.postDelayed(new Runnable() {
                @Override
                public void run() {
                    phoneNumberField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                    phoneNumberField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                }
            }, 100);
        } else if (viewId == ViewIds.phone_number_confirmation_button) {
            // Accepted numbers are 3 to 16 characters long; empty or out-of-range input puts an
            // error on the field instead of asking for confirmation. The yes/no dialog reports
            // back to this fragment as its click listener.
            if (phoneNumberField.getText().toString() != null && phoneNumberField.getText().toString().length() != 0) {
                String pn = phoneNumberField.getText().toString();
                if (pn.length() <= 2 || pn.length() > 16) {
                    phoneNumberField.setError(getString(Strings.invalid_phone_number));
                    return;
                }
                String msg = getString(Strings.verify_number, pn);
                YesNoCancelDialogFragment.newInstance(this, null, msg, getString(Strings.send_sms), getString(Strings.cancel), null).show(getFragmentManager(),
                                                                                                                                           "confirmDialog");
            } else
                phoneNumberField.setError(getString(Strings.invalid_phone_number));
        } else if (viewId == ViewIds.sms_verification_code_confirmation_button) {
            // The second argument is the code, whether typed or filled in by the SMS receiver; the
            // country argument is the name in the registration field.
            progressText.setVisibility(View.VISIBLE);
            AbstractLoginFragmentActivity activity = (AbstractLoginFragmentActivity) getActivity();
            activity.handleLoginWithEmail(phoneNumberField.getText().toString(), verificationCodeField.getText().toString(), registrationCodeField.getText().toString(),
                                                          nameField.getText().toString());
        } else if (viewId == ViewIds.phone_number_confirmation_call_instead) {
            // Hides the call-instead button, shows the code entry with verify disabled, and starts
            // a 30-second timer ticking each second; when it ends, CallInsteadTimer shows this
            // button enabled again. The activity is then asked to show the code screen for the
            // same details.
            final Button v = callInsteadButton;
            verificationCodeField.setVisibility(View.VISIBLE);
            verifyCodeButton.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            setButtonDisabled(verifyCodeButton);
            v.setVisibility(View.GONE);
            new CallInsteadTimer(this, 30000, 1000, v).start();
            ((AbstractLoginFragmentActivity) getActivity()).showOtpScreen(phoneNumberField.getText().toString(), registrationCodeField.getText().toString(),
                                                              nameField.getText().toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_verify_phone_number, container, false);
        // Argument keys read here are the number, name and country to verify, an optional title
        // image and an optional email; a missing string key falls back to empty.
        arguments = getArguments();
        if (arguments != null) {
            verifyNumber = arguments.getString("user_verify_number", "");
            verifyName = arguments.getString("user_verify_name", "");
            verifyCountryCode = arguments.getString("user_verify_number_cc", "");

        }
        ImageView tvTitle = (ImageView) rootView.findViewById(ViewIds.tvTitle);
        if (arguments != null) {
            int resId = arguments.getInt("image_value");
            // getInt returns 0 for a missing key, so 0 means no image was passed and the layout's
            // own image stays.
            if (resId != 0) {
                tvTitle.setImageResource(resId);
            }
        }

        explanationView = (TextView) rootView.findViewById(ViewIds.phone_number_confirmation_explanation);
        if (arguments != null && !arguments.getString("email", "").equals("")) {
            // A non-empty email is put before the layout's explanation text, separated by two
            // spaces.
            explanationView.setText(arguments.getString("email", "") + "  " + explanationView.getText());
        }

        countryCodeField = (EditText) rootView.findViewById(ViewIds.phone_number_confirmation_country_code);
        countryCodeField.setOnClickListener(this);

        registrationCodeField = (EditText) rootView.findViewById(ViewIds.registration_cc);
        registrationCodeField.setOnClickListener(this);

        confirmButton = (ActionProcessButton) rootView.findViewById(ViewIds.phone_number_confirmation_button);
        confirmButton.setOnClickListener(this);
        confirmButton.setMode(ActionProcessButton.Mode.ENDLESS);
        // Confirm starts disabled and grayed.
        setButtonDisabled(confirmButton);

        verifyCodeButton = (ActionProcessButton) rootView.findViewById(ViewIds.sms_verification_code_confirmation_button);
        verifyCodeButton.setOnClickListener(this);
        verifyCodeButton.setMode(ActionProcessButton.Mode.ENDLESS);

        callInsteadButton = (ActionProcessButton) rootView.findViewById(ViewIds.phone_number_confirmation_call_instead);
        callInsteadButton.setOnClickListener(this);
        callInsteadButton.setMode(ActionProcessButton.Mode.ENDLESS);

        nameField = (MaterialAutoCompleteTextView) rootView.findViewById(ViewIds.nameField);
        nameField.setMinCharacters(2);

        phoneNumberField = (MaterialEditText) rootView.findViewById(ViewIds.phone_number_confirmation_phone_number);
        phoneNumberField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the number field acts as a confirm click only when the name has at least
                // two characters; otherwise the action is consumed and nothing happens.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (nameField.getText().toString().length() > 1) onClick(confirmButton);
                    return true;
                }
                return false;
            }
        });

        verificationCodeField = (MaterialEditText) rootView.findViewById(ViewIds.phone_number_confirmation_verification_code);
        verificationCodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done on the code field always triggers verification, without checking what
                    // was typed.
                    onClick(verifyCodeButton);
                    return true;
                }
                return false;
            }
        });

        progressText = (TextView) rootView.findViewById(ViewIds.phone_number_verification_code_progress_bar);

        nameField.requestFocus();
        nameField.postDelayed(new NameFocusRunnable(this), 100);

        String cc;
        // The country comes from the mobile network's ISO code, upper-cased; with no network code
        // it falls back to the saved usersCountryCode preference, then to IN.
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String democc = tm.getNetworkCountryIso().toUpperCase();
        if (democc.isEmpty()) {
            democc = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("usersCountryCode", "IN");
        }
        Locale locale = new Locale("en", democc);
        // This replaces the default locale for the whole process, not just this screen; the
        // country dialog later takes its language from it.
        Locale.setDefault(locale);

        // Example: democc "IN" gives "IN - " followed by the English country name, which
        // findCountryName then resolves through the resource list.
        cc = locale.getCountry() + " - " + locale.getDisplayCountry();

        countryCodeField.setText(cc);
        registrationCodeField.setText(findCountryName(countryCodeField.getText().toString()));

        phoneNumberField.addTextChangedListener(new PhoneNumberWatcher(this));
        nameField.addTextChangedListener(new NameWatcher(this));
        verificationCodeField.addTextChangedListener(new VerificationCodeWatcher(this));

        // Code entry, timer text, verify and call-instead start hidden; startResendCountdown or
        // the call-instead branch reveal them.
        verificationCodeField.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        verifyCodeButton.setVisibility(View.GONE);
        callInsteadButton.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onNeutralClick(View target) {
        // Unlike onPositiveClick, this starts the countdown without calling showOtpScreen or
        // locking the name.
        startResendCountdown();
    }

    @Override
    public void onNegativeClick(View target) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so each registration is matched by one
        // unregistration.
        getActivity().unregisterReceiver(smsReceiver);
    }

    @Override
    public void onPositiveClick(View target) {
        ((AbstractLoginFragmentActivity) getActivity()).showOtpScreen(phoneNumberField.getText().toString(), registrationCodeField.getText().toString(),
                                                          nameField.getText().toString());
        verificationCodeField.requestFocus();
        verificationCodeField.postDelayed(new Runnable() {
            @Override
            public void run() {
                verificationCodeField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                verificationCodeField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }, 200);
        nameField.setEnabled(false);
        startResendCountdown();
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        // Runs after onCreateView, so the views exist; a number passed in arguments fills the
        // form, locks the name and starts the countdown without the confirm dialog.
        if (verifyNumber != null && !verifyNumber.isEmpty()) {
            nameField.setEnabled(false);
            nameField.setText(verifyName);
            phoneNumberField.setText(verifyNumber);
            registrationCodeField.setText(verifyCountryCode);
            verificationCodeField.requestFocus();
            verificationCodeField.postDelayed(new Runnable() {
                @Override
                public void run() {
                    verificationCodeField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                    verificationCodeField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                }
            }, 200);
            startResendCountdown();
        }
    }

    /**
     * The gray color makes the disabled state visible; setButtonError instead re-enables the
     * button and colors it red.
     */
    public final void setButtonDisabled(ActionProcessButton disabledButton) {
        disabledButton.setEnabled(false);
        disabledButton.setButtonColor(Color.LTGRAY);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // A raised priority puts this receiver ahead of lower-priority ones for ordered SMS
        // broadcasts.
        filter.setPriority(9999);
        getActivity().registerReceiver(smsReceiver, filter);
    }

    public final void setButtonError(ActionProcessButton errorButton) {
        errorButton.setEnabled(true);
        errorButton.setButtonColor(Color.RED);
    }

    public final void startResendCountdown() {
        // Switches the screen to code entry: the confirm button goes away, verify shows but stays
        // disabled, and a 300000 ms (five-minute) countdown ticks each second into progressText.
        verificationCodeField.setVisibility(View.VISIBLE);
        verifyCodeButton.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);

        confirmButton.setVisibility(View.GONE);

        setButtonDisabled(verifyCodeButton);
        new CountDownTimer(300000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Same mm:ss formatting as CallInsteadTimer; for example 299000 ms left shows
                // 04:59.
                int seconds = (int) (millisUntilFinished / 1000) % 60;
                int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);
                String progress = String.format("%02d:%02d", minutes, seconds);
                progressText.setText(progress);
            }

            @Override
            public void onFinish() {
                // When time is up, the timer text hides and the call-instead button appears.
                progressText.setVisibility(View.GONE);
                callInsteadButton.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    /**
     * Takes a Context but keeps nothing from it.
     */
    public PhoneVerificationFragment(Context context) {}

    public void completeProgress() {
        // Whichever button is visible gets progress 1, verify taking precedence when both are;
        // with neither visible nothing changes.
        if (verifyCodeButton.getVisibility() == View.VISIBLE) {
            verifyCodeButton.setProgress(1);
        } else if (confirmButton.getVisibility() == View.VISIBLE) {
            confirmButton.setProgress(1);
        }
    }

    public void onVerifyResponse(String result) {
        if (verifyCodeButton.getVisibility() == View.VISIBLE) {
            // Resets progress to 0 on the same button completeProgress would pick.
            verifyCodeButton.setProgress(0);
        } else if (confirmButton.getVisibility() == View.VISIBLE) {
            confirmButton.setProgress(0);
        }

        // Any non-null result other than "200" reveals the call-instead button; a null result only
        // resets progress.
        if (result != null && !result.equals("200")) {
            callInsteadButton.setVisibility(View.VISIBLE);
        }
    }
}
