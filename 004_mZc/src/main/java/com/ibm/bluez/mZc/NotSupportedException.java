/*
 * ConverterException thrown for input the converter refuses, such as the String argument types
 * MethodType rejects.
 */
package com.ibm.bluez.mZc;

public class NotSupportedException extends ConverterException {
    public NotSupportedException(String message) {
        super(message);
    }
}
