/*
 * Builds the dialogs for entering meter readings, oil deliveries and tank levels, and hands their
 * values to HouseStore. show maps an action id to a one-area form, the oil screen, a round through
 * each visible sparte by hand or by voice, or a voice test. At most one form dialog is tracked, in
 * dialog and form; open replaces it and dismissForm clears it together with the status line. In a
 * spoken round, ask starts SpeechGuide on a field, the listener writes each recognised number into
 * it and asks the next, and past the last field advance saves the step.
 */
package de.evdefen.hausenergie;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reading forms, the reading round, the voice round, oil and tank, speech settings. */
final class HouseCaptureUi {
    /**
     * Meter group of each sparte as HousePresentation numbers them; 8 (oil) has no meters. The
     * groups are also the names HouseStore.meters takes.
     */
    private static final String[] GROUPS = {"pv", "electricity", "water", "workshop", "heatpump",
            "splitac", "hotwaterhp", "battery", null};
    /**
     * Display names by the same index as GROUPS; index 8, oil, is the sparte that step and round
     * treat as having no meters.
     */
    private static final String[] SPARTES = {"PV-Anlage", "Strom", "Wasser", "Werkstatt",
            "Wärmepumpe", "Split-Klimaanlage", "Brauchwasser-Wärmepumpe", "PV-Stromspeicher", "Heizöl"};

    /**
     * Lets form actions throw checked exceptions, such as those from JSON, so run can show any
     * failure as a message while the dialog stays open.
     */
    private interface Action { void run() throws Exception; }

    /** The inputs of one open form: meter readings of some spartes, or oil and tank. */
    private final class Form {
        final LinearLayout view = column();
        /**
         * Every meter check reads this date, and readings and oilForm fill in today in ISO form.
         */
        final EditText date = input("date", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        /** Every input that counts as unsaved once it holds text; the date does not. */
        final List<EditText> inputs = new ArrayList<>();
        /** Meter id of each reading input, in the same order; empty for oil forms. */
        final List<String> meters = new ArrayList<>();
        /** The fields the voice round asks, with what it says for each. */
        final List<EditText> voiceFields = new ArrayList<>();
        /**
         * The prompt for the voiceFields entry at the same index; meterRow and oilForm always add
         * to both lists together.
         */
        final List<String> spoken = new ArrayList<>();
        /**
         * The validation of each meter row; all of them run again whenever the date changes.
         */
        final List<Runnable> checks = new ArrayList<>();
        /**
         * Set only by oilForm; in reading forms they stay null, which is how oil() tells the two
         * kinds apart.
         */
        EditText liters, gross, supplier, note, height;
        LinearLayout deliveries;

        boolean oil() { return liters != null; }

        /**
         * True when any input except the date holds non-blank text; draftClear and leave decide on
         * it.
         */
        boolean unsaved() {
            for (EditText input : inputs) if (!value(input).isEmpty()) return true;
            return false;
        }
    }

    private final Activity activity;
    private final HouseStore store;
    private final HousePresentation presentation;
    /**
     * The shown form dialog and its inputs, both null while none is open; the listener and ask
     * check form before writing.
     */
    private AlertDialog dialog;
    private Form form;
    /**
     * Made by freshGuide for a spoken round or the voice test; null before that and after close.
     */
    private SpeechGuide guide;
    /** Status line of the open voice screen, and the voice test's field and result. */
    private TextView status;
    private EditText testField;
    private TextView testResult;
    /** Round state: the spartes of the round, the current step, and whether it is spoken. */
    private final List<Integer> steps = new ArrayList<>();
    /**
     * Index into steps of the round's open step; -1 until a round starts.
     */
    private int step = -1;
    /**
     * single and oilScreen reset this, so recognised numbers are never written into forms filled
     * by hand.
     */
    private boolean voice;
    /**
     * Index into form.voiceFields that the guide is listening for; onNumber writes there and moves
     * on to field + 1.
     */
    private int field;
    /**
     * Set by close and never reset; show, ask and run do nothing afterwards.
     */
    private boolean closed;

