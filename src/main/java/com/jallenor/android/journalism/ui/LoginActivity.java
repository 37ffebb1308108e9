/*
 * Runs the sign-in screen. The login fragment calls back into this activity, and each callback
 * starts an AsyncTask. The task calls openSession on the service binder with a SyncType ordinal
 * and a parameter Bundle, then routes the ServerResponse by its status string to fragment swaps
 * and confirm dialogs. The tasks share currentTask (cancelled on back press), backState (username
 * or password step, kept across recreation), domain (used to build the SAML page URL) and otp. A
 * finished login runs CookieSyncTask, which posts message 1 to messageHandler; the handler applies
 * the settings, returns RESULT_OK and finishes. A stored login reply is replayed through
 * completeLogin, and SAML page results come back on request code 1010.
 */
package com.jallenor.android.journalism.ui;

import app.chat.message2.AppConstants;
import app.chat.message2.ChatUtils;
import app.chat.message2.DefaultResponse;
import app.chat.message2.ServiceHelper;
import app.chat.ui.LoginListenerAdapter;
import app.exception.ServiceException;
import app.http.PrefsCookieStore;
import app.journalism.parser.ChatLoginParser;
import app.journalism.util.JournalUtils;
import app.login.fragments.EmailVerificationFragment;
import app.login.fragments.LoginFlags;
import app.login.fragments.LoginFragment;
import app.login.fragments.PhoneVerificationFragment;
import app.login.fragments.SignUpFragment;
import app.newscenter.service.NewsCenterBinder;
import app.news.session.SessionManager;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsJsonParser;
import app.sync.SyncAdapter;
import app.ui.dialog.SettingsCache;
import app.ui.dialog.YesNoCancelDialogFragment;
import app.support.DimensionUtils;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.provider.ChatInviteProvider;
import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.jallenor.android.journalism.provider.ContactsMapProvider;
import com.jallenor.android.journalism.provider.ConversationListProvider;
import com.jallenor.android.journalism.provider.FollowerListProvider;
import com.jallenor.android.journalism.provider.SavedStoriesProvider;
import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.login.AbstractLoginFragmentActivity;

import j.b.JsonObject;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.cookie.Cookie;

/**
 * Presents the login screen and other sign-in options to the user.
 * 
 * 
 */
