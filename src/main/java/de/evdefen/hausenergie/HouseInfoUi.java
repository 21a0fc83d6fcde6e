package de.evdefen.hausenergie;

import android.app.Activity;
import android.app.AlertDialog;

/** Help, development history, notes on the history, crest info, licence and installation. */
final class HouseInfoUi {
    private final Activity activity;

    HouseInfoUi(Activity activity, HouseStore store, HouseLicence licence, HouseDocumentUi documents) {
        this.activity = activity;
    }

    void show(String actionId) {
        new AlertDialog.Builder(activity)
                .setMessage(HouseLanguage.ui("Diese Funktion ist noch nicht verfügbar."))
                .setPositiveButton(HouseLanguage.ui("OK"), null)
                .show();
    }

    boolean onActivityResult(int request, int result, android.content.Intent data) { return false; }
}
