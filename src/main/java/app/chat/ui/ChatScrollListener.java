/*
 * Reacts to each scroll of the chat list in two steps. When the first message is fully visible, it
 * asks the conversation provider whether older messages exist and, if so, starts loading them
 * through the fragment. It then shows the scroll-to-bottom button unless the last message is fully
 * visible. All state it reads and writes (layout manager, message list, load flag, progress wheel,
 * button) lives on the fragment passed in.
 */
package app.chat.ui;

import app.helpers.AppUtils;
import app.chat.message2.ChatUtils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.view.View;

import com.jallenor.android.journalism.provider.ConversationListProvider;
import com.jallenor.android.journalism.ui.ChatFragment;

public class ChatScrollListener implements View.OnScrollChangeListener{
    public final ChatFragment chatFragment;

    public ChatScrollListener(ChatFragment chatFragment) {
        this.chatFragment = chatFragment;
    }

    @Override
    public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Only completely visible positions count, so a partly shown first or last message neither
        // triggers loading nor hides the button.
        final int firstVisibleItem = chatFragment.layoutManager2.findFirstCompletelyVisibleItemPosition();
        final int lastVisibleItem = chatFragment.layoutManager2.findLastCompletelyVisibleItemPosition();

        // At the top of the list: load older messages if the conversation has more
        if (firstVisibleItem == 0) {
            try {
                final ContentResolver cr = chatFragment.getActivity().getContentResolver();
                // Reads the hasmore column for the row whose cid matches this conversation; only
                // the first row returned is examined.
                final Cursor cur = cr.query(ConversationListProvider.contentUri,
                        new String[]{"hasmore"}, "cid=?", new String[]{chatFragment.conversationId}, null);
                if (cur != null && cur.moveToNext()) {
                    final int has_more = cur.getInt(0);
                    if (has_more == 1) {
                        // canLoadMore acts as an in-progress guard: it is set before the load
                        // starts, so later scroll events at the top only log while it stays true.
                        if (chatFragment.canLoadMore == false) {
                            chatFragment.canLoadMore = true;
                            chatFragment.progressWheel.setVisibility(View.VISIBLE);
                            // Passes the number of messages already held, for example 40 when 40
                            // are loaded.
                            ChatFragment.loadMoreMessages(chatFragment, chatFragment.messages.size());
                        } else {
                            ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "ChatFrag", "oScrollListener: isLoadingMore - false");
                        }
                    } else {
                        ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "ChatFrag", "oScrollListener: has more is not 1");
                    }
                    cur.close();
                } else {
                    if (cur != null) {
                        cur.close();
                    }
                    ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "ChatFrag", "oScrollListener: cur is null or empty");
                }
            } catch (Exception e) {
                AppUtils.logErrorToSinkVoid(e, AppUtils.newBuilderWith("oScrollListener: "), ChatUtils.LogLevel.ERROR, "ChatFrag");
            }
        } else {
            ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "ChatFrag", "oScrollListener: zero false");
        }
        // With 20 messages, the last index is 19; if the last fully visible position is 17, the
        // button is shown.
        if (lastVisibleItem != chatFragment.messages.size() - 1) {
            chatFragment.scrollToBottomButton.setVisibility(View.VISIBLE);
        } else {
            chatFragment.scrollToBottomButton.setVisibility(View.GONE);
        }

    }
}
