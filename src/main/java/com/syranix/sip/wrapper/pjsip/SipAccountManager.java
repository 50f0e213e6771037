/*
 * Registers SIP accounts with pjsua2 and reports the outcomes to a single registration listener.
 * registerAccount builds an AccountConfig with ICE on, an identity URI, a registrar URI and digest
 * credentials, and passes the domain to SipCallManager as its dialing host. addAcc then creates
 * the library account and lists it under its username. Each listed MyAccount receives the
 * library's registration callbacks, which it maps to listener events, and it hands incoming calls
 * to the SipCallManager singleton. SipCallManager places outgoing calls on getDefaultAccount,
 * which is the first listed account.
 */
package com.syranix.sip.wrapper.pjsip;

import android.text.TextUtils;

import com.syranix.sip.behavior.AccountRegistrationStateChangeListener;
import com.syranix.sip.behavior.IAccountManager;
import com.syranix.sip.behavior.ISipAccount;

import java.util.ArrayList;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.pjsip_status_code;

public class SipAccountManager implements IAccountManager {

    /**
     * Accounts in the order they were created; index 0 is the default account for outgoing calls.
     */
    public ArrayList<MyAccount> accList = new ArrayList<MyAccount>();
    private static volatile SipAccountManager instance;
    private AccountRegistrationStateChangeListener accountStateListener;

    /**
     * Double-checked locking on the volatile field; checkThread runs on every call, not only when
     * the instance is first made.
     */
    public static SipAccountManager getInstance() {
        if (instance == null) {
            synchronized (SipAccountManager.class) {
                if (instance == null) {
                    instance = new SipAccountManager();
                }
            }
        }
        SipCoreManager.getInstance().checkThread();
        return instance;
    }

    @Override
    public void registerAccount(ISipAccount account) {
        // Nothing happens, and no listener event fires, when the domain, username or password is
        // null or empty; the port is not checked.
        if (!TextUtils.isEmpty(account.getSipDomain())
                &&!TextUtils.isEmpty(account.getSipUsername())
                &&!TextUtils.isEmpty(account.getSipPassword())) {

            // Progress is reported before the account exists, so a failed create is followed by
            // onRegistrationFailed.
            if (accountStateListener!=null) accountStateListener.onRegistrationProgress();

            // The host is set even if creation later fails, and the last account passed here sets
            // it for every dialed number.
            SipCallManager.getInstance().setHost(account.getSipDomain());

            AccountConfig accCfg = new AccountConfig();
            accCfg.getNatConfig().setIceEnabled(true);
            // For example, username 100, domain h and port 5060 give identity sip:100@h and
            // registrar sip:h:5060.
            accCfg.setIdUri("sip:" + account.getSipUsername() + "@" + account.getSipDomain());
            accCfg.getRegConfig().setRegistrarUri("sip:" + account.getSipDomain() + ":" + account.getSipPort());

            AuthCredInfoVector creds = accCfg.getSipConfig().getAuthCreds();
            // The credential list is emptied first so it holds exactly one entry; realm "*" lets
            // that entry answer a challenge from any realm.
            creds.clear();
            creds.add(new AuthCredInfo("Digest", "*", account.getSipUsername(), 0, account.getSipPassword()));

            // The result is ignored; a successful registration is reported later through
            // MyAccount.onRegState.
            this.addAcc(accCfg, account.getSipUsername());
        }
    }

