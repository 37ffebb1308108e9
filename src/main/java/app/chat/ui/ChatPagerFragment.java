/*
 * Shows the main chat screen as a tabbed pager. onActivityCreated builds a ChatPagerAdapter with
 * two pages, or three when AppConstants.testFlag is set, links it to the pager and tab strip, and
 * gives each tab an inflated view with its title and an unread badge. That view is also kept as
 * the tab's tag. The fragment registers itself with the hosting BloggerActivity as its
 * ChatCallback, so updateBadge can refresh those views. A stored preference picks the starting
 * tab, and a page change listener keeps currentPage up to date. Views are found through getView(),
 * so onCreateView must have run first.
 */
package app.chat.ui;

import app.call.CallUtils;
import app.chat.message2.AppConstants;
import app.ui.adapter.ChatPagerAdapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.ui.BloggerActivity;
import com.jallenor.android.journalism.ui.RediffViewPager;

/**
 * fragment class for viewpager in main chat screen
 */
public class ChatPagerFragment extends Fragment implements ChatCallback {
	public int currentPage = 0;

	public FragmentManager childFragmentManager;
	public ChatPagerAdapter pagerAdapter;
	public TabLayout tabLayout;
	public RediffViewPager viewPager;

	@Override
	public void updateBadge(int pageIndex,int count){
		// A non-null tag means the loop in onActivityCreated has installed the custom tab view.
		// pageIndex must be a valid tab index, because the tab returned by getTabAt is used
		// without a null check.
		if (tabLayout.getTabAt(pageIndex).getTag()!=null){
			pagerAdapter.updateTab(tabLayout.getTabAt(pageIndex),count);
		}
	}

	public boolean selectTab(int index) {

		if (tabLayout!=null&&index<tabLayout.getTabCount()) {
			tabLayout.getTabAt(index).select();

	}
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		childFragmentManager = getChildFragmentManager();
		tabLayout=(TabLayout)getView().findViewById(R.id.sliding_tabs);
		pagerAdapter = new ChatPagerAdapter(getActivity(), childFragmentManager, getArguments());
		pagerAdapter.listener = new ChatPagerAdapter.PageListener() {
			@Override
			public void onCountChanged(int position) {
				selectTab(position);
			}
		};
		((BloggerActivity)getActivity()).setChatCallback(this);
		viewPager = (RediffViewPager) getView().findViewById(R.id.pager);
		viewPager.setOffscreenPageLimit(0);
		pagerAdapter = new ChatPagerAdapter(getActivity(), childFragmentManager, getArguments());
		// Tab indexes follow the order of the addPage calls. With the flag set, pages 1720, 1722
		// and 1721 sit at indexes 0 to 2; without it, 1720 and 1721 sit at 0 and 1.
		pagerAdapter.addPage(1720,getString(R.string.title_chat_section0).toUpperCase());
		boolean chatCallingEnabled=AppConstants.testFlag;
		if (chatCallingEnabled)
		{
			CallUtils.isOldDevice();
				pagerAdapter.addPage(1722, getString(R.string.title_chat_section2).toUpperCase());
		}
		pagerAdapter.listener = new SelectionForwarder(ChatPagerFragment.this);
			pagerAdapter.addPage(1721,getString(R.string.title_chat_section1).toUpperCase());


		viewPager.setAdapter(pagerAdapter);
		tabLayout.setupWithViewPager(viewPager);
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			// Custom tab view with the page title and an unread count badge
			View tabView = LayoutInflater.from(pagerAdapter.context).inflate(R.layout.sliding_tab, null);
			TextView nameView = (TextView) tabView.findViewById(R.id.tab_name);
			nameView.setText("");
			// titles and tabCounts are read by tab index, so each must hold one entry per page, in
			// the order the pages were added.
			nameView.setText(pagerAdapter.titles.get(i));
			nameView.setTextColor(Color.WHITE);
			TextView countView = (TextView) tabView.findViewById(R.id.tab_count);
			countView.setText("");
			// Only a positive count shows the badge; a count of 0 hides it with GONE, so it takes
			// no space in the tab.
			if (pagerAdapter.tabCounts.get(i).intValue() > 0) {
				countView.setVisibility(View.VISIBLE);
				countView.setText(pagerAdapter.tabCounts.get(i).toString());
			} else {
				countView.setVisibility(View.GONE);
			}
			tab.setCustomView(tabView);
			tab.setTag(tabView);
		}

		// A missing value counts as 0. In that case the page added last, 1721, is selected: index
		// 2 when the flag adds the middle page, index 1 otherwise.
		int i=getActivity().getSharedPreferences(AppConstants.settingsName,Context.MODE_PRIVATE).getInt("number_conv_count",0);
		if (i==0)
		{
			if (chatCallingEnabled)
			{
				CallUtils.isOldDevice();
				tabLayout.getTabAt(2).select();

			}
			else {
				tabLayout.getTabAt(1).select();
			}
		}

    	tabLayout.setBackgroundColor(getResources().getColor(R.color.toolbar_background));

		if (savedInstanceState != null) {
			Parcelable parcelable = savedInstanceState.getParcelable("A");
			if (parcelable != null)
				viewPager.onRestoreInstanceState(parcelable);
		}
		
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			@Override
			public void onPageSelected(int position) {
				currentPage = position;
			}
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.chat_pager_fragment, container,false);
	}

}
