package de.evdefen.hausenergie;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/** Local Haus-A/Haus-W baselines used for conflict-proof two-way synchronisation. */
public final class HousePartnerState {
    private HousePartnerState() {}

    /** Exact shared business baseline only; files without a source marker cannot
     *  identify a common ancestor and must reach import only through the manual preview. */
    public static HouseSyncBaseline baseline(Context c, JSONObject remote) throws Exception {
        return new HouseSyncBaseline(file(c, remote));
    }

    /**
     * Throws IOException when sourceDevice is missing or empty. Otherwise the file name is the
     * SHA-256 of "HAUS|" plus the device id: 32 bytes become 64 hex digits plus ".json".
     */
    public static File file(Context c, JSONObject remote) throws Exception {
        String source = remote.optString("sourceDevice", "");
        if (source.isEmpty()) {
            // Older Haus-A/Haus-W files cannot identify a common ancestor. Keep them
            // importable, but never mistake the unknown document for an old baseline.
            throw new IOException("Diese ältere Datei enthält keine Gerätekennung. Die Daten können weiterhin mit Konfliktvorschau importiert werden.");
        }
        byte[] d = MessageDigest.getInstance("SHA-256")
                .digest(("HAUS|" + source).getBytes(StandardCharsets.UTF_8));
        StringBuilder h = new StringBuilder();
        // The mask turns each byte into 0..255, so every byte yields exactly two digits, e.g. -1
        // becomes "ff".
        for (byte b : d) h.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return new File(new File(c.getFilesDir(), "haus-partner-baselines"), h + ".json");
    }

    /**
     * Only these keys are compared, so metadata such as sourceDevice never counts as a difference.
     * Absent keys are left out rather than stored as null.
     */
    private static JSONObject business(JSONObject full) throws Exception {
        JSONObject out = new JSONObject();
        String[] keys = {"meters", "readings", "meterChanges", "openingBalances",
                "oilDeliveries", "tankReadings", "pvMonths", "config", "equipment"};
        for (String k : keys) if (full.has(k)) out.put(k, full.get(k));
        return out;
    }

    /**
     * Counts only conflict, missing and new entries. A result of 0 means the business data of both
     * documents matches.
     */
    public static int differences(JSONObject baseline, JSONObject current) throws Exception {
        HouseSyncDiff.Result r = HouseSyncDiff.compare(business(baseline), business(current), null, null);
        return r.count(HouseSyncDiff.CONFLICT) + r.count(HouseSyncDiff.MISSING) + r.count(HouseSyncDiff.NEW);
    }
}
