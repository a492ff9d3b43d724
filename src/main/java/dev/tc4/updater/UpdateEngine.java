/*
 * Decides, downloads and installs updates for a fixed set of mod IDs while holding the lock from
 * UpdateTransaction. start takes the lock, reads the config, finishes or clears earlier batches,
 * then calls update. update scans mods/, replays approvals saved in ReviewStore, asks the release
 * catalog, and picks at most one release per managed mod by policy. The chosen JARs are staged,
 * checked for identity and dependencies against the resulting mod set, and committed as one batch.
 * Failures inside update become a zero-update Result, while lock or recovery failures become
 * StartupBlocked; the returned Session holds the lock until closed.
 */
package dev.tc4.updater;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.apache.maven.artifact.versioning.InvalidVersionSpecificationException;
import org.apache.maven.artifact.versioning.VersionRange;

public final class UpdateEngine {
  /**
   * Only these IDs are updated or installed, and both sets are tested, so an ID listed in both is
   * still skipped.
   */
  public static final Set<String> MANAGED = Set.of(
      "thaumcraft", "automagy", "emt", "forbidden_magic", "gadomancy",
      "nodalmechanics", "taintedmagic", "thaumicbases", "thaumicenergistics",
      "thaumichorizons", "thaumicinfusion", "thaumicomniverse",
      "thaumic_tinkerer", "warptheory", "witchinggadgets", "thaumicfutures");

  public static final Set<String> EXCLUDED = Set.of(
      "thaumicjourney", "thaumicexpedition", "thaumcraftupdater");

  /**
   * side is compared with the text "CLIENT" here and with "BOTH" for dependency sides, so it must
   * use the same spelling.
   */
  public record Context(String minecraft, String forge, String side) {}
  public record Result(int updated, String message) {}
  /**
   * Closing the session releases the updater lock, so a caller using review should close it only
   * after the review is done.
   */
  public record Session(Result result, UpdateTransaction.Guard guard, UpdateReview review)
      implements AutoCloseable {
    @Override public void close() throws IOException { guard.close(); }
  }

  /**
   * installed is null for an installOnce addition, and then originalHash is null too; prepared is
   * non-null only for an approved download already in ReviewStore, which is copied rather than
   * downloaded.
   */
  private record Planned(
      ModMetadata installed, ReleaseApi.Release release, String originalHash,
      Path prepared) {
    Planned(ModMetadata installed, ReleaseApi.Release release, String originalHash) {
      this(installed, release, originalHash, null);
    }
  }

  private final ReleaseApi api;
  private final Consumer<String> log;
  /**
   * Set only by update when an ASK offer exists on the client; shared between start and update and
   * reset on every start.
   */
  private UpdateReview review;

  public UpdateEngine(ReleaseApi api, Consumer<String> log) {
    this.api = api;
    this.log = log;
  }

  /**
   * Closes the session at once, so any review created is not returned and the lock is released
   * before returning; a failure to release becomes StartupBlocked.
   */
  public Result run(Path game, Context context) {
    try (Session session = start(game, context)) {
      return session.result;
    } catch (IOException error) {
      throw new UpdateTransaction.StartupBlocked("Cannot release updater lock", error);
    }
  }

  public Session start(Path game, Context context) {
    var transaction = new UpdateTransaction(game);
    UpdateTransaction.Guard guard = null;
    try {
      review = null;
      guard = transaction.lock();
      UpdaterConfig config = null;
      IOException configError = null;
      // A config read failure is held back so that recovery and cleanup of earlier batches still
      // run under the lock.
      try {
        config = UpdaterConfig.read(game);
      } catch (IOException error) {
        configError = error;
      }
      transaction.recover();
      transaction.cleanupCompleted(log);
      Result result;
      try {
        // Rethrown inside this try so a bad config is reported as a skipped update rather than
        // blocking startup.
        if (configError != null) throw configError;
        result = update(game, context, transaction, config);
      } catch (UpdateTransaction.StartupBlocked error) {
        throw error;
      } catch (IOException | RuntimeException error) {
        String reason = "Update skipped; original mods retained: " + error.getMessage();
        log.accept(reason);
        result = new Result(0, reason);
      }
      // The guard now belongs to the Session, and the lock stays held until the caller closes it.
      return new Session(result, guard, review);
    } catch (IOException | RuntimeException error) {
      if (guard != null) {
        try {
          guard.close();
        } catch (IOException closeError) {
          error.addSuppressed(closeError);
        }
      }
      if (error instanceof UpdateTransaction.StartupBlocked blocked) throw blocked;
      throw new UpdateTransaction.StartupBlocked("Cannot lock updater state safely", error);
    }
  }

