/*
 * Runs the Haus-A side of a LAN exchange with a Haus-W receiver: a dialog pairs with the receiver,
 * sends a filtered snapshot, polls whether Haus-W committed it and pulls Haus-W's data. Every
 * network step runs as a job on one background thread through work(), and results or errors come
 * back through runOnUiThread. Connecting sets client, and send sets pendingId, which checkResult
 * needs, so the order is connect, send, confirm in Haus-W, then check. Incoming payloads are
 * checked against LAN_FIELDS and handed to dataUi for review. The closed flag and identity checks
 * against client drop work that belongs to an ended session.
 */
package de.evdefen.hausenergie;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import de.evdefen.sharedlan.EvdefenLanClient;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONObject;

/** Explicit LAN transmission with explicit local confirmation and exact acknowledgement. */
public final class HouseLanUi {
  /**
   * Top-level document keys that travel over the LAN: portableSnapshot copies only these, and
   * checkedRemote rejects any incoming key outside them.
   */
  private static final Set<String> LAN_FIELDS = new HashSet<>(Arrays.asList(
    "schemaVersion", "source", "config", "equipment", "meters", "readings",
    "meterChanges", "openingBalances", "oilDeliveries", "tankReadings",
    "pvMonths", "warnings", "audit"
  ));
  private final Activity activity;
  private final HouseStore store;
  private final HouseDataUi dataUi;
  private final Supplier<String> installId;
  private final BooleanSupplier draftClear;
  private final SharedPreferences preferences;
  /**
   * One thread, so queued jobs run one at a time in the order they were submitted.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * client is the established session, and pairing is a candidate still in its handshake, kept so
   * that disconnecting or close() can abort it; both are volatile because the UI thread and the
   * worker read them.
   */
  private volatile EvdefenLanClient client;
  private volatile EvdefenLanClient pairing;
  private volatile boolean closed;
  /**
   * pendingId is the receiver's handle for the last submit; packetId, lastPayload and
   * lastSourceHash cache the last envelope so that unchanged data is resent as the same packet.
   */
  private String peer = "", pendingId = "", packetId = "", lastPayload = "", lastSourceHash = "";
  private AlertDialog dialog;

  public HouseLanUi(Activity activity, HouseStore store, HouseDataUi dataUi,
    Supplier<String> installId, BooleanSupplier draftClear) {
    this.activity = activity;
    this.store = store;
    this.dataUi = dataUi;
    this.installId = installId;
    this.draftClear = draftClear;
    preferences = activity.getSharedPreferences("haus-lan", Context.MODE_PRIVATE);
  }

  private interface Work { void run() throws Exception; }

  /**
   * Jobs are ignored after close(); any exception from a job, including the IOExceptions below
   * with user-facing text, becomes an error dialog on the UI thread.
   */
  private void work(Work job) {
    if (closed) return;
    worker.submit(() -> {
      try { job.run(); } catch (Exception exception) {
        activity.runOnUiThread(() -> error(exception));
      }
    });
  }

  /**
   * Shows the exception message as it is, falling back to a generic translated text only when the
   * message is null.
   */
  private void error(Exception exception) {
    if (closed) return;
    new AlertDialog.Builder(activity)
      .setTitle(HouseLanguage.ui("WLAN-Abgleich nicht abgeschlossen"))
      .setMessage(exception.getMessage() == null
        ? HouseLanguage.ui("Die Daten bleiben erhalten. Bitte den Speicherstatus erneut prüfen.")
        : exception.getMessage())
      .setPositiveButton(HouseLanguage.ui("OK"), null).show();
  }

  private LinearLayout column() {
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(24, 18, 24, 18);
    return layout;
  }

  private void text(LinearLayout parent, String content) {
    TextView view = new TextView(activity);
    view.setText(content);
    view.setTextSize(16);
    parent.addView(view);
  }

  private void button(LinearLayout parent, String label, Runnable action) {
    Button button = new Button(activity);
    button.setText(label);
    button.setAllCaps(false);
    button.setOnClickListener(view -> action.run());
    parent.addView(button);
  }

