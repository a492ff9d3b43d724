/*
 * Loads the updater's TOML settings from the game directory into an immutable record, and decides
 * which update mode applies to each candidate release. read creates a default file when none
 * exists and clears the one-time install list on disk. It then validates keys and types, maps the
 * legacy boolean options onto the three modes, and rewrites the file in the current layout when
 * legacy keys are present or current keys are missing. mode is then called for each candidate
 * together with the installed version.
 */
package dev.tc4.updater;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Set;

public record UpdaterConfig(UpdateMode majorUpdates, UpdateMode stableUpdates,
                            UpdateMode testingUpdates, List<String> installOnce) {
    public UpdaterConfig {
        // Copies the list so later changes to the caller's list cannot reach the record;
        // List.copyOf also rejects a null list or null entries with a NullPointerException.
        installOnce = List.copyOf(installOnce);
    }

    /**
     * Maps the two legacy flags onto modes, with stable releases always YES and installOnce empty;
     * for example (true, false) gives major NO, stable YES and testing YES.
     */
    public UpdaterConfig(boolean unstable, boolean major) {
        this(major ? UpdateMode.YES : UpdateMode.NO, UpdateMode.YES,
                unstable ? UpdateMode.YES : UpdateMode.NO, List.of());
    }
    /**
     * Picks the stable or testing channel from the candidate, then compares index 1 of both
     * version part lists; only when that second segment differs is the channel merged with
     * majorUpdates through UpdateMode.combine. For example, installed 1.2.3 against candidate
     * 1.3.0 differs at index 1, so both settings apply, while candidate 1.2.4 uses the channel
     * alone.
     */
    public UpdateMode mode(Version installed, Version candidate) {
        UpdateMode channel = candidate.stable() ? stableUpdates : testingUpdates;
        return candidate.parts().get(1).equals(installed.parts().get(1)) ? channel
                : UpdateMode.combine(channel, majorUpdates);
    }
    public static UpdaterConfig read(Path game) throws IOException {
        Path file = game.resolve("config/thaumcraftupdater.toml");
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            // CREATE_NEW makes this write fail with an IOException if the file appears between the
            // exists check and here, rather than overwriting it.
            Files.writeString(file, """
                    # 取值：是 / 否 / 询问；也接受 yes / no / ask。
                    # 是否更新大版本（第二段 x 变化）；与通道同时适用，否优先。
                    majorUpdates = "询问"
                    # 是否更新稳定版（三段版本）。
                    stableUpdates = "是"
                    # 是否更新测试版（四段版本）。
                    testingUpdates = "否"

                    # 一次性安装缺失模组，仅最新稳定版；运行即清空。
                    installOnce = []
                    """, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
        }
        FilesSupport.regularFile(file);
        try {
            CommentedConfig config = new TomlParser().parse(Files.readString(file, StandardCharsets.UTF_8));
            Object requested = config.getOrElse("installOnce", List.of());
            // The list is cleared on disk before any validation below, so its entries are consumed
            // by this read even if a later check throws; requested still holds the value parsed
            // before the reset.
            if (config.contains("installOnce") && (!(requested instanceof List<?> values) || !values.isEmpty())) {
                config.set("installOnce", List.of());
                FilesSupport.writeAtomic(file, new TomlWriter().writeToString(config).getBytes(StandardCharsets.UTF_8));
            }
            Set<String> known = Set.of("majorUpdates", "stableUpdates", "testingUpdates",
                    "installOnce", "includeUnstable", "allowMajorUpdates");
            // Any key outside the current and legacy names, a non-list installOnce, or a
            // non-string entry fails the whole read.
            if (!known.containsAll(config.valueMap().keySet()) || !(requested instanceof List<?> values)
                    || values.stream().anyMatch(value -> !(value instanceof String))) {
                throw new IOException("Invalid updater settings/installOnce list");
            }
            // Legacy flags are checked even when the new keys exist, so a non-boolean legacy value
            // throws regardless.
            boolean legacyUnstable = legacyBoolean(config.get("includeUnstable"));
            boolean legacyMajor = legacyBoolean(config.get("allowMajorUpdates"));
            // Each mode prefers its current key, then its legacy flag, then a default; for
            // example, a file holding only includeUnstable = true yields major ASK, stable YES and
            // testing YES, and triggers migration.
            UpdateMode major = config.contains("majorUpdates") ? UpdateMode.parse(config.get("majorUpdates"))
                    : config.contains("allowMajorUpdates") ? (legacyMajor ? UpdateMode.YES : UpdateMode.NO)
                    : UpdateMode.ASK;
            UpdateMode stable = config.contains("stableUpdates") ? UpdateMode.parse(config.get("stableUpdates"))
                    : UpdateMode.YES;
            UpdateMode testing = config.contains("testingUpdates") ? UpdateMode.parse(config.get("testingUpdates"))
                    : legacyUnstable ? UpdateMode.YES : UpdateMode.NO;
            boolean migrate = config.contains("includeUnstable") || config.contains("allowMajorUpdates")
                    || !config.contains("majorUpdates") || !config.contains("stableUpdates")
                    || !config.contains("testingUpdates") || !config.contains("installOnce");
            if (migrate) {
                config.remove("includeUnstable");
                config.remove("allowMajorUpdates");
                config.set("majorUpdates", major.label());
                config.set("stableUpdates", stable.label());
                config.set("testingUpdates", testing.label());
                config.set("installOnce", List.of());
                config.setComment("majorUpdates", "是否更新 x 变化的大版本：是 / 否 / 询问。与稳定/测试通道同时适用，否优先。");
                config.setComment("stableUpdates", "是否更新三段稳定版：是 / 否 / 询问。");
                config.setComment("testingUpdates", "是否更新四段测试版：是 / 否 / 询问。");
                config.setComment("installOnce", "一次性安装缺失的系列 modid，只选最新稳定版；运行即清空。");
                FilesSupport.writeAtomic(file, new TomlWriter().writeToString(config).getBytes(StandardCharsets.UTF_8));
            }
            // distinct keeps the first occurrence of each id, in file order.
            return new UpdaterConfig(major, stable, testing, values.stream().map(String.class::cast).distinct().toList());
        } catch (RuntimeException error) {
            // Failures from the parser, from UpdateMode.parse or from config access surface as
            // runtime exceptions and are rewrapped with the file path; IOExceptions thrown inside
            // the try pass through unwrapped.
            throw new IOException("Invalid updater configuration: " + file, error);
        }
    }

    /**
     * Treats a missing legacy key as false and rejects any non-boolean value.
     */
    private static boolean legacyBoolean(Object value) throws IOException {
        if (value == null) return false;
        if (value instanceof Boolean result) return result;
        throw new IOException("Legacy updater option must be true/false");
    }
}