    @Override
    public void unregisterAccount(String username) {
        // An unknown username does nothing and fires no event.
        MyAccount myAccount = getAccountForUsername(username);
        if (myAccount!=null) {
            try {
                // Errors reading the account info are only printed and do not stop the deletion
                // below.
                myAccount.getInfo().setRegStatus(pjsip_status_code.PJSIP_SC_UNAUTHORIZED);
                myAccount.getInfo().setRegIsActive(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The native account is deleted and unlisted, and the listener is told at once without
            // waiting for a server reply.
            myAccount.delete();
            accList.remove(myAccount);
            if (accountStateListener != null) {
                accountStateListener.onAccountUnregistered();
            }
        }
    }

    @Override
    public boolean isAccountRegistered(String username) {
        MyAccount myAccount = getAccountForUsername(username);
        if (myAccount!=null) {
            try {
                // Gives the library's active-registration flag; an unknown username or an error
                // reading the info gives false.
                return myAccount.getInfo().getRegIsActive();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void setOnAccountRegistrationStateChangeListener(AccountRegistrationStateChangeListener accountManagerListener) {
        this.accountStateListener = accountManagerListener;
    }

    /**
     * Returns null when no account is listed. Re-registering a username moves it to the end of the
     * list, so it stops being the default.
     */
    MyAccount getDefaultAccount() {
        return (accList.size()>0)?accList.get(0):null;
    }

    /**
     * An account already listed for the username is deleted first, so each username is listed
     * once. Returns null, lists nothing and reports a failed registration if create throws;
     * username is set only after success.
     */
    private MyAccount addAcc(AccountConfig cfg, String username) {
        MyAccount old = getAccountForUsername(username);
        if (old != null) {
            old.delete();
            accList.remove(old);
        }
        MyAccount acc = new MyAccount(cfg);

        try {
            acc.create(cfg);
            acc.username = username;
        } catch (Exception e) {
            if (accountStateListener != null) accountStateListener.onRegistrationFailed();
            return null;
        }

        // The account is appended, so the earliest remaining account stays the default.
        accList.add(acc);
        return acc;
    }

    private MyAccount getAccountForUsername(String username) {
        // Every listed account has a non-null username because addAcc sets it before listing, so
        // equals cannot throw here; a null argument gives null.
        for (MyAccount myAccount : accList) {
            // addAcc lists each username once.
            if (myAccount.username.equals(username)) {
                return myAccount;
            }
        }
        return null;
    }

    /**
     * A pjsua2 Account that keeps its config and the username it is listed under; it is an inner
     * class so its callbacks reach the manager's listener.
     */
    class MyAccount extends Account {
        public AccountConfig cfg;
        String username;

        MyAccount(AccountConfig config) {
            super();
            cfg = config;
        }

        @Override
        public void onRegState(OnRegStateParam prm) {

            if (accountStateListener!=null) {
                // Only OK, UNAUTHORIZED and BAD_GATEWAY reach the listener; other status codes,
                // and any code while no listener is set, are dropped.
                if (prm.getCode() == pjsip_status_code.PJSIP_SC_OK) {
                    accountStateListener.onAccountRegistered();
                } else if (prm.getCode() == pjsip_status_code.PJSIP_SC_UNAUTHORIZED) {
                    accountStateListener.onAccountUnregistered();
                } else if (prm.getCode() == pjsip_status_code.PJSIP_SC_BAD_GATEWAY) {
                    accountStateListener.onRegistrationFailed();
                }
            }
        }

        @Override
        public void onIncomingCall(OnIncomingCallParam prm) {
            // A throwaway manager exists only to build the inner MyCall bound to the library's
            // call id; the call list and listener are static, so the singleton lists the call and
            // notifies.
            SipCallManager sipCallManager = new SipCallManager();
            SipCallManager.MyCall call = sipCallManager.new MyCall(this, prm.getCallId());
            SipCallManager.getInstance().onIncomingCall(call);
        }

        @Override
        public void onInstantMessage(OnInstantMessageParam prm) {
            // Incoming messages are only printed to standard output and never reach a listener.
            System.out.println("======== Incoming pager ======== ");
            System.out.println("From     : " + prm.getFromUri());
            System.out.println("To       : " + prm.getToUri());
            System.out.println("Contact  : " + prm.getContactUri());
            System.out.println("Mimetype : " + prm.getContentType());
            System.out.println("Body     : " + prm.getMsgBody());
        }

    }
}
