package com.pelvirex.mobile.app.ui;

import android.support.v4.app.Fragment;

import com.pelvirex.mobile.app.PelviRexApplication;

/**
 * Base of the screens' fragments: on the bus while resumed, so it gets the replies its host posts.
 */
public class BaseFragment extends Fragment {

	@Override
	public void onResume() {
		super.onResume();
		PelviRexApplication.getBus().register(this);
	}

	@Override
	public void onPause() {
		PelviRexApplication.getBus().unregister(this);
		super.onPause();
	}
}
