package de.evdefen.hausenergie;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Statistics (StatisticsEngine), reading history with the latest consumption, and the annual
 * overview. Results are shown in the document reader and can be printed.
 */
final class HouseEvaluationUi {
    private static final String[] GRAINS = {"day", "week", "month", "quarter", "halfyear", "year"};
    private static final String[] GRAIN_LABELS = {"Tag", "Woche", "Monat", "Quartal", "Halbjahr", "Jahr"};
    private static final String[][] PV_FIELDS = {
            {"production", "PV-Erzeugung", "kWh"}, {"feedIn", "Einspeisung", "kWh"},
            {"ownUse", "PV-Eigenverbrauch", "kWh"}, {"gridImport", "Netzbezug", "kWh"},
            {"houseUse", "Hausverbrauch", "kWh"}, {"feedRevenue", "Einspeisevergütung", "€"},
            {"saving", "Stromkostenersparnis", "€"}, {"ownRevenue", "Eigenverbrauchsvergütung", "€"},
            {"advantage", "PV-Vorteil gesamt", "€"}};
    private final Activity activity;
    private final HouseStore store;
    private final HouseDocumentUi documents;
    private final HousePresentation presentation;

    HouseEvaluationUi(Activity activity, HouseStore store, HouseDocumentUi documents) {
        this.activity = activity;
        this.store = store;
        this.documents = documents;
        this.presentation = new HousePresentation(activity);
    }

    void show(String actionId) {
        try {
            if ("statistics".equals(actionId)) statistics();
            else reports();
        } catch (Exception error) {
            message(error);
        }
    }

    private void statistics() throws Exception {
        JSONArray metrics = new StatisticsEngine(store).metrics();
        String[] labels = new String[metrics.length()];
        for (int i = 0; i < metrics.length(); i++) {
            JSONObject metric = metrics.getJSONObject(i);
            labels[i] = HouseLanguage.ui(metric.getString("label")) + " (" + metric.getString("unit") + ")";
        }
        LinearLayout root = column();
        root.addView(label(HouseLanguage.ui("Kennzahl")));
        Spinner metric = spinner(labels, "metric");
        root.addView(metric);
        LocalDate today = LocalDate.now();
        root.addView(label(HouseLanguage.ui("Von (JJJJ-MM-TT)")));
        EditText from = input(today.withDayOfYear(1).toString(), "from");
        root.addView(from);
        root.addView(label(HouseLanguage.ui("Bis (JJJJ-MM-TT)")));
        EditText to = input(today.toString(), "to");
        root.addView(to);
        root.addView(label(HouseLanguage.ui("Zeitaufteilung")));
        Spinner grain = spinner(HouseLanguage.labels(GRAIN_LABELS), "grain");
        grain.setSelection(2);
        root.addView(grain);
        TextView reader = documents.reader("", presentation.ink(), 15);
        String title = HouseLanguage.ui("Statistik");
        addButton(root, HouseLanguage.ui("Auswerten"), () -> reader.setText(statisticsText(
                metrics.getJSONObject(metric.getSelectedItemPosition()).getString("id"),
                from.getText().toString().trim(), to.getText().toString().trim(),
                GRAINS[grain.getSelectedItemPosition()])));
        root.addView(reader);
        addButton(root, HouseLanguage.ui("Drucken"), () -> print(title, reader));
        dialog(title, root);
    }

