package com.pelvirex.mobile.app.ui.shared;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.pelvirex.mobile.app.Constants;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.model.SipDevice;
import com.pelvirex.mobile.app.model.Typefaces;

import java.util.ArrayList;

/**
 * Lists SIP devices with their name, an online or offline label, and a check-mark drawable. One
 * position, mSelectedline, is treated as the chosen line. An online device at any other position
 * is greyed out and disabled, while offline devices and the selected line stay enabled.
 * updateSelectedLine changes the chosen position and redraws the list.
 */
public class VoipLinesAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<SipDevice> mItemsList;
	private int mSelectedline;
	private String mStatusOnline;
	private String mStatusOffline;

	public VoipLinesAdapter(Context context, ArrayList<SipDevice> itemsList, int selectedLine) {
		this.mContext = context;
		this.mItemsList = itemsList;
		this.mSelectedline = selectedLine;
		// Both status labels are resolved once here, not on every getView call.
		mStatusOnline = context.getResources().getString(R.string.status_online);
		mStatusOffline = context.getResources().getString(R.string.status_offline);
	}

	public void updateSelectedLine(int selectedLine) {
		this.mSelectedline = selectedLine;
		notifyDataSetChanged();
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

	/**
	 * For example, with mSelectedline 1, an online device at position 0 returns false, an online
	 * device at position 1 returns true, and an offline device at position 2 returns true.
	 */
	public boolean isEnabled(int position) {
		if(mItemsList.get(position).getDeviceStatus().equals(Constants.SIP_STATUS_ONLINE) && position != mSelectedline) {
			return false;
		}
		else {
			return true;
		}
	}

	public View getView(int position, View view, ViewGroup parent) {
		View row = view;
		// Recycled rows keep their old state, so the drawable, color and status text are set in
		// every branch below.
		if(row == null) {
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.voip_list_row_checkmark, null);
		}

		TextView deviceName = (TextView)row.findViewById(R.id.text_name);
		deviceName.setText(mItemsList.get(position).getDeviceRefname());
		deviceName.setTypeface(Typefaces.get(parent.getContext(), "OpenSans-Light.ttf"));
		
		TextView statusName = (TextView)row.findViewById(R.id.text_status);
		statusName.setTypeface(Typefaces.get(parent.getContext(), "OpenSans-Light.ttf"));

		// The check mark is on the same view as deviceName, so both casts refer to one widget.
		CheckedTextView checkmark = (CheckedTextView)row.findViewById(R.id.text_name);
		if(mItemsList.get(position).getDeviceStatus().equals(Constants.SIP_STATUS_ONLINE)) {
			if(position != mSelectedline) {
				checkmark.setCheckMarkDrawable(R.color.transparent);
				deviceName.setTextColor(mContext.getResources().getColor(R.color.text_gray_color));
			}
			else {
				checkmark.setCheckMarkDrawable(R.drawable.checkbox_selector);
				deviceName.setTextColor(mContext.getResources().getColor(R.color.action_bar_color));
			}
			
			statusName.setText(mStatusOnline);
		}
		else {
			checkmark.setCheckMarkDrawable(R.drawable.checkbox_selector);
			deviceName.setTextColor(mContext.getResources().getColor(R.color.action_bar_color));
			
			statusName.setText(mStatusOffline);
		}
		return row;
	}
}
