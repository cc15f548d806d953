package com.ibm.jc.image;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;

/**
 * Basic image handling class for the Image decrypt flow. The class can be used
 * to decrypt an encrypted image file to plain text.
 */
public class DecryptImage {

	/**
	 * Usage: DecryptImage [<infile> [<outfile>]]
	 */
	public static void main(String[] args) throws Exception {
		InputStream in; // input stream
		OutputStream out; // output stream

		int i = 0;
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
		decrypt(in, out);
		System.out.println("\n\nDecryptImage sucessfull done");
	}

	/**
	 * Decrypts data from the interface in and writes the decrypted bytes to the
	 * output stream out.
	 *
	 * @param in
	 *            InputStream where the data will be read from
	 * @param out
	 *            OutputStream where the data will write to
	 * @throws Exception
	 */
	public static void decrypt(InputStream in, OutputStream out)
			throws Exception {
		handleDecrypt(in, out);
		// Both streams are closed even when they are System.in or System.out.
		out.close();
		in.close();
	}

	/*
	 * Does the decryption job
	 */
	private static int handleDecrypt(InputStream in, OutputStream out)
			throws Exception {
		Cipher cipher = Crypt.initCipher(Cipher.DECRYPT_MODE);
		int bsz = cipher.getBlockSize();
		// Rounds the buffer down to a multiple of the block size, e.g. 1024 for an 8 or 16 byte
		// block.
		byte[] buf = new byte[1024 - (1024 % bsz)]; // 1k aligned to blocksize
		int n, total = 0;

		while ((n = in.read(buf)) != -1) {
			total += n;
			// update may hold back a partial block, so it can return fewer bytes than were read;
			// writing in place into buf works because the output never runs ahead of the input.
			out.write(buf, 0, cipher.update(buf, 0, n, buf, 0));
		}
		out.flush();
		return total;
	}

	/**
	 * Decrypts data from the interface in and returnes the plain bytes in an
	 * array.
	 *
	 * @param in
	 *            InputStream where the data will be read from
	 * @throws Exception
	 */
	public static byte[] decrypt(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The int total returned by handleDecrypt is not used here.
		handleDecrypt(in, out);
		byte[] buf = out.toByteArray();
		out.close();
		return buf;
	}
}
