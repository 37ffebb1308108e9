/*
 * Runs the shorter countdown from the call-instead path: each tick writes the remaining time into
 * the fragment's progress text, and at the end the text is hidden and the given button is shown
 * and enabled again.
 */
package app.login.fragments;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;

public class CallInsteadTimer extends CountDownTimer {
    public final PhoneVerificationFragment fragment;
    public final Button button;

    public CallInsteadTimer(PhoneVerificationFragment fragment, long millisInFuture, long countDownInterval, Button button) {
        super(millisInFuture, countDownInterval);
        this.fragment = fragment;
        this.button = button;
    }

    @Override
    public void onFinish() {
        fragment.progressText.setVisibility(View.GONE);
        this.button.setVisibility(View.VISIBLE);
        this.button.setEnabled(true);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Example: 25000 ms left gives 25 seconds and 0 minutes, shown as 00:25.
        int seconds = (int) (millisUntilFinished / 1000) % 60;
        int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);
        String progress = String.format("%02d:%02d", minutes, seconds);
        fragment.progressText.setText(progress);
    }
}
