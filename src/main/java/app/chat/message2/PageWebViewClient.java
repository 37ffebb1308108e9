/*
 * Drives a WebView page inside an activity: it shows the refresh spinner while a page loads, sets
 * the toolbar title from the page, and reports finished pages and in-app link targets to the
 * handler. Navigation is screened in shouldOverrideUrlLoading. Phone and mail links go to system
 * apps, and URLs marked call=internal open the barcode scanner, speech input or a handler view
 * request. Logout URLs are broadcast locally as "forcelogout", and other web URLs are normalized
 * before loading. Handler messages go through dispatchMessage, so they run at once on the calling
 * thread instead of being queued.
 */
package app.chat.message2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.webkit.ClientCertRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.journalism.util.JournalUtils;
import app.ui.dialog.SettingsCache;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.barcodeclient.BarScanActivity;
import com.jallenor.android.journalism.ui.WebUIFragment;
import com.jallenor.androidlib.RediffApplication;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

@SuppressLint("NewApi")
public class PageWebViewClient extends WebViewClient {

	public interface PageCallback {

	}

	public Activity activity;
	/**
	 * Held weakly so this client does not keep the callback alive. onReceivedError casts it to
	 * WebUIFragment, so the callback passed in must be one.
	 */
	public WeakReference<PageCallback> callbackRef;
	public Handler handler;
	public Toolbar toolbar;
	public SwipeRefreshLayout refreshLayout;
	public int position = 0;

