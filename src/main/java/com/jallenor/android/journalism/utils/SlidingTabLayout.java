/*
 * Builds one bold, capitalised TextView tab per adapter page when a ViewPager is attached, then
 * keeps the tabs' selected state and the strip's indicator in step with the pager through a
 * page-change listener. During a swipe the listener passes the current page and its fractional
 * offset to the TabIndicatorView. It also scrolls the strip so the tab under the finger stays in
 * view, with part of the previous tab still showing. Tapping a tab either moves the pager or, when
 * a tab listener is set, only reports the position. Layout options such as even distribution must
 * be set before setViewPager, because tabs are built only there.
 */
package com.jallenor.android.journalism.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.chat.message2.TabIndicatorView;

/**
 * Scrollable strip of tabs for a ViewPager, one per page, titled with the adapter's page titles.
 * The strip (a TabIndicatorView) draws an underline that follows the pager as it scrolls; the
 * strip scrolls to keep the current tab in view.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /** Colour of the underline under the tab at a position. */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    public interface OnTabClickListener {
        void onTabClick(int position);
    }

    /**
     * Holds the tab views as its only children in page order, so a child's index is its page
     * position.
     */
    public final TabIndicatorView tabStrip;
    /**
     * Gap left before the current tab when scrolling: 24 dp in pixels, for example 48 px at
     * density 2.
     */
    public final int titleOffset;
    /**
     * Read only while tabs are built, so a change has no effect until setViewPager is called
     * again.
     */
    public boolean distributeEvenly;
    public ViewPager viewPager;
    public OnTabClickListener onTabClickListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        titleOffset = (int) (24 * getResources().getDisplayMetrics().density);
        tabStrip = new TabIndicatorView(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        // The colorizer is kept on the strip, and a redraw is requested so the new colours show at
        // once.
        tabStrip.tabColors = tabColorizer;
        tabStrip.invalidate();
    }

    /** Each tab gets an equal share of the width instead of the width of its title. */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /** Told of taps on a tab instead of the pager being moved to that tab. */
    public void setOnTabClickListener(OnTabClickListener listener) {
        this.onTabClickListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        // Old tabs go first, so a second call or a null pager never leaves tabs from an earlier
        // adapter behind.
        tabStrip.removeAllViews();
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(new InternalViewPagerListener());
            // Tabs reflect the adapter at this moment, so pages added to the adapter later get no
            // tab until this is called again.
            populateTabStrip();
        }
    }

    private TextView createTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setAllCaps(true);
        TypedValue outValue = new TypedValue();
        // Resolves the theme's selectable background so tabs show the platform's press feedback.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        textView.setBackgroundResource(outValue.resourceId);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        // A pager without an adapter yields no tabs, and later scroll callbacks then find zero
        // children and return early.
        if (adapter == null) {
            return;
        }
        final OnClickListener tabClickListener = new TabClickListener();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = createTabView(getContext());
            if (distributeEvenly) {
                // Zero width with weight 1 makes the LinearLayout split the width equally instead
                // of sizing each tab to its title.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
                tabView.setLayoutParams(lp);
            }
            tabView.setText(adapter.getPageTitle(i));
            tabView.setOnClickListener(tabClickListener);
            tabStrip.addView(tabView);
            if (i == viewPager.getCurrentItem()) {
                tabView.setSelected(true);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        // An index outside the tabs is ignored, so a pager with more pages than tabs cannot fail
        // here.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }
        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // Example: a tab whose left edge is at 300 px, with offset 0 and a titleOffset of 48
            // px, scrolls the strip to 252 px.
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            // The first tab at rest is scrolled to its own left edge with no gap subtracted, so
            // the strip sits flush at its start.
            if (tabIndex > 0 || positionOffset > 0) {
                // leave a part of the previous tab showing
                targetScrollX -= titleOffset;
            }
            scrollTo(targetScrollX, 0);
        }
    }

    private void moveIndicator(int position, float positionOffset) {
        tabStrip.selectedPosition = position;
        tabStrip.positionOffset = positionOffset;
        tabStrip.invalidate();
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Last scroll state of the pager, used to tell a selection made during a drag or settle
         * from one made with no scroll under way.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
                return;
            }
            moveIndicator(position, positionOffset);
            View selectedTitle = tabStrip.getChildAt(position);
            // The strip moves with the swipe in proportion to the tab's width: halfway (0.5)
            // across a 200 px tab adds 100 px.
            int extraOffset = selectedTitle != null ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // During a drag or settle, onPageScrolled already moves the indicator and the strip,
            // so only a selection made while idle jumps them here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                moveIndicator(position, 0f);
                scrollToTab(position, 0);
            }
            // Selected state is updated on every selection whatever the scroll state, leaving
            // exactly one tab marked.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(position == i);
            }
        }
    }

    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // The tapped view is matched by identity against the strip's children to find its page
            // position.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    if (onTabClickListener != null) {
                        onTabClickListener.onTabClick(i);
                    } else {
                        // viewPager is set whenever tabs exist, because this listener is attached
                        // only while populating from a pager.
                        viewPager.setCurrentItem(i);
                    }
                    return;
                }
            }
        }
    }
}
