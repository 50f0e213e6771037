package com.pelvirex.mobile.app.ui.home;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.model.Typefaces;
import com.pelvirex.mobile.app.ui.BaseMenuDrawerActivity;

public class HomeAboutActivity extends BaseMenuDrawerActivity {

	@Override
    public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// A transparent color resource used as the icon leaves no visible icon in the action bar.
		getSupportActionBar().setIcon(R.color.transparent);
		setContentView(R.layout.home_about);

		//set font for PELVIREX slogan
		TextView textView = (TextView) findViewById(R.id.about_pelvirex_slogan);
		textView.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));

		//display app version to user
		String versionName = PelviRexApplication.get().getAppVersion();
		TextView versionView = (TextView) findViewById(R.id.about_version);
		// The version name is substituted into the home_text_version format string.
		versionView.setText(String.format(getResources().getString(R.string.home_text_version), versionName));
		versionView.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));

		//set font for copyright text
		TextView copyrightView = (TextView) findViewById(R.id.about_copyright);
		copyrightView.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));

		//send GA view
		PelviRexApplication.getGaTracker().set(Fields.SCREEN_NAME, "about");
	}

	@Override
	public void onStart() {
		super.onStart();
		// Sent on every start, so coming back to this screen records another view.
		PelviRexApplication.getGaTracker().send(MapBuilder.createAppView().build());
	}
}
