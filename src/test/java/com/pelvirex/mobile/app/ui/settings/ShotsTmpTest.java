package com.pelvirex.mobile.app.ui.settings;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pelvirex.mobile.app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import pbxserver.PbxServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShotsTmpTest {
    static void shot(Activity a, String name) throws Exception {
        shadowOf(getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/settings-shots/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @After
    public void tearDown() {
        SettingsFlow.finish();
    }

    @Test
    public void shots() throws Exception {
        new java.io.File("/tmp/settings-shots").mkdirs();
        PbxServer server = SettingsFlow.signedInUser();
        Activity home = SettingsFlow.openHome();
        shot(home, "0home");
        Activity s = SettingsFlow.openFromDrawer(home, R.string.title_callerid_setup, SettingsCallerIDSetupActivity.class);
        shot(s, "1callerid");
        s = SettingsFlow.openFromDrawer(s, R.string.title_dialing_rules, SettingsDialingRulesActivity.class);
        shot(s, "2rules");
        s = SettingsFlow.openFromDrawer(s, R.string.title_local_access_number, SettingsLocalAccessNumberActivity.class);
        shot(s, "3local");
        s = SettingsFlow.openFromDrawer(s, R.string.title_my_cell, SettingsMyCellNumberActivity.class);
        shot(s, "4cell");
        s = SettingsFlow.openFromDrawer(s, R.string.title_my_voip_line, SettingsMyVoipLineActivity.class);
        shot(s, "5voip");
        server.stop();
    }
}
