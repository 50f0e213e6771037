/*
 * Application subclass that sets up process-wide state in onCreate: crash reporting, a default
 * uncaught-exception handler, first-launch preference flags, the user restored from user.bin,
 * Google Analytics with an opt-out listener, and a DataCache. The instance and its context are
 * kept in static fields, so other code reaches them through get(), getDataCache(), getBus() and
 * the GA getters. Apart from the lazily created Bus and DataCache, these fields stay null until
 * onCreate has run. The current User lives in memory, is written by saveUser and is read back by
 * loadSerializedUser. A cache-directory reader copies an older file into the files directory.
 */
package com.pelvirex.mobile.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.pelvirex.mobile.app.model.DataCache;
import com.pelvirex.mobile.app.model.User;
import com.pelvirex.mobile.app.utils.ExceptionsHandler;
import com.squareup.otto.Bus;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class PelviRexApplication extends Application {

    private static final String TAG = "PELVIREX-MAIN";
    private static final boolean DBG = false;
    private static final String TRACKING_PREF_KEY = "trackingPreference";
    private static final int GA_DISPATCH_PERIOD = 5;
    public static Context mContext;

    private static PelviRexApplication mPelviRexApplication;
    private User mUser;
    AppGlobals mAppGlobals = null;
    private static GoogleAnalytics mGa;
    private static Tracker mTracker;
    private static Bus sBus;
    private String mUserAgent = null;
    private static DataCache mDataCache;
    private String mAppVersion;
    private boolean mIsLoggingIn = false;
    // Preferences hold their listeners weakly, so the tracking listener is kept here.
    private SharedPreferences.OnSharedPreferenceChangeListener mTrackingPrefListener;

	/**
	 * Crash reporting and the uncaught-exception handler are installed before the rest of setup,
	 * so exceptions in the later steps reach them. The static references are set before the
	 * initializers run.
	 */
	@Override
	public void onCreate() {
	    super.onCreate();
		Fabric.with(this, new Crashlytics());
		setDefaultUncaughtExceptionHandler();
        mPelviRexApplication = this;
        mContext = this.getApplicationContext();

        initializeAppGlobals();
        initializeUserPreference();
        // A missing or unreadable user.bin gives a fresh, empty User here rather than an
        // exception.
        mUser = loadSerializedUser();
        initializeGoogleAnalytic();
        initializeDataCache();
	}

    private void initializeAppGlobals() {
        mAppGlobals = AppGlobals.getInstance();
    }

    /**
     * On the first launch PREF_FIRST_TIME_LAUNCH is absent, so it is written as true. The block
     * below then sets PREF_WIZARD_COMPLETED to false if it is unset and flips the launch flag to
     * false. On later launches the flag reads false, so nothing is written.
     */
    private void initializeUserPreference(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        if (!sp.contains(Constants.PREF_FIRST_TIME_LAUNCH)) {
            sp.edit().putBoolean(Constants.PREF_FIRST_TIME_LAUNCH, true).commit();
        }

        if (sp.getBoolean(Constants.PREF_FIRST_TIME_LAUNCH, true)) {
            if (!sp.contains(Constants.PREF_WIZARD_COMPLETED)) {
                sp.edit().putBoolean(Constants.PREF_WIZARD_COMPLETED, false).commit();
            }
            sp.edit().putBoolean(Constants.PREF_FIRST_TIME_LAUNCH, false).commit();
        }
    }

    /**
     * The versionName is cached after the first successful lookup. If the package lookup throws,
     * this returns an empty string and tries again on the next call.
     */
    public String getAppVersion() {
        if (mAppVersion != null) {
            return mAppVersion;
        } else {
            PackageManager pm = getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
                mAppVersion = pi.versionName;
                return mAppVersion;
            } catch (PackageManager.NameNotFoundException ex) {}
        }

        return "";
    }

    /**
     * Null until initializeGoogleAnalytic has run from onCreate.
     */
    public static Tracker getGaTracker() { return mTracker; }
    public static GoogleAnalytics getGaInstance() { return mGa; }

    /**
     * GA_DISPATCH_PERIOD of 5 becomes the GA service's local dispatch period. The tracker is bound
     * to the fixed GA_PROPERTY_ID.
     */
    private void initializeGoogleAnalytic() {
        mGa = GoogleAnalytics.getInstance(this);
        mTracker = mGa.getTracker(Constants.GA_PROPERTY_ID);
        GAServiceManager.getInstance().setLocalDispatchPeriod(GA_DISPATCH_PERIOD);
        mGa.setDryRun(false);

        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        userPrefs.registerOnSharedPreferenceChangeListener(mTrackingPrefListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // Only changes to trackingPreference are handled. Its boolean value,
                    // defaulting to false, becomes the GA opt-out flag, so true stops tracking.
                    if (key.equals(TRACKING_PREF_KEY)) {
                        GoogleAnalytics.getInstance(getApplicationContext()).setAppOptOut(
                                sharedPreferences.getBoolean(key, false));
                    }
                }
            }
        );
    }

	/**
	 * If getDataCache ran before onCreate, it built a cache without calling init. This replaces
	 * that cache with a new one that has been initialized.
	 */
	private void initializeDataCache() {
        mDataCache = new DataCache();
        mDataCache.init();
    }
	
	public static DataCache getDataCache() {
        if (mDataCache == null) {
            mDataCache = new DataCache();
        }
        return mDataCache;
    }

    public static PelviRexApplication get() {
        return mPelviRexApplication;
    }

    public static boolean inDebug() {
        return DBG;
    }

    /**
     * Lazily creates the single Otto Bus for the process on its first request.
     */
    public static Bus getBus() {
        if (sBus == null) {
            sBus = new Bus();
        }
        return sBus;
    }

    /**
     * Never returns null. After shallowLogout, or before any user is set, a new empty User is
     * created and kept.
     */
    public User getCurrentUser() {
        if (mUser == null) {
            mUser = new User();
        }
        return mUser;
    }

    public void setUser(User mUser) {
        this.mUser = mUser;
    }

    /**
     * Unlike getCurrentUser, this does not create a User.
     */
    public boolean isUserLoggedIn() {
        return mUser != null && mUser.isAuthorized();
    }

    /**
     * Clears only the in-memory user. user.bin on disk is left as it is, so loadSerializedUser can
     * still restore it.
     */
    public void shallowLogout() {
        mUser = null;
    }

    /**
     * Built once. For example, version name 2.1 gives PelviRexAndroid/2.1. If the version lookup
     * failed, the value stays PelviRexAndroid/ for the life of the process.
     */
    public String getUserAgent() {
        if (mUserAgent == null) {
            mUserAgent = "PelviRexAndroid/" + getAppVersion();
        }

        return mUserAgent;
    }

    public boolean isLoggingIn() {
        return mIsLoggingIn;
    }

    /**
     * Serializes the current User to user.bin in the internal files directory, replacing any
     * earlier file. An empty User is created first if none is set. Any error is printed and
     * swallowed, so callers cannot tell whether the write succeeded.
     */
    public void saveUser() {

        try {

            User user = getCurrentUser();
            try (FileOutputStream fos = new FileOutputStream(getFilesDir() + "/" + Constants.USER_BIN_FILE)) {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject (user);
                oos.flush();
                oos.close();
            }

        } catch(Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * Returns a new empty User when the file is missing or when any read or cast error occurs. The
     * finally block closes the file stream even when deserialization throws.
     */
    public User loadSerializedUser () {
        User userRead = new User();
        try {

            FileInputStream fis;
            ObjectInputStream ois;

            String strPath = getFilesDir() + "/" + Constants.USER_BIN_FILE;
            File file = new File(strPath);
            if(file.isFile()) {

                fis = new FileInputStream (strPath);
                try {
                    ois = new ObjectInputStream (fis);
                    userRead = (User)ois.readObject ();
                    ois.close();
                } finally {
                    fis.close();
                }
            };

        } catch(Exception ex){

            ex.printStackTrace();
        }

        return userRead;
    }

    /**
     * If user.bin exists in the cache directory, it is loaded into mUser and written to the files
     * directory through saveUser. The cache copy is left in place.
     */
    public void doUserCopyTaskForVersion17_18migration() {
        String strPath = getCacheDir() + "/" + Constants.USER_BIN_FILE;
        File cacheUserFile = new File(strPath);
        if (cacheUserFile.exists()) {
            mUser = loadSerializedUserFromCache();
            saveUser();
        }
    }

    /**
     * Same steps as loadSerializedUser, but reads user.bin from the cache directory instead of the
     * files directory.
     */
    public User loadSerializedUserFromCache () {
        User userRead = new User();
        try {

            FileInputStream fis;
            ObjectInputStream ois;

            String strPath = getCacheDir() + "/" + Constants.USER_BIN_FILE;
            File file = new File(strPath);
            if(file.isFile()) {

                fis = new FileInputStream (strPath);
                try {
                    ois = new ObjectInputStream (fis);
                    userRead = (User)ois.readObject ();
                    ois.close();
                } finally {
                    fis.close();
                }
            };

        } catch(Exception ex){

            ex.printStackTrace();
        }

        return userRead;
    }
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}

    /**
     * If installing the handler throws a SecurityException, it is ignored and the previous default
     * handler stays.
     */
    private static void setDefaultUncaughtExceptionHandler() {
        try {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionsHandler());
        } catch (SecurityException ignored) {}
    }
}
