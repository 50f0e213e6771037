/*
 * Runs the setup wizard: an intro pager whose last page offers scanning a QR code or typing a PIN.
 * Either path yields a code that is sent to the authorize API. The reply arrives through the Otto
 * @Subscribe handlers. On a session ID the handler resets local account state and starts four data
 * requests. Persons, phone numbers and SIP devices merged with their statuses are passed to
 * WizardRules. When all three are loaded, control moves to WizardRules.startNextStep and the
 * activity finishes. The progress dialog shown at authorization stays up until then or until an
 * authorize failure.
 */
package com.pelvirex.mobile.app.ui.wizard.ui.intro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.pelvirex.mobile.app.Constants;
import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.api.APIError;
import com.pelvirex.mobile.app.api.APIEvent;
import com.pelvirex.mobile.app.api.APIService;
import com.pelvirex.mobile.app.db.DatabaseManager;
import com.pelvirex.mobile.app.model.Person;
import com.pelvirex.mobile.app.model.PersonContact;
import com.pelvirex.mobile.app.model.SipDevice;
import com.pelvirex.mobile.app.model.Typefaces;
import com.pelvirex.mobile.app.model.User;
import com.pelvirex.mobile.app.sip.AccountManager;
import com.pelvirex.mobile.app.ui.BaseMenuDrawerActivity;
import com.pelvirex.mobile.app.ui.home.HomeMainTabActivity;
import com.pelvirex.mobile.app.ui.wizard.ui.authorize.AuthEnterPinCodeActivity;
import com.pelvirex.mobile.app.ui.wizard.ui.rules.WizardRules;
import com.pelvirex.mobile.app.utils.Preferences;
import com.pelvirex.mobile.app.utils.Utils;
import com.squareup.otto.Subscribe;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class WizardIntroWalkthrough extends BaseMenuDrawerActivity {

	/**
	 * This is the index of the last of the adapter's four pages, where the next button jumps.
	 */
	private static final int PAGE_AUTHORIZE_ID = 3;

	private static final String TAG = "PELVIREX-WIZARD-INTRO";

	private ArrayList<String> mList = new ArrayList<String>();

	private Button mNextButton;

	private View currentView;
	private static final int AUTH_TYPE_SCAN_QR_CODE = 0;
	/**
	 * This is the request code for AuthEnterPinCodeActivity. onActivityResult treats any other
	 * code as a barcode scanner result.
	 */
	private static final int AUTH_TYPE_ENTER_PIN_CODE = 1;

	private WizardIntroPagerAdapter mAdapter;
	private RelativeLayout mIndicatorLayout;
	private CirclePageIndicator mIndicator;

	private ProgressDialog mProgressDialog;

	/**
	 * The device list and its statuses come from two separate calls that can arrive in either
	 * order. Whichever arrives second triggers assignStatuses.
	 */
	private ArrayList<SipDevice> mDevices;
	private HashMap<String, String> mDeviceStatuses;
	/**
	 * Each flag is set once its data has been handed to WizardRules. isAllDataLoaded needs all
	 * three.
	 */
	private boolean isPersonsListLoaded;
	private boolean isPhoneNumbersLoaded;
	private boolean isVoipLinesLoaded;
	private ViewPager mPager;
	private int currentPage;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Started as the app's launcher once the wizard is done, it opens the home screen instead.
		if (Intent.ACTION_MAIN.equals(getIntent().getAction()) && PreferenceManager
				.getDefaultSharedPreferences(this).getBoolean(Constants.PREF_WIZARD_COMPLETED, false)) {
			startActivity(new Intent(this, HomeMainTabActivity.class));
			finish();
			return;
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.wizard_intro_main);

		getSupportActionBar().setIcon(R.color.transparent);

		mAdapter = new WizardIntroPagerAdapter(this);
		mAdapter.parent = this;

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);

		mIndicatorLayout = (RelativeLayout) findViewById(R.id.layout_indicator);
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);

		if (mAdapter.getCount() <= 1) {
			mIndicator.setVisibility(View.INVISIBLE);
			mIndicatorLayout.setVisibility(View.INVISIBLE);
		}

		((TextView) findViewById(R.id.label_swipe_to_continue))
				.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));

		mNextButton = (Button) findViewById(R.id.next_button);
		mNextButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// The authorize layout is restored first, so the page reached on index 3 offers
				// the QR and PIN buttons.
				mAdapter.changeLoginPage(mAdapter.fallbackAuthPage);
				mPager.setCurrentItem(PAGE_AUTHORIZE_ID);
			}
		});

		mList.add(getString(R.string.auth_menu_scan_qr_code));
		mList.add(getString(R.string.auth_menu_enter_pin_code));

		PelviRexApplication.getGaTracker().set(Fields.SCREEN_NAME,
				"Wizard: Intro");
	}

	@Override
	public void onStart() {
		super.onStart();
		PelviRexApplication.getGaTracker().send(MapBuilder.createAppView().build());
	}

	public void instantiatePage(int position) {
		// The adapter calls this each time it inflates a page. When the last page is built while
		// its slot holds another layout, the slot is reset to the fallback for later
		// instantiations.
		if ((position == mAdapter.getCount() - 1) && mAdapter != null
				&& mAdapter.layouts[mAdapter.layouts.length - 1] != mAdapter.fallbackAuthPage) {
			mAdapter.changeLoginPage(mAdapter.fallbackAuthPage);
		}
	}

	public void onPageChanged(View view, int position) {
		// view is the pager container passed to setPrimaryItem, so the findViewById calls below
		// search every attached page. They rely on the last page's layout having button_qr and
		// button_pin.
		currentPage = position;
		currentView = view;

		if (currentPage == mAdapter.getCount() - 1) {

			Button button = ((Button) currentView.findViewById(R.id.button_qr));
			button.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));
			button.setOnClickListener(new OnClickListener() {

				// launchBarcodeScanner() for barcode scanner;
				@Override
				public void onClick(View view) {
					launchBarcodeScanner();
				}
			});

			button = ((Button) currentView.findViewById(R.id.button_pin));
			button.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));

			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Launch manual authentication
					launchEnterPingCodeActivity();
				}
			});
		}

		// On the last page both the indicator row and the next button are hidden. On every other
		// page they are shown.
		if (currentPage == mAdapter.getCount() - 1) {
			mIndicatorLayout.setVisibility(View.INVISIBLE);
		} else {
			mIndicatorLayout.setVisibility(View.VISIBLE);
		}

		mNextButton.setVisibility(currentPage != mAdapter.getCount() - 1 ? View.VISIBLE
				: View.INVISIBLE);
	}

	protected void launchBarcodeScanner() {

		try {
			// The scanner is reached through reflection by calling the static
			// IntentIntegrator.initiateScan(Activity). If the class or method is absent or the
			// call throws, the error is only logged and the user sees nothing.
			Class<?> c = Class
					.forName("com.google.zxing.integration.android.IntentIntegrator");
			Class<?>[] argTypes = new Class[] { Activity.class };
			Method initiateScan = c.getDeclaredMethod("initiateScan", argTypes);
			initiateScan.invoke(null, this);
		} catch (Exception e) {
			Log.e(TAG, "Cannot launch barcode scanner", e);
		}
	}

	protected void launchEnterPingCodeActivity() {
		Intent intent = new Intent(this, AuthEnterPinCodeActivity.class);
		startActivityForResult(intent, AUTH_TYPE_ENTER_PIN_CODE);
	}

	/**
	 * FragmentActivity takes request codes of 16 bits only, and the scanner's is wider: its low bits
	 * are sent, and getBarcodeScannerResult parses the result under the scanner's own code.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// For example, a request code of 0x12345 is sent as 0x2345. The PIN request code 1 passes
		// unchanged.
		super.startActivityForResult(intent, requestCode & 0xffff);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String contents = null;
		// Code 1 yields the typed code only on RESULT_OK with data. Every other code goes to the
		// scanner parser, so the masked scanner code is never compared here.
		if (requestCode == AUTH_TYPE_ENTER_PIN_CODE) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				contents = data.getStringExtra("SESSION_CODE");
			}
		} else {
			contents = getBarcodeScannerResult(requestCode, resultCode, data);
		}

		if (contents != null) {
			// The dialog is indeterminate and cannot be cancelled. It stays up until an authorize
			// failure or startNextStep dismisses it.
			mProgressDialog = ProgressDialog.show(this,
					getString(R.string.dialog_title_authorize),
					getString(R.string.dialog_text_authorize), true, false);
			APIService.call(this, APIService.getAuthorizeAPICall(contents));

		} else {
			// Cancelled or empty results reach this branch, and no authorize call is made.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@SuppressWarnings("unchecked")
	private String getBarcodeScannerResult(final int requestCode,
			final int resultCode, final Intent data) {

		String contents = null;

		try {

			Class<?> c = Class
					.forName("com.google.zxing.integration.android.IntentIntegrator");
			Class<?>[] argTypes = new Class[] { Integer.TYPE, Integer.TYPE,
					Intent.class };
			Method parseResult = c.getDeclaredMethod("parseActivityResult",
					argTypes);
			// The library's own REQUEST_CODE is passed instead of requestCode, because the code
			// that came back was masked in startActivityForResult and would not match.
			Object intentResult = parseResult.invoke(null, c.getField("REQUEST_CODE").getInt(null),
					resultCode, data);
			c = Class.forName("com.google.zxing.integration.android.IntentResult");
			argTypes = new Class[] {};
			// ask library to getContents
			Method getContents = c.getDeclaredMethod("getContents", argTypes);
			contents = (String) getContents.invoke(intentResult);
		} catch (Exception e) {
			// Any reflection failure shows a toast and returns null, so onActivityResult falls
			// through to super.
			Toast.makeText(WizardIntroWalkthrough.this, "Failed to parse result.", Toast.LENGTH_SHORT).show();
		}
		return contents;
	}

	@Subscribe
	public void onAuthorize(APIEvent.Authorize event) {
		if (!event.hasError()) {

			User user = event.getResult();

			// A successful reply without a session ID only closes the dialog, with no message.
			if (user.getSessionID() != null) {

				Utils.prefUpdateWizardCompletedState(true);

				// Before loading the new account's data, local tables are cleared, the current SIP
				// device ID is reset to "0", and the SIP account is unregistered.
				DatabaseManager.getInstance().clearTables();
				Preferences.getInstance().set("CURRENT_SIP_DEVICE_ID", "0");
				AccountManager.getInstance().unregisterAccount();

				User currentUser = PelviRexApplication.get().getCurrentUser();

				// The five number and CLI fields on the current user are blanked and then saved.
				currentUser.setLocalAccessNumber("");
				currentUser.setLocalAccessNumberFormatted("");
				currentUser.setCLIIdentify("");
				currentUser.setCLIInternal("");
				currentUser.setCLIOutbound("");
				PelviRexApplication.get().saveUser();

				initData();

			} else if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}

		} else {

			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}

			APIError error = event.getError();
			// Only these three error types show a dialog. Any other error just closes the progress
			// dialog.
			if (error.mType == APIError.Type.ERROR_INVALID_QR_CODE
					|| error.mType == APIError.Type.CONNECTION
					|| error.mType == APIError.Type.PARSE) {
				APIService.getErrorDialog(this, event).show();
			}
		}
	}

	private void initData() {
		// All four requests are started together, and their replies can arrive in any order. The
		// isAllDataLoaded check in each handler lets whichever finishes last call startNextStep.
		APIService.call(this, APIService.getPersonsListAPICall());
		APIService.call(this, APIService.getPhoneNumbersListAPICall());
		APIService.call(this, APIService.getSipDeviceList());
		APIService.call(this, APIService.getSipDeviceListStatus());
	}

	@Subscribe
	public void onPersonsList(APIEvent.PersonsList event) {

		ArrayList<String> numbers = new ArrayList<String>();
		// A null event or result leaves the list empty but still marks persons as loaded, so a
		// failed call does not hold up the wizard.
		if (event != null && event.getResult() != null) {
			for (Person p : event.getResult()) {
				for (PersonContact c : p.getMobileContacts()) {
					numbers.add(c.getNumber());
				}
			}
		}

		WizardRules.setCellNumbers(numbers);
		isPersonsListLoaded = true;

		if (isAllDataLoaded()) {
			startNextStep();
		}
	}

	@Subscribe
	public void onPhoneNumbers(APIEvent.PhoneNumbers event) {

		WizardRules.getInstance();
		WizardRules.setLocalAccessNumbers(event.getResult());
		isPhoneNumbersLoaded = true;

		if (isAllDataLoaded()) {
			startNextStep();
		}
	}

	@Subscribe
	public void onSipDeviceList(APIEvent.SipDeviceList event) {

		// A failed request counts as an empty list, as a missing persons list does.
		mDevices = event.hasError() ? new ArrayList<SipDevice>() : event.getResult();

		if (mDeviceStatuses != null) {
			assignStatuses();
		}
	}

	@Subscribe
	public void onSipDeviceListStatus(APIEvent.SipDeviceListStatus event) {

		mDeviceStatuses = event.hasError() ? new HashMap<String, String>() : event.getResult();

		if (mDevices != null) {
			assignStatuses();
		}
	}

	private void assignStatuses() {

		for (SipDevice device : mDevices) {
			// Devices whose ID is missing from the status map keep their current status. For
			// example, with devices A and B and a map holding only A's ID, only A is updated.
			if (mDeviceStatuses.containsKey(device.getDeviceId())) {
				device.setDeviceStatus(mDeviceStatuses.get(device.getDeviceId()));
			}
		}

		WizardRules.getInstance();
		// The VoIP lines count as loaded only after statuses are merged, that is, once both device
		// calls have replied.
		WizardRules.setVoipLines(mDevices);
		isVoipLinesLoaded = true;

		if (isAllDataLoaded()) {
			startNextStep();
		}
	}

	private void startNextStep() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		// The activity finishes after handing control to WizardRules, so the intro is not left on
		// the back stack.
		WizardRules.getInstance().startNextStep(this);
		finish();
	}

	private boolean isAllDataLoaded() {
		return isPhoneNumbersLoaded && isVoipLinesLoaded && isPersonsListLoaded;
	}
}
