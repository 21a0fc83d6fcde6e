package de.evdefen.hausenergie;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import de.evdefen.stubs.AndroidKeyStoreProvider;

/** Starts the app as the launcher does and finds what its screens show. */
final class HouseTestApp {
    private HouseTestApp() {}

    /** Launcher → HouseStartActivity → its posted openMain → MainActivity from the sent intent. */
    static ActivityController<MainActivity> start() {
        fresh();
        Activity launcher = Robolectric.buildActivity(HouseStartActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ShadowLooper.idleMainLooper();
        Intent sent = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertNotNull("the launcher opens the menu", sent);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, sent).setup();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * A new device for each test: an empty key store, and the startup log bound to this test's
     * application (a real process installs it once; the JVM keeps its statics across tests).
     */
    static void fresh() {
        AndroidKeyStoreProvider.install();
        try {
            for (String name : new String[] {"installed", "attemptActive", "captured"}) {
                Field field = HouseStartupLog.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, false);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        HouseStartupLog.install(RuntimeEnvironment.getApplication());
        HouseLanguage.configure(RuntimeEnvironment.getApplication(), "de");
    }

    /** Clicks the menu button of an action id, switching to its area first. */
    static void action(MainActivity main, String actionId) {
        String area = HouseNavigation.areaFor(HouseNavigation.sectionForAction(actionId).id).id;
        View root = main.getWindow().getDecorView();
        root.findViewWithTag(area).performClick();
        ShadowLooper.idleMainLooper();
        View button = main.getWindow().getDecorView().findViewWithTag(actionId);
        assertNotNull("menu shows " + actionId, button);
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Every visible text below a view, in order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** The latest dialog still showing. */
    static AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("a dialog is showing", dialog);
        return dialog;
    }
}
