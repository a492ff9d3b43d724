package dev.tc4.updater;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** File checks and writes shared by the updater's classes. */
final class FilesSupport {
  private FilesSupport() {}

  /** Reads the whole stream, failing rather than holding more than max bytes. */
  static byte[] readBounded(InputStream input, int max) throws IOException {
    byte[] data = input.readNBytes(max);
    if (input.read() != -1) throw new IOException("Data exceeds " + max + " bytes");
    return data;
  }

  /** Returns the name when it is one plain file-name segment, never a path. */
  static String filename(String name) throws IOException {
    if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
        || name.chars().anyMatch(c -> c == '/' || c == '\\' || c == ':' || c < 0x20)) {
      throw new IOException("Invalid file name: " + name);
    }
    return name;
  }

  /** The file's SHA-256 in lowercase hex. */
  static String sha256(Path file) throws IOException {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException error) {
      throw new IllegalStateException(error);
    }
    try (InputStream input = new DigestInputStream(Files.newInputStream(file), digest)) {
      input.transferTo(OutputStream.nullOutputStream());
    }
    return HexFormat.of().formatHex(digest.digest());
  }

  /** Fails unless the path is a regular file and not a link. */
  static void regularFile(Path path) throws IOException {
    if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
      throw new IOException("Not a regular file: " + path);
    }
  }

  /**
   * Writes a temporary file in the target's folder, forces it to disk and moves it over the
   * target in one step, so readers see the old or the new content and never a part.
   */
  static void writeAtomic(Path target, byte[] data) throws IOException {
    Path temporary = Files.createTempFile(target.getParent(), target.getFileName() + ".", ".tmp");
    try {
      Files.write(temporary, data);
      try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
        channel.force(true);
      }
      Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } finally {
      Files.deleteIfExists(temporary);
    }
  }
}
