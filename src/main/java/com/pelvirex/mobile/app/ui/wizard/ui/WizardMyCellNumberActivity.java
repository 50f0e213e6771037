/*
 * Lets the user pick their cell number from a list, and stores the choice as the caller ID on the
 * current user. The numbers come from the WizardRules cache when it holds any; otherwise they come
 * from a contacts list API call, whose result arrives in the Otto @Subscribe handler
 * onContactsList. Each time the list is set up, a number matching the device's country calling
 * code is saved, unless the saved caller ID is already in the list. The row equal to the saved
 * caller ID is then checked. Next, Previous and back all hand navigation to WizardRules.
 */
package com.pelvirex.mobile.app.ui.wizard.ui;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.api.APIEvent;
import com.pelvirex.mobile.app.api.APIService;
import com.pelvirex.mobile.app.model.Typefaces;
import com.pelvirex.mobile.app.model.User;
import com.pelvirex.mobile.app.ui.BaseMenuDrawerActivity;
import com.pelvirex.mobile.app.ui.shared.ItemListAdapter;
import com.pelvirex.mobile.app.ui.wizard.ui.rules.WizardRules;
import com.pelvirex.mobile.app.utils.Utils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;

public class WizardMyCellNumberActivity extends BaseMenuDrawerActivity {

	/**
	 * Numbers in sorted order; the row positions of the list view index straight into this list.
	 */
	private ArrayList<String> mContacts = new ArrayList<String>();
	private ItemListAdapter mItemsAdapter;
	/**
	 * Read when the activity object is constructed, before onCreate; saveUserData changes this
	 * same user object and then asks the application to save it.
	 */
	private User mUser = PelviRexApplication.get().getCurrentUser();

	private ListView mListView;

	private Button mNextButton;
	private Button mPrevButton;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Track wizard screens on first run wizard
		PelviRexApplication.getGaTracker().set(Fields.SCREEN_NAME, "Wizard: My Cellular Number");

		// Hide Home button logo
		getSupportActionBar().setIcon(R.color.transparent);

		// Call it before setContentView method
		Utils.setFontToViewGroup(
		(ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content),
				Typefaces.get(this, "OpenSans-Light.ttf"));

		// Lock orientation to portrait on mobile wizard screens
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Bind ui controls
		setContentView(R.layout.wizard_main);

