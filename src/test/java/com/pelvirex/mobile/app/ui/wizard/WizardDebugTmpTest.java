package com.pelvirex.mobile.app.ui.wizard;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.TestSupport;
import com.pelvirex.mobile.app.ui.wizard.ui.authorize.AuthEnterPinCodeActivity;
import com.pelvirex.mobile.app.ui.wizard.ui.intro.WizardIntroWalkthrough;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

@RunWith(RobolectricTestRunner.class)
public class WizardDebugTmpTest {
    @Test
    public void debug() throws Exception {
        ShadowLog.stream = System.out;
        TestSupport.startServer();
        AuthEnterPinCodeActivity pin = WizardFlow.start(AuthEnterPinCodeActivity.class, new Intent());
        EditText f = (EditText) pin.findViewById(R.id.textview_pin_code);
        System.out.println("DBG focus req=" + f.requestFocus() + " focused=" + f.isFocused() + " cur=" + pin.getCurrentFocus() + " attached=" + f.isAttachedToWindow() + " shown=" + f.isShown()+ " touch=" + f.isInTouchMode() + " decorFind=" + pin.getWindow().getDecorView().findFocus() + " sameRoot=" + (f.getRootView()==pin.getWindow().getDecorView()) + " win=" + pin.getWindow() + " peek=" + pin.getWindow().peekDecorView());
        WizardIntroWalkthrough intro = WizardFlow.openSignInPage();
        WizardFlow.click(intro, R.id.button_qr);
        ShadowActivity.IntentForResult scan = shadowOf(intro).getNextStartedActivityForResult();
        System.out.println("DBG scan " + scan.intent + " rc=" + scan.requestCode);
        shadowOf(intro).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "111111"));
        System.out.println("DBG toast " + ShadowToast.getTextOfLatestToast());
        TestSupport.runApiCalls();
        System.out.println("DBG session " + PelviRexApplication.get().getUser_2().getSessionID());
    }
}
