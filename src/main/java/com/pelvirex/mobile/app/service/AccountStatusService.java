/*
 * Runs a periodic background task through the Google Play services GCM network manager that
 * re-registers the current SIP account whenever the SIP layer reports it unregistered.
 * scheduleRepeat must be called to put the task in place; after that the scheduler calls onRunTask
 * once per period while a network connection is available.
 */
package com.pelvirex.mobile.app.service;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.TaskParams;
import com.pelvirex.mobile.app.sip.AccountManager;

public class AccountStatusService extends GcmTaskService {

  public static final String TAG = "AccountStatusService";
  /**
   * Period in seconds, the unit PeriodicTask.Builder.setPeriod uses.
   */
  private static final int REPEAT_TIME = 80;

  @Override public int onRunTask(TaskParams taskParams) {
    // Any failure is swallowed and the run still returns RESULT_SUCCESS, so the scheduler does not
    // retry early; the next periodic run tries again.
    try {
      if (!AccountManager.getInstance().isCurrentAccountRegistered()) {
        AccountManager.getInstance().registerAccount(AccountManager.getInstance().getCurrentAccount());
      }
    } catch (Exception e) {
    }
    return GcmNetworkManager.RESULT_SUCCESS;
  }

  public static void scheduleRepeat(Context context) {
    try {
      // setPersisted keeps the task across reboots, setUpdateCurrent replaces a task already
      // scheduled under the same tag rather than adding another, and a flex of 0 gives no early
      // window within each period.
      PeriodicTask periodic = new PeriodicTask.Builder().setService(AccountStatusService.class).setPeriod(REPEAT_TIME).setFlex(0).setTag(TAG).setPersisted(true).setUpdateCurrent(true).setRequiredNetwork(PeriodicTask.NETWORK_STATE_CONNECTED).setRequiresCharging(false).build();
      GcmNetworkManager.getInstance(context).schedule(periodic);
      Log.v(TAG, "Account status scheduled");
    } catch (Exception e) {
      Log.e(TAG, "Account status scheduling failed");
      e.printStackTrace();
    }
  }
}
