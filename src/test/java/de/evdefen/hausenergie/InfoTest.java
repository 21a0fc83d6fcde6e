package de.evdefen.hausenergie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {
    /**
     * Reads a packaged asset completely, and try-with-resources closes the stream even when
     * reading fails; used for the seed data and to compare saved PDFs byte for byte.
     */
    private static byte[] asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    /**
     * Resolves a name inside the app's private files directory, where the tests place or inspect
     * house-energy.json and its recovery copy.
     */
    private static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    /**
     * Parses a fresh copy of the seed asset on every call, so each test can change its copy
     * without affecting the others.
     */
    private static JSONObject seed() throws Exception {
        return new JSONObject(new String(asset("seed.json"), StandardCharsets.UTF_8));
    }

    /**
     * Joins every text of the latest dialog's view tree with newlines, so a contains check can
     * match across separate rows.
     */
    private static String dialogText() {
        return String.join("\n", HouseTestApp.texts(HouseTestApp.dialog().getWindow().getDecorView()));
    }

    /** Answers the picker the app just started with a file:// Uri of the given file. */
    private static Intent answer(MainActivity main, String action, File chosen) {
        // Takes the most recent startActivityForResult request; asserting its action confirms the
        // dialog opened the expected kind of picker before a result is fed back.
        ShadowActivity.IntentForResult request = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("a picker was started", request);
        assertEquals(action, request.intent.getAction());
        // Delivers RESULT_OK with the chosen file's Uri, as if the user had picked that file in
        // the picker.
        Shadows.shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        // Runs the work the result posted to the main thread, so its effects are visible once this
        // method returns.
        ShadowLooper.idleMainLooper();
        return request.intent;
    }

    private static void confirm() {
        // Presses the positive button of the latest dialog, such as save or choose, then drains
        // the main looper so the follow-up step has run.
        HouseTestApp.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Shared ending of the document tests: confirm, answer the create-document picker with a cache
     * file, then check both the suggested title and the written bytes.
     */
    private static void savedAs(MainActivity main, String asset) throws Exception {
        confirm();
        File chosen = new File(main.getCacheDir(), "chosen.pdf");
        Intent request = answer(main, Intent.ACTION_CREATE_DOCUMENT, chosen);
        // The suggested title is the asset path without its folder, so for
        // documents/Haus-A-Handbuch-DE.pdf the extra must be Haus-A-Handbuch-DE.pdf.
        assertEquals(asset.substring("documents/".length()), request.getStringExtra(Intent.EXTRA_TITLE));
        assertArrayEquals(asset(asset), Files.readAllBytes(chosen.toPath()));
    }

    @Test public void helpShowsTheStepsAndSavesTheHandbook() throws Exception {
        MainActivity main = HouseTestApp.start().get();
        HouseTestApp.action(main, "help");
        String shown = dialogText();
        // Every step in HouseInfoUi.HELP must appear somewhere in the dialog, and the step text
        // doubles as the failure message.
        for (String step : HouseInfoUi.HELP) assertTrue(step, shown.contains(step));
        savedAs(main, "documents/Haus-A-Handbuch-DE.pdf");
    }

    @Test public void historyShowsTheVersionsAndSavesItsPdf() throws Exception {
        MainActivity main = HouseTestApp.start().get();
        HouseTestApp.action(main, "history");
        String shown = dialogText();
        assertTrue(shown.contains("1.5.2.0") && shown.contains("1.5.2.1") && shown.contains("1.5.3.0"));
        savedAs(main, "documents/Haus-A-Historie-DE.pdf");
    }

    @Test public void warningsOfTheDataAreListed() throws Exception {
        JSONObject data = seed();
        // One warning is a plain string and one is an object with date and message; the checks
        // below expect a bullet before each, and the object shown as date · message.
        data.put("warnings", new JSONArray().put("Lücke im Winter 2023")
                .put(new JSONObject().put("date", "2024-03-01").put("message", "Wasserzähler getauscht")));
        // The data file is written before the app starts, so these warnings are part of the data
        // the menu opens with.
        Files.write(file("house-energy.json").toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        MainActivity main = HouseTestApp.start().get();
        HouseTestApp.action(main, "warnings");
        String shown = dialogText();
        assertTrue(shown, shown.contains("• Lücke im Winter 2023"));
        assertTrue(shown, shown.contains("• 2024-03-01 · Wasserzähler getauscht"));
    }

    @Test public void crestDialogShowsTheCrest() {
        MainActivity main = HouseTestApp.start().get();
        HouseTestApp.action(main, "crest");
        // The crest image is found by its view tag, and the shadow reports which drawable resource
        // it was created from.
        ImageView image = HouseTestApp.dialog().getWindow().getDecorView().findViewWithTag("crest");
        assertEquals(R.drawable.ic_house, Shadows.shadowOf(image.getDrawable()).getCreatedFromResId());
        assertTrue(dialogText().contains("Wappen"));
    }

    @Test public void licenceShowsTrialAndRefusesAGrant() throws Exception {
        MainActivity main = HouseTestApp.start().get();
        HouseLicence licence = new HouseLicence(main);
        // The write permission is captured before the grant import, so the end of the test can
        // check that the refused grant left it unchanged.
        boolean couldWrite = licence.canWrite();
        HouseTestApp.action(main, "licence");
        String shown = dialogText();
        // A new installation is expected to show 45 trial days both in the status line and in the
        // detail line.
        assertTrue(shown, shown.contains("Testversion · noch 45 Tage") && shown.contains("Verbleibende Testtage: 45"));
        TextView id = HouseTestApp.dialog().getWindow().getDecorView().findViewWithTag("installId");
        assertEquals(licence.installId(), id.getText().toString());
        // The installation id must be selectable text so it can be copied out of the dialog.
        assertTrue(id.isTextSelectable());

        confirm();
        // Grant payload with a random grantId and the wildcard installationId; combined with the
        // signature below, the import is expected to be refused with the invalid-or-altered
        // message.
        String payload = "{\"schemaVersion\":1,\"family\":\"Haus\",\"platform\":\"android\",\"grantId\":\""
                + java.util.UUID.randomUUID() + "\",\"issuedAtUtcMs\":1,\"rights\":\"full\",\"subject\":\"ich\",\"installationId\":\"*\"}";
        File grant = new File(main.getCacheDir(), "grant.json");
        Files.write(grant.toPath(), new JSONObject().put("format", "haus-grant-v1").put("payloadJson", payload)
                .put("signature", "AAAA").toString().getBytes(StandardCharsets.UTF_8));
        answer(main, Intent.ACTION_OPEN_DOCUMENT, grant);
        assertEquals("Die Freischaltungsdatei ist ungültig oder wurde verändert.",
                Shadows.shadowOf(HouseTestApp.dialog()).getMessage().toString());
        // Neither the write permission nor full rights may change through the refused grant; both
        // are checked on fresh HouseLicence instances.
        assertEquals(couldWrite, new HouseLicence(main).canWrite());
        assertFalse(new HouseLicence(main).isFull());
    }

    @Test public void unreadableDataIsRecoveredFromAChosenBackup() throws Exception {
        // Invalid JSON in the data file makes the start show the backup prompt checked below.
        Files.write(file("house-energy.json").toPath(), "{ kaputt".getBytes(StandardCharsets.UTF_8));
        MainActivity main = HouseTestApp.start().get();
        android.view.View root = main.getWindow().getDecorView();
        assertTrue(String.join("\n", HouseTestApp.texts(root)).contains("Bitte eine Sicherung wiederherstellen."));
        StartTest.button(root, "Sicherung auswählen").performClick();
        JSONObject backup = seed();
        // Meter index 6 gets a distinct number so the restored data can be told apart from the
        // seed; the checks later expect this entry to be the water meter.
        backup.getJSONArray("meters").getJSONObject(6).put("number", "B-4711");
        File chosen = new File(main.getCacheDir(), "backup.xlsx");
        // The backup is an xlsx produced by HouseDataCodec, given a device name and a version.
        Files.write(chosen.toPath(), HouseDataCodec.xlsx(backup, "Telefon", "1.5.3.0"));
        answer(main, Intent.ACTION_OPEN_DOCUMENT, chosen);

        // After the recovery the menu is shown, found by its use tag.
        assertNotNull("the menu is open", main.getWindow().getDecorView().findViewWithTag("use"));
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(file("house-energy.json").toPath()), StandardCharsets.UTF_8));
        JSONObject water = stored.getJSONArray("meters").getJSONObject(6);
        assertEquals("water", water.getString("id"));
        assertEquals("B-4711", water.getString("number"));
        // The stored data must not carry a sourceDevice entry, even though the backup was written
        // with one.
        assertFalse(stored.has("sourceDevice"));
        // The broken content is kept byte for byte in a before-recovery copy beside the data file.
        assertEquals("{ kaputt", new String(Files.readAllBytes(file("house-energy.json.before-recovery").toPath()), StandardCharsets.UTF_8));
    }
}
