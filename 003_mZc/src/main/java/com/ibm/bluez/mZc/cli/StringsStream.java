/*
 * Holds the raw bytes of a string heap and reads zero-terminated strings from it, one char per
 * byte.
 */
package com.ibm.bluez.mZc.cli;

import java.io.IOException;

class StringsStream extends CLIStream {
  private final byte[] data;

  public StringsStream(StreamHeader streamHeader) {
    super(streamHeader);
    this.data = new byte[(int) streamHeader.getSize()];
  }

  void internalRead(BinaryReader reader) throws IOException {
    reader.read(data, 0, data.length);
  }

  /**
   * Returns the zero-terminated string starting at the given index.
   */
  public String getString(long index) {
    StringBuilder sb = new StringBuilder();
    // The byte-to-char cast sign-extends, so 0xC3 becomes U+FFC3; the index must point inside the
    // data.
    for (int i = (int) index; data[i] != 0; ++i)
      sb.append((char) data[i]);
    return sb.toString();
  }
}
