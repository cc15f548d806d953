/*
 * Produces the member source for a plain applet: no fields, and two methods, an install that
 * registers a new instance and a process that dispatches on the instruction byte.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.wizards.template;

public class BasicAppletMethodContributor implements IMemberContributor {

    public String[] contributeFields(String qualifiedTypeName,
            IImportsManager imports) {
        return new String[0];
    }

    public String[] contributeMethods(String qualifiedTypeName, IImportsManager imports) {
        return new String[] {
                /*
                 * install method
                 */
                getInstallMethod(qualifiedTypeName, imports),
                getProcessMethod(imports) };
    }

    /**
     * The install parameters hold the AID length at bOffset with the AID right after it, so a
     * length byte of 5 registers the five following bytes; the "\n" on both sides of the embedded
     * line comment keeps the code after it out of the comment.
     */
    public static String getInstallMethod(String qualifiedTypeName, IImportsManager imports) {
        return 
            "public static void install(byte[] bArray, short bOffset, byte bLength) {"
                + "\n// GP-compliant JavaCard applet registration\n"
                + "new "
                + imports.addImport(qualifiedTypeName)
                + "().register(bArray, (short) (bOffset + 1), bArray[bOffset]); "
                + "}";
    }

    /**
     * SELECT returns early with the default success status; the byte at ISO7816.OFFSET_INS picks
     * the case, 0x00 is an empty placeholder, any other value throws SW_INS_NOT_SUPPORTED, and the
     * final "}}" closes the switch and the method.
     */
    public static String getProcessMethod(IImportsManager imports) {
        return
            "public void process("
                + imports.addImport("javacard.framework.APDU")
                + " apdu) {"
                + "\n// Good practice: Return 9000 on SELECT\n"
                + "if (selectingApplet()) {"
                + "return;"
                + "}"
                + "\n\nbyte[] buf = apdu.getBuffer();"
                + "switch (buf["
                + imports.addImport(
                        "javacard.framework.ISO7816")
                + ".OFFSET_INS]) {"
                + "case (byte) 0x00:"
                + "break;"
                + "default :"
                + "\n// good practice: If you don't know the INStruction, say so:\n"
                + imports.addImport(
                        "javacard.framework.ISOException")
                + ".throwIt(ISO7816.SW_INS_NOT_SUPPORTED);}}";
    }
}
