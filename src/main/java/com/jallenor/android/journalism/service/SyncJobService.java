/*
 * Runs a scheduled job that starts conversation sync, queues pending-request and delivery-receipt
 * work, and ends the job once the sync result is handled. onStartJob saves the JobParameters and
 * decides from the stored login data whether a sync may start. If so, startSync runs SyncTask on
 * BackgroundTask's thread pool. SyncTask fetches the full conversation list on a first sync and
 * otherwise asks the service binder for SYNC_CONV. Its result decides whether login data is
 * cleared or another sync job is scheduled, and onPostExecute then calls jobFinished with the
 * saved parameters.
 */
package com.jallenor.android.journalism.service;

import app.helpers.AppUtils;
import app.newscenter.service.NewsCenterBinder;
import app.newscenter.service.NewsCenterBinderContract;
import app.sync.SyncAdapter;
import app.chat.message2.ChatUtils;
import app.chat.message2.ServiceHelper;
import app.task.BackgroundTask;
import app.response.ServerResponse;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Bundle;

import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.androidlib.RediffApplication;

public class SyncJobService extends JobService {
    public final String logTag = SyncJobService.class.getSimpleName();


    public SyncTask syncTask = null;

    /**
     * Kept so that onPostExecute, which runs later on the task, can call jobFinished for this job.
     */
    public JobParameters jobParameters = null;


    @Override
    public boolean onStartJob(JobParameters params) {

        ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR,logTag,"onStartJob - "+params.toString());
        ChatUtils.writeLog(getApplicationContext(),logTag,"onStartJob - "+params.toString());
        jobParameters = params;

        // Queued before the login check, so pending requests are processed even when no sync
        // starts.
        PendingReqInfoJobIntentService.enqueue(getApplicationContext());

        long lastSyncTime = RediffApplication.appHelper.getLong("LAST_SYNC_TIME", -1L);
        boolean isMpLoginDone = RediffApplication.appHelper.getBoolean("rediffmp_login_done", false);
        ChatUtils.writeLog(getApplicationContext(),logTag,"onStartJob - "+lastSyncTime);
        // Login settings are reloaded when the rediffmp flag is false and loginResponse is empty,
        // or when no sync time is stored (-1). After reloading, sync starts only if loginResponse
        // is non-empty. For example, flag true with a stored sync time goes straight to startSync.
        if((!isMpLoginDone && "".equalsIgnoreCase(JournalismApplication.loginResponse.trim()))
                || lastSyncTime == -1) {
            ((JournalismApplication)getApplicationContext()).readMailLoginSettings();
            if(!"".equalsIgnoreCase(JournalismApplication.loginResponse.trim())) {
                startSync(lastSyncTime);
            } else {
                ChatUtils.writeLog(getApplicationContext(),logTag,"Could not start sync call");
            }

        }else {
            startSync(lastSyncTime);
        }

        // Delivery receipts are queued whether or not a sync started.
        SendDeliveryReadInfoJobIntentService.enqueueDeliveryWork(getApplicationContext());

