/*
 * Lists the user's SIP devices with their statuses and lets the user register the phone on one
 * line or unregister the current one. Two requests, the device list and a status map, go out
 * together. Whichever Otto reply arrives second runs assignStatuses, which merges the two, removes
 * duplicates, sorts and builds the adapter. A tap registers a line that is not online on a
 * background thread, or unregisters the online line whose id matches the stored
 * CURRENT_SIP_DEVICE_ID. AccountManager callbacks then update that stored id, the server-side
 * status and the tapped row's status text on the UI thread, sharing mSelectedLine and mStatusView
 * with the tap handler.
 */
package com.pelvirex.mobile.app.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.pelvirex.mobile.app.Constants;
import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.api.APIEvent;
import com.pelvirex.mobile.app.api.APIHelper;
import com.pelvirex.mobile.app.api.APIService;
import com.pelvirex.mobile.app.db.DatabaseManager;
import com.pelvirex.mobile.app.model.SipDevice;
import com.pelvirex.mobile.app.model.Typefaces;
import com.pelvirex.mobile.app.model.User;
import com.pelvirex.mobile.app.service.SipService;
import com.pelvirex.mobile.app.sip.AccountManager;
import com.pelvirex.mobile.app.ui.BaseMenuDrawerActivity;
import com.pelvirex.mobile.app.ui.shared.VoipLinesAdapter;
import com.pelvirex.mobile.app.utils.Preferences;
import com.pelvirex.mobile.app.utils.ThreadUtil;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class SettingsMyVoipLineActivity extends BaseMenuDrawerActivity 
		implements AccountManager.OnAccountRegistrationStateChangeListener {

	private User mUser =  PelviRexApplication.get().getCurrentUser();
	/**
	 * Stays null until its reply arrives; together with mDeviceStatuses, it decides when the list
	 * can be built.
	 */
	private ArrayList<SipDevice> mDevices;
	private HashMap<String, String> mDeviceStatuses;
	private ListView mListView;
	private VoipLinesAdapter mAdapter;
	private PullToRefreshLayout mPullToRefreshLayout;
	/**
	 * The line most recently tapped. The registration callbacks act on it.
	 */
	private SipDevice mSelectedLine;
	/**
	 * The status text of the tapped row, taken from the clicked view so callbacks can update it.
	 */
	private TextView mStatusView;
	private boolean isDeletingLineOnly = false;
	/**
	 * Used inside the refresh listener, where "this" would mean the listener, not the activity.
	 */
	private Activity mActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Send GA tracker app view
		PelviRexApplication.getGaTracker().set(Fields.SCREEN_NAME, "Local Access Number");

		// Hide Action Bar app icon
		getSupportActionBar().setIcon(R.color.transparent);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mActivity = this;
		setContentView(R.layout.settings_main);

		TextView titleView = (TextView) findViewById(R.id.title_text);
		titleView.setText(R.string.title_my_voip_line);
		titleView.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));

		mListView = (ListView) findViewById(android.R.id.list);

		// When unauthorized, pull to refresh is never set up, so mPullToRefreshLayout stays null
		// and the later null checks skip it.
		if (!mUser.isAuthorized()) {
			showEmptyView(R.string.error_not_authorized);
		} else {

			/* Pull to refresh Layout with items synchronization */
			mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
			ActionBarPullToRefresh.from(this)
					.allChildrenArePullable()
					.listener(new OnRefreshListener() {
						@Override
						public void onRefreshStarted(View view) {
							// Clearing both makes the merge wait for two fresh replies instead of
							// joining a new list with old statuses.
							mDevices = null;
							mDeviceStatuses = null;
							APIService.call(mActivity, APIService.getSipDeviceList());
							APIService.call(mActivity, APIService.getSipDeviceListStatus());
						}
					})
					.setup(mPullToRefreshLayout);

			APIService.call(this, APIService.getSipDeviceList());
			APIService.call(this, APIService.getSipDeviceListStatus());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Starts the SIP service if it is not ready, then makes this activity the receiver of
		// account registration callbacks.
		if(!SipService.isReady()) {
			startService(new Intent(Intent.ACTION_MAIN)
				.setClass(this, SipService.class));
		}
		AccountManager.getInstance().setOnAccountRegistrationStateChangeListener(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Subscribe
	public void onSipDeviceList(APIEvent.SipDeviceList event) {
		if (event.hasError()) {
			APIService.getErrorDialog(this, event).show();
		} else {
			mDevices = event.getResult();
			// Whichever reply arrives second runs the merge. If either one fails, the list is not
			// built from this round.
			if (mDeviceStatuses != null) {
				assignStatuses();
			}
		}
		
		// Only the device-list reply ends the refresh indicator.
		if (mPullToRefreshLayout != null && mPullToRefreshLayout.isRefreshing())
			mPullToRefreshLayout.setRefreshComplete();
	}

	@Subscribe
	public void onSipDeviceListStatus(APIEvent.SipDeviceListStatus event) {
		if (event.hasError()) {
			APIService.getErrorDialog(this, event).show();
		} else {
			mDeviceStatuses = event.getResult();

			if (mDevices != null) {
				assignStatuses();
			}
		}
	}
	
	private void assignStatuses() {

		ArrayList<SipDevice> personDevices =  new ArrayList<SipDevice>();
		for (SipDevice device : mDevices) {

			personDevices.add(device);

			// A device with no entry in the status map keeps the status it already had.
			if (mDeviceStatuses.containsKey(device.getDeviceId())) {
				device.setDeviceStatus(mDeviceStatuses.get(device.getDeviceId()));
			}
		}

		// The set removes devices that SipDevice's equals treats as the same. Its order is
		// arbitrary, so the list is then sorted by SipDevice's natural order.
		Set<SipDevice> uniqueDevices = new HashSet<SipDevice>(personDevices);
		mDevices = new ArrayList<SipDevice>(uniqueDevices);
		Collections.sort(mDevices);

		// Setup adapter
		setupAdapter();
	}

	private void setupAdapter() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) 
			{
				if (mDevices == null) {
					return;
				}

				mSelectedLine = mDevices.get(position);
				mStatusView = (TextView) view.findViewById(R.id.text_status);
				// A line that is not online is checked, marked as registering and registered off
				// the UI thread. The result arrives through the AccountManager callbacks.
				if (!mSelectedLine.getDeviceStatus().equals(Constants.SIP_STATUS_ONLINE)) {

					mListView.setItemChecked(position, true);
					if (mAdapter != null) {
						mAdapter.updateSelectedLine(position);
					}
					mStatusView.setText(getResources().getString(R.string.status_on_registering));

					ThreadUtil.performOnBackgroundThread(new Runnable() {
						@Override
						public void run() {
							registerNewAccount();
						}
					});
				} else {

					// Tapping an online line does something only when it is the stored current
					// device. That tap unchecks it and unregisters it in the background.
					if (Preferences.getInstance().getString("CURRENT_SIP_DEVICE_ID", "0").equals(mSelectedLine.getDeviceId())) {
						mListView.setItemChecked(position, false);
						if (mAdapter != null) {
							mAdapter.updateSelectedLine(position);
						}

						ThreadUtil.performOnBackgroundThread(new Runnable() {
							@Override
							public void run() {
								SipDevice prevLine = DatabaseManager.getInstance().getSelectedVoipLine();
								// Unregisters only when the database reports a selected line.
								if (prevLine != null) {
									try {
										isDeletingLineOnly = true;
										AccountManager.getInstance().unregisterAccount();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						});
					}
				}
			}
		});

		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// A value of -1 means no row is checked, and the default "0" means no line is stored. For
		// example, with stored id "D2" and sorted devices [D1, D2], row 1 is checked and scrolled
		// to.
		int selectedLine = -1;
		Collections.sort(mDevices);
		if (!Preferences.getInstance().getString("CURRENT_SIP_DEVICE_ID", "0").equals("0")) {
			for (int i = 0; i < mDevices.size(); i++) {
				if (Preferences.getInstance().getString("CURRENT_SIP_DEVICE_ID", "0").equals(mDevices.get(i).getDeviceId())) {
					selectedLine = i;
					break;
				}
			}
		}

		mAdapter = new VoipLinesAdapter(this, mDevices, selectedLine);
		mListView.setAdapter(mAdapter);
		if (selectedLine != -1) {
			mListView.setItemChecked(selectedLine, true);
			mListView.setSelection(selectedLine);
		}
	}

	private void showEmptyView(int message) {
		TextView emptyView = (TextView) findViewById(R.id.list_empty_view);
		emptyView.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));
		if (emptyView != null) {
			emptyView.setText(message);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs on a background thread started from the tap handler.
	 */
	private void registerNewAccount() {
		
		if (mSelectedLine != null) {
			// The line is marked "1" before registering, and onAccountUnregistered or
			// onRegistrationFailed sets it back to "0".
			mSelectedLine.setDeviceStatus(Constants.SIP_STATUS_ONLINE);
		}

		if (mSelectedLine != null) {
			// Converts the device into an account before handing it to AccountManager.
			AccountManager.getInstance().registerAccount(
					AccountManager.getInstance().sipDeviceToAccount(mSelectedLine));
		}
	}

	@Override
	public void onAccountRegistered() {
		if (mSelectedLine != null) {
			// The callback may arrive on another thread, so the preference, server update and view
			// changes are moved onto the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					// Storing the id makes this the current line, both for preselection in
					// setupAdapter and for unregistering on tap.
					Preferences.getInstance().set("CURRENT_SIP_DEVICE_ID", mSelectedLine.getDeviceId());
					mStatusView.post(new Runnable() {
						
						@Override
						public void run() {
							APIHelper.updateLineStatusAndTokenOnServer(SettingsMyVoipLineActivity.this, mSelectedLine, true /*isOnline*/);
							mStatusView.setText(getResources().getString(R.string.status_online));	
						}
					});
				}
			});
		}
	}

	/**
	 * Registration progress has no effect on this screen.
	 */
	@Override
	public void onRegistrationProgress() {
	}

	@Override
	public void onAccountUnregistered() {

		if (mSelectedLine != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					// Marks the line offline, reports it to the server and resets the stored id to
					// "0", which means no current line.
					mSelectedLine.setDeviceStatus(Constants.SIP_STATUS_OFFLINE);
					APIHelper.updateLineStatusAndTokenOnServer(SettingsMyVoipLineActivity.this, mSelectedLine, false /*isOnline*/);
					Preferences.getInstance().set("CURRENT_SIP_DEVICE_ID", "0");
					if (mStatusView != null) {
						mStatusView.setText(getResources().getString(R.string.status_offline));
					}
				}
			});
		}
	}

	@Override
	public void onRegistrationFailed() {
		// A failure changes only the local status and text. Nothing is reported to the server, and
		// the stored id is left as it was.
		if (mSelectedLine != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					// Back to "0", so that a later tap registers the line again.
					mSelectedLine.setDeviceStatus(Constants.SIP_STATUS_OFFLINE);
					if (mStatusView != null) {
						mStatusView.setText(getResources().getString(R.string.status_offline));
					}
				}
			});
		}
	}

}
