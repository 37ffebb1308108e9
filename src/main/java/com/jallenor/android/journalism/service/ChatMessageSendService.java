/*
 * Sends chat messages that are queued in the local message provider to the server, one queued
 * intent at a time. onHandleIntent queries rows not yet sent and still visible, oldest first, and
 * picks a path for each row. Plain and link messages go straight to postMessage. Attachments first
 * go through uploadAttachment, a multipart HTTP POST, and then uploadConv, which posts the message
 * with the upload's reply details. Every path ends in processResult, which broadcasts success or
 * failure to the chat screen. The row's retry_count column is the shared state that gates
 * attachment uploads and records their outcome.
 */
package com.jallenor.android.journalism.service;

import com.jallenor.android.enterprisechat.R;
import app.chat.message2.ChatUtils;
import app.chat.message2.ServiceHelper;
import app.chat.video.VideoReencoder;
import app.exception.ServiceException;
import app.helpers.AppUtils;
import app.http.PrefsCookieStore;
import app.journalism.util.JournalUtils;
import app.newscenter.service.NewsCenterBinder;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.sync.SyncAdapter;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.util.Log;
import android.webkit.CookieManager;

import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.jallenor.androidlib.RediffApplication;

import j.b.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.cookie.Cookie;

public class ChatMessageSendService extends IntentService {

	public static final String TAG = ChatMessageSendService.class.getSimpleName();
	/**
	 * Holds the outcome of the latest post, written by onHandleIntent and uploadConv; it is null
	 * when the session is missing or the post threw.
	 */
	public ResponseType lastResult;

	/**
	 * IntentService runs onHandleIntent on one worker thread, so queued send requests are handled
	 * one after another and never overlap.
	 */
	public ChatMessageSendService() {
		super(ChatMessageSendService.class.getName());
	}

