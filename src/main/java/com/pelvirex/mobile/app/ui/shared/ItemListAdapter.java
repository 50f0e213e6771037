/*
 * Supplies a list with one row per string: getCount and getItem read the list given to the
 * constructor, a row's id is its position, and getView reuses the row the list hands back when
 * there is one, else inflates the check mark row, then sets its text and a light typeface. The
 * adapter keeps the caller's list itself, so rows follow whatever that list holds when they are
 * next drawn.
 */
package com.pelvirex.mobile.app.ui.shared;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.model.Typefaces;

import java.util.ArrayList;

/**
 * Lists texts as rows with a check mark; the list's choice mode checks them.
 */
public class ItemListAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<String> mItemsList;

	public ItemListAdapter(Context context, ArrayList<String> itemsList) {
		this.mContext = context;
		this.mItemsList = itemsList;
	}

	public int getCount() {
		return mItemsList.size();
	}

	public Object getItem(int position) {
		return mItemsList.get(position);
	}

	public long getItemId(int position) {
		// Ids equal positions, so an id names a slot, not a string, and shifts when items are
		// added or removed before it.
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		View row = view;
		// A recycled row already has the check mark layout, so only its text and typeface are set
		// again.
		if (row == null) {
			// Passing the parent without attaching gives the row the parent's layout parameters;
			// the list adds the row itself.
			row = LayoutInflater.from(mContext).inflate(R.layout.wizard_list_row_checkmark, parent, false);
		}

		TextView name = (TextView) row.findViewById(R.id.text_name);
		name.setText(mItemsList.get(position));
		name.setTypeface(Typefaces.get(parent.getContext(), "OpenSans-Light.ttf"));

		return row;
	}
}
