/*
 * Lets the user maintain master data in two dialogs: meters with their meter changes, and
 * equipment with three devices, hot-water settings and PV battery systems. show opens the meter
 * list for "meters" and the equipment dialog for any other id. Only one main dialog is kept in the
 * dialog field, and building a new one dismisses the old one. Meter edits and meter changes are
 * written to the store at once and then rebuild the list. In the equipment dialog, systems and
 * modules are edited on a draft copy of the battery and reach the store only when the main
 * Speichern button sends the sections that differ from the saved equipment.
 */
package de.evdefen.hausenergie;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Meters and meter changes, equipment and battery. Every save goes through the store, and its
 * refusal is shown as the store's own message.
 */
final class HouseMasterDataUi {
    /**
     * Pairs of an equipment key in the store's data and its German label, shown translated as a
     * heading; the equipment dialog and its save step both walk this array by index.
     */
    private static final String[][] DEVICES = {
            {"heatPump", "Wärmepumpe"}, {"splitAc", "Split-Klimaanlage"},
            {"hotWaterHeatPump", "Brauchwasser-Wärmepumpe"}};
    private final Activity activity;
    private final HouseStore store;
    /**
     * Runs after every successful save so the caller can refresh its own views.
     */
    private final Runnable onChanged;
    private final HousePresentation presentation;
    /**
     * The open main dialog, either the meter list or equipment; kept so the next build can dismiss
     * it instead of stacking a second one.
     */
    private AlertDialog dialog;
    /** The equipment as last saved, and the battery being edited in the open dialog. */
    private JSONObject saved;
    private JSONObject battery;
    /**
     * Container for the battery views, emptied and refilled by renderBattery after every draft
     * edit or save.
     */
    private LinearLayout batteryBox;
    /**
     * Shows the total capacity the store reports, which reflects saved data rather than the draft.
     */
    private TextView total;

    HouseMasterDataUi(Activity activity, HouseStore store, Runnable onChanged) {
        this.activity = activity;
        this.store = store;
        this.onChanged = onChanged;
        this.presentation = new HousePresentation(activity);
    }

    void show(String actionId) {
        // Errors while building either dialog are shown the same way as a refused save.
        try {
            if ("meters".equals(actionId)) meters();
            else equipment();
        } catch (Exception error) {
            message(error);
        }
    }

    // ---- meters ------------------------------------------------------------------------------

    private void meters() throws Exception {
        // Dismisses the previous list so that rebuilding after an edit replaces it.
        if (dialog != null) dialog.dismiss();
        LinearLayout root = column();
        JSONArray meters = store.meters(null);
        for (int i = 0; i < meters.length(); i++) {
            JSONObject meter = meters.getJSONObject(i);
            String id = meter.getString("id");
            // A meter without a label is headed by its id.
            root.addView(heading(meter.optString("label", id)));
            JSONObject last = store.latestReading(id, null);
            // A missing number or register shows as "–" via blank; without any reading the second
            // line says so instead of giving a value.
            root.addView(text(HouseLanguage.format("Nummer: {p0} · Register: {p1} · Einheit: {p2}",
                    blank(store.meterNumberAt(id, null)), blank(meter.optString("register")), meter.optString("unit"))
                    + "\n" + (last == null ? HouseLanguage.ui("Noch keine Ablesung")
                    : HouseLanguage.format("Letzte Ablesung: {p0}: {p1} {p2}", last.optString("date"),
                    HouseEvaluationUi.number(last.optDouble("value")), meter.optString("unit")))));
            LinearLayout buttons = new LinearLayout(activity);
            // Each lambda captures its own meter object; the tags carry the meter id, e.g. "edit:"
            // followed by the id.
            button(buttons, HouseLanguage.ui("Bearbeiten"), "edit:" + id, () -> editMeter(meter));
            button(buttons, HouseLanguage.ui("Zählerwechsel"), "change:" + id, () -> changeMeter(meter));
            root.addView(buttons);
        }
        dialog = new AlertDialog.Builder(activity).setTitle(HouseLanguage.ui("Zähler & Zählerwechsel"))
                .setView(scroll(root)).setNegativeButton(HouseLanguage.ui("Schließen"), null).show();
    }

    private static String blank(String value) {
        return value == null || value.isEmpty() ? "–" : value;
    }

