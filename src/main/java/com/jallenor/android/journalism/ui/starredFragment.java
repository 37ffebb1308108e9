/*
 * Loads starred, visible message rows through a CursorLoader, joins each row with its
 * conversation's data from the conversation provider, and turns them into Messages for
 * MessageListAdapter. The selection lives in the adapter's selectedPositions and selectedMessages
 * maps, and the ActionMode exists while that selection is non-empty. Unstarring and retrying write
 * back to the message provider; the reload that follows rebuilds the list and ends any selection.
 * A single MediaPlayer, created in onCreate and released in onDestroy, serves every voice note.
 * The seekBar field names the bar being updated, and replacing or clearing it stops the
 * once-a-second progress loop.
 */
package com.jallenor.android.journalism.ui;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.model.Message;
import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.jallenor.android.journalism.provider.ConversationListProvider;
import com.jallenor.android.journalism.service.ChatMessageSendService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.chat.message2.ChatUtils;
import app.ui.adapter.MessageListAdapter;

/**
 * The starred messages of every conversation, newest first, each labelled with its conversation.
 * A tap opens the conversation at that message; a long press starts a selection whose action
 * removes the star. Media, documents and voice notes open and play here, through
 * StarredMessageActions, which MessageListAdapter calls.
 *
 * Rows become Messages with the field mapping the chat adapters read: title is the message id,
 * messageId the text, date the conversation id, time the conversation name, threadId the sender
 * name, displayName the sender address, body the local file, sender the remote path, subject the
 * attachment type, recipient the file name, priority the attachment flag, count the starred flag,
 * note the replied message id, pinned the delivered flag, archived the read flag, label the
 * conversation's keep-alive value and attachmentUrl/Type/Name the link url, title and image.
 */
