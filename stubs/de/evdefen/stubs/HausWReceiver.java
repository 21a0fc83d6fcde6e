/*
 * Stands in for Haus-W's LAN receiver, the Windows partner's end of EvdefenLanClient's protocol
 * under /evdefen-lan/v1 (GET /info, POST /pair, GET /snapshot, POST /pending, GET /result/<id>,
 * POST /ack; JSON bodies with Content-Length; Bearer token after pairing). It keeps its own house
 * document in a file, sends it as an envelope (sourceDevice, appVersion, exportedAt, then the
 * document's keys), holds each received packet as "pending" until the operator types
 * "confirm <id>" or "reject <id>" on standard input (or commits at once with --auto-commit), then
 * takes the received data as its own and answers the result with that stored payload and its
 * sha256; /ack checks that sha256. Events are printed on standard output, one per line.
 * It runs as its own process in the network namespace stubs/hausw-netns.sh makes:
 *   ip netns exec hausw java -cp <test class path> de.evdefen.stubs.HausWReceiver \
 *     --bind 10.231.0.2 --port 54321 --code 123456 --data haus-w.json [--auto-commit] [--lifetime 300]
 * It ends when standard input closes or after --lifetime seconds.
 */
package de.evdefen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * One receiver object holds all protocol state: the single current token and its ten-minute
 * expiry, the packets by pending id, and a map from the client's packetId to that pending id, so a
 * resent /pending returns the first id instead of making a new packet. HTTP handling and the
 * operator's decide both run synchronized on that object, so a decision typed on standard input
 * never interleaves with a request. A new pairing replaces the token, and each commit rewrites the
 * data file, so later snapshots send the received document. Any exception in a request becomes a
 * 400 with a generic error.
 */
public final class HausWReceiver {
    private static final String PREFIX = "/evdefen-lan/v1";
    private static final String LABEL = "Haus-W (Stand-in)";

    private static final class Packet {
        final String payload;
        String status = "pending", stored, storedSha;
        Packet(String payload) { this.payload = payload; }
    }

    private final String code;
    private final File data;
    private final String device;
    private final boolean autoCommit;
    private final Map<String, Packet> packets = new HashMap<>();
    private final Map<String, String> byPacketId = new HashMap<>();
    private String token = "";
    private long expiresAt;

