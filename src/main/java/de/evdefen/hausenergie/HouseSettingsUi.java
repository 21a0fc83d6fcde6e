package de.evdefen.hausenergie;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

/** Menu items and reading order, colours, language. */
final class HouseSettingsUi {
    /** German names of the spartes 0..8, as HousePresentation.visible/order number them. */
    static final String[] SPARTES = {"PV", "Strom", "Wasser", "Werkstatt", "Wärmepumpe",
            "Split-Klimaanlage", "Brauchwasser-Wärmepumpe", "Batteriespeicher", "Heizöl"};
    private static final String[] MODES = {"colour", "white", "black"};
    private static final String[] MODE_NAMES = {"Farbig", "Weiß", "Schwarz"};
    private static final String[] COLOURS = {"green", "blue", "red", "orange", "purple"};
    private static final String[] COLOUR_NAMES = {"Grün", "Blau", "Rot", "Orange", "Lila"};
    private final Activity activity;
    private final HousePresentation presentation;
    private final Runnable onChanged;

    HouseSettingsUi(Activity activity, HousePresentation presentation, Runnable onChanged) {
        this.activity = activity;
        this.presentation = presentation;
        this.onChanged = onChanged;
    }

    void show(String actionId) {
        switch (actionId) {
            case "menu": menu(); break;
            case "appearance": appearance(); break;
            case "language": language(); break;
        }
    }

    private LinearLayout layout() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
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
        view.setPadding(0, 8, 0, 8);
        layout.addView(view);
        return view;
    }

    private AlertDialog.Builder dialog(String title, LinearLayout content) {
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        return new AlertDialog.Builder(activity).setTitle(HouseLanguage.ui(title)).setView(scroll)
                .setNegativeButton(HouseLanguage.ui("Abbrechen"), null);
    }

    private void failed(Exception error) {
        new AlertDialog.Builder(activity)
                .setTitle(HouseLanguage.ui("Einstellung nicht gespeichert"))
                .setMessage(HouseLanguage.ui(error.getMessage()))
                .setPositiveButton(HouseLanguage.ui("OK"), null)
                .show();
    }

    /** A shown/hidden switch and up/down moves per sparte; nothing is stored before Speichern. */
    private void menu() {
        ArrayList<Integer> order = presentation.order();
        boolean[] shown = new boolean[SPARTES.length];
        for (int sparte = 0; sparte < shown.length; sparte++) shown[sparte] = presentation.visible(sparte);
        LinearLayout root = layout();
        text(root, HouseLanguage.ui("Angehakte Sparten erscheinen in den Menüs und im Ableserundgang, in der Reihenfolge dieser Liste."));
        LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        root.addView(rows);
        fillRows(rows, order, shown);
        dialog("Menüpunkte und Ablesereihenfolge", root)
                .setPositiveButton(HouseLanguage.ui("Speichern"), (d, w) -> {
                    try {
                        for (int sparte = 0; sparte < shown.length; sparte++) presentation.visible(sparte, shown[sparte]);
                        presentation.order(order);
                        onChanged.run();
                    } catch (Exception error) {
                        failed(error);
                    }
                })
                .show();
    }

    private void fillRows(LinearLayout rows, ArrayList<Integer> order, boolean[] shown) {
        rows.removeAllViews();
        for (int index = 0; index < order.size(); index++) {
            int sparte = order.get(index);
            int position = index;
            LinearLayout row = new LinearLayout(activity);
            CheckBox box = new CheckBox(activity);
            box.setText(HouseLanguage.ui(SPARTES[sparte]));
            box.setTextColor(presentation.ink());
            box.setChecked(shown[sparte]);
            box.setTag("sparte-" + sparte);
            box.setOnCheckedChangeListener((view, checked) -> shown[sparte] = checked);
            row.addView(box, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.addView(move("▲", "up-" + sparte, position > 0, () -> {
                Collections.swap(order, position, position - 1);
                fillRows(rows, order, shown);
            }));
            row.addView(move("▼", "down-" + sparte, position < order.size() - 1, () -> {
                Collections.swap(order, position, position + 1);
                fillRows(rows, order, shown);
            }));
            rows.addView(row);
        }
    }

    private Button move(String label, String tag, boolean enabled, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setTag(tag);
        button.setEnabled(enabled);
        button.setTextColor(presentation.ink());
        button.setBackgroundColor(presentation.input());
        button.setOnClickListener(v -> action.run());
        return button;
    }

    private RadioGroup choices(LinearLayout root, String heading, String[] ids, String[] names, String selected) {
        if (heading != null) text(root, HouseLanguage.ui(heading));
        RadioGroup group = new RadioGroup(activity);
        for (int index = 0; index < ids.length; index++) {
            RadioButton button = new RadioButton(activity);
            button.setId(index + 1);
            button.setText(names == HouseLanguage.NAMES ? names[index] : HouseLanguage.ui(names[index]));
            button.setTextColor(presentation.ink());
            button.setTag(ids[index]);
            group.addView(button);
            if (ids[index].equals(selected)) group.check(index + 1);
        }
        root.addView(group);
        return group;
    }

    /** The id of the checked button, or the fallback when none is checked. */
    private static String checked(RadioGroup group, String fallback) {
        android.view.View view = group.findViewById(group.getCheckedRadioButtonId());
        return view == null ? fallback : (String) view.getTag();
    }

    /** Mode and accent colour; the menu redraws with HousePresentation's colours. */
    private void appearance() {
        LinearLayout root = layout();
        RadioGroup modes = choices(root, "Modus", MODES, MODE_NAMES, presentation.mode());
        RadioGroup colours = choices(root, "Akzentfarbe", COLOURS, COLOUR_NAMES, presentation.colour());
        dialog("Farben und Anzeige", root)
                .setPositiveButton(HouseLanguage.ui("Speichern"), (d, w) -> {
                    try {
                        presentation.appearance(checked(modes, presentation.mode()), checked(colours, presentation.colour()));
                        onChanged.run();
                    } catch (Exception error) {
                        failed(error);
                    }
                })
                .show();
    }

    /** One of HouseLanguage.IDS; the catalog is loaded before the menu redraws. */
    private void language() {
        LinearLayout root = layout();
        RadioGroup languages = choices(root, null, HouseLanguage.IDS, HouseLanguage.NAMES, presentation.language());
        dialog("Sprache", root)
                .setPositiveButton(HouseLanguage.ui("Speichern"), (d, w) -> {
                    try {
                        String id = checked(languages, presentation.language());
                        presentation.language(id);
                        HouseLanguage.configure(activity, id);
                        onChanged.run();
                    } catch (Exception error) {
                        failed(error);
                    }
                })
                .show();
    }
}
