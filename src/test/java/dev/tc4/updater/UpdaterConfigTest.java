/*
 * Checks that UpdaterConfig.read throws IOException for an unknown key, a wrongly typed value, or
 * a list of the wrong kind in the settings file.
 */
package dev.tc4.updater;

import static dev.tc4.updater.TestSupport.settings;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterConfigTest {
  @TempDir Path game;

  @Test
  void refusesUnknownKeysBadValuesAndBadListsButClearsInstallOnceFirst() throws IOException {
    for (var bad : List.of("surprise = 1", "majorUpdates = \"maybe\"", "stableUpdates = true",
        "installOnce = \"automagy\"", "installOnce = [1]", "includeUnstable = \"yes\"")) {
      settings(game, bad + "\n");
      assertThrows(IOException.class, () -> UpdaterConfig.read(game), bad);
    }
    // installOnce names a mod, but the file also has an unknown key; read still throws, yet the
    // file is rewritten with installOnce emptied.
    settings(game, "installOnce = [\"automagy\"]\nsurprise = 1\n");
    assertThrows(IOException.class, () -> UpdaterConfig.read(game));
    assertTrue(Files.readString(game.resolve("config/thaumcraftupdater.toml")).contains("installOnce = []"));
  }
}
