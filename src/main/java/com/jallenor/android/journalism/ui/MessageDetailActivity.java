/*
 * Shows delivery and read status for one chat message. onCreate reads the conversation and message
 * ids from the launching intent, builds a flat list of InfoItem rows, and shows them through a
 * MessageInfoListAdapter in a RecyclerView. A conversation id containing "_1_1_" takes the
 * one-to-one path, which yields a message row plus one recipient row with read and received times.
 * Any other id takes the group path, which queries per-recipient status rows and the
 * conversation's total_user count to build "Read by" and "Delivered to" sections with
 * remaining-count rows. The adapter is built over infoItems before the rows are added to that
 * list.
 */
package com.jallenor.android.journalism.ui;

import app.helpers.AppUtils;
import app.chat.message.InfoItem;
import app.chat.message.InfoType;
import app.chat.message2.ChatUtils;
import app.image.cache.ConversationHelper;
import app.ui.adapter.MessageInfoListAdapter;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.ConversationListProvider;
import com.jallenor.android.journalism.provider.GroupChatMessageStatusProvider;

import java.util.ArrayList;
import java.util.List;

public class MessageDetailActivity extends AppCompatActivity {

    public static final String TAG = MessageDetailActivity.class.getSimpleName();

    /**
     * Filled from the "CONVID" extra. The empty default survives only when the intent has no
     * extras at all, since getString gives null for a missing key.
     */
    public String conversationId = "";

    public String messageId = "";

    public Toolbar toolbar;

    public RecyclerView messageInfoList = null;

    public MessageInfoListAdapter messageInfoAdapter = null;

    /**
     * Passed to the adapter when it is built and filled afterwards; the group path calls
     * notifyDataSetChanged once filling ends.
     */
    public List<InfoItem> infoItems = new ArrayList<>();