	/**
	 * Turns a post result into broadcasts for the chat screen. A null result and a result whose
	 * success flag is false both produce a failure broadcast keyed by the local message id passed
	 * in. The result must be a ServerResponse, because it is cast without a check.
	 */
	public void processResult(ResponseType result, String oldMsgId) {
		if(result != null) {
			ServerResponse serverResp = (ServerResponse) result;
			ChatUtils.writeLog(getApplicationContext(), "Chatsendserv", AppUtils.newBuilderWith("process result response - ").append(String.valueOf(serverResp)).toString());
			if(serverResp.success) {
				// On success the server's reply carries the message id in resMessage and the id
				// the server assigned in statusMessage, so listeners can swap the old id for the
				// new one.
				String msgId = serverResp.resMessage;
				String newMessageId = serverResp.statusMessage;
				Log.d("processResp", "" + serverResp);
				Intent i = new Intent();
				i.setAction("com.jallenor.android.journalism.ui.ChatFragment.intent.action.RESPONSE");
				i.putExtra("msgid", msgId);
				i.putExtra("status", "success");
				i.putExtra("newMessageid", newMessageId);
				ChatMessageSendService.this.sendBroadcast(i);
				// request update UI
				ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "ChatMsgSend", AppUtils.concatQuad("processResult - upload success for oldmsg ", msgId, "with newmsg ", newMessageId));
				Intent uiUpdateIntent = new Intent();
				uiUpdateIntent.setAction("updateChatListUI");
				// The list refresh goes out as an ordered broadcast with no permission, separate
				// from the per-message status broadcast above.
				ChatMessageSendService.this.sendOrderedBroadcast(uiUpdateIntent, null );
			} else {
				ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "ChatMsgSend", "processResult - upload failure for oldmsg " + oldMsgId);
				Intent i = new Intent();
				i.setAction("com.jallenor.android.journalism.ui.ChatFragment.intent.action.RESPONSE");
				i.putExtra("status", "failure");
				i.putExtra("msgid", oldMsgId);

				ChatMessageSendService.this.sendBroadcast(i);
			}

		} else {
			// A null result comes from a missing session or a failed call in postMessage or
			// uploadConv, and it is reported the same way as a rejected send.
			ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "ChatMsgSend", "processResult - upload failure for oldmsg " + oldMsgId);
			Intent i = new Intent();
			i.setAction("com.jallenor.android.journalism.ui.ChatFragment.intent.action.RESPONSE");
			i.putExtra("status", "failure");
			i.putExtra("msgid", oldMsgId);
			ChatMessageSendService.this.sendBroadcast(i);
		}
	}

	/**
	 * Only the "conv_send_msg" action does any work. Without a network connection the whole batch
	 * is skipped, and the rows stay unsent for a later intent.
	 */
	@Override
	public void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}

		String action = intent.getAction();

		if (action.equals("conv_send_msg")) {
			boolean writeLog = intent.getBooleanExtra("write_log", false);
			if (writeLog) {
				ChatUtils.writeLog(getApplicationContext(), TAG, "sending msg");				
			}

			//check Internet Connectivity
			boolean isNetworkConnected = JournalUtils.isNetworkConnected(getApplicationContext());
			if (!isNetworkConnected) {
				return;
			}
			ResultReceiver receiver = intent.getParcelableExtra("receiverTag");
			
			// send only messages which are not sent yet and are visible
			Cursor cur = getApplicationContext().getContentResolver().query(ChatMessageProvider.contentUri, null, "send_status =? AND visible != ?" ,  new String[] { "N", "N" }, "time ASC");

			// Rows come back ordered by time, so messages are sent in the order they were
			// composed. If the query returns no rows, nothing is sent.
			if (cur != null && cur.moveToFirst()) {

				if (writeLog) {
					ChatUtils.writeLog(getApplicationContext(), TAG, AppUtils.newBuilderWith("send msg count - ").append(cur.getCount()).toString());
				}

				do {
					String cid = cur.getString(cur.getColumnIndex("convid")); 
					String text = cur.getString(cur.getColumnIndex("mtext"));
					String localAttachmentPath = cur.getString(cur.getColumnIndex("local_attachment_path"));
					int isThisAttachment = cur.getInt(cur.getColumnIndex("attachment"));
					String msgId = cur.getString(cur.getColumnIndex("messageid"));
					int retryCount = cur.getInt(cur.getColumnIndex("retry_count"));
					String replyToId = cur.getString(cur.getColumnIndex("replymsgid"));
					String url = cur.getString(cur.getColumnIndex("url"));

					Log.d("tag_extra", "service: " + text + " | localAttachPath: " + localAttachmentPath);

					// Chooses a path for each row. Plain text needs no attachment flag, an empty
					// url and fewer than 5 retries. Links need a non-blank url and fewer than 5
					// retries. Uploads need retry_count exactly 0. For example, a row with
					// attachment=1, an empty url and retry_count 0 fails the first two tests and
					// is uploaded. A row matching none of these is left as it is.
					if (isThisAttachment == 0 && (url == null || "".equalsIgnoreCase(url.trim())) && retryCount < 5) {  //If message doesn't have attachment Nor url										
						// retry only five times
						lastResult = postMessage(cid, text, null, null, msgId, null, null, replyToId);
						processResult(lastResult, msgId);
					} else if(url != null && !"".equalsIgnoreCase(url.trim()) && retryCount < 5) {
						// Handle url related attachments 
						lastResult = postMessage(cid, text, null, null, msgId, 
								null, null, replyToId, url, cur.getString(cur.getColumnIndex("url_title")), 
								cur.getString(cur.getColumnIndex("url_image")));
						processResult(lastResult, msgId);
					} else if(retryCount == 0) {
						// if retry has become non-zero in between then don't do upload
						// do it only when retryCount ==0
						localAttachmentPath = localAttachmentPath.replace("file://", "");
						// The current time in milliseconds becomes the compose key. It is sent
						// both as the ckey upload field and as the composekey of the follow-up
						// post, which links the file to the message.
						String composeKey = String.valueOf(System.currentTimeMillis());

						ContentValues values = new ContentValues();	
						values.put("retry_count", 3); // to ensure this is not uploaded multiple times
						// The row is marked before the upload starts, so a later pass that reaches
						// this row sees a non-zero retry_count and skips the upload branch.
						getApplicationContext().getContentResolver().update(ChatMessageProvider.contentUri, values, "messageid= ?", new String[] { msgId });

						String uploadResp = uploadAttachment(cur, composeKey);
						lastResult = uploadConv(uploadResp, cur, composeKey);
						processResult(lastResult, msgId);
					}
				} while(cur.moveToNext());
				cur.close();
			}

		} // action check ends
	} // onhandleIntent ends 

	/**
	 * Parses the upload reply and reads displayName and size from its "rmail" object. It then
	 * posts the message with those values, the compose key and the row's attachment type. On both
	 * success and failure it sets retry_count to 1, so the attachment branch in onHandleIntent
	 * does not pick the row up again.
	 */
	public ResponseType uploadConv(String uploadResponse, Cursor cur, String ckey) {

		try {

			JsonObject json = new JsonObject(uploadResponse);
			ChatUtils.writeLog(this.getApplicationContext(), "Chatsendserv", "output of upload:  - " + uploadResponse);

			JsonObject rmailResp = json.getJsonObject("rmail");

			String attachmentType = cur.getString(cur.getColumnIndex("attachment_type"));
			String status = rmailResp.get("status").toString();
			String actualName = rmailResp.get("actualName").toString();
			String size = rmailResp.get("size").toString();
			String displayName = rmailResp.get("displayName").toString();
			String cid = cur.getString(cur.getColumnIndex("convid"));
			String text = cur.getString(cur.getColumnIndex("mtext"));
			String rowId = cur.getString(cur.getColumnIndex("messageid"));
			String replyToId = cur.getString(cur.getColumnIndex("replymsgid"));
			// The attachment display name from the reply fills the attachment slot of postMessage.
			// That call passes eight values, so the url fields stay unset.
			lastResult = postMessage(cid, text, displayName, ckey, rowId, size,  attachmentType, replyToId);
			ContentValues values = new ContentValues();	
			values.put("retry_count", 1);
			// attachment posted but status save is yet to be done.
			getApplicationContext().getContentResolver().update(ChatMessageProvider.contentUri, values, "messageid= ?", new String[] { rowId });
			return lastResult;
		} catch(Exception e) {
			AppUtils.logErrorToContext(e, AppUtils.newBuilderWith("upload exception - "), getApplicationContext(), "Chatsendserv");
			// Any failure, such as a reply that does not parse as the expected JSON or an "rmail"
			// object missing a key, ends here and returns null. processResult then reports the
			// failure.
			if (cur != null && cur.getCount() > 0) {
				String msgId = cur.getString(cur.getColumnIndex("messageid"));
				ContentValues values = new ContentValues();	
				values.put("retry_count", 1);
				getApplicationContext().getContentResolver().update(ChatMessageProvider.contentUri, values, "messageid= ?", new String[] { msgId });

			}
		}	
		return null;
	}

	/**
	 * Uploads the row's local file as a multipart/form-data POST and returns the server's reply
	 * text. It returns an empty string when it cannot read the row, when the file is missing, on a
	 * non-200 status, when the size limit is exceeded, or on an exception. Progress broadcasts are
	 * sent while the body is written.
	 */
	public String uploadAttachment(Cursor cur, String ckey) {
		String cid = "";
		String filePath = "";
		String rowId = "";
		String drec = "";
		HttpURLConnection urlConnection = null;
		int bytesRead;
		int bytesAvailable;
		int bufferSize;
		byte[] buffer;
		String attachmentType = "";
		DataOutputStream outputStream = null;
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary =  "*****";

		int bytesSent = -1;
		try {
			cid = cur.getString(cur.getColumnIndex("convid"));
			filePath = cur.getString(cur.getColumnIndex("local_attachment_path"));
			rowId = cur.getString(cur.getColumnIndex("messageid"));
			attachmentType = cur.getString(cur.getColumnIndex("attachment_type"));
			ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, TAG, "attach mime type: " + attachmentType);
		} catch(Exception e) {
			AppUtils.logErrorToContext(e, AppUtils.newBuilderWith("upload attach exception - "), getApplicationContext(), "Chatsendserv");
			return "";
		}

		// Paths may be stored as file URIs, so the prefix is stripped to get a plain filesystem
		// path.
		filePath = filePath.replace("file://", "");
		String cookies = "";
		String cookieHeader = "";
		String rsc = "";
		String rm = "";
		String rl = "";
		// Every stored cookie is joined as "name=value;" into one Cookie header. For example,
		// cookies A=1 and B=2 give "A=1;B=2;". The Rsc, Rm and Rl values are also kept for the
		// form fields below.
		List<org.apache.http.cookie.Cookie> cookiesItr = PrefsCookieStore.getInstance().getCookies();

		@SuppressWarnings("unused")
		CookieManager cookieManager = CookieManager.getInstance();

		StringBuilder strBuilder = new StringBuilder();
		for (org.apache.http.cookie.Cookie cook : cookiesItr) {
			strBuilder.append(cook.getName());
			strBuilder.append("=");
			strBuilder.append(cook.getValue());
			strBuilder.append(";");
			if(cook.getName().equals("Rsc")) {
				rsc = cook.getValue();
			} else if(cook.getName().equals("Rm")) {
				rm = cook.getValue();
			} else if(cook.getName().equals("Rl")) {
				rl = cook.getValue();
			}
		}

		cookies = strBuilder.toString();
		cookieHeader = cookies;

		File pathToFile;
		File f = new File(filePath);
		// If the path is not a regular file, the upload is abandoned and retry_count is set to 1,
		// which keeps the row out of the upload branch on later passes.
		if(f.isFile()) {
			pathToFile = f;
		} else {
			ContentValues values = new ContentValues();	 
			values.put("retry_count", 1);
			getApplicationContext().getContentResolver().update(ChatMessageProvider.contentUri, values, "messageid= ?", new String[] { rowId });
			return "";
		}

		try {

			FileInputStream fileInputStream = new FileInputStream(pathToFile);
			ByteArrayOutputStream compressedStream = null;
			// stream whose bytes are written to the upload body
			ByteArrayInputStream uploadStream = null;
			// The upload endpoint comes from a string resource.
			URL url = new URL(getString(R.string.host_uploads));
			
			ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, TAG, "mime type1: " + attachmentType);			
			ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, TAG, "profile: " + JournalismApplication.pendingToken);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Cookie", cookieHeader);
			urlConnection.setRequestProperty("Connection", "Keep-Alive");
			urlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

			outputStream = new DataOutputStream(urlConnection.getOutputStream());

			// Each form field is a boundary line, a Content-Disposition header, a blank line and
			// then the value. The fields must all be written before the file part, which is opened
			// last and closed after the file bytes.
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"ckey\"" + lineEnd + lineEnd);
			outputStream.writeBytes(ckey + lineEnd);

			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"cid\"" + lineEnd + lineEnd);
			outputStream.writeBytes(cid + lineEnd);

			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"Filename\"" + lineEnd + lineEnd);
			outputStream.writeBytes(filePath + lineEnd);

			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"output\"" + lineEnd + lineEnd);
			outputStream.writeBytes("json" + lineEnd);

			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"valid\"" + lineEnd + lineEnd);
			outputStream.writeBytes("fl" + lineEnd);

			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"attachcount\"" + lineEnd + lineEnd);
			outputStream.writeBytes("0" + lineEnd);

			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"sid\"" + lineEnd + lineEnd);
			outputStream.writeBytes("5" + lineEnd);
			
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"login\"" + lineEnd + lineEnd);
			// The login field is the Rl cookie value with each %40 turned back into an @
			// character.
			outputStream.writeBytes(rl.replace("%40", "@") + lineEnd);

			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"rm\"" + lineEnd + lineEnd);
			outputStream.writeBytes(rm + lineEnd);

			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"session_id\"" + lineEnd + lineEnd);
			outputStream.writeBytes(rsc + lineEnd);

			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			// The file part takes the local path as its filename and the row's attachment type as
			// its Content-Type.
			outputStream.writeBytes("Content-Disposition: form-data; name=\"upfile1\";filename=" + "\"" + filePath + "\"" + lineEnd);
			outputStream.writeBytes("Content-Type: " + attachmentType + "" + lineEnd);
			outputStream.writeBytes(lineEnd);

			bytesAvailable = (int) f.length();

			// Attachment types containing "image" are read into memory and sent in 1024-byte
			// chunks. Every other type is read in full first, which allows the size check before
			// any file bytes are sent.
			if(attachmentType.contains("image")) {

				int memlimit = 10145728;
				// The read is capped at the smaller of the file length and this limit, so a small
				// file allocates only its own size.
				memlimit = Math.min(bytesAvailable, memlimit);

				byte[] imgBytes = new byte[memlimit];
				fileInputStream.read(imgBytes, 0, memlimit);
				Bitmap sourceBitmap = JournalUtils.decodeScaledBitmap(imgBytes, 1024);
				compressedStream = new ByteArrayOutputStream();
				sourceBitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 75, compressedStream);
				sourceBitmap.recycle();

				compressedStream.flush();
				compressedStream.close();
				// the bytes read from the file are uploaded
				uploadStream = new ByteArrayInputStream(imgBytes);
				bytesAvailable = uploadStream.available();

				bufferSize = Math.min(bytesAvailable, 1024);
				buffer = new byte[bufferSize];
				bytesRead = uploadStream.read(buffer, 0, bufferSize);

				bytesSent = 0;
				while (bytesRead > 0) {//Real upload happens here
					outputStream.write(buffer, 0, bufferSize);
					bufferSize = Math.min(uploadStream.available(), 1024);
					bytesRead = uploadStream.read(buffer, 0, bufferSize);
					bytesSent = bytesSent + bytesRead;
					sendProgress((int) (bytesSent * 100 / bytesAvailable), rowId);
				}

				uploadStream.close();
			} else {
				// Only videos whose frame height is above 480 are re-encoded. If re-encoding
				// throws or returns null, the error is logged and the original file is sent.
				if (attachmentType.contains("video") && isHighResolution(filePath)) {
					File pathToReEncodedFile = null;
					try {
						String pathToaFileReEncoded = new VideoReencoder().reEncode(f);
						if (pathToaFileReEncoded != null) {
							pathToReEncodedFile = new File(pathToaFileReEncoded);
						}
					} catch(Throwable t) {
						ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, TAG, "error upload pathToReEncodedFile - " + t.getLocalizedMessage());
						ChatUtils.writeLog(getApplicationContext(), TAG, "error upload pathToReEncodedFile - " + t.getLocalizedMessage());
					}

					// When a re-encoded file exists, the input switches to it, so its bytes rather
					// than the original's are uploaded.
					if (pathToReEncodedFile != null && pathToReEncodedFile.isFile()) {
						fileInputStream = new FileInputStream(pathToReEncodedFile);
						bytesAvailable = fileInputStream.available();
					}
				}

				// read the whole file first to check it against the size limit
				ByteArrayOutputStream processed = new ByteArrayOutputStream();
				buffer = new byte[1024];
				while ((bytesRead = fileInputStream.read(buffer)) != -1) {
					processed.write(buffer, 0, bytesRead);
				}

				// The buffered bytes are wrapped in a stream so that the size check and the
				// chunked write below use the same length.
				byte[] processedData = processed.toByteArray();
				uploadStream = new ByteArrayInputStream(processedData);
				bytesAvailable = uploadStream.available();
				bufferSize = Math.min(bytesAvailable, 1024);
				buffer = new byte[bufferSize];
				// The limit is the "max_upload_size" setting in megabytes, 50 by default, which is
				// 50 * 1024 * 1024 = 52428800 bytes. A larger file gets a "sizelimitrchd"
				// broadcast and an empty reply, and nothing else is sent for the file part.
				if (bytesAvailable > RediffApplication.appHelper.getInt("max_upload_size", 50) * 1024 * 1024) {
					// interrupt and fail upload
					ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "ChatMsgSend", "uploadConvAttach - upload failure sizelimitrchd for " + rowId);
					Intent i = new Intent();
					i.setAction("com.jallenor.android.journalism.ui.ChatFragment.intent.action.RESPONSE");
					i.putExtra("status", "sizelimitrchd");
					i.putExtra("msgid", rowId);
					ChatMessageSendService.this.sendBroadcast(i);
					return "";
				}
				// Progress is bytes sent times 100 divided by the total, using long math so large
				// files do not overflow int. For 3000 bytes the chunks are 1024, 1024 and 952,
				// which give 34, 68 and 100 percent. The loop ends once a read returns no bytes.
				bytesRead = uploadStream.read(buffer, 0, bufferSize);
				bytesSent = bytesRead;
				while(bytesRead > 0){//Real upload happens here
					outputStream.write(buffer,0,bufferSize);
					sendProgress((int) (bytesSent * 100L / bytesAvailable), rowId);
					bufferSize = Math.min(uploadStream.available(), 1024);
					buffer = new byte[bufferSize];
					bytesRead = uploadStream.read(buffer, 0, bufferSize);
					bytesSent = bytesSent + bytesRead;
				}
			}

			// The closing boundary adds two trailing hyphens, which ends the multipart body.
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

			// Responses from the server (code and message)
			int serverResponseCode = urlConnection.getResponseCode();
			String serverResponseMessage = urlConnection.getResponseMessage();

			ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, TAG, "upload Server Response Code:" + serverResponseCode);
			ChatUtils.writeLog(getApplicationContext(), TAG, "upload Server Response Code:" + serverResponseCode);

			// 101 lies outside the 0 to 100 percent range. It is sent once the body is written and
			// the status code is known.
			sendProgress(101, rowId);
			uploadStream.close();
			outputStream.flush();
			outputStream.close();

			// A non-200 status sets retry_count to 1 and returns an empty reply, which uploadConv
			// then turns into a failed post.
			if (serverResponseCode != 200) {
				ContentValues values = new ContentValues();	 
				values.put("retry_count", 1);
				getApplicationContext().getContentResolver().update(ChatMessageProvider.contentUri, values, "messageid= ?", new String[] { rowId });
				// don't continue loop here
				return "";
			}

			sendProgress(101, rowId);
			InputStream responseStream = urlConnection.getInputStream();
			String contentEncoding = urlConnection.getContentEncoding();

			// The request accepts gzip, so the reply is unwrapped only when the server's
			// Content-Encoding says gzip.
			if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				responseStream = new GZIPInputStream(responseStream);
			}	

			String json = "";
			buffer = new byte[8192];
			int count = responseStream.read(buffer,0,8192);
			StringBuffer buff = new StringBuffer();

			while (count>0) {
				String strData = new String(buffer,0,count);
				buff.append(strData);
				count = responseStream.read(buffer,0,8192);
			}

			// The trimmed reply has every single quote turned into a double quote before it is
			// returned. uploadConv parses this string as JSON.
			json = buff.toString().trim().replace("'", "\"");
			urlConnection.disconnect();
			ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, TAG, "upload ReturnMessage:" + json);   
			ChatUtils.writeLog(getApplicationContext(), TAG, "upload ReturnMessage:" + json);
			drec = json;
			return drec;

		} catch (Exception e) {
			// Any I/O or parsing failure sets retry_count to 1 for the row and falls through to
			// the empty reply.
			ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "SEND Message", AppUtils.newBuilderWith("uploadConv - ").append(e.getLocalizedMessage()).toString());
			ChatUtils.writeLog(getApplicationContext(), TAG, AppUtils.newBuilderWith("uploadConv - ").append(e.getLocalizedMessage()).toString());
			ContentValues values = new ContentValues();	 
			values.put("retry_count", 1);
			getApplicationContext().getContentResolver().update(ChatMessageProvider.contentUri, values, "messageid= ?", new String[] { rowId });
		}
		return "";
	}

	/**
	 * Positional arguments are cid, message, attachment, composekey, msgid, size, type, replytoid,
	 * url, urltitle and urlimage. Null values are not added. Empty strings are also skipped for
	 * replytoid and the three url fields. The call is made through the session binder, and it
	 * returns null when there is no authenticated client or the call throws.
	 */
	public ResponseType postMessage(String ... params) {
		if (JournalismApplication.authHttpClient == null) {
			// error
			return null;
		}

		Bundle extras = new Bundle();
		extras.putString("cid", params[0]);
		extras.putString("message", params[1]);

		try {
			// Callers pass either 8 or 11 values. With 8, reading index 8 throws
			// ArrayIndexOutOfBoundsException, which is caught below, so the url fields are simply
			// left out while the eight earlier ones are already set.
			if(params[2] != null) {
				extras.putString("attachment", params[2]);
			}
			// new array element for composekey
			if(params[3] != null) {
				extras.putString("composekey", params[3]);
			}

			// new array element for rowid
			if(params[4] != null) {
				extras.putString("msgid", params[4]);
			}

			// new array element for size
			if(params[5] != null) {
				extras.putString("size", params[5]);
			}

			// new array element for type
			if(params[6] != null) {
				extras.putString("type", params[6]);
			}

			// new array element for replyToId only if its set
			if(params[7] != null && !params[7].equals("")) {
				extras.putString("replytoid", params[7]);
			}

			// For URL
			if(params[8] != null && !params[8].equals("")) {
				extras.putString("url", params[8]);
			}

			if(params[9] != null && !params[9].equals("")) {
				extras.putString("urltitle", params[9]);
			}

			if(params[10] != null && !params[10].equals("")) {
				extras.putString("urlimage", params[10]);
			}
		} catch(ArrayIndexOutOfBoundsException e) {
			// callers may pass fewer parameters; the missing ones are simply not added
		}

		Log.d("postmsg", extras.toString());

		try {
			// The post goes through the binder's openSession with the CONV_POST_MESSAGE_NEW sync
			// type ordinal, and its result is handed back for processResult.
			ResponseType response =  ((NewsCenterBinder) ServiceHelper.getService()).openSession(SyncAdapter.SyncType.CONV_POST_MESSAGE_NEW.ordinal(), extras, true);
			return response;
		} catch (RemoteException |  ServiceException e) {
			ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, TAG, "post msg error - " + e.getLocalizedMessage());
			AppUtils.logErrorToContext(e, AppUtils.newBuilderWith("post msg error - "), getApplicationContext(), TAG);
		}
		return null;
	}

	/**
	 * Progress shares the RESPONSE action with the success and failure broadcasts and is told
	 * apart by its "progress" status and percent extra.
	 */
	public void sendProgress(int percent, String rowId) {
		//send intent containing broadcast
		Intent i = new Intent();
		i.setAction("com.jallenor.android.journalism.ui.ChatFragment.intent.action.RESPONSE");
		i.putExtra("status", "progress");
		i.putExtra("progress", percent);
		i.putExtra("msgid", rowId);
		ChatMessageSendService.this.sendBroadcast(i);
	}

	/**
	 * Reports whether a video's frame from getFrameAtTime is taller than 480 pixels. Only the
	 * height is compared. For example, 1280x720 gives true and 854x480 gives false.
	 */
	public final boolean isHighResolution(String filePath) throws IOException {
		int sdk = Build.VERSION.SDK_INT;
		MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
		metaRetriever.setDataSource(filePath);
		Bitmap img = metaRetriever.getFrameAtTime();
		int frameWidth = img.getWidth();
		int frameHeight = img.getHeight();
		metaRetriever.release();
		// anything above 480p return true else false
		if (frameHeight > 480) {
			return true;
		}
		return false;
	}
}
