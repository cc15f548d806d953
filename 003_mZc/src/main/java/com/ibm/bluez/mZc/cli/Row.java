package com.ibm.bluez.mZc.cli;

import java.io.IOException;

/**
 * Internal class that represents row in metadata table.
 * Subclasses of this class represents the specific
 * row type from the specification. 
 */
abstract class Row {
    /**
     * Read row from helper.
     * @param helper source data to parse.
     * @throws IOException if an I/O error occurs.
     */
    abstract void readRow(CLIReadHelper helper) throws IOException;
}
