/*
 * Runs a phone dialpad screen. Key presses build a number in a text field, and each change updates
 * the chosen caller ID label, the matching contact or internal-extension names and, past seven
 * characters, a one-time dialing-rule rewrite. Pressing call either opens a chooser when one
 * extension belongs to several internal numbers, or checks the user's account settings. It then
 * fills the shared mMappingMap and sends an update-mapping request. The MappingUpdate reply, if it
 * came from this activity, dials mPhoneNumberTarget through CallUtil with that same map and then
 * clears the target. Internal numbers load on a worker thread when the view is created, and the
 * account balance is requested on every resume and shown when the BalanceShow event arrives.
 */
package com.pelvirex.mobile.app.ui.home;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.pelvirex.mobile.app.Constants;
import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.api.APIError;
import com.pelvirex.mobile.app.api.APIEvent;
import com.pelvirex.mobile.app.api.APIService;
import com.pelvirex.mobile.app.db.DatabaseManager;
import com.pelvirex.mobile.app.model.InternalNumber;
import com.pelvirex.mobile.app.model.RecentCallEntry;
import com.pelvirex.mobile.app.model.Typefaces;
import com.pelvirex.mobile.app.model.User;
import com.pelvirex.mobile.app.sip.AccountManager;
import com.pelvirex.mobile.app.sip.SipManager;
import com.pelvirex.mobile.app.ui.BaseActivity;
import com.pelvirex.mobile.app.ui.BaseFragment;
import com.pelvirex.mobile.app.ui.SipCallActivity;
import com.pelvirex.mobile.app.ui.dialogs.InternalNumberChoiseDialog;
import com.pelvirex.mobile.app.ui.settings.SettingsCallerIDSetupActivity;
import com.pelvirex.mobile.app.utils.CallUtil;
import com.pelvirex.mobile.app.utils.Utils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The fragment itself is the click, long-click, preference-change and text-change listener for its
 * own views, so each handler below switches on the view id or acts on the single number field.
 */
public class HomeDialpadFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener, SharedPreferences.OnSharedPreferenceChangeListener, TextWatcher {

    private static final boolean DBG = false;
    private static final boolean VDBG = false;
    private static final String LOG_TAG = "HomeDialpadActivity";

    /**
     * Built in onCreateView only after rootView is inflated, because its field initializers look
     * views up in rootView.
     */
    private ViewHolder mViewHolder;
    /**
     * Mirrors the visibility of the key area; enableDialer and disableDialer keep the two in step.
     */
    private boolean mDialerEnabled;

    /**
     * Digits and dots of the number being dialed. It is set before a mapping request, read when
     * the reply arrives to decide whether to dial, and set to null after dialing.
     */
    private String mPhoneNumberTarget = null;
    private String mPelviRexObjectIdTarget = null;

    /**
     * Caller ID last picked by findCLIbyLCDnumber for the typed number and shown in the CLI label.
     */
    private String mChosenCLIout = "";

    /**
     * Null until the worker thread in loadInternalNumbers finishes; every lookup treats null as no
     * matches.
     */
    private ArrayList<InternalNumber> mInternalNumbers;
    /**
     * Same view id as ViewHolder.dialNumContactName, so contact names and extension names share
     * one label and the last writer wins.
     */
    private TextView mInternalNumbersTextView;
    private View rootView;

    /**
     * This map is reused for every mapping request. Each request clears it first, so no key of an
     * earlier call stays in it.
     */
    private Map<String, String> mMappingMap = new HashMap<String, String>();

    private MediaPlayer mPlayer;
    /**
     * Makes the dialing-rule rewrite run once per number; it is cleared when the field is emptied
     * or a paste replaces the text.
     */
    private boolean isDialingRulesChecked = false;

    /**
     * The number as typed before the dialing-rule rewrite. It stays null until applyReplace first
     * sets it; from then on, key presses append to it and deletes trim it. It is used to match
     * contacts by the typed form.
     */
    private String mOriginalNumber;

    private TextView mTextDialCLIdisplay;

    /**
     * Prefix for the speed-dial preference keys; the slot number is appended, so slot 3 reads
     * "speedDialSlot3".
     */
    public static final String PREFERENCE_SPEED_DIAL_SLOT = "speedDialSlot";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters here: ViewHolder needs rootView, prepareListeners needs ViewHolder,
        // and the text watcher and focus need the number field to exist.
        rootView = inflater.inflate(R.layout.home_dialpad, container, false);

