package dev.tc4.updater;

import java.util.Arrays;
import java.util.List;

/**
 * A release version: three dot-separated numbers make a stable release and four a testing build.
 * Versions order numerically, part by part; when one is a prefix of the other, the longer is newer.
 */
public record Version(List<Integer> parts) implements Comparable<Version> {
  public Version {
    parts = List.copyOf(parts);
  }

  /** Rejects anything but three or four numbers, as UpdateMode.parse rejects a bad value. */
  public static Version parse(String text) {
    if (text == null || !text.matches("\\d{1,9}(\\.\\d{1,9}){2,3}")) {
      throw new IllegalArgumentException("Expected a version of 3 or 4 numbers: " + text);
    }
    return new Version(Arrays.stream(text.split("\\.")).map(Integer::valueOf).toList());
  }

  public boolean stable() {
    return parts.size() == 3;
  }

  @Override
  public int compareTo(Version other) {
    for (int i = 0; i < Math.min(parts.size(), other.parts.size()); i++) {
      int order = Integer.compare(parts.get(i), other.parts.get(i));
      if (order != 0) return order;
    }
    return Integer.compare(parts.size(), other.parts.size());
  }
}
