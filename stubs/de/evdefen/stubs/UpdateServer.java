/*
 * Stands in for the update server updates.example: it serves one given file at
 * https://updates.example/b-software/updates/ha.apk. It listens on 127.0.0.1:443 (port 443 needs
 * root) with a self-signed certificate for CN/SAN updates.example that keytool makes at test time
 * in target/. The JVM maps updates.example to 127.0.0.1 through -Djdk.net.hosts.file (pom.xml);
 * trust() gives the device's side: a TLS context that trusts this server's certificate.
 */
package de.evdefen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class UpdateServer implements AutoCloseable {
    public static final String PATH = "/b-software/updates/ha.apk";
    private static final char[] PASSWORD = "updates-example".toCharArray();
    private static final File STORE = new File("target/updates-example.p12");
    private final HttpsServer server;
    private final File served;
    private final AtomicInteger downloads = new AtomicInteger();

    /** Starts serving {@code served} at {@link #PATH} on 127.0.0.1:443. */
    public UpdateServer(File served) throws Exception {
        this.served = served;
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(), PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!PATH.equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(404, -1);
            } else if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
            } else {
                byte[] body = Files.readAllBytes(served.toPath());
                downloads.incrementAndGet();
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            }
        }
    }

    /** How many times the file was sent. */
    public int downloads() { return downloads.get(); }

    /** The device's trust in this server: a TLS context whose only trusted certificate is its own. */
    public static SSLContext trust() throws Exception {
        Certificate certificate = keyStore().getCertificate("updates");
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("updates.example", certificate);
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        return context;
    }

    private static boolean made;

    /** The server's key and self-signed certificate, made anew by keytool once per test JVM. */
    private static synchronized KeyStore keyStore() throws Exception {
        if (!made) {
            STORE.getParentFile().mkdirs();
            Files.deleteIfExists(STORE.toPath());
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "updates",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=updates.example", "-ext", "SAN=dns:updates.example",
                    "-storetype", "PKCS12", "-keystore", STORE.getPath(),
                    "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                    .redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes());
            if (process.waitFor() != 0) throw new IOException("keytool: " + output);
            made = true;
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(STORE)) { store.load(in, PASSWORD); }
        return store;
    }

    /** Stops listening; later transfers to updates.example find no server. */
    @Override public void close() { server.stop(0); }
}
