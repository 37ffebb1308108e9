/*
 * Builds one fragment per cursor row for a state pager. getItem moves the cursor to the page's
 * row, creates fragmentClass by reflection, and passes the row's values as string arguments named
 * by columns. The page count follows the cursor, and a null cursor gives an empty pager.
 */
package app.ui.adapter;

import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class FragmentClassPagerAdapter<F extends Fragment> extends FragmentStatePagerAdapter {
	public final Class<F> fragmentClass;
	public final String[] columns;
	public Cursor cursor;

	public FragmentClassPagerAdapter(final FragmentManager fragmentManager,
                                     final Class<F> fragmentClass,
                                     final String[] columns,
                                     final Cursor cursor) {
		super(fragmentManager);

		this.fragmentClass = fragmentClass;
		this.columns = columns;
		this.cursor = cursor;
	}

	@Override
	public F getItem(final int position) {
		// With no cursor, getCount is 0, so this branch only serves a direct call.
		if (cursor == null) return null;

		cursor.moveToPosition(position);

		final F fragment;
		try {
			// fragmentClass needs a public no-argument constructor; any reflective failure is
			// rethrown unchecked.
			fragment = fragmentClass.newInstance();
		}
		catch (final Exception e) {throw new RuntimeException(e);}

		final Bundle arguments = new Bundle();
		// Cursor column i is stored under columns[i]. For example, columns {"title","body"} gives
		// title=getString(0) and body=getString(1), so names must follow the cursor's column
		// order.
		for (int i = 0; i < columns.length; ++i) arguments.putString(columns[i], cursor.getString(i));

		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public int getCount() {return cursor == null ? 0 : cursor.getCount();}
}
