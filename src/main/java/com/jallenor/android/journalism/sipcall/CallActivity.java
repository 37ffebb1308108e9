/*
 * Drives the in-call screen for SIP calls kept in the shared SipManager.activeCalls map, which is
 * keyed by remote URI. State updates arrive as message 2 on the static activeHandler and go
 * through handleMessage to updateCallState. That method sets the ringtone, vibration, ringback
 * tone and buttons, schedules retries, and passes disconnects to handleDisconnected. Both
 * handleDisconnected and hangupCall write call-log rows through SipCallProvider; the activity
 * finishes when the map empties or the user hangs up. While resumed, a proximity sensor toggles a
 * screen-off wake lock, and onUsersSelected dials extra participants through SipService.
 */
package com.jallenor.android.journalism.sipcall;

import app.chat.message.Conversation;
import app.chat.message2.ChatNotifier;
import app.journalism.util.JournalUtils;
import app.sip.service.AddUsersDialog;
import app.sip.service.CallType;
import app.sip.service.SipCall;
import app.sip.service.SipCallListAdapter;
import app.sip.service.SipManager;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.ContactsMapProvider;
import com.jallenor.android.journalism.provider.SipCallProvider;
import com.jallenor.androidlib.RediffApplication;

import java.util.ArrayList;
import java.util.HashMap;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Acts as its own handler callback, proximity listener and receiver of the add-users dialog's
 * result.
 */
public class CallActivity extends FragmentActivity implements Handler.Callback, SensorEventListener, AddUsersDialog.OnUsersSelectedListener
{
	/**
	 * Last CallInfo received; static so onCreate can redraw from it when the call map is null.
	 */
	public static CallInfo activeCallInfo;
	/**
	 * Set in onCreate and cleared in onDestroy and hangupCall; messages with what 2 posted to it
	 * reach handleMessage.
	 */
	public static Handler activeHandler;
	public final Handler handler = new Handler(this);
	/**
	 * Set by updateCallState from the call role; chooses whether teardown stops the ringtone and
	 * vibration or the outgoing tone.
	 */
	public boolean isIncoming = false;
	public boolean speakerOn = false;
	/**
	 * ringing and vibrating guard against restarting on repeated updates and let the stop methods
	 * act only once.
	 */
	public boolean ringing = false;
	public boolean vibrating = false;

	public Ringtone ringtone;
	public Button speakerButton = null;
	public Button addCallButton = null;
	public ListView userList = null;


	public SipCallListAdapter adapter = null;
	/**
	 * Names shown in the header, deduplicated; addAnotherCall caps the list at 5.
	 */
	public ArrayList<String> callUsers;
	/**
	 * Non-null only while ringback plays; stopOutgoingTone nulls it so the next outgoing call
	 * creates a fresh one.
	 */
	public ToneGenerator toneGenerator;

	public SensorManager sensorManager;
	public Sensor proximitySensor;
	public PowerManager powerManager;
	public PowerManager.WakeLock wakeLock;

	@Override
	public void onAttachedToWindow()
	{
		Window window = getWindow();
		// dismiss keyguard, turn screen on, show when locked, fullscreen, keep screen on
		window.addFlags(0x00400000 | 0x00200000 | 0x00080000
				| 0x00000400
				| 0x00000080);
		super.onAttachedToWindow();
	}

	@Override
	public void onBackPressed()
	{
		showOngoingNotification();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call);

		speakerButton = (Button) findViewById(R.id.buttonSpeaker);
		addCallButton = (Button) findViewById(R.id.buttonAddCall);
		addCallButton.setVisibility(View.GONE);
		userList= (ListView) findViewById(R.id.sip_confcall_userlist);

		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
		callUsers = new ArrayList<String>();

		// Registered before the first updateCallState so updates posted from now on reach this
		// activity.
		activeHandler = handler;

