package com.ibm.bluez.jcop.eclipse.internal.ui.wizards.template;

/**
 * Maps qualified names to the names to write in generated code.
 */
public interface IImportsManager {
    /**
     * 
     * @param qualifiedTypeName
     * @return the simple identifier to use for the type in the classfile
     */
    public String addImport(String qualifiedTypeName);
}
