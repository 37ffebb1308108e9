/*
 * Feeds every touch on the view to the gesture detector. Because it always returns true, the view
 * keeps getting the rest of each gesture, so taps can be recognised. The trimmer argument is not
 * stored.
 */
package app.trimmer;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.jallenor.android.videoTrimmer.HgLVideoTrimmer;

public class TouchForwardListener implements View.OnTouchListener {
    public final GestureDetector gestureDetector;

    public TouchForwardListener(HgLVideoTrimmer trimmer, GestureDetector detector) {
        this.gestureDetector = detector;
    }

    @Override
    public boolean onTouch(View touch, @NonNull MotionEvent motionevent) {
        this.gestureDetector.onTouchEvent(motionevent);
        return true;
    }
}
