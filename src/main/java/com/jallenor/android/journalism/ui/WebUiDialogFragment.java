/*
 * Declares a dialog fragment registered as a swipe-to-refresh listener whose onRefresh does
 * nothing, plus a JavaScript interface class. Its showToast calls getWebView, so it never returns
 * normally and never reaches its own throw.
 */
package com.jallenor.android.journalism.ui;

import android.app.DialogFragment;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class WebUiDialogFragment extends DialogFragment implements SwipeRefreshLayout.OnRefreshListener {

    // Always throws: no web view is available.
    public static WebView getWebView() {
        throw null;
    }

    @Override
    public void onRefresh() {
    }

    public class WebAppInterface {

        public WebAppInterface(Context context) {
        }

        @JavascriptInterface
        public void showToast(String message) {
            WebUiDialogFragment.getWebView();
            throw null;
        }
    }
}