    private HausWReceiver(String code, File data, String device, boolean autoCommit) {
        this.code = code; this.data = data; this.device = device; this.autoCommit = autoCommit;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i++)
            if ("--auto-commit".equals(args[i])) options.put("auto-commit", "true");
            else options.put(args[i].substring(2), args[++i]);
        String code = options.get("code");
        if (code == null || !code.matches("[0-9]{6}")) throw new IllegalArgumentException("--code needs six digits");
        HausWReceiver receiver = new HausWReceiver(code, new File(options.get("data")),
                options.getOrDefault("device", "haus-w-stand-in"), options.containsKey("auto-commit"));
        receiver.document(); // the house document must be readable from the start
        HttpServer server = HttpServer.create(new InetSocketAddress(options.getOrDefault("bind", "10.231.0.2"),
                Integer.parseInt(options.getOrDefault("port", "54321"))), 8);
        server.createContext(PREFIX + "/", receiver::handle);
        server.start();
        long lifetime = Long.parseLong(options.getOrDefault("lifetime", "300"));
        Thread limit = new Thread(() -> {
            try { Thread.sleep(lifetime * 1000); } catch (InterruptedException ignored) {}
            System.exit(0);
        });
        limit.setDaemon(true);
        limit.start();
        System.out.println("READY " + server.getAddress().getPort());
        System.out.flush();
        BufferedReader operator = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = operator.readLine()) != null; ) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2 && ("confirm".equals(parts[0]) || "reject".equals(parts[0])))
                receiver.decide(parts[1], "confirm".equals(parts[0]));
        }
        server.stop(0);
        System.exit(0);
    }

    private static void say(String line) {
        System.out.println(line);
        System.out.flush();
    }

    private JSONObject document() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
    }

    /** The document as an envelope: the three header keys first, then the document's own keys. */
    private String envelope(JSONObject document) throws Exception {
        JSONObject out = new JSONObject();
        out.put("sourceDevice", device).put("appVersion", "1.5.3.0").put("exportedAt", Instant.now().toString());
        for (Iterator<String> keys = document.keys(); keys.hasNext(); ) {
            String key = keys.next();
            out.put(key, document.get(key));
        }
        return out.toString();
    }

    private synchronized void decide(String id, boolean commit) throws Exception {
        Packet packet = packets.get(id);
        if (packet == null || !"pending".equals(packet.status)) { say("unknown " + id); return; }
        if (!commit) { packet.status = "rejected"; say("rejected " + id); return; }
        JSONObject received = new JSONObject(packet.payload);
        for (String header : new String[] {"sourceDevice", "appVersion", "exportedAt"}) received.remove(header);
        Files.write(data.toPath(), received.toString(2).getBytes(StandardCharsets.UTF_8));
        packet.stored = envelope(received);
        packet.storedSha = sha256(packet.stored);
        packet.status = "committed";
        say("committed " + id);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            synchronized (this) {
                String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
                String method = exchange.getRequestMethod();
                JSONObject body = "POST".equals(method)
                        ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        : null;
                if ("GET".equals(method) && "/info".equals(path)) {
                    answer = new JSONObject().put("protocol", 1).put("family", "HAUS").put("deviceLabel", LABEL);
                } else if ("POST".equals(method) && "/pair".equals(path)) {
                    if (!code.equals(body.optString("code"))) {
                        status = 403;
                        answer = new JSONObject().put("error", "Haus-W: Der Verbindungscode passt nicht.");
                    } else if (!"HAUS".equals(body.optString("family"))) {
                        status = 400;
                        answer = new JSONObject().put("error", "Haus-W: Unbekannte Programmfamilie.");
                    } else {
                        byte[] secret = new byte[32];
                        new SecureRandom().nextBytes(secret);
                        StringBuilder hex = new StringBuilder();
                        for (byte b : secret) hex.append(String.format("%02x", b & 255));
                        token = hex.toString();
                        expiresAt = System.currentTimeMillis() + 10 * 60_000;
                        say("paired " + body.optString("deviceLabel"));
                        answer = new JSONObject().put("protocol", 1).put("family", "HAUS").put("token", token)
                                .put("expiresAt", expiresAt).put("deviceLabel", LABEL);
                    }
                } else if (token.isEmpty() || System.currentTimeMillis() >= expiresAt
                        || !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    status = 401;
                    answer = new JSONObject().put("error", "Haus-W: Nicht gekoppelt.");
                } else if ("GET".equals(method) && "/snapshot".equals(path)) {
                    String payload = envelope(document());
                    answer = new JSONObject().put("payload", payload).put("sha256", sha256(payload));
                } else if ("POST".equals(method) && "/pending".equals(path)) {
                    String payload = body.getString("payload");
                    if (!sha256(payload).equals(body.getString("sha256"))) {
                        status = 400;
                        answer = new JSONObject().put("error", "Haus-W: Die Prüfsumme passt nicht.");
                    } else {
                        new JSONObject(payload);
                        String packetId = body.getString("packetId");
                        String id = byPacketId.get(packetId);
                        if (id == null) {
                            id = UUID.randomUUID().toString();
                            byPacketId.put(packetId, id);
                            packets.put(id, new Packet(payload));
                            say("pending " + id);
                            if (autoCommit) decide(id, true);
                        }
                        answer = new JSONObject().put("pendingId", id).put("status", packets.get(id).status);
                    }
                } else if ("GET".equals(method) && path.startsWith("/result/") && packets.containsKey(path.substring(8))) {
                    Packet packet = packets.get(path.substring(8));
                    answer = new JSONObject().put("status", packet.status);
                    if ("committed".equals(packet.status) || "acknowledged".equals(packet.status))
                        answer.put("status", "committed").put("payload", packet.stored).put("sha256", packet.storedSha);
                } else if ("POST".equals(method) && "/ack".equals(path)) {
                    Packet packet = packets.get(body.optString("pendingId"));
                    if (packet == null || packet.storedSha == null || !packet.storedSha.equals(body.optString("sha256"))) {
                        status = 409;
                        answer = new JSONObject().put("error", packet == null || packet.storedSha == null
                                ? "Haus-W: Diese Speicherung ist hier nicht bekannt."
                                : "Haus-W: Die Prüfsumme passt nicht zur Speicherung.");
                        say("ack-refused " + body.optString("pendingId"));
                    } else {
                        packet.status = "acknowledged";
                        say("acknowledged " + body.getString("pendingId"));
                        answer = new JSONObject().put("status", "acknowledged");
                    }
                } else {
                    status = 404;
                    answer = new JSONObject().put("error", "Haus-W: Unbekannte Anfrage.");
                }
            }
        } catch (Exception error) {
            status = 400;
            answer = new JSONObject();
            try { answer.put("error", "Haus-W: Ungültige Anfrage."); } catch (Exception ignored) {}
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    static String sha256(String value) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b & 255));
        return hex.toString();
    }
}
