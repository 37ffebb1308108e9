/*
 * Pauses the image loader while the list is dragged or flung, if the matching flag allows it, and
 * resumes it once scrolling stops, reporting the busy state to an optional loading callback. After
 * its own handling it passes every scroll event on to an optional wrapped listener, so another
 * listener, such as a paging one, still sees them.
 */
package app.paging;

import com.nostra13.universalimageloader.core.ImageLoader;
import app.ui.loading.LoadingListener;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Delegate instances of {@link RecyclerView.OnScrollListener} that you want to wrap so you can also watch their events.
 */
public class ForwardingScrollListener extends RecyclerView.OnScrollListener {
    public RecyclerView.OnScrollListener delegate;
    /**
     * Must be non-null; unlike the callback and the delegate it is never checked.
     */
    public ImageLoader presenter;
    public LoadingListener loadingCallback;
    /**
     * When a flag is false, that state leaves the loader running and the loading flag untouched.
     */
    public boolean allowDragLoad, allowSettleLoad;

    public ForwardingScrollListener(ImageLoader presenter, LoadingListener loadingCallback,
                                    boolean allowDragLoad, boolean allowSettleLoad,
                                    RecyclerView.OnScrollListener delegate) {
        this.presenter = presenter;
        this.loadingCallback = loadingCallback;
        this.allowDragLoad = allowDragLoad;
        this.allowSettleLoad = allowSettleLoad;
        this.delegate = delegate;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Example: allowDragLoad false and allowSettleLoad true keeps images loading while a
        // finger drags, but pauses them during a fling until IDLE resumes them.
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                presenter.resume();
                if(loadingCallback != null) loadingCallback.setLoading(false);
                break;
            case RecyclerView.SCROLL_STATE_SETTLING:
                if (allowSettleLoad) {
                    presenter.pause();// pauseWork
                    if(loadingCallback != null) loadingCallback.setLoading(true);
                }
                break;

            case RecyclerView.SCROLL_STATE_DRAGGING:
                if (allowDragLoad) {
                    presenter.pause(); //pauseWork
                    if(loadingCallback != null) loadingCallback.setLoading(true);
                }
                break;
            default:
                break;
        }

        if (delegate != null)
            delegate.onScrollStateChanged(recyclerView, newState);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (delegate != null)
            delegate.onScrolled(recyclerView, dx, dy);
    }

}
