package com.ibm.bluez.mZc.cli;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Binary data reader.
 */
class BinaryInputStreamReader implements BinaryReader {

    /**
     * Position counts only the bytes actually consumed, because InputStream has no position of its
     * own.
     */
    private final InputStream in;
    private long position = 0;

    /**
     * Initialises new instance reading from specified input stream.
     *
     * @param input The stream to read from.
     */
    public BinaryInputStreamReader(final InputStream input) {
        this.in = input;
    }

    /**
     * Reads single byte of the stream.
     *
     * @return A byte extended to integer -- range [0, 255] or -1 if EOF.
     * @throws IOException when error occurs during data read.
     */
    @Override
    public int read() throws IOException {
        final int result = this.in.read();
        // A -1 end marker must not advance the position.
        if (result >= 0) {
            this.position++;
        }
        return result;
    }

    /**
     * Reads specified amount of bytes to buffer.
     *
     * @param target The buffer where data shall be saved.
     * @param offset The at which to begin writing data.
     * @param count  The maximum number of bytes to read.
     * @return Number of bytes actually read or -1 if EOF.
     * @throws IOException when error occurs during data read.
     */
    @Override
    public int read(final byte[] target, final int offset, final int count) throws IOException {
        final int result = this.in.read(target, offset, count);
        if (result > 0) {
            this.position += result;
        }
        return result;
    }

    /**
     * Reads and discards specified number of bytes.
     *
     * @param count Number of bytes to discard.
     * @return Number of bytes read.
     * @throws IOException when error occurs during data read.
     */
    @Override
    public long skip(final long count) throws IOException {
        // InputStream.skip may skip fewer bytes than requested, so the position is advanced by the
        // returned count only.
        long result = this.in.skip(count);
        this.position += result;
        return result;
    }

    /**
     * Reads one word (16 bit unsigned number stored in little endian).
     *
     * @return Word read (16 bits).
     * @throws IOException when error occurs during data read or the stream ends during read.
     */
    @Override
    public int readWord() throws IOException {
        final int low = read();
        final int high = read();
        // Any -1 from read() makes the OR negative, so one check covers every byte.
        if ((low | high) < 0) {
            throw new EOFException();
        }
        return (low << 0) + (high << 8);
    }

    /**
     * Reads one dword (32 bit number stored in little endian).
     *
     * @return Dword read (32 bits).
     * @throws IOException when error occurs during data read or the stream ends during read.
     */
    @Override
    public long readDWord() throws IOException {
        final int b0 = read();
        final int b1 = read();
        final int b2 = read();
        final int b3 = read();
        if ((b0 | b1 | b2 | b3) < 0) {
            throw new EOFException();
        }
        // The top byte is widened to long first so that values of 0x80000000 and above stay
        // positive.
        return (b0 << 0) + (b1 << 8) + (b2 << 16) + ((long) b3 << 24);
    }

    /**
     * Reads one qword
     *
     * @return QWord read (64 bits).
     * @throws IOException when error occurs during data read or the stream ends during read.
     */
    @Override
    public long readQWord() throws IOException {
        // Java evaluates operands left to right, so the first dword read is the low half.
        return readDWord() + (readDWord() << 32);
    }

    /**
     * Skips bytes so that the position becomes a multiple of the specified value.
     *
     * @param value The multiply used for alignment.
     * @throws IOException when error occurs during data read or the stream ends during read.
     */
    @Override
    public void skipToMultipleOf(final int value) throws IOException {
        // E.g. position 6 with value 4 skips 2 bytes; when the position is already aligned the
        // distance equals value and nothing is skipped.
        final long distance = value - (this.position % value);
        if (distance < value) {
            skip(distance);
        }
    }

    /**
     * Skips the input so the position matches specified offset.
     *
     * @param offset Target position.
     * @throws IOException when error occurs during data read or the stream ends during skip.
     *                     IllegalArgumentException if supplied offset is smaller than current position.
     */
    @Override
    public void skipTo(final long offset) throws IOException {
        if (offset < this.position) {
            throw new IllegalArgumentException("The offset required is less than current position.");
        }
        while (this.position < offset) {
            // If skip makes no progress, reading one byte shows whether the stream has really
            // ended; a successful read also advances one byte.
            if (skip(offset - this.position) <= 0 && read() < 0) {
                throw new EOFException();
            }
        }
    }

    /**
     * Gets position of the input.
     *
     * @return Current position.
     */
    @Override
    public long getPosition() {
        return this.position;
    }

    /**
     * Reads string which is terminated with zero byte (string Z).
     *
     * @return Encountered string.
     * @throws IOException when error occurs during data read or the stream ends during read.
     */
    @Override
    public String readStringZ() throws IOException {
        final StringBuilder builder = new StringBuilder();
        int value = read();
        while (value > 0) {
            builder.append((char) value);
            value = read();
        }
        if (value < 0) {
            throw new EOFException();
        }
        return builder.toString();
    }

    /**
     * Reads string ignoring zero values and taking specified number of bytes.
     *
     * @param count Number of bytes to take to string.
     * @return Result string (zero bytes are filtered out).
     * @throws IOException when error occurs during data read or the stream ends during read.
     */
    public String readStringZ(final int count) throws IOException {
        // Reads a fixed-width field: it always consumes count bytes, drops zero bytes wherever
        // they appear, and maps each remaining byte to a char with the same code.
        final StringBuilder builder = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            final int value = read();
            if (value > 0) {
                builder.append((char) value);
            } else if (value < 0) {
                throw new EOFException();
            }
        }
        return builder.toString();
    }
}
