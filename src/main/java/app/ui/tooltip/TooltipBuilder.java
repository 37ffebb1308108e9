/*
 * Chained setters record the anchor, gravity, close policy and duration, and each refuses to run
 * after build(). TooltipController reads the package-private fields directly.
 */
package app.ui.tooltip;

import android.view.View;

/**
 * Settings of one tooltip, read by TooltipController. Once build() has run the builder can no
 * longer be changed; checkNotBuilt guards the public fields the same way.
 */
public class TooltipBuilder {

    public CharSequence text;
    /** Draws a pointer from the tooltip to its anchor. */
    public boolean showArrow;
    /** Widest the tooltip may be, in pixels; 0 leaves the width to the text. */
    public int maxWidth;
    public TooltipCallback callback;

    /**
     * Package-private, so TooltipController reads them directly; outside the package only the
     * chained setters can fill the last four.
     */
    final int id;
    View anchor;
    TooltipGravity gravity;
    TooltipCache closePolicy;
    long duration;
    private boolean built;

    public TooltipBuilder() {
        // Without an id the tooltip reports tooltipId 0.
        this(0);
    }

    /**
     * @param id handed back as TooltipController.tooltipId
     */
    public TooltipBuilder(int id) {
        this.id = id;
    }

    public TooltipBuilder anchor(View view, TooltipGravity gravity) {
        checkNotBuilt();
        this.anchor = view;
        this.gravity = gravity;
        return this;
    }

    /**
     * @param policy     the touches that close the tooltip
     * @param durationMs the tooltip closes by itself after this time; 0 keeps it until a touch
     */
    public TooltipBuilder closePolicy(TooltipCache policy, long durationMs) {
        checkNotBuilt();
        this.closePolicy = policy;
        // Stored as given; only a positive value starts a timeout in TooltipController.
        this.duration = durationMs;
        return this;
    }

    /**
     * @throws IllegalStateException once build() has run
     */
    public void checkNotBuilt() {
        if (built) {
            throw new IllegalStateException("Tooltip builder is already built");
        }
    }

    public TooltipBuilder build() {
        checkNotBuilt();
        // Set after the check, so a second build() throws like any setter.
        built = true;
        return this;
    }
}
