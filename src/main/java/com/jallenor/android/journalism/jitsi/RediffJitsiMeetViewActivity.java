package com.jallenor.android.journalism.jitsi;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The meeting view: shows the video room at "ROOM_URL" (an address under host_video_room), started
 * by CallUtils.startMeetView once a call is accepted.
 */
public class RediffJitsiMeetViewActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView roomView = new WebView(this);
        roomView.getSettings().setJavaScriptEnabled(true);
        roomView.setWebViewClient(new WebViewClient());
        setContentView(roomView);
        roomView.loadUrl(getIntent().getStringExtra("ROOM_URL"));
    }
}
