/*
 * Uploads attachments and profile photos to the server over HTTP and records the results in the
 * attachment content provider. uploadAttachmentById turns an attachment id into a content URI and
 * hands it to uploadAttachment. uploadAttachment reads the row's path, picks the video or image
 * route, posts the file as a multipart body and writes the returned URL back to the row. Both
 * multipart routes build a Cookie header from the shared cookie store, choose the endpoint with
 * getUploadUrl, name the part with sanitizeFileName and sign the request through signConnection
 * before opening the output stream. uploadProfilePhoto takes a separate form-encoded route built
 * with buildQueryString.
 */
package app.journalism.api;

import app.client.common.error.AppException;
import app.http.PrefsCookieStore;
import app.ui.dialog.SettingsCache;
import app.chat.message2.AppConstants;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.provider.AttachmentDB;
import com.jallenor.androidlib.RediffApplication;

import oauth.signpost.signature.SignatureMethod;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * 	This class is used for all media uploads
 * */

public class MediaUploader {
	/**
	 * Supplies the content resolver for attachment rows, the string resources for URLs and
	 * messages, and the target for error broadcasts.
	 */
	public Context context;

	public MediaUploader(Context mcontext) {
		this.context = mcontext;
	}
	/**
	 * Resolves the attachment by id under the attachment provider's URI and uploads it; name must
	 * equal the row's unique_key. On an AppException with code 5 it checks whether the row still
	 * exists. If it does, the original exception is rethrown; if the row is gone, code 1 is thrown
	 * in its place.
	 */
	public void uploadAttachmentById(String name, int attachmentid, int mode, int unused, String lastInsertedCookie) throws AppException, j.b.JsonException {
		Uri uri = Uri.withAppendedPath(AttachmentDB.contentUri, String.valueOf(attachmentid));
		try {
			this.uploadAttachment(name, uri, mode, lastInsertedCookie);
			
		} catch (AppException ex) {
			if (ex.code == 5) {
				// Check if attachment is still exist in db
				Cursor cur = this.context.getContentResolver().query(uri,
						new String[] { "_id", "path", "displayname",
								"unique_key" }, null, null, null);
				
				// A row was found, so the cursor is closed and the original exception falls
				// through to the rethrow below.
				if (cur != null && cur.moveToNext()) {
					cur.close();
				}else {
					if (cur != null) {
						cur.close();
					}
					throw new AppException(1);
				}
			}
			throw ex;
		}
	}
	/**
	 * Marks the row with state -1 before anything else, then loads its path columns. Throws code 1
	 * if the row is missing, if its unique_key differs from key, or if it has neither path nor
	 * displayname. A file is sent only in syncMode; in any other mode result stays null and code 5
	 * is thrown after the cursor closes. Paths containing mp4 go to uploadVideoFile, which updates
	 * the row itself, and this method then returns at once.
	 */
	public void uploadAttachment(String key, Uri uri, int mode, String uuid) throws AppException, j.b.JsonException {
		ContentValues cv = new ContentValues();
		cv.put("state", Integer.valueOf(-1));
		this.context.getContentResolver().update(uri, cv, null, null);
		cv.clear();
		Cursor cur = this.context
				.getContentResolver()
				.query(uri,
						new String[] { "_id", "path", "displayname",
								"unique_key", "retrycount" }, null, null, null);
		String result = null;
		if (cur != null && cur.moveToNext()) {
			if (!cur.getString(3).equals(key)) {
				throw new AppException(1);
			}
			// The path column wins; displayname is the fallback when path is null or empty.
			String file_path = cur.getString(1);
			if (file_path == null || file_path.length() == 0) {
				file_path = cur.getString(2);
			}
			if (file_path != null && file_path.length() != 0) {
				try {
					File f = new File(file_path);
					if (mode == AppConstants.syncMode) {
						if (f.exists()) {
						
							if (file_path.contains("mp4")) {
								uploadVideoFile(f, file_path, key, uuid, uri);
								return;
							}else{
								result = postMultipartFile(f, file_path, key,
										uuid);
							}
						} else {
							cur.close();
							// The row points at a file that is no longer on disk. This uses the
							// same code 5 as a failed transfer, which uploadAttachmentById then
							// narrows by checking the row.
							throw new AppException(5);
						}
					}
				} catch (NullPointerException ex) {
				}
			} else {
				cur.close();
				throw new AppException(1);
			}
		} else {
			if (cur != null) {
				cur.close();
			}
			throw new AppException(1);
		}
		cur.close();
		if (result == null)
			throw new AppException(5);
		// The image endpoint's reply is read as a JSON array and its elements are checked in
		// order. An error entry sets the flag and message. A ui_image_url entry stores the URL as
		// the row's name with media_type 30 and state 1, and clears the flag. For example,
		// [{"error":"x"},{"ui_image_url":"u"}] updates the row and throws nothing, while the
		// reverse order updates the row and then throws code 6 with "x".
		j.b.JsonArray response = new j.b.JsonArray(
				result);
		boolean error = false;
		String errorMessage = null;
		for (int i = 0; i < response.length(); i++) {
			j.b.JsonObject item = response
					.getJsonObject(i);
			if (item.map.containsKey("error")) {
				error = true;
				errorMessage = item.get("error").toString();
			} else if (item.map.containsKey("ui_image_url")) {
				cv.put("name", item.get("ui_image_url").toString());
				cv.put("media_type", Integer.valueOf(30));
				cv.put("state", Integer.valueOf(1));
				this.context.getContentResolver().update(uri, cv, null, null);
				error = false;
			}
		}
		if (error) {
			throw new AppException(6, errorMessage);
		}
	}



