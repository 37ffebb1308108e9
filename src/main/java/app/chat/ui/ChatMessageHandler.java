/*
 * Handles taps on chat message media: opening local image or video attachments in a preview
 * screen, playing audio attachments in the fragment's shared MediaPlayer, retrying a failed send
 * and scrolling to a message. Each handler reads and writes state owned by the ChatFragment it was
 * built with, such as its message list, adapter, action mode, player and current SeekBar. Audio
 * playback runs from playAudio to startProgressUpdates and then to a chain of updateProgress calls
 * posted one second apart on the SeekBar. progressRunnable marks the only callback allowed to keep
 * that chain going.
 */
package app.chat.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;

import app.chat.message2.ChatUtils;
import app.ui.adapter.MessageAdapter;

import com.jallenor.android.journalism.model.Message;
import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.jallenor.android.journalism.service.ChatMessageSendService;
import com.jallenor.android.journalism.ui.ChatFragment;
import com.jallenor.android.journalism.ui.ChatUploadImagePreview;

import java.io.File;
import java.io.IOException;

public class ChatMessageHandler implements MessageAdapter.OnMessageActionListener {

    /**
     * ChatFragment whose fields this handler reads and changes directly; the handler keeps no
     * lists of its own.
     */
    public final ChatFragment fragment;

    /**
     * Most recently posted progress callback; a callback that finds it has been replaced stops
     * instead of rescheduling, and playAudio removes it from the old SeekBar.
     */
    private Runnable progressRunnable;

    public ChatMessageHandler(ChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onImageClick(View view, Message message, int position) {
        // A message from another user opens its conversation before the action-mode check, so this
        // runs even while messages are being selected.
        if ((null != message) && (null != message.getDisplayName())) {
            if (!message.getDisplayName().equals(fragment.userName)) {
                fragment.openConversation(message.getTitle(), false, false);
            }
        }

        if (fragment.actionMode != null) {
            return;
        }
        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "onimageclick", "imageclick");
        // Only a priority of 1 leads to a preview; any other value ends the tap here. The subject
        // holds the content type checked below.
        Integer status = message.getPriority();
        String contentType = message.getSubject();

        String messageid = message.getMessageId();
        if (status == 1) {
            String sdcard = message.getBody();
            if (null == sdcard) {
                fragment.showMediaMissingDialog();
                return;
            }
            String filePath = sdcard.replace("file://", "");
            final File file = new File(filePath);
            if (file.exists()) {
                // A received attachment counts as seen from its first opening (media removal).
                if (message.getStatus() != 1) {
                    fragment.markLastSeen(message.getTitle());
                }
                if (contentType.contains("image")) {
                    if (!sdcard.equals("")) {
                        // fName keeps the last slash, so "/sdcard/chat/a.jpg" yields "/a.jpg".
                        String fName = sdcard.substring(
                                sdcard.lastIndexOf("/"),
                                sdcard.length());
                        Intent intent = new Intent(fragment.getActivity(),
                                ChatUploadImagePreview.class);
                        intent.putExtra("data", sdcard);
                        intent.putExtra("fileName", fName);
                        ChatUtils.addPreviewExtras(fragment.getActivity(), intent, message, ChatFragment.class.getSimpleName());
                        fragment.startActivityForResult(intent,
                                1111);
                    }
                } else {
                    if (contentType.contains("video")) {
                        if (!sdcard.equals("")) {
                            String fName = sdcard.substring(
                                    sdcard.lastIndexOf("/"),
                                    sdcard.length());
                            Intent intent1 = new Intent(fragment.getActivity(),
                                    ChatUploadImagePreview.class);
                            intent1.putExtra("data", sdcard);
                            intent1.putExtra("fileName", fName);
                            // The fileType extra is the only difference from the image intent, and
                            // both use request code 1111. A content type containing neither
                            // "image" nor "video" opens nothing.
                            intent1.putExtra("fileType", 5);

                            ChatUtils.addPreviewExtras(fragment.getActivity(), intent1, message, ChatFragment.class.getSimpleName());
                            fragment.startActivityForResult(intent1,
                                    1111);
                        }
                    }

                }

            } else {
                fragment.showMediaMissingDialog();
            }
        }
    }

