/*
 * Keeps the single current SIP account, loading it lazily from the database's selected VoIP line,
 * and drives its registration through the SIP library's account manager. registerAccount
 * unregisters and deletes the previous line first, then registers the new account and stores it;
 * saveAccount only stores the account and notifies subscribers. The constructor makes this object
 * the SIP library's registration listener, and each registration callback is forwarded to one
 * optional listener. Account-change subscribers are notified only by saveAccount.
 */
package com.pelvirex.mobile.app.sip;

import com.syranix.sip.behavior.AccountRegistrationStateChangeListener;
import com.syranix.sip.behavior.IAccountManager;
import com.syranix.sip.wrapper.pjsip.SipAccountManager;
import com.pelvirex.mobile.app.db.DatabaseManager;
import com.pelvirex.mobile.app.model.SipDevice;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Manage current account registration and contains current account information
 */
public class AccountManager implements AccountRegistrationStateChangeListener{
    /**
     * Null until loaded or set; loadAccount fills it from the database on first access.
     */
    private volatile Account mAccount;
    /**
     * Null entries are removed before each notification.
     */
    private ArrayList<OnAccountInformationChangedListener> mAccountInformationChangedListenersList = new ArrayList<>();

    public interface OnAccountInformationChangedListener{
        void onAccountInformationChanged(Account account);
    }

    private static volatile AccountManager instance;

    private AccountManager(){
        // Every registration state change reported by the SIP library arrives at the onAccount and
        // onRegistration methods below.
        getSipAccountManager().setOnAccountRegistrationStateChangeListener(this);
    }

    public static AccountManager getInstance(){
        if (instance == null){
            synchronized (AccountManager.class){
                if (instance == null){
                    instance = new AccountManager();
                }
            }
        }
        return instance;
    }

    public void subscribeAccountInformationChangedListener(OnAccountInformationChangedListener listener) {
        mAccountInformationChangedListenersList.add(listener);
    }

    public void unsubscribeAccountInformationChangedListener(OnAccountInformationChangedListener listener) {
        mAccountInformationChangedListenersList.remove(listener);
    }

    public void registerAccount(Account account){
        if (account != null) {
            // The account unregistered here is the cached or stored one, which may differ from the
            // one being registered; any failure is ignored so the new registration still goes
            // ahead.
            try {
                unregisterAccount();
            }
            catch (Exception e) {}
            getSipAccountManager().registerAccount(account);
            mAccount = account;
            DatabaseManager.getInstance().addVoipLine(accountToSipDevice(account));
        }
    }

    /**
     * Touches only the SIP library; unlike the no-argument overload it leaves the database line
     * and cached account as they are. Null or empty names are ignored.
     */
    public void unregisterAccount(String username){
       if (username != null  && username.length() != 0){
          getSipAccountManager().unregisterAccount(username);
       }
    }


    /**
     * Unregister current account and remove its line from the database
     */
    public void unregisterAccount(){

        // mAccount is not cleared, so getCurrentAccount still returns this account afterwards.
        Account account = loadAccount();
        if(account != null) {
            getSipAccountManager().unregisterAccount(account.getSipUsername());
            DatabaseManager.getInstance().deleteVoipLine(accountToSipDevice(account));
        }
    }


    /**
     * Returns {@code Account} object, which contain current account information
     * @return Account object, which contain current account information or null, if info was not setted
     */
    public Account getCurrentAccount(){
        return loadAccount();
    }

    /**
     * Returns current registration state
     * @return true if current account is registered
     */
    public boolean isCurrentAccountRegistered(){
        Account currentAccount = getCurrentAccount();
        // No current account counts as not registered; otherwise the SIP library is asked by
        // username.
        return currentAccount == null ? false : getSipAccountManager().isAccountRegistered(currentAccount.getSipUsername());
    }

    /**
     * Only one registration listener is kept; setting another replaces it, and null stops
     * forwarding.
     */
    private OnAccountRegistrationStateChangeListener mListener;

    public interface OnAccountRegistrationStateChangeListener{
        void onAccountRegistered();
        void onAccountUnregistered();
        void onRegistrationFailed();
        void onRegistrationProgress();
    }

    public void setOnAccountRegistrationStateChangeListener(OnAccountRegistrationStateChangeListener listener){
        this.mListener = listener;
    }

    private IAccountManager getSipAccountManager(){
        return SipAccountManager.getInstance();
    }

    public void saveAccount(Account account){
        // Stores the line and notifies subscribers without registering it with the SIP library;
        // registerAccount does that.
        DatabaseManager.getInstance().addVoipLine(accountToSipDevice(account));
        mAccount = account;
        notifySubscribersThatAccountChanged(mAccount);
    }

    private Account loadAccount(){
        // If the database has no selected line, mAccount stays null and the next call reads the
        // database again.
        if(mAccount == null){
            mAccount = sipDeviceToAccount(DatabaseManager.getInstance().getSelectedVoipLine());
        }
        return mAccount;
    }

    private void notifySubscribersThatAccountChanged(Account account) {
        // Listeners must not subscribe or unsubscribe from inside the callback, because changing
        // the list during the loop makes its iterator throw ConcurrentModificationException.
        mAccountInformationChangedListenersList.removeAll(Collections.singleton(null));
        for (OnAccountInformationChangedListener listener : mAccountInformationChangedListenersList) {
            listener.onAccountInformationChanged(account);
        }
    }

    //Converters
    public Account sipDeviceToAccount(SipDevice sipDevice){
         // The username is trimmed, so " 1001 " becomes "1001"; a null device gives a null
         // account.
         return sipDevice == null ? null : new Account(sipDevice.getDeviceUser().trim(), sipDevice.getDevicePincode(), sipDevice.getDeviceServer(), sipDevice.getDeviceId());
    }

    public SipDevice accountToSipDevice(Account account){
        // The username is copied as is, with no trimming; a null account gives a null device.
        SipDevice sipDevice = account == null ? null : new SipDevice();
        if(account != null){
            sipDevice.setDeviceUser(account.getSipUsername());
            sipDevice.setDevicePincode(account.getSipPassword());
            sipDevice.setDeviceServer(account.getSipDomain());
            sipDevice.setDeviceId(account.getSipDeviceId());
        }
        return sipDevice;
    }

    /**
     * Each callback is forwarded only when a listener is set; otherwise the event is dropped.
     */
    @Override public void onAccountRegistered() {
        if (mListener != null) {
            mListener.onAccountRegistered();
        }
    }

    @Override public void onAccountUnregistered() {
        if (mListener != null) {
            mListener.onAccountUnregistered();
        }
    }

    @Override public void onRegistrationFailed() {
        if (mListener != null) {
            mListener.onRegistrationFailed();
        }
    }

    @Override public void onRegistrationProgress() {
        if (mListener != null) {
            mListener.onRegistrationProgress();
        }
    }
}
