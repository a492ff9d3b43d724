package dev.tc4.updater;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Makes the mod JARs, settings and release folders that the tests run on. */
final class TestSupport {
  static final UpdateEngine.Context SERVER = new UpdateEngine.Context("1.20.1", "47.2.0", "SERVER");
  static final UpdateEngine.Context CLIENT = new UpdateEngine.Context("1.20.1", "47.2.0", "CLIENT");

  private TestSupport() {}

  /** Writes a JAR of name and content pairs; a content is a String or a byte[]. */
  static Path jar(Path file, Object... entries) throws IOException {
    Files.createDirectories(file.getParent());
    try (var output = new ZipOutputStream(Files.newOutputStream(file))) {
      for (int i = 0; i < entries.length; i += 2) {
        output.putNextEntry(new ZipEntry((String) entries[i]));
        output.write(entries[i + 1] instanceof byte[] bytes ? bytes
            : entries[i + 1].toString().getBytes(StandardCharsets.UTF_8));
      }
    }
    return file;
  }

  /** A mods.toml declaring one mod, with any further TOML lines after it. */
  static String toml(String modid, String version, String... more) {
    return "[[mods]]\nmodId=\"" + modid + "\"\nversion=\"" + version + "\"\n" + String.join("\n", more);
  }

  static Path modJar(Path file, String modid, String version, String... more) throws IOException {
    return jar(file, "META-INF/mods.toml", toml(modid, version, more));
  }

  /** Puts a release JAR where the stand-in release server serves it from. */
  static Path release(Path releases, String modid, String version, String... more) throws IOException {
    return modJar(releases.resolve(modid).resolve(version).resolve(modid + "-" + version + ".jar"),
        modid, version, more);
  }

  static Path installed(Path game, String modid, String version, String... more) throws IOException {
    return modJar(game.resolve("mods").resolve(modid + "-" + version + ".jar"), modid, version, more);
  }

  static void settings(Path game, String toml) throws IOException {
    Files.createDirectories(game.resolve("config"));
    Files.writeString(game.resolve("config/thaumcraftupdater.toml"), toml);
  }

  static ReleaseApi api(HttpServer server) {
    return new ReleaseApi(URI.create("https://127.0.0.1:" + server.getAddress().getPort() + "/"));
  }

  /** The file names in the game's mods folder, sorted. */
  static List<String> mods(Path game) throws IOException {
    try (Stream<Path> files = Files.list(game.resolve("mods"))) {
      return files.map(path -> path.getFileName().toString()).sorted().toList();
    }
  }
}
