/*
 * Reads the metadata of a mod JAR: the mod IDs and versions declared in its TOML descriptor, their
 * dependencies, whether it ships any of the listed early-loading service files, and the mods
 * inside JARs embedded through the jarjar index. The Contents callback hides where entries come
 * from, so readContents reads the outer archive through ZipFile and each embedded JAR through an
 * in-memory map of its META-INF entries, recursing with a growing depth. Any runtime failure while
 * parsing is turned into an IOException that names the file.
 */
package dev.tc4.updater;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public record ModMetadata(Path file, Map<String, String> mods, List<Dependency> dependencies, Map<String, String> embeddedMods, boolean earlyService) {
    /**
     * Size cap of 8 MiB for each metadata entry read from an archive.
     */
    private static final int METADATA_LIMIT = 8 * 1024 * 1024;
    /**
     * A JAR holding a provider file for any of these service interfaces is flagged as an early
     * service.
     */
    private static final List<String> EARLY_SERVICES = List.of(
            "cpw.mods.modlauncher.api.ITransformationService",
            "net.minecraftforge.forgespi.locating.IModLocator",
            "net.minecraftforge.forgespi.locating.IDependencyLocator",
            "net.minecraftforge.fml.loading.ImmediateWindowProvider");

    /**
     * owner is the declaring mod's ID; missing fields default to mandatory true, an empty range
     * and side "BOTH".
     */
    public record Dependency(String owner, String modid, boolean mandatory, String range, String side) {}

    public static ModMetadata read(Path file) throws IOException {
        try (ZipFile zip = new ZipFile(file.toFile())) {
            // Returns null for an absent entry and lets readBounded enforce the per-entry limit.
            Contents contents = (name, max) -> {
                ZipEntry entry = zip.getEntry(name);
                if (entry == null) return null;
                try (InputStream input = zip.getInputStream(entry)) {
                    return FilesSupport.readBounded(input, max);
                }
            };
            // Runtime exceptions from the TOML or JSON parsers, casts or malformed manifests are
            // rethrown as IOException with the file name.
            return readContents(file, contents, 0);
        } catch (RuntimeException error) {
            throw new IOException("Invalid mod metadata in " + file.getFileName(), error);
        }
    }

    private static ModMetadata readContents(Path file, Contents contents, int depth) throws IOException {
        Map<String, String> mods = new LinkedHashMap<>();
        List<Dependency> dependencies = new ArrayList<>();
        byte[] toml = contents.read("META-INF/mods.toml", METADATA_LIMIT);
        if (toml != null) {
            CommentedConfig config = new TomlParser().parse(new StringReader(new String(toml, StandardCharsets.UTF_8)));
            byte[] manifestBytes = contents.read("META-INF/MANIFEST.MF", METADATA_LIMIT);
            // A JAR without a manifest gets an empty one, so the lookup below yields null and the
            // mod is rejected.
            Manifest manifest = manifestBytes == null ? new Manifest() : new Manifest(new java.io.ByteArrayInputStream(manifestBytes));
            for (UnmodifiableConfig entry : config.<List<UnmodifiableConfig>>getOrElse("mods", List.of())) {
                String id = entry.get("modId"), version = entry.get("version");
                // The placeholder version is replaced by the manifest's Implementation-Version.
                if ("${file.jarVersion}".equals(version)) version = manifest.getMainAttributes().getValue("Implementation-Version");
                // IDs must start with a lowercase letter and be 2 to 64 characters long, so "a"
                // fails and "ab" passes; versions still holding "${" are unresolved.
                if (id == null || !id.matches("[a-z][a-z0-9_]{1,63}") || version == null || version.contains("${"))
                    throw new IOException("Unresolved mod identity in " + file);
                // putIfAbsent returns the earlier version when the same ID appears twice in one
                // descriptor.
                if (mods.putIfAbsent(id, version) != null) throw new IOException("Duplicate mod ID " + id);
                // The key path is given as a list so the ID is used as one key and is not split on
                // dots.
                for (UnmodifiableConfig dependency : config.<List<UnmodifiableConfig>>getOrElse(List.of("dependencies", id), List.of())) {
                    dependencies.add(new Dependency(id, dependency.get("modId"), dependency.getOrElse("mandatory", true), dependency.getOrElse("versionRange", ""), dependency.getOrElse("side", "BOTH")));
                }
            }
        }
        boolean early = false;
        for (String service : EARLY_SERVICES) if (contents.read("META-INF/services/" + service, METADATA_LIMIT) != null) early = true;
        Map<String, String> embedded = new LinkedHashMap<>();
        byte[] jarjar = contents.read("META-INF/jarjar/metadata.json", METADATA_LIMIT);
        if (jarjar != null) {
            // The outer JAR is depth 0, so JARs down to depth 4 are read, but a depth-4 JAR that
            // has its own jarjar index is rejected.
            if (depth >= 4) throw new IOException("Nested JAR depth exceeds limit: " + file);
            JsonArray jars = JsonParser.parseString(new String(jarjar, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("jars");
            if (jars.size() > 128) throw new IOException("Too many embedded libraries: " + file);
            for (JsonElement item : jars) {
                String path = item.getAsJsonObject().get("path").getAsString();
                // Each embedded JAR is held whole in memory, up to 64 MiB.
                byte[] nested = contents.read(path, 64 * 1024 * 1024);
                if (nested == null) throw new IOException("Missing embedded library " + path);
                // Only META-INF entries of the embedded JAR are kept in memory
                Map<String, byte[]> nestedEntries = new HashMap<>();
                // Running total of kept META-INF bytes for this embedded JAR; it stops at 64 MiB,
                // well within int range.
                int total = 0;
                try (ZipInputStream input = new ZipInputStream(new java.io.ByteArrayInputStream(nested))) {
                    ZipEntry entry;
                    while ((entry = input.getNextEntry()) != null) {
                        if (entry.getName().startsWith("META-INF/")) {
                            byte[] payload = FilesSupport.readBounded(input, 64 * 1024 * 1024);
                            total += payload.length;
                            if (total > 64 * 1024 * 1024) throw new IOException("Embedded metadata exceeds limit");
                            nestedEntries.put(entry.getName(), payload);
                        }
                    }
                }
                // The child callback applies the caller's limit to the stored entry, since entries
                // were read with the larger 64 MiB cap.
                ModMetadata child = readContents(file, (name, max) -> {
                    byte[] value = nestedEntries.get(name);
                    if (value != null && value.length > max) throw new IOException("Embedded entry too large");
                    return value;
                }, depth + 1);
                // Only mod IDs and versions are carried up, flattened across all levels; the
                // child's dependencies and early-service flag are dropped, and a later duplicate
                // ID overwrites an earlier one.
                embedded.putAll(child.mods());
                embedded.putAll(child.embeddedMods());
            }
        }
        // The result holds immutable copies, and Map.copyOf does not keep insertion order.
        return new ModMetadata(file, Map.copyOf(mods), List.copyOf(dependencies), Map.copyOf(embedded), early);
    }

    /** Reads a named archive entry up to a size limit, returning null when it is absent. */
    @FunctionalInterface
    private interface Contents { byte[] read(String name, int limit) throws IOException; }
}
