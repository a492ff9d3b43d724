/*
 * Checks that Version.parse accepts three numeric parts as stable and four as testing, rejects
 * other shapes and null, and that sorting compares parts as numbers.
 */
package dev.tc4.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class VersionTest {
  @Test
  void threePartsAreStableFourAreTestingAndAnythingElseIsRejected() {
    assertTrue(Version.parse("1.4.2").stable());
    assertFalse(Version.parse("1.4.2.1").stable());
    // String.valueOf keeps the failure message printable for the null case.
    for (var bad : new String[] {"1.4", "1.4.2.1.0", "1.4.x", "1.4.2-beta", " 1.4.2", "", null}) {
      assertThrows(IllegalArgumentException.class, () -> Version.parse(bad), String.valueOf(bad));
    }
  }

  @Test
  void ordersNumericallyAndTheLongerOfTwoPrefixesIsNewer() {
    var sorted = List.of("1.10.0", "1.4.2.1", "1.9.0", "1.4.2", "2.0.0").stream()
        .map(Version::parse).sorted().map(version -> version.parts().toString()).toList();
    assertEquals(List.of("[1, 4, 2]", "[1, 4, 2, 1]", "[1, 9, 0]", "[1, 10, 0]", "[2, 0, 0]"), sorted);
  }
}
