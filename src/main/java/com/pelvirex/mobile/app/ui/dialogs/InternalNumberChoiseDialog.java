/*
 * Shows a dialog listing internal numbers as a column of full-width transparent buttons, each
 * followed by a blue separator line. Tapping a number passes that number to the listener given at
 * construction and then closes the dialog. The cancel button only closes it, with no callback.
 */
package com.pelvirex.mobile.app.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.model.InternalNumber;

import java.util.ArrayList;

public class InternalNumberChoiseDialog extends Dialog {

	/**
	 * Used by every number button's click handler and never null-checked, so a listener must be
	 * supplied before any number is tapped.
	 */
	private InternalNumberChoiseListener mListener;

	public InternalNumberChoiseDialog(Activity activity, final ArrayList<InternalNumber> numbers, InternalNumberChoiseListener listener) {
		super(activity);
		mListener = listener;
		setTitle(activity.getResources().getString(R.string.select_contact));
		setContentView(R.layout.dialog_choise_internal_numbers);
		((Button) findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		LinearLayout numbersLayout = (LinearLayout) findViewById(R.id.numbers_layout);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Separators span the full width and take their height from the separator_height
		// dimension.
		LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getContext().getResources()
				.getDimensionPixelSize(R.dimen.separator_height));
		// An empty list adds nothing, which leaves the cancel button as the only choice.
		for (int i = 0; i < numbers.size(); i++) {
			// A final per-iteration copy lets each click handler keep its own index, so with three
			// numbers the handlers see 0, 1 and 2.
			final int savedPos = i;
			Button numberButton = new Button(getContext());
			numberButton.setLayoutParams(params);
			numberButton.setText(numbers.get(i).getMappingData());
			numberButton.setBackgroundColor(Color.TRANSPARENT);
			numberButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mListener.onInternalNumberChoise(numbers.get(savedPos));
					dismiss();
				}
			});
			View separator = new View(getContext());
			separator.setLayoutParams(separatorParams);
			separator.setBackgroundColor(getContext().getResources().getColor(R.color.holo_blue));
			// The button is added before its separator, so the last entry also ends with a
			// separator.
			numbersLayout.addView(numberButton);
			numbersLayout.addView(separator);
		}
	}

	public interface InternalNumberChoiseListener {
		public void onInternalNumberChoise(InternalNumber currInternalNumber);
	}
}
