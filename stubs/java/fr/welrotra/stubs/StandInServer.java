package fr.welrotra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for Welrotra's two servers, which can't be had here: the document host appli.example
 * (GET serves files from a folder) and the upload host uploads.example (POST
 * /v1/orgs/{org}/files/upload keeps the body in a folder and answers JSON computed from what it
 * received). One HTTPS server on 127.0.0.1:443 with the certificate that the build makes in
 * target/stub-server.p12; the JVM finds it through -Djdk.net.hosts.file and trusts it through
 * javax.net.ssl.trustStore.
 */
public final class StandInServer {
    private static final Pattern UPLOAD = Pattern.compile("^/v1/orgs/([^/]+)/files/upload$");

    /** The running server, for a test that adds a handler of its own. */
    public final HttpsServer server;
    private final Path documents;
    private final Path uploads;

    private StandInServer(HttpsServer server, Path documents, Path uploads) {
        this.server = server;
        this.documents = documents;
        this.uploads = uploads;
    }

    /** Serves GETs from documents and keeps uploads in uploads. */
    public static StandInServer start(Path documents, Path uploads) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("target/stub-server.p12")) {
            keys.load(input, "welrotra".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "welrotra".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        Files.createDirectories(uploads);
        StandInServer standIn = new StandInServer(server, documents, uploads);
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Matcher upload = UPLOAD.matcher(path);
            if ("POST".equals(exchange.getRequestMethod()) && upload.matches()) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                String fileId = UUID.randomUUID().toString();
                Files.write(uploads.resolve(fileId), body);
                String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                String json = "{\"fileId\":\"" + fileId + "\",\"org\":\"" + upload.group(1) + "\",\"size\":" + body.length +
                    ",\"sha256\":\"" + sha256(body) + "\",\"cookie\":\"" + (cookie == null ? "" : cookie.replace("\"", "")) + "\"}";
                send(exchange, 201, "application/json", json.getBytes(StandardCharsets.UTF_8));
                return;
            }
            Path file = documents.resolve(path.substring(1)).normalize();
            if ("GET".equals(exchange.getRequestMethod()) && file.startsWith(documents) && Files.isRegularFile(file)) {
                String type = Files.probeContentType(file);
                send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
                return;
            }
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static String sha256(byte[] body) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(body)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
