/*
 * Pages web content by creating one WebUIFragment per addFragment call, passing the id and index
 * it is given. Each fragment is kept in fragments, so getItem returns the same instance for a
 * position. Pages must be added before the adapter is attached, or followed by
 * notifyDataSetChanged, because getCount reads the list size.
 */
package app.ui.adapter;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.jallenor.android.journalism.ui.WebUIFragment;

import java.util.ArrayList;

/**
 * Adapter class for views pager.
 * It initialize the views to be shown in pager.
 */
public class WebPagerAdapter extends FragmentStatePagerAdapter {
    public Context context;
    public ArrayList<Fragment> fragments= new ArrayList<>();





    public WebPagerAdapter(Context context,FragmentManager fm) {
        super(fm);
        new ArrayList<>();
        this.context = context;
    }


    public void addFragment(String id, int i) {
        Log.d("addFrag", id);

        Fragment fragment = new WebUIFragment(context, id, false, true,i);
        fragments.add(fragment);


    }


    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        Log.d("getItem", position+"");
        return fragments.get(position);
    }



}
