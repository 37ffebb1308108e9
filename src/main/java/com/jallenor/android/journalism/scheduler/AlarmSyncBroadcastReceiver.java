/*
 * Starts a background message sync when a broadcast with the action syncAction arrives. It returns
 * early if the user is logged out, or if no earlier sync exists and the intent does not flag a
 * first login. The first sync after a login also starts an address book fetch. Every accepted
 * broadcast queues delivery and read status work, then runs SyncJobTask with the last sync time in
 * a Bundle. The task's result decides whether login state is reset or another sync job is
 * scheduled.
 */
package com.jallenor.android.journalism.scheduler;

import app.chat.message2.ChatUtils;
import app.chat.message2.ServiceHelper;
import app.helpers.AppUtils;
import app.newscenter.service.NewsCenterBinder;
import app.task.BackgroundTask;
import app.response.ServerResponse;
import app.sync.SyncAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.service.SendDeliveryReadInfoJobIntentService;
import com.jallenor.androidlib.RediffApplication;

/**
 * BroadcastReceiver to handle service call
 */
public class AlarmSyncBroadcastReceiver extends BroadcastReceiver {

	/**
	 * The log tag.
	 */
	public final String logTag = AlarmSyncBroadcastReceiver.class
			.getSimpleName();

	/**
	 * Called when broadcast receiver receives intent
	 * 
	 * @param context
	 *            context of app
	 * @param intent
	 *            intent which is received
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, logTag,
				"Broadcast received");

		ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, logTag, "Action is: "
				+ String.valueOf(intent.getAction()));
		
		ChatUtils.writeLog(context, logTag, "Action is: "
				+ String.valueOf(intent.getAction()));
		// String.valueOf turns a null action into the text "null", so an intent without an action
		// fails the match instead of throwing.
		if ("syncAction".equalsIgnoreCase(String.valueOf(intent
				.getAction()))) {

			// The -1 default stands for "never synced" in the checks below.
			long lastSyncTime = RediffApplication.appHelper.getLong("LAST_SYNC_TIME", -1L);

			boolean isLoginDone = RediffApplication.appHelper.getBoolean(
					"rediffmp_login_done", false);

			ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, logTag,
					"scheduling from broadcast start lastSyncTime - "
							+ lastSyncTime);

			ChatUtils.writeLog(context, logTag,
					"lastSynctime - " + lastSyncTime);

			/*
			 * Check if it is a login call or a sync call Sync can only be done
			 * if the login flag is true
			 */
			int isFirstLoginCompleted = intent.getIntExtra("IS_RE_LOGIN_DONE",
					0);

			// The second clause reduces to lastSyncTime == -1 with IS_RE_LOGIN_DONE not equal to
			// 1. Example: a stored -1 with extra 0 returns here. A stored -1 with extra 1 passes
			// on, as long as the first clause is also false, and goes on to fetch contacts.
			if ((!isLoginDone && "".equalsIgnoreCase(JournalismApplication.loginResponse.trim()))
					|| ((lastSyncTime == -1) && (!(lastSyncTime == -1 && isFirstLoginCompleted == 1)))) {
				// this means user has logged out or application is fresh
				// start. Do not make a network call
				ChatUtils
						.writeLog(
								context,
								logTag,
								"Could not start sync call");
				return;

			} else {
				// fetch contacts
				if ((lastSyncTime == -1) && (isFirstLoginCompleted == 1)) {

					try {

						FetchContactsTask fetchContactsTask = new FetchContactsTask(
								context.getApplicationContext());
						fetchContactsTask.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, new Bundle[]{});
					} catch (Exception e) {

						AppUtils
								.logErrorToContext(
										e,
										AppUtils
												.newBuilderWith("fetch-contact-task call error "),
										context, logTag);

					}

				}

				Context appContext = context.getApplicationContext();/*
																 * we need to
																 * get
																 * Application
																 * Level Context
																 * only
																 */
				// Schedule the delivery read status call
				SendDeliveryReadInfoJobIntentService.enqueueDeliveryWork(appContext);

