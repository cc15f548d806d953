package com.ibm.bluez.mZc.cli;

/**
 * An entity implementing this interface references a non-nested type and is
 * therefore identified by its type name and type namespace.
 * @see ECMA-335, Partition II, 22 - Metadata Logical Format: Other Structures
 */
interface TypeNamePath {
  /**
   * Index into the #Strings stream, as is the namespace index.
   */
  long getTypeNameIndex();
  long getTypeNamespaceIndex();
}
