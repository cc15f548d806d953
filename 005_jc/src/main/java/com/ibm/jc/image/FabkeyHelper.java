package com.ibm.jc.image;

import java.util.HashMap;
import java.util.StringTokenizer;

public class FabkeyHelper {

	/**
	 * Reads the header information from target image file and return a map
	 * containing all informations in it.
	 *
	 * @param fabBuffer
	 *            The whole fabkeyfile contained in an byte array.
	 * @return Header as map String,String containing IMAGE_VERSION,
	 *         TARGET_NAME , TARGET_VERSION, MASK_ID , HAL_FABKEY
	 */
	public static HashMap readFileHeader(byte[] fabBuffer) {
		HashMap map = new HashMap();

		String fab = new String(fabBuffer);
		findHeaderToken(map, fab, EncryptImage.IMAGE_VERSION, false);
		findHeaderToken(map, fab, EncryptImage.TARGET_NAME, true);
		findHeaderToken(map, fab, EncryptImage.TARGET_VERSION, true);
		findHeaderToken(map, fab, EncryptImage.MASK_ID, false);
		findHeaderToken(map, fab, EncryptImage.HAL_FABKEY, false);
		return map;
	}

	/*
	 * Helper for cutting the informations out of the header
	 */
	private static void findHeaderToken(HashMap map, String src, String label,
			boolean stripLen) {
		int s = src.indexOf(label + EncryptImage.DELIM);
		// s can be -1 here; the check below rejects it before any substring is taken.
		int e = src.indexOf(EncryptImage.FABKEY_CR, s);

		if (s >= 0 && e > s) {
			if (stripLen) {
				String sub = src.substring(s
						+ (label + EncryptImage.DELIM).length(), e);
				// Length prefix width is guessed from the total: up to 10 characters means a name
				// of 1 to 9 characters plus one digit.
				if (sub.length() <= 10) {
					// one digit length prefix
					map.put(label, sub.substring(1));
				} else {
					// two digit length prefix
					map.put(label, sub.substring(2));
				}
			} else {
				map
						.put(
								label,
								src
										.substring(
												s
														+ (label + EncryptImage.DELIM)
																.length(), e));
			}
		}
	}

	/**
	 * Reads the fabkey areas from target image file and returns the hex string
	 * containing the whole fabkey of the file. It does not check correctness or
	 * whatever.
	 *
	 * @param fabBuffer
	 *            The whole fabkeyfile contained in a byte array.
	 * @return Fabkey area as StringBuffer in capital hex.
	 */
	public static StringBuffer readFabkeyArea(byte[] fabBuffer) {
		String fab = new String(fabBuffer);
		StringBuffer fabkeyArea = new StringBuffer();

		// The empty line written after the header is the first blank line, so data starts right
		// after it.
		int s = fab.indexOf(EncryptImage.FABKEY_CR + EncryptImage.FABKEY_CR);
		// The data ends at the last comma before a line break; this lastIndexOf leaves out the
		// final trailing comma.
		int e = fab.lastIndexOf("," + EncryptImage.FABKEY_CR); //$NON-NLS-1$
		if (s > 0 && e > s) {
			fab = fab.substring(s
					+ 2
					* EncryptImage.FABKEY_CR.length(), e);
			StringTokenizer tokenizer = new StringTokenizer(fab, // $NON-NLS-1$
					EncryptImage.FABKEY_CR + ","); //$NON-NLS-1$
			int p1;
			String element;
			while (tokenizer.hasMoreTokens()) {
				element = tokenizer.nextToken();
				// Keeps only the hex digits after the last "0x", which drops the indent before the
				// first value of each line.
				p1 = element.lastIndexOf("0x") + 2; //$NON-NLS-1$
				fabkeyArea.append(element
						.substring(p1, element.length()));
			}
		}
		return fabkeyArea;
	}

	/**
	 * Converts String which must be a hex string to byte array
	 *
	 * @param hexData
	 *            String containing characters 0-9,A-F in order to represent the
	 *            byte values.
	 * @return Byte array containing a byte for each value pair 0-9,A-F of the
	 *         hex string. (def. F0 -> 0xF0).
	 */
	public static byte[] convertHexString2Byte(StringBuffer hexData) {
		int anz = (hexData.length() / 2);
		if ((hexData.length() % 2) > 0) {
			anz++;
			// An odd length gets a leading '0', e.g. "ABC" becomes "0ABC", giving bytes 0x0A and
			// 0xBC; the caller's buffer is changed too.
			hexData.insert(0, '0');
		}

		byte[] result = new byte[anz];
		int idx = 0;
		for (int i = 0; i < hexData.length();) {
			result[idx] = (byte) Integer.decode(
					"0x" + hexData.substring(i, i + 2)).intValue();
			i += 2;
			idx++;
		}

		return result;
	}
}
