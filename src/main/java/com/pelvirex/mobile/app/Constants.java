/*
 * Shared compile-time values: API URL parts, preference and file keys, call-number types, SIP
 * status codes, the analytics property, and numeric limits. Other classes read them as Constants
 * members.
 */
package com.pelvirex.mobile.app;

public interface Constants {
    String API_PROTOCOL 			= "https";
    String API_PATH 				= "%s://%s/index.php";

    String INCOMING_CALL_DEBUG_TAG 		= "INCOMING";
    String PREF_FIRST_TIME_LAUNCH 		= "PREF_FIRST_TIME_LAUNCH";
    String PREF_WIZARD_COMPLETED 		= "PREF_WIZARD_COMPLETED";
    String RECENT_CALLS_FILE 			= "RECENT_CALLS";
    String USER_PREFERENCE_FILE			= "USER_PREFERENCE_FILE";
    /**
     * Only a string value; nothing here splits or joins text with it.
     */
    String SEPARATOR 					= ";;;";
    String USER_BIN_FILE				= "user.bin";
    String USER_SESSION					= "USER_SESSION";

    String CALL_NUMBER_TYPE_PSTN 		= "pstn";
    String CALL_NUMBER_TYPE_PELVIREX_OBJECT= "pbxwwobject";

    String SIP_STATUS_ONLINE 			= "1";
    String SIP_STATUS_OFFLINE 			= "0";

    String GA_PROPERTY_ID 				= "UA-00000000-0";

    String API_HOST 					= "api.telephony.example";

    int RESULT_SPEECH 					= 1;
    int RECENTS_LINES_MAX 				= 50;
    int CALL_COUNT_FOR_FAVORITES 		= 10;

    int DEFAULT_VIBRATION_LENGTH 		= 25;
    int DEFAULT_HOLD_TIMEOUT 			= 1800;
    int INTERNAL_NUMBER_MAX_LENGTH 		= 5;
    int DIALPAD_MAX_NUMBER_LENGTH 		= 15;
    int PHONE_NUMBER_TYPED_MAX_LENGTH 	= 25;

    int CALLERID_TAB_DEFAULT 			= 0;
    int CALLERID_TAB_AUTOMATCH 			= 1;
    int CALLERID_TAB_INTERNAL 			= 2;

}
