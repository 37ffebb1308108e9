package app.chat.ui;

import java.util.TimerTask;

/**
 * The editor's periodic tick. It writes nothing: a draft is saved once, in onPause, and saveDraft
 * clears shouldAutoSave after each save, so a timed save here would stop that one from happening.
 */
public class NoOpTimerTask extends TimerTask {

    public final BlogPostFragment fragment;

    public NoOpTimerTask(BlogPostFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
    }
}
