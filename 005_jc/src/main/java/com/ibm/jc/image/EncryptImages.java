/*
 * Encrypts every matching file in a directory into a target image beside it. main reads the
 * options into the static flags and header values, lists the directory (default ./gen) through
 * FabkeyFilter and passes the files to handleInputFiles. For each file, encryptFile turns the
 * bytes into a header plus hex text with EncryptImage.translate and encrypts that into a file with
 * the extension replaced by ".dat". A failing file is reported and skipped, and the loop goes on.
 */
package com.ibm.jc.image;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;

public class EncryptImages {
	/**
	 * Set once in main and read by encryptFile for every file, so all files in a run get the same
	 * -hex and -defaultkeys handling.
	 */
	static boolean hex = false;
	static boolean fix = false;
	/**
	 * Counts files whose encryption returned without an exception; main prints it at the end.
	 */
	static int anzOk = 0;

	public static void main(String[] args) throws Exception {
		String srcDir = "./gen";
		String targetName = null;
		String targetVersion = null;
		String maskId = null;

		for (int i = 0; i < args.length; i++) {
			if (!args[i].startsWith("-")) {
				// Any argument without a leading dash is the source directory; the last one given
				// wins.
				srcDir = args[i];
			}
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
		// Exits when -defaultkeys is given without -hex, or when any of the three header values is
		// missing, since translate needs all three.
		if (fix && !hex || targetName == null || targetVersion == null
				|| maskId == null) {
			System.out
					.println("Usage: EncryptImages -tn=targetName -tv=targetVersion "
							+ "-mask=maskid [-hex [-defaultkeys]] <inDir>");
			System.exit(1);
		}

		File path = new File(srcDir);
		FilenameFilter filter = new FabkeyFilter(hex ? "hex" : "");
		File[] srcFiles = path.listFiles(filter);
		if (srcFiles != null && srcFiles.length > 0) {
			handleInputFiles(srcFiles, targetName, targetVersion, maskId);
			System.out.println("\n\nEncryptImage: " + anzOk
					+ " Files sucessfull encrypted");
		} else {
			System.out
					.println("\nNo file found for EncryptImage in: " + srcDir);
		}
	}

	private static void handleInputFiles(File[] srcFiles, String targetName,
			String targetVersion, String maskId) {
		File file;
		InputStream in;
		OutputStream out;
		String outFileName;

		for (int i = 0; i < srcFiles.length; i++) {
			file = srcFiles[i];
			try {
				in = new FileInputStream(file);
				// For example "/x/a.hex" becomes "/x/a.dat"; a name without a dot makes substring
				// throw, which the catch reports.
				outFileName = file.getAbsolutePath().substring(
						0,
						file.getAbsolutePath().lastIndexOf(".")) + ".dat"; //$NON-NLS-1$
				// A file that already ends in ".dat" maps to itself, so it is skipped rather than
				// overwritten.
				if (outFileName.equals(file.getAbsolutePath())) {
					in.close();
					continue;
				}
				out = new FileOutputStream(outFileName);
				System.out.println("EncryptImage for: " + file.getName());
				encryptFile(in, out, targetName, targetVersion, maskId);
				anzOk++;
			} catch (Exception e) {
				System.out.println("\nEncryptImages.handleInputFiles with: "
						+ e.getClass().getName() + "\nMessage: "
						+ e.getMessage());
			}
		}
	}

	/*
	 * Encryption flow for one file
	 */
	private static void encryptFile(InputStream in, OutputStream out,
			String targetName, String targetVersion, String maskId)
			throws Exception {
		if (hex) {
			in = EncryptImage.translate(EncryptImage.parseHex(in, fix),
					targetName, targetVersion, maskId);
		} else {
			byte[] data = new byte[in.available()];
			in.read(data);
			in = EncryptImage.translate(data, targetName, targetVersion, maskId);
		}
		EncryptImage.encrypt(in, out);
	}

	/*
	 * Filename filter
	 */
	private static class FabkeyFilter implements FilenameFilter {
		String fileExt = null;

		public FabkeyFilter(String ext) {
			this.fileExt = ext;
		}

		public boolean accept(File dir, String name) {
			// With an empty extension every name ends with "", so all files are accepted.
			if (name.toLowerCase().endsWith(fileExt.toLowerCase())) {
				return true;
			} else {
				return false;
			}
		}
	}
}