  /**
   * Rebuilds the whole dialog and dismisses any earlier one, so it is called again after
   * connecting or disconnecting to refresh the status line; the address field is prefilled from
   * the last successful pairing.
   */
  public void show() {
    if (closed) return;
    if (dialog != null) dialog.dismiss();
    LinearLayout layout = column();
    text(layout, HouseLanguage.ui("Beide Geräte müssen im selben privaten WLAN sein. In Haus-W zunächst den "
      + "WLAN-Empfänger starten. Adresse und sechsstelligen Verbindungscode hier eintragen. "
      + "Jede Übernahme braucht eine Vorschau, Bestätigung und erfolgreiche Sicherung."));
    EditText address = new EditText(activity);
    address.setSingleLine(true);
    address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    address.setHint("http://192.168.1.20:54321");
    address.setText(preferences.getString("address", ""));
    layout.addView(address);
    EditText code = new EditText(activity);
    code.setSingleLine(true);
    code.setInputType(InputType.TYPE_CLASS_NUMBER);
    code.setHint(HouseLanguage.ui("Sechsstelliger Verbindungscode aus Haus-W"));
    layout.addView(code);
    text(layout, client == null
      ? HouseLanguage.ui("Noch nicht verbunden.")
      : HouseLanguage.ui("Verbunden mit ") + peer + HouseLanguage.ui(". Die Sitzung endet nach wenigen Minuten."));
    button(layout, HouseLanguage.ui("Mit Haus-W verbinden"), () -> {
      // The fields are read on the UI thread before the job is queued, because the worker must not
      // touch the views.
      String destination = address.getText().toString().trim();
      String secret = code.getText().toString().trim();
      work(() -> {
        String target = destination.startsWith("http://") ? destination : "http://" + destination;
        EvdefenLanClient candidate = new EvdefenLanClient(target, "HAUS", "Haus-A");
        // Publishing the candidate lets disconnect or close() close it during the handshake; the
        // later check pairing != candidate then aborts instead of installing it.
        pairing = candidate;
        try {
          JSONObject info = candidate.info();
          // The receiver must report protocol 1 and family "HAUS" before the code is sent; optInt
          // gives 0 for a missing field, so a server without these fields is rejected.
          if (info.optInt("protocol") != 1 || !"HAUS".equals(info.optString("family")))
            throw new IOException("Die Adresse gehört nicht zu einem passenden Haus-W-Empfänger.");
          JSONObject result = candidate.pair(secret);
          if (closed || pairing != candidate)
            throw new IOException("Die Verbindung wurde inzwischen beendet.");
          // The old session is closed only after the new one paired, and all exchange state is
          // reset, because a pendingId from one session means nothing to another.
          EvdefenLanClient previous = client;
          if (previous != null) previous.close();
          client = candidate;
          peer = result.getString("deviceLabel");
          pendingId = ""; packetId = ""; lastPayload = ""; lastSourceHash = "";
          // commit() writes synchronously, which is acceptable because this runs on the worker.
          preferences.edit().putString("address", target).commit();
          activity.runOnUiThread(() -> { if (!closed) {
            Toast.makeText(activity, HouseLanguage.format("Mit {p0} verbunden", peer), Toast.LENGTH_LONG).show();
            show();
          }});
        } catch (Exception exception) { candidate.close(); throw exception; }
        finally { if (pairing == candidate) pairing = null; }
      });
    });
    button(layout, HouseLanguage.ui("Daten an Haus-W senden und dort prüfen"), this::send);
    button(layout, HouseLanguage.ui("Windows-Speicherung prüfen und Rückweg übernehmen"), this::checkResult);
    button(layout, HouseLanguage.ui("Haus-W-Daten empfangen und hier prüfen"), this::receive);
    button(layout, "Verbindung beenden", () -> {
      // Each field is nulled before its client is closed, so a pairing job in flight sees pairing
      // != candidate and does not install its client.
      EvdefenLanClient pending = pairing; pairing = null;
      if (pending != null) pending.close();
      EvdefenLanClient connected = client; client = null;
      if (connected != null) connected.close();
      pendingId = ""; packetId = ""; lastPayload = ""; lastSourceHash = "";
      show();
    });
    text(layout, HouseLanguage.ui("„Gesendet“ ist noch nicht „gespeichert“. Haus-W bestätigt seinen eigenen Import zuerst. "
      + "Danach die dort gespeicherten Daten hier prüfen und übernehmen. Offene Konflikte bleiben sichtbar. "
      + "Fehlende Zeilen werden nicht gelöscht; Lizenzen, Demofristen und Zugänge bleiben auf ihrem Gerät."));
    ScrollView scroll = new ScrollView(activity); scroll.addView(layout);
    dialog = new AlertDialog.Builder(activity)
      .setTitle(HouseLanguage.ui("Haus-A ↔ Haus-W im WLAN")).setView(scroll)
      .setNegativeButton(HouseLanguage.ui("Schließen"), null).show();
  }

