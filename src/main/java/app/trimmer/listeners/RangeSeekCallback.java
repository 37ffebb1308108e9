/*
 * All four callbacks share one signature, so a listener tells the events apart only by which
 * method is called. The bar is passed in so one callback can serve several bars.
 */
package app.trimmer.listeners;

import com.jallenor.android.videoTrimmer.view.RangeSeekBarView;

/**
 * Events of a range bar's thumbs. thumbIndex is 0 for the start thumb and 1 for the end thumb;
 * value is the thumb's place in percent of the bar. onSeekMoved reports a thumb placed by code,
 * the other three a drag by the user: its start, each step, and its end.
 */
public interface RangeSeekCallback {
    void onSeekMoved(RangeSeekBarView rangeBar, int thumbIndex, float value);

    void onSeekUpdated(RangeSeekBarView rangeBar, int thumbIndex, float value);

    void onSeekStarted(RangeSeekBarView rangeBar, int thumbIndex, float value);

    void onSeekEnded(RangeSeekBarView rangeBar, int thumbIndex, float value);
}
