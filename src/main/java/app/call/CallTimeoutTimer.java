/*
 * A countdown that ends the call when it runs out: ticks do nothing, and on finish it shows a
 * toast, hangs up through the call activity and cancels notification 15. The caller picks the
 * length and must start it.
 */
package app.call;

import android.os.CountDownTimer;
import android.widget.Toast;

import com.jallenor.android.journalism.jitsi.RediffJitsiCallActivity;

public class CallTimeoutTimer extends CountDownTimer {

    public final RediffJitsiCallActivity activity;

    public CallTimeoutTimer(RediffJitsiCallActivity activity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        Toast.makeText(activity, "Ending call as not getting answer from recipient.", Toast.LENGTH_LONG).show();
        activity.hangUpCall();
        CallUtils.cancelNotification(activity.getApplicationContext());
    }
}
