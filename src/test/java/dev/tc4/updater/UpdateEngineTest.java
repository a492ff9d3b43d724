/*
 * Drives UpdateEngine.run and UpdateEngine.start against a ReleaseServer on a free port, with game
 * folders built by TestSupport and the engine's log lines collected in a list. Each test checks
 * the returned count or message, the log and the sorted mods/ listing. ReviewStore and the
 * settings file are read back to see what a run recorded. One test builds an UpdateTransaction by
 * hand to leave an unfinished batch behind.
 */
package dev.tc4.updater;

import static dev.tc4.updater.TestSupport.SERVER;
import static dev.tc4.updater.TestSupport.installed;
import static dev.tc4.updater.TestSupport.jar;
import static dev.tc4.updater.TestSupport.mods;
import static dev.tc4.updater.TestSupport.release;
import static dev.tc4.updater.TestSupport.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import dev.tc4.stubs.ReleaseServer;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateEngineTest {
  @TempDir Path dir;
  private Path game;
  private Path releases;
  private HttpServer server;
  /**
   * Every line the engine logs. Tests search it for expected messages.
   */
  private final List<String> log = new ArrayList<>();
  private UpdateEngine engine;

  @BeforeEach
  void serve() throws IOException {
    game = dir.resolve("game");
    releases = Files.createDirectories(dir.resolve("releases"));
    // Port 0 takes any free port; TestSupport.api reads back the bound port.
    server = ReleaseServer.start(releases, 0);
    engine = new UpdateEngine(TestSupport.api(server), log::add);
  }

  @AfterEach
  void stop() {
    server.stop(0);
  }

  @Test
  void aRefusedCandidateIsPassedOverForTheNextAndIgnoredVersionsAreNeverOffered() throws IOException {
    settings(game, "testingUpdates = \"yes\"\nmajorUpdates = \"否\"\n");
    installed(game, "thaumcraft", "1.4.2");
    installed(game, "automagy", "0.28.2");
    // A dependency for the other side is not checked on this one.
    release(releases, "thaumcraft", "1.4.3", "[[dependencies.thaumcraft]]", "modId=\"baubles\"", "side=\"CLIENT\"");
    release(releases, "thaumcraft", "1.5.0.1");
    release(releases, "automagy", "0.28.3");
    // automagy 0.28.3 is ignored before the run, so only one mod updates.
    new ReviewStore(game).ignore("automagy", "0.28.3");
    assertEquals(1, engine.run(game, SERVER).updated());
    assertTrue(log.contains("Skipping update by configured policy: thaumcraft 1.5.0.1"), log.toString());
    assertEquals(List.of("automagy-0.28.2.jar", "thaumcraft-1.4.3.jar"), mods(game));
  }

  @Test
  void installOnceInstallsTheLatestStableOfMissingManagedModsAndIsCleared() throws IOException {
    // Of the three IDs, automagy is missing and gets installed, thaumicjourney is logged as
    // unsupported, and thaumcraft is already installed.
    settings(game, "testingUpdates = \"yes\"\ninstallOnce = [\"automagy\", \"thaumicjourney\", \"thaumcraft\"]\n");
    installed(game, "thaumcraft", "1.4.2");
    release(releases, "automagy", "0.28.3");
    release(releases, "automagy", "0.28.3.1");
    assertEquals(1, engine.run(game, SERVER).updated());
    // Only the stable 0.28.3 is installed, although testing updates are on.
    assertEquals(List.of("automagy-0.28.3.jar", "thaumcraft-1.4.2.jar"), mods(game));
    assertTrue(log.containsAll(List.of("Skipping unsupported/excluded installOnce modid: thaumicjourney",
        "Skipping installOnce for already installed modid: thaumcraft")), log.toString());
    // After the run, the installOnce list is written back empty.
    assertTrue(Files.readString(game.resolve("config/thaumcraftupdater.toml")).contains("installOnce = []"));
  }

  @Test
  void legacySettingsAreMigratedAndAnInvalidFileOnlySkipsTheUpdate() throws IOException {
    installed(game, "thaumcraft", "1.4.2");
    release(releases, "thaumcraft", "1.4.3");
    // Legacy keys: the run rewrites them as testingUpdates and majorUpdates values and drops the
    // old names.
    settings(game, "includeUnstable = true\nallowMajorUpdates = false\n");
    engine.run(game, SERVER);
    var migrated = Files.readString(game.resolve("config/thaumcraftupdater.toml"));
    assertTrue(migrated.contains("testingUpdates = \"是\"") && migrated.contains("majorUpdates = \"否\"")
        && !migrated.contains("includeUnstable") && !migrated.contains("allowMajorUpdates"), migrated);

    // Puts thaumcraft back to 1.4.2, so the second run has an update to make.
    installed(game, "thaumcraft", "1.4.2");
    Files.delete(game.resolve("mods/thaumcraft-1.4.3.jar"));
    // An unknown stableUpdates value makes the settings invalid. The run only skips the update and
    // keeps mods/ as it was.
    settings(game, "stableUpdates = \"maybe\"\n");
    var result = engine.run(game, SERVER);
    assertTrue(result.message().startsWith("Update skipped; original mods retained: "), result.message());
    assertEquals(List.of("thaumcraft-1.4.2.jar"), mods(game));
  }

  @Test
  void oneRunAtATimeAndTheLockIsReleasedAfterRun() throws IOException {
    // While a session from start is open, another run throws StartupBlocked. After the session
    // closes, two runs in a row succeed, so each run releases the lock.
    try (var session = engine.start(game, SERVER)) {
      assertThrows(UpdateTransaction.StartupBlocked.class, () -> engine.run(game, SERVER));
    }
    engine.run(game, SERVER);
    engine.run(game, SERVER);
  }

  @Test
  void anInterruptedBatchIsPutBackBeforeAnythingElse() throws IOException {
    var original = installed(game, "thaumcraft", "1.4.2");
    var transaction = new UpdateTransaction(game);
    // Commits a real one-entry batch, then deletes its complete mark. This leaves a journaled
    // batch that looks unfinished, which the next run must put back.
    var batch = transaction.newBatch();
    var update = TestSupport.modJar(UpdateTransaction.staged(batch, 0), "thaumcraft", "1.4.3");
    transaction.commit(batch, List.of(new UpdateTransaction.Entry(original.getFileName().toString(),
        "thaumcraft-1.4.3.jar", FilesSupport.sha256(original), FilesSupport.sha256(update))));
    Files.delete(batch.resolve("complete"));
    // Even an unreadable settings file waits until the batch is put back.
    settings(game, "unknownKey = 1\n");
    // The settings file is invalid, yet the batch is still undone and 1.4.2 is back.
    engine.run(game, SERVER);
    assertEquals(List.of("thaumcraft-1.4.2.jar"), mods(game));
  }

  @Test
  void aReviewChoiceIsFinalAndAnApprovalNeedsTheJarsThatWereReviewed() throws IOException {
    installed(game, "thaumcraft", "1.4.2");
    installed(game, "automagy", "0.28.2");
    release(releases, "thaumcraft", "1.5.0");
    // The JAR in the 0.29.0 folder declares version 0.29.1, so approving it fails the identity
    // check.
    TestSupport.modJar(releases.resolve("automagy/0.29.0/automagy-0.29.0.jar"), "automagy", "0.29.1");
    try (var session = engine.start(game, TestSupport.CLIENT)) {
      var review = session.review();
      // Rewriting the installed thaumcraft JAR after the review began changes its hash, so its
      // approval fails.
      installed(game, "thaumcraft", "1.4.2", "# changed since the review began");
      assertTrue(review.handle("{\"action\":\"update\",\"modid\":\"thaumcraft\"}").contains("Installed JAR changed"));
      assertTrue(review.handle("{\"action\":\"update\",\"modid\":\"automagy\"}").contains("identity mismatch"));
      review.handle("{\"action\":\"skip\",\"modid\":\"automagy\"}");
      // automagy was already skipped, so ignore is refused, and the answer still shows skip.
      assertTrue(review.handle("{\"action\":\"ignore\",\"modid\":\"automagy\"}").contains("\"automagy\":\"skip\""));
      var store = new ReviewStore(game);
      // Neither the failed approvals nor the refused ignore were stored.
      assertEquals(List.of(), store.approvals());
      assertFalse(store.ignored("automagy", "0.29.0"));
    }
  }

  /** Each case leaves a release or an installed JAR that must stop the whole batch. */
  @Test
  void theOriginalModsStayWhenABatchFailsItsChecks() throws IOException {
    // Each case pairs the text expected in the result message with a setup run after thaumcraft
    // 1.4.2 is installed. The first case's side="SERVER" dependency applies to the SERVER context
    // used here.
    var cases = List.<Map.Entry<String, Setup>>of(
        Map.entry("Missing required dependency baubles for thaumcraft", (game, releases) -> release(releases,
            "thaumcraft", "1.4.3", "[[dependencies.thaumcraft]]", "modId=\"baubles\"", "side=\"SERVER\"")),
        Map.entry("Dependency conflict: automagy needs thaumcraft [1.4.0,1.4.3)", (game, releases) -> {
          release(releases, "thaumcraft", "1.4.3");
          installed(game, "automagy", "0.28.2", "[[dependencies.automagy]]", "modId=\"thaumcraft\"",
              "versionRange=\"[1.4.0,1.4.3)\"");
        }),
        Map.entry("Duplicate installed mod ID: thaumcraft", (game, releases) -> installed(game, "thaumcraft", "1.4.1")),
        Map.entry("Cannot replace multi-mod/early-service JAR", (game, releases) -> {
          release(releases, "thaumcraft", "1.4.3");
          // Overwrites the installed JAR with one carrying a transformation service file. The next
          // case adds a second [[mods]] entry instead, and both must be refused.
          jar(game.resolve("mods/thaumcraft-1.4.2.jar"), "META-INF/mods.toml", TestSupport.toml("thaumcraft", "1.4.2"),
              "META-INF/services/cpw.mods.modlauncher.api.ITransformationService", "x.Service");
        }),
        Map.entry("Cannot replace multi-mod/early-service JAR", (game, releases) -> {
          release(releases, "thaumcraft", "1.4.3");
          TestSupport.modJar(game.resolve("mods/thaumcraft-1.4.2.jar"), "thaumcraft", "1.4.2",
              "[[mods]]", "modId=\"thaumcraftapi\"", "version=\"1.0\"");
        }),
        Map.entry("Downloaded JAR identity/early-service mismatch: thaumcraft", (game, releases) -> TestSupport
            .modJar(releases.resolve("thaumcraft/1.4.3/thaumcraft-1.4.3.jar"), "thaumcraft", "1.4.4")));
    // Each case gets its own game folder, release folder and server, so nothing carries over
    // between cases. mods/ must equal the listing taken before the run.
    for (int i = 0; i < cases.size(); i++) {
      var game = dir.resolve("game" + i);
      var releases = Files.createDirectories(dir.resolve("releases" + i));
      var server = ReleaseServer.start(releases, 0);
      try {
        installed(game, "thaumcraft", "1.4.2");
        cases.get(i).getValue().run(game, releases);
        var before = mods(game);
        var result = new UpdateEngine(TestSupport.api(server), log::add).run(game, SERVER);
        assertTrue(result.message().contains(cases.get(i).getKey()), result.message());
        assertEquals(before, mods(game));
      } finally {
        server.stop(0);
      }
    }
  }

  /**
   * Lets setup lambdas throw IOException.
   */
  private interface Setup {
    void run(Path game, Path releases) throws IOException;
  }
}
