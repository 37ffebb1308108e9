/*
 * Runs the ringing screen of a video call, both for an incoming call, where it plays the default
 * ringtone and may vibrate until the user accepts or hangs up, and for an outgoing call, where it
 * plays a ringback tone and starts a CallTimeoutTimer. Outcome messages reach the activity through
 * the static activeHandler, and handleMessage turns them into stopping sounds, clearing call state
 * and closing through endCallWithToast. The accept and hang-up buttons send accepted, rejected or
 * cancelled message bundles through CallUtils. The shared flag callFinished decides whether
 * leaving the screen posts an ongoing-call notification. A proximity sensor, registered between
 * onResume and onPause, drives a wake lock that blanks the screen while something is near.
 */
package com.jallenor.android.journalism.jitsi;

import app.call.ActivityCallListener;
import app.call.CallListener;
import app.call.CallTimeoutTimer;
import app.call.CallUtils;
import app.call.PrefsHelper;
import app.chat.message2.ChatNotifier;
import app.chat.message2.ChatUtils;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.androidlib.RediffApplication;

public class RediffJitsiCallActivity extends FragmentActivity implements android.os.Handler.Callback, SensorEventListener, View.OnClickListener {
    public static final String logTag = RediffJitsiCallActivity.class.getSimpleName();
    /**
     * Static, so the current call screen can be reached through it; onCreate sets it to
     * messageHandler, and hangUpCall and onDestroy set it back to null.
     */
    public static Handler activeHandler;

    /**
     * This activity is the Handler.Callback, so every message posted here runs handleMessage on
     * the looper of the thread that constructs the activity.
     */
    public final Handler messageHandler = new Handler(this);

    public TextView groupNameView, callNameView;
    public Button acceptButton, hangupButton;
    public Ringtone ringtone;
    /**
     * Guard flags: ringing and vibration start at most once, and the stop helpers act only while
     * the matching flag is true.
     */
    public boolean isIncoming = false, speakerOn = false, ringtonePlaying = false, vibrating = false;

    public ToneGenerator outgoingTone;
    /**
     * Holds the outgoing call's timeout; hangUpCall and endCallWithToast cancel it, and it stays
     * null for incoming calls.
     */
    public CountDownTimer timeoutTimer;

