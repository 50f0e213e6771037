/*
 * Starts the PBX server replacement, then opens the app's launcher screen in Robolectric and
 * reports what that screen shows. The server is started first so that requests made during launch
 * reach it. The launcher activity comes from the package manager, and at most one hand-over to
 * another screen is followed. The screen's name, title and visible texts are printed. The whole
 * window is drawn at 480x800 into a PNG, and then the server is stopped.
 */
package com.pelvirex.mobile.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import pbxserver.PbxServer;

/**
 * The README's start command (not part of the test run): starts the PBX server replacement on this
 * machine, launches the manifest's MAIN/LAUNCHER activity in Robolectric, prints the screen's title
 * and texts and saves a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String host = System.getProperty("pelvirex.api.host");
        PbxServer.start(Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)));

        // Limiting the intent to the app's own package means only its own MAIN/LAUNCHER activity
        // can match.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first matching activity is used, and get(0) throws if the manifest declares none.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the work the launch posted on the main looper, so any hand-over to another screen
        // is recorded before it is read below.
        shadowOf(Looper.getMainLooper()).idle();
        // The launcher may hand over to another screen at once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            // The next screen is built from the recorded intent's component class, and it receives
            // that intent.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.println("Title: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        printTexts(root);

        // Measuring and laying out the decor view by hand gives it a 480x800 size. Without this it
        // could draw at zero size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path is resolved against the working directory, and the target directory
        // must already exist for the stream to open.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        // Reached only when nothing above threw.
        PbxServer.stop();
    }

    /**
     * Walks the view tree depth-first. An invisible or gone view is skipped together with its
     * whole subtree. Buttons and edit fields extend TextView, so their non-empty text is printed
     * too.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
