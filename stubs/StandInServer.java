/*
 * STAND-IN for the app's own server, https://app.gostumblr.com, which can't be had here: JDK only,
 * on 127.0.0.1:443, serving what the app calls: the inbox, the latest release and its APK.
 * inbox.tsv, read on every poll: a device token alone, or token, id, kind, created_at, path, title
 * and body, tab-separated. The release folder: release.properties (tag, notes) and app.apk,
 * published at start, its size measured then.
 * Start: java stubs/StandInServer.java <keystore.p12> <password> <inbox.tsv> <release folder>
 */
package io.ellelio.gostumblr.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    private final HttpsServer server;
    private final Path inbox;
    private final Path apk;
    private final String tag;
    private final String notes;
    private final long size;

    public StandInServer(Path keystore, char[] password, Path inbox, Path releaseDir) throws Exception {
        Properties release = new Properties();
        try (Reader r = Files.newBufferedReader(releaseDir.resolve("release.properties"))) {
            release.load(r);
        }
        this.inbox = inbox;
        this.apk = releaseDir.resolve("app.apk");
        this.tag = release.getProperty("tag");
        this.notes = release.getProperty("notes", "");
        this.size = Files.size(apk);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/v1/notifications/inbox", this::inbox);
        server.createContext("/api/v1/app/latest", this::latest);
        server.createContext("/api/v1/app/download", this::download);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** 404 for an unknown token; else the token's items created after the cursor, oldest first. */
    private void inbox(HttpExchange ex) throws IOException {
        String token = ex.getRequestHeaders().getFirst("X-Device-Token");
        String query = ex.getRequestURI().getRawQuery();
        Instant after = query != null && query.startsWith("after=")
                ? instant(URLDecoder.decode(query.substring(6), StandardCharsets.UTF_8)) : null;
        boolean known = false;
        List<String[]> items = new ArrayList<>();
        for (String line : Files.readAllLines(inbox)) {
            String[] f = line.split("\t", -1);
            if (!f[0].equals(token)) continue;
            known = true;
            if (f.length == 7 && (after == null || instant(f[3]).isAfter(after))) items.add(f);
        }
        if (!known) {
            send(ex, 404, "{\"error\":\"unknown device\"}");
            return;
        }
        items.sort(Comparator.comparing(f -> instant(f[3])));
        StringBuilder json = new StringBuilder("{\"items\":[");
        for (String[] f : items) {
            if (json.charAt(json.length() - 1) == '}') json.append(',');
            json.append("{\"id\":").append(quote(f[1]))
                    .append(",\"kind\":").append(quote(f[2]))
                    .append(",\"created_at\":").append(quote(f[3]))
                    .append(",\"path\":").append(quote(f[4]))
                    .append(",\"title\":").append(quote(f[5]))
                    .append(",\"body\":").append(quote(f[6])).append('}');
        }
        send(ex, 200, json.append("],\"now\":").append(quote(Instant.now().toString())).append('}').toString());
    }

    private void latest(HttpExchange ex) throws IOException {
        String url = "https://" + ex.getRequestHeaders().getFirst("Host") + "/api/v1/app/download";
        send(ex, 200, "{\"tag\":" + quote(tag) + ",\"notes\":" + quote(notes) + ",\"size\":" + size
                + ",\"url\":" + quote(url) + "}");
    }

    private void download(HttpExchange ex) throws IOException {
        send(ex, 200, Files.readAllBytes(apk));
    }

    private static Instant instant(String iso) {
        return OffsetDateTime.parse(iso).toInstant();
    }

    /** A JSON string; the data's fields hold no tab, line break or other control character. */
    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        send(ex, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        new StandInServer(Paths.get(args[0]), args[1].toCharArray(), Paths.get(args[2]), Paths.get(args[3]));
    }
}
