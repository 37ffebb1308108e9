/*
 * show defers to the anchor's message queue. showBeside then builds a text bubble with an optional
 * arrow and places it to the right of the anchor, or to its left when the right has no room. It
 * opens the bubble in a non-focusable PopupWindow and starts the timeout. Touches and the timeout
 * go through close, which reports onTooltipClose once and dismisses the popup. The dismiss
 * listener cancels the timeout and reports onTooltipHidden. The closing flag is never reset.
 */
package app.ui.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * One tooltip: a bubble with the builder's text in a popup window beside its anchor view. It
 * closes on the touches of the builder's close policy or when its time runs out, and reports each
 * step to the builder's callback.
 */
public class TooltipController implements TooltipBase {

    private static final int BUBBLE_COLOR = 0xE6212121;

    /** The id the builder was created with. */
    public final int tooltipId;

    private final Context context;
    private final TooltipBuilder builder;
    /**
     * Main-looper handler, so the timeout's close runs on the UI thread, the same thread as the
     * popup.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            close(false, false);
        }
    };
    private PopupWindow popup;
    /**
     * Set by the first close and never cleared, so onTooltipClose is reported at most once per
     * controller.
     */
    private boolean closing;

    public TooltipController(Context context, TooltipBuilder builder) {
        this.context = context;
        this.builder = builder;
        this.tooltipId = builder.id;
    }

    /**
     * Shows the tooltip once the anchor has been laid out.
     */
    public void show() {
        final View anchor = builder.anchor;
        if (anchor == null) {
            failed();
            return;
        }
        // Posting runs showBeside after the anchor's pending layout, so its size and screen
        // position are known.
        anchor.post(new Runnable() {
            @Override
            public void run() {
                showBeside(anchor);
            }
        });
    }

    private void showBeside(View anchor) {
        // An anchor that is not attached to a window or not visible gives the popup nothing to
        // attach to.
        if (anchor.getWindowToken() == null || !anchor.isShown()) {
            failed();
            return;
        }
        int padding = toPx(10);
        TextView textView = new TextView(context);
        textView.setText(builder.text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setPadding(padding, padding, padding, padding);
        GradientDrawable bubble = new GradientDrawable();
        bubble.setColor(BUBBLE_COLOR);
        bubble.setCornerRadius(toPx(6));
        textView.setBackground(bubble);
        if (builder.maxWidth > 0) {
            textView.setMaxWidth(builder.maxWidth);
        }
        // Measured with no limit, so the width is the text's natural width, capped by setMaxWidth
        // when set.
        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        int arrowWidth = builder.showArrow ? toPx(8) : 0;
        int arrowHeight = toPx(14);
        // Example at density 2: a 120 x 40 px bubble with an arrow (16 x 28 px) gives width 136
        // and height 40. Without an arrow the height is still at least 28.
        int width = textView.getMeasuredWidth() + arrowWidth;
        int height = Math.max(textView.getMeasuredHeight(), arrowHeight);

        View root = anchor.getRootView();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // RIGHT is the only gravity; without room there the tooltip goes to the left.
        boolean onRight = location[0] + anchor.getWidth() + width <= root.getWidth()
                || location[0] - width < 0;
        int x = onRight ? location[0] + anchor.getWidth() : location[0] - width;
        int y = location[1] + anchor.getHeight() / 2 - height / 2;
        // Centred on the anchor vertically, then clamped so the bubble stays inside the root
        // view's height.
        y = Math.max(0, Math.min(y, root.getHeight() - height));

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        View arrow = null;
        if (builder.showArrow) {
            Path path = new Path();
            // The arrow's tip points at the anchor: it sits at x 0 when the bubble is on the
            // right, and at arrowWidth when it is on the left.
            if (onRight) {
                path.moveTo(arrowWidth, 0);
                path.lineTo(0, arrowHeight / 2f);
                path.lineTo(arrowWidth, arrowHeight);
            } else {
                path.moveTo(0, 0);
                path.lineTo(arrowWidth, arrowHeight / 2f);
                path.lineTo(0, arrowHeight);
            }
            path.close();
            ShapeDrawable shape = new ShapeDrawable(new PathShape(path, arrowWidth, arrowHeight));
            shape.getPaint().setColor(BUBBLE_COLOR);
            arrow = new View(context);
            arrow.setBackground(shape);
        }
        if (arrow != null && onRight) {
            layout.addView(arrow, new LinearLayout.LayoutParams(arrowWidth, arrowHeight));
        }
        layout.addView(textView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (arrow != null && !onRight) {
            layout.addView(arrow, new LinearLayout.LayoutParams(arrowWidth, arrowHeight));
        }

        final TooltipCache policy = builder.closePolicy;
        // Not focusable, so the window below keeps focus.
        popup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setAnimationStyle(android.R.style.Animation_Toast);
        // Outside touches are delivered, as ACTION_OUTSIDE, only when the policy closes on them.
        popup.setOutsideTouchable(policy != null && policy.closeOnTouchOutside);
        popup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    if (policy != null && policy.closeOnTouchOutside) {
                        close(true, false);
                    }
                    return false;
                }
                // Touches inside are consumed whether or not they close the tooltip.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (policy != null && policy.closeOnTouchInside) {
                        close(true, true);
                    }
                    return true;
                }
                return false;
            }
        });
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // A dismissal by any path removes a pending timeout, so the timeout can't run
                // after the tooltip is gone.
                handler.removeCallbacks(timeout);
                if (builder.callback != null) {
                    builder.callback.onTooltipHidden(TooltipController.this);
                }
            }
        });
        // x and y are screen coordinates; NO_GRAVITY places the popup's top-left corner there.
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        if (builder.callback != null) {
            builder.callback.onTooltipShown(this);
        }
        if (builder.duration > 0) {
            handler.postDelayed(timeout, builder.duration);
        }
    }

    private void close(boolean fromUser, boolean containsTouch) {
        if (popup == null || !popup.isShowing() || closing) {
            return;
        }
        // Set before the callback, so a close triggered from onTooltipClose returns early.
        closing = true;
        if (builder.callback != null) {
            builder.callback.onTooltipClose(this, fromUser, containsTouch);
        }
        popup.dismiss();
    }

    private void failed() {
        if (builder.callback != null) {
            builder.callback.onTooltipFailed(this);
        }
    }

    /**
     * Truncates: 10 dp at density 1.5 is 15 px, and 6 dp at density 1.75 is 10 px.
     */
    private int toPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
