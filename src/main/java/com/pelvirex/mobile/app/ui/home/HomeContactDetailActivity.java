/*
 * Hosts a detail fragment built from the launching intent's data and restyles the action bar
 * title. The fragment is added under a fixed tag only when none with that tag exists, so a
 * recreated activity keeps the restored fragment and does not stack a second one. The Up button
 * returns to the parent activity.
 */
package com.pelvirex.mobile.app.ui.home;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.TextView;

import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.ui.BaseActivity;

/**
 * Displays the contact given by the intent's data URI
 */
public class HomeContactDetailActivity extends BaseActivity {

	private static final String LOG_TAG = "PELVIREX-ContactDetailA";
	private static final boolean DBG = false;
	private static final boolean VDBG = DBG && false;
	private static final String TAG = "ContactDetailActivity";

	@TargetApi(11)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getSupportActionBar() != null) {
			try {
				getSupportActionBar().setIcon(R.color.transparent);
				getSupportActionBar().setDisplayShowCustomEnabled(true);
				// Looks up the platform's own action bar title view by name. If it can't be found,
				// the null view throws on the next call and the catch below swallows it, leaving
				// the default title unchanged.
				int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
				TextView title = (TextView) findViewById(titleId);
				title.setTextColor(Color.WHITE);
				title.setText(getTitle());
				title.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
				title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf"));
			} catch (Exception e) {
				//ignore exception
			}
		}
		// Without an intent, the activity closes at once and hosts no fragment.
		if (getIntent() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			// The URI is passed to the fragment as is, even if the intent carries no data.
			Uri uri = getIntent().getData();
			if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(android.R.id.content, HomeContactDetailFragment.newInstance(uri), TAG);
				ft.commit();
			}
		} else {
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation goes through NavUtils to the parent activity rather than simply
			// finishing this one.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
