package com.jallenor.android.journalism.ui;

import app.ui.adapter.ContactSuggestionAdapter;
import app.chat.client.core.listener.MentionClickListener;
import app.chat.message.Contact;
import app.chat.client.core.model.ConversationMember;
import app.chat.client.core.request.RequestTypes;
import app.chat.message2.ChatUtils;
import app.chat.client.core.util.ServiceProvider;
import app.exception.ServiceException;
import app.chat.common.result.Result;
import app.chat.common.ui.chat.callback.ChatActionListener;
import app.internal.text.helper.StringHelper;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.RemoteException;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.provider.ConversationListProvider;
import com.jallenor.android.journalism.provider.ConversationUserListProvider;
import com.jallenor.androidlib.RediffApplication;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.vanniktech.emoji.EmojiEditText;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * <p/>
 * This fragment is responsible for showing the list of messages in a conversation.
 */
public class ChatFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, Handler.Callback, ChatActionListener {

    public ImageButton sendBtn;
    public RecyclerView messageList;
    public LinearLayoutManager layoutManager;
    public MenuItem infoMenuItem;
    public MenuItem callItem;
    public MenuItem attachMenuItem;
    public MenuItem optionsMenuItem;
    public LinearLayout bottomBar;
    public LinearLayout attachOptions;
    public String conversationId;
    public String refId = null;
    public String userName;
    public String loadOrder;
    public Bundle extraArguments;
    public int convType;

    public ActionMode actionMode;

    // Toolbar stuff
    public Toolbar toolbar;
    public TextView titleView;

    public ProgressWheel progressWheel;
    //Typing indicator
    public CountDownTimer typingTimer;
    //Cache of conversation members by id
    public WeakHashMap<String, ConversationMember> memberCache = new WeakHashMap<>();

    public class AddConversationTask extends AsyncTask<Contact, Void, Result> {
        public boolean showKeyBoard;
        public boolean addNewMessage;

