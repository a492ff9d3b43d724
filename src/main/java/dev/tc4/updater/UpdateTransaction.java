package dev.tc4.updater;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * The crash-safe batch that every change to mods/ goes through. Its state lives under
 * <game>/.thaumcraftupdater/: the lock file, and in batches/ one folder a batch with the staged
 * downloads, the journal of its swaps, the originals' backups and, once done, the complete mark.
 */
public final class UpdateTransaction {
  /** mods/ cannot be put back with certainty, so the game must not start on it. */
  public static final class StartupBlocked extends RuntimeException {
    public StartupBlocked(String message, Throwable cause) {
      super(message, cause);
    }
  }

  /** Holds the updater lock until closed. */
  public static final class Guard implements AutoCloseable {
    private final FileChannel channel;

    private Guard(FileChannel channel) {
      this.channel = channel;
    }

    @Override public void close() throws IOException {
      channel.close();
    }
  }

  /**
   * One swap: staged file i goes to mods/filename, and the original, if any, is moved aside.
   * original and originalHash are null for an installOnce addition.
   */
  public record Entry(String original, String filename, String originalHash, String sha256) {}

  private static final Gson JSON = new Gson();
  private static final String JOURNAL = "journal.json";
  private static final String COMPLETE = "complete";

  private final Path mods;
  private final Path root;
  private final Path batches;

  public UpdateTransaction(Path game) {
    mods = game.resolve("mods");
    root = game.resolve(".thaumcraftupdater");
    batches = root.resolve("batches");
  }

  /** Takes the exclusive lock for this game folder; fails at once while another run holds it. */
  public Guard lock() throws IOException {
    Files.createDirectories(root);
    var channel = FileChannel.open(root.resolve("updater.lock"),
        StandardOpenOption.CREATE, StandardOpenOption.WRITE);
    boolean locked = false;
    try {
      locked = channel.tryLock() != null;
    } catch (OverlappingFileLockException heldInThisProcess) {
      // Reported below like a lock held by another process.
    } finally {
      if (!locked) channel.close();
    }
    if (!locked) throw new IOException("Another updater run holds the lock for " + root);
    return new Guard(channel);
  }

  public Path newBatch() throws IOException {
    Files.createDirectories(batches);
    return Files.createTempDirectory(batches, "batch-");
  }

  public static Path staged(Path batch, int index) {
    return batch.resolve("staged-" + index + ".jar");
  }

  private static Path backup(Path batch, int index) {
    return batch.resolve("backup-" + index + ".jar");
  }

  /**
   * Swaps the staged JARs into mods/. The journal is on disk before any file moves, so recover()
   * can put back a commit that the process did not live to finish. Any other failure is undone
   * here and thrown as an IOException, with the original mods in place.
   */
  public void commit(Path batch, List<Entry> entries) throws IOException {
    var replaced = new HashSet<String>();
    for (var entry : entries) {
      if (entry.original() == null) continue;
      var original = mods.resolve(FilesSupport.filename(entry.original()));
      FilesSupport.regularFile(original);
      if (!FilesSupport.sha256(original).equals(entry.originalHash())) {
        throw new IOException("Installed JAR changed during the update: " + entry.original());
      }
      replaced.add(entry.original());
    }
    for (int i = 0; i < entries.size(); i++) {
      var filename = FilesSupport.filename(entries.get(i).filename());
      if (!replaced.contains(filename) && Files.exists(mods.resolve(filename), LinkOption.NOFOLLOW_LINKS)) {
        throw new IOException("Refusing to overwrite a JAR that is not replaced: " + filename);
      }
      FilesSupport.regularFile(staged(batch, i));
    }
    FilesSupport.writeAtomic(batch.resolve(JOURNAL), JSON.toJson(entries).getBytes(StandardCharsets.UTF_8));
    try {
      for (int i = 0; i < entries.size(); i++) {
        if (entries.get(i).original() != null) {
          Files.move(mods.resolve(entries.get(i).original()), backup(batch, i));
        }
      }
      for (int i = 0; i < entries.size(); i++) {
        Files.move(staged(batch, i), mods.resolve(entries.get(i).filename()));
      }
      Files.createFile(batch.resolve(COMPLETE));
    } catch (IOException | RuntimeException failure) {
      try {
        restore(batch, entries);
        Files.delete(batch.resolve(JOURNAL));
      } catch (IOException | RuntimeException undoFailure) {
        undoFailure.addSuppressed(failure);
        throw new StartupBlocked("Cannot undo a failed update batch in " + batch, undoFailure);
      }
      throw new IOException("Update batch failed and was undone: " + failure.getMessage(), failure);
    }
  }

  /**
   * Run first under the lock: puts back a batch that was journaled but not completed, and drops
   * leftover batches that were never journaled.
   */
  public void recover() throws IOException {
    for (var batch : batches()) {
      if (Files.exists(batch.resolve(COMPLETE))) continue;
      if (Files.exists(batch.resolve(JOURNAL))) {
        try {
          var journal = Files.readString(batch.resolve(JOURNAL), StandardCharsets.UTF_8);
          restore(batch, List.of(JSON.fromJson(journal, Entry[].class)));
        } catch (IOException | RuntimeException error) {
          throw new StartupBlocked("Cannot put back the mods of interrupted update " + batch, error);
        }
      }
      deleteTree(batch);
    }
  }

  /**
   * Removes the files that the batch placed and moves the originals back, each checked by hash,
   * then checks that every original is in place.
   */
  private void restore(Path batch, List<Entry> entries) throws IOException {
    for (var entry : entries) {
      var placed = mods.resolve(FilesSupport.filename(entry.filename()));
      if (Files.isRegularFile(placed, LinkOption.NOFOLLOW_LINKS)
          && FilesSupport.sha256(placed).equals(entry.sha256())) Files.delete(placed);
    }
    for (int i = 0; i < entries.size(); i++) {
      var backup = backup(batch, i);
      if (!Files.exists(backup, LinkOption.NOFOLLOW_LINKS)) continue;
      if (!FilesSupport.sha256(backup).equals(entries.get(i).originalHash())) {
        throw new IOException("Backup does not match its original: " + backup);
      }
      Files.move(backup, mods.resolve(FilesSupport.filename(entries.get(i).original())));
    }
    for (var entry : entries) {
      if (entry.original() != null && !FilesSupport.sha256(
          mods.resolve(FilesSupport.filename(entry.original()))).equals(entry.originalHash())) {
        throw new IOException("Original JAR not in place: " + entry.original());
      }
    }
  }

  /** Removes the staged files still in the batch, and the batch when it was never committed. */
  public void discardStaged(Path batch, int count, Consumer<String> log) {
    try {
      for (int i = 0; i < count; i++) Files.deleteIfExists(staged(batch, i));
      if (!Files.exists(batch.resolve(JOURNAL))) deleteTree(batch);
    } catch (IOException error) {
      log.accept("Could not discard staged downloads: " + error.getMessage());
    }
  }

  public void cleanupCompleted(Consumer<String> log) {
    try {
      for (var batch : batches()) {
        if (Files.exists(batch.resolve(COMPLETE))) deleteTree(batch);
      }
    } catch (IOException error) {
      log.accept("Could not remove a completed update batch: " + error.getMessage());
    }
  }

  private List<Path> batches() throws IOException {
    if (!Files.isDirectory(batches)) return List.of();
    try (Stream<Path> folders = Files.list(batches)) {
      return folders.sorted().toList();
    }
  }

  private static void deleteTree(Path folder) throws IOException {
    try (Stream<Path> files = Files.walk(folder)) {
      for (var path : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
    }
  }
}
