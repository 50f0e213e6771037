/*
 * Shows a wizard screen with a header image and two buttons. One button marks the wizard completed
 * and opens the home tab screen in a fresh task; the other moves on to the caller ID setup step.
 * onCreate builds the view and sets the analytics screen name, which onStart then reports as a
 * screen view. Back does nothing here: onBackPressed is empty, and the pre-API-5 key routing ends
 * in that same empty method.
 */
package com.pelvirex.mobile.app.ui.wizard.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.model.Typefaces;
import com.pelvirex.mobile.app.ui.BaseMenuDrawerActivity;
import com.pelvirex.mobile.app.ui.home.HomeMainTabActivity;
import com.pelvirex.mobile.app.utils.Utils;

public class WizardAdvancedActivity extends BaseMenuDrawerActivity {

	private Button mNextButton;
	private Button mPrevButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lock orientation to portrait on mobile wizard screens
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Hide Home button logo
		getSupportActionBar().setIcon(R.color.transparent);

		// Bind ui controls
		setContentView(R.layout.wizard_main);

		// Top bar title
		TextView titleView = (TextView) findViewById(R.id.title_text);
		// Reuses the shared wizard_main layout; only the title, button labels and header image
		// differ from the finish screen.
		titleView.setText(R.string.title_wizard_advanced);
		titleView.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));

		mNextButton = (Button) findViewById(R.id.next_button);
		mNextButton.setOnClickListener(mNextButtonClickListener);
		// The "next" slot carries the start label and the "prev" slot the advanced label, so the
		// prev button here moves forward into the detailed setup rather than back.
		mNextButton.setText(R.string.wizard_button_start);
		mNextButton.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));

		mPrevButton = (Button) findViewById(R.id.prev_button);
		mPrevButton.setOnClickListener(mPrevButtonClickListener);
		mPrevButton.setText(R.string.wizard_button_advanced);
		mPrevButton.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));

		ImageView imgView = (ImageView) findViewById(R.id.wizardImageView);
		imgView.setImageResource(R.drawable.img_wizard_advanced_header);
		imgView.setVisibility(View.VISIBLE);

		// Track wizard screens on first run wizard
		PelviRexApplication.getGaTracker().set(Fields.SCREEN_NAME, "Wizard: Advanced");
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports a view for the screen name set in onCreate; onStart runs on every return to the
		// foreground, so each return is counted.
		PelviRexApplication.getGaTracker().send(MapBuilder.createAppView().build());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Below API level 5 the framework does not call onBackPressed itself, so the first back
		// key press is routed there by hand; a repeat count of 0 ignores auto-repeat while the key
		// is held.
		if((Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) && (keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Left empty so back cannot leave the wizard; the buttons are the only way out.
	 */
	@Override
	public void onBackPressed() {
	}

	private OnClickListener mNextButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			PelviRexApplication.getGaTracker().send(
					MapBuilder.createEvent("ui_action", "button_press", "Get Started", null).build());
            // Completion is stored before the home screen is started.
            Utils.prefUpdateWizardCompletedState(true);

			Intent i = new Intent(WizardAdvancedActivity.this, HomeMainTabActivity.class);
			// NEW_TASK together with CLEAR_TASK drops every activity in the current task, so back
			// from the home screen cannot land on a wizard screen.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
			// Must follow startActivity to apply; the home screen fades in and this screen gets no
			// exit animation.
			overridePendingTransition(R.anim.fadeout, 0);
			finish();
		}
	};

	private OnClickListener mPrevButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			PelviRexApplication.getGaTracker().send(
					MapBuilder.createEvent("ui_action", "button_press", "Advanced", null).build());

			Intent i = new Intent(WizardAdvancedActivity.this, WizardCallerIDSetupActivity.class);
			// NO_HISTORY keeps the caller ID screen out of the back stack once the user leaves it.
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		    startActivity(i);
		    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

		    // Closes this screen so the user cannot return to it.
		    finish();
		}
	};
}
