/*
 * Holds one whole metadata heap as a byte array sized from its stream header and filled by a
 * single bulk read. Decoding works on that array by offset: compressed integers, arrays of them,
 * and length-prefixed byte blobs.
 */
package com.ibm.bluez.mZc.cli;

import java.io.IOException;

/**
 * Blob stream in CLI heap internal format.
 * Used for reading data from a blob of CLI file.
 */
class BlobStream extends CLIStream {

    private final byte[] data;

    public BlobStream(final StreamHeader header) {
        super(header);
        // The size becomes an array length, so it must fit a non-negative int.
        if (header.getSize() < 0 || header.getSize() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Stream size exceeds supported range.");
        }
        this.data = new byte[(int) header.getSize()];
    }

    /**
     * Leading set bits of the first byte give the width (0 gives 1 byte, 10 gives 2, 110 gives 4),
     * each set bit doubling count and being cleared from the value. E.g. 0x81 0x23: bit 7 set
     * leaves 0x01 with count 2, bit 6 is clear, then (1 << 8) + 0x23 = 291.
     */
    public int readCompressedInt(final long offset) {
        int index = (int) offset;
        int count = 1;
        int result = byteToInt(this.data[index]);
        for (int i = 7; i > 4; i--) {
            final int mask = 1 << i;
            if ((result & mask) == 0) {
                break;
            }
            count <<= 1;
            result -= 1 << i;
        }
        if (count > 4) {
            throw new IllegalStateException("Compressed integer too long or wrong compressed integer format.");
        }
        while (--count > 0) {
            result = (result << 8) + byteToInt(this.data[++index]);
        }
        return result;
    }

    /**
     * The first byte is the element count; each element's width is rederived from its value, so
     * elements must use the shortest encoding.
     */
    public int[] readCompressedArray(final long offset) {
        int index = (int) offset;
        final int[] result = new int[this.data[index++]];
        for (int i = 0; i < result.length; i++) {
            result[i] = readCompressedInt(index);
            index += getBytesToCompress(result[i]);
        }
        return result;
    }

    /**
     * The length prefix takes 1, 2 or 4 bytes by the same leading-bit scheme, and the result is a
     * copy of the bytes after it.
     */
    public byte[] readArray(final long offset) {
        int index = (int) offset;
        int length = this.data[index++];
        if ((length & 0x80) == 0x80) {
            length = ((length & 0x7F) << 8) + (this.data[index++] & 0xFF);
            if ((length & 0x4000) == 0x4000) {
                length = ((((length & 0x3FFF) << 8) + (this.data[index++] & 0xFF)) << 8) + (this.data[index++] & 0xFF);
            }
        }
        if (length < 0 || length > this.data.length - index) {
            throw new IllegalStateException("Blob length exceeds stream size.");
        }
        final byte[] result = new byte[length];
        System.arraycopy(this.data, index, result, 0, result.length);
        return result;
    }

    private int getBytesToCompress(final int value) {
        return value <= 0x7F ? 1 : value <= 0x3FFF ? 2 : 4;
    }

    private static int byteToInt(final byte value) {
        return (short) (value < 0 ? 256 + value : value);
    }

    /**
     * CLIStream.read has already moved the reader to the heap's offset.
     */
    @Override
    void internalRead(final BinaryReader reader) throws IOException {
        reader.read(this.data, 0, this.data.length);
    }
}
