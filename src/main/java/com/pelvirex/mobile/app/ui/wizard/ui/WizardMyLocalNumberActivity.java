/*
 * Runs the wizard step where the user picks a local access number from a list. The numbers come
 * from WizardRules if it already has them; otherwise they are requested through APIService and
 * arrive in onPhoneNumbers. setupListAdapter narrows the list to the user's country prefix, binds
 * it to the ListView and re-marks the saved number through checkItemsList. Tapping a number with a
 * matching prefix saves it on the current user; any other number only shows a toast. An empty
 * result turns Next into a refresh button that repeats the request.
 */
package com.pelvirex.mobile.app.ui.wizard.ui;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.api.APIEvent;
import com.pelvirex.mobile.app.api.APIService;
import com.pelvirex.mobile.app.model.Typefaces;
import com.pelvirex.mobile.app.model.User;
import com.pelvirex.mobile.app.ui.BaseMenuDrawerActivity;
import com.pelvirex.mobile.app.ui.shared.LocalAccessNumbersAdapter;
import com.pelvirex.mobile.app.ui.wizard.ui.rules.WizardRules;
import com.pelvirex.mobile.app.utils.Utils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;

public class WizardMyLocalNumberActivity extends BaseMenuDrawerActivity {

    private Button mNextButton, mPrevButton;
    private ListView mListView;

    /**
     * Can be replaced by the WizardRules list or by the filtered subset built in setupListAdapter,
     * so list positions always refer to whatever this field holds at the time.
     */
    private ArrayList<String> mPhoneNumbers = new ArrayList<String>();
    /**
     * Null means numbers are not filtered or checked against a country; set in setupListAdapter
     * and, if still null, on each item click.
     */
    private String mSelectedCountryPrefix;
    /**
     * Static, so a new rejection toast cancels the one still showing, even if it came from another
     * instance of this screen.
     */
    private static Toast mToastText;

    /**
     * Read once, when the activity object is built; later saves go to this same object.
     */
    private User mUser = PelviRexApplication.get().getCurrentUser();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ga tracker
        PelviRexApplication.getGaTracker().set(Fields.SCREEN_NAME, "Wizard: Local Access Number");

        // set portrait orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getSupportActionBar().setIcon(R.color.transparent);
        setContentView(R.layout.wizard_main);

