/*
 * Implements CallListener and holds the call activity passed in, adding no behavior of its own.
 */
package app.call;

import com.jallenor.android.journalism.jitsi.RediffJitsiCallActivity;

public class ActivityCallListener implements CallListener {
    public final RediffJitsiCallActivity activity;

    public ActivityCallListener(RediffJitsiCallActivity activity) {
        this.activity = activity;
    }

}
