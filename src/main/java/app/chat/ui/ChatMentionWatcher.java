/*
 * Watches edits to a chat text field and drives the fragment's captionSuggestionList of contact
 * mentions, reading and changing the ChatFragment's public fields directly. Typing an '@' at the
 * start of a word launches a MentionLoadTask on the thread pool with the conversationId. Later
 * insertions or deletions scan back to that '@' and filter the ContactSuggestionAdapter by the
 * text after it, and other edits hide the list through setRecyclerVisible. Conversations whose id
 * contains "_1_1_" are ignored, and only onTextChanged does any work.
 */
package app.chat.ui;

import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import app.ui.adapter.ContactSuggestionAdapter;
import com.jallenor.android.journalism.ui.ChatFragment;

public class ChatMentionWatcher implements TextWatcher {
    /**
     * Shared fragment whose suggestion list, reply input and conversationId the branches of
     * onTextChanged read and change.
     */
    public final ChatFragment fragment;
    public ChatMentionWatcher(ChatFragment target){
        fragment=target;
    }
    @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
    /**
     * Per the TextWatcher contract s already holds the new text, st is where the change starts,
     * before is how many old characters were replaced and count is how many new ones were inserted
     * from st.
     */
    @Override public void onTextChanged(CharSequence s, int st, int before, int count) {
        // Mention handling is skipped entirely for conversation ids containing "_1_1_".
        if (!(fragment.conversationId.contains("_1_1_") || (fragment.conversationId.contains("_1_1_")))) {
            if (s != null) {
                if (!String.valueOf(s).isEmpty()) {
                    // True when a character now sits at st, meaning something was inserted or
                    // replaced; otherwise st equals the new length and the edit removed text from
                    // the end.
                    if (s.length() > st || (s.length() == 1 && st == 0)) {
                        if ("@".equalsIgnoreCase(String.valueOf(s.charAt(st)))) {
                            // An '@' glued to a preceding non-space character, as in "name@host",
                            // is not treated as a mention, so the list is hidden.
                            if (st > 0 && !"".equalsIgnoreCase(String.valueOf(s.charAt(st - 1)).trim())) {
                                fragment.setRecyclerVisible(false, fragment.captionSuggestionList);
                            } else if (before == 0 && count == 1) {
                                (fragment.new MentionLoadTask(fragment.getActivity(),fragment.captionSuggestionList,fragment.replyInput)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fragment.conversationId);
                            } else if (count > 1) {
                                // Text pasted starting with '@' uses the pasted characters after
                                // it as the query, e.g. pasting "@ann" at st 5 with count 4 gives
                                // subSequence(6, 9) = "ann".
                                String sb = String.valueOf(s.subSequence(st + 1, st + count));
                                // Filters only a list that already has an adapter and is on
                                // screen; the literal text "null" is skipped.
                                if (!"null".equalsIgnoreCase(sb) && fragment.captionSuggestionList.getAdapter() != null && fragment.captionSuggestionList.isShown())
                                    ((ContactSuggestionAdapter) fragment.captionSuggestionList.getAdapter()).getFilter().filter(sb);
                            } else if (fragment.captionSuggestionList.getAdapter() != null && fragment.captionSuggestionList.isShown()) {
                                ((ContactSuggestionAdapter) fragment.captionSuggestionList.getAdapter()).getFilter().filter("");
                            } else {
                                (fragment.new MentionLoadTask(fragment.getActivity(),fragment.captionSuggestionList,fragment.replyInput)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fragment.conversationId);
                            }
                        } else {
                            // A plain insertion after the first position may extend a mention;
                            // replacements and edits at position 0 hide the list in the else
                            // branch.
                            if (st > 0 && before == 0) {
                                // atpos ends as the number of characters between the '@' and st,
                                // or 0 when no mention word reaches st.
                                int atpos = 0;
                                if (!"@".equalsIgnoreCase(String.valueOf(s.charAt(st - 1)))) {
                                    // Walks left from st - 1 until an '@' is found; typing "e" at
                                    // st 6 in "hi @jo" passes 'o' and 'j' and stops at index 3,
                                    // leaving atpos 2.
                                    while (!"@".equalsIgnoreCase(String.valueOf(s.charAt(st - atpos - 1)))) {
                                        atpos++;
                                        // Reaching the start of the text or a whitespace character
                                        // before any '@' means the word is not a mention, so the
                                        // scan is abandoned.
                                        if (st - atpos - 1 < 0 || "".equalsIgnoreCase(String.valueOf(s.charAt(st - atpos - 1)).trim())) {
                                            atpos = 0;
                                            break;
                                        }
                                    }
                                    if (atpos > 0) {
                                        // The query runs from the character after '@' through the
                                        // new character; in the trace above subSequence(4, 7)
                                        // gives "joe".
                                        String filterString = String.valueOf(s.subSequence(st - atpos, st + 1));
                                        if (!"null".equalsIgnoreCase(filterString) && fragment.captionSuggestionList.getAdapter() != null) {
                                            // Unlike the single-character path below, this path
                                            // shows a hidden list before filtering it.
                                            if (!fragment.captionSuggestionList.isShown())
                                                fragment.captionSuggestionList.setVisibility(View.VISIBLE);
                                            ((ContactSuggestionAdapter) fragment.captionSuggestionList.getAdapter()).getFilter().filter(filterString);
                                        }
                                    }
                                } else {
                                    // The character just before st is '@', so the query is only
                                    // the new character, e.g. "@j" filters by "j".
                                    String sb = String.valueOf(s.charAt(st));
                                    if (!"null".equalsIgnoreCase(sb) && fragment.captionSuggestionList.getAdapter() != null && fragment.captionSuggestionList.isShown())
                                        ((ContactSuggestionAdapter) fragment.captionSuggestionList.getAdapter()).getFilter().filter(sb);

                                }
                            } else {
                                fragment.setRecyclerVisible(false, fragment.captionSuggestionList);
                            }
                        }
                    } else if (st > 0) {
                        // text removed at the end: keep filtering by the word typed after '@'
                        int atpos = 0;
                        // Same leftward scan as for insertions, starting at the new last
                        // character; deleting 'o' from "hi @jo" leaves st 5, stops at the '@' at
                        // index 3 with atpos 1, and filters by "j".
                        while (!"@".equalsIgnoreCase(String.valueOf(s.charAt(st - atpos - 1)))) {
                            atpos++;
                            if (st - atpos - 1 < 0 || "".equalsIgnoreCase(String.valueOf(s.charAt(st - atpos - 1)).trim())) {
                                atpos = 0;
                                break;
                            }
                        }
                        if (atpos > 0) {
                            // The end is st rather than st + 1 because st equals the new length,
                            // so no character remains at st.
                            String filterString = String.valueOf(s.subSequence(st - atpos, st));
                            if (!"null".equalsIgnoreCase(filterString) && fragment.captionSuggestionList.getAdapter() != null) {
                                if (!fragment.captionSuggestionList.isShown())
                                    fragment.captionSuggestionList.setVisibility(View.VISIBLE);
                                ((ContactSuggestionAdapter) fragment.captionSuggestionList.getAdapter()).getFilter().filter(filterString);
                            }
                        } else if ("@".equalsIgnoreCase(String.valueOf(s.charAt(st - 1))) && fragment.captionSuggestionList.getAdapter() != null) {
                            ((ContactSuggestionAdapter) fragment.captionSuggestionList.getAdapter()).getFilter().filter("");
                        } else {
                            // No '@' word ends at the cursor and the character before it is not
                            // '@', so the list is hidden.
                            fragment.setRecyclerVisible(false, fragment.captionSuggestionList);
                        }
                    } else {
                        fragment.setRecyclerVisible(false, fragment.captionSuggestionList);
                    }
                } else {
                    // An emptied field hides the list.
                    fragment.setRecyclerVisible(false, fragment.captionSuggestionList);
                }
            }
        }
    }
    /**
     * Nothing to do after the edit; all suggestion handling happens in onTextChanged.
     */
    @Override public void afterTextChanged(Editable e) {
    }

}
