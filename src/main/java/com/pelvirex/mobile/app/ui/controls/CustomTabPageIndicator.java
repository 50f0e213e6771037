package com.pelvirex.mobile.app.ui.controls;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.viewpagerindicator.TabPageIndicator;

/**
 * Row of tabs over a ViewPager, one per page, titled from the adapter's getPageTitle. When the
 * adapter is an ImageTabDrawableAdapter, each tab also shows its page's drawable above the title.
 */
public class CustomTabPageIndicator extends TabPageIndicator {

	private ViewPager mViewPager;

	public CustomTabPageIndicator(Context context) {
		super(context);
	}

	public CustomTabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setViewPager(ViewPager view) {
		mViewPager = view;
		super.setViewPager(view);
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

		PagerAdapter adapter = mViewPager.getAdapter();
		if (adapter instanceof ImageTabDrawableAdapter) {
			// The tabs are the children of the indicator's only child, in page order.
			ViewGroup tabLayout = (ViewGroup) getChildAt(0);
			for (int i = 0; i < tabLayout.getChildCount(); i++) {
				((TextView) tabLayout.getChildAt(i)).setCompoundDrawablesWithIntrinsicBounds(null,
						((ImageTabDrawableAdapter) adapter).getDrawable(i), null, null);
			}
		}
	}
}
