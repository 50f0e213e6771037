/*
 * Turns JSON replies from the app's server API into model objects, lists and maps. Most parsers
 * read their payload from a top-level "data" member. The list and map parsers catch JSONException
 * and return whatever was built before the failure, logged under TAG. parseAuthorizeData,
 * parseBalanceData, parseUpdateMappingData and sendCallBack let it reach the caller instead. Only
 * parseAuthorizeData touches shared state: it updates the application's current user, saves it and
 * clears the data cache, while parseError maps an error reply to an APIError.
 */
package com.pelvirex.mobile.app.api;

import android.util.Log;

import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.model.DataCache;
import com.pelvirex.mobile.app.model.InternalNumber;
import com.pelvirex.mobile.app.model.Person;
import com.pelvirex.mobile.app.model.PersonContact;
import com.pelvirex.mobile.app.model.SipDevice;
import com.pelvirex.mobile.app.model.User;
import com.pelvirex.mobile.app.utils.Preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {

	private static final String TAG = "JSONHelper";

	/**
	 * Error codes are compared as strings in parseError; this code and ERROR_NOT_ACTIVE_QR_CODE
	 * both become the same APIError type.
	 */
	private static final String ERROR_INVALID_QR_CODE = "1";

	private static final String ERROR_NOT_ACTIVE_QR_CODE = "2";

	/**
	 * Parse authorize data
	 * 
	 * @param jsonString
	 * @return
	 * @throws JSONException
	 */
	public static  User parseAuthorizeData(String jsonString) throws JSONException {
		// The application's current user is reused so a new session code updates it in place; a
		// fresh User is made only when none is set. If the reply has no "data", this user is
		// returned unchanged.
		User user = PelviRexApplication.get().getCurrentUser();
		if (user == null) {
			user = new User();
		}
		JSONObject jObject = new JSONObject(jsonString);
		if (jObject.has("data")) {
			JSONObject jData = jObject.getJSONObject("data");

			if (jData.has("session_code")) {
				String session_code = jData.getString("session_code");
				Log.e(TAG, "parseAuthorizeInfo: session code received");

				// An empty session code leaves the user, the saved state and the cache untouched.
				if (session_code != null && session_code.length() > 0) {
					user.setSessionID(session_code);
					// The session id is set before saving so the stored user carries it; the cache
					// is cleared only after a session code is accepted.
					PelviRexApplication.get().saveUser();
					// clean datas
					DataCache dc = PelviRexApplication.getDataCache();
					// After reset, the four number lists are replaced by new empty lists so they
					// start empty for the new session.
					dc.reset();
					dc.setInternalNumber(new ArrayList<String>());
					dc.setMobileNumbers(new ArrayList<String>());
					dc.setPhoneNumbers(new ArrayList<String>());
					dc.setPhoneNumbersDefault(new ArrayList<String>());
				}
			}
			else {
				// "data" without "session_code" replaces the current user with a fresh, unsaved
				// User in the returned value.
				user = new User();
			}
		}
		return user;
	}

	/**
	 * Parse Person List
	 * 
	 * @param jsonString
	 * @return
	 * @throws JSONException
	 */
	public static ArrayList<Person> parsePersonListData(String jsonString)
			throws JSONException {
		ArrayList<Person> mList = new ArrayList<Person>();
		// A missing key or wrong type in any entry ends parsing, and the persons read so far are
		// returned.
		try {
			JSONObject jObject = new JSONObject(jsonString);
			if (jObject.has("data")) {
				JSONArray listJson = jObject.getJSONArray("data");
				for (int i = 0; i < listJson.length(); i++) {

					JSONObject object = (JSONObject) listJson.get(i);
					Person p = new Person();
					p.setId(object.getString("id"));
					p.setName(object.getString("name"));
					JSONArray jContacts = object.getJSONArray("contacts");
					ArrayList<PersonContact> mobileContacts = new ArrayList<PersonContact>();
					ArrayList<PersonContact> voipContacts = new ArrayList<PersonContact>();
					for (int j = 0; j < jContacts.length(); j++) {
						JSONObject jContact = (JSONObject) jContacts.get(j);
						PersonContact contact = new PersonContact();
						contact.setName(jContact.getString("name"));
						contact.setMethod(jContact.getString("method"));
						contact.setNumber(jContact.getString("number"));
						// Each contact is sorted by its method; a contact matching neither
						// constant is dropped.
						if (contact.getMethod().equals(PersonContact.CONTACT_METHOD_MOBILE)) {
							mobileContacts.add(contact);
						} 

						if (contact.getMethod().equals(PersonContact.CONTACT_METHOD_VOIP)) {
							voipContacts.add(contact);
						}
					}
					p.setMobileContacts(mobileContacts);
					p.setVoipContacts(voipContacts);
					mList.add(p);
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error parsing all list: ", e);
		}
		return mList;
	}

	/**
	 * Parse phoneNumbersList
	 * 
	 * @param jsonString
	 * @return
	 * @throws JSONException
	 */
	public static ArrayList<String> parsePhoneNumbersListData(String jsonString)
			throws JSONException {
		ArrayList<String> mList = new ArrayList<String>();
		try {
			JSONObject jObject = new JSONObject(jsonString);
			if (jObject.has("data")) {
				JSONArray listJson = jObject.getJSONArray("data");
				for (int i = 0; i < listJson.length(); i++) {
					// Entries without "number" and empty numbers are skipped, and duplicates are
					// dropped by a linear contains check, so ["1","","1","2"] gives ["1","2"].
					if (((JSONObject) listJson.get(i)).has("number")) {
						String phoneNumber = ((JSONObject) listJson.get(i)).getString("number");
						if (phoneNumber.length() > 0 && !mList.contains(phoneNumber)) {
							mList.add(((JSONObject) listJson.get(i))
									.getString("number"));
						}
					}
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error parsing all list: ", e);
		}
		return mList;
	}
	/**
	 * Parse contactsList
	 * 
	 * @param jsonString
	 * @return
	 * @throws JSONException
	 */
	public static ArrayList<String> parseContactsListData(String jsonString)
			throws JSONException {
		ArrayList<String> mList = new ArrayList<String>();
		try {
			JSONObject jObject = new JSONObject(jsonString);
			if (jObject.has("data")) {
				JSONArray listJson = jObject.getJSONArray("data");
				for (int i = 0; i < listJson.length(); i++) {
					JSONObject person = listJson.getJSONObject(i);
					String personName = ((JSONObject) listJson.get(i))
							.getString("name");
					// Only persons whose name equals the stored SELECTED_PERSON preference
					// (default "0") contribute; names are compared, not ids, so several persons
					// with that name all add their numbers.
					if (personName.equals(Preferences.getInstance().getString("SELECTED_PERSON", "0"))) {
						JSONArray contacts = person.getJSONArray("contacts");
						for (int ii = 0; ii < contacts.length(); ii++) {
							// Only mobile contacts are kept; a contact without "method" or
							// "number" throws and ends parsing with the numbers found so far.
							if (((JSONObject) contacts.get(ii))
									.getString("method").equals(PersonContact.CONTACT_METHOD_MOBILE)) {

								String contactNumber = ((JSONObject) contacts
										.get(ii)).getString("number");
								if(!mList.contains(contactNumber)) {
									mList.add(contactNumber);
								}
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error parsing all list: ", e);
		}
		return mList;
	}

	/**
	 * Parse InternalNumbers
	 * 
	 * @param jsonString
	 * @return
	 * @throws JSONException
	 */
	public static ArrayList<String> parseInternalNumbersListDataSimple(
			String jsonString) throws JSONException {
		ArrayList<String> mList = new ArrayList<String>();
		try {
			JSONObject jObject = new JSONObject(jsonString);
			if (jObject.has("data")) {
				JSONArray listJson = jObject.getJSONArray("data");
				for (int i = 0; i < listJson.length(); i++) {
					if (((JSONObject) listJson.get(i)).has("number")) {
						String phoneNumber = ((JSONObject) listJson.get(i)).getString("number");
						// Unlike parsePhoneNumbersListData, duplicates are kept here and only
						// empty numbers are skipped.
						if (phoneNumber.length() > 0) {
							mList.add(((JSONObject) listJson.get(i))
									.getString("number"));
						}
					}
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error parsing all list: ", e);
		}
		return mList;
	}

	/**
	 * Parse CustomNumbers
	 * 
	 * @param jsonString
	 * @return
	 * @throws JSONException
	 */
	public static ArrayList<String> parseCustomNumbers(String jsonString)
			throws JSONException {
		ArrayList<String> mList = new ArrayList<String>();
		try {
			JSONObject jObject = new JSONObject(jsonString);
			if (jObject.has("data")) {
				JSONArray listJson = jObject.getJSONArray("data");
				for (int i = 0; i < listJson.length(); i++) {
					if (((JSONObject) listJson.get(i)).has("number")) {
						String phoneNumber = ((JSONObject) listJson.get(i)).getString("number");
						// Same filtering as parseInternalNumbersListDataSimple: entries without a
						// number and empty numbers are skipped, duplicates kept.
						if (phoneNumber.length() > 0) {
							mList.add(((JSONObject) listJson.get(i))
									.getString("number"));
						}
					}
				}

			}
		} catch (JSONException e) {
			Log.e(TAG, "Error parsing all list: ", e);
		}
		return mList;
	}

	/**
	 * Parse InternalNumbers
	 * 
	 * @param jsonString
	 * @return
	 * @throws JSONException
	 */
	public static Map<String, InternalNumber> parseInternalNumbersListData(
			String jsonString) throws JSONException {
		Map<String, InternalNumber> mHashMap = new HashMap<String, InternalNumber>();
		try {
			JSONObject jObject = new JSONObject(jsonString);
			if (jObject.has("data")) {
				JSONArray listJson = jObject.getJSONArray("data");
				for (int i = 0; i < listJson.length(); i++) {
					InternalNumber mInternalNumber = new InternalNumber();
					mInternalNumber.setExtensionID(((JSONObject) listJson.get(i))	.getString("id"));
					mInternalNumber.setExtensionNumber(((JSONObject) listJson.get(i))	.getString("number"));
					// The "mapping" value is an object; getString stores its JSON text here, and
					// its fields are read separately below.
					mInternalNumber.setExtensionMapping(((JSONObject) listJson.get(i)).getString("mapping"));
					mInternalNumber.setInterlinkName(((JSONObject) listJson	.get(i)).getString("interlink_name"));

					JSONObject jMapping = ((JSONObject) listJson.get(i))
							.getJSONObject("mapping");
					mInternalNumber.setMappingID(jMapping.getString("id"));
					mInternalNumber.setMappingType(jMapping.getString("type"));
					mInternalNumber.setMappingData(jMapping.getString("data"));

					// Create Hashkey
					String number = mInternalNumber.getExtensionNumber() + "00";
					boolean added = false;
					// On a collision the probe step j starts at 1 for other interlinks, searching
					// upward, and at -1 for MY_INTERLINK_NAME, searching downward.
					int j = 1; //default = 1 
					if(mInternalNumber.getInterlinkName().equals(InternalNumber.MY_INTERLINK_NAME)){
						j = -1;
					}
					// The loop always ends, because the map holds finitely many keys and each miss
					// moves the probe one step further.
					while (!added) {
						if (!mHashMap.containsKey(number)) {
							mInternalNumber.setHashKey(number);
							mHashMap.put(number, mInternalNumber);
							added = true;
						} else {
							// Probes are offsets from the base key: with "1200" and "1201" taken,
							// j becomes 2 and "1202" is tried. A key that is not numeric or
							// exceeds int range makes Integer.parseInt throw
							// NumberFormatException, which the JSONException handler does not
							// catch.
							int num = Integer.parseInt(number) + j;
							if (!mHashMap.containsKey(String.valueOf(num))) {
								mInternalNumber.setHashKey(String.valueOf(num));
								mHashMap.put(String.valueOf(num), mInternalNumber);
								added = true;
							} else {
									// If next are contains in list
								if(mInternalNumber.getInterlinkName().equals(InternalNumber.MY_INTERLINK_NAME)){
									// Entries of MY_INTERLINK_NAME move further below the base
									// key, so "1199" is tried before "1198".
									j--;
								} else {
									j++;
								}
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error parsing all list: ", e);
		}
		return mHashMap;
	}
	
	/**
	 * Parse balance
	 * 
	 * @param jsonString
	 * @return
	 * @throws JSONException
	 */
	public static String parseBalanceData(String jsonString) throws JSONException {
		String balance = "";
		JSONObject jObject = new JSONObject(jsonString);
		if (jObject.has("data")) {
			// Without "data" the result is an empty string; "data" without "balance" throws to the
			// caller.
			balance = jObject.getJSONObject("data").getString("balance");
		}
		return balance;
	}
	
	/**
	 * Parse SipDeviceList
	 * 
	 * @param jsonString
	 * @return
	 * @throws JSONException
	 */
	public static ArrayList<SipDevice> parseSipDeviceList(String jsonString) throws JSONException {
		ArrayList<SipDevice> devices = new ArrayList<SipDevice>();
		try {
			JSONObject jObject = new JSONObject(jsonString);
			if (jObject.has("data")) {
				JSONArray listJson = jObject.getJSONArray("data");
				for (int i = 0; i < listJson.length(); i++) {

					JSONObject object = (JSONObject) listJson.get(i);
					SipDevice device = new SipDevice();
					// Every device field is required; one missing key ends parsing and returns the
					// devices read so far.
					device.setDeviceId(object.getString("device_id"));
					device.setDeviceUser(object.getString("device_user"));
					device.setDeviceServer(object.getString("device_server"));
					device.setDeviceRefname(object.getString("device_refname"));
					device.setDevicePort(object.getString("device_port"));
					device.setDevicePincode(object.getString("device_pincode"));
					device.setDeviceName(object.getString("device_name"));
					device.setDeviceCalleridNumber(object.getString("device_callerid_number"));
					device.setDeviceCalleridName(object.getString("device_callerid_name"));
					device.setDeviceCallerIdInternal(object.getString("device_callerid_internal"));
					devices.add(device);
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error parsing all list: ", e);
		}
		return devices;
	}
	
	/**
	 * Parse getSipDeviceListStatus
	 * 
	 * @param jsonString
	 * @return
	 * @throws JSONException
	 */
	public static HashMap<String, String> parseSipDeviceListStatus(String jsonString) throws JSONException {
		HashMap<String, String> devicesStatus = new HashMap<String, String>();
		try {
			JSONObject jObject = new JSONObject(jsonString);
			if (jObject.has("data")) {
				JSONArray listJson = jObject.getJSONArray("data");
				for (int i = 0; i < listJson.length(); i++) {
					JSONObject object = (JSONObject) listJson.get(i);
					// Statuses are keyed by device id; a repeated id keeps the status of its last
					// entry.
					devicesStatus.put(object.getString("id"), object.getString("status"));
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error parsing all list: ", e);
		}
		return devicesStatus;
	}
	
	/**
	 * Parse parseUpdateMappingData
	 * 
	 * @param jsonString
	 * @return
	 * @throws JSONException
	 */
	public static Boolean parseUpdateMappingData(String jsonString) throws JSONException {
		Boolean bResult = false;
		String error_code = "";
		String message = "";
		JSONObject jObject = new JSONObject(jsonString);
		// "result" is required and throws if absent. Any value other than "success" returns false,
		// and only "error" logs the code and message.
		String status = jObject.getString("result");
		if(status.equals("success")){
			bResult = true;
		} else if(status.equals("error")){
			// An "error" reply must carry "data" with "code" and "message", or the JSONException
			// reaches the caller.
			JSONObject jErrors = jObject.getJSONObject("data");
			error_code = jErrors.getString("code");
			message = jErrors.getString("message");
			Log.e(TAG, "Respone: " + status + ", Code: " + error_code + ", Message: " + message);
		}
		Log.v(TAG, "parseUpdateMappingData result=" + status + "  bResult=" + bResult);
		return bResult;
	}

	/**
	 * Parse callback result
	 *
	 * @param jsonString
	 * @return value of the "result" field
	 * @throws JSONException
	 */
	public static String sendCallBack(String jsonString) throws JSONException {
		// Returns the raw "result" string with no check of its value; a missing field throws.
		return new JSONObject(jsonString).getString("result");
	}

	/**
	 * Returns null unless "result" is "error" in any letter case and data.code is one of the two
	 * known codes; unparsable input is logged and also gives null.
	 */
	public static APIError parseError(String jsonString) {
		APIError error = null;
		try {
			JSONObject jError = new JSONObject(jsonString);
			String result = jError.getString("result");

			// "error" is matched in any letter case here, unlike parseUpdateMappingData, which
			// needs exact lower case.
			if (result.toLowerCase().equals("error")) {
				if (jError.has("data")) {
					String error_code = jError.getJSONObject("data").getString("code");
					if (error_code.equals(ERROR_INVALID_QR_CODE) || error_code.equals(ERROR_NOT_ACTIVE_QR_CODE)) {
						error = new APIError(APIError.Type.ERROR_INVALID_QR_CODE);
					}
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Unable to parse error message");
		}
		return error;
	}
}
