/*
 * Builds and runs a settings dialog for two separate export paths. The first is a user-picked
 * document-tree folder that can receive archived backups or, in mode 2, be read back for
 * comparison. The second is an HTTPS PUT upload to a configured server, plus a manual export
 * through the system save dialog. Click handlers check preferences and permissions on the UI
 * thread, then pass blocking I/O to one background thread through work or submit, and results
 * return via runOnUiThread. Each queued job captures the current generation, and stopTransfers
 * raises it and cancels futures, upload cancellations and the active stream, so late results are
 * dropped. The host activity must forward onActivityResult and call close when it is torn down.
 */
package de.evdefen.hausenergie;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.util.AtomicFile;
import android.util.Base64;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONObject;

/**
 * Owns a single-thread executor and a private preference file. Fields written by the worker thread
 * are volatile, while dialog is only replaced and dismissed from UI callbacks.
 */
public final class HouseSyncUi {
    private final Activity activity;
    private final HouseStore store;
    private final HouseDataUi dataUi;
    private final Supplier<String> installId;
    private final BooleanSupplier canWrite;
    private final BooleanSupplier draftClear;
    private final Runnable refresh;
    private final SharedPreferences prefs;
    private final HouseSecrets secrets;
    /**
     * One worker thread, so archive, compare and upload jobs run strictly in submission order, and
     * a long upload delays a later comparison.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Futures of queued or running jobs. Finished ones are pruned on each submit, and
     * stopTransfers cancels the rest with interrupts.
     */
    private final List<Future<?>> tasks = new CopyOnWriteArrayList<>();
    /**
     * Handles for in-flight uploads, each removed by its own job's finally block whatever the
     * outcome.
     */
    private final List<HouseTransport.Cancellation> cancellations = new CopyOnWriteArrayList<>();
    /**
     * Request counter captured by each job when it is queued; a job whose captured value no longer
     * equals this field is stale. It is volatile so the worker sees increments made on the UI
     * thread.
     */
    private volatile int generation;
    /**
     * Stream the worker is currently reading or writing, so stopTransfers can close it and end a
     * provider call that an interrupt alone may not stop.
     */
    private volatile Closeable activeIo;
    /**
     * Main transfer dialog; show() dismisses the previous instance before building a new one, so
     * only one stays open.
     */
    private AlertDialog dialog;
    /**
     * Set once by close(). After that valid() is false for every generation, error dialogs are
     * suppressed and submit queues nothing.
     */
    private volatile boolean closed;

    public HouseSyncUi(Activity activity, HouseStore store, HouseDataUi dataUi, Supplier<String> installId,
                BooleanSupplier canWrite, BooleanSupplier draftClear, Runnable refresh) {
        this.activity = activity; this.store = store; this.dataUi = dataUi; this.installId = installId;
        this.canWrite = canWrite; this.draftClear = draftClear; this.refresh = refresh;
        // Holds folder-uri, folder-label, folder-mode (0 off, 1 archive only, 2 compare), the
        // server URL, auth type, user and auto flag, and the name of a backup waiting for manual
        // export.
        prefs = activity.getSharedPreferences("haus-transfer", Activity.MODE_PRIVATE);
        // Credential storage kept outside the preference file; this class only uses exists, get
        // and put on it.
        secrets = new HouseSecrets(activity);
    }

