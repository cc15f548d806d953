/*
 * Supplies field and method source text for a generated type, resolving type names through an
 * imports manager.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.wizards.template;

public interface IMemberContributor {
        public String[] contributeFields(String qualifiedTypeName, IImportsManager imports);
        public String[] contributeMethods(String qualifiedTypeName, IImportsManager imports);
}
