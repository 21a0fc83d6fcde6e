/*
 * Tests the start sequence: the launcher opening the menu, the startup state kept in
 * startup-diagnosis/state.txt, and the diagnosis screen after a start that did not finish.
 * HouseStartupLog records an attempt and its failure, and HouseStartActivity then shows a report
 * with copy, retry and close buttons instead of opening the menu. The menu's diagnostics action
 * opens the same screen through the showDiagnostics extra.
 */
package de.evdefen.hausenergie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Reads the startup state file from the files directory, trimmed, to compare it with READY,
     * FAILED or STARTING.
     */
    private static String state() throws Exception {
        return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "startup-diagnosis/state.txt").toPath())).trim();
    }

    @Test public void launcherOpensMenuWithBothAreasAndReachesReady() throws Exception {
        MainActivity main = HouseTestApp.start().get();
        List<String> texts = HouseTestApp.texts(main.getWindow().getDecorView());
        // Both area titles are visible right after start, together with the sections of the first
        // area.
        for (HouseNavigation.Area area : HouseNavigation.AREAS) assertTrue(area.title, texts.contains(area.title));
        for (HouseNavigation.Section section : HouseNavigation.AREAS[0].sections)
            assertTrue(section.title, texts.contains(section.title));
        // The configure tab switches to the second area, whose sections must then be shown.
        main.getWindow().getDecorView().findViewWithTag("configure").performClick();
        texts = HouseTestApp.texts(main.getWindow().getDecorView());
        for (HouseNavigation.Section section : HouseNavigation.AREAS[1].sections)
            assertTrue(section.title, texts.contains(section.title));
        // After a normal start the state is READY and the last logged phase is main.menu.ready.
        assertEquals("READY", state());
        assertEquals("main.menu.ready", HouseStartupLog.phase());
    }

    @Test public void unfinishedStartShowsReportAndItsButtonsAct() throws Exception {
        HouseTestApp.start();
        // A start that never reached the menu leaves STARTING behind for the next process.
        HouseStartupLog.beginAttempt();
        // The failure text kaputt must later appear both in the report and in the copied text.
        HouseStartupLog.failure(new IllegalStateException("kaputt"), "main");
        Activity launcher = Robolectric.buildActivity(HouseStartActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // With an unfinished start recorded, the launcher shows the report rather than starting
        // the menu.
        assertNull("the menu is not opened", Shadows.shadowOf(launcher).getNextStartedActivity());
        View root = launcher.getWindow().getDecorView();
        List<String> texts = HouseTestApp.texts(root);
        assertTrue(texts.contains("Haus-A · Startdiagnose"));
        assertTrue(String.join("\n", texts).contains("kaputt"));
        Button copy = button(root, "Fehlerbericht kopieren");
        copy.performClick();
        ClipboardManager clipboard = (ClipboardManager) launcher.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("kaputt"));
        // Once the report has been shown, the state file reads FAILED.
        assertEquals("FAILED", state());
        // Retry starts MainActivity and marks a new attempt as STARTING in the state file.
        button(root, "Erneut versuchen").performClick();
        Intent sent = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals("de.evdefen.hausenergie.MainActivity", sent.getComponent().getClassName());
        assertEquals("STARTING", state());

        // The showDiagnostics extra opens the report directly, and its Schließen button finishes
        // the activity.
        Activity again = Robolectric.buildActivity(HouseStartActivity.class,
                new Intent().putExtra("showDiagnostics", true)).setup().get();
        button(again.getWindow().getDecorView(), "Schließen").performClick();
        assertTrue(again.isFinishing());
    }

    @Test public void diagnosticsActionOpensTheReport() {
        MainActivity main = HouseTestApp.start().get();
        HouseTestApp.action(main, "diagnostics");
        Intent sent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(HouseStartActivity.class.getName(), sent.getComponent().getClassName());
        assertTrue(sent.getBooleanExtra("showDiagnostics", false));
        // Opening the report from the menu does not mark the start as needing attention.
        assertFalse(HouseStartupLog.needsAttention());
    }

    /**
     * Finds a touchable Button by its exact visible text and throws an AssertionError naming the
     * text when none matches; InfoTest uses it as well.
     */
    static Button button(View root, String text) {
        for (View view : root.getTouchables())
            if (view instanceof Button && text.equals(((Button) view).getText().toString())) return (Button) view;
        throw new AssertionError("no button " + text);
    }
}
