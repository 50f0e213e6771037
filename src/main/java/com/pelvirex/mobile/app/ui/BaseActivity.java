package com.pelvirex.mobile.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.api.APIEvent;
import com.pelvirex.mobile.app.ui.wizard.ui.intro.WizardIntroWalkthrough;
import com.squareup.otto.Subscribe;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of every screen that calls the API. Each instance has its own id, which APIService stores on
 * the calls it makes. The bus finds only the registered object's own methods, so the replies the
 * service posts wrapped in an ActivityProxy are unwrapped here, by a listener object of this class,
 * and posted again for the screen and its fragments.
 */
public class BaseActivity extends ActionBarActivity {

	private static final AtomicInteger sNextActivityId = new AtomicInteger(1);

	public int mActivityid = sNextActivityId.getAndIncrement();

	private final Object mApiListener = new Object() {

		@Subscribe
		public void onActivityProxy(APIEvent.ActivityProxy proxy) {
			// Only the screen that made the call posts its reply, so each reply is posted once.
			if (isOwnEvent(proxy.mEvent)) {
				PelviRexApplication.getBus().post(proxy.mEvent);
			}
		}

		@Subscribe
		public void onUnauthorized(APIEvent.Unauthorized event) {
			if (isOwnEvent(event)) {
				Intent intent = new Intent(BaseActivity.this, WizardIntroWalkthrough.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}
		}
	};

	public int getActivityid() {
		return mActivityid;
	}

	private boolean isOwnEvent(APIEvent<?> event) {
		return event.mApiCall != null && event.mApiCall.mActivityid == mActivityid;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PelviRexApplication.getBus().register(this);
		PelviRexApplication.getBus().register(mApiListener);
	}

	@Override
	protected void onDestroy() {
		PelviRexApplication.getBus().unregister(mApiListener);
		PelviRexApplication.getBus().unregister(this);
		super.onDestroy();
	}
}
