/*
 * Drives MainActivity's `lan` and `sync` screens under Robolectric against two live receivers. One
 * is HausWReceiver, run as a second JVM inside a network namespace, and the other is an in-process
 * HausSReceiver reached over HTTPS. Each test first calls start() to launch the app and take its
 * private HouseStore. It then clicks buttons by their visible label in the topmost dialog and
 * waits with until(), which idles the main looper between checks. Results are read from dialogs,
 * toasts, the store and the receivers' files. The Haus-W process is read through its output lines,
 * which a reader thread queues for said(), and written through its stdin by operator(); stop()
 * undoes whatever the helpers set up.
 */
package de.evdefen.hausenergie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import de.evdefen.sharedlan.EvdefenLanClient;
import de.evdefen.stubs.FolderProvider;
import de.evdefen.stubs.HausSReceiver;

/** The WLAN exchange and the folder sync through MainActivity's `lan` and `sync` actions, against the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {
    /**
     * The address typed into the lan screen; it has to agree with the --bind and --port arguments
     * startHausW passes to the receiver, so changing one means changing the other.
     */
    private static final String HAUS_W = "http://10.231.0.2:54321";
    private MainActivity main;
    /**
     * Read out of MainActivity by reflection, so assertions see the very store the UI writes into.
     */
    private HouseStore store;
    /**
     * Set before the namespace script runs, so stop() still removes the namespace when bringing it
     * up or starting the process fails halfway.
     */
    private boolean namespace;
    private Process hausW;
    /**
     * Filled in order by the reader thread; said() takes lines off it, so a line skipped by one
     * call is gone for every later call.
     */
    private final BlockingQueue<String> hausWSays = new LinkedBlockingQueue<>();
    private HausSReceiver hausS;
    /**
     * The HTTPS default socket factory from before startHausS replaced it; it stays null when no
     * replacement happened, and stop() then leaves the default alone.
     */
    private SSLSocketFactory systemTrust;

    /**
     * Launches the app and opens the private `store` field; every test here calls this before
     * using the UI or the store.
     */
    private void start() throws Exception {
        main = HouseTestApp.start().get();
        Field field = MainActivity.class.getDeclaredField("store");
        field.setAccessible(true);
        store = (HouseStore) field.get(main);
    }

    /**
     * Runs after each test whatever its outcome. The Haus-W process is destroyed and given up to
     * ten seconds to exit before the namespace goes down. The HTTPS receiver and the JVM-wide
     * default factory are reset only when this test set them.
     */
    @After public void stop() throws Exception {
        if (namespace) {
            if (hausW != null) {
                hausW.destroy();
                hausW.waitFor(10, TimeUnit.SECONDS);
            }
            netns("down");
        }
        if (hausS != null) hausS.close();
        if (systemTrust != null) HttpsURLConnection.setDefaultSSLSocketFactory(systemTrust);
    }

    /**
     * Runs the namespace script with `up` or `down`, sharing the test's console. The step fails
     * unless the script ends within 30 seconds with exit code 0; when waitFor times out, && skips
     * exitValue, which would throw for a running process.
     */
    private static void netns(String step) throws Exception {
        Process script = new ProcessBuilder("sh", "stubs/hausw-netns.sh", step).inheritIO().start();
        assertTrue("namespace " + step, script.waitFor(30, TimeUnit.SECONDS) && script.exitValue() == 0);
    }

    /** Makes the namespace and starts Haus-W in it with its code and its own house document. */
    private void startHausW(String code, JSONObject document) throws Exception {
        // The receiver's house document goes into the app's cache directory; j14 later reads this
        // same file to see what Haus-W stored.
        File data = new File(main.getCacheDir(), "haus-w.json");
        Files.write(data.toPath(), document.toString().getBytes(StandardCharsets.UTF_8));
        String classPath = System.getProperty("java.class.path");
        // Fails before any namespace exists when the child JVM would lack the android-all jar it
        // runs with.
        assertTrue("the stand-in's class path holds org.json", classPath.contains("android-all"));
        namespace = true;
        netns("up");
        // Starts a second JVM through `ip netns exec` in the `hausw` namespace, reusing this JVM's
        // java binary and class path. The bind address, pairing code, data file and lifetime go in
        // as arguments. Stderr is merged into stdout so the reader also sees error output.
        hausW = new ProcessBuilder("ip", "netns", "exec", "hausw",
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath,
                "de.evdefen.stubs.HausWReceiver", "--bind", "10.231.0.2", "--port", "54321", "--code", code,
                "--data", data.getPath(), "--lifetime", "300").redirectErrorStream(true).start();
        // Moves each output line into hausWSays until the stream ends; a read error just ends the
        // thread.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(hausW.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) hausWSays.add(line);
            } catch (Exception ignored) { }
        });
        // A daemon thread cannot keep the test JVM alive if the receiver's stream stays open.
        reader.setDaemon(true);
        reader.start();
        // No step contacts the receiver before it reports READY; said() throws if that does not
        // happen in time.
        assertTrue(said("READY").startsWith("READY"));
    }

    /** The next line Haus-W prints that starts with the given word. */
    private String said(String word) throws Exception {
        // Sixty polls of at most 500 ms each, so at most about 30 seconds. Each line that does not
        // match is printed, dropped and uses up one of the sixty tries.
        for (int i = 0; i < 60; i++) {
            String line = hausWSays.poll(500, TimeUnit.MILLISECONDS);
            if (line != null && line.startsWith(word)) return line;
            if (line != null) System.out.println("Haus-W: " + line);
        }
        throw new AssertionError("Haus-W did not say " + word);
    }

    /**
     * Sends one newline-terminated command to the receiver's stdin; the flush makes it arrive now
     * instead of sitting in the buffer.
     */
    private void operator(String line) throws Exception {
        OutputStream in = hausW.getOutputStream();
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    /** Bounded wait for the executors: the main looper is idled between looks. */
    private static void until(String what, BooleanSupplier done) throws Exception {
        // 400 rounds with a 50 ms sleep, about 20 seconds plus idling time. Idling before each
        // check runs UI work that background threads posted to the main thread, so their results
        // become visible. On timeout the failure message carries the latest dialog's text.
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what + "; latest dialog: " + latest());
    }

    /** Title and message of the dialog shown last, while it is still showing. */
    private static String latest() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty string for no dialog, a dismissed one or a non-alert dialog;
        // awaitDialog needs a title followed by a newline, so an empty string cannot satisfy it.
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) return "";
        return Shadows.shadowOf((AlertDialog) dialog).getTitle() + "\n" + Shadows.shadowOf((AlertDialog) dialog).getMessage();
    }

    /** The topmost dialog still showing. */
    private static AlertDialog current() {
        // Walks from the newest shown dialog backwards, skipping dismissed and non-alert dialogs.
        // After an error dialog is dismissed, the screen dialog beneath it is found again; j14
        // relies on this to retype the code.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog) return (AlertDialog) shown.get(i);
        throw new AssertionError("no dialog showing");
    }

    private static void awaitDialog(String title) throws Exception {
        // The title is matched as a prefix followed by latest()'s newline. "Übertragung" therefore
        // matches "Übertragung\n…" but not "Übertragung nicht abgeschlossen\n…".
        until("dialog " + title, () -> latest().startsWith(title + "\n"));
    }

    private static View root() { return current().getWindow().getDecorView(); }

    /**
     * Looks up a button by its label in the topmost dialog and then runs the UI work the click
     * posted.
     */
    private static void click(String text) {
        StartTest.button(root(), text).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void positive() {
        current().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Edit fields of the topmost dialog in the depth-first order DataTest.views yields. Tests pick
     * fields by index: on the lan screen 0 is the address and 1 the code; in the access dialog 0
     * is the URL, 1 the user name and 2 the token.
     */
    private static List<EditText> edits() { return DataTest.views(root(), EditText.class); }

    private static String read(File file) throws Exception { return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8); }

    @Test public void j14PairsSendsConfirmsAcknowledgesAndReceivesWithHausW() throws Exception {
        start();
        // Haus-W gets only those of these top-level keys that Haus-A's data has, so it starts from
        // the same house.
        JSONObject own = store.data(), document = new JSONObject();
        for (String key : new String[] {"schemaVersion", "source", "config", "equipment", "meters", "readings",
                "meterChanges", "openingBalances", "oilDeliveries", "tankReadings", "pvMonths", "warnings"})
            if (own.has(key)) document.put(key, own.get(key));
        // The one reading Haus-A lacks; the preview later has to show exactly one change for it.
        document.getJSONArray("readings").put(new JSONObject().put("id", "hausw-1").put("meterId", "water")
                .put("date", "2024-03-01").put("value", 42.5).put("segment", "water-initial"));
        startHausW("482913", document);
        File hausWData = new File(main.getCacheDir(), "haus-w.json");

        HouseTestApp.action(main, "lan");
        // First a wrong code. The receiver answers 403 and the app shows the receiver's message in
        // the failure dialog; the right code then goes into the same lan dialog.
        edits().get(0).setText(HAUS_W);
        edits().get(1).setText("111111");
        click("Mit Haus-W verbinden");
        awaitDialog("WLAN-Abgleich nicht abgeschlossen");
        assertEquals("WLAN-Abgleich nicht abgeschlossen\nHaus-W: Der Verbindungscode passt nicht. (403)", latest());
        current().dismiss();
        edits().get(1).setText("482913");
        click("Mit Haus-W verbinden");
        // Pairing counts as done once the success toast shows; the receiver's `paired` line ends
        // with this device's name.
        until("pairing", () -> "Mit Haus-W (Stand-in) verbunden".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(said("paired").endsWith("Haus-A"));

        // Haus-W's own data arrives in the preview; its new reading is taken over.
        click("Haus-W-Daten empfangen und hier prüfen");
        awaitDialog("Importvorschau · 1 Änderungen");
        // The first box belongs to the single incoming change and must be preselected; its label
        // becomes the failure message.
        List<CheckBox> boxes = DataTest.views(root(), CheckBox.class);
        assertTrue(boxes.get(0).getText().toString(), boxes.get(0).isChecked());
        positive();
        assertEquals(42.5, store.latestReading("water", "2024-03-01").getDouble("value"), 0);

        // A local reading Haus-W lacks, so the send carries something.
        store.saveReadings("2024-03-05", new JSONObject().put("grid_181", 1234.5));
        HouseTestApp.action(main, "lan");
        click("Daten an Haus-W senden und dort prüfen");
        awaitDialog("In Haus-W als Vorschau angekommen");
        // Drops the eight characters of "pending " and keeps the id; the id is needed for "confirm
        // <id>" and in the receiver's later answers.
        String pending = said("pending").substring(8);
        positive();
        // Checking back before the receiver confirmed has to fail with "not yet confirmed" and
        // take nothing over.
        click("Windows-Speicherung prüfen und Rückweg übernehmen");
        awaitDialog("WLAN-Abgleich nicht abgeschlossen");
        assertTrue(latest(), latest().endsWith("Haus-W meldet: Übernahme noch nicht bestätigt."));
        current().dismiss();

        // The receiver confirms on its stdin; its `committed <id>` answer and 1234.5 in its data
        // file show it kept the sent reading.
        operator("confirm " + pending);
        assertEquals("committed " + pending, said("committed"));
        assertTrue("Haus-W keeps what it received", read(hausWData).contains("1234.5"));
        // Now the check-back succeeds, and confirming the state makes the app acknowledge the same
        // id to the receiver.
        click("Windows-Speicherung prüfen und Rückweg übernehmen");
        awaitDialog("Hausdaten sind aktuell");
        positive(); // "Stand bestätigen"
        assertEquals("acknowledged " + pending, said("acknowledged"));
        until("baseline", () -> "Übernommener Austauschstand auf beiden Geräten bestätigt.".equals(ShadowToast.getTextOfLatestToast()));
        // The baseline is found by the partner's sourceDevice. Zero differences between its
        // recorded local data and the store mean the agreed state equals what Haus-A now holds.
        HouseSyncBaseline.Snapshot baseline = HousePartnerState.baseline(main,
                new JSONObject().put("sourceDevice", "haus-w-stand-in")).load();
        assertNotNull("Haus-A's baseline for Haus-W", baseline);
        assertEquals("Haus-W (Stand-in)", baseline.origin);
        assertEquals(0, HousePartnerState.differences(baseline.local, store.data()));
    }

    /**
     * The usual case: the picker grants both read and write.
     */
    private void pickFolder(File directory) { pickFolder(directory, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); }

    /**
     * Creates FolderProvider with the directory in its metaData, so the tree URI handed back below
     * resolves to that directory. It then answers the app's ACTION_OPEN_DOCUMENT_TREE request as
     * the system picker would, with the given grant flags.
     */
    private void pickFolder(File directory, int grants) {
        ProviderInfo info = new ProviderInfo();
        info.authority = FolderProvider.AUTHORITY;
        info.metaData = new Bundle();
        info.metaData.putString("directory", directory.getPath());
        Robolectric.buildContentProvider(FolderProvider.class).create(info);
        click("Ordner auswählen");
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        Shadows.shadowOf(main).callOnActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent()
                .setData(FolderProvider.tree()).addFlags(grants));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Picks an item of the folder mode list by index: in j15, index 1 gives backup mode, which
     * refuses to read, and index 2 gives manual compare.
     */
    private void mode(int which) {
        click("Ordner-Modus ändern");
        Shadows.shadowOf(current()).clickOnItem(which);
        ShadowLooper.idleMainLooper();
    }

    @Test public void j15ArchivesIntoTheFolderAndComparesAFolderFileForImport() throws Exception {
        start();
        File folder = new File(main.getCacheDir(), "onedrive");
        HouseTestApp.action(main, "sync");
        mode(1);
        pickFolder(folder);
        assertTrue(HouseTestApp.texts(root()).contains("Verbunden: OneDrive · Haus\nDie Zugriffsberechtigung wird vor jeder Aktion geprüft."));
        click("Neue Sicherung im Ordner archivieren");
        positive();
        // Archiving has to leave exactly one file, which parses as a backup carrying the app
        // version.
        awaitDialog("Übertragung");
        String[] archived = folder.list();
        assertEquals(1, archived.length);
        JSONObject backup = HouseJson.object(read(new File(folder, archived[0])));
        assertEquals("1.5.3.0", backup.getString("appVersion"));
        current().dismiss();

        // In backup mode the compare reads nothing and answers with the hint to switch mode.
        click("Ordnerdatei vergleichen");
        assertTrue(latest(), latest().endsWith("Im Sicherungsmodus wird nichts aus dem Ordner gelesen. "
                + "Für einen Vergleich bitte den manuellen Abgleich einschalten."));
        current().dismiss();

        // Haus-W has put its own backup, with one more reading, into the same folder.
        JSONObject partner = new JSONObject(HouseJson.stringify(backup)).put("sourceDevice", "haus-w-pc");
        partner.getJSONArray("readings").put(new JSONObject().put("id", "pc-1").put("meterId", "water")
                .put("date", "2024-02-01").put("value", 17.25).put("segment", "water-initial"));
        Files.write(new File(folder, "Haus-W-Sicherung.json").toPath(), partner.toString().getBytes(StandardCharsets.UTF_8));
        mode(2);
        click("Ordnerdatei vergleichen");
        awaitDialog("Datei nur vergleichen");
        // The file list shown in the choice dialog; the assertion fixes its order with the partner
        // file first.
        List<CharSequence> names = Arrays.asList(Shadows.shadowOf(current()).getItems());
        assertEquals(Arrays.asList("Haus-W-Sicherung.json", archived[0]), names.stream().map(String::valueOf).toList());
        Shadows.shadowOf(current()).clickOnItem(0);
        awaitDialog("Ordnervergleich");
        // The compare names the extra reading by collection and id; accepting leads to the import
        // preview with that one change.
        assertTrue(String.join("\n", HouseTestApp.texts(root())).contains("Neu: readings/pc-1"));
        positive(); // "Übernahme prüfen"
        awaitDialog("Importvorschau · 1 Änderungen");
        positive(); // "Auswahl übernehmen"
        assertEquals(17.25, store.latestReading("water", "2024-02-01").getDouble("value"), 0);
        // After the import both sides hold equal data, so a baseline exists for the partner's
        // sourceDevice.
        assertNotNull("baseline after equal data", HousePartnerState.baseline(main, partner).load());
    }

    /** Starts Haus-S; this JVM (the device) trusts its certificate until the test ends. */
    private void startHausS(String user, String secret) throws Exception {
        // Uploads land under target/haus-s and are listed in hausS.stored, which the tests count
        // and read.
        hausS = new HausSReceiver(new File("target/haus-s"), user, secret);
        // Trust managers are built over the receiver's own trust store. Only HttpsURLConnection's
        // default factory is swapped, and the old one is kept first so stop() can put it back.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(hausS.trustStore());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        systemTrust = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    /**
     * Sets the URL and the token and leaves the user-name field as it is before saving.
     */
    private void configure(String url, String token) {
        click("Haus-S-Adresse und Zugang");
        edits().get(0).setText(url);
        edits().get(2).setText(token);
        positive();
    }

    /**
     * The dialog message without its title; with no dialog showing, indexOf gives -1 and the
     * result is the empty string.
     */
    private static String message() { return latest().substring(latest().indexOf('\n') + 1); }

    @Test public void j16UploadsOnceAndAutomaticallyToHausSRefusesAWrongTokenAndWritesTheFileZillaCopy() throws Exception {
        // The trust setup has to be in place before the app starts and makes its first HTTPS call.
        startHausS(null, "haus-s-token-7");
        start();
        HouseTestApp.action(main, "sync");
        String url = hausS.url("drop/haus-a.json");
        configure(url, "haus-s-token-7");
        // The sync screen has to show the URL and that access is stored; root() is kept in `sync`
        // because later dialogs cover this screen.
        assertTrue(HouseTestApp.texts(root()).contains("Haus-S-Adresse: " + url + "\nZugang: lokal verschlüsselt gespeichert"));
        View sync = root();

        click("Sicherung erstellen und einmal zu Haus-S senden");
        positive();
        awaitDialog("Übertragung");
        assertTrue(message(), message().startsWith("Haus-S hat den Upload mit einem erfolgreichen HTTP-Status bestätigt."));
        assertEquals(1, hausS.stored.size());
        assertEquals("1.5.3.0", HouseJson.object(read(hausS.stored.get(0))).getString("appVersion"));
        current().dismiss();

        // Ticks automatic upload on the saved sync screen. A JSON export from the data menu (item
        // 0) then has to cause a second upload with the same bytes.
        DataTest.views(sync, CheckBox.class).get(0).performClick();
        HouseTestApp.action(main, "data");
        Shadows.shadowOf(current()).clickOnItem(0); // JSON export
        File exported = new File(main.getCacheDir(), "export.json");
        Shadows.shadowOf(main).callOnActivityResult(Shadows.shadowOf(main).getNextStartedActivityForResult().requestCode,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exported)));
        until("automatic upload", () -> hausS.stored.size() == 2);
        assertEquals(read(exported), read(hausS.stored.get(1)));

        HouseTestApp.action(main, "sync");
        // A wrong token must end with the 403 message and store nothing, so the count stays at
        // two.
        configure(url, "falsch");
        click("Sicherung erstellen und einmal zu Haus-S senden");
        positive();
        awaitDialog("Übertragung nicht abgeschlossen");
        assertEquals("Der Server hat den Zugriff abgelehnt (HTTP 403). Zugang und Berechtigung prüfen.", message());
        assertEquals(2, hausS.stored.size());
        current().dismiss();

        click("Sicherung für FileZilla vorbereiten");
        // Takes everything after the last "Datei: " (seven characters), e.g. "…Datei: a.json"
        // gives "a.json"; the save picker must propose that name.
        String name = message().substring(message().lastIndexOf("Datei: ") + 7);
        positive(); // "Datei speichern"
        ShadowActivity.IntentForResult save = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(name, save.intent.getStringExtra(Intent.EXTRA_TITLE));
        File copy = new File(main.getCacheDir(), "filezilla.json");
        Shadows.shadowOf(main).callOnActivityResult(save.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(copy)));
        awaitDialog("Übertragung");
        assertTrue(message(), message().startsWith("Sicherung exportiert."));
        // The copy saved through the picker must equal the file of that name in the app's
        // haus-backups folder.
        assertEquals(read(new File(new File(main.getFilesDir(), "haus-backups"), name)), read(copy));
    }

    @Test public void lanTakesOnlyPrivateAddressesAndActsOnlyWhenPaired() throws Exception {
        // With the flag false, only the private IPv4 ranges pass, including edges such as
        // 172.31.255.255. The rejected list covers loopback, addresses just outside a range, the
        // 100.64 block, a leading zero, an octet of 256, three octets and IPv6; with the flag
        // true, loopback passes too.
        for (String address : new String[] {"10.0.0.1", "172.16.0.1", "172.31.255.255", "192.168.1.20"})
            assertTrue(address, EvdefenLanClient.privateIPv4(address, false));
        for (String address : new String[] {"127.0.0.1", "172.15.0.1", "172.32.0.1", "192.169.0.1", "100.64.0.1",
                "010.0.0.1", "10.0.0.256", "10.0.0", "fd00::1"})
            assertFalse(address, EvdefenLanClient.privateIPv4(address, false));
        assertTrue(EvdefenLanClient.privateIPv4("127.0.0.1", true));

        start();
        HouseTestApp.action(main, "lan");
        // Each of these is refused with the same message: loopback without a scheme, https, and an
        // address with a path.
        for (String address : new String[] {"127.0.0.1:54321", "https://10.231.0.2:54321", "http://10.231.0.2:54321/x"}) {
            edits().get(0).setText(address);
            edits().get(1).setText("123456");
            click("Mit Haus-W verbinden");
            awaitDialog("WLAN-Abgleich nicht abgeschlossen");
            assertEquals(address, "Nur private IPv4-WLAN-Adressen sind erlaubt.", message());
            current().dismiss();
        }
        // Before pairing, each of the three exchange buttons answers with the connect-first
        // message.
        for (String action : new String[] {"Daten an Haus-W senden und dort prüfen",
                "Windows-Speicherung prüfen und Rückweg übernehmen", "Haus-W-Daten empfangen und hier prüfen"}) {
            click(action);
            awaitDialog("WLAN-Abgleich nicht abgeschlossen");
            assertEquals(action, "Bitte zuerst mit dem Haus-W-Empfänger verbinden.", message());
            current().dismiss();
        }
    }

    @Test public void syncRefusesOffModeReadOnlyFoldersAndBadAccessAndSendsBasicAccess() throws Exception {
        startHausS("hausa", "passwort-9");
        start();
        HouseTestApp.action(main, "sync");
        // With no folder chosen, the folder compare is off.
        click("Ordnerdatei vergleichen");
        assertEquals("Der Ordner-Abgleich ist ausgeschaltet.", message());
        current().dismiss();
        // Read-only grants make the app refuse the provider, and no URI permission remains
        // persisted.
        pickFolder(new File(main.getCacheDir(), "readonly"), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals("Der Anbieter hat keinen dauerhaften Lese- und Schreibzugriff erteilt. "
                + "Bitte einen anderen Ordneranbieter wählen.", message());
        current().dismiss();
        assertTrue(main.getContentResolver().getPersistedUriPermissions().isEmpty());

        // The automatic-upload box springs back unchecked while no address and access are set.
        CheckBox automatic = DataTest.views(root(), CheckBox.class).get(0);
        automatic.performClick();
        assertFalse("no automatic upload without address and access", automatic.isChecked());
        assertTrue(HouseTestApp.texts(root()).contains("Bitte zuerst eine private HTTPS-Adresse und Zugang einrichten."));

        String url = hausS.url("drop/haus-a.json");
        click("Haus-S-Adresse und Zugang");
        View setup = root();
        // Each row holds URL, user name, secret and expected message: plain http, user info in the
        // URL, a user name containing a colon, and an empty secret.
        String[][] refused = {
                {"http://127.0.0.1/drop", "", "x", "Bitte eine HTTPS-Adresse ohne eingebettete Zugangsdaten oder Fragment angeben."},
                {"https://hausa:pw@127.0.0.1/drop", "", "x", "Bitte eine HTTPS-Adresse ohne eingebettete Zugangsdaten oder Fragment angeben."},
                {url, "haus:a", "x", "Für HTTP-Basic ist ein gültiger Benutzername erforderlich."},
                {url, "hausa", "", "Bitte Token oder Passwort eintragen."}};
        // Item 1 of the access spinner; the rows below expect a user-name check, which applies to
        // HTTP Basic.
        DataTest.views(setup, Spinner.class).get(0).setSelection(1);
        for (String[] entry : refused) {
            List<EditText> fields = DataTest.views(setup, EditText.class);
            // All three fields are set for every row, so no value carries over from the previous
            // row.
            for (int i = 0; i < 3; i++) fields.get(i).setText(entry[i]);
            positive();
            assertEquals(entry[0] + " " + entry[1], entry[3], message());
            current().dismiss();
        }
        // The user name from the last row stays; with the receiver's password set, the one stored
        // upload shows it accepted that user and password.
        DataTest.views(setup, EditText.class).get(2).setText("passwort-9");
        positive();
        click("Sicherung erstellen und einmal zu Haus-S senden");
        positive();
        awaitDialog("Übertragung");
        assertEquals(1, hausS.stored.size());
    }

    @Test public void baselinesNeedADeviceKeepForeignFilesAndCountOnlyHouseData() throws Exception {
        start();
        try {
            // A file without sourceDevice gets no baseline file at all: the call throws an
            // IOException with the old-file message.
            HousePartnerState.file(main, new JSONObject().put("schemaVersion", 1));
            fail("a file without sourceDevice has no baseline");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().startsWith("Diese ältere Datei enthält keine Gerätekennung."));
        }
        File file = HousePartnerState.file(main, new JSONObject().put("sourceDevice", "pc-1"));
        // The file name is 64 lowercase hex characters plus .json, and different device ids give
        // different files.
        assertTrue(file.getName().matches("[0-9a-f]{64}\\.json"));
        assertTrue(!file.equals(HousePartnerState.file(main, new JSONObject().put("sourceDevice", "pc-2"))));
        HouseSyncBaseline baseline = new HouseSyncBaseline(file);
        // With no file yet, load returns null.
        assertNull(baseline.load());
        file.getParentFile().mkdirs();
        // A file of another format makes load throw and stays byte for byte as it was.
        Files.write(file.toPath(), "{\"format\":\"anders\"}".getBytes(StandardCharsets.UTF_8));
        try {
            baseline.load();
            fail("a foreign file is no baseline");
        } catch (IOException expected) {
            assertEquals("{\"format\":\"anders\"}", read(file));
        }

        JSONObject local = store.data();
        // An added audit array does not count as a difference, but one extra reading counts as
        // exactly one.
        JSONObject partner = new JSONObject(HouseJson.stringify(local)).put("sourceDevice", "pc-1")
                .put("audit", new org.json.JSONArray().put(new JSONObject().put("id", "a-1")));
        assertEquals(0, HousePartnerState.differences(local, partner));
        partner.getJSONArray("readings").put(new JSONObject().put("id", "pc-r").put("meterId", "water")
                .put("date", "2024-02-01").put("value", 1).put("segment", "water-initial"));
        assertEquals(1, HousePartnerState.differences(local, partner));
        // Confirming writes the baseline, and loading it returns the origin given here.
        baseline.confirm(local, partner, "PC");
        assertEquals("PC", baseline.load().origin);
    }
}
