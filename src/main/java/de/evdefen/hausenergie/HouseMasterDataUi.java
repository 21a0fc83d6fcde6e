package de.evdefen.hausenergie;

import android.app.Activity;
import android.app.AlertDialog;

/** Meters and meter changes, equipment and battery. */
final class HouseMasterDataUi {
    private final Activity activity;

    HouseMasterDataUi(Activity activity, HouseStore store, Runnable onChanged) {
        this.activity = activity;
    }

    void show(String actionId) {
        new AlertDialog.Builder(activity)
                .setMessage(HouseLanguage.ui("Diese Funktion ist noch nicht verfügbar."))
                .setPositiveButton(HouseLanguage.ui("OK"), null)
                .show();
    }
}
