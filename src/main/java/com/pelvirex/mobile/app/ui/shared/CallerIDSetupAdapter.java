/*
 * Supplies the three caller ID setup tabs to a view pager: each position named by a Constants tab
 * value maps to a new fragment in getItem and a localized title in getPageTitle, while getDrawable
 * gives no icon for any tab.
 */
package com.pelvirex.mobile.app.ui.shared;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelvirex.mobile.app.Constants;
import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.ui.BaseFragment;
import com.pelvirex.mobile.app.ui.controls.ImageTabDrawableAdapter;

/**
 * Adapter for the caller id setup view
 */
public class CallerIDSetupAdapter extends FragmentPagerAdapter implements ImageTabDrawableAdapter {

	public CallerIDSetupAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// A position matching none of the three tab constants leaves this null, so getItem returns
		// null for it.
		BaseFragment fragment = null;

		switch (position) {
		case Constants.CALLERID_TAB_DEFAULT:
			fragment = new CallerIDSetupDefaultFragment();
			break;
		case Constants.CALLERID_TAB_AUTOMATCH:
			fragment = new CallerIDSetupAutomatchFragment();
			break;
		case Constants.CALLERID_TAB_INTERNAL:
			fragment = new CallerIDSetupInternalFragment();
			break;
		}

		return fragment;
	}

	@Override
	public int getCount() {
		// Fixed at three; it must stay in step with the tab constants handled in getItem and
		// getPageTitle.
		return 3;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		PelviRexApplication app = PelviRexApplication.get();
		// Positions that match no tab constant fall through with this empty title.
		String title = "";

		switch (position) {
		case Constants.CALLERID_TAB_DEFAULT:
			title = app.getString(R.string.tab_title_default);
			break;
		case Constants.CALLERID_TAB_AUTOMATCH:
			title = app.getString(R.string.tab_title_automatch);
			break;
		case Constants.CALLERID_TAB_INTERNAL:
			title = app.getString(R.string.tab_title_internal);
			break;
		}

		return title;
	}

	@Override
	public Drawable getDrawable(int position) {
		return null;
	}

}
