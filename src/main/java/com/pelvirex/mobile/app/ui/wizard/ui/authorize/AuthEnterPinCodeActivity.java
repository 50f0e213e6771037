/*
 * Shows a portrait screen where the user types a code and hands it back to the activity that
 * started it. Submit with an empty field keeps the screen open, shows a toast and brings the
 * keyboard back. Submit with text removes newlines and finishes with RESULT_OK and the code in the
 * "SESSION_CODE" extra. Cancel finishes with RESULT_CANCELED. The analytics screen name is set in
 * onCreate, and onStart sends the app view under that name.
 */
package com.pelvirex.mobile.app.ui.wizard.ui.authorize;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.model.Typefaces;

public class AuthEnterPinCodeActivity extends ActionBarActivity implements
		OnClickListener {
	private Button btnSubmitPinCode;
	private Button btnCancel;
	private EditText mQRCodeID;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setIcon(R.color.transparent);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.wizard_pin_code_page);

		((TextView) findViewById(R.id.title_text))
				.setText(R.string.title_wizard_enter_pin_code);
		((TextView) findViewById(R.id.title_text)).setTypeface(Typefaces.get(
				this, "OpenSans-Light.ttf"));

		btnSubmitPinCode = (Button) findViewById(R.id.button_submit);
		btnSubmitPinCode.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));
		btnSubmitPinCode.setOnClickListener(this);

		btnCancel = (Button) findViewById(R.id.button_cancel);
		btnCancel.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));
		btnCancel.setOnClickListener(this);

		mQRCodeID = (EditText) findViewById(R.id.textview_pin_code);
		mQRCodeID.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"));

		PelviRexApplication.getGaTracker().set(Fields.SCREEN_NAME,
				"Wizard: Enter PIN Code");

	}

	@Override
	public void onStart() {
		super.onStart();
		PelviRexApplication.getGaTracker().send(MapBuilder.createAppView().build());
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before either button is handled, so it closes on submit and on
		// cancel alike.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		Intent result = new Intent();

		if (v.getId() == R.id.button_submit) {
			String qrCode = mQRCodeID.getText().toString();
			if (qrCode == null || qrCode.length() == 0) {
				// On empty input the activity stays open: focus goes back to the field and the
				// keyboard is forced visible again so the user can type at once.
				mQRCodeID.requestFocus();
				Toast.makeText(this, "Please enter PIN Code", Toast.LENGTH_SHORT)
						.show();
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

			} else {

				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						0);
				String formatted = AuthEnterPinCodeActivity
						.stripNewlines(qrCode);
				// Input made only of newlines, such as "\n\n", strips to "", and the click returns
				// with the screen still open and no result set.
				if (formatted.length() == 0) {
					return;
				}

				// WizardIntroWalkthrough.onActivityResult reads the code back under this key.
				result.putExtra("SESSION_CODE", formatted);
				this.setResult(Activity.RESULT_OK, result);

				this.finish();
			}
		}

		if (v.getId() == R.id.button_cancel) {
			// Cancel returns no Intent, so the caller gets RESULT_CANCELED with null data.
			this.setResult(Activity.RESULT_CANCELED, null);
			this.finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up arrow finishes without calling setResult, so the caller sees Activity's
			// default result, RESULT_CANCELED.
			this.finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Method to strip newlines from keyboard
	 */
	public static String stripNewlines(String oldEdit) {

		String newText = oldEdit;

		// The loop scans from the last character to the first. Any "\n" it meets replaces every
		// newline in the whole string, so the result is the input without newlines, or the input
		// itself when it has none. For example, "12\n3\n" becomes "123". A null argument throws at
		// length().
		for (int i = oldEdit.length(); i > 0; i--) {
			if (oldEdit.subSequence(i - 1, i).equals("\n")) {
				newText = oldEdit.replace("\n", "");
			}
		}
		return newText;
	}
}
