/*
 * Runs the in-call screen for a SIP call, for outgoing calls started with a RecentCallEntry extra,
 * incoming calls that ring here, and calls that are already running when the screen reopens.
 * onCreate reads the extras and builds the views in initUI. It then either logs an outgoing call
 * to recents or starts ringing for an incoming one, subscribes to CallManager, and calls
 * onSipBinded, which dials the outgoing number or loads the incoming caller's number and name.
 * After that, button clicks call into the CallManager singleton, and onCallStateChange reacts to
 * its events: CALL_START starts the timer, CALL_HOLD and CALL_RESUME restyle the hold button, and
 * CALL_END logs an unlogged call as missed, opens the home tabs and closes the screen. The static
 * flags haveActiveCall and isOnHold, plus the CURRENT_CALL_NUMBER and CURRENT_CALL_START
 * preference keys, carry call state over to a new instance of this screen.
 */
package com.pelvirex.mobile.app.ui;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvirex.mobile.app.Constants;
import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.model.RecentCallEntry;
import com.pelvirex.mobile.app.model.Typefaces;
import com.pelvirex.mobile.app.sip.Call;
import com.pelvirex.mobile.app.sip.CallManager;
import com.pelvirex.mobile.app.sip.Ringer;
import com.pelvirex.mobile.app.ui.home.HomeMainTabActivity;
import com.pelvirex.mobile.app.utils.CallUtil;
import com.pelvirex.mobile.app.utils.InternalNumberUtil;
import com.pelvirex.mobile.app.utils.NotificatoinsUtil;
import com.pelvirex.mobile.app.utils.Preferences;
import com.pelvirex.mobile.app.utils.ThreadUtil;
import com.pelvirex.mobile.app.utils.Utils;
import com.squareup.picasso.Picasso;

/**
 * Listener callbacks from CallManager may arrive on any thread, so onCallStateChange moves its
 * work onto the UI thread. The subscription is made in onCreate and removed in onDestroy, which
 * bounds when events can reach this instance.
 */