	public PageWebViewClient(Activity activity, 
			SwipeRefreshLayout refreshLayout, 
			Handler handler,
			PageCallback callback,
			Toolbar toolbar,
			boolean keepTitle,
			int position
			) {
		this.activity = activity;
		this.toolbar = toolbar;
		this.handler = handler;
		this.refreshLayout = refreshLayout;
		this.callbackRef = new WeakReference<PageWebViewClient.PageCallback>(callback);
		this.keepTitle  = keepTitle;
		this.position = position;
	}
	/**
	 * While true, page loads leave the toolbar title alone; every link passing through
	 * shouldOverrideUrlLoading resets it to false, so later titles follow the pages.
	 */
	public Boolean keepTitle = false;
	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
	}
	@Override
	public void onPageFinished(WebView view, String url) {
		if(toolbar != null) {
			if(keepTitle)
			{}
			else
			toolbar.setTitle(view.getTitle());
			Bundle bundle = new Bundle();
			bundle.putInt("position", position);
			// Message 4 carries the finished URL, with the page position in its data; the handler
			// must be non-null whenever a toolbar is given.
			Message msg = handler.obtainMessage();
			msg.what = 4;
			msg.obj = url;
			msg.setData(bundle);
			handler.dispatchMessage(msg);
		}
		super.onPageFinished(view, url);
		if(refreshLayout != null)
			refreshLayout.setRefreshing(false);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {

		if(toolbar != null){
			if(keepTitle){
				
			}
			else{
				toolbar.setTitle("");

			}
		}
		if(refreshLayout != null)
			refreshLayout.setRefreshing(true);

		// Logout URLs are not passed to super.onPageStarted; they only send the broadcast. The
		// proceed flag and vendor id are added when create=1 appears after the URL's first
		// character.
		if(url.contains("action=logout")){
			Intent intent = new Intent("forcelogout");
			if(url.indexOf("create=1")>0){
				intent.putExtra("proceed", true);
				if(url.indexOf("vendor_id")>-1){
					int indexOfVendor = url.indexOf("vendor_id");
					int indexOfNextPara = url.indexOf("&",indexOfVendor);
					String vendorId = null;
					// For ...&create=1&vendor_id=42&x=1, the next & bounds the value, giving "42".
					// When vendor_id is the last parameter, the value runs to the end of the URL.
					if(indexOfVendor != -1 && indexOfNextPara == -1)
						vendorId=url.substring(indexOfVendor+"vendor_id=".length());
					if(indexOfVendor != -1 && indexOfNextPara > indexOfVendor)
						vendorId=url.substring(indexOfVendor+"vendor_id=".length(),indexOfNextPara);
					if(vendorId != null){
						intent.putExtra("vendor_id", vendorId);
						SettingsCache appHelper = RediffApplication.appHelper;
						appHelper.stringCache.put("vendor_id", vendorId);
						appHelper.saveValue("vendor_id", vendorId);
					}
				}
			}
			LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);	
		}
		else{
			url = JournalUtils.normalizeUrl(url);
			super.onPageStarted(view, url, favicon);
		}

	}



	@Override
	public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
		super.onReceivedClientCertRequest(view, request);
	}
	@Override
	public void onReceivedError(WebView view,
			int errorCode,
			String description,
			String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		if(refreshLayout != null)
			refreshLayout.setRefreshing(false);
		// The bundled error page replaces the failed page, and the network-failure snack is shown
		// only while the callback is still reachable.
		String errorHtmlFile = "file:///android_asset/error.html";
		view.loadUrl(errorHtmlFile);
		if (callbackRef.get() != null) {
			Resources res = activity.getResources();
			((WebUIFragment) callbackRef.get()).showActionSnack(res.getString(R.string.network_failure), 2);
		}
	}





	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Computed up front but used only by the plain web branch, to decide whether to reload
		// under the normalized form.
		String normalizedUrl = JournalUtils.normalizeUrl(url);
		keepTitle = false;
		if (url.startsWith("tel:")) {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			activity.startActivity(intent);
			return true;
		}else if (MailTo.isMailTo(url)) {
			MailTo mt = MailTo.parse(url);
			Intent dial = new Intent(Intent.ACTION_SEND); 	
			dial.setType("text/html");
			if (mt.getTo() != null) {					
				dial.putExtra(Intent.EXTRA_EMAIL, mt.getTo()); 
			}
			if (mt.getCc() != null) {					
				dial.putExtra(Intent.EXTRA_CC, mt.getCc()); 
			}
			if (mt.getSubject() != null) {					
				dial.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject()); 
			}
			if (mt.getBody() != null) {					
				dial.putExtra(Intent.EXTRA_TEXT, mt.getBody()); 
			}
			activity.startActivity(dial);
			return true;				
		} else if (url.startsWith("http") || url.startsWith("https")) {

			// Returning true from this branch means the WebView does not load the URL itself.
			StringBuffer buffer = new StringBuffer(url);
			int pos = buffer.indexOf("call=internal");
			if (pos > -1) {
				// The barcode and voice checks search the whole URL before any query parsing;
				// request codes 0 and 1 let the activity tell the two results apart.
				if (buffer.indexOf("view=barcode") > -1) {
					Intent i = new Intent(activity, BarScanActivity.class);
					activity.startActivityForResult(i, 0);
					return true;
				} else if (buffer.indexOf("view=voice") > -1) {
					PackageManager pm = activity.getPackageManager();
					List<ResolveInfo> activities = pm.queryIntentActivities(
							new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
					if (activities.size() == 0) {
						Toast.makeText(activity.getApplicationContext(), "Recognizer Not Found", Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(
								RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
						intent.putExtra(
								RecognizerIntent.EXTRA_LANGUAGE_MODEL,
								RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
						intent.putExtra(RecognizerIntent.EXTRA_PROMPT,"Acme Shopping Voice Recognition...");
						activity.startActivityForResult(intent, 1);
					}
					return true;
				}
				StringTokenizer st = null;
				// With no '?', there is nothing to parse, and returning false lets the WebView
				// load the URL normally.
				int i = buffer.indexOf("?");
				if (i != -1) {
					st = new StringTokenizer(buffer.substring(i + 1), "&");
					buffer.delete(i + 1, buffer.length());
				}
				if (st == null)
					return false;
				HashMap<String, String> params = new HashMap<String, String>();
				while (st.hasMoreElements()) {
					String str = (String) st.nextElement();
					// Tokens without '=' are dropped, and a repeated key keeps its last value.
					int ndx = str.indexOf("=");
					if (ndx > -1)
						params.put(str.substring(0, ndx),
								str.substring(ndx + 1));
				}
				if (params.containsKey("view")
						&& params.containsKey("url")) {
					Message msg = handler.obtainMessage();
					msg.what = 3;
					msg.obj = URLDecoder.decode(params.get("url"));
					handler.dispatchMessage(msg);
					return true;
				} 
				// Any other internal URL only starts the spinner; the true returned below stops
				// the WebView from loading it.
				if(refreshLayout != null)
					refreshLayout.setRefreshing(true);
			} else if (buffer.indexOf("action=logout") > -1) {
				Intent intent = new Intent("forcelogout");
				LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
				return true;
			} else {
				// When normalization leaves the URL unchanged, the WebView loads it; otherwise the
				// normalized URL is loaded in its place.
				if (normalizedUrl.equals(url))
					return false;
				else
					view.loadUrl(normalizedUrl);

			}
			return true;
		}
		// Schemes other than tel, mailto and http(s) are left to the WebView.
		return false;
	}

}
