/*
 * Turns touches on a RecyclerView into row taps and long presses. A GestureDetector sees each
 * intercepted event; the row under the touch point is found by coordinates and its adapter
 * position goes to the listener. The listener passed in must be a MessageClickListener, since both
 * callbacks cast it to that type.
 */
package app.ui.touch;

import app.chat.ui.MessageClickListener;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Forwards taps and long presses on RecyclerView rows to an ItemClickListener.
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    public GestureDetector gestureDetector;
    public ItemClickListener itemListener;

    /**
     * Listener for row clicks; implementations are handled as MessageClickListener
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    /**
     * Constructor to fill in values
     * @param context The Context
     * @param recyclerView The recyclerView
     * @param clickListener The ItemClickListener
     */
    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ItemClickListener clickListener) {
        itemListener = clickListener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true marks a finished single tap, which is what makes
                // onInterceptTouchEvent report a click.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Long presses reach the listener from here, not from onInterceptTouchEvent; a
                // press over empty space finds no child and is ignored.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && clickListener != null) {
                    int pos = recyclerView.getChildAdapterPosition(child);
                    ((MessageClickListener) clickListener).onItemLongClick(child, pos);
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // The && short-circuits, so the detector is fed only while a row is under the touch and a
        // listener is set; it returns true on a tap's up event.
        if (child != null && itemListener != null && gestureDetector.onTouchEvent(e)) {
            int pos = rv.getChildAdapterPosition(child);
            ((MessageClickListener) itemListener).onItemClick(child, pos);
        }

        // Returning false never takes over the gesture, so scrolling and the rows' own touch
        // handling still go ahead.
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {

    }
}