        // A started SyncTask keeps running on its own executor, so the job stays on until
        // SyncTask reports it finished; without a sync it is finished once this method returns.
        return syncTask != null && BackgroundTask.TaskStatus.RUNNING.equals(syncTask.status); // Answers the question: "Is there still work going on?"
    }


    @Override
    public boolean onStopJob(JobParameters params) {
        ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR,logTag,"onStopJob - "+params.toString());
        // This method does not cancel SyncTask. onDestroy does that, and a cancelled task
        // reschedules the job through onCancelled.
        return false; // Answers the question: "Should this job be retried?"
    }

    /**
     * Each call replaces syncTask. The bundle passes lastSyncTime, which is -1 when nothing was
     * stored, and SyncTask reads it to choose which request to make.
     */
    public final void startSync(long lastSyncTime) {
        Bundle bundle = new Bundle();
        bundle.putLong("LAST_SYNC_TIME", lastSyncTime);
        syncTask = new SyncTask(getApplicationContext());
        syncTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new Bundle[]{bundle});
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Only a pending or running task is cancelled, with interruption. A finished task is left
        // alone.
        if (syncTask != null) {
            if (BackgroundTask.TaskStatus.PENDING.equals(syncTask.status)
                    || BackgroundTask.TaskStatus.RUNNING.equals(syncTask.status)) {
                syncTask.cancel(true);
            }
        }
    }

    public class SyncTask extends BackgroundTask {

        public Context appContext;

        public SyncTask(Context appContext) {
            this.appContext = appContext;
        }

        @Override
        public Object doInBackground(Object[] params) {
            ServerResponse serverResponse = null;
            Bundle bundle = (Bundle) params[0];
            try {

                // On a first sync, conv_type and conv_type_id are added to the same bundle before
                // fetchConversationList is called.
                if (bundle == null || bundle.getLong("LAST_SYNC_TIME") == -1) {
                    ((Bundle) params[0]).putString("conv_type", "listconversation");
                    ((Bundle) params[0]).putInt("conv_type_id", 1793);
                    ChatUtils.writeLog(appContext,logTag,"syncjobtask - "+ "new call");
                    serverResponse = (ServerResponse) JournalismApplication.plainHttpClient.fetchConversationList(appContext, (Bundle) params[0]);
                } else {
                    ChatUtils.writeLog(appContext,logTag,"syncjobtask - "+ "syncall");



                    NewsCenterBinderContract serviceApi = ServiceHelper.getService();
                    serverResponse = (ServerResponse) ((NewsCenterBinder) serviceApi)
                            .openSession(
                                    SyncAdapter.SyncType.SYNC_CONV.ordinal(), (Bundle) params[0], true);


                }
                // A task cancelled while its request ran returns null instead of the response.
                if(!isCancelled()) {
                    return serverResponse;
                } else {
                    cancel(true);
                    return null;
                }

            } catch (Exception ex) {
                AppUtils.logErrorToSinkVoid(ex,AppUtils.newBuilderWith("syncjobtask - "), ChatUtils.LogLevel.ERROR,logTag);

                ChatUtils.writeLog(appContext,logTag,AppUtils.newBuilderWith("syncjobtask - ").append(ex.getLocalizedMessage()).toString());

                // Exceptions become a failed ServerResponse with the exception message as
                // errorString. onPostExecute then handles it like a server failure: one of the two
                // auth messages clears the login, and anything else reschedules.
                serverResponse = new ServerResponse();
                serverResponse.success = false;
                serverResponse.errorString = ex.getMessage();
                if(!isCancelled()) {
                    return serverResponse;
                } else {
                    cancel(true);
                    return null;
                }

            }

        }


        @Override
        public void onCancelled() {
            try {
                JournalismApplication.scheduleSyncJob(this.appContext);
            } catch (Exception ignored) {
            }

        }

        @Override
        public void onPostExecute(Object result) {
            ServerResponse serverResponse = (ServerResponse) result;
            if (serverResponse != null) {
                if (!serverResponse.success) {
                    ChatUtils.writeLog(appContext,logTag,"Error code: " + serverResponse.errorCode);
                    ChatUtils.writeLog(appContext,logTag,"Error code: " + serverResponse.errorString);
                    // Only these two exact server messages count as an expired login: stored login
                    // data is cleared before a new login is requested. Any other failure, and a
                    // null result, goes to scheduleSyncJob.
                    if (serverResponse.errorString != null &&
                            (serverResponse.errorString.equals("Could not authenticate the request") || serverResponse.errorString.equals("Unauthorized Access"))) {

                        JournalismApplication.clearMailLoginResponse(getApplicationContext());
                        JournalismApplication.resetOnLogout(getApplicationContext());
                    } else
                        JournalismApplication.scheduleSyncJob(appContext);
                }
            } else {
                JournalismApplication.scheduleSyncJob(appContext);

            }
            // Reached for success, failure and a null result alike. Passing false tells
            // JobScheduler not to reschedule this job, so only the scheduleSyncJob calls above
            // start a later run, and a successful sync schedules nothing here.
            jobFinished(jobParameters, false);
        }
    }


}