	/**
	 * Posts f as a single multipart part to the endpoint chosen by getUploadUrl. Returns the
	 * trimmed response body, or an empty string when the status is not 200. Bytes from a path
	 * without mp4 are recompressed by compressImage before sending. A missing file broadcasts the
	 * general error and returns a fixed single-quoted failure object instead of throwing;
	 * transport and memory failures become code 5.
	 */
	public String postMultipartFile(File f, String file_path, String key,
			String uuid) throws AppException {
		DataOutputStream dos = null;
		InputStream input = null;
		StringBuffer sbResponse = new StringBuffer();
		try {
			input = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			this.broadcastError(this.context,
					this.context.getString(R.string.general_error));
			
			String FILE_NOT_FOUND_JSON = "{" + "'rmail':{" + "'action':"
					+ "'Upload Attachment'," + "'status':" + "'Failure',"
					+ "'error_code':" + "'-6'," + "'message':"
					+ "'The file you are trying to attach does not exist. Please check the name of the file and try again'"
					+ "}" + "}";
			return FILE_NOT_FOUND_JSON;
		}
		try {

			StringBuilder cookieheader=new StringBuilder();
			
			// Builds the Cookie header as name=value; pairs from the shared cookie store, e.g.
			// cookies a=1 and b=2 give a=1;b=2;.
			List<Cookie> cookies = PrefsCookieStore.getInstance()
					.getCookies();
			 CookieManager.getInstance();
			 for(Cookie cookie:cookies){
				 cookieheader.append(cookie.getName()).append("=").append(cookie.getValue()).append(";");
			 }
			 String cookieval=cookieheader.toString();
			
			// The URL carries the searchtype query parameter, so whether file_path contains mp4
			// decides the endpoint.
			HttpURLConnection httpUrlConnection = (HttpURLConnection) new URL(
					new String(getUploadUrl(file_path)))
					.openConnection();
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setUseCaches(false);

			httpUrlConnection.setRequestMethod("POST");
			
			httpUrlConnection.setRequestProperty("Cookie", cookieval);
			httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
			httpUrlConnection.setRequestProperty("User-Agent",
					RediffApplication.userAgent);
			httpUrlConnection.setRequestProperty("ENCTYPE",
					"multipart/form-data");
			String MULTIPART_FORM_DATA = "multipart/form-data";
			// The boundary ***** declared here must match the delimiter lines written into the
			// body below; the closing line adds a trailing -- after it.
			httpUrlConnection.setRequestProperty("Content-Type",
					MULTIPART_FORM_DATA + ";boundary=" + "*****");
			httpUrlConnection.setRequestProperty("Accept-Encoding", "gzip");
			httpUrlConnection.setRequestProperty("file", f.getName());
			// Signing comes after the other headers and before getOutputStream, since
			// HttpURLConnection rejects header changes once it has connected.
			this.signConnection(httpUrlConnection);
			dos = new DataOutputStream(httpUrlConnection.getOutputStream());

			String lastBoundary = "--" + "*****" + "--" + "\r\n";

			final int maxBuffer = 8192;
			int bytesAvailable;
			byte buffer[];
			String conDis = "Content-Disposition: form-data; name=" + "file"
					+ ";filename=\"" + sanitizeFileName(f.getName(), file_path)
					+ "\"" + "\r\n";
			// The body is written in this order: delimiter line, Content-Disposition with the
			// sanitized file name, blank line, file bytes, CRLF, closing delimiter.
			dos.write(("--" + "*****" + "\r\n").getBytes());
			dos.write(new String(conDis).getBytes());
			dos.write("\r\n".getBytes());
			bytesAvailable = input.available();
			// the capped size is not used; the whole file is read
			Math.min(bytesAvailable, maxBuffer);
			// The buffer is sized from available() and filled with a single read call.
			buffer = new byte[bytesAvailable];

			
			input.read(buffer, 0, bytesAvailable);
			Log.d("buffer", "before " + buffer.length / 1024);
			// Any path without mp4 is treated as an image and shrunk to JPEG; the logs show the
			// size in kilobytes before and after.
			if (!file_path.contains("mp4")) {
				buffer = this.compressImage(buffer);
			}

			Log.d("buffer", "after " + buffer.length / 1024);
			try {
				dos.write(buffer, 0, buffer.length);
				dos.flush();
				dos.write("\r\n".getBytes());
				dos.write(new String(lastBoundary).getBytes());

			} catch (OutOfMemoryError oem) {
				oem.printStackTrace();
				throw new AppException(5);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new AppException(5);
			} finally {
				// The file and the request stream are closed whether or not the write succeeded;
				// the response code is requested only after the body is complete.
				input.close();
				dos.flush();
				dos.close();
			}
			int responseCode = httpUrlConnection.getResponseCode();

			// Any status other than 200 leaves sbResponse empty, so the returned string is empty.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream stream = httpUrlConnection.getInputStream();
				String encoding = httpUrlConnection.getContentEncoding();
				// Accept-Encoding gzip was requested, so a gzip Content-Encoding is unwrapped
				// before reading; any other encoding is read as is.
				if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
					stream = new GZIPInputStream(stream);
				}
				byte[] resBuffer = new byte[8192];
				int length = stream.read(resBuffer, 0, 8192);
				while (length > 0) {

					String res = new String(resBuffer, 0, length);
					sbResponse.append(res);
					length = stream.read(resBuffer, 0, 8192);
				}
				
			}

