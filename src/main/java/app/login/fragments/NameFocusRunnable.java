/*
 * Meant to be posted once the verification fragment's name field exists. It reads that field when
 * it runs, not when it is made.
 */
package app.login.fragments;

import android.os.SystemClock;
import android.view.MotionEvent;

/**
 * Sends a synthetic tap (down then up, at 0,0) to the name field, so it takes focus and opens the
 * keyboard as if touched.
 */
public class NameFocusRunnable implements Runnable {

    public final PhoneVerificationFragment fragment;

    public NameFocusRunnable(PhoneVerificationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // The field can be null if the view was never made or is gone by the time this runs; then
        // no event is sent.
        if (fragment.nameField == null) {
            return;
        }
        fragment.nameField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        fragment.nameField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
    }
}