    private void editMeter(JSONObject meter) throws Exception {
        String id = meter.getString("id");
        LinearLayout form = column();
        EditText label = field(form, HouseLanguage.ui("Bezeichnung"), meter.optString("label"), "label", false);
        EditText number = field(form, HouseLanguage.ui("Zählernummer"), store.meterNumberAt(id, null), "number", false);
        EditText register = field(form, HouseLanguage.ui("Register (z. B. 1.8.1)"), meter.optString("register"), "register", false);
        // The store writes the values first; only if that succeeds do onChanged and the rebuilt
        // list follow, and form() then closes this form.
        form(HouseLanguage.format("{p0} bearbeiten", meter.optString("label", id)), form, () -> {
            store.updateMeterInfo(id, label.getText().toString(), number.getText().toString(),
                    register.getText().toString());
            onChanged.run();
            meters();
        });
    }

    private void changeMeter(JSONObject meter) throws Exception {
        String id = meter.getString("id");
        LinearLayout form = column();
        form.addView(text(HouseLanguage.ui("Am Wechseltag werden der Endstand des alten und der Anfangsstand "
                + "des neuen Zählers gespeichert. Spätere Ablesungen gehören zum neuen Zähler.")));
        // Defaults to today's date in ISO form (yyyy-MM-dd); the entered text is trimmed before
        // reaching the store.
        EditText date = field(form, HouseLanguage.ui("Datum (JJJJ-MM-TT)"), LocalDate.now().toString(), "date", false);
        EditText oldEnd = field(form, HouseLanguage.ui("Endstand des alten Zählers"), "", "oldEnd", true);
        EditText newStart = field(form, HouseLanguage.ui("Anfangsstand des neuen Zählers"), "", "newStart", true);
        EditText number = field(form, HouseLanguage.ui("Nummer des neuen Zählers"), "", "newNumber", false);
        form(HouseLanguage.format("Zählerwechsel: {p0}", meter.optString("label", id)), form, () -> {
            // Both readings are parsed inside the save action, so a value parseDecimal rejects
            // throws, is shown as a message and leaves the form open with its input.
            store.addMeterChange(id, date.getText().toString().trim(),
                    HouseStore.parseDecimal(oldEnd.getText().toString()),
                    HouseStore.parseDecimal(newStart.getText().toString()), number.getText().toString());
            onChanged.run();
            meters();
        });
    }

    // ---- equipment ---------------------------------------------------------------------------

