package com.ibm.bluez.mZc.cli;

import com.ibm.bluez.mZc.NotSupportedException;

import java.io.UnsupportedEncodingException;

/**
 * Stream of "user strings", stored as UTF-16LE.
 */
class USStream extends BlobStream {
  public USStream(StreamHeader streamHeader) {
    super(streamHeader);
  }

  /**
   * Returns the string at the given offset; the trailing byte of the entry is
   * not part of the string.
   * @param offset Offset into the #US stream.
   */
  public String getString(long offset) {
    byte[] ba = readArray(offset);
    try {
      // Drops the last byte of the entry; an empty entry makes the length negative and the
      // constructor throws.
      return new String(ba, 0, ba.length - 1, "UTF-16LE");
    } catch (UnsupportedEncodingException ex) {
      throw new NotSupportedException(ex.getMessage());
    }
  }
}
