/*
 * Uploads a story's attachments and then posts the story itself, driven by an intent carrying the
 * story's unique key and title. onHandleIntent marks the story in progress, walks the attachment
 * rows for that key and hands each pending or failed row to MediaUploader, recording failures on
 * the attachment row and the story row. When every attachment row is in state 1 it calls
 * uploadProduct, which builds the post fields from the story and attachment rows and sends them
 * through the news-center service. The uniqueKey field, set per intent, links these steps.
 */
package com.jallenor.android.journalism.service;

import app.client.common.error.AppException;
import app.newscenter.service.NewsCenterBinderContract;
import app.sync.SyncAdapter;
import app.journalism.api.MediaUploader;
import app.chat.message2.AppConstants;
import app.chat.message2.NotificationHelper;
import app.chat.message2.ServiceHelper;
import app.exception.ServiceException;
import app.response.ServerResponse;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.AttachmentDB;
import com.jallenor.android.journalism.provider.BlogProvider;
import com.jallenor.androidlib.RediffApplication;

import j.b.JsonException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class UploadAttachmentService extends IntentService {

	/**
	 * Set from each handled intent before any query; uploadProduct reads it, so it must only run
	 * after onHandleIntent has assigned it.
	 */
	public String uniqueKey;
	public String title;
	public UploadAttachmentService() {
		super("upload service");
	}


	/**
	 * Builds the post Bundle from the attachment rows and the first story row for uniqueKey, then
	 * submits it as an ADD_NEW_PRODUCT session. On an unsuccessful response or a service failure
	 * the story row gets sync_state -2 and the error text; on success the story row is left
	 * unchanged here.
	 */
	public final void uploadProduct() {
		Bundle postData = new Bundle();
		ArrayList<String> uploadedVideoIds = new ArrayList<String>();
		ArrayList<String> uploadImagesArray = new ArrayList<String>();

		// collect the attachments of this story
		Cursor uploadedCursor = getContentResolver().query(
				AttachmentDB.contentUri, null, "unique_key = ? ", new String[] { uniqueKey }, null);
		if (uploadedCursor != null) {
			while (uploadedCursor.moveToNext()) {
				// Every attachment name goes into the image list, whatever its media_type; only
				// rows with media_type 20 also add a video_id.
				uploadImagesArray.add(uploadedCursor.getString(uploadedCursor.getColumnIndex("name")));
				int media_type = uploadedCursor.getInt(uploadedCursor.getColumnIndex("media_type"));
				if (20 == media_type) {
					uploadedVideoIds.add(uploadedCursor.getString(uploadedCursor.getColumnIndex("video_id")));
				}
			}
		}
		if (uploadedCursor != null) {
			uploadedCursor.close();
		}
		String alttext = null;
		String image_name = null;
		// get product data
		Cursor p_cursor = getContentResolver().query(
				BlogProvider.contentUri, null, "unique_key = ? ", new String[] { uniqueKey }, null);
		if (p_cursor != null && p_cursor.moveToNext()) {
			image_name = p_cursor.getString(p_cursor.getColumnIndex("display_image"));
			File displayImageFile = new File(image_name);
			// The image name is the story title followed by the display image's file name, e.g.
			// title "My Trip" and display_image "/sdcard/a.jpg" give "My Tripa.jpg", which is sent
			// as "My_Tripa.jpg".
			image_name = p_cursor.getString(p_cursor.getColumnIndex("title")) + displayImageFile.getName();
			postData.putString("image", image_name.replace(" ", "_"));

			// The display image is dropped from uimages only when there is more than one
			// attachment, and it is matched before spaces are replaced, so "My Tripa.jpg" must
			// equal a stored name exactly.
			if (uploadImagesArray.size() > 1) {
				uploadImagesArray.remove(image_name);
			}

			// Turns the list into a comma list without spaces: [a.jpg, b c.jpg] becomes
			// a.jpg,bc.jpg, so spaces inside names are removed too.
			postData.putString("uimages", uploadImagesArray.toString().replace("[", "").replace("]", "").replace(" ", ""));

			postData.putString("profileId", RediffApplication.appHelper.getString("profileId", ""));
			postData.putString("email", RediffApplication.appHelper.getString("email", ""));

			try {
				postData.putString("headline", URLEncoder.encode(p_cursor.getString(p_cursor.getColumnIndex("title")), "UTF-8"));
				postData.putString("content", URLEncoder.encode(p_cursor.getString(p_cursor.getColumnIndex("content")), "UTF-8"));
				postData.putString("label", URLEncoder.encode(p_cursor.getString(p_cursor.getColumnIndex("label")), "UTF-8"));
				postData.putString("location", URLEncoder.encode(p_cursor.getString(p_cursor.getColumnIndex("location")), "UTF-8"));
				postData.putString("unique_key", p_cursor.getString(p_cursor.getColumnIndex("unique_key")));
				alttext = p_cursor.getString(p_cursor.getColumnIndex("image_desc"));
				postData.putString("alttext", alttext);
				postData.putString("searchtype", "addproduct");

				// With videos, content is replaced by the stored content plus one appended block
				// per video id, URL-encoded as UTF-8.
				if (uploadedVideoIds.size() > 0) {
					final StringBuilder sb = new StringBuilder(p_cursor.getString(p_cursor.getColumnIndex("content")));
					for (String id : uploadedVideoIds) {
						sb.append("\n").append(id).append("\n");
					}
					String urlComment = sb.toString();
					postData.putString("content", URLEncoder.encode(urlComment, "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				broadcastError(this, getString(R.string.general_error));
			}
		}
		// This runs even when no story row was found, in which case postData is empty.
		try {
			NewsCenterBinderContract service = (NewsCenterBinderContract) ServiceHelper.getService();
			ServerResponse serverResponse = (ServerResponse) service.openSession(SyncAdapter.SyncType.ADD_NEW_PRODUCT.ordinal(), postData, true);

			// A null response is treated like success: nothing is written.
			if (serverResponse != null && !serverResponse.success) {
				ContentValues temp = new ContentValues();
				temp.put("errormsg",
						serverResponse.errorString);
				temp.put("sync_state", -2);
				getContentResolver().update(BlogProvider.contentUri,
						temp, "unique_key = ? ", new String[] { uniqueKey });
				broadcastError(this, serverResponse.errorString);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			ContentValues temp = new ContentValues();
			temp.put("errormsg",
					e.getMessage());
			temp.put("sync_state", -2);
			getContentResolver().update(BlogProvider.contentUri,
					temp, "unique_key = ? ", new String[] { uniqueKey });
		} catch (ServiceException e) {
			e.printStackTrace();
			ContentValues temp = new ContentValues();
			temp.put("errormsg",
					e.getMessage());
			temp.put("sync_state", -2);
			getContentResolver().update(BlogProvider.contentUri,
					temp, "unique_key = ? ", new String[] { uniqueKey });
		}
		if (p_cursor != null) {
			p_cursor.close();
		}
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}


	@Override
	public void onHandleIntent(Intent intent) {
		int retryCount = 0, rowid = 0, state = 0;
		Cursor cursor = null;
		Uri uri = null;
		// Only intents with the upload action are handled; any other action does nothing.
		if (intent.getAction().equals(AppConstants.uploadAttachKey)) {
			uniqueKey = intent.getStringExtra("unique_key");
			title = intent.getStringExtra("title");
			ContentValues temp = new ContentValues();
			// sync_state 100 marks the story as in progress before any upload. The error paths set
			// it back to -2, except AppException code 5.
			temp.put("sync_state", 100);
			getContentResolver().update(BlogProvider.contentUri,
					temp, "unique_key = ? ", new String[] { uniqueKey });

			int remaining = 0;
			// upload image
			final MediaUploader uploader = new MediaUploader(getApplicationContext());
			try {
				ContentResolver contentResolver = getContentResolver();
				cursor = contentResolver.query(AttachmentDB.contentUri, null, "unique_key=?", new String[] { uniqueKey }, null);
				if (cursor != null) {
					// Counts state-1 rows first; countUploaded rewinds the cursor so the loop
					// below still sees every row. The count is passed unchanged to each upload
					// call.
					remaining = countUploaded(cursor);

					while (cursor.moveToNext()) {
						state = cursor.getInt(cursor.getColumnIndex("state"));
						// The first column is used as the attachment row id; it names the row that
						// the catch blocks mark as failed.
						rowid = cursor.getInt(0);
						retryCount = cursor.getInt(cursor.getColumnIndex("retrycount"));
						// State 0 rows are uploaded, state -2 rows may be retried, and rows in any
						// other state, including uploaded ones in state 1, are skipped.
						switch (state) {
						case 0:
							uploader.uploadAttachmentById(uniqueKey, rowid, AppConstants.syncMode, remaining, title);
							break;
						case -2:
							// Here state is -2, so this test passes and the nested switch reaches
							// its -2 case, leaving the row to the retry check below.
							if (state != 404 && state != 406 && state != 408 && state != 500 && state != 503) {
								switch (state) {
								case -7:
								case -3:
								case -2:
								case 0:
									break;
								case -6:
								case -5:
								case -4:
								case -1:
								case 1:
									String message = getString(R.string.story_upload_failed);
									new NotificationHelper(1, this,
											message, "", getString(R.string.story_upload_failed), null).show();
									continue;
								default:
									continue;
								}
							}
							// retry while the stored retry count is below the limit
							if (cursor.getInt(4) < 3) {
								uploader.uploadAttachmentById(uniqueKey, rowid, AppConstants.syncMode, remaining, title);
							}
							break;
						}
					}
				}
			} catch (AppException e) {
				// The first AppException ends the loop. rowid is the last row read, or 0 if
				// none was read. Code 7 stops the service instead of marking the row.
				Uri uri2 = Uri.withAppendedPath(AttachmentDB.contentUri, String.valueOf(rowid));
				if (e.code != 7) {
					ContentValues values = new ContentValues();
					values.put("state", -2);
					values.put("errorcode", e.code);
					values.put("retrycount", retryCount);
					getContentResolver().update(uri2, values, null, null);

				} else {
					stopSelf();
				}
				String blogKey = null;
				// The story key for the error update comes from the failed attachment row, not
				// from uniqueKey.
				Cursor c = getContentResolver().query(uri2, null, null, null, null);
				if (c != null) {
					c.moveToNext();
					blogKey = c.getString(c.getColumnIndex("unique_key"));
				}
				String message = e.getMessage();
				if (message == null)
					message = getString(R.string.error_timeout);

				int blogRetryCount = 0;
				// Each failed attempt adds one to the story's retry_count; NetworkBroadcastReciever
				// retries a story while it is below 3.
				Cursor blogCursor = getContentResolver().query(BlogProvider.contentUri, null, "unique_key = ? ", new String[] { uniqueKey }, null);
				if (blogCursor != null) {
					if (blogCursor.moveToNext()) {
						blogRetryCount = blogCursor.getInt(blogCursor.getColumnIndex("retry_count"));
					}
					blogCursor.close();
				}

				ContentValues values = new ContentValues();
				values.put("errormsg",
						message);
				values.put("error_code", e.code);
				values.put("retry_count", blogRetryCount + 1);
				if (e.code == 5) {
					values.put("sync_state", 100);
				} else {
					values.put("sync_state", -2);
				}
				if (blogKey != null) {
					getContentResolver().update(BlogProvider.contentUri,
							values, "unique_key = ? ", new String[] { blogKey });
				}
				sendBroadcast(new Intent("ACTION_ERROR"));
				if (c != null) {
					c.close();
				}
				String mmessage = getString(R.string.story_upload_failed);

				NotificationHelper notification =
						new NotificationHelper(1,
								this, mmessage, "", message, null);
				notification.show();
				broadcastError(this, message);
			} catch (JsonException e) {
				// Marks the attachment row last read as failed with error code 0 and the story as
				// -2; unlike the AppException path, the story's retry_count is not raised.
				uri = Uri.withAppendedPath(AttachmentDB.contentUri, String.valueOf(rowid));
				ContentValues values = new ContentValues();
				values.put("state", -2);
				values.put("errorcode", 0);
				values.put("retrycount", retryCount);
				getContentResolver().update(uri, values, null, null);

				String mm = getString(R.string.story_upload_failed);
				ContentValues temp1 = new ContentValues();
				temp1.put("errormsg",
						e.getMessage());
				temp1.put("sync_state", -2);
				if (uniqueKey != null) {
					getContentResolver().update(BlogProvider.contentUri,
							temp1, "unique_key = ? ", new String[] { uniqueKey });
				}
				sendBroadcast(new Intent("ACTION_ERROR"));

				NotificationHelper notification =
						new NotificationHelper(1,
								this, mm, "", e.getMessage(), null);
				notification.show();
				broadcastError(this, getString(R.string.general_error));
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			// This check runs after the loop whether or not it failed. The story is posted only
			// when the number of state-1 rows equals the row count: with 3 rows all in state 1, 3
			// == 3 and uploadProduct runs; with no rows at all, 0 == 0 and it also runs.
			remaining = 0;
			try {
				// A null cursor or any unchecked exception from uploadProduct ends up in the catch
				// below, which marks the story -2.
				Cursor checkCursor = getContentResolver().query(AttachmentDB.contentUri,
						new String[] { "state" }, "unique_key = ? ", new String[] { uniqueKey }, null);
				while (checkCursor.moveToNext()) {
					int status = checkCursor.getInt(0);
					if (status == 1) {
						remaining++;
					}
				}
				if (checkCursor.getCount() == remaining) {
					uploadProduct();
				}
				if (!checkCursor.isClosed()) {
					checkCursor.close();
				}
			} catch (Exception e) {
				temp = new ContentValues();
				String message = e.getMessage();
				if (message == null) {
					message = getString(R.string.error_timeout);
				}

				temp.put("errormsg", message);
				temp.put("sync_state", -2);
				if (uniqueKey != null) {
					getContentResolver().update(BlogProvider.contentUri,
							temp, "unique_key = ? ", new String[] { uniqueKey });
				}
				broadcastError(this, getString(R.string.general_error));
			}
		}

	}

	// counts the attachments in state 1 and rewinds the cursor
	public final int countUploaded(Cursor cursor) {
		int b = 0;
		while (cursor.moveToNext()) {
			int state = cursor.getInt(cursor.getColumnIndex("state"));
			if (state == 1)
				b++;
		}
		// Position -1 is before the first row, so the caller's next moveToNext returns the first
		// row again; without it the caller's loop would see no rows.
		cursor.moveToPosition(-1);
		return b;
	}

	/**
	 * Sends an upload_error broadcast with the message under the ACTION_ERROR extra key, separate
	 * from the bare ACTION_ERROR action broadcasts sent in onHandleIntent.
	 */
	public final void broadcastError(Context context, String error) {
		Intent errorIntent = new Intent("upload_error");
		errorIntent.putExtra("ACTION_ERROR", error);
		context.sendBroadcast(errorIntent);
	}
}
