/*
 * Stands in for Haus-S, the private HTTPS drop HouseSyncUi uploads backups to: an HTTPS server on
 * 127.0.0.1 (free port) with a self-signed certificate made at start by the JDK's keytool into the
 * given directory (SAN IP:127.0.0.1). It takes PUT requests only, checks the configured access
 * ("Bearer <token>", or HTTP Basic user and password), answers 401 without access and 403 with a
 * wrong one, and stores each accepted body as a file (<n>-<last path segment>) in its directory.
 * trustStore() gives the certificate for the side that trusts this server (the test's host).
 */
package de.evdefen.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HausSReceiver implements AutoCloseable {
    private static final char[] PASSWORD = "haus-s-stand-in".toCharArray();
    private final File directory;
    private final String expected;
    private final KeyStore keys;
    private final HttpsServer server;
    private final ExecutorService threads = Executors.newSingleThreadExecutor();
    /** The stored files, in arrival order. */
    public final List<File> stored = Collections.synchronizedList(new ArrayList<>());

    /** Bearer access: user null. Basic access: user and password. */
    public HausSReceiver(File directory, String user, String secret) throws Exception {
        this.directory = directory;
        expected = user == null ? "Bearer " + secret
                : "Basic " + Base64.getEncoder().encodeToString((user + ":" + secret).getBytes(StandardCharsets.UTF_8));
        File store = new File(directory, "haus-s.p12");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IllegalStateException("no " + directory);
        Files.deleteIfExists(store.toPath());
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "haus-s", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (!keytool.waitFor(60, TimeUnit.SECONDS) || keytool.exitValue() != 0)
            throw new IllegalStateException("keytool failed");
        keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, PASSWORD); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 8);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(threads);
        server.createContext("/", exchange -> {
            int status;
            String access = exchange.getRequestHeaders().getFirst("Authorization");
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!"PUT".equals(exchange.getRequestMethod())) status = 405;
            else if (access == null) status = 401;
            else if (!expected.equals(access)) status = 403;
            else {
                String name = new File(exchange.getRequestURI().getPath()).getName();
                File file = new File(directory, (stored.size() + 1) + "-" + (name.isEmpty() ? "upload" : name));
                Files.write(file.toPath(), body);
                stored.add(file);
                status = 201;
            }
            if (status == 401) exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Haus-S\"");
            byte[] answer = (status < 300 ? "gespeichert" : "abgelehnt").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(answer); }
        });
        server.start();
    }

    /** The upload address for a file name, e.g. https://127.0.0.1:PORT/drop/haus.json */
    public String url(String path) { return "https://127.0.0.1:" + server.getAddress().getPort() + "/" + path; }

    /** A key store holding only this server's certificate, for the trusting side. */
    public KeyStore trustStore() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("haus-s", keys.getCertificate("haus-s"));
        return trust;
    }

    @Override public void close() {
        server.stop(0);
        threads.shutdownNow();
    }
}
