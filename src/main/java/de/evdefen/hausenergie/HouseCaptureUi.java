package de.evdefen.hausenergie;

import android.app.Activity;
import android.app.AlertDialog;

/** Reading forms, the reading round, the voice round, oil and tank, speech settings. */
final class HouseCaptureUi {
    private final Activity activity;

    HouseCaptureUi(Activity activity, HouseStore store, HousePresentation presentation) {
        this.activity = activity;
    }

    void show(String actionId) {
        new AlertDialog.Builder(activity)
                .setMessage(HouseLanguage.ui("Diese Funktion ist noch nicht verfügbar."))
                .setPositiveButton(HouseLanguage.ui("OK"), null)
                .show();
    }

    /** True while no reading form holds unsaved input. */
    boolean draftClear() { return true; }

    boolean onRequestPermissionsResult(int request, String[] permissions, int[] results) { return false; }

    void close() {}
}
