package com.jallenor.android.journalism.service;

import app.http.PrefsCookieStore;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.jallenor.android.journalism.ui.ChatFragment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.cookie.Cookie;

public class ChatAttachService extends IntentService {

	public List<Cookie> cookies;
	public String cookieHeader = "";
	public StringBuilder sb = new StringBuilder();

	public String messageId;
	public String conversationId;

	public ResultReceiver resultReceiver;

	public ChatAttachService() {

		super("ChatAttachService");
		// Cookies are read once, when the service is created, and turned into a header when an
		// intent is handled.
		cookies = PrefsCookieStore.getInstance().getCookies();
	}

	/**
	 * Returns the absolute path of the written file. It returns an empty string when the name
	 * resolves outside the media folder or any IO error occurs, and callers test for that empty
	 * string.
	 */
	public String downloadFile(String url, String file) {

		try {

			if (!isInsideDir(ChatMessageProvider.mediaDir,
					new File(ChatMessageProvider.mediaDir, file))) {
				return "";
			}

			URL sourceUrl = new URL(url);
			HttpURLConnection urlConnection = (HttpURLConnection) sourceUrl
					.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(false);
			urlConnection.setRequestMethod("GET");
			urlConnection.setUseCaches(true);
			urlConnection.setRequestProperty("Cookie", cookieHeader);

			urlConnection.connect();

			// this will be useful to display download percentage
			// might be -1: server did not report the length
			int fileLength = urlConnection.getContentLength();
			urlConnection.getHeaderField("Transfer-Encoding");
			// download the file
			InputStream input = new BufferedInputStream(
					urlConnection.getInputStream(), 1024);

			if (!ChatMessageProvider.mediaDir.isDirectory()) {
				ChatMessageProvider.mediaDir.mkdirs();
			}

			File outputFile = new File(ChatMessageProvider.mediaDir, file);
			OutputStream output = new FileOutputStream(outputFile);

			byte data[] = new byte[1024];
			long total = 0;
			int count;
			while ((count = input.read(data)) != -1) {
				total += count;
				// publishing the progress....
				if (fileLength > 0) {
					// Progress is a whole percentage: 512 of 2048 bytes gives 25. It is skipped
					// when the server reports no length (-1) or zero, which also avoids dividing
					// by zero.
					int progress = (int) ((total * 100) / fileLength);
					reportProgress(progress);
				}
				// writing data to file
				output.write(data, 0, count);
			}

			// flushing output
			output.flush();

			// closing streams
			output.close();
			input.close();
			urlConnection.disconnect();

			Log.d("onReceiveResult", "return " + outputFile.toString());
			return outputFile.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The trailing separator stops a sibling folder from passing: with base /data/media/, the path
	 * /data/media2/x does not match, while /data/media/x does. Canonical paths resolve .. parts
	 * first, so a name such as ../x is rejected.
	 */
	private static boolean isInsideDir(File dir, File target) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return target.getCanonicalPath().startsWith(base);
	}

	@Override
	public void onHandleIntent(Intent intent) {

		if (intent.getAction().equals("conv_image_attach")) {
			// Each cookie becomes name=value; in the header, so two cookies give a=1;b=2;.
			for (Cookie cookie : cookies) {
				sb.append(cookie.getName()).append("=")
						.append(cookie.getValue()).append(";");
			}

			cookieHeader = sb.toString();

			resultReceiver = intent.getParcelableExtra("receiverTag");
			String filename = intent.getStringExtra("filename");
			messageId = intent.getStringExtra("msgid");
			String mimetype = intent.getStringExtra("mimetype");
			intent.getStringExtra("keepAlive");
			conversationId = intent.getStringExtra("cid");

			String url = JournalismApplication.buildAttachmentUrl(
					conversationId, messageId, filename);

			Bundle b = null;

			if (intent.hasExtra("b")) {
				b = intent.getBundleExtra("b");
			}

			// to reset the progress
			ChatFragment.downloadProgress = 0;

			// reset the local_attachment_path to empty
			ContentValues values = new ContentValues();
			// Clearing the path first means the row shows no local file while the new download
			// runs, or if it fails.
			values.put("local_attachment_path", "");

			getApplicationContext().getContentResolver().update(
					ChatMessageProvider.contentUri, values,
					"messageid" + " = ?",
					new String[] { messageId });

			String encodedUrl = url;
			String outputFileName = downloadFile(encodedUrl, filename);
			if (!outputFileName.equals("")) {
				outputFileName = "file://" + outputFileName;

				ContentValues values2 = new ContentValues();
				values2.put("local_attachment_path",
						outputFileName);
				getApplicationContext()
						.getContentResolver()
						.update(ChatMessageProvider.contentUri,
								values2,
								"messageid"
										+ " = ?",
								new String[] { messageId });

				Bundle mBundle = new Bundle();
				mBundle.putBundle("mBundle", b);
				mBundle.putString("file", outputFileName);
				mBundle.putString("msgid", messageId);
				mBundle.putString("mimetype", mimetype);

				// Result code 0 is shared with progress updates; only this Bundle carries file and
				// mimetype, which tells the two apart.
				resultReceiver.send(0, mBundle);
			} // end if
		}
	}

	public void reportProgress(int progress) {

		Bundle mBundle = new Bundle();
		mBundle.putString("msgid", messageId);
		mBundle.putInt("progress", progress);
		resultReceiver.send(0, mBundle);

	}
}
