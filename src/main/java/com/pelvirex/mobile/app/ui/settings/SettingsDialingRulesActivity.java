/*
 * Shows the dialing-rules settings screen in portrait with a styled title, and hosts a single
 * DialingRulesFragment in the fragment container under a fixed tag. On each start it sets the
 * analytics screen name and sends an app-view hit.
 */
package com.pelvirex.mobile.app.ui.settings;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.model.Typefaces;
import com.pelvirex.mobile.app.ui.BaseMenuDrawerActivity;
import com.pelvirex.mobile.app.ui.shared.DialingRulesFragment;

public class SettingsDialingRulesActivity extends BaseMenuDrawerActivity {

    /**
     * The tag is used to find the fragment the FragmentManager restores when the activity is
     * recreated.
     */
    private static final String FRAGMENT_RULES = "FRAGMENT_RULES";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getSupportActionBar().setIcon(R.color.transparent);
        setContentView(R.layout.settings_main_rules);

        final TextView title = (TextView) findViewById(R.id.title_text);
        title.setText(R.string.title_dialing_rules);
        title.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        Fragment frag = fm.findFragmentByTag(FRAGMENT_RULES);
        // A fragment is added only when none is found under the tag, so a recreated activity does
        // not stack a second copy in the container. In that case the begun transaction is simply
        // left unused.
        if (frag == null) {
            frag = DialingRulesFragment.newInstance();
            // replace removes anything already in the container before adding the fragment under
            // the tag.
            ft.replace(R.id.fragment_container, frag, FRAGMENT_RULES).commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The name is set on each start, as another screen may have set its own meanwhile. Each
        // return to this screen is counted again.
        PelviRexApplication.getGaTracker().set(Fields.SCREEN_NAME, "Settings: Dialing Rules");
        PelviRexApplication.getGaTracker().send(MapBuilder.createAppView().build());
    }
}