        TextView titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(R.string.title_local_access_number);
        titleText.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));

        mNextButton = (Button) findViewById(R.id.next_button);
        mNextButton.setOnClickListener(mNextButtonClickListener);
        mNextButton.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));

        mPrevButton = (Button) findViewById(R.id.prev_button);
        mPrevButton.setOnClickListener(mPrevButtonClickListener);
        mPrevButton.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));

        mListView = (ListView) findViewById(android.R.id.list);

        // The first call binds the click listener and an adapter over the still-empty list; it
        // runs again once numbers are available.
        setupListAdapter();

        // use local numbers from the WizardRules
        if (WizardRules.getInstance().getLocalAccessNumbers() != null) {
            mPhoneNumbers = WizardRules.getInstance().getLocalAccessNumbers();
            // Sorted before filtering so the filtered subset keeps the same order.
            Collections.sort(mPhoneNumbers, Utils.sortByNumbers());
            setupListAdapter();
        } else {
            // download local access numbers
            callGetPhoneNumbersAPI();
        }

        // Hidden even while the request is pending; onPhoneNumbers shows it again only for an
        // empty result.
        hideEmptyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Post a screenview. Send data to the selected tracker on start.
        PelviRexApplication.getGaTracker().send(MapBuilder.createAppView().build());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before API level 5 the framework does not route the back key to onBackPressed, so it is
        // done here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back goes to the previous wizard step through the Prev button's listener instead of just
        // closing this screen.
        mPrevButton.performClick();
    }

    private View.OnClickListener mNextButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            WizardRules.getInstance().startNextStep(WizardMyLocalNumberActivity.this);
        }
    };

    private View.OnClickListener mPrevButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            WizardRules.getInstance().startPreviousStep(WizardMyLocalNumberActivity.this);
        }
    };

    private View.OnClickListener mRefreshButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            callGetPhoneNumbersAPI();
        }
    };

    private void callGetPhoneNumbersAPI() {
        // The response is delivered asynchronously to onPhoneNumbers.
        APIService.call(this, APIService.getPhoneNumbersListAPICall());
    }

    private void saveUserData(String localAccessNumber) {
        // An empty number leaves the user unchanged; otherwise both forms are stored, e.g. "12345"
        // is also saved as "+12345".
        if (localAccessNumber.length() != 0) {
            PelviRexApplication application = PelviRexApplication.get();
            mUser.setLocalAccessNumber(localAccessNumber);
            mUser.setLocalAccessNumberFormatted(String.format("+%s", localAccessNumber));
            application.saveUser();
        }
    }

    /**
     * Otto subscriber for the phone number response; an error shows a dialog and leaves the list
     * as it was.
     */
    @Subscribe
    public void onPhoneNumbers(APIEvent.PhoneNumbers event) {
        if (!event.hasError()) {
            if (mPhoneNumbers != null) {
                mPhoneNumbers.clear();
                mPhoneNumbers.addAll(event.getResult());
            } else {
                mPhoneNumbers = new ArrayList<String>(event.getResult());
            }
            if (mPhoneNumbers.size() == 0) {
                showEmptyView(R.string.msg_local_access_number_empty);

                // The Next button now repeats the request; setupListAdapter restores the normal
                // Next action once numbers exist.
                mNextButton.setOnClickListener(mRefreshButtonClickListener);
                mNextButton.setText(R.string.wizard_button_refresh);
            } else {
                hideEmptyView();
                // Sort, then rebuild the adapter, which also re-applies the country filter.
                Collections.sort(mPhoneNumbers, Utils.sortByNumbers());
                setupListAdapter();
            }
        } else {
            APIService.getErrorDialog(this, event).show();
        }
    }

    private void setupListAdapter() {

        // In multiple choice mode a tap toggles the row's check, so checkItemsList runs after
        // every tap to leave only the saved number checked.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                if (mSelectedCountryPrefix == null) {
                    String countryCode = Utils.getCountryCallingCode(WizardMyLocalNumberActivity.this);
                    // An empty calling code counts as no prefix, which lets any number be
                    // accepted.
                    mSelectedCountryPrefix = (countryCode != null && countryCode.length() > 0) ? countryCode : null;
                }

                if (mSelectedCountryPrefix == null
                        || mPhoneNumbers.get(position).startsWith(mSelectedCountryPrefix)) {
                    saveUserData(mPhoneNumbers.get(position));
                } else {
                    if (mToastText != null) {
                        mToastText.cancel();
                    }
                    mToastText = Toast.makeText(getApplicationContext(),
                            "Number " + mPhoneNumbers.get(position) + " not matches your current location",
                            Toast.LENGTH_SHORT);
                    mToastText.show();
                }
                checkItemsList();
            }
        });

        // The user's stored prefix takes priority; the device's country calling code is only the
        // fallback.
        mSelectedCountryPrefix = mUser.getCLIdentifyCountryPrefix();
        if (mSelectedCountryPrefix == null) {
            String countryCode = Utils.getCountryCallingCode(WizardMyLocalNumberActivity.this);
            mSelectedCountryPrefix = (countryCode != null && countryCode.length() > 0) ? countryCode : null;
        }

        // A prefix of "0" disables filtering. The subset replaces the list only if it holds more
        // than one number: with prefix "44" and numbers "441", "442" and "15", the list becomes
        // "441" and "442"; with only "441" matching, all three stay.
        if (mSelectedCountryPrefix != null && !mSelectedCountryPrefix.equals("0")) {
            ArrayList<String> currCountryNumbers = new ArrayList<String>();
            for (String num : mPhoneNumbers) {
                if (num.startsWith(mSelectedCountryPrefix)) {
                    currCountryNumbers.add(num);
                }
            }

            if (currCountryNumbers.size() > 1) {
                mPhoneNumbers = currCountryNumbers;
            }
        }

        mListView.setAdapter(new LocalAccessNumbersAdapter(this, mPhoneNumbers,
                mSelectedCountryPrefix));

        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Undoes the refresh mode set in onPhoneNumbers when the list was empty.
        if (mPhoneNumbers.size() > 0) {
            mNextButton.setOnClickListener(mNextButtonClickListener);
            mNextButton.setText(R.string.wizard_button_next);
        }

        // Checking is deferred to a later main-thread message, after this setup has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                checkItemsList();
            }
        });
    }

    /**
     * Compares each number to the saved one, ignoring case. A match is checked only if it starts
     * with a non-empty prefix, every other row is unchecked, and a match without that prefix keeps
     * its current state. A null saved number means no row matches.
     */
    private void checkItemsList() {
        String selection = mUser.getLocalAccessNumber();

        if (selection == null) {
            selection = "";
        }

        for (int i = 0; i < mPhoneNumbers.size(); i++) {
            boolean isFoundNumber = mPhoneNumbers.get(i).toLowerCase()
                    .equals(selection.toLowerCase());

            if (isFoundNumber) {
                if (mSelectedCountryPrefix != null && mSelectedCountryPrefix.length() > 0
                        && mPhoneNumbers.get(i).startsWith(mSelectedCountryPrefix)) {
                    mListView.setItemChecked(i, true);
                }
            } else {
                mListView.setItemChecked(i, false);
            }
        }
    }

    private void showEmptyView(int message) {
        // Null-checked because the layout might not contain this view.
        TextView emptyView = (TextView) findViewById(R.id.list_empty_view);
        if (emptyView != null) {
            emptyView.setText(message);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void hideEmptyView() {
        TextView emptyView = (TextView) findViewById(R.id.list_empty_view);
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }
}
