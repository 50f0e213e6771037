/*
 * Shows the caller ID setup step as a swipeable pager of setup pages with a tab indicator, plus a
 * Next button to the dialing rules step. Selecting a page starts an API call for the number list
 * that page needs. Both the pager and the indicator report page changes to mPageChangeListener.
 * onCreate calls that listener by hand for page 0, because setting the adapter does not report the
 * first page as a selection. Back does nothing, and the activity's own page-change methods are
 * empty.
 */
package com.pelvirex.mobile.app.ui.wizard.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.pelvirex.mobile.app.Constants;
import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.api.APIService;
import com.pelvirex.mobile.app.model.Typefaces;
import com.pelvirex.mobile.app.ui.BaseMenuDrawerActivity;
import com.pelvirex.mobile.app.ui.controls.CustomTabPageIndicator;
import com.pelvirex.mobile.app.ui.shared.CallerIDSetupAdapter;

public class WizardCallerIDSetupActivity extends BaseMenuDrawerActivity implements ViewPager.OnPageChangeListener {

	private ViewPager mPager;
	private CustomTabPageIndicator mTitleIndicator;
	private Button mNextButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lock orientation to portrait on mobile wizard screens
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Hide Home button logo
		getSupportActionBar().setIcon(R.color.transparent);

		// Bind ui controls
		setContentView(R.layout.wizard_main_pager);

		// Top bar title
		TextView titleView = (TextView) findViewById(R.id.title_text);
		titleView.setText(R.string.title_callerid_setup);
		titleView.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));

		mNextButton = (Button) findViewById(R.id.next_button);
		mNextButton.setOnClickListener(mNextButtonClickListener);
		mNextButton.setText(R.string.wizard_button_next);
		mNextButton.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));

		mPager = (ViewPager) findViewById(R.id.callerid_view_pager);
		// Pages come from CallerIDSetupAdapter and are hosted as fragments through the support
		// fragment manager.
		mPager.setAdapter(new CallerIDSetupAdapter(getSupportFragmentManager()));
		mPager.setOnPageChangeListener(mPageChangeListener);
		// Keeps one page on each side of the current one alive, so nearby pages are not rebuilt
		// while swiping.
		mPager.setOffscreenPageLimit(1);
		mPager.setVisibility(View.VISIBLE);

		mTitleIndicator = (CustomTabPageIndicator) findViewById(R.id.callerid_view_indicator);
		mTitleIndicator.setOnPageChangeListener(mPageChangeListener);
		mTitleIndicator.setViewPager(mPager);
		mTitleIndicator.setCurrentItem(0);
		mTitleIndicator.setVisibility(View.VISIBLE);
		// Loads the numbers for the first tab, since no selection event fires for it at startup.
		mPageChangeListener.onPageSelected(0);

		View vLine = findViewById(R.id.divider);
		// The divider from the shared pager layout is hidden on this screen.
		vLine.setVisibility(View.GONE);

		// Track wizard screens on first run wizard
		PelviRexApplication.getGaTracker().set(Fields.SCREEN_NAME, "Wizard: Caller ID Setup");
	}

	@Override
	public void onStart() {
		super.onStart();
		// Sends a screen view for the name set in onCreate, once per onStart.
		PelviRexApplication.getGaTracker().send(MapBuilder.createAppView().build());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Below API level 5, routes the first back key press to onBackPressed, which is empty
		// here.
		if((Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) && (keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Empty, so back cannot leave this step; Next is the only way forward.
	 */
	@Override
	public void onBackPressed() {
	}



	private OnClickListener mNextButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			Intent i = new Intent(WizardCallerIDSetupActivity.this, WizardDialingRules.class);
			// NO_HISTORY keeps the dialing rules screen out of the back stack once it is left.
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(i);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

			// This screen is closed; dialing rules returns here by starting a new instance.
			finish();
		}
	};

	private OnClickListener mPrevButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

		}
	};

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

    // Loads the numbers needed by the page that was selected
    private ViewPager.SimpleOnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Positions are matched against the tab constants; any other position starts no
            // request.
            switch( position ) {
                // The default tab and the automatch tab both request the same phone number list.
                case Constants.CALLERID_TAB_DEFAULT: {
                    APIService.call(WizardCallerIDSetupActivity.this, APIService.getPhoneNumbersListAPICall());
                    break;
                }
                case Constants.CALLERID_TAB_AUTOMATCH: {
                    APIService.call(WizardCallerIDSetupActivity.this, APIService.getPhoneNumbersListAPICall());
                    break;
                }
                case Constants.CALLERID_TAB_INTERNAL: {
                    // The internal tab loads the simple internal numbers list instead.
                    APIService.call(WizardCallerIDSetupActivity.this, APIService.getInternalNumbersListSimpleAPICall());
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };

	/**
	 * Selection handling lives in mPageChangeListener; this interface method does nothing.
	 */
	@Override
	public void onPageSelected(int position) {

	}
}
