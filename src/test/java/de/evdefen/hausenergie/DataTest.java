/*
 * Tests the data menu of MainActivity under Robolectric. It covers exports in several formats with
 * restores of each, reading imports from a package, a foreign CSV table and a partner backup, and
 * writing store values into a copy of an xlsx workbook. It also checks that a reading package is
 * refused as a restore and that files shared by other apps reach the preview. Each step opens a
 * menu item with menu(), answers the picker the app starts by handing a file URI to
 * onActivityResult through pick(), then confirms dialogs with positive(). The static helpers
 * views, file, text and workbook serve as shared fixtures, and ConnectionsTest uses views.
 */
package de.evdefen.hausenergie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Export, import, the existing Excel workbook, the full restore and JSON from another app through MainActivity's own HouseDataUi, the pickers answered as the system would. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
    /**
     * A readings package with one grid_181 reading of 1234.5 kWh on 2024-03-05; j10 imports it,
     * j12 expects restore to refuse it and j13 shares it into the app.
     */
    static final String PACKAGE = "{\"format\":\"strom-heizen-readings\",\"version\":1,\"readings\":[{\"meterId\":"
            + "\"grid_181\",\"date\":\"2024-03-05\",\"value\":1234.5,\"unit\":\"kWh\",\"segment\":\"grid_181-initial\"}]}";
    private MainActivity main;
    private HouseStore store;

    /**
     * Same launch as in ConnectionsTest: the store is read from MainActivity's private field.
     */
    private void start() throws Exception {
        main = HouseTestApp.start().get();
        Field field = MainActivity.class.getDeclaredField("store");
        field.setAccessible(true);
        store = (HouseStore) field.get(main);
    }

    /**
     * Writes into the application's cache directory and overwrites any earlier file of the same
     * name.
     */
    static File file(String name, byte[] content) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    /**
     * Opens the data menu and clicks the item at that index. The indices used here are 0, 1 and 3
     * for exports, 4 for importing a foreign file, 5 and 6 for the workbook, and 7 for the full
     * restore.
     */
    private void menu(int item) {
        HouseTestApp.action(main, "data");
        Shadows.shadowOf(HouseTestApp.dialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    /** The request code of the picker the app just opened. */
    private int picker() {
        // Takes the request the app started; asserting non-null makes a missing picker fail here
        // rather than at the answer.
        ShadowActivity.IntentForResult next = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("a picker is open", next);
        return next.requestCode;
    }

    /**
     * Answers that request as the system picker would, with RESULT_OK and a file: URI, and then
     * runs the posted UI work.
     */
    private void pick(int request, File file) {
        Shadows.shadowOf(main).callOnActivityResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog positive() {
        AlertDialog dialog = HouseTestApp.dialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    private static String message() {
        return String.valueOf(Shadows.shadowOf(HouseTestApp.dialog()).getMessage());
    }

    /**
     * Depth-first, parent before children, so list order follows the layout; the start view is
     * included when it matches.
     */
    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(views(((ViewGroup) view).getChildAt(i), type));
        return out;
    }

    private static List<CheckBox> boxes() {
        return views(HouseTestApp.dialog().getWindow().getDecorView(), CheckBox.class);
    }

    private double value(String meterId, String date) {
        JSONObject reading = store.latestReading(meterId, date);
        // Returns -1 unless the reading found is dated exactly this day, so a missing reading
        // cannot pass as an older one.
        return reading != null && reading.optString("date").equals(date) ? reading.optDouble("value") : -1;
    }

    @Test public void j9ExportsJsonExcelCsvAndRestoresEach() throws Exception {
        start();
        store.saveReadings("2024-03-05", new JSONObject().put("grid_181", 1234.5).put("water", "12,345"));
        // The state every restore must reproduce, taken after saving and before any export.
        String exported = HouseJson.stringify(store.data());
        int[] items = {0, 1, 3};
        // The first character each export must start with: '{' for JSON, 'P' for the zip-based
        // workbook, and a byte order mark for item 3.
        char[] starts = {'{', 'P', '\uFEFF'};
        for (int i = 0; i < items.length; i++) {
            File file = new File(main.getCacheDir(), "export" + i);
            menu(items[i]);
            pick(picker(), file);
            assertEquals(starts[i], new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).charAt(0));
            // After each export a new April reading changes the store, and restoring the file just
            // written (item 7) has to remove it again.
            store.saveReadings("2024-04-05", new JSONObject().put("grid_181", 1300));
            menu(7);
            pick(picker(), file);
            // The first box has to be ticked before the restore goes through.
            boxes().get(0).setChecked(true);
            positive();
            assertEquals("item " + items[i], exported, HouseJson.stringify(store.data()));
        }
    }

    @Test public void j10ImportsPackageForeignTableAndPartnerBackup() throws Exception {
        start();
        HouseTestApp.action(main, "import");
        pick(picker(), file("pack.json", PACKAGE.getBytes(StandardCharsets.UTF_8)));
        assertTrue("new reading preselected", boxes().get(0).isChecked());
        positive();
        assertEquals(1234.5, value("grid_181", "2024-03-05"), 0);

        menu(4);
        // German headers, a dd.mm.yyyy date and a quoted decimal comma; the expected 2345.5 on
        // 2024-03-05 shows how each is read.
        pick(picker(), file("fremd.csv", "Zähler-ID,Datum,Zählerstand\r\ngrid_182,05.03.2024,\"2345,5\"\r\n"
                .getBytes(StandardCharsets.UTF_8)));
        positive(); // the column mapping, taken from the headers
        positive(); // the reading preview
        assertEquals(2345.5, value("grid_182", "2024-03-05"), 0);

        menu(4);
        // The app's own backup in an envelope with another device id carries the same data, so the
        // app reports the data as current and stores a baseline.
        pick(picker(), file("partner.json", HouseDataCodec.envelope(store.backupJson(), "haus-w-1", "1.5.3.0")
                .getBytes(StandardCharsets.UTF_8)));
        assertEquals("Hausdaten sind aktuell", Shadows.shadowOf(HouseTestApp.dialog()).getTitle().toString());
        positive();
        assertNotNull("baseline confirmed", HousePartnerState.baseline(main,
                new JSONObject().put("sourceDevice", "haus-w-1")).load());
    }

    @Test public void j11UpdatesWorkbookCopyAndTakesItsReadings() throws Exception {
        start();
        store.saveReadings("2024-02-29", new JSONObject().put("grid_181", 1100));
        // Sheet "Strom" holds a header row, 2024-01-31 with 1000, and 2024-02-29 with an empty B
        // cell; the store already has 1100 for that second date.
        File book = file("zaehler.xlsx", workbook(new String[] {"Strom"}, "<row r=\"1\">" + text("A1", "Datum")
                + text("B1", "Stand") + "</row><row r=\"2\">" + text("A2", "2024-01-31") + "<c r=\"B2\"><v>1000</v></c></row>"
                + "<row r=\"3\">" + text("A3", "2024-02-29") + "<c r=\"B3\"/></row>"));
        // Item 5 writes store values into a copy and item 6 takes readings from the workbook. For
        // item 6 the loop stops after the mapping, and the preview is confirmed below the loop.
        for (int item : new int[] {5, 6}) {
            menu(item);
            pick(picker(), book);
            View form = HouseTestApp.dialog().getWindow().getDecorView();
            List<EditText> inputs = views(form, EditText.class);
            inputs.get(0).setText("A");
            inputs.get(1).setText("B");
            // The third spinner chooses the meter, set to the entry ending in grid_181.
            Spinner meter = views(form, Spinner.class).get(2);
            for (int i = 0; i < meter.getCount(); i++)
                if (meter.getItemAtPosition(i).toString().endsWith("grid_181")) meter.setSelection(i);
            positive();
            if (item == 6) break;
            positive(); // save the patched copy
            int request = picker();
            // Choosing the source workbook as the save target is refused with a protection
            // message; the same request is then answered with another file.
            pick(request, book);
            assertTrue(message().contains("Originaldatei wird geschützt"));
            File copy = new File(main.getCacheDir(), "kopie.xlsx");
            pick(request, copy);
            JSONObject sheet = HouseDataCodec.fromXlsx(Files.readAllBytes(copy.toPath()));
            // Row 1 is the 2024-02-29 row, and its formerly empty B cell now holds the store's
            // 1100.
            assertEquals("1100", sheet.getJSONArray("rows").getJSONArray(1).getString(1));
        }
        assertTrue(boxes().get(0).isChecked());
        positive();
        assertEquals(1000, value("grid_181", "2024-01-31"), 0);
    }

    @Test public void j12RestoreRefusesReadingsPackage() throws Exception {
        start();
        // The snapshot token taken before the refused restore has to be unchanged afterwards.
        String before = store.snapshotToken();
        menu(7);
        pick(picker(), file("pack.json", PACKAGE.getBytes(StandardCharsets.UTF_8)));
        assertTrue(message().contains("vollständige Haus-Sicherung"));
        assertEquals(before, store.snapshotToken());
    }

    @Test public void j13JsonFromAnotherAppReachesThePreview() throws Exception {
        // A fresh app started by an ACTION_SEND intent with the file as EXTRA_STREAM has to open
        // the reading preview naming the file.
        HouseTestApp.fresh();
        File pack = file("geteilt.json", PACKAGE.getBytes(StandardCharsets.UTF_8));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pack))).setup();
        ShadowLooper.idleMainLooper();
        assertEquals("Zählerstände prüfen", Shadows.shadowOf(HouseTestApp.dialog()).getTitle().toString());
        assertTrue(String.join("\n", HouseTestApp.texts(HouseTestApp.dialog().getWindow().getDecorView()))
                .contains("Quelle: geteilt.json"));
        HouseTestApp.dialog().dismiss();
        // One window takes every opened file, so no second store overwrites the first one's data.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, controller.get().getPackageManager()
                .getActivityInfo(controller.get().getComponentName(), 0).launchMode);
        // A later ACTION_VIEW delivered as a new intent to the same activity has to open the
        // preview again.
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pack), "application/json"));
        ShadowLooper.idleMainLooper();
        assertEquals("Zählerstände prüfen", Shadows.shadowOf(HouseTestApp.dialog()).getTitle().toString());
    }

    static String text(String ref, String value) {
        // An inline-string cell, so the workbook needs no shared-strings part.
        return "<c r=\"" + ref + "\" t=\"inlineStr\"><is><t>" + value + "</t></is></c>";
    }

    /** A small workbook of the shape HouseExcelTemplate checks; style 1 is a date format. */
    static byte[] workbook(String[] names, String... sheetData) throws IOException {
        String main = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
        String rel = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
        StringBuilder sheets = new StringBuilder(), rels = new StringBuilder();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Sheet i gets the relationship id s<i> and the content sheetData[i]; sheetData needs
            // at least as many entries as names, and extra ones are ignored.
            for (int i = 0; i < names.length; i++) {
                sheets.append("<sheet name=\"").append(names[i]).append("\" sheetId=\"").append(i + 1)
                        .append("\" r:id=\"s").append(i).append("\"/>");
                rels.append("<Relationship Id=\"s").append(i).append("\" Type=\"").append(rel)
                        .append("/worksheet\" Target=\"worksheets/sheet").append(i).append(".xml\"/>");
                put(zip, "xl/worksheets/sheet" + i + ".xml", "<worksheet xmlns=\"" + main + "\"><sheetData>"
                        + sheetData[i] + "</sheetData></worksheet>");
            }
            put(zip, "[Content_Types].xml", "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\"/>");
            put(zip, "xl/workbook.xml", "<workbook xmlns=\"" + main + "\" xmlns:r=\"" + rel + "\"><sheets>" + sheets + "</sheets></workbook>");
            put(zip, "xl/_rels/workbook.xml.rels", "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                    + rels + "</Relationships>");
            put(zip, "xl/styles.xml", "<styleSheet xmlns=\"" + main + "\"><cellXfs><xf numFmtId=\"0\"/><xf numFmtId=\"14\"/></cellXfs></styleSheet>");
        }
        return bytes.toByteArray();
    }

    /**
     * Writes one UTF-8 part into the zip under the given path.
     */
    private static void put(ZipOutputStream zip, String name, String xml) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(xml.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
