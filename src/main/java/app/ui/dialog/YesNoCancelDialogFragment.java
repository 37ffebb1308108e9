/*
 * Shows a dialog with an optional title, a message and up to three text buttons taken from a
 * custom layout rather than AlertDialog's own buttons. newInstance packs the texts into the
 * fragment arguments and passes the click listener to the constructor, which keeps it only through
 * a WeakReference. onCreateDialog reads the texts back, shows each button whose text is non-null
 * and wires its click to the matching listener callback followed by dismiss. It hides the footer
 * when no button has text.
 */
package app.ui.dialog;

import app.helpers.AppUtils;
import com.jallenor.android.enterprisechat.R;
import app.res.ViewIds;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.lang.ref.WeakReference;

public class YesNoCancelDialogFragment extends DialogFragment {

    /**
     * Both constructors replace this with a WeakReference, so it is never null afterwards. get()
     * still returns null once the listener has been collected, or always when the no-argument
     * constructor was used.
     */
    public WeakReference<DialogClickListener> listener = null;
    /**
     * These views are looked up again from the freshly inflated layout on each onCreateDialog call
     * and are null before the first one.
     */
    public TextView messageView;
    public TextView positiveButton;
    public TextView negativeButton;
    public TextView neutralButton;
    public RelativeLayout footerLayout;
    /**
     * Filled in onCreateDialog. A key missing from the bundle read there leaves the field's
     * previous value in place.
     */
    public String title, message;
    public String positiveText, negativeText, neutralText;

    public interface DialogClickListener {

        void onPositiveClick(View view);

        void onNegativeClick(View view);

        void onNeutralClick(View view);
    }

    /**
     * The framework recreates fragments through this constructor, so a recreated dialog has no
     * listener and its buttons only dismiss.
     */
    public YesNoCancelDialogFragment() {
        this.listener = new WeakReference<>(null);
    }

    /**
     * Used by newInstance. The listener is held weakly, so the caller must keep its own strong
     * reference for clicks to be delivered.
     */
    @SuppressLint("ValidFragment")
    public YesNoCancelDialogFragment(DialogClickListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    public static YesNoCancelDialogFragment newInstance(DialogClickListener listener, String title, String message,
            String yes, String no, String neutral) {

        // The keys title, message, yes, no and neutral are the ones onCreateDialog reads back. A
        // null text is stored as null and later hides the matching button.
        Bundle bundle = AppUtils.bundleTwoPairs("title", title, "message", message);
        bundle.putString("yes", yes);
        bundle.putString("no", no);
        bundle.putString("neutral", neutral);

        YesNoCancelDialogFragment fragment = new YesNoCancelDialogFragment(listener);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without saved state, the texts come from the arguments set in newInstance
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        // A non-null saved-state bundle is read instead of the arguments. Texts are restored only
        // if it carries the same keys; otherwise the fields keep what they already held.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("title")) {
                title = savedInstanceState.getString("title");
            }
            if (savedInstanceState.containsKey("message")) {
                message = savedInstanceState.getString("message");
            }
            if (savedInstanceState.containsKey("yes")) {
                positiveText = savedInstanceState.getString("yes");
            }
            if (savedInstanceState.containsKey("no")) {
                negativeText = savedInstanceState.getString("no");
            }
            if (savedInstanceState.containsKey("neutral")) {
                neutralText = savedInstanceState.getString("neutral");
            }
        }
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the view is attached to the dialog afterwards
        // through setView.
        View customLayout = inflater.inflate(R.layout.yes_no_cancel_dialog, null);

        messageView = customLayout.findViewById(ViewIds.dialog_message);
        positiveButton = customLayout.findViewById(ViewIds.positive);
        negativeButton = customLayout.findViewById(ViewIds.negative);
        neutralButton = customLayout.findViewById(ViewIds.neutral);
        footerLayout = customLayout.findViewById(ViewIds.footer_button);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setInverseBackgroundForced(true);

        if (this.title != null) {
            builder.setTitle(this.title);
        }

        // A null or empty message keeps whatever text the layout defines for the message view.
        if (this.message != null && !this.message.isEmpty()) {
            messageView.setText(this.message);
        }

        // Any non-null text, even an empty one, shows the button. A click first notifies the
        // listener if it is still reachable, then always dismisses the dialog.
        if (this.positiveText != null) {
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setText(this.positiveText);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogClickListener clickListener = listener.get();
                    if (clickListener != null) {
                        clickListener.onPositiveClick(v);
                    }
                    dismiss();
                }
            });
        } else {
            positiveButton.setVisibility(View.GONE);
        }

        if (this.negativeText != null) {
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(this.negativeText);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogClickListener clickListener = listener.get();
                    if (clickListener != null) {
                        clickListener.onNegativeClick(v);
                    }
                    dismiss();
                }
            });
        } else {
            negativeButton.setVisibility(View.GONE);
        }

        if (this.neutralText != null) {
            neutralButton.setVisibility(View.VISIBLE);
            neutralButton.setText(this.neutralText);
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogClickListener clickListener = listener.get();
                    if (clickListener != null) {
                        clickListener.onNeutralClick(v);
                    }
                    dismiss();
                }
            });
        } else {
            neutralButton.setVisibility(View.GONE);
        }

        // With all three texts null every button is already GONE, so the footer container is
        // hidden as well. The null check covers a layout that has no footer view.
        if (neutralText == null && positiveText == null && negativeText == null) {
            if (footerLayout != null) {
                footerLayout.setVisibility(View.GONE);
            }
        }

        AlertDialog dialog = builder.create();
        // The custom view is set with zero spacing on all four sides.
        dialog.setView(customLayout, 0, 0, 0, 0);
        return dialog;
    }
}
