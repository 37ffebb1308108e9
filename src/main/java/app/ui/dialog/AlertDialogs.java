package app.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Message bar shown at the bottom of a screen: a line of text, an optional action caption and a
 * colour by style. The bar hides itself after its duration or when the action is tapped; only one
 * bar is shown in a screen at a time.
 */
public class AlertDialogs {

    /**
     * Background colour of the bar.
     */
    public enum AlertStyle {
        DEFAULT(0xFF323232),
        ALERT(0xFFD32F2F),
        INFO(0xFF1976D2);

        public final int color;

        AlertStyle(int color) {
            this.color = color;
        }
    }

    /**
     * Called on the main thread when the action caption of a bar is tapped, before the bar hides.
     * No token is attached to a bar, so the argument is null.
     */
    public interface AlertCallback {
        void onAction(Parcelable token);
    }

    public static class AlertBuilder {

        /** Marks the bars this class adds, so a new bar replaces the one already shown. */
        private static final Object BAR_TAG = new Object();

        /** 3.5 seconds when no duration is set. */
        private static final short DEFAULT_DURATION = 3500;

        public String message;
        public AlertCallback callback;

        private final Context context;
        private final Activity activity;
        private final View parent;
        private short duration = DEFAULT_DURATION;
        private int actionResId;
        private AlertStyle style = AlertStyle.DEFAULT;
        private View bar;

        /**
         * The bar goes to the bottom of the activity's content.
         */
        public AlertBuilder(Activity activity) {
            this.context = activity;
            this.activity = activity;
            this.parent = null;
        }

        /**
         * The bar goes to the bottom of the window that holds parent, for example a dialog's.
         */
        public AlertBuilder(Context context, View parent) {
            this.context = context;
            this.activity = null;
            this.parent = parent;
        }

        /**
         * How long the bar stays, in milliseconds.
         */
        public AlertBuilder setDuration(short duration) {
            this.duration = duration;
            return this;
        }

        /**
         * The action caption, as a string resource id. 0 shows no action.
         */
        public AlertBuilder setActionText(int resId) {
            this.actionResId = resId;
            return this;
        }

        public AlertBuilder setStyle(AlertStyle style) {
            this.style = style;
            return this;
        }

        /**
         * Shows message in a new bar, replacing any bar already at the bottom of the screen.
         * Does nothing when the screen has no content view.
         */
        public void show() {
            ViewGroup container = findContainer();
            if (container == null) {
                return;
            }
            for (int i = container.getChildCount() - 1; i >= 0; i--) {
                View child = container.getChildAt(i);
                if (child.getTag() == BAR_TAG) {
                    child.animate().cancel();
                    container.removeView(child);
                }
            }

            int padding = toPx(14);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setBackgroundColor(style.color);
            layout.setPadding(padding, padding, padding, padding);
            layout.setTag(BAR_TAG);
            layout.setClickable(true);

            TextView messageView = new TextView(context);
            messageView.setText(message);
            messageView.setTextColor(Color.WHITE);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            layout.addView(messageView, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            if (actionResId != 0) {
                TextView actionView = new TextView(context);
                actionView.setText(context.getString(actionResId).toUpperCase());
                actionView.setTextColor(Color.WHITE);
                actionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                actionView.setPadding(padding, 0, 0, 0);
                final AlertCallback actionCallback = callback;
                actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionCallback != null) {
                            actionCallback.onAction(null);
                        }
                        hide();
                    }
                });
                layout.addView(actionView, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            container.addView(layout, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM));
            bar = layout;
            layout.setAlpha(0f);
            layout.animate().alpha(1f).setDuration(200);
            final View shown = layout;
            layout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (bar == shown) {
                        hide();
                    }
                }
            }, duration);
        }

        private void hide() {
            final View shown = bar;
            bar = null;
            if (shown == null || !(shown.getParent() instanceof ViewGroup)) {
                return;
            }
            shown.animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    if (shown.getParent() instanceof ViewGroup) {
                        ((ViewGroup) shown.getParent()).removeView(shown);
                    }
                }
            });
        }

        private ViewGroup findContainer() {
            View content;
            if (activity != null) {
                content = activity.findViewById(android.R.id.content);
            } else if (parent != null) {
                content = parent.getRootView().findViewById(android.R.id.content);
            } else {
                content = null;
            }
            return content instanceof ViewGroup ? (ViewGroup) content : null;
        }

        private int toPx(int dp) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                    context.getResources().getDisplayMetrics());
        }
    }
}
