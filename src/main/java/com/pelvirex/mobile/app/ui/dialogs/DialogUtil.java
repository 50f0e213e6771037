/*
 * Builds and immediately shows a two-button alert dialog that asks the user to choose between a
 * phone call and a VoIP call, with each button handing off to a caller-supplied listener.
 */
package com.pelvirex.mobile.app.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;

public class DialogUtil {

	public static void buildChoiseCallTypeDialog(Activity activity, DialogInterface.OnClickListener onStandartCallClickListener,
												 DialogInterface.OnClickListener onVoipCallClickListener) {
		// create dialog
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		// All strings come from the application's resources rather than the activity's, so only
		// the passed activity is used as the dialog's context.
		alertDialogBuilder.setTitle(PelviRexApplication.get().getResources().getString(R.string.call_with));
		alertDialogBuilder.setMessage(PelviRexApplication.get().getResources().getString(R.string.select_call_type));
		// Phone goes on the negative button and VoIP on the positive one, so the first listener
		// handles phone and the second handles VoIP.
		alertDialogBuilder.setNegativeButton(PelviRexApplication.get().getResources().getString(R.string.phone), onStandartCallClickListener);
		alertDialogBuilder.setPositiveButton(PelviRexApplication.get().getResources().getString(R.string.voip), onVoipCallClickListener);
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
	}
}
