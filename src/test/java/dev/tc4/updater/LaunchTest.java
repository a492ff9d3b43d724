/*
 * Runs the whole launch in a child JVM for each call to launch. Each test lays out installed mods
 * and release folders served by ReleaseServer, starts dev.tc4.stubs.Launcher with a game folder
 * and a launch target, and writes JSON request lines to its input. It then checks the printed log,
 * the bridge's JSON answers and the sorted contents of mods/. The server from serve is stopped
 * after each test; one test stops it partway through and starts it again on the same port.
 */
package dev.tc4.updater;

import static dev.tc4.updater.TestSupport.installed;
import static dev.tc4.updater.TestSupport.mods;
import static dev.tc4.updater.TestSupport.release;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import dev.tc4.stubs.ReleaseServer;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Launches through the stand-in launcher in a JVM of its own, as a user does: the updater is found
 * through its service registration, and https://updates.example:42003 is the release server.
 */
class LaunchTest {
  /**
   * The module path this test JVM runs with. It is handed to each child launch, and one test lists
   * it to copy a file out of it.
   */
  private static final String MODULES = System.getProperty("jdk.module.path");

  @TempDir Path dir;
  private Path releases;
  /**
   * Reassigned when a test starts the server again, so stop closes whichever instance is current.
   */
  private HttpServer server;

  @BeforeEach
  void serve() throws IOException {
    releases = Files.createDirectories(dir.resolve("releases"));
    // Bound to a fixed port, which is reused when a test starts the server again.
    server = ReleaseServer.start(releases, 42003);
  }

  @AfterEach
  void stop() {
    // The field stays null if ReleaseServer.start threw in serve.
    if (server != null) server.stop(0);
  }

