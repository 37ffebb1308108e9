/*
 * Shortens a URL in the background and then shares it. doInBackground sends the Base64 of the
 * URL's UTF-8 bytes to the service; onPostExecute uses the returned linkText when present and
 * stores the short and original URL in the ShortURL provider, keyed by the original URL, or
 * otherwise falls back to the original URL. The share always goes out, so a failed request still
 * shares the long link.
 */
package app.chat.ui;

import app.journalism.util.JournalUtils;
import app.newscenter.service.NewsCenterBinder;
import app.chat.message2.ServiceHelper;
import app.sync.SyncAdapter;
import app.chat.message.Banner;
import app.response.ResponseType;
import app.exception.ServiceException;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.jallenor.android.journalism.provider.BloggerHomeProvider;
import com.jallenor.android.journalism.provider.ShortURL;
import com.jallenor.android.journalism.ui.ShareActivity;

import java.io.UnsupportedEncodingException;

public class ShortenUrlTask extends AsyncTask{
	public final ShareActivity shareActivity;
	public final int shareMode;
	public final String message;
	public final String title;
	public final String url;

	public ShortenUrlTask(ShareActivity shareActivity, String originalUrl, String title, String message, int shareMode) {
		this.shareActivity = shareActivity;
		this.url = originalUrl;
		this.title = title;
		this.message = message;
		this.shareMode = shareMode;
	}

	public Object doInBackground(Object[] params) {
		try {
			Bundle b = new Bundle();
			// Java requires every platform to support UTF-8, so this catch path is not expected to
			// run.
			b.putString("shorten_url", JournalUtils.encodeBase64(this.url.getBytes("UTF-8")));
			ResponseType typ = ((NewsCenterBinder) ServiceHelper.getService())
					.openSession(SyncAdapter.SyncType.SHORTEN_URL.ordinal(), b, true);
			// Any response that is not a Banner becomes a ServiceException, which, like encoding
			// and remote errors, ends as a null result.
			if (typ instanceof Banner)
				return (Banner) typ;
			throw new ServiceException(-1);
		} catch (UnsupportedEncodingException e) {
			return null;
		} catch (RemoteException e) {
			return null;
		} catch (ServiceException e) {
			return null;
		}

	}

	public void onPreExecute() {
	}

	public void onPostExecute(Object result) {
		String shortUrl;
		Banner treeNodeResponse = (Banner)result;
		// A null result and a Banner without linkText both share the original URL and skip the
		// provider write.
		if ((treeNodeResponse != null) && (treeNodeResponse.linkText != null)) {
			shortUrl = treeNodeResponse.linkText;
			ContentValues values = new ContentValues();
			values.put("shortUrl", shortUrl);
			values.put("urlToShorten", this.url);
			values.put("guid", this.url);
			BloggerHomeProvider.upsert(this.shareActivity, ShortURL.CONTENT_URI, this.url, values);
		} else {
			shortUrl = this.url;
		}
		ShareActivity.shareByActivity(this.shareActivity, shortUrl, this.title, this.message, this.shareMode);
	}
}
