// Stand-in for the release server, which can't be reached from here: serves the release JARs in a
// folder laid out as <folder>/<modid>/<version>/<file>.jar through the schema-2 API that the
// updater reads. Three-part versions are stable releases and four-part versions testing builds.
// It speaks HTTPS with the key in javax.net.ssl.keyStore (stubs/release-server.p12, for 127.0.0.1,
// localhost and updates.example).
package dev.tc4.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import javax.net.ssl.SSLContext;

public final class ReleaseServer {
    private static final String DOWNLOADS = "/download/files/releases/";
    private static final Comparator<String> NUMERIC = Comparator.comparing(
            version -> Arrays.stream(version.split("\\.")).mapToInt(Integer::parseInt).toArray(), Arrays::compare);

    private ReleaseServer() {}

    /** Usage: ReleaseServer RELEASES_FOLDER PORT. Serves until the process is stopped. */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: ReleaseServer RELEASES_FOLDER PORT");
            System.exit(2);
        }
        var server = start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("Release server on https://127.0.0.1:" + server.getAddress().getPort() + "/ serving " + args[0]);
    }

    /** Starts serving the folder over HTTPS on 127.0.0.1; port 0 takes a free port. */
    public static HttpServer start(Path folder, int port) throws IOException {
        var server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        try {
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
        server.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                if (!exchange.getRequestMethod().equals("GET")) send(exchange, 405, new byte[0]);
                else if (path.equals("/api/v2/mods")) send(exchange, 200, catalog(folder).getBytes(StandardCharsets.UTF_8));
                else if (path.startsWith(DOWNLOADS)) download(exchange, folder, path.substring(DOWNLOADS.length()));
                else send(exchange, 404, new byte[0]);
            } catch (IOException | RuntimeException error) {
                error.printStackTrace();
            }
        });
        server.start();
        return server;
    }

    /** The catalog, made anew from the folder for each request. */
    static String catalog(Path folder) throws IOException {
        var mods = new ArrayList<Map<String, Object>>();
        for (Path mod : list(folder)) {
            if (!Files.isDirectory(mod)) continue;
            String modid = mod.getFileName().toString();
            var row = new LinkedHashMap<String, Object>();
            row.put("modid", modid);
            row.put("latest_stable", latest(mod, modid, "stable", "\\d+(\\.\\d+){2}"));
            row.put("latest_testing", latest(mod, modid, "testing", "\\d+(\\.\\d+){3}"));
            mods.add(row);
        }
        return new Gson().toJson(Map.of("schema", 2, "mods", mods));
    }

    private static Map<String, Object> latest(Path mod, String modid, String channel, String pattern) throws IOException {
        for (Path release : list(mod).stream().filter(path -> path.getFileName().toString().matches(pattern))
                .sorted(Comparator.comparing((Path path) -> path.getFileName().toString(), NUMERIC).reversed()).toList()) {
            String version = release.getFileName().toString();
            for (Path jar : list(release)) {
                String filename = jar.getFileName().toString();
                if (!filename.endsWith(".jar") || !Files.isRegularFile(jar)) continue;
                var row = new LinkedHashMap<String, Object>();
                row.put("modid", modid);
                row.put("version", version);
                row.put("channel", channel);
                row.put("filename", filename);
                row.put("sha256", sha256(jar));
                row.put("size", Files.size(jar));
                row.put("url", DOWNLOADS + modid + "/" + version + "/" + filename);
                return row;
            }
        }
        return null;
    }

    private static void download(HttpExchange exchange, Path folder, String rest) throws IOException {
        String[] parts = rest.split("/", -1);
        boolean plain = parts.length == 3 && Arrays.stream(parts).allMatch(part -> !part.isEmpty() && !part.startsWith("."));
        Path jar = plain ? folder.resolve(parts[0]).resolve(parts[1]).resolve(parts[2]) : null;
        if (jar == null || !parts[2].endsWith(".jar") || !Files.isRegularFile(jar)) {
            send(exchange, 404, new byte[0]);
            return;
        }
        exchange.sendResponseHeaders(200, Files.size(jar));
        try (OutputStream body = exchange.getResponseBody()) {
            Files.copy(jar, body);
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", code == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static List<Path> list(Path folder) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            return files.sorted().toList();
        }
    }

    private static String sha256(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
        try (InputStream input = new DigestInputStream(Files.newInputStream(file), digest)) {
            input.transferTo(OutputStream.nullOutputStream());
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