		if (SipManager.activeCalls != null)
		{
			try
			{
				// Takes whichever call the map's iteration yields first; an empty map throws here
				// and is only logged.
				activeCallInfo = SipManager.activeCalls.values().toArray(new SipCall[0])[0].getInfo();

				updateCallState(activeCallInfo);
			}
			catch (Exception e)
			{
				System.out.println(e);
			}
		}
		else
		{
			// Falls back to the last-seen info, which updateCallState ignores when null.
			updateCallState(activeCallInfo);
		}
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		// Get the power manager service
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// This lock turns the screen off while held; onSensorChanged acquires and releases it.
		wakeLock =
				powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
						"tag");

		// The adapter starts with a copy of the current calls; updateCallState refills it on each
		// update.
		adapter = new SipCallListAdapter(this, R.layout.sipcall_userlist_item, SipManager.activeCalls != null ? new ArrayList<SipCall>(SipManager.activeCalls.values()) : new ArrayList<SipCall>());
		userList.setAdapter(adapter);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Released only when held, since releasing an unheld lock throws.
		if (wakeLock.isHeld())
		{
			wakeLock.release();
		}

		activeHandler = null;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Proximity readings, and so lock changes, stop while the activity is paused; onResume
		// registers again.
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void acceptCall(View v)
	{
		CallOpParam prm = new CallOpParam();
		prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);

		try
		{
			// Answers the first call in the map with 200 OK; any failure is only logged, and tones
			// stop either way.
			SipCall call = SipManager.activeCalls.values().toArray(new SipCall[0])[0];
			call.answer(prm);
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
		if (isIncoming)
		{
			stopRingtone();
			stopVibration();
		}
		else
		{
			stopOutgoingTone();
		}

		// Hides the tapped accept button so the call cannot be answered twice.
		v.setVisibility(View.GONE);

	}


	public void addAnotherCall(View v)
	{

		// The limit counts names in callUsers, current peers included; the dialog gets the list
		// and replies through onUsersSelected.
		if (callUsers.size() < 5)
		{
			FragmentManager fm = getSupportFragmentManager();
			AddUsersDialog addUsersDialog = new AddUsersDialog();
			Bundle b = new Bundle();
			b.putStringArrayList("cUsers", callUsers);
			addUsersDialog.setArguments(b);
			addUsersDialog.show(fm, "test");
		}
		else
		{
			Toast.makeText(CallActivity.this, "Maximum number of users per call limit reached", Toast.LENGTH_SHORT).show();
		}
	}

	public void hangupCall(View v)
	{
		// Cleared before teardown so state messages raised by the hangups below do not update a
		// finishing screen.
		activeHandler = null;
		finish();

		if (SipManager.activeCalls != null)
		{
			CallOpParam prm = new CallOpParam();
			prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
			// Each call is declined, then its native object is deleted.
			for (int i = 0; i < SipManager.activeCalls.size(); i++)
			{
				try
				{
					SipCall call = SipManager.activeCalls.values().toArray(new SipCall[0])[i];
					call.hangup(prm);
					call.delete();
				}
				catch (Exception e)
				{
					System.out.println(e);
				}
			}
		}
		if (isIncoming)
		{
			stopRingtone();
			stopVibration();
		}
		else
		{
			stopOutgoingTone();
		}

		stopSpeaker();

		Context context = getApplicationContext();

		// Writes one log row per call still in the map, then the map is cleared at the end.
		for (SipCall sipCall : SipManager.activeCalls.values())
		{
			Time now = new Time();
			now.setToNow();

			sipCall.connectedTime = now.toMillis(false);

			String puri = sipCall.remoteUri;
			String peerNo = sipCall.statusText;
			long startTimeLong = sipCall.startTime;
			// Seconds from start to now, e.g. start 1,000 ms and now 61,000 ms gives 60.
			long duration1 = (sipCall.connectedTime - startTimeLong) / 1000;
			String prcId = sipCall.displayName;
			CallType ct = CallType.OUTGOING_CALL;
			// Without audio the type stays OUTGOING_CALL; with audio, onHold true (the call
			// reached CONFIRMED) gives INCOMING_CALL, otherwise MISSED_CALL.
			if (sipCall.audioEnabled)
			{
				ct = sipCall.onHold ? CallType.INCOMING_CALL : CallType.MISSED_CALL;
			}

			// Only calls that reached CONFIRMED keep a duration; the rest log 0.
			if (!sipCall.onHold)
			{
				duration1 = 0;
			}

			// Rows are written only when the call has a number in statusText, which
			// updateCallState fills.
			if (peerNo != null && !peerNo.equals(""))
			{
				Log.d("SIPCALLLOG", "inserting in to db");
				ContentValues values = new ContentValues();
				values.put("phoneno", peerNo);
				values.put("calltype", ct.ordinal());
				values.put("time", startTimeLong);
				values.put("duration", duration1);
				values.put("prcId", prcId);

				context.getContentResolver().insert(SipCallProvider.CONTENT_URI, values);
			}

			// cancel a pending retry
			try
			{
				if (sipCall.retryHandler != null && sipCall.retryRunnable != null)
				{
					Log.d("sip:", "ConnectingRetry removing handler for : " + sipCall.retryUri);
					sipCall.retryHandler.removeCallbacks(sipCall.retryRunnable);
				}
			}
			catch (Exception e)
			{
				Log.d("sip:", "ConnectingRetry exception received : ");
				e.printStackTrace();
			}
		}
		SipManager.activeCalls.clear();
	}

	public void turnOnSpeaker(View view)
	{
		// Does nothing without an active call; otherwise toggles between speaker and earpiece.
		if (SipManager.activeCalls.size() > 0)
		{
			if (speakerOn)
			{
				stopSpeaker();
			}
			else
			{
				if (!speakerOn)
				{
					Log.d("Rediff_Sip", "Sip*** startSpeaker");
					Context context = getApplicationContext();
					AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
					AudioManager audiom = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					// Routes audio to the loudspeaker in communication mode; stopSpeaker reverses
					// these settings.
					audiom.setWiredHeadsetOn(false);
					audiom.setSpeakerphoneOn(true);
					audiom.setMode(AudioManager.MODE_IN_COMMUNICATION);

					speakerButton.setText("Speaker OFF");
					speakerOn = true;
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		// not in use
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY)
		{
			float distance = event.values[0];

			// Only a reading of exactly 0 counts as near; any other distance releases the lock.
			if (distance == 0f)
			{
				acquireProximityLock();
			}
			else
			{
				releaseProximityLock();
			}
		}
	}

	@Override
	public void onUserLeaveHint()
	{
		// Leaving the screen posts ongoing-call notification 13 and silences ringing;
		// handleDisconnected cancels that id.
		showOngoingNotification();
		super.onUserLeaveHint();
	}


	public String getCallUsersText()
	{
		String users = "";
		// Joins with " , ", e.g. ["A","B","C"] gives "A , B , C"; an empty list gives "".
		for (int i = 0; i < callUsers.size() - 1; i++)
		{
			users += callUsers.get(i) + " , ";
		}
		if (callUsers.size() > 0)
		{
			users += callUsers.get(callUsers.size() - 1);
		}
		return users;
	}


	public final void handleDisconnected(CallInfo ci)
	{
		String puri = ci.getRemoteUri();
		String peerNo = ci.getStateText();

		// Resolved the same way updateCallState added the name, so the matching header entry is
		// removed.
		String bestName = resolveContactName(ci.getRemoteUri());

		Log.d("Rediff_Sip", "Sip updateCallState call disconnected");
		Log.d("Rediff_Sip", "Sip updateCallState disconnect reason = " + "Call disconnected: " + ci.getLastReason());
		if (callUsers.contains(bestName))
		{
			callUsers.remove(bestName);
		}

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (notificationManager != null)
		{
			notificationManager.cancel(13);
		}

		Context context = getApplicationContext();
		// Looked up by the CallInfo remote URI, the map key.
		SipCall sipCall = SipManager.activeCalls.get(puri);
		if (sipCall != null)
		{
			// Removed before logging so the empty check below sees the remaining count.
			SipManager.activeCalls.remove(puri);

			Time now = new Time();
			now.setToNow();

			sipCall.connectedTime = now.toMillis(false);

			puri = sipCall.remoteUri;
			peerNo = sipCall.statusText;
			long startTimeLong = sipCall.startTime;
			long duration1 = (sipCall.connectedTime - startTimeLong) / 1000;
			String prcId = sipCall.displayName;
			CallType ct = CallType.OUTGOING_CALL;
			if (sipCall.audioEnabled)
			{
				ct = sipCall.onHold ? CallType.INCOMING_CALL : CallType.MISSED_CALL;
			}

			if (!sipCall.onHold)
			{
				duration1 = 0;
			}
			if (peerNo != null && !peerNo.equals(""))
			{
				Log.d("SIPCALLLOG", "inserting in to db");
				ContentValues values = new ContentValues();
				values.put("phoneno", peerNo);
				values.put("calltype", ct.ordinal());
				values.put("time", startTimeLong);
				values.put("duration", duration1);
				values.put("prcId", prcId);

				context.getContentResolver().insert(SipCallProvider.CONTENT_URI, values);
			}


			// A call with audio that never reached CONFIRMED gets missed-call notification 14.
			if (!sipCall.onHold && sipCall.audioEnabled)
			{
				String fuu = sipCall.remoteUri;
				ChatNotifier.chatNotifier.showNotification(14, context,
						"Rediff Bol Call", "Missed call from " + fuu, null);

			}
		}
		// The screen closes only once the last call is gone; other conference legs keep it open.
		if (SipManager.activeCalls.size() == 0)
		{
			stopSpeaker();
			finish();
		}

		if (!isIncoming)
		{
			stopOutgoingTone();
		}
	}

	public final void updateCallState(final CallInfo ci)
	{
		// Null arrives when onCreate has no call info.
		if (ci == null)
		{
			return;
		}
		TextView peerTextView = (TextView) findViewById(R.id.textViewPeer);
		TextView callStateTextView = (TextView) findViewById(R.id.textViewCallState);

		Button hangupButton = (Button) findViewById(R.id.buttonHangup);

		Button acceptButton = (Button) findViewById(R.id.buttonAccept);

		String state = "";
		String peerUri = "";

		// UAC means the local side placed the call, so there is nothing to accept.
		if (ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAC)
		{
			acceptButton.setVisibility(View.GONE);

			Log.d("Rediff_Sip", "Sip updateCallState outgoing call");
			isIncoming = false;
		}
		else
		{
			Log.d("Rediff_Sip", "Sip updateCallState incoming call");
			isIncoming = true;
		}

		Log.d("Rediff_Sip", "Sip updateCallState call state = " + ci.getState().swigValue());

		peerUri = resolveContactName(ci.getRemoteUri());
		if (!callUsers.contains(peerUri))
		{
			callUsers.add(peerUri);
		}

		// States before CONFIRMED are the pre-answer phase; later ones are connected or
		// disconnected.
		if (ci.getState().swigValue() < pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue())
		{
			Log.d("Rediff_Sip", "Sip updateCallState call initial phase");
			if (ci.getRole() != pjsip_role_e.PJSIP_ROLE_UAS)
			{
				// With several calls the button keeps its label, since cancelling would end the
				// others too.
				if (SipManager.activeCalls.size() <= 1)
				{
					hangupButton.setText("Cancel");
				}
				state = (String) ci.getStateText();

				// Engine state texts EARLY and RETRY are shown as Ringing and Connecting.
				if (ci.getStateText().equalsIgnoreCase("EARLY"))
				{
					state = "Ringing";
				}
				else if (ci.getStateText().equalsIgnoreCase("RETRY"))
				{
					state = "Connecting";
				}
				Log.d("Rediff_Sip", "Sip updateCallState outgoing call state = " + state);

				// Ringback starts once, at full volume, for up to 100,000 ms or until
				// stopOutgoingTone.
				if (toneGenerator == null)
				{
					Log.d("Rediff_Sip", "Sip*** playOutgoingRingtone");
					toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
					toneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, 100000);
				}
			}
			else
			{
				Log.d("Rediff_Sip", "Sip updateCallState incoming call state");
				state = "Incoming call..";

				if (!ringing)
				{
					ringtone.play();
					ringing = true;
				}
				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// Vibrates when the ringer is in vibrate mode, otherwise when the VIBRATE_ON
				// system setting is 1.
				boolean doVibrate = am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE ? true
						: Settings.System.getInt(getContentResolver(),
						Settings.System.VIBRATE_ON, 0) == 1;
				if (doVibrate && !vibrating)
				{
					// Pattern is no delay, 200 ms on, 500 ms off, repeated from index 0 until
					// stopVibration.
					long[] pattern = {0, 200, 500};
					Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate(pattern, 0);
					vibrating = true;
				}
			}
		}
		else if (ci.getState().swigValue() >=
				pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue())
		{
			Log.d("Rediff_Sip", "Sip updateCallState call connected/disconnected phase");
			acceptButton.setVisibility(View.GONE);
			state = (String) ci.getStateText();

			if (ci.getStateText().equalsIgnoreCase("EARLY"))
			{
				state = "Ringing";
			}
			else if (ci.getStateText().equalsIgnoreCase("RETRY"))
			{
				state = "Connecting";
			}
			Log.d("Rediff_Sip", "Sip updateCallState connect/disconnect call state = " + state);

			if (isIncoming)
			{
				stopRingtone();
				stopVibration();
			}

			if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)
			{
				Log.d("Rediff_Sip", "Sip updateCallState call connected");
				hangupButton.setText("Hangup");
				addCallButton.setVisibility(View.VISIBLE);
				SipCall sipCall = SipManager.activeCalls.get(ci.getRemoteUri());
				if (sipCall != null)
				{
					// onHold true marks the call as answered; logging uses it for call type and
					// duration and to skip the missed-call notification.
					sipCall.onHold = true;
				}

				if (!isIncoming)
				{
					stopOutgoingTone();
				}
			}
			else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
			{
				state = ci.getLastReason();

				// A Retry disconnect schedules up to three redials 10 s apart: mediaCount 0, 1 and
				// 2 each post a RetryCallRunnable and count up, and at 3 the call goes to
				// handleDisconnected.
				if (state.equals("Retry"))
				{
					String  retryUri =ci.getRemoteUri();

					SipCall sipCall = SipManager.activeCalls.get(ci.getRemoteUri());
					if (sipCall == null)
					{
						handleDisconnected(ci);
					}
					else
					{
						if (sipCall.mediaCount < 3)
						{
							Log.d("sip:",  "ConnectingRetry Adding Runnable for execute  : " + sipCall.retryUri);
							sipCall.retryHandler =  new Handler();
							sipCall.retryRunnable =  new SipCall.RetryCallRunnable(sipCall);
							sipCall.retryHandler.postDelayed(sipCall.retryRunnable,10000);
							sipCall.mediaCount++;
						}
						else
						{
							handleDisconnected(ci);
						}

					}
					// The screen shows Connecting while a redial is pending.
					state = "Connecting";
				}
				else
				{
					handleDisconnected(ci);
				}
			}
		}

		Log.d("callinfo", "Acc id" + ci.getAccId());
		Log.d("callinfo", "Callidstring " + ci.getCallIdString());
		Log.d("callinfo", "Calid" + ci.getId());
		Log.d("callinfo", "Caller remote uri " + ci.getRemoteUri());
		Log.d("callinfo", "Caller remote Contact " + ci.getRemoteContact());

		peerTextView.setText(getCallUsersText());
		callStateTextView.setText(state);

		SipCall sipCall = SipManager.activeCalls.get(ci.getRemoteUri());
		if (sipCall != null)
		{
			// The call object keeps the shown state in localUri, the resolved name in remoteUri
			// and the "+number" form in statusText, which the log rows use.
			sipCall.localUri = state;
			sipCall.remoteUri = peerUri;
			sipCall.statusText = ci.getRemoteUri().replace("<sip:", "+").split("@")[0];
			// displayName holds the prcId found for that number, or "" if none.
			sipCall.displayName = lookupPrcId(ci.getRemoteUri().replace("<sip:", "+").split("@")[0]);

		}

		if (adapter != null)
		{
			// The list is rebuilt from the map so removed or added calls show up.
			adapter.clear();
			adapter.addAll(new ArrayList<SipCall>(SipManager.activeCalls.values()));
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
			// Only message 2 is handled; false lets the Handler treat other messages itself.
			case 2:
				activeCallInfo = (CallInfo) (msg.obj);
				updateCallState(activeCallInfo);
				return true;
		}
		return false;
	}

	public void acquireProximityLock()
	{
		Log.v("ProximityActivity", "OFF!");
		// Called on every near reading; the screen turns off while held.
		wakeLock.acquire();
	}

	public void releaseProximityLock()
	{
		Log.v("ProximityActivity", "ON!");
		if (wakeLock.isHeld())
		{
			wakeLock.release();
		}
	}

	/**
	 * E.g. "<sip:12345@host>" (the engine's remote URI) becomes "+12345". A matching phone
	 * contact's display name replaces it.
	 */
	public final String resolveContactName(String fuu)
	{
		String bestName = fuu.replace("<sip:", "+").split("@")[0];

		String bestName1 = lookupDisplayName(bestName);

		Log.d("callinfo", "Real number is " + bestName1);
		// An empty result means no phone contact matched, so the number form is kept.
		if (!bestName1.equals(""))
		{
			bestName = bestName1;
		}
		return bestName;
	}

	public final void showOngoingNotification()
	{
		// Notification 13 marks the call as ongoing while the screen is hidden.
		ChatNotifier.chatNotifier.showNotification(13, getApplicationContext(),
				"Rediff Bol Call", "On going call", null);

		stopVibration();
		stopRingtone();
	}

	public final void stopVibration()
	{
		if (vibrating)
		{
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			v.cancel();
			vibrating = false;
		}
	}

	public final void stopOutgoingTone()
	{
		if (toneGenerator != null)
		{
			Log.d("Rediff_Sip", "Sip*** playOutgoingRingtone");
			toneGenerator.stopTone();
			toneGenerator = null;
		}
	}

	public final void stopRingtone()
	{
		if (ringing)
		{
			Log.d("Rediff_Sip", "Sip*** stopRingtone");
			ringing = false;
			ringtone.stop();
		}
	}

	public final void stopSpeaker()
	{
		if (speakerOn)
		{
			Log.d("Rediff_Sip", "Sip*** stopSpeaker");
			Context context = getApplicationContext();
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			// Keeps communication mode and turns the speaker off.
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			audioManager.setSpeakerphoneOn(false);
			audioManager.setWiredHeadsetOn(true);
			speakerButton.setText("Speaker ON");
			speakerOn = false;
		}
	}

	/**
	 * For each chosen conversation, reads its contact-map row by rowId and normalizes the first
	 * phone number, then shows it in a toast and calls it into this call.
	 */
	@Override
	public void onUsersSelected(ArrayList<Conversation> convList)
	{
		for (int i = 0; i < convList.size(); i++)
		{
			String userModelId = String.valueOf(convList.get(i).rowId);

			ContentResolver resolver = this.getContentResolver();
			Uri uri = Uri.withAppendedPath(ContactsMapProvider.contentUri, userModelId);
			// Reads the contact-map row for the conversation's rowId.
			Cursor cursor = resolver.query(uri, null, null, null, null);
			if (cursor != null && cursor.moveToFirst())
			{
				int _ID;
				int contactID;
				int versionNo;
				int syncState = 0;
				String displayName = null;
				String serverID = null;
				String prcId = null;
				String convId = null;

				ArrayList<String> phoneNoList = null;

				// Maps column names to indexes so each column is read only if the row has it.
				HashMap<String, Integer> columnMap = JournalUtils.getColumnIndexMap(cursor);

				if (columnMap.containsKey("_id"))
				{
					_ID = cursor.getInt(columnMap.get("_id"));
				}
				if (columnMap.containsKey("rawContactId"))
				{
					contactID = cursor.getInt(columnMap.get("rawContactId"));
				}
				if (columnMap.containsKey("versionNo"))
				{
					versionNo = cursor.getInt(columnMap.get("versionNo"));
				}
				if (columnMap.containsKey("displayname"))
				{
					displayName = cursor.getString(columnMap.get("displayname"));
				}
				if (columnMap.containsKey("serverId"))
				{
					serverID = cursor.getString(columnMap.get("serverId"));
				}
				if (columnMap.containsKey("syncstate"))
				{
					syncState = cursor.getInt(columnMap.get("syncstate"));
				}
				if (columnMap.containsKey("onlinestate"))
				{
					int onlinestateInt = cursor.getInt(columnMap.get("onlinestate"));
				}
				if (columnMap.containsKey("invitestate"))
				{
					int invitestateInt = cursor.getInt(columnMap.get("invitestate"));
				}

				if (columnMap.containsKey("phoneno") && !cursor.isNull(columnMap.get("phoneno")))
				{
					phoneNoList = new ArrayList<String>();
					phoneNoList.add(cursor.getString(columnMap.get("phoneno")));
				}
				if (columnMap.containsKey("prcId"))
				{
					prcId = cursor.getString(columnMap.get("prcId"));
				}
				if (columnMap.containsKey("serverId"))
				{
					String serverIds = cursor.getString(columnMap.get("serverId"));
				}
				if (columnMap.containsKey("convid"))
				{
					convId = cursor.getString(columnMap.get("convid"));
				}


				// Conversations without a phone number are skipped; the cursor is closed first
				// because continue bypasses the close below.
				phoneNoList = phoneNoList != null ? phoneNoList : new ArrayList<>();
				if (phoneNoList.isEmpty())
				{
					cursor.close();
					continue;
				}
				String normalizedPh = phoneNoList.get(0).replace("-", "").replace(" ", "");
				String uvcc = RediffApplication.appHelper.getString("user_verify_number_cc", "");

				if (uvcc.contains("+"))
				{
					uvcc = uvcc.replace("+", "");
				}

				String finno;

				// With country code "44": "+44123456" gives "44123456", "0123 456" gives
				// "44123456", and "123456" gives "44123456".
				if (normalizedPh.contains("+"))
				{
					finno = normalizedPh.replace("+", "");
				}
				else if (normalizedPh.startsWith("0"))
				{
					finno = normalizedPh.replaceFirst("0", uvcc);
				}
				else
				{
					finno = uvcc.concat(normalizedPh);
				}

				Toast.makeText(CallActivity.this, "Making SIP call to  ".concat(phoneNoList.get(0)), Toast.LENGTH_LONG).show();
				// Dials through the service singleton at the host from the string resources.
				SipService.getInstance().makeCall("sip:" + finno + "@" + getString(R.string.host_sip));
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	public String lookupDisplayName(String number)
	{
		// Phone contacts whose number matches, as in the system dialer's lookup.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));

		String bestName = "";
		Cursor contactCursor = getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup._ID,
				ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
		try
		{
			if (contactCursor != null && contactCursor.getCount() > 0)
			{
				// Takes the first match's display name; no match or no cursor leaves "", and the
				// cursor is closed in every case.
				contactCursor.moveToNext();
				bestName = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			}
		}
		finally
		{
			if (contactCursor != null)
			{
				contactCursor.close();
			}
		}

		return bestName;
	}

	public String lookupPrcId(String number)
	{
		// The number becomes a contact name first; the contact map is then searched by that name.
		number = lookupDisplayName(number);

		String prcId = "";
		if (!number.equals(""))
		{
			Uri uri = ContactsMapProvider.contentUri;

			String[] columns = new String[]{"prcId"};

			String selection = "( displayname = ? )";
			String[] selectionArgs = new String[]{number};

			// The first row's prcId is used; a name with no row, or a number with no contact,
			// gives "".
			Cursor contactCursor = getContentResolver().query(uri, columns, selection, selectionArgs, null);
			try
			{
				if (contactCursor != null && contactCursor.getCount() > 0)
				{
					contactCursor.moveToNext();
					prcId = contactCursor.getString(contactCursor.getColumnIndex("prcId"));
				}
			}
			finally
			{
				if (contactCursor != null)
				{
					contactCursor.close();
				}
			}
		}
		return prcId;
	}
}
