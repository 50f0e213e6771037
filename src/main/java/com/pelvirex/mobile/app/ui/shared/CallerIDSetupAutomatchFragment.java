/*
 * Shows the account's phone numbers as a multi-select list and stores the checked ones as the
 * user's outbound multi caller ID list. The numbers come from saved instance state, then the
 * shared DataCache, and otherwise from two API calls whose results arrive through the Otto
 * handlers onPhoneNumbers and onCustomNumbers. Each handler merges new numbers into the same list,
 * sorts it, rebuilds the adapter and writes the list back to the cache. After every rebuild or
 * click, checkMultipleItemsList re-derives the checked rows from the user object.
 */
package com.pelvirex.mobile.app.ui.shared;

import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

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
import java.util.HashSet;
import java.util.Set;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * The tab fragment for the automatch page
 */
public class CallerIDSetupAutomatchFragment extends BaseFragment {

	private ListView mListView;
	private ItemListAdapter mItemsAdapter;
	private PullToRefreshLayout mPullToRefreshLayout;
	/**
	 * Bundle key under which the number list survives fragment recreation.
	 */
	private static final String CURRENT_DATA_LIST = "CURRENT_DATA_LIST";
	private ArrayList<String> mPhoneNumbers = new ArrayList<String>();
	private ArrayList<String> mSelectedItems = new ArrayList<String>();
	private DataCache mDataCache = PelviRexApplication.getDataCache();
	private User mUser = PelviRexApplication.get().getCurrentUser();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.caller_id_setup_page, container,
				false);

		mListView = (ListView) v.findViewById(android.R.id.list);

		if (savedInstanceState != null) {
			mPhoneNumbers = (ArrayList<String>) savedInstanceState
					.getSerializable(CURRENT_DATA_LIST);
		}

		// Populate the list if saved instance state has no data
		if (mPhoneNumbers == null || mPhoneNumbers.size() == 0) {
			mPhoneNumbers = mDataCache.getPhoneNumbers();
		}

		// If the datacache has data set the list view
		if (mPhoneNumbers.size() > 0) {
			setupListAdapter();
		} else {
			// With nothing cached, both lists are requested, and the adapter is set up only when a
			// handler receives a result.
			APIService.call(getActivity(),
					APIService.getPhoneNumbersListAPICall());
			APIService.call(getActivity(),
					APIService.getCustomPhoneNumbers());
		}

		mPullToRefreshLayout = (PullToRefreshLayout) v
				.findViewById(R.id.ptr_layout);

		ActionBarPullToRefresh.from(getActivity()).allChildrenArePullable()
				.listener(new OnRefreshListener() {

					@Override
					public void onRefreshStarted(View view) {
						// Refresh reissues both requests; the handlers below end the refresh
						// indicator whether or not a request failed.
						APIService.call(getActivity(),
								APIService.getPhoneNumbersListAPICall());
						APIService.call(getActivity(),
								APIService.getCustomPhoneNumbers());
					}
				}).setup(mPullToRefreshLayout);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears a refresh indicator still showing when the fragment returns to the foreground.
		if (mPullToRefreshLayout != null && mPullToRefreshLayout.isRefreshing()) {
			mPullToRefreshLayout.setRefreshComplete();
		}
	}

	@Subscribe
	public void onCustomNumbers(APIEvent.CustomNumbers event) {
		// On error the list is left as it is and no dialog is shown; onPhoneNumbers is the handler
		// that reports errors.
		if (!event.hasError()) {
			for (String number : event.getResult()) {
				// Numbers already present are skipped so refreshes add no duplicate rows; for
				// example, a current list of [A, B] plus a result of [B, C] gives [A, B, C] before
				// sorting.
				if (!mPhoneNumbers.contains(number)) {
					mPhoneNumbers.add(number);
				}
			}
			Collections.sort(mPhoneNumbers, Utils.sortByNumbers());
			setupListAdapter();
			// Written back so the next view creation can skip the network request.
			mDataCache.setPhoneNumbers(mPhoneNumbers);
		}

		if (mPullToRefreshLayout != null
				&& mPullToRefreshLayout.isRefreshing()) {
			mPullToRefreshLayout.setRefreshComplete();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(CURRENT_DATA_LIST, mPhoneNumbers);
	}

	private void saveUserData(ArrayList<String> data) {
		// A null list is ignored, but an empty list is still saved.
		if (data != null) {
			PelviRexApplication app = PelviRexApplication.get();
			mUser.setCLIOutboundMulti(data);
			app.saveUser();
		}
	}

	@Subscribe
	public void onPhoneNumbers(APIEvent.PhoneNumbers event) {
		if (!event.hasError()) {
			for (String number : event.getResult()) {
				if (!mPhoneNumbers.contains(number)) {
					mPhoneNumbers.add(number);
				}
			}
			Collections.sort(mPhoneNumbers, Utils.sortByNumbers());
			setupListAdapter();
			mDataCache.setPhoneNumbers(mPhoneNumbers);
		} else {
			APIService.getErrorDialog(getActivity(), event).show();
		}

		if (mPullToRefreshLayout != null
				&& mPullToRefreshLayout.isRefreshing()) {
			mPullToRefreshLayout.setRefreshComplete();
		}
	}

	private void setupListAdapter() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rebuilt on every click from the ListView's checked positions, which
				// CHOICE_MODE_MULTIPLE has already toggled for the clicked row.
				mSelectedItems = new ArrayList<String>();
				SparseBooleanArray checkedPositions = mListView
						.getCheckedItemPositions();

				if (checkedPositions != null && checkedPositions.size() > 0) {
					for (int i = 0; i < checkedPositions.size(); i++) {
						// keyAt gives a list position, which indexes mPhoneNumbers because the
						// adapter was built on this same list.
						String number = mPhoneNumbers.get(checkedPositions.keyAt(i));
						if (checkedPositions.valueAt(i)) {
							if (!mSelectedItems.contains(number)) {
								mSelectedItems.add(number);
							}
						} else {
							if (mSelectedItems.contains(number)) {
								mSelectedItems.remove(number);
							}
						}
					}
				}

				saveUserData(mSelectedItems);
				// Re-applies the checks from the user data just saved, so the view matches what
				// was stored.
				checkMultipleItemsList();
			}
		});

		mItemsAdapter = new ItemListAdapter(getActivity(), mPhoneNumbers);
		mListView.setAdapter(mItemsAdapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// Defers applying the stored checks to a later pass of this thread's message loop, after
		// the new adapter is attached.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				checkMultipleItemsList();
			}
		});
	}

	private void checkMultipleItemsList() {
		ArrayList<String> cliOutboundMulti = mUser.getCLIOutboundMulti();
		// A null stored list means no row is checked.
		mSelectedItems = (cliOutboundMulti == null) ? new ArrayList<String>()
				: cliOutboundMulti;
		// Set lookup keeps the loop linear in the number of rows, and every row is set explicitly,
		// so checks left by earlier clicks are cleared.
		Set<String> selectedSet = new HashSet<String>(mSelectedItems);

		for (int i = 0; i < mPhoneNumbers.size(); i++) {
			boolean isFoundNumber = selectedSet.contains(mPhoneNumbers.get(i));
			if (isFoundNumber) {
				mListView.setItemChecked(i, true);
			} else {
				mListView.setItemChecked(i, false);
			}
		}
	}
}
