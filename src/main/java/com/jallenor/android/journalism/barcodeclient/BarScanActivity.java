/*
 * onCreate starts the scanner app once, on first creation only. onActivityResult turns its reply
 * into this activity's result and finishes.
 */
package com.jallenor.android.journalism.barcodeclient;

/*
 * The device camera and a barcode decoder are not rebuilt here: this screen hands the scan to a
 * barcode scanner app installed on the device (the "com.google.zxing.client.android.SCAN"
 * intent) and passes its answer on.
 */

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.jallenor.android.enterprisechat.R;

/**
 * Barcode scan for a web page's "view=barcode" link. Returns RESULT_OK with the scanned text in
 * the extra "SCAN_RESULT" and its format in "SCAN_RESULT_FORMAT"; RESULT_CANCELED when the scan
 * was abandoned or no scanner app is installed.
 */
public class BarScanActivity extends Activity {
    private static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
    /**
     * Request code matched in onActivityResult to pick out the scanner's reply.
     */
    private static final int SCAN_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // the scanner was already started; its answer comes to onActivityResult
            return;
        }
        Intent scan = new Intent(SCAN_ACTION);
        // Asks the scanner app not to keep this scan in its history.
        scan.putExtra("SAVE_HISTORY", false);
        try {
            startActivityForResult(scan, SCAN_REQUEST);
        } catch (ActivityNotFoundException e) {
            // No app handles the scan action, so the user is told and the activity finishes
            // cancelled.
            Toast.makeText(this, R.string.barcode_scanner_missing, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other replies are ignored, and the activity stays open.
        if (requestCode != SCAN_REQUEST) {
            return;
        }
        // The reply intent may be null, so the text is read only when the intent exists.
        String text = data != null ? data.getStringExtra("SCAN_RESULT") : null;
        // A reply counts only with RESULT_OK and a text; anything else returns RESULT_CANCELED.
        if (resultCode == RESULT_OK && text != null) {
            Intent result = new Intent();
            result.putExtra("SCAN_RESULT", text);
            // The format is copied as given and may be null.
            result.putExtra("SCAN_RESULT_FORMAT", data.getStringExtra("SCAN_RESULT_FORMAT"));
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
