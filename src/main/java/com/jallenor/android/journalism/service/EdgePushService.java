/*
 * Keeps push-topic subscriptions in step with two stores: boolean flags in app settings for the
 * daily, break, happening-now and per-user topics, and the sub_status column (0 or 1) of each
 * conversation row. subscribeToTopics asks only for topics not yet marked subscribed, and
 * onSubscribeResult marks the ones the result confirms. onStopRequested sends every topic marked
 * subscribed to unsubscribe2, with a trailing "1"/"0" entry saying whether the service is
 * stopping. onUnsubscribeResult clears the marks, resets rows to 0 so they are asked for again
 * later, and stops the service when that entry is "1".
 */
package com.jallenor.android.journalism.service;

import app.database.DatabaseManager;
import app.helpers.AppUtils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.jallenor.android.journalism.provider.ConversationListProvider;
import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.support.push.PushService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Push service that subscribes to and unsubscribes from topics.
 */
public class EdgePushService extends PushService {

    /**
     * Read only by subscribeToTopics: 1 asks for every conversation's topic whatever its
     * sub_status, and any other value limits the query to rows with sub_status 0; it keeps its
     * last value for later calls.
     */
    public int mode = 0;

    @Override
    public void subscribeForced(int mode) {
        // Stored before building the topic list, because subscribeToTopics reads the field to
        // choose its conversation query.
        this.mode = mode;
        subscribeToTopics();
    }