        mTextDialCLIdisplay = (TextView) rootView.findViewById(R.id.textDialCLI);
        // Tapping the caller ID label opens the caller ID setup screen.
        mTextDialCLIdisplay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(getActivity(), SettingsCallerIDSetupActivity.class));
            }
        });

        mInternalNumbersTextView = (TextView) rootView.findViewById(R.id.internal_numbers_text);

        // The light font goes to every view first; the balance label is then set to bold on its
        // own so that the blanket font does not override it.
        Utils.setFontToViewGroup((ViewGroup) rootView, Typefaces.get(getActivity(), "OpenSans-Light.ttf"));

        TextView textDialBalanceView = (TextView) rootView.findViewById(R.id.textDialBalance);
        textDialBalanceView.setTypeface(null, Typeface.BOLD);

        mViewHolder = new ViewHolder();
        mDialerEnabled = true;
        prepareListeners();
        // With input type TYPE_NULL the field takes no input-method typing, so text arrives only
        // through the dialpad keys, paste and setText.
        mViewHolder.phoneNumber.setInputType(InputType.TYPE_NULL);

        mViewHolder.phoneNumber.addTextChangedListener(this);
        mViewHolder.phoneNumber.requestFocus();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        prefs.registerOnSharedPreferenceChangeListener(this);
        applySettings(prefs);

        // Set Screen name for Analytics
        PelviRexApplication.getGaTracker().set(Fields.SCREEN_NAME, "Dialpad");

        // Starts the background load; names for the current text appear only once the posted
        // result runs.
        loadInternalNumbers();

        // A tel: link (DIAL or VIEW) that opened the home screen fills in its number.
        if (savedInstanceState == null) {
            // Skipped when state is restored, so a recreated view does not refill the field from
            // the same launching intent.
            parseIntent(getActivity().getIntent());
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Send "dialpad" hit to our Analytics.
        PelviRexApplication.getGaTracker().send(MapBuilder.createAppView().build());

    }

    @Override
    public void onResume() {
        super.onResume();
        // The label and the balance are refreshed on each resume, so changes made in the caller ID
        // setup screen show once the user returns.
        setTextDialCLIdefault();
        getBalanceForTextView();

        //Check if the account is registered.
        AccountManager accountManager = AccountManager.getInstance();
        // Registration is attempted only when the current account is not registered; any exception
        // is swallowed, so resuming continues regardless.
        if (!accountManager.isCurrentAccountRegistered()) {
            try {
                AccountManager.getInstance().registerAccount(AccountManager.getInstance().getCurrentAccount());
            } catch (Exception e) {
            }
        }

        //Sips checking
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Runs 1000 ms after resume on the thread that created the Handler; until then the
                // VoIP button keeps its previous enabled state.
                if (SipManager.getInstance().isSipCallsAvailable()) {
                    Utils.enableView(rootView.findViewById(R.id.button_call_voip));
                } else {
                    Utils.disableView(rootView.findViewById(R.id.button_call_voip));
                }

            }
        }, 1000);

        CallUtil callUtil = new CallUtil(getActivity());
        // Unlike the VoIP check, the regular call button is enabled or disabled at once, depending
        // on whether telephony is available.
        if (callUtil.isTelephonyAwailable()) {
            Utils.enableView(rootView.findViewById(R.id.ButtonCall));
        } else {
            Utils.disableView(rootView.findViewById(R.id.ButtonCall));
        }

    }

    /**
     * Prefers the outbound caller ID and falls back to the formatted local access number. If both
     * are empty the label keeps whatever text it already had.
     */
    private void setTextDialCLIdefault() {
        User user = PelviRexApplication.get().getCurrentUser();
        if (!user.isEmptySet(user.getCLIOutbound())) {
            mTextDialCLIdisplay.setText("CLI: " + user.getCLIOutbound());
        } else if (!user.isEmptySet(user.getLocalAccessNumberFormatted())) {
            mTextDialCLIdisplay.setText("CLI: " + user.getLocalAccessNumberFormatted());
        }

    }

    /**
     * Handles the reply to the balance request. A non-null result such as "12.50" is shown as
     * "$12.50". Connection and parse errors also open an error dialog, and every error shows a
     * toast with its message.
     */
    @Subscribe
    public void onBalanceShow(APIEvent.BalanceShow event) {
        if (!event.hasError()) {
            String balance = event.getResult();

            if (balance != null) {
                setBalanceTextView(balance);
            }
        } else {

            APIError err = event.getError();

            if (err.mType == APIError.Type.CONNECTION || err.mType == APIError.Type.PARSE) {
                APIService.getErrorDialog(getActivity(), event).show();
            }

            Toast.makeText(getActivity(), "ERROR: " + err.mMessage, Toast.LENGTH_LONG).show();
        }
    }

    private void getBalanceForTextView() {
        // Sends the request only for a logged-in user; the result arrives later through
        // onBalanceShow.
        if (PelviRexApplication.get().isUserLoggedIn()) {
            APIService.call(getActivity(), APIService.getBalanceAPICall());
        }
    }

    private void setBalanceTextView(String balance) {
        TextView textDialBalance = (TextView) rootView.findViewById(R.id.textDialBalance);
        textDialBalance.setText("$" + balance);
    }

    /**
     * Handles a plain call press. It strips everything but digits and dots, so "+1 (555) 123-4567"
     * becomes "15551234567", and stores the raw input as the redial number. It then checks
     * authorization, the identify caller ID and the local access number in that order. The first
     * failure shows a dialog and stops; only when all three pass is the mapping request sent.
     */
    private void checkIfPSTNorPELVIREX(String number) {

        mPhoneNumberTarget = number.replaceAll("[^0-9.]", "");
        User user = PelviRexApplication.get().getCurrentUser();
        // Save latest dialed number
        user.setRedialNumber(number);
        PelviRexApplication.get().saveUser();

        // Check if the user is authorized
        if (!user.isAuthorized()) {
            notifyUser(getString(R.string.account_error), getString(R.string.user_is_not_authorized));
        } else if (user.isEmptySet(user.getCLIIdentify())) {
            notifyUser(getString(R.string.account_error), getString(R.string.cell_number_is_not_selected));
        } else if (user.isEmptySet(user.getLocalAccessNumber())) {
            notifyUser(getString(R.string.account_error), getString(R.string.local_number_is_not_selected));
            // Continue if all parameters are valid
        } else {
            prepareDataAndAssignMapping(mPhoneNumberTarget);
        }
    }

    /**
     * Reads all internal numbers off the UI thread and then posts the result to a Handler created
     * on the calling thread. Because onCreateView calls it, the post lands on the main thread,
     * where views may be touched.
     */
    private void loadInternalNumbers() {
        final Handler handler = new Handler();

        Thread loadMappingThread = new Thread(new Runnable() {

            @Override
            public void run() {
                final Map<String, InternalNumber> internalNumbersMap = DatabaseManager.getInstance().getAllInternalNumbers();
                // use handler to apply the result on the UI thread
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The TreeMap orders entries by key with the numbers-then-words
                        // comparator, so the list and the chooser show extensions in that order.
                        Map<String, InternalNumber> sortedMap = new TreeMap<String, InternalNumber>(Utils.numbersThenWordsComparator);
                        sortedMap.putAll(internalNumbersMap);

                        mInternalNumbers = new ArrayList<InternalNumber>(sortedMap.values());

                        // Refreshes the extension names for whatever was typed while the load was
                        // running.
                        if (mViewHolder != null && mViewHolder.phoneNumber != null) {
                            showInterlinkContacts(mViewHolder.phoneNumber.getText().toString());
                        }

                        // When an earlier call press left a target that matches an extension key,
                        // the extension mapping path starts as soon as the data arrives.
                        if (internalNumbersMap.size() > 0 && internalNumbersMap.get(mPhoneNumberTarget) != null) {
                            prepareDataAndAssignMapping(internalNumbersMap.get(mPhoneNumberTarget));
                        }
                    }
                });
            }
        });
        // The database read runs on the new thread; the block posted to handler runs on the
        // thread calling loadInternalNumbers.
        loadMappingThread.start();
    }

    /**
     * Builds the mapping for a typed number. The branch tests the length of mPhoneNumberTarget:
     * fewer than five characters, such as "1234", is sent as an internal object with the internal
     * caller ID, while "5551234" is sent as a public-network number. The map is sent at the end in
     * both cases.
     */
    private void prepareDataAndAssignMapping(String number) {
        User user = PelviRexApplication.get().getCurrentUser();
        mMappingMap.clear();
        // The same map is later passed to CallUtil.callNumber when the reply arrives, so its
        // contents at this point travel with the dialed call.
        mMappingMap.put("source_number", user.getCLIIdentify());
        mMappingMap.put("pelvirex_inbound_did", user.getLocalAccessNumber());

        // If the input contains less than 5 digits, assume the extension was selected,
        // otherwise assume a telephone number was selected
        if (mPhoneNumberTarget.length() < 5) {
            mMappingMap.put("target_type", Constants.CALL_NUMBER_TYPE_PELVIREX_OBJECT);
            mMappingMap.put("clid_number", user.getCLIInternal() != null ? user.getCLIInternal() : user.getCLIIdentify());
            mMappingMap.put("target", number);
        } else {
            mMappingMap.put("target_type", Constants.CALL_NUMBER_TYPE_PSTN);
            // The outbound caller ID is used first, falling back to the identify caller ID; a
            // match from the multi-caller-ID list found for the target then replaces it.
            mMappingMap.put("clid_number", user.getCLIOutbound() != null ? user.getCLIOutbound() : user.getCLIIdentify());
            if (user.getCLIOutboundMulti() != null && user.getCLIOutboundMulti().size() > 0) {
                String matchedCli = Utils.findMatchedNumberByMobile(mPhoneNumberTarget, user.getCLIOutboundMulti());
                if (matchedCli != null) {
                    mMappingMap.put("clid_number", matchedCli);
                }
            }
            Cursor c = null;
            try {
                // Scans every phone row in the contacts provider. If the cursor is null or empty,
                // reading the first row throws and the catch handles it, so the request still goes
                // out, only without contact_name.
                c = getActivity().getContentResolver().query(Phone.CONTENT_URI, null, null, null, null);
                int nameFieldColumnIndex = c.getColumnIndex(Contacts.DISPLAY_NAME);
                int numberFieldColumnIndex = c.getColumnIndex(Phone.NUMBER);
                c.moveToFirst();

                // The pre-rewrite number is sent only when one was recorded and is non-empty.
                if (mOriginalNumber != null && mOriginalNumber.length() > 0) {
                    mMappingMap.put("original_number", mOriginalNumber);
                }

                do {
                    String name = c.getString(nameFieldColumnIndex);
                    String cell = c.getString(numberFieldColumnIndex);

                    // Stored numbers are reduced to digits and dots before comparing, so
                    // "555-1234" matches either the digits being dialed or the typed form. The
                    // first matching row supplies the name.
                    if ((cell.replaceAll("[^0-9.]", "").equals(number)) || (cell.replaceAll("[^0-9.]", "")).equals(mOriginalNumber)) {
                        mMappingMap.put("contact_name", name);
                        break;
                    }
                } while (c.moveToNext());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            // Prepare target number
            mMappingMap.put("target", mPhoneNumberTarget);

            // The thumbnail id is looked up by the digits-only target and sent as the image field.
            String id = Utils.getContactThumbnailId(mPhoneNumberTarget, this.getActivity());
            mMappingMap.put("image", id);

        }
        // Update destination mapping for this account
        APIService.call(getActivity(), APIService.updateMappingAPICall(mMappingMap));

    }

    /**
     * Builds the mapping for one chosen internal number. The extension becomes mPhoneNumberTarget,
     * which the reply later dials, while the map's target is the item's mapping id along with its
     * hash key. This path checks only the identify caller ID and the local access number, not
     * authorization.
     */
    private void prepareDataAndAssignMapping(InternalNumber item) {
        User user = PelviRexApplication.get().getCurrentUser();

        mPhoneNumberTarget = item.getExtensionNumber();
        // Save latest dialed number
        user.setRedialNumber(mPhoneNumberTarget);
        PelviRexApplication.get().saveUser();

        if (user.isEmptySet(user.getCLIIdentify())) {
            notifyUser(getString(R.string.account_error), getString(R.string.cell_number_is_not_selected));
        } else if (user.isEmptySet(user.getLocalAccessNumber())) {
            notifyUser(getString(R.string.account_error), getString(R.string.local_number_is_not_selected));
            // Continue if all parameters are valid
        } else {

            mMappingMap.clear();
            mMappingMap.put("source_number", user.getCLIIdentify());
            mMappingMap.put("pelvirex_inbound_did", user.getLocalAccessNumber());

            // call_type is set only on this path.
            mMappingMap.put("call_type", String.valueOf(0));
            mMappingMap.put("target_type", Constants.CALL_NUMBER_TYPE_PELVIREX_OBJECT);
            mMappingMap.put("clid_number", user.getCLIInternal() != null ? user.getCLIInternal() : user.getCLIIdentify());

            Log.v(LOG_TAG, "mPelviRexObjectIdTarget " + item.getMappingID());
            mMappingMap.put("target", item.getMappingID());
            mMappingMap.put("hash_key", item.getHashKey());

            // The contact name is the mapping data, with the interlink name in brackets unless the
            // entry is the user's own interlink; for example "Reception" in "Branch" gives
            // "Reception (Branch)".
            String name = item.getMappingData() + (item.getInterlinkName().equals(InternalNumber.MY_INTERLINK_NAME) ? "" : " (" + item.getInterlinkName() + ")");
            mMappingMap.put("contact_name", name);
            mMappingMap.put("image", item.getMappingType());

            // Update destination mapping for this account
            APIService.call(getActivity(), APIService.updateMappingAPICall(mMappingMap));
        }
    }

    /**
     * Handles the reply to the mapping request. Replies for other activities are ignored by
     * comparing activity ids. Only a true result with a target still set places the call; a false
     * or null result does nothing, and errors are reported the same way as for the balance
     * request.
     */
    @Subscribe
    public void onMappingUpdate(APIEvent.MappingUpdate event) {
        // Do this only, if this activity executed the API-call
        if (event.mApiCall.mActivityid == ((BaseActivity) getActivity()).mActivityid) {

            if (!event.hasError()) {

                Boolean resultOfUpdate = event.getResult();

                if (resultOfUpdate != null && resultOfUpdate && mPhoneNumberTarget != null) {
                    callNumberAndFinish(mPhoneNumberTarget);
                }
            } else {
                APIError err = event.getError();

                if (err.mType == APIError.Type.CONNECTION || err.mType == APIError.Type.PARSE) {
                    APIService.getErrorDialog(getActivity(), event).show();
                }

                Toast.makeText(getActivity(), "ERROR: " + err.mMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void callNumberAndFinish(String number) {
        // The same map built for the request is handed to callNumber together with the number.
        CallUtil cu = new CallUtil(getActivity().getBaseContext());
        cu.callNumber(number, mMappingMap);
        mPhoneNumberTarget = null; // dialled once: another tab's mapping reply must not dial it again
    }

    /**
     * Parsing intent data.
     *
     * @param intent
     */
    private void parseIntent(Intent intent) {
        // Accepts only VIEW or DIAL intents whose data uses the tel scheme. "tel:5551234" yields
        // "5551234", which goes into the field without placing a call.
        if (Intent.ACTION_VIEW.equals(intent.getAction())
                || Intent.ACTION_DIAL.equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null) {
                String scheme = data.getScheme();
                if (scheme != null && scheme.equals("tel")){
                    String number = intent.getData().getSchemeSpecificPart();
                    if (number != null) {
                        dialNumber(number);
                    }
                }
            }
        }
    }

    private void prepareListeners() {
        // Taps go to onClick and long presses to onLongClick; both switch on the view id.
        mViewHolder.button0.setOnClickListener(this);
        mViewHolder.button1.setOnClickListener(this);
        mViewHolder.button2.setOnClickListener(this);
        mViewHolder.button3.setOnClickListener(this);
        mViewHolder.button4.setOnClickListener(this);
        mViewHolder.button5.setOnClickListener(this);
        mViewHolder.button6.setOnClickListener(this);
        mViewHolder.button7.setOnClickListener(this);
        mViewHolder.button8.setOnClickListener(this);
        mViewHolder.button9.setOnClickListener(this);
        mViewHolder.buttonHash.setOnClickListener(this);
        mViewHolder.buttonStar.setOnClickListener(this);
        mViewHolder.buttonDelete.setOnClickListener(this);
        rootView.findViewById(R.id.ButtonCall).setOnClickListener(this);
        rootView.findViewById(R.id.button_call_voip).setOnClickListener(this);
        mViewHolder.phoneNumber.setOnLongClickListener(this);
        mViewHolder.button1.setOnLongClickListener(this);
        mViewHolder.button2.setOnLongClickListener(this);
        mViewHolder.button3.setOnLongClickListener(this);
        mViewHolder.button4.setOnLongClickListener(this);
        mViewHolder.button5.setOnLongClickListener(this);
        mViewHolder.button6.setOnLongClickListener(this);
        mViewHolder.button7.setOnLongClickListener(this);
        mViewHolder.button8.setOnLongClickListener(this);
        mViewHolder.button9.setOnLongClickListener(this);
        mViewHolder.buttonDelete.setOnLongClickListener(this);
        mViewHolder.phoneNumber.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each tap starts a short vibration on a new thread, so the vibrator call does not hold up
        // handling of the key.
        final Vibrator vibrator = (Vibrator) getActivity().getSystemService(BaseActivity.VIBRATOR_SERVICE);
        Thread vibrate = new Thread() {

            @Override
            public void run() {
                vibrator.vibrate(Constants.DEFAULT_VIBRATION_LENGTH);
            }
        };
        vibrate.start();

        switch (v.getId()) {

            // Tapping the field only makes the cursor visible; since input type is TYPE_NULL, this
            // gives no keyboard.
            case R.id.EditTextPhoneNumber:
                mViewHolder.phoneNumber.setCursorVisible(true);
                break;

            case R.id.ButtonDelete:
                onDeletePressed();
                break;

            case R.id.Button1:
                playDTMF(R.raw.dtmf_1);
                onCharacterPressed('1');
                break;

            case R.id.Button2:
                playDTMF(R.raw.dtmf_2);
                onCharacterPressed('2');
                break;

            case R.id.Button3:
                playDTMF(R.raw.dtmf_3);
                onCharacterPressed('3');
                break;

            case R.id.Button4:
                playDTMF(R.raw.dtmf_4);
                onCharacterPressed('4');
                break;

            case R.id.Button5:
                playDTMF(R.raw.dtmf_5);
                onCharacterPressed('5');
                break;

            case R.id.Button6:
                playDTMF(R.raw.dtmf_6);
                onCharacterPressed('6');
                break;

            case R.id.Button7:
                playDTMF(R.raw.dtmf_7);
                onCharacterPressed('7');
                break;

            case R.id.Button8:
                playDTMF(R.raw.dtmf_8);
                onCharacterPressed('8');
                break;

            case R.id.Button9:
                playDTMF(R.raw.dtmf_9);
                onCharacterPressed('9');
                break;

            case R.id.ButtonStar:
                playDTMF(R.raw.dtmf_star);
                onCharacterPressed('*');
                break;

            case R.id.Button0:
                playDTMF(R.raw.dtmf_0);
                onCharacterPressed('0');
                break;

            case R.id.ButtonHash:
                playDTMF(R.raw.dtmf_hash);
                onCharacterPressed('#');
                break;
            case R.id.ButtonCall:
                // With text present, an extension matched by more than one internal number opens
                // the chooser; zero or one match goes through checkIfPSTNorPELVIREX, which treats
                // inputs under five characters as extensions.
                if (mViewHolder.phoneNumber.getText().length() != 0) {
                    ArrayList<InternalNumber> numbersList = getInterlinksForCurrentNumber(mViewHolder.phoneNumber.getText().toString());
                    if (numbersList.size() > 1) {
                        showNumberChoiseDialog(numbersList);
                    } else {
                        checkIfPSTNorPELVIREX(mViewHolder.phoneNumber.getText().toString());
                    }

                } else {
                    // Get last dialed number and reset the text back
                    User user = PelviRexApplication.get().getCurrentUser();
                    // An empty field turns the call key into redial: the last saved number is put
                    // back with the cursor at its end, and nothing is dialed until the next press.
                    mViewHolder.phoneNumber.setText(user.getRedialNumber());
                    // Set cursor to the end of the input text
                    mViewHolder.phoneNumber.setSelection(mViewHolder.phoneNumber.getText().length());
                }
                break;
            case R.id.button_call_voip:
                // The VoIP key skips the mapping request entirely and passes a new recent-call
                // entry, with the current time and the typed number, to the SIP call screen.
                if (!TextUtils.isEmpty(mViewHolder.phoneNumber.getText())) {

                    RecentCallEntry entry = new RecentCallEntry();
                    entry.setDate(System.currentTimeMillis());
                    entry.setCallerIDNumber(getString(R.string.default_str));
                    entry.setTargetNumber(mViewHolder.phoneNumber.getText().toString());
                    Intent i = new Intent(getActivity(), SipCallActivity.class);
                    i.putExtra(SipCallActivity.KEY_CALL_ENTRY, entry);
                    getActivity().startActivity(i);
                }
                break;

        }

    }

    /**
     * Deletes one character before the cursor, or the whole selection when one is made. With the
     * cursor at the start and no selection, the text is unchanged.
     */
    private void onDeletePressed() {
        CharSequence cur = mViewHolder.phoneNumber.getText();

        int start = mViewHolder.phoneNumber.getSelectionStart();
        int end = mViewHolder.phoneNumber.getSelectionEnd();

        // mOriginalNumber loses one character per delete but is not shortened below one
        // character here; it is emptied below once the field is empty.
        if (mOriginalNumber != null && mOriginalNumber.length() > 1) {
            mOriginalNumber = mOriginalNumber.substring(0, mOriginalNumber.length() - 1);
        }

        if (start == end) {
            if (start != 0) {
                // For example "12345" with the cursor at 3 becomes "1245", with the cursor at 2.
                cur = cur.subSequence(0, start - 1).toString() + cur.subSequence(start, cur.length()).toString();
                mViewHolder.phoneNumber.setText(cur);
                mViewHolder.phoneNumber.setSelection(start - 1);
            }
        } else {
            cur = cur.subSequence(0, start).toString() + cur.subSequence(end, cur.length()).toString();
            mViewHolder.phoneNumber.setText(cur);
            // end - (end - start) equals start, so the cursor lands where the removed range began;
            // "12345" with 1..3 selected becomes "145" with the cursor at 1.
            mViewHolder.phoneNumber.setSelection((end - (end - start)));
        }

        // Clearing the field re-arms the dialing rules for the next number and clears the name.
        if (cur.length() == 0) {
            mViewHolder.phoneNumber.setCursorVisible(false);
            mViewHolder.dialNumContactName.setText("");
            if (mOriginalNumber != null) {
                mOriginalNumber = "";
            }
            isDialingRulesChecked = false;
        }
    }

    /**
     * Inserts the character at the cursor, replacing any selection, as long as both length limits
     * allow it; "129" with the cursor at 2 and '5' pressed becomes "1259", with the cursor at 3.
     * Every accepted key then gives applyReplace a chance to run.
     */
    private void onCharacterPressed(char character) {

        CharSequence cur = mViewHolder.phoneNumber.getText();

        int maxlen = Constants.DIALPAD_MAX_NUMBER_LENGTH;

        if (cur.length() < maxlen) {
            final int start = mViewHolder.phoneNumber.getSelectionStart();
            final int end = mViewHolder.phoneNumber.getSelectionEnd();

            int len = cur.length();

            // The cursor is hidden when typing starts from an empty field; tapping the field shows
            // it again.
            if (cur.length() == 0) {
                mViewHolder.phoneNumber.setCursorVisible(false);
            }

            if (len < Constants.PHONE_NUMBER_TYPED_MAX_LENGTH) {

                // The typed form grows only once applyReplace has recorded it, so it keeps
                // tracking keys pressed after the rewrite.
                if (mOriginalNumber != null) {
                    mOriginalNumber = mOriginalNumber + character;
                }

                cur = cur.subSequence(0, start).toString() + character + cur.subSequence(end, len).toString();

                mViewHolder.phoneNumber.setText(cur);
                mViewHolder.phoneNumber.setSelection(start + 1);

                applyReplace();
            }
        }
    }

    /**
     * Picks the caller ID to show for the typed text. An empty field restores the default label.
     * Under five characters the internal, then the identify caller ID is used; otherwise a
     * multi-list match, then the outbound, then the identify caller ID. "5551234567" with no multi
     * match and outbound "15550000" shows "CLI: 15550000".
     */
    private void findCLIbyLCDnumber() {
        String typedPhoneNumber = mViewHolder.phoneNumber.getText().toString();
        User user = PelviRexApplication.get().getCurrentUser();

        if (typedPhoneNumber.length() == 0) {
            setTextDialCLIdefault();
            return;
        }

        // If the input contains less than 5 digits, assume the extension was selected,
        // otherwise assume a telephone number was selected
        if (typedPhoneNumber.length() < 5) {

            // If both are empty, mChosenCLIout keeps its previous value, because this branch does
            // not reset it.
            if (!user.isEmptySet(user.getCLIInternal())) {
                mChosenCLIout = user.getCLIInternal();
            } else if (!user.isEmptySet(user.getCLIIdentify())) {
                mChosenCLIout = user.getCLIIdentify();
            }

        } else {

            // Reset first, so that the isEmpty test below can tell whether a multi-list match was
            // found.
            mChosenCLIout = "";
            if (user.getCLIOutboundMulti() != null && user.getCLIOutboundMulti().size() > 0) {

                String matchedCli = Utils.findMatchedNumberByMobile(typedPhoneNumber, user.getCLIOutboundMulti());
                if (matchedCli != null) {
                    mChosenCLIout = matchedCli;
                }
            }

            // If there was not previously found a chosen CLIout from the user array list
            // fill the chosen CLI out with the Primary CLI number
            if (mChosenCLIout != null && mChosenCLIout.isEmpty()) {
                if (!user.isEmptySet(user.getCLIOutbound())) {
                    mChosenCLIout = user.getCLIOutbound();
                } else if (!user.isEmptySet(user.getCLIIdentify())) {
                    mChosenCLIout = user.getCLIIdentify();
                }
            }
        }

        mTextDialCLIdisplay.setText("CLI: " + mChosenCLIout);

    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Acts on every change except one where start, before and count are all zero.
        if (start != 0 || before != 0 || count != 0) {
            // Posted, so the caller ID lookup runs after the current text change has been applied
            // and reads the final field text.
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    findCLIbyLCDnumber();
                }
            });

            // An empty field leaves the name label alone; the delete paths clear it themselves.
            if (mViewHolder.phoneNumber.getText() == null || mViewHolder.phoneNumber.getText().toString().isEmpty()) {
                return;
            } else {
                // Once a typed form is recorded, contacts are looked up by it rather than by the
                // rewritten text in the field.
                if (mOriginalNumber != null && mOriginalNumber.length() > 1) {
                    setContactDisplayNameByNumber(mOriginalNumber);

                } else {
                    setContactDisplayNameByNumber(mViewHolder.phoneNumber.getText().toString());

                }
            }
        }
    }

    /**
     * Returns whether the long press was consumed; false leaves it unconsumed for the framework.
     */
    @Override
    public boolean onLongClick(View view) {
        boolean consumed = true;
        CharSequence cur = mViewHolder.phoneNumber.getText();

        int start = mViewHolder.phoneNumber.getSelectionStart();
        int end = mViewHolder.phoneNumber.getSelectionEnd();

        switch (view.getId()) {
            case R.id.EditTextPhoneNumber:
                // Paste clip to dest num. edit box.
            {
                try {
                    // Older platforms use the text clipboard and newer ones the ClipData
                    // clipboard. Both paste keep only digits, so "+1 (555) 123" pastes as
                    // "1555123". A null clip text throws NullPointerException, which the catch
                    // below swallows.
                    if (!Utils.hasHoneycomb()) {
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(BaseActivity.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            mViewHolder.phoneNumber.setText(clipboard.getText().toString().replaceAll("[^0-9]", ""));
                        }
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) this.getActivity().getSystemService(BaseActivity.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            ClipData data = clipboard.getPrimaryClip();
                            if (data != null) {
                                ClipData.Item item = data.getItemAt(0);
                                if (item != null && mViewHolder != null && mViewHolder.phoneNumber != null) {
                                    mViewHolder.phoneNumber.setText(item.getText().toString().replaceAll("[^0-9]", ""));
                                }
                            }
                        }
                    }
                    // A paste counts as a new number: the rewrite flag is cleared, the cursor
                    // moves to the end, extension names refresh and the rewrite may run again.
                    isDialingRulesChecked = false;
                    mViewHolder.phoneNumber.setSelection(mViewHolder.phoneNumber.getText().length());
                    showInterlinkContacts(mViewHolder.phoneNumber.getText().toString());
                    applyReplace();
                } catch (NullPointerException nullPointerException) {
                }
            }
            consumed = false;
            break;

            case R.id.ButtonDelete:
                // Delete all numbers
                cur = cur.subSequence(end, cur.length());
                mViewHolder.phoneNumber.setText(cur);
                showInterlinkContacts(cur.toString());

                if (cur.length() == 0) {
                    mViewHolder.phoneNumber.setCursorVisible(false);
                    mViewHolder.dialNumContactName.setText("");

                    if (mOriginalNumber != null) {
                        mOriginalNumber = "";
                    }
                    isDialingRulesChecked = false;
                }
                break;

            // long press on number buttons tries speed dial
            case R.id.Button1:
                // Keys 1 to 9 place a speed-dial call when that slot holds a number; otherwise the
                // long press is left unconsumed.
                consumed = trySpeedDial(1);
                break;
            case R.id.Button2:
                consumed = trySpeedDial(2);
                break;
            case R.id.Button3:
                consumed = trySpeedDial(3);
                break;
            case R.id.Button4:
                consumed = trySpeedDial(4);
                break;
            case R.id.Button5:
                consumed = trySpeedDial(5);
                break;
            case R.id.Button6:
                consumed = trySpeedDial(6);
                break;
            case R.id.Button7:
                consumed = trySpeedDial(7);
                break;
            case R.id.Button8:
                consumed = trySpeedDial(8);
                break;
            case R.id.Button9:
                consumed = trySpeedDial(9);
                break;

            case R.id.Button0:
                // long press on the 0 adds "+"
                mViewHolder.phoneNumber.setText(cur.subSequence(0, start) + "+" + cur.subSequence(end, cur.length()));
                consumed = true;
                mViewHolder.phoneNumber.setSelection(start + 1);
                break;

            case R.id.ButtonHash:
                consumed = false;
                break;

            case R.id.ButtonCall:
                consumed = false;
                break;

            default:
                consumed = false;
                break;

        }
        return consumed;
    }

    /**
     * Runs the dialing-rule rewrite once the field holds more than seven characters, for example
     * when the eighth key is pressed, and only once until the flag is cleared. It records the
     * pre-rewrite text as mOriginalNumber, which from then on also collects later key presses.
     */
    private void applyReplace() {
        CharSequence cur = mViewHolder.phoneNumber.getText();
        if (cur.length() > 7) {
            if (!isDialingRulesChecked) {
                isDialingRulesChecked = true;
                final String phoneNumber = cur.toString();
                mOriginalNumber = phoneNumber;
                // Posted to run after the current key handling. The getActivity check skips the
                // rewrite if the fragment has been detached by then. The setText inside triggers
                // onTextChanged again but not a second rewrite, because the flag is already set.
                new Handler().post(new Runnable() {
                    public void run() {
                        if (getActivity() != null) {
                            CallUtil cu = new CallUtil(getActivity().getBaseContext());
                            final String formattedPhoneNumber = cu.rewriteDialingRules(phoneNumber);
                            mViewHolder.phoneNumber.setText(formattedPhoneNumber);
                            mViewHolder.phoneNumber.setSelection(formattedPhoneNumber.length());
                        }
                    }
                });

            }
        }
    }

    /**
     * Its field initializers look views up in rootView when it is constructed, so it must be
     * created after inflation. dialNumContactName is the same view as mInternalNumbersTextView.
     */
    private class ViewHolder {
        public final TextView dialNumContactName = (TextView) rootView.findViewById(R.id.internal_numbers_text);
        public final EditText phoneNumber = (EditText) rootView.findViewById(R.id.EditTextPhoneNumber);
        public final Button button0 = (Button) rootView.findViewById(R.id.Button0);
        public final Button button1 = (Button) rootView.findViewById(R.id.Button1);
        public final Button button2 = (Button) rootView.findViewById(R.id.Button2);
        public final Button button3 = (Button) rootView.findViewById(R.id.Button3);
        public final Button button4 = (Button) rootView.findViewById(R.id.Button4);
        public final Button button5 = (Button) rootView.findViewById(R.id.Button5);
        public final Button button6 = (Button) rootView.findViewById(R.id.Button6);
        public final Button button7 = (Button) rootView.findViewById(R.id.Button7);
        public final Button button8 = (Button) rootView.findViewById(R.id.Button8);
        public final Button button9 = (Button) rootView.findViewById(R.id.Button9);
        public final Button buttonHash = (Button) rootView.findViewById(R.id.ButtonHash);
        public final Button buttonStar = (Button) rootView.findViewById(R.id.ButtonStar);
        public final ImageButton buttonDelete = (ImageButton) rootView.findViewById(R.id.ButtonDelete);
        public final View dialerView = rootView.findViewById(R.id.DialerView);

    }

    private void applySettings(SharedPreferences prefs) {

    }

    /**
     * Reads "speedDialSlot" plus the slot number from the default preferences. A stored number
     * starts an ACTION_CALL intent for "tel:" plus that number and returns true; a missing slot
     * returns false.
     */
    private boolean trySpeedDial(int speedSlot) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String speedDialNumber = prefs.getString(PREFERENCE_SPEED_DIAL_SLOT + speedSlot, null);

        boolean consumed = false;

        if (speedDialNumber != null) {
            Uri callUri = Uri.parse("tel:" + speedDialNumber);
            Intent newCall = new Intent(Intent.ACTION_CALL, callUri);
            startActivity(newCall);
            consumed = true;
        }
        return consumed;
    }

    private void toggleDialer() {
        // Flips between the two states, using mDialerEnabled as the current one.
        if (mDialerEnabled) {
            disableDialer();
        } else {
            enableDialer();
        }
    }

    private void disableDialer() {
        mDialerEnabled = false;
        mViewHolder.dialerView.setVisibility(View.GONE);
    }

    private void enableDialer() {
        mDialerEnabled = true;
        mViewHolder.dialerView.setVisibility(View.VISIBLE);
        // Showing the keys also refocuses the number field, so later setText and selection calls
        // act on the focused field.
        mViewHolder.phoneNumber.requestFocus();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Toast.makeText(getActivity(), "onActivityResult", Toast.LENGTH_SHORT).show();
    }

    /**
     * Fills the field, with the cursor at its end, without dialing. The setText fires
     * onTextChanged, which updates the caller ID label and the name, but applyReplace is not
     * called, so no dialing rule is applied.
     */
    private void dialNumber(String phoneNumberString) {
        enableDialer();
        mViewHolder.phoneNumber.setText(phoneNumberString);
        mViewHolder.phoneNumber.setSelection(mViewHolder.phoneNumber.getText().length());
        mViewHolder.phoneNumber.setSelected(false);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        applySettings(prefs);
    }

    /**
     * Looks the number up through the contacts phone-lookup filter, URI-encoding it first. It
     * returns the display name of the first row, or "" when the cursor is null or empty, and
     * closes the cursor in finally.
     */
    public String getContactDisplayNameByNumber(String number) {

        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

        String name = "";

        ContentResolver contentResolver = getActivity().getContentResolver();
        Cursor contactLookup = contentResolver.query(uri, new String[]{BaseColumns._ID, PhoneLookup.DISPLAY_NAME}, null, null, null);

        try {
            if (contactLookup != null && contactLookup.getCount() > 0) {
                contactLookup.moveToNext();
                name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            }
        } finally {
            if (contactLookup != null) {
                contactLookup.close();
            }
        }

        return name;
    }

    /**
     * When no contact matches, the label falls back to the extension names for the same text,
     * which may also be empty.
     */
    private void setContactDisplayNameByNumber(String number) {
        String contactName = getContactDisplayNameByNumber(number);
        if (!contactName.equals("")) {
            mViewHolder.dialNumContactName.setText(contactName);
        } else {
            showInterlinkContacts(number);
        }
    }

    /**
     * The chooser's selection goes straight into the internal-number mapping path, skipping
     * checkIfPSTNorPELVIREX.
     */
    private void showNumberChoiseDialog(ArrayList<InternalNumber> numbers) {
        new InternalNumberChoiseDialog(getActivity(), numbers, new InternalNumberChoiseDialog.InternalNumberChoiseListener() {

            @Override
            public void onInternalNumberChoise(InternalNumber number) {
                prepareDataAndAssignMapping(number);
            }
        }).show();
    }

    /**
     * Collects every internal number whose extension equals the typed text exactly. Only texts of
     * one to four characters are considered, and the list is empty before the load finishes.
     */
    private ArrayList<InternalNumber> getInterlinksForCurrentNumber(String typedPhoneNumber) {
        ArrayList<InternalNumber> currentNumbers = new ArrayList<InternalNumber>();
        if (mInternalNumbers != null && typedPhoneNumber.length() > 0 && typedPhoneNumber.length() <= 4) {
            for (InternalNumber item : mInternalNumbers) {
                if (typedPhoneNumber.equals(item.getExtensionNumber())) {
                    currentNumbers.add(item);
                }
            }
        }
        return currentNumbers;
    }

    /**
     * Lists the names of all extensions equal to the typed text, joined with the "or" string
     * resource; each non-own entry gets its interlink name in brackets. An empty string is written
     * when nothing matches, which also clears a contact name shown in the same label.
     */
    private void showInterlinkContacts(String typedPhoneNumber) {
        StringBuilder matchedNames = new StringBuilder();

        if (mInternalNumbers != null && typedPhoneNumber.length() > 0 && typedPhoneNumber.length() <= 4) {
            for (InternalNumber item : mInternalNumbers) {
                if (typedPhoneNumber.equals(item.getExtensionNumber())) {
                    if (matchedNames.length() > 0) {
                        matchedNames.append(getResources().getString(R.string.or));
                        matchedNames.append(" ");
                    }

                    matchedNames.append(item.getMappingData());
                    if (!item.getInterlinkName().equals(InternalNumber.MY_INTERLINK_NAME)) {
                        matchedNames.append(" (");
                        matchedNames.append(item.getInterlinkName());
                        matchedNames.append(")");
                    }
                    matchedNames.append(" ");
                }
            }
        }
        mInternalNumbersTextView.setText(matchedNames.toString());
    }

    /**
     * A fresh MediaPlayer is created for every key press, after the previous one is released.
     * MediaPlayer.create returns null on failure, in which case no tone plays.
     */
    private void playDTMF(int dtmfResId) {
        // Releasing the previous player before creating the next one frees it even when a tone is
        // still playing.
        if (mPlayer == null) {
            mPlayer = MediaPlayer.create(getActivity(), dtmfResId);
        } else {
            mPlayer.release();
            mPlayer = MediaPlayer.create(getActivity(), dtmfResId);
        }
        if (mPlayer != null) {
            mPlayer.start();
        }
    }

    private void notifyUser(String title, String message) {
        // A single "Ok" button dismisses the dialog; the calling path has already stopped, so
        // nothing more happens.
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity()).setTitle(title)
                .setMessage(message).setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });
        adb.show();
    }
}
