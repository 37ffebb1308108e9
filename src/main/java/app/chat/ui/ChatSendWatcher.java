package app.chat.ui;

import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import app.ui.adapter.ContactSuggestionAdapter;
import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.ui.ChatFragment;

/**
 * Drives the typing timer, the send/mic button and the '@' mention suggestions of the message
 * input; mention handling is skipped for chat ids containing "_1_1_".
 */
public class ChatSendWatcher implements TextWatcher {
    public final ChatFragment fragment;
    public ChatSendWatcher(ChatFragment target){
        fragment=target;
    }
    @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
    @Override public void onTextChanged(CharSequence s, int st, int before, int count) {
        // Removed before every change and reposted in afterTextChanged, so typingRunnable fires
        // only after typingDelay passes with no further edits.
        fragment.typingHandler.removeCallbacks(fragment.typingRunnable);
        fragment.onTyping();
        if (!(fragment.chatId.contains("_1_1_") || (fragment.chatId.contains("_1_1_")))) {

            if (s != null) {
                if (!String.valueOf(s).isEmpty()) {
                    // Keeps charAt(st) in range; a removal at the end leaves st equal to the
                    // length and goes to the st > 0 branch.
                    if (s.length() > st || (s.length() == 1 && st == 0)) {
                        if ("@".equalsIgnoreCase(String.valueOf(s.charAt(st)))) {
                            // An '@' right after a non-blank character, as in "a@b", starts no
                            // mention.
                            if (st > 0 && !"".equalsIgnoreCase(String.valueOf(s.charAt(st - 1)).trim()))
                                fragment.showMentionList(false, fragment.mentionListView);
                            else if (before == 0 && count == 1) {
                                (fragment.new MentionLoaderTask(fragment.getActivity(),fragment.mentionListView,fragment.mentionUsers)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fragment.chatId);
                            } else if (count > 1) {
                                // Pasted text starting with '@' filters by the rest: "@ann"
                                // inserted after a space at st 5 gives count 4 and filter "ann".
                                String sb = String.valueOf(s.subSequence(st + 1, st + count));
                                if (!"null".equalsIgnoreCase(sb) && fragment.mentionListView.getAdapter() != null && fragment.mentionListView.isShown())
                                    ((ContactSuggestionAdapter) fragment.mentionListView.getAdapter()).getFilter().filter(sb);
                            } else if (fragment.mentionListView.getAdapter() != null && fragment.mentionListView.isShown()) {
                                ((ContactSuggestionAdapter) fragment.mentionListView.getAdapter()).getFilter().filter("");
                            } else
                                (fragment.new MentionLoaderTask(fragment.getActivity(),fragment.mentionListView,fragment.mentionUsers)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fragment.chatId);
                        } else if (st > 0 && before == 0) {
                            int atpos = 0;
                            if (!"@".equalsIgnoreCase(String.valueOf(s.charAt(st - atpos - 1)))) {
                                // atpos ends as the number of characters between the current
                                // word's '@' and st; a blank or the text start resets it to 0.
                                while (!"@".equalsIgnoreCase(String.valueOf(s.charAt(st - atpos - 1)))) {
                                    atpos++;
                                    // The index test comes first so charAt is never called with
                                    // -1.
                                    if (st - atpos - 1 < 0 || "".equalsIgnoreCase(String.valueOf(s.charAt(st - atpos - 1)).trim())) {
                                        atpos = 0;
                                        break;
                                    }
                                }
                                if (atpos > 0) {
                                    // Only the character at st is added: typing 'h' at st 6 into
                                    // "hi @jo" gives atpos 2 and filter "joh".
                                    String filterString = String.valueOf(s.subSequence(st - atpos, st + 1));
                                    if (!"null".equalsIgnoreCase(filterString) && fragment.mentionListView.getAdapter() != null) {
                                        if (!fragment.mentionListView.isShown())
                                            fragment.mentionListView.setVisibility(View.VISIBLE);
                                        ((ContactSuggestionAdapter) fragment.mentionListView.getAdapter()).getFilter().filter(filterString);
                                    }
                                }
                            } else {
                                String sb = String.valueOf(s.charAt(st));
                                if (!"null".equalsIgnoreCase(sb) && fragment.mentionListView.getAdapter() != null && fragment.mentionListView.isShown())
                                    ((ContactSuggestionAdapter) fragment.mentionListView.getAdapter()).getFilter().filter(sb);
                            }
                        } else
                            fragment.showMentionList(false, fragment.mentionListView);
                    } else if (st > 0) {
                        // text removed at the end: keep filtering by the word typed after '@'
                        int atpos = 0;
                        while (!"@".equalsIgnoreCase(String.valueOf(s.charAt(st - atpos - 1)))) {
                            atpos++;
                            if (st - atpos - 1 < 0 || "".equalsIgnoreCase(String.valueOf(s.charAt(st - atpos - 1)).trim())) {
                                atpos = 0;
                                break;
                            }
                        }
                        if (atpos > 0) {
                            // Deleting 'h' from "hi @joh" gives st 6, atpos 2 and filter "jo".
                            String filterString = String.valueOf(s.subSequence(st - atpos, st));
                            if (!"null".equalsIgnoreCase(filterString) && fragment.mentionListView.getAdapter() != null) {
                                if (!fragment.mentionListView.isShown())
                                    fragment.mentionListView.setVisibility(View.VISIBLE);
                                ((ContactSuggestionAdapter) fragment.mentionListView.getAdapter()).getFilter().filter(filterString);
                            }
                        } else if ("@".equalsIgnoreCase(String.valueOf(s.charAt(st - 1)))) {
                            ((ContactSuggestionAdapter) fragment.mentionListView.getAdapter()).getFilter().filter("");
                        } else
                            fragment.showMentionList(false, fragment.mentionListView);
                    } else
                        fragment.showMentionList(false, fragment.mentionListView);
                } else
                    fragment.showMentionList(false, fragment.mentionListView);
            }
        }
    }
    @Override public void afterTextChanged(Editable e) {
        // Empty text leaves the typing timer unposted, since onTextChanged already removed it.
        if(e.length()>0) {
            fragment.lastTypingTime = System.currentTimeMillis();
            fragment.typingHandler.postDelayed(fragment.typingRunnable, fragment.typingDelay);
            fragment.sendButton.setImageResource(R.drawable.ic_send_white_24dp);
            // The tag mirrors the icon so the button's current mode can be read back from the
            // view.
            fragment.sendButton.setTag(R.drawable.ic_send_white_24dp);
        }else{
            fragment.messageOptionsView.setVisibility(View.GONE);
            fragment.sendButton.setImageResource(R.drawable.ic_mic_white_24dp);
            fragment.sendButton.setTag(R.drawable.ic_mic_white_24dp);
        }
    }

}
