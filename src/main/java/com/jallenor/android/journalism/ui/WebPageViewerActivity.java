/*
 * Shows a web page in a WebView under a toolbar, with the URL, title and pageType taken from
 * intent extras set by openPage or openPageForResult. For pageType 0 with a connection, the given
 * URL is replaced by a device-optimise page tagged with the manufacturer. For pageType 1, a login
 * flow, the caller gets a result either from the back button or from page script. PageClient
 * records the current URL, hides the progress bar, hands tel: links to the dialer and swaps in an
 * offline asset on errors. JsLoginBridge accepts a script's response only while the current page's
 * host matches the host first loaded.
 */
package com.jallenor.android.journalism.ui;

import app.chat.message2.ChatUtils;
import app.journalism.util.JournalUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.androidlib.RediffApplication;

public class WebPageViewerActivity extends AppCompatActivity {

    public Toolbar toolbar;
    public final String TAG = WebPageViewerActivity.class.getSimpleName();
    /**
     * 0 allows the device-optimise redirect and 1 makes back return a cancel result; any other
     * value gets neither.
     */
    public int pageType = 0;
    /**
     * Host of the starting URL; JsLoginBridge accepts calls only while the current page has this
     * same host.
     */
    private String loadedHost;
    /**
     * Volatile because onPageStarted writes it on the UI thread while JavaScript interface calls
     * read it on a separate bridge thread.
     */
    private volatile String currentPageUrl;

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives "Login Cancelled" as page_response.
        if(pageType == 1){
            Intent intent = new Intent();
            intent.putExtra("page_response", "Login Cancelled" );
            setResult(RESULT_OK,intent);
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().hasExtra("pageType"))
            pageType = getIntent().getIntExtra("pageType",1);

        setContentView(R.layout.activity_web_page_viewer);
        toolbar = findViewById(R.id.tool_bar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_background));
            if (getIntent() != null && getIntent().hasExtra("title")) {
                toolbar.setTitle(getIntent().getStringExtra("title"));
            } else {
                toolbar.setTitle(getString(R.string.app_name));
            }
        }

        progressBar = findViewById(R.id.prog_bar_web_page);
        webView = findViewById(R.id.web_view_page_loader);
        webView.setWebViewClient(new PageClient(this, webView));
        webView.getSettings().setJavaScriptEnabled(true);

        // A null or empty userAgent keeps the WebView's default string.
        if(RediffApplication.userAgent!=null && !"".equalsIgnoreCase(RediffApplication.userAgent)){
            webView.getSettings().setUserAgentString(RediffApplication.userAgent);
        }
        // Exposes postLoginResponse to page scripts under the name rediffBolUserLogin.
        webView.addJavascriptInterface(new JsLoginBridge(this), "rediffBolUserLogin");

        CookieManager cookieManager = CookieManager.getInstance();
        // Clears every stored cookie so each open starts without a prior session; the null
        // callback means completion is not awaited.
        cookieManager.removeAllCookies(null);
        cookieManager.flush();

        //check if for new device redirection
        String url = "file:///android_asset/noconnect.html";
        if(getIntent() != null) {
            if(getIntent().hasExtra("url")){
                url = getIntent().getStringExtra("url");
            }
            // For pageType 0 with a connection the url extra is discarded; for example, a
            // manufacturer "Abc" loads the optimise page with ?manufacturer=abc.
            if (pageType == 0 && JournalUtils.isNetworkConnected(getApplicationContext())) {
                String manufacturer = Build.MANUFACTURER.toLowerCase();
                ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, TAG, manufacturer);
                url = getString(R.string.host_device_optimise_page) + "?manufacturer=" + manufacturer;
            }
        }

        // Captured once from the starting URL; if that URL has no host, loadedHost is null and the
        // bridge rejects every call.
        loadedHost = Uri.parse(url).getHost();
        currentPageUrl = url;
        webView.loadUrl(url);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        toolbar=null;
        webView=null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The up arrow goes through onBackPressed, so the login cancel result is set the same
            // way.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public ProgressBar progressBar;
    public WebView webView;


    public static void openPage(Context context, String title, String url) {
        Intent intent = new Intent(context, WebPageViewerActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        // pageType 0 means the given url is replaced by the optimise page whenever the network is
        // connected.
        intent.putExtra("pageType", 0);
        context.startActivity(intent);
    }
    /**
     * context must be an Activity, since the cast below throws otherwise.
     */
    public static void openPageForResult(Context context,int requestCode,String title, String url,int pageType) {
        Intent intent = new Intent(context, WebPageViewerActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("pageType", pageType);
        ((Activity)context).startActivityForResult(intent,requestCode);
    }

    public class PageClient extends WebViewClient {
        public Context context;
        public WebView webView;

        public PageClient(Context context, WebView webView) {
            this.context = context;
            this.webView = webView;
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Tracks navigation so the bridge checks the host of the page actually showing, not
            // only the first one.
            currentPageUrl = url;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // tel: links open the dialer instead; returning true stops the WebView from loading
            // them itself.
            if(url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                context.startActivity(intent);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            // Any reported error, whether for the main page or a sub-resource, replaces the
            // content with the offline asset page.
            super.onReceivedError(view, request, error);

            webView.loadUrl("file:///android_asset/noconnect.html");
        }
    }

    public class JsLoginBridge
    {
        public Context context = null;
        public JsLoginBridge(Context context) {
            this.context = context;
        }
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void postLoginResponse(String response) {

            // Reads the volatile once, so the null check and the host comparison use the same
            // value.
            String current = currentPageUrl;
            if (current == null || loadedHost == null || !loadedHost.equalsIgnoreCase(Uri.parse(current).getHost())) {
                return;
            }

            ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, TAG, "response - " + response);

            Intent intent = new Intent();
            intent.putExtra("page_response", response);
            // Sets RESULT_OK with the page's response string and finishes, which ends the login
            // flow for the caller.
            if (context != null) {
                ((WebPageViewerActivity) context).setResult(RESULT_OK, intent);
                WebPageViewerActivity.this.finish();
            }
        }
    }
}
