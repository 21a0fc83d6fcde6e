package de.evdefen.hausenergie;

import android.app.Activity;
import android.app.AlertDialog;

/** Statistics, reading history and annual overview. */
final class HouseEvaluationUi {
    private final Activity activity;

    HouseEvaluationUi(Activity activity, HouseStore store, HouseDocumentUi documents) {
        this.activity = activity;
    }

    void show(String actionId) {
        new AlertDialog.Builder(activity)
                .setMessage(HouseLanguage.ui("Diese Funktion ist noch nicht verfügbar."))
                .setPositiveButton(HouseLanguage.ui("OK"), null)
                .show();
    }
}
