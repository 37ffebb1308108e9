/*
 * Handles a pick from the mention suggestion list. It caches the chosen contact by profile id and
 * replaces the partly typed name after the nearest '@' with the display name and a space. It
 * rebuilds every existing foreground-colour span in blue at shifted positions, colours the new
 * mention, moves the cursor to the end and hides the suggestion list. An empty suggestion list
 * also hides it.
 */
package app.chat.ui;

import app.chat.message.Conversation;
import app.ui.adapter.ContactSuggestionAdapter;

import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.jallenor.android.journalism.ui.ChatFragment;

public class MentionSelectionListener implements ContactSuggestionAdapter.SuggestionListener {

    public final ChatFragment.MentionLoadTask owner;

    public MentionSelectionListener(ChatFragment.MentionLoadTask owner) {
        this.owner = owner;
    }

    /**
     * Suggestion Clicked Listener
     */
    @Override
    public void onItemClick(Conversation data) {
        // A suggestion without a profile id is ignored, and the text and the list are left as they
        // are.
        if (data != null && data.profileId != null) {
            owner.fragment.mentionCache.put(data.profileId, data);
            int posTrailingAt = owner.inputEditText.getSelectionStart();
            String text = String.valueOf(owner.inputEditText.getText());

            // walk back from the cursor to the '@' that started the mention
            int i = posTrailingAt - 1;
            int count = 0;
            // The loop stops at index 0 even when no '@' is found, so posLeadingAt is then 0.
            // count is the number of typed characters between the '@' and the cursor. For example,
            // "hi @jo" with the cursor at 6 gives posLeadingAt 3 and count 2.
            while (!"@".equalsIgnoreCase(String.valueOf(text.charAt(i))) && i > 0) {
                ++count;
                --i;
            }
            int posLeadingAt = i;

            String contentAfterMentionInsertion;
            // Text after the typed name is kept. In the example, with the name Joe, the result is
            // "hi @Joe " followed by whatever came after the cursor.
            if (posLeadingAt + 1 < text.length()) {
                contentAfterMentionInsertion = text.substring(0, posLeadingAt + 1) + data.displayName + " " +
                        text.substring(posLeadingAt + 1 + count);
            } else {
                contentAfterMentionInsertion = text.substring(0, posLeadingAt + 1) + data.displayName + " ";
            }
            SpannableString spanStringMentionName = new SpannableString(contentAfterMentionInsertion);
            Editable editableText = owner.inputEditText.getText();

            // Blue spans are rebuilt on the new string. Any span start or end after the '@' shifts
            // by the name length plus one for the space, less the typed characters it replaces.
            ForegroundColorSpan[] foregroundColorSpans = editableText
                    .getSpans(0, editableText.length(), ForegroundColorSpan.class);
            for (int spanIndex = 0; spanIndex < foregroundColorSpans.length; spanIndex++) {
                int spanStart = editableText.getSpanStart(foregroundColorSpans[spanIndex]);
                // In the example, Joe replacing jo shifts each later span position by 3 + 1 - 2 =
                // 2.
                if (spanStart > posLeadingAt) {
                    spanStart += data.displayName.length() + 1 - count;
                }
                int spanEnd = editableText.getSpanEnd(foregroundColorSpans[spanIndex]);
                if (spanEnd > posLeadingAt) {
                    spanEnd += data.displayName.length() + 1 - count;
                }
                spanStringMentionName.setSpan(new ForegroundColorSpan(Color.BLUE), spanStart, spanEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // The mention span runs from the '@' to the end of the name and leaves out the
            // trailing space; in the example that is 3 to 7.
            spanStringMentionName.setSpan(new ForegroundColorSpan(Color.BLUE), posLeadingAt,
                    posLeadingAt + 1 + data.displayName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            owner.inputEditText.setText(spanStringMentionName);
            // The cursor goes to the end of the whole text, past any trailing text, not just past
            // the mention.
            owner.inputEditText.setSelection(owner.inputEditText.getText().length());
            owner.fragment.setRecyclerVisible(false, owner.recyclerView);
        }
    }

    @Override
    public void onEmpty() {
        owner.fragment.setRecyclerVisible(false, owner.recyclerView);
    }
}
