/*
 * Parses a group creation reply under "conv" into a ServerResponse and, on status "success",
 * builds a new Conversation and appends it to conversationsList. Each call clears the list and
 * replaces response, so both reflect only the latest reply. Any exception, such as a missing
 * required key, gives errorCode -1 with the exception's message.
 */
package app.journalism.parser;

import android.content.Context;

import app.chat.message.Conversation;
import app.chat.message2.ChatUtils;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;
import j.b.JsonArray;
import j.b.JsonObject;

import java.util.ArrayList;

public class CreateGroupParser extends SettingsParser<ResponseType> {


	public final String tag = CreateGroupParser.class.getSimpleName();
	/**
	 * Key names read from the "conv" object; "no_email_ids_found" supplies the group's user count.
	 */
	public String conversationKey = "conv", statusKey = "status",  cidKey = "cid", msgKey = "msg", convNameKey = "conv_name", noEmailIdsKey = "no_email_ids_found", errorMsgKey = "error_msg";
	public ServerResponse response;

	/**
	 * Holds at most one group after a call, since it is cleared first and added to once.
	 */
	public ArrayList<Conversation> conversationsList = new ArrayList<Conversation>();

	/**
	 * The context argument is not stored.
	 */
	public CreateGroupParser(Context mContext) {

	}

	@Override
	public ResponseType parseObject(JsonObject resObj) {
		ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, tag, resObj.toString());

		if (conversationsList != null)
			conversationsList.clear();
		response = new ServerResponse();

		try {

			JsonObject conversationObj = resObj.getJsonObject(conversationKey);

			String status = conversationObj.getString(statusKey);

			// These are set for any status that could be read; only an exception changes them, so
			// a non-success status still returns success true with its reason in resMessage.
			response.errorCode = 200;
			response.success = true;
			response.statusMessage = status;

			if ("success".equalsIgnoreCase(status) ) {

				Conversation group = new Conversation();
				String msgStr = conversationObj.getString(msgKey);
				String cid = conversationObj.getString(cidKey);
				// The cid is returned in response.email as well as stored on the group.
				response.email = cid;
				response.resMessage = msgStr;
				group.cid = cid;
				// New groups get type 2, admin and write level 1, and both timestamps from the
				// current clock in milliseconds.
				group.type = 2;
				group.name = conversationObj.getString(convNameKey);
				group.totalUsers = conversationObj.getInt(noEmailIdsKey);
				group.adminLevel = 1;
				group.writeLevel = 1;
				group.createdTime = System.currentTimeMillis();
				group.lastMessageTime = System.currentTimeMillis();

				conversationsList.add(group);
			} else {

				String errorString = "";

				// The suffix is built only when both cid and conv_name exist, e.g. error_msg
				// "Limit reached" with conv_name "Team" gives "Limit reached with group name as -
				// Team".
				if (conversationObj.has(cidKey)) {
					String cidStr = conversationObj.getString(cidKey);
					if (conversationObj.has(convNameKey)) {
						String gipStr = conversationObj.getString(convNameKey);
						errorString = "with group name as - " + gipStr;
					}
					response.email = cidStr;
				} else {
					response.email = null;
				}

				// Message precedence is error_msg plus suffix, then msg, then the fixed text.
				if (conversationObj.has(errorMsgKey)) {
					String errorMsg = conversationObj.getString(errorMsgKey);
					response.resMessage = errorMsg + " " + errorString;
				} else if (conversationObj.has(msgKey)) {
					String msg = conversationObj.getString(msgKey);
					response.resMessage = msg;
				} else {
					response.resMessage = "Unable to create Group with selected filter. Please try later.";
				}
			}
		} catch (Exception ex) {
			response.errorCode = -1;
			response.success = false;
			response.errorString = ex.getLocalizedMessage();

		}

		return response;
	}

	@Override
	public ResponseType parseArray(JsonArray array) {
		return null;
	}

}
