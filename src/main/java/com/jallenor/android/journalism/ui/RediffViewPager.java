/*
 * A ViewPager subclass that adds only a constructor for XML inflation and a
 * setPagingEnabled(boolean) entry point.
 */
package com.jallenor.android.journalism.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class RediffViewPager extends ViewPager {

	public RediffViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
	}

}