public class starredFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The only loader in this fragment's LoaderManager; after recreation, initLoader reuses the
     * existing loader with this id instead of starting a new query.
     */
    private static final int STARRED_LOADER_ID = 1797;

    public ListView listView;
    public TextView emptyView;
    /**
     * Kept in the cursor's time DESC order; list positions used for selection index into this
     * list.
     */
    public List<Message> messages = new ArrayList<>();
    public MessageListAdapter messageAdapter;
    /**
     * Non-null only while a selection is running; row taps and media taps check it to choose
     * between toggling the row and opening the item.
     */
    public ActionMode mActionMode;
    /**
     * Reused for every voice note through reset; it is null after onDestroy, which the progress
     * and seek methods test for.
     */
    public MediaPlayer mediaPlayer;
    /**
     * The bar of the row that is playing; updateProgress stops posting once this is null or points
     * at another bar.
     */
    public SeekBar seekBar;
    public MessageActions messageActions = new MessageActions();

    /**
     * Taps on a starred row's media, document, audio and retry views.
     */
    public interface StarredMessageActions extends MessageListAdapter.MessageActionListener {
        void openMedia(View view, Message message);

        void openDocument(View view, Message message);

        void playAudio(View view, Message message, SeekBar seekBar);

        void resumeAudio(Message message, SeekBar seekBar);

        void seekAudio(SeekBar seekBar, int position);

        void retryUpload(Message message);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in onCreateView, so it outlives a view recreation and stays
        // until onDestroy.
        mediaPlayer = new MediaPlayer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.starred_fragment_main, container, false);
        listView = (ListView) view.findViewById(R.id.starred_list);
        emptyView = (TextView) view.findViewById(R.id.starred_empty);
        // The list hides itself and shows emptyView whenever the adapter has no rows.
        listView.setEmptyView(emptyView);

        // Rows come from every conversation, so the adapter has no conversation id of its own;
        // each message carries its own in date.
        messageAdapter = new MessageListAdapter(getActivity(), messages, null, listView, this);
        // Sends the row's media, document, audio and retry taps to MessageActions.
        messageAdapter.actionListener = messageActions;
        listView.setAdapter(messageAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // During a selection a tap toggles that row. For example, tapping one of three
                // selected rows drops the count to 2.
                if (mActionMode != null) {
                    setItemSelected(position, !messageAdapter.isSelected(position));
                } else {
                    openConversation(messages.get(position));
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) {
                // The first long press starts the selection through setItemSelected, and later
                // ones toggle rows. Returning true consumes the press, so onItemClick does not
                // also fire.
                setItemSelected(position, !messageAdapter.isSelected(position));
                return true;
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started only once the activity exists, because the loader callbacks call getActivity().
        getLoaderManager().initLoader(STARRED_LOADER_ID, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops whenever the fragment leaves the foreground, so a voice note does not
        // keep playing behind another screen.
        stopAudio();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            // Release frees the native player. Setting the field to null makes resumeAudio,
            // updateProgress and seekAudio return early.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null projection returns every column, which buildMessage then reads by name. Rows
        // whose visible value is N are left out.
        return new CursorLoader(getActivity(), ChatMessageProvider.contentUri, null,
                "starred=? AND visible!=?", new String[]{"1", "N"}, "time DESC");
    }

    /**
     * Rebuilds the list from the cursor. The provider notifies on every change, so unstarring
     * here or in the preview reloads the list.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loader can deliver after the fragment is detached, and loadConversations needs the
        // activity's content resolver.
        if (getActivity() == null) {
            return;
        }
        // Read once per load, so each row's conversation comes from a map lookup instead of a
        // separate query.
        HashMap<String, String[]> conversations = loadConversations();
        messages.clear();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                messages.add(buildMessage(cursor, conversations));
            } while (cursor.moveToNext());
        }
        // An open selection refers to positions in the old list, so it is ended before those
        // positions point at different messages.
        if (mActionMode != null) {
            mActionMode.finish();
        }
        // Clears the adapter's selection maps even when no action mode was running.
        messageAdapter.clearSelection();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader's data is no longer valid, so the list is emptied; messageAdapter is still
        // null if the view was never created.
        messages.clear();
        if (messageAdapter != null) {
            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Name, keep-alive value, refid, admin, write and type of every conversation, by cid.
     */
    public final HashMap<String, String[]> loadConversations() {
        HashMap<String, String[]> conversations = new HashMap<>();
        Cursor c = getActivity().getContentResolver().query(ConversationListProvider.contentUri,
                new String[]{"cid", "name", "keep_alive", "refid", "admin", "write", "type"}, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                // The array follows the projection without cid: [0] name, [1] keep_alive, [2]
                // refid, [3] admin, [4] write, [5] type. buildMessage and openConversation index
                // it this way. If a cid appears twice, the later row wins.
                conversations.put(c.getString(0), new String[]{c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getString(5), c.getString(6)});
            }
            // Closed here because, unlike the loader's cursor, nothing else manages this query.
            c.close();
        }
        return conversations;
    }

    public final Message buildMessage(Cursor c, HashMap<String, String[]> conversations) {
        int attachment = c.getInt(c.getColumnIndex("attachment"));
        String attachmentType = c.getString(c.getColumnIndex("attachment_type"));
        String text = c.getString(c.getColumnIndex("mtext"));
        String convId = c.getString(c.getColumnIndex("convid"));

        // 0 text, 3 document, 4 image, 5 video, 6 audio, 8 info; voice notes are stored as
        // videos with the text "audio3gp".
        int type = 0;
        // The first matching substring wins, in this order. For example, video/mp4 gives 5,
        // image/png gives 4, and application/pdf falls through to 3. A row whose attachment is not
        // 1, or whose type is null, stays 0.
        if (attachment == 1 && attachmentType != null) {
            if (attachmentType.contains("image")) {
                type = 4;
            } else if (attachmentType.contains("video")) {
                type = 5;
            } else if (attachmentType.contains("audio")) {
                type = 6;
            } else if (attachmentType.contains("info")) {
                type = 8;
            } else {
                type = 3;
            }
        }
        // Runs after the chain so a voice note still ends as 6. For example, attachment 1 with
        // type video/3gpp and text audio3gp first gives 5, then 6.
        if (type == 5 && "audio3gp".equals(text)) {
            type = 6;
        }

        // A starred row whose conversation no longer exists still builds, with an empty name and
        // an empty keep-alive value.
        String[] conversation = conversations.get(convId);
        Message.MessageBuilder builder = new Message.MessageBuilder(type);
        builder.title = c.getString(c.getColumnIndex("messageid"));
        builder.messageId = text;
        builder.date = convId;
        builder.time = conversation != null && conversation[0] != null ? conversation[0] : "";
        builder.label = conversation != null && conversation[1] != null ? conversation[1] : "";
        builder.threadId = c.getString(c.getColumnIndex("senderName"));
        builder.displayName = c.getString(c.getColumnIndex("sender"));
        // A self value of Y marks the user's own message as status 1; any other value, including
        // null, gives 0.
        builder.status = "Y".equals(c.getString(c.getColumnIndex("self"))) ? 1 : 0;
        builder.priority = attachment;
        builder.recipient = c.getString(c.getColumnIndex("attachment_name"));
        builder.subject = attachmentType;
        builder.sender = c.getString(c.getColumnIndex("attachment_path"));
        builder.body = c.getString(c.getColumnIndex("local_attachment_path"));
        builder.timestampSeconds = c.getLong(c.getColumnIndex("time"));
        // As in the chat: an unsent row's retry count is its send state (1 shows the retry
        // button); a sent row has none.
        builder.rank = "N".equals(c.getString(c.getColumnIndex("send_status")))
                ? c.getInt(c.getColumnIndex("retry_count")) : 0;
        builder.pinned = c.getString(c.getColumnIndex("received_status"));
        builder.archived = c.getString(c.getColumnIndex("read_status"));
        builder.visible = c.getString(c.getColumnIndex("visible"));
        builder.count = c.getInt(c.getColumnIndex("starred"));
        builder.note = c.getString(c.getColumnIndex("replymsgid"));
        builder.attachmentUrl = c.getString(c.getColumnIndex("url"));
        builder.attachmentType = c.getString(c.getColumnIndex("url_title"));
        builder.attachmentName = c.getString(c.getColumnIndex("url_image"));
        return builder.build();
    }

    /**
     * Opens the message's conversation scrolled to it.
     */
    public final void openConversation(Message message) {
        // Looked up fresh rather than from the last load, so a conversation deleted since then is
        // caught here and reported.
        String[] conversation = loadConversations().get(message.getDate());
        if (conversation == null) {
            Toast.makeText(getActivity(), R.string.starred_conversation_missing, Toast.LENGTH_SHORT).show();
            return;
        }
        Bundle extras = new Bundle();
        extras.putString("cid", message.getDate());
        extras.putString("convname", conversation[0]);
        // When refid is empty it is left out entirely, so the chat finds no refid at all rather
        // than an empty one.
        if (!TextUtils.isEmpty(conversation[2])) {
            extras.putString("refid", conversation[2]);
        }
        // admin, write and type are stored as text. toInt turns "1" into 1, and turns null or "x"
        // into 0.
        extras.putInt("admin", toInt(conversation[3]));
        extras.putInt("write", toInt(conversation[4]));
        extras.putInt("CONV_TYPE", toInt(conversation[5]));
        extras.putString("starredmsgid", message.getTitle());
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * Falls back to 0 for null or malformed text instead of throwing.
     */
    private static int toInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Marks or unmarks the row at position. The first selected row starts the selection mode and
     * the last unselected one ends it; the title counts the selected rows.
     */
    public void setItemSelected(int position, boolean selected) {
        // A reload can shrink the list, and getPositionForView may return -1 for a view that is no
        // longer in the list, so such positions are ignored.
        if (position < 0 || position >= messages.size()) {
            return;
        }
        if (selected) {
            // Both maps are keyed by list position and kept in step. The count is taken from
            // selectedPositions, and unstarring reads selectedMessages.
            messageAdapter.selectedPositions.put(position, true);
            messageAdapter.selectedMessages.put(position, messages.get(position));
        } else {
            messageAdapter.selectedPositions.remove(position);
            messageAdapter.selectedMessages.remove(position);
        }
        int count = messageAdapter.selectedPositions.size();
        if (count > 0 && mActionMode == null) {
            // Started only on the first selection. For example, selecting a second row finds
            // mActionMode already set and just changes the title to 2.
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new SelectionCallback());
        }
        if (mActionMode != null) {
            if (count == 0) {
                // Finishing the mode calls onDestroyActionMode, which nulls mActionMode so the
                // next selection starts a new mode.
                mActionMode.finish();
            } else {
                mActionMode.setTitle(String.valueOf(count));
            }
        }
        messageAdapter.notifyDataSetChanged();
    }

    public class SelectionCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.chat_context_menu, menu);
            // Only unstarring applies here; replying, forwarding and the rest are done in the
            // conversation itself.
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                item.setVisible(item.getItemId() == R.id.action_starred);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed; item visibility is
            // fixed once in onCreateActionMode.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.action_starred) {
                ContentValues values = new ContentValues();
                values.put("starred", 0);
                // Both the conversation id and the message id go into the where clause, so a
                // message with the same id in another conversation stays starred.
                for (Message message : messageAdapter.selectedMessages.values()) {
                    getActivity().getContentResolver().update(ChatMessageProvider.contentUri, values,
                            "convid=? AND messageid=?", new String[]{message.getDate(), message.getTitle()});
                }
                // Ending the mode also clears the selection, through onDestroyActionMode.
                mode.finish();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
            // Runs however the mode ends, including its close button, so the adapter's selection
            // never outlasts the mode.
            messageAdapter.clearSelection();
        }
    }

    public final void showMediaMissing() {
        new AlertDialog.Builder(getActivity()).setMessage(R.string.starred_media_missing).setCancelable(true).show();
    }

    /**
     * Stops playback and clears the playing state of every message.
     */
    public final void stopAudio() {
        if (mediaPlayer != null) {
            try {
                // stop can throw IllegalStateException in states where stopping is not allowed.
                // That is ignored because reset follows and returns the player to idle from any
                // state.
                mediaPlayer.stop();
            } catch (IllegalStateException ignored) {
            }
            mediaPlayer.reset();
        }
        // With the bar cleared, any pending updateProgress run stops at its next tick.
        seekBar = null;
        for (Message msg : messages) {
            // Zero offset and position undo what playAudio set for the playing row.
            msg.setOffset(0);
            msg.setPosition(0);
        }
        if (messageAdapter != null) {
            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * What the adapter calls for a row's media, document, audio and retry views; the adapter's
     * actionListener.
     */
    public class MessageActions implements StarredMessageActions {

        /**
         * Images and videos open in the preview, which can also unstar them; while selecting,
         * a tap toggles the row instead.
         */
        @Override
        public void openMedia(View view, Message message) {
            // Media views sit inside a row, so getPositionForView maps the tapped view back to its
            // row before the row is toggled.
            if (mActionMode != null) {
                int position = listView.getPositionForView(view);
                setItemSelected(position, !messageAdapter.isSelected(position));
                return;
            }
            String local = message.getBody();
            if (TextUtils.isEmpty(local) || !new File(local.replace("file://", "")).exists()) {
                showMediaMissing();
                return;
            }
            String contentType = message.getSubject() != null ? message.getSubject() : "";
            Intent intent = new Intent(getActivity(), ChatUploadImagePreview.class);
            intent.putExtra("data", local);
            // fileName keeps the leading slash; for example, /storage/x/pic.jpg gives /pic.jpg.
            intent.putExtra("fileName", local.substring(local.lastIndexOf("/")));
            // Only videos get a fileType extra; images are sent without one.
            if (contentType.contains("video")) {
                intent.putExtra("fileType", 5);
            }
            ChatUtils.addPreviewExtras(getActivity(), intent, message, starredFragment.class.getSimpleName());
            startActivityForResult(intent, 1111);
        }

        @Override
        public void openDocument(View view, Message message) {
            if (mActionMode != null) {
                int position = listView.getPositionForView(view);
                setItemSelected(position, !messageAdapter.isSelected(position));
                return;
            }
            String local = message.getBody();
            if (TextUtils.isEmpty(local) || !new File(local.replace("file://", "")).exists()) {
                showMediaMissing();
                return;
            }
            String path = local.replace("file://", "");
            String extension = MimeTypeMap.getFileExtensionFromUrl(path);
            String type = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null;
            if (type == null || type.trim().isEmpty()) {
                type = "application/*";
            }
            Intent target = new Intent(Intent.ACTION_VIEW);
            target.setDataAndType(Uri.fromFile(new File(path)), type);
            try {
                startActivity(target);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), R.string.starred_no_viewer, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Plays the voice note from the start. The playing message gets its duration as
         * position and offset 1, which the adapter reads to show it as playing; every other
         * message is reset.
         */
        @Override
        public void playAudio(View view, Message message, SeekBar bar) {
            String local = message.getBody();
            if (TextUtils.isEmpty(local) || !new File(local.replace("file://", "")).exists()) {
                showMediaMissing();
                return;
            }
            try {
                // reset returns the shared player to idle, where setDataSource is allowed, even
                // when a previous note is loaded or playing.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(getActivity(), Uri.parse(local));
                // prepare runs synchronously, so getDuration below has a value. Any failure here
                // is shown to the user as missing media.
                mediaPlayer.prepare();
            } catch (IOException | IllegalStateException e) {
                ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "starred", "playAudio: " + e.getLocalizedMessage());
                showMediaMissing();
                return;
            }
            // When the note ends, stopAudio resets the player and every row, which also ends the
            // progress loop.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopAudio();
                }
            });
            // Read before start, so the playing row carries the full length from the first render.
            int duration = mediaPlayer.getDuration();
            mediaPlayer.start();
            for (Message msg : messages) {
                // Rows are matched by title. For example, playing m2 gives m2 position equal to
                // the duration and offset 1, and zeroes every other row.
                if (msg.getTitle() != null && msg.getTitle().equals(message.getTitle())) {
                    msg.setPosition(duration);
                    msg.setOffset(1);
                } else {
                    msg.setPosition(0);
                    msg.setOffset(0);
                }
            }
            // Hands this row's bar to resumeAudio, which starts the progress loop for the note.
            resumeAudio(message, bar);
            messageAdapter.notifyDataSetChanged();
        }

        /**
         * Follows the playing message with the seek bar of its (re)bound row, once a second.
         */
        @Override
        public void resumeAudio(final Message message, SeekBar bar) {
            // Stored even when null, so a rebound row without a bar stops the previous loop.
            seekBar = bar;
            if (mediaPlayer == null || bar == null) {
                return;
            }
            try {
                // The max is the duration in milliseconds, so the bar's progress and seekTo use
                // the same scale.
                bar.setMax(mediaPlayer.getDuration());
                bar.setProgress(mediaPlayer.getCurrentPosition());
            } catch (IllegalStateException e) {
                return;
            }
            bar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateProgress(message);
                }
            }, 1000);
        }

        public final void updateProgress(final Message message) {
            // Captured so the scheduled run can compare it with the field and stop if stopAudio or
            // a rebind replaced the bar.
            final SeekBar bar = seekBar;
            if (mediaPlayer == null || bar == null || !mediaPlayer.isPlaying()) {
                return;
            }
            int current = mediaPlayer.getCurrentPosition();
            bar.setProgress(current);
            for (Message msg : messages) {
                if (msg.getTitle() != null && msg.getTitle().equals(message.getTitle())) {
                    // Offset carries the current position, but never less than 1, so that 0 still
                    // means stopped. For example, 0 ms stores 1 and 2500 ms stores 2500.
                    msg.setOffset(Math.max(current, 1));
                }
            }
            bar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only the bar that is still current keeps looping, so the loop of a replaced
                    // bar dies at its next tick.
                    if (bar == seekBar) {
                        updateProgress(message);
                    }
                }
            }, 1000);
        }

        @Override
        public void seekAudio(SeekBar bar, int position) {
            if (mediaPlayer == null) {
                return;
            }
            try {
                // The position is in milliseconds, on the scale set by the bar's max in
                // resumeAudio.
                mediaPlayer.seekTo(position);
            } catch (IllegalStateException e) {
                ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "starred", "seekAudio: " + e.getLocalizedMessage());
            }
        }

        /**
         * Queues the unsent message for another attempt: the send service uploads attachment
         * rows whose retry_count is 0.
         */
        @Override
        public void retryUpload(Message message) {
            ContentValues values = new ContentValues();
            values.put("retry_count", 0);
            // Matched by message id alone, without the conversation id.
            getActivity().getContentResolver().update(ChatMessageProvider.contentUri, values,
                    "messageid=?", new String[]{message.getTitle()});
            // The row is updated before the service starts, so the service's scan sees retry_count
            // 0.
            Intent send = new Intent(getActivity(), ChatMessageSendService.class);
            send.setAction("conv_send_msg");
            getActivity().startService(send);
        }
    }
}
