/*
 * Shows the account's internal numbers and stores the tapped one as the user's internal caller ID,
 * confirming it with a toast. The list is restored from saved state, then from the shared
 * DataCache, and otherwise fetched by one API call. The Otto handler for that call replaces the
 * whole list, sorts it, rebuilds the adapter and caches the list. After each rebuild or tap,
 * checkItemsList marks the row matching the stored internal number and unchecks the rest.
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
import java.util.Collection;
import java.util.Collections;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * The tab fragment for the internal page
 */
public class CallerIDSetupInternalFragment extends BaseFragment {

	private ListView mListView;
	private ItemListAdapter mItemsAdapter;
	private PullToRefreshLayout mPullToRefreshLayout;
	private static final String CURRENT_DATA_LIST = "CURRENT_DATA_LIST";
	private ArrayList<String> mInternalNumbers = new ArrayList<String>();
	private DataCache mDataCache = PelviRexApplication.getDataCache();
	/**
	 * Static, so the next save from any instance cancels a toast that is still showing.
	 */
	private static Toast mToastText;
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
			mInternalNumbers = (ArrayList<String>) savedInstanceState
					.getSerializable(CURRENT_DATA_LIST);
		}

		// Populate the list if saved instance state has no data
		if (mInternalNumbers == null || mInternalNumbers.size() == 0) {
			mInternalNumbers = mDataCache.getInternalNumber();
		}

		// If the datacache has data set the list view
		if (mInternalNumbers.size() > 0) {
			setupListAdapter();
		} else {
			// With nothing cached, the list is fetched, and onInternalNumberListSimple builds the
			// adapter when it arrives.
			APIService.call(getActivity(),
					APIService.getInternalNumbersListSimpleAPICall());
		}

		mPullToRefreshLayout = (PullToRefreshLayout) v
				.findViewById(R.id.ptr_layout);

		ActionBarPullToRefresh.from(getActivity()).allChildrenArePullable()
				.listener(new OnRefreshListener() {

					@Override
					public void onRefreshStarted(View view) {
						// Refresh reissues the same request; the handler stops the indicator
						// whether or not the request failed.
						APIService.call(
								getActivity(),
								APIService.getInternalNumbersListSimpleAPICall());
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(CURRENT_DATA_LIST, mInternalNumbers);
	}

	private void saveUserData(String data) {
		// An empty string is neither stored nor announced.
		if (data.length() != 0) {
			PelviRexApplication app = PelviRexApplication.get();
			mUser.setCLIInternal(data);
			app.saveUser();
			// Cancel the previous toast so only one is shown at a time
			if (mToastText != null) {
				mToastText.cancel();
			}

			mToastText = Toast.makeText(getActivity().getApplicationContext(), "Number " + data
					+ " saved ", Toast.LENGTH_SHORT);
			mToastText.show();
		}
	}

	@Subscribe
	public void onInternalNumberListSimple(
			APIEvent.InternalNumberListSimple event) {
		if (!event.hasError()) {
			// Contents are replaced rather than merged, so the list matches the latest result
			// exactly; a null list is replaced by a new copy of the result.
			if (mInternalNumbers != null) {
				mInternalNumbers.clear();
				mInternalNumbers.addAll(event.getResult());
			} else {
				mInternalNumbers = new ArrayList<String>(event.getResult());
			}
			// Sorted with the internal-number comparator, not the one the phone-number tabs use.
			Collections.sort(mInternalNumbers, Utils.sortByInternalNumbers());
			setupListAdapter();
			mDataCache.setInternalNumber(mInternalNumbers);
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
				// position indexes mInternalNumbers because the adapter shows that same list.
				saveUserData(mInternalNumbers.get(position));
				// The tap toggled the row in multiple choice mode; re-marking from the saved value
				// keeps only the chosen number checked.
				checkItemsList();
			}
		});

		mItemsAdapter = new ItemListAdapter(getActivity(), mInternalNumbers);
		mListView.setAdapter(mItemsAdapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// Applies the stored selection on a later pass of this thread's message loop, after the
		// adapter is attached.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				checkItemsList();
			}
		});
	}

	private void checkItemsList() {
		String selection = mUser.getCLIInternal();
		// A null stored value becomes empty, which checks no row unless a row is itself empty.
		selection = (selection == null) ? "" : selection;
		for (int i = 0; i < mInternalNumbers.size(); i++) {
			boolean isFoundNumber = mInternalNumbers.get(i).toLowerCase()
					.equals(selection.toLowerCase());
			// Every row is set, so a previously checked number is cleared when another one is
			// saved.
			mListView.setItemChecked(i, isFoundNumber);
		}
	}
}
