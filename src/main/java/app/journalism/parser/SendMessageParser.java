/*
 * Handles the server reply to a sent chat message and reconciles the local ChatMessageProvider
 * row, named by the local message id given at construction, with the server's ids. On any status
 * other than "failure", each entry in "conversations" gives a server messageid and time. The local
 * row is updated to them with send_status "Y", or deleted when a row with the server id already
 * exists. If that step throws, the local row's retry_count is raised and errorCode 3 returned. On
 * "failure" the local row is marked "NA" with the current time in seconds.
 */
package app.journalism.parser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.ChatMessageProvider;

import app.chat.message2.ChatUtils;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;
import app.helpers.AppUtils;
import j.b.JsonArray;
import j.b.JsonObject;

public class SendMessageParser extends SettingsParser<ResponseType> {

	public Context context;
	/** The message id. */
	public String messageId, localMessageId, journalistKey = "rjournalist";

	/**
	 * The id and clientPrc arguments are not stored.
	 */
	public SendMessageParser(Context context, String id, String clientPrc,String prevMessageID) {
		this.context = context;
		this.localMessageId = prevMessageID;

	}

	@Override
	public ResponseType parseObject(JsonObject resObj) {


		ServerResponse response = new ServerResponse();

		// This resource text becomes errorString on every error path.
		String errorMessage = context.getString(R.string.login_error);

		ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "a.k.a.a.m.n0", "Chat response is " + resObj + "");
		
		ChatUtils.writeLog(context, "a.k.a.a.m.n0","send message response - "+resObj);


		try {
			// A missing "conv" or "status" throws into the outer catch, which returns errorCode 3.
			String status = resObj.getJsonObject("conv").get("status").toString();

			// Exact, case-sensitive comparison; any other status value is handled as a successful
			// send.
			if (!status.equals("failure")) {
				String msg = resObj.getJsonObject("conv").get("msg").toString();
				JsonArray conversationsArray = resObj.getJsonObject("conv").getJsonArray("conversations");

				/** update the stored message with the server message id and time */

				try {

					// Each entry overwrites messageId, so after the loop it holds the last entry's
					// server id.
					for (int i = 0; i < conversationsArray.length();i++) {
						JsonObject messagIDObj = conversationsArray.getJsonObject(i);

						messageId = messagIDObj.get("messageid").toString();
						String time = messagIDObj.get("time").toString();

						ContentValues content_values = new ContentValues();

						content_values.put("messageid", messageId);
						content_values.put("send_status", "Y");

						content_values.put("time", time);

						/** if messageID available */
						if (localMessageId != null) {
							try {

								Cursor cur = context.getContentResolver().query(ChatMessageProvider.contentUri, null, "messageid = ? ", new String[] { messageId }, null);

								// A row already carries the server id, so the local row is deleted
								// rather than renamed to the same id.
								if (cur.getCount() > 0) {
									Log.e("abc", "msgids: " + messageId + " exist in db");

									context.getContentResolver().delete(ChatMessageProvider.contentUri, "messageid = ? ", new String[] { localMessageId });
									cur.close();
								} else {
									context.getContentResolver().update(ChatMessageProvider.contentUri, content_values, "messageid = ? ", new String[] { localMessageId });

								}
							} catch (Exception ex) {
								ChatUtils.writeLog(context, "a.k.a.a.m.n0", "send message response updating msgids got exception" + ex.getLocalizedMessage());
								context.getContentResolver().delete(ChatMessageProvider.contentUri, "messageid = ? ", new String[] { messageId });
							}

						}

					}

					response.statusMessage = status;
					// Callers get the local id back when one was given, otherwise the server's
					// msg.
					if (localMessageId != null){
						response.resMessage = localMessageId;
					} else {
						response.resMessage = msg;
					}

					// statusMessage ends up as the last server message id, replacing the status
					// set above.
					response.statusMessage = messageId;
					response.success = true;
					return response;
				} catch (Exception ex) {
					response.success = false;
					response.errorString = errorMessage;
					response.errorCode = 3;
					ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "a.k.a.a.m.n0", "Got success but error in parsing response of sent message - " + ex.getLocalizedMessage());
					ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "a.k.a.a.m.n0", "Got success but error in response of sent message - " + resObj);

					ChatUtils.writeLog(context, "a.k.a.a.m.n0","Got success but in parsing response of sent message - "+ex.getLocalizedMessage());
					ChatUtils.writeLog(context, "a.k.a.a.m.n0","Got success but error in response of sent message - "+resObj);

					// Raises the stored retry count by one, e.g. 2 becomes 3, for the local row
					// only.
					if (localMessageId != null) {

						Uri contentUri = ChatMessageProvider.contentUri;

						Cursor messageCursor = context.getContentResolver().query(contentUri, null, "messageid = ? ", new String[] { localMessageId }, null);

						if (messageCursor.getCount() > 0) {
							messageCursor.moveToFirst();

							int retry_count = messageCursor.getInt(messageCursor.getColumnIndex("retry_count")) + 1;

							ContentValues content_values = new ContentValues();
							content_values.put("retry_count", retry_count);
							context.getContentResolver().update(ChatMessageProvider.contentUri, content_values, "messageid= ?", new String[] { localMessageId });
						}
					}

					return response;
				}

			} else {

				// If rjournalist.conv.error_msg is absent, this throws and the outer catch returns
				// errorCode 3 without marking the row.
				resObj.getJsonObject(journalistKey).getJsonObject("conv").get("error_msg").toString();

				// Seconds since the epoch, not milliseconds.
				long cal = System.currentTimeMillis() / 1000;
				ContentValues content_values = new ContentValues();
				content_values.put("send_status", "NA");
				content_values.put("attachment_path", (String) null);
				content_values.put("time", cal);

				// Because messageId is a field, a server id from an earlier reply is written here
				// if one was set; otherwise the local id is kept.
				content_values.put("messageid", messageId != null ? messageId : localMessageId);

				// The local row is marked only when a local message id was given.
				// Otherwise nothing is written here.
				if (localMessageId != null) {
					try {
						context.getContentResolver().update(ChatMessageProvider.contentUri, content_values, "messageid = ? ", new String[] { localMessageId });
					} catch (Exception ex) {
						context.getContentResolver().delete(ChatMessageProvider.contentUri, "messageid = ? ", new String[] { localMessageId });
					}
				}
			}
		} catch (Exception ex) {

			AppUtils.logErrorToSinkVoid(ex, new StringBuilder("Error in parsing response of sent message - "), ChatUtils.LogLevel.ERROR, "a.k.a.a.m.n0");
			AppUtils.logErrorToContext(ex, new StringBuilder("Error in parsing response of sent message - "), context, "a.k.a.a.m.n0");

			response.success = false;
			response.errorString = errorMessage;
			response.errorCode = 3;
			return response;
		}

		// The failure path reaches here with no response field set.
		return response;
	}

	@Override
	public ResponseType parseArray(JsonArray array) {
		return null;
	}

}
