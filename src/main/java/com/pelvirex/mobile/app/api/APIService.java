/*
 * Runs form-POST calls to a remote API as a started Android service and hands each result to the
 * app's event bus. Static factories build an APICall holding the method name under "m" and, for
 * all but the QR login, the current user's session code. call() stamps the call with the activity
 * id and either posts an Unauthorized event at once or starts the service with the call stored in
 * the intent. onStartCommand checks connectivity, runs the POST on an AsyncTask, parses the body
 * through the call's endpoint back on the main thread, and posts the event wrapped in
 * ActivityProxy when the endpoint asks for it; getErrorDialog can start a failed call again.
 */
package com.pelvirex.mobile.app.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;
import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.ui.BaseActivity;

import java.util.HashMap;
import java.util.Map;

public class APIService extends Service {
	private static final String TAG = "PELVIREX-APIService";
	/**
	 * Holds the most recent call refused for lack of login. It is set both before sending, when no
	 * user is logged in, and after a 401 response; it is only written in this file.
	 */
	private static APICall sPendingApiCall;

	private static final String METHOD_AUTHORIZE = "loginQrCode";
	private static final String METHOD_GETCONTACTS = "getContacts";
	private static final String METHOD_GETPERSONS = "getContacts";
	private static final String METHOD_GETINTERNALNUMBERS = "getInternalNumbers";
	private static final String METHOD_GETPHONENUMBERS = "getPhoneNumbers";
	private static final String METHOD_GETBALANCE = "getBalance";
	private static final String METHOD_UPDATEMAPPINGS = "updateMapping";
	private static final String METHOD_GET_SIP_DEVICE_LIST = "getDevices";
	private static final String METHOD_GET_SIP_DEVICE_STATUS_LIST = "getDeviceStatus";
	private static final String METHOD_SEND_GCM_TOKEN = "updatePushToken";
	private static final String METHOD_GET_CUSTOM_NUMBERS = "getCustomNumbers";

	/**
	 * Key for the serialized APICall in the start intent's extras; makeApiIntent and
	 * onStartCommand must use the same key.
	 */
	private static final String API_CALL = "API_CALL";
	/**
	 * HTTP status treated as an invalid session; also set as the code on locally built
	 * Unauthorized events.
	 */
	private static final int INVALID_LOGIN_CODE = 401;

	IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Lets a client in the same process that binds to the service reach the service object
	 * directly.
	 */
	public class LocalBinder extends Binder {
		public APIService getAPIServiceInstance() {
			return APIService.this;
		}
	}

	private static boolean requireAuthentication(APIEndpoint apiEndpoint) {
		return apiEndpoint.mAuthenticated;
	}

	/**
	 * The activity must be a BaseActivity, or the cast throws ClassCastException. Example: an
	 * endpoint marked authenticated with no logged-in user sends no request; the bus gets an
	 * Unauthorized event with code 401 carrying this call.
	 */
	public static void call(final Activity activity, final APICall apiCall) {
		APIEndpoint endpoint = apiCall.mEndpoint;
		apiCall.mActivityid = ((BaseActivity) activity).getActivityid();
		if (requireAuthentication(endpoint)
				&& !PelviRexApplication.get().isUserLoggedIn()) {
			PelviRexApplication.getBus().post(getUnauthorizedEvent(apiCall));
		} else {
			activity.startService(makeApiIntent(activity, apiCall));
		}
	}

	/**
	 * Besides building the event, this remembers the call and runs shallowLogout. It is also
	 * called from doInBackground, so after a 401 the logout happens on the worker thread.
	 */
	private static APIEvent<?> getUnauthorizedEvent(APICall apiCall) {
		sPendingApiCall = apiCall;

		PelviRexApplication.get().shallowLogout();

		return new APIEvent.Unauthorized()
				.setCode(INVALID_LOGIN_CODE)
				.setError(
						new APIError("", "", APIError.Type.UNAUTHORIZED))
				.setApiCall(apiCall);
	}

