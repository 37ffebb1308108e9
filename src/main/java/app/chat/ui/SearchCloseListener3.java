/*
 * Search-view close listener that only logs a debug message and returns false, so the search
 * view's default close behaviour still runs.
 */
package app.chat.ui;

import app.chat.message2.ChatUtils;

import androidx.appcompat.widget.SearchView;

public class SearchCloseListener3 implements SearchView.OnCloseListener {

    public SearchCloseListener3(PreviewScreenOwner fragment) {
    }

    @Override
    public boolean onClose() {
        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "tag_extra", "inside onclose listener");
        return false;
    }
}