    @Override
    public void onSubscribeResult(boolean isSuccess, String[] subscribeTopicsList) {
        super.onSubscribeResult(isSuccess, subscribeTopicsList);
        if (isSuccess) {
            // Each fixed topic found among the confirmed topics sets its flag to true, so
            // subscribeToTopics leaves it out on later calls.
            List<String> subList = Arrays.asList(subscribeTopicsList);
            // The user topic name is built from the stored email, so it is only recognised while
            // logged in; logged out, userId stays null and the user flag is left as it was.
            String userId = null;
            boolean mLoginStatus = RediffApplication.appHelper
                    .getBoolean("rediffmp_login_done", false);
            if (mLoginStatus) {
                userId = RediffApplication.appHelper.getString(
                        "email", null);
            }

            if (subList.contains("rediffedge/daily")) {
                RediffApplication.appHelper.setBoolean("rediff_daily_subsc", true);
            }

            if (subList.contains("rediffedge/break")) {
                RediffApplication.appHelper.setBoolean("rediff_break_subsc", true);
            }
            if (subList.contains("rediffedge/happeningnow")) {
                RediffApplication.appHelper.setBoolean("rediff_hapnow_subsc", true);
            }
            if (userId != null
                    && subList.contains("rediffedge/" + userId)) {
                RediffApplication.appHelper.setBoolean("readiff_user_subsc", true);
            }
            // Only rows still at sub_status 0 are candidates, so rows already marked subscribed
            // are not written again.
            Cursor cursor = getContentResolver().query(ConversationListProvider.contentUri,
                    new String[]{"cid", "_id"},
                    "sub_status=?",
                    new String[]{String.valueOf(0)}, null);
            // Maps topic to row _id; keys take the same "rediffedge/<cid>" form as the topic names
            // so the loop below can match them, and if two rows share a cid the later row's _id
            // replaces the earlier one.
            HashMap<String, Integer> cidIdMap = new HashMap<>();

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    cidIdMap.put(AppUtils.concatBuilderPair("rediffedge", "/")
                            .append(cursor.getString(0)).toString(), cursor.getInt(1));
                }
                cursor.close();
            }
            // Skipped when no row is pending, so no transaction is opened for nothing.
            if (cidIdMap.size() > 0) {
                SQLiteDatabase db = DatabaseManager.getInstance().database;
                // Groups the per-row updates so they commit together; they are only committed
                // because setTransactionSuccessful runs before endTransaction.
                db.beginTransaction();
                // One compiled statement serves every row, with only the _id rebound on each pass.
                SQLiteStatement pst = db.compileStatement("UPDATE conversationlist SET sub_status = 1 WHERE _id=?");
                for (String topic : subList) {
                    // Fixed and user topics have no map entry and are skipped here, since their
                    // state lives in the flags set above.
                    if (topic != null && cidIdMap.containsKey(topic)) {
                        pst.bindLong(1, cidIdMap.get(topic));
                        pst.execute();
                    }
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
    }

    @Override
    public void subscribeToTopics() {
        // Parallel lists: the QoS at each index belongs to the topic at the same index, so every
        // add to one is paired with an add to the other.
        ArrayList<String> topicsArray = new ArrayList<>();
        ArrayList<Integer> qosArray = new ArrayList<>();


        // A fixed topic is requested only while its flag is false. Example: with daily already
        // confirmed, the list starts with break and happeningnow.
        if (!RediffApplication.appHelper.getBoolean("rediff_daily_subsc", false)) {
            topicsArray.add("rediffedge/daily");
            qosArray.add(Integer.valueOf(2));
        }
        if (!RediffApplication.appHelper.getBoolean("rediff_break_subsc", false)) {
            topicsArray.add("rediffedge/break");
            qosArray.add(Integer.valueOf(2));
        }
        if (!RediffApplication.appHelper.getBoolean("rediff_hapnow_subsc", false)) {
            topicsArray.add("rediffedge/happeningnow");
            qosArray.add(Integer.valueOf(0));
        }
        String mUserId = null;

        boolean mLoginStatus =
                RediffApplication.appHelper.getBoolean("rediffmp_login_done", false);
        // User and conversation topics are only requested while logged in; logged out, at most the
        // three fixed topics are sent.
        if (mLoginStatus) {
            mUserId = RediffApplication.appHelper
                    .getString("email", null);
            Log.d("JApp", AppUtils.concatBuilderTriple("subscribemulti1: ", mUserId, " | ").append(mode).toString());
            if (mUserId != null) {
                // Needs both a stored email and an unset user flag, since the topic name is built
                // from the email.
                if (!RediffApplication.appHelper.getBoolean("readiff_user_subsc", false)) {
                    topicsArray.add("rediffedge/" + mUserId);
                    qosArray.add(Integer.valueOf(2));
                }
            }
            Cursor cursor;
            if (mode == 1) {
                cursor = getContentResolver().query(ConversationListProvider.contentUri,
                        new String[]{"cid"}, null, null, null);
            } else {
                cursor = getContentResolver().query(ConversationListProvider.contentUri,
                        new String[]{"cid"},
                        "sub_status=?",
                        new String[]{String.valueOf(0)}, null);
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String cid = cursor.getString(0);
                    // Rows with a null cid add nothing to either list, keeping the two aligned.
                    if (cid != null) {
                        Log.d("JApp", AppUtils.newBuilderWith("subscribemulti cid: ").append(cursor.getString(0)).toString());
                        topicsArray.add("rediffedge/" + cid);
                        qosArray.add(Integer.valueOf(2));
                    }
                }
                cursor.close();
            }
        }
        Log.d("JApp", AppUtils.newBuilderWith("subscribemulti size: ").append(topicsArray.size()).toString());
        // Nothing is sent when every fixed topic is already confirmed and no conversation row
        // qualifies.
        if (topicsArray.size() > 0) {
            // subscribe2 takes a primitive int array, so the boxed QoS values are copied over one
            // by one.
            int[] qosArrayInt = new int[qosArray.size()];
            for (int i = 0; i < qosArray.size(); i++) {
                qosArrayInt[i] = qosArray.get(i);
            }
            subscribe2(topicsArray.toArray(new String[topicsArray.size()]), qosArrayInt);
        }
    }

