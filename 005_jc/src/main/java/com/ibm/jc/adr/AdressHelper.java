package com.ibm.jc.adr;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.StringTokenizer;

/**
 * Helps reading, writing and handling addresses
 */
public class AdressHelper {
	/**
	 * Reads a file of addresses and returns the information as AdressList.
	 * 
	 * @param adressFilename The name of the file with adresses
	 * @param baseAdress The base of the targets address room
	 * @return An AdressList object that contains all adress infos
	 * @throws Exception Can be thrown for reading or file format errors
	 */
	public static AdressList readAdressFile(String adressFilename, String baseAdress) throws Exception {
		// The base address is stored before any line is parsed, because fabkey entries copy it at
		// the moment they are added.
		AdressList adrList = new AdressList();
		adrList.setBaseAdress(baseAdress);

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(adressFilename));
			String line = null;

			while ((line = reader.readLine()) != null) {
				// Skips whole-line comments and empty lines; a line of only blanks still reaches
				// the parser and yields no tokens.
				if (!line.startsWith("#") && line.length() > 0) {
					handleAdressLine(line, adrList);
				}
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
		}

		return adrList;
	}

	/* Handle the adress line that should look like <identifier>=<hex adress>,[int size]
	*/
	private static void handleAdressLine(String line, AdressList adrList) throws Exception {
		StringBuffer buffer = new StringBuffer(line);
		cleanUp(buffer);

		// A '#' can no longer occur here, since cleanUp cut it off; lines with fewer than two
		// tokens are silently ignored.
		StringTokenizer tokenizer = new StringTokenizer(buffer.toString(), "=,#");
		int num = tokenizer.countTokens();
		if (num >= 2) {
			String ident = tokenizer.nextToken();
			String offset = tokenizer.nextToken();
			if (num > 2) {
				String len = tokenizer.nextToken();
				adrList.addAdress(ident, offset, len);
			} else {
				adrList.addAdress(ident, offset, "0x01"); //Default for size is 1 byte
			}
		}
	}

	/* Cleanup komment and blanks*/
	private static void cleanUp(StringBuffer buffer) {
		int idx = 0;
		// A blank is deleted without advancing idx, so the next character shifts into place and is
		// checked too.
		while (idx < buffer.length()) {
			if (buffer.charAt(idx) == '#') {
				buffer.setLength(idx);
				return;
			}
			if (buffer.charAt(idx) == ' ' || buffer.charAt(idx) == '\t') {
				buffer.deleteCharAt(idx);
			} else {
				idx++;
			}
		}
	}
}
