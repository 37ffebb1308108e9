/*
 * Base view holder giving an empty onRebind, so subclasses override it only when they need
 * rebinding work.
 */
package app.ui.holder;

import android.view.View;

import androidx.recyclerview.widget.RebindReportingHolder;

public abstract class RebindableHolder extends RebindReportingHolder implements Rebindable {
    public RebindableHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void onRebind() {
    }
}
