/*
 * Drives the app's work that runs without a screen, each through the way the framework would start
 * it: removing chat media, playing voice notes, the sync alarm, the daily backup, boot and the
 * periodic sync job. One backend stub process serves the whole class and is bound again before
 * each test. Most tests follow the same path: find the alarm in Robolectric's AlarmManager shadow
 * by receiver class, fire it, and drain the main looper so the receiver runs. They then take the
 * service start the receiver queued and call its handler directly, because Robolectric records
 * service starts but does not run them. Chat state is seeded by inserting rows through
 * ChatMessageProvider. groupFromBo leaves the sender logged in, so each test logs the receiving
 * user in after it.
 */
package com.jallenor.android.journalism.receiver;

import static app.BackendStub.request;
import static app.BackendStub.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.net.Network;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.journalism.util.JournalUtils;
import app.sync.SyncAdapter;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.model.Message;
import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.jallenor.android.journalism.provider.ConversationListProvider;
import com.jallenor.android.journalism.scheduler.AlarmSyncBroadcastReceiver;
import com.jallenor.android.journalism.service.BackupService;
import com.jallenor.android.journalism.service.ChatMessageSendService;
import com.jallenor.android.journalism.service.RemoveChatMediaService;
import com.jallenor.android.journalism.service.SyncJobService;
import com.jallenor.android.journalism.ui.BloggerActivity;
import com.jallenor.android.journalism.ui.ChatActivity;
import com.jallenor.android.journalism.ui.ChatFragment;
import com.jallenor.androidlib.RediffApplication;