    private LinearLayout layout() {
        LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; at density 2.0 the padding is 32 px on every side.
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density); layout.setPadding(pad,pad,pad,pad);
        return layout;
    }
    private void text(LinearLayout layout, String value) { TextView view = new TextView(activity); view.setText(value); view.setTextSize(16); view.setPadding(0,8,0,12); layout.addView(view); }
    /**
     * Clicks go through safe, so a thrown exception becomes an error dialog instead of escaping
     * the UI thread.
     */
    private void button(LinearLayout layout, String label, Action action) { Button button = new Button(activity); button.setText(label); button.setAllCaps(false); button.setOnClickListener(v -> safe(action)); layout.addView(button); }
    private void safe(Action action) { try { action.run(); } catch (Exception exception) { error(exception); } }
    /**
     * Skipped after close so no dialog is attached to an activity that is being torn down.
     */
    private void error(Exception exception) { if (!closed) new AlertDialog.Builder(activity).setTitle(HouseLanguage.ui("Übertragung nicht abgeschlossen")).setMessage(message(exception)).setPositiveButton(HouseLanguage.ui("OK"), null).show(); }
    /**
     * Exceptions in this class carry user-facing German texts as their messages; an exception
     * without a message falls back to a generic text saying local data is kept.
     */
    private String message(Exception exception) { String value = exception.getMessage(); return value == null ? "Die Aktion konnte nicht abgeschlossen werden. Lokale Daten bleiben erhalten." : value; }

    public void show() {
        // Rebuilds the whole dialog from current preferences, which is why handlers call show()
        // again after changing any setting.
        if (closed) return; if (dialog != null) dialog.dismiss();
        LinearLayout root = layout();
        text(root, HouseLanguage.ui("OneDrive / Dateiordner und Haus-S sind getrennte Wege. Beide sind zunächst ausgeschaltet. Es gibt keinen Hintergrundabgleich."));
        // Defaults to 0, so a fresh install starts with the folder path switched off.
        int mode = prefs.getInt("folder-mode", 0);
        // The mode number maps to its label in the same order as the choices offered in
        // chooseMode.
        text(root, HouseLanguage.format("OneDrive über Android-Ordneranbieter\nModus: {p0}", HouseLanguage.ui(mode == 0 ? "AUS" : mode == 1 ? "Nur Sicherung ins Archiv" : "Dateiaustausch mit manuellem Vergleich")));
        text(root, HouseLanguage.ui("OneDrive funktioniert hier nur, wenn der installierte Android-Dateianbieter einen Ordner mit dauerhaftem Lese- und Schreibzugriff anbietet. Manche OneDrive-Versionen bieten nur einzelne Dateien. Cloud-Anmeldung und Offline-Verfügbarkeit verwaltet der Anbieter; Microsoft-Passwörter werden hier nicht erfasst."));
        text(root, HouseLanguage.ui("Archivierte Dateien sind unveränderliche Datenstände. Seit dem zuletzt bewusst bestätigten Austausch werden neue, geänderte, unveränderte, fehlende und widersprüchliche Einträge gezeigt. Fehlende Daten sind kein Löschauftrag. Die Vorschau allein bestätigt keinen neuen Vergleichsstand."));
        button(root, HouseLanguage.ui("Ordner auswählen"), this::selectFolder);
        button(root, HouseLanguage.ui("Ordner-Modus ändern"), this::chooseMode);
        String folderUri = prefs.getString("folder-uri", "");
        // Only the stored label is shown here; the grant itself is checked again by folder()
        // before each action.
        text(root, folderUri.isEmpty() ? HouseLanguage.ui("Kein Ordner verbunden.") : "Verbunden: " + prefs.getString("folder-label", "Ausgewählter Ordner") + HouseLanguage.ui("\nDie Zugriffsberechtigung wird vor jeder Aktion geprüft."));
        button(root, HouseLanguage.ui("Neue Sicherung im Ordner archivieren"), this::confirmArchive);
        button(root, "Ordnerdatei vergleichen", this::compareFolder);

        text(root, HouseLanguage.ui("Haus-S: Android → private Ablage → später Haus-W. Hier wird nichts aus Haus-S auf Android eingelesen. Die Server-Adresse ist zunächst leer. Der Server muss authentifizierte HTTPS-PUT-Aufrufe unterstützen (z. B. WebDAV oder vorbereiteter PHP-Zugang). Diese App richtet keinen Live-Server ein."));
        String url = prefs.getString("haus-s-url", "");
        // Only whether a credential exists is shown, never its value.
        text(root, url.isEmpty() ? HouseLanguage.ui("Haus-S: keine Adresse eingerichtet.") : HouseLanguage.ui("Haus-S-Adresse: ") + url + "\nZugang: " + (secrets.exists() ? HouseLanguage.ui("lokal verschlüsselt gespeichert") : "fehlt"));
        button(root, HouseLanguage.ui("Haus-S-Adresse und Zugang"), this::configureServer);
        CheckBox automatic = new CheckBox(activity); automatic.setText(HouseLanguage.ui("Neu erstellte Sicherungen automatisch zu Haus-S hochladen")); automatic.setChecked(prefs.getBoolean("haus-s-auto", false)); root.addView(automatic);
        automatic.setOnCheckedChangeListener((buttonView, checked) -> {
            // The box refuses to turn on while URL or credential is missing. It unchecks itself,
            // which fires this listener again with checked false, and that call stores false and
            // stops transfers. A hint line is appended on each refused attempt.
            if (checked && (prefs.getString("haus-s-url", "").isEmpty() || !secrets.exists())) {
                automatic.setChecked(false); text(root, HouseLanguage.ui("Bitte zuerst eine private HTTPS-Adresse und Zugang einrichten.")); return;
            }
            // Turning the option off cancels queued work, so an automatic upload already waiting
            // fails its generation check.
            prefs.edit().putBoolean("haus-s-auto", checked).apply(); if (!checked) stopTransfers();
        });
        text(root, HouseLanguage.ui("Automatischer Upload ist standardmäßig AUS und betrifft nur erfolgreich neu erstellte Sicherungsdateien, keine laufenden Eingaben. Ein Netzfehler löscht keine lokale Sicherung. Es gibt keine automatische Wiederholung."));
        button(root, HouseLanguage.ui("Sicherung erstellen und einmal zu Haus-S senden"), this::confirmUpload);
        button(root, HouseLanguage.ui("Sicherung für FileZilla vorbereiten"), this::prepareManual);
        ScrollView scroll = new ScrollView(activity); scroll.addView(root);
        // The reference is kept so the next show(), readForCompare or close can dismiss this
        // dialog.
        dialog = new AlertDialog.Builder(activity).setTitle(HouseLanguage.ui("Übertragung & Haus-S")).setView(scroll).setNegativeButton(HouseLanguage.ui("Schließen"), null).create(); dialog.show();
    }

    private void selectFolder() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Persistable and prefix grants are requested so the chosen tree can be reopened after a
        // restart; onActivityResult still verifies which grants were actually given.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        activity.startActivityForResult(intent, PICK_FOLDER);
    }

    /**
     * Returns true when the request code belongs to this class, so the activity can stop
     * dispatching it; any other code returns false untouched.
     */
    public boolean onActivityResult(int requestCode, int result, Intent data) {
        if (requestCode == EXPORT_FILEZILLA) {
            // The pending name is removed before the result is checked, so a cancelled save dialog
            // also forgets it and a later result cannot reuse it.
            String prepared = prefs.getString("filezilla-pending", "");
            prefs.edit().remove("filezilla-pending").apply();
            // Only a bare file name is stored; it is resolved inside the private backup directory,
            // and a missing file ends the job with an error dialog.
            if (result == Activity.RESULT_OK && data != null && data.getData() != null && !prepared.isEmpty()) {
                // The copy is limited to MAX_DATA_BYTES (32 MiB), the same limit
                // backup() enforces. Mode "wt" truncates a file the user chose to overwrite.
                Uri output = data.getData(); work(() -> { File source = new File(new File(activity.getFilesDir(), "haus-backups"), prepared); if (!source.isFile()) throw new IOException("Die vorbereitete Sicherung fehlt. Bitte erneut erstellen."); try (InputStream input = new FileInputStream(source); OutputStream outputStream = activity.getContentResolver().openOutputStream(output, "wt")) { if (outputStream == null) throw new IOException("Die Zieldatei kann nicht geöffnet werden."); outputStream.write(HouseTransport.readBounded(input, HouseTransport.MAX_DATA_BYTES)); outputStream.flush(); } return "Sicherung exportiert. Diese Datei kannst du auf den PC kopieren und mit FileZilla in deine private Ablage hochladen."; });
            }
            return true;
        }
        // Anything past this point is the folder picker result.
        if (requestCode != PICK_FOLDER) return false;
        if (result == Activity.RESULT_OK && data != null && data.getData() != null) {
            try {
                // Masks the returned flags down to read and write. Both bits must be present, so a
                // provider granting read only leaves just the read bit and the folder is rejected.
                Uri folder = data.getData(); int permissions = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (permissions != (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) throw new IOException("Der Anbieter hat keinen dauerhaften Lese- und Schreibzugriff erteilt. Bitte einen anderen Ordneranbieter wählen.");
                // folderInfo with true throws if the tree is not a directory or refuses new
                // documents. Running jobs are stopped before the new URI replaces the old one, so
                // none finishes against a different folder.
                activity.getContentResolver().takePersistableUriPermission(folder, permissions); folderInfo(folder, true); stopTransfers();
                // The second folderInfo call only fetches the display name used as the label.
                prefs.edit().putString("folder-uri", folder.toString()).putString("folder-label", folderInfo(folder, false)).apply(); show();
            } catch (Exception exception) { error(exception); }
        }
        return true;
    }

    private void chooseMode() {
        // The array index is the stored mode value, so this order must match the labels in show()
        // and the checks in folder().
        String[] modes = {"AUS", "Nur Sicherung ins Archiv", "Dateiaustausch mit manuellem Vergleich"};
        int previous = prefs.getInt("folder-mode", 0);
        new AlertDialog.Builder(activity).setTitle(HouseLanguage.ui("Ordner-Abgleich"))
                .setSingleChoiceItems(HouseLanguage.labels(modes), previous, (dialogInterface, which) -> {
                    // Choosing 0 stops running transfers; show() rebuilds the main dialog with the
                    // new mode.
                    prefs.edit().putInt("folder-mode", which).apply(); if (which == 0) stopTransfers(); dialogInterface.dismiss(); show();
                    // Only a switch from off straight to mode 2 offers an immediate comparison;
                    // going from 1 to 2 does not.
                    if (previous == 0 && which == 2) new AlertDialog.Builder(activity).setTitle(HouseLanguage.ui("Abgleich wieder eingeschaltet")).setMessage(HouseLanguage.ui("Vor der ersten Übernahme wird der Ordnerstand nur verglichen. Zusammenführen oder Ersetzen erfordert deine ausdrückliche Bestätigung.")).setPositiveButton(HouseLanguage.ui("Jetzt vergleichen"), (prompt, choice) -> safe(this::compareFolder)).setNegativeButton(HouseLanguage.ui("Später"), null).show();
                }).setNegativeButton(HouseLanguage.ui("Abbrechen"), null).show();
    }

    /**
     * Gate for every folder action, called on the UI thread and again inside jobs. With compare
     * true it needs mode 2, while archiving accepts 1 or 2. It requires a persisted read and write
     * grant for exactly the stored URI and that the tree still accepts new documents.
     */
    private Uri folder(boolean compare) throws Exception {
        int mode = prefs.getInt("folder-mode", 0);
        if (mode == 0) throw new IOException("Der Ordner-Abgleich ist ausgeschaltet.");
        if (compare && mode != 2) throw new IOException("Im Sicherungsmodus wird nichts aus dem Ordner gelesen. Für einen Vergleich bitte den manuellen Abgleich einschalten.");
        String id = prefs.getString("folder-uri", ""); if (id.isEmpty()) throw new IOException("Bitte zuerst einen Ordner auswählen.");
        Uri uri = Uri.parse(id); boolean read = false, write = false;
        // If several persisted entries match, the last one decides; a URI with no persisted grant
        // leaves both flags false.
        for (UriPermission permission : activity.getContentResolver().getPersistedUriPermissions()) if (permission.getUri().equals(uri)) { read = permission.isReadPermission(); write = permission.isWritePermission(); }
        if (!read || !write) throw new IOException("Die dauerhafte Ordnerberechtigung fehlt oder wurde widerrufen. Bitte den Ordner neu auswählen.");
        folderInfo(uri, true); return uri;
    }

    /**
     * Queries the tree's root document. Column indexes 0, 1 and 2 follow the projection order:
     * name, MIME type, flags. With write true it also requires FLAG_DIR_SUPPORTS_CREATE, and it
     * returns the display name.
     */
    private String folderInfo(Uri tree, boolean write) throws Exception {
        Uri document = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        try (Cursor cursor = activity.getContentResolver().query(document, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_FLAGS}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst() || !DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(1))) throw new IOException("Der Anbieter stellt diesen Ordner nicht bereit.");
            if (write && (cursor.getInt(2) & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) == 0) throw new IOException("In diesem Anbieterordner können keine neuen Sicherungen angelegt werden."); return cursor.getString(0);
        }
    }

    /**
     * Preconditions in order: store present and healthy, then no unsaved draft, then wrapping with
     * the install id and a fixed version string. The limit counts UTF-8 bytes, not chars, so each
     * umlaut counts twice.
     */
    private String backup() throws Exception {
        if (store == null || !store.healthy()) throw new IOException("Die lokalen Daten sind nicht gesund. Es wird keine neue Sicherung erzeugt."); if (!draftClear.getAsBoolean()) throw new IOException("Bitte zuerst die laufende Eingabe speichern oder verwerfen. Eine Sicherung enthält nur gespeicherte Daten."); String json = HouseDataCodec.envelope(store.backupJson(), installId.get(), "1.5.3.0"); if (json.getBytes(StandardCharsets.UTF_8).length > HouseTransport.MAX_DATA_BYTES) throw new IOException("Die Sicherung ist größer als 32 MB."); return json;
    }
    /**
     * Keeps only letters and digits of the install id, cut to 12, so "ab-12:cd/ef34567890xyz"
     * becomes "ab12cdef3456". Colons in the instant become hyphens, and eight UUID characters keep
     * two names from the same instant distinct. Each call gives a new name.
     */
    private String backupName() { String idPart = installId.get().replaceAll("[^a-zA-Z0-9]", ""); if (idPart.length() > 12) idPart = idPart.substring(0,12); return "Haus-" + Instant.now().toString().replace(':','-') + "-" + idPart + "-" + UUID.randomUUID().toString().substring(0,8) + ".json"; }

    /**
     * Creates the private backup directory on demand. A failed write is rolled back with failWrite
     * before rethrowing, so no half-written backup is left under the final name.
     */
    private File saveLocal(String json) throws Exception { File directory = new File(activity.getFilesDir(), "haus-backups"); if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Der Sicherungsordner konnte nicht angelegt werden."); File file = new File(directory, backupName()); AtomicFile atomic = new AtomicFile(file); FileOutputStream output = null; try { output = atomic.startWrite(); output.write(json.getBytes(StandardCharsets.UTF_8)); atomic.finishWrite(output); return file; } catch (Exception exception) { if (output != null) atomic.failWrite(output); throw exception; } }
    /**
     * Folder and backup are checked on the UI thread first. The worker saves the local copy and
     * lets onBackupCreated start an automatic upload, then rechecks the grant and creates a
     * provider document under a fresh backupName, distinct from the local one. The data is written
     * in 8192-byte chunks with a generation check before each, so 20000 bytes go out as 8192, 8192
     * and 3616. Any failure after creation deletes that document, ignoring deletion errors, and
     * rethrows.
     */
    private void confirmArchive() { new AlertDialog.Builder(activity).setTitle(HouseLanguage.ui("Sicherung archivieren")).setMessage(HouseLanguage.ui("Die gespeicherten Daten werden als neue Datei im gewählten Ordner abgelegt. Vorhandene Dateien werden nicht überschrieben.")).setPositiveButton(HouseLanguage.ui("Jetzt archivieren"), (dialogInterface, which) -> safe(() -> { Uri folder = folder(false); String json = backup(); int currentGeneration = generation; work(() -> { saveLocal(json); activity.runOnUiThread(() -> { if (valid(currentGeneration)) onBackupCreated(json); }); check(currentGeneration); folder(false); Uri parent = DocumentsContract.buildDocumentUriUsingTree(folder, DocumentsContract.getTreeDocumentId(folder)); Uri fileUri = DocumentsContract.createDocument(activity.getContentResolver(), parent, "application/json", backupName()); if (fileUri == null) throw new IOException("Der Anbieter hat keine Datei angelegt."); try { check(currentGeneration); folder(false); try (OutputStream output = activity.getContentResolver().openOutputStream(fileUri, "wt")) { if (output == null) throw new IOException("Die Anbieterdatei kann nicht geöffnet werden."); activeIo = output; byte[] bytes = json.getBytes(StandardCharsets.UTF_8); for (int offset = 0; offset < bytes.length; offset += 8192) { check(currentGeneration); output.write(bytes, offset, Math.min(8192, bytes.length - offset)); } output.flush(); } finally { activeIo = null; } check(currentGeneration); return "Neue Sicherung im Ordner gespeichert. Die tatsächliche Cloud-Übertragung übernimmt der Anbieter."; } catch (Exception exception) { try { DocumentsContract.deleteDocument(activity.getContentResolver(), fileUri); } catch (Exception ignored) {} throw exception; } }); })).setNegativeButton(HouseLanguage.ui("Abbrechen"), null).show(); }

    /**
     * Pairs the display name shown in the picker with the document URI built from its id, so a
     * picked row maps back to its file.
     */
    private static final class Entry { final String name; final Uri uri; Entry(final String displayName, final Uri documentUri) { name = displayName; uri = documentUri; } }
    /**
     * Lists only direct children of the tree, keeping non-directory entries whose name ends in
     * .json in any letter case; the 501st match aborts. Names sort descending, so timestamped
     * backup names appear newest first. The picker opens only if the generation is unchanged, and
     * an empty list is reported as an error.
     */
    private void compareFolder() { safe(() -> { try { Uri folder = folder(true); int currentGeneration = generation; submit(() -> { try { List<Entry> entries = new ArrayList<>(); Uri root = DocumentsContract.buildChildDocumentsUriUsingTree(folder, DocumentsContract.getTreeDocumentId(folder)); String[] columns = {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE}; try (Cursor cursor = activity.getContentResolver().query(root, columns, null, null, null)) { if (cursor == null) throw new IOException("Der Ordnerinhalt konnte nicht gelesen werden."); while (cursor.moveToNext()) { check(currentGeneration); String name = cursor.getString(1); if (name != null && name.toLowerCase(Locale.ROOT).endsWith(".json") && !DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2))) { entries.add(new Entry(name, DocumentsContract.buildDocumentUriUsingTree(folder, cursor.getString(0)))); if (entries.size() > 500) throw new IOException("Mehr als 500 JSON-Dateien. Bitte einen eigenen Haus-Ordner verwenden."); } } } entries.sort((left,right) -> right.name.compareTo(left.name)); check(currentGeneration); activity.runOnUiThread(() -> { if (!valid(currentGeneration)) return; if (entries.isEmpty()) { error(new IOException("Im ausgewählten Ordner liegt keine JSON-Sicherung.")); return; } String[] names = new String[entries.size()]; for (int index=0; index<names.length; index++) names[index] = entries.get(index).name; new AlertDialog.Builder(activity).setTitle(HouseLanguage.ui("Datei nur vergleichen")).setItems(names, (dialogInterface, which) -> readForCompare(entries.get(which))).setNegativeButton(HouseLanguage.ui("Abbrechen"), null).show(); }); } catch (Exception exception) { activity.runOnUiThread(() -> { if (valid(currentGeneration)) error(exception); }); } }); } catch (Exception exception) { error(exception); } }); }

    /**
     * Rechecks mode and grant on the worker, reads the chosen file within the size limit, then
     * validates it and loads the baselines stored for its source device. It diffs the local data
     * against the remote data and both baselines. The diff opens only if mode is still 2 and the
     * generation is unchanged, and the main dialog is dismissed first.
     */
    private void readForCompare(Entry entry) { int currentGeneration = generation; submit(() -> { try { folder(true); String json; try (InputStream input = activity.getContentResolver().openInputStream(entry.uri)) { if (input == null) throw new IOException("Die Anbieterdatei konnte nicht geöffnet werden."); activeIo = input; json = HouseTransport.utf8(HouseTransport.readBounded(input, HouseTransport.MAX_DATA_BYTES)); } finally { activeIo = null; } check(currentGeneration); JSONObject remote = HouseStore.validatedDocument(HouseDataCodec.decode(json)); File baselineFile = baselineFile(json); JSONObject[] baselines = readBaseline(baselineFile); HouseSyncDiff.Result diff = HouseSyncDiff.compare(store.data(), remote, baselines[0], baselines[1]); activity.runOnUiThread(() -> { if (valid(currentGeneration) && prefs.getInt("folder-mode", 0) == 2) { if (dialog != null) dialog.dismiss(); showDiff(entry, json, remote, baselineFile, baselines, diff, currentGeneration); } }); } catch (Exception exception) { activity.runOnUiThread(() -> { if (valid(currentGeneration)) error(exception); }); } }); }

    /**
     * Picks one baseline file per source device named in the backup header.
     */
    private File baselineFile(String backupJson) throws Exception {
        JSONObject header = HouseJson.object(backupJson);
        String device = header.optString("sourceDevice", "");
        // A header without sourceDevice maps to a fixed marker name that readBaseline and
        // rememberBaseline recognise as "no baseline".
        if (device.isEmpty()) return new File(new File(activity.getFilesDir(), "haus-sync-baselines"), "legacy-no-baseline.json");
        return HousePartnerState.file(activity, header);
    }

    private JSONObject[] readBaseline(File file) throws Exception {
        // Two nulls mean no confirmed earlier state, which the diff reports as a first comparison.
        if (file.getName().equals("legacy-no-baseline.json")) return new JSONObject[2];
        HouseSyncBaseline.Snapshot snapshot = new HouseSyncBaseline(file).load();
        // A missing snapshot also gives two nulls. Stored snapshots are validated like fresh
        // documents, so a corrupt one throws instead of feeding the diff.
        return snapshot == null ? new JSONObject[2] : new JSONObject[] { HouseStore.validatedDocument(snapshot.local), HouseStore.validatedDocument(snapshot.remote) };
    }

    /**
     * json and remote are passed on unchanged to the exchange step and to the baseline update.
     */
    private void showDiff(Entry entry, String json, JSONObject remote, File baselineFile, JSONObject[] baselines,
                          HouseSyncDiff.Result diff, int currentGeneration) {
        LinearLayout root = layout();
        text(root, HouseLanguage.format("Datei: {p0}\n{p1}\n\n{p2}", entry.name,
                HouseLanguage.ui(diff.hasBaseline ? "Vergleich seit dem zuletzt bewusst bestätigten Austausch."
                        : "Erster Vergleich: ohne bestätigten Vorzustand können verschiedene vorhandene IDs nur als Konflikt erkannt werden."),
                diff.summary()));
        text(root, HouseLanguage.ui("„Fehlt“ bedeutet ausschließlich eine Abweichung zwischen Datenständen. Keine automatische Löschung und keine Löschmarkierung werden erzeugt. Ein geänderter Datensatz kann auf Android oder in der Ordnerdatei geändert worden sein. Die eigentliche Importvorschau zeigt die Inhalte vor einer Übernahme."));
        int shown = 0;
        for (HouseSyncDiff.Item item : diff.items) {
            if ("unchanged".equals(item.status)) continue;
            // Unchanged items are skipped and at most 150 others are listed; the 151st adds a note
            // and ends the loop, so 400 differences show 150 lines plus the note.
            if (++shown > 150) {
                text(root, HouseLanguage.ui("Weitere Unterschiede sind in der anschließenden Importvorschau enthalten."));
                break;
            }
            // Any status other than new, changed or missing is labelled as a conflict.
            String label = "new".equals(item.status) ? "Neu" : "changed".equals(item.status) ? "Geändert"
                    : "missing".equals(item.status) ? "Fehlt · kein Löschauftrag" : "Konflikt";
            // Per-side change flags only mean something relative to a baseline, so without one a
            // fixed note replaces them.
            text(root, label + ": " + item.key + "\n" + (diff.hasBaseline
                    ? HouseLanguage.ui(item.localChanged ? "Android geändert" : "Android unverändert") + " · "
                    + HouseLanguage.ui(item.remoteChanged ? "Ordner geändert" : "Ordner unverändert")
                    : HouseLanguage.ui("Noch kein bestätigter Vergleichsstand")));
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(root);
        new AlertDialog.Builder(activity).setTitle(HouseLanguage.ui("Ordnervergleich")).setView(scroll)
                .setPositiveButton(HouseLanguage.ui("Übernahme prüfen"), (dialogInterface, which) -> {
                    // Checked again on click, because the dialog can stay open while the mode
                    // changes or transfers are stopped.
                    if (!valid(currentGeneration) || prefs.getInt("folder-mode", 0) != 2) {
                        error(new IOException("Der Abgleich wurde inzwischen ausgeschaltet. Bitte erneut vergleichen."));
                        return;
                    }
                    // Hands over both baselines, a callback that records the new baseline but does
                    // nothing once this comparison is stale, and a supplier reporting whether it
                    // is still current. Both require mode 2 and an unchanged generation.
                    dataUi.offerExchange(json, "Ordner: " + entry.name, baselines[0], baselines[1],
                            () -> { if (valid(currentGeneration) && prefs.getInt("folder-mode", 0) == 2) rememberBaseline(baselineFile, remote, entry.name); },
                            () -> valid(currentGeneration) && prefs.getInt("folder-mode", 0) == 2);
                })
                .setNegativeButton(HouseLanguage.ui("Schließen"), null).show();
    }

    /**
     * Advances the shared baseline only when local data and the remote document have no
     * differences left; otherwise it keeps the old one and explains why. Files without a device id
     * never get a baseline. Errors only show a dialog; nothing here rolls back data.
     */
    private void rememberBaseline(File baselineFile, JSONObject remote, String label) {
        try {
            if (baselineFile.getName().equals("legacy-no-baseline.json")) {
                Toast.makeText(activity, HouseLanguage.ui("Ältere Datei ohne Gerätekennung: Daten geprüft, kein gemeinsamer Partnerstand gespeichert."), Toast.LENGTH_LONG).show();
                return;
            }
            JSONObject local = store.data();
            // If 3 differences remain, the dialog reports 3 and returns before confirm is reached.
            int pending = HousePartnerState.differences(local, remote);
            if (pending > 0) {
                new AlertDialog.Builder(activity).setTitle(HouseLanguage.ui("Abgleich bleibt offen"))
                        .setMessage(HouseLanguage.format("{p0} Unterschiede bleiben erhalten. Bitte die eigene Sicherung auf dem anderen Gerät übernehmen und offene Konflikte abstimmen. Der gemeinsame Vergleichsstand wird erst bei gleichen Hausdaten fortgeschrieben.", pending))
                        .setPositiveButton(HouseLanguage.ui("OK"), null).show();
                return;
            }
            new HouseSyncBaseline(baselineFile).confirm(local, remote, label);
        } catch (Exception exception) {
            new AlertDialog.Builder(activity).setTitle(HouseLanguage.ui("Vergleichsstand nicht gespeichert"))
                    .setMessage(HouseLanguage.format("Die bestätigte Datenübernahme bleibt erhalten. Der vorherige Vergleichsstand wurde nicht fortgeschrieben.\n{p0}", message(exception)))
                    .setPositiveButton(HouseLanguage.ui("OK"), null).show();
        }
    }

    /**
     * Single-line field using the password variation for secrets, which masks input, and the URI
     * variation otherwise.
     */
    private EditText edit(LinearLayout root, String label, String value, boolean password) { text(root,label); EditText edit=new EditText(activity); edit.setSingleLine(true); edit.setText(value); edit.setInputType(InputType.TYPE_CLASS_TEXT | (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_URI)); root.addView(edit); return edit; }
    /**
     * The positive button's listener is set in onShow so a validation error keeps the dialog open
     * instead of dismissing it. The URL must pass httpsUrl. Basic (index 1) needs a username
     * without a colon, the separator Basic uses, and without line breaks. The token may not
     * contain CR or LF, and may be empty only if a credential exists and the auth type is
     * unchanged. Saving stops transfers and always turns automatic upload off; commit writes
     * before show() reads prefs again.
     */
    private void configureServer() { LinearLayout root=layout(); EditText url=edit(root,"Private HTTPS-PUT-Adresse",prefs.getString("haus-s-url",""),false); Spinner auth=new Spinner(activity); auth.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, HouseLanguage.labels(new String[]{"Bearer-Token (PHP-Zugang)","HTTP-Basic / WebDAV"}))); auth.setSelection(prefs.getInt("haus-s-auth",0)); root.addView(auth); EditText user=edit(root,HouseLanguage.ui("Benutzername (nur HTTP-Basic)"),prefs.getString("haus-s-user",""),false); EditText secret=edit(root,HouseLanguage.ui("Token oder Passwort · leer lassen = bestehenden Zugang behalten"),"",true); text(root,HouseLanguage.ui("Adresse und Zugang erhältst du vom eingerichteten privaten Server. Ein Öffnen der Webseite genügt nicht als Nachweis für PUT-Unterstützung. Zugangsdaten werden nicht in Haus-Datensicherungen aufgenommen.")); AlertDialog d=new AlertDialog.Builder(activity).setTitle(HouseLanguage.ui("Haus-S einrichten")).setView(root).setPositiveButton(HouseLanguage.ui("Speichern"),null).setNeutralButton(HouseLanguage.ui("Zugang entfernen"),(dialogInterface,x)->safe(()->{ try { stopTransfers(); secrets.put(""); prefs.edit().putBoolean("haus-s-auto",false).apply(); show(); } catch (Exception exception) { error(exception); } })).setNegativeButton(HouseLanguage.ui("Abbrechen"),null).create(); d.setOnShowListener(x->d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{ try { String endpoint=url.getText().toString().trim(); HouseTransport.httpsUrl(endpoint); int mode=auth.getSelectedItemPosition(); String username=user.getText().toString().trim(); String token=secret.getText().toString(); if (mode==1 && (username.isEmpty() || username.indexOf(':')>=0 || username.indexOf('\n')>=0 || username.indexOf('\r')>=0)) throw new IOException("Für HTTP-Basic ist ein gültiger Benutzername erforderlich."); if (token.indexOf('\r')>=0 || token.indexOf('\n')>=0) throw new IOException("Der Zugang enthält einen Zeilenumbruch."); if (token.isEmpty() && (!secrets.exists() || mode != prefs.getInt("haus-s-auth",0))) throw new IOException("Bitte Token oder Passwort eintragen."); stopTransfers(); if (!token.isEmpty()) secrets.put(token); prefs.edit().putString("haus-s-url",endpoint).putInt("haus-s-auth",mode).putString("haus-s-user",username).putBoolean("haus-s-auto",false).commit(); d.dismiss(); show(); } catch (Exception exception) { error(exception); } })); d.show(); }
    /**
     * Basic joins the stored user and token as "user:secret" and Base64-encodes its UTF-8 bytes
     * without line wrapping; otherwise the raw token follows "Bearer". An empty stored token
     * throws.
     */
    private String authorization() throws Exception { String token=secrets.get(); if (token.isEmpty()) throw new IOException("Der Haus-S-Zugang fehlt. Bitte neu eintragen."); if (prefs.getInt("haus-s-auth",0)==1) return "Basic " + Base64.encodeToString((prefs.getString("haus-s-user","")+":"+token).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP); return "Bearer " + token; }
    /**
     * Backup and local save run on the UI thread and only the upload is queued, so a failed upload
     * still leaves the local copy.
     */
    private void confirmUpload() { new AlertDialog.Builder(activity).setTitle(HouseLanguage.ui("Einmaliger Haus-S-Upload")).setMessage(HouseLanguage.ui("Eine lokale Sicherung wird erstellt und an die eingerichtete private HTTPS-Adresse gesendet. Haus-S übernimmt hier keine Daten nach Android.")).setPositiveButton(HouseLanguage.ui("Sicherung erstellen & senden"),(dialogInterface,x)->safe(()->{ try { String json=backup(); saveLocal(json); upload(json,false); } catch (Exception exception) { error(exception); } })).setNegativeButton(HouseLanguage.ui("Abbrechen"),null).show(); }
    /**
     * Saves locally and stores the file name with commit so it is there when the export result
     * returns, then opens the system create-document dialog with that name. onBackupCreated runs
     * right after the info dialog is shown, so an enabled automatic upload starts whatever the
     * user does with the export.
     */
    private void prepareManual() { try { String json=backup(); File local=saveLocal(json); prefs.edit().putString("filezilla-pending",local.getName()).commit(); new AlertDialog.Builder(activity).setTitle(HouseLanguage.ui("Sicherung für FileZilla")).setMessage(HouseLanguage.format("Eine lokale Sicherung wurde erzeugt. Speichere eine Kopie über den Android-Dateidialog und übertrage diese auf den PC. Mit FileZilla ausschließlich in eine private Ablage außerhalb frei abrufbarer Webordner hochladen. Haus-W liest die Sicherung später nach Vergleich ein.\n\nDatei: {p0}", local.getName())).setPositiveButton(HouseLanguage.ui("Datei speichern"),(dialogInterface,x)->{ Intent intent=new Intent(Intent.ACTION_CREATE_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("application/json"); intent.putExtra(Intent.EXTRA_TITLE,local.getName()); activity.startActivityForResult(intent,EXPORT_FILEZILLA); }).setNegativeButton(HouseLanguage.ui("Schließen"),null).show(); onBackupCreated(json); } catch (Exception exception) { error(exception); } }

    /**
     * Entry point for backups created elsewhere; it uploads only while the object is open and
     * automatic upload is on.
     */
    public void onBackupCreated(String json) { if(!closed && prefs.getBoolean("haus-s-auto",false)) upload(json,true); }
    /**
     * URL and header are resolved on the UI thread so setup errors appear at once. The job checks
     * the generation before and after the transfer, and for automatic uploads that the option is
     * still on. The cancellation is registered before queuing so stopTransfers can abort the
     * request.
     */
    private void upload(String json, boolean automatic) { try { String url=prefs.getString("haus-s-url",""); HouseTransport.httpsUrl(url); String authorization=authorization(); int currentGeneration=generation; HouseTransport.Cancellation cancellation=new HouseTransport.Cancellation(); cancellations.add(cancellation); work(()->{ try { check(currentGeneration); if(automatic&&!prefs.getBoolean("haus-s-auto",false)) throw new InterruptedIOException("Automatischer Upload wurde ausgeschaltet."); HouseTransport.uploadHttps(url,authorization,json.getBytes(StandardCharsets.UTF_8),cancellation); check(currentGeneration); return "Haus-S hat den Upload mit einem erfolgreichen HTTP-Status bestätigt. Die lokale Sicherung bleibt erhalten; der spätere Abruf durch Haus-W ist ein eigener Schritt."; } finally { cancellations.remove(cancellation); } }); } catch(Exception exception) { error(exception); } }

    private interface Work { String run() throws Exception; }
    /**
     * Finished futures are pruned on each submit so the list stays small; after close nothing is
     * queued.
     */
    private void submit(Runnable runnable) { tasks.removeIf(Future::isDone); if(!closed) tasks.add(executor.submit(runnable)); }
    /**
     * Captures the generation at submit time. Success shows the returned text and runs refresh,
     * failure shows the error, and each happens only if the job is still valid.
     */
    private void work(Work work) { int currentGeneration=generation; submit(()->{ try { String result=work.run(); activity.runOnUiThread(()->{ if(valid(currentGeneration)) { new AlertDialog.Builder(activity).setTitle(HouseLanguage.ui("Übertragung")).setMessage(result).setPositiveButton(HouseLanguage.ui("OK"),null).show(); refresh.run(); } }); } catch(Exception exception) { activity.runOnUiThread(()->{ if(valid(currentGeneration)) error(exception); }); } }); }
    /**
     * A job started at generation 4 becomes invalid once stopTransfers raises the counter to 5 or
     * close sets closed.
     */
    private boolean valid(int requestGeneration) { return !closed && generation==requestGeneration; }
    /**
     * Called between steps of long jobs; it also honours the interrupt from a cancelled future.
     * The thrown InterruptedIOException takes the normal error path, where valid() is already
     * false, so aborted jobs end silently.
     */
    private void check(int requestGeneration) throws IOException { if(!valid(requestGeneration)||Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Abgebrochen."); }
    // Invalidates all running work by advancing the generation and aborting pending I/O.
    private void stopTransfers() { generation++; for(HouseTransport.Cancellation cancellation:cancellations) cancellation.cancel(); cancellations.clear(); for(Future<?> task:tasks) task.cancel(true); tasks.clear(); Closeable active=activeIo; if(active!=null) { try { active.close(); } catch(Exception ignored) {} } }
    /**
     * closed is set first so any job finishing now sees valid() false, then transfers are stopped
     * and shutdownNow interrupts the worker.
     */
    public void close() { closed=true; stopTransfers(); executor.shutdownNow(); if(dialog!=null) dialog.dismiss(); }
    /**
     * Like Runnable but allowed to throw; button and safe turn the exception into an error dialog.
     */
    private interface Action { void run() throws Exception; }

    /**
     * Request codes the host activity passes back through onActivityResult; they must not clash
     * with its own codes.
     */
    private static final int PICK_FOLDER = 15120;
    private static final int EXPORT_FILEZILLA = 15121;
}
