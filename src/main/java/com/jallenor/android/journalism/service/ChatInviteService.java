/*
 * Turns stored chat invites into notifications and reminders when it receives its action and the
 * user is logged in. Each invite still in the future is matched with its conversation to get the
 * write flag, name and type. Status 0 sends an ordered chatBroadcast right away. Status 1 sets a
 * wake-up alarm for ContactAlarmReceiver five minutes before the invite time. Invites whose time
 * is not after the current time are collected and deleted from chat_invite in one statement once
 * the cursor has been walked.
 */
package com.jallenor.android.journalism.service;

import app.database.DatabaseManager;
import app.helpers.AppUtils;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.jallenor.android.journalism.provider.ChatInviteProvider;
import com.jallenor.android.journalism.provider.ConversationListProvider;
import com.jallenor.android.journalism.receiver.ContactAlarmReceiver;
import com.jallenor.androidlib.RediffApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ChatInviteService extends IntentService {

    public ChatInviteService() {
        super(ChatInviteService.class.getName());
    }

    @Override
    public void onHandleIntent(Intent intent) {

        if (intent.getAction().equals("com.jallenor.journalism.service.ChatInviteService.ACTION")) {
            boolean isLoginDone = RediffApplication.appHelper.getBoolean(
                    "rediffmp_login_done", false);
            if (isLoginDone == true) {
                Log.d("chatInvite", "ChatInviteService");


                // All invites are read with no filter; status and time decide below what happens
                // to each.
                Cursor chatinvitecur = getContentResolver().query(ChatInviteProvider.contentUri, new String[]{"_id", "convid", "senderName", "title", "status", "time"}, null, null, null);
                List<Integer> list = new ArrayList<Integer>();
                if (chatinvitecur != null && chatinvitecur.moveToFirst()) {
                    do {


                        int status = chatinvitecur.getInt(chatinvitecur.getColumnIndex("status"));
                        String convId = chatinvitecur.getString(chatinvitecur.getColumnIndex("convid"));
                        String senderName = chatinvitecur.getString(chatinvitecur.getColumnIndex("senderName"));
                        String title = chatinvitecur.getString(chatinvitecur.getColumnIndex("title"));
                        // time is read as text and parsed as epoch milliseconds below.
                        String time = chatinvitecur.getString(chatinvitecur.getColumnIndex("time"));
                        int id = chatinvitecur.getInt(chatinvitecur.getColumnIndex("_id"));

                        String convName;
                        int write;

                        Long longtime = Long.valueOf(time);
                        Long currenttime = System.currentTimeMillis();

                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(Long.valueOf(time));
                        Date date = cal.getTime();
                        // Both formats use the device's default locale and time zone. The full
                        // date goes into the broadcast message, and the clock time into the
                        // reminder alarm.
                        String dateOutput = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(date);
                        String timeOutput = new SimpleDateFormat("HH:mm").format(date);

                        String msg = AppUtils.concatQuad("You have been invited for live chat on ", dateOutput, " by ", senderName);

                        int CONV_TYPE;
                        // Only future invites are acted on; an invite exactly at the current time
                        // counts as past and is deleted.
                        if (longtime > currenttime) {
                            Cursor regularConvCursor = getContentResolver().query(ConversationListProvider.contentUri,
                                    new String[]{"write", "name", "type"}, "cid" + "=?",
                                    new String[]{convId}, null);

                            // A conversation already in the list supplies its stored write flag,
                            // name and type.
                            if (regularConvCursor != null && regularConvCursor.moveToFirst()) {
                                write = regularConvCursor.getInt(regularConvCursor.getColumnIndex("write"));
                                convName = regularConvCursor.getString(regularConvCursor.getColumnIndex("name"));

                                CONV_TYPE = regularConvCursor.getInt(regularConvCursor.getColumnIndex("type"));

                            } else {
                                // conversation is not in the DB yet: derive the defaults from its id
                                if (convId.contains("_1_1_")) {
                                    // An id containing _1_1_ gets write 1 and type 0; any other id
                                    // gets write 0 and type 1, with an empty name either way.
                                    write = 1;
                                    convName = "";
                                    CONV_TYPE = 0;
                                } else {
                                    write = 0;
                                    convName = "";
                                    CONV_TYPE = 1;
                                }
                            }
                            if (!regularConvCursor.isClosed()) {
                                regularConvCursor.close();
                            }

                            // Status 0 raises the invite at once as type 6 through an ordered
                            // broadcast limited to this package. Statuses other than 0 and 1 do
                            // nothing.
                            if (status == 0) {
                                final Intent intent_update = new Intent();
                                intent_update.setAction("chatBroadcast");
                                intent_update.setPackage(getPackageName());
                                intent_update.putExtra("cid", convId);
                                intent_update.putExtra("convname", convName);
                                intent_update.putExtra("write", write);
                                intent_update.putExtra("rowid", String.valueOf(id));
                                intent_update.putExtra("type", 6);
                                intent_update.putExtra("msg", msg);
                                intent_update.putExtra("CONV_TYPE", CONV_TYPE);
                                sendOrderedBroadcast(intent_update, null);
                            } else if (status == 1) {
                                Intent intentAlarmReceiver = new Intent(getApplicationContext(), ContactAlarmReceiver.class);
                                intentAlarmReceiver.setAction("com.jallenor.android.Journalism.receiver.ContactAlarmReceiver.chatInvite");

                                intentAlarmReceiver.putExtra("cid", convId);
                                intentAlarmReceiver.putExtra("type", 7);
                                intentAlarmReceiver.putExtra("rowid", String.valueOf(id));
                                intentAlarmReceiver.putExtra("title", title);
                                intentAlarmReceiver.putExtra("time", timeOutput);
                                intentAlarmReceiver.putExtra("convname", convName);
                                intentAlarmReceiver.putExtra("write", write);
                                intentAlarmReceiver.putExtra("CONV_TYPE", CONV_TYPE);

                                // 300000 ms is five minutes: an invite at 10:00 sets the alarm for
                                // 09:55.
                                Long alertTime = longtime - 300000;
                                // The row id as request code gives each invite its own alarm.
                                // FLAG_UPDATE_CURRENT replaces the extras when the same invite is
                                // scheduled again, so a rerun does not add a second alarm.
                                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), id,
                                        intentAlarmReceiver, PendingIntent.FLAG_UPDATE_CURRENT);
                                Context ctx = getApplicationContext();
                                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                alarmManager.set(AlarmManager.RTC_WAKEUP, alertTime, pendingIntent);

                            }


                        } else {
                            // Past invites are only collected here and deleted together after the
                            // loop.
                            list.add(id);
                        }


                    } while (chatinvitecur.moveToNext());

                    Log.d("chatInvite", "" + list);
                    if (list.size() > 0) {
                        // The ids are integers from the cursor, so the joined list holds only
                        // digits and commas: ids 3 and 7 give DELETE FROM chat_invite WHERE _id IN
                        // (3,7).
                        String  ids=TextUtils.join(",", list);
                        DatabaseManager database= DatabaseManager.getInstance();
                        SQLiteDatabase sqLiteDatabase=database.database;

                        sqLiteDatabase.execSQL("DELETE FROM chat_invite WHERE _id IN (" + ids + ")");

                    }

                }
                chatinvitecur.close();


            }


        }

    }
}
