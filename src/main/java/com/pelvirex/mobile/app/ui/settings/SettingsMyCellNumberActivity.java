/*
 * Shows the mobile numbers found on the user's persons and lets the user pick one as the caller
 * identity stored on the current User. onCreate takes the numbers from DataCache when it has any,
 * and otherwise requests the persons list. The server reply arrives in the Otto subscriber
 * onPersonsList, which removes duplicates, sorts, caches the numbers and builds the list. Pull to
 * refresh sends the same request again. Tapping a row saves that number through saveUserData, then
 * rechecks the rows so only the saved number stays checked.
 */
package com.pelvirex.mobile.app.ui.settings;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.api.APIError;
import com.pelvirex.mobile.app.api.APIEvent;
import com.pelvirex.mobile.app.api.APIService;
import com.pelvirex.mobile.app.model.DataCache;
import com.pelvirex.mobile.app.model.Person;
import com.pelvirex.mobile.app.model.PersonContact;
import com.pelvirex.mobile.app.model.Typefaces;
import com.pelvirex.mobile.app.model.User;
import com.pelvirex.mobile.app.ui.BaseMenuDrawerActivity;
import com.pelvirex.mobile.app.ui.shared.ItemListAdapter;
import com.pelvirex.mobile.app.utils.Utils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class SettingsMyCellNumberActivity extends BaseMenuDrawerActivity {

	/**
	 * Rows are indexed by position into this list, so the click listener and checkItemsList both
	 * read it. A refresh refills this same object when it is not null.
	 */
	private ArrayList<String> mContacts = new ArrayList<String>();
	private ItemListAdapter mItemsAdapter;
	private ListView mListView;
	private PullToRefreshLayout mPullToRefreshLayout;
	private DataCache mDataCache = PelviRexApplication.getDataCache();
	/**
	 * Captured when the activity is constructed; every read and write of the caller identity goes
	 * through this object.
	 */
	private User mUser = PelviRexApplication.get().getCurrentUser();

	@Override
	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Send GA tracker app view
		PelviRexApplication.getGaTracker().set(Fields.SCREEN_NAME, "My Cellular Number");

		// Hide Action Bar app icon
		getSupportActionBar().setIcon(R.color.transparent);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.settings_main);

		TextView titleView = (TextView) findViewById(R.id.title_text);
		titleView.setText(R.string.title_my_cell);
		titleView.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));

		mListView = (ListView) findViewById(android.R.id.list);
		
		/* Pull to refresh Layout with items synchronization */
		mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
		ActionBarPullToRefresh.from(this)
				.allChildrenArePullable()
				.listener(new OnRefreshListener() {
					@Override
					public void onRefreshStarted(View view) {
						callGetPhoneNumbersAPI();
					}
				})
				.setup(mPullToRefreshLayout); 
		

		// An unauthorized user gets only a message and no request, though pull to refresh is
		// already set up and would still send one.
		if (!mUser.isAuthorized()) {
			showEmptyView(R.string.error_not_authorized);
		} else {
			
			// At this point the field still holds its empty initial list, so the cached numbers
			// are loaded. A cache hit builds the list at once, while a miss waits for
			// onPersonsList.
			if (mContacts == null || mContacts.size() == 0) {
				mContacts = mDataCache.getMobileNumbers();
			}
			
			if (mContacts.size() > 0) {
				setupListAdapter();
			} else {
				callGetPhoneNumbersAPI();
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Send GA tracker app view
		PelviRexApplication.getGaTracker().send(MapBuilder.createAppView().build());
	}
	
	/**
	 * Stop refreshing PTR
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (mPullToRefreshLayout != null && mPullToRefreshLayout.isRefreshing())
			mPullToRefreshLayout.setRefreshComplete();
	}

	/**
	 * Sends the request without waiting for it. The result comes back through the bus to
	 * onPersonsList.
	 */
	private void callGetPhoneNumbersAPI() {
		APIService.call(this, APIService.getPersonsListAPICall());
	}
	
	/**
	 * Set selected cell number as the caller identity in the User model
	 * 
	 * @param number
	 * @param countryPrefix
	 */
	private void saveUserData(String  number, String countryPrefix) {
		// An empty number leaves the user unchanged.
		if (number.length() == 0)
			return;
		
		PelviRexApplication app = PelviRexApplication.get();

		mUser.setCLIIdentify(number);
		
		// A missing or empty prefix is stored as "0".
		if (countryPrefix != null && countryPrefix.length() > 0)
			mUser.setCLIdentifyCountryPrefix(countryPrefix);
		else mUser.setCLIdentifyCountryPrefix("0");
			
		// The local access number is cleared every time the caller identity changes.
		mUser.setLocalAccessNumber("");
		mUser.setLocalAccessNumberFormatted("");
		app.saveUser();
	}

	@Subscribe
	public void onPersonsList(APIEvent.PersonsList event) {

		if (!event.hasError()) {
			ArrayList<Person> persons  = event.getResult();
			
			// The set merges duplicates across persons, so two persons sharing one mobile give one
			// row. Its natural order is replaced by the sort below.
			Set<String> numbers = new TreeSet<String>();
			for (Person p : persons) {
				
				for (PersonContact c : p.getMobileContacts()) {
					numbers.add(c.getNumber());
				}
			}
			
			if (mContacts != null) {
				mContacts.clear();
				mContacts.addAll(numbers);
			} else { 
				mContacts = new ArrayList<String>(numbers);
			}
			
			// An empty result caches an empty list and returns early, skipping the adapter setup
			// and caching below.
			if (mContacts.size() == 0) {
				mDataCache.setMobileNumbers(new ArrayList<String>());
				showEmptyView(R.string.msg_my_cell_number_empty);
				return;
			} else {
				hideEmptyView();
			}

			// Sort list by numbers
			Collections.sort(mContacts, Utils.sortByNumbers());
			setupListAdapter();
			
			// Save the list in the cache
			mDataCache.setMobileNumbers(mContacts);
			
		} else {
			APIError error = event.getError();
			
			// Only the invalid-QR error type also shows the empty message. The error dialog is
			// shown for every error.
			if (error.mType == APIError.Type.ERROR_INVALID_QR_CODE) {
				showEmptyView(R.string.msg_my_cell_number_empty);
			}
			
			APIService.getErrorDialog(this, event).show();
		}
		
		if (mPullToRefreshLayout != null && mPullToRefreshLayout.isRefreshing())
			mPullToRefreshLayout.setRefreshComplete();
	}
	
	private void setupListAdapter() {
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// The prefix is worked out from the tapped number itself, not from the device
				// location.
				String selectedCountryPrefix = Utils.getCountryPrefixCode(SettingsMyCellNumberActivity.this, mContacts.get(position));
				saveUserData(mContacts.get(position), selectedCountryPrefix);
				
				// Rechecking after the save leaves only the newly saved number checked. Without
				// it, multiple-choice mode would leave the old row checked as well.
				checkItemsList();
			}
		});
		
		// Select by default right item by user selected before or by global location prefix
		if (mUser.isEmptySet(mUser.getCLIIdentify())) {
			selectNumberByUserLocation();
		}

		mItemsAdapter = new ItemListAdapter(this, mContacts);

		mListView.setAdapter(mItemsAdapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// Check by user selection
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				checkItemsList();
			}
		});
	}

	private void checkItemsList() {
		String selection = mUser.getCLIIdentify();
		if (selection == null) {
			selection = "";
		}

		for (int i = 0; i < mContacts.size(); i++) {
			// The comparison ignores case, and a null identity becomes "" so no row matches. For
			// example, identity "+4412" checks only the "+4412" row and unchecks every other row.
			boolean isFoundNumber = mContacts.get(i).toLowerCase().equals(selection.toLowerCase());
			mListView.setItemChecked(i, isFoundNumber);

			if (isFoundNumber) {
				// Scrolls the list to the matched row.
				mListView.setSelection(i);
			}
		}
	}
	
	private void selectNumberByUserLocation()
	{
		// Saves the first number that starts with the device's calling code. For example, with
		// prefix "44" and numbers ["3312", "4401", "4499"], "4401" is saved with prefix "44".
		String countryPrefix = Utils.getCountryCallingCode(this);
		if (countryPrefix == null || countryPrefix.length() == 0 || mContacts.size() == 0)
			return;
		
		for (int i = 0; i < mContacts.size(); i++) {
			if (mContacts.get(i).startsWith(countryPrefix)) {
				saveUserData(mContacts.get(i), countryPrefix);
				break;
			}
		}
	}

	/**
	 * Any exception from setting the text is printed and swallowed.
	 */
	private void showEmptyView(int message) {
		TextView emptyView = (TextView) findViewById(R.id.list_empty_view);
		if (emptyView != null) {
			try {
				emptyView.setText(message);
				emptyView.setVisibility(View.VISIBLE);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void hideEmptyView() {
		TextView emptyView = (TextView) findViewById(R.id.list_empty_view);
		if (emptyView != null) {
			emptyView.setVisibility(View.GONE);
		}
	}
}
