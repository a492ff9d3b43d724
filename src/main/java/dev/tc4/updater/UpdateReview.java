/*
 * Backs the startup update review. handle takes a JSON request and always answers with a JSON
 * snapshot of the offers, the choices made so far and the last error text. The action "snapshot"
 * only reads. update, skip and ignore record the first choice per mod, and later actions for that
 * mod change nothing. update rechecks the installed JAR and saves an approval in ReviewStore for
 * UpdateEngine to replay on the next launch. ignore saves the ignored version, and skip only
 * records the choice.
 */
package dev.tc4.updater;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class UpdateReview {
  public record Offer(
      String modid, String name, String currentVersion, String version,
      String changelog, String original, String oldHash,
      ReleaseApi.Release release) {}

  private static final Gson JSON = new Gson();

  private final Path game;
  private final ReleaseApi api;
  private final ReviewStore store;
  private final List<Offer> offers;
  private final Map<String, String> choices = new LinkedHashMap<>();

  public UpdateReview(Path game, ReleaseApi api, ReviewStore store, List<Offer> offers) {
    this.game = game;
    this.api = api;
    this.store = store;
    this.offers = List.copyOf(offers);
  }

  /**
   * synchronized, so concurrent requests cannot interleave checks and writes on choices; an
   * unknown modid makes orElseThrow fail, which is reported through error.
   */
  public synchronized String handle(String body) {
    String error = "";
    try {
      var request = JsonParser.parseString(body).getAsJsonObject();
      var action = request.get("action").getAsString();
      if (!action.equals("snapshot")) {
        if (!Set.of("update", "skip", "ignore").contains(action)) {
          throw new IllegalArgumentException("Unknown update action");
        }
        var modid = request.get("modid").getAsString();
        var offer = offers.stream().filter(row -> row.modid.equals(modid)).findFirst().orElseThrow();
        if (!choices.containsKey(modid)) {
          if (action.equals("update")) {
            var original = game.resolve("mods").resolve(FilesSupport.filename(offer.original));
            FilesSupport.regularFile(original);
            // The JAR must be unchanged since the offer was built, because the approval stores
            // that hash as the one to replace.
            if (!FilesSupport.sha256(original).equals(offer.oldHash)) {
              throw new IOException("Installed JAR changed; restart to check again");
            }
            store.approve(new ReviewStore.Approval(
                modid, offer.original, offer.oldHash, offer.release), api);
          } else if (action.equals("ignore")) store.ignore(modid, offer.version);
          // Recorded only after the store call succeeds, so a failed update can be tried again.
          choices.put(modid, action);
        }
      }
    } catch (Exception failure) {
      // String.valueOf turns a null message into the text "null" instead of failing.
      error = String.valueOf(failure.getMessage());
    }
    return JSON.toJson(Map.of("offers", offers, "choices", choices, "error", error));
  }
}
