/*
 * Base fragment for a swipe-to-refresh conversation list. onCreateView inflates the list, builds a
 * ChatListAdapter over chatList and pageMode, and registers the fragment as both refresh listener
 * and item-action listener. A refresh checks the network, then either shows a retry snackbar or
 * hands off to the subclass's showEmptyState; subclasses also supply loading and item-visibility
 * hooks. Arguments carrying re_c_action are kept in mBundle by onActivityCreated and consumed by
 * the next openConversation, which either launches the chat screen or returns the chosen
 * conversation to the calling activity.
 */
package app.chat.ui;

import app.chat.message.Conversation;
import app.chat.message2.AppConstants;
import app.chat.message2.ChatNotifier;
import app.chat.message2.ChatUtils;
import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;
import app.ui.adapter.ChatListAdapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.sipcall.SipService;
import com.jallenor.android.journalism.ui.ChatActivity;
import com.jallenor.androidlib.RediffApplication;
import com.github.mrengineer13.snackbar.SnackBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * pageMode is read while the view is built, so a subclass must set it before onCreateView runs.
 */
public abstract class ConversationListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        ChatListAdapter.ConversationActionListener {

    public SwipeRefreshLayout swipeRefresh;
    public RecyclerView recyclerView;
    public ChatListAdapter adapter;
    /**
     * Holds the fragment arguments only when they carry re_c_action, and is null otherwise;
     * openConversation clears it after it completes without error.
     */
    public Bundle mBundle = null;
    public String searchText = "";
    /**
     * A weak reference lets the host activity be collected even while this fragment object is
     * still referenced; it is set in onAttach.
     */
    public WeakReference<ChatCallback> hostCallback;
    public ArrayList<Conversation> chatList = new ArrayList<>();
    /**
     * Page mode passed to the adapter: 1721 enables the New Group row, and 1722 shows the
     * coming-soon text in place of the list when the test flag is off. The default, 1720, takes
     * neither branch.
     */
    public int pageMode = 1720;

    public interface ChatCallback {
        void onChatAction(int action, int data);
    }

    public abstract void loadData();

    public abstract void showEmptyState();

    public abstract void onItemShown(View view);

    public abstract void onItemHidden(View view);

    /*
     * New group entry
     * */
    public LinearLayout addParticipantLayout;
    public ImageView addParticipantIcon;
    public TextView addParticipantLabel;

