/*
 * Builds small JARs with TestSupport.jar and checks what ModMetadata.read takes from them. That is
 * the mod ID and version, where ${file.jarVersion} is resolved from the manifest's
 * Implementation-Version, plus the declared dependencies, the mods inside JARs listed by the
 * jarjar metadata, and whether a service file marks an early service. It also checks which JARs
 * are refused.
 */
package dev.tc4.updater;

import static dev.tc4.updater.TestSupport.jar;
import static dev.tc4.updater.TestSupport.toml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModMetadataTest {
  private static final String MANIFEST = "META-INF/MANIFEST.MF";

  @TempDir Path dir;

  @Test
  void readsTheJarVersionDependenciesEmbeddedModsAndEarlyServices() throws IOException {
    // The nested baubles JAR is built first, and its bytes are stored in the outer JAR at the path
    // the jarjar metadata names.
    var nested = Files.readAllBytes(jar(dir.resolve("baubles.jar"), "META-INF/mods.toml",
        toml("baubles", "${file.jarVersion}"), MANIFEST, "Manifest-Version: 1.0\nImplementation-Version: 2.1.0\n"));
    var metadata = ModMetadata.read(jar(dir.resolve("thaumcraft.jar"),
        MANIFEST, "Manifest-Version: 1.0\nImplementation-Version: 1.4.2\n",
        "META-INF/mods.toml", toml("thaumcraft", "${file.jarVersion}", "[[dependencies.thaumcraft]]",
            "modId=\"baubles\"", "mandatory=false", "versionRange=\"[2,)\"", "side=\"CLIENT\""),
        "META-INF/jarjar/metadata.json", "{\"jars\":[{\"path\":\"META-INF/jarjar/baubles.jar\"}]}",
        "META-INF/jarjar/baubles.jar", nested,
        "META-INF/services/net.minecraftforge.forgespi.locating.IModLocator", "x.Locator"));
    assertEquals(Map.of("thaumcraft", "1.4.2"), metadata.mods());
    // The dependency is keyed by the declaring mod and keeps mandatory=false, the range and the
    // side as written.
    assertEquals(List.of(new ModMetadata.Dependency("thaumcraft", "baubles", false, "[2,)", "CLIENT")),
        metadata.dependencies());
    assertEquals(Map.of("baubles", "2.1.0"), metadata.embeddedMods());
    assertTrue(metadata.earlyService());
  }

  @Test
  void refusesAnUnresolvedIdentityOrAMissingEmbeddedJar() throws IOException {
    // Three refusals: a placeholder version with no manifest to resolve it, a mod ID with an
    // uppercase letter, and jarjar metadata naming a file the JAR lacks.
    for (var bad : List.of(
        jar(dir.resolve("unresolved.jar"), "META-INF/mods.toml", toml("thaumcraft", "${file.jarVersion}")),
        jar(dir.resolve("badid.jar"), "META-INF/mods.toml", toml("Thaumcraft", "1.4.2")),
        jar(dir.resolve("missing.jar"), "META-INF/jarjar/metadata.json", "{\"jars\":[{\"path\":\"a.jar\"}]}"))) {
      assertThrows(IOException.class, () -> ModMetadata.read(bad), bad.toString());
    }
  }
}
