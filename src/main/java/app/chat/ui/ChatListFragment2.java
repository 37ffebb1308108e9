/*
 * Shows call history as a conversation list. A CursorLoader queries the call-record content
 * provider, onLoadFinished turns each row into a Conversation with a time label and a refId, and
 * the inherited adapter displays chatList. onCreate must set pageMode before onActivityCreated
 * starts the loader under that id, and showEmptyState restarts the same loader to refresh. Row
 * callbacks either place an outgoing call for the row's record or delete that record. The options
 * menu hides the inherited add, starred and search items, and shows the clear-list action only
 * when AppConstants.testFlag is set.
 */
package app.chat.ui;

import app.chat.message.CallRecord;
import app.chat.message.Conversation;
import app.chat.message2.AppConstants;
import app.chat.message2.ChatUtils.LogLevel;
import app.call.CallType;
import app.call.CallUtils;
import app.call.PrefsHelper;
import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.JitsiCallProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Lists call records from JitsiCallProvider as conversations. The loader id is pageMode,
 * which onCreate sets.
 */
public class ChatListFragment2 extends ConversationListFragment implements LoaderManager.LoaderCallbacks {

    /**
     * Instead of drawing an empty view, this turns the refresh indicator off and restarts the
     * loader, so the provider is queried again and onLoadFinished rebuilds the list. Exceptions
     * from the loader manager are printed and otherwise ignored.
     */
    @Override
    public void showEmptyState() {
        setRefreshingState(false);
        try {
            if (getLoaderManager() != null) {
                getLoaderManager().restartLoader(pageMode, null, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadData() {
    }

    @Override
    public void onItemHidden(View view) {
        
    }

    /**
     * A view whose id is callbutton starts a call for its tagged record, and any other view has
     * its tagged record deleted from the database. Both branches expect a Conversation tagged
     * under R.id.callbutton.
     */
    @Override
    public void onItemShown(View view) {
        if(view.getId()==R.id.callbutton){
            ImageButton callButton = view.findViewById(R.id.callbutton);
            Conversation conversation=(Conversation)callButton.getTag(R.id.callbutton);

            try {
                // The ongoing-call flag lives in a private shared-preferences file and defaults to
                // false, so a call may start when no value is stored.
                SharedPreferences JITSIPrefs1 = PrefsHelper.getInstance(getActivity().getApplicationContext()).context.getSharedPreferences("jitsiPref", Context.MODE_PRIVATE);
                final boolean isCallActive = JITSIPrefs1.getBoolean("isCallOngoing", false);

                // Check if the network connection is available.
                if (JournalUtils.isNetworkConnected(getActivity()) && !isCallActive) {
                    // Dials with the CallRecord that onLoadFinished stored in conversation.extra.
                    CallUtils.startOutgoingCall(getActivity(), conversation.extra);
                } else if (isCallActive) {
                    Toast.makeText(getActivity(), "Currently you have a call ongoing.", Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(getActivity(), getString(R.string.network_failure) + ". Kindly connect to a network", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // Any failure while reading preferences or placing the call is logged at ERROR
                // level and not rethrown.
                AppUtils.logErrorToSinkVoid(e, AppUtils.newBuilderWith("Exception while calling "), LogLevel.ERROR, "ChatListFragment");
            }

        }else{
            Conversation conversation=(Conversation) view.getTag(R.id.callbutton);
            CallRecord callRecord=conversation.extra;
            // Only the stored row is deleted; chatList is not changed here.
            callRecord.deleteFromDb(getActivity());
        }
    }




    public ChatListFragment2(){
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses pageMode, set in onCreate, as the loader id, and showEmptyState restarts the loader
        // under the same id.
        getLoaderManager().initLoader(pageMode, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageMode = 1722;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        try {
            // Both initLoader and showEmptyState pass a null bundle. In that case this throws, and
            // searchText keeps its previous value.
            searchText = arg1.getString("searchQuery");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Loads every call record with no selection, newest _id first. onLoadFinished turns each
        // row into a CallRecord using a column-index map built from this projection.
        Uri uri = JitsiCallProvider.CONTENT_URI;
        final String[] projection = new String[]{
                "_id",
                "cid",
                "roomUrl",
                "roomName",
                "callerEmailId",
                "calleeEmailId",
                "callType",
                "callTime",
                "callTotalDuration"
        };

        if (uri != null) {
            return new CursorLoader(getActivity(), uri, projection, null, null, "_id DESC");
        }

        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void onLoadFinished(Loader arg0, Object data) {
        Cursor cursor = (Cursor)data;
        // chatList is rebuilt from scratch on each delivery, so a null or empty cursor leaves an
        // empty list.
        chatList.clear();
        if (cursor != null && cursor.getCount() > 0) {
            // The cursor may already have been moved, so rewinding to before the first row makes
            // the moveToNext loop visit every row.
            cursor.moveToPosition(-1); // Reset cursor
            // The column-index map is built once per cursor and shared by every CallRecord in the
            // loop.
            HashMap<String, Integer> columnMap = JournalUtils.getColumnIndexMap(cursor);
            while (cursor.moveToNext()) {
                CallRecord callRecord = new CallRecord(cursor,columnMap);
                Conversation conversation = new Conversation();
                conversation.name = callRecord.getRoomName();

                long timenow = callRecord.callTime;
                long timestampnow = new Date().getTime();
                String timestampresult;

                // Calls from today show only the time in the short format, and older calls use
                // DateUtils.formatDateTime with a fixed flag set.
                if (DateUtils.isToday(timenow)) {
                    timestampresult  = DateUtils.formatSameDayTime(timenow, timestampnow,DateFormat.SHORT,DateFormat.SHORT).toString();
                } else {
                    timestampresult = DateUtils.formatDateTime(getActivity(), timenow, 527121);
                }
                if(timestampresult!=null){
                    try {
                        timestampresult = URLDecoder.decode(timestampresult,"UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 is always supported
                    }
                }

                conversation.label = timestampresult;
                String conversationID=callRecord.conversationId;

                // refId stays unset when either the conversation id or the call type is missing.
                if(conversationID!=null && callRecord.callType!=null){

                    // Ids containing _1_1_ are one-to-one, and refId names the other party: the
                    // callee for an outgoing call, the caller for any other call type. For
                    // example, an incoming call in a one-to-one conversation gets callerEmail. Any
                    // other id gets the literal "group".
                    if(conversationID.contains("_1_1_")){
                    if (CallType.OUTGOING_CALL.code == callRecord.callType.code) {
                        conversation.refId = callRecord.calleeEmail;
                    } else {
                        conversation.refId = callRecord.callerEmail;
                    }}else{
                        conversation.refId="group";
                    }

                }

                // Keeps the CallRecord on the conversation so the row callbacks can dial or delete
                // it.
                conversation.extra=callRecord;

                chatList.add(conversation);
            }
        }
        // Points the adapter at the rebuilt chatList, redraws it, and then stops the refresh
        // indicator.
        adapter.conversations = chatList;
        adapter.notifyDataSetChanged();
        setRefreshingState(false);
    }

    @Override
    public void onLoaderReset(Loader arg0) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Bundle bundle = new Bundle();

                // The clear-list action deletes through the provider only when testFlag is set,
                // passing "1" as the selection. Either way, the event then goes on to the
                // superclass.
                if (item.getItemId() == R.id.action_clear_calllist) {
            if (AppConstants.testFlag) {
                getActivity().getContentResolver().delete(
                        JitsiCallProvider.CONTENT_URI, "1", null);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The inherited menu's add, starred and search items are hidden in the call list.
        MenuItem addNewUser = menu.findItem(R.id.action_add);
        addNewUser.setVisible(false);

        MenuItem starredview = menu.findItem(R.id.action_starred_list);
        starredview.setVisible(false);


        MenuItem newGroup = menu.findItem(R.id.action_search);
        newGroup.setVisible(false);
        // Makes the clear-list action visible only under testFlag, matching the guard in
        // onOptionsItemSelected.
        if(AppConstants.testFlag) {
            MenuItem clearcallloglist = menu.findItem(R.id.action_clear_calllist);
            clearcallloglist.setVisible(true);
        }else{
            MenuItem clearcallloglist = menu.findItem(R.id.action_clear_calllist);
            clearcallloglist.setVisible(false);

        }


        // The search item is hidden, but its SearchView is still configured. A non-empty
        // searchText is restored into it and the view is expanded, without submitting the query.
        final SearchView searchView = (SearchView) MenuItemCompat
                .getActionView(menu.findItem(R.id.action_search));
        Log.d("Query", searchText);

        if (!searchText.equals("")) {
            searchView.setIconified(false);
            searchView.setQuery(searchText, false);
        }

        // Removes suggestions and routes close and text events back to this fragment through
        // SearchCloseListener2 and SearchQueryListener2.
        searchView.setSuggestionsAdapter(null);
        searchView.setOnCloseListener(new SearchCloseListener2(this));
        searchView.setOnQueryTextListener(new SearchQueryListener2(this));
    }

}