    public ConversationHelper messageInfoHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Extras are read before the adapter is built, so messageId already holds the intent value
        // when it is passed in.
        if (getIntent().getExtras() != null) {
            Bundle args = getIntent().getExtras();
            conversationId = args.getString("CONVID");
            messageId = args.getString("MSGID");
        }
        setContentView(R.layout.activity_message_detail);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar must be installed as the action bar before getSupportActionBar is used on
        // the next line.
        setSupportActionBar(toolbar);
        //setting back button to toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //setting background to toolbar
        if (null != toolbar) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_background));
        }

        toolbar.setTitle("Message Info");
        final int Sdk_int = Build.VERSION.SDK_INT;
        // Status bar colouring needs API 21. Translucent status is cleared and system-bar
        // background drawing enabled so that setStatusBarColor takes effect.
        if (Sdk_int >= Build.VERSION_CODES.LOLLIPOP) {
            int statusBarColor = getResources().getColor(R.color.status_background);
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusBarColor);
        }
        messageInfoList = (RecyclerView) findViewById(R.id.message_info_list);
        // The adapter gets the still-empty infoItems list and the message id; the rows are added
        // to the list below.
        messageInfoAdapter = new MessageInfoListAdapter(this, infoItems, messageId, messageInfoHelper);
        messageInfoList.setAdapter(messageInfoAdapter);

        // Any id containing "_1_1_" is treated as a one-to-one chat; every other id, including an
        // empty one, goes to the group branch.
        if (conversationId.contains("_1_1_")) { //for 1:1 chat

            InfoItem message = new InfoItem();
            message.type = InfoType.INFO_MSG;
            infoItems.add(message);

            InfoItem recipient = new InfoItem();
            recipient.type = InfoType.INFO_HEADING_1_to_1;
            recipient.expanded = true;
            try {
                ContentResolver contentResolver = getContentResolver();
                // Every status row for this conversation and message is read. When several match,
                // the loop leaves the last row's read_time in startTime and its received_time as
                // the timestamp. With no rows, the recipient keeps its defaults.
                Cursor cursor = contentResolver.query(GroupChatMessageStatusProvider.contentUri, null, "cid=? AND msgId=?", new String[]{conversationId, messageId}, null);
                if (null != cursor) {
                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            long readTime = cursor.getLong(cursor.getColumnIndex("read_time"));
                            long deliveredTime = cursor.getLong(cursor.getColumnIndex("received_time"));
                            recipient.startTime = readTime;
                            recipient.setTimestamp(deliveredTime);
                        }
                    }
                    cursor.close();
                }

            } catch (Exception e) {
                // Any query or column failure is logged, and the recipient row is still added
                // below with whatever times were set before the failure.
                AppUtils.logErrorTag(e, new StringBuilder("populateMessageInfoListFor1to1: "), TAG);
            }
            infoItems.add(recipient);

        } else
        { // for Group Chat

            InfoItem message = new InfoItem();
            message.type = InfoType.INFO_MSG;
            infoItems.add(message); // msg Item

            ContentResolver contentResolver = getContentResolver();
            int read = 0;
            int reday = 0;
            int users = 0;
            int groupUsers = 0;
            Cursor totalUser = null;
            // Read rows have read_status "Y", while delivered-but-unread rows have received_status
            // "Y" and read_status "N", so one status row matches at most one of the two queries.
            Cursor readCount = contentResolver.query(GroupChatMessageStatusProvider.contentUri, null, "cid=? AND msgId=? AND read_status=?", new String[]{conversationId, messageId, "Y"}, null);
            Cursor readdayCount = contentResolver.query(GroupChatMessageStatusProvider.contentUri, null, "cid=? AND msgId=? AND received_status=? AND read_status=?",
                    new String[]{conversationId, messageId, "Y", "N"}, null);

            // Looks up total_user for the conversation; if the cursor is missing or empty,
            // groupUsers stays 0.
            totalUser = contentResolver.query(ConversationListProvider.contentUri,
                    new String[]{"total_user"},
                    "cid=?",
                    new String[]{conversationId}, null);
            if (null != totalUser) {
                if (totalUser.moveToFirst()) {
                    groupUsers = totalUser.getInt(totalUser.getColumnIndex("total_user"));
                    totalUser.close();
                }
            }
            // users falls back to 3 when no total_user count was found, then one is subtracted.
            // For example, total_user 5 gives users 4, and no count gives users 2.
            users = 3;
            if (groupUsers != 0)
                users = groupUsers;

            users = users - 1;

            if (readCount != null) {
                // read holds users minus the read rows, not the number of readers; e.g. users 4
                // with 1 read row gives read 3.
                read = users - readCount.getCount();
            } else {
                read = 0;
            }
            if (readdayCount != null) {
                // This reduces to read minus the delivered-unread rows. Continuing the example
                // with 2 such rows, 4 - (4 - 3) - 2 = 1. A zero or negative result adds no
                // remaining row, because of the > 0 check below.
                reday = users - (users - read) - readdayCount.getCount();
            } else {
                reday = 0;
            }

            InfoItem infoReadHeading = new InfoItem();
            infoReadHeading.type = InfoType.INFO_HEADING;
            infoReadHeading.heading = "Read by";
            infoItems.add(infoReadHeading);

            // Each read row becomes an expanded detail row: display name as heading, read_time as
            // startTime, received_time as timestamp and prcId as text.
            if (null != readCount) {
                if (readCount.getCount() > 0) {
                    while (readCount.moveToNext()) {
                        InfoItem recipient = new InfoItem();
                        recipient.type = InfoType.INFO_DETAIL;
                        recipient.heading = readCount.getString(readCount.getColumnIndex("dispName"));
                        recipient.startTime = readCount.getLong(readCount.getColumnIndex("read_time"));
                        recipient.setTimestamp(readCount.getLong(readCount.getColumnIndex("received_time")));
                        recipient.setText(readCount.getString(readCount.getColumnIndex("prcId")));
                        recipient.expanded = true;
                        infoItems.add(recipient);
                    }
                }
                readCount.close();
            }

            // A remaining row is added only for a positive count, and it carries that count as its
            // level.
            if (read > 0) {
                InfoItem infoRemainList = new InfoItem();
                infoRemainList.type = InfoType.INFO_REMAINING;
                infoRemainList.setLevel(read);
                infoItems.add(infoRemainList);
            }

            // The same divider instance closes both sections; it is added to the list again at the
            // end of the branch.
            InfoItem divider = new InfoItem();
            divider.type = InfoType.INFO_DIVIDER;
            infoItems.add(divider);


            InfoItem infoReadDayHeading = new InfoItem();
            infoReadDayHeading.type = InfoType.INFO_HEADING;
            infoReadDayHeading.heading = "Delivered to";
            infoItems.add(infoReadDayHeading);

            if (null != readdayCount) {

                if (readdayCount.getCount() > 0) {
                    // Delivered rows take startTime from received_time, get no timestamp and start
                    // collapsed.
                    while (readdayCount.moveToNext()) {
                        InfoItem recipient = new InfoItem();
                        recipient.type = InfoType.INFO_DETAIL;
                        recipient.heading = readdayCount.getString(readdayCount.getColumnIndex("dispName"));
                        recipient.startTime = readdayCount.getLong(readdayCount.getColumnIndex("received_time"));
                        recipient.setText(readdayCount.getString(readdayCount.getColumnIndex("prcId")));
                        recipient.expanded = false;
                        infoItems.add(recipient);
                    }
                }
                readdayCount.close();

            }

            if (reday > 0) {
                InfoItem infoRemainList = new InfoItem();
                infoRemainList.type = InfoType.INFO_REMAINING;
                infoRemainList.setLevel(reday);
                infoItems.add(infoRemainList);
            }

            infoItems.add(divider);
            // Only the group branch notifies the adapter after filling the list.
            messageInfoAdapter.notifyDataSetChanged();
        }

        // Set after the list is built; it combines a profile listener with a reply listener
        // created for this activity.
        messageInfoAdapter.actionHelper = ChatUtils.createProfileListener(
                MessageDetailActivity.this,
                getSupportFragmentManager(),
                ChatUtils.createReplyListener(this)
        );
        // RecyclerView lays out nothing until it has a layout manager, so the rows from either
        // branch are already in the list at the first layout.
        messageInfoList.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The toolbar's up button closes the screen the same way as the back key.
            case android.R.id.home:
                onBackPressed();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
