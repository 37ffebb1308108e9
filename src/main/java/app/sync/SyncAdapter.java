/*
 * Runs app requests as an Android sync adapter, choosing the request from the SyncType ordinal
 * stored under "toUpdate" in the sync extras. Every request goes through the NewsCenterBinder
 * returned by ServiceHelper.getService(), via openSession with the type's ordinal. Most request
 * types send a "sync_started" intent before the call and a "sync_finished" intent after it, built
 * with AppUtils helpers. If no response arrives, reportSyncError sends a fixed failure instead,
 * and service or remote exceptions are counted in the SyncResult. After any request type, the
 * "lastSync" preference is moved forward to the current time.
 */
package app.sync;

import app.chat.message2.ServiceHelper;
import app.exception.ServiceException;
import app.helpers.AppUtils;
import app.interval.IntervalTable;
import app.newscenter.service.NewsCenterBinder;
import app.response.ServerResponse;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jallenor.androidlib.RediffApplication;

/**
 * Each sync runs one request type, then records the time of the sync; there are no fields, so any
 * state between syncs lives in the service, the application object and shared preferences.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * The ordinals are the wire values: callers put them under "toUpdate", openSession receives
     * them, and listeners read them back from "sync_started_for", so inserting or reordering
     * constants shifts every later value (ALL is 0, PRODUCT_VIEW 1, TRENDING 2, SECTION 3,
     * GET_SUGGESTION 10, MONEY_SNS 29). Only some constants have a case in onPerformSync; the
     * others fall to the default branch.
     */
    public enum SyncType {
        ALL, PRODUCT_VIEW, TRENDING, SECTION, ADD_NEW_PRODUCT, LOGIN,
        GET_COUNT, CONFIG, CONFIG_SYNC, IMAGE_DOWNLOAD, GET_SUGGESTION, SIGN_UP, EMAIL_VERIFY,
        GET_MOBILE_OTP, VERIFY_OTP, LOGOUT, LOGOUT_NEW, GET_LOCATION, SHORTEN_URL, READ_IT_LATER, GET_AUTHORS,
        FOLLOW_TOPIC, FOLLOW_AUTHOR,
        CONVERSATIONS, GET_LOCATION_LIST, FOLLOWED_TOPIC_LIST, DIGEST_LIST, UNFOLLOW_TOPIC, STOCK_GAINERS_LOSERS,
        MONEY_SNS, GURU_TOPIC_HEADLINE, SAML_CHECK, CONV_GET_CONV_LIST, CONV_CREATE_NEW_CONV, CONV_ADD_USER, CONV_EDIT_USER, CONV_GET_MESSAGE_LIST_NEW,
        CONV_POST_MESSAGE_NEW, CONV_POST_MESSAGE_DELIVERY, CONV_POST_MESSAGE_READRECEIPT,
        CONV_INFO_EDIT_NAME, CONV_DELETE_USER, CONV_GET_USERLIST, CONV_SYNC_CDATA, CONV_1_TO_1,
        CONV_1_TO_1_NEW, CONV_INVITE, CONV_SYNC_UPDATES,
        CONV_MESSAGE_REVIEW, CONV_KEEP_ALIVE, CONV_DELETE_CONV, CONV_LEAVE_CONV,
        CONV_LIST_FOLLOWER, CONV_SYNC_MSGS_LIST, CONV_CREATE_DYNAMIC_GRP, GET_CONV_CATEGORIES,
        SYNC_CONV, GURU_TRENDING, GURU_HOME, GURU_FOLLOW, GURU_UNFOLLOW,USERINFO_EDIT_NAME,
        GURU_SUGGESTION, GET_TOPIC_LIST, GET_GURU_LIST, FOLLOW_TOPICS, FOLLOW_GURUS,HOME_TRENDING,CERTIFICATE_DOWNLOAD,
        FETCH_ADDRESS_BOOK, UPDATE_DEVICE_TOKEN, FETCH_URL_META_DATA, GET_CONV_MEM_COUNT,DELETE_PROFILE_IMAGE
    }

    /**
     * Builds the adapter through the framework constructor; autoInitialize is passed straight
     * through to AbstractThreadedSyncAdapter.
     */
    public SyncAdapter(Context context,
                       boolean autoInitialize) {

        super(context, autoInitialize);
        // The returned instance is not kept; the call only makes sure IntervalTable's shared
        // instance is obtained while the adapter is being built.
        IntervalTable.getInstance();

    }

    // Broadcasts a generic failure for the given request type.
    public final void reportSyncError(int apiType) {
        // The failure intent uses the same action and extra keys as the success path, so one
        // receiver can handle both outcomes and tell them apart by the extras' values.
        Intent intent = new Intent("sync_finished");
        intent.putExtra("sync_started_for", apiType);
        // False for "sync_error_response" and -1 for "sync_error_code" are the markers for a
        // request that got no server response at all.
        intent.putExtra("sync_error_response", false);
        intent.putExtra("sync_error_code", -1);
        intent.putExtra("sync_error_message", "Unexpected Error, please try again later");
        // The broadcast goes through LocalBroadcastManager, so only receivers inside this app
        // process get it; logging is then switched off, as the success path also does after its
        // broadcast.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        ((RediffApplication) getContext().getApplicationContext()).setLoggingEnabled(false);
    }

    /**
     * AbstractThreadedSyncAdapter calls this on its own background thread, so the blocking
     * openSession calls below do not run on the main thread.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras,
                              String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
        // stays null unless the service answers; a null response is reported as an error
        ServerResponse sr = null;
        // Each case builds a fresh Intent here: first the "sync_started" one, then, on success, a
        // separate "sync_finished" one.
        Intent broadcast;

        extras.getBoolean("force", false);
        // A missing "toUpdate" defaults to ALL's ordinal (0); a value outside the enum's range
        // makes values()[...] throw ArrayIndexOutOfBoundsException before any case runs.
        switch (SyncType.values()[extras.getInt("toUpdate", SyncType.ALL.ordinal())]) {
            // The full sync sends no broadcasts; it only chains three service calls and counts
            // failures.
            case ALL:
                ((RediffApplication) getContext().getApplicationContext()).setLoggingEnabled(true);
                // Logging is on for the whole chain and is switched off in finally, so it is reset
                // even when one of the calls throws.
                try {
                    // the full sync only runs once the user has logged in
                    if (RediffApplication.appHelper.getBoolean("rediffmp_login_done", false)) {
                        ((NewsCenterBinder) ServiceHelper.getService()).openSession(SyncType.CONFIG.ordinal(), null, true);
                        ((NewsCenterBinder) ServiceHelper.getService()).openSession(SyncType.IMAGE_DOWNLOAD.ordinal(), null, true);
                        // Extras for the trending call are built here rather than taken from the
                        // sync extras: launch scenario 0 and API type 3000.
                        Bundle bundle = new Bundle();
                        bundle.putInt("story_launch_scenario", 0);
                        bundle.putInt("story_api_type", 3000);
                        // These two log lines bracket the TRENDING call, so a missing second line
                        // in the log shows that call did not return.
                        Log.d("syncadapter", "calling location");
                        ((NewsCenterBinder) ServiceHelper.getService()).openSession(SyncType.TRENDING.ordinal(), bundle, false);
                        Log.d("syncadapter", "location finished");
                    }
                } catch (ServiceException e) {
                    // A failure in any of the three calls skips the calls after it, because they
                    // share one try block.
                    syncResult.stats.numIoExceptions += 1;
                } catch (RemoteException e) {
                    syncResult.stats.numIoExceptions += 1;
                } finally {
                    ((RediffApplication) getContext().getApplicationContext()).setLoggingEnabled(false);
                }
                break;
            // Per-request pattern: send "sync_started", call the service with the caller's extras
            // and true, and on a non-null response send "sync_finished" carrying the outcome.
            case PRODUCT_VIEW:
                broadcast = new Intent("sync_started");
                AppUtils.putOrdinalAndBroadcast(SyncType.PRODUCT_VIEW, broadcast, "sync_started_for", this, broadcast);
                try {
                    // The cast to ServerResponse expects openSession to return that type for this
                    // request; a null return leaves sr null and is caught by the finally block.
                    sr = (ServerResponse) ((NewsCenterBinder) ServiceHelper.getService()).openSession(SyncType.PRODUCT_VIEW.ordinal(), extras, true);
                    if (sr != null) {
                        broadcast = new Intent("sync_finished");
                        // The inner putOrdinalAndCode call runs first and its return value becomes
                        // the value argument of putIntAndCode under "sync_error_code", so the
                        // extras are filled in that order before the intent is sent.
                        AppUtils.putIntAndCode(broadcast, "sync_error_code",
                                AppUtils.putOrdinalAndCode(SyncType.PRODUCT_VIEW, broadcast, "sync_started_for", sr, "sync_error_response"), sr, "sync_error_message");
                        ((RediffApplication) AppUtils.broadcastAndGetAppContext(this, broadcast)).setLoggingEnabled(false);
                    }
                } catch (ServiceException e) {
                    syncResult.stats.numIoExceptions += 1;
                } catch (RemoteException e) {
                    syncResult.stats.numIoExceptions += 1;
                } finally {
                    // finally covers three paths to a null sr: openSession returned null, it threw
                    // one of the two caught exceptions, or an unchecked exception such as a failed
                    // cast is on its way out of the method; each one ends with the generic failure
                    // broadcast.
                    if (sr == null) {
                        reportSyncError(SyncType.PRODUCT_VIEW.ordinal());
                    }
                }
                break;
            // Same flow as PRODUCT_VIEW, but TRENDING here uses the caller's extras, not the fixed
            // bundle that the ALL case sends.
            case TRENDING:
                broadcast = new Intent("sync_started");
                AppUtils.putOrdinalAndBroadcast(SyncType.TRENDING, broadcast, "sync_started_for", this, broadcast);
                try {
                    sr = (ServerResponse) ((NewsCenterBinder) ServiceHelper.getService()).openSession(SyncType.TRENDING.ordinal(), extras, true);
                    if (sr != null) {
                        broadcast = new Intent("sync_finished");
                        AppUtils.putIntAndCode(broadcast, "sync_error_code",
                                AppUtils.putOrdinalAndCode(SyncType.TRENDING, broadcast, "sync_started_for", sr, "sync_error_response"), sr, "sync_error_message");
                        ((RediffApplication) AppUtils.broadcastAndGetAppContext(this, broadcast)).setLoggingEnabled(false);
                    }
                } catch (ServiceException e) {
                    syncResult.stats.numIoExceptions += 1;
                } catch (RemoteException e) {
                    syncResult.stats.numIoExceptions += 1;
                } finally {
                    if (sr == null) {
                        reportSyncError(SyncType.TRENDING.ordinal());
                    }
                }
                break;
            // Same flow as PRODUCT_VIEW, with SECTION's ordinal (3) in both the broadcasts and the
            // service call.
            case SECTION:
                broadcast = new Intent("sync_started");
                AppUtils.putOrdinalAndBroadcast(SyncType.SECTION, broadcast, "sync_started_for", this, broadcast);
                try {
                    sr = (ServerResponse) ((NewsCenterBinder) ServiceHelper.getService()).openSession(SyncType.SECTION.ordinal(), extras, true);
                    if (sr != null) {
                        broadcast = new Intent("sync_finished");
                        AppUtils.putIntAndCode(broadcast, "sync_error_code",
                                AppUtils.putOrdinalAndCode(SyncType.SECTION, broadcast, "sync_started_for", sr, "sync_error_response"), sr, "sync_error_message");
                        ((RediffApplication) AppUtils.broadcastAndGetAppContext(this, broadcast)).setLoggingEnabled(false);
                    }
                } catch (ServiceException e) {
                    syncResult.stats.numIoExceptions += 1;
                } catch (RemoteException e) {
                    syncResult.stats.numIoExceptions += 1;
                } finally {
                    if (sr == null) {
                        reportSyncError(SyncType.SECTION.ordinal());
                    }
                }
                break;
            // Same flow as PRODUCT_VIEW, except that the catch blocks also print the stack trace
            // before counting the failure.
            case GET_SUGGESTION:
                broadcast = new Intent("sync_started");
                AppUtils.putOrdinalAndBroadcast(SyncType.GET_SUGGESTION, broadcast, "sync_started_for", this, broadcast);
                try {
                    sr = (ServerResponse) ((NewsCenterBinder) ServiceHelper.getService()).openSession(SyncType.GET_SUGGESTION.ordinal(), extras, true);
                    if (sr != null) {
                        broadcast = new Intent("sync_finished");
                        AppUtils.putIntAndCode(broadcast, "sync_error_code",
                                AppUtils.putOrdinalAndCode(SyncType.GET_SUGGESTION, broadcast, "sync_started_for", sr, "sync_error_response"), sr, "sync_error_message");
                        ((RediffApplication) AppUtils.broadcastAndGetAppContext(this, broadcast)).setLoggingEnabled(false);
                    }
                } catch (ServiceException e) {
                    // Printing the trace keeps the error visible in logcat, since the SyncResult
                    // count only records that an I/O error happened.
                    e.printStackTrace();
                    syncResult.stats.numIoExceptions += 1;
                } catch (RemoteException e) {
                    e.printStackTrace();
                    syncResult.stats.numIoExceptions += 1;
                } finally {
                    if (sr == null) {
                        reportSyncError(SyncType.GET_SUGGESTION.ordinal());
                    }
                }
                break;
            // Same flow as PRODUCT_VIEW for GET_AUTHORS, ordinal 20.
            case GET_AUTHORS:
                broadcast = new Intent("sync_started");
                AppUtils.putOrdinalAndBroadcast(SyncType.GET_AUTHORS, broadcast, "sync_started_for", this, broadcast);
                try {
                    sr = (ServerResponse) ((NewsCenterBinder) ServiceHelper.getService()).openSession(SyncType.GET_AUTHORS.ordinal(), extras, true);
                    if (sr != null) {
                        broadcast = new Intent("sync_finished");
                        AppUtils.putIntAndCode(broadcast, "sync_error_code",
                                AppUtils.putOrdinalAndCode(SyncType.GET_AUTHORS, broadcast, "sync_started_for", sr, "sync_error_response"), sr, "sync_error_message");
                        ((RediffApplication) AppUtils.broadcastAndGetAppContext(this, broadcast)).setLoggingEnabled(false);
                    }
                } catch (ServiceException e) {
                    syncResult.stats.numIoExceptions += 1;
                } catch (RemoteException e) {
                    syncResult.stats.numIoExceptions += 1;
                } finally {
                    if (sr == null) {
                        reportSyncError(SyncType.GET_AUTHORS.ordinal());
                    }
                }
                break;
            // Same flow as PRODUCT_VIEW for CONVERSATIONS, ordinal 23.
            case CONVERSATIONS:
                broadcast = new Intent("sync_started");
                AppUtils.putOrdinalAndBroadcast(SyncType.CONVERSATIONS, broadcast, "sync_started_for", this, broadcast);
                try {
                    sr = (ServerResponse) ((NewsCenterBinder) ServiceHelper.getService()).openSession(SyncType.CONVERSATIONS.ordinal(), extras, true);
                    if (sr != null) {
                        broadcast = new Intent("sync_finished");
                        AppUtils.putIntAndCode(broadcast, "sync_error_code",
                                AppUtils.putOrdinalAndCode(SyncType.CONVERSATIONS, broadcast, "sync_started_for", sr, "sync_error_response"), sr, "sync_error_message");
                        ((RediffApplication) AppUtils.broadcastAndGetAppContext(this, broadcast)).setLoggingEnabled(false);
                    }
                } catch (ServiceException e) {
                    syncResult.stats.numIoExceptions += 1;
                } catch (RemoteException e) {
                    syncResult.stats.numIoExceptions += 1;
                } finally {
                    if (sr == null) {
                        reportSyncError(SyncType.CONVERSATIONS.ordinal());
                    }
                }
                break;
            // Unlike the cases around it, this request sends no "sync_started" or "sync_finished"
            // intent, passes false as the last argument, and ignores the result.
            case GET_LOCATION_LIST:
                try {
                    ((NewsCenterBinder) ServiceHelper.getService()).openSession(SyncType.GET_LOCATION_LIST.ordinal(), extras, false);
                }catch (RemoteException e) {
                    // Failures are only printed: they are not added to syncResult and trigger no
                    // reportSyncError, so listeners get no signal for this request type.
                    e.printStackTrace();
                } catch (ServiceException e) {
                    e.printStackTrace();
                }
                break;
            // Same flow as PRODUCT_VIEW for FOLLOWED_TOPIC_LIST, ordinal 25.
            case FOLLOWED_TOPIC_LIST:
                broadcast = new Intent("sync_started");
                AppUtils.putOrdinalAndBroadcast(SyncType.FOLLOWED_TOPIC_LIST, broadcast, "sync_started_for", this, broadcast);
                try {
                    sr = (ServerResponse) ((NewsCenterBinder) ServiceHelper.getService()).openSession(SyncType.FOLLOWED_TOPIC_LIST.ordinal(), extras, true);
                    if (sr != null) {
                        broadcast = new Intent("sync_finished");
                        AppUtils.putIntAndCode(broadcast, "sync_error_code",
                                AppUtils.putOrdinalAndCode(SyncType.FOLLOWED_TOPIC_LIST, broadcast, "sync_started_for", sr, "sync_error_response"), sr, "sync_error_message");
                        ((RediffApplication) AppUtils.broadcastAndGetAppContext(this, broadcast)).setLoggingEnabled(false);
                    }
                } catch (ServiceException e) {
                    syncResult.stats.numIoExceptions += 1;
                } catch (RemoteException e) {
                    syncResult.stats.numIoExceptions += 1;
                } finally {
                    if (sr == null) {
                        reportSyncError(SyncType.FOLLOWED_TOPIC_LIST.ordinal());
                    }
                }
                break;
            // Same flow as PRODUCT_VIEW for DIGEST_LIST, ordinal 26.
            case DIGEST_LIST:
                broadcast = new Intent("sync_started");
                AppUtils.putOrdinalAndBroadcast(SyncType.DIGEST_LIST, broadcast, "sync_started_for", this, broadcast);
                try {
                    sr = (ServerResponse) ((NewsCenterBinder) ServiceHelper.getService()).openSession(SyncType.DIGEST_LIST.ordinal(), extras, true);
                    if (sr != null) {
                        broadcast = new Intent("sync_finished");
                        AppUtils.putIntAndCode(broadcast, "sync_error_code",
                                AppUtils.putOrdinalAndCode(SyncType.DIGEST_LIST, broadcast, "sync_started_for", sr, "sync_error_response"), sr, "sync_error_message");
                        ((RediffApplication) AppUtils.broadcastAndGetAppContext(this, broadcast)).setLoggingEnabled(false);
                    }
                } catch (ServiceException e) {
                    syncResult.stats.numIoExceptions += 1;
                } catch (RemoteException e) {
                    syncResult.stats.numIoExceptions += 1;
                } finally {
                    if (sr == null) {
                        reportSyncError(SyncType.DIGEST_LIST.ordinal());
                    }
                }
                break;
            // Same flow as PRODUCT_VIEW for READ_IT_LATER, ordinal 19.
            case READ_IT_LATER:
                broadcast = new Intent("sync_started");
                AppUtils.putOrdinalAndBroadcast(SyncType.READ_IT_LATER, broadcast, "sync_started_for", this, broadcast);
                try {
                    sr = (ServerResponse) ((NewsCenterBinder) ServiceHelper.getService()).openSession(SyncType.READ_IT_LATER.ordinal(), extras, true);
                    if (sr != null) {
                        broadcast = new Intent("sync_finished");
                        AppUtils.putIntAndCode(broadcast, "sync_error_code",
                                AppUtils.putOrdinalAndCode(SyncType.READ_IT_LATER, broadcast, "sync_started_for", sr, "sync_error_response"), sr, "sync_error_message");
                        ((RediffApplication) AppUtils.broadcastAndGetAppContext(this, broadcast)).setLoggingEnabled(false);
                    }
                } catch (ServiceException e) {
                    syncResult.stats.numIoExceptions += 1;
                } catch (RemoteException e) {
                    syncResult.stats.numIoExceptions += 1;
                } finally {
                    if (sr == null) {
                        reportSyncError(SyncType.READ_IT_LATER.ordinal());
                    }
                }
                break;
            // Same flow as GET_SUGGESTION, printing traces as well as counting failures, for
            // MONEY_SNS, ordinal 29.
            case MONEY_SNS:
                broadcast = new Intent("sync_started");
                AppUtils.putOrdinalAndBroadcast(SyncType.MONEY_SNS, broadcast, "sync_started_for", this, broadcast);
                try {
                    sr = (ServerResponse) ((NewsCenterBinder) ServiceHelper.getService()).openSession(SyncType.MONEY_SNS.ordinal(), extras, true);
                    if (sr != null) {
                        broadcast = new Intent("sync_finished");
                        AppUtils.putIntAndCode(broadcast, "sync_error_code",
                                AppUtils.putOrdinalAndCode(SyncType.MONEY_SNS, broadcast, "sync_started_for", sr, "sync_error_response"), sr, "sync_error_message");
                        ((RediffApplication) AppUtils.broadcastAndGetAppContext(this, broadcast)).setLoggingEnabled(false);
                    }
                } catch (ServiceException e) {
                    e.printStackTrace();
                    syncResult.stats.numIoExceptions += 1;
                } catch (RemoteException e) {
                    e.printStackTrace();
                    syncResult.stats.numIoExceptions += 1;
                } finally {
                    if (sr == null) {
                        reportSyncError(SyncType.MONEY_SNS.ordinal());
                    }
                }
                break;
            // Request types without a case, such as LOGIN or CONFIG, make no service call here but
            // still reach the lastSync update below.
            default:
                break;
        }
        // This runs after every case, whether the request succeeded, failed or was skipped, so
        // "lastSync" records the attempt and not a success.
        Context context=getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing value reads as 0, so the first sync always writes the current time.
        long lastSync = prefs.getLong("lastSync",0);
        long now = System.currentTimeMillis();
        // The value only moves forward: if the stored time is later than now, for example after
        // the device clock was set back, it is left as it is.
        if(lastSync<now)
        {
            SharedPreferences.Editor edit= PreferenceManager.getDefaultSharedPreferences(context).edit();
            edit.putLong("lastSync",now);
            // commit() writes to disk synchronously on this background thread; its boolean result
            // is not checked.
            edit.commit();
        }
    }
}