    /**
     * Sends SpeechGuide events to whichever screen is open: the voice test while testField is set,
     * otherwise the current field of a spoken round.
     */
    private final SpeechGuide.Listener listener = new SpeechGuide.Listener() {
        @Override public void onStatus(String message) {
            if (status != null) status.setText(HouseLanguage.ui(message));
        }

        @Override public void onNumber(String value, String echo) {
            // The voice test comes first: its number is shown and repeated, and nothing further is
            // asked.
            if (testField != null) {
                testField.setText(german(value));
                testResult.setText(HouseLanguage.format("Erkannt: {p0} („{p1}“)", german(value), echo));
                guide.sayThen(echo, null);
            } else if (form != null && voice && field < form.voiceFields.size()) {
                form.voiceFields.get(field).setText(german(value));
                // The next index is fixed before the echo is spoken. Example: with three fields
                // and field 1 answered, ask(2) follows the echo; after the last field, ask(3)
                // saves the step through advance.
                int next = field + 1;
                guide.sayThen(echo, () -> ask(next));
            }
        }

        @Override public void onFailure(String message) {
            if (status != null) {
                status.setText(HouseLanguage.ui(message));
                // The failure is marked in the accent colour; ask sets the line back to muted on
                // the next attempt.
                status.setTextColor(presentation.accent());
            }
        }

        @Override public void onCancelRequested() {
            // A spoken cancel acts like the Back key, so leave asks before discarding typed
            // values.
            if (form != null && voice) leave();
        }
    };

    HouseCaptureUi(Activity activity, HouseStore store, HousePresentation presentation) {
        this.activity = activity;
        this.store = store;
        this.presentation = presentation;
    }

    void show(String actionId) {
        if (closed) return;
        switch (actionId) {
            // Sparte numbers index GROUPS: "electric" covers 0, 1, 3 and 7, that is pv,
            // electricity, workshop and battery.
            case "electric": single(HouseLanguage.ui("Elektrik"), new int[] {0, 1, 3, 7}, false); break;
            case "water": single(HouseLanguage.ui("Wasser"), new int[] {2}, false); break;
            case "hotwater": single(HouseLanguage.ui("Brauchwasser-Wärmepumpe"), new int[] {6}, false); break;
            // Only this area passes true, which adds a hint when neither heat pump nor split air
            // conditioner is set up.
            case "optional":
                single(HouseLanguage.ui("Wärmepumpe") + " · " + HouseLanguage.ui("Split-Klimaanlage"),
                        new int[] {4, 5}, true);
                break;
            case "oil": oilScreen(); break;
            case "round": round(false); break;
            case "speech": round(true); break;
            case "voice": voiceTest(); break;
            // Unknown action ids are ignored.
            default: break;
        }
    }

    /** True while no reading form holds unsaved input. */
    boolean draftClear() { return form == null || !form.unsaved(); }

    boolean onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        // Without a guide the permission result is reported as not handled.
        return guide != null && guide.onRequestPermissionsResult(request, permissions, results);
    }

    void close() {
        // Once this is set, no further dialog, prompt or action starts, even from callbacks still
        // pending.
        closed = true;
        if (guide != null) guide.shutdown();
        guide = null;
        if (dialog != null) dialog.dismiss();
        dialog = null;
        form = null;
    }

    // ---- forms

    /** One form for the visible spartes of an area; save closes it. */
    private void single(String title, int[] spartes, boolean optional) {
        // Stops the listener from writing numbers into this form.
        voice = false;
        Form f = readings(spartes);
        if (optional && !store.equipmentEnabled("heatPump") && !store.equipmentEnabled("splitAc"))
            f.view.addView(text(HouseLanguage.ui("Wärmepumpe und Split-Klimaanlage sind noch nicht "
                    + "eingerichtet. Sie werden unter „Anlagen & Speicher einrichten“ eingerichtet."), 16, presentation.ink()));
        else if (f.inputs.isEmpty())
            f.view.addView(text(HouseLanguage.ui("Für diesen Bereich ist noch kein Zähler aktiv. Anlagen "
                    + "werden unter „Anlagen & Speicher einrichten“ eingerichtet."), 16, presentation.ink()));
        // Without a meter input there is no Save button, only Close. Save refuses an empty form,
        // and any refusal from the store is shown by run while the dialog stays open.
        open(title, f, f.inputs.isEmpty() ? null : HouseLanguage.ui("Speichern"), () -> {
            if (!f.unsaved()) throw new IllegalArgumentException("Bitte mindestens einen Zählerstand eingeben.");
            save(f);
            dismissForm();
            toast(HouseLanguage.ui("Zählerstände gespeichert."));
        }, HouseLanguage.ui("Schließen"));
    }

