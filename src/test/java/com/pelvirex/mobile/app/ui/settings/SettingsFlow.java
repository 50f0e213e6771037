package com.pelvirex.mobile.app.ui.settings;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.TestSupport;
import com.pelvirex.mobile.app.model.User;
import com.pelvirex.mobile.app.ui.home.HomeMainTabActivity;
import com.pelvirex.mobile.app.ui.wizard.ui.intro.WizardIntroWalkthrough;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

/** Settings tests' helpers: a signed-in user, home from the launcher, the settings screens from its menu drawer. */
final class SettingsFlow {

    private static final List<ActivityController<?>> sStarted = new ArrayList<ActivityController<?>>();

    private SettingsFlow() {
    }

    static User user() {
        return PelviRexApplication.get().getCurrentUser();
    }

    /** The launcher, which opens home. */
    static Activity openHome() {
        Activity launcher = start(WizardIntroWalkthrough.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return start(HomeMainTabActivity.class, shadowOf(launcher).getNextStartedActivity());
    }

    /** Opens the drawer with the action bar's home button and taps the item of this title; returns the screen it opened. */
    static <T extends Activity> T openFromDrawer(Activity from, int title, Class<T> screen) {
        from.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        shadowOf(getMainLooper()).idle();
        ListView items = (ListView) from.findViewById(R.id.drawer_list);
        clickRow(items, from.getString(title));
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return start(screen, next);
    }

    /** Starts the screen over the one shown (which stops) and runs the API calls it makes. */
    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        if (!sStarted.isEmpty()) {
            sStarted.get(sStarted.size() - 1).pause().stop();
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        sStarted.add(controller);
        TestSupport.runApiCalls();
        return controller.get();
    }

    /** Destroys the screens started, so none stays on the application bus. */
    static void finish() {
        if (!sStarted.isEmpty()) {
            sStarted.get(sStarted.size() - 1).pause().stop();
        }
        for (ActivityController<?> controller : sStarted) {
            controller.destroy();
        }
        sStarted.clear();
    }

    /** The texts of the list's rows, in order. */
    static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(text(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    /** Taps the row showing this text. */
    static void clickRow(ListView list, String text) {
        int position = rows(list).indexOf(text);
        if (position < 0) {
            throw new AssertionError(text + " not listed in " + rows(list));
        }
        list.performItemClick(row(list, position), position, position);
        shadowOf(getMainLooper()).idle();
    }

    /** The row on screen at the position, scrolled to first when it is not. */
    static View row(ListView list, int position) {
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            shadowOf(getMainLooper()).idle();
        }
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Whether the row showing this text is checked. */
    static boolean checked(ListView list, String text) {
        return list.isItemChecked(rows(list).indexOf(text));
    }

    private static String text(View row) {
        View name = row.findViewById(R.id.text_name);
        return ((TextView) (name != null ? name : row)).getText().toString();
    }
}
