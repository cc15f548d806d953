package com.ibm.jc.image;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher set-up shared by the image encryption and decryption flows. The key lives in this class;
 * the cipher is a block cipher without padding (the encrypt side pads the last block itself).
 * Images made with another key (other builds) do not decrypt with this one.
 */
public class Crypt {
	private static final String ALGORITHM = "AES";
	/**
	 * Without padding, every input passed to this cipher must be a whole number of 16-byte AES
	 * blocks; other lengths make the cipher throw.
	 */
	private static final String TRANSFORMATION = "AES/ECB/NoPadding";
	/**
	 * 16 bytes, so this is an AES-128 key.
	 */
	private static final byte[] KEY = { (byte) 0x53, (byte) 0x83, (byte) 0x34, (byte) 0x03,
			(byte) 0xF5, (byte) 0x5C, (byte) 0x97, (byte) 0x19, (byte) 0x31, (byte) 0x8C,
			(byte) 0x3C, (byte) 0xC9, (byte) 0x5B, (byte) 0xB1, (byte) 0x7F, (byte) 0x24 };

	/**
	 * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
	 * @return the initialised cipher
	 */
	public static Cipher initCipher(int mode) throws Exception {
		// A new Cipher on every call. A Cipher holds state between calls, so one instance must not
		// be shared across threads.
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(KEY, ALGORITHM));
		return cipher;
	}
}
