/*
 * A client for a small HTTP/1.1 JSON API under a fixed path prefix on a private IPv4 host in the
 * local network. The constructor checks the base URL, program family and device label, then builds
 * the address from the four octets without any name lookup. pair() trades a six-digit code for a
 * bearer token with a deadline, and readSnapshot, submit, status and ack refuse to run without it.
 * Every call goes through request(), which opens a new socket, writes a hand-built request and
 * parses the reply with strict size, length and content-type limits. The public request methods
 * are synchronized, while close() is not, so it can run from another thread, clear the token and
 * abort the socket in use through the volatile fields.
 */
package de.evdefen.sharedlan;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public final class EvdefenLanClient implements Closeable {
    /**
     * 67108864 is 64 MiB, the cap on a payload's UTF-8 byte length. Whole request and response
     * bodies may reach 2 * MAX_BYTES + 4096, leaving room beyond the payload for JSON escaping and
     * the other fields.
     */
    public static final int MAX_BYTES = 67108864;
    private static final String PREFIX = "/evdefen-lan/v1";
    private final String host;
    private final int port;
    private final InetAddress address;
    private final String family;
    private final String deviceLabel;
    /**
     * An empty token means unpaired; request() refuses every non-pairing call while it is empty or
     * past expiresAt.
     */
    private volatile String token = "";
    /**
     * Deadline in epoch milliseconds, taken from the pairing response.
     */
    private volatile long expiresAt;
    /**
     * Set only while request() has a socket open, so close() can abort a blocking connect or read.
     */
    private volatile Socket activeSocket;
    /**
     * Set by close() and never cleared; request() and pair() check it so a closed client cannot be
     * reused or re-paired.
     */
    private volatile boolean closed;

    public EvdefenLanClient(final String baseUrl, final String family, final String deviceLabel) throws IOException {
        this(baseUrl, family, deviceLabel, false);
    }

    /**
     * allowLoopback additionally admits 127.x.x.x hosts; the single-URL constructor passes false.
     */
    public EvdefenLanClient(final String baseUrl, final String family, final String deviceLabel,
                     final boolean allowLoopback) throws IOException {
        try {
            // The 256-character cap bounds the input before URI parsing; null is rejected here
            // too.
            if (baseUrl == null || baseUrl.length() > 256) throw new IOException("Lokale WLAN-Adresse fehlt.");
            final URI uri = new URI(baseUrl);
            host = uri.getHost();
            // Only plain http with no user info, query or fragment, and a path that is empty or
            // "/". A missing host (getHost() returns null) also fails, because privateIPv4 rejects
            // null.
            if (!"http".equals(uri.getScheme()) || uri.getUserInfo() != null ||
                    uri.getQuery() != null || uri.getFragment() != null ||
                    (!uri.getPath().isEmpty() && !"/".equals(uri.getPath())) ||
                    !privateIPv4(host, allowLoopback)) {
                throw new IOException("Nur private IPv4-WLAN-Adressen sind erlaubt.");
            }
            // URI.getPort() returns -1 when the URL names no port, so 80 is used then.
            port = uri.getPort() == -1 ? 80 : uri.getPort();
            if (port < 1 || port > 65535) throw new IOException("Ungültiger lokaler Port.");
            // List.contains returns false for a null family, so null is rejected as unknown.
            if (!Arrays.asList("VM", "MW", "HAUS", "T").contains(family)) {
                throw new IOException("Unbekannte Programmfamilie.");
            }
            // (?s) lets . match line breaks, so a control character 0x00 to 0x1f anywhere in the
            // label is caught, not only on the first line.
            if (deviceLabel == null || deviceLabel.trim().isEmpty() || deviceLabel.length() > 128 ||
                    deviceLabel.matches("(?s).*[\\x00-\\x1f].*")) {
                throw new IOException("Ungültiger Gerätename.");
            }
            this.family = family;
            this.deviceLabel = deviceLabel;
            // privateIPv4 has already proved four decimal octets of at most 255, so the indexing
            // and parsing here cannot fail. The (byte) cast keeps the bit pattern, e.g. 192
            // becomes -64, which getByAddress reads as 192.
            final String[] parts = host.split("\\.");
            final byte[] bytes = new byte[4];
            for (int i = 0; i < 4; i++) bytes[i] = (byte) Integer.parseInt(parts[i]);
            address = InetAddress.getByAddress(bytes);
        } catch (final IOException exception) {
            throw exception;
        } catch (final Exception exception) {
            throw new IOException("Ungültige lokale WLAN-Adresse.", exception);
        }
    }

    public static boolean privateIPv4(final String value, final boolean allowLoopback) {
        if (value == null || !value.matches("(?:0|[1-9][0-9]{0,2})(?:\\.(?:0|[1-9][0-9]{0,2})){3}")) return false;
        final String[] parts = value.split("\\.");
        final int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            octets[i] = Integer.parseInt(parts[i]);
            if (octets[i] > 255) return false;
        }
        return octets[0] == 10 || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31) ||
                (octets[0] == 192 && octets[1] == 168) || (allowLoopback && octets[0] == 127);
    }

    /**
     * Returns 64 lowercase hex characters; item & 255 makes each byte unsigned, so -1 prints as
     * "ff". A null value ends up wrapped as an IOException.
     */
    public static String sha256(final String value) throws IOException {
        try {
            final byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            final StringBuilder result = new StringBuilder(64);
            for (final byte item : bytes) result.append(String.format(Locale.ROOT, "%02x", item & 255));
            return result.toString();
        } catch (final Exception exception) {
            throw new IOException("Prüfsumme nicht verfügbar.", exception);
        }
    }

    /**
     * Passes pairing=true, so no token is needed and no Authorization header is sent.
     */
    public synchronized JSONObject info() throws IOException { return request("GET", "/info", null, true); }

    /**
     * The response must report protocol 1, the same family, a 64-character lowercase hex token and
     * an expiresAt still in the future; otherwise nothing is stored.
     */
    public synchronized JSONObject pair(final String code) throws IOException {
        try {
            if (code == null || !code.matches("[0-9]{6}")) {
                throw new IOException("Der Verbindungscode hat sechs Ziffern.");
            }
            final JSONObject body = new JSONObject();
            body.put("code", code);
            body.put("family", family);
            body.put("deviceLabel", deviceLabel);
            final JSONObject result = request("POST", "/pair", body, true);
            final String value = result.getString("token");
            if (result.getInt("protocol") != 1 || !family.equals(result.getString("family")) ||
                    !value.matches("[a-f0-9]{64}")) {
                throw new IOException("Unpassende lokale Kopplung.");
            }
            final long deadline = result.getLong("expiresAt");
            if (deadline <= System.currentTimeMillis()) {
                throw new IOException("Die WLAN-Sitzung ist abgelaufen.");
            }
            // Checked after the network round trip, so a close() that ran during the request
            // leaves the client unpaired.
            if (closed) throw new IOException("WLAN-Verbindung wurde beendet.");
            token = value;
            expiresAt = deadline;
            // A new object is returned instead of the server's result, so the token never reaches
            // the caller.
            final JSONObject ready = new JSONObject();
            ready.put("protocol", 1);
            ready.put("family", family);
            ready.put("deviceLabel", result.getString("deviceLabel"));
            ready.put("expiresAt", deadline);
            return ready;
        } catch (final IOException exception) {
            throw exception;
        } catch (final Exception exception) {
            throw new IOException("WLAN-Kopplung fehlgeschlagen.", exception);
        }
    }

    /**
     * Returns the payload only after checkedPayload has matched it against its SHA-256.
     */
    public synchronized String readSnapshot() throws IOException {
        return checkedPayload(request("GET", "/snapshot", null, false));
    }

    public synchronized JSONObject submit(final String payload) throws IOException {
        // A random UUID string is 36 characters of hex digits and hyphens, so it passes the
        // packetId pattern.
        return submit(payload, UUID.randomUUID().toString());
    }

    public synchronized JSONObject submit(final String payload, final String packetId) throws IOException {
        try {
            // The size check counts UTF-8 bytes, not chars, so it matches the limit checkedPayload
            // applies.
            if (payload == null || payload.isEmpty() ||
                    payload.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES ||
                    packetId == null || !packetId.matches("[a-zA-Z0-9_-]{8,128}")) {
                throw new IOException("Ungültiges Datenpaket.");
            }
            final JSONObject envelope = new JSONObject();
            envelope.put("payload", payload);
            // The hash is computed over the same string placed in "payload".
            envelope.put("sha256", sha256(payload));
            envelope.put("packetId", packetId);
            return request("POST", "/pending", envelope, false);
        } catch (final IOException exception) {
            throw exception;
        } catch (final Exception exception) {
            throw new IOException("Datenpaket konnte nicht angeboten werden.", exception);
        }
    }

    public synchronized JSONObject status(final String pendingId) throws IOException {
        try {
            // Validating pendingId before concatenating it into the path keeps it to one segment
            // with no slash, query or dot-only segment.
            if (pendingId == null || !pendingId.matches("[a-zA-Z0-9_-]{8,128}")) {
                throw new IOException("Ungültige Vorschaukennung.");
            }
            final JSONObject result = request("GET", "/result/" + pendingId, null, false);
            // Only committed results are checked; a hash mismatch throws, otherwise the checked
            // payload is discarded and the full result returned.
            if ("committed".equals(result.optString("status"))) checkedPayload(result);
            return result;
        } catch (final IOException exception) {
            throw exception;
        } catch (final Exception exception) {
            throw new IOException("Der Speicherstatus konnte nicht gelesen werden.", exception);
        }
    }

    public synchronized JSONObject ack(final String pendingId, final String payloadSha256) throws IOException {
        try {
            // The hash must be lowercase hex, the same form sha256() produces.
            if (pendingId == null || !pendingId.matches("[a-zA-Z0-9_-]{8,128}") ||
                    payloadSha256 == null || !payloadSha256.matches("[a-f0-9]{64}")) {
                throw new IOException("Ungültige Speicherbestätigung.");
            }
            final JSONObject body = new JSONObject();
            body.put("pendingId", pendingId);
            body.put("sha256", payloadSha256);
            return request("POST", "/ack", body, false);
        } catch (final IOException exception) {
            throw exception;
        } catch (final Exception exception) {
            throw new IOException("Speicherbestätigung fehlgeschlagen.", exception);
        }
    }

    /**
     * A missing payload or sha256 field makes getString throw, which is wrapped below. The payload
     * must be non-empty, within MAX_BYTES, and hash to exactly the declared lowercase digest.
     */
    private static String checkedPayload(final JSONObject envelope) throws IOException {
        try {
            final String payload = envelope.getString("payload");
            final String expected = envelope.getString("sha256");
            if (payload.isEmpty() || payload.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES ||
                    !expected.matches("[a-f0-9]{64}") || !sha256(payload).equals(expected)) {
                throw new IOException("Die Datenprüfsumme stimmt nicht.");
            }
            return payload;
        } catch (final IOException exception) {
            throw exception;
        } catch (final Exception exception) {
            throw new IOException("Die lokale Datenantwort ist ungültig.", exception);
        }
    }

    private JSONObject request(final String method, final String path, final JSONObject body,
                               final boolean pairing) throws IOException {
        try {
            if (closed) throw new IOException("WLAN-Verbindung wurde beendet.");
            // Non-pairing calls need a token and a current time strictly before expiresAt.
            if (!pairing && (token.isEmpty() || System.currentTimeMillis() >= expiresAt)) {
                throw new IOException("Bitte zuerst koppeln.");
            }
            final byte[] bytes = body == null ? new byte[0]
                    : body.toString().getBytes(StandardCharsets.UTF_8);
            if (bytes.length > 2 * MAX_BYTES + 4096) throw new IOException("Datenpaket ist zu groß.");
            // Connection: close makes the server end the connection after one response, and each
            // request uses its own socket.
            final StringBuilder request = new StringBuilder(method + ' ' + PREFIX + path + " HTTP/1.1\r\n" +
                    "Host: " + host + ":" + port + "\r\nConnection: close\r\n");
            if (!pairing) request.append("Authorization: Bearer ").append(token).append("\r\n");
            // Content-Type and Content-Length are only sent with a body, so GET requests carry
            // neither.
            if (body != null) {
                request.append("Content-Type: application/json\r\nContent-Length: ").append(bytes.length)
                        .append("\r\n");
            }
            request.append("\r\n");
            // try-with-resources closes the socket on every path, and the finally clears
            // activeSocket so close() never touches a finished socket.
            try (final Socket socket = new Socket()) {
                activeSocket = socket;
                // Re-checked after publishing the socket: if close() ran just before activeSocket
                // was set, this catches it; if it runs after, it closes this socket.
                if (closed) throw new IOException("WLAN-Verbindung wurde beendet.");
                // 5 s connect timeout; the 30 s timeout applies to each blocking read, not the
                // whole response.
                socket.connect(new InetSocketAddress(address, port), 5000);
                socket.setSoTimeout(30000);
                final OutputStream output = socket.getOutputStream();
                output.write(request.toString().getBytes(StandardCharsets.US_ASCII));
                output.write(bytes);
                output.flush();
                final InputStream input = new BufferedInputStream(socket.getInputStream());
                final ByteArrayOutputStream raw = new ByteArrayOutputStream();
                // Read byte by byte until the CR LF CR LF that ends the header block.
                int newlines = 0;
                // newlines counts how much of CR LF CR LF has matched; any other byte resets it,
                // and a stray CR restarts at 1. For "\r\r\n\r\n" the count goes 1, 1, 2, 3, 4.
                while (newlines < 4) {
                    final int value = input.read();
                    if (value < 0) throw new IOException("Die lokale Antwort wurde unterbrochen.");
                    // Checked before each write, so headers beyond 8192 bytes fail.
                    if (raw.size() >= 8192) throw new IOException("Die lokalen Antwortheader sind zu groß.");
                    raw.write(value);
                    if ((newlines == 0 || newlines == 2) && value == '\r') newlines++;
                    else if ((newlines == 1 || newlines == 3) && value == '\n') newlines++;
                    else newlines = value == '\r' ? 1 : 0;
                }
                // The trailing empty strings from the final CR LF CR LF are dropped by split.
                final String[] header = new String(raw.toByteArray(), StandardCharsets.US_ASCII).split("\r\n");
                if (!header[0].matches("HTTP/1\\.[01] [0-9]{3}(?: .*)?")) {
                    throw new IOException("Ungültige lokale HTTP-Antwort.");
                }
                // "HTTP/1.x " is nine characters, so indexes 9 to 12 are the three status digits
                // the regex guaranteed.
                final int statusCode = Integer.parseInt(header[0].substring(9, 12));
                boolean json = false;
                int contentLength = -1;
                for (int i = 1; i < header.length; i++) {
                    final int separator = header[i].indexOf(':');
                    // Lines without a colon, or starting with one, are skipped.
                    if (separator < 1) continue;
                    final String name = header[i].substring(0, separator).trim().toLowerCase(Locale.ROOT);
                    final String value = header[i].substring(separator + 1).trim();
                    if ("content-length".equals(name)) {
                        // A second Content-Length is rejected even if equal. Up to ten digits are
                        // parsed as a long so the cap check runs before the int cast cannot
                        // overflow.
                        if (contentLength != -1 || !value.matches("[0-9]{1,10}")) {
                            throw new IOException("Ungültige lokale Antwortlänge.");
                        }
                        final long longLength = Long.parseLong(value);
                        if (longLength > 2L * MAX_BYTES + 4096L) throw new IOException("Die Antwort ist zu groß.");
                        contentLength = (int) longLength;
                    }
                    // Any Transfer-Encoding is rejected because the body is read only by
                    // Content-Length.
                    if ("transfer-encoding".equals(name)) {
                        throw new IOException("Chunked-Antworten werden nicht verwendet.");
                    }
                    if ("content-type".equals(name)) {
                        // startsWith accepts parameters such as "; charset=utf-8"; if the header
                        // repeats, the last one decides.
                        json = value.toLowerCase(Locale.ROOT).startsWith("application/json");
                    }
                }
                // Both are required even for error statuses, since the error text is read from the
                // JSON body.
                if (contentLength < 0 || !json) {
                    throw new IOException("Eine vollständige lokale JSON-Antwort fehlt.");
                }
                final byte[] responseBytes = new byte[contentLength];
                // read may return fewer bytes than asked for, so this loops until contentLength
                // bytes are in.
                for (int offset = 0; offset < contentLength;) {
                    final int read = input.read(responseBytes, offset, contentLength - offset);
                    if (read < 0) throw new IOException("Die lokale Antwort ist unvollständig.");
                    offset += read;
                }
                // The REPORT actions make malformed UTF-8 throw instead of being silently
                // replaced.
                final String responseBody = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(responseBytes)).toString();
                final JSONObject result = new JSONObject(responseBody);
                if (statusCode < 200 || statusCode >= 300) {
                    // A 403 carrying {"error":"x"} yields the message "x (403)"; without an error
                    // field the default text is used.
                    throw new IOException(result.optString("error", "WLAN-Anfrage fehlgeschlagen.") +
                            " (" + statusCode + ")");
                }
                return result;
            } finally { activeSocket = null; }
        } catch (final IOException exception) {
            throw exception;
        } catch (final Exception exception) {
            throw new IOException("Die lokale WLAN-Antwort ist ungültig.", exception);
        }
    }

    @Override
    public void close() {
        token = "";
        expiresAt = 0;
        closed = true;
        final Socket socket = activeSocket;
        if (socket != null) try { socket.close(); } catch (final IOException ignored) {}
    }
}
