/*
 * Hosts the SIP stack in a started service. onCreate publishes the static instance, builds the
 * binder and SipManager, and initialises SIP only when the login flag in app preferences is set.
 * Each start command registers again under the same flag. getInstance is null before onCreate and
 * after onDestroy.
 */
package com.jallenor.android.journalism.sipcall;

import app.sip.service.SipManager;
import app.sip.service.SipServiceBinder;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.jallenor.androidlib.RediffApplication;

public class SipService extends Service
{
	public static SipService instance;
	public SipManager sipManager;
	public SipServiceBinder binder;

	public static void start(Context context)
	{
		Log.d("Rediff_Sip", "Start Sip service");
		Intent svc = new Intent(context, SipService.class);
		context.startService(svc);
	}

	/**
	 * Callers such as CallActivity must handle null when the service is not running.
	 */
	public static SipService getInstance()
	{
		Log.d("Rediff_Sip", "Start Sip getinstance");
		return instance;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		Log.d("Rediff_Sip", "SipService onBind");
		return binder;
	}

	@Override
	public void onCreate()
	{
		Log.d("Rediff_Sip", "SipService onCreate");
		super.onCreate();

		Log.d("Rediff_Sip", "Start Sip initService");
		instance = this;
		binder = new SipServiceBinder(this);

		sipManager = new SipManager(this);

		if (RediffApplication.appHelper.getBoolean("rediffmp_login_done", false))
		{
			Log.d("Rediff_Sip", "SipService initSip");
			sipManager.initSip();
		}
	}

	@Override
	public void onDestroy()
	{
		Log.d("Rediff_Sip", "SipService onDestroy");
		// Unregisters only when registered, before the instance is cleared.
		if (sipManager.isRegistered())
		{
			Log.d("Rediff_Sip", "SipService unRegister");
			sipManager.unregister();
		}
		instance = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d("Rediff_Sip", "SipService onStartCommand");
		super.onStartCommand(intent, flags, startId);

		Log.d("Rediff_Sip", "SipServiceConnection checking registration");

		// Registration is repeated on every start command, not only on creation.
		if (RediffApplication.appHelper.getBoolean("rediffmp_login_done", false))
		{
			Log.d("Rediff_Sip", "SipService onCreate registering");
			sipManager.register();
		}
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	public void makeCall(String uri)
	{
		Log.d("Rediff_Sip", "SipService makeCall");
		sipManager.makeCall(uri);
	}

	public boolean isRegistered()
	{
		Log.d("Rediff_Sip", "SipService isRegistered");
		return sipManager.isRegistered();
	}
}
