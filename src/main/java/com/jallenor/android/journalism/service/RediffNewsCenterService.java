/*
 * Sends numbered network requests to the HTTP clients held on JournalismApplication and returns
 * each result as a ResponseType. Clients reach the service through the NewsCenterBinder that
 * onCreate builds and onBind returns. requestData checks connectivity first and returns a failure
 * response when offline. Otherwise it runs performRequest either on the caller's thread or on a
 * new thread recorded in runningThreads. performRequest turns the request number into a
 * SyncAdapter.SyncType and then into one client call. onDestroy interrupts recorded threads that
 * are still alive.
 */
package com.jallenor.android.journalism.service;

import app.newscenter.service.NewsCenterBinder;
import app.sync.SyncAdapter;
import app.exception.ServiceException;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.journalism.util.JournalUtils;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.JournalismApplication;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class RediffNewsCenterService extends Service {

    /**
     * Wrapped with Collections.synchronizedList so that concurrent calls to requestData can add
     * threads without racing. This class only adds entries and never removes them, so finished
     * threads stay in the list until the service goes away.
     */
    public List<Thread> runningThreads = Collections.synchronizedList(new LinkedList<>());
    /**
     * Built in onCreate around this service, so it is null until then. onBind hands the same
     * instance to every client, whatever the intent.
     */
    public NewsCenterBinder binder;


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new NewsCenterBinder(this);
    }


    @Override
    public void onDestroy() {
        // Only live threads are interrupted. Interrupt only asks a thread to stop, so a worker
        // ends when its request returns or when its client call reacts to the interrupt.
        for (Thread thread : runningThreads) {
            if (thread.isAlive()) {
                thread.interrupt();
            }

        }
        super.onDestroy();
    }


    /**
     * requestType is a SyncType ordinal and bundle holds that request's arguments. flag chooses
     * synchronous execution. For example, requestData(5, bundle with user_name and password, true)
     * performs the login on the calling thread and returns its response.
     */
    public ResponseType requestData(int requestType, Bundle bundle, boolean flag) {

        // Offline requests never reach a client or start a thread. They get a ServerResponse with
        // success false, errorCode 4 and the network_failure string as errorString.
        if (!JournalUtils.isNetworkConnected(this)) {
            ServerResponse serverResponse = new ServerResponse();
            serverResponse.success = false;
            serverResponse.errorCode = 4;
            serverResponse.errorString = getResources().getString(R.string.network_failure);
            return serverResponse;
        }

        // The calling thread does the network work itself, so only this path hands back the real
        // response.
        if (flag) {
            return performRequest(requestType, bundle);
        }

        // Runs on a worker thread; the result is read right after start, so it may still be null
        ServiceRequestTask task = new ServiceRequestTask(requestType, bundle);
        Thread thread = new Thread(task);
        // The thread is recorded before it starts, so onDestroy can interrupt it even while it is
        // still starting.
        runningThreads.add(thread);
        thread.start();
        return task.result;
    }

    /**
     * requestType must be a valid SyncType ordinal, because values()[requestType] throws
     * ArrayIndexOutOfBoundsException for anything outside the enum, and nothing here catches that.
     * Since reqType.ordinal() equals requestType, the switch effectively branches on the number
     * passed in.
     */
    public final ResponseType performRequest(int requestType, Bundle bundle) {
        ResponseType result = null;
        SyncAdapter.SyncType reqType = SyncAdapter.SyncType.values()[requestType];

        try {

            // Ordinals with no case here, such as 0, 6 and 43, or any above 73, fall to default
            // and return null.
            switch (reqType.ordinal()) {

                case 1:
                    // Both values are read with getInt, which gives 0 for a missing key, so an
                    // absent story_api_type reaches fetchStories as 0.
                    result = JournalismApplication.authHttpClient.fetchStories(this, bundle.getInt("story_api_type"),
                            bundle.getInt("story_launch_scenario"));
                    break;

                case 2:
                    result = JournalismApplication.authHttpClient.syncStory(this, bundle);
                    break;

                case 3:
                    result = JournalismApplication.authHttpClient.addUserToFavourites(this);
                    break;

                case 4:
                    result = JournalismApplication.authHttpClient.syncBlogAnswer(this, bundle);
                    break;

                case 5:
                    // getString returns null for an absent key, and login receives that null as it
                    // is.
                    final String userName = bundle.getString("user_name");
                    final String password = bundle.getString("password");
                    result = JournalismApplication.authHttpClient.login(userName, password, this);
                    break;

                case 7:
                    result = JournalismApplication.authHttpClient.syncProfile(this);
                    break;

                case 8:
                    result = JournalismApplication.authHttpClient.syncSubscribed(this);
                    break;

                case 9:
                    // This request goes through plainHttpClient rather than authHttpClient, as do
                    // cases 32 and 33.
                    result = JournalismApplication.plainHttpClient.checkUpdate();
                    break;

                case 10:
                    result = JournalismApplication.authHttpClient.syncMyBlogs(bundle.getString("blogger_api_sns"), this);
                    break;

                case 11:
                    result = JournalismApplication.authHttpClient.register(bundle.getString("username"),
                            bundle.getString("password"), bundle.getString("email"));
                    break;

                case 12:
                    result = JournalismApplication.authHttpClient.forgotPassword(bundle.getString("email"));
                    break;

                case 13:
                    result = JournalismApplication.authHttpClient.submitForm(bundle);
                    break;

                case 14:
                    result = JournalismApplication.authHttpClient.syncNewPhoto(this, bundle);
                    break;

                case 15:
                    result = JournalismApplication.authHttpClient.registerDevice(this);
                    break;

                case 16:
                    result = JournalismApplication.authHttpClient.syncBlogs(this);
                    break;

                case 17:
                    // Coordinates are read as doubles and sent as strings. A missing key reads as
                    // 0.0 and is sent as "0.0".
                    result = JournalismApplication.authHttpClient.updateLocation(this,
                            String.valueOf(bundle.getDouble("getLatitude")),
                            String.valueOf(bundle.getDouble("getLongitude")));
                    break;

                case 18:
                    result = JournalismApplication.authHttpClient.shortenUrl(this, bundle.getString("shorten_url"));
                    break;

                case 19:
                    result = JournalismApplication.authHttpClient.updateAppInfo(this, bundle);
                    break;

                case 20:
                    result = JournalismApplication.authHttpClient.syncDrafts(this);
                    break;

                case 21:
                    result = JournalismApplication.authHttpClient.syncBadge(this, bundle);
                    break;

                case 22:
                    result = JournalismApplication.authHttpClient.fetchBlogPostDetail(this, bundle);
                    break;

                case 23:
                    result = JournalismApplication.authHttpClient.syncSubscribeIds(this, bundle);
                    break;

                case 24:
                    result = JournalismApplication.authHttpClient.syncMyStories(this);
                    break;

                case 25:
                    result = JournalismApplication.authHttpClient.updateBlog(this, bundle);
                    break;

                case 26:
                    result = JournalismApplication.authHttpClient.syncQuestionDetail(this, bundle);
                    break;

                case 27:
                    result = JournalismApplication.authHttpClient.syncSubscribeUnreadCount(this, bundle);
                    break;

                case 28:
                    result = JournalismApplication.authHttpClient.syncCategories(this);
                    break;

                case 29:
                    result = JournalismApplication.authHttpClient.fetchConversationSummary(this, bundle.getString("blogger_api_sns"));
                    break;

                case 30:
                    result = JournalismApplication.authHttpClient.recommendBlog(this, bundle);
                    break;

                case 31:
                    result = JournalismApplication.authHttpClient.postAndSyncMyBlog(this, bundle);
                    break;

                case 32:
                    result = JournalismApplication.plainHttpClient.fetchConversationList(this, bundle);
                    break;

                case 33:
                    result = JournalismApplication.plainHttpClient.clearBadge(this, bundle);
                    break;

                case 34:
                    result = JournalismApplication.authHttpClient.sendCarrierInfo(this, bundle);
                    break;

                case 35:
                    result = JournalismApplication.authHttpClient.changePassword(this, bundle);
                    break;

                case 36:
                    result = JournalismApplication.authHttpClient.syncBlogPosts(this, bundle);
                    break;

                case 37:
                    result = JournalismApplication.authHttpClient.changeEmail(this, bundle);
                    break;

                case 38:
                    result = JournalismApplication.authHttpClient.changeOneStepEmail(this, bundle);
                    break;

                case 39:
                    result = JournalismApplication.authHttpClient.changeOldEmail(this, bundle);
                    break;

                case 40:
                    result = JournalismApplication.authHttpClient.postComment(this, bundle);
                    break;

                case 41:
                    result = JournalismApplication.authHttpClient.deleteAccount(this, bundle);
                    break;

                case 42:
                    result = JournalismApplication.authHttpClient.reportAbuse(this, bundle);
                    break;

                case 44:
                    result = JournalismApplication.authHttpClient.postConversation(this, bundle);
                    break;

                case 45:
                    result = JournalismApplication.authHttpClient.postIconHeadline(this, bundle);
                    break;

                case 46:
                    result = JournalismApplication.authHttpClient.notifyUser(this, bundle);
                    break;

                case 47:
                    result = JournalismApplication.authHttpClient.syncBlogQuestions(this);
                    break;

                case 48:
                    result = JournalismApplication.authHttpClient.postReply(this, bundle);
                    break;

                case 49:
                    result = JournalismApplication.authHttpClient.fetchMobilePath(this, bundle);
                    break;

                case 50:
                    result = JournalismApplication.authHttpClient.syncHeads(this, bundle);
                    break;

                case 51:
                    result = JournalismApplication.authHttpClient.deleteAccount(this, bundle);
                    break;

                case 52:
                    result = JournalismApplication.authHttpClient.fetchConversationPills(this, bundle);
                    break;

                case 53:
                    result = JournalismApplication.authHttpClient.syncUnreadCount(this, bundle);
                    break;

                case 54:
                    result = JournalismApplication.authHttpClient.reviseMyBlog(this, bundle);
                    break;

                case 55:
                    result = JournalismApplication.authHttpClient.sendFeedback(this);
                    break;

                case 56:
                    result = JournalismApplication.authHttpClient.uploadSelfie(this, bundle);
                    break;

                case 57:
                    result = JournalismApplication.authHttpClient.createShortUrl(this, bundle);
                    break;

                case 58:
                    result = JournalismApplication.authHttpClient.createCustomShortUrl(this, bundle);
                    break;

                case 59:
                    result = JournalismApplication.authHttpClient.downloadBlog(this, bundle);
                    break;

                case 60:
                    result = JournalismApplication.authHttpClient.syncQuestions(this, bundle);
                    break;

                case 61:
                    result = JournalismApplication.authHttpClient.postVote(this, bundle);
                    break;

                case 62:
                    result = JournalismApplication.authHttpClient.fetchConversationHeadline(this, bundle.getString("blogger_api_sns"));
                    break;

                case 63:
                    result = JournalismApplication.authHttpClient.updateSso(this);
                    break;

                case 64:
                    result = JournalismApplication.authHttpClient.fetchUserBadges(this);
                    break;

                case 65:
                    result = JournalismApplication.authHttpClient.fetchUserProfile(this, bundle);
                    break;

                case 66:
                    result = JournalismApplication.authHttpClient.markUseful(this, bundle);
                    break;

                case 67:
                    result = JournalismApplication.authHttpClient.syncAssignmentDetails(this);
                    break;

                case 68:
                    result = JournalismApplication.authHttpClient.syncNotifications(this, bundle);
                    break;

                case 69:
                    result = JournalismApplication.authHttpClient.search(this);
                    break;

                case 70:
                    result = JournalismApplication.authHttpClient.fetchCaptcha(this);
                    break;

                case 71:
                    result = JournalismApplication.authHttpClient.updateUserLocation(this, bundle);
                    break;

                case 72:
                    result = JournalismApplication.authHttpClient.sendMessage(this, bundle);
                    break;

                case 73:
                    result = JournalismApplication.authHttpClient.fetchSpotlight(this, bundle);
                    break;

                default:
                    break;
            }



        } catch (ServiceException e) {
            // Failures are only printed, and result keeps its initial null. The caller therefore
            // gets null for a failed call, just as for an ordinal with no case.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Carries one request to a worker thread. The fields are volatile so that the result written
     * by run on the worker is visible to any other thread that reads it afterwards.
     */
    public class ServiceRequestTask implements Runnable {


        public volatile ResponseType result;
        public volatile int requestType;
        public volatile Bundle requestBundle;

        public ServiceRequestTask(int requestType, Bundle requestBundle) {
            this.requestType = requestType;
            this.requestBundle = requestBundle;
        }

        @Override
        public void run() {
            // Uses the same dispatch as the synchronous path. result is written once, when
            // performRequest returns, and stays null until then.
            this.result = performRequest(this.requestType, this.requestBundle);
        }
    }

}
