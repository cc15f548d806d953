package com.ibm.bluez.mZc.cli;

import java.io.IOException;

/**
 * Binary data reader.
 */
interface BinaryReader {

    /**
     * Reads single byte of the stream.
     *
     * @return A byte extended to integer -- range [0, 255] or -1 if EOF.
     * @throws IOException when error occurs during data read.
     */
    int read() throws IOException;

    /**
     * Reads specified amount of bytes to buffer.
     *
     * @param target The buffer where data shall be saved.
     * @param offset The at which to begin writing data.
     * @param count  The maximum number of bytes to read.
     * @return Number of bytes actually read or -1 if EOF.
     * @throws IOException when error occurs during data read.
     */
    int read(byte[] target, int offset, int count) throws IOException;

    /**
     * Reads one word (16 bit unsigned number stored in little endian).
     *
     * @return Word read (16 bits).
     * @throws IOException when error occurs during data read or the stream ends during read.
     */
    int readWord() throws IOException;

    /**
     * Reads one dword (32 bit number stored in little endian).
     *
     * @return Dword read (32 bits).
     * @throws IOException when error occurs during data read or the stream ends during read.
     */
    long readDWord() throws IOException;

    /**
     * Reads one qword
     *
     * @return QWord read (64 bits).
     * @throws IOException when error occurs during data read or the stream ends during read.
     */
    long readQWord() throws IOException;

    /**
     * Number of bytes consumed since the reader started.
     */
    long getPosition();

    /**
     * Reads and discards specified number of bytes.
     *
     * @param count Number of bytes to discard.
     * @return Number of bytes read.
     * @throws IOException when error occurs during data read.
     */
    long skip(final long count) throws IOException;

    /**
     * Moves forward to an absolute position; moving backwards is rejected.
     */
    void skipTo(final long offset) throws IOException;

    /**
     * Advances to the next multiple of value; does nothing when already aligned.
     */
    void skipToMultipleOf(final int value) throws IOException;

    /**
     * Reads bytes up to a zero terminator, one char per byte, and consumes the terminator.
     */
    String readStringZ() throws IOException;
}
