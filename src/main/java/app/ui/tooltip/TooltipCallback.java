package app.ui.tooltip;

/**
 * Events of one tooltip, called on the main thread. Set as TooltipBuilder.callback.
 */
public interface TooltipCallback {

    /**
     * The tooltip is closing: by a touch (fromUser true; containsTouch true when the touch was on
     * the tooltip) or because its time ran out (both false).
     */
    void onTooltipClose(TooltipBase tooltip, boolean fromUser, boolean containsTouch);

    /** The tooltip could not be shown: its anchor is missing or not on screen. */
    void onTooltipFailed(TooltipBase tooltip);

    /** The tooltip is on screen. */
    void onTooltipShown(TooltipBase tooltip);

    /** The tooltip has left the screen after a close. */
    void onTooltipHidden(TooltipBase tooltip);
}
