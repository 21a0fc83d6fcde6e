/*
 * Builds HTTPS connections from user-entered addresses and uses them either to PUT a JSON body of
 * at most MAX_DATA_BYTES or to GET an APK of at most MAX_APK_BYTES into memory. Both transfers go
 * through httpsUrl for the address checks and through the private connection helper for timeouts,
 * disabled redirects and an optional Authorization header. Both turn any unaccepted status into a
 * readable IOException through statusError. An upload can be stopped from another thread through a
 * Cancellation, which must be attached before the request starts so that cancel can disconnect it.
 * A download reacts only to thread interruption inside readBounded.
 */
package de.evdefen.hausenergie;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * Transportregeln für HTTPS-Uploads und APK-Downloads mit Größengrenzen und Abbruchprüfung.
 */
public final class HouseTransport {
    public static final int MAX_APK_BYTES = 128 * 1024 * 1024;
    public static final int MAX_DATA_BYTES = 32 * 1024 * 1024;

    private HouseTransport() {}

    public static URL httpsUrl(String raw) throws IOException {
        try {
            // A null address becomes the empty string, which the URL constructor rejects as
            // malformed, so null ends in the "invalid address" message rather than a
            // NullPointerException.
            URL url = new URL(raw == null ? "" : raw.trim());
            // Rejects any scheme other than https, an empty host, embedded user info and any
            // fragment; the query part is left for callers to judge.
            if (!"https".equalsIgnoreCase(url.getProtocol()) || url.getHost().isEmpty() ||
                url.getUserInfo() != null || url.getRef() != null) {
                throw new IOException("Bitte eine HTTPS-Adresse ohne eingebettete Zugangsdaten oder Fragment angeben.");
            }
            return url;
        } catch (MalformedURLException ex) {
            throw new IOException("Die HTTPS-Adresse ist ungültig.", ex);
        }
    }

    public static byte[] readBounded(InputStream input, int limit) throws IOException {
        if (limit < 0) throw new IOException("Ungültige Dateigrenze.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            // Interruption is checked once per chunk, after a read has returned, so a read that is
            // still blocked is not ended by this check.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Abgebrochen.");
            // Written as a subtraction so that size plus count cannot overflow int; with limit 10,
            // 8 bytes kept and a chunk of 3, 8 > 7 throws, while a chunk of 2 passes and reaches
            // exactly the limit.
            if (out.size() > limit - count) {
                throw new IOException("Die Datei überschreitet die erlaubte Größe.");
            }
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    public static String utf8(byte[] bytes) throws IOException {
        try {
            // A fresh decoder reports malformed input as an exception instead of silently
            // inserting replacement characters, which is why this is not new String(bytes, UTF_8).
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException ex) {
            throw new IOException("Die Datei enthält kein gültiges UTF-8.", ex);
        }
    }

    private static HttpsURLConnection connection(String raw, String authorization) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) httpsUrl(raw).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        // Redirects are not followed, so a 3xx response reaches the caller and statusError turns
        // it into an error instead of the request moving silently to another address.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        if (authorization != null && !authorization.isEmpty()) {
            // A CR or LF would let the value start a further header line, so such credentials are
            // refused; a null or empty value sends no Authorization header at all.
            if (authorization.indexOf('\r') >= 0 || authorization.indexOf('\n') >= 0) {
                throw new IOException("Ungültige Zugangsdaten.");
            }
            connection.setRequestProperty("Authorization", authorization);
        }
        return connection;
    }

    public static void uploadHttps(String raw, String authorization, byte[] body) throws IOException {
        // The fresh Cancellation is unreachable by anyone else, so only thread interruption can
        // stop this upload.
        uploadHttps(raw, authorization, body, new Cancellation());
    }

    /**
     * Abbruchsteuerung für laufende HTTP-Operationen. Abbrechen trennt die aktuelle Verbindung.
     */
    public static final class Cancellation {
        /**
         * The connection currently in flight, set by attach and cleared by detach; it is guarded
         * by the object's lock, like the flag.
         */
        private HttpsURLConnection active;
        private boolean canceled;

        /**
         * May be called from any thread; disconnecting the attached connection ends a write or
         * response read in progress, and the flag stays set, so every later attach or check on
         * this instance fails.
         */
        public synchronized void cancel() {
            canceled = true;
            if (active != null) active.disconnect();
        }

        private synchronized void attach(HttpsURLConnection connection) throws IOException {
            if (canceled) throw new InterruptedIOException("Abgebrochen.");
            active = connection;
        }

        private synchronized void check() throws IOException {
            if (canceled || Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Abgebrochen.");
            }
        }

        private synchronized void detach() {
            active = null;
        }
    }

    /**
     * Nur 2xx bedeutet, dass der Server den Upload tatsächlich angenommen hat.
     */
    public static void uploadHttps(String raw, String authorization, byte[] body, Cancellation cancellation)
        throws IOException {
        if (body == null || body.length == 0 || body.length > MAX_DATA_BYTES) {
            throw new IOException("Die Sicherung ist leer oder größer als 32 MB.");
        }
        HttpsURLConnection connection = connection(raw, authorization);
        try {
            // Attaching before the first check closes the gap: a cancel that comes before attach
            // makes attach throw, and a cancel that comes after it disconnects this very
            // connection.
            cancellation.attach(connection);
            cancellation.check();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Fixed-length streaming sends the body as it is written instead of buffering all of
            // it, and exactly body.length bytes must then be written.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                // Writes in 8192-byte slices so cancellation is checked between them; a 20000-byte
                // body goes out as 8192, 8192 and 3616 bytes.
                for (int offset = 0; offset < body.length; offset += 8192) {
                    cancellation.check();
                    output.write(body, offset, Math.min(8192, body.length - offset));
                }
                output.flush();
            }
            int code = connection.getResponseCode();
            // Anything outside 200 to 299 is a failure, including 3xx because redirects are
            // switched off.
            if (code < 200 || code >= 300) throw statusError(code);
        } finally {
            // Disconnect runs before detach, so a cancel arriving in between only repeats the
            // disconnect on a connection that is already closed.
            connection.disconnect();
            cancellation.detach();
        }
    }

    public static byte[] downloadApk(String raw) throws IOException {
        HttpsURLConnection connection = connection(raw, null);
        try {
            connection.setRequestMethod("GET");
            int code = connection.getResponseCode();
            if (code != HttpsURLConnection.HTTP_OK) throw statusError(code);
            // The length is -1 when the server declares none; that passes this check, and
            // readBounded still stops at the same cap while streaming.
            long declared = connection.getContentLengthLong();
            if (declared > MAX_APK_BYTES) throw new IOException("Die APK ist größer als 128 MB.");
            try (InputStream input = connection.getInputStream()) {
                return readBounded(input, MAX_APK_BYTES);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw statusError(code); 401
     * and 403 get an access hint, 3xx a hint to enter the final address, and every other code is
     * reported as it is.
     */
    private static IOException statusError(int code) {
        if (code == HttpsURLConnection.HTTP_UNAUTHORIZED || code == HttpsURLConnection.HTTP_FORBIDDEN) {
            return new IOException("Der Server hat den Zugriff abgelehnt (HTTP " + code + "). Zugang und Berechtigung prüfen.");
        }
        if (code >= 300 && code < 400) {
            return new IOException("Weiterleitungen werden nicht übernommen. Bitte die endgültige HTTPS-Adresse eintragen.");
        }
        return new IOException("Der Server meldet HTTP " + code + ". Es wurde kein erfolgreicher Transfer bestätigt.");
    }
}