  private Result update(Path game, Context context, UpdateTransaction transaction,
      UpdaterConfig config) throws IOException {
    var requested = new LinkedHashSet<String>();
    // The LinkedHashSet keeps config order and drops repeated IDs.
    for (var id : config.installOnce()) {
      if (!MANAGED.contains(id) || EXCLUDED.contains(id)) {
        log.accept("Skipping unsupported/excluded installOnce modid: " + id);
      } else requested.add(id);
    }
    Path mods = game.resolve("mods");
    // The directory is created only when something is requested; a missing directory or a plain
    // file named mods ends the run.
    if (!Files.exists(mods) && !requested.isEmpty()) Files.createDirectory(mods);
    if (!Files.isDirectory(mods)) return new Result(0, "No mods directory");

    var installed = new ArrayList<ModMetadata>();
    var owners = new LinkedHashMap<String, ModMetadata>();
    // Sorted paths give a stable scan order; a mod ID declared by two JARs aborts the whole
    // update.
    try (var stream = Files.list(mods)) {
      for (var jar : stream
          .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
          .sorted().toList()) {
        FilesSupport.regularFile(jar);
        var metadata = ModMetadata.read(jar);
        installed.add(metadata);
        for (var id : metadata.mods().keySet()) {
          if (owners.putIfAbsent(id, metadata) != null)
            throw new IOException("Duplicate installed mod ID: " + id);
        }
      }
    }
    // Skip install-once for mod IDs already present, including embedded ones.
    var presentIds = new HashSet<>(owners.keySet());
    // Embedded mod IDs count as present for installOnce but are not in owners, so they are never
    // replaced.
    installed.forEach(mod -> presentIds.addAll(mod.embeddedMods().keySet()));
    requested.removeIf(id -> {
      if (!presentIds.contains(id)) return false;
      log.accept("Skipping installOnce for already installed modid: " + id);
      return true;
    });
    var store = new ReviewStore(game);
    var planned = new ArrayList<Planned>();
    var approvedIds = new HashSet<String>();
    // An approval whose installed JAR already has exactly the approved ID, version and hash was
    // applied earlier and is dropped. Any other approval needs the same file name and hash as when
    // reviewed, a single mod, no early service and a strictly newer version, or the whole run
    // fails.
    for (var approved : store.approvals()) {
      var old = owners.get(approved.modid());
      if (old != null && old.mods().equals(Map.of(approved.modid(), approved.release().version()))
          && FilesSupport.sha256(old.file()).equals(approved.release().sha256())) {
        store.remove(List.of(approved.modid())); // approval already applied
        continue;
      }
      if (old == null || old.earlyService() || old.mods().size() != 1
          || !old.file().getFileName().toString().equals(approved.original())
          || !FilesSupport.sha256(old.file()).equals(approved.oldHash())
          || Version.parse(approved.release().version()).compareTo(
              Version.parse(old.mods().get(approved.modid()))) <= 0) {
        throw new IOException("Approved update no longer matches installed mod: "
            + approved.modid());
      }
      var prepared = store.staged(approved);
      FilesSupport.regularFile(prepared);
      // The file saved at approval time must still match the release checksum before it is
      // planned.
      if (!FilesSupport.sha256(prepared).equals(approved.release().sha256())) {
        throw new IOException("Approved download checksum mismatch");
      }
      planned.add(new Planned(old, approved.release(), approved.oldHash(), prepared));
      approvedIds.add(approved.modid());
    }
    if (Collections.disjoint(owners.keySet(), MANAGED) && requested.isEmpty()) {
      return new Result(0, "No managed mods installed or requested");
    }

    log.accept("Checking releases before Forge mod scanning");
    Map<String, ReleaseApi.Channels> releases;
    try {
      // Testing releases are requested unless testingUpdates is NO.
      releases = api.catalog(config.testingUpdates() != UpdateMode.NO);
      var managedNow = releases.keySet();
      // The approval is dropped from this run if the catalog no longer lists its mod. Removing the
      // ID keeps its stored approval, because only approvedIds are cleared after commit.
      planned.removeIf(update -> {
        if (managedNow.contains(update.release.modid())) return false;
        log.accept("Previously approved update suspended by release catalog: "
            + update.release.modid());
        approvedIds.remove(update.release.modid());
        return true;
      });
    } catch (IOException error) {
      // A catalog failure is fatal only when there is nothing approved. Otherwise releases is
      // empty, so no new offers are made and every installOnce ID logs that it has no eligible
      // release.
      if (planned.isEmpty()) throw error;
      log.accept("Release check failed; applying previously approved downloads only: "
          + error.getMessage());
      releases = Map.of();
    }
    var ready = new ArrayList<Planned>();
    var offers = new ArrayList<UpdateReview.Offer>();
    boolean reviewNeeded = false;

    for (var entry : owners.entrySet()) {
      var id = entry.getKey();
      var old = entry.getValue();
      var channels = releases.get(id);
      // Mods with an approval in this run are not offered again.
      if (channels == null || approvedIds.contains(id)) continue;
      if (EXCLUDED.contains(id) || !MANAGED.contains(id)) continue;
      var currentVersion = old.mods().get(id);
      var current = Version.parse(currentVersion);

      var candidates = new ArrayList<ReleaseApi.Release>();
      if (channels.stable() != null) candidates.add(channels.stable());
      if (channels.testing() != null) candidates.add(channels.testing());
      // Candidates are ordered newest first. The first one that is newer than the installed
      // version, not ignored, and not refused by policy wins. For example, if the testing release
      // is newer but policy gives NO for it, the stable release is tried next.
      candidates.sort((left, right) ->
          Version.parse(right.version()).compareTo(Version.parse(left.version())));
      ReleaseApi.Release chosen = null;
      var mode = UpdateMode.NO;
      for (var candidate : candidates) {
        var candidateVersion = Version.parse(candidate.version());
        if (candidateVersion.compareTo(current) <= 0 || store.ignored(id, candidate.version()))
          continue;
        var candidateMode = config.mode(current, candidateVersion);
        if (candidateMode != UpdateMode.NO) {
          chosen = candidate;
          mode = candidateMode;
          break;
        }
        log.accept("Skipping update by configured policy: " + id + " " + candidate.version());
      }
      if (chosen == null) continue;
      // Only a JAR declaring one mod and no early service can be swapped; otherwise the entire run
      // is abandoned, not just this mod.
      if (old.mods().size() != 1 || old.earlyService())
        throw new IOException("Cannot replace multi-mod/early-service JAR: " + old.file());

      var original = old.file().getFileName().toString();
      FilesSupport.filename(original);
      var oldHash = FilesSupport.sha256(old.file());
      // Every chosen release, YES as well as ASK, becomes an offer, so the review lists all
      // pending updates.
      offers.add(new UpdateReview.Offer(id, channels.name(), currentVersion,
          chosen.version(), channels.changelog().toString(), original, oldHash, chosen));
      if (mode == UpdateMode.ASK) {
        reviewNeeded = true;
        // A dedicated server cannot answer ASK, so the mod is skipped there while YES updates
        // still apply.
        if (!context.side.equals("CLIENT")) {
          log.accept("ASK update skipped on dedicated server: " + id + " " + chosen.version());
        }
        continue;
      }
      ready.add(new Planned(old, chosen, oldHash));
    }
    // On a client with any ASK offer, YES updates in ready are also held back and left to the
    // review; otherwise they join planned.
    if (reviewNeeded && context.side.equals("CLIENT")) {
      review = new UpdateReview(game, api, store, offers);
    } else planned.addAll(ready);
    for (var id : requested) {
      var channels = releases.get(id);
      // installOnce uses only the stable channel.
      var chosen = channels == null ? null : channels.stable();
      if (chosen == null) {
        log.accept("No eligible release for installOnce modid: " + id);
        continue;
      }
      planned.add(new Planned(null, chosen, null));
    }
    if (planned.isEmpty()) return new Result(0, review == null
        ? "No eligible updates for the configured policy"
        : "Awaiting startup update review; selected downloads apply on the next launch");

    Path batch = transaction.newBatch();
    var entries = new ArrayList<UpdateTransaction.Entry>();
    var replacements = new LinkedHashMap<Path, ModMetadata>();
    var additions = new ArrayList<ModMetadata>();
    try {
      // The loop index i names the staging slot, so each planned entry gets its own staged file.
      for (int i = 0; i < planned.size(); i++) {
        var update = planned.get(i);
        var staged = UpdateTransaction.staged(batch, i);
        if (update.prepared == null) {
          log.accept("Downloading " + update.release.modid() + " " + update.release.version());
          api.download(update.release, staged);
        } else {
          // Never consume the reviewed artifact; preserve it if this batch fails.
          Files.copy(update.prepared, staged);
          // The copy is rechecked because it is the file actually committed.
          if (!FilesSupport.sha256(staged).equals(update.release.sha256())) {
            throw new IOException("Approved copy checksum mismatch");
          }
        }

        var downloaded = ModMetadata.read(staged);
        // The staged JAR must declare exactly the one expected ID at the release version and no
        // early service, or the batch fails before commit.
        if (!downloaded.mods().equals(Map.of(update.release.modid(), update.release.version()))
            || downloaded.earlyService())
          throw new IOException("Downloaded JAR identity/early-service mismatch: "
              + update.release.modid());

        if (update.installed == null) additions.add(downloaded);
        else replacements.put(update.installed.file(), downloaded);
        entries.add(new UpdateTransaction.Entry(
            update.installed == null ? null : update.installed.file().getFileName().toString(),
            update.release.filename(), update.originalHash, update.release.sha256()));
      }
      // Runs before commit; a conflict throws and commit is never reached, so the batch is
      // discarded in the finally block.
      checkDependencies(installed, replacements, additions, context);
      transaction.commit(batch, entries);
      // Approvals are removed only after a successful commit. If removal fails, the next start
      // finds them already applied and drops them.
      if (!approvedIds.isEmpty()) {
        try {
          store.remove(approvedIds);
        } catch (IOException error) {
          log.accept("Approved queue cleanup deferred: " + error.getMessage());
        }
      }
      for (var update : planned) {
        log.accept(update.installed == null
            ? "Installed " + update.release.modid() + " " + update.release.version()
            : "Updated " + update.release.modid() + " "
                + update.installed.mods().get(update.release.modid()) + " -> "
                + update.release.version());
      }
      return new Result(planned.size(), "Updated/installed " + planned.size()
          + " mod(s); Forge will load them in this launch");
    } finally {
      // Runs on success and failure alike, removing leftover staged files of this batch and any
      // completed batches.
      transaction.discardStaged(batch, planned.size(), log);
      transaction.cleanupCompleted(log);
    }
  }

