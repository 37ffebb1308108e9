package app.chat.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.jallenor.android.enterprisechat.R;

/**
 * Base of the snap editor pages: a captured or picked file (argument "file_path") with a caption
 * field. Leaving the page asks first whether to discard the file: the answer comes to
 * onPositiveClick (discard), onNegativeClick (keep editing) or, when the question is dismissed,
 * onNeutralClick. In preview mode (argument "preview") the page is left at once.
 */
public abstract class SnapEditFragment extends Fragment {
    /** Set by the page once its view exists; watched by mCaptionWatcher. */
    public EditText mCaptionInput;

    public final TextWatcher mCaptionWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            onCaptionChanged(s.toString());
        }
    };

    public final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle args = getArguments();
            if (args != null && args.getBoolean("preview")) {
                onPositiveClick(mCaptionInput);
                return;
            }
            new AlertDialog.Builder(requireActivity())
                    .setMessage(R.string.snap_discard_message)
                    .setPositiveButton(R.string.snap_discard, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onPositiveClick(mCaptionInput);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onNegativeClick(mCaptionInput);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            onNeutralClick(mCaptionInput);
                        }
                    })
                    .show();
        }
    };

    /** Path of the file on show, from the argument "file_path". */
    public String getVideoPath() {
        Bundle args = getArguments();
        return args != null ? args.getString("file_path") : null;
    }

    public abstract void onCaptionChanged(String caption);

    public abstract void onPositiveClick(View captionView);

    public abstract void onNegativeClick(View captionView);

    public abstract void onNeutralClick(View captionView);
}
