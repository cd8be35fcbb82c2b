/*
 * Reads a whole file into a byte array sized from its length, rejecting anything over
 * Integer.MAX_VALUE bytes.
 */
package app.lanvora.files;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** Reads a whole file into memory. */
public final class FileBytes {

  private FileBytes() {}

  public static byte[] read(File file) throws IOException {
    try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
      long size = in.length();
      if (size > Integer.MAX_VALUE) {
        throw new IOException("Too large to read whole: " + file);
      }
      byte[] out = new byte[(int) size];
      // readFully throws EOFException if the file shrinks before the array is filled.
      in.readFully(out);
      return out;
    }
  }
}
