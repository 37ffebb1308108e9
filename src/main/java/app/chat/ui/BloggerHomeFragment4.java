/*
 * Builds the home pager once the activity exists, wiring the adapter and the tab strip to the
 * inflated pager. On every resume it reapplies the paging lock and runs any pending refresh from
 * the host on the pages that are present.
 */
package app.chat.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.adapter.BloggerPagerAdapter;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.ui.BloggerActivity;
import com.jallenor.android.journalism.ui.RediffViewPager;
import com.jallenor.android.journalism.utils.SlidingTabLayout;

/**
 * The "Home" screen of BloggerActivity: a tabbed RediffViewPager whose pages come from a
 * BloggerPagerAdapter (the "Now" feed). A page that leaves for another screen can lock paging
 * here (pagingLocked) and ask the host to refresh Home on return (BloggerActivity.setRefreshing).
 */
public class BloggerHomeFragment4 extends Fragment {

	public RediffViewPager viewPager;
	public BloggerPagerAdapter pagerAdapter;
	// Kept across view rebuilds; paging stays off while it is set.
	public boolean pagingLocked;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only inflates; onActivityCreated finds the pager and the tabs through getView.
		return inflater.inflate(R.layout.view_pager_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The child fragment manager ties the pages to this fragment's lifecycle.
		pagerAdapter = new BloggerPagerAdapter(getActivity(), getChildFragmentManager());
		viewPager = (RediffViewPager) getView().findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);

		SlidingTabLayout slidingTabLayout = (SlidingTabLayout) getView().findViewById(R.id.sliding_tabs);
		// The tabs share the strip's width equally.
		slidingTabLayout.setDistributeEvenly(true);
		slidingTabLayout.setViewPager(viewPager);
	}

	@Override
	public void onResume() {
		super.onResume();
		// viewPager is set in onActivityCreated, which runs before every onResume, so the lock is
		// always applied to the current pager.
		viewPager.setPagingEnabled(!pagingLocked);

		// A refresh asked for while another screen was shown is run on the pages now showing.
		BloggerActivity host = (BloggerActivity) getActivity();
		if (host.refreshing) {
			// The host flag is cleared first, so each pending refresh runs only once.
			host.setRefreshing(false);
			for (Fragment page : getChildFragmentManager().getFragments()) {
				// Only pages that listen for refresh and still have a view are refreshed; the
				// others are skipped.
				if (page instanceof SwipeRefreshLayout.OnRefreshListener && page.getView() != null) {
					((SwipeRefreshLayout.OnRefreshListener) page).onRefresh();
				}
			}
		}
	}
}
