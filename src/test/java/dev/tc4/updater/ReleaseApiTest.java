/*
 * Tests ReleaseApi against two servers. The first is ReleaseServer, built from release folders.
 * The second is a bare HTTPS server that returns whatever catalog JSON the test puts in a
 * one-element array. The first test checks channel choice and that download compares the bytes
 * against the catalog. The second feeds catalog rows that must be refused.
 */
package dev.tc4.updater;

import static dev.tc4.updater.TestSupport.release;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import dev.tc4.stubs.ReleaseServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Set;
import javax.net.ssl.SSLContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReleaseApiTest {
  @TempDir Path dir;

  @Test
  void latestTakesTheNewestChannelAndDownloadRefusesOtherBytes() throws IOException {
    release(dir, "thaumcraft", "1.4.3");
    release(dir, "thaumcraft", "1.4.3.1");
    release(dir, "notmanaged", "1.0.0");
    var server = ReleaseServer.start(dir, 0);
    try {
      var api = TestSupport.api(server);
      assertEquals("1.4.3.1", api.latest(true).get("thaumcraft").version());
      // notmanaged has a release but is left out of the result.
      assertEquals(Set.of("thaumcraft"), api.latest(false).keySet());
      var stable = api.latest(false).get("thaumcraft");
      api.download(stable, dir.resolve("good.jar"));
      assertEquals(stable.sha256(), FilesSupport.sha256(dir.resolve("good.jar")));

      var file = dir.resolve("thaumcraft/1.4.3/thaumcraft-1.4.3.jar");
      var bytes = Files.readAllBytes(file);
      // Flipping the lowest bit of the last byte keeps the length, so the download fails on the
      // hash with the message asserted below.
      bytes[bytes.length - 1] ^= 1;
      Files.write(file, bytes);
      var changed = assertThrows(IOException.class, () -> api.download(stable, dir.resolve("changed.jar")));
      assertEquals("SHA-256 mismatch for thaumcraft", changed.getMessage());
      // Appending one zero byte makes the served file longer than before, which also fails the
      // download.
      Files.write(file, new byte[1], StandardOpenOption.APPEND);
      assertThrows(IOException.class, () -> api.download(stable, dir.resolve("longer.jar")));
    } finally {
      server.stop(0);
    }
  }

  @Test
  void theCatalogRefusesRowsThatLeaveTheServerOrDoNotAddUp() throws Exception {
    // The handler reads body[0] on every request, so the loop can change the served catalog
    // without restarting the server.
    var body = new String[1];
    var server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    server.createContext("/", exchange -> {
      var bytes = body[0].getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, bytes.length);
      try (var output = exchange.getResponseBody()) {
        output.write(bytes);
      }
    });
    server.start();
    try {
      var api = TestSupport.api(server);
      var path = "/download/files/releases/thaumcraft/1.4.3/";
      // The accepted row has a relative URL under the thaumcraft 1.4.3 release path ending in the
      // file name, a 64-character hash and a positive size.
      body[0] = catalog("t.jar", "a".repeat(64), 10, path + "t.jar");
      assertEquals("t.jar", api.catalog(false).get("thaumcraft").stable().filename());
      // Each bad row breaks one rule: another host, an absolute URL to this same server, another
      // mod's folder, a .. step out of the version folder, a 63-character hash, a zero size, or a
      // file name that is a path.
      for (var bad : List.of(
          catalog("t.jar", "a".repeat(64), 10, "http://elsewhere.example" + path + "t.jar"),
          catalog("t.jar", "a".repeat(64), 10, "http://127.0.0.1:" + server.getAddress().getPort() + path + "t.jar"),
          catalog("t.jar", "a".repeat(64), 10, "/download/files/releases/automagy/1.4.3/t.jar"),
          catalog("t.jar", "a".repeat(64), 10, path + "../1.4.4/t.jar"),
          catalog("t.jar", "a".repeat(63), 10, path + "t.jar"),
          catalog("t.jar", "a".repeat(64), 0, path + "t.jar"),
          catalog("../t.jar", "a".repeat(64), 10, path + "../t.jar"))) {
        body[0] = bad;
        assertThrows(IOException.class, () -> api.catalog(false), bad);
      }
    } finally {
      server.stop(0);
    }
  }

  /**
   * Builds a schema 2 catalog with a single thaumcraft latest_stable row, filling in the four
   * fields under test.
   */
  private static String catalog(String filename, String sha256, long size, String url) {
    return """
        {"schema":2,"mods":[{"modid":"thaumcraft","latest_stable":{"modid":"thaumcraft","version":"1.4.3",
        "channel":"stable","filename":"%s","sha256":"%s","size":%d,"url":"%s"}}]}"""
        .formatted(filename, sha256, size, url);
  }
}
