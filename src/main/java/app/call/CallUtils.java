/*
 * Static helpers for the video call flow. An outgoing call starts in startOutgoingCall, which
 * sends an "appVideoCall:" invitation through sendMessage, writes call state into the "jitsiPref"
 * preferences and opens the call screen through showCallActivity. handleCallSignal parses each
 * incoming "appVideoCall:" text. It reads the same preferences (ongoing flag, initiator flag,
 * joined count, room) to choose between ringing, recording a missed call, replying busy and
 * forwarding a status code to the running call activity's handler. clearCallState resets that
 * state, and saveCallRecord and recordMissedCall write CallRecord rows.
 */
package app.call;

import com.jallenor.android.enterprisechat.R;
import app.chat.message.CallRecord;
import app.chat.message2.ChatNotifier;
import app.chat.message2.ChatUtils;
import app.helpers.AppUtils;
import app.task.BackgroundTask;

import android.app.NotificationManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.jallenor.android.journalism.jitsi.RediffJitsiCallActivity;
import com.jallenor.android.journalism.jitsi.RediffJitsiMeetViewActivity;
import com.jallenor.android.journalism.provider.ConversationListProvider;
import com.jallenor.androidlib.RediffApplication;

import java.security.SecureRandom;
import java.util.GregorianCalendar;

public class CallUtils {
    /**
     * Opens the meeting view for a room with video unmuted, passing the user's email as an extra.
     */
    public static void startMeetView(Context context, String roomUrl, String email) {
        Intent intent = new Intent(context, RediffJitsiMeetViewActivity.class);
        intent.putExtra("ROOM_URL", roomUrl);
        intent.putExtra("IS_VIDEO_MUTED_CALL", false);
        intent.putExtra("JITSI_USER_EMAIL", email);
        context.startActivity(intent);
    }

    public static void showCallActivity(Context context, Bundle bundle, boolean incoming) {

        String cid = bundle.getString("JITSI_CID");
        // A conversation id without "_1_1" is treated as a group call, and only then is a group
        // name looked up; a null or blank id skips the lookup.
        if (cid != null && !"".equalsIgnoreCase(cid.trim())) {
            if (!cid.contains("_1_1")) {
                bundle.putString("JITSI_GRP_NAME", CallUtils.getGroupName(context, cid));
            }
        }
        bundle.putBoolean("JITSI_IS_INCOMING_CALL", incoming);
        // Only outgoing calls are logged here, and they are stored as OUTGOING_CALL because the
        // incoming flag was just set to false.
        if (!incoming) {
            saveCallRecord(context, bundle, false);
        }
        // The ongoing flag is set before the activity starts, so an invitation that arrives
        // meanwhile gets a busy reply from handleCallSignal.
        PrefsHelper.getInstance(context.getApplicationContext()).putBoolean("jitsiPref", "isCallOngoing", true);
        Log.d("a.k.a.a.j.f", "showCallActivity");
        Intent callIntent = new Intent(context, RediffJitsiCallActivity.class);
        callIntent.putExtras(bundle);
        // The new-task flag is needed because the context may not be an activity.
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(callIntent);
    }

    /**
     * Places a call from a stored record. A null record does nothing, and the record's roomUrl
     * must not be null.
     */
    public static void startOutgoingCall(Context context, CallRecord record) {
        if (record != null) {
            String cid = record.conversationId;
            String room = record.roomUrl;
            // Stored records keep the URL without the host prefix (see saveCallRecord), so the
            // prefix is added back here.
            if (!room.startsWith(context.getString(R.string.host_video_room))) {
                room = AppUtils.concatPair(context.getString(R.string.host_video_room), room);
            }
            // The invitation carries the room id sanitized by toRoomId, while the call screen and
            // the stored callRoom keep the unsanitized URL.
            Bundle bundle = CallUtils.createMessageBundle(cid, AppUtils.newBuilderWith("appVideoCall:").append(CallUtils.toRoomId(room)).toString());
            CallUtils.sendMessage(bundle);

            // handleCallSignal reads this state back. The initiator flag makes it act on accepted,
            // rejected, busy and deviceIncompatible replies, and the joined count restarts at
            // zero.
            PrefsHelper helper = PrefsHelper.getInstance(context.getApplicationContext());
            helper.putBoolean("jitsiPref", "isCallInitiator", true);
            helper.putInt("jitsiPref", "inConfJoinedCount", 0);
            helper.putString("jitsiPref", "callRoom", room);
            helper.putString("jitsiPref", "cid", cid);

            Bundle callBundle = new Bundle();
            callBundle.putString("JITSI_CID", cid);
            callBundle.putString("JITSI_CALL_URL", room);
            callBundle.putString("JITSI_CALL_NAME", record.roomName);
            // When redialing from an incoming or missed record, or one with no type, the stored
            // caller is the other party. The roles are swapped so the local user becomes the
            // caller.
            if (record.callType != null && record.callType.code == CallType.OUTGOING_CALL.code) {
                callBundle.putString("JITSI_CALLER_EMAIL_ID", record.callerEmail);
                callBundle.putString("JITSI_CALLEE_EMAIL_ID", record.calleeEmail);
            } else {
                callBundle.putString("JITSI_CALLER_EMAIL_ID", record.calleeEmail);
                callBundle.putString("JITSI_CALLEE_EMAIL_ID", record.callerEmail);
            }
            callBundle.putLong("JITSI_CALL_TIME", GregorianCalendar.getInstance().getTimeInMillis());
            CallUtils.showCallActivity(context, callBundle, false);
        }
    }

