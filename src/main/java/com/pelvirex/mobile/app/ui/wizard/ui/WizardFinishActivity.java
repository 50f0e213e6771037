/*
 * Shows the last wizard screen. Its Save button marks the wizard completed and opens the home tab
 * screen; Previous, and the back key through it, return to the dialing rules step. It uses the
 * same wizard_main layout as the advanced screen, with its own title, labels and header image.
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

public class WizardFinishActivity extends BaseMenuDrawerActivity {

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
		titleView.setText(R.string.title_wizard_finish);
		titleView.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));

		mNextButton = (Button) findViewById(R.id.next_button);
		mNextButton.setOnClickListener(mNextButtonClickListener);
		// The next slot carries the save label on this last step.
		mNextButton.setText(R.string.wizard_button_save);
		mNextButton.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));

		mPrevButton = (Button) findViewById(R.id.prev_button);
		mPrevButton.setOnClickListener(mPrevButtonClickListener);
		mPrevButton.setText(R.string.wizard_button_prev);
		mPrevButton.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));

		ImageView imgView = (ImageView) findViewById(R.id.wizardImageView);
		imgView.setImageResource(R.drawable.img_wizard_finish_header);
		imgView.setVisibility(View.VISIBLE);
		
		// Track wizard screens on first run wizard
		PelviRexApplication.getGaTracker().set(Fields.SCREEN_NAME, "Wizard: Save Settings");
	}

	@Override
	public void onStart() {
		super.onStart();
		PelviRexApplication.getGaTracker().send(MapBuilder.createAppView().build());
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Routes the back key to onBackPressed on API levels below 5
		if((Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) && (keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Back behaves exactly like the Previous button.
		mPrevButton.performClick();
	}

	private OnClickListener mNextButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
            // Completion is stored before the home screen is started.
            Utils.prefUpdateWizardCompletedState(true);


			Intent i = new Intent(WizardFinishActivity.this, HomeMainTabActivity.class);
			// Only NO_HISTORY is set here, unlike the advanced screen, so activities still below
			// in the task are not cleared.
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(i);
			// The home screen fades in, with no exit animation for this screen.
			overridePendingTransition(R.anim.fadeout, 0);

			// Closes the finish screen so it is not left in the task.
			finish();
		}
	};

	private OnClickListener mPrevButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent i = new Intent(WizardFinishActivity.this, WizardDialingRules.class);
			// Goes back by starting a new dialing rules screen, with reversed slide animations,
			// then closes this one.
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(i);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

			finish();
		}
	};
}
