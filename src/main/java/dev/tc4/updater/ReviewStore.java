/*
 * Keeps the updater's review state in a .thaumcraftupdater directory inside the game directory:
 * approved releases in approved.json, ignored versions per mod in ignored-versions.json, and
 * downloaded JARs under approved/ named by their SHA-256. The constructor loads and validates both
 * JSON files, then deletes staged JARs that no approval still references. ignore, approve and
 * remove build an updated copy, write it with writeAtomic, and only then replace the in-memory
 * maps, so a failed write leaves memory unchanged. approve downloads through ReleaseApi and
 * accepts the JAR only after ModMetadata confirms its identity.
 */
package dev.tc4.updater;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public final class ReviewStore {
    private static final Gson JSON = new Gson();
    /**
     * validate checks original as a filename and oldHash as a lowercase 64-digit hex digest.
     */
    public record Approval(String modid, String original, String oldHash, ReleaseApi.Release release) {}
    private final Path root;
    private final Map<String, Approval> approvals = new LinkedHashMap<>();
    /**
     * Mod ID to the exact version strings the user chose to skip.
     */
    private final Map<String, Set<String>> ignored = new LinkedHashMap<>();

    public ReviewStore(Path game) throws IOException {
        root = game.resolve(".thaumcraftupdater");
        Files.createDirectories(root);
        JsonElement saved = read(root.resolve("approved.json"));
        if (saved != null) for (JsonElement element : saved.getAsJsonArray()) {
            Approval approval = JSON.fromJson(element, Approval.class);
            validate(approval);
            // Each mod ID may appear at most once in approved.json.
            if (approvals.putIfAbsent(approval.modid, approval) != null) throw new IOException("Duplicate approved modid");
        }
        saved = read(root.resolve("ignored-versions.json"));
        if (saved != null) for (Map.Entry<String, JsonElement> entry : saved.getAsJsonObject().entrySet()) {
            // Entries for mod IDs that are not managed are dropped without error.
            if (!UpdateEngine.MANAGED.contains(entry.getKey())) continue;
            Set<String> versions = new LinkedHashSet<>();
            // Version.parse is called only as a format check; the original string is stored.
            for (JsonElement v : entry.getValue().getAsJsonArray()) { Version.parse(v.getAsString()); versions.add(v.getAsString()); }
            ignored.put(entry.getKey(), versions);
        }
        Path directory = root.resolve("approved");
        // A symbolic link in place of the staging directory is refused before any file in it is
        // deleted.
        if (Files.isSymbolicLink(directory)) throw new IOException("Unsafe approved directory");
        // Remove staged JARs that no approval references any more
        if (Files.isDirectory(directory)) try (Stream<Path> files = Files.list(directory)) {
            Set<String> referenced = new HashSet<>();
            approvals.values().forEach(value -> referenced.add(value.release.sha256() + ".jar"));
            for (Path path : files.toList()) {
                String name = path.getFileName().toString();
                // A file is deleted only if it is a regular, unreferenced file whose name is a
                // lowercase digest plus ".jar" and whose content hashes to that name, so other
                // files stay.
                if (!referenced.contains(name) && name.matches("[a-f0-9]{64}\\.jar") && Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && FilesSupport.sha256(path).equals(name.substring(0, 64))) Files.delete(path);
            }
        }
    }

    private static JsonElement read(Path path) throws IOException {
        // A missing file means no saved state; a present one is read up to 1 MiB.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return null;
        FilesSupport.regularFile(path);
        try (InputStream input = Files.newInputStream(path)) {
            return JsonParser.parseString(new String(FilesSupport.readBounded(input, 1024 * 1024), StandardCharsets.UTF_8));
        }
    }

    private static void validate(Approval value) throws IOException {
        if (value == null || !UpdateEngine.MANAGED.contains(value.modid) || UpdateEngine.EXCLUDED.contains(value.modid)
                || value.release == null || !value.modid.equals(value.release.modid())) throw new IOException("Invalid approved modid");
        FilesSupport.filename(value.original); FilesSupport.filename(value.release.filename());
        Version.parse(value.release.version());
        // Unlike release parsing, which accepts uppercase hex, saved hashes must already be
        // lowercase.
        if (value.oldHash == null || !value.oldHash.matches("[a-f0-9]{64}") || value.release.sha256() == null || !value.release.sha256().matches("[a-f0-9]{64}")) throw new IOException("Invalid approval hash");
    }

    public List<Approval> approvals() { return List.copyOf(approvals.values()); }
    /**
     * Matches the exact stored version string.
     */
    public boolean ignored(String modid, String version) { return ignored.getOrDefault(modid, Set.of()).contains(version); }

    public void ignore(String modid, String version) throws IOException {
        Version.parse(version);
        if (!UpdateEngine.MANAGED.contains(modid)) throw new IOException("Unsupported ignore modid");
        Map<String, Set<String>> updated = new LinkedHashMap<>(ignored);
        Set<String> versions = new LinkedHashSet<>(updated.getOrDefault(modid, Set.of()));
        versions.add(version);
        updated.put(modid, versions);
        FilesSupport.writeAtomic(root.resolve("ignored-versions.json"), JSON.toJson(updated).getBytes(StandardCharsets.UTF_8));
        ignored.clear(); ignored.putAll(updated);
    }
    /**
     * Staged JARs are named by release hash, so approvals of the same release share one file.
     */
    public Path staged(Approval approval) throws IOException { validate(approval); Path directory = root.resolve("approved"); if (Files.isSymbolicLink(directory)) throw new IOException("Unsafe approved directory"); return directory.resolve(approval.release.sha256() + ".jar"); }

    public void approve(Approval approval, ReleaseApi api) throws IOException {
        validate(approval);
        Path path = staged(approval);
        Files.createDirectories(path.getParent());
        // An already staged JAR is reused only if its hash still matches the approval.
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            FilesSupport.regularFile(path);
            if (!FilesSupport.sha256(path).equals(approval.release.sha256())) throw new IOException("Approved download was modified");
        } else try { api.download(approval.release, path); } catch (IOException | RuntimeException error) { Files.deleteIfExists(path); throw error; }
        ModMetadata candidate = ModMetadata.read(path);
        // The JAR must declare exactly one mod with the approved ID and version and ship no early
        // service; embedded mods are not compared.
        if (candidate.earlyService() || !candidate.mods().equals(Map.of(approval.modid, approval.release.version()))) { Files.delete(path); throw new IOException("Approved JAR identity mismatch"); }
        Map<String, Approval> updated = new LinkedHashMap<>(approvals);
        updated.put(approval.modid, approval);
        FilesSupport.writeAtomic(root.resolve("approved.json"), JSON.toJson(updated.values()).getBytes(StandardCharsets.UTF_8));
        approvals.clear(); approvals.putAll(updated);
    }

    public void remove(Collection<String> modids) throws IOException {
        // Approvals to delete are collected before the map changes, since staged files are found
        // from them.
        List<Approval> removed = approvals.values().stream().filter(a -> modids.contains(a.modid)).toList();
        Map<String, Approval> updated = new LinkedHashMap<>(approvals);
        modids.forEach(updated::remove);
        // The new list is saved before files are deleted, so a failed write leaves both the list
        // and the JARs unchanged.
        FilesSupport.writeAtomic(root.resolve("approved.json"), JSON.toJson(updated.values()).getBytes(StandardCharsets.UTF_8));
        approvals.clear(); approvals.putAll(updated);
        for (Approval approval : removed) {
            Path path = staged(approval);
            // A staged file is deleted only while its content still matches the approved hash.
            if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && FilesSupport.sha256(path).equals(approval.release.sha256())) Files.delete(path);
        }
    }
}
