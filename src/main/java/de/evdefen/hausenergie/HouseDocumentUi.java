/*
 * Lets a host activity show selectable, pinch-zoomable text, print text as an A4 page through an
 * offscreen WebView, and copy a bundled PDF asset to a document the user picks. save stores the
 * asset in pendingAsset and opens the system file picker, and the host must pass its
 * onActivityResult here, where the asset is copied and pendingAsset is cleared whatever the
 * outcome. saveState and restoreState carry pendingAsset across activity recreation, and
 * restoreState maps old asset paths through currentBundledAsset. close releases the print WebView
 * and drops any pending save.
 */
package de.evdefen.hausenergie;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.ScaleGestureDetector;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public final class HouseDocumentUi {
    /**
     * Request code that marks picker results as belonging to this class; onActivityResult ignores
     * every other code.
     */
    private static final int SAVE_PDF = 15250;
    private final Activity activity;
    /**
     * Held in a field so the WebView stays alive until its page has loaded and the print job has
     * started.
     */
    private WebView printView;
    /**
     * Empty means no save is waiting; onActivityResult reports an empty value as an expired
     * selection.
     */
    private String pendingAsset = "";

    public HouseDocumentUi(Activity activity) {
        this.activity = activity;
    }

    public void restoreState(Bundle state) {
        if (state != null) pendingAsset = currentBundledAsset(state.getString("documentPendingAsset", ""));
    }

    // Maps asset paths of older, versioned documents to the current bundled file.
    static String currentBundledAsset(String asset) {
        if ("documents/Haus-A-1.5.2.0-Handbuch-DE.pdf".equals(asset)
            || "documents/Haus-A-1.5.2.1-Handbuch-DE.pdf".equals(asset)) {
            // Built from the current language code, upper-cased with Locale.ROOT so the device
            // locale cannot change the letters; a code "de" gives
            // "documents/Haus-A-Handbuch-DE.pdf".
            return "documents/Haus-A-Handbuch-" + HouseLanguage.current().toUpperCase(Locale.ROOT) + ".pdf";
        }
        if ("documents/Haus-A-1.5.2.0-Historie-DE.pdf".equals(asset)
            || "documents/Haus-A-1.5.2.1-Historie-DE.pdf".equals(asset)) {
            return "documents/Haus-A-Historie-DE.pdf";
        }
        return asset;
    }

    public void saveState(Bundle state) { state.putString("documentPendingAsset", pendingAsset); }

    public TextView reader(String text, int color, float size) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setTextIsSelectable(true);
        view.setLineSpacing(3f, 1f);
        ScaleGestureDetector detector = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector scale) {
                // getTextSize is in pixels but setTextSize(float) takes sp, so dividing by
                // scaledDensity converts: 48px at density 3 is 16sp, a 1.5 pinch makes 24sp, and
                // the result is clamped to 12..32sp.
                float currentSp = view.getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity;
                view.setTextSize(Math.max(12f, Math.min(32f, currentSp * scale.getScaleFactor())));
                return true;
            }
        });
        // Events are consumed only during multi-touch or an active scale gesture, so single-finger
        // touches still reach text selection and scrolling.
        view.setOnTouchListener((ignored, event) -> { detector.onTouchEvent(event); return event.getPointerCount() > 1 || detector.isInProgress(); });
        return view;
    }

    public void print(String title, String text) {
        // Each call replaces the previous WebView, which is destroyed first.
        if (printView != null) printView.destroy();
        printView = new WebView(activity);
        // Scripts, file and content access and network loads are all off, so the page renders only
        // the markup passed below.
        printView.getSettings().setJavaScriptEnabled(false);
        printView.getSettings().setAllowFileAccess(false);
        printView.getSettings().setAllowContentAccess(false);
        printView.getSettings().setBlockNetworkLoads(true);
        // Ampersands are escaped first so the entities added by the later replacements are not
        // escaped again; newlines become <br> to keep the line breaks.
        String converted = text.replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\n", "<br>");
        printView.setWebViewClient(new WebViewClient() {
            // Printing waits for onPageFinished because the print adapter needs a fully loaded
            // page.
            @Override public void onPageFinished(WebView source, String url) {
                PrintManager manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                // Margins are in thousandths of an inch, so 200 gives 0.2 inch on each side of the
                // A4 sheet.
                manager.print(title, source.createPrintDocumentAdapter(title), new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setMinMargins(new PrintAttributes.Margins(200, 200, 200, 200)).build());
            }
        });
        printView.loadDataWithBaseURL(null, "<!doctype html><meta charset=\"utf-8\"><style>"
            + "@page{size:A4;margin:12mm}body{font:11pt sans-serif;line-height:1.4;color:#111;"
            + "overflow-wrap:anywhere}h1{font-size:18pt}</style><h1>" + title.replace("&", "&amp;")
            .replace("<", "&lt;") + "</h1><p>" + converted + "</p>", "text/html", "UTF-8", null);
    }

    public void save(String asset, String fileName) {
        pendingAsset = asset;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/pdf").putExtra(Intent.EXTRA_TITLE, fileName);
        activity.startActivityForResult(intent, SAVE_PDF);
    }

    public boolean onActivityResult(int request, int result, Intent data) {
        if (request != SAVE_PDF) return false;
        // A cancelled picker or a missing target URI drops the pending asset but still counts as
        // handled.
        if (result != android.app.Activity.RESULT_OK || data == null || data.getData() == null) {
            pendingAsset = "";
            return true;
        }
        try {
            if (pendingAsset.isEmpty()) {
                throw new java.io.IOException("Die Dokumentauswahl ist abgelaufen. Bitte erneut herunterladen.");
            }
            try (InputStream in = activity.getAssets().open(pendingAsset);
                 OutputStream out = activity.getContentResolver().openOutputStream(data.getData(), "wt")) {
                if (out == null) throw new java.io.IOException("Die Zieldatei konnte nicht geöffnet werden.");
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
                out.flush();
            }
            Toast.makeText(activity, HouseLanguage.ui("PDF gespeichert"), Toast.LENGTH_LONG).show();
        } catch (Exception error) {
            new AlertDialog.Builder(activity)
                .setTitle(HouseLanguage.ui("PDF nicht gespeichert"))
                .setMessage(error.getMessage())
                .setPositiveButton(HouseLanguage.ui("OK"), null)
                .show();
        } finally {
            // Cleared in every outcome so a later result can never reuse this asset.
            pendingAsset = "";
        }
        return true;
    }

    public void close() {
        if (printView != null) {
            printView.destroy();
            printView = null;
        }
        pendingAsset = "";
    }
}
