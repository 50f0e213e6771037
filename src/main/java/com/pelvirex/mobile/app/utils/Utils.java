package com.pelvirex.mobile.app.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.pelvirex.mobile.app.Constants;
import com.pelvirex.mobile.app.PelviRexApplication;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Helpers shared by the screens: fonts, view states, sorting, phone numbers and countries, and
 * device contacts. Numbers are handled as digits with the country calling code first, with no "+".
 */
public class Utils {

	/**
	 * Numbers (digits, with an optional leading "+") before words. Numbers are ordered by value,
	 * words alphabetically ignoring case; ties are broken by the plain text, so two different strings
	 * never compare equal and both can be TreeMap keys.
	 */
	public static final Comparator<String> numbersThenWordsComparator = new Comparator<String>() {
		@Override
		public int compare(String lhs, String rhs) {
			boolean lhsNumber = isNumber(lhs);
			boolean rhsNumber = isNumber(rhs);
			int result;
			if (lhsNumber && rhsNumber) {
				result = new BigInteger(digitsOf(lhs)).compareTo(new BigInteger(digitsOf(rhs)));
			} else if (lhsNumber != rhsNumber) {
				result = lhsNumber ? -1 : 1;
			} else {
				result = lhs.compareToIgnoreCase(rhs);
			}
			return result != 0 ? result : lhs.compareTo(rhs);
		}
	};

	public static Comparator<String> sortByNumbers() {
		return numbersThenWordsComparator;
	}

	public static Comparator<String> sortByInternalNumbers() {
		return numbersThenWordsComparator;
	}

	private static boolean isNumber(String text) {
		return text.matches("\\+?[0-9]+");
	}

	private static String digitsOf(String number) {
		return number.replaceAll("[^0-9]", "");
	}

	public static void setFontToViewGroup(ViewGroup viewGroup, Typeface typeface) {
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			if (child instanceof ViewGroup) {
				setFontToViewGroup((ViewGroup) child, typeface);
			} else if (child instanceof TextView) {
				((TextView) child).setTypeface(typeface);
			}
		}
	}

	public static void enableView(View view) {
		view.setEnabled(true);
	}

	public static void disableView(View view) {
		view.setEnabled(false);
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasICS() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * The calling code of the country the device is in (its SIM's, else its network's), e.g. "44"
	 * in the United Kingdom; "" when it is not known.
	 */
	public static String getCountryCallingCode(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String region = tm.getSimCountryIso();
		if (region == null || region.length() == 0) {
			region = tm.getNetworkCountryIso();
		}
		if (region == null || region.length() == 0) {
			return "";
		}
		int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(region.toUpperCase());
		return code != 0 ? String.valueOf(code) : "";
	}

	/**
	 * The calling code the number starts with, e.g. "44" for "447700900123"; "" when none does.
	 */
	public static String getCountryPrefixCode(Context context, String number) {
		String digits = digitsOf(number);
		// Calling codes are prefix-free, so at most one of these matches.
		for (int length = 1; length <= 3 && length <= digits.length(); length++) {
			if (PhoneNumberUtil.getInstance().getSupportedCallingCodes()
					.contains(Integer.valueOf(digits.substring(0, length)))) {
				return digits.substring(0, length);
			}
		}
		return "";
	}

	/**
	 * The number of the list closest to the mobile number: of the same country, sharing the most
	 * leading digits with it. Null when no number of the list is of that country.
	 */
	public static String findMatchedNumberByMobile(String mobile, ArrayList<String> numbers) {
		if (mobile == null || numbers == null) {
			return null;
		}
		String mobileDigits = digitsOf(mobile);
		String matched = null;
		int matchedLength = Math.max(getCountryPrefixCode(null, mobileDigits).length(), 1) - 1;
		for (String number : numbers) {
			String digits = digitsOf(number);
			int common = 0;
			while (common < digits.length() && common < mobileDigits.length()
					&& digits.charAt(common) == mobileDigits.charAt(common)) {
				common++;
			}
			if (common > matchedLength) {
				matched = number;
				matchedLength = common;
			}
		}
		return matched;
	}

	public static String getDevicePhoneNumber() {
		TelephonyManager tm = (TelephonyManager) PelviRexApplication.mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		String number = tm.getLine1Number();
		return number != null ? digitsOf(number) : "";
	}

	/**
	 * The name of the device contact with this number, or "" when there is none.
	 */
	public static String getContactName(String number, Context context) {
		String name = "";
		Cursor cursor = queryPhoneLookup(number, context, PhoneLookup.DISPLAY_NAME);
		if (cursor != null) {
			if (cursor.moveToFirst() && cursor.getString(0) != null) {
				name = cursor.getString(0);
			}
			cursor.close();
		}
		return name;
	}

	/**
	 * The id, as text, of the device contact with this number, by which fetchContactPhotoUri finds
	 * its photo; "" when there is none.
	 */
	public static String getContactThumbnailId(String number, Context context) {
		String id = "";
		Cursor cursor = queryPhoneLookup(number, context, PhoneLookup._ID);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				id = String.valueOf(cursor.getLong(0));
			}
			cursor.close();
		}
		return id;
	}

	private static Cursor queryPhoneLookup(String number, Context context, String column) {
		if (number == null || number.length() == 0) {
			return null;
		}
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		return context.getContentResolver().query(uri, new String[] { column }, null, null, null);
	}

	/**
	 * The thumbnail photo URI of the contact with this id, or null when it has none.
	 */
	public static String fetchContactPhotoUri(int contactId) {
		String photoUri = null;
		Cursor cursor = PelviRexApplication.mContext.getContentResolver().query(Contacts.CONTENT_URI,
				new String[] { Contacts.PHOTO_THUMBNAIL_URI }, Contacts._ID + " = ?",
				new String[] { String.valueOf(contactId) }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				photoUri = cursor.getString(0);
			}
			cursor.close();
		}
		return photoUri;
	}

	public static void prefUpdateWizardCompletedState(boolean completed) {
		PreferenceManager.getDefaultSharedPreferences(PelviRexApplication.mContext).edit()
				.putBoolean(Constants.PREF_WIZARD_COMPLETED, completed).commit();
	}
}
