/*
 * Turns a server reply into a ServerResponse and, separately, turns a headlines object into list
 * items. parseObject reads responseCode from the top level or, failing that, from the @attributes
 * object. For code 200 it steps into rjournalist when present and keeps the first element of the
 * sections array, serialized, as resMessage. parseItems does not use that stored response: it
 * takes its own JsonObject and builds TopicItem or GuruItem entries depending on the FollowMode
 * given to the constructor. parseArray always returns null.
 */
package app.journalism.parser;

import android.content.Context;

import com.jallenor.android.journalism.ui.FollowItemsActivity.FollowMode;

import app.chat.message.GuruItem;
import app.chat.message.ListItem;
import app.chat.message.ListItem.ItemType;
import app.chat.message.TopicItem;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;

import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class FollowItemsParser extends SettingsParser<ResponseType> {

	/**
	 * JSON key names read by both parsing methods; they are public instance fields, so a caller
	 * can change them before parsing.
	 */
	public String journalistKey ="rjournalist";
	public String sectionsKey ="sections";
	public String headlinesKey ="headlines";
	public String firstNameKey ="firstname";
	public String lastNameKey ="lastname";
	public String personIdKey ="personid";
	public String profileLinkKey ="profile_link";
	public String profileImageKey ="profile_image";
	public String conversationIdKey ="conversationid";
    public String isFollowingKey ="isfollowing";
	public String topicKey ="topic";
	public String topicIdKey ="topicid";
	public String topicNameKey ="topicname";
	public String topicDisplayKey ="topicdisplay";
	public String topicImageKey ="topicimage";
	public String viewCountKey ="viewcount";
    public String convStatusKey ="convstatus";
	

	/**
	 * parseObject replaces this with a new object on every call, so a reference taken after an
	 * earlier call does not see later results.
	 */
	public ServerResponse response;
	/**
	 * Chooses which item type parseItems builds; the constructor overwrites this default with its
	 * argument.
	 */
	public FollowMode type = FollowMode.FOLLOW_TOPIC;
	
	public FollowItemsParser(Context context,FollowMode type) {
		
		this.type = type;
	}

	@Override
	public ResponseType parseArray(JsonArray array) {
		return null;
	}

	@Override
	public ResponseType parseObject(JsonObject response) {
		
		this.response = new ServerResponse();
		JsonObject job = response;
		
		// The code is looked for at the top level first, then under @attributes. If neither has
		// it, errorCode keeps the value the new ServerResponse started with. A non-numeric value
		// makes Integer.parseInt throw NumberFormatException to the caller.
		if(job.map.containsKey("responseCode"))
		{
			this.response.errorCode = Integer.parseInt(job.optString("responseCode"));
		}
		else if(job.map.containsKey("@attributes")&&job.optJsonObject("@attributes")!=null&&job.optJsonObject("@attributes").map.containsKey("responseCode"))
        {
		this.response.errorCode = Integer.parseInt(job.optJsonObject("@attributes")
				.optString("responseCode"));
        }
		switch (this.response.errorCode) {
		case 200:

			// success starts false so that a JsonException anywhere below leaves it false; it
			// becomes true only after the first section has been serialized.
			this.response.success = false;
			try {

				// Replies may wrap the payload in rjournalist or carry sections at the top level;
				// both shapes reach the same read.
				if (job.has(journalistKey)) {
					job = job.getJsonObject(journalistKey);
				}
				JsonArray rss = job.getJsonArray(sectionsKey);

				// Only element 0 is kept; any later sections in the array are ignored.
				JsonObject ffrs = rss.getJsonObject(0);
				
				this.response.resMessage = ffrs.toString();	
					this.response.success = true;
			}

			catch (JsonException e) {

				// A JSON shape error is reported as errorCode 3, the same code the other parsers
				// use for JsonException, with the exception message as errorString.
				this.response.errorCode = 3;
				this.response.errorString = e.getMessage();
			}
			break;

		// For 500, 307 and -1 the reply's errorMessage becomes errorString. Any other code returns
		// the response with only errorCode set by this method.
		case 500:

			this.response.success = false;
			this.response.errorString = job.optString("errorMessage");
			this.response.errorString = job.optString("errorMessage");

			break;
		case 307:

			this.response.success = false;
			this.response.errorString = job.optString("errorMessage");

			break;
		case -1:

			this.response.success = false;
			this.response.errorString = job.optString("errorMessage");
			this.response.errorString = job.optString("errorMessage");

		}

		return this.response;

	}
	
	/**
	 * Builds one item per element of the headlines array. With no headlines key the result is an
	 * empty list, not null. JsonExceptions from the strict get calls propagate to the caller.
	 */
	public List<ListItem> parseItems(JsonObject items) throws JsonException {

		List<ListItem> followItems = new ArrayList<ListItem>();
		
		if (items.has(headlinesKey)) {

			final JsonArray topics = items.getJsonArray(headlinesKey);

			// Every mode other than FOLLOW_TOPIC falls through to the GURU_ITEM branch.
			if (type == FollowMode.FOLLOW_TOPIC) {

				for (int itemIndex = 0; itemIndex < topics.length(); itemIndex++) {

					final JsonObject headlineItem = topics.getJsonObject(itemIndex);
					TopicItem topicItem = new TopicItem();
					topicItem.itemType = ItemType.TOPIC_ITEM;
					// For topics, the title holds the topic id and imageUrl holds the display
					// text.
					topicItem.title = headlineItem.optString(topicIdKey);
					headlineItem.optString(topicNameKey);
					topicItem.imageUrl = headlineItem.optString(topicDisplayKey);
					headlineItem.optString(topicImageKey);
					headlineItem.optLong(topicImageKey);
					headlineItem
							.optString(conversationIdKey);
					
					headlineItem.optString(convStatusKey);
					headlineItem.optBoolean(convStatusKey);

					followItems.add(topicItem);
				}

			} else {

				for (int itemIndex = 0; itemIndex < topics.length(); itemIndex++) {

					final JsonObject guruItem = topics.getJsonObject(itemIndex);
					
					GuruItem followChatItem = new GuruItem();

					followChatItem.itemType = ItemType.GURU_ITEM;
					// For people, the first name goes to title, the last name to subtitle and the
					// person id to imageUrl. For example, {firstname:A, lastname:B, personid:7}
					// gives title A, subtitle B and imageUrl 7.
					followChatItem.title = guruItem
							.optString(firstNameKey);
					followChatItem.subtitle = guruItem
							.optString(lastNameKey);
					followChatItem.imageUrl = guruItem
							.optString(personIdKey);

					guruItem
							.optString(profileLinkKey);

					guruItem
							.optString(profileImageKey);

					guruItem
							.optString(conversationIdKey);
					
					if(guruItem.has(isFollowingKey))
					{
						guruItem
								.getBoolean(isFollowingKey);
						
					}

					// Unlike the opt reads around it, getJsonObject is the call that can throw
					// here. A person entry without a topic object ends parseItems with a
					// JsonException, and the items built so far are not returned.
					JsonObject topicItem = guruItem.getJsonObject(topicKey);
					topicItem.optString(topicIdKey);
					topicItem.optString(topicNameKey);
					topicItem
							.optString(topicDisplayKey);
					topicItem
							.optString(topicImageKey);
					topicItem
							.optString(conversationIdKey);

					topicItem
							.optLong(viewCountKey);
					
					followItems.add(followChatItem);
				
				}
			}
		}
		
		return followItems;
	}

}