import app.BackendStub;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The jobs that run without a screen, each started by its alarm through its receiver. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * The stub process is shared by every test in the class. It is created once in startBackend
     * and ended in stopBackend.
     */
    private static Process backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The stub is seeded with two accounts in user:password form. The first is the device's
        // user and the second is the other member who creates groups and sends attachments.
        backend = BackendStub.start("target/stubs/backend-background-test", "ana@corp.example:secret1", "bo@corp.example:secret2");
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        // destroy only asks the process to end. waitFor blocks until it has actually exited, so
        // the stub is gone before the class finishes.
        backend.destroy();
        backend.waitFor();
    }

    @Before
    public void bindService() {
        // This runs before every test, because Robolectric builds a new application for each test
        // method.
        BackendStub.bindService();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowAlarmManager alarms() {
        // The shadow gives access to the alarms the app set, which the real AlarmManager does not
        // expose.
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm set for that receiver. */
    private static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        // Alarms are matched on the explicit component of the PendingIntent's saved intent. Alarms
        // with an implicit intent (null component) are skipped, and the first match wins; null is
        // returned when no alarm targets the class.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && receiver.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the alarm set for that receiver and lets its broadcast reach the receiver. */
    private static void fireAlarm(Class<?> receiver) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(receiver);
        assertNotNull("an alarm is set for " + receiver.getSimpleName(), alarm);
        // Firing sends the alarm's PendingIntent. The receiver only runs once the main looper is
        // idled on the next line.
        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service start of that class (the app's own start binds other services first). */
    private static Intent startedService(Class<?> service) {
        // Each getNextStartedService call removes the start it returns. Starts of other services
        // that are passed over here are therefore lost, and a later call only sees starts queued
        // after this one. Null means the queue ran dry without a match.
        for (Intent started = shadowOf(app()).getNextStartedService(); started != null;
                started = shadowOf(app()).getNextStartedService()) {
            if (service.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    private static File mediaFile(String name) throws Exception {
        // The file goes in the app's files directory. Only its presence matters, so three
        // arbitrary bytes are enough, and an existing file of the same name is overwritten.
        File file = new File(app().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        return file;
    }

    /** An attachment from bo, received and downloaded, as the chat stores it. */
    private static void storeReceivedAttachment(String cid, String messageId, File file, String type) {
        ContentValues row = new ContentValues();
        row.put("convid", cid);
        row.put("messageid", messageId);
        row.put("sender", "bo@corp.example");
        row.put("mtext", "");
        row.put("send_status", "NA");
        row.put("attachment", 1);
        row.put("attachment_type", type);
        row.put("attachment_name", file.getName());
        row.put("local_attachment_path", "file://" + file.getAbsolutePath());
        row.put("time", System.currentTimeMillis() / 1000 - 60);
        app().getContentResolver().insert(ChatMessageProvider.contentUri, row);
    }

    /** The message list's row at that position, scrolled into view. */
    private static View row(ChatFragment chat, int position) {
        // The RecyclerView only binds holders for visible rows, so the row is scrolled into view
        // and layout is given 100 ms. Without this, findViewHolderForAdapterPosition returns null
        // and the next line throws.
        chat.messageList.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return chat.messageList.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the document of that name in the conversation screen's message list. */
    private static void tapDocument(ChatFragment chat, String name) {
        // Every adapter position is checked in order. contentEquals compares the String with the
        // CharSequence the TextView holds, which may be a Spannable. The click goes to the
        // document section rather than to the name text itself.
        for (int i = 0; i < chat.messageList.getAdapter().getItemCount(); i++) {
            View row = row(chat, i);
            TextView doc = row.findViewById(R.id.doc_name);
            if (doc != null && name.contentEquals(doc.getText())) {
                row.findViewById(R.id.ll_doc_section).performClick();
                return;
            }
        }
        throw new AssertionError(name + " is not in the message list");
    }

    /** Taps the first view with that id in the conversation screen's message list. */
    private static void tapInList(ChatFragment chat, int id) {
        for (int i = 0; i < chat.messageList.getAdapter().getItemCount(); i++) {
            View view = row(chat, i).findViewById(id);
            // isShown skips copies of the same id that are hidden in rows of another message type.
            // The first visible one gets the click.
            if (view != null && view.isShown()) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no such view in the message list");
    }

    /** The removal alarm goes off; its receiver's service runs. */
    private static void removalAlarmRuns() {
        // The alarm has to exist already; fireAlarm fails the test otherwise.
        fireAlarm(RemoveChatMediaReceiver.class);
        Intent started = startedService(RemoveChatMediaService.class);
        assertNotNull("the receiver started the service", started);
        // The service is built with the very intent the receiver sent, and its work runs
        // synchronously on the test thread.
        Robolectric.buildService(RemoveChatMediaService.class, started).create().get().onHandleIntent(started);
    }

    private static String attachmentDeleted(String messageId) {
        try (Cursor row = app().getContentResolver().query(ChatMessageProvider.contentUri,
                new String[]{"attachment_deleted"}, "messageid=?", new String[]{messageId}, null)) {
            // A missing row fails here, so callers can read the flag without checking for a row
            // first.
            assertTrue(row.moveToFirst());
            return row.getString(0);
        }
    }

    @Test
    public void chatMediaRemovalDeletesAnAttachmentOpenedInTheConversationAndKeepsOneNeverOpened() throws Exception {
        // Creating the group logs the sender in, so the receiving user's login has to come after
        // it.
        String cid = groupFromBo("Media desk");
        login("ana@corp.example", "secret1");
        // The settings screen's switch and time picker (SettingsFragment): remove after 5 minutes.
        RediffApplication.appHelper.setBoolean("remove_chat_media", true);
        // The interval is stored in minutes and is read when the removal is scheduled below.
        RediffApplication.appHelper.setInt("minute_of_remove_chat_media", 5);
        File opened = mediaFile("opened.pdf");
        File unopened = mediaFile("unopened.pdf");
        File photo = mediaFile("photo.jpg");
        File voice = mediaFile("voice.3gp");
        storeReceivedAttachment(cid, "m-opened", opened, "application/pdf");
        storeReceivedAttachment(cid, "m-unopened", unopened, "application/pdf");
        storeReceivedAttachment(cid, "m-photo", photo, "image/jpeg");
        // One document, a photo and a voice note are opened later. The second document is never
        // touched and serves as the control.
        storeReceivedAttachment(cid, "m-voice", voice, "audio/3gpp");
        // The clip the player is given (Robolectric's MediaPlayer plays only what it is told of).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse("file://" + voice.getAbsolutePath())),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // These are the extras the conversation screen is opened with; openChat builds the same
        // intent.
        Intent open = new Intent(app(), ChatActivity.class).putExtra("cid", cid).putExtra("convname", "Media desk")
                .putExtra("write", 1).putExtra("CONV_TYPE", 1);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        // One emulated second lets the message list load its rows from the provider before any
        // taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tapDocument(chat.chatFragment, "opened.pdf");
        // The photo's view is found by the Material library's image id, which the chat row reuses.
        tapInList(chat.chatFragment, com.google.android.material.R.id.image);
        tapInList(chat.chatFragment, R.id.image_play);

        BloggerActivity.scheduleChatMediaRemoval(app());
        // 5 minutes gives 5 × 60000 = 300000 ms between runs.
        assertEquals(5 * 60000L, alarmFor(RemoveChatMediaReceiver.class).getIntervalMs());
        removalAlarmRuns();
        // The files were opened just now, well inside 5 minutes, so this first run must keep them.
        assertTrue("opened less than 5 minutes ago: kept", opened.exists());
        // The picker set to 0 minutes (the emulated clock does not move System.currentTimeMillis).
        RediffApplication.appHelper.setInt("minute_of_remove_chat_media", 0);
        // Scheduling again reads the new 0-minute setting. With a zero limit, anything opened at
        // all is old enough to go.
        BloggerActivity.scheduleChatMediaRemoval(app());
        removalAlarmRuns();

        assertFalse("opened longer ago than the setting: removed", opened.exists());
        // Besides deleting the file, the removal marks the row with Y; a kept row stays N.
        assertEquals("Y", attachmentDeleted("m-opened"));
        assertFalse("photo viewed: removed", photo.exists());
        assertFalse("voice note played: removed", voice.exists());
        assertTrue("never opened: kept", unopened.exists());
        assertEquals("N", attachmentDeleted("m-unopened"));
    }

    /** The conversation screen of that group, opened from its list row. */
    private static ChatFragment openChat(String cid, String name) {
        // Same intent as in the media removal test. One emulated second lets the messages load.
        Intent open = new Intent(app(), ChatActivity.class).putExtra("cid", cid).putExtra("convname", name)
                .putExtra("write", 1).putExtra("CONV_TYPE", 1);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return chat.chatFragment;
    }

    /** A voice note from bo, received and downloaded, that the player knows as a 10 s clip. */
    private static void storeVoiceNote(String cid, String messageId) throws Exception {
        // Naming the file after the message id keeps notes in one test from sharing a file.
        File voice = mediaFile(messageId + ".3gp");
        storeReceivedAttachment(cid, messageId, voice, "audio/3gpp");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse("file://" + voice.getAbsolutePath())),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    /** Taps play on the voice note of that message id. */
    private static void tapPlay(ChatFragment chat, String messageId) {
        // The row is found by message id because list position depends on the order in which rows
        // were stored.
        row(chat, chat.messageAdapter.findPositionByMessageId(messageId)).findViewById(R.id.image_play).performClick();
    }

    @Test
    public void playingASecondVoiceNoteStopsTrackingTheFirst() throws Exception {
        String cid = groupFromBo("Voice desk");
        login("ana@corp.example", "secret1");
        storeVoiceNote(cid, "m-voice-1");
        storeVoiceNote(cid, "m-voice-2");
        ChatFragment chat = openChat(cid, "Voice desk");

        tapPlay(chat, "m-voice-1");
        // Three emulated seconds of the first 10-second note play before the second is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        tapPlay(chat, "m-voice-2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Message first = chat.messages.get(chat.messageAdapter.findPositionByMessageId("m-voice-1"));
        Message second = chat.messages.get(chat.messageAdapter.findPositionByMessageId("m-voice-2"));
        // The second note had three seconds of play, so its tracked offset must exceed 1000 ms.
        assertTrue("the second note's position is tracked", second.getOffset() > 1000);
        // Once the second note starts, the first note's offset must be left at 0 and not keep
        // being written.
        assertEquals("the first note's offset is no longer written", 0, first.getOffset());
    }

    @Test
    public void tappingPlayOnAVoiceNoteThePlayerCannotOpenKeepsTheScreen() throws Exception {
        String cid = groupFromBo("Broken voice desk");
        login("ana@corp.example", "secret1");
        File voice = mediaFile("broken.3gp");
        storeReceivedAttachment(cid, "m-broken", voice, "audio/3gpp");
        // The shadow player throws this IOException when the clip is set as its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app(), Uri.parse("file://" + voice.getAbsolutePath())),
                new IOException("unsupported clip"));
        ChatFragment chat = openChat(cid, "Broken voice desk");

        tapPlay(chat, "m-broken");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The failed open has to be handled inside the screen; the activity must not finish.
        assertFalse("the screen stays", chat.getActivity().isFinishing());
        assertFalse("nothing plays", chat.mediaPlayer.isPlaying());
    }

    private static int storedConversations(String cid) {
        try (Cursor rows = app().getContentResolver().query(ConversationListProvider.contentUri,
                null, "cid=?", new String[]{cid}, null)) {
            // A null cursor is counted as no rows.
            return rows == null ? 0 : rows.getCount();
        }
    }

    /** Waits for the receiver's SyncJobTask (a background thread) to store the conversation. */
    private static boolean waitForConversation(String cid) throws Exception {
        // The sync runs on a real thread, so real time has to pass (Thread.sleep) as well as
        // emulated time on the main looper. Up to 50 rounds of 100 ms real and 200 ms emulated
        // time give about 5 seconds before false is returned.
        for (int i = 0; i < 50; i++) {
            if (storedConversations(cid) > 0) {
                return true;
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        return false;
    }

    /** bo creates a group with ana on the server; ana's device has not seen it yet. */
    private static String groupFromBo(String name) throws Exception {
        login("bo@corp.example", "secret2");
        Bundle extras = new Bundle();
        extras.putString("conv_type", "createconversation");
        extras.putInt("conv_type_id", 1790);
        extras.putString("convname", name);
        extras.putString("userlist", "ana@corp.example");
        // The new conversation's id comes back in the response's email field.
        String cid = request(SyncAdapter.SyncType.CONV_CREATE_NEW_CONV, extras).email;
        assertNotNull(cid);
        // All conversation rows on the device are wiped. From then on, a row for this group can
        // only come from a sync.
        app().getContentResolver().delete(ConversationListProvider.contentUri, null, null);
        return cid;
    }

    @Test
    public void syncAlarmSyncsConversationsOnlyWhenLoggedIn() throws Exception {
        String cid = groupFromBo("Night desk");

        // Logged out (no login flag, no login response): the alarm's broadcast does nothing.
        RediffApplication.appHelper.setBoolean("rediffmp_login_done", false);
        // Zeroing LAST_SYNC_TIME makes a sync, if one ran, fetch everything since the start. A
        // missing row then really means no sync ran.
        RediffApplication.appHelper.setLong("LAST_SYNC_TIME", 0L);
        JournalUtils.scheduleSyncAlarm(app());
        fireAlarm(AlarmSyncBroadcastReceiver.class);
        // The full five-second wait passes without a row.
        assertFalse("no sync when logged out", waitForConversation(cid));

        // ana signs in (LOGIN sets rediffmp_login_done); the next alarm syncs since LAST_SYNC_TIME.
        login("ana@corp.example", "secret1");
        // The time is reset again so this sync reaches back far enough to include the group.
        RediffApplication.appHelper.setLong("LAST_SYNC_TIME", 0L);
        fireAlarm(AlarmSyncBroadcastReceiver.class);
        assertTrue("the sync stored the new conversation", waitForConversation(cid));
    }

    @Test
    public void backupAlarmWritesTheEncryptedDatabaseBackup() throws Exception {
        login("ana@corp.example", "secret1");
        BackupAlarmReceiver.scheduleBackup(app());
        // The backup repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarmFor(BackupAlarmReceiver.class).getIntervalMs());
        fireAlarm(BackupAlarmReceiver.class);

        Intent started = startedService(BackupService.class);
        assertNotNull("the receiver started the backup service", started);
        // The backup runs synchronously with the intent the receiver sent.
        Robolectric.buildService(BackupService.class, started).create().get().onHandleIntent(started);

        File backup = new File(Environment.getExternalStorageDirectory() + "/rediff/rediffedge/backup", "database.db");
        assertTrue("the backup file is written", backup.exists());
        byte[] stored = Files.readAllBytes(backup.toPath());
        // An unencrypted SQLite file starts with the text "SQLite format 3". ISO-8859-1 maps each
        // byte to one character, so the check sees the raw bytes.
        assertFalse("stored encrypted", new String(stored, StandardCharsets.ISO_8859_1).startsWith("SQLite format 3"));
        // Decrypting with the app's backup key must give back the database file itself.
        byte[] plain = JournalUtils.decryptAes(JournalUtils.generateAesKey("BACKUP_KEY_PLACEHOLDER"), stored);
        assertTrue("it holds the chat database", new String(plain, StandardCharsets.ISO_8859_1).startsWith("SQLite format 3"));
    }

    @Test
    public void bootSyncsAndSendsQueuedMessages() throws Exception {
        String cid = groupFromBo("Morning desk");
        login("ana@corp.example", "secret1");
        RediffApplication.appHelper.setLong("LAST_SYNC_TIME", 0L);

        // The broadcast reaches receivers registered for boot in the app's manifest. Idling the
        // looper runs them.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // The send service is only recorded as started here and is not run. The sync side is
        // checked through the stored conversation.
        assertNotNull("queued messages are sent", startedService(ChatMessageSendService.class));
        assertTrue("the boot's syncAction ran the sync", waitForConversation(cid));
    }

    @Test
    public void syncJobScheduledWhenLoggedInSyncsConversations() throws Exception {
        String cid = groupFromBo("Weekend desk");
        login("ana@corp.example", "secret1");
        RediffApplication.appHelper.setLong("LAST_SYNC_TIME", 0L);

        // What the app does when it goes to the background (ProcessLifecycleOwner ON_STOP).
        JournalismApplication.scheduleSyncJob(app());
        JobInfo job = null;
        // The id is checked in every pending job, and the last match is kept.
        for (JobInfo pending : ((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            if (pending.getId() == 1010) {
                job = pending;
            }
        }
        assertNotNull("job 1010 is scheduled", job);
        assertEquals(SyncJobService.class.getName(), job.getService().getClassName());
        // 900000 ms is 15 minutes between runs.
        assertEquals(900000L, job.getIntervalMillis());

        // The scheduler runs the job.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                ReflectionHelpers.ClassParameter.from(IBinder.class, null),
                ReflectionHelpers.ClassParameter.from(String.class, null),
                ReflectionHelpers.ClassParameter.from(int.class, 1010),
                ReflectionHelpers.ClassParameter.from(PersistableBundle.class, job.getExtras()),
                ReflectionHelpers.ClassParameter.from(Bundle.class, null),
                ReflectionHelpers.ClassParameter.from(ClipData.class, null),
                ReflectionHelpers.ClassParameter.from(int.class, 0),
                ReflectionHelpers.ClassParameter.from(boolean.class, false),
                ReflectionHelpers.ClassParameter.from(boolean.class, false),
                ReflectionHelpers.ClassParameter.from(boolean.class, false),
                ReflectionHelpers.ClassParameter.from(Uri[].class, null),
                ReflectionHelpers.ClassParameter.from(String[].class, null),
                ReflectionHelpers.ClassParameter.from(Network.class, null));
        SyncJobService service = Robolectric.buildService(SyncJobService.class).create().get();
        // true from onStartJob means the work goes on in the background and the service will call
        // jobFinished itself.
        assertTrue("the sync is still going on", service.onStartJob(params));
        assertTrue("the job stored the new conversation", waitForConversation(cid));
        // Up to 50 rounds of 100 ms real time, draining the main looper each time, so a finish
        // posted from the sync thread is delivered.
        for (int i = 0; i < 50 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the job is reported finished once the sync is done", shadowOf(service).getIsJobFinished());
    }

}
