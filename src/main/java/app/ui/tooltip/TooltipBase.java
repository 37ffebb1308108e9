package app.ui.tooltip;

/**
 * A tooltip as its callbacks see it. TooltipController is the one implementation; callbacks cast
 * to it to read the tooltip's id.
 */
public interface TooltipBase {
}