				// SyncJobTask reads this value to choose between the full sync call and the
				// first-time conversation list call; -1 picks the latter.
				Bundle params = new Bundle();
				params.putLong("LAST_SYNC_TIME", lastSyncTime);
				SyncJobTask syncJobTask = new SyncJobTask(appContext);
				syncJobTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new Bundle[]{params});

			}
		}
	}

	// FETCH CONTACT TASK
	public class FetchContactsTask extends AsyncTask {

		public Context appContext;

		public FetchContactsTask(Context appContext) {
			this.appContext = appContext;
		}

		/**
		 * Asks the bound service for a FETCH_ADDRESS_BOOK session with no parameters. Any failure
		 * is logged to both the sink and the context log, and null is returned.
		 */
		@Override
		public Object doInBackground(Object... params) {

			// Fetch the address book through the binder
			NewsCenterBinder mBinder = null;
			int _actionvaltype = SyncAdapter.SyncType.FETCH_ADDRESS_BOOK.ordinal();
			ServerResponse responseData = null;
			try {
				mBinder = (NewsCenterBinder) ServiceHelper.getService();
				responseData = (ServerResponse) mBinder.openSession(
						_actionvaltype, null, true);
			} catch (Exception e) {
				AppUtils.logErrorToSinkVoid(e,
						AppUtils.newBuilderWith("fetch-contact-task "),
						ChatUtils.LogLevel.ERROR, logTag);
				AppUtils.logErrorToContext(e,
						AppUtils.newBuilderWith("fetch-contact-task "),
						appContext, logTag);

			}
			return responseData;
		}

		@Override
		public void onPostExecute(Object fetchContactTaskServerResponse) {
			// Passes the result, or null after a failure, to the base class only; nothing else
			// handles the fetch result.
			super.onPostExecute((ServerResponse) fetchContactTaskServerResponse);
		}

	}

	/*
	 * Sync call to bring all missed messages for all conversations.
	 */
	public class SyncJobTask extends BackgroundTask {

		/** Application context. */
		public Context appContext;

		/**
		 * Constructor.
		 * 
		 * @param context
		 *            context of the application
		 */
		public SyncJobTask(Context context) {
			super();
			this.appContext = context;

		}

		/**
		 * Uses only the first Bundle. A stored sync time calls syncAll on the authenticated
		 * client. A value of -1 instead marks the Bundle as a listconversation request with type
		 * id 1793 and calls listConversations on the plain client.
		 */
		@Override
		public Object doInBackground(Object[] params) {

			Bundle[] paramsBundles = (Bundle[]) params;

			ServerResponse response = null;

			try {
				Bundle paramsBundle = paramsBundles[0];

				if (paramsBundle != null
						&& paramsBundle.getLong("LAST_SYNC_TIME") != -1) {
					ChatUtils.writeLog(
							appContext,
							logTag,
							"syncjobtask - "
									+ "syncall");

					response = (ServerResponse) JournalismApplication.authHttpClient
							.syncAll(appContext, paramsBundle);
				} else {

					paramsBundle.putString(
							"conv_type",
							"listconversation");
					paramsBundle.putInt(
							"conv_type_id",
							1793);
					ChatUtils.writeLog(
							appContext,
							logTag,
							"syncjobtask - "
									+ "new call");
					response = (ServerResponse) JournalismApplication.plainHttpClient
							.listConversations(appContext, paramsBundle);
				}
				if (!isCancelled()) {
					return response;
				}
				cancel(true);

			} catch (Exception e) {

				AppUtils.logErrorToSinkVoid(
						e,
						AppUtils.newBuilderWith("syncjobtask - "),
						ChatUtils.LogLevel.ERROR, logTag);

				ChatUtils
						.writeLog(
								appContext,
								logTag,
								"syncjobtask - "
										+ e.getLocalizedMessage());

				// Turning an exception into a failed response with the exception message lets
				// onPostExecute still choose between logout and retry.
				response = new ServerResponse();
				response.success = false;
				response.errorString = e.getMessage();

				if (!isCancelled()) {
					return response;
				}

				cancel(true);
			}

			return null;
		}

		/**
		 * A null result, or a failure with any other message, schedules another sync job. A
		 * failure whose message is exactly "Could not authenticate the request" or "Unauthorized
		 * Access" clears the stored login and resets app state instead, so no retry is scheduled.
		 * A successful response needs nothing more.
		 */
		@Override
		public void onPostExecute(Object response) {

			ServerResponse serverResponse = (ServerResponse) response;

			if (serverResponse != null) {
				if (!serverResponse.success) {

					ChatUtils.writeLog(appContext, logTag,
							"syncjobtask - " + "Error code: "
									+ serverResponse.errorCode);

					ChatUtils.writeLog(appContext, logTag,
							"syncjobtask - " + "Error code: "
									+ serverResponse.errorString);

					if (serverResponse.errorString != null
							&& (serverResponse.errorString
									.equals("Could not authenticate the request") || serverResponse
									.errorString.equals(
											"Unauthorized Access"))) {
						// Login token expired or invalid

						JournalismApplication.clearMailLoginResponse(appContext);
						JournalismApplication.resetOnLogout(appContext);

					} else {
						JournalismApplication.scheduleSyncJob(appContext);
					}

				}

			} else {
				JournalismApplication.scheduleSyncJob(appContext);
			}

		}

		/**
		 * Rescheduling here keeps syncing going after a cancelled run; any error while scheduling
		 * is dropped.
		 */
		@Override
		public void onCancelled() {
			try {
				JournalismApplication.scheduleSyncJob(appContext);
			} catch (Exception e) {
			}
		}
	}

}