			// Every single quote is replaced with a double quote so that single-quoted server
			// replies parse as JSON in uploadAttachment.
			return sbResponse.toString().trim().replace("'", "\"");
		} catch (IOException e) {
			
			e.printStackTrace();
			throw new AppException(5);
		} catch (IllegalStateException e) {
			
			e.printStackTrace();
			throw new AppException(5);
		} catch (OutOfMemoryError e) {
			
			e.printStackTrace();
			throw new AppException(5);
		} catch (AppException e) {
			throw e;
		} catch (Exception e1) {
			
			e1.printStackTrace();
			throw new AppException(5);
		} finally {
			// Closing again here covers failures between opening dos and the inner block, such as
			// while writing the part header or reading the file.
			if (dos != null) {
				try {
					dos.close();
					
				} catch (IOException e) {
					// ignored
				} catch (OutOfMemoryError oem) {
					// ignored
				}
			}
		}

	}
	/**
	 * Performs the same multipart transfer as postMultipartFile, with extra headers for the video
	 * endpoint: searchtype, the profileId from settings, privacy 0 and category 1. It signs the
	 * connection before setting the remaining headers. After a 200 reply it parses the body as a
	 * JSON object and writes thum_url as the row's name, ivsid as video_id, media_type 20 and
	 * state 1. A JsonException there is only printed. The response string is returned either way,
	 * and it is empty for other status codes. A missing file returns the fixed failure object
	 * without broadcasting.
	 */
	public final String uploadVideoFile(File f,
			String file_path, String key, String uuid, Uri uri) throws AppException {
		DataOutputStream dos = null;
		InputStream input = null;
		StringBuffer sbResponse = new StringBuffer();
		try {
			input = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			return "{" + "'rmail':{" + "'action':"
					+ "'Upload Attachment'," + "'status':" + "'Failure',"
					+ "'error_code':" + "'-6'," + "'message':"
					+ "'The file you are trying to attach does not exist. Please check the name of the file and try again'"
					+ "}" + "}";

		}
		String responseStr = "";
		try {

			StringBuilder cookieheader=new StringBuilder();
			
			List<Cookie> cookies = PrefsCookieStore.getInstance()
					.getCookies();
			CookieManager.getInstance();
			for(Cookie cookie:cookies){
				cookieheader.append(cookie.getName()).append("=").append(cookie.getValue()).append(";");
				
			}
		    String cookieval=cookieheader.toString();
		    
			HttpURLConnection httpUrlConnection = (HttpURLConnection) new URL(
					new String(getUploadUrl(file_path)))
					.openConnection();
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setUseCaches(false);
			SettingsCache cache;
		
			httpUrlConnection.setRequestMethod("POST");
			signConnection(httpUrlConnection);	
			httpUrlConnection.setRequestProperty("Cookie", cookieval);
			httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
			httpUrlConnection.setRequestProperty("User-Agent",
					RediffApplication.userAgent);
			httpUrlConnection.setRequestProperty("ENCTYPE",
					"multipart/form-data");
			String MULTIPART_FORM_DATA = "multipart/form-data";
			httpUrlConnection.setRequestProperty("Content-Type",
					MULTIPART_FORM_DATA + ";boundary=" + "*****");
			httpUrlConnection.setRequestProperty("Accept-Encoding", "gzip");

			httpUrlConnection.setRequestProperty("file", f.getName());
			httpUrlConnection
					.setRequestProperty("searchtype", "uploadvideo");
			cache = RediffApplication.appHelper;
			// profileId is read from the shared settings, with null as the default.
			String profileId = cache.getString("profileId", null);
			
			
			httpUrlConnection.setRequestProperty("profileId", profileId);
			httpUrlConnection.setRequestProperty("privacy", "0");
			httpUrlConnection.setRequestProperty("category", "1");
			
			dos = new DataOutputStream(httpUrlConnection.getOutputStream());

			
			String boundary = "--" + "*****" + "\r\n";
			String lastBoundary = "--" + "*****" + "--" + "\r\n";
			
			final int maxBuffer =8192;
			int bytesAvailable;
			byte buffer[];
			dos.write(new String(boundary).getBytes());

			String conDis = "Content-Disposition: form-data; name=" + "file"
					+ ";filename=\"" + sanitizeFileName(f.getName(), file_path)
					+ "\"" + "\r\n";
			dos.write(new String(conDis).getBytes());

			
			dos.write("\r\n".getBytes());
			
			bytesAvailable = input.available();
			// the capped size is not used; the whole file is read
			Math.min(bytesAvailable, maxBuffer);
			buffer = new byte[bytesAvailable];

			input.read(buffer, 0, bytesAvailable);
			Log.d("buffer", "before " + buffer.length / 1024);
			
			// When this method is reached through uploadAttachment, the path always contains mp4,
			// so this branch is skipped and the video bytes go out unchanged.
			if (!file_path.contains("mp4")) {
				buffer = this.compressImage(buffer);
			}
			Log.d("buffer", "after " + buffer.length / 1024);
		
			try {
				dos.write(buffer, 0, buffer.length);
				dos.flush();
				dos.write("\r\n".getBytes());
				dos.write(new String(lastBoundary).getBytes());

			} catch (OutOfMemoryError oem) {
				oem.printStackTrace();
				throw new AppException(5);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new AppException(5);
			} finally {
				input.close();
				dos.flush();
				dos.close();
			}
			int responseCode = httpUrlConnection.getResponseCode();
			
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream stream = httpUrlConnection.getInputStream();
				String encoding = httpUrlConnection.getContentEncoding();
				if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
					stream = new GZIPInputStream(stream);
				}
				byte[] resBuffer = new byte[8192];
				int length = stream.read(resBuffer, 0, 8192);
				while (length > 0) {

					String res = new String(resBuffer, 0, length);
					sbResponse.append(res);
					length = stream.read(resBuffer, 0, 8192);
				}

				responseStr = sbResponse.toString().trim()
						.replace("'", "\"");
				
				Log.d("upload", responseStr.toString());
			}
		} catch (IOException e) {
	
			e.printStackTrace();
			throw new AppException(5);
		} catch (IllegalStateException e) {
			
			e.printStackTrace();
			throw new AppException(5);
		} catch (OutOfMemoryError e) {
		
			e.printStackTrace();
			throw new AppException(5);
		} catch (AppException e) {
			throw e;
		} catch (Exception e1) {
			
			e1.printStackTrace();
			throw new AppException(5);
		} finally {
			if (dos != null) {
				try {
					dos.close();
					
				} catch (IOException e) {
					// ignored
				} catch (OutOfMemoryError oem) {
					// ignored
				}
			}
		}
		try {
			// Runs after the transfer block, so it sees responseStr as set by a 200 reply and as
			// an empty string otherwise.
			j.b.JsonObject jobj = new j.b.JsonObject(responseStr);
			String thum_url = jobj.optString("thum_url");
			ContentValues cv = new ContentValues();
			cv.put("name", thum_url);
			cv.put("state", Integer.valueOf(1));
			cv.put("media_type", Integer.valueOf(20));
			cv.put("video_id", jobj.optString("ivsid"));
			this.context.getContentResolver().update(uri, cv, null, null);
		} catch (j.b.JsonException e) {
			
			e.printStackTrace();
		}
		return responseStr;

	}


	/**
	 * Builds lastInsertedCookie followed by filename. It then replaces each character before the
	 * last dot that is not an ASCII letter, digit, '-' or '_' with '_'. The text after that dot is
	 * kept as is; with no dot, the whole string is scanned. Callers pass the file's path as the
	 * prefix, so the directory is folded into the name. Example: prefix "d/" and filename "x
	 * y.png" give "d/x y.png" and then "d_x_y.png".
	 */
	public final String sanitizeFileName(String filename, String lastInsertedCookie) {
		StringBuffer file_name = new StringBuffer(lastInsertedCookie);
		file_name.append(filename);
		int stopIndex = file_name.lastIndexOf(".");
		if (stopIndex == -1) {
			stopIndex = file_name.length();
		}
		for (int i = 0; i < stopIndex; i++) {
			char ch = file_name.charAt(i);
			// The ranges 48–57, 65–90 and 97–122 are the ASCII codes for digits, uppercase letters
			// and lowercase letters.
			if (!((ch > 47 && ch < 58) || (ch > 64 && ch < 91)
					|| (ch > 96 && ch < 123) || ch == '-' || ch == '_')) {
				file_name.setCharAt(i, '_');
			}
		}
		return file_name.toString();
	}

	/**
	 * Any occurrence of mp4 in the path selects the video endpoint, not only an mp4 extension.
	 * Every other path goes to the image endpoint under the same host_api base.
	 */
	public final StringBuffer getUploadUrl(String filepath) {
		StringBuffer url;
		if (!filepath.contains("mp4")) {
			url = new StringBuffer(context.getString(R.string.host_api) + "?searchtype=uploadimage");
		} else {
			url = new StringBuffer(context.getString(R.string.host_api) + "?searchtype=uploadvideo");
		}
		return url;
	}
	
	/**
	 * Creates a new signpost consumer on every call, using the application's consumer key and
	 * secret with HMAC-SHA1, and signs the connection in place. Signing exceptions are printed and
	 * not rethrown, so the caller continues with the connection as it stands.
	 */
	public final void signConnection(HttpURLConnection mConnection) {

	
		oauth.signpost.OAuthConsumer mConsumer = new oauth.signpost.basic.DefaultOAuthConsumer(
				JournalismApplication.consumerKey,
				JournalismApplication.consumerSecret,
				SignatureMethod.HMAC_SHA1);

		try {
			mConsumer.sign(mConnection);

		} catch (oauth.signpost.exception.OAuthMessageSignerException e) {
			e.printStackTrace();
		} catch (oauth.signpost.exception.OAuthExpectationFailedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Clears the image loader's memory cache before decoding. It then decodes the bytes through
	 * decodeScaledBitmap with 480, re-encodes them as JPEG at quality 50 and recycles the bitmap
	 * once its bytes are captured. The returned array replaces the caller's buffer, so the upload
	 * sends the recompressed JPEG.
	 */
	public final byte[] compressImage(byte[] input) {
		org.apache.commons.io.output.ByteArrayOutputStream buffer;
		com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		imageLoader.clearMemoryCache();
		Runtime runtime = Runtime.getRuntime();
		runtime.freeMemory();
		Bitmap bmap = app.journalism.util.JournalUtils.decodeScaledBitmap(input, 480);
		buffer = new org.apache.commons.io.output.ByteArrayOutputStream(1024);
		bmap.compress(Bitmap.CompressFormat.JPEG, 50, buffer);	
		bmap.recycle();
		input = buffer.toByteArray();
		return input;
	}
	/**
	 * Receivers listen for the upload_error action and read the message from the ACTION_ERROR
	 * extra.
	 */
	public final void broadcastError(Context context, String error) {
		Intent broadcastIntent = new Intent("upload_error");
		broadcastIntent.putExtra("ACTION_ERROR", error);
		context.sendBroadcast(broadcastIntent);
		
	}
	

	/**
	 * Uploads the file as the user's profile picture and returns the status
	 * reported by the server.
	 * */
public String uploadProfilePhoto(File f,String fp){
	Log.d("response = ","uploadProfilePhoto");
	String responseStr="";
	OutputStream outputStream = null;
	// Collects all cookies into the header and also keeps the values of the Rsc and Rl cookies,
	// which are sent below as session_id and login. If either cookie is absent, its field is sent
	// empty.
	List<Cookie> cookies = PrefsCookieStore.getInstance().getCookies();
	CookieManager.getInstance();
	StringBuilder cookieheader = new StringBuilder();
	String rsc="";
	String rl="";
	for (Cookie cookie : cookies) {
		cookieheader.append(cookie.getName()).append("=")
				.append(cookie.getValue()).append(";");
	if(cookie.getName().equals("Rsc"))
			rsc=cookie.getValue();
	if(cookie.getName().equals("Rl"))
		rl=cookie.getValue();
	}
	String cookieval = cookieheader.toString();
	
// When f is not a regular file, nothing is sent and the empty string is returned.
if(f.isFile()) {
	
	FileInputStream fin;
	try {
		fin = new FileInputStream(f);
		int bytesAvailable = fin.available();
		// At most 10,000,000 bytes are read. The image is decoded through decodeScaledBitmap with
		// 1024 and re-encoded as JPEG at quality 75 before Base64 encoding.
		int bufferSize = Math.min(bytesAvailable, 10000000);
		byte[] buffer = new byte[bufferSize];
		fin.read(buffer, 0, bufferSize);
		Bitmap bmap = app.journalism.util.JournalUtils.decodeScaledBitmap(buffer, 1024);
		ByteArrayOutputStream bosToResize = new ByteArrayOutputStream();
	    bmap.compress(Bitmap.CompressFormat.JPEG, 75, bosToResize);
		bmap.recycle();
		byte[] postdata = bosToResize.toByteArray();
		// Base64.DEFAULT inserts line breaks. buildQueryString URL-encodes them along with the rest.
		String re_edited_image = Base64.encodeToString(postdata, Base64.DEFAULT);
		  bosToResize.flush();
	        bosToResize.close();
		Log.d("response = ","uploadProfilePhoto outputStream generated");
		URL url = new URL(context.getString(R.string.host_profile_details));
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setDoInput(true);
		con.setDoOutput(true);
		con.setUseCaches(false);
		con.setRequestMethod("POST");
		con.setRequestProperty("Cookie", cookieval);
		con.setRequestProperty("Connection", "Keep-Alive");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		 // Form fields are sent in this order, and angular appears twice. els and ols come from
		 // the shared settings with empty defaults; fp is sent as upload_filename and the Base64
		 // image as cropimage.
		 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("angular","1"));
	        nameValuePairs.add(new BasicNameValuePair("els",RediffApplication.appHelper.getString("els","")));
	        nameValuePairs.add(new BasicNameValuePair("ols",RediffApplication.appHelper.getString("ols","")));
	        nameValuePairs.add(new BasicNameValuePair("output", "json"));
	        nameValuePairs.add(new BasicNameValuePair("profilepicture", "1"));
	        nameValuePairs.add(new BasicNameValuePair("session_id", rsc));
	        nameValuePairs.add(new BasicNameValuePair("login",rl));
	        nameValuePairs.add(new BasicNameValuePair("action", "upload"));
	        nameValuePairs.add(new BasicNameValuePair(
	                "upload_filename",fp));
	        nameValuePairs.add(new BasicNameValuePair("angular", "1"));
	        nameValuePairs.add(new BasicNameValuePair(
	                "cropimage",re_edited_image));
		outputStream = con.getOutputStream();
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
		
		writer.write(this.buildQueryString(nameValuePairs));
		writer.flush();
		writer.close();
		outputStream.close();
		int responseCode = con.getResponseCode();
		Log.d("response = ","");
		// Response lines are joined without their line breaks, and the rmail object's status
		// becomes the return value. If the body is not valid JSON, the handler below leaves
		// responseStr holding the raw joined body; a status other than 200 returns the empty
		// string.
		if (responseCode == HttpURLConnection.HTTP_OK) {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					con.getInputStream()));
			String line = null;
			while ((line = in.readLine()) != null) {
				responseStr += line;
			}
			j.b.JsonObject jsonObj=new j.b.JsonObject(responseStr);
			responseStr = jsonObj.getJsonObject("rmail").get("status").toString();
		}
		Log.d("response = ",responseStr);
	} catch (MalformedURLException e) {
		e.printStackTrace();
		Log.e("c",String.valueOf(e.getMessage()));
	} catch (Exception e) {
		Log.e("c",String.valueOf(e.getMessage()));
		
	} 
	
}
	return responseStr ;
}

/**
 * Joins the pairs as name=value with & between them, URL-encoding each name and value as UTF-8, so
 * spaces become + and reserved characters become % escapes. Example: (a, "b c") and (d, e) give
 * a=b+c&d=e, and an empty list gives an empty string.
 */
public final String buildQueryString(List<NameValuePair> params) throws UnsupportedEncodingException {
    StringBuilder result = new StringBuilder();
    boolean first = true;

    for (NameValuePair pair : params) {
        if (first)
            first = false;
        else
            result.append("&");

        result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
        result.append("=");
        result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
    }

    return result.toString();
}

}
