/*
 * Routes push broadcasts to one of two subclass hooks. The MQTT alert action goes to onMqttMessage
 * on a new thread. Any other broadcast is logged, and if its extras hold app or message it goes to
 * onPushMessage on the receiving thread.
 */
package com.jallenor.androidlib.support.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public abstract class PushMessageListener extends BroadcastReceiver {

	
	/**
	 * Returns null for a null bundle; a bundle holding only app=3 gives "Bundle{ app => 3;
	 * }Bundle".
	 */
	public static String describeBundle(Bundle bundle) {
		if ( bundle == null) {
	    	return null;
	    } 
		String b = "Bundle{";
		for (String key : bundle.keySet()) {
			b += " " + key + " => " + bundle.get(key) + ";";
	    }
		b += " }Bundle";
		return b ;
	}
	@Override
	public void onReceive(final Context context, final Intent intent) {
		try {
			if(intent.getAction().equals("com.jallenor.android.apps.action.mqttalert")) {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						onMqttMessage(context, intent.getStringExtra("message"), intent.getStringExtra("772668920845"));						
					}
				}).start();
				
				return;
			}
			
			String b = describeBundle(intent.getExtras());
			
			Log.d("pushlog", b);
			// An absent app extra passes 0. A non-numeric one throws NumberFormatException, which
			// is caught below, so onPushMessage is not called.
			if(intent.getExtras().containsKey("app") || intent.getExtras().containsKey("message"))
				onPushMessage(context, intent, intent.getExtras().getString("app")==null ? 0: Integer.parseInt(intent.getExtras().getString("app")));
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public abstract int onPushMessage(Context context, Intent intent, int app);
	public abstract int onMqttMessage(Context context, String message, String sender);
	
}
