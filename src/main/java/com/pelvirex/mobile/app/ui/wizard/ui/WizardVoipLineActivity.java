/*
 * Runs the wizard step where the user picks one of the VoIP lines that WizardRules holds, listed
 * by their reference names. If WizardRules has no lines, the activity finishes at once. Tapping a
 * row remembers that line. Next stores its device ID in Preferences, registers it through
 * AccountManager and moves to the next wizard step. Without a tap, Next only moves on.
 */
package com.pelvirex.mobile.app.ui.wizard.ui;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.model.SipDevice;
import com.pelvirex.mobile.app.model.Typefaces;
import com.pelvirex.mobile.app.sip.AccountManager;
import com.pelvirex.mobile.app.ui.BaseMenuDrawerActivity;
import com.pelvirex.mobile.app.ui.shared.ItemListAdapter;
import com.pelvirex.mobile.app.ui.wizard.ui.rules.WizardRules;
import com.pelvirex.mobile.app.utils.Preferences;
import com.pelvirex.mobile.app.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;

public class WizardVoipLineActivity extends BaseMenuDrawerActivity {

    private ListView mListView;
    private Button mNextButton, mPrevButton;

    private ArrayList<String> mContacts = new ArrayList<String>();
    private ArrayList<SipDevice> mLines;
    private ItemListAdapter mItemsAdapter;

    /**
     * Stays null until a row is tapped.
     */
    private SipDevice selectedLine;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ga tracker
        PelviRexApplication.getGaTracker().set(Fields.SCREEN_NAME, "Wizard: My Voip Lines");

        getSupportActionBar().setIcon(R.color.transparent);

        // set portrait orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.wizard_main);
        // Applies the font to every view under the content root; the title and buttons are then
        // set one by one as well.
        Utils.setFontToViewGroup((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content), Typefaces.get(this, "OpenSans-Light.ttf"));

        TextView titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(R.string.title_my_voip_line);
        titleText.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));

        mNextButton = (Button) findViewById(R.id.next_button);
        mNextButton.setOnClickListener(mNextButtonClickListener);
        mNextButton.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));

        mPrevButton = (Button) findViewById(R.id.prev_button);
        mPrevButton.setOnClickListener(mPrevButtonClickListener);
        mPrevButton.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));

        mListView = (ListView) findViewById(android.R.id.list);
        // With no lines the screen finishes instead of binding an empty list.
        if (WizardRules.getVoipLines() != null && WizardRules.getVoipLines().size() > 0) {
            mLines = WizardRules.getVoipLines();
            hideEmptyView();
            setupListAdapter();
        } else {
            // Finishing inside onCreate skips onStart and onResume, so onResume never sorts a null
            // list.
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Also runs right after onCreate, so on first start the adapter is built twice.
        setupListAdapter();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Post a screenview. Send data to the selected tracker on start.
        PelviRexApplication.getGaTracker().send(MapBuilder.createAppView().build());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back goes to the previous wizard step rather than just closing this screen.
        mPrevButton.performClick();
    }

    private View.OnClickListener mNextButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectedLine != null) {
                // The ID is stored before the account is registered, then the wizard advances
                // whether or not a line was picked.
                Preferences.getInstance().set("CURRENT_SIP_DEVICE_ID", selectedLine.getDeviceId());
                AccountManager.getInstance().registerAccount(
                        AccountManager.getInstance().sipDeviceToAccount(selectedLine));
            }
            WizardRules.getInstance().startNextStep(WizardVoipLineActivity.this);
        }
    };

    private View.OnClickListener mPrevButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            WizardRules.getInstance().startPreviousStep(WizardVoipLineActivity.this);
        }
    };

    private void setupListAdapter() {
        // Sorts mLines in place using SipDevice's own ordering; the names and click positions
        // below are built from this order.
        Collections.sort(mLines);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapatView, final View view, int position,
                    long id) {
                // A row position matches an index in mLines because the names were built from the
                // sorted list in the same order.
                selectedLine = mLines.get(position);
            }
        });

        ArrayList<String> linesNames = new ArrayList<String>();
        for (SipDevice d : mLines) {
            // Rows show each device's reference name; the devices themselves stay in mLines.
            linesNames.add(d.getDeviceRefname());
        }

        mItemsAdapter = new ItemListAdapter(WizardVoipLineActivity.this, linesNames);
        mListView.setAdapter(mItemsAdapter);

        // Only one row is shown as checked at a time, matching the single selectedLine.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        if (mContacts.size() > 0) {
            mNextButton.setOnClickListener(mNextButtonClickListener);
            mNextButton.setText(R.string.wizard_button_next);
        }
    }

    private void hideEmptyView() {
        TextView emptyView = (TextView) findViewById(R.id.list_empty_view);
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

}