  /**
   * Precondition for every network action: an active session and a healthy local store. The client
   * is read once, so the rest of a job uses one instance even if the field changes.
   */
  private EvdefenLanClient connected() throws IOException {
    EvdefenLanClient current = client;
    if (closed || current == null)
      throw new IOException("Bitte zuerst mit dem Haus-W-Empfänger verbinden.");
    if (!store.healthy())
      throw new IOException("Der lokale Speicher ist gesperrt. Bitte zuerst die Wiederherstellung prüfen.");
    return current;
  }

  private void send() {
    // Checked on the UI thread before queuing, so unsaved edits are never left out of a sent
    // snapshot.
    if (!draftClear.getAsBoolean()) {
      error(new IOException("Bitte offene Eingaben vor dem Senden speichern oder verwerfen."));
      return;
    }
    work(() -> {
      EvdefenLanClient current = connected();
      String payload = HouseJson.stringify(portableSnapshot());
      String sourceHash = EvdefenLanClient.sha256(payload);
      // An unchanged snapshot reuses the packet id and envelope. Example: two sends without edits
      // carry the same packetId; a changed hash or an empty cache produces a new UUID.
      if (!sourceHash.equals(lastSourceHash) || lastPayload.isEmpty()) {
        packetId = UUID.randomUUID().toString();
        lastPayload = HouseDataCodec.envelope(payload, installId.get(), "1.5.3.0");
        lastSourceHash = sourceHash;
      }
      JSONObject ticket = current.submit(lastPayload, packetId);
      // checkResult later polls this handle.
      pendingId = ticket.getString("pendingId");
      activity.runOnUiThread(() -> { if (!closed)
        new AlertDialog.Builder(activity)
          .setTitle(HouseLanguage.ui("In Haus-W als Vorschau angekommen"))
          .setMessage(HouseLanguage.ui("Die Daten sind noch nicht als gespeichert bestätigt. Prüfe und bestätige "
          + "die Übernahme jetzt in Haus-W. Danach hier „Windows-Speicherung prüfen und Rückweg "
          + "übernehmen“ wählen."))
          .setPositiveButton(HouseLanguage.ui("OK"), null).show();
      });
    });
  }

  private void checkResult() {
    work(() -> {
      EvdefenLanClient current = connected();
      if (pendingId.isEmpty())
        throw new IOException("Noch keine eigene Sendung vorhanden. Zuerst Daten an Haus-W senden.");
      JSONObject status = current.status(pendingId);
      String outcome = status.optString("status");
      // Only "committed" goes on; "pending", "rejected" and any other value become a message
      // through the thrown exception.
      if (!"committed".equals(outcome))
        throw new IOException("Haus-W meldet: " + ("pending".equals(outcome)
          ? "Übernahme noch nicht bestätigt."
          : "rejected".equals(outcome) ? "Übernahme abgebrochen." : "Speicherung nicht bestätigt."));
      String remote = status.getString("payload");
      String remoteSha = status.getString("sha256");
      // Copied into a local so the acknowledgement refers to this status even if a later send
      // replaces pendingId.
      String expected = pendingId;
      offer(current, remote, () -> finishExchange(current, expected, remoteSha, remote));
    });
  }

  private void receive() {
    work(() -> {
      EvdefenLanClient current = connected();
      String remote = current.readSnapshot();
      offer(current, remote, () -> activity.runOnUiThread(() -> {
        if (!closed) Toast.makeText(activity,
          HouseLanguage.ui("Haus-W-Daten hier geprüft. Für den vollständigen Rückweg eigene Daten an Haus-W senden."),
          Toast.LENGTH_LONG).show();
      }));
    });
  }

