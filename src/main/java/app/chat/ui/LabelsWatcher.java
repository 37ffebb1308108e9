package app.chat.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Shows the labels' clear button while the labels field holds text and hides it once it is empty.
 */
public class LabelsWatcher implements TextWatcher {

    public final BlogPostFragment fragment;

    public LabelsWatcher(BlogPostFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (fragment.labelsClearButton != null) {
            fragment.labelsClearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }
}
