/*
 * Supplies a two-page ViewPager with GuruFragment pages and passes author taps from those pages to
 * the host activity. getItem maps pages 0 and 1 to loadFragment, each with its own story API type.
 * loadFragment reuses a fragment that the fragment manager already holds under the position's tag.
 * Otherwise it builds a new one with arguments, registers this adapter as its author-click
 * listener and records it in fragments. onAuthorSelected forwards a chosen Guru to
 * BloggerActivity, so the context must be that activity whenever an author is tapped.
 */
package app.ui.adapter;

import app.chat.message.Guru;
import app.chat.ui.GuruFragment;
import app.helpers.AppUtils;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.ui.BloggerActivity;
import com.jallenor.android.journalism.ui.SearchActivity;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class BloggerPagerAdapter2 extends FragmentStatePagerAdapter implements GuruTrendingAdapter2.AuthorClickListener {

    public Context context;
    public FragmentManager fragmentManager;
    /**
     * Fragments created by loadFragment, keyed by page position. Fragments found by tag in the
     * fragment manager are returned without being recorded here.
     */
    public Map<Integer, Fragment> fragments = new LinkedHashMap<>();

    static {
        AppUtils.newBuilderWith("The Host Activity shoud be ").append(BloggerActivity.class.getSimpleName()).toString();
    }

    public BloggerPagerAdapter2(Context context, FragmentManager supportFragmentManager, Bundle savedInstanceState ) {
        super(supportFragmentManager);
        this.context = context;
        this.fragmentManager = supportFragmentManager;
        try {
            WeakReference<BloggerActivity> mActivityRef = new WeakReference<>((BloggerActivity)this.context);
        }catch (ClassCastException e){

        }
        try {
            WeakReference<SearchActivity> mActivityRef = new WeakReference<>((SearchActivity)this.context);
        }catch (ClassCastException e){
        }
    }

    /**
     * Positions other than 0 and 1 return null. The pager asks only for positions below getCount,
     * which is 2.
     */
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return loadFragment(1403, position);
            case 1:
                return loadFragment(1402, position);
            default:
                return (Fragment) null;
        }
    }

    /**
     * i is both the story_api_type argument and, as a string, menu_id_after. A fragment already
     * found under the tag for this position is returned as it is, keeping its existing arguments
     * and listener.
     */
    public Fragment loadFragment(int i, int position) {
        GuruFragment fragment = (GuruFragment) this.fragmentManager.findFragmentByTag("android:switcher:2131296976:"+ position);
        if (fragment == null) {
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            bundle.putString("source", "blogger");
            bundle.putString("menu_id_after",String.valueOf( i));
            bundle.putInt("story_api_type", i);
            bundle.putInt("story_launch_scenario", 0);
            fragment = new GuruFragment();
            // Set on each new fragment so that author taps from its page reach onAuthorSelected.
            fragment.authorClickListener = this;
            fragment.setArguments(bundle);
            this.fragments.put(position, fragment);
        }
        return fragment;
    }

    public void destroyItem(ViewGroup viewGroup, int i, Object obj) {

        // For pages 0 and 1 nothing is done and super is not called, so those fragments stay in
        // the fragment manager. Only positions from 2 upward are removed and dropped from
        // fragments.
        if (i >= 2) {
            Fragment fragment = (Fragment) obj;
            FragmentTransaction beginTransaction = fragment.getFragmentManager().beginTransaction();
            beginTransaction.remove(fragment);
            beginTransaction.commit();
            this.fragments.remove(Integer.valueOf(i));
        }
    }

    public int getCount() {
        return 2;
    }

    /**
     * Titles come from string resources, upper-cased with the device's default locale. Any other
     * position gets null.
     */
    public CharSequence getPageTitle(int i) {
        Locale locale = Locale.getDefault();
        switch (i) {
            case 0:
                return context.getString(R.string.guru_tab_title3).toUpperCase(locale);
            case 1:
                return context.getString(R.string.guru_tab_title2).toUpperCase(locale);
            default:
                return null;
        }
    }

    public void startUpdate(ViewGroup container) {
        super.startUpdate(container);
        ViewPager viewPager = (ViewPager) container;
    }

    @Override
    public void onAuthorSelected(Guru guru) {
        // A null guru is ignored. Otherwise the context is cast to BloggerActivity, which throws
        // ClassCastException if the adapter was built with a different context.
        if (guru != null) {
            ((BloggerActivity)context).openGuruProfile(guru.guruName, guru.profileId);
        }
    }

}
