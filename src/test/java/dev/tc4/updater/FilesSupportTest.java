/*
 * Checks that FilesSupport.filename returns one plain JAR name unchanged, and throws IOException
 * for traversal, either slash, dot names, empty, drive-style, control-character and null input.
 */
package dev.tc4.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import org.junit.jupiter.api.Test;

class FilesSupportTest {
  @Test
  void filenameRefusesAnythingButOnePlainSegment() throws IOException {
    assertEquals("thaumcraft-1.4.2.jar", FilesSupport.filename("thaumcraft-1.4.2.jar"));
    for (var bad : new String[] {"../mods.jar", "a/b.jar", "a\\b.jar", "..", ".", "", "C:x.jar", "a\0.jar", null}) {
      assertThrows(IOException.class, () -> FilesSupport.filename(bad), String.valueOf(bad));
    }
  }
}
