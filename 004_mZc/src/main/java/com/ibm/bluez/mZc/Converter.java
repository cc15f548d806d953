package com.ibm.bluez.mZc;

import com.ibm.bluez.mZc.cli.CSharpReader;
import com.ibm.bluez.mZc.cli.DebugInfo;
import com.ibm.bluez.mZc.java.JavaReader;
import com.ibm.bluez.mZc.stubs.StubGen;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

public abstract class Converter {

	static public String tempDir;
	static HashMap<String, String> vargs = new HashMap<String, String>();

	/**
	 * Facade for converting managed code (Java classfiles or CIL) into an
	 * assembly that is written out by the AssemblySerializer.
	 * 
	 * CLR = Microsoft's Common Language Runtime (basis of .NET)
	 * CIL = Common Intermediate Language (the binary code in .NET assemblies)
	 */
	public static void main(String[] args) {
		int i = 0;
		// Only a leading -nologo is recognised; "-nologo" anywhere else is parsed as an ordinary
		// option key.
		if (args.length > 0
				&& (args[0].equals("-nologo") || args[0].equals("--nologo")))
			i = 1;
		else {
			System.out.println("Mote Runner Converter");
			System.out.println("(C) IBM Corp.  All rights reserved.\n");
		}
		String key = null;
		// Options are read until the first token that is neither a key nor a key's value; that
		// index then names the input file. A key followed by a non-dash token takes it as its
		// value, except for the last token, which is always left as the file name.
		while (i < args.length) {
			if (args[i].length() > 0 && args[i].charAt(0) == '-') {
				key = args[i];
				if (!vargs.containsKey(key))
					vargs.put(key, null); // null = present but unset
			} else if (key != null && i < args.length - 1) {
				// Repeated -lib values accumulate, e.g. "-lib a.dll -lib b.dll" gives
				// "a.dll;b.dll"; any other repeated key keeps only its last value.
				if ("-lib".equals(key) && vargs.get(key) != null)
					vargs.put(key, vargs.get(key) + ";" + args[i]);
				else vargs.put(key, args[i]);
				key = null;
			} else break;
			i++;
		}
		if (args.length == 0 || vargs.containsKey("-help")) {
			System.out
					.println("usage: \r\n"
							+ "mZc [-nologo] {-jar | -cs} [-trace trace-level] [-temp temp-dir] [-o output-dir] [-assembly NAME-M.N] [-name assembly-name]\r\n"
							+ "    [-ver major.minor] [-lib lib-list] [-Olevel] [other options] filename\r\n"
							+ "CLR-specific option: [-debug-info pdb-filename] [-doc xml-filename]\r\n"
							+ "Java-specific option: [-debug-info]\r\n"
							+ "Optimization levels: 0, 1, 2. Default is 2.");
			System.exit(1);
		}

		int traceLevel = 0;
		String tl;
		if ((tl = vargs.get("-trace")) != null) {
			traceLevel = Integer.parseInt(tl);
		}

		if (vargs.containsKey("-temp")) {
			tempDir = vargs.get("-temp");
			// lastIndexOf never equals length(), so a separator is always appended, even when the
			// path already ends in one.
			if (tempDir.lastIndexOf(File.separator) != tempDir.length()) {
				tempDir += File.separator;
			}
		}
		if (i < args.length) {
			String assemblyName = args[i];
			try {
				File f = new File(assemblyName);
				if (!f.exists()) {
					System.err.println("mZc: Cannot read `" + assemblyName + "': no such file.");
					System.exit(1);
				}
				else if (f.isDirectory()) {
					System.err.println("mZc: Cannot read `" + assemblyName + "': it is a directory.");
					System.exit(1);
				}

				// Libraries are read and registered in the repository before the main assembly, in
				// the order given.
				for (String libFileName : splitFileNames(vargs.get("-lib"))) {
					readLibrary(libFileName);
				}

				// Passes args[0], which holds -cs or -jar only when that flag comes first;
				// otherwise the file extension decides the format.
				FileFormat fmt = FileFormat.detect(args[0], assemblyName);
				Assembly a = readAssembly(fmt, assemblyName, false);

				if (vargs.containsKey("-doc")) {
					String ln = "";
					if (assemblyName.endsWith(".dll"))
							ln = "CS";
					if (assemblyName.endsWith(".jar"))
							ln = "JAVA";
					a.readDoc(vargs.get("-doc"), ln);
				}

				// A. do static analysis, build type hierarchy, prepare data
				// structures
				a.resolveAndPrepare();
				Repository.instance.prepare();

				// B. run some optimizations
				int optLevel = 2;
				// -debug-info forces level 0, but -O1 is checked afterwards and overrides it.
				if (vargs.containsKey("-O0") || vargs.containsKey("-debug-info"))
					optLevel = 0;
				if (vargs.containsKey("-O1"))
					optLevel = 1;
				a.optimize(optLevel);

				// C. write output file
				if (vargs.containsKey("-assembly"))
					a.setNameVersion(vargs.get("-assembly"));
				else
					a.setNameVersionFromFileName(f.getName());
				if (vargs.containsKey("-name"))
					a.setName(vargs.get("-name"));
				if ((tl = vargs.get("-ver")) != null) {
					// Expects "major.minor", e.g. "1.2"; each part must fit in a byte or parsing
					// throws.
					String[] majorminor = tl.split("\\.");
					a.setVersion(Byte.parseByte(majorminor[0]),
							Byte.parseByte(majorminor[1]));
				}

				// Without -o the assembly is converted but nothing is written.
				if ((tl = vargs.get("-o")) != null) {
					AssemblySerializer.writeTo(a, tl);
				}
			} catch (SourceAttachedConverterException e) {
				System.err.println(e.getMessage());
				if (traceLevel > 2) {
					e.printStackTrace();
				}
				System.exit(1);
			} catch (ConverterException e) {
				System.err.println(assemblyName + ": mZc error: " +
						e.getMessage());
				if (traceLevel > 1) {
					e.printStackTrace();
				}
				System.exit(1);
			} catch (Exception e) {
				System.err.println(assemblyName + ": mZc error: "
						+ (e.getMessage() != null ? e.getMessage() : e.getClass().getName()));
				if (traceLevel > 0) {
					e.printStackTrace();
				}
				System.exit(1);
			}
		} else {
			// Exits with an error status when no file name follows the options.
			System.err.println("mZc: File name is missing. Run with -help key for usage options.");
			System.exit(1);
		}

	}

