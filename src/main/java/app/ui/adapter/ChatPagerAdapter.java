/*
 * Builds the tabbed chat pager. Each addPage call appends a title and a fragment to two parallel
 * lists in call order, and getCount, getItem and getPageTitle read them back by position, so both
 * lists must stay the same length. The constructor seeds tabCounts with three slots, taking the
 * first from the "conv_pcount" argument. updateTab shows or hides a count badge on a tab's custom
 * view. listener is passed only to list fragments created after it has been set.
 */
package app.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.jallenor.android.enterprisechat.R;

import app.chat.message2.ChatUtils;
import app.chat.ui.ChatListFragment;
import app.chat.ui.ChatListFragment2;
import app.chat.ui.PreviewScreenOwner;

import java.util.ArrayList;

/**
 * Adapter class for views pager.
 * It initialize the views to be shown in pager.
 */
public class ChatPagerAdapter extends FragmentPagerAdapter {

    public ArrayList<String> titles = new ArrayList<>();
    /**
     * Three slots, one per tab position; only the first comes from the arguments, and the other
     * two start at zero.
     */
    public ArrayList<Integer> tabCounts = new ArrayList<>();
    public Context context;
    public int pageIndex;
    public Bundle args;
    public ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * Must be assigned before addPage is called with type 1721, because it is copied into that
     * fragment only at creation time.
     */
    public PageListener listener;


    public ChatPagerAdapter(Context context, FragmentManager fm, Bundle args) {
        super(fm);
        this.context = context;
        this.args = args;
        // A missing "conv_pcount" key yields 0 through Bundle.getInt's default; a null args Bundle
        // throws here.
        tabCounts.add(this.args.getInt("conv_pcount"));
        tabCounts.add(0);
        tabCounts.add(0);
    }

    /**
     * Expects the tab's tag to be the custom View that contains R.id.tab_count. The badge shows
     * the number when count is above zero and is hidden for zero or negative counts. Any
     * exception, such as a missing tag, is printed and swallowed.
     */
    public void updateTab(TabLayout.Tab tab, int count) {
        try {
            if (tab == null) {
                ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "UpdateTab", "Tab null found ");
            } else {
                View view = (View) tab.getTag();
                TextView tabCount = view.findViewById(R.id.tab_count);
                if (count > 0) {
                    tabCount.setVisibility(View.VISIBLE);
                    tabCount.setText(String.valueOf(count));
                } else {
                    tabCount.setVisibility(View.GONE);
                }

                tab.setCustomView(view);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "chatpager", "getItem: "+fragments.get(position));
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "chatpager", "getpagetitle: "+titles.get(position));
        return titles.get(position);
    }

    public void addPage(int type, String title) {
        titles.add(title);
        Fragment fragment = null;
        // Any type code other than the three cases leaves fragment null, which is still appended,
        // so titles and fragments keep equal length.
        switch (type) {
            case 1721:
                ChatListFragment chatListFragment = new ChatListFragment();
                if (listener != null)
                    chatListFragment.pendingCallback = listener;
                fragment = chatListFragment;
                break;
            case 1720:
                fragment = new PreviewScreenOwner();
                // The conversations page reads re_c_action (share, push) from its arguments.
                fragment.setArguments(args);
                break;
            case 1722:
                fragment = new ChatListFragment2();
                break;
        }
        fragments.add(fragment);
    }

    public interface PageListener {
        void onCountChanged(int i);
    }
}
