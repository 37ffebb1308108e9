package app.chat.ui;

import app.chat.message2.ChatUtils;

import androidx.appcompat.widget.SearchView;

/**
 * OnCloseListener - logs when the SearchView is closed and lets the default close behaviour run.
 *
 */
public class SearchCloseListener implements SearchView.OnCloseListener {


    /**
     * The fragment argument is not kept.
     */
    public SearchCloseListener(ChatListFragment chatsListFragment){

    }

    @Override
    public boolean onClose() {
        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG,"tag_extra","inside onclose listener");
        // Returning false lets the SearchView run its default close behaviour of clearing and
        // collapsing.
        return false;
    }
}
