/*
 * View holder that prepares a selection background: an accent-colored drawable for the activated
 * state and nothing for any other state.
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.R;

public class SelectableHolder extends RebindableHolder implements Rebindable {

    /**
     * The background the view has after the flag check; with the flag false, this is the view's
     * own background.
     */
    public Drawable defaultBackground;

    public boolean useAccentBackground = false;

    public SelectableHolder(final View itemView) {
        super(itemView);

        final Context context = itemView.getContext();

        final TypedValue typedValue = new TypedValue();
        // Resolves the theme's colorAccent so that the activated state uses the app's accent
        // color.
        context.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        final ColorDrawable colorDrawable = new ColorDrawable(typedValue.data);

        final StateListDrawable stateListDrawable = new StateListDrawable();

        int sdk = android.os.Build.VERSION.SDK_INT;

        stateListDrawable.addState(new int[]{android.R.attr.state_activated}, colorDrawable);
        // The wildcard matches every other state and draws nothing; it must come after the
        // activated entry because the first matching state wins.
        stateListDrawable.addState(StateSet.WILD_CARD, null);

        // The flag is read while the constructor runs, when it still holds its initial false, so
        // changing it afterwards does not affect the background set here.
        if (useAccentBackground)
            itemView.setBackground(stateListDrawable);

        defaultBackground = itemView.getBackground();

        if (!useAccentBackground)
            itemView.setBackground(defaultBackground);
    }
}
