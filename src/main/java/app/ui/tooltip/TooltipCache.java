/*
 * Holds two fixed close flags. With the constructor private, DEFAULT is the only instance, and
 * TooltipController reads the package-private flags directly.
 */
package app.ui.tooltip;

/**
 * Which touches close a tooltip. A touch outside the tooltip still reaches the screen below.
 */
public class TooltipCache {

    /** Any touch, on the tooltip or elsewhere, closes it. */
    public static final TooltipCache DEFAULT = new TooltipCache(true, true);

    final boolean closeOnTouchInside;
    final boolean closeOnTouchOutside;

    private TooltipCache(boolean closeOnTouchInside, boolean closeOnTouchOutside) {
        this.closeOnTouchInside = closeOnTouchInside;
        this.closeOnTouchOutside = closeOnTouchOutside;
    }
}
