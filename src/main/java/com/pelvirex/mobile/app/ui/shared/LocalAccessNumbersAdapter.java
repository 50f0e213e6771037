/*
 * Shows a list of access number strings, each with a check-mark drawable, styled according to a
 * selected country prefix given at construction. When that prefix is null or "0", every number
 * looks selectable. Otherwise numbers that do not start with the prefix are shown grey with no
 * check box. getItemId is simply the position.
 */
package com.pelvirex.mobile.app.ui.shared;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.model.Typefaces;

import java.util.ArrayList;

public class LocalAccessNumbersAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<String> mItemsList;
	private String mSelectedCountry;

	public LocalAccessNumbersAdapter(Context context, ArrayList<String> itemsList, String selectedCountryPrefix) {
		this.mContext = context;
		this.mItemsList = itemsList;
		mSelectedCountry = selectedCountryPrefix;
	}

	public int getCount() {
		return mItemsList.size();
	}

	public Object getItem(int position) {
		return mItemsList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		View row = view;
		// A row is inflated only when no recycled view is given, so both branches below must set
		// the color and the drawable every time.
		if(row == null) {
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.wizard_list_row_checkmark, null);
		}

		TextView numberText = (TextView)row.findViewById(R.id.text_name);
		numberText.setText(mItemsList.get(position));
		numberText.setTypeface(Typefaces.get(parent.getContext(), "OpenSans-Light.ttf"));


		// This is the same view as numberText, taken as CheckedTextView to set its check mark.
		CheckedTextView checkmark = (CheckedTextView)row.findViewById(R.id.text_name);
		// For example, with prefix "+44", "+44123" gets the check box and the accent color, while
		// "+33123" gets a transparent mark and grey text.
		if(mSelectedCountry != null && !mSelectedCountry.equals("0") &&
				!mItemsList.get(position).startsWith(mSelectedCountry)) {
			checkmark.setCheckMarkDrawable(R.color.transparent);
			numberText.setTextColor(mContext.getResources().getColor(R.color.text_gray_color));
		}
		else {
			checkmark.setCheckMarkDrawable(R.drawable.checkbox_selector);
			numberText.setTextColor(mContext.getResources().getColor(R.color.action_bar_color));
		}

		return row;        
	}   
}
