package com.pelvirex.mobile.app.ui.wizard;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.TestSupport;
import com.pelvirex.mobile.app.ui.wizard.ui.authorize.AuthEnterPinCodeActivity;
import com.pelvirex.mobile.app.ui.wizard.ui.intro.WizardIntroWalkthrough;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Drives the wizard as a person would: the launcher, taps, typed text, and the screens it opens. */
final class WizardFlow {

    private static final List<ActivityController<?>> sStarted = new ArrayList<ActivityController<?>>();

    private WizardFlow() {
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        sStarted.add(controller);
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    /** Destroys the screens a test started, so none stays on the application's bus. */
    static void destroyAll() {
        for (ActivityController<?> controller : sStarted) {
            controller.pause().stop().destroy();
        }
        sStarted.clear();
    }

    /** The activity the manifest names as the launcher, started as the launcher starts it. */
    static Activity launch() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return start(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch);
    }

    /** The last screen started since the previous call (Robolectric lists the latest first), or null. */
    static Intent lastStarted() {
        Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        return last;
    }

    /** Starts the screen the app started last, which must be of the given class. */
    static <T extends Activity> T openStarted(Class<T> screen) {
        Intent intent = lastStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    static void clickRow(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        shadowOf(getMainLooper()).idle();
    }

    /** Taps the field (Robolectric's activity reports the focus it was told) and types. */
    static void typeInto(Activity activity, EditText field, String text) {
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);
        field.setText(text);
    }

    /** Launches the intro and goes with Next to its sign-in page. */
    static WizardIntroWalkthrough openSignInPage() throws Exception {
        WizardIntroWalkthrough intro = (WizardIntroWalkthrough) launch();
        click(intro, R.id.next_button);
        return intro;
    }

    /** Signs in by PIN from the intro's sign-in page, then runs the API calls that follow. */
    static void signInByPin(WizardIntroWalkthrough intro, String code) {
        click(intro, R.id.button_pin);
        ShadowActivity.IntentForResult request = shadowOf(intro).getNextStartedActivityForResult();
        lastStarted();
        AuthEnterPinCodeActivity pin = start(AuthEnterPinCodeActivity.class, request.intent);
        EditText field = (EditText) pin.findViewById(R.id.textview_pin_code);
        typeInto(pin, field, code);
        click(pin, R.id.button_submit);
        shadowOf(intro).receiveResult(request.intent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        TestSupport.runApiCalls();
    }
}
