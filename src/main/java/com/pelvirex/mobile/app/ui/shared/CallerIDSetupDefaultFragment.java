/*
 * Shows the account's phone numbers and stores the one the user taps as their single outbound
 * caller ID, confirming it with a toast. The list is restored from saved state, then from the
 * shared DataCache, and otherwise loaded by two API calls whose Otto handlers merge, sort and
 * cache the results. The phone-number handler also adds the user's CLI identify number when it is
 * missing. After each rebuild or tap, checkItemsList re-marks the rows from the user object, so
 * only the stored number shows as checked.
 */
package com.pelvirex.mobile.app.ui.shared;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.api.APIEvent;
import com.pelvirex.mobile.app.api.APIService;
import com.pelvirex.mobile.app.model.DataCache;
import com.pelvirex.mobile.app.model.User;
import com.pelvirex.mobile.app.ui.BaseFragment;
import com.pelvirex.mobile.app.utils.Utils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * The tab fragment for the default page
 */
public class CallerIDSetupDefaultFragment extends BaseFragment {

	private ListView mListView;
	private ItemListAdapter mItemsAdapter;
	private PullToRefreshLayout mPullToRefreshLayout;
	private static final String CURRENT_DATA_LIST = "CURRENT_DATA_LIST";
	private ArrayList<String> mPhoneNumbersDefault = new ArrayList<String>();
	private DataCache mDataCache = PelviRexApplication.getDataCache();
	/**
	 * Static, so the next save from any instance cancels a toast that is still showing, even after
	 * the fragment has been recreated.
	 */
	private static Toast mToastText;
	private User mUser = PelviRexApplication.get().getCurrentUser();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.caller_id_setup_page, container, false);
		mListView = (ListView) v.findViewById(android.R.id.list);
		if (savedInstanceState != null) {
			mPhoneNumbersDefault = (ArrayList<String>) savedInstanceState.getSerializable(CURRENT_DATA_LIST);
		}
		// Populate the list if saved instance state has no data
		if (mPhoneNumbersDefault == null || mPhoneNumbersDefault.size() == 0) {
			mPhoneNumbersDefault = mDataCache.getPhoneNumbersDefault();
		}
		// If the datacache has data set the list view
		if (mPhoneNumbersDefault.size() > 0) {
			setupListAdapter();
		} else {
			// With nothing cached, both lists are requested, and the handlers build the adapter
			// when the results arrive.
			APIService.call(getActivity(), APIService.getPhoneNumbersListAPICall());
			APIService.call(getActivity(), APIService.getCustomPhoneNumbers());
		}

		mPullToRefreshLayout = (PullToRefreshLayout) v.findViewById(R.id.ptr_layout);

		ActionBarPullToRefresh.from(getActivity())
				.allChildrenArePullable()
				.listener(new OnRefreshListener() {
					@Override
					public void onRefreshStarted(View view) {
						// Refresh reissues both requests; the handlers end the indicator on
						// success or failure.
						APIService.call(getActivity(), APIService.getPhoneNumbersListAPICall());
						APIService.call(getActivity(), APIService.getCustomPhoneNumbers());
					}
				}).setup(mPullToRefreshLayout);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mPullToRefreshLayout != null && mPullToRefreshLayout.isRefreshing()) {
			mPullToRefreshLayout.setRefreshComplete();
		}
	}

	@Subscribe
	public void onCustomNumbers(APIEvent.CustomNumbers event) {
		// Errors from this request are ignored here; only onPhoneNumbers shows an error dialog.
		if (!event.hasError()) {
			for (String number : event.getResult()) {
				if (!mPhoneNumbersDefault.contains(number)) {
					mPhoneNumbersDefault.add(number);
				}
			}
			Collections.sort(mPhoneNumbersDefault, Utils.sortByNumbers());
			setupListAdapter();
			mDataCache.setPhoneNumbersDefault(mPhoneNumbersDefault);
		}

		if (mPullToRefreshLayout != null && mPullToRefreshLayout.isRefreshing()) {
			mPullToRefreshLayout.setRefreshComplete();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(CURRENT_DATA_LIST, mPhoneNumbersDefault);
	}

	private void saveUserData(String data) {
		// An empty string is neither saved nor announced.
		if (data.length() != 0) {
			PelviRexApplication app = PelviRexApplication.get();
			mUser.setCLIOutbound(data);
			app.saveUser();
			// Cancel the previous toast so only one is shown at a time
			if (mToastText != null) {
				mToastText.cancel();
			}

			mToastText = Toast.makeText(getActivity().getApplicationContext(), "Number " + data + " saved ", Toast.LENGTH_SHORT);
			mToastText.show();
		}
	}

	@Subscribe
	public void onPhoneNumbers(APIEvent.PhoneNumbers event) {
		if (!event.hasError()) {
			for (String number : event.getResult()) {
				if (!mPhoneNumbersDefault.contains(number)) {
					mPhoneNumbersDefault.add(number);
				}
			}
			// Added before sorting, so the user's own number takes its sorted place instead of
			// sitting at the end.
			addCustomMobile();
			Collections.sort(mPhoneNumbersDefault, Utils.sortByNumbers());
			setupListAdapter();
			mDataCache.setPhoneNumbersDefault(mPhoneNumbersDefault);
		} else {
			APIService.getErrorDialog(getActivity(), event).show();
		}

		if (mPullToRefreshLayout != null && mPullToRefreshLayout.isRefreshing()) {
			mPullToRefreshLayout.setRefreshComplete();
		}
	}

	private void setupListAdapter() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes mPhoneNumbersDefault because the adapter shows that same list.
				saveUserData(mPhoneNumbersDefault.get(position));
				// In multiple choice mode the tap toggled this row; re-marking from the saved
				// value leaves only the chosen number checked, so the list behaves as
				// single-select.
				checkItemsList();
			}
		});

		mItemsAdapter = new ItemListAdapter(getActivity(), mPhoneNumbersDefault);
		mListView.setAdapter(mItemsAdapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// Applies the stored selection on a later pass of this thread's message loop, after the
		// new adapter is attached.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				checkItemsList();
			}
		});
	}

	private void checkItemsList() {
		String selection = mUser.getCLIOutbound();
		String cliIdentify = (mUser.getCLIIdentify() != null) ? mUser.getCLIIdentify() : "";
		// Falls back from the outbound number to the identify number, then to empty; for example,
		// an outbound value of null and an identify value of "100" checks the row equal to "100".
		selection = (selection == null) ? cliIdentify : selection;

		for (int i = 0; i < mPhoneNumbersDefault.size(); i++) {
			// The comparison ignores case, and every row is set explicitly, so any earlier check
			// is cleared.
			boolean isFoundNumber = mPhoneNumbersDefault.get(i).toLowerCase().equals(selection.toLowerCase());
			mListView.setItemChecked(i, isFoundNumber);
		}
	}

	private void addCustomMobile() {
		String myCellNumber = mUser.getCLIIdentify();
		// Skipped when the identify number is null, empty or already in the list.
		if (myCellNumber != null && myCellNumber.length() > 0 && !mPhoneNumbersDefault.contains(myCellNumber)) {
			mPhoneNumbersDefault.add(myCellNumber);
		}
	}
}
