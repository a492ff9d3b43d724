/*
 * Exercises UpdateTransaction against a temporary game folder. A batch folder from newBatch is
 * filled with staged jars and described by Entry records, which are then passed to commit. Each
 * Entry gives the old file name, the new file name, the old SHA-256 and the new SHA-256. The tests
 * check the mods listing after a commit, after recover, and after refused commits, and that the
 * lock admits one holder at a time.
 */
package dev.tc4.updater;

import static dev.tc4.updater.TestSupport.installed;
import static dev.tc4.updater.TestSupport.jar;
import static dev.tc4.updater.TestSupport.mods;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateTransactionTest {
  /**
   * JUnit gives each test a fresh, empty folder here, so the mods listings start from only what
   * the test itself puts there.
   */
  @TempDir Path game;

  /** Stages thaumcraft 1.4.3 over the installed 1.4.2, and automagy as an addition. */
  private List<UpdateTransaction.Entry> stage(Path batch) throws IOException {
    var old = installed(game, "thaumcraft", "1.4.2");
    // Staged slots are numbered by entry position: slot 0 for the first entry and slot 1 for the
    // second.
    var update = TestSupport.modJar(UpdateTransaction.staged(batch, 0), "thaumcraft", "1.4.3");
    var added = TestSupport.modJar(UpdateTransaction.staged(batch, 1), "automagy", "0.28.3");
    // The addition has null for both old fields because it replaces no installed jar.
    return List.of(
        new UpdateTransaction.Entry(old.getFileName().toString(), "thaumcraft-1.4.3.jar",
            FilesSupport.sha256(old), FilesSupport.sha256(update)),
        new UpdateTransaction.Entry(null, "automagy-0.28.3.jar", null, FilesSupport.sha256(added)));
  }

  @Test
  void commitSwapsTheBatchAndAnInterruptedOneIsPutBack() throws IOException {
    var transaction = new UpdateTransaction(game);
    var batch = transaction.newBatch();
    transaction.commit(batch, stage(batch));
    // After the commit, 1.4.2 has been replaced by 1.4.3 and the addition is present.
    assertEquals(List.of("automagy-0.28.3.jar", "thaumcraft-1.4.3.jar"), mods(game));

    // A commit that the process did not live to mark complete, and a batch never journaled.
    Files.delete(batch.resolve("complete"));
    // Once the complete marker is gone, the committed batch looks interrupted; leftover holds a
    // staged jar but was never committed. recover must roll back to 1.4.2 alone, dropping
    // automagy, and remove both batch folders.
    var leftover = transaction.newBatch();
    jar(UpdateTransaction.staged(leftover, 0), "x", "y");
    transaction.recover();
    assertEquals(List.of("thaumcraft-1.4.2.jar"), mods(game));
    assertEquals(List.of(), Files.list(game.resolve(".thaumcraftupdater/batches")).toList());
  }

  @Test
  void aFailedCommitIsUndoneAndNeverOverwritesAnotherJar() throws IOException {
    var transaction = new UpdateTransaction(game);
    var batch = transaction.newBatch();
    var entries = stage(batch);
    // An unrelated jar already holds the addition's target name, so commit must fail and leave
    // that jar and 1.4.2 untouched.
    jar(game.resolve("mods/automagy-0.28.3.jar"), "someone", "else's");
    assertThrows(IOException.class, () -> transaction.commit(batch, entries));
    assertEquals(List.of("automagy-0.28.3.jar", "thaumcraft-1.4.2.jar"), mods(game));

    // Two entries for one file name pass the first checks and fail halfway through the swap.
    Files.delete(game.resolve("mods/automagy-0.28.3.jar"));
    var clash = List.of(entries.get(0), entries.get(1),
        new UpdateTransaction.Entry(null, "automagy-0.28.3.jar", null, "0".repeat(64)));
    // Slot 2 needs a jar so that the third entry gets past the staged-file checks.
    jar(UpdateTransaction.staged(batch, 2), "other", "jar");
    assertThrows(IOException.class, () -> transaction.commit(batch, clash));
    assertEquals(List.of("thaumcraft-1.4.2.jar"), mods(game));
    // 3 covers the three slots staged in this batch; the message callback is ignored, and the
    // batch folder must be gone afterwards.
    transaction.discardStaged(batch, 3, message -> {});
    assertFalse(Files.exists(batch));
  }

  @Test
  void theLockRefusesASecondHolderAtOnce() throws IOException {
    var transaction = new UpdateTransaction(game);
    try (var held = transaction.lock()) {
      // A second instance on the same folder is refused while the first lock is open, so the lock
      // is held across instances, not per object.
      assertThrows(IOException.class, () -> new UpdateTransaction(game).lock());
    }
    // After close, a fresh instance can take and release the lock.
    new UpdateTransaction(game).lock().close();
  }
}