    /** A date and, for each active meter of the visible spartes, its input. */
    private Form readings(int[] spartes) {
        Form f = new Form();
        f.view.addView(text(HouseLanguage.ui("Datum (JJJJ-MM-TT)"), 14, presentation.muted()));
        f.date.setText(LocalDate.now().toString());
        f.view.addView(f.date);
        // Looping over presentation.order() puts headings in the presentation's order, while
        // spartes only filters.
        for (int sparte : presentation.order()) {
            boolean wanted = false;
            for (int each : spartes) wanted |= each == sparte;
            // Hidden spartes, oil (no group) and groups without meters get no heading at all.
            if (!wanted || !presentation.visible(sparte) || GROUPS[sparte] == null) continue;
            JSONArray meters = store.meters(GROUPS[sparte]);
            if (meters.length() == 0) continue;
            TextView heading = text(HouseLanguage.ui(SPARTES[sparte]), 18, presentation.accent());
            heading.setTypeface(Typeface.DEFAULT_BOLD);
            f.view.addView(heading);
            for (int i = 0; i < meters.length(); i++) meterRow(f, meters.optJSONObject(i));
        }
        // A date change runs every row check again, so meter number, last reading and validation
        // follow the chosen date.
        f.date.addTextChangedListener(watcher(() -> { for (Runnable check : f.checks) check.run(); }));
        return f;
    }

    /** Label, meter number and last reading, the input, and the store's verdict on what is typed. */
    private void meterRow(Form f, JSONObject meter) {
        String id = meter.optString("id");
        String unit = meter.optString("unit");
        f.view.addView(text(meter.optString("label"), 16, presentation.ink()));
        TextView info = text("", 13, presentation.muted());
        f.view.addView(info);
        EditText input = number(id);
        input.setHint(unit);
        f.view.addView(input);
        TextView message = text("", 14, presentation.accent());
        message.setTag("message:" + id);
        message.setVisibility(View.GONE);
        f.view.addView(message);
        // Looks up the meter number and the latest reading as of the form's date, then asks the
        // store to judge the typed value. A parse error's message is shown like a store problem,
        // and blank input hides the message.
        Runnable check = () -> {
            String date = value(f.date);
            String number = store.meterNumberAt(id, date);
            JSONObject latest = store.latestReading(id, date);
            String last = latest == null ? HouseLanguage.ui("noch kein Stand")
                    : HouseLanguage.format("zuletzt {p0} {p1} am {p2}", german(latest.opt("value")),
                    unit, latest.optString("date"));
            info.setText(number.isEmpty() ? last : HouseLanguage.format("Nr. {p0} · {p1}", number, last));
            String problem = null;
            String typed = value(input);
            if (!typed.isEmpty()) {
                try {
                    // Water meters are parsed by parseWaterDecimal, all other meters by
                    // parseDecimal.
                    double parsed = "water".equals(meter.optString("group"))
                            ? HouseStore.parseWaterDecimal(typed).doubleValue() : HouseStore.parseDecimal(typed);
                    problem = store.validateReading(id, date, parsed);
                } catch (IllegalArgumentException error) {
                    problem = error.getMessage();
                }
            }
            message.setText(problem == null ? "" : HouseLanguage.ui(problem));
            message.setVisibility(problem == null ? View.GONE : View.VISIBLE);
        };
        // Runs once straight away, so the info line is filled before anything is typed.
        check.run();
        input.addTextChangedListener(watcher(check));
        f.checks.add(check);
        // These lists must grow in step: save pairs inputs with meters by index, and the voice
        // round pairs voiceFields with spoken.
        f.inputs.add(input);
        f.meters.add(id);
        f.voiceFields.add(input);
        f.spoken.add(meter.optString("label"));
    }