	private static Assembly readLibrary(String path) {
		// Assembly library/dependency
		FileFormat fmt = FileFormat.detect(path);
		// Libraries are read as headers, so no debug info is attached to them.
		Assembly libAss = readAssembly(fmt, path, true);
		Repository.instance.add(libAss);
		return libAss;
	}

	private static Assembly readAssembly(FileFormat fmt, String path, boolean header) {
		Assembly a = null;
		if (fmt.equals(FileFormat.cs)) {
			DebugInfo debugInfo = null;
			if (!header && vargs.containsKey("-debug-info"))
					debugInfo = DebugInfo.readDebugInfo(vargs.get("-debug-info"));

			a = new CSharpReader(path, header, debugInfo).read();
		} else if (fmt.equals(FileFormat.jar)) {
			try {
				// One JavaReader instance is shared by every jar read in this run.
				a = getJavaReader().readAssembly(path);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		} else if (fmt.equals(FileFormat.sxp)) {
			a = StubGen.readAssembly(path);
		}
		// A null result is possible only if the format matches no branch.
		if (a != null)
			a.optimizeAccess();
		return a;
	}

	private enum FileFormat {
		cs(".NET"), jar("Java"), sxp("Mote Runner exchange");
		private final String langName;

		private FileFormat(String langName) {
			this.langName = langName;
		}

		private static FileFormat detect(String fmt, String path) {
			// Strips the leading dash, so "-cs" maps to the constant named cs.
			if ("-cs".equals(fmt) || "-jar".equals(fmt)) return valueOf(fmt.substring(1));
			else return detect(path);
		}

		public static FileFormat detect(String path) {
			// With no dot the whole path is taken as the extension and matches nothing, which ends
			// the process.
			final String ext = path.substring(Math.max(path.lastIndexOf("."), 0));
			if (".jar".equals(ext) || ".class".equals(ext)) return jar;
			else if (".dll".equals(ext)) return cs;
			else if (".sxp".equals(ext)) return sxp;
			else {
				System.err.println("mZc: Unable to determine format of file " + path);
				System.exit(1);
				// Unreachable after System.exit, but required by the compiler.
				return null;
			}
		}
	}
	
	private static JavaReader jr = null;
	private static JavaReader getJavaReader() {
		if (jr == null)
			jr = new JavaReader();
		return jr;
	}

	/** Splits filenames string using ; or : as separator, avoiding splitting Windows filenames
	 * on single letter before (Windows drive letter)
	 */
	private static String[] splitFileNames(String paths) {
		if (paths == null || paths.trim().length() == 0)
			return new String[] {};
		String[] result = paths.split("[;:]");
		LinkedList<String> ll = new LinkedList<String>();
		for (String s : result) {
			// A one-letter piece followed by another piece is rejoined with ':', e.g.
			// "C:\a.dll;b.dll" gives ["C:\a.dll", "b.dll"].
			if (ll.isEmpty()) ll.add(s);
			else {
				if (ll.getLast().length() == 1 && Character.isLetter(ll.getLast().charAt(0)))
						ll.add(ll.removeLast() + ":" + s);
				else ll.add(s);
			}
		}
		return ll.toArray(new String[ll.size()]);
	}
}
