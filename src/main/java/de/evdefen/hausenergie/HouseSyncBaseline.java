/*
 * Keeps the last confirmed pair of local and remote data sets in one file, as the common reference
 * point for a later three-way comparison. confirm wraps both sets with a format tag, origin and
 * timestamp, and replaces the file atomically. load reads it back into a Snapshot, returns null
 * when no file exists, and reports a damaged file as an IOException.
 */
package de.evdefen.hausenergie;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.json.JSONObject;

/** Confirmed local/remote comparison baseline, stored in a local file. */
public final class HouseSyncBaseline {
    /**
     * Immutable view of one confirmed baseline. The JSON objects are held as parsed, not copied.
     */
    public static final class Snapshot {
        public final JSONObject local;
        public final JSONObject remote;
        public final String origin;
        public final String confirmedAt;

        Snapshot(JSONObject local, JSONObject remote, String origin, String confirmedAt) {
            this.local = local;
            this.remote = remote;
            this.origin = origin;
            this.confirmedAt = confirmedAt;
        }
    }

    private final File file;

    public HouseSyncBaseline(File file) {
        this.file = file;
    }

    public Snapshot load() throws IOException {
        AtomicFile atomic = new AtomicFile(file);
        // Null means no baseline has been confirmed yet. This is different from a file that exists
        // but cannot be read, which throws.
        if (!file.exists() && !new File(file.getPath() + ".bak").exists()) return null;
        try (InputStream input = atomic.openRead()) {
            // Reading and parsing share one fixed byte bound, so a large file fails before it is
            // fully held in memory.
            JSONObject object = HouseJson.object(
                    HouseTransport.utf8(HouseTransport.readBounded(input, 67_174_400)),
                    67_174_400);
            // A wrong or missing format tag throws instead of returning null, so callers do not
            // treat a foreign file as an absent baseline and overwrite it.
            if (!"HOUSE-SYNC-BASELINE-1".equals(object.optString("format"))) {
                throw new IOException("Der bestätigte Vergleichsstand ist ungültig. Er wird nicht überschrieben.");
            }
            return new Snapshot(object.getJSONObject("local"), object.getJSONObject("remote"),
                    object.getString("origin"), object.getString("confirmedAt"));
        } catch (IOException error) {
            throw error;
        } catch (Exception error) {
            throw new IOException("Der bestätigte Vergleichsstand kann nicht gelesen werden. "
                    + "Er wird nicht überschrieben.", error);
        }
    }

    public void confirm(JSONObject local, JSONObject remote, String origin) throws IOException {
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream output = null;
        try {
            if (local == null || remote == null) {
                throw new IOException("Beide bestätigten Datenstände werden benötigt.");
            }
            // Each side is measured on its own against HouseTransport.MAX_DATA_BYTES before the
            // wrapper is built. The wrapper itself is then bounded by the larger fixed limit.
            if (HouseJson.stringify(local).getBytes(StandardCharsets.UTF_8).length
                    > HouseTransport.MAX_DATA_BYTES
                    || HouseJson.stringify(remote).getBytes(StandardCharsets.UTF_8).length
                    > HouseTransport.MAX_DATA_BYTES) {
                throw new IOException("Ein Vergleichsstand ist größer als 32 MB.");
            }
            File directory = file.getParentFile();
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Der bestätigte Vergleichsstand kann nicht gespeichert werden.");
            }
            // confirmedAt is the current moment as an ISO-8601 UTC string from Instant.toString.
            byte[] bytes = HouseJson.stringify(new JSONObject()
                    .put("format", "HOUSE-SYNC-BASELINE-1")
                    .put("confirmedAt", Instant.now().toString())
                    .put("origin", origin)
                    .put("local", local)
                    .put("remote", remote), 67_174_400)
                    .getBytes(StandardCharsets.UTF_8);
            output = atomic.startWrite();
            output.write(bytes);
            atomic.finishWrite(output);
        } catch (Exception error) {
            // failWrite discards the half-written file, so a failed confirm leaves the previous
            // baseline in place.
            if (output != null) atomic.failWrite(output);
            if (error instanceof IOException) throw (IOException) error;
            throw new IOException("Der bestätigte Vergleichsstand kann nicht gespeichert werden.", error);
        }
    }
}
