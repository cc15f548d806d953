/*
 * Reads little-endian integers, single bytes and zero-terminated strings from an in-memory byte
 * array, keeping a cursor that every read advances. Ends of data are handled per method:
 * single-byte reads return a sentinel, bulk reads and skips clamp to the bytes left, and
 * word-sized reads throw IllegalStateException. setPosition can move the cursor either way, while
 * skipTo only moves it forward.
 */
package com.ibm.bluez.mZc.cli;

class BinaryArrayReader implements BinaryReader {

    private final byte[] data;
    private int position;

    /**
     * The starting position is taken as given; it is not checked against the array length.
     */
    public BinaryArrayReader(final byte[] data, final int position) {
        this.data = data;
        this.position = position;
    }

    @Override
    public long getPosition() {
        return this.position;
    }

    public void setPosition(final int value) {
        this.position = value;
    }

    @Override
    public int read() {
        if (this.position >= this.data.length) {
            return -1;
        }
        return byteToInt(this.data[this.position++]);
    }

    /**
     * Returns the next byte as a signed value in [-128, 127]; -256 marks the end because it lies
     * outside that range.
     */
    public int readS1() {
        if (this.position >= this.data.length) {
            return -256;
        }
        return this.data[this.position++];
    }

    @Override
    public int read(final byte[] buffer, final int index, int count) {
        if (this.position + count > this.data.length) {
            count = this.data.length - this.position;
        }
        System.arraycopy(this.data, this.position, buffer, index, count);
        this.position += count;
        return count;
    }

    private static int byteToInt(final byte value) {
        // Maps a signed byte to 0..255, e.g. -1 becomes 255; the short cast leaves the value
        // unchanged.
        return (short) (value < 0 ? 256 + value : value);
    }

    @Override
    public long readDWord() {
        if (this.position + 4 > this.data.length) {
            throw new IllegalStateException("No sufficient data remaining for reading DWord.");
        }
        long result = 0;
        // Walks from the highest byte down so the byte at position+3 lands in the top bits: bytes
        // 01 02 03 04 yield 0x04030201.
        for (int i = 3; i >= 0; i--) {
            result = (result << 8) + byteToInt(this.data[this.position + i]);
        }
        this.position += 4;
        return result;
    }

    @Override
    public long readQWord() {
        if (this.position + 8 > this.data.length) {
            throw new IllegalStateException("No sufficient data remaining for reading QWord.");
        }
        long result = 0;
        for (int i = 7; i >= 0; i--) {
            result = (result << 8) + byteToInt(this.data[this.position + i]);
        }
        this.position += 8;
        return result;
    }

    @Override
    public int readWord() {
        if (this.position + 2 > this.data.length) {
            throw new IllegalStateException("No sufficient data remaining for reading word.");
        }
        // Low byte first: bytes 0x34 0x12 give 0x1234.
        final int result = byteToInt(this.data[this.position]) + (byteToInt(this.data[this.position + 1]) << 8);
        this.position += 2;
        return result;
    }

    @Override
    public long skip(final long count) {
        if (count < 0) {
            throw new IllegalArgumentException("Can't skip negative amount of bytes: " + count);
        }
        long result = count;
        // Clamps to the bytes left and reports the amount actually skipped.
        if (this.position + count > this.data.length) {
            result = this.data.length - this.position;
        }
        this.position += result;
        return result;
    }

    @Override
    public void skipTo(final long offset) {
        if (offset < this.position) {
            throw new IllegalArgumentException("The offset required is less than current position.");
        }
        this.position = (int) offset;
    }

    @Override
    public void skipToMultipleOf(final int length) {
        // E.g. position 5 with length 4 gives distance 3, so the cursor moves to 8; at 8 the
        // distance equals length and nothing is skipped.
        final int distance = length - (this.position % length);
        if (distance < length) {
            skip(distance);
        }
    }

    @Override
    public String readStringZ() {
        final StringBuilder builder = new StringBuilder();
        int value = read();
        while (value > 0) {
            builder.append((char) value);
            value = read();
        }
        if (value < 0) {
            throw new IllegalStateException("No zero-termination for string " + builder.toString() + '.');
        }
        return builder.toString();
    }
}
