/*
 * Tests the program-update flow against a local HTTPS UpdateServer, and the content provider that
 * exposes the downloaded file. A manual check downloads the package into the cache and ends in a
 * refusal, while the automatic check on opening the menu is limited by the lastAutomatic time in
 * the haus-update preferences. The provider serves only haus-update.apk, for reading. Downloads
 * run off the main thread, so tests poll with until, which sleeps and drains the main looper in
 * turn.
 */
package de.evdefen.hausenergie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import de.evdefen.stubs.UpdateServer;

/** Program update against the update server's stand-in, and the cached file's provider. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /** The app's own package as aapt built it: an APK without the maker's signature. */
    private static final File FOREIGN = new File("target/haus-a.ap_");
    /**
     * Default socket factory that was in place before each test, put back afterwards so later
     * tests use the usual trust again.
     */
    private SSLSocketFactory systemTrust;

    /** The device trusts its update server's certificate (this JVM only; the app checks nothing less). */
    @Before public void trustServer() throws Exception {
        // Saved before it is replaced, so restoreTrust can put it back.
        systemTrust = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(UpdateServer.trust().getSocketFactory());
    }

    @After public void restoreTrust() {
        HttpsURLConnection.setDefaultSSLSocketFactory(systemTrust);
    }

    /** The background download runs on the app's executor; its results come through the main looper. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Polls at most 300 times with 50 ms sleeps, about 15 seconds, draining the main looper
        // each round so posted results are handled.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Checked once more after the loop, so a timeout fails with the message in time.
        assertTrue("in time", done.getAsBoolean());
    }

    /** Clicks "Update jetzt suchen und starten" and returns the dialog that follows it. */
    private static List<String> checkNow(MainActivity main) throws InterruptedException {
        HouseTestApp.action(main, "updates");
        AlertDialog updates = HouseTestApp.dialog();
        assertTrue(HouseTestApp.texts(updates.getWindow().getDecorView()).contains("Programmupdates"));
        updates.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until a newer dialog replaces the updates dialog; that newer dialog carries the
        // verdict.
        until(() -> ShadowDialog.getLatestDialog() != updates);
        return HouseTestApp.texts(HouseTestApp.dialog().getWindow().getDecorView());
    }

    /** The menu opened again on the same device. */
    private static ActivityController<MainActivity> reopen() {
        // setup runs create, start and resume on a new activity, while preferences and files left
        // by earlier activities in this test remain.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * Depth-first search that returns the first CheckBox in the view tree, or null when there is
     * none.
     */
    private static CheckBox checkBox(View view) {
        if (view instanceof CheckBox) return (CheckBox) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CheckBox found = checkBox(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test public void checkDownloadsFromServerAndEndsInRefusal() throws Exception {
        MainActivity main = HouseTestApp.start().get();
        File cached = new File(main.getCacheDir(), "haus-updates/haus-update.apk");
        try (UpdateServer server = new UpdateServer(FOREIGN)) {
            List<String> verdict = checkNow(main);
            // One check makes exactly one download.
            assertEquals(1, server.downloads());
            // The first text of the verdict dialog is its title.
            assertEquals("Update nicht installiert", verdict.get(0));
            assertTrue(verdict.toString(), verdict.contains("Die Datei ist keine lesbare, signierte Android-APK."));
        }
        // The refused file stays in the cache, identical to the bytes the server sent.
        assertArrayEquals(Files.readAllBytes(FOREIGN.toPath()), Files.readAllBytes(cached.toPath()));
        assertNull("no installer opened", Shadows.shadowOf(main).getNextStartedActivity());
        // The refused package leads neither to an installer activity nor to a backup folder.
        assertFalse("no backup before an install", new File(main.getFilesDir(), "haus-backups").exists());

        // The server is closed once its try block ends, so this second check cannot connect and
        // reports Connection refused in its verdict.
        List<String> failed = checkNow(main);
        assertEquals("Update nicht installiert", failed.get(0));
        assertTrue(failed.toString(), String.join(" ", failed).contains("Connection refused"));
    }

    @Test public void automaticCheckRunsOnceADay() throws Exception {
        ActivityController<MainActivity> first = HouseTestApp.start();
        HouseTestApp.action(first.get(), "updates");
        CheckBox automatic = checkBox(HouseTestApp.dialog().getWindow().getDecorView());
        assertEquals("Automatisch nach Programmupdates suchen", automatic.getText().toString());
        // The automatic check is switched on before the activity is destroyed, so the next opening
        // of the menu runs it.
        automatic.performClick();
        first.destroy();
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("haus-update", Context.MODE_PRIVATE);
        try (UpdateServer server = new UpdateServer(FOREIGN)) {
            // Time taken before reopening, so the stored lastAutomatic must be at least this
            // value.
            long before = System.currentTimeMillis();
            ActivityController<MainActivity> second = reopen();
            // The automatic check reports its verdict as a toast, prefixed with its own label.
            until(() -> "Automatische Updateprüfung: Die Datei ist keine lesbare, signierte Android-APK."
                    .equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
            assertEquals(1, server.downloads());
            long last = prefs.getLong("lastAutomatic", 0);
            assertTrue(last >= before);
            second.destroy();

            ActivityController<MainActivity> third = reopen();
            // Waits half a second so a check could have run; the download count must stay 1 and
            // the stored time unchanged.
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
            assertEquals("not again within 24 hours", 1, server.downloads());
            assertEquals(last, prefs.getLong("lastAutomatic", 0));
            third.destroy();

            // Moving lastAutomatic back by 86 400 000 ms, one day, makes the next opening due
            // again, which leads to a second download.
            prefs.edit().putLong("lastAutomatic", last - 86_400_000L).commit();
            reopen();
            until(() -> server.downloads() == 2);
        }
    }

    @Test public void providerServesTheCachedFileReadOnly() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        // The provider's authority; the file is served only under the bare name haus-update.apk
        // directly below it.
        String base = "content://de.evdefen.hausenergie.updatefiles/";
        Uri apk = Uri.parse(base + "haus-update.apk");
        File cached = new File(app.getCacheDir(), "haus-updates/haus-update.apk");
        // Before the cache file exists, opening it fails with FileNotFoundException.
        assertThrows("missing file", FileNotFoundException.class, () -> resolver.openInputStream(apk));
        cached.getParentFile().mkdirs();
        // Five arbitrary bytes, enough to compare both the content and the reported size.
        byte[] bytes = {'P', 'K', 3, 4, 42};
        Files.write(cached.toPath(), bytes);

        try (InputStream in = resolver.openInputStream(apk)) { assertArrayEquals(bytes, in.readAllBytes()); }
        assertEquals("application/vnd.android.package-archive", resolver.getType(apk));
        try (Cursor row = resolver.query(apk, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // Column 0 is the display name ha.apk rather than the cached file's name, and column 1
            // the size in bytes.
            assertEquals("ha.apk", row.getString(0));
            assertEquals(bytes.length, row.getLong(1));
        }
        // Every writing mode is refused with FileNotFoundException.
        for (String mode : new String[] {"w", "rw", "wt"})
            assertThrows(mode, FileNotFoundException.class, () -> resolver.openFileDescriptor(apk, mode));
        // Other names, the cache-relative path and a query string are all refused, so only the
        // exact name maps to the file.
        for (String other : new String[] {"other.apk", "haus-updates/haus-update.apk", "haus-update.apk?x=1"})
            assertThrows(other, FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse(base + other)));
        // Delete is unsupported, and the following check confirms the file is still there.
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(apk, null, null));
        assertTrue("file untouched", cached.isFile());
    }
}
