/*
 * Shows the caller-ID setup screen in portrait with a styled title. For an authorized user it sets
 * up a pager of caller-ID tabs from CallerIDSetupAdapter under a tab indicator; for any other user
 * it only shows the empty-list message. The mPageChangeListener field does the work on each page
 * change: it sets the analytics screen name for the selected tab and sends an app-view hit. It is
 * also called directly for page 0 so the opening tab is reported. The activity's own
 * OnPageChangeListener methods are empty.
 */
package com.pelvirex.mobile.app.ui.settings;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.pelvirex.mobile.app.Constants;
import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.model.Typefaces;
import com.pelvirex.mobile.app.model.User;
import com.pelvirex.mobile.app.ui.BaseMenuDrawerActivity;
import com.pelvirex.mobile.app.ui.controls.CustomTabPageIndicator;
import com.pelvirex.mobile.app.ui.shared.CallerIDSetupAdapter;

public class SettingsCallerIDSetupActivity extends BaseMenuDrawerActivity implements ViewPager.OnPageChangeListener {

    private ViewPager mPager;
    private CustomTabPageIndicator mTitleIndicator;
    /**
     * The name is set only for the three tab constants. For any other position the previous name
     * stays and a hit is still sent.
     */
    private ViewPager.SimpleOnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            switch (position) {
                case Constants.CALLERID_TAB_DEFAULT://DEFAULT SETTING
                    PelviRexApplication.getGaTracker().set(Fields.SCREEN_NAME, "My Caller IDs: Default");
                    break;
                case Constants.CALLERID_TAB_AUTOMATCH://AUTO-MATCH SETTING
                    PelviRexApplication.getGaTracker().set(Fields.SCREEN_NAME, "My Caller IDs: Auto-Match");
                    break;
                case Constants.CALLERID_TAB_INTERNAL://INTERNAL NUMBER SETTING
                    PelviRexApplication.getGaTracker().set(Fields.SCREEN_NAME, "My Caller IDs: Internal");
                    break;
            }
            // Runs after the name is set, so each hit carries the name of the selected tab.
            PelviRexApplication.getGaTracker().send(MapBuilder.createAppView().build());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().setIcon(R.color.transparent);
        setContentView(R.layout.settings_callerid_setup);

        TextView title = (TextView) findViewById(R.id.title_text);
        title.setText(R.string.title_callerid_setup);
        title.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));
        User user = PelviRexApplication.get().getCurrentUser();

        // The pager and indicator are only configured and made visible for an authorized user.
        if (!user.isAuthorized()) {
            showEmptyView();
        } else {

            mPager = (ViewPager) findViewById(R.id.callerid_view_pager);
            mPager.setAdapter(new CallerIDSetupAdapter(getSupportFragmentManager()));
            mPager.setOnPageChangeListener(mPageChangeListener);
            // Keeps one page on each side of the current one alive.
            mPager.setOffscreenPageLimit(1);
            mPager.setVisibility(View.VISIBLE);

            mTitleIndicator = (CustomTabPageIndicator) findViewById(R.id.callerid_view_indicator);
            mTitleIndicator.setOnPageChangeListener(mPageChangeListener);
            mTitleIndicator.setVisibility(View.VISIBLE);
            // The adapter is set before the indicator is bound to the pager.
            mTitleIndicator.setViewPager(mPager);


            findViewById(R.id.divider).setVisibility(View.GONE);

            mTitleIndicator.setCurrentItem(0);
            // Called directly so that the first tab is reported even though no page change has
            // taken place.
            mPageChangeListener.onPageSelected(0);
        }

    }

    private void showEmptyView() {
        TextView v = (TextView) findViewById(R.id.list_empty_view);
        // Guards against a layout that has no empty view.
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