	/**
	 * The call goes into the Bundle via putSerializable, so APICall and everything it holds must
	 * be Serializable.
	 */
	private static Intent makeApiIntent(final Context context,
			final APICall apiCall) {
		final Intent apiIntent = new Intent(context, APIService.class);

		final Bundle extras = new Bundle();
		extras.putSerializable(API_CALL, apiCall);
		apiIntent.putExtras(extras);

		return apiIntent;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With a null intent no request is made and stopSelf is not reached for this start id.
		if (intent != null) {
			final APICall apiCall = (APICall) intent.getExtras()
					.getSerializable(API_CALL);

			performRequest(apiCall, new Responder() {
				@Override
				public void setResult(APIEvent<?> event) {
					// Only transport results without an error are parsed; connectivity, 401 and
					// request failures already carry an error and pass straight through.
					if (!event.hasError()) {
						event = parseResult(event, apiCall.mEndpoint);
					}
					// Endpoints with mPostResults false still send the request, but the resulting
					// event is not posted.
					if (apiCall.mEndpoint.mPostResults) {
						PelviRexApplication.getBus().post(
								new APIEvent.ActivityProxy(event));
					}
					// Stops the service once the last call started on it has its result.
					stopSelf(startId);
				}
			});
		}

		// If the process is killed, the system does not recreate the service, so pending calls are
		// dropped rather than retried.
		return Service.START_NOT_STICKY;
	}

	/**
	 * A server error object in the body wins; otherwise the endpoint parses the body into its own
	 * event type, which takes over the status, call and raw response. A parse exception keeps the
	 * original event with a PARSE error.
	 */
	private APIEvent<?> parseResult(APIEvent<?> result, APIEndpoint apiEndpoint) {

		int code = result.mCode;
		String response = result.getResponse();

		APIError error = JSONHelper.parseError(response);
		APIEvent<?> event;
		if (error != null) {
			event = result.setError(error);
		} else {
			try {
				event = apiEndpoint.parseResult(response);
				event.mCode = code;
				event.mApiCall = result.mApiCall;
				event.mResponse = result.mResponse;
			} catch (Exception e) {
				Log.e(TAG, "API parse error", e);
				result.setError(new APIError(APIError.Type.PARSE));
				event = result;
			}

			// Checked after parsing, for the parsed event and the fallback alike, so a non-2xx
			// status replaces a PARSE error. Example: code 404 with no error object gives
			// APIError.getByStatusCode(404).
			if (!isSuccess(code))
				event.setError(APIError.getByStatusCode(code));
		}

		return event;
	}

	private static boolean isSuccess(int code) {
		// Example: 204 counts as success, while 301 does not, and redirects are never followed.
		return code >= 200 && code < 300;
	}

	/**
	 * Get parameters to authorize barcode data from qr code.
	 * @param code {@link String}
	 */
	public static APICall getAuthorizeAPICall(String code) {
		// Sends the scanned code as qr_code; unlike the other factories it adds no session_code.
		Log.e(TAG, "getAuthorizeAPICall");
		Map<String, String> params = new HashMap<String, String>();
		params.put("m", METHOD_AUTHORIZE);
		params.put("qr_code", code);
		return new APICall(APIEndpoint.AUTHORIZE, params);
	}

	public static APICall getPersonsListAPICall() {
		Log.e(TAG, "getPersonsListAPICall");
		Map<String, String> params = new HashMap<String, String>();
		params.put("m", METHOD_GETPERSONS);
		// The session ID is read when the call is built, so a call built before a new login still
		// carries the old session.
		params.put("session_code", PelviRexApplication.get().getCurrentUser().getSessionID());
		return new APICall(APIEndpoint.GET_PERSONS, params);
	}

	public static APICall getPhoneNumbersListAPICall() {
		Log.e(TAG, "getPhoneNumbersListAPICall");
		Map<String, String> params = new HashMap<String, String>();
		params.put("m", METHOD_GETPHONENUMBERS);
		params.put("session_code", PelviRexApplication.get().getCurrentUser().getSessionID());
		return new APICall(APIEndpoint.GET_PHONENUMBERS, params);
	}

	public static APICall getContactsListAPICall() {
		Log.e(TAG, "getContactsListAPICall");
		Map<String, String> params = new HashMap<String, String>();
		params.put("m", METHOD_GETCONTACTS);
		params.put("session_code", PelviRexApplication.get().getCurrentUser().getSessionID());
		return new APICall(APIEndpoint.GET_CONTACTS, params);
	}

	public static APICall getInternalNumbersListAPICall() {
		Log.e(TAG, "getInternalNumbersListAPICall");
		Map<String, String> params = new HashMap<String, String>();
		params.put("m", METHOD_GETINTERNALNUMBERS);
		params.put("session_code", PelviRexApplication.get().getCurrentUser().getSessionID());
		// The filter value "1" and the endpoint are the only differences from
		// getInternalNumbersListSimpleAPICall.
		params.put("il_filter", "1");
		return new APICall(APIEndpoint.GET_INTERNALNUMBERS, params);
	}