    private void equipment() throws Exception {
        if (dialog != null) dialog.dismiss();
        saved = store.equipment();
        // The battery is a deep copy made by a JSON text round trip, so draft edits never touch
        // saved and the later comparison still sees the original.
        battery = new JSONObject(saved.getJSONObject("battery").toString());
        LinearLayout root = column();
        CheckBox[] enabled = new CheckBox[DEVICES.length];
        EditText[] labels = new EditText[DEVICES.length];
        // One checkbox and one label field per device, tagged with its key, e.g. "splitAc:enabled"
        // and "splitAc:label".
        for (int i = 0; i < DEVICES.length; i++) {
            JSONObject device = saved.getJSONObject(DEVICES[i][0]);
            root.addView(heading(HouseLanguage.ui(DEVICES[i][1])));
            enabled[i] = check(root, HouseLanguage.ui("Vorhanden"), device.optBoolean("enabled"), DEVICES[i][0] + ":enabled");
            labels[i] = field(root, HouseLanguage.ui("Bezeichnung"), device.optString("label"), DEVICES[i][0] + ":label", false);
        }
        JSONObject hotWater = saved.getJSONObject("hotWaterHeatPump");
        // A null or missing value shows as an empty field; on save, optional turns blank input
        // back into JSON null.
        EditText tank = field(root, HouseLanguage.ui("Speichervolumen in Litern (leer = unbekannt)"), decimal(hotWater, "tankVolumeLiters"), "tankVolume", true);
        EditText seasonStart = field(root, HouseLanguage.ui("Übliche Betriebszeit: Anfangsmonat (1–12)"), decimal(hotWater, "seasonStartMonth"), "seasonStart", true);
        EditText seasonEnd = field(root, HouseLanguage.ui("Übliche Betriebszeit: Endmonat (1–12)"), decimal(hotWater, "seasonEndMonth"), "seasonEnd", true);
        root.addView(heading(HouseLanguage.ui("PV-Stromspeicher")));
        CheckBox batteryEnabled = check(root, HouseLanguage.ui("Vorhanden"), battery.optBoolean("enabled"), "battery:enabled");
        total = text("");
        total.setTag("total");
        root.addView(total);
        batteryBox = new LinearLayout(activity);
        batteryBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(batteryBox);
        renderBattery();
        dialog = new AlertDialog.Builder(activity).setTitle(HouseLanguage.ui("Anlagen & Speicher"))
                .setView(scroll(root)).setNegativeButton(HouseLanguage.ui("Schließen"), null)
                .setPositiveButton(HouseLanguage.ui("Speichern"), null).show();
        // The listener is set after show(), replacing the one AlertDialog installs, so the dialog
        // stays open after saving and after a failure.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> safe(() -> {
            JSONObject changed = new JSONObject();
            for (int i = 0; i < DEVICES.length; i++) {
                // Each device starts as a copy of its saved version, so fields the dialog does not
                // edit are kept.
                JSONObject device = new JSONObject(saved.getJSONObject(DEVICES[i][0]).toString());
                device.put("enabled", enabled[i].isChecked()).put("label", labels[i].getText().toString().trim());
                if ("hotWaterHeatPump".equals(DEVICES[i][0]))
                    device.put("tankVolumeLiters", optional(tank)).put("seasonStartMonth", optional(seasonStart))
                            .put("seasonEndMonth", optional(seasonEnd));
                // Only devices whose JSON text now differs from the saved one are sent; e.g.
                // renaming only the split AC gives changed = {"splitAc": {...}}.
                if (!device.toString().equals(saved.getJSONObject(DEVICES[i][0]).toString()))
                    changed.put(DEVICES[i][0], device);
            }
            battery.put("enabled", batteryEnabled.isChecked());
            // The battery is sent as a whole when any system or module in the draft differs.
            if (!battery.toString().equals(saved.getJSONObject("battery").toString())) changed.put("battery", battery);
            // When nothing changed the store is not called, but the reload below still runs.
            if (changed.length() > 0) store.configureEquipment(changed);
            // New systems and modules now carry the ids the store gave them.
            saved = store.equipment();
            // A fresh copy restarts the draft from the saved state.
            battery = new JSONObject(saved.getJSONObject("battery").toString());
            renderBattery();
            onChanged.run();
            Toast.makeText(activity, HouseLanguage.ui("Anlagen gespeichert"), Toast.LENGTH_SHORT).show();
        }));
    }

    /** The battery systems being edited, with the saved total capacity. */
    private void renderBattery() throws Exception {
        // The total comes from the store, so draft edits not yet saved do not change it.
        Double capacity = store.totalBatteryCapacity();
        total.setText(HouseLanguage.format("Gesamtkapazität (gespeichert): {p0}", capacity == null
                ? HouseLanguage.ui("unbekannt") : HouseEvaluationUi.number(capacity) + " kWh"));
        // All battery views are rebuilt from the draft on each call, which keeps the indexes in
        // the button tags aligned with the array positions.
        batteryBox.removeAllViews();
        JSONArray systems = battery.getJSONArray("systems");
        for (int i = 0; i < systems.length(); i++) {
            JSONObject system = systems.getJSONObject(i);
            batteryBox.addView(heading(system.optString("label") + " · " + state(system)));
            batteryBox.addView(text(HouseLanguage.format("Modell: {p0} · Seriennummer: {p1}\nBasis: {p2} · {p3}",
                    blank(system.optString("baseModel")), blank(system.optString("baseSerial")),
                    amount(system, "baseCapacityKWh", "kWh"), amount(system, "basePowerKW", "kW"))));
            JSONArray modules = system.getJSONArray("modules");
            for (int j = 0; j < modules.length(); j++) {
                JSONObject module = modules.getJSONObject(j);
                // Modules are numbered from 1 on screen, while tags use zero-based indexes, e.g.
                // "module:0:1" for the second module of the first system.
                batteryBox.addView(text(HouseLanguage.format("Modul {p0}: {p1} · {p2} · {p3} · {p4}", j + 1,
                        blank(module.optString("label")), amount(module, "capacityKWh", "kWh"),
                        amount(module, "powerKW", "kW"), state(module))));
                // The draft module itself is passed with no target, so module() changes it in
                // place without appending it again.
                button(batteryBox, HouseLanguage.format("Modul {p0} bearbeiten", j + 1), "module:" + i + ":" + j,
                        () -> module(module, null));
            }
            LinearLayout buttons = new LinearLayout(activity);
            button(buttons, HouseLanguage.ui("Basisgerät bearbeiten"), "system:" + i, () -> system(system, null));
            // A new module starts with unknown capacity, power 2.5 and active; it joins the
            // system's modules only when its form is saved.
            button(buttons, HouseLanguage.ui("Modul hinzufügen"), "addModule:" + i, () -> module(new JSONObject()
                    .put("label", "").put("serial", "").put("capacityKWh", JSONObject.NULL).put("powerKW", 2.5)
                    .put("active", true), modules));
            batteryBox.addView(buttons);
        }
        // The default label numbers the new system after the existing ones, e.g. "Basisgerät 3"
        // when two exist; the count is taken when this button is built.
        button(batteryBox, HouseLanguage.ui("Basisgerät hinzufügen"), "addSystem", () -> system(new JSONObject()
                .put("label", HouseLanguage.format("Basisgerät {p0}", systems.length() + 1)).put("baseModel", "")
                .put("baseSerial", "").put("baseCapacityKWh", JSONObject.NULL).put("basePowerKW", 2.5)
                .put("active", true).put("modules", new JSONArray()), systems));
    }

    private static String state(JSONObject item) {
        // A missing active flag counts as active.
        return HouseLanguage.ui(item.optBoolean("active", true) ? "aktiv" : "inaktiv");
    }

    private static String amount(JSONObject item, String field, String unit) {
        // isNull is true both for a missing field and for JSON null, so either reads as unknown.
        return item.isNull(field) ? HouseLanguage.ui("unbekannt") : HouseEvaluationUi.number(item.optDouble(field)) + " " + unit;
    }

    /** Edits a system in the draft; a new one is appended to target. Saving happens in the main dialog. */
    private void system(JSONObject system, JSONArray target) {
        LinearLayout form = column();
        EditText label = field(form, HouseLanguage.ui("Bezeichnung"), system.optString("label"), "label", false);
        EditText model = field(form, HouseLanguage.ui("Modell"), system.optString("baseModel"), "model", false);
        EditText serial = field(form, HouseLanguage.ui("Seriennummer"), system.optString("baseSerial"), "serial", false);
        EditText capacity = field(form, HouseLanguage.ui("Basis-Kapazität in kWh (leer = unbekannt)"), decimal(system, "baseCapacityKWh"), "capacity", true);
        EditText power = field(form, HouseLanguage.ui("Basis-Leistung in kW (leer = unbekannt)"), decimal(system, "basePowerKW"), "power", true);
        CheckBox active = check(form, HouseLanguage.ui("Aktiv"), system.optBoolean("active", true), "active");
        form(HouseLanguage.ui("Basisgerät"), form, () -> {
            // Both numbers are parsed before anything is written, so a rejected value throws while
            // the draft system is still unchanged.
            Object capacityValue = optional(capacity), powerValue = optional(power);
            system.put("label", label.getText().toString().trim()).put("baseModel", model.getText().toString().trim())
                    .put("baseSerial", serial.getText().toString().trim()).put("baseCapacityKWh", capacityValue)
                    .put("basePowerKW", powerValue).put("active", active.isChecked());
            // A new system is appended only here, after its values are set, so cancelling its form
            // leaves the draft without it.
            if (target != null) target.put(system);
            // The redraw shows the edit; nothing reaches the store until the equipment dialog's
            // Speichern.
            renderBattery();
        });
    }

    /**
     * Edits a module in the draft the way system() does: an existing module changes in place, and
     * a new one is appended to target after saving.
     */
    private void module(JSONObject module, JSONArray target) {
        LinearLayout form = column();
        EditText label = field(form, HouseLanguage.ui("Bezeichnung"), module.optString("label"), "label", false);
        EditText serial = field(form, HouseLanguage.ui("Seriennummer"), module.optString("serial"), "serial", false);
        EditText capacity = field(form, HouseLanguage.ui("Kapazität in kWh (leer = unbekannt)"), decimal(module, "capacityKWh"), "capacity", true);
        EditText power = field(form, HouseLanguage.ui("Leistung in kW (leer = unbekannt)"), decimal(module, "powerKW"), "power", true);
        CheckBox active = check(form, HouseLanguage.ui("Aktiv"), module.optBoolean("active", true), "active");
        form(HouseLanguage.ui("Erweiterungsmodul"), form, () -> {
            // As in system(), parsing happens before the puts, so a bad number leaves the module
            // untouched.
            Object capacityValue = optional(capacity), powerValue = optional(power);
            module.put("label", label.getText().toString().trim()).put("serial", serial.getText().toString().trim())
                    .put("capacityKWh", capacityValue).put("powerKW", powerValue).put("active", active.isChecked());
            if (target != null) target.put(module);
            renderBattery();
        });
    }

    /** Blank means unknown (null); anything else must be a number, checked by the store's parser. */
    private static Object optional(EditText field) {
        String value = field.getText().toString().trim();
        return value.isEmpty() ? JSONObject.NULL : HouseStore.parseDecimal(value);
    }

    /**
     * Gives an empty string for a null or missing value so the field starts blank; otherwise the
     * number as HouseEvaluationUi formats it.
     */
    private static String decimal(JSONObject item, String field) {
        return item.isNull(field) || !item.has(field) ? "" : HouseEvaluationUi.number(item.optDouble(field));
    }

    // ---- views -------------------------------------------------------------------------------

    private interface Action { void run() throws Exception; }

    /** A form dialog that stays open while the store refuses, showing its message. */
    private void form(String title, LinearLayout form, Action save) {
        AlertDialog formDialog = new AlertDialog.Builder(activity).setTitle(title).setView(scroll(form))
                .setNegativeButton(HouseLanguage.ui("Abbrechen"), null)
                .setPositiveButton(HouseLanguage.ui("Speichern"), null).show();
        // The listener is set after show() so a click does not close the form by itself; dismiss
        // runs only after save returns without throwing.
        formDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> safe(() -> {
            save.run();
            formDialog.dismiss();
        }));
    }

    /**
     * Catches every Exception from an action and reports it, so a store refusal thrown from a
     * click shows as a message.
     */
    private void safe(Action action) {
        try {
            action.run();
        } catch (Exception error) {
            message(error);
        }
    }

    private void message(Exception error) {
        // The exception's message is passed through HouseLanguage.ui; an exception without one
        // gets a fixed fallback text.
        String text = error.getMessage() == null ? HouseLanguage.ui("Die Angaben konnten nicht gespeichert werden.")
                : HouseLanguage.ui(error.getMessage());
        new AlertDialog.Builder(activity).setTitle(HouseLanguage.ui("Nicht gespeichert"))
                .setMessage(text).setPositiveButton(HouseLanguage.ui("OK"), null).show();
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(presentation.surface());
        // 16 dp padding converted to pixels, e.g. 48 px at density 3.0.
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        return layout;
    }

    private ScrollView scroll(LinearLayout content) {
        ScrollView scroll = new ScrollView(activity);
        // The scroll view gets the surface colour too, so the area below short content matches.
        scroll.setBackgroundColor(presentation.surface());
        scroll.addView(content);
        return scroll;
    }

    private TextView text(String value) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(15);
        view.setTextColor(presentation.ink());
        // Padding in raw pixels, not scaled by density.
        view.setPadding(0, 4, 0, 4);
        return view;
    }

    private TextView heading(String value) {
        TextView view = text(value);
        view.setTextSize(18);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        // Larger top padding separates a heading from the section above.
        view.setPadding(0, 16, 0, 4);
        return view;
    }

    private EditText field(LinearLayout layout, String label, String value, String tag, boolean numeric) {
        TextView caption = text(label);
        // Captions use the muted colour to set them apart from the input text.
        caption.setTextColor(presentation.muted());
        layout.addView(caption);
        EditText view = new EditText(activity);
        view.setSingleLine(true);
        view.setText(value);
        view.setTag(tag);
        view.setTextColor(presentation.ink());
        view.setBackgroundColor(presentation.input());
        // Numeric fields ask the keyboard for digits with a decimal point; the value is still
        // parsed on save.
        if (numeric) view.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        layout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private CheckBox check(LinearLayout layout, String label, boolean checked, String tag) {
        CheckBox view = new CheckBox(activity);
        view.setText(label);
        view.setTextColor(presentation.ink());
        view.setChecked(checked);
        view.setTag(tag);
        layout.addView(view);
        return view;
    }

    private void button(LinearLayout layout, String label, String tag, Action action) {
        Button view = new Button(activity);
        view.setText(label);
        view.setAllCaps(false);
        view.setTag(tag);
        view.setTextColor(presentation.ink());
        view.setBackgroundColor(presentation.input());
        // Clicks run through safe, so an exception from the action is shown as a message.
        view.setOnClickListener(v -> safe(action));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are in raw pixels and leave space to the right of each button in a row.
        params.setMargins(0, 6, 12, 6);
        layout.addView(view, params);
    }
}
