/*
 * Parses a server reply describing one conversation under the "conv" key and, on success, stores
 * it through Conversation.saveOrUpdateAll and links it to an address book row. parseObject builds
 * a new ServerResponse in the result field and keeps the parsed object in convJson, so both hold
 * only the last call's data. A cid containing "_1_1_" marks a one-to-one conversation. For those,
 * the first user whose id differs from the stored email is taken as the other participant. That
 * user's display name and row id come from the contacts map, and the cid is later written into
 * their address book row. parseArray returns null.
 */
package app.journalism.parser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.jallenor.android.journalism.provider.AddressBookProvider;
import com.jallenor.android.journalism.provider.ContactsMapProvider;
import com.jallenor.androidlib.RediffApplication;

import app.chat.message.Conversation;
import app.exception.ServiceException;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;
import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;

import java.util.ArrayList;

public class ConversationParser2 extends SettingsParser {

    /**
     * The context for setting individual conversations.
     */
    public final Context context;

	public ServerResponse result;
	public JsonObject convJson;

    public ConversationParser2(Context context) {
		this.context = context;
	}

	@Override
	public ResponseType parseObject(JsonObject resObj) throws JsonException {
		// A fresh response on each call; statusMessage is set only when "status" is present.
		result = new ServerResponse();

		convJson = resObj.getJsonObject("conv");

		if (convJson.map.containsKey("status")) {
			result.statusMessage = convJson.optString("status");
		}
		// Only the "success" value is handled; any other status skips the switch and returns the
		// response with only statusMessage set.
		switch (result.statusMessage) {
			case "success":
				// Failure defaults that remain only if saving throws ServiceException; every other
				// branch below overwrites them.
				result.success = false;
				result.errorCode = 2;

				// When this test fails, the else branch reports "Response Failure" with errorCode
				// 1.
				if (!convJson.map.containsKey("status")
						|| convJson.get("status").toString().equalsIgnoreCase("success")
						|| convJson.map.containsKey("cid")) {

					Conversation conversation = new Conversation();
					// "chatname" must be present, but its value is never read; the name comes from
					// the users array or contacts, so it stays null for conversations that are not
					// one-to-one.
					if (convJson.map.containsKey("chatname")) {
						String name = null;
						String sendUpdateTo = null;
                        try{
							if (convJson.map.containsKey("cid") && convJson.get("cid").toString().contains("_1_1_")) {
								// It is 1 to 1 conversation.
								JsonArray jsonArray = convJson.getJsonArray("users");
								String prcId = RediffApplication.appHelper.getString("email", null);
								// Default name is the second entry of "users"; the loop below
								// replaces it once the other participant is found.
								name = jsonArray.getJsonObject(1).get("name").toString();
								// Find the participant other than the current user.
								for (int j = 0; j < jsonArray.length(); j++) {
									// The case-insensitive comparison with the stored email skips
									// the current user; the break stops at the first other user.
									if (!jsonArray.getJsonObject(j).get("user").toString().equalsIgnoreCase(prcId)) {
										sendUpdateTo = jsonArray.getJsonObject(j).get("user").toString();
										Cursor cursor = context.getContentResolver().query(ContactsMapProvider.contentUri, new String[]{"displayname", "rawContactId"},
												"prcId= ?", new String[]{jsonArray.getJsonObject(j).get("user").toString()}, null);
										// With a contact row, the name and rawContactId come from
										// it; without one, the JSON name is used and rowId is left
										// unset.
										if (cursor != null && cursor.moveToNext()) {
											name = cursor.getString(0);
											conversation.refId = jsonArray.getJsonObject(j).get("user").toString();
											conversation.rowId = Integer.parseInt(cursor.getString(1));
											cursor.close();
										} else {
											name = jsonArray.getJsonObject(j).get("name").toString();
											conversation.refId = sendUpdateTo;
										}
										break;
									}
								}

								// Fixed write level, admin level and sort index given only to
								// one-to-one conversations.
								conversation.writeLevel = 1;
								conversation.adminLevel = 0;
								conversation.sortIndex = 3;

							}
						} catch (JsonException e) {
							e.printStackTrace();
						}

						conversation.name = name;
						if (convJson.map.containsKey("cid")) {

							conversation.cid = convJson.get("cid").toString();

							ArrayList<Conversation> conversationArray = new ArrayList<Conversation>();
							conversationArray.add(conversation);
							try {
								// saveOrUpdateAll takes a list, so the single conversation is
								// wrapped in one.
								Conversation.saveOrUpdateAll(context, conversationArray);
								// Only one-to-one conversations have a participant; their address
								// book row matched by email gets convid set to the cid.
								if(sendUpdateTo != null){
									ContentValues values = new ContentValues();
									values.put("convid", conversation.cid);
									context.getContentResolver().update(AddressBookProvider.contentUri, values, "email=?", new String[]{sendUpdateTo});
								}
								result.success = true;
								// On success the cid is handed back in resMessage with errorCode
								// 0.
								result.resMessage = conversation.cid;
								result.errorCode = 0;
							} catch (ServiceException e) {
								e.printStackTrace();
							}
						} else {
							result.success = false;
							result.errorCode = 3;
							result.errorString = "Conversation Id not found";
						}

					} else {
						result.success = false;
						result.errorCode = 3;
						result.errorString = "Conversation Name not found";
					}
				} else {
					result.errorString = "Response Failure";
					result.errorCode = 1;
					result.success = false;
				}

				break;

		}
		return result;

	}

	@Override
	public ResponseType parseArray(JsonArray array) {
		return null;
	}

}