    @Override
    public void onStopRequested(boolean isServiceStopping) {
        // Collects each topic currently marked subscribed: conversation rows at sub_status 1, then
        // each fixed or user topic whose flag is true.
        Cursor cursor = getContentResolver().query(ConversationListProvider.contentUri,
                new String[]{"cid"},
                "sub_status=?",
                new String[]{String.valueOf(1)}, null);
        ArrayList<String> topicsList = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                topicsList.add(AppUtils.concatBuilderPair("rediffedge", "/").append(cursor.getString(0)).toString());
            }
            cursor.close();
        }
        if (RediffApplication.appHelper.getBoolean("rediff_daily_subsc", false))
            topicsList.add("rediffedge/daily");
        if (RediffApplication.appHelper.getBoolean("rediff_break_subsc", false))
            topicsList.add("rediffedge/break");
        if (RediffApplication.appHelper.getBoolean("rediff_hapnow_subsc", false))
            topicsList.add("rediffedge/happeningnow");

        // Depends on the user flag and a stored email only; the login flag is not checked on this
        // path.
        if (RediffApplication.appHelper.getBoolean("readiff_user_subsc", false)) {
            String userId = RediffApplication.appHelper.getString(
                    "email", null);
            if (userId != null) {
                topicsList.add("rediffedge/" + userId);
            }
        }

        // The last entry marks whether the service is stopping
        topicsList.add(isServiceStopping ? "1" : "0");
        // Size above 1 means at least one real topic besides the marker. Example: with nothing
        // subscribed and stopping, the list is just ["1"], so the service stops directly; when not
        // stopping, nothing happens.
        if (topicsList.size() > 1) {
            unsubscribe2(topicsList.toArray(new String[topicsList.size()]));
        } else {
            if (isServiceStopping) {
                stop(isServiceStopping);
            }
        }
    }

    @Override
    public void onUnsubscribeResult(boolean isSuccess, String[] topicsArray) {
        super.onUnsubscribeResult(isSuccess, topicsArray);
        if (isSuccess) {
            List<String> topicsList = Arrays.asList(topicsArray);
            // Takes the last entry as the marker appended by onStopRequested, so the array passed
            // here is expected to end with "1" or "0"; that entry matches none of the topic checks
            // below.
            final boolean isServiceStopping = topicsList.get(topicsList.size() - 1).equals("1");
            String userId = null;
            boolean mLoginStatus = RediffApplication.appHelper
                    .getBoolean("rediffmp_login_done", false);
            if (mLoginStatus) {
                userId = RediffApplication.appHelper.getString(
                        "email", null);
            }

            if (topicsList.contains("rediffedge/daily")) {
                RediffApplication.appHelper.setBoolean("rediff_daily_subsc", false);
            }
            if (topicsList.contains("rediffedge/break")) {
                RediffApplication.appHelper.setBoolean("rediff_break_subsc", false);
            }
            if (topicsList.contains("rediffedge/happeningnow")) {
                RediffApplication.appHelper.setBoolean("rediff_hapnow_subsc", false);
            }
            // As on the subscribe path, the user flag is only cleared while logged in, because the
            // topic name comes from the stored email.
            if (userId != null
                    && topicsList.contains("rediffedge/" + userId)) {
                RediffApplication.appHelper.setBoolean("readiff_user_subsc", false);
            }
            // Mirror of onSubscribeResult: rows at sub_status 1 whose topic is in the list go back
            // to 0, so the next subscribeToTopics asks for them again.
            Cursor cursor = getContentResolver().query(ConversationListProvider.contentUri,
                    new String[]{"cid", "_id"},
                    "sub_status=?",
                    new String[]{String.valueOf(1)}, null);
            HashMap<String, Integer> cidIdMap = new HashMap<>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    cidIdMap.put(AppUtils.concatBuilderPair("rediffedge", "/")
                            .append(cursor.getString(0)).toString(), cursor.getInt(1));
                }
                cursor.close();
            }
            if (cidIdMap.size() > 0) {
                SQLiteDatabase db = DatabaseManager.getInstance().database;
                db.beginTransaction();
                SQLiteStatement pst = db.compileStatement("UPDATE conversationlist SET sub_status = 0 WHERE _id=?");
                for (String topic : topicsList) {
                    if (topic != null && cidIdMap.containsKey(topic)) {
                        pst.bindLong(1, cidIdMap.get(topic));
                        pst.execute();
                    }
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            }

            // Stopping comes after flags and rows are updated, and only when the unsubscribe
            // succeeded.
            if (isServiceStopping) {
                stop(true);
            }
        }
    }

}
