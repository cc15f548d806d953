/*
 * Parses a PE file from disk into an Assembly. It walks the PE and section headers with a
 * forward-only stream reader and copies each section into CLIConverter at its virtual address. It
 * then scans the data at the CLI header address for the metadata root and reads every stream that
 * root lists. The streams go to the converter, which builds the result for the repository chosen
 * at construction. Because skipTo in both reader types rejects backward moves, sections must
 * appear in ascending file offset order, and streams are sorted before reading.
 */
package com.ibm.bluez.mZc.cli;

import com.ibm.bluez.mZc.Assembly;
import com.ibm.bluez.mZc.Repository;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads C# binaries from Portable Executable files.
 */
public class CSharpReader {

    /**
     * Compared against a sliding 4-byte window in readSignature.
     */
    private static final long PHYSICAL_METADATA_SIGNATURE = 0x424A5342;
    private final String fileName;
    private final Repository repo;
    private final DebugInfo debugInfo;
    /**
     * Created anew on each read and shared with readPESignature.
     */
    private BinaryInputStreamReader reader;

    public CSharpReader(final String fileName, final boolean isChild, final DebugInfo debugInfo) {
        this.fileName = fileName;
        // A child reader passes a null repository to the converter.
        this.repo = isChild ? null : Repository.instance;
        this.debugInfo = debugInfo;
    }

    /**
     * Loads the assembly.
     *
     * @return New instance of loaded assembly.
     */
    public final Assembly read() {
        // try-with-resources closes the file; IOException is rethrown as IllegalStateException.
        try (InputStream input = new FileInputStream(this.fileName)) {
            return read(input);
        } catch (final IOException e) {
            throw new IllegalStateException("Can't read file", e);
        }
    }

    private Assembly read(final InputStream stream) throws IOException {
        this.reader = new BinaryInputStreamReader(stream);
        readPESignature();
        // After the signature the COFF header follows: 2 bytes skipped, then the section count, 12
        // more bytes skipped, then the optional header size, then 2 more bytes skipped.
        this.reader.skip(2);
        final int numberOfSections = this.reader.readWord();
        this.reader.skip(12);
        final int sizeOfOptionalHeader = this.reader.readWord();
        this.reader.skip(2);
        // Skips the first 208 bytes of the optional header, which in the PE32 layout reach the CLI
        // header data directory entry.
        this.reader.skip(208);
        final long cliHeaderAddress = this.reader.readDWord();
        // 208 bytes skipped plus the 4-byte address read make 212, so this reaches the end of the
        // optional header.
        this.reader.skip(sizeOfOptionalHeader - 212);
        final SectionHeader[] sections = new SectionHeader[numberOfSections];
        for (int i = 0; i < numberOfSections; i++) {
            // Reads the 8-byte name with zero bytes dropped, then four dwords; skipping 16 reaches
            // the end of the 40-byte header (8 + 16 + 16).
            final SectionHeader section = new SectionHeader(
                    this.reader.readStringZ(8),
                    this.reader.readDWord(),
                    this.reader.readDWord(),
                    this.reader.readDWord(),
                    this.reader.readDWord());
            this.reader.skip(16);
            sections[i] = section;
        }
        final CLIConverter converter = new CLIConverter();
        converter.setDebugInfo(this.debugInfo);
        for (final SectionHeader section : sections) {
            // Both sizes are cast to int for the buffer and read count.
            if (section.virtualSize > Integer.MAX_VALUE || section.sizeOfRawData > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Section size exceeds supported range.");
            }
            this.reader.skipTo(section.pointerToRawData);
            final byte[] data = new byte[(int) section.virtualSize];
            // When virtualSize exceeds the raw size, the tail of the buffer stays zero.
            this.reader.read(data, 0, Math.min(data.length, (int)section.sizeOfRawData));
            converter.addRawData(data, section.virtualAddress);
        }
        // The converter supplies a reader over the data at the CLI header address, in which the
        // metadata root is searched for.
        final CLIStream[] streams = readPhysicalMetadata(converter.getRawData(cliHeaderAddress));
        for (final CLIStream cliStream: streams) {
            converter.setCLIStream(cliStream);
        }
        return converter.createInternalRepresentation(this.repo);
    }

    private static CLIStream[] readPhysicalMetadata(final BinaryReader reader) throws IOException {
        final long offset = readSignature(reader);
        // Skips the 8 bytes after the signature, then the version string whose length is read
        // next, then pads to a 4-byte boundary before skipping 2 more bytes to reach the stream
        // count.
        reader.skip(8);
        final long offsetToVersionString = reader.readDWord();
        reader.skip(offsetToVersionString);
        reader.skipToMultipleOf(4);
        reader.skip(2);
        final int streamsCount = reader.readWord();
        final StreamHeader[] headers = new StreamHeader[streamsCount];
        for (int i = 0; i < streamsCount; i++) {
            // Stream offsets are relative to the metadata root, so the root's position is added.
            final long streamOffset = offset + reader.readDWord();
            final long streamSize = reader.readDWord();
            final String streamName = reader.readStringZ();
            headers[i] = new StreamHeader(streamOffset, streamSize, streamName);
            reader.skipToMultipleOf(4);

        }
        // The stream reads below go through skipTo, which cannot move backward, so this order must
        // be ascending by offset.
        Arrays.sort(headers);
        final CLIStream[] result = new CLIStream[headers.length];
        int index = 0;
        for (final StreamHeader header : headers) {
            reader.skipTo(header.getOffset());
            final CLIStream stream = header.createStream();
            stream.read(reader);
            result[index++] = stream;
        }
        return result;
    }

    private static final long PORTABLE_EXECUTABLE_SIGNATURE = 0x00_00_45_50;

    private void readPESignature() throws IOException {
        // The dword at offset 60 gives the file offset of the signature.
        this.reader.skip(60);
        final long offset = this.reader.readDWord();
        this.reader.skipTo(offset);
        if (this.reader.readDWord() != PORTABLE_EXECUTABLE_SIGNATURE) {
            throw new IllegalArgumentException("Portable Executable signature not found");
        }
    }

    /**
     * Returns the position of the signature's first byte, e.g. 100 when the match completes with
     * the cursor at 104; fails at end of data.
     */
    private static long readSignature(final BinaryReader reader) throws IOException {
        long value = reader.readDWord();
        while (value != PHYSICAL_METADATA_SIGNATURE) {
            // slide the 4-byte window forward by one byte
            final long next = reader.read();
            if (next < 0) {
                throw new IllegalArgumentException("CLI physical metadata signature not found.");
            }
            value = value >> 8 | next << 24;
        }
        return reader.getPosition() - 4;
    }

    private class SectionHeader {

        private final String name;
        /**
         * Used as the length of the in-memory copy of the section.
         */
        private final long virtualSize;
        /**
         * Virtual address of section.
         */
        private final long virtualAddress;
        /**
         * Size of section data in the file.
         */
        private final long sizeOfRawData;
        /**
         * Position in the file where the section data begins.
         */
        private final long pointerToRawData;

        private SectionHeader(
                final String name,
                final long virtualSize,
                final long virtualAddress,
                final long sizeOfRawData,
                final long pointerToRawData) {
            this.name = name;
            this.virtualSize = virtualSize;
            this.virtualAddress = virtualAddress;
            this.sizeOfRawData = sizeOfRawData;
            this.pointerToRawData = pointerToRawData;
        }
    }
}
