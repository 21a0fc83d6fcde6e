/*
 * Shows the app's information dialogs, chosen by an action id passed to show: step-by-step help,
 * version history, the warnings stored in the house data, the crest, and licence status. Each
 * dialog is built from a padded vertical layout, which dialog() wraps in a ScrollView, and its
 * texts are passed through HouseLanguage before display. The licence dialog starts a system
 * document picker under the request code LICENCE_FILE. The hosting activity has to hand its
 * results to onActivityResult, which reads the picked file, gives it to the licence for activation
 * and reports the outcome in a new dialog.
 */
package de.evdefen.hausenergie;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Help, development history, notes on the history, crest info, licence and installation. */
final class HouseInfoUi {
    /**
     * Request code for the document picker started from the licence dialog; onActivityResult uses
     * it to tell its own result from those of other requests.
     */
    private static final int LICENCE_FILE = 15410;
    /** The help steps; German source text, translated through the i18n catalogs. */
    static final String[] HELP = {
        "So arbeitest du mit Haus-A, Schritt für Schritt:",
        "1. Zählerstände erfassen: Unter Bedienung › Erfassen den Bereich wählen (Elektrik, Wasser, Brauchwasser-Wärmepumpe oder weitere Anlagen), die Stände eintragen und speichern. Ein ungültiger Wert wird mit einer Meldung abgelehnt.",
        "2. Ableserundgang: „Ableserundgang starten“ fragt jede sichtbare Sparte nacheinander ab, in der Reihenfolge aus „Menüpunkte und Ablesereihenfolge“, Heizöl eingeschlossen. Der Rundgang mit Sprache liest jedes Feld vor und nimmt gesprochene Zahlen an; „Abbruch“ beendet ihn.",
        "3. Heizöl: Unter „Heizöl“ eine Lieferung in Litern und/oder den Tankstand eintragen. Eine gelistete Lieferung lässt sich später korrigieren.",
        "4. Statistik: Unter Auswertung & Druck Kennzahl, Zeitraum und Raster wählen; die Tabelle zeigt Zeilen, Summe und Hinweise. Verlauf & Jahresübersicht zeigt die Stände je Zähler und Jahr und lässt sich drucken.",
        "5. Sicherung: Unter Daten & Sicherung regelmäßig eine Sicherung als JSON, Excel oder CSV speichern. Mit einer Sicherung lassen sich die Daten vollständig wiederherstellen, auch wenn die gespeicherten Daten unlesbar geworden sind.",
        "6. Abgleich: Unter Verbindungen Haus-A und Haus-W im WLAN abgleichen oder einen Ordner (z. B. OneDrive) und Haus-S einrichten. Daten aus einer anderen Quelle werden erst nach einer Vorschau übernommen.",
        "7. Einstellungen: Unter Grunddaten und Einstellungen Zähler und Anlagen pflegen, Menüpunkte und Ablesereihenfolge festlegen, Farben und Sprache wählen und die Spracheingabe prüfen.",
        "8. Lizenz: Die Testzeit dauert 45 Tage; danach bleiben Lesen, Export und Sicherung verfügbar. Unter Lizenz & Installation stehen der Status und die Installations-ID."
    };
    /** Only what the code itself shows about its versions. */
    static final String[] HISTORY = {
        "Die Versionen von Haus-A:",
        "1.5.2.0 – Handbuch und Entwicklungshistorie lagen als PDF mit der Versionsnummer im Dateinamen bei: Haus-A-1.5.2.0-Handbuch-DE.pdf und Haus-A-1.5.2.0-Historie-DE.pdf.",
        "1.5.2.1 – ebenso, mit eigenen Dateinamen: Haus-A-1.5.2.1-Handbuch-DE.pdf und Haus-A-1.5.2.1-Historie-DE.pdf.",
        "1.5.3.0 (Android-Code 10530) – die aktuelle Version. Die Dokumente tragen keine Versionsnummer mehr im Namen, das Handbuch liegt in jeder App-Sprache bei (Haus-A-Handbuch-DE.pdf, -EN.pdf usw.), und ein Verweis auf die älteren Dokumente öffnet die aktuelle Datei. Exporte und Sicherungen tragen die Version 1.5.3.0."
    };
    private final Activity activity;
    private final HouseStore store;
    private final HouseLicence licence;
    private final HouseDocumentUi documents;
    private final HousePresentation presentation;