  /** Runs the launcher, gives it the input lines and returns all that it printed. */
  private static String launch(Path game, String target, String input, String modulePath)
      throws IOException, InterruptedException {
    var java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    // The child gets this JVM's hosts file and trust store settings, so its HTTPS calls resolve
    // and accept the same server. Stderr is merged into stdout, so the returned text holds both.
    var process = new ProcessBuilder(java, "--module-path", modulePath, "--add-modules", "fmlloader",
        "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
        "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
        "-Djavax.net.ssl.trustStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"),
        "-cp", System.getProperty("java.class.path"), "dev.tc4.stubs.Launcher", game.toString(), target)
        .redirectErrorStream(true).start();
    // Closing stdin ends the request lines. An empty input closes it at once.
    try (var stdin = process.getOutputStream()) {
      stdin.write(input.getBytes(StandardCharsets.UTF_8));
    }
    // Output is read to the end before waitFor, so a child that fills the pipe cannot block on a
    // reader that never comes.
    var output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    process.waitFor();
    return output;
  }

  /** The bridge's answers among the launcher's output. */
  private static List<JsonObject> answers(String output) {
    // Only lines starting with "{" are parsed and other log lines are dropped, so list index n is
    // the answer to the n-th request.
    return output.lines().filter(line -> line.startsWith("{"))
        .map(line -> JsonParser.parseString(line).getAsJsonObject()).toList();
  }

  @Test
  void aLaunchUpdatesTheManagedModsOnServerAndClient() throws Exception {
    release(releases, "thaumcraft", "1.4.3");
    // automagy 0.28.3 declares a mandatory dependency on thaumcraft 1.4.3 or later, so both
    // managed mods move together.
    release(releases, "automagy", "0.28.3", "[[dependencies.automagy]]",
        "modId=\"thaumcraft\"", "mandatory=true", "versionRange=\"[1.4.3,)\"");
    for (var target : List.of("forgeserver", "forgeclient")) {
      var game = dir.resolve(target);
      installed(game, "thaumcraft", "1.4.2");
      installed(game, "automagy", "0.28.2");
      installed(game, "othermod", "2.0");
      var log = launch(game, target, "", MODULES);
      assertTrue(log.strip().endsWith("EARLY_UPDATE_COMPLETE: Updated/installed 2 mod(s); "
          + "Forge will load them in this launch"), log);
      // othermod is left as it is, and both old JARs are gone.
      assertEquals(List.of("automagy-0.28.3.jar", "othermod-2.0.jar", "thaumcraft-1.4.3.jar"), mods(game));
      // The test wrote no settings file, so this checks that the launch created one with that
      // majorUpdates value.
      assertTrue(Files.readString(game.resolve("config/thaumcraftupdater.toml")).contains("majorUpdates = \"询问\""));
    }
  }

  @Test
  void aClientReviewsAskUpdatesAndTheApprovedOneAppliesNextLaunchWithoutTheServer() throws Exception {
    var game = dir.resolve("game");
    installed(game, "thaumcraft", "1.4.2");
    installed(game, "automagy", "0.28.2");
    release(releases, "thaumcraft", "1.5.0");
    release(releases, "automagy", "0.29.0");
    // Four requests, answered in order: a snapshot, then update, ignore and skip choices.
    var replies = answers(launch(game, "forgeclient", """
        {"action":"snapshot"}
        {"action":"update","modid":"thaumcraft"}
        {"action":"ignore","modid":"automagy"}
        {"action":"skip","modid":"warptheory"}
        """, MODULES));
    // The snapshot offers both new releases for review.
    assertEquals(2, replies.get(0).getAsJsonArray("offers").size());
    // The third answer holds both recorded choices, in the order they were made, with an empty
    // error.
    assertEquals("{\"thaumcraft\":\"update\",\"automagy\":\"ignore\"}", replies.get(2).get("choices").toString());
    assertEquals("", replies.get(2).get("error").getAsString());
    // warptheory is neither installed nor released, so a skip choice for it comes back with an
    // error.
    assertTrue(!replies.get(3).get("error").getAsString().isEmpty());
    // Choosing does not change mods/ during the review launch itself.
    assertEquals(List.of("automagy-0.28.2.jar", "thaumcraft-1.4.2.jar"), mods(game));

    server.stop(0);
    // The server is stopped, yet this launch installs the approved thaumcraft 1.5.0, so it needs
    // no download at this point. The ignored automagy stays at 0.28.2.
    var log = launch(game, "forgeclient", "", MODULES);
    assertTrue(log.contains("Updated/installed 1 mod(s)"), log);
    assertEquals(List.of("automagy-0.28.2.jar", "thaumcraft-1.5.0.jar"), mods(game));

    server = ReleaseServer.start(releases, 42003);
    // With the server back, the snapshot has no offers: thaumcraft is current, and the ignored
    // automagy 0.29.0 is not offered again.
    var offers = answers(launch(game, "forgeclient", "{\"action\":\"snapshot\"}\n", MODULES));
    assertEquals(0, offers.get(0).getAsJsonArray("offers").size());
    assertEquals(List.of("automagy-0.28.2.jar", "thaumcraft-1.5.0.jar"), mods(game));
  }

  @Test
  void aDedicatedServerSkipsAskUpdatesAndAppliesTheOthers() throws Exception {
    var game = dir.resolve("game");
    installed(game, "thaumcraft", "1.4.2");
    installed(game, "automagy", "0.28.2");
    release(releases, "thaumcraft", "1.5.0");
    release(releases, "automagy", "0.28.3");
    var log = launch(game, "forgeserver", "", MODULES);
    // On forgeserver, the thaumcraft 1.4.2 to 1.5.0 update is logged as an ASK update and skipped,
    // while the automagy patch release is applied.
    assertTrue(log.contains("ASK update skipped on dedicated server: thaumcraft 1.5.0"), log);
    assertEquals(List.of("automagy-0.28.3.jar", "thaumcraft-1.4.2.jar"), mods(game));
  }

  @Test
  void otherTargetsSkipUpdatingAndAnotherLoaderStopsTheLaunch() throws Exception {
    var game = dir.resolve("game");
    installed(game, "thaumcraft", "1.4.2");
    release(releases, "thaumcraft", "1.4.3");
    // forgeclientuserdev counts as a non-production target: no update runs, and the snapshot
    // answer is empty.
    var log = launch(game, "forgeclientuserdev", "{\"action\":\"snapshot\"}\n", MODULES);
    assertTrue(log.contains("Skipping updates for development/non-production launch target: forgeclientuserdev"), log);
    assertTrue(log.contains("{\"offers\":[],\"choices\":{},\"error\":\"\"}"), log);

    // The first file listed on the module path is copied under a name carrying Forge 46, and this
    // copy alone becomes the module path of the next launch.
    var forge46 = Files.createDirectories(dir.resolve("forge46"));
    try (var modules = Files.list(Path.of(MODULES))) {
      Files.copy(modules.findFirst().orElseThrow(), forge46.resolve("fmlloader-1.20.1-46.0.0.jar"));
    }
    log = launch(game, "forgeserver", "", forge46.toString());
    assertTrue(log.contains("requires Minecraft 1.20.1 / Forge 47"), log);
    // The refused loader leaves mods/ untouched.
    assertEquals(List.of("thaumcraft-1.4.2.jar"), mods(game));
  }
}
