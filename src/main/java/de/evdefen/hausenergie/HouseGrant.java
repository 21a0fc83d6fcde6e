/*
 * Accepts a signed grant only when every check passes and returns its grant and installation ids.
 * verify parses the envelope with the strict EnvelopeParser and requires exactly its three keys.
 * It then checks an RSA SHA-256 signature over the UTF-8 bytes of payloadJson, validates the
 * payload fields and the installation match (a UUID equal to the given id, or "*"). Finally it
 * requires payloadJson to equal a canonical rebuild of the same values. Format failures throw the
 * shared invalid() exception and an installation mismatch has its own message; signature API
 * errors propagate unchanged.
 */
package de.evdefen.hausenergie;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

final class HouseGrant {
    final String grantId;
    final String installationId;
    /**
     * Serialized again by JSONObject, so it need not match the text that was passed in.
     */
    final String envelopeJson;

    private HouseGrant(String grantId, String installationId, String envelopeJson) {
        this.grantId = grantId;
        this.installationId = installationId;
        this.envelopeJson = envelopeJson;
    }

    static HouseGrant verify(String json, PublicKey key, String platform, String installationId) throws Exception {
        // The size limit is checked in UTF-8 bytes before any parsing.
        if (json == null || json.getBytes(StandardCharsets.UTF_8).length > 65536 || key == null) throw invalid();
        JSONObject envelope = new EnvelopeParser(json).parse();
        requireKeys(envelope, "format", "payloadJson", "signature");
        if (!"haus-grant-v1".equals(envelope.get("format"))
                || !(envelope.get("payloadJson") instanceof String)
                || !(envelope.get("signature") instanceof String)) throw invalid();
        String payloadJson = envelope.getString("payloadJson");
        String signatureText = envelope.getString("signature");
        byte[] signature;
        try { signature = Base64.getDecoder().decode(signatureText); }
        catch (IllegalArgumentException error) { throw invalid(); }
        // Re-encoding must give back the exact input, which rejects non-canonical Base64: "QQ"
        // decodes to one byte but re-encodes as "QQ==", so it fails.
        if (!Base64.getEncoder().encodeToString(signature).equals(signatureText)) throw invalid();
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        // The signature covers the raw payload string, so it is checked before the payload is
        // parsed.
        verifier.update(payloadJson.getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(signature)) throw invalid();
        JSONObject payload = new JSONObject(payloadJson);
        requireKeys(payload, "schemaVersion", "family", "platform", "grantId", "issuedAtUtcMs",
            "rights", "subject", "installationId");
        // schemaVersion must be an Integer equal to 1, so a number parsed as 1.0 fails.
        if (!(payload.get("schemaVersion") instanceof Integer)
                || payload.getInt("schemaVersion") != 1
                || !"Haus".equals(payload.get("family"))
                || !platform.equals(payload.get("platform"))
                || !"full".equals(payload.get("rights"))
                || !"ich".equals(payload.get("subject"))
                || !(payload.get("issuedAtUtcMs") instanceof Number)) throw invalid();
        Object issued = payload.get("issuedAtUtcMs");
        // Only Integer or Long pass, so fractional values are rejected before getLong could
        // truncate them.
        if (!(issued instanceof Integer) && !(issued instanceof Long)) throw invalid();
        long issuedAt = payload.getLong("issuedAtUtcMs");
        if (issuedAt <= 0) throw invalid();
        String grantId = payload.getString("grantId");
        String installation = payload.getString("installationId");
        if (!isUuid(grantId) || (!"*".equals(installation) && !isUuid(installation))) throw invalid();
        // An installation other than "*" must equal the caller's id.
        if (!"*".equals(installation) && !installation.equals(installationId))
            throw new IllegalArgumentException("Diese Freischaltung gehört zu einer anderen Installation.");
        // The signed payload must match its canonical serialization exactly.
        String canonical = "{\"schemaVersion\":1,\"family\":\"Haus\",\"platform\":\"" + platform
            + "\",\"grantId\":\"" + grantId + "\",\"issuedAtUtcMs\":" + issuedAt
            + ",\"rights\":\"full\",\"subject\":\"ich\",\"installationId\":\"" + installation + "\"}";
        // Values are inserted verbatim, so any extra whitespace, another key order or escaped
        // characters in the signed text make this comparison fail.
        if (!canonical.equals(payloadJson)) throw invalid();
        return new HouseGrant(grantId, installation, envelope.toString());
    }