public class SipCallActivity extends BaseActivity implements
        CallManager.OnCallStateChangeListener {

    /**
     * Sentinel for mCurrCallId. onSipBinded takes the incoming-call path only when an
     * EXTRA_CALL_ID extra replaced this value.
     */
    public static final int CALL_ID_NOT_VALID = -1;
    private AudioManager mAudioManager;
    /**
     * Moves by one on each volume key press during a call and is clamped to the range
     * 1..VOLUME_LEVEL_MAX. It changes alongside the voice stream volume but is never read back
     * from AudioManager.
     */
    private int volumeLevel;
    private static final int VOLUME_LEVEL_DEFAULT = 6;
    private static final int VOLUME_LEVEL_MAX = 10;
    /**
     * True when this instance reopens a call that is already connected. It then shows the stored
     * number and timer instead of ringing, and the transfer button starts enabled.
     */
    private boolean isRestoredCall = false;
    private boolean isDtmfMode = false;
    /**
     * CALL_END writes a missed-call entry and a notification only while this is false. onCreate,
     * answerCall and endCall set it once the call is logged or needs no log.
     */
    private boolean isCallWritedToRecents = false;
    private Ringer ringer;
    public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";
    public static final String KEY_CALL_ENTRY = "KEY_CALL_ENTRY";
    public static final String KEY_RESTORED_CALL = "KEY_RESTORED_CALL";
    /**
     * Digits typed or pasted on the dialpad. Each key is sent as DTMF while isDtmfMode is on, and
     * the whole string is the target number in transfer mode.
     */
    private StringBuilder mDialString = new StringBuilder();
    private ImageButton mDialpadButton, mTransferButton;
    private Button mEndCallButton, mAnswerButton;
    private ImageButton mSpeakerModeButton, mMuteButton, mHoldButton;
    private Chronometer mCallTimer;
    private ImageView mContactImageView;
    private CallUtil mCallUtil;
    private RecentCallEntry mEntry;
    private EditText mDialpadEditText;
    private TextView mIncomeNumberView, mStatusView;
    /**
     * Filled by showIncomingCall or onSipBinded. When no contact matches, onSipBinded falls back
     * to the number. Both fields stay empty for outgoing calls.
     */
    private String mIncomingCallContactName = "";
    private String mIncomingCallContactNumber = "";
    /**
     * Set only from the EXTRA_CALL_ID extra. Beyond the check in onSipBinded, the id is not passed
     * on to CallManager.
     */
    private int mCurrCallId = CALL_ID_NOT_VALID;
    private boolean isTimerRunning = false;
    private BroadcastReceiver mPhoneStateReciever;
    /**
     * Registered only by showIncomingCall, so it stays null for outgoing and restored calls and
     * onDestroy skips it.
     */
    private BroadcastReceiver mRemoteControlReciever;
    /**
     * Static, so it outlives this activity. It is set true on answer or CALL_START and false on
     * CALL_END or when this screen ends the call, whose CALL_END may come after the screen is
     * gone. onCreate reads it to decide whether a new instance is returning to a running call.
     */
    public static boolean haveActiveCall = false;
    /**
     * While on, the answer button is relabelled for transfer and the dialpad string becomes the
     * transfer target instead of DTMF input.
     */
    private boolean isTransferCallMode = false;
    private PowerManager powerManager;
    private PowerManager.WakeLock proximityWakeLock;
    /**
     * Replaced in initWakeLock when the platform field can be read.
     */
    private int proximityWakeLockLevel = 0x00000020;
    /**
     * Static so a recreated screen can highlight the hold button in initUI. CALL_HOLD and
     * CALL_RESUME set it, and setupDefCallSettings clears it.
     */
    private static boolean isOnHold;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sip_call);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mCallUtil = new CallUtil(this);

        // Registered for the whole life of the screen, so a cellular call that starts ringing puts
        // the SIP call on hold.
        initPhoneStateReciever();

        volumeLevel = VOLUME_LEVEL_DEFAULT;
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        Bundle extras = getIntent().getExtras();

        // Defaults to the static flag; an explicit KEY_RESTORED_CALL extra below takes precedence
        // over it.
        isRestoredCall = haveActiveCall;

        if (extras != null) {
            if (extras.containsKey(KEY_CALL_ENTRY)) {
                mEntry = extras.getParcelable(KEY_CALL_ENTRY);
            }
            if (extras.containsKey(EXTRA_CALL_ID)) {
                mCurrCallId = extras.getInt(EXTRA_CALL_ID);
            }
            if (extras.containsKey(KEY_RESTORED_CALL)) {
                isRestoredCall = extras.getBoolean(KEY_RESTORED_CALL, false);
            }
        }

        // initUI reads isRestoredCall to show a restored call's number and timer and to decide
        // whether transfer starts disabled, so the flag must be final first. showIncomingCall and
        // the outgoing block below also need the views initUI finds.
        initUI();

        Log.d(Constants.INCOMING_CALL_DEBUG_TAG, "onCreate in SipCallActivity");

        // With no entry and no running call, this is an incoming call that rings here. In the
        // other cases nothing is left to log: the outgoing entry is written just below, and a
        // restored call was handled by an earlier instance.
        if (mEntry == null && isRestoredCall == false) {
            showIncomingCall();
        } else {
            isCallWritedToRecents = true;
        }

        // Outgoing call: the entry is retyped as outgoing, its name is replaced by an address-book
        // match when one exists, and it is written to recents before dialing starts.
        if (mEntry != null && mEntry.getTargetNumber().length() > 0
                && isRestoredCall == false) {

            showImageForNumber(mEntry.getTargetNumber());

            CallUtil callUtil = new CallUtil(this);
            mEntry.setCallType(RecentCallEntry.TYPE_OUTGOING_CALL);
            String contactName = Utils.getContactName(mEntry.getTargetNumber(),
                    this);
            if (contactName.length() > 0) {
                mEntry.setContactName(contactName);
            }
            mIncomeNumberView.setText(mEntry.getContactName());
            callUtil.writeRecentCallFile(mEntry);
        }

        // The lock is created here and acquired in onStart, which runs after onCreate.
        initWakeLock();

        // Subscribing before onSipBinded dials means the state changes that follow the dial are
        // delivered to this screen.
        CallManager.getInstance().subscribeOnCallChangedListener(this);
        onSipBinded();
    }

    @Override
    public void onStart() {
        // Because initWakeLock turns off reference counting, acquiring again on every onStart does
        // not stack, and the single release in onDestroy frees the lock.
        super.onStart();
        if (proximityWakeLock != null) {
            proximityWakeLock.acquire();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (proximityWakeLock != null) {
            proximityWakeLock.release();
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the empty catch keeps teardown going to the steps below.
        if (mRemoteControlReciever != null) {
            try {
                unregisterReceiver(mRemoteControlReciever);
            } catch (Exception e) {
            }
        }
        if (mPhoneStateReciever != null) {
            try {
                unregisterReceiver(mPhoneStateReciever);
            } catch (Exception e) {
            }
        }
        // Stops a ringtone that was never answered, and removes the listener so CallManager no
        // longer calls this destroyed activity.
        stopRinging();
        CallManager.getInstance().unsubscribeOnCallChangedListener(this);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Volume keys are consumed only while the active call is IN_CALL. Each press moves
        // STREAM_VOICE_CALL by one step with the system volume UI shown; for example, stream
        // volume 4 becomes 5 on volume up. All other keys, and any key outside a call, go to the
        // superclass.
        boolean isOk = true;

        final Call currentCall = CallManager.getInstance().getActiveCall();
        if (currentCall != null && currentCall.getState() == Call.State.IN_CALL) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        mAudioManager
                                .getStreamVolume(AudioManager.STREAM_VOICE_CALL) - 1,
                        AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND
                                | AudioManager.FLAG_VIBRATE);

                volumeLevel--;
                if (volumeLevel < 1) {
                    volumeLevel = 1;
                }
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        mAudioManager
                                .getStreamVolume(AudioManager.STREAM_VOICE_CALL) + 1,
                        AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND
                                | AudioManager.FLAG_VIBRATE);

                volumeLevel++;
                if (volumeLevel > VOLUME_LEVEL_MAX) {
                    volumeLevel = VOLUME_LEVEL_MAX;
                }
            } else {
                isOk = super.onKeyDown(keyCode, event);
            }
        } else {
            isOk = super.onKeyDown(keyCode, event);
        }

        return isOk;
    }

    /**
     * Needs mEntry, mCurrCallId and the views set by onCreate. If there is neither an entry nor a
     * call id, it does nothing and no call settings are reset.
     */
    private void onSipBinded() {

        if (mEntry != null) {
            // Keeps only digits and dots, so "+7 (123) 45-67" becomes "71234567". That cleaned
            // number is both stored for a restored screen and dialed.
            String number = mEntry.getTargetNumber().replaceAll("[^\\d.]", "");
            Preferences.getInstance().set("CURRENT_CALL_NUMBER",
                    number);
            CallManager.getInstance().callNumberBySip(number);
            setupDefCallSettings();
        } else if (mCurrCallId != CALL_ID_NOT_VALID) {
            // When there is no active call, the chained getNumber call throws
            // NullPointerException. That is caught here, and the name and number keep their
            // previous values.
            try {
                mIncomingCallContactNumber = CallManager.getInstance()
                        .getActiveCall().getNumber();
                if (mIncomingCallContactNumber.equals("")) {
                    mIncomingCallContactNumber = getString(R.string.unknown_number);
                }
                String searchedContact = Utils.getContactName(
                        mIncomingCallContactNumber, PelviRexApplication.get());
                if (searchedContact.length() > 0) {
                    mIncomingCallContactName = searchedContact;
                } else {
                    mIncomingCallContactName = mIncomingCallContactNumber;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // For incoming calls the contact name is stored, or the number when no contact
            // matched.
            Preferences.getInstance().set("CURRENT_CALL_NUMBER",
                    mIncomingCallContactName);

            if (mIncomeNumberView != null) {
                // post hands the text and image update to the view's UI message queue. The image
                // lookup uses the raw number, not the display name.
                mIncomeNumberView.post(new Runnable() {

                    @Override
                    public void run() {
                        mIncomeNumberView.setText(mIncomingCallContactName);
                        showImageForNumber(mIncomingCallContactNumber);
                    }
                });
            }
            setupDefCallSettings();
        }
    }

    private void initWakeLock() {
        // Builds a proximity wake lock, tagged with the activity's class name, that onStart
        // acquires and onDestroy releases.
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        try {
            // The proximity wake lock level is looked up by reflection; 32 is the fallback.
            proximityWakeLockLevel = PowerManager.class.getField(
                    "PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
        } catch (Throwable ignored) {
        }

        proximityWakeLock = powerManager.newWakeLock(proximityWakeLockLevel,
                getLocalClassName());
        // Not reference counted, so one release undoes any number of acquires.
        proximityWakeLock.setReferenceCounted(false);
    }

    /**
     * Sets up the ringing state: media-button answering, visible answer button, caller name,
     * lock-screen window flags and ringtone.
     */
    private void showIncomingCall() {
        initRemoteControlReciever();
        mAnswerButton.setVisibility(View.VISIBLE);

        if (CallManager.getInstance().getActiveCall() != null) {
            // Holds the address-book name only; with no match it is empty and the number label
            // stays blank until onSipBinded posts its fallback text.
            mIncomingCallContactName = Utils.getContactName(CallManager
                    .getInstance().getActiveCall().getNumber(), this);
        }

        // Passes the looked-up name; an empty name makes showImageForNumber return at once.
        showImageForNumber(mIncomingCallContactName);
        mIncomeNumberView.setText(mIncomingCallContactName);

        mStatusView.setText(getString(R.string.status_incoming_call));

        Window window = getWindow();
        // These window flags let the ringing screen show over the lock screen and turn the display
        // on.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        startRinging();

    }

    /**
     * Finds the views and wires every button. It depends on isRestoredCall being final and must
     * run before any method that touches these views.
     */
    private void initUI() {

        mIncomeNumberView = ((TextView) findViewById(R.id.text_phone_number));
        mContactImageView = ((ImageView) findViewById(R.id.contact_image));
        mCallTimer = ((Chronometer) findViewById(R.id.call_timer));
        mStatusView = ((TextView) findViewById(R.id.text_status));
        mAnswerButton = (Button) findViewById(R.id.button_start_call);
        // Default status for an outgoing call; the restored branch below and showIncomingCall
        // overwrite it.
        mStatusView.setText(getString(R.string.status_waiting_answer));

        Picasso.with(this).load(R.drawable.user_big).into(mContactImageView);

        // Restored call: "0" is the default for a missing preference, so the number is shown only
        // when one was stored. The stored start is used directly as the Chronometer base; for
        // example, a base of 1000000 with elapsedRealtime at 1090000 shows 01:30.
        if (isRestoredCall == true) {
            mContactImageView.setVisibility(View.INVISIBLE);
            if (!Preferences.getInstance()
                    .getString("CURRENT_CALL_NUMBER", "0")
                    .equals("0")) {
                ((TextView) findViewById(R.id.text_phone_number))
                        .setText(Preferences.getInstance().getString(
                                "CURRENT_CALL_NUMBER", "0"));
            }
            if (!Preferences.getInstance()
                    .getString("CURRENT_CALL_START", "0").equals("0")) {
                startTimer(Long.parseLong(Preferences.getInstance().getString(
                        "CURRENT_CALL_START", "0")));
            } else {
                startTimer(0L);
            }
            mStatusView.setText(getString(R.string.status_in_call));
        }

        mAnswerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCallButtonClick();
            }
        });

        Utils.setFontToViewGroup((ViewGroup) findViewById(R.id.root_layout), Typefaces.get(SipCallActivity.this,"OpenSans-Light.ttf"));

        mEndCallButton = (Button) findViewById(R.id.button_end_call);
        mEndCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endCall();
            }
        });

        mSpeakerModeButton = (ImageButton) findViewById(R.id.button_speaker_mode);
        // The initial look reflects CallManager's current speaker state; each click flips both the
        // state and the look.
        if (CallManager.getInstance().isSpeakerEnabled()) {
            mSpeakerModeButton
                    .setBackgroundResource(R.drawable.btn_blue_click);
            mSpeakerModeButton.setImageResource(R.drawable.call_speaker_on);
        }
        mSpeakerModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (CallManager.getInstance().isSpeakerEnabled()) {
                    mSpeakerModeButton
                            .setBackgroundResource(R.drawable.button);
                    mSpeakerModeButton
                            .setImageResource(R.drawable.call_speaker_off);
                    CallManager.getInstance().enableSpeaker(false);
                } else {
                    mSpeakerModeButton
                            .setBackgroundResource(R.drawable.btn_blue_click);
                    mSpeakerModeButton
                            .setImageResource(R.drawable.call_speaker_on);
                    CallManager.getInstance().enableSpeaker(true);
                }

            }
        });

        mMuteButton = (ImageButton) findViewById(R.id.button_mute);
        // Highlighted while the mic is muted; each click toggles mute and the highlight together.
        if (CallManager.getInstance().isMicMuted()) {
            mMuteButton.setBackgroundResource(R.drawable.btn_blue_click);
            mMuteButton.setImageResource(R.drawable.call_mic_on);
        }
        mMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                if (!CallManager.getInstance().isMicMuted()) {
                    CallManager.getInstance().muteMic();
                    mMuteButton.setBackgroundResource(R.drawable.btn_blue_click);
                    mMuteButton.setImageResource(R.drawable.call_mic_on);
                } else {
                    CallManager.getInstance().unmuteMic();
                    mMuteButton.setBackgroundResource(R.drawable.button);
                    mMuteButton.setImageResource(R.drawable.call_mic_off);
                }

            }
        });

        mHoldButton = (ImageButton) findViewById(R.id.button_hold);
        if (isOnHold == true && mHoldButton != null) {
            mHoldButton.setBackgroundResource(R.drawable.btn_blue_click);
        }

        // A click only asks CallManager to hold or resume. The highlight and isOnHold change
        // later, in the CALL_HOLD and CALL_RESUME events.
        mHoldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                if (!isOnHold) {
                    CallManager.getInstance().holdCurrentCall();
                } else {
                    CallManager
                            .getInstance()
                            .unholdCall(
                                    CallManager.getInstance().getActiveCall());
                }

            }
        });

        mDialpadEditText = ((EditText) findViewById(R.id.EditTextPhoneNumber));
        mDialpadButton = ((ImageButton) findViewById(R.id.button_dialpad));
        // Leaving transfer mode first ensures the dialpad is never in DTMF and transfer mode at
        // once.
        mDialpadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTransferCallMode) {
                    toggleTransfer();
                }
                toggleDTMF();
            }
        });

        mTransferButton = ((ImageButton) findViewById(R.id.button_transfer));
        // Transfer stays disabled until the call connects; answerCall and CALL_START enable it. A
        // restored call is already connected, so it starts enabled.
        if (isRestoredCall == false) {
            Utils.disableView(mTransferButton);
        }

        mTransferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isDtmfMode) {
                    toggleDTMF();
                }
                toggleTransfer();

            }
        });

        // Long press pastes the clipboard keeping only digits, so "+1 555-01" becomes "155501".
        // mDialString is rebuilt from the field so later key presses append to the pasted digits.
        // Older platforms use the text clipboard, newer ones read only the first clip item.
        mDialpadEditText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (!Utils.hasHoneycomb()) {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (clipboard != null && clipboard.getText() != null) {
                        mDialpadEditText.setText(clipboard.getText().toString()
                                .replaceAll("[^0-9]", ""));
                        mDialString = new StringBuilder(
                                mDialpadEditText.getText());
                    }
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clip = clipboard.getPrimaryClip();
                        if (clip != null) {
                            ClipData.Item item = clip.getItemAt(0);
                            if (item != null && item.getText() != null) {
                                mDialpadEditText.setText(item.getText()
                                        .toString().replaceAll("[^0-9]", ""));
                                mDialString = new StringBuilder(
                                        mDialpadEditText.getText());
                            }
                        }
                    }
                }
                return true;
            }
        });

        // The shared dialpad's own call buttons are hidden; this screen uses the answer button for
        // transfer instead.
        findViewById(R.id.dialpad_call_buttons_layout).setVisibility(View.GONE);
        prepareDialListeners();

    }

    /**
     * Marks the call active, starts the timer from now and enables transfer. The ringer is not
     * stopped here: stopRinging runs on CALL_START, CALL_END and onDestroy.
     */
    private void answerCall() {
        CallManager.getInstance().acceptIncomingCall(
                CallManager.getInstance().getActiveCall());

        haveActiveCall = true;
        mContactImageView.setVisibility(View.INVISIBLE);
        startTimer(0L);
        setupDefCallSettings();
        mAnswerButton.setVisibility(View.GONE);
        Utils.enableView(mTransferButton);
        // Set before the background write starts, so a CALL_END that arrives while the write is
        // still running does not log a missed call as well.
        isCallWritedToRecents = true;

        ThreadUtil.performOnBackgroundThread(new Runnable() {

            @Override
            public void run() {
                writeIncomingCallToRecents(RecentCallEntry.TYPE_INCOMING_CALL);
            }
        });
    }

    /**
     * A visible answer button outside transfer mode means the call is ending from this screen
     * while it rings; it is logged as type 2. The flag stops CALL_END from logging it again and
     * from creating a missed-call notification.
     */
    private void endCall() {
        if (mAnswerButton != null
                && mAnswerButton.getVisibility() == View.VISIBLE && !isTransferCallMode) {
            writeIncomingCallToRecents(RecentCallEntry.TYPE_MISSED_CALL);
            isCallWritedToRecents = true;
        }
        // The hangup is requested and the screen closes at once, without waiting for CALL_END.
        CallManager.getInstance().hangupCurrentCall();
        haveActiveCall = false;
        finish();
    }

    private void toggleDTMF() {

        // Swaps the dialpad with the status and number labels. Keys are sent as DTMF only while
        // this mode is on.
        if (isDtmfMode) {
            findViewById(R.id.DialerView).setVisibility(View.GONE);
            findViewById(R.id.text_status).setVisibility(View.VISIBLE);
            findViewById(R.id.text_phone_number).setVisibility(View.VISIBLE);
            mDialpadButton.setBackgroundResource(R.drawable.button);
            isDtmfMode = false;
        } else {
            findViewById(R.id.DialerView).setVisibility(View.VISIBLE);
            findViewById(R.id.text_status).setVisibility(View.GONE);
            findViewById(R.id.text_phone_number).setVisibility(View.GONE);
            mDialpadButton.setBackgroundResource(R.drawable.btn_blue_click);
            isDtmfMode = true;
        }

    }

    private void toggleTransfer() {

        // Entering transfer mode reuses the answer button with a transfer label, and leaving it
        // hides that button again. The label is not set back here.
        if (isTransferCallMode) {
            mAnswerButton.setVisibility(View.GONE);
            findViewById(R.id.DialerView).setVisibility(View.GONE);
            findViewById(R.id.text_status).setVisibility(View.VISIBLE);
            findViewById(R.id.text_phone_number).setVisibility(View.VISIBLE);
            mTransferButton.setBackgroundResource(R.drawable.button);
            isTransferCallMode = false;

        } else {
            mAnswerButton.setVisibility(View.VISIBLE);
            mAnswerButton.setText(getString(R.string.call_transfer));
            findViewById(R.id.DialerView).setVisibility(View.VISIBLE);
            findViewById(R.id.text_status).setVisibility(View.GONE);
            findViewById(R.id.text_phone_number).setVisibility(View.GONE);
            mTransferButton.setBackgroundResource(R.drawable.btn_blue_click);
            isTransferCallMode = true;

        }

    }

    /**
     * All thirteen keys share mDialpadListener, which branches on the view id.
     */
    private void prepareDialListeners() {
        findViewById(R.id.Button0).setOnClickListener(mDialpadListener);
        findViewById(R.id.Button1).setOnClickListener(mDialpadListener);
        findViewById(R.id.Button2).setOnClickListener(mDialpadListener);
        findViewById(R.id.Button3).setOnClickListener(mDialpadListener);
        findViewById(R.id.Button4).setOnClickListener(mDialpadListener);
        findViewById(R.id.Button5).setOnClickListener(mDialpadListener);
        findViewById(R.id.Button6).setOnClickListener(mDialpadListener);
        findViewById(R.id.Button7).setOnClickListener(mDialpadListener);
        findViewById(R.id.Button8).setOnClickListener(mDialpadListener);
        findViewById(R.id.Button9).setOnClickListener(mDialpadListener);
        findViewById(R.id.ButtonHash).setOnClickListener(mDialpadListener);
        findViewById(R.id.ButtonStar).setOnClickListener(mDialpadListener);
        findViewById(R.id.ButtonDelete).setOnClickListener(mDialpadListener);
    }

    private View.OnClickListener mDialpadListener = new View.OnClickListener() {
        // Each press vibrates on its own short-lived thread so the UI thread does not wait on the
        // vibrator.
        public void onClick(View v) {

            final Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            new Thread() {
                @Override
                public void run() {
                    vibrator.vibrate(Constants.DEFAULT_VIBRATION_LENGTH);
                }
            }.start();

            // -1 marks a press that adds no digit, namely Delete. The key code itself is used only
            // as that marker; dialChar is what gets appended and sent.
            int dialButton = -1;
            char dialChar = ' ';

            switch (v.getId()) {
                case R.id.ButtonDelete:
                    if (mDialString.length() > 0) {
                        mDialString.deleteCharAt(mDialString.length() - 1);
                    }
                    break;
                case R.id.Button1:
                    dialButton = KeyEvent.KEYCODE_1;
                    dialChar = '1';
                    break;
                case R.id.Button2:
                    dialButton = KeyEvent.KEYCODE_2;
                    dialChar = '2';
                    break;
                case R.id.Button3:
                    dialButton = KeyEvent.KEYCODE_3;
                    dialChar = '3';
                    break;
                case R.id.Button4:
                    dialButton = KeyEvent.KEYCODE_4;
                    dialChar = '4';
                    break;
                case R.id.Button5:
                    dialButton = KeyEvent.KEYCODE_5;
                    dialChar = '5';
                    break;
                case R.id.Button6:
                    dialButton = KeyEvent.KEYCODE_6;
                    dialChar = '6';
                    break;
                case R.id.Button7:
                    dialButton = KeyEvent.KEYCODE_7;
                    dialChar = '7';
                    break;
                case R.id.Button8:
                    dialButton = KeyEvent.KEYCODE_8;
                    dialChar = '8';
                    break;
                case R.id.Button9:
                    dialButton = KeyEvent.KEYCODE_9;
                    dialChar = '9';
                    break;
                case R.id.ButtonStar:
                    dialButton = KeyEvent.KEYCODE_STAR;
                    dialChar = '*';
                    break;
                case R.id.Button0:
                    dialButton = KeyEvent.KEYCODE_0;
                    dialChar = '0';
                    break;
                case R.id.ButtonHash:
                    dialButton = KeyEvent.KEYCODE_POUND;
                    dialChar = '#';
                    break;
            }

            // Delete never sends DTMF; only digit, star and hash presses do, and only in DTMF
            // mode.
            if (dialButton != -1) {
                mDialString.append(dialChar);

                if (isDtmfMode) {
                    sendDTMF(dialChar);
                }
            }

            // With a limit of N, the field stops updating once the string reaches N characters,
            // although presses still append and still go out as DTMF. Deleting back below N lets
            // the field update again.
            if (mDialString.length() < Constants.DIALPAD_MAX_NUMBER_LENGTH) {
                mDialpadEditText.setText(mDialString.toString());
            }

        }
    };

    private void sendDTMF(final char dialChar) {
        CallManager.getInstance().sendDTMFtoCurrentCall(dialChar);
    }

    /**
     * Nothing is written when both name and number are empty. The name is the address-book match
     * for the number, otherwise the stored name if it is longer than one character, otherwise the
     * number. For example, number "1001" with no match and an empty name gives "1001".
     */
    private void writeIncomingCallToRecents(int callType) {
        if (mIncomingCallContactName.length() > 0
                || mIncomingCallContactNumber.length() > 0) {

            String contactNameToStay = Utils.getContactName(
                    mIncomingCallContactNumber, PelviRexApplication.get());

            if (contactNameToStay.length() == 0) {
                if (mIncomingCallContactName.length() > 1) {
                    contactNameToStay = mIncomingCallContactName;
                } else {
                    contactNameToStay = mIncomingCallContactNumber;
                }
            }

            // The timestamp is the moment of writing, so an answered call is logged at answer time
            // and a missed one at CALL_END or decline.
            RecentCallEntry entry = new RecentCallEntry(
                    System.currentTimeMillis(), mIncomingCallContactNumber,
                    mIncomingCallContactNumber, "", contactNameToStay, "",
                    callType);
            mCallUtil.writeRecentCallFile(entry);
        }
    }

    /**
     * Contact lookups run on a background thread, and only the Picasso load is posted back to the
     * view. If any step finds nothing, the placeholder image stays.
     */
    private void showImageForNumber(final String number) {
        if (number == null || number.length() <= 0)
            return;
        ThreadUtil.performOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                String id = Utils.getContactThumbnailId(number,
                        PelviRexApplication.get());
                if (id == null || id.length() <= 0)
                    return;
                // The thumbnail id is parsed as an int before the photo URI is looked up.
                String photoUri = Utils.fetchContactPhotoUri(Integer
                        .parseInt(id));
                if (photoUri == null || photoUri.length() <= 0)
                    return;

                mContactImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        Picasso.with(PelviRexApplication.get()).load(photoUri)
                                .into(mContactImageView);
                    }
                });
            }
        });
    }

    private void initPhoneStateReciever() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

        mPhoneStateReciever = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the RINGING state acts; idle and off-hook broadcasts are ignored.
                String state = intent
                        .getStringExtra(TelephonyManager.EXTRA_STATE);
                if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    CallManager.getInstance().holdCurrentCall();
                }
            }
        };

        registerReceiver(mPhoneStateReciever, intentFilter);
    }

    private void startMainActivity() {
        // Opens the home tabs after CALL_END so the user leaves the call screen for the main UI.
        final Intent intent = new Intent(this, HomeMainTabActivity.class);
        startActivity(intent);
    }

    /**
     * A media button press, such as from a headset, answers only while the answer button is
     * visible outside transfer mode.
     */
    private void initRemoteControlReciever() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        mRemoteControlReciever = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                    if (mAnswerButton.getVisibility() == View.VISIBLE && !isTransferCallMode) {
                        answerCall();
                    }
                }
            }
        };

        registerReceiver(mRemoteControlReciever, intentFilter);
    }

    /**
     * The same button answers a ringing call or, in transfer mode, sends the dialpad string as the
     * transfer target.
     */
    private void handleCallButtonClick() {
        if (!isTransferCallMode) {
            answerCall();
        } else {
            tryToTransfer(mDialString.toString());
        }
    }

    private void tryToTransfer(final String numberForTransfer) {
        // A number is rejected only when it is shorter than five characters and also missing from
        // the internal list. So "12" not in the list shows a toast, "123" in the list transfers,
        // and "55501" always transfers.
        if (numberForTransfer.length() < 5
                && !InternalNumberUtil
                .isNumberExistInCurrentNumbersList(numberForTransfer)) {
            Toast.makeText(this, getString(R.string.wrong_internal_number),
                    Toast.LENGTH_LONG).show();
        } else {
            CallManager.getInstance().transferCallToNumber(
                    CallManager.getInstance().getActiveCall(),
                    numberForTransfer);
            // The screen closes right after the transfer request, without waiting for a state
            // event.
            finish();
        }
    }

    /**
     * Posted to the timer view so it runs on the UI thread. Because of isTimerRunning, only the
     * first start takes effect: when answerCall and CALL_START both call this, the first base is
     * kept. A startTime of 0 means now.
     */
    private void startTimer(final long startTime) {
        if (mCallTimer != null) {
            mCallTimer.post(new Runnable() {

                @Override
                public void run() {
                    if (isTimerRunning == false) {
                        isTimerRunning = true;
                        long base = startTime;
                        if (startTime == 0) {
                            base = SystemClock.elapsedRealtime();
                        }
                        mCallTimer.setBase(base);
                        mCallTimer.start();
                    }
                }
            });

        }

    }

    /**
     * Also posted and guarded by isTimerRunning, so stopping a timer that is not running does
     * nothing.
     */
    private void stopTimer() {
        if (mCallTimer != null) {
            mCallTimer.post(new Runnable() {

                @Override
                public void run() {
                    if (isTimerRunning == true) {
                        isTimerRunning = false;
                        mCallTimer.stop();
                    }
                }
            });

        }
    }

    /**
     * Resets hold, speaker and mute in CallManager for a fresh call. The button backgrounds set in
     * initUI are left unchanged.
     */
    private void setupDefCallSettings() {
        isOnHold = false;
        CallManager.getInstance().enableSpeaker(false);
        CallManager.getInstance().unmuteMic();
    }

    private void startRinging() {
        // A new Ringer is made on each call and plays the system default ringtone; the empty first
        // argument is passed as given.
        ringer = new Ringer(this);
        if (!ringer.isRinging()) {
            ringer.ring("", Settings.System.DEFAULT_RINGTONE_URI.toString());
        }
    }

    private void stopRinging() {
        // Null-safe, since outgoing and restored calls never create a ringer.
        if (ringer != null && ringer.isRinging()) {
            ringer.stopRing();
        }
    }

    @Override
    public void onCallStateChange(final CallManager.CallEventTypes type, final Call call) {
        // Every event is handled on the UI thread because it touches views and the activity's
        // flags.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case CALL_START:
                        stopRinging();
                        if (mContactImageView != null) {
                            // The connected-call UI is posted once more to the image view's queue.
                            // haveActiveCall is set inside that post rather than at once.
                            mContactImageView.post(new Runnable() {

                                @Override
                                public void run() {
                                    mContactImageView
                                            .setVisibility(View.INVISIBLE);
                                    mStatusView
                                            .setText(getString(R.string.status_in_call));
                                    Utils.enableView(mTransferButton);
                                    startTimer(0L);
                                    haveActiveCall = true;
                                }
                            });

                        }
                        break;

                    case CALL_END:
                        stopRinging();
                        stopTimer();
                        haveActiveCall = false;
                        // Still false only for an incoming call that was neither answered nor
                        // declined from this screen. It is then logged as missed, and a
                        // notification is raised using the caller's name.
                        if (isCallWritedToRecents == false) {

                            writeIncomingCallToRecents(RecentCallEntry.TYPE_MISSED_CALL);

                            NotificatoinsUtil nu = new NotificatoinsUtil();
                            nu.createMissedCallNotification(
                                    PelviRexApplication.get(),
                                    mIncomingCallContactName);
                        }
                        // The home tabs open before this screen finishes, on every CALL_END this
                        // instance receives.
                        startMainActivity();
                        finish();
                        break;

                    case CALL_HOLD:
                        // Hold state and the highlight change only here and in CALL_RESUME, so
                        // they follow CallManager rather than button clicks.
                        isOnHold = true;
                        mHoldButton.setBackgroundResource(R.drawable.btn_blue_click);
                        break;

                    case CALL_RESUME:
                        isOnHold = false;
                        mHoldButton.setBackgroundResource(R.drawable.button);
                        break;

                    default:
                        break;
                }

            }
        });
    }
}
