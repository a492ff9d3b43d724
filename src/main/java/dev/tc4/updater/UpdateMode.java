/*
 * Per-mod update policy with Chinese and English labels, parsed from config values and combined
 * across the channel and major-version rules.
 */
package dev.tc4.updater;

import java.util.Locale;

public enum UpdateMode {
  YES("是"), NO("否"), ASK("询问");

  private final String label;

  UpdateMode(String label) { this.label = label; }
  public String label() { return label; }

  /**
   * Only String values are accepted, and the English words match case-insensitively.
   */
  public static UpdateMode parse(Object value) {
    if (value instanceof String text) return switch (text.toLowerCase(Locale.ROOT)) {
      case "是", "yes" -> YES;
      case "否", "no" -> NO;
      case "询问", "ask" -> ASK;
      default -> throw new IllegalArgumentException("Expected 是/否/询问 (yes/no/ask): " + text);
    };
    throw new IllegalArgumentException("Expected 是/否/询问 (yes/no/ask)");
  }

  /**
   * NO wins over everything and ASK over YES; for example, combine(YES, ASK) gives ASK.
   */
  public static UpdateMode combine(UpdateMode channel, UpdateMode major) {
    if (channel == NO || major == NO) return NO;
    if (channel == ASK || major == ASK) return ASK;
    return YES;
  }
}
