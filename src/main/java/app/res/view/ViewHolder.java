/*
 * Passes the given View straight to the SelectableHolder constructor, adding no fields or
 * behavior.
 */
package app.res.view;

import app.ui.holder.SelectableHolder;

import android.view.View;

public class ViewHolder extends SelectableHolder {

    public ViewHolder(View v) {
        super(v);
    }


}
