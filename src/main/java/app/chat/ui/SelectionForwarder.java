/*
 * Forwards each count change from ChatPagerAdapter to ChatPagerFragment.selectTab, passing the
 * count as the tab to select.
 */
package app.chat.ui;

import app.ui.adapter.ChatPagerAdapter;

public class SelectionForwarder implements ChatPagerAdapter.PageListener {
    public final ChatPagerFragment target;

    public SelectionForwarder(ChatPagerFragment target) {
        this.target = target;
    }

    @Override
    public void onCountChanged(int count) {
        target.selectTab(count);
    }
}
