/*
 * Builds and posts Android status-bar notifications for chat messages, invitations, digests, call
 * states and image attachments. Push handlers call notifyFromBundle, which for conversation
 * messages (type 5) folds each message into the shared messageQueue and posts one running summary,
 * and for other types builds a single notification. Almost every path ends in postNotification,
 * which checks the per-conversation mute row, applies sound and vibration preferences, picks the
 * notification id and records it in preferences. onResult handles downloaded image attachments as
 * a big-picture notification, and AvatarNotificationTask fetches a profile picture for "guru."
 * conversations before posting. The queues and counters are shared state that persists across
 * calls until reset clears them.
 */
package app.chat.message2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.jitsi.RediffJitsiCallActivity;
import com.jallenor.android.journalism.provider.MuteProvider;
import com.jallenor.android.journalism.receiver.ChatAttachReceiver;
import com.jallenor.android.journalism.sipcall.CallActivity;
import com.jallenor.android.journalism.ui.BloggerActivity;
import com.jallenor.android.journalism.ui.ChatActivity;
import com.jallenor.androidlib.RediffApplication;
import app.call.PrefsHelper;
import me.leolin.shortcutbadger.ShortcutBadger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Notification builder and posting logic; the static instance lets callers share one set of queues
 * and counters across pushes.
 */
public class ChatNotifier implements ChatAttachReceiver.ResultListener  {

	/**
	 * Shared instance whose list and counter fields carry state between successive pushes.
	 */
	public static ChatNotifier chatNotifier = new ChatNotifier();
	/**
	 * Lines accumulated for type 2 notifications in showNotification; each call adds one and the
	 * notification lists them newest first.
	 */
	public ArrayList<String> conversationMessages;
	public ArrayList<String> redgeBreakMessages;
	public ArrayList<String> digestMessages;
	public ArrayList<String> pendingMessages;
	public ArrayList<String> invitationMessages;
	/**
	 * Formatted conversation lines summarised in the type 5 notification; null means no message
	 * has arrived since the last reset.
	 */
	public ArrayList<String> messageQueue;
	public ArrayList<String> conversationQueue;
	/**
	 * Conversation id of the first message after a reset; a later message from any other
	 * conversation sets hasMoreMessages.
	 */
	public String strLastConvId;
	public boolean hasMoreMessages = false;
	/**
	 * Count of messages from conversations whose id starts with "guru" or "topic" since the last
	 * reset.
	 */
	public int iEdgeCount;
	/**
	 * Count of messages from all other conversations since the last reset; this value is pushed to
	 * the launcher badge.
	 */
	public int iPersonalCount;
	/**
	 * Set only by notifyFromBundle and read by onResult, so onResult needs at least one earlier
	 * notifyFromBundle call.
	 */
	public Context context;
	public String rowId;

	/**
	 * Downloads the profile picture of a "guru." conversation's user, then posts the prepared
	 * builder with it as the large icon.
	 */
	public class AvatarNotificationTask extends AsyncTask<Void, Void, Bitmap> {

		public String strConvId,strUserId;
		public NotificationCompat.Builder mBuilder;
		public int  iType;
		public Context mContext;

		/**
		 * The user id is the conversation id with "guru." removed, and becomes the uid query
		 * parameter of the image URL.
		 */
		public AvatarNotificationTask(String strConv, NotificationCompat.Builder builder, Context context, int iType){
			this.strConvId = strConv;
			strUserId = strConv.replace("guru.","");
			this.mBuilder = builder;
			this.mContext = context;
			this.iType = iType;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public Bitmap doInBackground(Void... params) {

			Bitmap bmp = null;
			try {

				URL url = new URL(mContext.getString(R.string.host_profile_images)+"/image.php?uid="+strUserId+"&type=profile");
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();

				bmp = BitmapFactory.decodeStream(input);

			} catch (IOException e) {
				e.printStackTrace();
			}
			return  bmp;
		}

		@Override
		public void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if(result != null){
				Bitmap bmp = Bitmap.createScaledBitmap(result, 192, 192, false);
				mBuilder.setLargeIcon(bmp);
			}
			postNotification(iType, mBuilder, mContext, strConvId);


		}
	}

