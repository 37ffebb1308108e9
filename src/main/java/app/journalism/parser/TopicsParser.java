/*
 * Parses a topics reply and upserts each topic through TopicProvider in one batch. parseObject
 * first saves curr_time as a sync timestamp for request types 1700 and 2000. For code 200 it walks
 * rjournalist.headlines, and for each entry upsertTopic queries the provider by topicid and queues
 * an insert or an update. applyBatch then runs all the queued operations together. requestType,
 * set by the constructor, selects the timestamp key and is stored as each row's resulttype.
 */
package app.journalism.parser;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.jallenor.android.journalism.provider.TopicProvider;
import com.jallenor.androidlib.RediffApplication;

import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;
import app.exception.ServiceException;

import j.b.JsonArray;
import j.b.JsonObject;

import java.util.ArrayList;

/** Parses topic headlines and stores them through the topic provider */
public class TopicsParser extends SettingsParser<ServerResponse> {

	public String messageKey = "message";
	public String titleKey = "title";
	public String topicNameLinkKey = "topicname_link";
	public String imageKey = "image";
	public String descriptionKey = "description";
	public String imageB64Key = "imageb64";
	public String responseCodeKey = "responseCode";

	public String rjournalistKey = "rjournalist";
	public String headlinesKey = "headlines";
	public String currTimeKey = "curr_time";

	public Context context;
	public int requestType = 0;
	/**
	 * Rebuilt on each parseObject call and filled by upsertTopic. It is public, so the last batch
	 * can still be read after the call.
	 */
	public ArrayList<ContentProviderOperation> operations;

	public TopicsParser(Context context, int requestType) {

		this.context = context;
		this.requestType = requestType;
	}

	@Override
	public ResponseType parseArray(JsonArray array) {

		Log.i("a.k.a.a.m.u", "Response: " + array.toString());
		return null;
	}

	@Override
	public ResponseType parseObject(JsonObject response) {

		Log.i("a.k.a.a.m.u", "Response: " + response.toString());
		operations = new ArrayList<ContentProviderOperation>();
		ServerResponse mResponse = new ServerResponse();
		try {
			String currTime = response.optString(currTimeKey);
			switch (requestType) {

			// 1700 stores the timestamp under conversations_list_utime and 2000 under
			// followed_list_utime, each both in the in-memory cache and through saveValue. Other
			// request types store nothing.
			case 1700:

				// An empty curr_time is skipped, so it never overwrites a saved timestamp.
				if (currTime != null && !currTime.isEmpty()) {

					RediffApplication.appHelper.stringCache.put(
							"conversations_list_utime", currTime);
					RediffApplication.appHelper.saveValue(
							"conversations_list_utime", currTime);
				}

				break;
			case 2000:
				if (currTime != null && !currTime.isEmpty()) {

					RediffApplication.appHelper.stringCache.put(
							"followed_list_utime", currTime);
					RediffApplication.appHelper.saveValue(
							"followed_list_utime", currTime);
				}

				break;
			}

			String responseCode = response.optString(responseCodeKey);
			String message = response.optString(messageKey);

			// A missing or non-numeric responseCode throws NumberFormatException. The Throwable
			// catch absorbs it, so the response comes back with only its initial values.
			int errorCode = Integer.parseInt(responseCode);
			// Only 200 and 500 are handled; any other code returns mResponse with its initial
			// values.
			switch (errorCode) {
			case 200:
				JsonObject headLineItem = response.optJsonObject(rjournalistKey);
				if (headLineItem != null) {
					JsonArray topics = headLineItem.optJsonArray(headlinesKey);
					if (topics != null) {

						for (int idx = 0; idx < topics.length(); idx++) {
							// Each upsert queries the provider right away, but its write is only
							// queued; nothing is written until applyBatch.
							upsertTopic(topics.optJsonObject(idx), operations, requestType);
						}

						ContentResolver resolver = context
								.getContentResolver();
						resolver.applyBatch(TopicProvider.AUTHORITY, operations);

						mResponse.success = true;

					} else {

						// Missing headlines or rjournalist raise a ServiceException, which the
						// catch below turns into errorCode 1 with the message as errorString.
						throw new ServiceException("Empty Headlines");
					}

				} else {

					throw new ServiceException("Empty Rjournalist");
				}

				break;
			case 500:
				mResponse.success = false;
				mResponse.errorString = message;
				mResponse.errorCode = errorCode;
				break;
			}

		} catch (ServiceException U) {

			mResponse.success = false;
			mResponse.errorString = U.getMessage();
			mResponse.errorCode = 1;
			U.printStackTrace();
		} catch (Throwable e) {

		}
		return mResponse;
	}

	/**
	 * Chooses insert or update by whether a row with this topicid already exists. Because the
	 * queries run before the batch, two headlines that share a new topicid in one reply both
	 * become inserts.
	 */
	public final void upsertTopic(JsonObject item,
			ArrayList<ContentProviderOperation> operations, int resultType) {

		// Look up an existing row for this topic
		String topicId = item.optString("topicid");
		final String selection = "topicid=?";
		String[] selectionArgs = { topicId };

		String description = item.optString(descriptionKey);
		// Any description containing {} is stored as empty; for example, "{}" becomes "".
		if (description.contains("{}")) {
			description = "";
		}

		ContentResolver resolver = context.getContentResolver();

		Cursor c = resolver.query(TopicProvider.CONTENT_URI, null, selection,
				selectionArgs, null);

		byte[] imageB64 = null;
		String imageB64String = item.optString(imageB64Key);
		// The imageb64 text is stored as its raw bytes in the platform default charset, not
		// decoded. An empty or absent value leaves image_small null.
		if (imageB64String != null && !imageB64String.isEmpty()) {
			imageB64 = imageB64String.getBytes();
		}

		// A null cursor queues nothing for this topic.
		if (c != null) {

			if (c.getCount() == 0) {
				operations .add(ContentProviderOperation.newInsert(
						TopicProvider.CONTENT_URI)
						.withValue("topicid", topicId)
						.withValue("topicname",
								item.optString(titleKey))
						.withValue("topicname_link",
								item.optString(topicNameLinkKey))
						.withValue("topicthumburl",
								item.optString(imageKey))
						.withValue("topicdescription",
								description)
						.withValue("resulttype",
								String.valueOf(resultType))

						.withValue("image_small", imageB64)
						.build());

			} else if (c.moveToNext()) {

				// Only the first matching row is updated, addressed by appending its _id to the
				// content URI.
				String id = c.getString(c
						.getColumnIndexOrThrow("_id"));

				operations.add(ContentProviderOperation
						.newUpdate(
								TopicProvider.CONTENT_URI
										.buildUpon().appendPath(id).build())
						.withValue("topicid", topicId)
						.withValue("topicname",
								item.optString(titleKey))
						.withValue("topicname_link",
								item.optString(topicNameLinkKey))
						.withValue("topicthumburl",
								item.optString(imageKey))
						.withValue("topicdescription",
								description)
						.withValue("resulttype",
								String.valueOf(resultType))
						.withValue("image_small", imageB64)
						.build());

			}

			c.close();
		}

	}

}