public class LoginActivity extends AbstractLoginFragmentActivity implements
		YesNoCancelDialogFragment.DialogClickListener {
	/**
	 * Tag for the ChatUtils log lines written by the SAML task and for the handler's debug line.
	 */
	public static String logTag = LoginActivity.class.getSimpleName();
	/**
	 * Bundle key under which onSaveInstanceState stores backState; onCreate reads it back with 0
	 * as the default.
	 */
	public String STATE_SIGN_BTN = "STATE_SIGN_BTN";
	/**
	 * Settings key. The handler sets it true just before finishing, and while it is true onResume
	 * skips replaying the stored login reply. onBackPressed sets it false when it leaves from the
	 * username step.
	 */
	public static final String PHONE_LOGIN_DONE = "rediffmp_login_done";
	/**
	 * Set to true by the onCancelled callbacks of LoginTask and SamlCheckTask.
	 */
	public boolean cancelled;
	/**
	 * Holds only the most recently started task, because each task's onPreExecute overwrites it.
	 * CookieSyncTask also stores itself here, so a back press during its one-second wait cancels
	 * it and the finishing message is never posted.
	 */
	public AsyncTask currentTask;
	/**
	 * Filled by createLoginConfig.
	 */
	public LoginFlags screenConfig;
	/**
	 * Text after the "@" of the last address sent by LoginTask or SamlCheckTask. It is written on
	 * a background thread and later read on the main thread when the SAML URL is built.
	 */
	public String domain;
	/**
	 * Copied from the launching intent's "menu_id_after" extra and handed back in the RESULT_OK
	 * intent.
	 */
	public int menuIdAfter;
	/**
	 * True from onStart or onResume until onPause or onStop. While it is false, showConfirmDialog
	 * drops its dialog instead of showing a fragment.
	 */
	public AtomicBoolean resumed = new AtomicBoolean(true);
	/**
	 * SamlCheckTask sets this to 1 when the domain has no SAML page, and onBackPressed sets it
	 * back to 0. onResume and onActivityResult use it to put the login fragment back on the
	 * matching step.
	 */
	public int backState = 0; // 0 for enter username, 1 for password
	/**
	 * Code entered by the user, set in handleLoginWithEmail before OtpVerifyTask starts. That task
	 * writes it under "OTP" after a "200" reply.
	 */
	public String otp;

	/**
	 * Static, so CookieSyncTask can reach the handler created by the latest onCreate. It is
	 * reassigned each time the activity is created.
	 */
	public static Handler messageHandler;
	/**
	 * Takes [username, password]. In the background it opens a LOGIN session; on the main thread
	 * it chooses the next screen from the reply's status code.
	 */
	public class LoginTask extends AsyncTask<String,  Void, Object> {
			@Override
		public void onCancelled(Object response) {
			super.onCancelled(((ResponseType) response));
			cancelled = true;
			Log.d(JournalismApplication.TAG, "onCancelled result called");
			
		}
		@Override
		public Object doInBackground(final String... data) {

			// With no authHttpClient the task returns null, and onPostExecute then changes nothing
			// on screen.
			if (null != JournalismApplication.authHttpClient) {
				// Takes everything after the first "@"; see extractDomain for the no-"@" case.
				domain=extractDomain(data[0]);
			
				Bundle paramMap = new Bundle();
				paramMap.putString("user_name", data[0]);
				paramMap.putString("password", data[1]);
				try {
					// Binder or service failures are printed and fall through to the null return
					// below.
					return ((NewsCenterBinder) ServiceHelper.getService()).openSession(
							SyncAdapter.SyncType.LOGIN.ordinal(), paramMap,
							true);
				} catch (RemoteException | ServiceException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		public void onCancelled() {
			super.onCancelled();
			cancelled = true;
			Log.d(JournalismApplication.TAG, "onCancelled called");
		}

		@Override
		public void onPostExecute(final Object result) {
			// The cast is done before the null check; casting null is allowed, and the check below
			// guards every field read.
			ServerResponse serverResponse = (ServerResponse) result;
			LoginFragment loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getSimpleName());
			if (result != null) {
				if (serverResponse.success) {

					// "200" finishes the login, "203" asks for registration, "206" shows the
					// server text and "217" opens the SAML page. Any other success code leaves the
					// screen as it is.
					switch (serverResponse.statusMessage) {
					case "200":
						completeLogin(serverResponse, loginFragment);
						break;
					case "203":
						showRegistrationFragment(serverResponse, loginFragment);
						break;
					case "206":
						showResponseMessage(serverResponse, loginFragment);
						break;
					case "217":
						launchSamlPage(LoginActivity.this, serverResponse, loginFragment);
						break;
					}

				} else {
					showResponseMessage(serverResponse, loginFragment);
				}
			}
		}

		@Override
		public void onPreExecute() {
			// Recorded so onBackPressed can cancel this request.
			currentTask = this;
			LoginFragment loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getSimpleName());
			if (null != loginFragment) {
				loginFragment.showLoading();
			}
		}

		
		/**
		 * Also called without executing the task: from onCreate and onResume with the parsed
		 * stored reply, and from onActivityResult after a SAML page. In those calls onPreExecute
		 * never runs, so currentTask is unchanged. While the "verfiy_otp" flag is true, the reply
		 * is forced to the "mobile" branch. That flag is set by the "Happening" branch and during
		 * an OTP request. For example, a reply flagged "Chat" that arrives after a "Happening"
		 * reply goes to phone verification instead.
		 */
		public void completeLogin(ServerResponse serverResponse,
				LoginFragment loginFragment) {
			if (RediffApplication.appHelper.getBoolean(
					"verfiy_otp", false)) {
				serverResponse.showFlag = "mobile";
			}
			// Started on the thread pool, so it runs alongside other AsyncTasks rather than
			// queuing behind them on the serial executor. It is started whichever branch follows.
			ChatUtils.UserInfoTask userInfoTask = new ChatUtils.UserInfoTask(LoginActivity.this);
			userInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			// This transaction and fragment are only committed by the "mobile" branch.
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			final Fragment fragment = new PhoneVerificationFragment(
					getApplicationContext());
			// Only "Happening", "Chat" and "mobile" are handled. Any other value leaves only the
			// user-info task running.
			switch (serverResponse.showFlag) {
			case "Happening":
				PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				// This branch requires the reply to be a DefaultResponse; any other ServerResponse
				// subtype throws ClassCastException here.
				DefaultResponse followResponse = (DefaultResponse) serverResponse;
				// Setting this flag sends the next completeLogin call to the "mobile" branch.
				RediffApplication.appHelper.setBoolean("verfiy_otp", true);
				RediffApplication.appHelper.setBoolean("rediff_show_follow_list", true);
				FragmentTransaction followTransaction = getSupportFragmentManager()
						.beginTransaction();
				final Fragment followFragment = new PhoneVerificationFragment(
						LoginActivity.this);
				Bundle followBundle = new Bundle();
				followBundle.putInt("image_value",
						R.drawable.rediffbol__center_icon_logo);
				followFragment.setArguments(followBundle);
				followTransaction.replace(R.id.fragment_container, followFragment,
						PhoneVerificationFragment.class.getSimpleName());
				followTransaction.addToBackStack(null);
				followTransaction.commit();
				break;
			// This branch is the finished-login path: it starts the cookie copy and the delayed
			// finish, then shows the server text with no button labels.
			case "Chat":
				if (serverResponse.showFlag.equals("Chat")) {
					returnFlag(true);
					// The stored login reply carries the server config, which the handler parses
					// from msg.obj. The activity finishes about a second later, when this task
					// posts its message.
					new CookieSyncTask(getApplicationContext(), RediffApplication.appHelper.getString("login_response", null)).execute();
					showConfirmDialog(serverResponse.resMessage, null, null,
							null);
				}
				PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				SettingsCache settings = RediffApplication.appHelper;
				// The value goes both into the in-memory stringCache map and through setString, so
				// readers of either see it; the same two-step write is used throughout this file.
				settings.stringCache.put("OTP", "1234");
				settings.setString("OTP", "1234");
				JournalismApplication.appComponent.downloadMissingCertificates();
				// Blocks the calling thread for 500 ms before returning; every caller in this file
				// runs on the main thread.
				SystemClock.sleep(500);
				break;
			// Wipes all chat, follower and saved-story rows and resets the contact sync rows
			// before asking for phone verification. It then moves the login fragment back to its
			// password step.
			case "mobile":
				clearChatData(LoginActivity.this);
				getContentResolver().delete(FollowerListProvider.contentUri,
						null, null);
				resetSyncRows();
				getContentResolver().delete(SavedStoriesProvider.CONTENT_URI,
						null, null);
				Bundle loginMobBundle = new Bundle();
				loginMobBundle.putInt("image_value",
						R.drawable.rediffbol__center_icon_logo);
				fragment.setArguments(loginMobBundle);
				fragmentTransaction.replace(R.id.fragment_container, fragment,
						PhoneVerificationFragment.class.getSimpleName());
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
				if (loginFragment != null) {
					loginFragment.showPasswordStep();
				}
				break;
			}
		}

		/**
		 * Used by onActivityResult for "206" replies and for replies that failed to parse.
		 */
		public void handleLoginError(ServerResponse serverResponse,
				LoginFragment loginFragment) {
			showResponseMessage(serverResponse, loginFragment);
		}


		/**
		 * Swaps in email verification on the back stack, so going back returns to the previous
		 * fragment, then shows the server text with an OK button.
		 */
		public final void showRegistrationFragment(ServerResponse serverResponse,
				LoginFragment loginFragment) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			final Fragment fragment = (new EmailVerificationFragment());
			Bundle loginBundle = new Bundle();
			loginBundle.putInt("image_value",
					R.drawable.rediffbol__center_icon_logo);
			fragment.setArguments(loginBundle);

			fragmentTransaction.replace(R.id.fragment_container, fragment,
					EmailVerificationFragment.class.getSimpleName());
			fragmentTransaction.addToBackStack(null);

			fragmentTransaction.commit();
			showConfirmDialog(serverResponse.resMessage, getString(R.string.ok), null, null);
			if (loginFragment != null) {
				loginFragment.showPasswordStep();
			}
		}

		/**
		 * Prefers resMessage over errorString. When both are null no dialog appears, but the
		 * fragment still returns to the password step.
		 */
		public final void showResponseMessage(ServerResponse serverResponse,
				LoginFragment loginFragment) {
			if (serverResponse.resMessage != null) {
				showConfirmDialog(serverResponse.resMessage,getString(R.string.ok),
						null, null);
			} else if (serverResponse.errorString != null) {
				showConfirmDialog(serverResponse.errorString,getString(R.string.ok), null, null);
			}
			if (loginFragment != null) {
				loginFragment.showPasswordStep();
			}
		}
	}

	/**
	 * Takes [email] and asks the service whether that address's domain signs in through a SAML web
	 * page.
	 */
	public class SamlCheckTask extends AsyncTask<String, Void, Object> {
		public Context context;

		public SamlCheckTask(Context context) {
			// Used as the launcher of the SAML web page so its result comes back to
			// onActivityResult.
			this.context = context;
		}

		@Override
		public void onCancelled(Object response) {
			super.onCancelled(((ResponseType) response));
			cancelled = true;
			ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "LoginActivity",
					"saml task onCancelled type called");
		}

		@Override
		public Object doInBackground(String... data) {

				// Unlike the other tasks, this one sends its request whether or not authHttpClient
				// is set.
				Bundle paramMap = new Bundle();
				domain=extractDomain(data[0]);
				paramMap.putString("domain_val",domain);
				
				try {
					return ((NewsCenterBinder) ServiceHelper.getService()).openSession(
							SyncAdapter.SyncType.SAML_CHECK.ordinal(), paramMap,
							true);
				} catch (RemoteException | ServiceException e) {
					e.printStackTrace();
				}
				return null;
		
		}

		@Override
		public void onCancelled() {
			super.onCancelled();
			cancelled = true;
			ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "LoginActivity",
					"saml task onCancelled called");
		}

		@Override
		public void onPostExecute(final Object result) {
			// The reply's resMessage is itself JSON. Its "status" chooses between opening the page
			// at its "url" and falling back to the password step. A missing "status", unparsable
			// JSON, a failed call or a null result all reset the fragment to the username step
			// with an error dialog.
			LoginFragment loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getSimpleName());
			if (result != null) {
				ServerResponse response = (ServerResponse) result;
				// Compared ignoring case, so "SUCCESS" also passes.
				if (response.success
						&& "success".equalsIgnoreCase(response.statusMessage)) {
					try {
						JsonObject jsonObject = new JsonObject(
								response.resMessage);
						if (jsonObject.map.containsKey("status")) {
							if ("success".equalsIgnoreCase(jsonObject
									.get("status").toString())) {
								// The page URL is built from the reply's "url" plus the fixed
								// platform arguments, the app version and the domain taken from
								// the email.
								String url = JournalUtils
										.buildAnalyticsUrl(
												jsonObject.get("url")
														.toString(),
												"ANDROID-BOL",
												"9",
												RediffApplication.appVersion,
												domain);
								// Request code 1010 brings the page result back to the 1010 case
								// in onActivityResult.
								WebPageViewerActivity
										.openPageForResult(
												context,
												1010,
												getString(R.string.saml_screen_title),
												url,
												1);
							} else {
								if (loginFragment != null) {
									loginFragment.showPasswordStep();
									loginFragment.flowListener=new LoginListenerAdapter(this);
									// From here a back press returns to the username step, and
									// onResume keeps the password step.
									backState = 1;
								}
							}
						} else {
							showErrorAndDismiss("No proper response. Kindly contact support team", loginFragment);
							ChatUtils.logByLevel(ChatUtils.LogLevel.INFO,
									logTag, response.resMessage);
						}
					} catch (j.b.JsonException e) {
						showErrorAndDismiss("Something went wrong. Kindly contact support team", loginFragment);
						ChatUtils
								.logByLevel(
										ChatUtils.LogLevel.ERROR,
										logTag,
										"saml parse exception - "
												+ e.getLocalizedMessage());
					}
				} else {
					showErrorAndDismiss("Check Failure. Kindly contact support team", loginFragment);
					ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, logTag,
							"SAML call Failure - "
									+ String.valueOf(response.resMessage));
				}
			} else {
				showErrorAndDismiss("No Result. Kindly contact support team", loginFragment);
				ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, logTag,
						"NO result for saml call");
			}
		}

		/**
		 * Acts only when the login fragment exists; without it no dialog is shown at all.
		 */
		public final void showErrorAndDismiss(String message, LoginFragment frag) {
			if(frag!=null){
				frag.resetToUsername();
				showConfirmDialog(message,getString(R.string.ok), null, null);
			}
			
		}

		@Override
		public void onPreExecute() {
			currentTask = this;
			LoginFragment loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getSimpleName());
			if (null!=loginFragment ) {
				loginFragment.showLoading();
			}
		}
	}

	/**
	 * Optional constructor argument: a payload string forwarded as msg.obj. Before starting, the
	 * task clears WebView session cookies. After a one-second background wait it copies
	 * PrefsCookieStore cookies into the WebView cookie manager and posts message 1 to
	 * messageHandler, which finishes the login.
	 */
	public class CookieSyncTask extends AsyncTask<Void, Void, Void> {
		public CookieManager cookieManager;
		public Context context = null;
		public String payload;

		public CookieSyncTask(Context ctx, String... params) {
			super();
			context = ctx;
			// With no argument the payload stays null. The handler then parses the text "null";
			// its catch blocks for JsonException and NullPointerException still let it set the
			// result and finish.
			if (null != params && params.length > 0) {
				payload = params[0];
			}
		}

		@Override
		public Void doInBackground(final Void... params) {
			SystemClock.sleep(1000);

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A task cancelled by onBackPressed during the wait copies no cookies and sends no
			// message.
			if (!isCancelled()) {
				if (RediffApplication.appHelper.getString("PHPSESSID", "") != null) {
					List<Cookie> cookieList = PrefsCookieStore.getInstance()
							.getCookies();
					// Only "name=value;" is written under the cookie's domain, so attributes such
					// as path and expiry are not carried over.
					for (Cookie cookie : cookieList) {
						String cookieString = cookie.getName() + "="
								+ cookie.getValue() + ";";
						cookieManager.setCookie(cookie.getDomain(),
								cookieString);
					}
					// Flushes the copied cookies to the WebView cookie storage.
					CookieSyncManager.getInstance().sync();

				}
				// The what value 1 is the only one the handler acts on.
				messageHandler.sendMessage(messageHandler.obtainMessage(1,
						payload));
			}
		}

		@Override
		public void onPreExecute() {
			currentTask = this;

			// createInstance must come before getInstance. Removing session cookies first means
			// only the copied cookies remain for the session.
			CookieSyncManager.createInstance(context);
			cookieManager = CookieManager.getInstance();
			cookieManager.removeSessionCookie();
			super.onPreExecute();
		}
	}
	public String extractDomain(String string) {
		final String atSign="@";
		int index=string.indexOf(atSign);
		String domain=string.substring(index+1);
		return domain;
	}
	@Override
	public void onLoginComplete() {
		Intent browserIntent = new Intent();
		browserIntent.setAction(Intent.ACTION_VIEW);
		browserIntent.setData(Uri.parse(getString(R.string.host_forgot_password)));
		startActivity(browserIntent);
		
	}
	/**
	 * Takes [username, password, email]. It opens a SIGN_UP session and chooses the next fragment
	 * from the reply's status code.
	 */
	public class SignUpTask extends AsyncTask<String, Void, Object> {
		@Override
		public Object doInBackground(final String... data) {

			if (null != JournalismApplication.authHttpClient) {
				Bundle paramMap = new Bundle();
				paramMap.putString("username", data[0]);
				paramMap.putString("password", data[1]);
				paramMap.putString("email", data[2]);
				try {
					return ((NewsCenterBinder) ServiceHelper.getService()).openSession(
							SyncAdapter.SyncType.SIGN_UP.ordinal(), paramMap,
							true);
				} catch (RemoteException | ServiceException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(final Object result) {

			ServerResponse serverResponse = (ServerResponse) result;
			if (result != null) {
				if (serverResponse.success) {

					// "203" moves to email verification with the returned email. "200" or "202"
					// returns to the login fragment with that email and LoginFlag set. Any other
					// success code only shows the server text.
					if (serverResponse.statusMessage.equals("203")) {
						FragmentTransaction fragmentTransaction = getSupportFragmentManager()
								.beginTransaction();
						final Fragment fragment = (new EmailVerificationFragment());
						Bundle loginSignUpBundle = new Bundle();
						loginSignUpBundle.putInt("image_value",
								R.drawable.rediffbol__center_icon_logo);
						loginSignUpBundle.putString("email",
								serverResponse.email);
						fragment.setArguments(loginSignUpBundle);
						fragmentTransaction.replace(R.id.fragment_container,
								fragment, EmailVerificationFragment.class
										.getSimpleName());
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();
						showConfirmDialog(serverResponse.resMessage,getString(R.string.ok),
								null, null);

					} else if (serverResponse.statusMessage.equals("200")
							|| serverResponse.statusMessage.equals("202")) {
						FragmentTransaction fragmentTransaction = getSupportFragmentManager()
								.beginTransaction();
						final Fragment fragment = (new LoginFragment());
						Bundle loginSignUpBundle = new Bundle();
						loginSignUpBundle.putInt("image_value",
								R.drawable.rediffbol__center_icon_logo);
						loginSignUpBundle.putString("email",
								serverResponse.email);
						loginSignUpBundle.putBoolean("LoginFlag", true);
						fragment.setArguments(loginSignUpBundle);
						fragmentTransaction.replace(R.id.fragment_container,
								fragment, LoginFragment.class.getSimpleName());
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();
						showConfirmDialog(serverResponse.resMessage,getString(R.string.ok),
								null, null);
					} else {
						showConfirmDialog(serverResponse.resMessage, getString(R.string.ok), null, null);
					}

				} else {
					showConfirmDialog(serverResponse.errorString,getString(R.string.ok), null, null);
				}
			}
			// The form is re-enabled whatever the outcome, including a null result, undoing
			// onPreExecute.
			SignUpFragment signUpFragment = (SignUpFragment) getSupportFragmentManager().findFragmentByTag(SignUpFragment.class.getSimpleName());
			if (null!=signUpFragment ) {
				signUpFragment.signUpButton.setProgress(0);
				signUpFragment.signUpButton.setEnabled(true);
				signUpFragment.usernameField.setEnabled(true);
				signUpFragment.passwordField.setEnabled(true);
				signUpFragment.emailField.setEnabled(true);
			}
		}

		@Override
		public void onPreExecute() {
			currentTask = this;
			SignUpFragment signUpFragment = (SignUpFragment) getSupportFragmentManager().findFragmentByTag(SignUpFragment.class.getSimpleName());
			if (null!=signUpFragment) {
				// Progress 1 marks the button busy while the fields are locked; onPostExecute sets
				// it back to 0.
				signUpFragment.signUpButton.setProgress(1);
				signUpFragment.signUpButton.setEnabled(false);
				signUpFragment.usernameField.setEnabled(false);
				signUpFragment.passwordField.setEnabled(false);
				signUpFragment.emailField.setEnabled(false);
			}
		}
	}

	/**
	 * Takes [phone, countryCode, username]. It records them under the user_verify_* keys, then
	 * requests an OTP by SMS session type GET_MOBILE_OTP.
	 */
	public class OtpRequestTask extends AsyncTask<String, Void, Object> {

		@Override
		public Object doInBackground(final String... params) {

			if (null != JournalismApplication.authHttpClient) {
				Bundle paramMap = new Bundle();
				paramMap.putString("phone_number", params[0]);
				paramMap.putString("countryCode", params[1]);
				paramMap.putString("username", params[2]);
				SettingsCache numberSettings = RediffApplication.appHelper;
				// Stored before the request is sent, so the values are kept even when the call
				// fails.
				numberSettings.stringCache.put("user_verify_number", params[0]);
				numberSettings.setString("user_verify_number", params[0]);
				SettingsCache countryCodeSettings = RediffApplication.appHelper;
				countryCodeSettings.stringCache.put("user_verify_number_cc", params[1]);
				countryCodeSettings.setString("user_verify_number_cc", params[1]);
				SettingsCache nameSettings = RediffApplication.appHelper;
				nameSettings.stringCache.put("user_verify_name", params[2]);
				nameSettings.setString("user_verify_name", params[2]);
				try {
					return ((NewsCenterBinder) ServiceHelper.getService()).openSession(
							SyncAdapter.SyncType.GET_MOBILE_OTP.ordinal(),
							paramMap, true);
				} catch (RemoteException | ServiceException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(final Object response) {
			ServerResponse commentsResponse = (ServerResponse) response;

			if (response != null) {
				if (commentsResponse.success) {

					// A "200" shows nothing here; the phone fragment learns of it through
					// onVerifyResponse below.
					if (commentsResponse.statusMessage.equals("200")) {

					} else if (commentsResponse.statusMessage.equals("206")) {
						showConfirmDialog(
								commentsResponse.resMessage,
								getString(R.string.ok), null, null);
					}

				} else {
					showConfirmDialog(commentsResponse.errorString,
							getString(R.string.ok), null, null);
				}
			}
			// Reached on every outcome: "verfiy_otp" is cleared so completeLogin stops forcing the
			// "mobile" branch, and "otp" stays true until the handler clears it on finish.
			RediffApplication.appHelper.setBoolean("verfiy_otp", false);
			RediffApplication.appHelper.setBoolean("otp", true);
			PhoneVerificationFragment fragment = (PhoneVerificationFragment) getSupportFragmentManager()
					.findFragmentByTag(
							PhoneVerificationFragment.class.getSimpleName());
			if (fragment != null) {
				// A null reply is passed on as a null status.
				fragment.onVerifyResponse(commentsResponse != null ? commentsResponse.statusMessage : null);
			}
		}

		@Override
		public void onPreExecute() {
			currentTask = this;
			// While the request is in flight, any completeLogin call is sent to the "mobile"
			// branch.
			RediffApplication.appHelper.setBoolean("verfiy_otp", true);
			PhoneVerificationFragment fragment = (PhoneVerificationFragment) getSupportFragmentManager()
					.findFragmentByTag(
							PhoneVerificationFragment.class.getSimpleName());
			if (null != fragment) {
				fragment.completeProgress();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On a rooted device the dialog finishes the activity only when its button is pressed; the
		// rest of onCreate still runs meanwhile.
		if (ChatUtils.isRooted(getApplicationContext())) {
			ChatUtils
					.showDialog(
							LoginActivity.this,
							"It seems that the device is Rooted. This appplication can not run on rooted device. User will be logged out.",
							false, "Ok", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}, null, null);

		}
		// Created on the main thread in onCreate, so messages are handled on the main looper.
		messageHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					String phpId = RediffApplication.appHelper.getString(
							"profileId", null);
					String email = RediffApplication.appHelper.getString(
							"email", null);
					// Because the flag is committed as false just above and commit writes
					// synchronously, the check below always passes in this branch whenever
					// "profileId" is set.
					if (null != phpId) {
						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						android.content.SharedPreferences.Editor sharedPrefEditor = sp
								.edit();
						sharedPrefEditor.putString("rediff.push.uuid", email);
						sharedPrefEditor.putString("acra.user.email", email);
						sharedPrefEditor.putBoolean(
								"rediff.push.notifregistered", false);
						sharedPrefEditor.commit();
						Context context = getApplicationContext();
						String deviceId = RediffApplication.deviceId;
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(context);
						// A sign-in not yet registered for push registers (starts the push service).
						if (!prefs.getBoolean("rediff.push.notifregistered", false)) {
							DimensionUtils.registerDevice(context);
						}
					}
					Log.d(logTag, "handleMessage \tcase home_view:");
					Intent mainPageIntent = new Intent();
					mainPageIntent
							.putExtra("menu_id_after", menuIdAfter);
					// Marks the login done so a later onResume does not replay the stored reply.
					RediffApplication.appHelper.setBoolean(
							PHONE_LOGIN_DONE, true);

					try {
						// msg.obj is the payload given to CookieSyncTask; the parsed object is
						// applied as app settings.
						final JsonObject jobj = new JsonObject(
								String.valueOf(msg.obj));
						new SettingsJsonParser(LoginActivity.this).parseObject(jobj);


					} catch (j.b.JsonException e) {
						e.printStackTrace();
					}catch (NullPointerException e) {
						e.printStackTrace();
					}


					// The caller receives menu_id_after back, with 1000 as the default when the
					// launching intent had no such extra.
					setResult(RESULT_OK, mainPageIntent);

					// Clears the flag that OtpRequestTask set.
					RediffApplication.appHelper.setBoolean("otp", false);
					finish();
				}
			}
		};

		if (getIntent().hasExtra("menu_id_after")) {
			// The default 1000 applies only when the extra exists but is not an int.
			menuIdAfter = ((int)getIntent().getIntExtra("menu_id_after", 1000));
		}
		if (getIntent().hasExtra(String.valueOf(1406))) {
			Bundle bundle = getIntent().getExtras();
		}
		((JournalismApplication) getApplicationContext()).ensureMailSettings();
		// A non-empty stored login reply means a login to replay: user data is cleared, the reply
		// is parsed and handed to completeLogin. An empty one resets the session and stops the web
		// socket service.
		final String loginResponse = JournalismApplication.loginResponse;

		if (!loginResponse.equals("")) {
			// Clear existing user details
			JournalismApplication.clearUserData(this.getApplicationContext());
			ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR,
					"LoginActivity",
					"Oncreate sync - user record cleared.");
			AppConstants.noTimestamp = 1L;
			ResponseType response = null;
			LoginFragment loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getSimpleName());
			
			try {
                 JsonObject jobj = new JsonObject(loginResponse);
		
				response = new ChatLoginParser(LoginActivity.this).parseObject(jobj);
                
			} catch (j.b.JsonException e) {
				e.printStackTrace();
			}catch (NullPointerException e) {
				e.printStackTrace();
			}
            
			// A reply that fails to parse leaves response null, and nothing is replayed.
			if(response!=null){
				LoginTask task = new LoginTask();
				// This LoginTask is never executed; it only lends its completeLogin logic to the
				// replay.
				task.completeLogin((ServerResponse) response,loginFragment);
			}
			
			
		} else {
			SessionManager.reset();
			JournalismApplication.stopWebSocketService(getApplicationContext());
		}
		if (savedInstanceState != null) {
			// Restores the step saved by onSaveInstanceState; onResume then applies it to the
			// fragment.
			backState = savedInstanceState.getInt(STATE_SIGN_BTN, 0);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		resumed.set(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed.set(false);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		resumed.set(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed.set(true);
		// The same replay as in onCreate, skipped once the handler has marked the login done.
		if (!RediffApplication.appHelper.getBoolean(PHONE_LOGIN_DONE, false)) {
			((JournalismApplication) getApplicationContext())
					.ensureMailSettings();
			final String loginResponse = JournalismApplication.loginResponse;

			if (!loginResponse.equals("")) {

				JournalismApplication.clearUserData(this
						.getApplicationContext());

				 AppConstants.noTimestamp = 1L;
				ResponseType response = null;
				LoginFragment loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getSimpleName());
					
				try {
	                 JsonObject jobj = new JsonObject(loginResponse);
			
					response = new ChatLoginParser(LoginActivity.this).parseObject(jobj);
	                
				} catch (j.b.JsonException e) {
					e.printStackTrace();
				}catch (NullPointerException e) {
					e.printStackTrace();
				}
	            
				if(response!=null){
					LoginTask task = new LoginTask();
					task.completeLogin((ServerResponse) response,loginFragment);
				}
				
			} else {
				// A non-null mailRlValue shows a not-permitted dialog. Pressing OK clears the
				// value, so the dialog appears only once.
				if (JournalismApplication.mailRlValue != null) {
					ChatUtils
							.showDialog(
									LoginActivity.this,
									"You are not permitted to use Rbol.\n Kindly contact your administrator.",
									false, "OK",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											JournalismApplication.mailRlValue = null;
											dialog.dismiss();

										}
									}, null, null);
				}
			}
		}
		
		// Runs after every resume so the fragment shows the step recorded in backState.
		LoginFragment loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getSimpleName());
		if (null!= loginFragment) {
			if (backState == 1) {
				loginFragment.showPasswordStep();
			} else {
				loginFragment.resetToUsername();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Preserves the username or password step across recreation.
		savedInstanceState.putInt(STATE_SIGN_BTN, backState);
	}

	@Override
	public void onStart() {
		super.onStart();
		resumed.set(true);
	}

	@Override
	public void onStop() {
		super.onStop();
		resumed.set(false);
	}

	@Override
	public void onActivityResult(final int requestCode,
			final int resultCode, @Nullable final Intent data) {
		// A page closed without RESULT_OK or without data is ignored.
		if (resultCode == RESULT_OK && data != null) {
			switch (requestCode) {
			case 1010:

				final String resultString = data
						.getStringExtra("page_response");
				// The page returns either the text "Login Cancelled" or a JSON login reply. Cancel
				// restores the current step and shows that text; any other value is parsed as a
				// login.
				if (null != resultString && !"".equalsIgnoreCase(resultString)) {
					LoginFragment loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getSimpleName());
					if (!"Login Cancelled".equalsIgnoreCase(resultString)) {
						LoginTask loginTask=new LoginTask();
						ServerResponse serverResponse = new ServerResponse();
						try {
							// Cookies are updated from the reply before it is parsed. If the JSON
							// is bad, the blank ServerResponse is marked failed with the parser
							// message and goes to handleLoginError.
							JournalismApplication.updateCookiesFromLogin(resultString);
							ChatLoginParser parser=new ChatLoginParser(LoginActivity.this);
							JsonObject jobj=new JsonObject(resultString);
							serverResponse=((ServerResponse)parser.parseObject(jobj));
							
						} catch (j.b.JsonException e) {
							serverResponse.success = false;
							serverResponse.errorString = e.getMessage();
						}
						if (serverResponse.success) {

							// Unlike LoginTask, "217" is not handled here, so a SAML result never
							// reopens the SAML page; other codes do nothing.
							switch (serverResponse.statusMessage) {
							case "200":
								loginTask.completeLogin(serverResponse,
										loginFragment);
								break;
							case "203":
								loginTask.showRegistrationFragment(serverResponse,
										loginFragment);
								break;
							case "206":
								loginTask.handleLoginError(serverResponse,
										loginFragment);
								break;
							}

						} else {
							loginTask.handleLoginError(serverResponse,
									loginFragment);
						}
					} else {
						if (null!=loginFragment) {
							if (backState == 1) {
								loginFragment.showPasswordStep();
							} else {
								loginFragment.resetToUsername();
							}
							
						}
						showConfirmDialog(resultString,getString(R.string.ok), null, null);
					}
				}

				break;
			default:
				break;
			}
		}
	}

	/**
	 * Deletes with no selection in the conversation, message and invite providers.
	 */
	public static void clearChatData(LoginActivity activity) {
		// clear all chat related content providers information
		activity.getContentResolver().delete(
				ConversationListProvider.contentUri, null, null);
		activity.getContentResolver().delete(ChatMessageProvider.contentUri,
				null, null);
		activity.getContentResolver().delete(ChatInviteProvider.contentUri,
				null, null);
	}

	@Override
	public void onBackPressed() {
		// Interrupts only the latest task; any earlier task still running is left alone.
		if (null != currentTask) {
			currentTask.cancel(true);
		}
		
		// super.onBackPressed is never called, so back never pops the fragment back stack. From
		// the username step it clears PHONE_LOGIN_DONE and leaves with RESULT_CANCELED; from the
		// password step it resets the fragment. backState goes back to 0 only if the fragment is
		// found.
		if(backState==0){
			RediffApplication.appHelper.setBoolean(PHONE_LOGIN_DONE,
					false);
			this.setResult(RESULT_CANCELED);
			finish();
		}else{
			LoginFragment loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getSimpleName());
			if (null!=loginFragment) {
				loginFragment.resetToUsername();
				backState=0;
			}
		}
		
			
	}

	/**
	 * Every dialog shares the tag "confirmDialog". Calls made while the activity is not resumed
	 * are dropped, not queued.
	 */
	public final void showConfirmDialog(String message, String positiveText,
			String negativeText, String neutralText) {
		if (!resumed.get()) {
			Log.d("return", "returning");
			return;
		}
		YesNoCancelDialogFragment dialog = YesNoCancelDialogFragment
				.newInstance(LoginActivity.this, null, message, positiveText,
						negativeText, neutralText);
		FragmentManager fm = getSupportFragmentManager();
		dialog.show(fm, "confirmDialog");
	}

	/**
	 * The dialog button callbacks trigger nothing in this activity.
	 */
	@Override
	public void onPositiveClick(View view) {
	}

	@Override
	public void onNegativeClick(View view) {
	}

	@Override
	public void onNeutralClick(View view) {
	}

	/**
	 * Applies the values to every ContactsMapProvider row whose syncstate equals the given number.
	 */
	public final void updateSyncState(ContentValues syncStateValue, int synstateInt) {
		String[] selectionArgs = { String.valueOf(synstateInt) };
		getContentResolver().update(ContactsMapProvider.contentUri,
				syncStateValue, "syncstate = ?", selectionArgs);
	}

	/**
	 * Clears the contact fields of the contact rows in each sync state from -2
	 * to 2; state -1 is left untouched and state 0 keeps its sync state.
	 */
	public final void resetSyncRows() {
		// Passes run in order -2 to 2. Rows at -2 become syncstate 1 first, so the state-1 pass
		// then updates them again with the same values.
		for (int syncState = -2; syncState < 3; syncState++) {
			ContentValues values = new ContentValues();
			values.put("prcId", "");
			values.put("serverId", "");
			values.put("invitestate", "");
			values.put("onlinestate", "");
			values.put("convid", "");
			switch (syncState) {
			case -2:
				values.put("syncstate", Integer.valueOf(1));
				updateSyncState(values, syncState);
				break;
			case 0:
				updateSyncState(values, syncState);
				break;
			case 1:
				values.put("syncstate", Integer.valueOf(1));
				updateSyncState(values, syncState);
				break;
			case 2:
				values.put("syncstate", Integer.valueOf(2));
				updateSyncState(values, syncState);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Takes [email] and sends an EMAIL_VERIFY request. "200" returns to the login fragment with
	 * the returned email, and "206" shows the server text.
	 */
	public class EmailVerifyTask extends AsyncTask<String, Void, Object> {
		@Override
		public Object doInBackground(final String... data) {

			if (null != JournalismApplication.authHttpClient) {
				Bundle paramMap = new Bundle();
				paramMap.putString("email", data[0]);
				try {
					return ((NewsCenterBinder) ServiceHelper.getService()).openSession(
							SyncAdapter.SyncType.EMAIL_VERIFY.ordinal(),
							paramMap, true);
				} catch (RemoteException | ServiceException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(final Object result) {
			ServerResponse serverResponse = (ServerResponse) result;
			if (result != null) {
				if (serverResponse.success) {

					if (serverResponse.statusMessage.equals("200")) {
						FragmentTransaction fragmentTransaction = getSupportFragmentManager()
								.beginTransaction();
						final Fragment fragment = (new LoginFragment());
						Bundle loginBundle = new Bundle();
						loginBundle.putInt("image_value",
								R.drawable.rediffbol__center_icon_logo);
						loginBundle.putString("email", serverResponse.email);
						loginBundle.putBoolean("LoginFlag", true);
						fragment.setArguments(loginBundle);
						fragmentTransaction.replace(R.id.fragment_container,
								fragment, LoginFragment.class.getSimpleName());
						fragmentTransaction.addToBackStack(null);

						fragmentTransaction.commit();
						showConfirmDialog(serverResponse.resMessage,getString(R.string.ok),null,null);
					} else if (serverResponse.statusMessage.equals("206")) {
						showConfirmDialog(serverResponse.resMessage,getString(R.string.ok), null, null);
					}

				} else {
					showConfirmDialog(serverResponse.errorString,getString(R.string.ok), null, null);
				}
			}
			// The form is unlocked on every outcome, including a null result.
			final EmailVerificationFragment emailVerificationFragment = (EmailVerificationFragment) getSupportFragmentManager().findFragmentByTag(EmailVerificationFragment.class.getSimpleName());
			if (null != emailVerificationFragment ) {
				emailVerificationFragment.submitButton.setProgress(0);
				emailVerificationFragment.emailInput.setEnabled(true);
			}
		}

		@Override
		public void onPreExecute() {
			currentTask = this;
			EmailVerificationFragment emailVerificationFragment = (EmailVerificationFragment) getSupportFragmentManager()
					.findFragmentByTag(
							EmailVerificationFragment.class.getSimpleName());
			if (emailVerificationFragment != null) {
				emailVerificationFragment.submitButton.setProgress(1);
				emailVerificationFragment.emailInput.setEnabled(false);
			}
		}
	}

	/**
	 * Takes [phone, otp, countryCode, username]. The country code is sent with a "+" prefix, so
	 * "91" is sent as "+91".
	 */
	public class OtpVerifyTask extends AsyncTask<String, Void, Object> {
		@Override
		public Object doInBackground(final String... params) {

			if (null != JournalismApplication.authHttpClient) {
				Bundle paramMap = new Bundle();
				paramMap.putString("phone_number", params[0]);
				paramMap.putString("verfiy_otp", params[1]);
				paramMap.putString("countryCode", "+" + params[2]);
				paramMap.putString("username", params[3]);
				try {
					return ((NewsCenterBinder) ServiceHelper.getService()).openSession(
							SyncAdapter.SyncType.VERIFY_OTP.ordinal(),
							paramMap, true);
				} catch (RemoteException | ServiceException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(final Object response) {
			ServerResponse commentsResponse = (ServerResponse) response;

			if (response != null) {
				if (commentsResponse.success) {

					if (commentsResponse.statusMessage.equals("200")) {

						// A "Happening" reply finishes the login. CookieSyncTask gets no payload
						// here, so the handler parses no settings.
						if (commentsResponse.showFlag.equals("Happening")) {
							returnFlag(true);
							new CookieSyncTask(getApplicationContext())
									.execute();
							showConfirmDialog(commentsResponse.resMessage,
									null, null, null);
						}
						PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						SettingsCache settings = RediffApplication.appHelper;
						// The otp field was set on the main thread in handleLoginWithEmail before
						// this task started.
						settings.stringCache.put("OTP", otp);
						settings.setString("OTP", otp);
						JournalismApplication.appComponent.downloadMissingCertificates();
					} else if (commentsResponse.statusMessage.equals("206")) {
						showConfirmDialog(commentsResponse.resMessage,
								getString(R.string.ok), null, null);
					}

				} else {
					showConfirmDialog(commentsResponse.errorString,
							getString(R.string.ok), null, null);
				}
			}
			PhoneVerificationFragment fragment = (PhoneVerificationFragment) getSupportFragmentManager()
					.findFragmentByTag(
							PhoneVerificationFragment.class.getSimpleName());
			if (fragment != null) {
				fragment.onVerifyResponse(commentsResponse != null ? commentsResponse.statusMessage : null);
			}
		}

		@Override
		public void onPreExecute() {
			currentTask = this;
			PhoneVerificationFragment fragment = (PhoneVerificationFragment) getSupportFragmentManager()
					.findFragmentByTag(
							PhoneVerificationFragment.class.getSimpleName());
			if (null != fragment) {
				fragment.completeProgress();
			}
		}
	}
	/**
	 * Returns its argument unchanged; both call sites discard the result.
	 */
	public static boolean returnFlag(boolean b) {
		return b;
	}

	@Override
	public LoginFlags createLoginConfig() {
		// The logo drawable and subtitle string shown on the login screen, also kept in
		// screenConfig.
		LoginFlags config=new LoginFlags();
		config.secondaryFlag = R.drawable.rediffbol_center_only_text_logo;
		config.primaryFlag = R.string.subtitle_text_login;
		screenConfig = config;
		return screenConfig;
	}

	/**
	 * Starts LoginTask with the entered username and password.
	 */
	@Override
	public void showDialog(String username, String password) {
		new LoginTask().execute(new String[]{username,password});
		
	}

	/**
	 * Starts EmailVerifyTask with the given address.
	 */
	@Override
	public void showError(String username) {
	new EmailVerifyTask().execute(new String[]{username});
		
	}

	/**
	 * Starts SignUpTask. mobileNumber is passed third, so SignUpTask sends it under "email".
	 */
	@Override
	public void handleLogin(String userName, String password,
			String mobileNumber) {
		new SignUpTask().execute(new String[]{userName,password,mobileNumber});
		
	}

	@Override
	public void showOtpScreen(String number, String countryCode, String userName) {
		// The task is started before these keys are written; they are separate from the
		// user_verify_* keys the task records.
		new OtpRequestTask().execute(new String[]{number,countryCode,userName});
		SettingsCache countryCodeSettings = RediffApplication.appHelper;
		countryCodeSettings.stringCache.put("countryCode", countryCode);
		countryCodeSettings.setString("countryCode", countryCode);
		SettingsCache numberSettings = RediffApplication.appHelper;
		numberSettings.stringCache.put("phone_number", number);
		numberSettings.setString("phone_number", number);
		SettingsCache nameSettings = RediffApplication.appHelper;
		nameSettings.stringCache.put("username", userName);
		nameSettings.setString("username", userName);
		
	}

	/**
	 * Starts the SAML check for the entered address after logging it at debug level.
	 */
	@Override
	public void showMessage(String email) {
		ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, logTag, "Username: "
				+ email);
		new SamlCheckTask(this).execute(email);
	}

	/**
	 * The code is stored first so OtpVerifyTask can save it after a "200" reply.
	 */
	@Override
	public void handleLoginWithEmail(String phoneNumber, String otp, String countryCode, String userName) {
		LoginActivity.this.otp=otp;
		new OtpVerifyTask().execute(new String[]{phoneNumber, otp, countryCode, userName});
		
	}


	/**
	 * Static bridge used by LoginTask's "217" case to open the SAML page on the activity.
	 */
	public static void launchSamlPage(LoginActivity activity, ServerResponse serverResponse,
			LoginFragment loginFragment) {
		activity.openSamlPage(serverResponse);
		
	}
	/**
	 * resMessage is used as the page address. A null domain is replaced by an empty string before
	 * the URL is built, and the result comes back on request code 1010.
	 */
	public final void openSamlPage(ServerResponse serverResponse) {
		if(domain==null){
			domain="";
		}
		String url = JournalUtils.buildAnalyticsUrl(
				serverResponse.resMessage, "ANDROID-BOL",
				"9",
				RediffApplication.appVersion,domain );
		WebPageViewerActivity.openPageForResult(this,
				1010,
				getString(R.string.saml_screen_title), url,
				1);
		
	}
}
