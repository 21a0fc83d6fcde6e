/*
 * Checks the settings dialogs of the menu, namely visible categories and their order, appearance
 * and language, plus the completeness of the translation catalogs. UI tests change controls found
 * by tag in the latest dialog, save with the positive button, and then read the result through
 * HousePresentation, the menu's views or a freshly created start screen. The catalog test loads
 * i18n/<id>.json assets, compares each with the German catalog, and checks that every help,
 * category and navigation title is present among the German texts.
 */
package de.evdefen.hausenergie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static View inDialog(String tag) {
        // Fails with the tag as the message when the latest dialog has no view with that tag, so a
        // missing control is reported by name.
        View view = HouseTestApp.dialog().getWindow().getDecorView().findViewWithTag(tag);
        assertNotNull(tag, view);
        return view;
    }

    private static void save() {
        HouseTestApp.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String shown(Activity activity) {
        return String.join("\n", HouseTestApp.texts(activity.getWindow().getDecorView()));
    }

    /** The start screen's text, only created: its posted launch of the menu must not run here. */
    private static String startScreen() {
        return shown(Robolectric.buildActivity(HouseStartActivity.class).create().get());
    }

    @Test public void hiddenWaterAndOilFirstAreKeptAfterReopening() {
        MainActivity main = HouseTestApp.start().get();
        HouseTestApp.action(main, "menu");
        ((CheckBox) inDialog("sparte-2")).setChecked(false);
        // Eight moves up take entry 8 from the last place to the first, and the disabled up button
        // confirms it reached the top.
        for (int step = 0; step < 8; step++) inDialog("up-8").performClick();
        assertFalse("oil is at the top", inDialog("up-8").isEnabled());
        save();
        // The order lists entry indices: oil, 8, first, followed by 0 to 7 in their earlier order.
        assertEquals(Arrays.asList(8, 0, 1, 2, 3, 4, 5, 6, 7), new HousePresentation(main).order());
        main.getWindow().getDecorView().findViewWithTag("use").performClick();
        // The capture screen is opened through the use tab; the hidden category has no view there,
        // while the moved one does.
        assertNull("water capture is hidden", main.getWindow().getDecorView().findViewWithTag("water"));
        assertNotNull(main.getWindow().getDecorView().findViewWithTag("oil"));

        HouseTestApp.action(main, "menu");
        // After reopening, the dialog shows the stored choices: water still unchecked and oil
        // still checked.
        assertFalse(((CheckBox) inDialog("sparte-2")).isChecked());
        assertTrue(((CheckBox) inDialog("sparte-8")).isChecked());
        List<String> rows = HouseTestApp.texts(HouseTestApp.dialog().getWindow().getDecorView());
        // Heizöl is listed before PV, so the new order is also used for the rows of the reopened
        // dialog.
        assertTrue(rows.indexOf("Heizöl") < rows.indexOf("PV"));
    }

    @Test public void blackModeWithBlueRedrawsTheMenu() {
        MainActivity main = HouseTestApp.start().get();
        HouseTestApp.action(main, "appearance");
        inDialog("black").performClick();
        inDialog("blue").performClick();
        save();
        // The first child of the content view is the menu's root, whose background carries the
        // black mode's colour.
        View root = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Color.rgb(8, 12, 17), ((ColorDrawable) root.getBackground()).getColor());
        View selectedTab = main.getWindow().getDecorView().findViewWithTag("configure");
        // The selected configure tab uses the accent colour, which for blue is rgb(0, 143, 255).
        assertEquals(new HousePresentation(main).accent(), ((ColorDrawable) selectedTab.getBackground()).getColor());
        assertEquals(Color.rgb(0, 143, 255), new HousePresentation(main).accent());
    }

    @Test public void englishTitlesThenGermanAgain() {
        MainActivity main = HouseTestApp.start().get();
        HouseTestApp.action(main, "language");
        inDialog("en").performClick();
        save();
        // After switching to English the menu's titles appear in English and the German Bedienung
        // is gone.
        String menu = shown(main);
        for (String title : new String[] {"Operation", "Basic data and settings", "View, language & input", "Language"})
            assertTrue(title, menu.contains(title));
        assertFalse(menu.contains("Bedienung"));
        // A newly created start screen also shows the chosen language, so the choice outlives the
        // running activity.
        String start = startScreen();
        assertTrue(start, start.contains("Power & Heating") && start.contains("Opening …"));

        HouseTestApp.action(main, "language");
        inDialog("de").performClick();
        save();
        menu = shown(main);
        for (String title : new String[] {"Bedienung", "Grunddaten und Einstellungen", "Ansicht, Sprache & Eingabe", "Sprache"})
            assertTrue(title, menu.contains(title));
        start = startScreen();
        assertTrue(start, start.contains("Strom & Heizen") && start.contains("Wird geöffnet …"));
    }

    private static JSONObject catalog(String id) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("i18n/" + id + ".json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Collects a JSON object's key names into a set so whole key sets can be compared.
     */
    private static Set<String> keys(JSONObject object) {
        Set<String> keys = new HashSet<>();
        for (Iterator<String> each = object.keys(); each.hasNext(); ) keys.add(each.next());
        return keys;
    }

    /**
     * Lists placeholders such as {p0} or {p12} in order of appearance, so a translation must keep
     * the same placeholders in the same order.
     */
    private static List<String> placeholders(String text) {
        List<String> found = new ArrayList<>();
        for (Matcher m = Pattern.compile("\\{p\\d+\\}").matcher(text); m.find(); ) found.add(m.group());
        return found;
    }

    @Test public void everyCatalogHasTheGermanKeysAndCoversTheTitles() throws Exception {
        JSONObject de = catalog("de");
        Set<String> german = new HashSet<>();
        // The German texts go into a set: if two keys shared one text the set would be smaller
        // than the catalog and the next check fails.
        for (String key : keys(de)) german.add(de.getString(key));
        assertEquals("one key per German text", de.length(), german.size());
        for (String id : HouseLanguage.IDS) {
            JSONObject other = catalog(id);
            // Each catalog in HouseLanguage.IDS must have exactly the German key set, neither more
            // nor fewer.
            assertEquals(id, keys(de), keys(other));
            for (String key : keys(de)) {
                // No translation may be blank, and its placeholder list must equal that of the
                // German text.
                assertFalse(id + " " + key, other.getString(key).trim().isEmpty());
                assertEquals(id + " " + key, placeholders(de.getString(key)), placeholders(other.getString(key)));
            }
        }
        // Gathers every help step, category name and area, section and action title, each of which
        // must exist among the German catalog texts.
        List<String> needed = new ArrayList<>(Arrays.asList(HouseInfoUi.HELP));
        needed.addAll(Arrays.asList(HouseSettingsUi.SPARTES));
        for (HouseNavigation.Area area : HouseNavigation.AREAS) {
            needed.add(area.title);
            for (HouseNavigation.Section section : area.sections) {
                needed.add(section.title);
                for (HouseNavigation.Action action : section.actions) needed.add(action.title);
            }
        }
        for (String text : needed) assertTrue(text, german.contains(text));
    }
}
