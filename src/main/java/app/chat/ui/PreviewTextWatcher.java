/*
 * Watches a text field on PreviewScreenActivity, copying each non-empty value into urlView and
 * debouncing typingRunnable on the activity's handler. onTextChanged cancels the pending run, and
 * afterTextChanged reposts it after typingDelayMs. Clearing the field hides urlInfoContainer and
 * finishes the activity with RESULT_CANCELED.
 */
package app.chat.ui;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.jallenor.android.journalism.ui.PreviewScreenActivity;

public class PreviewTextWatcher implements TextWatcher {
    public final PreviewScreenActivity s;
    public PreviewTextWatcher(PreviewScreenActivity activity){
        this.s=activity;
    }
    @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
    /**
     * The parameter s shadows the field of the same name here, hence this.s below.
     */
    @Override public void onTextChanged(CharSequence s, int st, int b, int c) {
        // Cancelled on every change and reposted after it, so typingRunnable runs only once edits
        // pause for typingDelayMs.
        this.s.handler.removeCallbacks(this.s.typingRunnable);
    }
    @Override public void afterTextChanged(Editable e) {
        if(e.length()>0) {
            s.urlView.setText(e);
            s.handler.postDelayed(s.typingRunnable, s.typingDelayMs);
        }else{
            s.urlInfoContainer.setVisibility(View.GONE);
            // An empty field ends the screen, and no typingRunnable is pending because
            // onTextChanged has already removed it.
            s.setResult(Activity.RESULT_CANCELED);
            s.finish();
        }
    }

}
