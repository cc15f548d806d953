/*
 * Builds command APDUs for a set of smart-card performance tests and interprets a few of the
 * card's responses, acting as a PerfTestClient driven by a PerfTestServer. The server calls
 * initialize first, which stores the server for tracing and allocates the key buffers. execute
 * then dispatches on a test index and fills the caller's apdu buffer in place from params. Four
 * tests run in two phases: with complete false a command is built, and with complete true the
 * card's response in apdu is processed. completeInitUpdate derives sessionKey and ea, which
 * extAuth, incVal and decVal then use, so Initialize Update must complete before those tests.
 */
package com.ibm.bluez.jcop.eclipse.internal.perftest;

import com.ibm.bluez.jcop.eclipse.internal.util.Hex;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class MiniPurse implements PerfTestClient {

  /**
   * Eleven ASCII bytes that select the card applet; getAid hands back this array itself.
   */
  private static final byte[] AID = { (byte) 'p', (byte) 'e', (byte) 'r', (byte) 'f', (byte) 'l', (byte) 'e', (byte) 't',
      (byte) '.', (byte) 'a', (byte) 'p', (byte) 'p' };

  /**
   * Test indices: each value is the position of its name in TESTS and the cmd value that execute
   * switches on.
   */
  public static final int GET_BYTES = 0;
  public static final int PUT_BYTES = 1;
  public static final int CMD_GET_BYTES = 2;
  public static final int INIT_UPD = 3;
  public static final int EXT_AUTH = 4;
  public static final int INC_VAL = 5;
  public static final int DEC_VAL = 6;
  public static final int RAND = 7;
  public static final int DES3_LEN = 8;
  public static final int DES3_REP = 9;
  public static final int MAC3_REP = 10;
  public static final int BCD2BIN_REP = 11;
  public static final int BIN2BCD_REP = 12;
  public static final int ARRAYCOPY_REP = 13;
  public static final int ARRAYCOPYNA_REP = 14;
  public static final int ARRAYCOPYR_REP = 15;
  public static final int ARRAYCOPYRR_REP = 16;

  private static final String[] TESTS = { "Get bytes", "Put Bytes", "Cmd Get Bytes", "Initialize Update",
      "External Authenticate", "Increment Value", "Decrement Value", "Randomness", "3DES length", "3DES (Repeat)",
      "MAC (Repeat)", "BCD2bin (Repeat)", "bin2BCD (Repeat)", "arrayCopy (Repeat)", "arrayCopyNonAtomic (Repeat)",
      "arrayCopy RAM (x10) (Repeat)", "arrayCopyNA RAM (x10) (Repeat)" };

  /**
   * Two-entry parameter sets returned by paramSet, matching the params slots that execute reads.
   */
  private static final int[] SIMPLE_PARAMSET = { 0xf0, 0 };
  private static final int[] SIMPLE_REPEAT_PARAMSET = { -1, 0 };
  private static final int[] DOUBLE_REPEAT_PARAMSET = { 0xf0, -1 };

  /**
   * Key from which completeInitUpdate derives sessionKey; initialize allocates it as 24 bytes and
   * nothing else in this class writes it.
   */
  private byte[] staticKey;

  /**
   * 24-byte 3DES key: bytes 0-15 come from encrypting randomness, and bytes 16-23 repeat bytes
   * 0-7.
   */
  private byte[] sessionKey;

  /**
   * Eight-byte cryptogram computed by completeInitUpdate and sent as the data of External
   * Authenticate.
   */
  private byte[] ea;

  /**
   * Sixteen bytes: 0-7 are the host part sent by initUpdate, and 8-15 are copied from the card's
   * response.
   */
  private byte[] randomness;

  private PerfTestServer server;

  public MiniPurse() {
  }

  public byte[] getAid() {
    return AID;
  }

  /**
   * Must run before execute, since the command builders and completions write into these arrays
   * and trace through server.
   */
  public void initialize(PerfTestServer testServer) {
    this.server = testServer;
    staticKey = new byte[24];
    sessionKey = new byte[24];
    ea = new byte[8];
  }

  /**
   * Fills apdu in place for test cmd, turning params[0] and params[1] into header or data values;
   * an index with no case throws.
   */
  public boolean execute(int cmd, byte[] apdu, boolean complete, int[] params) {
    switch (cmd) {
    case GET_BYTES:
      return getBytes(apdu, params[0]);
    case PUT_BYTES:
      return putBytes(apdu, params[0]);
    case CMD_GET_BYTES:
      return cmdGetBytes(apdu, params[0], params[1]);
    case INIT_UPD:
      if (complete)
        return completeInitUpdate(apdu);
      return initUpdate(apdu);
    case EXT_AUTH:
      if (complete)
        return completeExtAuth(apdu);
      return extAuth(apdu);
    case INC_VAL:
      if (complete)
        return completeIncVal(apdu);
      return incVal(apdu, params[0]);
    case DEC_VAL:
      if (complete)
        return completeDecVal(apdu);
      return decVal(apdu, params[0]);
    case RAND:
      return repeat_op(apdu, params[0], (byte) 0x80);
    case DES3_LEN:
      return repeat_op(apdu, params[0], (byte) 0x82);
    case DES3_REP:
      return repeat_op2(apdu, params[0], params[1], (byte) 0x84);
    case MAC3_REP:
      return repeat_op2(apdu, params[0], params[1], (byte) 0xa2);
    case BCD2BIN_REP:
      return converttobin(apdu, params[0]);
    case BIN2BCD_REP:
      return converttobcd(apdu, params[0]);
    case ARRAYCOPY_REP:
      return arraycopy(apdu, params[0], params[1], (byte) 0x8A);
    case ARRAYCOPYNA_REP:
      return arraycopy(apdu, params[0], params[1], (byte) 0x8C);
    case ARRAYCOPYR_REP:
      return arraycopy(apdu, params[0], params[1], (byte) 0x8E);
    case ARRAYCOPYRR_REP:
      return arraycopy(apdu, params[0], params[1], (byte) 0xa0);
    default:
      throw new RuntimeException("Unknown Command");
    }
  }

  /**
   * An index outside TESTS yields null instead of an exception.
   */
  public String getTestName(int test) {
    try {
      return TESTS[test];
    } catch (ArrayIndexOutOfBoundsException e) {
      return null;
    }
  }

  /**
   * Tests not listed here, such as Get bytes or Initialize Update, get null.
   */
  public int[] paramSet(int test) {
    switch (test) {
    case INC_VAL:
    case DEC_VAL:
    case RAND:
    case DES3_LEN:
      return SIMPLE_PARAMSET;
    case DES3_REP:
    case MAC3_REP:
    case ARRAYCOPY_REP:
    case ARRAYCOPYNA_REP:
    case ARRAYCOPYR_REP:
    case ARRAYCOPYRR_REP:
      return DOUBLE_REPEAT_PARAMSET;
    case BCD2BIN_REP:
    case BIN2BCD_REP:
      return SIMPLE_REPEAT_PARAMSET;
    }
    return null;
  }

  public int testCount() {
    return TESTS.length;
  }

  void TRACE(int level, String msg) {
    server.TRACE(level, msg);
  }

  /**
   * Sets CLA 0x90, INS cmd, P1 to the iteration count and both P2 and Lc to len, then puts len
   * random bytes from offset 5. iter and len are cut to one byte, so 256 would send 0.
   */
  boolean arraycopy(byte[] apdu, int len, int iter, byte cmd) {
    apdu[0] = (byte) 0x90;
    apdu[1] = cmd;
    apdu[2] = (byte) iter;
    apdu[3] = (byte) len;
    apdu[4] = (byte) len;
    random(apdu, 5, len);
    return false;
  }

  /**
   * Fixed three-byte BCD input 12 34 56, with the iteration count in P1.
   */
  boolean converttobin(byte[] apdu, int iter) {
    apdu[3] = 0;
    apdu[0] = 0;
    apdu[1] = (byte) 0x86;
    apdu[2] = (byte) iter;
    apdu[4] = 3;
    apdu[5] = 0x12;
    apdu[6] = 0x34;
    apdu[7] = 0x56;
    return false;
  }

  /**
   * Fixed four-byte binary input 00 01 23 45, with the iteration count in P1.
   */
  boolean converttobcd(byte[] apdu, int iter) {
    apdu[3] = 0;
    apdu[0] = 0;
    apdu[1] = (byte) 0x88;
    apdu[2] = (byte) iter;
    apdu[4] = 4;
    apdu[5] = 0x00;
    apdu[6] = 0x01;
    apdu[7] = 0x23;
    apdu[8] = 0x45;
    return false;
  }

  /**
   * P1 carries len and Lc is 0, so no data follows the header.
   */
  boolean repeat_op(byte[] apdu, int len, byte cmd) {
    apdu[1] = cmd;
    apdu[4] = 0;
    apdu[0] = 0;
    apdu[3] = 0;
    apdu[2] = (byte) len;
    return false;
  }

  boolean repeat_op2(byte[] apdu, int len, int iter, byte cmd) {
    apdu[1] = cmd;
    apdu[4] = 0;
    apdu[0] = 0;
    apdu[2] = (byte) len;
    apdu[3] = (byte) iter;
    return false;
  }

  boolean getBytes(byte[] apdu, int bytecount) {
    apdu[0] = 0x00;
    apdu[1] = 0x04;
    return false;
  }

  boolean putBytes(byte[] apdu, int bytecount) {
    apdu[0] = 0x00;
    apdu[1] = 0x02;
    apdu[4] = (byte) bytecount;
    return false;
  }

  /**
   * The response length splits big-endian over P1 and P2, e.g. 300 gives P1 0x01 and P2 0x2C;
   * cmdlen becomes Lc.
   */
  boolean cmdGetBytes(byte[] apdu, int cmdlen, int resplen) {
    apdu[0] = 0x00;
    apdu[1] = 0x06;
    apdu[4] = (byte) cmdlen;
    apdu[2] = (byte) (resplen >> 8);
    apdu[3] = (byte) (resplen);
    return false;
  }

  /**
   * Data is 00, then the low three bytes of value big-endian (0x012345 gives 01 23 45), then 16
   * random bytes at 9-24, then an 8-byte MAC at 25-32; Lc 28 counts all of it.
   */
  boolean incVal(byte[] apdu, int value) {
    random(apdu, 9, 16);
    apdu[5] = 0;
    apdu[3] = 0;
    apdu[2] = 0;
    apdu[0] = 0;
    apdu[1] = 0x16;
    apdu[4] = 8 + 16 + 4;
    apdu[6] = (byte) (value >> 16);
    apdu[7] = (byte) (value >> 8);
    apdu[8] = (byte) (value);
    byte[] icv = new byte[8];
    // CBC-MAC over bytes 1-24, from INS through the random data with CLA excluded; the last cipher
    // block lands in icv.
    des(sessionKey, icv, apdu, 1, 24, null, 0);
    System.arraycopy(icv, 0, apdu, 1 + 24, 8);
    return true;
  }

  boolean decVal(byte[] apdu, int value) {
    // The random fill covers bytes 5-21; byte 5 is then reset to 0, and bytes 22-24 are
    // overwritten by the BCD amount.
    random(apdu, 5, 17);
    apdu[5] = 0;
    apdu[3] = 0;
    apdu[2] = 0;
    apdu[0] = 0;
    apdu[1] = 0x18;
    apdu[4] = 8 + 16 + 4;
    byte[] bin = new byte[4];
    // Only the lower three bytes of value are converted to BCD.
    bin[1] = (byte) (value >> 16);
    bin[2] = (byte) (value >> 8);
    bin[3] = (byte) value;
    // converttobcd reads binary[3], binary[2] and only the low nibble of binary[1], so amounts up
    // to 0xFFFFF; 12345 (0x3039) becomes 01 23 45.
    converttobcd(bin, 0, apdu, 5 + 17);
    byte[] icv = new byte[8];
    des(sessionKey, icv, apdu, 1, 24, null, 0);
    System.arraycopy(icv, 0, apdu, 1 + 24, 8);
    return true;
  }

  boolean completeIncVal(byte[] apdu) {
    // Response bytes 0-3 are logged as the new value at trace level 2.
    TRACE(2, "New val = " + Hex.toString(apdu, 0, 4));
    return false;
  }

  boolean completeDecVal(byte[] apdu) {
    TRACE(2, "New val = " + Hex.toString(apdu, 0, 4));
    return false;
  }

  boolean initUpdate(byte[] apdu) {
    // The host part is fixed, all zero except byte 5, so every run sends the same challenge.
    randomness = new byte[16];
    randomness[5] = 0x11;
    apdu[3] = 0;
    apdu[2] = 0;
    apdu[0] = 0;
    apdu[1] = 0x12;
    apdu[4] = 8;
    System.arraycopy(randomness, 0, apdu, 5, 8);
    return true;
  }

  boolean completeInitUpdate(byte[] apdu) {
    // Expects the card random in response bytes 0-7 and the card cryptogram in bytes 8-15; apdu
    // must hold at least 58 bytes, since bytes 50-57 receive the host's own check value.
    System.arraycopy(apdu, 0, randomness, 8, 8);
    des(staticKey, null, randomness, 0, 16, sessionKey, 0);
    System.arraycopy(sessionKey, 0, sessionKey, 16, 8);
    // Recomputes the card cryptogram over the host part; any byte that differs from response bytes
    // 8-15 aborts with an exception.
    des(sessionKey, null, randomness, 0, 8, apdu, 50);
    for (int i = 0; i < 8; i++)
      if (apdu[50 + i] != apdu[8 + i])
        throw new RuntimeException("Card authentication failure");
    // The host cryptogram is the card random encrypted under the session key.
    des(sessionKey, null, apdu, 0, 8, ea, 0);
    return false;
  }

  boolean extAuth(byte[] apdu) {
    apdu[0] = 0;
    // Sends ea as the only 8 data bytes; if Initialize Update has not completed, ea still holds
    // what initialize left.
    System.arraycopy(ea, 0, apdu, 5, 8);
    apdu[1] = 0x14;
    apdu[4] = 8;
    return true;
  }

  boolean completeExtAuth(byte[] apdu) {
    TRACE(1, "Current Value: " + Hex.toString(apdu, 0, 3));
    return false;
  }

  /**
   * Converts packed BCD to binary. Six digits are read, from the low nibble of bcd[2] up to the
   * high nibble of bcd[0]. Each digit adds digit times 5^k, the low bit is shifted out into
   * binary[3], and the rest is halved, since 10^k is 2^k times 5^k. binary[3] is ORed into, so it
   * must start at zero; binary[0] is never written.
   */
  void converttobinary(byte[] bcd, byte[] binary) {
    short val = 0;
    short len = 2;
    short mult = 1;
    short rotate = 0;
    short down = 0;
    do {
      val += (short) (((bcd[len] >> down) & 0x000f) * mult);
      binary[3] |= ((val & 0x0001) << rotate++);
      mult *= 5;
      val >>= 1;
      if (down == 4) {
        down = 0;
        len--;
      } else
        down = 4;
    } while (len >= 0);
    // After six bits, the remaining quotient fills bits 6-7 of binary[3] and then binary[2] and
    // binary[1].
    binary[3] |= ((val & 0x03) << 6);
    binary[2] = (byte) (val >> 2);
    binary[1] = (byte) (val >> 10);
  }

  /**
   * Adds value times 10^off into the six-digit packed BCD number at bcd[bcdoff..bcdoff+2], where
   * digit position off counts from the right. Carries move left, and anything beyond the sixth
   * digit is dropped.
   */
  static void addbcd(byte[] bcd, int bcdoff, short off, short value) {
    off = (short) (5 - off);
    do {
      boolean upper = (off % 2 == 0);
      short added = (short) (((bcd[bcdoff + off / 2] >> (upper ? 4 : 0)) & 0xf) + (value % 10));
      short addmod = (short) (added % 10);
      if (upper)
        bcd[bcdoff + off / 2] = (byte) ((addmod << 4) | (bcd[bcdoff + off / 2] & 0xf));
      else
        bcd[bcdoff + off / 2] = (byte) ((bcd[bcdoff + off / 2] & 0xf0) | addmod);
      value = (short) ((value / 10) + ((short) (added / 10)));
    } while (--off >= 0);
  }

  /**
   * Splits each nibble's hex weight into decimal parts. 16 is 10+6, so the upper nibble of
   * binary[3] adds t to the tens and 6t to val; larger weights spread over several digits the same
   * way. The leftover val is added as units last. E.g. for 0x2A the tens get 2 and val is
   * 10+12=22, giving 42.
   */
  void converttobcd(byte[] binary, int binoff, byte[] bcd, int bcdoff) {
    bcd[bcdoff] = 0;
    bcd[bcdoff + 1] = 0;
    bcd[bcdoff + 2] = 0;
    short t;
    short val = (short) (binary[binoff + 3] & 0xf);
    addbcd(bcd, bcdoff, (short) 1, (t = (short) ((binary[binoff + 3] >> 4) & 0xf)));
    val += (6 * t);
    addbcd(bcd, bcdoff, (short) 2, (t = (short) (binary[binoff + 2] & 0xf)));
    addbcd(bcd, bcdoff, (short) 1, (short) (6 * 2 * t));
    val += (6 * 6 * t);
    addbcd(bcd, bcdoff, (short) 3, (t = (short) ((binary[binoff + 2] >> 4) & 0xf)));
    addbcd(bcd, bcdoff, (short) 2, (short) (6 * 3 * t));
    addbcd(bcd, bcdoff, (short) 1, (short) (6 * 3 * 6 * t));
    val += (6 * 6 * 6 * t);
    addbcd(bcd, bcdoff, (short) 4, (t = (short) (binary[binoff + 1] & 0xf)));
    addbcd(bcd, bcdoff, (short) 3, (short) (6 * 4 * t));
    addbcd(bcd, bcdoff, (short) 2, (short) (6 * 6 * 6 * t));
    addbcd(bcd, bcdoff, (short) 1, (short) (6 * 4 * 6 * 6 * t));
    val += (6 * 6 * 6 * 6 * t);
    addbcd(bcd, bcdoff, (short) 0, val);
  }

  /**
   * Without icv, encrypts len bytes with the provider's default DESede transformation and copies
   * len bytes to dest. With icv, runs CBC with a zero IV (the contents of icv are not read) and
   * stores the last 8-byte block in icv as a MAC, so len must be a multiple of 8. Failures are
   * printed and leave dest and icv unchanged.
   */
  private void des(byte[] key, byte[] icv, byte[] src, int srcoff, int len, byte[] dest, int destoff) {
    try {
      DESedeKeySpec desKeySpec = new DESedeKeySpec(key);
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESEDE");
      SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
      Cipher cipher;
      if (icv == null) {
        cipher = Cipher.getInstance("DESEDE");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
      } else {
        cipher = Cipher.getInstance("DESEDE/CBC/NoPadding");
        IvParameterSpec ivs = new IvParameterSpec(new byte[8]);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivs);
      }
      // getOutputSize can exceed len when the default transformation pads, which is why only len
      // bytes are copied out.
      byte[] output = new byte[cipher.getOutputSize(len)];
      cipher.doFinal(src, srcoff, len, output, 0);
      if (icv == null)
        System.arraycopy(output, 0, dest, destoff, len);
      else
        System.arraycopy(output, output.length - 8, icv, 0, 8);
    } catch (NoSuchAlgorithmException ne) {
      System.out.println("Didn't find DES crypto. Get JDK 1.4.x.: " + ne);
    } catch (Exception e) {
      System.out.println("DES failed with exception " + e);
      e.printStackTrace();
    }
  }

  /**
   * Fills target[off..off+len-1] from SHA1PRNG of the SUN provider. If either is unavailable, it
   * prints a note and zeroes target[off] through target[off+len] instead.
   */
  private void random(byte[] target, int off, int len) {
    try {
      SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "SUN");
      byte[] bytes = new byte[len];
      random.nextBytes(bytes);
      System.arraycopy(bytes, 0, target, off, len);
    } catch (NoSuchAlgorithmException e) {
      System.out.println("Algorithm missing. Using '00' for randomness");
      for (; len >= 0; len--)
        target[off + len] = 0;
    } catch (NoSuchProviderException e) {
      System.out.println("Provider missing. Using '00' for randomness");
      for (; len >= 0; len--)
        target[off + len] = 0;
    }
  }

}
