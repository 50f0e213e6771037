/*
 * Lets an authorized user choose a local access number from a list the API returns. onCreate takes
 * the cached list into mPhoneNumbers and requests a fresh one, and pull-to-refresh requests it
 * again. Each PhoneNumbers reply refills that same list, sorts it, caches it and rebuilds the
 * ListView. If the user's saved number is no longer listed, it is cleared and one matched to the
 * user's caller-line number is chosen. A tap saves a number only if it starts with the device's
 * country calling code (or "1" when none is known), and checkItemsList keeps the checked row in
 * step with the saved number.
 */
package com.pelvirex.mobile.app.ui.settings;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.api.APIEvent;
import com.pelvirex.mobile.app.api.APIService;
import com.pelvirex.mobile.app.model.DataCache;
import com.pelvirex.mobile.app.model.Typefaces;
import com.pelvirex.mobile.app.model.User;
import com.pelvirex.mobile.app.ui.BaseMenuDrawerActivity;
import com.pelvirex.mobile.app.ui.shared.LocalAccessNumbersAdapter;
import com.pelvirex.mobile.app.utils.Utils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class SettingsLocalAccessNumberActivity extends BaseMenuDrawerActivity {

    private PullToRefreshLayout mPullToRefreshLayout;

    /**
     * The adapter, the click handler and checkItemsList all index this list by row position, so it
     * must stay in the sorted order shown.
     */
    private ArrayList<String> mPhoneNumbers = new ArrayList<String>();

    /**
     * The field is static so that each tap cancels the previous rejection toast before showing a
     * new one. It is shared across instances of the activity.
     */
    private static Toast mToastText;

    private ListView mListView;
    /**
     * Stays null until a reply builds the list. It is recomputed on every reply and used both to
     * accept taps and to decide which row may be checked.
     */
    private String mSelectedCountryPrefix;

    private DataCache mDataCache = PelviRexApplication.getDataCache();
    private User mUser = PelviRexApplication.get().getCurrentUser();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setIcon(R.color.transparent);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.settings_main);

        final TextView title = (TextView) findViewById(R.id.title_text);
        title.setText(R.string.title_local_access_number);
        title.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));

        mListView = (ListView) findViewById(android.R.id.list);

        if (!mUser.isAuthorized()) {
            showEmptyView(R.string.error_not_authorized);
        } else {
            mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
            ActionBarPullToRefresh.from(this).allChildrenArePullable().listener(new OnRefreshListener() {
                @Override
                public void onRefreshStarted(View view) {
                    callGetPhoneNumbersAPI();
                }
            }).setup(mPullToRefreshLayout);

            // The cached numbers fill the field but are not displayed until a reply arrives,
            // because the adapter is set only in setupListAdapter.
            if (mPhoneNumbers == null || mPhoneNumbers.size() == 0) {
                mPhoneNumbers = mDataCache.getPhoneNumbers();
            }

            callGetPhoneNumbersAPI();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        PelviRexApplication.getGaTracker().set(Fields.SCREEN_NAME, "Local Access Number");
        PelviRexApplication.getGaTracker().send(MapBuilder.createAppView().build());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ends a refresh indicator that may still be showing when the activity returns.
        if (mPullToRefreshLayout != null) {
            if (mPullToRefreshLayout.isRefreshing()) {
                mPullToRefreshLayout.setRefreshComplete();
            }
        }
    }

    private void callGetPhoneNumbersAPI() {
        APIService.call(this, APIService.getPhoneNumbersListAPICall());
    }

    private void saveUserData(final String localAccessNumber) {
        // An empty number is ignored. Otherwise the plain and formatted forms are stored and saved
        // together, for example "18005550100" becomes "+18005550100".
        if (localAccessNumber.length() != 0) {
            final PelviRexApplication app = PelviRexApplication.get();
            mUser.setLocalAccessNumber(localAccessNumber);
            mUser.setLocalAccessNumberFormatted(String.format("+%s", localAccessNumber));
            app.saveUser();
        }
    }

    @Subscribe
    public void onPhoneNumbers(APIEvent.PhoneNumbers event) {
        // Any reply ends the refresh, an empty one included.
        if (mPullToRefreshLayout != null) {
            if (mPullToRefreshLayout.isRefreshing()) {
                mPullToRefreshLayout.setRefreshComplete();
            }
        }

        // On an error an error dialog is shown, and the list, the rows and the cache are left
        // unchanged.
        if (!event.hasError()) {

            // The existing list is cleared and refilled, so the object the adapter and cache hold
            // stays the same.
            if (mPhoneNumbers != null) {
                mPhoneNumbers.clear();
                mPhoneNumbers.addAll(event.getResult());
            } else {
                mPhoneNumbers = new ArrayList<String>(event.getResult());
            }

            // Check data
            if (mPhoneNumbers.size() == 0) {
                showEmptyView(R.string.msg_local_access_number_empty);
                // The rows of an earlier reply go too, as the list they show is now empty.
                mListView.setAdapter(null);
                // The cache is emptied so that stale numbers do not seed the next visit.
                mDataCache.setPhoneNumbers(new ArrayList<String>());
                return;
            } else {
                hideEmptyView();
            }

            // Sorting happens before the adapter and cache receive the list, so row positions
            // match the list indices.
            Collections.sort(mPhoneNumbers, Utils.sortByNumbers());

            setupListAdapter();
            mDataCache.setPhoneNumbers(mPhoneNumbers);
        } else {
            // Shows the API's error dialog built from the event.
            APIService.getErrorDialog(this, event).show();
        }
    }

    private void setupListAdapter() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                // Falls back to "1" when the device reports no calling code.
                if (mSelectedCountryPrefix == null) {
                    String countryCode = Utils.getCountryCallingCode(SettingsLocalAccessNumberActivity.this);
                    mSelectedCountryPrefix = (countryCode != null && countryCode.length() > 0) ?
                            countryCode : "1";
                }

                // With prefix "44", tapping "4420..." saves it, while tapping "1800..." shows the
                // toast and leaves the saved number unchanged.
                if (mSelectedCountryPrefix != null && mPhoneNumbers.get(position).startsWith(mSelectedCountryPrefix)) {
                    saveUserData(mPhoneNumbers.get(position));
                } else {
                    if (mToastText != null) {
                        mToastText.cancel();
                    }
                    mToastText = Toast.makeText(getApplicationContext(), "Number " + mPhoneNumbers.get(position) + " not matches your current location", Toast.LENGTH_SHORT);
                    mToastText.show();
                }

                // Runs after either outcome. In multiple-choice mode the tap toggles the row, so
                // this re-checks only the saved number and unchecks the rest, including a rejected
                // row.
                checkItemsList();
            }
        });

        // A saved number that is null or missing from the new list is cleared, then replaced by a
        // match for the user's caller-line number if one exists.
        if (!mPhoneNumbers.contains(mUser.getLocalAccessNumber())) {
            mUser.setLocalAccessNumber("");
            mUser.setLocalAccessNumberFormatted("");
            selectNumberClosestToUserMobile();
        }

        // If no number could be chosen, the list is still shown, with no row checked, so the user
        // can pick one.
        String countryCode = Utils.getCountryCallingCode(SettingsLocalAccessNumberActivity.this);
        // Recomputed on each reply, so a change in the device's calling code takes effect at the
        // next refresh.
        mSelectedCountryPrefix = (countryCode != null && countryCode.length() > 0) ?
                countryCode : "1";

        mListView.setAdapter(new LocalAccessNumbersAdapter(this, mPhoneNumbers, mSelectedCountryPrefix));
        // Multiple-choice mode is used, but checkItemsList leaves at most the rows equal to the
        // saved number checked.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // The check pass is posted to this thread's looper, so it runs after the adapter change
        // has been handled.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                checkItemsList();
            }
        });
    }

    private void checkItemsList() {
        // A null saved number is treated as "", so no row matches it and every row is unchecked.
        String number = mUser.getLocalAccessNumber();
        if (number == null) {
            number = "";
        }

        for (int i = 0; i < mPhoneNumbers.size(); i++) {
            // The comparison ignores case.
            boolean isFoundNumber = (mPhoneNumbers.get(i)).toLowerCase().equals(number.toLowerCase());
            if (isFoundNumber) {
                // A matching row is checked and scrolled to only if it starts with the current
                // prefix. A matching row without that prefix is neither checked nor unchecked
                // here.
                if (mSelectedCountryPrefix != null && mSelectedCountryPrefix.length() > 0 && mPhoneNumbers.get(i).startsWith(mSelectedCountryPrefix)) {
                    mListView.setItemChecked(i, true);
                    mListView.setSelection(i);
                }
            } else {
                mListView.setItemChecked(i, false);
            }
        }
    }

    private void selectNumberClosestToUserMobile() {
        // Runs only when a caller-line number is set. If Utils finds no match, the saved number
        // stays empty and no row is checked.
        if (!mUser.isEmptySet(mUser.getCLIIdentify())) {
            String matched = Utils.findMatchedNumberByMobile(mUser.getCLIIdentify(), mPhoneNumbers);
            if ((matched != null && matched.length() > 0)) {
                saveUserData(matched);
            }
        }
    }

    private void showEmptyView(final int messageResId) {
        TextView tv = (TextView) findViewById(R.id.list_empty_view);
        // The message is set before the view is shown, so the same view can carry the
        // not-authorized text or the empty-list text.
        if (tv != null) {
            tv.setText(messageResId);
            tv.setVisibility(View.VISIBLE);
        }
    }

    private void hideEmptyView() {
        TextView v = (TextView) findViewById(R.id.list_empty_view);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
    }
}