    /** A fresh engine per query, so readings saved since the dialog opened are counted. */
    private String statisticsText(String metricId, String from, String to, String grain) throws Exception {
        JSONObject result = new StatisticsEngine(store).query(metricId, from, to, grain);
        JSONObject metric = result.getJSONObject("metric");
        String unit = metric.getString("unit");
        StringBuilder out = new StringBuilder();
        out.append(HouseLanguage.ui(metric.getString("label"))).append('\n')
                .append(HouseLanguage.format("Zeitraum: {p0} bis {p1}", from, to)).append('\n').append('\n');
        JSONArray rows = result.getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            out.append(row.getString("label")).append(": ").append(value(row, unit)).append('\n');
        }
        out.append('\n').append(HouseLanguage.ui("Gesamt")).append(": ")
                .append(value(result.getJSONObject("total"), unit)).append('\n');
        JSONObject summary = result.getJSONObject("summary");
        out.append(HouseLanguage.format("Verfügbar: {p0} von {p1} Zeilen",
                summary.getInt("availableCount"), summary.getInt("totalCount"))).append('\n');
        String[][] parts = {{"sum", "Summe"}, {"mean", "Mittelwert"}, {"min", "Minimum"}, {"max", "Maximum"}};
        for (String[] part : parts)
            if (!summary.isNull(part[0]))
                out.append(HouseLanguage.ui(part[1])).append(": ")
                        .append(number(summary.getDouble(part[0]))).append(' ').append(unit).append('\n');
        if (!summary.isNull("averagePerDay"))
            out.append(HouseLanguage.ui("Durchschnitt pro Tag")).append(": ")
                    .append(number(summary.getDouble("averagePerDay"))).append(' ')
                    .append(summary.getString("averagePerDayUnit")).append('\n');
        if (!result.optString("warning").isEmpty())
            out.append('\n').append(HouseLanguage.ui("Warnung")).append(": ")
                    .append(HouseLanguage.ui(result.getString("warning"))).append('\n');
        out.append('\n').append(HouseLanguage.ui(result.getString("note")));
        return out.toString();
    }

    /** A row or the total: its value with unit, or why it is not available. */
    private static String value(JSONObject row, String unit) {
        String reason = HouseLanguage.ui(row.optString("reason"));
        if (!row.optBoolean("available") || row.isNull("value"))
            return HouseLanguage.ui("nicht verfügbar") + (reason.isEmpty() ? "" : " – " + reason);
        return number(row.optDouble("value")) + " " + unit + (reason.isEmpty() ? "" : " (" + reason + ")");
    }

    private void reports() throws Exception {
        JSONArray meters = store.data().getJSONArray("meters");
        String[] labels = new String[meters.length()];
        for (int i = 0; i < meters.length(); i++) {
            JSONObject meter = meters.getJSONObject(i);
            labels[i] = meter.optString("label", meter.optString("id"))
                    + (meter.optBoolean("active", true) ? "" : " " + HouseLanguage.ui("(inaktiv)"));
        }
        LinearLayout root = column();
        root.addView(label(HouseLanguage.ui("Zähler")));
        Spinner meter = spinner(labels, "meter");
        root.addView(meter);
        TextView reader = documents.reader("", presentation.ink(), 15);
        String[] title = {HouseLanguage.ui("Verlauf & Jahresübersicht")};
        addButton(root, HouseLanguage.ui("Verlauf anzeigen"), () -> {
            JSONObject chosen = meters.getJSONObject(meter.getSelectedItemPosition());
            title[0] = HouseLanguage.format("Verlauf: {p0}", chosen.optString("label"));
            reader.setText(historyText(chosen));
        });
        root.addView(label(HouseLanguage.ui("Jahr")));
        EditText year = input(String.valueOf(LocalDate.now().getYear() - 1), "year");
        root.addView(year);
        addButton(root, HouseLanguage.ui("Jahresübersicht anzeigen"), () -> {
            int chosen;
            try {
                chosen = Integer.parseInt(year.getText().toString().trim());
            } catch (NumberFormatException error) {
                throw new IllegalArgumentException(HouseLanguage.ui("Das Jahr ist ungültig."));
            }
            title[0] = HouseLanguage.format("Jahresübersicht {p0}", chosen);
            reader.setText(annualText(chosen));
        });
        root.addView(reader);
        addButton(root, HouseLanguage.ui("Drucken"), () -> print(title[0], reader));
        dialog(title[0], root);
    }

    private String historyText(JSONObject meter) throws Exception {
        String id = meter.getString("id");
        String unit = meter.optString("unit");
        StringBuilder out = new StringBuilder();
        out.append(meter.optString("label")).append(" (").append(id).append(")\n");
        JSONObject latest = store.latestConsumption(id);
        out.append(HouseLanguage.ui("Letzter Verbrauch")).append(": ");
        if (latest.optBoolean("available"))
            out.append(number(latest.getDouble("value"))).append(' ').append(unit).append(' ')
                    .append(HouseLanguage.format("({p0} bis {p1})", latest.getString("fromDate"), latest.getString("toDate")));
        else out.append(HouseLanguage.ui("nicht verfügbar")).append(" – ").append(HouseLanguage.ui(latest.optString("reason")));
        out.append("\n\n").append(HouseLanguage.ui("Ablesungen, neueste zuerst")).append(":\n");
        JSONArray history = store.readingHistory(id);
        if (history.length() == 0) out.append(HouseLanguage.ui("Noch keine Ablesungen.")).append('\n');
        for (int i = 0; i < history.length(); i++) {
            JSONObject reading = history.getJSONObject(i);
            out.append(reading.optString("date")).append(": ")
                    .append(number(reading.optDouble("value"))).append(' ').append(unit);
            String note = reading.isNull("note") ? "" : reading.optString("note");
            if (!note.isEmpty()) out.append(" · ").append(HouseLanguage.ui(note));
            out.append('\n');
        }
        return out.toString();
    }

    private String annualText(int year) throws Exception {
        JSONObject summary;
        try {
            summary = store.annualSummary(year);
        } catch (IllegalStateException error) {
            // annualSummary wraps its own refusal; its cause carries the message.
            throw error.getCause() instanceof Exception ? (Exception) error.getCause() : error;
        }
        StringBuilder out = new StringBuilder();
        out.append(HouseLanguage.format("Jahresübersicht {p0}", year)).append('\n');
        String state = summary.getBoolean("suspended") ? "zurückgestellt (Jahr noch unvollständig)"
                : summary.getBoolean("pending") ? "ausstehend"
                : summary.getBoolean("complete") ? "vollständig" : "teilweise";
        out.append(HouseLanguage.ui("Stand")).append(": ").append(HouseLanguage.ui(state)).append('\n')
                .append(HouseLanguage.format("PV-Monate: {p0} von 12", 12 - summary.getInt("missingPvMonths")))
                .append("\n\n");
        for (String[] field : PV_FIELDS)
            out.append(HouseLanguage.ui(field[1])).append(": ").append(amount(summary, field[0], field[2])).append('\n');
        out.append(HouseLanguage.ui("Eigenverbrauchsquote")).append(": ").append(amount(summary, "ownUsePercent", "%"))
                .append("\n\n").append(HouseLanguage.ui("Heizöl geliefert")).append(": ").append(amount(summary, "oilLiters", "l"))
                .append('\n').append(HouseLanguage.ui("Heizöl brutto")).append(": ").append(amount(summary, "oilGross", "€"))
                .append('\n');
        return out.toString();
    }

    private static String amount(JSONObject summary, String field, String unit) {
        return summary.isNull(field) ? HouseLanguage.ui("nicht verfügbar")
                : number(summary.optDouble(field)) + " " + unit;
    }

    /** German decimal comma, at most three decimals, no exponent: 1234.5 gives "1234,5". */
    static String number(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return "–";
        BigDecimal rounded = BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros();
        return (rounded.signum() == 0 ? "0" : rounded.toPlainString()).replace('.', ',');
    }

    private void print(String title, TextView reader) {
        String text = reader.getText().toString();
        if (text.isEmpty()) {
            message(new IllegalArgumentException(HouseLanguage.ui("Bitte zuerst eine Auswertung anzeigen.")));
            return;
        }
        documents.print(title, text);
    }

    private interface Action { void run() throws Exception; }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(presentation.surface());
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        return layout;
    }

    private TextView label(String value) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(presentation.muted());
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setPadding(0, 12, 0, 4);
        return view;
    }

    private EditText input(String value, String tag) {
        EditText view = new EditText(activity);
        view.setSingleLine(true);
        view.setText(value);
        view.setTag(tag);
        view.setTextColor(presentation.ink());
        view.setBackgroundColor(presentation.input());
        return view;
    }

    private Spinner spinner(String[] items, String tag) {
        Spinner view = new Spinner(activity);
        view.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, items));
        view.setTag(tag);
        return view;
    }

    /** Any refusal from the engine or the store becomes a message, never a crash. */
    private void addButton(LinearLayout layout, String text, Action action) {
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(presentation.surface());
        button.setBackgroundColor(presentation.accent());
        button.setOnClickListener(v -> {
            try {
                action.run();
            } catch (Exception error) {
                message(error);
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = 12;
        layout.addView(button, params);
    }

    private void dialog(String title, LinearLayout content) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(presentation.surface());
        scroll.addView(content);
        new AlertDialog.Builder(activity).setTitle(title).setView(scroll)
                .setNegativeButton(HouseLanguage.ui("Schließen"), null).show();
    }

    private void message(Exception error) {
        String text = error.getMessage() == null ? HouseLanguage.ui("Die Auswertung konnte nicht erstellt werden.")
                : HouseLanguage.ui(error.getMessage());
        new AlertDialog.Builder(activity).setTitle(HouseLanguage.ui("Auswertung nicht möglich"))
                .setMessage(text).setPositiveButton(HouseLanguage.ui("OK"), null).show();
    }
}
