package app.chat.ui;

import app.chat.message.Conversation;
import app.ui.adapter.ContactSuggestionAdapter;

import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.jallenor.android.journalism.ui.PreviewScreenActivity;

/**
 * The preview screen's counterpart of MentionSelectionListener: replaces the partial name typed
 * after '@' in the caption with the picked member's display name plus a space, colours every
 * mention blue, and remembers the member so the caption's names can be turned back into
 * addresses. The suggestion list is hidden after a pick and when nothing matches.
 */
public class MentionSuggestionListener implements ContactSuggestionAdapter.SuggestionListener {

    public final PreviewScreenActivity.ContactLoadTask owner;

    public MentionSuggestionListener(PreviewScreenActivity.ContactLoadTask owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(Conversation data) {
        if (data == null || data.profileId == null || owner.editText == null) {
            return;
        }
        // The task is built with the activity as its context.
        PreviewScreenActivity activity = (PreviewScreenActivity) owner.context;
        if (activity.conversationCache != null) {
            activity.conversationCache.put(data.profileId, data);
        }

        int posTrailingAt = owner.editText.getSelectionStart();
        String text = String.valueOf(owner.editText.getText());
        if (posTrailingAt <= 0 || posTrailingAt > text.length()) {
            return;
        }

        // Walks back from the cursor to the '@'; count is the number of characters typed after
        // it. "hi @jo" with the cursor at 6 gives '@' at 3 and count 2.
        int i = posTrailingAt - 1;
        int count = 0;
        while (text.charAt(i) != '@' && i > 0) {
            ++count;
            --i;
        }
        int posLeadingAt = i;

        String replaced;
        if (posLeadingAt + 1 < text.length()) {
            replaced = text.substring(0, posLeadingAt + 1) + data.displayName + " "
                    + text.substring(posLeadingAt + 1 + count);
        } else {
            replaced = text.substring(0, posLeadingAt + 1) + data.displayName + " ";
        }
        SpannableString mentioned = new SpannableString(replaced);
        Editable editable = owner.editText.getText();

        // Spans after the '@' move by what the name and space add over the typed characters.
        int shift = data.displayName.length() + 1 - count;
        ForegroundColorSpan[] spans = editable.getSpans(0, editable.length(), ForegroundColorSpan.class);
        for (ForegroundColorSpan span : spans) {
            int spanStart = editable.getSpanStart(span);
            int spanEnd = editable.getSpanEnd(span);
            if (spanStart > posLeadingAt) {
                spanStart += shift;
            }
            if (spanEnd > posLeadingAt) {
                spanEnd += shift;
            }
            if (spanEnd <= mentioned.length()) {
                mentioned.setSpan(new ForegroundColorSpan(Color.BLUE), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // The '@' and the name, not the trailing space.
        mentioned.setSpan(new ForegroundColorSpan(Color.BLUE), posLeadingAt,
                posLeadingAt + 1 + data.displayName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        owner.editText.setText(mentioned);
        owner.editText.setSelection(owner.editText.getText().length());
        PreviewScreenActivity.setSuggestionVisibility(activity, false, owner.recyclerView);
    }

    @Override
    public void onEmpty() {
        PreviewScreenActivity.setSuggestionVisibility((PreviewScreenActivity) owner.context, false, owner.recyclerView);
    }
}