		// Top bar title
		TextView titleView = (TextView) findViewById(R.id.title_text);
		// The title is set by hand after setContentView.
		titleView.setText(R.string.title_my_cell);
		titleView.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));

		// No label is set here; setupListAdapter sets the next label once the list has at least
		// one number.
		mNextButton = (Button) findViewById(R.id.next_button);
		mNextButton.setOnClickListener(mNextButtonClickListener);
		mNextButton.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));

		mPrevButton = (Button) findViewById(R.id.prev_button);
		mPrevButton.setOnClickListener(mPrevButtonClickListener);
		mPrevButton.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));

		mListView = (ListView) findViewById(android.R.id.list);

        WizardRules.getInstance();

        // Cached numbers skip the API call, so the list is filled at once.
        if (WizardRules.getCellNumbers() != null) {
            WizardRules.getInstance();
            mContacts = WizardRules.getCellNumbers();

            hideEmptyView();

            // Sorted before the adapter is built, so row positions match list positions.
            Collections.sort(mContacts, Utils.sortByNumbers());
            setupListAdapter();
        } else {
            // Until onContactsList runs, the list stays empty and no number is selected.
            callGetPhoneNumbersAPI();
        }
	}

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the adapter on every resume; on first launch this follows onCreate, so setup
        // can run twice in a row.
        setupListAdapter();
    }

	@Override
	public void onStart() {
		super.onStart();

		// Track wizard screens on first run wizard
		PelviRexApplication.getGaTracker().send(MapBuilder.createAppView().build());
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Routes the back key to onBackPressed on API levels below 5
		if((Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) && (keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		mPrevButton.performClick();
	}

	private OnClickListener mNextButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// WizardRules decides which screen comes next.
			WizardRules.getInstance().startNextStep(WizardMyCellNumberActivity.this);
		}
	};

	private OnClickListener mPrevButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			WizardRules.getInstance().startPreviousStep(WizardMyCellNumberActivity.this);
		}
	};

	private void callGetPhoneNumbersAPI() {
		APIService.call(WizardMyCellNumberActivity.this, APIService.getContactsListAPICall());
	}

	private void saveUserData(String phoneNumber, String countryCode) {
        // An empty number leaves the user unchanged; the number must be non-null, since length()
        // is called on it.
        if (phoneNumber.length() == 0)
            return;

		PelviRexApplication app  = PelviRexApplication.get();

		mUser.setCLIIdentify(phoneNumber);
		// A missing or empty country code is stored as "0". Example: saveUserData(number, "")
		// saves the number with prefix "0".
		if ((countryCode != null) && (countryCode.length() > 0))
			mUser.setCLIdentifyCountryPrefix(countryCode);
		else
			mUser.setCLIdentifyCountryPrefix("0");
		// The local access number fields are cleared whenever a new caller ID is saved.
		mUser.setLocalAccessNumber("");
		mUser.setLocalAccessNumberFormatted("");

		app.saveUser();
	}

	@Subscribe
	public void onContactsList(APIEvent.ContactsList event) {
		// On error only a dialog is shown, and the current list stays as it was.
		if(!event.hasError()) {
			// The existing list is refilled in place when there is one; a new list is made only if
			// the field is null.
			if(mContacts != null) {
				mContacts.clear();
				mContacts.addAll(event.getResult());
			} else {
				mContacts = new ArrayList<String>(event.getResult());
			}

			// An empty result shows the empty message without rebuilding the adapter.
			if(mContacts.size() == 0) {
				showEmptyView(R.string.msg_my_cell_number_empty);
			} else {
				hideEmptyView();

				Collections.sort(mContacts, Utils.sortByNumbers());
				setupListAdapter();
			}
		} else {
			APIService.getErrorDialog(WizardMyCellNumberActivity.this, event).show();
		}
	}

	private void setupListAdapter() {
		
		// The click handler reads mContacts by row position, so the list must already be in
		// display order.
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The country prefix is derived from the chosen number itself, not from the
				// device.
				String selectedCountryPrefix = Utils.getCountryPrefixCode(WizardMyCellNumberActivity.this, mContacts.get(position));
				saveUserData(mContacts.get(position), selectedCountryPrefix);
				// Re-marks the rows so only entries equal to the new caller ID stay checked.
				checkItemsList();
			}
		});

		// Unless the saved caller ID is listed, a number that matches the device country is saved
		// as the caller ID on each adapter setup.
		if (!mContacts.contains(mUser.getCLIIdentify())) {
			selectNumberByUserLocation();
		}
		
		// Posted to the main thread's queue, so checking runs after this method returns, when the
		// new adapter and choice mode are in place.
		new Handler().post(new Runnable() {
				@Override
				public void run() {
					checkItemsList();
				}
			});
		
		mItemsAdapter = new ItemListAdapter(WizardMyCellNumberActivity.this, mContacts);
		mListView.setAdapter(mItemsAdapter);
		// Multiple choice mode lets setItemChecked mark rows; checkItemsList sets each row on
		// every pass, so stale checks are cleared.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		//change Next button listener
		if(mContacts.size() > 0) {
			mNextButton.setOnClickListener(mNextButtonClickListener);
			mNextButton.setText(R.string.wizard_button_next);
		}
	}

	private void checkItemsList() {
		String activeNumber = mUser.getCLIIdentify();
		// A missing caller ID is compared as an empty string, so the comparison below cannot
		// throw.
		if(activeNumber == null) {
			activeNumber = "";
		}

		boolean isFoundNumber = false;
		for(int i = 0; i < mContacts.size(); i++) {
			// Case-insensitive match, written for each row, so a duplicate of the caller ID is
			// checked on every row where it appears.
			isFoundNumber = mContacts.get(i).toLowerCase().equals(activeNumber.toLowerCase());
			mListView.setItemChecked(i, isFoundNumber);
		}		
	}

	private void selectNumberByUserLocation() {
		String countryDetectedCode = Utils.getCountryCallingCode(WizardMyCellNumberActivity.this);

        // Nothing is saved when the country code cannot be found or the list is empty.
        if (countryDetectedCode == null || countryDetectedCode.length() == 0 ||
                mContacts.size() == 0) {
            return;
        }


		for (int pos = 0; pos < mContacts.size(); pos++) {
            // The first entry in sorted order whose text starts with the code wins. Example: with
            // code "1", the first entry beginning with "1" is saved with prefix "1", including
            // entries beginning "12".
            if (mContacts.get(pos).startsWith(countryDetectedCode)) {
                saveUserData(mContacts.get(pos), countryDetectedCode);
                return;
            }
		}
	}

	private void showEmptyView(int stringID) {
		TextView emptyView = (TextView) findViewById(R.id.list_empty_view);

		// The empty view is optional in the layout, so a missing view is skipped.
		if (emptyView != null) {
			emptyView.setText(stringID);	
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	private void hideEmptyView() {
		TextView emptyView = (TextView) findViewById(R.id.list_empty_view);

		// Same null check as showEmptyView, so a layout without an empty view is fine.
		if (emptyView != null) {
			emptyView.setVisibility(View.GONE);
		}
	}
}
