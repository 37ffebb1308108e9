/*
 * Turns taps on chat list rows into selection changes. A long press starts the fragment's action
 * mode if needed and then handles the press as a tap, and a tap toggles the row's selection only
 * while action mode is active.
 */
package app.chat.ui;

import android.view.View;

import app.chat.message2.AppConstants;
import app.chat.message2.ChatUtils;
import app.ui.touch.RecyclerTouchListener;

import com.jallenor.android.journalism.ui.ChatFragment;

public class MessageClickListener implements RecyclerTouchListener.ItemClickListener {

    public final ChatFragment fragment;

    public MessageClickListener(ChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(View view, int position) {
        // A position of -1, a position past the adapter's list, and any row whose type is 7 or
        // more are all ignored.
        if (position == -1 || position >= fragment.messageAdapter.messages.size()) {
            return;
        }
        if (fragment.messageAdapter.messages.get(position).type >= 7) {
            return;
        }
        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "itemclick", "messageview itemclick");

        if (fragment.actionMode != null) {
            fragment.onSelectionChanged(position, !fragment.messageAdapter.isSelected(position));
        }
    }


    @Override
    public void onItemLongClick(View view, int position) {
        if (position == -1 || position >= fragment.messageAdapter.messages.size()) {
            return;
        }
        if (fragment.messageAdapter.messages.get(position).type >= 7) {
            return;
        }
        if (fragment.actionMode == null) {
            fragment.actionMode = fragment.getActivity().startActionMode(fragment.actionModeCallback);
            // The title starts at "1" for the pressed row, which the following onItemClick call
            // toggles; the global debug flag is also set.
            fragment.actionMode.setTitle("1");
            AppConstants.debugFlag = true;
        }
        onItemClick(view, position);
    }
}
