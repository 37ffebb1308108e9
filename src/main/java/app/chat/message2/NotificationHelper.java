/*
 * Builds and posts one auto-cancelling big-text notification from a title, subtitle and body. The
 * caller's id selects which BloggerActivity action a tap opens. It also serves as the notification
 * id, so a later notification with the same id replaces the earlier one. Preferences read from the
 * application's settings helper decide lights, vibration and whether the notification is posted at
 * all.
 */
package app.chat.message2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.ui.BloggerActivity;
import com.jallenor.androidlib.RediffApplication;

public class NotificationHelper{

	public Context context;
	public int notificationId;
	public String title;
	public String subtitle;
	public String body;


	public NotificationHelper(int notifId,Context c, String bTitle, String bSubtitle, String bBody , String bMessageId) {
		notificationId = notifId;
		context = c;
		title = bTitle;
		subtitle = bSubtitle;
		body = bBody;
	}

	public void show(){
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		Resources res = context.getResources();
		mBuilder.setSmallIcon(R.drawable.ree)
		.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_rbol_transparent))
		.setTicker(title)
		.setWhen(System.currentTimeMillis())
		.setAutoCancel(true)
		.setContentTitle(title)
		.setSubText(subtitle)
		.setContentText(body)
		.setStyle(new NotificationCompat.BigTextStyle().bigText(body))
		.setAutoCancel(true)
		;

		// Only ids 1 and 0 attach a tap intent, with the actions "preview" and "submited"; any
		// other id gives a notification that opens nothing when tapped.
		switch (notificationId) {
		case 1:{
			Intent i = new Intent(context, BloggerActivity.class);
			i.setAction("preview");
			i.putExtra("notification_type", 0);
			// Both cases use request code 10. The different actions keep the two PendingIntents
			// distinct, while FLAG_UPDATE_CURRENT refreshes the extras of an existing one with the
			// same action.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 10, i,
					PendingIntent.FLAG_UPDATE_CURRENT);  
			mBuilder.setContentIntent(pendingIntent);
		}
		break;

		case 0:{
			Intent i = new Intent(context, BloggerActivity.class);
			i.setAction("submited");
			i.putExtra("notification_type", 0);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 10, i,
					PendingIntent.FLAG_UPDATE_CURRENT);  
			mBuilder.setContentIntent(pendingIntent);
		}
		break;

		default:
			break;
		}

		Notification notification = mBuilder.build();

		// Each of these preferences defaults to true when unset.
		if(RediffApplication.appHelper.getBoolean("image_enabled", true))
			notification.defaults  |= Notification.FLAG_SHOW_LIGHTS;
		boolean vibrationFlag = RediffApplication.appHelper.getBoolean(AppConstants.vibrationEnabledKey, true);
		if(vibrationFlag)
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;

		boolean notifEnabled = RediffApplication.appHelper.getBoolean (AppConstants.notifEnabledKey, true);
		// The notification is still built when notifications are disabled; only posting it is
		// skipped.
		if(notifEnabled)
			notificationManager.notify(notificationId, notification);
	}
}
