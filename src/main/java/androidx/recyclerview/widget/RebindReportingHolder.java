/*
 * Lets a holder react when RecyclerView binds it again over an item it still shows. setFlags sees
 * the bound bit being set while isBound is still true, stores the flags and then calls onRebind.
 */
package androidx.recyclerview.widget;

import android.view.View;

/**
 * A ViewHolder that is told when RecyclerView binds it again while it still holds a bound item
 * (after a change notification or from the view cache), as opposed to a first bind of a fresh or
 * pooled holder. It sits in RecyclerView's package to override the package-private
 * {@link RecyclerView.ViewHolder#setFlags(int, int)} that Adapter.bindViewHolder calls before
 * onBindViewHolder.
 */
public abstract class RebindReportingHolder extends RecyclerView.ViewHolder {

    public RebindReportingHolder(View itemView) {
        super(itemView);
    }

    /**
     * Called just before onBindViewHolder when this holder is bound again.
     */
    public abstract void onRebind();

    @Override
    void setFlags(int flags, int mask) {
        // A pooled holder has its flags reset, so only a holder that is still bound is a rebind.
        boolean rebind = (flags & mask & FLAG_BOUND) != 0 && isBound();
        // isBound has to be read before this call, because afterwards the bound bit is set either
        // way.
        super.setFlags(flags, mask);
        if (rebind) {
            onRebind();
        }
    }
}
