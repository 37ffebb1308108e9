/*
 * A single method that pushes a page's unread count to that page's tab badge.
 */
package app.chat.ui;

/**
 * Implemented by the chat pager, which the host activity holds to show a page's unread count on
 * its tab.
 */
public interface ChatCallback {

    void updateBadge(int pageIndex, int count);
}