  /**
   * Builds the mod ID to version map after the batch, in three steps. Embedded versions go in
   * first via putIfAbsent, real JAR IDs then override them, and finally minecraft and forge come
   * from the context. A dependency is checked only if its owner or target changed in this batch
   * and its side is BOTH or this side. A missing mandatory target fails, and a blank range accepts
   * any version. Otherwise Maven range rules apply: an owner needing "[4.2,)" of a mod updated to
   * 4.1 fails, since 4.1 is below 4.2.
   */
  private static void checkDependencies(List<ModMetadata> before,
      Map<Path, ModMetadata> replaced, List<ModMetadata> added, Context context) throws IOException {
    var after = new HashMap<String, String>();
    var changed = new HashSet<String>();
    replaced.values().forEach(mod -> changed.addAll(mod.mods().keySet()));
    added.forEach(mod -> changed.addAll(mod.mods().keySet()));
    var finalMods = new ArrayList<ModMetadata>(before.stream()
        .map(mod -> replaced.getOrDefault(mod.file(), mod)).toList());
    finalMods.addAll(added);
    for (var mod : finalMods) mod.embeddedMods().forEach(after::putIfAbsent); // embedded fallback
    for (var mod : finalMods) after.putAll(mod.mods()); // real installed JARs win every conflict
    after.put("minecraft", context.minecraft);
    after.put("forge", context.forge);
    for (var mod : finalMods) {
      for (var dependency : mod.dependencies()) {
        // Only check dependencies touched by this batch and declared for this side.
        if ((!changed.contains(dependency.owner()) && !changed.contains(dependency.modid()))
            || (!dependency.side().equals("BOTH")
                && !dependency.side().equals(context.side))) continue;
        var actual = after.get(dependency.modid());
        if (actual == null) {
          if (dependency.mandatory()) throw new IOException(
              "Missing required dependency " + dependency.modid() + " for " + dependency.owner());
          continue;
        }
        if (dependency.range().isBlank()) continue;
        try {
          var range = VersionRange.createFromVersionSpec(dependency.range());
          if (!range.containsVersion(new DefaultArtifactVersion(actual)))
            throw new IOException("Dependency conflict: " + dependency.owner()
                + " needs " + dependency.modid() + " " + dependency.range()
                + ", found " + actual);
        } catch (InvalidVersionSpecificationException error) {
          throw new IOException("Invalid dependency version range", error);
        }
      }
    }
  }
}
