/*
 * Runs when an alarm starts the service and asks the bound service to sync messages for the most
 * recently active conversation. The conversation id comes from the conversation list ordered by
 * lstmessagetime. The cutoff time is the newest message time stored locally, or 0 when none is
 * found. Query and sync errors are swallowed, so a failed run ends quietly.
 */
package com.jallenor.android.journalism.scheduler;

import app.chat.message2.ChatUtils;
import app.chat.message2.ServiceHelper;
import app.helpers.AppUtils;
import app.newscenter.service.NewsCenterBinder;
import app.response.ServerResponse;
import app.sync.SyncAdapter;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.jallenor.android.journalism.provider.ConversationListProvider;

import java.util.ArrayList;
import java.util.List;

public class AlarmSyncService extends IntentService {

	public static final String TAG = AlarmSyncService.class.getSimpleName();

	public AlarmSyncService() {
		super("AlarmSyncService");

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	public void onHandleIntent(Intent intent) {
		ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, TAG, "Alarm trigger this service. This is service onHandle() method.");

		ContentResolver cr = getContentResolver();
		List<String> convIds = new ArrayList<String>();

		try {
			// LIMIT 1 rides on the sort order. Where the provider passes it into its SQL, only the
			// top conversation comes back and the loop below makes at most one call.
			String sortOrder = "lstmessagetime" + " DESC LIMIT 1" ;
			Cursor c = cr.query(ConversationListProvider.contentUri,
					new String[] { "_id",
							"cid",
							"crtime" }, null, null, sortOrder);

			if (c != null) {
				while (c.moveToNext()) {

					convIds.add(c.getString(c
							.getColumnIndex("cid")));
				}

				c.close();
			}

		} catch (Exception e) {
		}

		long lastSynTime = getLastMessageTime();

		for (String cid : convIds) {
			// Each conversation gets its own Bundle with cid and last_msg_time, sent as a
			// CONV_SYNC_MSGS_LIST session.
			Bundle paramsBundle = new Bundle();
			paramsBundle.putString("cid", cid);
			paramsBundle.putLong("last_msg_time", lastSynTime);
			NewsCenterBinder mBinder = null;
			int _actionvaltype = SyncAdapter.SyncType.CONV_SYNC_MSGS_LIST.ordinal();
			ServerResponse responseData = null;
			try {
				mBinder = (NewsCenterBinder) ServiceHelper.getService();
				responseData = (ServerResponse) mBinder.openSession(_actionvaltype,
						paramsBundle, true);

				if (responseData.success) {

					if (!"success".equalsIgnoreCase(responseData
							.statusMessage)) {

						// a status other than "success" is not acted on

					}
				}

			} catch (Exception e) {

			}
		}
	}

	/**
	 * Reads max(time) over all chat messages. The result stays 0 when no row comes back or the
	 * query throws, and an error is only logged.
	 */
	private long getLastMessageTime() {

		long lastMessageTime = 0;
		ContentResolver cr = getContentResolver();
		Cursor c = null;

		try {

			c = cr.query(ChatMessageProvider.contentUri,
					new String[] { "max(" + "time" + ")" }, null,
					null, null);

			if (c != null && c.moveToNext()) {
				lastMessageTime = c.getLong(0);
				c.close();
			}

		} catch (Exception e) {
			AppUtils.logErrorToSinkVoid(e, AppUtils
					.newBuilderWith("getLastMessageTime - " + "error - "),
					ChatUtils.LogLevel.ERROR, "ChatMsg");

		}

		return lastMessageTime;
	}
}
