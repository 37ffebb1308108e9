/*
 * Hosts the login flow as fragments in one container. onCreate merges activity metadata, intent
 * extras and two values from the subclass's LoginFlags into baseArguments. It then shows phone
 * verification for the "mobile" or "otp" intent action and the login fragment for anything else.
 * Fragment callbacks land here: signUp swaps in the sign-up fragment with a copy of baseArguments
 * plus the entered credentials, and subclasses supply messages, login handling and the completion
 * step.
 */
package com.jallenor.androidlib.login;

import com.jallenor.android.enterprisechat.R;
import app.res.ViewIds;
import app.login.fragments.BaseListener;
import app.login.fragments.LoginFlags;
import app.login.fragments.LoginFragment;
import app.login.fragments.PhoneVerificationFragment;
import app.login.fragments.SignUpFragment;
import app.login.fragments.VerificationMarker;

import android.annotation.TargetApi;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

/**
 * The Class AbstractLoginFragmentActivity.
 */
public abstract class AbstractLoginFragmentActivity extends FragmentActivity
																									 implements LoginFragment.LoginFragmentListener, BaseListener,
																														  							VerificationMarker {

	/**
	 * Filled by createLoginConfig early in onCreate; its primaryFlag and secondaryFlag become the
	 * subtitle and image arguments.
	 */
	public LoginFlags	loginConfig;
	/**
	 * Built in onCreate and copied by signUp, so it stays null until onCreate has run.
	 */
	public Bundle	baseArguments = null;
  public final int fragmentContainerId = ViewIds.fragment_container;
	public boolean		destroyed;

	/**
	 * Checks if is valid email.
	 * @param target the target
	 * @return true, if is valid email
	 */
	public boolean isValidEmail(CharSequence target) {
		return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	@Override
	public void signUp(String theNickName,String thePassword) {
		String emailStr = "";
		if(isValidEmail(theNickName)) {
			emailStr = theNickName;
			theNickName = "";
		}

		FragmentTransaction	fragTrax = getSupportFragmentManager().beginTransaction();
		SignUpFragment signUpFragment = new SignUpFragment();
		Bundle signUpArgs = new Bundle(baseArguments);
		signUpArgs.putString("com.jallenor.androidlib.login.LoginSignUpFragment.USERNAME", theNickName);
		signUpArgs.putString("com.jallenor.androidlib.login.LoginSignUpFragment.PASSWORD", thePassword);
		signUpArgs.putString("com.jallenor.androidlib.login.LoginSignUpFragment.EMAIL", emailStr);
		signUpFragment.setArguments(signUpArgs);
		fragTrax.replace(	fragmentContainerId,
											signUpFragment,
											SignUpFragment.class.getSimpleName());
		// The back-stack entry lets Back leave sign-up and return to the previous fragment.
		fragTrax.addToBackStack(null);
		fragTrax.commit();
	}

	/**
	 * Show error.
	 *
	 * @param error the error
	 */
	public abstract void showError(String error);

	/**
	 * Handle login.
	 *
	 * @param userName
	 *            the user name
	 * @param password
	 *            the password
	 */
	public abstract void handleLogin(String userName, String password, String imgSize);


 /**
	 * Handle login with an e-mail address.
	 */
	public abstract void handleLoginWithEmail(String emailID, String userID, String type, String imgSize);

	public abstract void showOtpScreen(String theNickName, String thePassword, String theEmailStr);

  public abstract void showMessage(String message);

  public abstract void showDialog(String title, String message);

	@Override
	public void forgotPassword() {
		// A forgot-password request ends the flow the same way a finished login does.
		onLoginComplete();
	}

	public abstract void onLoginComplete();

	public abstract LoginFlags createLoginConfig();

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public boolean isDestroyed() {
		return super.isDestroyed();
	}

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before setContentView, because window features cannot be requested once content is
    // set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    
    loginConfig			= createLoginConfig();
    setContentView(R.layout.activity_login_base);
    // Later putAll and putInt calls overwrite earlier keys, so config values beat intent extras,
    // which beat manifest metadata. For example, a "subtitle" in the extras is replaced by
    // loginConfig.primaryFlag.
    Bundle					loginParams = new Bundle();
    
    ActivityInfo 	ai;
    try {
      // If the component cannot be found, the metadata is left out and startup continues.
      ai 	   = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
      if(ai != null && ai.metaData != null)
        loginParams.putAll(ai.metaData);
    } catch (PackageManager.NameNotFoundException e) {
    }
    
    if(getIntent().getExtras() != null) {
       loginParams.putAll(getIntent().getExtras());
    }
    
    if(loginConfig != null) {
      loginParams.putInt("subtitle", loginConfig.primaryFlag);
      loginParams.putInt("imageID", loginConfig.secondaryFlag);
    }
    
    baseArguments    = loginParams;
    // Runs only on first creation; after recreation the fragment manager restores the existing
    // fragment, so adding one here would stack a duplicate.
    if (savedInstanceState == null) {
      String    intentString = getIntent().getAction();
      if(intentString != null && intentString.equals("mobile")) {
        FragmentTransaction fragTrax = getSupportFragmentManager().beginTransaction();
        PhoneVerificationFragment phoneVerificationFragment   = new PhoneVerificationFragment(getApplicationContext());
        Bundle    phoneVerificationArgs   = new Bundle();
        // The "mobile" action starts verification with a fresh bundle holding only the image
        // value, while "otp" below passes the intent extras on together with it.
        phoneVerificationArgs.putInt("image_value", loginConfig.secondaryFlag);
        phoneVerificationFragment.setArguments(phoneVerificationArgs);
        
        fragTrax.replace(	fragmentContainerId,
            phoneVerificationFragment, PhoneVerificationFragment.class.getSimpleName());
      
        fragTrax.addToBackStack(null);
        fragTrax.commit();
      } else if (intentString != null && intentString.equals("otp")) {
    	  FragmentTransaction fragTrax = getSupportFragmentManager().beginTransaction();
    	  PhoneVerificationFragment phoneVerificationFragment = new PhoneVerificationFragment(getApplicationContext());
    	  Bundle phoneVerificationArgs = getIntent().getExtras();
    	  phoneVerificationArgs.putInt("image_value", loginConfig.secondaryFlag);
    	  phoneVerificationFragment.setArguments(phoneVerificationArgs);
    	  fragTrax.replace(fragmentContainerId, phoneVerificationFragment, PhoneVerificationFragment.class.getSimpleName());
    	  fragTrax.addToBackStack(null);
    	  fragTrax.commit();
       } else {
        // The plain login screen is not added to the back stack, so it forms the base of the flow.
        getSupportFragmentManager().	beginTransaction().
          replace(fragmentContainerId, LoginFragment.newInstance(baseArguments),
            LoginFragment.class.getSimpleName()).commit();
      }
    }
  }

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}
}
