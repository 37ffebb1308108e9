package app.ui.tooltip;

/**
 * Side of the anchor on which a tooltip is placed. A tooltip that does not fit on that side goes
 * to the opposite one.
 */
public enum TooltipGravity {
    RIGHT
}