	public static APICall getInternalNumbersListSimpleAPICall() {
		Log.e(TAG, "getInternalNumbersListSimpleAPICall");
		Map<String, String> params = new HashMap<String, String>();
		params.put("m", METHOD_GETINTERNALNUMBERS);
		params.put("session_code", PelviRexApplication.get().getCurrentUser().getSessionID());
		return new APICall(APIEndpoint.GET_INTERNALNUMBERS_SIMPLE, params);
	}

	public static APICall getCustomPhoneNumbers() {
		Log.e(TAG, "getInternalNumbersListSimpleAPICall");
		Map<String, String> params = new HashMap<String, String>();
		params.put("m", METHOD_GET_CUSTOM_NUMBERS);
		params.put("session_code", PelviRexApplication.get().getCurrentUser().getSessionID());
		return new APICall(APIEndpoint.GET_CUSTOM_NUMBERS, params);
	}

	public static APICall getBalanceAPICall() {
		Log.v(TAG, "getBalanceAPICall");
		Map<String, String> params = new HashMap<String, String>();
		params.put("m", METHOD_GETBALANCE);
		params.put("session_code", PelviRexApplication.get().getCurrentUser().getSessionID());
		return new APICall(APIEndpoint.GET_BALANCE, params);
	}

	public static APICall updateMappingAPICall(Map<String, String> calledMap) {
		Log.v(TAG, "updateMappingAPICall");
		Map<String, String> params = new HashMap<String, String>();
		params.put("m", METHOD_UPDATEMAPPINGS);
		params.put("session_code", PelviRexApplication.get().getCurrentUser().getSessionID());
		// Exactly these five keys are copied; any key missing from calledMap becomes a null value
		// in params.
		params.put("source_number", calledMap.get("source_number"));
		params.put("clid_number", calledMap.get("clid_number"));
		params.put("pelvirex_inbound_did", calledMap.get("pelvirex_inbound_did"));
		params.put("target", calledMap.get("target"));
		params.put("target_type", calledMap.get("target_type"));

		// Only the keys are logged, so the numbers themselves stay out of the log.
		Log.d(TAG, "keys: " + params.keySet());
		return new APICall(APIEndpoint.UPDATE_MAPPING, params);
	}

	public static APICall getSipDeviceList() {
		Log.v(TAG, "getSipDeviceList");
		Map<String, String> params = new HashMap<String, String>();
		params.put("m", METHOD_GET_SIP_DEVICE_LIST);
		params.put("session_code", PelviRexApplication.get().getCurrentUser().getSessionID());
		return new APICall(APIEndpoint.GET_SIP_DEVICE_LIST, params);
	}

	public static APICall getSipDeviceListStatus() {
		Log.v(TAG, "getSipDeviceList");
		Map<String, String> params = new HashMap<String, String>();
		params.put("m", METHOD_GET_SIP_DEVICE_STATUS_LIST);
		params.put("session_code", PelviRexApplication.get().getCurrentUser().getSessionID());
		return new APICall(APIEndpoint.GET_SIP_DEVICE_LIST_STATUS, params);
	}

	public static APICall sendGCMTokenToApi(String regId, String deviceName,
			boolean isActive) {
		Log.v(TAG, "getSipDeviceList");
		Map<String, String> params = new HashMap<String, String>();
		params.put("m", METHOD_SEND_GCM_TOKEN);
		params.put("session_code", PelviRexApplication.get().getCurrentUser().getSessionID());
		// The registration id is prefixed with "AND-", and isActive is sent as "on" or "off".
		params.put("push_token_id", "AND-" + regId);
		params.put("device_username", deviceName);
		params.put("push_token_status", isActive ? "on" : "off");
		return new APICall(APIEndpoint.SEND_GCM_TOKEN_TO_API, params);
	}

