/*
 * Parses a followers reply into Follower objects and saves them. parseObject clears the shared
 * followers list and reads responseCode. For 200 it steps into rjournalist when present and stores
 * the total through the application helper under follower_count_total. It builds a Follower for
 * each array entry that has both a name and an id, then saves the list with
 * Follower.saveFollowers. success becomes true only after that save returns; a ServiceException
 * copies its own code and message into the response. parseArray returns null.
 */
package app.journalism.parser;

import android.content.Context;

import com.jallenor.androidlib.RediffApplication;

import app.chat.message.Follower;
import app.exception.ServiceException;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;

import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;

import java.util.ArrayList;

public class FollowersParser extends SettingsParser<ResponseType> {

	public String journalistKey ="rjournalist";
	public String followerListKey ="follower";
	public String totalKey ="total";
	public String followerNameKey ="followername";
	public String followerEmailKey ="followeremail";
	public String followerIdKey ="followerid";
	public String followerCityKey ="followercity";
	public String followerColorKey ="followercolor";
	public String followerCountKey ="followercount";
	public String followerImageNameKey ="followerimagename";
	public String followerNameLinkKey ="followername_link";

	public Context context;
	public ServerResponse response;
	/**
	 * Reused across calls: parseObject clears it first, so after each call it holds only the
	 * followers from the latest reply.
	 */
	public ArrayList<Follower> followers = new ArrayList<Follower>();
	public FollowersParser(Context context) {
		
		this.context = context;
	}

	@Override
	public ResponseType parseArray(JsonArray array) {
		return null;
	}

	@Override
	public ResponseType parseObject(JsonObject response) throws JsonException {

		if(followers!=null)
		{
			followers.clear();
		}
		
		this.response = new ServerResponse();
		
		// Only the top-level responseCode is read. A non-numeric value makes Integer.parseInt
		// throw NumberFormatException to the caller.
		if(response.map.containsKey("responseCode"))
		this.response.errorCode = Integer.parseInt(response
				.optString("responseCode"));
	
		
		switch (this.response.errorCode) {
		case 200:

			// errorCode 2 remains when the reply has no follower array, so a 200 reply without
			// followers ends with success false and code 2.
			this.response.success = false;
			this.response.errorCode = 2;
			JsonObject rjournalistObj = response;

			
			if (response.has(journalistKey)) {
				rjournalistObj = response.getJsonObject(journalistKey);
			}
			
			if (rjournalistObj.has(totalKey))
			{
				String total = rjournalistObj.getString(totalKey);
				RediffApplication.appHelper.setString("follower_count_total", total);
			}
			if (rjournalistObj.has(followerListKey)) {

				JsonArray followerObj = rjournalistObj.getJsonArray(followerListKey);
				for (int j = 0; j < followerObj.length(); j++) {
					JsonObject json = followerObj.getJsonObject(j);
					Follower follower = new Follower();
					// An entry missing followername or followerid is skipped entirely and never
					// saved.
					if(json.has(followerNameKey))
						follower.followerName = json.getString(followerNameKey);
					else
						continue;

					if (json.has(followerIdKey)) {
						follower.followerId = json.getString(followerIdKey);
					}
					else
						continue;

					if (json.has(followerEmailKey)) {
						follower.followerEmail = json.getString(followerEmailKey);
					}

					if (json.has(followerCountKey))
					{
						// A non-numeric count or color is logged, the field keeps the value the
						// new Follower started with, and the follower is still added.
						try
						{
							follower.followerCount = Integer.parseInt(json.getString(followerCountKey));
						}
						catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					if (json.has(followerColorKey))
					{
						try
						{
							follower.followerColor = Integer.parseInt(json.getString(followerColorKey));
						}
						catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}

					// These three fields use optString, so a missing key does not cause the entry
					// to be skipped.
					follower.followerCity = json.optString(followerCityKey);
					follower.followerImageName = json.optString(followerImageNameKey);
					follower.followerNameLink = json.optString(followerNameLinkKey);
					followers.add(follower);
				}

				try {
					// Runs once for the whole list after the loop. errorCode 0 and success true
					// are set only if it returns without a ServiceException.
					Follower.saveFollowers(context, followers);
					this.response.errorCode = 0;
					this.response.success = true;
				}

				catch (ServiceException e) {

					this.response.errorCode = e.errorCode;
					this.response.errorString = e.errorMessage;
					e.printStackTrace();
				}
			}
			
			break;

		// For 500, 307 and -1 the reply's errorMessage becomes errorString, with success false.
		case 500:

			this.response.success = false;
			this.response.errorString = response.optString("errorMessage");
			this.response.errorString = response.optString("errorMessage");

			break;

		case 307:

			this.response.success = false;
			this.response.errorString = response.optString("errorMessage");

			break;

		case -1:

			this.response.success = false;
			this.response.errorString = response.optString("errorMessage");
			this.response.errorString = response.optString("errorMessage");

		}

		return this.response;

	}
	
}
