package de.evdefen.hausenergie;

import android.app.Activity;
import android.app.AlertDialog;

/** Menu items and reading order, colours, language. */
final class HouseSettingsUi {
    private final Activity activity;

    HouseSettingsUi(Activity activity, HousePresentation presentation, Runnable onChanged) {
        this.activity = activity;
    }

    void show(String actionId) {
        new AlertDialog.Builder(activity)
                .setMessage(HouseLanguage.ui("Diese Funktion ist noch nicht verfügbar."))
                .setPositiveButton(HouseLanguage.ui("OK"), null)
                .show();
    }
}