    HouseInfoUi(Activity activity, HouseStore store, HouseLicence licence, HouseDocumentUi documents) {
        this.activity = activity;
        this.store = store;
        this.licence = licence;
        this.documents = documents;
        // Surface and text colours for every dialog come from this one presentation instance.
        presentation = new HousePresentation(activity);
    }

    void show(String actionId) {
        // Ids other than the five listed fall through without showing anything.
        switch (actionId) {
            case "help": help(); break;
            case "history": history(); break;
            case "warnings": warnings(); break;
            case "crest": crest(); break;
            case "licence": licence(); break;
        }
    }

    private LinearLayout layout() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 density-independent pixels converted to physical pixels, e.g. 32 px on a screen with
        // density 2.0; the cast truncates any fraction.
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        layout.setBackgroundColor(presentation.surface());
        return layout;
    }

    private TextView text(LinearLayout layout, String value) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(16);
        view.setTextColor(presentation.ink());
        // This vertical padding is in raw pixels and is not scaled by density like the layout
        // padding.
        view.setPadding(0, 8, 0, 8);
        layout.addView(view);
        return view;
    }

    private AlertDialog.Builder dialog(String title, LinearLayout content) {
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        // The title arrives untranslated and is passed through HouseLanguage.ui here, so callers
        // hand in the German key text.
        return new AlertDialog.Builder(activity).setTitle(HouseLanguage.ui(title)).setView(scroll);
    }

    private static String translated(String[] paragraphs) {
        StringBuilder out = new StringBuilder();
        // The separator is added only once something has been written, so paragraphs A, B, C
        // become "A\n\nB\n\nC" with no leading blank lines.
        for (String paragraph : paragraphs) out.append(out.length() == 0 ? "" : "\n\n").append(HouseLanguage.ui(paragraph));
        return out.toString();
    }

    /** The steps in the reader; print, or save the handbook PDF of the current language. */
    private void help() {
        // Translated separately because the print job needs the finished title, while dialog()
        // receives the German key and translates it itself.
        String title = HouseLanguage.ui("Schrittweise Hilfe");
        String text = translated(HELP);
        LinearLayout root = layout();
        root.addView(documents.reader(text, presentation.ink(), 17));
        // The file name follows the current app language, e.g. "en" gives Haus-A-Handbuch-EN.pdf;
        // Locale.ROOT keeps the upper-casing independent of the device locale.
        String name = "Haus-A-Handbuch-" + HouseLanguage.current().toUpperCase(Locale.ROOT) + ".pdf";
        // Printing uses the same translated text that the reader shows.
        dialog("Schrittweise Hilfe", root)
                .setPositiveButton(HouseLanguage.ui("Handbuch speichern"), (d, w) -> documents.save("documents/" + name, name))
                .setNeutralButton(HouseLanguage.ui("Drucken"), (d, w) -> documents.print(title, text))
                .setNegativeButton(HouseLanguage.ui("Schließen"), null)
                .show();
    }

    /** The history and its German PDF. */
    private void history() {
        LinearLayout root = layout();
        root.addView(documents.reader(translated(HISTORY), presentation.ink(), 17));
        // The shown text is translated, but the saved file is the German PDF whatever the app
        // language.
        dialog("Entwicklungshistorie", root)
                .setPositiveButton(HouseLanguage.ui("PDF speichern"),
                        (d, w) -> documents.save("documents/Haus-A-Historie-DE.pdf", "Haus-A-Historie-DE.pdf"))
                .setNegativeButton(HouseLanguage.ui("Schließen"), null)
                .show();
    }

    /** The data's warnings, one per line: a text, or an object's message fields. */
    private void warnings() {
        // optJSONArray yields null when the key is missing or not an array; the loop condition
        // checks for null, so such data just gives an empty list.
        JSONArray warnings = store.data().optJSONArray("warnings");
        List<String> lines = new ArrayList<>();
        for (int index = 0; warnings != null && index < warnings.length(); index++) {
            Object entry = warnings.opt(index);
            // Object entries are reduced to their non-blank message fields in a fixed order, e.g.
            // {"note":" neu ","title":"Zähler"} becomes "Zähler · neu".
            if (entry instanceof JSONObject) {
                JSONObject object = (JSONObject) entry;
                List<String> parts = new ArrayList<>();
                for (String field : new String[] {"date", "title", "message", "text", "note"}) {
                    String value = object.optString(field, "").trim();
                    if (!value.isEmpty()) parts.add(value);
                }
                // An object with none of those fields falls back to its raw JSON text so it is
                // still listed.
                lines.add(parts.isEmpty() ? object.toString() : String.join(" · ", parts));
            } else if (entry != null && entry != JSONObject.NULL && !String.valueOf(entry).trim().isEmpty()) {
                lines.add(String.valueOf(entry).trim());
            }
        }
        LinearLayout root = layout();
        if (lines.isEmpty()) text(root, HouseLanguage.ui("In den Hausdaten sind keine Hinweise zur Historie eingetragen."));
        // Each line is selectable so it can be copied.
        for (String line : lines) text(root, "• " + line).setTextIsSelectable(true);
        dialog("Hinweise zur Historie", root).setPositiveButton(HouseLanguage.ui("Schließen"), null).show();
    }

    /** The crest image with a short text. */
    private void crest() {
        LinearLayout root = layout();
        ImageView image = new ImageView(activity);
        image.setImageResource(R.drawable.ic_house);
        image.setTag("crest");
        image.setAdjustViewBounds(true);
        // 160 dp square, e.g. 320 px at density 2.0.
        int size = (int) (160 * activity.getResources().getDisplayMetrics().density);
        root.addView(image, new LinearLayout.LayoutParams(size, size));
        text(root, HouseLanguage.ui("Das Wappen von Haus-A steht für das eigene Haus: Strom, Wasser, Wärme und Heizöl, alle Zählerstände an einem Ort."));
        dialog("Wappen-Info", root).setPositiveButton(HouseLanguage.ui("Schließen"), null).show();
    }

    /** Status, days left, the install id, and a grant file to check. */
    private void licence() {
        LinearLayout root = layout();
        text(root, HouseLanguage.ui(licence.statusText()));
        // Remaining trial days appear only while the licence reports a trial.
        if (licence.isTrial()) text(root, HouseLanguage.format("Verbleibende Testtage: {p0}", licence.daysLeft()));
        text(root, HouseLanguage.ui("Die Testzeit dauert 45 Tage. Danach bleiben Lesen, Export und Sicherung verfügbar. Eine Freischaltungsdatei wird vor der Übernahme geprüft."));
        text(root, HouseLanguage.ui("Installations-ID (für die Freischaltung):"));
        TextView id = text(root, licence.installId());
        // The install id is selectable so it can be copied for a grant request.
        id.setTextIsSelectable(true);
        id.setTag("installId");
        // The picker accepts any MIME type; its result comes back to the activity under
        // LICENCE_FILE, not to this dialog.
        dialog("Lizenz & Installation", root)
                .setPositiveButton(HouseLanguage.ui("Freischaltungsdatei öffnen"), (d, w) -> activity.startActivityForResult(
                        new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), LICENCE_FILE))
                .setNegativeButton(HouseLanguage.ui("Schließen"), null)
                .show();
    }

    /** The picked grant file goes to HouseLicence.activate; its verdict is shown. */
    boolean onActivityResult(int request, int result, Intent data) {
        // Other request codes return false so the caller can pass them on to other handlers.
        if (request != LICENCE_FILE) return false;
        // A cancelled pick or a missing URI still counts as handled and shows nothing.
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) return true;
        // One builder serves both outcomes; only its title and message differ.
        AlertDialog.Builder answer = new AlertDialog.Builder(activity).setPositiveButton(HouseLanguage.ui("OK"), null);
        try {
            // Reading and activation share one try, so a failure in either shows the rejection
            // dialog with that exception's message.
            String text = MainActivity.read(activity, data.getData(), 1024 * 1024);
            licence.activate(text);
            // statusText is read after activate, so the message reflects the new state.
            answer.setTitle(HouseLanguage.ui("Freischaltung gespeichert")).setMessage(HouseLanguage.ui(licence.statusText()));
        } catch (Exception error) {
            // An exception without a message falls back to a fixed German text, translated like
            // the others.
            String message = error.getMessage() == null ? "Die Datei konnte nicht geöffnet werden." : error.getMessage();
            answer.setTitle(HouseLanguage.ui("Freischaltung abgelehnt")).setMessage(HouseLanguage.ui(message));
        }
        answer.show();
        return true;
    }
}