    /**
     * Puts every jitsiPref call key back to its idle value. handleCallSignal calls it when a call
     * ends and no activity is there to handle it.
     */
    public static void clearCallState(Context context) {
        PrefsHelper helper = PrefsHelper.getInstance(context);
        helper.putBoolean("jitsiPref", "isCallOngoing", false);
        helper.putBoolean("jitsiPref", "isCallInitiator", false);
        helper.putInt("jitsiPref", "inConfJoinedCount", 0);
        helper.putString("jitsiPref", "callRoom", "");
        helper.putString("jitsiPref", "cid", "");
        helper.putBoolean("jitsiPref", "jitsiNotification", false);
    }

    /**
     * Looks up a conversation's name in ConversationListProvider by cid. Returns "" when the
     * context is null, no client is available, nothing matches or the query throws. If several
     * rows match, the last one read wins.
     */
    public static String getGroupName(Context context, String CID) {
        Uri convUri = ConversationListProvider.contentUri;
        String[] projection = new String[] { "name" };
        String selection = "cid = ?";
        String[] selectionArgs = new String[] { CID };
        String sortOrder = null;
        String groupName = "";

        if (context != null) {
            ContentResolver resolver = context.getContentResolver();
            ContentProviderClient client = resolver.acquireContentProviderClient(convUri);
            if (client != null) {
                try {
                    Cursor cursor = client.query(convUri, projection, selection, selectionArgs, sortOrder);

                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            groupName = cursor.getString(cursor.getColumnIndex("name"));
                        }
                        cursor.close();
                    }
                } catch (Exception e) {
                    AppUtils.logErrorToSinkVoid(e, AppUtils.newBuilderWith("getGroupName: "), ChatUtils.LogLevel.ERROR, "a.k.a.a.j.f");
                }
            }
        }
        return groupName;
    }

    /**
     * Writes one CallRecord from a call bundle. missedCall forces MISSED_CALL; otherwise
     * JITSI_IS_INCOMING_CALL picks INCOMING_CALL or OUTGOING_CALL, defaulting to outgoing. Missing
     * fields fall back to "", "Peer" and the current time.
     */
    public static void saveCallRecord(Context context, Bundle bundle, boolean missedCall) {
        if (bundle != null) {
            CallRecord record = new CallRecord();
            record.conversationId = bundle.getString("JITSI_CID");
            // Removes the host prefix so only the room path is stored; startOutgoingCall adds it
            // back.
            record.roomUrl = bundle.getString("JITSI_CALL_URL", "").replace(context.getString(R.string.host_video_room), "");
            record.roomName = bundle.getString("JITSI_CALL_NAME", "Peer");
            record.callerEmail = bundle.getString("JITSI_CALLER_EMAIL_ID", "");
            record.calleeEmail = bundle.getString("JITSI_CALLEE_EMAIL_ID", "");
            record.callTime = bundle.getLong("JITSI_CALL_TIME", GregorianCalendar.getInstance().getTimeInMillis());
            if (missedCall) {
                record.callType = CallType.MISSED_CALL;
            } else {
                boolean isIncomingCall = bundle.getBoolean("JITSI_IS_INCOMING_CALL", false);
                record.callType = isIncomingCall ? CallType.INCOMING_CALL : CallType.OUTGOING_CALL;
            }
            record.saveToDb(context);
        }
    }

    /**
     * Unlike saveCallRecord, nothing is written without a call URL, and the other missing fields
     * stay null instead of getting defaults.
     */
    public static void recordMissedCall(Context context, Bundle bundle) {
        if (bundle != null) {
            String callUrl = bundle.getString("JITSI_CALL_URL");
            if (callUrl != null) {
                CallRecord ccw = new CallRecord();
                ccw.conversationId = bundle.getString("JITSI_CID");
                ccw.roomUrl = callUrl.replace(context.getString(R.string.host_video_room), "");
                ccw.roomName = bundle.getString("JITSI_CALL_NAME");
                ccw.callerEmail = bundle.getString("JITSI_CALLER_EMAIL_ID");
                ccw.calleeEmail = bundle.getString("JITSI_CALLEE_EMAIL_ID");
                ccw.callTime = bundle.getLong("JITSI_CALL_TIME", GregorianCalendar.getInstance().getTimeInMillis());
                ccw.callType = CallType.MISSED_CALL;
                ccw.saveToDb(context);
            }
        }
    }

    /**
     * Builds the bundle that PostMessageTask reads. At least two arguments are required, the
     * conversation id and then the text, and a null one is left out.
     */
    public static Bundle createMessageBundle(String... params) {

        Bundle bundle = new Bundle();

        if (params[0] != null) {
            bundle.putString("messageCid", params[0]);
        }
        if (params[1] != null) {
            bundle.putString("message", params[1]);
        }
        Long rand = new SecureRandom().nextLong();
        Log.d("XMPP", "rand: " + rand);
        // The id is the current time plus a random long. Long addition wraps on overflow, so the
        // id can be negative.
        Long msgIdGenerated = System.currentTimeMillis() + rand;
        bundle.putString("msgId", String.valueOf(msgIdGenerated));
        return bundle;
    }

    /**
     * Runs on the shared thread pool. PostMessageTask.doInBackground replaces the "sendMsg"
     * argument, and the result is not read.
     */
    public static void sendMessage(Bundle bundle){
        BackgroundTask<String, Void, app.response.ResponseType> mTask = new PostMessageTask(bundle);
        mTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, "sendMsg");
    }

    public static boolean isOldDevice() {
        int sdkVersion = Build.VERSION.SDK_INT;
        return false;
    }

    /**
     * Invitations are recognized by the host prefix left after stripping "appVideoCall:". All
     * other texts are compared case-insensitively. A text that matches no branch, or whose
     * initiator condition fails, is ignored.
     */
    public static void handleCallSignal(Context context, String msgText, String conversationId, String senderEmail, String userName, String msgId, long msgTime) {
        PrefsHelper helper = PrefsHelper.getInstance(context);
        boolean isMissedCall = false;
        // The state is read straight from the jitsiPref file that PrefsHelper writes; mode 0 is
        // MODE_PRIVATE.
        boolean isCallOngoing = helper.context.getSharedPreferences("jitsiPref", 0).getBoolean("isCallOngoing", false);
        boolean isCallInitiator = helper.context.getSharedPreferences("jitsiPref", 0).getBoolean("isCallInitiator", false);
        int inConferenceJoinedCount = helper.context.getSharedPreferences("jitsiPref", 0).getInt("inConfJoinedCount", 0);
        // replace removes every occurrence of the prefix, not only the leading one.
        String callUrl = msgText.replace("appVideoCall:", "");
        if (callUrl.startsWith(context.getString(R.string.host_video_room))) {
            Bundle bundle = AppUtils.bundleTwoPairs("JITSI_CID", conversationId, "JITSI_CALL_URL", callUrl);
            bundle.putString("JITSI_CALL_NAME", userName);
            bundle.putString("JITSI_CALLER_EMAIL_ID", senderEmail);
            bundle.putString("JITSI_CALLEE_EMAIL_ID", RediffApplication.appHelper.getString("email", ""));
            bundle.putLong("JITSI_CALL_TIME", msgTime);
            if (!isCallOngoing) {
                // check if it is missed call
                long currentTime = System.currentTimeMillis();
                // An invitation older than one minute counts as missed. One sent 65000 ms ago is
                // missed, while one exactly 60000 ms old still rings.
                if ((currentTime - msgTime) > 60000L) {
                    isMissedCall = true;
                }
                if (isMissedCall) {
                    recordMissedCall(context, bundle);
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("messageCid", conversationId);
                    bundle1.putString("msgId", msgId);
                    // Raises notification type 16 for the missed call, keyed by conversation id
                    // and message id.
                    ChatNotifier.chatNotifier.notifyFromBundle(16, context, bundle1);
                } else {
                    showCallActivity(context, bundle, true);
                }
            } else {

                // already in a call: tell the caller we are busy
                bundle.putLong("JITSI_CALL_TIME", msgTime);
                // The busy reply goes back to the same conversation, and the invitation is stored
                // as a missed call.
                CallUtils.sendMessage(CallUtils.createMessageBundle(conversationId, "appVideoCall:busy"));
                recordMissedCall(context, bundle);
            }
        } else if (msgText.equalsIgnoreCase("appVideoCall:accepted")) {
            if (isCallInitiator) {
                // show Toast saying call received
                if (inConferenceJoinedCount == 0) {
                    inConferenceJoinedCount++;
                    Handler handler = RediffJitsiCallActivity.activeHandler;
                    if (handler != null) {
                        Message.obtain(handler, 1, null).sendToTarget();
                    } else if (isCallOngoing) {
                        String callRoom = helper.context.getSharedPreferences("jitsiPref", 0).getString("callRoom", "");
                        if ("".equalsIgnoreCase(callRoom.trim())) {
                            clearCallState(context);
                        } else {
                            CallUtils.startMeetView(context, callRoom, RediffApplication.appHelper.getString("email", ""));
                            Toast.makeText(context, "Call has been Accepted by - " + userName, Toast.LENGTH_LONG).show();
                        }
                        cancelNotification(context);
                    }
                } else {
                    inConferenceJoinedCount++;
                }
            } else if (conversationId != null && conversationId.contains("_1_1") && isCallOngoing) {
                inConferenceJoinedCount++;
            }
            // The count is saved back so the next signal continues from it.
            helper.putInt("jitsiPref", "inConfJoinedCount", inConferenceJoinedCount);

        } else if (msgText.equalsIgnoreCase("appVideoCall:rejected") && isCallInitiator) {
            // In a one-to-one call, a rejection goes to the call activity as what 2, or ends the
            // call state when no activity is running and a call is ongoing. In a group call it
            // only shows a toast.
            if (conversationId != null && conversationId.contains("_1_1")) {
                Handler handler = RediffJitsiCallActivity.activeHandler;
                if (handler != null) {
                    Message.obtain(handler, 2, null).sendToTarget();
                } else if (isCallOngoing) {
                    clearCallState(context);
                    cancelNotification(context);
                    Toast.makeText(context, "Call has been Rejected by - " + userName + ". So ending call", Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(context, "Call Rejected by - " + userName, Toast.LENGTH_LONG).show();
            }

        } else if (msgText.equalsIgnoreCase("appVideoCall:cancelled") && isCallInitiator == false) {
            // A cancellation by the caller reaches only non-initiators. It sends what 3 to the
            // call activity, or else cancels the notification, clears the state and shows a toast.
            Handler handler = RediffJitsiCallActivity.activeHandler;
            if (handler != null) {
                Message.obtain(handler, 3, null).sendToTarget();
            } else {
                cancelNotification(context);
                clearCallState(context);
                Toast.makeText(context, "Call Cancelled by - " + userName, Toast.LENGTH_LONG).show();
            }

        } else if (msgText.equalsIgnoreCase("appVideoCall:deviceIncompatible") && isCallInitiator) {
            // Follows the rejection pattern with what 4, except that without an activity the state
            // clears even when no call is marked ongoing.
            if (conversationId != null && conversationId.contains("_1_1")) {
                Handler handler = RediffJitsiCallActivity.activeHandler;
                if (handler != null) {
                    Message.obtain(handler, 4, null).sendToTarget();
                } else {
                    cancelNotification(context);
                    clearCallState(context);
                    Toast.makeText(context, "Call has been ended as " + userName + " has incompatible device.", Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(context, "Callee - " + userName + "has incompatible device", Toast.LENGTH_LONG).show();
            }
        } else if (msgText.equalsIgnoreCase("appVideoCall:busy") && isCallInitiator) {
            // Same pattern as the device-incompatible case, with what 5.
            if (conversationId != null && conversationId.contains("_1_1")) {
                Handler handler = RediffJitsiCallActivity.activeHandler;
                if (handler != null) {
                    Message.obtain(handler, 5, null).sendToTarget();
                } else {
                    cancelNotification(context);
                    clearCallState(context);
                    Toast.makeText(context, "Callee - " + userName + "is busy", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, "Callee - " + userName + "is busy", Toast.LENGTH_LONG).show();
            }
        } else if (msgText.equalsIgnoreCase("appVideoCall:ended")) {
            if (conversationId != null && conversationId.contains("_1_1")) {
                // In a one-to-one call, a departure lowers the count unless it is 1. With 2 joined
                // it drops to 1 and a toast shows; at 1 it stays 1 with no toast.
                if (inConferenceJoinedCount != 1) {
                    inConferenceJoinedCount--;
                    Toast.makeText(context, userName + " has left call.", Toast.LENGTH_LONG).show();
                }
                helper.putInt("jitsiPref", "inConfJoinedCount", inConferenceJoinedCount);
            }
        }
    }

    /**
     * Cancels notification id 15 only. CallTimeoutTimer and the signal handlers call this when a
     * call attempt ends.
     */
    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(15);
        }
    }

    /**
     * Keeps only letters and digits in the last path segment. Example: "h/room-a_1" has segment
     * "room-a_1" and prefix "h/", giving "h/rooma1". With no "/", the whole string is the segment.
     * replace removes every copy of the segment text in the URL, not only the last one.
     */
    public static String toRoomId(String roomUrl) {
        String callId = roomUrl.substring(roomUrl.lastIndexOf("/") + 1, roomUrl.length());
        return AppUtils.concatPair(roomUrl.replace(callId, ""), callId.replaceAll("[^a-zA-Z0-9]", ""));
    }
}
