/*
 * A fragment that shows a tabbed view pager. Its layout holds a RediffViewPager and a
 * SlidingTabLayout, and onActivityCreated wires a BloggerPagerAdapter2, built on the child
 * fragment manager, into both. Clicking a tab moves the pager to that page. When the arguments
 * carry a user_info key, the guruProfileId argument is wrapped in a new Guru and passed to the
 * adapter's onAuthorSelected.
 */
package app.chat.ui;

import app.chat.message.Guru;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.ui.adapter.BloggerPagerAdapter2;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.ui.RediffViewPager;
import com.jallenor.android.journalism.utils.SlidingTabLayout;

public class TabbedPagerFragment extends Fragment {

	public RediffViewPager pager;


	public BloggerPagerAdapter2 pagerAdapter;
	public Bundle arguments = null;

	/**
	 * Stores nothing, so this fragment puts no pager state under the key A that onActivityCreated
	 * reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		arguments = getArguments();
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.view_pager_fragment, container, false);
		return v;

	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		FragmentManager fm = getChildFragmentManager();
		// The child fragment manager makes the page fragments belong to this fragment; the adapter
		// is given an empty bundle.
		pagerAdapter = new BloggerPagerAdapter2(getActivity(), fm, new Bundle());

		final SlidingTabLayout slidingTabLayout = (SlidingTabLayout) getView().findViewById(R.id.sliding_tabs);
		pager = (RediffViewPager) getView().findViewById(R.id.pager);

		// Keeps two pages on each side of the current one alive, so switching to them does not
		// rebuild them.
		pager.setOffscreenPageLimit(2);
		pager.setAdapter(pagerAdapter);

		slidingTabLayout.setBackgroundColor(getResources().getColor(R.color.slidding_layout_strip_color_guru));
		slidingTabLayout.setDistributeEvenly(true);

		slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

			@Override
			public int getIndicatorColor(int position) {
				return getResources().getColor(R.color.white);
			}
		});

		// Tab titles and the indicator come from the pager, so the adapter must be set on the
		// pager before this call.
		slidingTabLayout.setViewPager(pager);

		if (savedInstanceState != null) {
			Parcelable wrapped = savedInstanceState.getParcelable("A");
			if (wrapped != null) pager.onRestoreInstanceState(wrapped);

		}

		slidingTabLayout.setOnTabClickListener(new SlidingTabLayout.OnTabClickListener() {
			@Override
			public void onTabClick(int pos) {
				pager.setCurrentItem(pos);

			}
		});





		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {

			}





			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		arguments = getArguments();

		if (arguments != null && arguments.containsKey("user_info")) {
			// guruProfileId can be absent even when user_info is present; the Guru then gets a
			// null profileId.
			String guruProfileId = arguments.getString("guruProfileId");
			//pass profile id to adapter,
			if (pagerAdapter != null) {
				Guru guru = new Guru();
				guru.profileId = guruProfileId;
				pagerAdapter.onAuthorSelected(guru);
			}
		}


	}
	
}
