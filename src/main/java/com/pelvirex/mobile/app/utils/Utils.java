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

import com.pelvirex.mobile.app.Constants;
import com.pelvirex.mobile.app.PelviRexApplication;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Helpers shared by the screens: fonts, view states, sorting, phone numbers and countries, and
 * device contacts. Numbers are handled as digits with the country calling code first, with no "+".
 */
public class Utils {

	/**
	 * Country calling codes (ITU-T E.164) and the ISO 3166 regions that use each.
	 */
	private static final String CALLING_CODES = "1:US,CA,AS,AI,AG,BS,BB,BM,VG,KY,DM,DO,GD,GU,JM,MS,MP,PR,KN,LC,VC,SX,TT,TC,VI;"
			+ "7:RU,KZ;20:EG;211:SS;212:MA,EH;213:DZ;216:TN;218:LY;220:GM;221:SN;222:MR;223:ML;224:GN;225:CI;"
			+ "226:BF;227:NE;228:TG;229:BJ;230:MU;231:LR;232:SL;233:GH;234:NG;235:TD;236:CF;237:CM;238:CV;239:ST;"
			+ "240:GQ;241:GA;242:CG;243:CD;244:AO;245:GW;246:IO;248:SC;249:SD;250:RW;251:ET;252:SO;253:DJ;254:KE;"
			+ "255:TZ;256:UG;257:BI;258:MZ;260:ZM;261:MG;262:RE,YT;263:ZW;264:NA;265:MW;266:LS;267:BW;268:SZ;269:KM;"
			+ "27:ZA;290:SH;291:ER;297:AW;298:FO;299:GL;30:GR;31:NL;32:BE;33:FR;34:ES;350:GI;351:PT;352:LU;353:IE;"
			+ "354:IS;355:AL;356:MT;357:CY;358:FI,AX;359:BG;36:HU;370:LT;371:LV;372:EE;373:MD;374:AM;375:BY;376:AD;"
			+ "377:MC;378:SM;379:VA;380:UA;381:RS;382:ME;383:XK;385:HR;386:SI;387:BA;389:MK;39:IT;40:RO;41:CH;420:CZ;"
			+ "421:SK;423:LI;43:AT;44:GB,GG,IM,JE;45:DK;46:SE;47:NO,SJ;48:PL;49:DE;500:FK;501:BZ;502:GT;503:SV;504:HN;"
			+ "505:NI;506:CR;507:PA;508:PM;509:HT;51:PE;52:MX;53:CU;54:AR;55:BR;56:CL;57:CO;58:VE;590:GP,BL,MF;591:BO;"
			+ "592:GY;593:EC;594:GF;595:PY;596:MQ;597:SR;598:UY;599:CW,BQ;60:MY;61:AU,CX,CC;62:ID;63:PH;64:NZ;65:SG;"
			+ "66:TH;670:TL;672:NF;673:BN;674:NR;675:PG;676:TO;677:SB;678:VU;679:FJ;680:PW;681:WF;682:CK;683:NU;685:WS;"
			+ "686:KI;687:NC;688:TV;689:PF;690:TK;691:FM;692:MH;81:JP;82:KR;84:VN;850:KP;852:HK;853:MO;855:KH;856:LA;"
			+ "86:CN;880:BD;886:TW;90:TR;91:IN;92:PK;93:AF;94:LK;95:MM;960:MV;961:LB;962:JO;963:SY;964:IQ;965:KW;966:SA;"
			+ "967:YE;968:OM;970:PS;971:AE;972:IL;973:BH;974:QA;975:BT;976:MN;977:NP;98:IR;992:TJ;993:TM;994:AZ;995:GE;"
			+ "996:KG;998:UZ";

	private static Map<String, String> sCodeByRegion;
	private static Set<String> sCodes;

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

	private static synchronized void loadCallingCodes() {
		if (sCodeByRegion == null) {
			Map<String, String> codeByRegion = new HashMap<String, String>();
			Set<String> codes = new HashSet<String>();
			for (String entry : CALLING_CODES.split(";")) {
				String[] codeAndRegions = entry.split(":");
				codes.add(codeAndRegions[0]);
				for (String region : codeAndRegions[1].split(",")) {
					codeByRegion.put(region, codeAndRegions[0]);
				}
			}
			sCodes = codes;
			sCodeByRegion = codeByRegion;
		}
	}

	/**
	 * The calling code of the country the device is in (its SIM's, else its network's), e.g. "44"
	 * in the United Kingdom; "" when it is not known.
	 */
	public static String getCountryISOCode(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String region = tm.getSimCountryIso();
		if (region == null || region.length() == 0) {
			region = tm.getNetworkCountryIso();
		}
		if (region == null || region.length() == 0) {
			return "";
		}
		loadCallingCodes();
		String code = sCodeByRegion.get(region.toUpperCase());
		return code != null ? code : "";
	}

	/**
	 * The calling code the number starts with, e.g. "44" for "447700900123"; "" when none does.
	 */
	public static String getCountryPrefixCode(Context context, String number) {
		loadCallingCodes();
		String digits = digitsOf(number);
		// Calling codes are prefix-free, so at most one of these matches.
		for (int length = 1; length <= 3 && length <= digits.length(); length++) {
			if (sCodes.contains(digits.substring(0, length))) {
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
