/*
 * A receiver built with a null Handler, so results are delivered synchronously on whichever thread
 * calls send.
 */
package com.jallenor.android.journalism.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class ChatFragmentOld$24 extends ResultReceiver {
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);

    }

    protected ChatFragmentOld$24() {
        super((Handler) null);
    }
}