    /** Delivery and tank level; with list, the deliveries below it, each open to correction. */
    private Form oilForm(boolean list) {
        Form f = new Form();
        f.view.addView(text(HouseLanguage.ui("Datum (JJJJ-MM-TT)"), 14, presentation.muted()));
        f.date.setText(LocalDate.now().toString());
        f.view.addView(f.date);
        JSONObject data = store.data();
        // The configured tank height appears in the label of the height input as its maximum.
        double tankHeight = data.optJSONObject("config").optDouble("tankHeightCm");
        f.liters = labelled(f, HouseLanguage.ui("Liefermenge (Liter)"), number("liters"));
        f.gross = labelled(f, HouseLanguage.ui("Gesamtpreis brutto (€)"), number("gross"));
        f.supplier = labelled(f, HouseLanguage.ui("Lieferant"), input("supplier", InputType.TYPE_CLASS_TEXT));
        f.note = labelled(f, HouseLanguage.ui("Notiz"), input("note", InputType.TYPE_CLASS_TEXT));
        f.height = labelled(f, HouseLanguage.format("Füllhöhe Tank (cm, höchstens {p0})", german(tankHeight)),
                number("height"));
        JSONObject latest = null;
        JSONArray tank = data.optJSONArray("tankReadings");
        // ISO dates compare correctly as strings, so the greatest date string is the newest tank
        // reading; its litres are shown rounded to whole litres.
        for (int i = 0; i < tank.length(); i++) {
            JSONObject item = tank.optJSONObject(i);
            if (latest == null || item.optString("date").compareTo(latest.optString("date")) > 0) latest = item;
        }
        if (latest != null)
            f.view.addView(text(HouseLanguage.format("Zuletzt gemessen: {p0} cm ({p1} L) am {p2}",
                    german(latest.opt("heightCm")), german(Math.round(latest.optDouble("liters"))),
                    latest.optString("date")), 13, presentation.muted()));
        // By voice only the tank level is asked; a delivery is typed from its invoice.
        f.voiceFields.add(f.height);
        f.spoken.add("Füllhöhe des Heizöltanks in Zentimetern");
        // Only the oil screen passes true; the round's oil step shows no delivery list.
        if (list) {
            TextView heading = text(HouseLanguage.ui("Lieferungen"), 18, presentation.accent());
            heading.setTypeface(Typeface.DEFAULT_BOLD);
            f.view.addView(heading);
            f.deliveries = new LinearLayout(activity);
            f.deliveries.setOrientation(LinearLayout.VERTICAL);
            f.view.addView(f.deliveries);
            fillDeliveries(f);
        }
        return f;
    }

    /**
     * Adding the field to inputs makes it count as unsaved and be cleared after a save, but it
     * gets no meters entry, so save takes the oil path for these forms.
     */
    private EditText labelled(Form f, String label, EditText input) {
        f.view.addView(text(label, 14, presentation.muted()));
        f.view.addView(input);
        f.inputs.add(input);
        return input;
    }

