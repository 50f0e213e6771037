package com.pelvirex.mobile.app.sip;

import static com.pelvirex.mobile.app.sip.SipFlow.click;
import static com.pelvirex.mobile.app.sip.SipFlow.pass;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.ui.SipCallActivity;
import com.pelvirex.mobile.app.ui.home.HomeMainTabActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.Endpoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import pbxserver.PbxServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallScreenShotsTmpTest {
    private PbxServer mServer;

    @Before
    public void setUp() throws Exception {
        SipFlow.reset();
        mServer = SipFlow.signedInUser();
    }

    @After
    public void tearDown() {
        SipFlow.finish();
        mServer.stop();
    }

    static void shot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/sipshot-" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void shots() throws Exception {
        HomeMainTabActivity home = SipFlow.openHomeRegistered();
        SipCallActivity call = SipFlow.callFromDialpad(home, "12125550188");
        shot(call, "1-waiting");
        pass(5000);
        shot(call, "2-incall");
        click(call, R.id.button_hold); pass(100);
        click(call, R.id.button_mute);
        click(call, R.id.button_speaker_mode);
        shot(call, "3-held-muted-speaker");
        click(call, R.id.button_hold); pass(100);
        click(call, R.id.button_dialpad);
        SipFlow.type(call, "5#");
        shot(call, "4-dtmf");
        click(call, R.id.button_transfer);
        SipFlow.type(call, "101");
        shot(call, "5-transfer");
        click(call, R.id.button_end_call); pass(200);
        Endpoint.ringIncomingCall("\"Front Desk\" <sip:100@sip.telephony.example>");
        pass(0);
        SipCallActivity in = SipFlow.openStarted(SipCallActivity.class);
        shot(in, "6-incoming");
        click(in, R.id.button_start_call); pass(100);
        shot(in, "7-answered");
    }
}