    /**
     * Posts the change to the refresh layout's queue instead of setting it directly, so it can be
     * called from any thread; before the view exists it does nothing.
     */
    public void setRefreshingState(final boolean refreshing) {
        if (swipeRefresh != null) {
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(refreshing);
                }
            });
        }
    }

    /**
     * Builds the chat screen's extras from any saved arguments plus the conversation's id, name,
     * admin and write levels, and type; refid is added only when it is non-empty.
     */
    public void openConversation(Conversation chatRoom) {
        try {
            Intent intent = new Intent(getActivity(), ChatActivity.class);
            Bundle bundle = new Bundle();

            if (mBundle != null) {
                bundle.putAll(mBundle);
            }

            bundle.putString("cid", chatRoom.cid);
            bundle.putString("convname", chatRoom.name);
            bundle.putInt("admin", chatRoom.adminLevel);
            bundle.putInt("write", chatRoom.writeLevel);
            if (chatRoom.refId != null && !chatRoom.refId.isEmpty()) {
                bundle.putString("refid", chatRoom.refId);
            }
            bundle.putInt("CONV_TYPE", chatRoom.type);
            intent.putExtras(bundle);

            // In the pick-a-conversation flow, marked by both re_c_action and selectedList, no
            // chat is opened. Instead the id and name are written into mBundle, returned as the
            // activity result, and the activity finishes.
            if (mBundle != null) {
                ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "XMPP", "mBundle: " + mBundle);
                if (mBundle.containsKey("re_c_action") && mBundle.containsKey("selectedList")) {
                    Intent resultIntent = new Intent();
                    mBundle.putString("cid", chatRoom.cid);
                    mBundle.putString("convname", chatRoom.name);
                    resultIntent.putExtras(mBundle);
                    ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "XMPP", "mBundle: " + mBundle);
                    getActivity().setResult(Activity.RESULT_OK, resultIntent);
                    getActivity().finish();
                } else {
                    getActivity().startActivity(intent);
                }
            } else {
                getActivity().startActivity(intent);
            }

            // Clearing mBundle makes the next tap open a chat normally instead of repeating the
            // saved action.
            mBundle = null;
        } catch (Exception e) {
            // Any exception, such as one raised when the fragment has no activity, is printed and
            // swallowed.
            System.out.println("error in start activity:" + e.getMessage());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only arguments that include re_c_action are kept; all others leave mBundle null.
        if (getArguments() != null && getArguments().containsKey("re_c_action")) {
            mBundle = getArguments();
            ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "convFrag", "action: "+mBundle.getString("re_c_action") +" | "+pageMode);

            // Notifications are reset for every action except a chat push, and for a chat push
            // only when hasmoremsg is true. For example, chatPushNofity with hasmoremsg false
            // leaves them untouched.
            if (!mBundle.getString("re_c_action").equals("chatPushNofity") || mBundle.getBoolean("hasmoremsg", false)) {
                if (getContext() != null && getContext().getApplicationContext() != null) {
                    ChatNotifier.chatNotifier.reset(getContext().getApplicationContext());
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement ChatCallback.
        hostCallback = new WeakReference<>((ChatCallback) activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout layout = (FrameLayout) inflater
                .inflate(R.layout.blog_home_fragment, container, false);
        recyclerView = layout
                .findViewById(R.id.trendingrecyclerView);
        recyclerView.setHasFixedSize(true);
        // With the test flag set, both views keep the visibility the layout defines, whatever
        // pageMode is.
        if (!AppConstants.testFlag) {
            TextView tv_coming_soon = layout.findViewById(R.id.tv_coming_soon);
            if (pageMode == 1722) {
                tv_coming_soon.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                tv_coming_soon.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Keeps up to 50 offscreen item views, so scrolling back to them does not rebind them.
        recyclerView.setItemViewCacheSize(50);
        recyclerView.setVerticalScrollBarEnabled(true);
        adapter = new ChatListAdapter(getActivity(), getChildFragmentManager(),
                R.layout.conversation_list_item, chatList, pageMode);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Item actions raised by the adapter come back to this fragment through
        // ConversationActionListener.
        adapter.actionListener = this;
        swipeRefresh = layout.findViewById(R.id.swiperefreshLayouttrending);
        swipeRefresh.setColorSchemeResources(R.color.swipe_color_1, R.color.swipe_color_2, R.color.swipe_color_3,
                R.color.swipe_color_4);
        swipeRefresh.setOnRefreshListener(this);

        // The New Group row is wired only in pageMode 1721 and only when group creation is
        // enabled; tapping it reloads data through AddParticipantClickListener.
        if (pageMode == 1721) {
            if (ChatUtils.isCreateGroupEnabled()) {
                addParticipantLayout = layout.findViewById(R.id.ll_add_participant);
                addParticipantIcon = layout.findViewById(R.id.imgv_add_participant);
                addParticipantLabel = layout.findViewById(R.id.tv_add_participant);
                addParticipantLayout.setVisibility(View.VISIBLE);
                addParticipantLayout.setOnClickListener(new AddParticipantClickListener(this));
                addParticipantIcon.setImageResource(R.drawable.ic_new_group_white_24dp);
                addParticipantLabel.setText("New Group");
            }
        }

        // The first refresh runs here only once the login flag is stored; otherwise it waits for
        // the fragment to become visible or for a swipe.
        if (RediffApplication.appHelper.getBoolean("rediffmp_login_done", false)) {
            onRefresh();
        }

        return layout;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRefresh() {
        // Offline, a retry snackbar is shown and the spinner is stopped; online, showEmptyState
        // does the rest.
        if (!JournalUtils.isNetworkConnected(getActivity())) {
            if (getActivity() == null)
                return;
            SnackBar.Builder alert = new SnackBar.Builder(getActivity());
            alert.withMessage(getString(R.string.network_failure));
            AppUtils.putShortAndInt((short) 5000, alert, R.string.retry);
            alert.withStyle(SnackBar.Style.ALERT);
            alert.withOnClickListener(new SnackBar.OnMessageClickListener() {
                @Override
                public void onMessageClick(Parcelable successCallBackData) {
                    // Tapping retry runs the whole check again, which shows a new snackbar if the
                    // device is still offline.
                    onRefresh();
                }
            });
            alert.show();
            setRefreshingState(false);
        } else {
            showEmptyState();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the fragment is marked visible it refreshes again, in addition to the refresh
        // started from onCreateView.
        if (isVisibleToUser) {
            onRefresh();
        }
    }

    /**
     * Turns a phone number into a SIP URI on the configured SIP host and asks the running
     * SipService to call it; nothing happens when no service instance exists.
     */
    public final void callNumber(String mobileNumber) {
        if (!mobileNumber.startsWith("sip:")) {
            // Dashes and spaces are removed from the number, and every plus sign is removed from
            // the stored country code.
            String contact = mobileNumber.replace("-", "").replace(" ", "");
            String countryCode = RediffApplication.appHelper.getString("user_verify_number_cc", "");
            if (countryCode.contains("+")) {
                countryCode = countryCode.replace("+", "");
            }
            String sipNumber = "";
            // With a plus, all plus signs are dropped and no country code is added. With a leading
            // 0, that first 0 becomes the code. Otherwise the code is prefixed. With code +91,
            // both 098765 and 98765 become 9198765.
            if (contact.contains("+")) {
                sipNumber = contact.replace("+", "");
            } else if (contact.startsWith("0")) {
                sipNumber = contact.replaceFirst("0", countryCode);
            } else {
                sipNumber = countryCode + contact;
            }

            if (SipService.getInstance() != null) {
                SipService.getInstance().makeCall("sip:" + sipNumber + "@" + getString(R.string.host_sip));
            }
        } else {
            if (SipService.getInstance() != null) {
                // A number that already starts with sip: is used as given, with only the host
                // appended.
                SipService.getInstance().makeCall(mobileNumber + "@" + getString(R.string.host_sip));
            }
        }
    }
}