    public void startProgressUpdates(final Message message, final SeekBar seekbar) {
        // The SeekBar is stored on the fragment first, so the null check and later updateProgress
        // calls work on the bar of the message being played.
        fragment.seekBar = seekbar;
        if (null != fragment.mediaPlayer && fragment.seekBar != null) {

            try {
                int currentPosition = fragment.mediaPlayer.getCurrentPosition();
                seekbar.setMax(fragment.mediaPlayer.getDuration());
                fragment.seekBar.setProgress(currentPosition);
                // Every message whose title matches case-insensitively gets the player position as
                // its offset; once the position reaches the duration, both the bar and the offset
                // go back to 0.
                for (Message msg2 : fragment.messages) {
                    if (msg2.getTitle() != null) {
                        if (msg2.getTitle().equalsIgnoreCase(message.getTitle())) {
                            msg2.setOffset(currentPosition);
                            if (currentPosition >= fragment.seekBar.getMax()) {
                                fragment.seekBar.setProgress(0);
                                msg2.setOffset(0);
                            }


                        }
                    }
                }
                progressRunnable = new Runnable() {

                    @Override
                    public void run() {
                        // Only the callback still held in progressRunnable updates; an older one
                        // posted before a replacement finds itself stale and ends, so one chain
                        // runs at a time.
                        if (this == progressRunnable) {
                            updateProgress(message);
                        }
                    }
                };
                fragment.seekBar.postDelayed(progressRunnable, 1000);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public void updateProgress(final Message message) {
        // The chain ends once the fragment's player or SeekBar is null; otherwise each tick copies
        // the position into the bar and the matching messages, then posts a fresh callback one
        // second later.
        if (null != fragment.mediaPlayer && fragment.seekBar != null) {
            int currentPosition = fragment.mediaPlayer.getCurrentPosition();
            fragment.seekBar.setProgress(currentPosition);

            for (Message msg : fragment.messages) {
                if (message.getTitle() != null && message.getTitle().equalsIgnoreCase(msg.getTitle())) {
                    msg.setOffset(currentPosition);
                }
            }
            progressRunnable = new Runnable() {

                @Override
                public void run() {
                    if (this == progressRunnable) {
                        updateProgress(message);
                    }
                }
            };
            fragment.seekBar.postDelayed(progressRunnable, 1000);
        }
    }

    @Override
    public void playAudio(Message message, SeekBar seekbar) {
        String sdcard = message.getBody();
        String filePath = sdcard.replace("file://", "");
        final File file = new File(filePath);
        if (file.exists()) {
            // As in onImageClick, playing another user's audio opens its conversation, and a
            // status other than 1 marks it last seen.
            if (message.getDisplayName() != null && !message.getDisplayName().equals(fragment.userName)) {
                fragment.openConversation(message.getTitle(), false, false);
            }
            if (message.getStatus() != 1) {
                fragment.markLastSeen(message.getTitle());
            }

            // The previous bar is reset and its pending callback removed before the fragment drops
            // it, so the old row stops updating.
            if (fragment.seekBar != null) {
                fragment.seekBar.setProgress(0);
                fragment.seekBar.removeCallbacks(progressRunnable);
                fragment.seekBar = null;
            }
            try {
                // reset() returns the player to the idle state, the only state in which
                // setDataSource is allowed. A prepare failure is logged and playback is not
                // attempted.
                fragment.mediaPlayer.stop();
                fragment.mediaPlayer.reset();
                fragment.mediaPlayer.setDataSource(fragment.getActivity(), Uri.parse(sdcard));
                fragment.mediaPlayer.prepare();
            } catch (IOException e1) {
                e1.printStackTrace();
                return;
            }
            // Read after prepare, so the duration is known; it is stored as the position of the
            // playing message.
            int position = fragment.mediaPlayer.getDuration();
            fragment.mediaPlayer.start();
            startProgressUpdates(message, seekbar);
            // This loop runs after startProgressUpdates, so the playing message ends with offset 1
            // and every other message with offset 0 and position 0, until the first tick writes
            // the real player position.
            for (int i = 0; i < fragment.messages.size(); i++) {
                Message msg = fragment.messages.get(i);
                if (msg.getTitle() != null && msg.getTitle().equalsIgnoreCase(message.getTitle())) {
                    msg.setPosition(position);
                    msg.setOffset(1);
                } else {
                    msg.setOffset(0);
                    msg.setPosition(0);
                }
                fragment.messageAdapter.notifyItemChanged(i);
            }
            // selectedMessages is rebuilt as a copy of messages after the changes.
            fragment.selectedMessages.clear();
            fragment.selectedMessages.addAll(fragment.messages);
        } else {
            fragment.showMediaMissingDialog();

        }
    }

    @Override
    public void retryMessage(Message message) {
        // The title serves as the message id for both the provider row whose retry_count is reset
        // to 0 and the adapter lookup.
        String messageid = message.getTitle();

        ContentValues cvs = new ContentValues();
        cvs.put("retry_count", 0);
        fragment.getActivity()
                .getContentResolver()
                .update(ChatMessageProvider.contentUri, cvs,
                        "messageid= ?", new String[]{messageid});

        int pos = fragment.messageAdapter.findPositionByMessageId(messageid);
        // -1 means the adapter holds no such message; the list is then left alone, but the send
        // service is still started. The adapter position indexes fragment.messages, so both lists
        // are expected in the same order.
        if (pos != -1) {
            fragment.messages.get(pos).setRank(0);
            fragment.selectedMessages.clear();
            fragment.selectedMessages.addAll(fragment.messages);
            fragment.messageAdapter.notifyItemChanged(pos);
        }

        Intent msgStatusIntent = new Intent(fragment.getActivity(), ChatMessageSendService.class);
        msgStatusIntent.setAction("conv_send_msg");
        fragment.getActivity().startService(msgStatusIntent);
    }


    @Override
    public void scrollToMessage(String messageId) {

        if (fragment.actionMode != null) {
            return;
        }

        int pos = 0;
        Message msg = null;
        // Searching from the end means the last matching entry wins; with no match pos stays 0, so
        // the list scrolls to the top and row 0 is refreshed.
        for (int i = fragment.messageAdapter.messages.size() - 1; i >= 0; i--) {
            msg = fragment.messageAdapter.messages.get(i);
            if (null != msg && messageId != null && messageId.equalsIgnoreCase(msg.getTitle())) {
                pos = i;


                // The found message's unread count is set to 1 before its row is redrawn.
                msg.setUnreadCount(1);
                break;
            }
        }

        fragment.messageList.scrollToPosition(pos);
        fragment.messageAdapter.notifyItemChanged(pos);


    }
}
