/*
 * Drives the @-mention suggestion list of a PreviewScreenActivity from edits to its message text.
 * Each edit reaches onTextChanged, which works out whether the cursor sits in a word that begins
 * with '@' and holds no whitespace. If so, it filters the ContactSuggestionAdapter of
 * activity.suggestionList by the letters after the '@'; otherwise it hides the list. A lone '@'
 * typed at the start of a word instead starts the activity's ContactLoadTask for the conversation
 * in singleSelectedCid. All state lives in the shared activity fields, and the watcher keeps none
 * of its own.
 */
package app.chat.ui;

import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import app.ui.adapter.ContactSuggestionAdapter;
import com.jallenor.android.journalism.ui.PreviewScreenActivity;

public class MentionTextWatcher implements TextWatcher {

    /**
     * Host screen whose singleSelectedCid, suggestionList, messageInput and context fields the
     * branches below read.
     */
    public final PreviewScreenActivity activity;

    public MentionTextWatcher(PreviewScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String actualMessage = activity.singleSelectedCid;
        // Nothing is shown or filtered while activity.singleSelectedCid is null or contains "_1_1_".
        if (actualMessage == null || actualMessage.contains("_1_1_")) {
            return;
        }

        // Also returns when the id is blank after trimming or the new text is null.
        String mentionText = activity.singleSelectedCid;
        if (mentionText == null || "".equalsIgnoreCase(mentionText.trim())
                || mentionText.contains("_1_1_") || s == null) {
            return;
        }

        if (String.valueOf(s).isEmpty()) {
            activity.setViewVisibility(false, activity.suggestionList); // empty
        } else if (s.length() <= start && (s.length() != 1 || start != 0)) {
            // text removed at the end: filter on the word after the nearest '@'
            if (start > 0) {
                // Walks back from start - 1, counting characters until an '@' is met; reaching the
                // start of the text or a whitespace character first resets index to 0. Example:
                // deleting 'o' from "hi @jo" gives s "hi @j" and start 5; charAt(4) is 'j', so
                // index becomes 1, then charAt(3) is '@', so the term is subSequence(4, 5), which
                // is "j".
                int index = 0;
                while (!"@".equalsIgnoreCase(String.valueOf(s.charAt(start - index - 1)))) {
                    index++;
                    if (start - index - 1 < 0
                            || "".equalsIgnoreCase(String.valueOf(s.charAt(start - index - 1)).trim())) {
                        index = 0;
                        break;
                    }
                }
                if (index > 0) {
                    String con = String.valueOf(s.subSequence(start - index, start));
                    String searchTerm = con;
                    if ("null".equalsIgnoreCase(searchTerm) || activity.suggestionList.getAdapter() == null) {
                        return;
                    }

                    if (!activity.suggestionList.isShown()) {
                        activity.suggestionList.setVisibility(View.VISIBLE);
                    }
                    ((ContactSuggestionAdapter) activity.suggestionList.getAdapter()).getFilter().filter(searchTerm);
                } else if ("@".equalsIgnoreCase(String.valueOf(s.charAt(start - 1)))) {
                    // The deletion left the text ending in '@', so an empty filter shows every
                    // suggestion.
                    if (activity.suggestionList.getAdapter() != null) {
                        ((ContactSuggestionAdapter) activity.suggestionList.getAdapter()).getFilter().filter("");
                    }
                } else {
                    activity.setViewVisibility(false, activity.suggestionList);
                }
            } else {
                activity.setViewVisibility(false, activity.suggestionList);
            }
        } else if ("@".equalsIgnoreCase(String.valueOf(s.charAt(start)))) {
            // Inserted text begins with '@'. When it comes directly after a non-whitespace
            // character, as in "mail@", it is not treated as a mention.
            if (start > 0 && !"".equalsIgnoreCase(String.valueOf(s.charAt(start - 1)).trim())) {
                activity.setViewVisibility(false, activity.suggestionList); // '@' typed right after other text
            } else if (before == 0 && count == 1) {
                // A single '@' typed with nothing replaced loads the members of the conversation
                // singleSelectedCid for activity.messageInput on the thread pool, off the UI thread.
                activity.new ContactLoadTask(activity.context, activity.suggestionList, activity.messageInput).executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR, activity.singleSelectedCid);

            } else if (count > 1) {
                // Pasted or multi-character input such as "@jo" gives the term "jo", taken from
                // start + 1 up to start + count; the filter runs only while the list is already
                // shown.
                CharSequence con = s.subSequence(start + 1, start + count);
                String searchTerm = String.valueOf(con);
                if (!"null".equalsIgnoreCase(searchTerm)
                        && activity.suggestionList.getAdapter() != null) {
                    if (activity.suggestionList.isShown()) {
                        ((ContactSuggestionAdapter) activity.suggestionList
                                .getAdapter()).getFilter().filter(searchTerm);
                    }
                }
            } else {
                // Remaining cases, where count is at most 1 but text was also replaced or removed:
                // the shown list is reused with an empty filter, and contacts are loaded when the
                // list is hidden or has no adapter.
                if (activity.suggestionList.getAdapter() != null && activity.suggestionList.isShown()) {
                    ((ContactSuggestionAdapter) activity.suggestionList.getAdapter()).getFilter().filter("");
                } else {
                    activity.new ContactLoadTask(activity.context, activity.suggestionList, activity.messageInput).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, activity.singleSelectedCid);
                }
            }
        } else if (start > 0 && before == 0) {
            // A plain character inserted right after '@': typing 'j' into "@" gives s "@j", start
            // 1 and term "j", filtered only while the list is shown.
            if ("@".equalsIgnoreCase(String.valueOf(s.charAt(start - 1)))) {
                String con = String.valueOf(s.charAt(start));
                String searchTerm = con;
                if (!"null".equalsIgnoreCase(searchTerm) && activity.suggestionList.getAdapter() != null
                        && activity.suggestionList.isShown()) {
                    ((ContactSuggestionAdapter) activity.suggestionList.getAdapter()).getFilter().filter(
                            searchTerm);
                }
            } else {
                // Same backward walk as in the deletion branch, but the term ends at start + 1 so
                // it includes the character at start: typing 'o' into "@j" gives start 2, index 1
                // and term subSequence(1, 3), which is "jo".
                int index = 0;
                while (!"@".equalsIgnoreCase(String.valueOf(s.charAt(start - index - 1)))) {
                    index++;
                    if (start - index - 1 < 0
                            || "".equalsIgnoreCase(String.valueOf(s.charAt(start - index - 1)).trim())) {
                        index = 0;
                        break;
                    }
                }
                if (index > 0) {
                    String con = String.valueOf(s.subSequence(start - index, start + 1));
                    String searchTerm = con;
                    if ("null".equalsIgnoreCase(searchTerm) || activity.suggestionList.getAdapter() == null) {
                        return;
                    }
                    // Unlike the '@'-prefixed branches, a hidden list is made visible before
                    // filtering.
                    if (!activity.suggestionList.isShown()) {
                        activity.suggestionList.setVisibility(View.VISIBLE);
                    }
                    ((ContactSuggestionAdapter) activity.suggestionList.getAdapter()).getFilter().filter(
                            searchTerm);

                }
            }
        } else {
            // Reached when text is replaced (before > 0) or inserted at position 0 without a
            // leading '@'.
            activity.setViewVisibility(false, activity.suggestionList);
        }

    }

    /**
     * Both remaining callbacks are empty; all handling happens in onTextChanged, which already
     * sees the edited text.
     */
    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }
}