	/**
	 * Posts an invitation, digest, call or message notification directly with iType as its id,
	 * without the mute lookup done by postNotification; a type with no case below still posts the
	 * base builder with only icon and ticker set.
	 */
	public void showNotification(int iType, Context mcontext, String strTitle, String strMessage, String strCid) {

		NotificationManager dashboardNotification = (NotificationManager) mcontext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Used by every case; on Android O and later the channel id is set on it explicitly below.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mcontext);
		mBuilder.setStyle(new NotificationCompat.BigTextStyle());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mBuilder.setChannelId("RediffBol");
		}

		Resources res = mcontext.getResources();
		mBuilder.setSmallIcon(R.drawable.small_re).setSubText(getVendorName())
				.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_rbol_transparent))
				.setTicker(strTitle)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true);

		switch (iType) {
			case 0:
			// Types 0 and 1 share the invitation list, so every invitation since the list was
			// created appears in one notification with a count.
			case 1: {

				if (invitationMessages == null)
					invitationMessages = new ArrayList<>();

				invitationMessages.add(strMessage);

				mBuilder.setContentTitle(strTitle);

				// The list's toString gives "[a, b]"; dropping the brackets and turning commas
				// into line breaks gives "a" and " b" on separate lines, oldest first, and any
				// comma inside a message also becomes a line break.
				String strContent = invitationMessages.toString()
						.replace("[", "")
						.replace("]", "")
						.replace(",", "\n");
				// Collapsed text always shows the oldest invitation while the number shows how
				// many have piled up.
				mBuilder.setContentText(invitationMessages.get(0))
						.setSmallIcon(R.drawable.small_re)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(strContent))
						.setNumber(invitationMessages.size()).build();
				Intent intent = new Intent(mcontext, BloggerActivity.class);
				intent.putExtra("notification_type", 0);
				// Request code 10 with FLAG_UPDATE_CURRENT means intents that match on component,
				// action and data share one PendingIntent, and the newest extras replace the old
				// ones.
				PendingIntent pending = PendingIntent.getActivity(mcontext, 10, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(pending);
				break;
			}

			case 2: {


				if (conversationMessages == null)
					conversationMessages = new ArrayList<>();

				conversationMessages.add(strMessage);

				mBuilder.setStyle(new NotificationCompat.BigTextStyle());
				mBuilder.setContentTitle(strTitle);
				mBuilder.setContentText(conversationMessages.get(0));
				mBuilder.setSmallIcon(R.drawable.small_re)
						.setStyle(
								new NotificationCompat.BigTextStyle().bigText(joinLines(conversationMessages)))
						.setNumber(conversationMessages.size()).build();

				Intent intent = new Intent(mcontext, BloggerActivity.class);
				intent.putExtra("notification_type", 2);
				intent.setAction(Intent.ACTION_VIEW);
				// The conversation id travels as the intent data, which also makes intents for
				// different conversations distinct PendingIntents.
				intent.setData(Uri.parse(strCid));
				PendingIntent pending = PendingIntent.getActivity(mcontext, 10, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(pending);

				break;
			}

			// Digest notifications keep their own list; the big text shows newest first through
			// joinLines, while the collapsed text shows the first digest.
			case 4: {
				if (digestMessages == null)
					digestMessages = new ArrayList<>();
				digestMessages.add(strMessage);
				mBuilder.setStyle(new NotificationCompat.BigTextStyle());
				mBuilder.setContentTitle(strTitle);
				mBuilder.setContentText(digestMessages.get(0)).setSmallIcon(R.drawable.small_re)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(joinLines(digestMessages)))
						.setNumber(digestMessages.size()).build();

				Intent intent = new Intent(mcontext, BloggerActivity.class);
				intent.putExtra("notification_type", 4);
				intent.setAction("com.jallenor.android.merchant.action.SHOW_DIGEST");
				PendingIntent pending = PendingIntent.getActivity(mcontext, 10, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(pending);

				break;
			}

			// Single-message notification that opens the chat screen with sender, text and
			// conversation id as extras.
			case 5: { // CONVERSATION

				mBuilder.setContentTitle(strTitle)
						.setContentText(strMessage)
						.setSmallIcon(R.drawable.small_re).setStyle(
								new NotificationCompat.BigTextStyle().bigText(strMessage)).build();

				Intent intent = new Intent(mcontext, ChatActivity.class);
				intent.putExtra("sender", strTitle);
				intent.putExtra("text", strMessage);
				intent.putExtra("cid", strCid);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PendingIntent pending = PendingIntent.getActivity(mcontext, 10, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(pending);
				break;
			}

			// Breaking-news notification with a Share action; both intents target the same screen
			// but differ by action, so they stay separate PendingIntents.
			case 3: {
				if (redgeBreakMessages == null)
					redgeBreakMessages = new ArrayList<>();

				Intent intent = new Intent(mcontext, BloggerActivity.class);
				intent.setAction("redge_break");
				intent.setData(Uri.parse(strCid));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PendingIntent pending = PendingIntent.getActivity(mcontext, 10, intent, PendingIntent.FLAG_UPDATE_CURRENT);

				Intent share_intent = new Intent(mcontext, BloggerActivity.class);
				share_intent.setAction("redge_break_share");
				share_intent.setData(Uri.parse(strCid));
				share_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PendingIntent share_pending = PendingIntent.getActivity(mcontext, 10, share_intent, PendingIntent.FLAG_UPDATE_CURRENT);
				redgeBreakMessages.add(strMessage);
				mBuilder.setStyle(new NotificationCompat.BigTextStyle());
				mBuilder.setContentTitle(strTitle);
				mBuilder.setContentText(strMessage).setSmallIcon(R.drawable.small_re)
						.setAutoCancel(true)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(strMessage))
						.addAction(R.drawable.ic_action_share, "Share", share_pending)
						.setContentIntent(pending)
						.build();

				// Gives each item its own id so items do not replace each other: the first item
				// posts as 3 + 1 + 1000 = 1004, the second as 1005.
				iType += redgeBreakMessages.size() + 1000;
				break;
			}

			// Types 15, 13, 16 and 14 differ only in the target screen or action;
			// FLAG_ACTIVITY_BROUGHT_TO_FRONT returns to a running call screen.
			case 15: {
				mBuilder.setContentTitle(strTitle)
						.setContentText(strMessage)
						.setSmallIcon(R.drawable.small_re)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(strMessage)).build();

				Intent intent = new Intent(mcontext, RediffJitsiCallActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				PendingIntent pending = PendingIntent.getActivity(mcontext, 10, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(pending);
				break;
			}

			case 13: {
				mBuilder.setContentTitle(strTitle)
						.setContentText(strMessage)
						.setSmallIcon(R.drawable.small_re)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(strMessage)).build();

				Intent intent = new Intent(mcontext, CallActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				PendingIntent pending = PendingIntent.getActivity(mcontext, 10, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(pending);
				break;
			}

			case 16: {
				mBuilder.setContentTitle(strTitle)
						.setContentText(strMessage)
						.setSmallIcon(R.drawable.small_re)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(strMessage)).build();

				Intent intent = new Intent(mcontext, BloggerActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				intent.setAction("re_sip_misscall");
				PendingIntent pending = PendingIntent.getActivity(mcontext, 10, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(pending);
				break;
			}

			case 14: {
				mBuilder.setContentTitle(strTitle)
						.setContentText(strMessage)
						.setSmallIcon(R.drawable.small_re)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(strMessage)).build();

				Intent intent = new Intent(mcontext, BloggerActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				intent.setAction("re_sip_misscall");
				PendingIntent pending = PendingIntent.getActivity(mcontext, 10, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(pending);
				break;
			}

		}

		// Final build after all case setters; the earlier build() calls inside cases only return
		// values that are discarded.
		Notification notification = mBuilder.build();

		// Sound and vibration defaults are added only when the app preference allows them, and
		// each preference defaults to on when unset.
		if (RediffApplication.appHelper.getBoolean(AppConstants.soundEnabledKey, true)) {
			notification.defaults |= Notification.DEFAULT_SOUND;
		}

		if (RediffApplication.appHelper.getBoolean(AppConstants.vibrationEnabledKey, true)) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;

		// The global notifications switch, on by default, decides whether anything appears; the
		// lists above are still extended when it is off.
		if (RediffApplication.appHelper.getBoolean(AppConstants.notifEnabledKey, true)) {
			dashboardNotification.notify(iType, notification);
		}

	}

	/**
	 * Removes every notification this app has posted, whatever its id; the queues and counters are
	 * left untouched.
	 */
	public void cancelAllNotifications(Context mContext) {
		NotificationManager notifManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notifManager.cancelAll();
	}

	/**
	 * Shown as the sub text of notifications; returns the stored vendor name or the default when
	 * none is stored.
	 */
	public final String getVendorName() {
		return RediffApplication.appHelper.getString("vendor_name", "");
	}

	/**
	 * Clears the conversation state so the next type 5 message starts a fresh summary: null queues
	 * make notifyFromBundle re-anchor strLastConvId and zero both counters, and the badge is reset
	 * to zero.
	 */
	public void reset(Context mContext) {
		if (messageQueue != null) {
			messageQueue.clear();
			messageQueue = null;
		}

		if (conversationQueue != null) {
			conversationQueue.clear();
			conversationQueue = null;
		}

		strLastConvId = "";
		hasMoreMessages = false;
		ShortcutBadger.applyCount(mContext, 0);
	}

	/**
	 * Joins the list newest first, one entry per line with a trailing line break: ["a", "b"] gives
	 * "b\na\n"; a null list gives an empty string.
	 */
	public final String joinLines(ArrayList<String> list) {

		StringBuilder sb = new StringBuilder();
		if (list == null){
			return "";
		}

		for (int i = list.size() - 1; i >= 0; i--) {
			sb.append(list.get(i));
			sb.append("\n");
		}

		return sb.toString();
	}

	@Override
	public void onResult(int resultCode, Bundle mBundle) {

		String msgid = mBundle.getString("msgid");

		String filePath = null;
		if (mBundle.getString("file") != null) {
			filePath = mBundle.getString("file");

			Bundle callerInfoBundle = mBundle.getBundle("mBundle");

			// Type 11 keeps a fixed id in postNotification, so each new image notification
			// replaces the previous one.
			int notifyType = 11;
			String file = filePath;

			String mtext = callerInfoBundle.getString("msg");

			// The nested bundle must contain "cid", otherwise trim throws; the same applies to
			// "msg" reaching Html.fromHtml.
			String convid = callerInfoBundle.getString("cid").trim();

			Spanned htmlMessage = Html.fromHtml(mtext);
			Log.d("convimage",
					"url: " + file + " | " + callerInfoBundle.getString("sender") + " | " +
							htmlMessage + " | " + mtext);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			Bitmap btmp = BitmapFactory.decodeFile(file.replace("file:///", ""));

			/* Create Notification Builder here */
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				mBuilder.setChannelId("RediffBol");
			}

			// Extras mirror those of the type 5 notification so the target screen handles both
			// alike.
			Intent intent = new Intent(context, BloggerActivity.class);
			intent.setAction("chatPushNofity");
			intent.putExtra("sender",
					callerInfoBundle.getString("sender"));
			intent.putExtra("text", callerInfoBundle.getString("mtext"));
			intent.putExtra("cid", convid);
			intent.putExtra("name", callerInfoBundle.getString("senderName"));

			intent.putExtra("write", callerInfoBundle.getInt("write"));

			intent.putExtra("hasmoremsg", callerInfoBundle.getBoolean("bMultiple"));

			intent.putExtra("conv_ecount", callerInfoBundle.getInt("conv_ecount"));
			intent.putExtra("conv_pcount", callerInfoBundle.getInt("conv_pcount"));

			intent.putExtra("messageid", callerInfoBundle.getString("messageid"));
			intent.putExtra("convname", callerInfoBundle.getString("name"));
			intent.putExtra("visible", callerInfoBundle.getString("visible"));

			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("time", callerInfoBundle.getLong("time"));

			intent.putExtra("attachment", callerInfoBundle.getInt("attachment"));
			intent.putExtra("attachment_name", callerInfoBundle.getString("attachment_name"));
			intent.putExtra("attachment_size", callerInfoBundle.getString("attachment_size"));
			intent.putExtra("attachment_type", callerInfoBundle.getString("attachment_type"));

			PendingIntent pending = PendingIntent.getActivity(
					context, 10, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(pending);
			mBuilder.setSmallIcon(R.drawable.small_re)
					.setSubText(getVendorName())
					.setTicker("Conversations")
					.setWhen(System.currentTimeMillis()).setAutoCancel(true);

			// Collapsed title is "senderName: message" with the HTML markup of the message
			// removed.
			mBuilder.setContentTitle(callerInfoBundle
					.getString("senderName") + ": " + htmlMessage);

			if (conversationQueue != null) {
				mBuilder.setNumber(conversationQueue.size());
			}

			mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(btmp));

			// Group conversations get the app icon; "guru." conversations start the avatar
			// download and also post now, and the later post from the task replaces this one
			// because type 11 keeps the same id.
			if (!convid.startsWith("guru.")) {
				Resources res = context.getResources();
				mBuilder.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_rbol_transparent));
			}else {
				AvatarNotificationTask task = new AvatarNotificationTask(convid, mBuilder, context, notifyType);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			postNotification(notifyType, mBuilder, context, convid);
		}
	}

	/**
	 * Entry point for push bundles; the bundle's "type" wins, and iC2DMType is used only when that
	 * is 0 or missing.
	 */
	public void notifyFromBundle(int iC2DMType, Context mContext, Bundle b) {

		NotificationManager dashboardNotification = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mBuilder = new NotificationCompat.Builder(mContext, "RediffBol");
		} else {
			mBuilder = new NotificationCompat.Builder(mContext);

		}

		mBuilder.setStyle(new NotificationCompat.BigTextStyle());
		Resources mResources = mContext.getResources();

		int notifyType = b.getInt("type");

		if (notifyType == 0)
			notifyType = iC2DMType;

		// Stored so onResult can later build notifications with it.
		context = mContext;

		// Conversation message: format one line, append it to messageQueue, and post or refresh
		// the running summary.
		if (notifyType == 5) {

			String senderName = b.getString("senderName");
			String sender = b.getString("sender");
			String mtext = b.getString("mtext");
			String convid = b.getString("convid").trim();
			int iwrite = b.getInt("write");
			int iAttachment = b.getInt("attachment");
			String convname = b.getString("name");

			String messageid = b.getString("messageid");
			long timeMsg = b.getLong("time");
			String attachmentName = b
					.getString("attachment_name");
			String attachmentType = b
					.getString("attachment_type");
			String attachmentSize = b
					.getString("attachment_size");
			String visible = b.getString("visible");

			boolean bNotify = true;

			// Writes an empty string back into the bundle so the re-read of "mtext" below never
			// yields null when no text was sent.
			if (mtext == null || mtext.isEmpty()) {
				b.putString("mtext", "");
			}

			if (bNotify) {

				NotificationManager dashboardNotification1 = (NotificationManager) mContext
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// Builder for the conversation summary; the outer mBuilder is used only by the
				// switch further down.
				NotificationCompat.Builder mBuilder1 = new NotificationCompat.Builder(mContext);
				mBuilder1.setStyle(new NotificationCompat.BigTextStyle());

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					mBuilder1.setChannelId("RediffBol");
				}

				Resources mResources1 = mContext.getResources();

				// This takes the type after the fallback to iC2DMType applied above.
				// Queueing and posting below only happen when that type is 5.
				int notifyType1 = notifyType;

				context = mContext;

				String senderName1 = b.getString("senderName");
				String sender1 = b.getString("sender");
				String mtext1 = b.getString("mtext");
				// "convid" is required here; a missing value throws on trim before anything is
				// queued.
				String convid1 = b.getString("convid").trim();
				int iwrite1 = b.getInt("write");
				int iAttachment1 = b.getInt("attachment");
				String convname1 = b.getString("name");

				String messageid1 = b.getString("messageid");
				long timeMsg1 = b.getLong("time");
				String attachmentName1 = b
						.getString("attachment_name");
				String attachmentType1 = b
						.getString("attachment_type");
				String attachmentSize1 = b
						.getString("attachment_size");
				String visible1 = b.getString("visible");
				String keepAlive1 = b.getString("keepAlive");
				// Both queues being null means reset ran or this is the first message, so this
				// conversation becomes the anchor and both counters restart at zero.
				if (messageQueue == null && conversationQueue == null) {
					strLastConvId = convid1;
					iPersonalCount = 0;
					iEdgeCount = 0;
				}

				if (messageQueue == null)
					messageQueue = new ArrayList<String>();

				if (conversationQueue == null)
					conversationQueue = new ArrayList<String>();

				if (convid1 != null) {
					// Once any message comes from a conversation other than the anchor,
					// hasMoreMessages stays true until reset.
					if (!convid1.equals(strLastConvId)) {
						hasMoreMessages = true;
					}

					// Ids starting with "guru" or "topic" count toward iEdgeCount; every other id
					// bumps iPersonalCount and the launcher badge, so three such messages show 3.
					if (!convid1.startsWith("guru") && !convid1.startsWith("topic")) {
						iPersonalCount = iPersonalCount + 1;
						ShortcutBadger.applyCount(mContext, iPersonalCount);
					} else {
						iEdgeCount = iEdgeCount + 1;
					}
				}

				// text shown in the notification; mtext1 keeps the original message
				String strNotifyText;
				// For attachments the text gets a symbol prefix chosen by MIME type; the later
				// checks for "application", "text/x-vcard" and "info" run after the first chain
				// and override its result.
				if (iAttachment1 == 1) {

					if (attachmentType1.contains("image")) {
						if (mtext1 != null && !"".equalsIgnoreCase(mtext1.trim())) {
							strNotifyText = "\uD83D\uDCF7 " + mtext1;
						} else {
							strNotifyText = "\uD83D\uDCF7 image";
						}

					} else if (attachmentType1.contains("video")) {

						if (mtext1 != null && !"".equalsIgnoreCase(mtext1.trim())) {
							strNotifyText = "\uD83D\uDCF9 " + mtext1;
						} else {
							strNotifyText = "\uD83D\uDCF9 video";
						}
					} else if (attachmentType1.contains("audio")) {
						strNotifyText = "\u266A audio";
					} else {
						strNotifyText = "";
					}


					// A video attachment whose text is exactly "audio3gp" is shown as audio
					// instead.
					if (attachmentType1.contains("video") && mtext1.equals("audio3gp")) {
						strNotifyText = "\u266A audio ";
					}

					// Document attachments show the text with a prefix, or a fixed label when the
					// text is blank.
					if (attachmentType1.contains("application")) {

						if (mtext1 != null && !"".equalsIgnoreCase(mtext1.trim())) {
							strNotifyText = "\uD83D\uDCCE " + mtext1;
						} else {
							strNotifyText = "\uD83D\uDCCE attachment file";
						}
					}

					if (attachmentType1.contains("text/x-vcard")) {
						if (mtext1 != null && !"".equalsIgnoreCase(mtext1.trim())) {
							strNotifyText = "\uD83D\uDC64 contact. " + mtext1;
						} else {
							strNotifyText = "\uD83D\uDC64 contact.";
						}
					}

					// Type "info" shows the raw text with no prefix.
					if (attachmentType1.equalsIgnoreCase("info")) {
						strNotifyText = mtext1;
					}
				} else {
					strNotifyText = mtext1;
				}

				// A blank result changes the type to 12, so the line is neither queued nor posted,
				// though the counters and badge above already moved.
				if (strNotifyText.trim().equals("")) {
					// ignore the notification. empty message.
					notifyType1 = 12;
				}

				boolean bEmail = false;

				if (strNotifyText.isEmpty() == false) {

					// When the text matches this pattern, ChatUtils rewrites it with linked
					// addresses before it is parsed as HTML below.
					bEmail = ChatUtils.matchesRegex(
							"@[a-zA-Z0-9-_.]+@[a-zA-Z0-9-_]+[.][a-zA-z0-9.]+",
							strNotifyText);
					String strEmail = strNotifyText;

					if (bEmail) {
						strEmail = ChatUtils.linkifyEmails(context,
								strEmail);

						strNotifyText = strEmail;
					}
				}
				// Parsing as HTML removes markup so only readable text reaches the queue and the
				// notification.
				Spanned htmlMessage = Html.fromHtml(strNotifyText);

				ChatUtils.writeLog(context, "NotiManger",
						"message to be added in queue - " + htmlMessage);

				if (notifyType1 == 5) {

					String strContent = "";

					// Ids without "_1_1" are treated as group conversations and get their name,
					// stripped of HTML, as a prefix: "Team - Sender: hi".
					if (!convid1.contains("_1_1")) {
						if (convname1 != null
								&& !"".equalsIgnoreCase(convname1.trim())) {
							try {
								Spanned tempName = Html.fromHtml(convname1);
								convname1 = String.valueOf(tempName);
							} catch (Exception e) {

							}

							strContent = strContent + convname1 + " - ";
						}
					}

					// The label falls back from display name to sender id to none; a blank display
					// name with sender "u1" gives "u1: hi".
					if (senderName1 != null) {

						if (!"".equalsIgnoreCase(senderName1)) {
							strContent = strContent + senderName1 + ": "
									+ htmlMessage;
						} else if (sender1 != null && !"".equalsIgnoreCase(sender1)) {
							strContent = strContent + sender1 + ": "
									+ htmlMessage;
						} else {
							strContent = strContent + htmlMessage.toString();
						}
					} else {
						strContent = strContent + htmlMessage.toString();
					}

					ChatUtils.writeLog(context, "NotiManger",
							"message added to queue - " + strContent);

					messageQueue.add(strContent);
				}

				ChatUtils.writeLog(context, "NotiManger", "current message queue - " + messageQueue.toString());

				Log.d("convimage", "inside: " + messageQueue.size() + " | iPersonalCount: " +
						iPersonalCount + " | iEdgeCount: " + iEdgeCount);

				mBuilder1.setSmallIcon(R.drawable.small_re)
						.setSubText(getVendorName())
						.setTicker("Conversations")
						.setWhen(System.currentTimeMillis()).setAutoCancel(true);

				mBuilder1.setStyle(new NotificationCompat.BigTextStyle());
				if (!convid1.startsWith("guru.")) {
					mBuilder1.setLargeIcon(BitmapFactory.decodeResource(mResources1,
							R.drawable.ic_rbol_transparent));
				}

				// Tapping opens the main screen with the latest message's details plus the running
				// counts and hasMoreMessages, so it can decide what to show.
				Intent intent = new Intent(mContext, BloggerActivity.class);
				intent.setAction("chatPushNofity");
				intent.putExtra("sender", sender1);
				intent.putExtra("text", mtext1);
				intent.putExtra("cid", convid1);
				intent.putExtra("name", senderName1);
				intent.putExtra("refid", sender1);
				intent.putExtra("write", iwrite1);

				intent.putExtra("hasmoremsg", hasMoreMessages);

				intent.putExtra("conv_ecount", iEdgeCount);
				intent.putExtra("conv_pcount", iPersonalCount);

				intent.putExtra("messageid", messageid1);
				intent.putExtra("convname", convname1);
				intent.putExtra("visible", visible1);

				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("time", timeMsg1);

				intent.putExtra("attachment", iAttachment1);
				intent.putExtra("attachment_name", attachmentName1);
				intent.putExtra("attachment_size", attachmentSize1);
				intent.putExtra("attachment_type", attachmentType1);
				intent.putExtra("isEdittedUserME", b.getBoolean("isEdittedUserME", false));

				// Fixed request code 10 with FLAG_UPDATE_CURRENT keeps one PendingIntent for these
				// taps whose extras track the newest message.
				PendingIntent pending = PendingIntent.getActivity(mContext, 10, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder1.setContentIntent(pending);

				mBuilder1.setSmallIcon(R.drawable.small_re);

				StringBuilder rediffEdgeBuilder = new StringBuilder("rediffedge/");
				rediffEdgeBuilder.append(convid1);

				String rediffEdge = rediffEdgeBuilder.toString();

				// With one queued line it becomes the title; with more, the title is empty, the
				// text shows the newest message, the number shows the queue size and the expanded
				// view lists all lines newest first.
				if (notifyType1 == 5) {
					if (messageQueue.size() > 1) {
						mBuilder1.setContentTitle("");
						if (senderName1 != null) {

							mBuilder1.setContentText(senderName1
									+ ": " + htmlMessage);
						} else {
							mBuilder1.setContentText(htmlMessage);
						}

						mBuilder1.setNumber(messageQueue.size());
						mBuilder1.setStyle(new NotificationCompat.BigTextStyle()
								.bigText(joinLines(messageQueue)));

					} else {
						mBuilder1.setContentTitle(joinLines(messageQueue));
						mBuilder1.setContentText("");
					}
					// Non-"guru." conversations post at once; "guru." ones post only after the
					// avatar task finishes, with or without a picture.
					if (!convid1.startsWith("guru.")) {
						postNotification(notifyType1, mBuilder1, mContext, convid1);

					}else {
						AvatarNotificationTask task = new AvatarNotificationTask(convid1, mBuilder1, context, notifyType1);
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}
				}
			}
		}


		// Handles the remaining types with the outer builder; type 5 and 12 match no case here, so
		// conversation messages stop at the block above.
		switch (notifyType) {
			// Live chat notification; tapping opens the chat screen for the row and conversation
			// in the bundle.
			case 7: {

				mBuilder.setSmallIcon(R.drawable.small_re)
						.setSubText(getVendorName())
						.setLargeIcon(BitmapFactory.decodeResource(mResources, R.drawable.ic_rbol_transparent))
						.setWhen(System.currentTimeMillis())
						.setAutoCancel(true)
						.setStyle(new NotificationCompat.BigTextStyle())
						.setContentTitle("Acme Chat - Live Chat");

				String strCid = b.getString("cid");
				String strMessage = b.getString("msg");
				rowId = b.getString("rowid");

				Log.d("live chat rowid", rowId + "");
				Intent intent5 = new Intent(mContext, ChatActivity.class);
				intent5.putExtra("cid", strCid);
				intent5.putExtra("type", notifyType);
				intent5.putExtra("rowid", rowId);
				intent5.putExtra("CONV_TYPE", b.getInt("GRP_TYPE", 0));
				intent5.putExtra("convname", b.getString("convname"));
				intent5.putExtra("write", b.getInt("write"));
				// The request code is the hash of the conversation id, so each conversation keeps
				// its own PendingIntent; a null id hashes as the string "null".
				PendingIntent pending5 = PendingIntent.getActivity(mContext, String.valueOf(strCid).hashCode(), intent5, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(pending5);

				mBuilder.setContentText(strMessage)
						.setSmallIcon(R.drawable.small_re).setStyle(
								new NotificationCompat.BigTextStyle().bigText(strMessage))
						.build();

				postNotification(notifyType, mBuilder, mContext, strCid);

				break;
			}

			// Chat invitation; built like the live chat case, differing only in title, ticker and
			// the type passed on.
			case 6: {

				mBuilder.setSmallIcon(R.drawable.small_re).setSubText(getVendorName())
						.setLargeIcon(BitmapFactory.decodeResource(mResources, R.drawable.ic_rbol_transparent))
						.setTicker("Acme Chat - Chat Invitation")
						.setWhen(System.currentTimeMillis())
						.setAutoCancel(true)
						.setStyle(new NotificationCompat.BigTextStyle())
						.setContentTitle("Acme Chat - Chat Invitation");

				String strCid1 = b.getString("cid");
				String strMessage1 = b.getString("msg");
				rowId = b.getString("rowid");

				Log.d("rowid", rowId + " | " + b.getInt("write"));
				Intent intent6 = new Intent(mContext, ChatActivity.class);
				intent6.putExtra("cid", strCid1);
				intent6.putExtra("type", notifyType);
				intent6.putExtra("rowid", rowId);
				intent6.putExtra("CONV_TYPE", b.getInt("GRP_TYPE", 0));
				intent6.putExtra("convname", b.getString("convname"));
				intent6.putExtra("write", b.getInt("write"));
				PendingIntent pending6 = PendingIntent.getActivity(mContext, String.valueOf(strCid1).hashCode(), intent6, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(pending6);

				mBuilder.setContentText(strMessage1)
						.setSmallIcon(R.drawable.small_re).setStyle(
								new NotificationCompat.BigTextStyle().bigText(strMessage1))
						.build();

				postNotification(notifyType, mBuilder, mContext, strCid1);

				break;
			}

			// Edited-message notice with an empty title, tagged isEdittedUserME and visibility "N"
			// for the receiving screen.
			case 17: {
				String mtext9 = b.getString("mtext");
				String convid9 = b.getString("convid");

				mBuilder.setContentTitle("")
						.setContentText(mtext9)
						.setSmallIcon(R.drawable.small_re)
						.setAutoCancel(true)
						.setLargeIcon(BitmapFactory.decodeResource(mResources, R.drawable.ic_rbol_transparent))
						.build();

				Intent intent9 = new Intent(mContext, BloggerActivity.class);

				intent9.setAction("chatPushNofity");

				intent9.putExtra("text", mtext9);
				intent9.putExtra("cid", convid9);
				intent9.putExtra("visible", "N");
				intent9.putExtra("isEdittedUserME", true);

				intent9.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				PendingIntent pending9 = PendingIntent.getActivity(mContext, String.valueOf(convid9).hashCode(), intent9, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(pending9);
				postNotification(notifyType, mBuilder, mContext, convid9);
				break;
			}

			// Admin notice; posted with a null conversation id, so postNotification skips the mute
			// lookup for it.
			case 9: {

				mBuilder.setStyle(new NotificationCompat.BigTextStyle());
				mBuilder.setContentTitle("Conversation");
				mBuilder.setContentText(b.getString("mtext")).setSmallIcon(R.drawable.small_re)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(b.getString("mtext")))
						.build();

				Log.d("notiA", b.getInt("admin") + " | " + b.getInt("write"));

				Intent intent7 = new Intent(mContext, ChatActivity.class);
				intent7.putExtra("admin", b.getInt("admin"));
				intent7.putExtra("write", b.getInt("write"));
				intent7.putExtra("cid", b.getString("cid"));
				intent7.putExtra("convname", b.getString("convname"));

				intent7.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				PendingIntent pending7 = PendingIntent.getActivity(mContext, String.valueOf(b.getString("cid")).hashCode(), intent7, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(pending7);
				postNotification(notifyType, mBuilder, mContext, null);

				break;
			}

			// Ongoing call notification the user cannot swipe away; the whole bundle is forwarded
			// to the call screen, and id 15 stays fixed so repeats replace it.
			case 15: {

				String notificationMsg = b.getString("JITSI_VC_NOTIFICATION_MSG", "On going call");
				String notificationTitle = b.getString("JITSI_VC_NOTIFICATION_TITLE", "Acme Call");
				mBuilder.setContentTitle(notificationTitle)
						.setContentText(notificationMsg)
						.setSmallIcon(R.drawable.small_re)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMsg))
						.setAutoCancel(true)
						.setOngoing(true)
						.build();

				Intent intent11 = new Intent(mContext, RediffJitsiCallActivity.class);
				intent11.putExtras(b);
				intent11.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				PendingIntent pending11 = PendingIntent.getActivity(mContext, 10, intent11, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(pending11);
				postNotification(notifyType, mBuilder, mContext, null);

				break;
			}

			// Missed call notice; id 16 stays fixed, so only the latest missed call is shown.
			case 16: {
				String notificationMsg = b.getString("JITSI_VC_NOTIFICATION_MSG", "Missed call");
				String notificationTitle = b.getString("JITSI_VC_NOTIFICATION_TITLE", "Acme Call");
				mBuilder.setContentTitle(notificationTitle)
						.setContentText(notificationMsg)
						.setSmallIcon(R.drawable.small_re)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMsg))
						.setAutoCancel(true)
						.build();

				Intent intent5 = new Intent(mContext, BloggerActivity.class);
				intent5.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				intent5.setAction("re_sip_misscall");
				PendingIntent pending5 = PendingIntent.getActivity(mContext, 10, intent5, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(pending5);
				postNotification(notifyType, mBuilder, mContext, null);

				break;
			}
		}
	}

	/**
	 * Shared posting step: clears any notification already under notifyType, applies the
	 * conversation's mute state and the app preferences, then posts and records the id.
	 */
	public void postNotification(int notifyType, NotificationCompat.Builder mBuilder, Context context,
	                             String cid) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Cancels only the base id; for types given a random id below, earlier notifications under
		// other ids remain.
		notificationManager.cancel(notifyType);
		Integer isMuted = 0;
		Integer isNotificationEnabled = 1;
		mBuilder.setLights(Color.RED, 1, 1);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mBuilder.setChannelId("RediffBol");
		}
		Notification note = mBuilder.build();

		// Mute data is looked up only for a non-empty conversation id; without one the
		// notification is neither muted nor disabled.
		if (cid != null && !cid.isEmpty()) {

			Cursor cursor = context.getContentResolver().query(MuteProvider.CONTENT_URI, new String[]{"convid", "duration", "notification"}, "convid" + "=?", new String[]{cid}, null);

			if (cursor != null && cursor.moveToNext()) {
				long duration = cursor.getLong(cursor.getColumnIndex("duration"));
				isNotificationEnabled = cursor.getInt(cursor.getColumnIndex("notification"));
				// A stored mute end time later than now mutes sound and vibration, while the
				// "notification" column set to anything other than 1 blocks the post altogether.
				if (duration > System.currentTimeMillis()) {
					isMuted = 1;
				}
				cursor.close();
			} else if (cursor != null) {
				cursor.close();
			}
		}

		if (isMuted == 0) {
			if (RediffApplication.appHelper.getBoolean(AppConstants.soundEnabledKey, true)) {
				note.defaults |= Notification.DEFAULT_SOUND;
			}

			if (RediffApplication.appHelper.getBoolean(AppConstants.vibrationEnabledKey, true)) {
				note.defaults |= Notification.DEFAULT_VIBRATE;
			}

		}
		// Lights stay on even when the conversation is muted.
		note.defaults |= Notification.DEFAULT_LIGHTS;

		if (RediffApplication.appHelper.getBoolean(AppConstants.notifEnabledKey, true) && isNotificationEnabled == 1) {

			// other types get a random id so they do not replace each other
			if (notifyType != 5 && notifyType != 11
					&& notifyType != 15 && notifyType != 16 ) {

				SecureRandom random = new SecureRandom();
				notifyType = notifyType + random.nextInt(1000) + notifyType;
				Log.d("type", notifyType + "");
			}

			Log.d("nofityme", " before notify type is " + notifyType);
			// Creating the channel before each post on Android O and later makes sure it exists
			// before notify uses it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

				CharSequence name = "acmechat";
				String description = "Acmechat notification";
				int importance = NotificationManager.IMPORTANCE_HIGH;
				NotificationChannel mChannel = null;
				mChannel = new NotificationChannel("RediffBol", name, importance);
				mChannel.setDescription(description);
				notificationManager.createNotificationChannel(mChannel);
			}
			PrefsHelper prefsHelper = PrefsHelper.getInstance(context.getApplicationContext());
			// Posted ids are grouped per conversation under "act_notif_" plus the id; a null cid
			// gives the key "act_notif_null".
			String pref = "act_notif_" + cid;
			Set<String> notificationIds = new HashSet<>();
			Set<String> storedIds = prefsHelper.context.getSharedPreferences("jitsiPref", Context.MODE_PRIVATE)
					.getStringSet(pref, notificationIds);
			storedIds.add(String.valueOf(notifyType));
			prefsHelper.putStringSet("jitsiPref", pref, storedIds);
			// Posts with the final id, which for randomised types differs from the type passed in.
			notificationManager.notify(notifyType, note);
			Log.d("nofityme", " after notify type is " + notifyType);
		}
	}
}