    static boolean isUuid(String value) {
        // The round trip accepts only the lower-case 36-character form; fromString also reads
        // "1-1-1-1-1" or upper-case digits, but those print differently and are rejected.
        try { return value != null && UUID.fromString(value).toString().equals(value); }
        catch (Exception ignored) { return false; }
    }

    // Strict parser for a flat object of string values; rejects duplicate keys and trailing data.
    private static final class EnvelopeParser {
        private final String input;
        /**
         * Index of the next unread character, moved forward by every helper.
         */
        private int position;

        EnvelopeParser(String input) { this.input = input; }

        JSONObject parse() throws Exception {
            JSONObject result = new JSONObject();
            Set<String> keys = new HashSet<>();
            expect('{'); space();
            // An empty object parses here, but requireKeys later rejects it.
            if (take('}')) { space(); if (position != input.length()) throw invalid(); return result; }
            while (true) {
                // A repeated key fails at once, so no key can overwrite an earlier one.
                String key = string(); if (!keys.add(key)) throw invalid();
                // Each value must itself be a quoted string; numbers, arrays or nested objects
                // fail in expect.
                expect(':'); result.put(key, string()); space();
                if (take('}')) break; expect(',');
            }
            // Only whitespace may follow the closing brace.
            space(); if (position != input.length()) throw invalid(); return result;
        }

        private void space() {
            while (position < input.length() && " \t\r\n".indexOf(input.charAt(position)) >= 0) position++;
        }
        private boolean take(char c) {
            if (position < input.length() && input.charAt(position) == c) { position++; return true; }
            return false;
        }
        /**
         * Skips leading whitespace before demanding the character.
         */
        private void expect(char c) { space(); if (!take(c)) throw invalid(); }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (position < input.length()) {
                char c = input.charAt(position++);
                if (c == '"') return out.toString();
                // Unescaped control characters below 0x20 are not allowed inside strings.
                if (c < 0x20) throw invalid();
                if (c != '\\') { out.append(c); continue; }
                if (position == input.length()) throw invalid();
                char escaped = input.charAt(position++);
                if (escaped == '"' || escaped == '\\' || escaped == '/') out.append(escaped);
                else if (escaped == 'b') out.append('\b');
                else if (escaped == 'f') out.append('\f');
                else if (escaped == 'n') out.append('\n');
                else if (escaped == 'r') out.append('\r');
                else if (escaped == 't') out.append('\t');
                else if (escaped == 'u') {
                    if (position + 4 > input.length()) throw invalid();
                    int value = 0;
                    for (int i = 0; i < 4; i++) {
                        int digit = "0123456789abcdef".indexOf(Character.toLowerCase(input.charAt(position++)));
                        if (digit < 0) throw invalid();
                        value = value * 16 + digit;
                    }
                    out.append((char) value);
                } else throw invalid();
            }
            // Reached only when the input ends before the closing quote.
            throw invalid();
        }
    }

    static void requireKeys(JSONObject json, String... keys) {
        Set<String> expected = new HashSet<>(java.util.Arrays.asList(keys));
        Set<String> actual = new HashSet<>();
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) actual.add(iterator.next());
        // Set equality means both missing and extra keys fail.
        if (!actual.equals(expected)) throw invalid();
    }
    /**
     * Returns rather than throws, so each caller writes throw invalid() and the compiler sees the
     * exit.
     */
    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Die Freischaltungsdatei ist ungültig oder wurde verändert.");
    }
}
