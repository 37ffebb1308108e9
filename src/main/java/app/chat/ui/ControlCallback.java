/*
 * When a group is created, tells the owner fragment's pending callback, if one is set, that the
 * count is now zero.
 */
package app.chat.ui;

public class ControlCallback implements CategoryFilterDialog.GroupCreatedListener {

    public final ChatListFragment owner;

    public ControlCallback(ChatListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onGroupCreated() {
        if (owner.pendingCallback != null) {
            owner.pendingCallback.onCountChanged(0);
        }
    }
}