    public Bundle callExtras;
    public String callUrl, groupName, callName, callId;
    public CallListener callListener;
    /**
     * Becomes true once the user accepts or hangs up or an outcome message ends the call; while it
     * is false, leaving through back or home posts an ongoing-call notification.
     */
    public boolean callFinished;
    public SensorManager sensorManager;
    public Sensor proximitySensor;
    /**
     * Created in onCreate when a PowerManager is available; screenOff acquires it, and screenOn
     * and onDestroy release it.
     */
    public PowerManager.WakeLock proximityWakeLock;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_jitsi_call);
        // The extras carry the call id, group name, displayed caller name, call direction and room
        // address; defaults apply to every key except the call id.
        callExtras = getIntent().getExtras();
        if (callExtras != null) {
            callId = callExtras.getString("JITSI_CID");
            groupName = callExtras.getString("JITSI_GRP_NAME","");
            callName = callExtras.getString("JITSI_CALL_NAME", "PEER");
            isIncoming = callExtras.getBoolean("JITSI_IS_INCOMING_CALL", false);
            callUrl = callExtras.getString("JITSI_CALL_URL", "");
            // Stores the call id and resets the notification flag that showOngoingCallNotification
            // later sets to true.
            PrefsHelper prefsHelper = PrefsHelper.getInstance(getApplicationContext());
            prefsHelper.putString("jitsiPref","cid",callId);
            prefsHelper.putBoolean("jitsiPref", "jitsiNotification",false);

        }
        callFinished = false;
        // AcceptCall and hangUpCall cast this listener back to ActivityCallListener and read the
        // call id through its activity field.
        callListener = new ActivityCallListener(this);

        ringtone = RingtoneManager.getRingtone(getApplicationContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));

        groupNameView = ((TextView) findViewById(R.id.tv_grp_name));
        callNameView = ((TextView) findViewById(R.id.tv_call_name));
        acceptButton = ((Button) findViewById(R.id.btn_accept_call));
        acceptButton.setOnClickListener(this);
        hangupButton = ((Button) findViewById(R.id.btn_hangup_call));
        hangupButton.setOnClickListener(this);

        // From here on, outcome messages posted through activeHandler reach handleMessage, until
        // hangUpCall or onDestroy clears it.
        activeHandler = this.messageHandler;

        // Sensor
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) {
            // Stays null when the device reports no proximity sensor.
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            // While this lock is held, the screen turns off whenever the proximity sensor reports
            // something near.
            proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "jitsi:" + logTag);
        }

        // A call id containing _1_1, or an empty group name, hides the group line; otherwise an
        // incoming call in group Team reads "Group call on Team started by" above the caller name.
        if (callId.contains("_1_1") || "".equalsIgnoreCase(groupName)) {
            groupNameView.setVisibility(View.GONE);
        } else {
            String groupNameStr = "Group call started on ";
            if (isIncoming) {
                groupNameStr = "Group call on " + groupName + " started by";
            }
            groupNameView.setText(groupNameStr);
            groupNameView.setVisibility(View.VISIBLE);
        }
        callNameView.setText(callName);

        if (isIncoming) {
            acceptButton.setVisibility(View.VISIBLE);
            // start the ringtone
            if (!ringtonePlaying) {
                ringtone.play();
                ringtonePlaying = true;
            }
            // start the vibration if the ringer mode is on vibrate
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Vibration starts if the ringer is in vibrate mode, or if the system VIBRATE_ON
            // setting equals 1, which defaults to 0 when it is unset.
            boolean vibrationOn = (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) ||
                    (Settings.System.getInt(getContentResolver(), Settings.System.VIBRATE_ON, 0) == 1);
            if (vibrationOn && !vibrating) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // A repeat index of 0 loops the whole pattern until stopVibration cancels the
                // vibrator.
                long[] pattern = {0,200,500};//vibrate 200 ms, pause 500 ms, repeating
                if (vibrator != null) {
                    vibrator.vibrate(pattern, 0);
                }
                vibrating = true;
            }
        } else {
            acceptButton.setVisibility(View.GONE);
            hangupButton.setText("Cancel");

            // generate the ringtone
            if (outgoingTone == null) {
                Log.d(logTag, "*** playOutgoingRingtone");
                // Volume 100 on the voice call stream; the ringback is given 100000 ms, so it
                // plays up to 100 s unless stopOutgoingRingtone stops it first.
                outgoingTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
                outgoingTone.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, 100000);
            }

            // start the timeout countdown
            timeoutTimer = new CallTimeoutTimer(RediffJitsiCallActivity.this, 120000L, 1000L);
            timeoutTimer.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so proximity readings arrive only while the
        // activity is in the foreground.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

        // Checked on every resume: when the stored login flag is false or missing, the screen
        // closes.
        if (!RediffApplication.appHelper.getBoolean("rediffmp_login_done", false)) {
            finish();
        }
    }

    public void screenOn() {
        Log.v("ProximityActivity", "ON!");

        // The isHeld check matters because releasing a wake lock that is not held throws.
        if (proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }
    }

    public void screenOff() {
        Log.v("ProximityActivity", "OFF!");

        // Acquires the lock with no timeout; it stays held until screenOn or onDestroy releases
        // it.
        proximityWakeLock.acquire();
    }

    @Override
    public void onAttachedToWindow() {
        // Added before the window attaches, so the ringing screen can turn the display on, show
        // over and dismiss the keyguard, go fullscreen and keep the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onAttachedToWindow();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases a still-held proximity lock, so the screen is not left blanked after the
        // activity is gone.
        if (proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }
        activeHandler = null;
        callFinished = false;
    }

    @Override
    public void onBackPressed() {
        // Posts the ongoing-call notification before the back press closes the screen, but only
        // while the call is unfinished.
        if (!callFinished) {
            showOngoingCallNotification();
        }

        super.onBackPressed();
    }

    @Override
    public void onUserLeaveHint() {
        // Leaving through home or another app gets the same notification as a back press while the
        // call is unfinished.
        if (!callFinished) {
            showOngoingCallNotification();
        }

        super.onUserLeaveHint();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Any what value other than 1 to 5 is ignored, and true is returned either way to mark the
        // message as handled.
        switch (msg.what) {
            case 1:
                // the call has been accepted, open the meet view
                Bundle callBundle = getIntent() != null && getIntent().getExtras() != null ?
                        getIntent().getExtras() : null;
                String callerEmail = callBundle != null ?
                        callBundle.getString("JITSI_CALLER_EMAIL_ID", "") : "";
                // Case 1 reads the caller's email, while AcceptCall reads the callee's email, then
                // stops the ringback before endCallWithToast closes this screen.
                CallUtils.startMeetView(this, callUrl, callerEmail);
                stopOutgoingRingtone();
                endCallWithToast("Call has been Accepted.");
                break;

            case 3:
                // the caller has cancelled the call
                stopRingtone();
                stopVibration();

                if (getIntent() != null) {
                    // Passes true, the same flag hangUpCall passes for a rejected incoming call;
                    // AcceptCall passes false.
                    CallUtils.saveCallRecord(this, getIntent().getExtras(), true);
                }

                CallUtils.clearCallState(this);

                endCallWithToast("Call has been cancelled.So ending call");
                break;

            case 2:
                // the call has been rejected, close the call
                stopOutgoingRingtone();
                CallUtils.clearCallState(this);

                endCallWithToast("Call has been Rejected.So ending call");
                break;

            case 5:
                // the user is busy on another conference, close the call
                stopOutgoingRingtone();
                CallUtils.clearCallState(this);

                endCallWithToast("Call has been ended as callee is busy on another call.");
                break;

            case 4:
                // the callee's device is not compatible, close the call
                stopOutgoingRingtone();
                CallUtils.clearCallState(this);

                endCallWithToast("Call has been ended as callee has incompatible device.");
                break;
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        // Only the accept and hang-up buttons are given this listener in onCreate, so these two
        // ids cover every click.
        switch (view.getId()) {
            case R.id.btn_accept_call:
                AcceptCall();
                break;

            case R.id.btn_hangup_call:
                hangUpCall();
                break;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // A distance of exactly 0 counts as near and blanks the screen; any other reading
            // turns it back on.
            if (sensorEvent.values[0] == 0) {
                screenOff();
            } else {
                screenOn();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Stops ringing, then sends the accepted message and opens the meet view only if a listener
     * exists; finish runs in both branches, so the screen closes either way.
     */
    public void AcceptCall() {
        stopRingtone();
        stopVibration();

        if (callListener != null) {
            Bundle acceptBundle = CallUtils.createMessageBundle(((ActivityCallListener) callListener).activity.callId, "appVideoCall:accepted");
            CallUtils.sendMessage(acceptBundle);
            callFinished = true;

            if (getIntent() != null) {
                CallUtils.saveCallRecord(this, getIntent().getExtras(), false);
            }

            PrefsHelper prefsHelper = PrefsHelper.getInstance(this);
            // Reads the joined-conference count from the same preferences file, using 0 when it is
            // absent, and writes it back plus one, so 2 becomes 3.
            prefsHelper.putInt("jitsiPref","inConfJoinedCount", prefsHelper.context.getSharedPreferences("jitsiPref", MODE_PRIVATE).getInt("inConfJoinedCount", 0)+1);
            Bundle callBundle = getIntent() != null && getIntent().getExtras() != null ?
                    getIntent().getExtras() : null;
            String calleeEmail = callBundle != null ?
                    callBundle.getString("JITSI_CALLEE_EMAIL_ID", "") : "";
            CallUtils.startMeetView(this, callUrl, calleeEmail);
        } else {
            ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, logTag, "Conference Call Accept/Reject Listener is not initialized");
            Toast.makeText(this, "Something went wrong. Kindly contact support team", Toast.LENGTH_LONG).show();
        }
        finish();
    }

    /**
     * Puts a title and a message into the intent's extras bundle, sets the notification flag and
     * posts notification id 15 from that bundle; it then stops vibration and ringtone as the
     * screen goes away.
     */
    public final void showOngoingCallNotification() {
        ChatNotifier notifyProvider = ChatNotifier.chatNotifier;
        Bundle callBundle = getIntent().getExtras();
        // title and message of the ongoing call notification
        if (callBundle != null) {
            callBundle.putString("JITSI_VC_NOTIFICATION_TITLE", "Rediff Bol Call");
            callBundle.putString("JITSI_VC_NOTIFICATION_MSG", "On Going Call");
        }
        PrefsHelper.getInstance(getApplicationContext()).putBoolean("jitsiPref","jitsiNotification",true);
        notifyProvider.notifyFromBundle(15, getApplicationContext(), callBundle);

        stopVibration();
        stopRingtone();
    }

    /**
     * Clears activeHandler first, so no outcome message reaches this screen while it closes; an
     * incoming call sends a rejection and an outgoing call sends a cancellation.
     */
    public void hangUpCall() {
        activeHandler = null;

        if (isIncoming) {
            // stop the ringtone
            stopRingtone();
            // stop the vibration
            stopVibration();

            // send a reject message
            if (callListener != null) {
                Bundle rejectBundle = CallUtils.createMessageBundle(((ActivityCallListener) callListener).activity.callId, "appVideoCall:rejected");
                CallUtils.sendMessage(rejectBundle);
            } else {
                ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, logTag, "Conference Call Accept/Reject Listener is not initialized");
                Toast.makeText(this, "Something went wrong. Kindly contact support team", Toast.LENGTH_LONG).show();
            }

            if (getIntent() != null) {
                // Records the rejected incoming call; an outgoing cancel saves no record here.
                CallUtils.saveCallRecord(this, getIntent().getExtras(), true);
            }
        } else {
            if (callListener != null) {
                Bundle cancelBundle = CallUtils.createMessageBundle(((ActivityCallListener) callListener).activity.callId, "appVideoCall:cancelled");
                CallUtils.sendMessage(cancelBundle);
            }
            stopOutgoingRingtone();

            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
        }
        callFinished = true;
        // Marks in preferences that no call is ongoing.
        PrefsHelper.getInstance(getApplicationContext()).putBoolean("jitsiPref","isCallOngoing",false);

        // stop the speaker
        stopSpeaker();
        finish();
    }

    /**
     * The shared end path for outcome messages: it shows msg, marks the call finished so leaving
     * posts no notification, and cancels the call notification.
     */
    public final void endCallWithToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

        callFinished = true;
        stopSpeaker();

        CallUtils.cancelNotification(getApplicationContext());

        if (timeoutTimer != null) {
            // Cancelling and dropping the timer stops its ticks after the screen finishes, and
            // makes a second call skip it.
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        finish();
    }

    public final void stopOutgoingRingtone() {
        if (outgoingTone != null) {
            Log.d(logTag, "*** stopOutgoingRingtone");
            // stop the playback
            outgoingTone.stopTone();
            // Nulling the generator makes repeated calls do nothing.
            outgoingTone = null;
        }
    }

    public final void stopVibration() {
        // Acting only while the flag is set lets several paths call this, while the vibrator is
        // cancelled just once.
        if (vibrating) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.cancel();
            }
            vibrating = false;
        }
    }

    public final void stopRingtone() {
        if (ringtonePlaying) {
            Log.d(logTag, "*** stopRingtone");
            // stop the ringtone playback
            ringtonePlaying = false;
            ringtone.stop();
        }
    }

    public final void stopSpeaker() {
        // Runs only while speakerOn is true, and then sets the audio mode to MODE_IN_COMMUNICATION
        // with the speakerphone off.
        if (speakerOn) {
            Log.d(logTag, "*** stopSpeaker");
            // stop the speaker
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(false);
            }
            speakerOn = false;
        }
    }

}
