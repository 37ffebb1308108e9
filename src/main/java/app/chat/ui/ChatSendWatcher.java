/*
 * Watches the chat message field to signal typing, switch attachButton3 between send and mic
 * icons, and drive the attachmentList mention suggestions for messageInput. Each change cancels
 * the pending typingCheckTask on callbackHandler and calls emitIsTyping. When text remains,
 * afterTextChanged then stamps lastTypingTime and reposts the task after typingDebounceMillis. The
 * mention logic matches ChatMentionWatcher: an '@' starting a word launches a MentionLoadTask with
 * the conversationId, later edits filter the ContactSuggestionAdapter by the text after the '@',
 * and other edits hide the list. Conversations whose id contains "_1_1_" skip the mention logic
 * but still reach emitIsTyping.
 */
package app.chat.ui;

import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import app.ui.adapter.ContactSuggestionAdapter;
import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.ui.ChatFragment;

public class ChatSendWatcher implements TextWatcher {
    /**
     * Shared fragment; this watcher reads and writes its handler, typing fields, button,
     * containers and attachmentList directly.
     */
    public final ChatFragment fragment;
    public ChatSendWatcher(ChatFragment target){
        fragment=target;
    }
    @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
    @Override public void onTextChanged(CharSequence s, int st, int before, int count) {
        // Removed before every change and reposted in afterTextChanged, so typingCheckTask fires
        // only after typingDebounceMillis passes with no further edits.
        fragment.callbackHandler.removeCallbacks(fragment.typingCheckTask);
        // Runs on every edit, deletions included, and before the conversation check below, so it
        // is not limited to conversations that get mention suggestions.
        fragment.emitIsTyping();
        // Mention suggestions are skipped for conversation ids containing "_1_1_".
        if (!(fragment.conversationId.contains("_1_1_") || (fragment.conversationId.contains("_1_1_")))) {

            if (s != null) {
                if (!String.valueOf(s).isEmpty()) {
                    // A character at st means text was inserted or replaced; otherwise st is the
                    // new length and text was cut from the end.
                    if (s.length() > st || (s.length() == 1 && st == 0)) {
                        if ("@".equalsIgnoreCase(String.valueOf(s.charAt(st)))) {
                            // An '@' right after a non-space character, as in an email address, is
                            // not a mention, so the list is hidden.
                            if (st > 0 && !"".equalsIgnoreCase(String.valueOf(s.charAt(st - 1)).trim()))
                                fragment.setRecyclerVisible(false, fragment.attachmentList);
                            else if (before == 0 && count == 1) {
                                (fragment.new MentionLoadTask(fragment.getActivity(),fragment.attachmentList,fragment.messageInput)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fragment.conversationId);
                            } else if (count > 1) {
                                // Pasted text starting with '@' filters by what follows it: "@ann"
                                // pasted at st 5 with count 4 gives subSequence(6, 9) = "ann".
                                String sb = String.valueOf(s.subSequence(st + 1, st + count));
                                if (!"null".equalsIgnoreCase(sb) && fragment.attachmentList.getAdapter() != null && fragment.attachmentList.isShown())
                                    ((ContactSuggestionAdapter) fragment.attachmentList.getAdapter()).getFilter().filter(sb);
                            } else if (fragment.attachmentList.getAdapter() != null && fragment.attachmentList.isShown()) {
                                ((ContactSuggestionAdapter) fragment.attachmentList.getAdapter()).getFilter().filter("");
                            } else
                                (fragment.new MentionLoadTask(fragment.getActivity(),fragment.attachmentList,fragment.messageInput)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fragment.conversationId);
                        } else if (st > 0 && before == 0) {
                            // Counts the characters between the '@' and st; 0 means no mention
                            // word ends at the new character.
                            int atpos = 0;
                            // With atpos still 0 this tests s.charAt(st - 1), the character just
                            // before the insertion.
                            if (!"@".equalsIgnoreCase(String.valueOf(s.charAt(st - atpos - 1)))) {
                                // Scans left for the '@'; typing "e" at st 6 in "hi @jo" steps
                                // over 'o' and 'j', leaving atpos 2.
                                while (!"@".equalsIgnoreCase(String.valueOf(s.charAt(st - atpos - 1)))) {
                                    atpos++;
                                    // Hitting the start of the text or whitespace before any '@'
                                    // cancels the match.
                                    if (st - atpos - 1 < 0 || "".equalsIgnoreCase(String.valueOf(s.charAt(st - atpos - 1)).trim())) {
                                        atpos = 0;
                                        break;
                                    }
                                }
                                if (atpos > 0) {
                                    // The query runs from after the '@' up to and including the
                                    // new character; in the trace above, subSequence(4, 7) is
                                    // "joe".
                                    String filterString = String.valueOf(s.subSequence(st - atpos, st + 1));
                                    if (!"null".equalsIgnoreCase(filterString) && fragment.attachmentList.getAdapter() != null) {
                                        if (!fragment.attachmentList.isShown())
                                            fragment.attachmentList.setVisibility(View.VISIBLE);
                                        ((ContactSuggestionAdapter) fragment.attachmentList.getAdapter()).getFilter().filter(filterString);
                                    }
                                }
                            } else {
                                // The '@' is directly before st, so the new character alone is the
                                // query.
                                String sb = String.valueOf(s.charAt(st));
                                if (!"null".equalsIgnoreCase(sb) && fragment.attachmentList.getAdapter() != null && fragment.attachmentList.isShown())
                                    ((ContactSuggestionAdapter) fragment.attachmentList.getAdapter()).getFilter().filter(sb);
                            }
                        } else
                            fragment.setRecyclerVisible(false, fragment.attachmentList);
                    } else if (st > 0) {
                        // text removed at the end: keep filtering by the word typed after '@'
                        int atpos = 0;
                        // Same scan from the last remaining character; deleting 'o' from "hi @jo"
                        // gives st 5, atpos 1 and the filter "j".
                        while (!"@".equalsIgnoreCase(String.valueOf(s.charAt(st - atpos - 1)))) {
                            atpos++;
                            if (st - atpos - 1 < 0 || "".equalsIgnoreCase(String.valueOf(s.charAt(st - atpos - 1)).trim())) {
                                atpos = 0;
                                break;
                            }
                        }
                        if (atpos > 0) {
                            // Ends at st because st is the new length after the removal.
                            String filterString = String.valueOf(s.subSequence(st - atpos, st));
                            if (!"null".equalsIgnoreCase(filterString) && fragment.attachmentList.getAdapter() != null) {
                                if (!fragment.attachmentList.isShown())
                                    fragment.attachmentList.setVisibility(View.VISIBLE);
                                ((ContactSuggestionAdapter) fragment.attachmentList.getAdapter()).getFilter().filter(filterString);
                            }
                        } else if ("@".equalsIgnoreCase(String.valueOf(s.charAt(st - 1)))) {
                            // Only the '@' precedes the cursor, so the filter is reset with an
                            // empty query.
                            if (fragment.attachmentList.getAdapter() != null)
                                ((ContactSuggestionAdapter) fragment.attachmentList.getAdapter()).getFilter().filter("");
                        } else
                            fragment.setRecyclerVisible(false, fragment.attachmentList);
                    } else
                        fragment.setRecyclerVisible(false, fragment.attachmentList);
                } else
                    fragment.setRecyclerVisible(false, fragment.attachmentList);
            }
        }
    }
    @Override public void afterTextChanged(Editable e) {
        // Non-empty text schedules typingCheckTask again; an empty field leaves it cancelled by
        // onTextChanged, so none is pending after clearing.
        if(e.length()>0) {
            fragment.lastTypingTime = System.currentTimeMillis();
            fragment.callbackHandler.postDelayed(fragment.typingCheckTask, fragment.typingDebounceMillis);
            fragment.attachButton3.setImageResource(R.drawable.ic_send_white_24dp);
            // The tag stores the same drawable id as the icon, so code reading the tag can tell
            // which icon the button shows.
            fragment.attachButton3.setTag(R.drawable.ic_send_white_24dp);
        }else{
            // Clearing the field hides the attachment container and turns the button back to the
            // mic icon.
            fragment.attachmentContainer.setVisibility(View.GONE);
            fragment.attachButton3.setImageResource(R.drawable.ic_mic_white_24dp);
            fragment.attachButton3.setTag(R.drawable.ic_mic_white_24dp);
        }
    }

}
