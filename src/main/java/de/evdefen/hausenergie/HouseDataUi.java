/*
 * Drives the data-and-backup menu of a house-energy app: it builds exports, reads picked files,
 * previews their changes and writes the accepted ones to the HouseStore. Exports and the
 * updated-Excel copy are built first and held in the pending fields while the system file picker
 * runs; onActivityResult then writes them out, or reads the picked file and passes it to a
 * preview. Every preview records store.snapshotToken() and shows checkboxes. Its confirm button
 * runs finalGate first, so nothing is applied if the store, license, draft or data changed
 * meanwhile. close() stops all later callbacks.
 */
package de.evdefen.hausenergie;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HouseDataUi {
  /**
   * Request codes for startActivityForResult. They must stay a contiguous block from EXPORT_JSON
   * to RESTORE, because onActivityResult claims a result only by that range, and the four plain
   * exports must stay adjacent for its EXPORT_JSON..EXPORT_CSV test.
   */
  private static final int EXPORT_JSON = 15101;
  private static final int EXPORT_XLSX = 15102;
  private static final int EXPORT_PDF = 15103;
  private static final int EXPORT_CSV = 15104;
  private static final int IMPORT = 15105;
  private static final int TEMPLATE = 15106;
  private static final int TEMPLATE_IMPORT = 15107;
  private static final int EXPORT_TEMPLATE = 15108;
  private static final int RESTORE = 15109;

  private final Activity activity;
  private final HouseStore store;
  private final Supplier<String> installId;
  private final BooleanSupplier canWrite;
  private final BooleanSupplier draftClear;
  private final Runnable onChanged;
  /**
   * Bytes built before the save picker opens. They are written once a target is chosen and cleared
   * on success, cancel or close, so a stale result finds null and reports an expired preview.
   */
  private byte[] pendingExport;
  /**
   * Backup envelope handed to backupListener after a save succeeds. It is left null for PDF and
   * Excel-template saves, so the listener only hears of JSON, XLSX and CSV exports.
   */
  private String pendingBackup;
  /**
   * Snapshot token and source URI of the workbook being patched. They are kept until the save
   * result arrives, so the data can be checked again and the source file cannot be overwritten.
   */
  private String pendingTemplateSnapshot;
  private Uri pendingTemplateSource;
  private Consumer<String> backupListener;
  /**
   * The most recently shown dialog, whichever method opened it. close() dismisses this one.
   */
  private AlertDialog dialog;
  /**
   * Set by close(). Once true, later menu, error and picker callbacks do nothing.
   */
  private boolean closed;

  public HouseDataUi(Activity activity, HouseStore store,
      Supplier<String> installId,
      BooleanSupplier canWrite,
      BooleanSupplier draftClear,
      Runnable onChanged) {
    this.activity = activity;
    this.store = store;
    this.installId = installId;
    this.canWrite = canWrite;
    this.draftClear = draftClear;
    this.onChanged = onChanged;
  }

  public void setBackupListener(Consumer<String> backupListener) {
    this.backupListener = backupListener;
  }

  /**
   * Like Runnable but allowed to throw, so dialog handlers can raise IOException with a
   * user-facing message that run() displays.
   */
  private interface Action { void run() throws Exception; }

  /**
   * Menu positions map to actions: 0–3 are the JSON, Excel, PDF and CSV exports and go straight to
   * export(which); 4 opens a file for import, 5 for patching a workbook, 6 for reading a
   * workbook's readings, 7 for a full restore.
   */
  public void show() {
    if (closed) return;
    String[] actions = {
        "JSON – vollständige Haus-Sicherung",
        "Excel – Arbeitsmappe (.xlsx)",
        "PDF – lesbare Übersicht",
        "CSV – Tabellen und Hausdaten",
        "Datei importieren (JSON, Excel, CSV)",
        "Bestehende Excel-Datei aktualisieren",
        "Aus bestehender Excel-Datei übernehmen",
        "Vollständige Sicherung wiederherstellen"};
    dialog = new AlertDialog.Builder(activity)
        .setTitle(HouseLanguage.ui("Daten & Sicherung"))
        .setItems(HouseLanguage.labels(actions), (d, which) -> run(() -> {
          if (which < 4) export(which);
          else open(which == 4 ? IMPORT : which == 5 ? TEMPLATE : which == 6
              ? TEMPLATE_IMPORT : RESTORE);
        }))
        .setNegativeButton(HouseLanguage.ui("Schließen"), null)
        .show();
  }

  /** The menu's "import" action: the file picker for an import, without the data menu. */
  public void importFile() { run(() -> open(IMPORT)); }

  /**
   * Every user-triggered step goes through here, so any exception, whether validation, parsing or
   * I/O, ends in one error dialog instead of escaping into the UI thread.
   */
  private void run(Action action) {
    if (closed) return;
    try { action.run(); } catch (Exception error) {
      error(error.getMessage());
    }
  }

  /**
   * A null message, as from exceptions built without one, falls back to the generic "could not be
   * processed" text.
   */
  private void error(String message) {
    if (closed) return;
    dialog = new AlertDialog.Builder(activity)
        .setTitle(HouseLanguage.ui("Daten konnten nicht übernommen werden"))
        .setMessage(HouseLanguage.ui(message == null
            ? HouseLanguage.ui("Die Datei konnte nicht verarbeitet werden.")
            : message))
        .setPositiveButton(HouseLanguage.ui("OK"), null)
        .show();
  }

  private void open(int request) {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("*/*");
    activity.startActivityForResult(intent, request);
  }

  /**
   * The whole file is built in memory before the picker opens, so the later save only copies
   * bytes. type 0 is the JSON backup envelope itself, 1 XLSX, 2 PDF and anything else CSV. The
   * backup envelope is computed for every type because the listener receives it after the XLSX and
   * CSV saves as well.
   */
  private void export(int type) throws Exception {
    JSONObject data = store.data();
    String source = installId.get();
    String backup = HouseDataCodec.envelope(store.backupJson(), source, "1.5.3.0");
    pendingBackup = backup;
    String name;
    String mime;
    int request;
    if (type == 0) {
      pendingExport = backup.getBytes(StandardCharsets.UTF_8);
      name = "json";
      mime = "application/json";
      request = EXPORT_JSON;
    } else if (type == 1) {
      pendingExport = HouseDataCodec.xlsx(data, source, "1.5.3.0");
      name = "xlsx";
      mime = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
      request = EXPORT_XLSX;
    } else if (type == 2) {
      pendingExport = pdf(data);
      // A PDF is only a readable summary, so it gives no backup to report to the listener.
      pendingBackup = null;
      name = "pdf";
      mime = "application/pdf";
      request = EXPORT_PDF;
    } else {
      pendingExport = HouseDataCodec.csv(data, source, "1.5.3.0")
          .getBytes(StandardCharsets.UTF_8);
      name = "csv";
      mime = "text/csv";
      request = EXPORT_CSV;
    }
    // The suggested name carries today's ISO date and the chosen extension, for example
    // "Haus-…-2024-03-05.csv"; the user can change it in the picker.
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType(mime)
        .putExtra(Intent.EXTRA_TITLE,
            "Haus-1.5.3.0-" + LocalDate.now() + "." + name);
    activity.startActivityForResult(intent, request);
  }

  /**
   * Returns false only for request codes outside this class's range, so the host activity can
   * route other results elsewhere. A cancelled or empty result clears every pending field. That
   * happens even after close, so a dismissed picker never leaves bytes or a source URI behind.
   */
  public boolean onActivityResult(int request, int result, Intent data) {
    if (request < EXPORT_JSON || request > RESTORE) return false;
    if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
      pendingExport = null;
      pendingBackup = null;
      pendingTemplateSnapshot = null;
      pendingTemplateSource = null;
      return true;
    }
    if (closed) return true;
    run(() -> {
      // Save branch, taken for the four plain exports and the patched workbook. The backup is
      // copied before the pending fields are cleared so the listener can still receive it.
      if ((request >= EXPORT_JSON && request <= EXPORT_CSV)
          || request == EXPORT_TEMPLATE) {
        String backup = pendingBackup;
        if (request == EXPORT_TEMPLATE) {
          if (pendingTemplateSnapshot == null)
            throw new IOException(
                "Die Excel-Vorschau ist abgelaufen.");
          // A patched workbook was built from the snapshot recorded at preview time. It is checked
          // again here, because the store may have changed while the picker was open.
          finalGate(pendingTemplateSnapshot);
          if (sameDocument(pendingTemplateSource, data.getData()))
            throw new IOException(
                "Die Originaldatei wird geschützt. Bitte "
                    + "die aktualisierte Kopie unter einem anderen Dateinamen speichern.");
        }
        if (pendingExport == null) throw new IOException(
            "Die Exportvorschau ist abgelaufen. Bitte den Export erneut öffnen.");
        // Mode "wt" truncates the target, so saving over a larger existing file leaves no trailing
        // bytes of the old content.
        try (OutputStream output = activity.getContentResolver()
            .openOutputStream(data.getData(), "wt")) {
          if (output == null) throw new IOException(
              "Die Zieldatei konnte nicht geöffnet werden.");
          output.write(pendingExport);
          output.flush();
        }
        pendingExport = null;
        pendingBackup = null;
        pendingTemplateSnapshot = null;
        pendingTemplateSource = null;
        Toast.makeText(activity,
            HouseLanguage.ui("Datei gespeichert"), Toast.LENGTH_LONG).show();
        // The listener is read into a local before the call, so a close() running during the toast
        // cannot null it between the check and the call.
        Consumer<String> listener = backupListener;
        if (backup != null && listener != null)
          listener.accept(backup);
        return;
      }
      // Read branch. Every non-export request first loads the whole file, capped by read(), then
      // dispatches on the request code and, for plain imports, on the content.
      byte[] bytes = read(data.getData());
      if (request == RESTORE) {
        restorePreview(backup(bytes), "Ausgewählte Sicherungsdatei");
        return;
      }
      if (request == TEMPLATE || request == TEMPLATE_IMPORT) {
        offerTemplate(bytes, request == TEMPLATE_IMPORT, data.getData());
        return;
      }
      if (bytes.length >= 4 && bytes[0] == 'P' && bytes[1] == 'K') {
        offerDecoded(HouseDataCodec.fromXlsx(bytes),
            "Excel-Datei");
        return;
      }
      String text = strictUtf8(bytes);
      if (text.startsWith("\uFEFF")) text = text.substring(1);
      // Same content detection as for restore, plus an explicit refusal of PDF, which this class
      // only writes.
      if (text.trim().startsWith("{")) offerJson(text, "Datei");
      else if (text.trim().startsWith("%PDF")) throw new IOException(
          "PDF ist ein Ausgabeformat. Zum Import bitte JSON, CSV oder Excel auswählen.");
      else offerDecoded(HouseDataCodec.fromCsv(text), "CSV-Datei");
    });
    return true;
  }

  /** Decodes a backup file, for the full restore and for MainActivity's recovery. */
  static JSONObject backup(byte[] bytes) throws Exception {
    JSONObject restored;
    // Files starting with the ZIP signature "PK" are treated as Excel workbooks, since XLSX is
    // a ZIP container; everything else must be strict UTF‑8 text.
    if (bytes.length >= 4 && bytes[0] == 'P' && bytes[1] == 'K')
      restored = HouseDataCodec.fromXlsx(bytes);
    else {
      String text = strictUtf8(bytes);
      // A leading byte-order mark (U+FEFF) is dropped, so spreadsheet-exported CSV or JSON
      // with a BOM is still recognised by its first real character.
      if (text.startsWith("\uFEFF")) text = text.substring(1);
      // After the BOM and leading whitespace, text starting with "{" is decoded as a JSON
      // backup; anything else is parsed as CSV.
      restored = text.trim().startsWith("{")
          ? HouseDataCodec.decode(text)
          : HouseDataCodec.fromCsv(text);
    }
    return restored;
  }

  /**
   * Streams the content in 8 KiB chunks into memory. The total is checked before each chunk is
   * appended, so no more than the limit is ever held.
   */
  private byte[] read(Uri uri) throws Exception {
    try (ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream input = activity.getContentResolver()
            .openInputStream(uri)) {
      if (input == null) throw new IOException(
          "Die Datei konnte nicht gelesen werden.");
      byte[] buffer = new byte[8192];
      int length;
      while ((length = input.read(buffer)) != -1) {
        // MAX_DATA_BYTES is 32 × 1024 × 1024, matching the 32 MB in the message. The check uses
        // > so a file of exactly that size is still accepted.
        if (output.size() + length > HouseTransport.MAX_DATA_BYTES) throw new IOException(
            "Die Datei ist größer als 32 MB.");
        output.write(buffer, 0, length);
      }
      return output.toByteArray();
    }
  }

  /**
   * Public entry for JSON text coming from outside the menu; it has no follow-up action and the
   * source always counts as current.
   */
  public void offerJson(String json, String sourceLabel) {
    offerJson(json, sourceLabel, null);
  }

  public void offerJson(String json, String sourceLabel,
      Runnable afterApplied) {
    offerJson(json, sourceLabel, afterApplied, () -> true);
  }

  /**
   * JSON carrying a non-empty "sourceDevice" and no follow-up action is taken as a partner
   * device's backup. The stored baseline for that partner supplies the local and remote states of
   * the last sync, and HouseSyncDiff.compare uses them to mark which records changed on which
   * side. Other JSON goes to the plain preview without a diff.
   */
  public void offerJson(String json, String sourceLabel,
      Runnable afterApplied, BooleanSupplier stillCurrent) {
    run(() -> {
      JSONObject decoded = HouseDataCodec.decode(json);
      JSONObject raw = HouseJson.object(json);
      if (afterApplied == null
          && !raw.optString("sourceDevice", "").isEmpty()) {
        HouseSyncBaseline baseline =
            HousePartnerState.baseline(activity, raw);
        HouseSyncBaseline.Snapshot snapshot = baseline.load();
        HouseSyncDiff.Result diff = HouseSyncDiff.compare(store.data(),
            decoded,
            snapshot == null ? null : snapshot.local,
            snapshot == null ? null : snapshot.remote);
        // Runs after the user applies a selection. If the store now shows no differences from the
        // partner's data, the baseline is confirmed; otherwise the count of remaining differences
        // is shown and the baseline is left unchanged, so the next comparison still sees them as
        // open.
        offerDecoded(decoded, sourceLabel, () -> run(() -> {
          JSONObject current = store.data();
          int remaining = HousePartnerState
              .differences(current, decoded);
          if (remaining == 0)
            baseline.confirm(current, decoded, sourceLabel);
          else new AlertDialog.Builder(activity)
              .setTitle(HouseLanguage.ui("Abgleich bleibt offen"))
              .setMessage(HouseLanguage.format(
                  "{p0} Unterschiede bleiben erhalten. Die "
                      + "eigene Sicherung bitte auf dem anderen "
                      + "Gerät importieren und die offenen "
                      + "Konflikte abstimmen.",
                  remaining))
              .setPositiveButton(HouseLanguage.ui("OK"), null)
              .show();
        }), stillCurrent, diff);
        return;
      }
      offerDecoded(decoded, sourceLabel, afterApplied, stillCurrent);
    });
  }

  private void offerDecoded(JSONObject decoded, String sourceLabel) throws Exception {
    offerDecoded(decoded, sourceLabel, null);
  }

  private void offerDecoded(JSONObject decoded, String sourceLabel,
      Runnable afterApplied) throws Exception {
    offerDecoded(decoded, sourceLabel, afterApplied, () -> true);
  }

  /**
   * Like the partner branch of offerJson, except the caller supplies the base and last-remote
   * states directly instead of loading them from a stored baseline.
   */
  public void offerExchange(String json, String label, JSONObject base,
      JSONObject lastRemote, Runnable afterApplied,
      BooleanSupplier current) {
    run(() -> {
      JSONObject decoded = HouseDataCodec.decode(json);
      HouseSyncDiff.Result diff = HouseSyncDiff.compare(store.data(), decoded,
          base, lastRemote);
      offerDecoded(decoded, label, afterApplied, current, diff);
    });
  }

  private void offerDecoded(JSONObject decoded, String sourceLabel,
      Runnable afterApplied, BooleanSupplier stillCurrent)
      throws Exception {
    offerDecoded(decoded, sourceLabel, afterApplied, stillCurrent, null);
  }

  /**
   * The decoded "format" chooses the path. A raw table preview goes to column mapping, a readings
   * package to the reading preview, and anything else is validated as a full house document. The
   * store then lists its per-record changes against the current data, and those become checkboxes.
   */
  private void offerDecoded(JSONObject decoded, String sourceLabel,
      Runnable afterApplied, BooleanSupplier stillCurrent,
      HouseSyncDiff.Result sync) throws Exception {
    if ("HOUSE-TABLE-PREVIEW-1".equals(decoded.optString("format"))) {
      mapping(decoded, sourceLabel);
      return;
    }
    if ("strom-heizen-readings".equals(decoded.optString("format"))) {
      legacyPreview(decoded, sourceLabel, afterApplied, stillCurrent);
      return;
    }
    JSONObject source = HouseStore.validatedDocument(decoded);
    String snapshot = store.snapshotToken();
    JSONArray changes = store.previewDocument(source);
    Set<String> selected = new HashSet<>();
    LinearLayout content = column();
    int count = 0;
    for (int i = 0; i < changes.length(); i++) {
      JSONObject change = changes.getJSONObject(i);
      // Identical records are skipped and are not counted, so count only covers entries the user
      // can act on.
      if ("same".equals(change.getString("status"))) continue;
      String key = change.getString("key");
      boolean added = "new".equals(change.getString("status"));
      boolean oneSided = false;
      // With a sync baseline, a change key is matched to its diff item by "section" for root
      // entries and by "section/id" for records, for example "readings/r17". Records the remote
      // side did not change are hidden, so local-only edits are never offered for overwrite.
      // oneSided means only the remote side changed, and the item is neither missing nor a
      // conflict.
      if (sync != null && sync.hasBaseline) {
        String rawKey = key.startsWith("root|")
            ? change.getString("section")
            : change.getString("section") + "/" + change.getString("id");
        HouseSyncDiff.Item item = null;
        for (HouseSyncDiff.Item candidate : sync.items)
          if (rawKey.equals(candidate.key)) { item = candidate; break; }
        if (item == null || !item.remoteChanged) {
          continue;
        }
        oneSided = !item.localChanged && !"missing".equals(item.status)
            && !"conflict".equals(item.status);
      }
      ++count;
      // Audit and warning entries are always preselected. Otherwise the preselection is the
      // one-sided changes when a baseline exists, and new records when it does not; conflicts are
      // never preselected.
      boolean selectedByDefault = key.equals("root|audit")
          || key.equals("root|warnings")
          || (sync != null && sync.hasBaseline ? oneSided : added);
      if (selectedByDefault) selected.add(key);
      CheckBox box = new CheckBox(activity);
      box.setText(HouseLanguage.ui(added ? "Neu: "
          : oneSided ? "Einseitig geändert: " : "Konflikt: ")
          + sectionName(change.getString("section")) + " · "
          + change.getString("id") + "\n"
          + description(change.opt("before")) + " → "
          + description(change.opt("after")));
      box.setChecked(selectedByDefault);
      // The listener keeps selected in step with the box, and apply reads only this set, so
      // unticking a preselected entry really excludes it.
      box.setOnCheckedChangeListener((b, checked) -> {
        if (checked) selected.add(key); else selected.remove(key);
      });
      content.addView(box);
      // Changed records also get a button that shows the full before and after values, because the
      // checkbox text uses description(), which truncates and keeps only known keys.
      if (!added) {
        Button details = new Button(activity);
        details.setAllCaps(false);
        details.setText(HouseLanguage.ui(
            "Alle Werte dieses Konflikts ansehen"));
        details.setOnClickListener(v -> {
          LinearLayout body = column();
          body.addView(text(HouseLanguage.format(
              "Hier gespeichert:\n{p0}\n\nDort gespeichert:\n{p1}",
              fullDescription(change.opt("before")),
              fullDescription(change.opt("after")))));
          ScrollView scroll = new ScrollView(activity);
          scroll.addView(body);
          new AlertDialog.Builder(activity)
              .setTitle(HouseLanguage.ui("Vollständige Konfliktwerte"))
              .setView(scroll)
              .setPositiveButton(HouseLanguage.ui("Zurück"), null)
              .show();
        });
        content.addView(details);
      }
    }
    // With nothing to choose, a plain notice is shown instead. With a follow-up action, the notice
    // can still confirm the current state through that action.
    if (count == 0) {
      unchanged(snapshot, afterApplied, stillCurrent, "Hausdaten sind aktuell",
          "Die Datei enthält keine neuen oder geänderten Hausdaten.");
      return;
    }
    // Inserted at index 0, so the source explanation sits above the checkboxes even though it is
    // added after them.
    content.addView(text(HouseLanguage.format(
        "Quelle: {p0}\nNeue und eindeutig nur dort geänderte "
            + "Datensätze sind ausgewählt. Gleichzeitige Änderungen "
            + "bitte einzeln prüfen und auswählen. Nur hier geänderte Datensätze "
            + "und vorhandene zusätzliche Einträge bleiben erhalten. Lizenz, "
            + "Probezeit und Zugangsdaten werden nicht übertragen.", sourceLabel)), 0);
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(content);
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(HouseLanguage.format("Importvorschau · {p0} Änderungen", count))
        .setView(scroll)
        .setNegativeButton(HouseLanguage.ui("Abbrechen"), null)
        .setPositiveButton(HouseLanguage.ui("Auswahl übernehmen"), null)
        .show();
    this.dialog = dialog;
    // Registered after show() instead of through the builder, so a failed check leaves the dialog
    // open for another try instead of closing it automatically. The order matters: finalGate
    // first, then the non-empty selection check, then applyDocument with the same snapshot token.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> run(() -> {
      finalGate(snapshot, stillCurrent);
      if (selected.isEmpty()) throw new IOException(
          "Bitte mindestens eine Änderung auswählen.");
      int applied = store.applyDocument(source, selected, snapshot);
      dialog.dismiss();
      onChanged.run();
      if (afterApplied != null) afterApplied.run();
      Toast.makeText(activity, HouseLanguage.format(
          "{p0} Änderungen übernommen", applied), Toast.LENGTH_LONG).show();
    }));
  }

  /**
   * The REPORT actions make malformed or unmappable bytes throw instead of being replaced
   * silently. For example, a Latin‑1 "ä" byte in a CSV becomes a clear invalid-UTF‑8 error rather
   * than garbled text being imported.
   */
  private static String strictUtf8(byte[] bytes) throws java.io.IOException {
    try {
      return StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes)).toString();
    } catch (CharacterCodingException error) {
      throw new java.io.IOException(
          "Die Datei enthält ungültige UTF-8-Zeichen.", error);
    }
  }

  /**
   * Only a complete backup is accepted: schemaVersion exactly 1, with "meters" and "readings"
   * arrays. Anything else is refused, and the message points the user to the merging import. The
   * summary lists each section's current and new record counts, for example "Zähler: 3 → 5", with
   * 0 for an absent section.
   */
  private void restorePreview(JSONObject decoded, String source) throws Exception {
    if (decoded.optInt("schemaVersion", -1) != 1
        || decoded.optJSONArray("meters") == null
        || decoded.optJSONArray("readings") == null)
      throw new java.io.IOException(
          "Zum Wiederherstellen bitte eine vollständige Haus-Sicherung "
              + "auswählen. Ein Ablesungspaket oder eine fremde Tabelle "
              + "kann über den Dateiimport zusammengeführt werden.");
    JSONObject backup = HouseStore.validatedDocument(decoded);
    JSONObject current = store.data();
    String snapshot = store.snapshotToken();
    StringBuilder summary = new StringBuilder();
    summary.append("Quelle: ").append(source).append("\n\n")
        .append("Die vorhandenen Hausdaten werden vollständig durch diese "
            + "geprüfte Sicherung ersetzt. Eine interne Schutzsicherung hält "
            + "den bisherigen Stand fest. Lizenz, Probezeit und Zugangsdaten "
            + "auf diesem Gerät bleiben erhalten.\n\n");
    for (String section : new String[]{"meters", "readings", "meterChanges",
        "openingBalances", "oilDeliveries", "tankReadings", "pvMonths",
        "audit", "warnings"}) {
      JSONArray old = current.optJSONArray(section);
      JSONArray replacement = backup.optJSONArray(section);
      summary.append(sectionName(section)).append(": ")
          .append(old == null ? 0 : old.length()).append(" → ")
          .append(replacement == null ? 0 : replacement.length())
          .append("\n");
    }
    JSONObject origin = backup.optJSONObject("source");
    if (origin != null) summary.append("\nHerkunft: ")
        .append(origin.optString("name",
            origin.optString("dataOrigin", "ohne Angabe")))
        .append("\nZurückgestelltes Jahr: ")
        .append(origin.optBoolean("suspendPendingYear", true)
            && origin.optInt("pendingYear", 0) > 0 ? (Object) origin.optInt("pendingYear", 0) : "keines");
    LinearLayout content = column();
    content.addView(text(summary.toString()));
    CheckBox confirmed = new CheckBox(activity);
    confirmed.setText(HouseLanguage.ui(
        "Ich habe die Vorschau geprüft und möchte den gesamten "
            + "Datenbestand ersetzen."));
    content.addView(confirmed);
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(content);
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(HouseLanguage.ui("Vollständige Sicherung wiederherstellen"))
        .setView(scroll)
        .setNegativeButton(HouseLanguage.ui("Abbrechen"), null)
        .setPositiveButton(HouseLanguage.ui("Datenbestand ersetzen"), null)
        .show();
    this.dialog = dialog;
    // Restore also needs the explicit confirmation checkbox. It passes no source check, so only
    // store health, write permission, draft state and the snapshot token guard it.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> run(() -> {
      finalGate(snapshot);
      if (!confirmed.isChecked()) throw new IOException(
          "Bitte die vollständige Wiederherstellung ausdrücklich auswählen.");
      store.restoreBackup(HouseJson.stringify(backup));
      dialog.dismiss();
      onChanged.run();
      Toast.makeText(activity,
          HouseLanguage.ui("Vollständige Sicherung wiederhergestellt"),
          Toast.LENGTH_LONG).show();
    }));
  }

  /**
   * With no acknowledge action this is a plain OK notice. With one, the user can confirm the
   * unchanged state, which runs the action only after the same final checks as an apply.
   */
  private void unchanged(String snapshot, Runnable acknowledge,
      BooleanSupplier current, String title, String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
        .setTitle(title).setMessage(message);
    if (acknowledge == null) {
      this.dialog = builder.setPositiveButton(HouseLanguage.ui("OK"), null).show();
      return;
    }
    AlertDialog dialog = builder.setNegativeButton(HouseLanguage.ui("Abbrechen"), null)
        .setPositiveButton(HouseLanguage.ui("Stand bestätigen"), null).show();
    this.dialog = dialog;
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> run(() -> {
      finalGate(snapshot, current);
      acknowledge.run();
      dialog.dismiss();
      Toast.makeText(activity,
          HouseLanguage.ui("Stand bestätigt"), Toast.LENGTH_LONG).show();
    }));
  }

  /**
   * A null or false supplier means the caller has withdrawn this comparison, for example because a
   * newer exchange arrived. That check comes first, then the common checks.
   */
  private void finalGate(String snapshot, BooleanSupplier current)
      throws IOException {
    if (current == null || !current.getAsBoolean())
      throw new IOException("Die Datenquelle ist nicht mehr für "
          + "diesen Import freigegeben. Bitte den Vergleich erneut öffnen.");
    finalGate(snapshot);
  }

  /**
   * Checks run in a fixed order: store health, write permission, no unsaved draft, and finally an
   * unchanged snapshot token. A token taken at preview time that no longer matches means the data
   * changed since the user reviewed it, so a stale selection is never applied.
   */
  private void finalGate(String snapshot) throws IOException {
    if (!store.healthy()) throw new IOException(
        "Der lokale Speicher ist gesperrt. Bitte zuerst die Wiederherstellung prüfen.");
    if (!canWrite.getAsBoolean()) throw new IOException(
        "Zum Übernehmen muss die Lizenz Schreibzugriff erlauben.");
    if (!draftClear.getAsBoolean()) throw new IOException(
        "Es gibt ungespeicherte Eingaben. Bitte diese zuerst speichern "
            + "oder verwerfen und den Import erneut öffnen.");
    if (!snapshot.equals(store.snapshotToken())) throw new IOException(
        "Die Hausdaten haben sich seit der Vorschau geändert. "
            + "Bitte den Import erneut öffnen.");
  }

  private void legacyPreview(JSONObject decoded, String source) throws Exception {
    legacyPreview(decoded, source, null);
  }

  private void legacyPreview(JSONObject decoded, String source,
      Runnable afterApplied) throws Exception {
    legacyPreview(decoded, source, afterApplied, () -> true);
  }

  /**
   * Preview for a "strom-heizen-readings" package. Each change is keyed as "meterId|date", for
   * example "m1|2024-03-05"; new readings are preselected and changed values are not. A mapping
   * report from an Excel source, if present, is shown pretty-printed.
   */
  private void legacyPreview(JSONObject decoded, String source,
      Runnable afterApplied, BooleanSupplier stillCurrent)
      throws Exception {
    String encoded = HouseJson.stringify(decoded);
    String snapshot = store.snapshotToken();
    JSONArray changes = store.previewImport(encoded);
    LinearLayout content = column();
    Set<String> selected = new HashSet<>();
    content.addView(text(HouseLanguage.format(
        "Quelle: {p0}\nGeänderte Zählerstände werden nur nach deiner Auswahl "
            + "übernommen. Datum, Einheit und Zählerabschnitt werden geprüft.",
        source)));
    JSONObject report = decoded.optJSONObject("report");
    if (report != null) content.addView(text(HouseLanguage.format(
        "Prüfbericht der Excel-Zuordnung\n{p0}", report.toString(2))));
    int count = 0;
    for (int i = 0; i < changes.length(); i++) {
      JSONObject change = changes.getJSONObject(i);
      if ("same".equals(change.optString("status"))) continue;
      ++count;
      String key = change.getString("meterId") + "|" + change.getString("date");
      boolean added = "new".equals(change.optString("status"));
      if (added) selected.add(key);
      CheckBox box = new CheckBox(activity);
      box.setText(HouseLanguage.ui(added ? "Neu: " : "Konflikt: ") + change.optString("label") + " · "
          + change.optString("date") + "\n" + description(change.opt("oldValue"))
          + " → " + description(change.opt("value")) + " "
          + change.optString("unit"));
      box.setChecked(added);
      box.setOnCheckedChangeListener((b, checked) -> {
        if (checked) selected.add(key); else selected.remove(key);
      });
      content.addView(box);
    }
    if (count == 0) {
      unchanged(snapshot, afterApplied, stillCurrent,
          "Zählerstände sind aktuell",
          "Die Datei enthält keine neuen oder geänderten Zählerstände."
              + (report == null ? "" : "\n\nPrüfbericht der Excel-Zuordnung\n"
              + report.toString(2)));
      return;
    }
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(content);
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(HouseLanguage.ui("Zählerstände prüfen")).setView(scroll)
        .setNegativeButton(HouseLanguage.ui("Abbrechen"), null)
        .setPositiveButton(HouseLanguage.ui("Auswahl übernehmen"), null).show();
    this.dialog = dialog;
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> run(() -> {
      finalGate(snapshot, stillCurrent);
      if (selected.isEmpty()) throw new IOException("Bitte mindestens einen Zählerstand auswählen.");
      // Works on a copy made by stringify and parse, so the original package stays intact if
      // applying fails and the user tries again.
      JSONObject filtered = HouseJson.object(HouseJson.stringify(decoded));
      JSONArray readings = new JSONArray();
      // Only readings whose "meterId|date" key was ticked are kept, and the selected set is passed
      // along as well for the store's own filtering.
      for (int i = 0; i < decoded.getJSONArray("readings").length(); ++i) {
        JSONObject reading = decoded.getJSONArray("readings").getJSONObject(i);
        if (selected.contains(reading.getString("meterId") + "|" + reading.getString("date")))
          readings.put(reading);
      }
      filtered.put("readings", readings);
      int applied = store.applyImport(HouseJson.stringify(filtered), selected);
      dialog.dismiss();
      onChanged.run();
      if (afterApplied != null) afterApplied.run();
      Toast.makeText(activity, HouseLanguage.format("{p0} Zählerstände übernommen", applied), Toast.LENGTH_LONG).show();
    }));
  }

  /**
   * A table preview with several sheets first asks which sheet to map. A single sheet, or a
   * preview without "sheets", uses the top-level columns and rows directly.
   */
  private void mapping(JSONObject preview, String sourceLabel) throws Exception {
    JSONArray sheets = preview.optJSONArray("sheets");
    // Unnamed sheets are labelled by 1-based position, for example "Tabelle 2" for index 1.
    if (sheets != null && sheets.length() > 1) {
      String[] names = new String[sheets.length()];
      for (int sheet = 0; sheet < names.length; ++sheet) {
        names[sheet] = sheets.getJSONObject(sheet).optString("name", "Tabelle " + (sheet + 1));
      }
      dialog = new AlertDialog.Builder(activity)
          .setTitle(HouseLanguage.ui("Excel-Tabelle auswählen"))
          .setItems(names, (d, which) -> run(() -> {
            JSONObject sheet = sheets.getJSONObject(which);
            mappingSheet(sheet.getJSONArray("columns"), sheet.getJSONArray("rows"),
                sourceLabel + " · " + names[which]);
          }))
          .setNegativeButton(HouseLanguage.ui("Abbrechen"), null).show();
      return;
    }
    mappingSheet(preview.getJSONArray("columns"), preview.getJSONArray("rows"),
        sourceLabel);
  }

  /**
   * Turns an arbitrary table into a readings package. Each target field gets a spinner over the
   * column names, with index 0 meaning "not assigned", so spinner position minus one is the column
   * index and -1 means unassigned. A table with 0 or more than 10,000 data rows is refused up
   * front.
   */
  private void mappingSheet(JSONArray columns, JSONArray rows,
      String sourceLabel) throws Exception {
    if (rows.length() == 0 || rows.length() > 10_000) throw new IOException(
        "Die Tabelle muss 1 bis 10000 Datenzeilen enthalten.");
    String[] options = new String[columns.length() + 1];
    options[0] = HouseLanguage.ui("– nicht zugeordnet –");
    for (int i = 0; i < columns.length(); ++i)
      options[i + 1] = columns.optString(i);
    String[] fields = {"meterId", "date", "value", "unit", "segment", "note"};
    String[] labels = {"Zähler-ID", "Datum", "Zählerstand",
        "Einheit (optional)", "Zählerabschnitt (optional)", "Hinweis (optional)"};
    LinearLayout content = column();
    content.addView(text(HouseLanguage.format(
        "Quelle: {p0}\nSpalten zuordnen. Datum: JJJJ-MM-TT oder TT.MM.JJJJ. Leere Zeilen werden "
            + "ausgelassen. Die Vorschau folgt vor jeder Übernahme.",
        sourceLabel)));
    Spinner[] spinners = new Spinner[fields.length];
    for (int field = 0; field < fields.length; ++field) {
      content.addView(text(HouseLanguage.ui(labels[field])));
      Spinner spinner = new Spinner(activity);
      spinner.setAdapter(new ArrayAdapter<>(activity,
          android.R.layout.simple_spinner_dropdown_item, options));
      // Preselects a column whose trimmed header matches the field key or its label
      // case-insensitively, with "Datum" and "Wert" also accepted for date and value. If several
      // columns match, the last one wins.
      for (int column = 0; column < columns.length(); ++column) {
        String name = columns.optString(column).trim();
        if (name.equalsIgnoreCase(fields[field])
            || name.equalsIgnoreCase(labels[field])
            || ("date".equals(fields[field]) && name.equalsIgnoreCase("Datum"))
            || ("value".equals(fields[field]) && name.equalsIgnoreCase("Wert")))
          spinner.setSelection(column + 1);
      }
      spinners[field] = spinner;
      content.addView(spinner);
    }
    // The optional single-meter spinner puts every row on one existing meter and overrides the
    // meter column.
    JSONArray meters = store.meters(null);
    String[] meterOptions = new String[meters.length() + 1];
    meterOptions[0] = HouseLanguage.ui("Zähler aus zugeordneter Spalte");
    for (int i = 0; i < meters.length(); ++i) meterOptions[i + 1] =
        meters.getJSONObject(i).optString("label") + " · "
            + meters.getJSONObject(i).optString("id");
    content.addView(text(HouseLanguage.ui("Ein Zähler für die ganze Tabelle (optional)")));
    Spinner oneMeter = new Spinner(activity);
    oneMeter.setAdapter(new ArrayAdapter<>(activity,
        android.R.layout.simple_spinner_dropdown_item, meterOptions));
    content.addView(oneMeter);
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(content);
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(HouseLanguage.ui("Feldzuordnung")).setView(scroll)
        .setNegativeButton(HouseLanguage.ui("Abbrechen"), null)
        .setPositiveButton(HouseLanguage.ui("Vorschau prüfen"), null).show();
    this.dialog = dialog;
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> run(() -> {
      int dateColumn = spinners[1].getSelectedItemPosition() - 1;
      int valueColumn = spinners[2].getSelectedItemPosition() - 1;
      int meterColumn = spinners[0].getSelectedItemPosition() - 1;
      // Since && binds tighter than ||, the error fires when date or value is unassigned, or when
      // neither a meter column nor a single meter is chosen.
      if (dateColumn < 0 || valueColumn < 0
          || meterColumn < 0 && oneMeter.getSelectedItemPosition() == 0)
        throw new IOException("Bitte Datum, Zählerstand und Zähler zuordnen.");
      // One column may feed only one field. The second spinner pointing at the same position
      // fails, while unassigned spinners at 0 are ignored.
      Set<Integer> assigned = new HashSet<>();
      for (Spinner spinner : spinners) if (spinner.getSelectedItemPosition() > 0
          && !assigned.add(spinner.getSelectedItemPosition()))
        throw new IOException("Eine Spalte wurde mehreren Feldern zugeordnet.");
      JSONArray readings = new JSONArray();
      for (int row = 0; row < rows.length(); ++row) {
        JSONArray values = rows.getJSONArray(row);
        String value = cell(values, valueColumn);
        String date = cell(values, dateColumn);
        // Rows with both date and value blank are skipped. Rows with only one of them fail and
        // report the row as row + 2, so data row 0 appears as Zeile 2, counting 1-based with the
        // header line before it.
        if (value.trim().isEmpty() && date.trim().isEmpty()) continue;
        if (value.trim().isEmpty() || date.trim().isEmpty())
          throw new IOException("Zeile " + (row + 2) + ": Datum oder Wert fehlt.");
        String meterId = oneMeter.getSelectedItemPosition() > 0
            ? meters.getJSONObject(oneMeter.getSelectedItemPosition() - 1).getString("id")
            : cell(values, meterColumn).trim();
        JSONObject selectedMeter = null;
        // The loop runs to the end, so if two meters share an id, the later one is used.
        for (int meter = 0; meter < meters.length(); ++meter)
          if (meterId.equals(meters.getJSONObject(meter).optString("id")))
            selectedMeter = meters.getJSONObject(meter);
        if (selectedMeter == null) throw new IOException("Zeile " + (row + 2) +
            ": unbekannte Zähler-ID " + meterId);
        String normalizedDate = importDate(date);
        // Water meters are parsed to BigDecimal by their own parser; other meters go through a
        // double, and BigDecimal.valueOf uses its shortest decimal form, so 12.3 stays 12.3.
        BigDecimal amount = "water".equals(selectedMeter.optString("group"))
            ? HouseStore.parseWaterDecimal(value)
            : BigDecimal.valueOf(HouseStore.parseDecimal(value));
        // Unit and segment come from their mapped columns when assigned. Otherwise the meter's own
        // unit and the store's segment for that meter and date are used.
        String unit = spinners[3].getSelectedItemPosition() > 0
            ? cell(values, spinners[3].getSelectedItemPosition() - 1)
            : selectedMeter.getString("unit");
        String segment = spinners[4].getSelectedItemPosition() > 0
            ? cell(values, spinners[4].getSelectedItemPosition() - 1)
            : store.meterSegmentAt(meterId, normalizedDate);
        String note = spinners[5].getSelectedItemPosition() > 0
            ? cell(values, spinners[5].getSelectedItemPosition() - 1) : "";
        readings.put(new JSONObject().put("meterId", meterId)
            .put("date", normalizedDate).put("value", amount)
            .put("unit", unit.trim()).put("segment", segment.trim()).put("note", note));
      }
      if (readings.length() == 0) throw new IOException("Die Tabelle enthält keine vollständigen Zählerstände.");
      JSONObject converted = new JSONObject().put("format", "strom-heizen-readings").put("version", 1)
          .put("readings", readings);
      // The package is passed to previewImport here, while the mapping dialog is still open, so an
      // error it raises keeps the dialog open for correcting the mapping.
      store.previewImport(HouseJson.stringify(converted));
      dialog.dismiss();
      legacyPreview(converted, sourceLabel);
    }));
  }

  /**
   * A negative index, meaning an unassigned column, a missing cell or a JSON null all read as "",
   * so callers only check for blank strings.
   */
  private static String cell(JSONArray row, int index) {
    Object value = index < 0 ? null : row.opt(index);
    return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
  }

  /**
   * Accepts "TT.MM.JJJJ" and ISO dates and always returns ISO. For example, "05.03.2024" becomes
   * "2024-03-05". STRICT resolution rejects impossible dates such as "31.02.2024", and it needs
   * the pattern letter uuuu because yyyy would also require an era. Any parse failure becomes an
   * IOException naming the value.
   */
  private static String importDate(String raw) throws java.io.IOException {
    String value = raw.trim();
    try {
      if (value.matches("[0-9]{2}\\.[0-9]{2}\\.[0-9]{4}")) {
        return LocalDate.parse(value, DateTimeFormatter.ofPattern("dd.MM.uuuu")
            .withResolverStyle(ResolverStyle.STRICT)).toString();
      }
      return LocalDate.parse(value).toString();
    } catch (Exception error) {
      throw new java.io.IOException("Ungültiges Datum: " + value);
    }
  }

  private LinearLayout column() {
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    // 16 density-independent pixels are converted to pixels, for example 32 px on a screen with
    // density 2.0.
    int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
    layout.setPadding(padding, padding, padding, padding);
    return layout;
  }

  private TextView text(String value) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(15);
    // Unlike column(), these paddings are raw pixels and are not scaled by density.
    view.setPadding(0, 6, 0, 10);
    return view;
  }

  /**
   * Unlike description(), nothing is omitted or shortened, so the conflict-detail dialog shows the
   * full value.
   */
  private static String fullDescription(Object value) {
    if (value == null || value == JSONObject.NULL) return "–";
    if (value instanceof JSONObject || value instanceof JSONArray)
      return HouseJson.stringify(value);
    return String.valueOf(value);
  }

  /**
   * Objects are summarised by a fixed list of known keys, in that order, each formatted
   * recursively. An object with none of these keys falls back to its JSON text cut at 180
   * characters. Numbers lose trailing zeros and use a decimal comma, for example 12.50 becomes
   * "12,5", and 1000.0 becomes "1000" because toPlainString avoids "1E+3".
   */
  private static String description(Object value) {
    if (value == null || value == JSONObject.NULL) return "–";
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      StringBuilder builder = new StringBuilder();
      for (String key : new String[]{"label", "date", "meterId", "value", "liters", "gross",
          "heightCm", "production", "enabled", "number"}) {
        if (!object.has(key)) continue;
        if (builder.length() > 0) builder.append(" · ");
        builder.append(key).append(": ").append(description(object.opt(key)));
      }
      return builder.length() == 0 ? shorten(object.toString(), 180) : builder.toString();
    }
    if (value instanceof Number)
      return new BigDecimal(value.toString()).stripTrailingZeros()
          .toPlainString().replace('.', ',');
    return shorten(String.valueOf(value), 180);
  }

  /**
   * Appends an ellipsis only when truncating, for example 200 characters become the first 180 plus
   * "…".
   */
  private static String shorten(String value, int limit) {
    return value.length() > limit ? value.substring(0, limit) + "…" : value;
  }

  /**
   * Unknown section names are returned unchanged instead of failing.
   */
  private static String sectionName(String section) {
    switch (section) {
      case "meters": return "Zähler";
      case "readings": return "Ablesung";
      case "meterChanges": return "Zählerwechsel";
      case "openingBalances": return "Anfangsstände";
      case "oilDeliveries": return "Öllieferung";
      case "tankReadings": return "Tankfüllstand";
      case "pvMonths": return "PV-Monat";
      case "equipment": return "Anlagen";
      case "config": return "Einstellungen";
      default: return section;
    }
  }

  /**
   * Builds text lines first and paginates them afterwards. Readings show the date, meter label,
   * value, unit and id, with the meter looked up by meterId; notes are appended to any record.
   * Long lines are split into 95-character pieces. The equipment, config and source values are
   * written as their JSON text, or "null" when absent.
   */
  private byte[] pdf(JSONObject data) throws Exception {
    PdfDocument document = new PdfDocument();
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    List<String> lines = new ArrayList<>();
    lines.add("Haus – Datenübersicht");
    lines.add("Erstellt am " + LocalDate.now() + " · Version 1.5.3.0");
    lines.add("Die vollständige Sicherung mit allen Feldern steht in JSON, "
        + "Excel und CSV bereit.");
    for (String section : new String[]{"meters", "readings", "meterChanges",
        "oilDeliveries", "tankReadings", "pvMonths", "openingBalances"}) {
      JSONArray rows = data.optJSONArray(section);
      if (rows == null) continue;
      lines.add(""); lines.add(sectionName(section) + " (" + rows.length() + ")");
      for (int row = 0; row < rows.length(); ++row) {
        JSONObject item = rows.optJSONObject(row);
        if (item == null) continue;
        String description = description(item);
        if ("readings".equals(section)) {
          JSONObject meter = null;
          String meterId = item.optString("meterId");
          // Reading rows assume the "meters" array exists, and getJSONArray throws when it does
          // not.
          JSONArray meters = data.getJSONArray("meters");
          for (int i = 0; i < meters.length(); i++)
            if (meterId.equals(meters.getJSONObject(i).optString("id")))
              meter = meters.getJSONObject(i);
          String shown = description(item.opt("value"));
          if (meter != null && "water".equals(meter.optString("group"))) {
            BigDecimal amount =
                new BigDecimal(item.get("value").toString());
            // Water readings with at most three significant decimals are padded to exactly three,
            // for example 12.5 becomes "12,500". Since the stripped scale is at most 3,
            // setScale(3) never needs rounding. Values with more decimals, such as 12.3456, keep
            // the general format.
            if (amount.stripTrailingZeros().scale() <= 3)
              shown = amount.setScale(3).toPlainString().replace('.', ',');
          }
          description = item.optString("date") + " · " + (meter == null
              ? meterId : meter.optString("label")) + " · " + shown + " "
              + (meter == null ? "" : meter.optString("unit")) + " · ID "
              + item.optString("id");
        }
        if (!item.optString("note").isEmpty()) {
          description += " · " + item.optString("note");
        }
        // Splits into 95-character pieces, for example a 200-character line becomes pieces of 95,
        // 95 and 10 characters.
        for (int start = 0; start < description.length(); start += 95)
          lines.add(description.substring(start, Math.min(description.length(), start + 95)));
      }
    }
    lines.add(""); lines.add("Anlagen & Einstellungen");
    for (String section : new String[]{"equipment", "config", "source"}) {
      String value = section + ": " + data.opt(section);
      for (int start = 0; start < value.length(); start += 95)
        lines.add(value.substring(start, Math.min(value.length(), start + 95)));
    }

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.rgb(25, 42, 61));
    paint.setTextSize(10);
    // 47 lines fit one page: the first baseline is at y 66 and each line adds 15, so the last sits
    // at 66 + 46 × 15 = 756, above the footer at 814.
    int linesPerPage = 47;
    // Ceiling division, for example 100 lines give (100 + 46) / 47 = 3 pages. Math.max keeps at
    // least one page.
    int pages = Math.max(1, (lines.size() + linesPerPage - 1) / linesPerPage);
    try {
      for (int page = 0; page < pages; ++page) {
        PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(
            595, 842, page + 1).create();
        PdfDocument.Page current = document.startPage(info);
        Canvas canvas = current.getCanvas();
        paint.setTextSize(15);
        canvas.drawText(HouseLanguage.ui("Haus · Datenübersicht"), 36, 38, paint);
        paint.setTextSize(10);
        int y = 66;
        for (int row = page * linesPerPage; row < Math.min(lines.size(), (page + 1) * linesPerPage); ++row) {
          canvas.drawText(lines.get(row), 36, y, paint);
          y += 15;
        }
        paint.setColor(Color.GRAY);
        canvas.drawText(HouseLanguage.format("Haus · Seite {p0} / {p1}", page + 1, pages), 36, 814, paint);
        // The text colour is restored after the grey footer, so the next page's body is not drawn
        // in grey.
        paint.setColor(Color.rgb(25, 42, 61));
        document.finishPage(current);
      }
      document.writeTo(output); return output.toByteArray();
    } finally { document.close(); }
  }


  /**
   * Serves both "update workbook" and "take readings from workbook". The user picks the layout,
   * sheet, date and value references and a meter. The snapshot token and store data are captured
   * when the dialog opens; that data feeds the mapping or patch, and finalGate later compares the
   * token.
   */
  private void offerTemplate(byte[] workbook, boolean importReadings, Uri source)
      throws Exception {
    JSONArray sheets = HouseExcelTemplate.listSheets(workbook);
    JSONArray meters = store.meters(null);
    if (sheets.length() == 0) throw new IOException("Die Arbeitsmappe enthält keine Tabellen.");
    String[] sheetNames = new String[sheets.length()];
    for (int i = 0; i < sheetNames.length; ++i) sheetNames[i] = sheets.getString(i);
    String[] meterOptions = new String[meters.length() + 1];
    meterOptions[0] = HouseLanguage.ui("– Zähler auswählen –");
    for (int i = 0; i < meters.length(); ++i) meterOptions[i + 1] =
        meters.getJSONObject(i).getString("label") + " · " + meters.getJSONObject(i).getString("id");
    LinearLayout content = column();
    content.addView(text(HouseLanguage.ui("Die bestehende Arbeitsmappe bleibt erhalten. Ordne "
        + "Tabelle und Datenfelder einem Zähler zu. Spalten: Buchstaben wie A und F; Zeilen: "
        + "Zahlen wie 6 und 7. Es werden vorhandene Datumszeilen verwendet. Formeln werden beim Aktualisieren "
        + "geschützt.")));
    Spinner orientation = new Spinner(activity);
    orientation.setAdapter(new ArrayAdapter<>(activity,
        android.R.layout.simple_spinner_dropdown_item,
        HouseLanguage.labels(new String[]{"Daten untereinander (Spalten)",
            "Daten nebeneinander (Zeilen)"})));
    content.addView(text(HouseLanguage.ui("Anordnung")));
    content.addView(orientation);
    Spinner sheet = new Spinner(activity);
    sheet.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, sheetNames));
    content.addView(text(HouseLanguage.ui("Tabelle"))); content.addView(sheet);
    EditText dateInput = new EditText(activity);
    dateInput.setSingleLine(true);
    dateInput.setHint(HouseLanguage.ui("z. B. A"));
    TextView dateLabel = text(HouseLanguage.ui("Datumsspalte"));
    content.addView(dateLabel);
    content.addView(dateInput);
    EditText valueInput = new EditText(activity);
    valueInput.setSingleLine(true);
    valueInput.setHint(HouseLanguage.ui("z. B. F"));
    TextView valueLabel = text(HouseLanguage.ui("Wertspalte"));
    content.addView(valueLabel);
    content.addView(valueInput);
    // Switching the layout swaps labels and hints between columns and rows and clears both inputs,
    // so a column letter never carries over as a row number.
    orientation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view,
          int position, long id) {
        boolean horizontal = position == 1;
        dateLabel.setText(HouseLanguage.ui(horizontal
            ? "Datumszeile" : "Datumsspalte"));
        valueLabel.setText(HouseLanguage.ui(horizontal
            ? "Wertzeile" : "Wertspalte"));
        dateInput.setHint(HouseLanguage.ui(horizontal ? "z. B. 6" : "z. B. A"));
        valueInput.setHint(HouseLanguage.ui(horizontal ? "z. B. 7" : "z. B. F"));
        dateInput.setText("");
        valueInput.setText("");
      }
      @Override public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    Spinner meter = new Spinner(activity);
    meter.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, meterOptions));
    content.addView(text(HouseLanguage.ui("Zähler"))); content.addView(meter);
    ScrollView scroll = new ScrollView(activity); scroll.addView(content);
    String snapshot = store.snapshotToken();
    JSONObject current = store.data();
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(HouseLanguage.ui(importReadings
            ? "Excel-Ablesungen zuordnen" : "Excel-Datei aktualisieren"))
        .setView(scroll)
        .setNegativeButton(HouseLanguage.ui("Abbrechen"), null)
        .setPositiveButton(HouseLanguage.ui("Vorschau prüfen"), null).show();
    this.dialog = dialog;
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> run(() -> {
      if (meter.getSelectedItemPosition() == 0) throw new IOException("Bitte einen Zähler auswählen.");
      String date = dateInput.getText().toString().trim().toUpperCase(Locale.ROOT);
      String value = valueInput.getText().toString().trim().toUpperCase(Locale.ROOT);
      boolean horizontal = orientation.getSelectedItemPosition() == 1;
      // Columns must be 1–3 letters (A to ZZZ after upper-casing) and rows 1–7 digits without a
      // leading zero, and date and value must differ. Row references get an "R" prefix, so "6"
      // becomes "R6", and the template code can tell them from column letters.
      String validReference = horizontal ? "[1-9][0-9]{0,6}" : "[A-Z]{1,3}";
      if (!date.matches(validReference) || !value.matches(validReference)
          || date.equals(value))
        throw new IOException(horizontal ? "Bitte zwei verschiedene Excel-Zeilen angeben."
            : "Bitte zwei verschiedene Excel-Spalten angeben.");
      if (horizontal) { date = "R" + date; value = "R" + value; }
      String selectedSheet = sheetNames[sheet.getSelectedItemPosition()];
      String meterId = meters.getJSONObject(meter.getSelectedItemPosition() - 1).getString("id");
      // Importing readings goes through the reading preview like any other package; previewImport
      // runs first so a mapping error keeps this dialog open.
      if (importReadings) {
        JSONObject mapped = HouseExcelTemplate.readMappings(workbook, selectedSheet, date,
            value, meterId, current);
        store.previewImport(HouseJson.stringify(mapped));
        dialog.dismiss();
        legacyPreview(mapped, "Bestehende Excel-Datei · " + selectedSheet);
        return;
      }
      // Patching produces new workbook bytes and a report, and the user reviews the report before
      // anything is saved.
      HouseExcelTemplate.PatchResult patch = HouseExcelTemplate.patch(workbook,
          selectedSheet, date, value, meterId, current);
      dialog.dismiss();
      LinearLayout report = column();
      report.addView(text(HouseLanguage.format("Es wird eine neue Kopie der Arbeitsmappe gespeichert. "
          + "Formeln, Tabellen und Formatierungen der vorhandenen Datei bleiben erhalten.\n\n{p0}",
          patch.report.toString(2))));
      ScrollView reportScroll = new ScrollView(activity); reportScroll.addView(report);
      AlertDialog confirm = new AlertDialog.Builder(activity)
          .setTitle(HouseLanguage.ui("Excel-Änderungen prüfen")).setView(reportScroll)
          .setNegativeButton(HouseLanguage.ui("Abbrechen"), null)
          .setPositiveButton(HouseLanguage.ui("Aktualisierte Kopie speichern"), null).show();
      this.dialog = confirm;
      // Saving re-checks the snapshot, stores the patched bytes, snapshot and source URI, and then
      // opens the save picker. The write itself happens in onActivityResult under EXPORT_TEMPLATE,
      // where the snapshot and the source file are checked again.
      confirm.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(saveClick -> run(() -> {
        finalGate(snapshot);
        pendingExport = patch.bytes; pendingBackup = null;
        pendingTemplateSnapshot = snapshot; pendingTemplateSource = source; confirm.dismiss();
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
            .putExtra(Intent.EXTRA_TITLE, "Haus-Excel-aktualisiert-" + LocalDate.now() + ".xlsx");
        activity.startActivityForResult(intent, EXPORT_TEMPLATE);
      }));
    }));
  }

  /**
   * Two URIs count as the same file if they are equal, or share an authority and a document id.
   * getDocumentId throws for URIs that are not document URIs, which is treated as different.
   */
  private boolean sameDocument(Uri source, Uri target) {
    if (source == null || target == null) return false;
    if (source.equals(target)) return true;
    if (!Objects.equals(source.getAuthority(), target.getAuthority()))
      return false;
    try {
      return DocumentsContract.getDocumentId(source)
          .equals(DocumentsContract.getDocumentId(target));
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * After this, callbacks still queued return early because closed is set, pending data and the
   * listener are dropped, and the last stored dialog is dismissed.
   */
  public void close() {
    closed = true;
    pendingExport = null; pendingBackup = null;
    pendingTemplateSnapshot = null; pendingTemplateSource = null;
    backupListener = null;
    if (dialog != null) dialog.dismiss();
  }
}
