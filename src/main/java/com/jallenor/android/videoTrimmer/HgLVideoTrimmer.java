/*
 * Lets the user pick the part of a video to keep. The VideoView plays the video, a two-thumb
 * RangeSeekBarView sets startMs and endMs as percentages of durationMs, and a SeekBar shows and
 * sets the position inside that part. The listener objects attached in the constructor receive the
 * view events and call back into the static methods here with the trimmer, so the shared state
 * lives in public fields. Until the player reports its duration in onMediaPrepared, durationMs is
 * 0 and most handlers return at once. While the video plays, a main-thread Handler message repeats
 * every 50 ms to push the player position through the progress listeners.
 */
package com.jallenor.android.videoTrimmer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import app.chat.client.media.trim.TrimCallback;
import app.chat.client.media.trim.VideoTrimListener;
import app.journalism.util.JournalUtils;
import app.trimmer.PlayPauseTapListener;
import app.trimmer.PlaybackErrorListener;
import app.trimmer.PreparedListener;
import app.trimmer.RangeSeekListener;
import app.trimmer.SeekBarListener;
import app.trimmer.StopClickListener;
import app.trimmer.TouchForwardListener;
import app.trimmer.TrimClickListener;
import app.trimmer.TrimLoopListener;
import app.trimmer.TrimProgressListener;
import app.trimmer.listeners.ProgressListener;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.videoTrimmer.view.RangeSeekBarView;
import com.jallenor.android.videoTrimmer.view.TimeLineView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Video trimming widget: plays the video, shows a strip of its frames under a two-thumb range bar
 * that picks the part to keep, and a seek bar for the playback position within that part. Its
 * event handling lives in the listener classes of app.trimmer, which work on the public fields
 * and call the static entry points here. Times are in milliseconds.
 */
public class HgLVideoTrimmer extends FrameLayout {
    /** Handler message that brings the position display up to date while the video plays. */
    private static final int SHOW_PROGRESS = 2;

    public VideoView videoView;
    public View playOverlay;
    public Handler handler;
    public Uri videoUri;
    public TrimCallback callback;
    public VideoTrimListener videoListener;

    /**
     * Stays 0 until the player is prepared, and is reset to 0 by each setVideoURI. Conversions to
     * percent or seek-bar steps are skipped while it is 0.
     */
    public int durationMs;
    public int startMs;
    public int endMs;
    /** Length of the selected part, endMs - startMs. */
    public int minSpanMs;
    /** Once playback has reached endMs, the next play starts again from startMs. */
    public boolean needsSeekToStart;

    /**
     * A value of 0 or less means no cap, so the whole video is selected.
     */
    public int maxDurationMs;
    public long originalSize;
    /**
     * Recomputed from originalSize, in proportion to the selected length, whenever a range thumb
     * moves and the file size is known.
     */
    public long estimatedSize;
    public int containerType;

    public TimeLineView timeLineView;
    public RangeSeekBarView rangeSeekBar;
    public SeekBar seekBar;
    public View infoView;
    public TextView sizeView;
    public TextView rangeView;
    public TextView positionView;
    public View actionsView;
    /**
     * Each listener receives the position, the duration and the position as a percent of the
     * duration on every setSeeking(true).
     */
    public final List<ProgressListener> progressListeners = new ArrayList<>();

