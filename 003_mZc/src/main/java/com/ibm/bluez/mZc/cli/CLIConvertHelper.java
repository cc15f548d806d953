/*
 * Decodes coded table indexes and metadata tokens into table links.
 */
package com.ibm.bluez.mZc.cli;

interface CLIConvertHelper {
    TableLink decodeTableLink(MetadataTableGroup group, int value);

    TableLink decodeMetadataToken(long value);
}