  /**
   * Fields missing from the store are left out rather than written as null, and the result is
   * validated before it is serialised.
   */
  private JSONObject portableSnapshot() throws Exception {
    JSONObject current = store.data();
    JSONObject portable = new JSONObject();
    for (String field : LAN_FIELDS) if (current.has(field)) portable.put(field, current.get(field));
    return HouseStore.validatedDocument(portable);
  }

  /**
   * Decodes the payload and fails on the first top-level key outside LAN_FIELDS, naming that key,
   * before validating the document.
   */
  private static JSONObject checkedRemote(String payload) throws Exception {
    JSONObject remote = HouseDataCodec.decode(payload);
    Iterator<String> keys = remote.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      if (!LAN_FIELDS.contains(key))
        throw new IOException("Fremde lokale Angaben werden nicht synchronisiert: " + key);
    }
    return HouseStore.validatedDocument(remote);
  }

  private HouseSyncBaseline baseline(String remotePayload) throws Exception {
    return HousePartnerState.baseline(activity, HouseJson.object(remotePayload));
  }

  /**
   * Validates on the worker and loads the stored baseline for this partner, with base and
   * committed null when none exists. Only if the same session is still active does it hand over to
   * dataUi; the supplier lets dataUi check later whether that still holds.
   */
  private void offer(EvdefenLanClient expected, String remotePayload, Runnable acknowledge) throws Exception {
    checkedRemote(remotePayload);
    HouseSyncBaseline.Snapshot state = baseline(remotePayload).load();
    JSONObject base = state == null ? null : state.local;
    JSONObject committed = state == null ? null : state.remote;
    activity.runOnUiThread(() -> { if (!closed && client == expected) {
      if (dialog != null) dialog.dismiss();
      dataUi.offerExchange(remotePayload, "Haus-W über WLAN", base, committed,
        acknowledge, () -> !closed && client == expected);
    }});
  }

  /**
   * Runs after the user has reviewed the import. It re-reads local data and compares it with the
   * partner's data. Any remaining difference leaves the receiver unacknowledged and the baseline
   * unchanged. Only with zero differences does it acknowledge id with the payload hash and record
   * both states as the confirmed baseline under peer.
   */
  private void finishExchange(EvdefenLanClient expected, String id, String payloadSha,
    String remotePayload) {
    work(() -> {
      if (client != expected || closed)
        throw new IOException("Die WLAN-Verbindung wurde inzwischen beendet. Die lokale Speicherung bleibt erhalten.");
      JSONObject partner = checkedRemote(remotePayload);
      JSONObject local = store.data();
      int differences = HousePartnerState.differences(local, partner);
      if (differences > 0) activity.runOnUiThread(() -> { if (!closed)
        new AlertDialog.Builder(activity)
          .setTitle(HouseLanguage.ui("Daten erhalten, Abgleich noch offen"))
          .setMessage(HouseLanguage.format("{p0} Unterschiede bleiben zwischen beiden Geräten. Beide Datenstände bleiben "
          + "erhalten. Bitte eigene Daten erneut senden und die offenen Konflikte auf "
          + "beiden Seiten abstimmen.", differences))
          .setPositiveButton(HouseLanguage.ui("OK"), null).show();
      });
      else {
        expected.ack(id, payloadSha);
        baseline(remotePayload).confirm(local, partner, peer);
        activity.runOnUiThread(() -> { if (!closed)
          Toast.makeText(activity, HouseLanguage.ui("Übernommener Austauschstand auf beiden Geräten bestätigt."),
            Toast.LENGTH_LONG).show();
        });
      }
    });
  }

  /**
   * closed is set first so queued jobs and pending UI callbacks become no-ops; then both clients
   * are closed, the worker is interrupted and the dialog is dismissed.
   */
  public void close() {
    closed = true;
    EvdefenLanClient pendingClient = pairing; pairing = null;
    if (pendingClient != null) pendingClient.close();
    EvdefenLanClient activeClient = client; client = null;
    if (activeClient != null) activeClient.close();
    worker.shutdownNow();
    if (dialog != null) dialog.dismiss();
  }
}
