/*
 * Robolectric tests that drive the running app's statistics and reports dialogs, and call
 * StatisticsEngine and HouseStore directly, against data seeded into the activity's own
 * HouseStore. Each test first starts the app through HouseTestApp.start, then seeds the store, and
 * only then opens a dialog, so the screens read the seeded data. Fields that the test writes
 * straight into the data document, such as pvMonths, pendingYear or an extra reading, go in
 * through restoreBackup. The helpers find views by tag, click and then idle the main looper, and
 * join all visible texts so that assertions can match whole lines.
 */
package de.evdefen.hausenergie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EvaluationTest {
    /** The running app's own store, so data seeded here is what its screens read. */
    static HouseStore store(MainActivity main) throws Exception {
        // Reads the activity's private "store" field by reflection, so renaming that field breaks
        // every test here with NoSuchFieldException.
        return (HouseStore) field(main, "store");
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself and not its superclasses, so the
        // field must be declared on that exact class.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static String shown(AlertDialog dialog) {
        // The texts are joined with newlines, so an assertion like "Stand: teilweise\nPV-Monate"
        // requires those two texts to be adjacent visible TextViews.
        return String.join("\n", HouseTestApp.texts(dialog.getWindow().getDecorView()));
    }

    static void set(View root, String tag, String text) {
        ((EditText) root.findViewWithTag(tag)).setText(text);
    }

    static void click(View root, String text) {
        // Idling the looper after the click runs any posted work, such as a new dialog or an
        // updated result, before the caller reads the screen.
        StartTest.button(root, text).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void choose(View root, String tag, String startsWith) {
        Spinner spinner = root.findViewWithTag(tag);
        // Selects the first item whose label starts with the prefix, so a caller can pass a
        // shortened label; if nothing matches, the test fails with an AssertionError.
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().startsWith(startsWith)) {
                spinner.setSelection(i);
                return;
            }
        throw new AssertionError("no choice " + startsWith);
    }

    /**
     * Picks the metric and grain, fills both dates and presses Auswerten, then returns the same
     * dialog in which the results appear.
     */
    private static AlertDialog statistics(MainActivity main, String metric, String from, String to, String grain) {
        HouseTestApp.action(main, "statistics");
        AlertDialog dialog = HouseTestApp.dialog();
        View root = dialog.getWindow().getDecorView();
        choose(root, "metric", metric);
        choose(root, "grain", grain);
        set(root, "from", from);
        set(root, "to", to);
        click(root, "Auswerten");
        return dialog;
    }

    /**
     * March uses 1123,5 − 1000 = 123,5; April has no reading on 2024-04-30, so only 1 of 2 rows is
     * available and the sum covers March alone.
     */
    @Test public void statisticsMonthRowNeedsBothBoundaryReadings() throws Exception {
        MainActivity main = HouseTestApp.start().get();
        HouseStore store = store(main);
        store.saveReadings("2024-02-29", new JSONObject().put("grid_181", "1000"));
        store.saveReadings("2024-03-31", new JSONObject().put("grid_181", "1123,5"));
        AlertDialog dialog = statistics(main, "Netzbezug 1.8.1 · Zählerdifferenz", "2024-03-01", "2024-04-30", "Monat");
        String text = shown(dialog);
        assertTrue(text, text.contains("Mär 2024: 123,5 kWh"));
        assertTrue(text, text.contains("Apr 2024: nicht verfügbar – Für diesen Kalenderzeitraum fehlt eine "
                + "exakte Grenzablesung (2024-03-31 und 2024-04-30)."));
        assertTrue(text, text.contains("Verfügbar: 1 von 2 Zeilen"));
        assertTrue(text, text.contains("Summe: 123,5 kWh"));

        // The engine's refusal of an impossible day is a message; the dialog stays usable.
        set(dialog.getWindow().getDecorView(), "from", "2024-02-30");
        click(dialog.getWindow().getDecorView(), "Auswerten");
        // HouseTestApp.dialog returns the newest dialog, which here is the error message and not
        // the statistics dialog.
        assertTrue(shown(HouseTestApp.dialog()).contains("Bitte ein gültiges Datum im Format JJJJ-MM-TT eingeben."));
        assertTrue(dialog.isShowing());
    }

    /**
     * Water 12,75 − 10,5 = 2,25 m³; PV production 100 + 300 = 400 kWh with own use 30 + 90 = 120,
     * giving 30 %; 2 of 12 months make the year partial.
     */
    @Test public void reportsShowHistoryConsumptionAnnualSummaryAndPrint() throws Exception {
        MainActivity main = HouseTestApp.start().get();
        HouseStore store = store(main);
        store.saveReadings("2024-01-31", new JSONObject().put("water", "10,5"));
        store.saveReadings("2024-03-31", new JSONObject().put("water", "12,75"));
        store.saveOil("2024-05-02", 1500, 1650.3, "Lieferant", "");
        JSONObject data = store.data();
        data.put("pvMonths", new JSONArray().put(pv("2024-01-31", 100, 30)).put(pv("2024-02-29", 300, 90)));
        store.restoreBackup(data.toString());

        HouseTestApp.action(main, "reports");
        AlertDialog dialog = HouseTestApp.dialog();
        View root = dialog.getWindow().getDecorView();
        choose(root, "meter", "Wasser");
        click(root, "Verlauf anzeigen");
        String text = shown(dialog);
        assertTrue(text, text.contains("Letzter Verbrauch: 2,25 m³ (2024-01-31 bis 2024-03-31)"));
        // The newer reading must appear before the older one in the history text.
        assertTrue(text, text.indexOf("2024-03-31: 12,75 m³") < text.indexOf("2024-01-31: 10,5 m³"));
        assertTrue(text, text.contains("2024-01-31: 10,5 m³"));

        set(root, "year", "2024");
        click(root, "Jahresübersicht anzeigen");
        text = shown(dialog);
        assertTrue(text, text.contains("Stand: teilweise\nPV-Monate: 2 von 12"));
        assertTrue(text, text.contains("PV-Erzeugung: 400 kWh"));
        assertTrue(text, text.contains("Eigenverbrauchsquote: 30 %"));
        assertTrue(text, text.contains("Heizöl geliefert: 1500 l\nHeizöl brutto: 1650,3 €"));

        click(root, "Drucken");
        // Two reflective hops reach the WebView used for printing; its last loaded HTML shows what
        // would be printed.
        WebView print = (WebView) field(field(main, "documents"), "printView");
        String html = Shadows.shadowOf(print).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h1>Jahresübersicht 2024</h1>"));
        assertTrue(html, html.contains("Heizöl geliefert: 1500 l<br>"));
        // The loaded page hands itself to PrintManager; Robolectric has no print service to go further.
        Shadows.shadowOf(print).performSuccessfulPageLoadClientCallbacks();
    }

    /**
     * Every other monthly key is fixed at 1, so only production and ownUse differ between the
     * seeded months.
     */
    private static JSONObject pv(String date, double production, double ownUse) throws Exception {
        JSONObject month = new JSONObject().put("date", date);
        for (String key : new String[] {"feedIn", "gridImport", "houseUse", "feedRevenue", "saving", "ownRevenue", "advantage"})
            month.put(key, 1);
        return month.put("production", production).put("ownUse", ownUse);
    }

    /** A month across a documented meter change adds both legs; a drop inside one segment is not guessed. */
    @Test public void meterDifferenceAddsTheLegsOfADocumentedChange() throws Exception {
        MainActivity main = HouseTestApp.start().get();
        HouseStore store = store(main);
        store.saveReadings("2024-02-29", new JSONObject().put("grid_181", 1000));
        // The old meter ends at 1100 on 2024-03-15 and the new one starts at 7, so March is (1100
        // − 1000) + (57 − 7) = 150.
        store.addMeterChange("grid_181", "2024-03-15", 1100, 7, "N-2");
        store.saveReadings("2024-03-31", new JSONObject().put("grid_181", 57));
        JSONObject month = new StatisticsEngine(store).query("meter:grid_181", "2024-03-01", "2024-03-31", "month")
                .getJSONArray("rows").getJSONObject(0);
        assertEquals(150, month.getDouble("value"), 1e-9);

        // An imported reading that falls below its predecessor in the same segment makes the
        // difference unavailable instead of clamping it.
        JSONObject data = store.data();
        // A value of 3 on 2024-03-20 lies below the new segment's start of 7, so the segment drops
        // without a matching documented change.
        data.getJSONArray("readings").put(new JSONObject().put("id", "r-drop").put("meterId", "grid_181")
                .put("date", "2024-03-20").put("value", 3).put("segment", store.meterSegmentAt("grid_181", "2024-03-20")));
        store.restoreBackup(data.toString());
        month = new StatisticsEngine(store).query("meter:grid_181", "2024-03-01", "2024-03-31", "month")
                .getJSONArray("rows").getJSONObject(0);
        assertFalse(month.getBoolean("available"));
        assertEquals("Im Zeitraum fällt der Zählerstand ohne passenden dokumentierten Wechsel.", month.getString("reason"));
    }

    /** A pending year is held back from year rows and the annual overview, and flagged in month rows. */
    @Test public void pendingYearIsHeldBack() throws Exception {
        MainActivity main = HouseTestApp.start().get();
        HouseStore store = store(main);
        store.saveReadings("2023-12-31", new JSONObject().put("grid_181", 100));
        store.saveReadings("2024-01-31", new JSONObject().put("grid_181", 160));
        store.saveReadings("2024-12-31", new JSONObject().put("grid_181", 900));
        JSONObject data = store.data();
        // Marks 2024 as pending in the source object before the document is restored.
        data.getJSONObject("source").put("pendingYear", 2024);
        data.put("pvMonths", new JSONArray().put(pv("2024-01-31", 100, 30)));
        store.restoreBackup(data.toString());

        // The year grain must refuse 2024 outright and also show a warning line.
        String text = shown(statistics(main, "Netzbezug 1.8.1 · Zählerdifferenz", "2024-01-01", "2024-12-31", "Jahr"));
        assertTrue(text, text.contains("2024: nicht verfügbar – Das Jahr 2024 ist noch unvollständig"));
        assertTrue(text, text.contains("Warnung: Daten für 2024 sind noch unvollständig."));
        JSONObject months = new StatisticsEngine(store).query("meter:grid_181", "2024-01-01", "2024-01-31", "month");
        // Month rows still carry a value while the year is pending: 160 − 100 = 60.
        assertEquals(60, months.getJSONObject("total").getDouble("value"), 1e-9);

        JSONObject summary = store.annualSummary(2024);
        assertTrue(summary.getBoolean("pending"));
        // The summary holds back production even though a PV month for January exists.
        assertTrue(summary.isNull("production"));
    }
}