	/**
	 * The event must carry an error, or reading its type throws NullPointerException. With
	 * mTryAgain the button restarts the same call through makeApiIntent, skipping the login check
	 * in call(); with mFinishActivity the activity is closed after the dialog is dismissed.
	 */
	public static AlertDialog getErrorDialog(final Activity activity,
			final APIEvent<?> event) {
		APIError error = event.getError();
		final int tryAgainId = error.mType.mTryAgain ? R.string.try_again
				: R.string.error_confirm;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(error.mTitle)
				.setMessage(error.mMessage)
				.setPositiveButton(tryAgainId,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								if (event.mError.mType.mTryAgain) {
									activity.startService(makeApiIntent(
											activity, event.mApiCall));
								}
								dialog.dismiss();
								if (event.mError.mType.mFinishActivity) {
									activity.finish();
								}
							}
						});
		AlertDialog alert = builder.create();
		// Cancelling with back or an outside touch runs this empty listener, so the call is
		// neither retried nor is the activity finished.
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		return alert;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Registration here and removal in onDestroy tie the bus subscription to the service's
		// lifetime rather than to each start.
		PelviRexApplication.getBus().register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		PelviRexApplication.getBus().unregister(this);
	}

	private void performRequest(final APICall apiCall, final Responder responder) {
		final APIEndpoint endpoint = apiCall.mEndpoint;

		// When offline, checkConnectivity has already delivered a CONNECTION error through the
		// responder, so this start still ends in stopSelf.
		if (!checkConnectivity(responder, endpoint, apiCall)) {
			return;
		}

		final String url = endpoint.getUrl();
		Log.e(TAG, "API currCall: " + endpoint.mMethod + " " + url);
		Log.e(TAG, "POST body keys: " + (apiCall.mRequestData != null
				? apiCall.mRequestData.keySet() : null));

		// doInBackground runs on a worker thread; onPostExecute calls the responder on the main
		// thread, so parsing and bus posting happen there.
		AsyncTask<String, Void, APIEvent<?>> task = new AsyncTask<String, Void, APIEvent<?>>() {
			@Override
			protected APIEvent<?> doInBackground(String... params) {
				// A fresh event of the endpoint's type is made for each request and tagged with
				// the call before anything can fail, so every return path carries the call.
				final APIEvent<?> event = endpoint.getEvent();
				event.setApiCall(apiCall);
				try {
					long t = System.currentTimeMillis();

					HttpRequest request = HttpRequest.post(url);
					request.userAgent(PelviRexApplication.get().getUserAgent());

					// A redirect response is returned as is, and its 3xx status then fails
					// isSuccess.
					request.followRedirects(false);

					if (apiCall.mRequestData != null) {
						request.form(apiCall.mRequestData);
						// body() sends the request and reads the whole response, so the later
						// code() calls read the status already received.
						String responseBody = request.body();

						if (PelviRexApplication.inDebug()) {
							long t2 = System.currentTimeMillis();
							Log.d(TAG, "Response code: " + request.code());
							Log.d(TAG, "Response body: " + responseBody);
							Log.d(TAG, "Request time: " + (t2 - t) + "ms");
						}

						final int code = request.code();
						// A 401 becomes an Unauthorized event, with a logout, unless a login is in
						// progress, in which case it is passed on as an ordinary status. Example:
						// expired session, code 401, not logging in, gives Unauthorized.
						return code == INVALID_LOGIN_CODE
								&& !PelviRexApplication.get().isLoggingIn() ? getUnauthorizedEvent(apiCall)
								: event.setCode(code).setResponse(responseBody);

					} else {
						// Without form data no request is sent and the event gets a PARSE error.
						return event.setError(new APIError(
								APIError.Type.PARSE));
					}

				} catch (HttpRequest.HttpRequestException e) {
					// Both branches return a PARSE error to the caller; only the logged message
					// and throwable differ.
					String message;
					if (e.getCause() != null) {
						e.getCause().printStackTrace();
						message = "ERROR: IOException from request";
						Log.e(TAG, message, e.getCause());
					} else {
						e.printStackTrace();
						message = "ERROR: API error";
						Log.e(TAG, message, e);
					}

					return event.setError(new APIError(
							APIError.Type.PARSE));
				}
			}

			@Override
			protected void onPostExecute(APIEvent<?> result) {
				responder.setResult(result);
			}
		};

		// Newer versions use the thread pool so separate calls can run at the same time instead of
		// one after another.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
			task.execute();
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Receives the single result of one started command; both the network path and the offline
	 * path end here.
	 */
	private static interface Responder {
		public void setResult(APIEvent<?> event);
	}

	/**
	 * Returns false only after the responder has already received a CONNECTION error event; true
	 * means no result has been delivered yet.
	 */
	private boolean checkConnectivity(Responder responder,
			APIEndpoint apiEndpoint, APICall apiCall) {
		boolean connected = true;

		final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo == null || !netInfo.isConnected()) { // no connection
			responder.setResult(apiEndpoint
					.getEvent()
					.setApiCall(apiCall)
					.setError(new APIError(APIError.Type.CONNECTION)));
			connected = false;
		}
		return connected;
	}
}
