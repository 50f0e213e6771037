/*
 * Shows the internal directory screen from the home_internal layout and serves as the callback
 * target for its fragments. Both selection callbacks do nothing here. Analytics follow the same
 * pattern as the other home screens: the screen name is set in onCreate and a view hit is sent on
 * each start.
 */
package com.pelvirex.mobile.app.ui.home;

import android.net.Uri;
import android.os.Bundle;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.ui.BaseActivity;

public class HomeInternalActivity extends BaseActivity implements HomeInternalBaseFragment.OnInternalInteractionListener {

	private static final boolean DBG = false;
	private static final boolean VDBG = true && DBG;
	private static final String LOG_TAG = "PELVIREX-" + HomeInternalActivity.class.getSimpleName();

	/**
	 * Starts out false and is not changed in this class.
	 */
	private boolean isSearchResultView = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_internal);
		PelviRexApplication.getGaTracker().set(Fields.SCREEN_NAME, "Internal");
	}

	@Override
	public void onStart() {
		super.onStart();
		PelviRexApplication.getGaTracker().send(MapBuilder.createAppView().build());
	}

	@Override
	public boolean onSearchRequested() {
		// Search is refused while a search result is on screen; otherwise the default search
		// request runs.
		return !isSearchResultView && super.onSearchRequested();
	}

	/**
	 * Selecting a contact triggers no action in this activity.
	 */
	@Override
	public void onInternalSelected(Uri contactUri) {
	}

	@Override
	public void onSelectionCleared() {
	}

}
