package com.ibm.jc.image;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.crypto.Cipher;

/**
 * Basic image handling class for the Image encryption flow. The class can be
 * used to read a hex image without header and encrypt it to the target format
 * image file.
 */
public class EncryptImage {
	public static final String HAL_FABKEY = "HAL_FABKEY";
	public static final String FABKEY_DEF_BASE = "0xC00000";
	public static final String FABKEY_CR = "\r\n";

	// some standard image header informations
	public static final String DEFAULT_BASE = FABKEY_DEF_BASE;
	public static final String DEFAULT_VERSION = "1";
	public static final String DEFAULT_MASK = "39";
	public static final String DEFAULT_TARG_NAME = "SmartMX";
	public static final String DEFAULT_TARG_VERS = "generic";

	public static final String IMAGE_VERSION = "IMAGE_VERSION";
	public static final String TARGET_NAME = "TARGET_NAME";
	public static final String TARGET_VERSION = "TARGET_VERSION";
	public static final String MASK_ID = "MASK_ID";
	public static final String DELIM = ": ";

	public static void main(String[] args) throws Exception {
		InputStream in; // input stream
		OutputStream out; // output stream

		boolean hex = false;
		boolean fix = false;
		String targetName = null;
		String targetVersion = null;
		String maskId = null;
		int i = 0;
		for (; i < args.length && args[i].startsWith("-"); i++) {
			if (("-hex".equals(args[i].toLowerCase()))) {
				hex = true;
			} else if (("-defaultkeys".equals(args[i].toLowerCase()))) {
				fix = true;
			} else if (args[i].startsWith("-tn=")) {
				targetName = args[i].substring(4);
			} else if (args[i].startsWith("-tv=")) {
				targetVersion = args[i].substring(4);
			} else if (args[i].startsWith("-mask=")) {
				maskId = args[i].substring(6);
			}
		}
		// Only stops when -defaultkeys is given without -hex and a header value is missing;
		// without -defaultkeys a missing value makes translate throw later.
		if (fix && !hex && (targetName == null || targetVersion == null
				|| maskId == null)) {
			System.out
					.println("Usage: EncryptImage [-hex [-defaultkeys]] [<infile> [<outfile>]]");
			System.exit(1);
		}

		if (i < args.length) {
			in = new FileInputStream(args[i++]);
		} else {
			in = System.in;
		}
		if (i < args.length) {
			out = new FileOutputStream(args[i++]);
		} else {
			out = System.out;
		}
		if (hex) {
			in = translate(parseHex(in, fix), targetName, targetVersion, maskId);
		} else {
			// the whole input is read until end of stream.
			in = translate(in.readAllBytes(), targetName, targetVersion, maskId);
		}
		encrypt(in, out);
		System.out.println("\n\nEncryptImage sucessfull done");
	}

	public static void encrypt(String fabfileName, byte[] data,
			String targetName, String targetVersion, String maskId)
			throws Exception {
		OutputStream out = new FileOutputStream(fabfileName);
		InputStream in = translate(data, targetName, targetVersion, maskId);
		encrypt(in, out);
	}

	public static void encrypt(InputStream in, OutputStream out)
			throws Exception {
		Cipher cipher = Crypt.initCipher(Cipher.ENCRYPT_MODE);
		int bsz = cipher.getBlockSize();
		byte[] buf = new byte[1024 - (1024 % bsz)]; // 1k aligned to blocksize
		int n, total = 0;

		while ((n = in.read(buf)) != -1) {
			total += n;
			out.write(buf, 0, cipher.update(buf, 0, n, buf, 0));
		}
		// pad the last block with zeros
		byte[] tmp = new byte[bsz - (total % bsz)];
		out.write(buf, 0, cipher.doFinal(tmp, 0, tmp.length, buf, 0));
		out.flush();
		out.close();
		in.close();
	}

	public static byte[] parseHex(InputStream in, boolean fixkeys)
			throws IOException {
		HexFileParser hfp = new HexFileParser(in);
		byte[] data = hfp.parseFile();
		if (fixkeys) {
			// replace the two 16 byte keys with fixed default values
			for (int i = 0; i < 16; i++) {
				// Bytes 96 to 127 hold the two keys; data must be at least 128 bytes or this
				// throws.
				data[96 + i] = (byte) 0xcc;
				data[112 + i] = (byte) 0xbb;
			}
		}
		return data;
	}

	public static InputStream translate(byte[] data, String targetName,
			String targetVersion, String maskId) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(baos);

		// write header to out stream
		out.println(IMAGE_VERSION + DELIM + DEFAULT_VERSION);
		// The name follows its length with no separator, e.g. "SmartMX" becomes "7SmartMX";
		// FabkeyHelper strips this prefix.
		out.println(TARGET_NAME + DELIM + targetName.length() + targetName);
		out.println(TARGET_VERSION + DELIM + targetVersion.length()
				+ targetVersion);
		out.println(MASK_ID + DELIM + maskId);
		out.println(HAL_FABKEY + DELIM + FABKEY_DEF_BASE);
		// write the data to out stream
		for (int i = 0; i < data.length; i++) {
			if (i % 8 == 0) {
				out.println();
				out.print("    ");
			}
			out.print("0x"); //$NON-NLS-1$
			String s = Integer.toHexString((data[i]) & 0xff).toUpperCase();
			if (s.length() == 1)
				out.print("0"); //$NON-NLS-1$
			out.print(s);
			out.print(",");
		}
		out.println();
		out.flush();
		out.close();
		// FabkeyHelper looks for FABKEY_CR, so the platform line separator of println is replaced
		return new ByteArrayInputStream(baos.toString().replace(System.lineSeparator(), FABKEY_CR).getBytes());
	}
}