        public AddConversationTask(boolean showKeyBoard, boolean addNewMessage) {
            this.showKeyBoard = showKeyBoard;
            this.addNewMessage = addNewMessage;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Result doInBackground(Contact... params) {

            Bundle data = new Bundle();
            // Expects at least one Contact. Only the first is used, and its id and full name make
            // up the single-member list for the new one-to-one conversation.
            data.putString("userlist", params[0].userId);
            data.putString("userlistname", params[0].firstName + " " + params[0].lastName);
            try {

                // The request id is the enum's ordinal, so reordering RequestTypes.Type changes
                // which request is sent.
                Result result = (Result) ServiceProvider.getService()
                        .request(RequestTypes.Type.CONV_1_TO_1_NEW.ordinal(), data, true);

                return result;

            } catch (ServiceException | RemoteException e) {
                // On failure this returns a Result with success false and the exception text,
                // rather than null, so onPostExecute logs it in its error branch.
                Result result = StringHelper.logAndCreateResult(e,
                        StringHelper.newBuilder("AddConversationTask - ForwarMsg error: "),
                        ChatUtils.LogLevel.ERROR, "ChatFrag");
                result.success = false;
                result.message = e.getMessage();
                return result;
            }
        }

        @Override
        public void onPostExecute(Result result) {
            super.onPostExecute(result);

            // Acts only on success with a non-null data value. That value is used as the cid of
            // the new conversation.
            if (result != null && result.success) {
                if (result.data != null) {
                    //New invite accepted, OPEN Conversation
                    if (getActivity() != null && getActivity().getContentResolver() != null) {

                        // The fragment may already be detached when the task finishes. With no
                        // activity, nothing is opened.
                        Cursor c = getActivity().getContentResolver().query(ConversationListProvider.CONTENT_URI, null, (
                                        "cid=?"),
                                new String[]{result.data}, null);

                        if (c != null) {
                            // Only the first matching row is read. With no row, no conversation is
                            // opened.
                            if (c.moveToNext()) {
                                int id = c.getInt(c.getColumnIndex("_id"));
                                String convname = c.getString(c.getColumnIndex("name"));
                                String cid = c.getString(c.getColumnIndex("cid"));
                                int unread = c.getInt(c.getColumnIndex("unread"));
                                int read = c.getInt(c.getColumnIndex("read"));
                                int write = c.getInt(c.getColumnIndex("write"));
                                int admin = c.getInt(c.getColumnIndex("admin"));
                                int archive = c.getInt(c.getColumnIndex("archive"));
                                int visible = c.getInt(c.getColumnIndex("visible"));
                                long crtime = c.getLong(c.getColumnIndex("crtime"));
                                // The optional columns below are each read in their own try block.
                                // If a column is missing or unreadable, that field keeps its
                                // default and the remaining fields are still read.
                                String last_message = null;
                                try {
                                    last_message = c.getString(c.getColumnIndex("lstmessage"));
                                } catch (Exception e) {
                                }

                                String last_message_id = null;
                                try {
                                    last_message_id = c.getString(c.getColumnIndex("last_message_id"));
                                } catch (Exception e) {
                                }

                                long last_message_time = 0;
                                try {
                                    last_message_time = c.getLong(c.getColumnIndex("lstmessagetime"));
                                } catch (Exception e) {
                                }
                                int hasmore = 0;
                                try {
                                    hasmore = c.getInt(c.getColumnIndex("hasmore"));
                                } catch (Exception e) {
                                }

                                String refid = null;
                                try {
                                    refid = c.getString(c.getColumnIndex("refid"));
                                } catch (Exception e) {
                                }

                                int type = 0;
                                try {
                                    type = c.getInt(c.getColumnIndex("type"));
                                } catch (Exception e) {
                                }

                                // Defaults to 1, not 0, when the column cannot be read.
                                int sub_status = 1;
                                try {
                                    sub_status = c.getInt(c.getColumnIndex("sub_status"));
                                } catch (Exception e) {
                                }

                                String _dispname = null;
                                String _profileid = null;
                                String _mobile = null;

                                try {
                                    _dispname = c.getString(c.getColumnIndex("dispname"));
                                    _profileid = c.getString(c.getColumnIndex("profileid"));
                                    _mobile = c.getString(c.getColumnIndex("mobile"));
                                } catch (Exception ex) {
                                }


                                // Works on a copy so the fragment's own extra arguments are not
                                // changed by adding msgcid.
                                Bundle extraArguments = new Bundle();
                                if (ChatFragment.this.extraArguments != null) {
                                    extraArguments.putAll(ChatFragment.this.extraArguments);
                                    extraArguments.putString("msgcid", cid);
                                    // Sends an empty-text message into the new conversation. This
                                    // only happens when the fragment holds extra arguments.
                                    sendMessage("", extraArguments);
                                }

                                // Closed before opening the conversation, which then replaces what
                                // this cursor was read for.
                                c.close();
                                openConversation(cid, showKeyBoard, addNewMessage);


                            }
                        }
                    }

                }
            } else if (result != null && !result.success) {
                ChatUtils.log(ChatUtils.LogLevel.ERROR, "ChatFrag-AddConversationTask",
                        "AddConversationTask - exception while invite " + result.data);
            }

        }

    }

    /**
     * Loads the conversation's members for the mention suggestion list and shows or hides that
     * list.
     */
    public class MentionLoadTask extends AsyncTask<String, Void, Void> {

        public Context context;
        public RecyclerView recyclerView;
        public List<ConversationMember> users = new ArrayList<>();
        public EmojiEditText inputEditText;
        public ContactSuggestionAdapter adapter;

        public MentionLoadTask(Context context, RecyclerView recyclerView,
                               EmojiEditText inputEditText) {
            this.context = context;
            this.recyclerView = recyclerView;
            this.inputEditText = inputEditText;
        }

