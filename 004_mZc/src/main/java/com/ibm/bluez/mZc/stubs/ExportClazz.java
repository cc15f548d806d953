/*
 * Declares an empty subclass of Clazz that adds no state or behaviour.
 */
package com.ibm.bluez.mZc.stubs;

import com.ibm.bluez.mZc.Clazz;

public class ExportClazz extends Clazz {
}