    public HgLVideoTrimmer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HgLVideoTrimmer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_video_trimmer, this, true);
        videoView = findViewById(R.id.trimmer_video_view);
        playOverlay = findViewById(R.id.trimmer_play);
        timeLineView = findViewById(R.id.trimmer_timeline);
        rangeSeekBar = findViewById(R.id.trimmer_range_bar);
        seekBar = findViewById(R.id.trimmer_seek_bar);
        infoView = findViewById(R.id.trimmer_info);
        sizeView = findViewById(R.id.trimmer_size);
        rangeView = findViewById(R.id.trimmer_range);
        positionView = findViewById(R.id.trimmer_position);
        actionsView = findViewById(R.id.trimmer_actions);

        // Runs on the main looper because it touches views. Each SHOW_PROGRESS reposts itself
        // after 50 ms only while the video is playing, so the loop ends on its own once playback
        // pauses.
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what != SHOW_PROGRESS) {
                    return false;
                }
                setSeeking(true);
                if (videoView.isPlaying()) {
                    handler.sendEmptyMessageDelayed(SHOW_PROGRESS, 50);
                }
                return true;
            }
        });

        progressListeners.add(new TrimProgressListener(this));
        GestureDetector gestureDetector = new GestureDetector(context, new PlayPauseTapListener(this));
        videoView.setOnTouchListener(new TouchForwardListener(this, gestureDetector));
        videoView.setOnPreparedListener(new PreparedListener(this));
        videoView.setOnCompletionListener(new TrimLoopListener(this));
        videoView.setOnErrorListener(new PlaybackErrorListener(this));
        rangeSeekBar.addOnRangeSeekBarListener(new RangeSeekListener(this));
        seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
        findViewById(R.id.trimmer_cancel).setOnClickListener(new StopClickListener(this));
        findViewById(R.id.trimmer_save).setOnClickListener(new TrimClickListener(this));
    }

    /** Longest part that may be kept; a longer video starts with its middle part selected. */
    public void setMaxDuration(int maxDurationMs) {
        this.maxDurationMs = maxDurationMs;
    }

    /** Start of a part picked earlier for this video; used when the video is ready. */
    public void setmStartPosition(int startMs) {
        this.startMs = startMs;
    }

    /** End of a part picked earlier for this video; 0 means none was picked. */
    public void setmEndPosition(int endMs) {
        this.endMs = endMs;
    }

    /** Size the trimmed file was expected to have when the part was picked earlier; 0 for none. */
    public void setmEstimatedSize(long estimatedSize) {
        this.estimatedSize = estimatedSize;
    }

    public void setOnTrimVideoListener(TrimCallback callback) {
        this.callback = callback;
    }

    public void setOnHgLVideoListener(VideoTrimListener listener) {
        this.videoListener = listener;
    }

    /**
     * What the trimmer sits in. 0, the default, is a screen of its own, where the trimmer shows its
     * own Cancel and Save buttons. Any other type is a host screen with its own send and back
     * actions, and the buttons are hidden.
     */
    public void setVideoContainerType(int type) {
        containerType = type;
        actionsView.setVisibility(type == 0 ? View.VISIBLE : View.GONE);
    }

    /** Shows or hides the line with the size, the selected part and the playback position. */
    public void setVideoInformationVisibility(boolean visible) {
        infoView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setVideoURI(Uri uri) {
        // Drops a pending update so the loop cannot read the old player's position against a new
        // duration.
        handler.removeMessages(SHOW_PROGRESS);
        needsSeekToStart = false;
        durationMs = 0;
        videoUri = uri;
        // File.length gives 0 for a path that names no file, and then range changes leave
        // estimatedSize as it was.
        originalSize = uri.getPath() != null ? new File(uri.getPath()).length() : 0;
        // A size estimated for an earlier selection is shown in place of the size of the whole
        // file.
        sizeView.setText(Formatter.formatShortFileSize(getContext(), estimatedSize > 0 ? estimatedSize : originalSize));
        playOverlay.setVisibility(View.VISIBLE);
        videoView.setVideoURI(uri);
        videoView.requestFocus();
        timeLineView.setVideo(uri);
    }

    /**
     * Brings the position display up to the player's position: with all, through every progress
     * listener (which also stops playback at the end of the part); otherwise only the seek bar.
     */
    public void setSeeking(boolean all) {
        if (durationMs == 0) {
            return;
        }
        int position = videoView.getCurrentPosition();
        if (all) {
            for (ProgressListener listener : progressListeners) {
                // Example: 15000 ms into a 60000 ms video gives 25.0 as the percent.
                listener.onProgress(position, durationMs, position * 100f / durationMs);
            }
        } else {
            setProgressBarPosition(position);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the progress loop so the handler no longer touches this view once it has left the
        // window.
        handler.removeMessages(SHOW_PROGRESS);
        super.onDetachedFromWindow();
    }

    /**
     * The video is ready: takes its duration and selects the part picked earlier, else the whole
     * video (or its middle part when it is longer than the maximum).
     */
    public static void onMediaPrepared(HgLVideoTrimmer t, MediaPlayer mp) {
        t.durationMs = t.videoView.getDuration();
        if (t.durationMs <= 0) {
            return;
        }
        int start = t.startMs;
        int end = t.endMs;
        // The earlier part is kept only when it lies inside the video with a positive length, and
        // an endMs of 0 always fails this check.
        if (start < 0 || end <= start || end > t.durationMs) {
            if (t.maxDurationMs > 0 && t.durationMs > t.maxDurationMs) {
                // Example: a 100000 ms video with a 30000 ms maximum selects 35000 to 65000, its
                // middle part.
                start = (t.durationMs - t.maxDurationMs) / 2;
                end = start + t.maxDurationMs;
            } else {
                start = 0;
                end = t.durationMs;
            }
        }
        t.startMs = start;
        t.endMs = end;
        t.minSpanMs = end - start;
        // Thumb values are percents of the duration: 35000 of 100000 puts the left thumb at 35.
        t.rangeSeekBar.setThumbValue(0, start * 100f / t.durationMs);
        t.rangeSeekBar.setThumbValue(1, end * 100f / t.durationMs);
        t.playOverlay.setVisibility(View.VISIBLE);
        t.setProgressBarPosition(start);
        t.videoView.seekTo(start);
        t.showRange();
        t.showPosition(start);
    }

    /** A range thumb was dragged to value percent of the video. */
    public static void onRangeSeekUpdated(HgLVideoTrimmer t, int thumbIndex, float value) {
        if (t.durationMs <= 0) {
            return;
        }
        // Example: a thumb at 25 on a 60000 ms video gives 15000 ms, and the cast drops any
        // fraction of a millisecond.
        int time = (int) (t.durationMs * value / 100f);
        if (thumbIndex == 0) {
            // Only the start thumb moves the player, so the preview shows the new first frame,
            // while moving the end thumb leaves the picture unchanged.
            t.startMs = time;
            t.videoView.seekTo(time);
        } else {
            t.endMs = time;
        }
        t.minSpanMs = t.endMs - t.startMs;
        t.setProgressBarPosition(t.startMs);
        t.showRange();
        t.showPosition(t.startMs);
        if (t.originalSize > 0) {
            // Size scales with the share kept: a 10000000-byte file with 15000 of 60000 ms kept is
            // estimated at 2500000 bytes, computed in long arithmetic.
            t.estimatedSize = t.originalSize * t.minSpanMs / t.durationMs;
            t.sizeView.setText(Formatter.formatShortFileSize(t.getContext(), t.estimatedSize));
        }
        if (t.videoListener != null) {
            // When no file size is known, the listener gets the estimate set earlier, or 0.
            t.videoListener.onVideoTrimmed(t.startMs, t.endMs, t.estimatedSize);
        }
    }

    /** The seek bar moved; a move by the user is kept within the selected part. */
    public static void onSeekBarProgress(HgLVideoTrimmer t, int progress, boolean fromUser) {
        // Changes made by code, such as setProgressBarPosition, arrive here with fromUser false
        // and are ignored, so they cannot loop back.
        if (!fromUser || t.durationMs <= 0) {
            return;
        }
        // Steps become ms in long arithmetic so large durations cannot overflow int. For example,
        // with a maximum of 1000, step 500 of a 60000 ms video is 30000 ms.
        int time = (int) ((long) t.durationMs * progress / t.seekBar.getMax());
        // A position outside the part snaps the bar back to the nearer edge, and the player itself
        // only moves when the drag ends.
        if (time < t.startMs) {
            time = t.startMs;
            t.setProgressBarPosition(time);
        } else if (time > t.endMs) {
            time = t.endMs;
            t.setProgressBarPosition(time);
        }
        t.showPosition(time);
    }

    /** The user let go of the seek bar: the video is paused at that place. */
    public static void onSeekBarStopped(HgLVideoTrimmer t, SeekBar seekBar) {
        // The progress loop is stopped first so it cannot overwrite the bar with the old playing
        // position.
        t.handler.removeMessages(SHOW_PROGRESS);
        t.videoView.pause();
        t.playOverlay.setVisibility(View.VISIBLE);
        if (t.durationMs <= 0) {
            return;
        }
        int time = (int) ((long) t.durationMs * seekBar.getProgress() / seekBar.getMax());
        time = Math.max(t.startMs, Math.min(t.endMs, time));
        t.videoView.seekTo(time);
        t.showPosition(time);
        // Copies the player's position onto the seek bar only, without running the progress
        // listeners.
        t.setSeeking(false);
    }

    /** Playback reached time: shown, or, at the end of the part, playback stops there. */
    public static void updateProgress(HgLVideoTrimmer t, int time) {
        // At or past the end of the part, playback stops and the next play starts over, with the
        // bar left at its last position.
        if (time >= t.endMs) {
            t.handler.removeMessages(SHOW_PROGRESS);
            t.videoView.pause();
            t.playOverlay.setVisibility(View.VISIBLE);
            t.needsSeekToStart = true;
            return;
        }
        t.setProgressBarPosition(time);
        t.showPosition(time);
    }

    /** Folder the trimmer's own Save writes the trimmed file to, as the preview screen does. */
    public static String getSourcePath(HgLVideoTrimmer t) {
        // Ends with the separator so a file name can be appended directly.
        return JournalUtils.createFolderPath(t.getContext(), 1, "cropped") + File.separator;
    }

    private void setProgressBarPosition(int time) {
        if (durationMs > 0) {
            // Example: with a maximum of 1000, 15000 ms of a 60000 ms video puts the bar at 250.
            seekBar.setProgress((int) ((long) seekBar.getMax() * time / durationMs));
        }
    }

    private void showRange() {
        rangeView.setText(formatTime(startMs) + " - " + formatTime(endMs));
    }

    private void showPosition(int time) {
        positionView.setText(formatTime(time) + " / " + formatTime(durationMs));
    }

    private static String formatTime(int ms) {
        // Fractions of a second are dropped and minutes are not split into hours, so 75500 ms
        // shows 1:15 and 3725000 ms shows 62:05.
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
