/*
 * Describes one metadata stream by its offset, size and name, and builds the stream reader that
 * matches the name. Headers compare by offset alone, so sorting them puts them in file order.
 */
package com.ibm.bluez.mZc.cli;

class StreamHeader implements Comparable<StreamHeader> {
  /** Calculated offset for this stream. */
  private final long offset;
  /** The specified stream size. */
  private final long size;
  /** Name of the stream. */
  private final String name;

  public StreamHeader(long offset, long size, String name) {
    this.offset = offset;
    this.size = size;
    this.name = name;
  }

  public int compareTo(StreamHeader other) {
    // Compares the longs directly, because casting their difference to int could overflow and flip
    // the sign.
    return (offset == other.offset) ? 0 : ((offset < other.offset) ? -1 : 1);
  }

  public CLIStream createStream() {
    if ("#~".equals(name))
      return new TildeStream(this);
    if ("#Strings".equals(name))
      return new StringsStream(this);
    if ("#GUID".equals(name))
      return new GUIDStream(this);
    if ("#Blob".equals(name))
      return new BlobStream(this);
    if ("#US".equals(name))
      return new USStream(this);
    // Names match exactly and case-sensitively, so any other name, including null, ends here.
    throw new IllegalStateException("Unknown metadata stream type: " + name);
  }

  public long getOffset() {
    return offset;
  }

  public long getSize() {
    return size;
  }
}
