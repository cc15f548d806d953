/*
 * Reads a fixed-layout binary record of big-endian fields from the start of a stream and prints
 * each field by name in hex, one per line. The command-line entry turns an Intel hex file into a
 * flat byte image with HexFileParser and feeds that image here. Fields are read strictly in
 * sequence, so the order of the reads sets each field's offset, and adding or removing a read
 * shifts every later field.
 */
package com.ibm.jc.image;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FabkeyParser
{
  /**
   * Takes the hex file path as the only argument, and the whole image is decoded before any field
   * is printed.
   */
  public static void main (String args[]) throws Exception {
    parseFabkey (new ByteArrayInputStream (new HexFileParser (new File (args[0])).parseFile ()));
  }
  /**
   * Consumes 128 bytes in all: 37 bytes of fields through CHECKVALUE, 59 skipped bytes, then two
   * 16-byte keys starting at offset 96. A shorter stream makes DataInputStream throw EOFException
   * after the fields already read have been printed.
   */
  public static void parseFabkey (InputStream in) throws IOException {
    DataInputStream dataIn = new DataInputStream (in);
    int value;
    
    // JSTACK_BEG
    value = dataIn.readUnsignedShort ();
    System.out.print ("JSTACK_BEG: ");
    System.out.println (toHexString (value, 2));

    // JSTACK_END
    value = dataIn.readUnsignedShort ();
    System.out.print ("JSTACK_END: ");
    System.out.println (toHexString (value, 2));

    // TABUF_BEG
    value = read24bits (dataIn);
    System.out.print ("TABUF_BEG: ");
    System.out.println (toHexString (value, 3));

    //TABUF_END
    value = read24bits (dataIn);
    System.out.print ("TABUF_END: ");
    System.out.println (toHexString (value, 3));
    
    // FABKEYID
    value = dataIn.readUnsignedByte ();
    System.out.print ("FABKEYID: ");
    System.out.println (toHexString (value, 1));
    
    // PATCHID
    value = dataIn.readUnsignedByte ();
    System.out.print ("PATCHID: ");
    System.out.println (toHexString (value, 1));

    // PKG_FILTER
    value = dataIn.readInt ();
    System.out.print ("PKG_FILTER: ");
    System.out.println (toHexString (value, 4));
    
    // CRYCTXT
    value = dataIn.readUnsignedByte ();
    System.out.print ("CRYCTXT: ");
    System.out.println (toHexString (value, 1));

    // CLKSEL
    value = dataIn.readUnsignedByte ();
    System.out.print ("CLKSEL: ");
    System.out.println (toHexString (value, 1));
    
    // CLKSEL_CL
    value = dataIn.readUnsignedByte ();
    System.out.print ("CLKSEL_CL: ");
    System.out.println (toHexString (value, 1));
    
    // POWCFG
    value = dataIn.readUnsignedByte ();
    System.out.print ("POWCFG: ");
    System.out.println (toHexString (value, 1));
    
    // WATCHPOINT
    value = read24bits (dataIn);
    System.out.print ("WATCHPOINT: ");
    System.out.println (toHexString (value, 3));
    
    // PATCHCODE;
    System.out.print ("PATCHCODE: ");
    int i;
    for (i=0; i<5; i++) {
      value = dataIn.readUnsignedByte ();
      System.out.print (toHexString (value, 1));
      System.out.print (" ");
    }    
    System.out.println ();
    
    // CHECKSTART
    value = read24bits (dataIn);
    System.out.print ("CHECKSTART: ");
    System.out.println (toHexString (value, 3));
    
    // CHECKEND
    value = read24bits (dataIn);
    System.out.print ("CHECKEND: ");
    System.out.println (toHexString (value, 3));
    
    // CHECKVALUE
    value = read24bits (dataIn);
    System.out.print ("CHECKVALUE: ");
    System.out.println (toHexString (value, 3));

    // These 59 bytes between CHECKVALUE and PERSO_AUTHKEY are read only to advance the stream and
    // are not printed.
    byte buf[] = new byte[59];
    dataIn.readFully (buf);

    // PERSO_AUTHKEY
    System.out.print ("PERSO_AUTHKEY: ");
    for (i=0; i<16; i++) {
      value = dataIn.readUnsignedByte ();
      System.out.print (toHexString (value, 1));
      System.out.print (" ");
    }
    System.out.println ();
    
    // PERSO_ROOTKEY
    System.out.print ("PERSO_ROOTKEY: ");
    for (i=0; i<16; i++) {
      value = dataIn.readUnsignedByte ();
      System.out.print (toHexString (value, 1));
      System.out.print (" ");
    }
    System.out.println ();
    
  }
  // read big endian 24 bit
  private static int read24bits (DataInputStream dataIn) throws IOException {
    int value = dataIn.readUnsignedShort ();
    value <<= 8;
    value |= dataIn.readUnsignedByte ();
    return value;
  }
  
   // pad with leading 0
   private static String toHexString(int value, int len){
        len *= 2;
        String s = Integer.toHexString(value);
        int n = s.length();
        if (n > len) {
            return s.substring(n - len);
        } else if (n < len) {
            StringBuffer buf = new StringBuffer();
            while(n++ < len) {
                buf.append('0');
            }
            return buf.append(s).toString();
        } else {
            return s;
        }
    }
    
}
