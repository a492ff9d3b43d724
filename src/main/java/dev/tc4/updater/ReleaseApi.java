/*
 * Client for the release server: catalog fetches the mod list, keeps only managed, non-excluded
 * and deployable mods, and checks every stable and testing release it describes; latest picks one
 * release per mod from that catalog; download writes a release to a new file and verifies it. All
 * HTTP goes through transfer, which follows redirects by hand and caps each response by size and
 * by total time. requireOrigin holds every request and download URL to the configured server's
 * scheme, host and port.
 */
package dev.tc4.updater;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class ReleaseApi {
    public static final URI PUBLIC_SERVER = URI.create("https://updates.example:42003/");
    /**
     * Upper bound of 128 MiB on any release size the catalog may declare.
     */
    private static final long MAX_JAR = 128L * 1024 * 1024;
    private final URI server;
    private final int timeoutMillis;

    public record Release(String modid, String version, String filename, String sha256, long size, URI url) {}
    public record Channels(String name, URI changelog, Release stable, Release testing) {}

    public ReleaseApi(URI server) { this(server, 10_000); }
    /**
     * Package-private constructor for a custom read timeout; the public one uses 10 seconds.
     */
    ReleaseApi(URI server, int timeoutMillis) { this.server = server; this.timeoutMillis = timeoutMillis; }
    public Map<String, Release> latest(boolean includeUnstable) throws IOException {
        Map<String, Release> result = new LinkedHashMap<>();
        catalog(includeUnstable).forEach((id, channels) -> {
            Release latest = channels.stable;
            // Testing wins only when there is no stable release or its version compares strictly
            // greater; on equal versions the stable release stays.
            if (channels.testing != null && (latest == null || Version.parse(channels.testing.version).compareTo(Version.parse(latest.version)) > 0)) latest = channels.testing;
            if (latest != null) result.put(id, latest);
        });
        return result;
    }

    public Map<String, Channels> catalog(boolean includeTesting) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The catalog response is capped at 4 MiB and 20 seconds in total.
        transfer(server.resolve("/api/v2/mods"), data, 4L * 1024 * 1024, Duration.ofSeconds(20));
        try {
            JsonObject root = JsonParser.parseString(data.toString(StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.get("schema").getAsInt() != 2) throw new IOException("Unsupported release API schema");
            Map<String, Channels> releases = new LinkedHashMap<>();
            Set<String> seen = new HashSet<>();
            for (JsonElement item : root.getAsJsonArray("mods")) {
                JsonObject mod = item.getAsJsonObject();
                String id = mod.get("modid").getAsString();
                // Duplicates are checked before filtering, so a repeated ID fails the whole
                // response even for mods that would be skipped.
                if (!seen.add(id)) throw new IOException("Duplicate API mod ID: " + id);
                if (!UpdateEngine.MANAGED.contains(id) || UpdateEngine.EXCLUDED.contains(id)) continue;
                // A missing deployment_allowed field counts as allowed.
                if (mod.has("deployment_allowed") && !mod.get("deployment_allowed").getAsBoolean()) continue;
                Release stable = release(mod.get("latest_stable"), id, true);
                // With testing excluded the channel is null, so latest falls back to stable alone.
                Release testing = includeTesting ? release(mod.get("latest_testing"), id, false) : null;
                String name = mod.has("name") ? mod.get("name").getAsString() : id;
                releases.put(id, new Channels(name, server.resolve("/docs/changelogs/" + id + ".md"), stable, testing));
            }
            return releases;
        } catch (RuntimeException error) { throw new IOException("Malformed release API response", error); }
    }

    private Release release(JsonElement element, String id, boolean expectedStable) throws IOException {
        if (element == null || element.isJsonNull()) return null;
        JsonObject row = element.getAsJsonObject();
        String version = row.get("version").getAsString();
        // A release must name the same mod, and its version's stability must agree with the
        // channel field, so a testing version listed as stable is rejected.
        if (!id.equals(row.get("modid").getAsString()) || Version.parse(version).stable() != expectedStable || !(expectedStable ? "stable" : "testing").equals(row.get("channel").getAsString())) throw new IOException("Release identity/channel mismatch: " + id);
        String filename = FilesSupport.filename(row.get("filename").getAsString());
        String hash = row.get("sha256").getAsString();
        // longValueExact throws on fractions or values beyond long range; catalog wraps that as a
        // malformed response.
        long size = row.get("size").getAsBigDecimal().longValueExact();
        if (!hash.matches("[a-fA-F0-9]{64}") || size <= 0 || size > MAX_JAR) throw new IOException("Invalid release hash/size");
        // Relative URLs are resolved against the server before the origin check.
        URI uri = server.resolve(row.get("url").getAsString());
        requireOrigin(uri);
        // Requiring the URI to equal its normalized form rejects "." and ".." segments; for ID foo
        // and file foo-1.jar the path must start with /download/files/releases/foo/ and end with
        // /foo-1.jar.
        if (!uri.normalize().equals(uri) || !uri.getPath().startsWith("/download/files/releases/" + id + "/") || !uri.getPath().endsWith("/" + filename)) throw new IOException("Invalid release download path");
        return new Release(id, version, filename, hash.toLowerCase(Locale.ROOT), size, uri);
    }

    public void download(Release release, Path destination) throws IOException {
        // CREATE_NEW fails when the destination exists, so an earlier file is never overwritten.
        try (OutputStream output = Files.newOutputStream(destination, StandardOpenOption.CREATE_NEW)) {
            long copied = transfer(release.url, output, release.size, Duration.ofSeconds(90));
            // A short body fails here; a longer one is already stopped by transfer's limit.
            if (copied != release.size) throw new IOException("Truncated download for " + release.modid);
        }
        // On a hash mismatch the file is left in place; ReviewStore.approve deletes it.
        if (!FilesSupport.sha256(destination).equals(release.sha256)) throw new IOException("SHA-256 mismatch for " + release.modid);
        // Forces the verified bytes to storage before the caller relies on the file.
        try (java.nio.channels.FileChannel channel = java.nio.channels.FileChannel.open(destination, StandardOpenOption.WRITE)) { channel.force(true); }
    }

    private void requireOrigin(URI uri) throws IOException {
        // getPort is -1 when no port is given, so an explicit default port and an absent port
        // count as different origins.
        if (!Objects.equals(server.getScheme(), uri.getScheme()) || !Objects.equals(server.getHost(), uri.getHost())
                || server.getPort() != uri.getPort() || uri.getRawUserInfo() != null || uri.getFragment() != null)
            throw new IOException("Refusing download outside the release server: " + uri);
    }

    /**
     * Streams one response body into output and returns the number of bytes written.
     */
    private long transfer(URI uri, OutputStream output, long limit, Duration deadline) throws IOException {
        // One deadline covers all redirect hops and the whole body.
        long expires = System.nanoTime() + deadline.toNanos();
        // At most four requests are made, so three redirects are followed and a fourth ends the
        // loop with the exception below.
        for (int redirect = 0; redirect < 4; redirect++) {
            requireOrigin(uri);
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            // Connecting may take at most 5 seconds even if the read timeout is longer.
            connection.setConnectTimeout(Math.min(timeoutMillis, 5_000));
            connection.setReadTimeout(timeoutMillis);
            // Redirects are followed by hand so each Location passes requireOrigin before it is
            // requested.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", "ThaumcraftUpdater/0.2.2");
            // Asks for an unencoded body so the byte count and digest match the declared size and
            // SHA-256.
            connection.setRequestProperty("Accept-Encoding", "identity");
            try {
                int code = connection.getResponseCode();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("Redirect without Location");
                    // A relative Location is resolved against the current URI.
                    uri = uri.resolve(location);
                    continue;
                }
                if (code != 200) throw new IOException("Release server returned HTTP " + code);
                // An unknown length is -1 and passes; the streaming check below still applies.
                if (connection.getContentLengthLong() > limit) throw new IOException("Response exceeds expected size");
                long total = 0;
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[64 * 1024];
                    for (int count; (count = input.read(buffer)) != -1;) {
                        total += count;
                        // The deadline is only checked between reads; the read timeout bounds each
                        // single read.
                        if (total > limit || System.nanoTime() > expires) throw new IOException("Download size/time limit exceeded");
                        output.write(buffer, 0, count);
                    }
                }
                return total;
            } finally { connection.disconnect(); }
        }
        throw new IOException("Too many release server redirects");
    }
}