    /** Newest first; a click opens the delivery for correction. */
    private void fillDeliveries(Form f) {
        // Emptied first, because this runs again after every save and correction.
        f.deliveries.removeAllViews();
        JSONArray all = store.data().optJSONArray("oilDeliveries");
        List<JSONObject> sorted = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) sorted.add(all.optJSONObject(i));
        // Newest first by date string. The gross price is shown with two decimals and a German
        // comma, and as 0 when missing.
        sorted.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
        if (sorted.isEmpty())
            f.deliveries.addView(text(HouseLanguage.ui("Noch keine Lieferung erfasst."), 14, presentation.muted()));
        for (JSONObject delivery : sorted) {
            Button item = button(HouseLanguage.format("{p0} · {p1} L · {p2} € · {p3}", delivery.optString("date"),
                    german(delivery.opt("liters")), String.format(Locale.GERMANY, "%.2f",
                            delivery.optDouble("gross", 0)), delivery.optString("supplier")),
                    view -> correct(f, delivery));
            item.setTag("delivery:" + delivery.optString("id"));
            f.deliveries.addView(item);
        }
    }

    private void oilScreen() {
        voice = false;
        Form f = oilForm(true);
        open(HouseLanguage.ui("Heizöl"), f, HouseLanguage.ui("Speichern"), () -> {
            // Either the liters of a delivery or a tank height is enough to save.
            if (value(f.liters).isEmpty() && value(f.height).isEmpty())
                throw new IllegalArgumentException("Bitte Liter und Gesamtpreis oder eine Füllhöhe eingeben.");
            save(f);
            // The inputs are emptied and the list refreshed, so the dialog stays open for the next
            // entry and no longer counts as unsaved.
            for (EditText input : f.inputs) input.setText("");
            fillDeliveries(f);
            toast(HouseLanguage.ui("Heizöl gespeichert."));
        }, HouseLanguage.ui("Schließen"));
    }

    /** A listed delivery, corrected through updateOil. */
    private void correct(Form f, JSONObject delivery) {
        // A separate dialog, not kept in dialog or form: dismissForm does not close it, and
        // closing it asks nothing about unsaved values.
        LinearLayout box = column();
        EditText date = input("date", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        EditText liters = number("liters");
        EditText gross = number("gross");
        EditText supplier = input("supplier", InputType.TYPE_CLASS_TEXT);
        EditText note = input("note", InputType.TYPE_CLASS_TEXT);
        date.setText(delivery.optString("date"));
        liters.setText(german(delivery.opt("liters")));
        gross.setText(german(delivery.opt("gross")));
        supplier.setText(delivery.optString("supplier"));
        note.setText(delivery.optString("note"));
        String[] labels = {"Datum (JJJJ-MM-TT)", "Liefermenge (Liter)", "Gesamtpreis brutto (€)", "Lieferant", "Notiz"};
        EditText[] inputs = {date, liters, gross, supplier, note};
        for (int i = 0; i < inputs.length; i++) {
            box.addView(text(HouseLanguage.ui(labels[i]), 14, presentation.muted()));
            box.addView(inputs[i]);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(box);
        AlertDialog correction = new AlertDialog.Builder(activity)
                .setTitle(HouseLanguage.ui("Lieferung korrigieren")).setView(scroll)
                .setNegativeButton(HouseLanguage.ui("Abbrechen"), null)
                .setPositiveButton(HouseLanguage.ui("Korrektur speichern"), null).show();
        // Setting the listener after show replaces the builder's default, which would close the
        // dialog on any click. A refused correction therefore keeps its typed values, and run
        // shows the reason.
        correction.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> run(() -> {
            store.updateOil(delivery.optString("id"), value(date), HouseStore.parseDecimal(value(liters)),
                    HouseStore.parseDecimal(value(gross)), value(supplier), value(note));
            correction.dismiss();
            fillDeliveries(f);
            toast(HouseLanguage.ui("Lieferung korrigiert."));
        }));
    }

    /** Hands a form's values to the store; empty inputs are left out. */
    private void save(Form f) throws Exception {
        if (f.oil()) {
            store.saveOilAndTank(value(f.date), optional(f.liters), optional(f.gross),
                    value(f.supplier), value(f.note), optional(f.height));
            return;
        }
        // Readings go to the store as typed text keyed by meter id, so parsing happens there;
        // blank meters are left out.
        JSONObject values = new JSONObject();
        for (int i = 0; i < f.meters.size(); i++) {
            String typed = value(f.inputs.get(i));
            if (!typed.isEmpty()) values.put(f.meters.get(i), typed);
        }
        store.saveReadings(value(f.date), values);
    }

    private static Double optional(EditText input) {
        String typed = value(input);
        // Blank gives null, so the store gets a missing value rather than zero.
        return typed.isEmpty() ? null : HouseStore.parseDecimal(typed);
    }

    // ---- the round, by hand or by voice

    /** Every visible sparte in the presentation order that has something to read. */
    private void round(boolean spoken) {
        // Oil, which has no meter group, is included whenever it is visible; every other sparte
        // needs at least one meter.
        steps.clear();
        for (int sparte : presentation.order())
            if (presentation.visible(sparte) && (GROUPS[sparte] == null || store.meters(GROUPS[sparte]).length() > 0))
                steps.add(sparte);
        if (steps.isEmpty()) {
            message(HouseLanguage.ui("Ableserundgang"), HouseLanguage.ui("Es ist keine Sparte zum Ablesen sichtbar."));
            return;
        }
        voice = spoken;
        if (spoken) freshGuide();
        step(0);
    }

    private void step(int index) {
        step = index;
        int sparte = steps.get(index);
        // The oil step asks only for the tank height by voice and lists no deliveries.
        Form f = sparte == 8 ? oilForm(false) : readings(new int[] {sparte});
        TextView line = text("", 14, presentation.muted());
        if (voice) {
            // The status line goes to the top of the form and the resume button just below it,
            // above the date label.
            line.setTag("status");
            f.view.addView(line, 0);
            f.view.addView(button(HouseLanguage.ui("Spracheingabe fortsetzen"), view -> {
                int next = 0;
                while (next < f.voiceFields.size() - 1 && !value(f.voiceFields.get(next)).isEmpty()) next++;
                ask(next);
            }), 1);
        }
        boolean last = index == steps.size() - 1;
        open(HouseLanguage.format("Ableserundgang {p0}/{p1} · {p2}", index + 1, steps.size(),
                HouseLanguage.ui(SPARTES[sparte])), f,
                HouseLanguage.ui(last ? "Speichern und beenden" : "Speichern und weiter"), this::advance,
                HouseLanguage.ui("Rundgang beenden"));
        // open cleared status through dismissForm, so the line can only be attached after it;
        // ask(0) then speaks the first prompt.
        if (voice) {
            status = line;
            ask(0);
        }
    }

    /** Saves the current step, then opens the next; a refusal keeps the step open for typing. */
    private void advance() throws Exception {
        // Saving comes first: if it throws, run shows the message and dismissForm is never
        // reached, so the step stays open.
        save(form);
        dismissForm();
        if (step + 1 < steps.size()) {
            step(step + 1);
        } else {
            toast(HouseLanguage.ui("Ableserundgang abgeschlossen."));
            // The toast always appears; the spoken announcement only in a voice round.
            if (voice) guide.sayThen("Ableserundgang abgeschlossen.", null);
        }
    }

    /** Announces one field of the open step; past the last field the step is saved. */
    private void ask(int index) {
        // Ignored once the form is gone, outside a spoken round, or after close, so a late echo
        // callback cannot start listening on a dismissed form.
        if (form == null || !voice || closed) return;
        field = index;
        if (status != null) status.setTextColor(presentation.muted());
        if (index < form.voiceFields.size()) {
            guide.startField(form.spoken.get(index));
            return;
        }
        // Past the last field the step is saved through run, so a refusal is shown and the step
        // stays open for typing.
        run(this::advance);
    }

    /** A new guide each time, so a German voice installed since the last one failed is found. */
    private void freshGuide() {
        if (guide != null) guide.shutdown();
        guide = new SpeechGuide(activity, listener);
    }

    private void voiceTest() {
        freshGuide();
        // Any open form is dismissed first, so numbers recognised during the test reach only the
        // test field.
        dismissForm();
        LinearLayout box = column();
        box.addView(text(HouseLanguage.ui("Hier werden die deutsche Sprachausgabe und die Spracherkennung "
                + "geprüft: „Testfeld sprechen“ antippen, die Ansage abwarten und eine Zahl sprechen, zum "
                + "Beispiel „zwölftausenddreihundert Komma fünf“."), 16, presentation.ink()));
        EditText test = number("voiceTest");
        box.addView(test);
        TextView result = text("", 16, presentation.accent());
        result.setTag("voiceResult");
        box.addView(result);
        TextView line = text("", 14, presentation.muted());
        box.addView(line);
        box.addView(button(HouseLanguage.ui("Testfeld sprechen"), view -> {
            line.setTextColor(presentation.muted());
            guide.startField("Bitte eine Zahl sprechen.");
        }));
        box.addView(button(HouseLanguage.ui("Android-Sprachausgabe einstellen"), view -> {
            try {
                // If no activity on the device handles the speech output settings action, a
                // message says so.
                activity.startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
            } catch (ActivityNotFoundException error) {
                message(HouseLanguage.ui("Sprache und Eingabe"),
                        HouseLanguage.ui("Die Einstellungen der Sprachausgabe ließen sich nicht öffnen."));
            }
        }));
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(presentation.surface());
        scroll.addView(box);
        // These three fields send listener output to the test screen; they are set before show and
        // cleared only by this dialog's dismissal.
        testField = test;
        testResult = result;
        status = line;
        AlertDialog shown = new AlertDialog.Builder(activity).setTitle(HouseLanguage.ui("Sprache und Eingabe"))
                .setView(scroll).setNegativeButton(HouseLanguage.ui("Schließen"), null).create();
        shown.setOnDismissListener(x -> {
            // A newer voice test has replaced the fields, so dismissing an older test dialog
            // leaves them alone.
            if (testField != test) return;
            testField = null;
            testResult = null;
            status = null;
            if (guide != null) guide.stop();
        });
        shown.show();
    }

    // ---- dialogs

    /**
     * Shows a form. The positive button (none when positive is null) keeps the dialog open on a
     * refusal; leaving by the negative button or Back asks first while input is unsaved.
     */
    private void open(String title, Form f, String positive, Action onPositive, String negative) {
        // Only one form dialog is open at a time: the previous one is dismissed, which also stops
        // the guide and clears status.
        dismissForm();
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(presentation.surface());
        scroll.addView(f.view);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setView(scroll)
                .setNegativeButton(negative, null).setCancelable(false);
        if (positive != null) builder.setPositiveButton(positive, null);
        AlertDialog shown = builder.create();
        shown.setOnKeyListener((x, key, event) -> {
            if (key != KeyEvent.KEYCODE_BACK) return false;
            // Both the press and the release are consumed, and leave runs once, on release.
            if (event.getAction() == KeyEvent.ACTION_UP) leave();
            return true;
        });
        shown.show();
        dialog = shown;
        form = f;
        if (positive != null)
            shown.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> run(onPositive));
        shown.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> leave());
    }

    /** Closes the open form, asking first while it holds unsaved input. */
    private void leave() {
        if (form == null) return;
        // Listening stops at once, even if the user then goes on editing.
        if (guide != null) guide.stop();
        if (!form.unsaved()) {
            dismissForm();
            return;
        }
        // The discard answer may come after the round has moved on; comparing with asked means it
        // closes only the form it asked about.
        Form asked = form;
        new AlertDialog.Builder(activity)
                .setTitle(HouseLanguage.ui("Ungespeicherte Eingaben"))
                .setMessage(HouseLanguage.ui("Die eingegebenen Werte sind noch nicht gespeichert. Verwerfen?"))
                .setPositiveButton(HouseLanguage.ui("Verwerfen"), (x, y) -> { if (form == asked) dismissForm(); })
                .setNegativeButton(HouseLanguage.ui("Weiter bearbeiten"), null)
                .show();
    }

    private void dismissForm() {
        // Stops any prompt or listening first, then clears form and status, so later recognition
        // events find no target.
        if (guide != null) guide.stop();
        if (dialog != null) dialog.dismiss();
        dialog = null;
        form = null;
        status = null;
    }

    private void run(Action action) {
        // After close, no action runs.
        if (closed) return;
        try {
            action.run();
        } catch (Exception error) {
            // The exception's message is shown through HouseLanguage.ui; a failure without a
            // message gets a general text.
            message(HouseLanguage.ui("Nicht gespeichert"), HouseLanguage.ui(error.getMessage() == null
                    ? "Die Werte konnten nicht gespeichert werden." : error.getMessage()));
        }
    }

    private void message(String title, String text) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(text)
                .setPositiveButton(HouseLanguage.ui("OK"), null).show();
    }

    private void toast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    // ---- views

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 density-independent pixels to device pixels: at density 2.0 the padding is
        // 32 pixels.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(presentation.surface());
        return layout;
    }

    private TextView text(String value, float size, int colour) {
        TextView view = new TextView(activity);
        view.setText(value);
        // setTextSize(float) takes scaled pixels (sp).
        view.setTextSize(size);
        view.setTextColor(colour);
        return view;
    }

    private EditText input(String tag, int type) {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setInputType(type);
        input.setTag(tag);
        input.setTextColor(presentation.ink());
        input.setHintTextColor(presentation.muted());
        input.setBackgroundColor(presentation.input());
        return input;
    }

    /** A decimal input that takes the German comma as well as a point. */
    private EditText number(String tag) {
        EditText input = input(tag, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Only digits, a comma and a point can be typed.
        input.setKeyListener(DigitsKeyListener.getInstance("0123456789,."));
        return input;
    }

    private Button button(String label, View.OnClickListener click) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(presentation.ink());
        button.setBackgroundColor(presentation.input());
        button.setOnClickListener(click);
        return button;
    }

    private static TextWatcher watcher(Runnable changed) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Only afterTextChanged reacts, so a check sees the text as it now stands.
            @Override public void afterTextChanged(Editable s) { changed.run(); }
        };
    }

    private static String value(EditText input) {
        // Trimmed, so whitespace alone counts as empty everywhere.
        return input.getText().toString().trim();
    }

    /** A stored or recognised number as German text: "12300.5" gives "12300,5". */
    private static String german(Object number) {
        try {
            // Example: 12300.50 gives "12300,5". toPlainString keeps 12300 from becoming 1.23E+4
            // after stripTrailingZeros. Anything that is not a number is returned as its text.
            return new BigDecimal(String.valueOf(number)).stripTrailingZeros().toPlainString().replace('.', ',');
        } catch (NumberFormatException error) {
            return String.valueOf(number);
        }
    }
}
