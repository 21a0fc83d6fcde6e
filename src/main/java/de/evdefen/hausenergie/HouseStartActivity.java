/*
 * Launcher that either forwards to `MainActivity` or shows a startup diagnostic report. `onCreate`
 * checks the `HouseStartupLog` flags and the "showDiagnostics" extra; if none is set, it shows a
 * short opening text and posts `openMain`. `openMain` records an attempt, starts the main activity
 * by class name and finishes, and if the launch throws it logs the failure and falls back to the
 * report. The report screen offers copy, retry and close buttons above a scrollable report.
 */
package de.evdefen.hausenergie;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Entry activity that opens the main activity. If the previous start did not
 * complete, diagnostics were requested, or launching the main activity fails,
 * it shows a local diagnostic report instead.
 */
public final class HouseStartActivity extends Activity {
    /**
     * Guards against launching twice from the posted callback and the retry button; it is reset
     * after a failed launch so that retry can work again.
     */
    private boolean requested;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        HouseLanguage.configure(this);
        HouseStartupLog.phase("launcher.visible");
        // `getIntent` is null-checked before reading the extra.
        boolean explicitDiagnostics = getIntent() != null
                && getIntent().getBooleanExtra("showDiagnostics", false);
        // Any of the three conditions shows the report and skips the launch entirely.
        if (HouseStartupLog.needsAttention() || HouseStartupLog.attemptInProgress()
                || explicitDiagnostics) {
            showReport();
            return;
        }
        TextView tv = new TextView(this);
        tv.setText(HouseLanguage.ui("Strom & Heizen") + "\nHaus-A 1.5.3.0\n" + HouseLanguage.ui("Wird geöffnet …"));
        tv.setTextSize(24);
        tv.setPadding(24, 36, 24, 24);
        setContentView(tv);
        // Let the first frame become visible before the main activity starts.
        tv.post(this::openMain);
    }

    private void openMain() {
        if (requested || isFinishing()) return;
        requested = true;
        // The attempt is recorded before `startActivity`, so the `attemptInProgress` check in
        // `onCreate` can see a start that never completed.
        HouseStartupLog.beginAttempt();
        try {
            Intent intent = new Intent();
            // The target is named by string, so a missing or broken class surfaces only at run
            // time and is handled by the catch below.
            intent.setClassName(getPackageName(), "de.evdefen.hausenergie.MainActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } catch (RuntimeException | LinkageError e) {
            requested = false;
            HouseStartupLog.failure(e, Thread.currentThread().getName());
            showReport();
        }
    }

    private void showReport() {
        String report = HouseStartupLog.report();
        // An empty report is replaced by a placeholder, so the copy and display steps always have
        // text.
        if (report.isEmpty()) report = "Es liegt noch kein lesbarer Fehlerbericht vor.";
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);
        TextView title = new TextView(this);
        title.setText(HouseLanguage.ui("Haus-A · Startdiagnose"));
        title.setTextSize(25);
        root.addView(title);
        TextView text = new TextView(this);
        // `{p0}` is filled with one of two prefixes, depending on whether the last start needs
        // attention.
        text.setText(HouseLanguage.format("{p0}Deine Messwerte und Lizenzdaten werden von dieser Diagnose nicht verändert. Der Bericht bleibt lokal. Es erfolgt kein automatischer Wiederstart.",
                HouseLanguage.ui(HouseStartupLog.needsAttention()
                        ? "Der letzte Start wurde nicht vollständig abgeschlossen. " : "Gespeicherter Diagnosebericht. ")));
        text.setTextSize(17);
        root.addView(text);
        Button copy = new Button(this);
        copy.setText(HouseLanguage.ui("Fehlerbericht kopieren"));
        copy.setAllCaps(false);
        // A final copy is needed because the lambda cannot capture the reassigned `report`.
        final String copied = report;
        copy.setOnClickListener(v -> {
            ClipboardManager c = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // The clipboard service can be null, in which case copying silently does nothing.
            if (c != null) {
                c.setPrimaryClip(ClipData.newPlainText("Haus-A Startdiagnose", copied));
                Toast.makeText(this, HouseLanguage.ui("Fehlerbericht kopiert"), Toast.LENGTH_SHORT).show();
            }
        });
        root.addView(copy);
        Button retry = new Button(this);
        retry.setText(HouseLanguage.ui("Erneut versuchen"));
        retry.setAllCaps(false);
        // Retry starts disabled while an attempt is recorded as in progress; `openMain` is also
        // guarded by `requested`.
        retry.setEnabled(!HouseStartupLog.attemptInProgress());
        retry.setOnClickListener(v -> openMain());
        root.addView(retry);
        Button close = new Button(this);
        close.setText(HouseLanguage.ui("Schließen"));
        close.setAllCaps(false);
        close.setOnClickListener(v -> finish());
        root.addView(close);
        TextView diagnostic = new TextView(this);
        diagnostic.setText(report);
        diagnostic.setTextSize(15);
        diagnostic.setTextIsSelectable(true);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(diagnostic);
        // Height 0 with weight 1 lets the report scroll area fill the space below the buttons.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }
}