        @Override
        public Void doInBackground(String... params) {

            if (context != null && params[0] != null) {
                // Cleared so that running the task again does not append duplicates.
                users.clear();
                // Members of the conversation other than the signed-in user
                Cursor c = context.getContentResolver().query(ConversationUserListProvider.CONTENT_URI, null,
                        "cid=? AND profileid!=?", new String[]{params[0], RediffApplication.preferences.getString("email", "DefaultUser")}, "dispname ASC");
                if (c != null) {
                    try {
                        while (c.moveToNext()) {
                            users.add(new ConversationMember(c));
                        }
                        c.close();
                    } catch (Exception ex) {
                        if (!c.isClosed()) {
                            c.close();
                        }

                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {

            // An empty result collapses the suggestion list instead of showing an empty adapter.
            if (!users.isEmpty()) {
                updateRecyclerScroll(ChatFragment.this, true, recyclerView);
                MentionClickListener listener = new MentionClickListener(this);
                if (recyclerView.getAdapter() != null
                ) {
                    // Reuses the existing adapter. It must be a ContactSuggestionAdapter, or the
                    // cast throws.
                    adapter = (ContactSuggestionAdapter) recyclerView.getAdapter();
                    adapter.setContext(getActivity());
                    adapter.setItems(users);
                    adapter.itemClickListener = listener;
                    adapter.notifyDataSetChanged();

                } else {
                    adapter = new ContactSuggestionAdapter(getActivity(), users);
                    adapter.itemClickListener = listener;
                    recyclerView.setAdapter(adapter);

                }
            } else {
                updateRecyclerScroll(ChatFragment.this, false, recyclerView);
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Fetches the sender's avatar and posts a chat notification that reopens this conversation.
     */
    public class PushNotificationTask extends AsyncTask<String, Void, Bitmap> {


        @Override
        public Bitmap doInBackground(String... params) {
            Bitmap bmp;
            // params[0] must not be null. An empty string selects the bundled default avatar
            // instead of a download.
            if (!params[0].equals("")) {
                bmp = null;
                try {
                    URL url = new URL(params[0]);
                    URLConnection conn = url.openConnection();
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is);
                    bmp = BitmapFactory.decodeStream(bis);
                    bis.close();
                    is.close();
                } catch (IOException e) {
                    ChatUtils.log(ChatUtils.LogLevel.ERROR, "ChatFrag", "Error getting bitmap: " + e.getLocalizedMessage());
                }
            } else {
                bmp = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_contact_large);
            }
            return bmp;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // Needs the fragment to still be attached, since getActivity() is dereferenced
            // directly.
            Intent intent = new Intent(getActivity().getApplicationContext(), BloggerActivity.class);
            intent.setAction("chatPushNofity");
            intent.putExtra("sender", userName);
            intent.putExtra("text", "");
            intent.putExtra("cid", conversationId);
            intent.putExtra("name", "");
            intent.putExtra("write", 1);
            intent.putExtra("hasmoremsg", false);
            intent.putExtra("conv_ecount", 0);
            intent.putExtra("conv_pcount", 0);
            intent.putExtra("messageid", conversationId);
            intent.putExtra("convname", argumentsOf(ChatFragment.this).getString("convname"));

            intent.putExtra("CONV_TYPE", convType);
            intent.putExtra("visible", true);
            intent.putExtra("refid", refId);
            // With CLEAR_TOP, if BloggerActivity is already in the task, the activities above it
            // are finished.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            JournalismApplication.showChatNotification(getActivity().getApplicationContext(),
                    argumentsOf(ChatFragment.this).getString("convname"), bitmap, intent);
        }


    }

    /**
     * Asks the service for the member count, then rebuilds the member cache.
     */
    public class MemberCountTask extends AsyncTask<String, Void, Result> {

        @Override
        public Result doInBackground(String... params) {

            try {
                Bundle args = new Bundle();
                args.putString("cid", params[0]);

                Result result = (Result) ServiceProvider.getService()
                        .request(RequestTypes.Type.GET_CONV_MEM_COUNT.ordinal(), args, true);
                return result;

            } catch (Exception ex) {
                StringHelper.logException(ex, StringHelper.newBuilder("GetConvMemberCountTask-doInBkg: "),
                        ChatUtils.LogLevel.ERROR, "ChatFrag");

            }
            // Any exception is logged and turns into a null result.
            return null;
        }

        @Override
        public void onPostExecute(Result result) {
            super.onPostExecute(result);
            // The cache is rebuilt whatever the request returned, and the result itself is not
            // read here. Because it is a WeakHashMap, entries can disappear once their keys are no
            // longer referenced elsewhere, so a lookup may miss.
            memberCache = ChatUtils.getMemberMap(getActivity(), conversationId);
        }
    }

}
