/*
 * Supplies the single blogger home tab to a ViewPager, creating its fragment with fixed arguments
 * and tracking created fragments by position. The constructor requires the context to be a
 * BloggerActivity, so the adapter can only be built from that host. destroyItem keeps position 0
 * and, for other positions, removes the fragment from both its fragment manager and the map.
 * getItemPosition treats any fragment still in the map as unchanged and any other as removed, so
 * the pager drops those fragments after notifyDataSetChanged.
 */
package app.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import app.chat.ui.BloggerHomeFragment2;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.ui.BloggerActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BloggerPagerAdapter extends FragmentStatePagerAdapter {

	public static final String TAG = BloggerPagerAdapter.class.getSimpleName();

	public static final String hostErrorMessage = "The Host Activity shoud be "
			+ BloggerActivity.class.getSimpleName();

	public FragmentManager fragmentManager;
	public Map<Integer, Fragment> fragments = new HashMap<>();

	public Context context;

	public BloggerPagerAdapter(Context context, FragmentManager fm) {

		super(fm);
		this.context = context;
		this.fragmentManager = fm;

		try {
			// The cast only checks the host type; a failure is rethrown as a ClassCastException
			// carrying hostErrorMessage.
			WeakReference<BloggerActivity> hostActivity = new WeakReference<>((BloggerActivity) context);
		} catch (ClassCastException e) {

			throw new ClassCastException(hostErrorMessage);
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (position < 1) /* blog tab never to be removed.*/ {
			Log.d(TAG, "destroyItem : not removed: " + object.getClass().getSimpleName()
					+ " position: " + position);
			return;
		}

		Fragment fragment = (Fragment) object;
		FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
		transaction.remove(fragment);
		transaction.commit();
		fragments.remove(position);

		Log.d(TAG, "destroyItem: " + object.getClass().getSimpleName()
				+ " position: " + position);
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		Bundle args = new Bundle();
		Log.e(TAG, getPageTitle(position).toString());
		switch (position) {
			case 0:
				// Reuses a fragment already registered under the pager's switcher tag for this
				// position before building a new one.
				fragment = fragmentManager.findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);

				if (fragment == null) {
					args.putInt("position", position);
					args.putString("source", "blogger");
					// The menu id is stored as a string, while the API type is stored as an int,
					// both with the value 3000.
					args.putString("menu_id_after", String.valueOf(3000));
					args.putInt("story_api_type", 3000);
					args.putInt("story_launch_scenario", 0);
					fragment = new BloggerHomeFragment2();
					fragment.setArguments(args);
					fragments.put(position, fragment);
				}

				return fragment;
			default:
				break;
		}
		// Any position other than 0 yields null, which matches getCount returning 1.
		return null;
	}

	@Override
	public int getItemPosition(Object object) {

		if(fragments.containsValue(object)) {
			Log.e(TAG, "getItemPosition: Uncahnged");
			return POSITION_UNCHANGED;
		} else {
			Log.e(TAG, "getItemPosition: Removed");
			return POSITION_NONE;
		}
	}

	@Override
	public int getCount() {
		// There is one page only; raising this needs matching cases in getItem and getPageTitle.
		return 1;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		Locale l = Locale.getDefault();
		switch (position) {
			case 0:
				return context.getString(R.string.title_section0).toUpperCase(l);
			default:
				break;
		}
		return null;
	}
}
