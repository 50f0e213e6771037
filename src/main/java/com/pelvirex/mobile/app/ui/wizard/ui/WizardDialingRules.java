/*
 * Hosts the dialing rules step. onCreate sets the title and buttons, then places
 * DialingRulesFragment into the fragment container under a fixed tag. Next opens the finish screen
 * without closing this one. Previous, and the back key through it, start a new caller ID setup
 * screen and close this one.
 */
package com.pelvirex.mobile.app.ui.wizard.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.model.Typefaces;
import com.pelvirex.mobile.app.ui.BaseMenuDrawerActivity;
import com.pelvirex.mobile.app.ui.shared.DialingRulesFragment;

public class WizardDialingRules extends BaseMenuDrawerActivity {

	private Button mNextButton;
	private Button mPrevButton;

	/**
	 * Tag used to find an already attached rules fragment, so a recreated activity does not add a
	 * second copy.
	 */
	private static final String FRAGMENT_RULES = "FRAGMENT_RULES";
    

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lock orientation to portrait on mobile wizard screens
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Hide Home button logo
		getSupportActionBar().setIcon(R.color.transparent);

		// Bind ui controls
		setContentView(R.layout.wizard_main_rules);

		// Top bar title
		TextView titleView = (TextView) findViewById(R.id.title_text);
		titleView.setText(R.string.title_dialing_rules);
		titleView.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));

		mNextButton = (Button) findViewById(R.id.next_button);
		mNextButton.setOnClickListener(mNextButtonClickListener);
		mNextButton.setText(R.string.wizard_button_next);
		mNextButton.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));

		mPrevButton = (Button) findViewById(R.id.prev_button);
		mPrevButton.setOnClickListener(mPrevButtonClickListener);
		mPrevButton.setText(R.string.wizard_button_prev);
		mPrevButton.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));

		FragmentManager fm = getSupportFragmentManager();		
		FragmentTransaction ft = fm.beginTransaction();
		// After a restore the fragment manager re-attaches the old fragment itself; only when none
		// is found is a new one created and committed. The transaction is begun in both cases but
		// committed only in the second.
		Fragment fragment = fm.findFragmentByTag(FRAGMENT_RULES);
		if(fragment == null) {
			fragment = DialingRulesFragment.newInstance();
			ft.replace(R.id.fragment_container, fragment, FRAGMENT_RULES).commit();
		}

		// Track wizard screens on first run wizard
		PelviRexApplication.getGaTracker().set(Fields.SCREEN_NAME, "Wizard: Dialing Rules");
	}

	@Override
	public void onStart() {
		super.onStart();
		PelviRexApplication.getGaTracker().send(MapBuilder.createAppView().build());
	}

	// Routes the back key to onBackPressed on API levels below 5
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if((Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) && (keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}
	

	@Override
	public void onBackPressed() {
		// Back behaves exactly like the Previous button, including its slide animation and
		// finish().
		mPrevButton.performClick();
	}

	private OnClickListener mNextButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent i = new Intent(WizardDialingRules.this, WizardFinishActivity.class);
			// NO_HISTORY keeps the finish screen out of the back stack once it is left.
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(i);
			// No finish() follows, so this screen stays in the task under the finish screen.
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	};

	private OnClickListener mPrevButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent i = new Intent(WizardDialingRules.this, WizardCallerIDSetupActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(i);
			// The slide directions are the reverse of forward navigation, so the step appears to
			// slide back in from the left.
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

			// Closes this screen; caller ID setup is shown as a new instance.
			finish();
		}
	};
}
