package com.ibm.bluez.mZc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Test support: runs a main class of the converter in its own JVM (the converter keeps its
 * repository and options in statics and ends with System.exit), compiles Java test input and
 * reads .sil output without the parts that vary (labels, comments, tabs).
 */
class CliRun {
	final int exit;
	final String out;
	final String err;

	private CliRun(int exit, String out, String err) {
		this.exit = exit;
		this.out = out;
		this.err = err;
	}

	/**
	 * The child JVM uses this JVM's java.home and class path, so it sees the converter and the
	 * test classes. Its working directory is dir, so relative file arguments resolve there. Output
	 * goes to files, so a full pipe can't stall the child.
	 */
	static CliRun run(File dir, String mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(Arrays.asList(args));
		File out = File.createTempFile("out", ".txt", dir);
		File err = File.createTempFile("err", ".txt", dir);
		Process p = new ProcessBuilder(cmd).directory(dir).redirectOutput(out).redirectError(err).start();
		// Waits with no timeout; a converter that never exits hangs the test.
		int exit = p.waitFor();
		return new CliRun(exit, read(out), read(err));
	}

	static CliRun mzc(File dir, String... args) throws Exception {
		return run(dir, "com.ibm.bluez.mZc.Converter", args);
	}

	/**
	 * Runs mZc -nologo [options] -o outName input in dir (exit 0 expected) and gives the meaningful
	 * lines of outName/silName.
	 */
	static List<String> convert(File dir, String input, String outName, String silName, String... options)
			throws Exception {
		List<String> args = new ArrayList<String>();
		args.add("-nologo");
		args.addAll(Arrays.asList(options));
		args.addAll(Arrays.asList("-o", outName, input));
		CliRun r = mzc(dir, args.toArray(new String[0]));
		if (r.exit != 0)
			throw new AssertionError(r.err);
		// The .sil file is read from the outName directory, relative to dir.
		return silLines(new File(dir, outName + "/" + silName));
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Writes the sources ("pkg/Name.java", text, ...) under dir/src and compiles them to dir/classes,
	 * with the javac options given (or none).
	 */
	static File compile(File dir, List<String> options, String... namesAndTexts) throws IOException {
		File classes = new File(dir, "classes");
		classes.mkdirs();
		List<String> args = new ArrayList<String>(Arrays.asList("-d", classes.getPath()));
		if (options != null) {
			args.addAll(options);
		}
		// namesAndTexts alternates path and source text; an odd count runs past the end of the
		// array.
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			File src = new File(dir, "src/" + namesAndTexts[i]);
			src.getParentFile().mkdirs();
			Files.write(src.toPath(), namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
			args.add(src.getPath());
		}
		// Needs a JDK, not just a JRE. The null streams send javac's messages to the console.
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		if (javac.run(null, null, null, args.toArray(new String[0])) != 0) {
			throw new IOException("javac failed");
		}
		return classes;
	}

	/** Jars the class files below classes (entries in name order). */
	static File jar(File classes, File jar) throws IOException {
		List<File> files = new ArrayList<File>();
		collect(classes, files);
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			for (File f : files) {
				// Entry names are relative to classes with forward slashes, as jar entries need,
				// on Windows as well.
				out.putNextEntry(new ZipEntry(classes.toPath().relativize(f.toPath()).toString().replace('\\', '/')));
				out.write(Files.readAllBytes(f.toPath()));
				out.closeEntry();
			}
		}
		return jar;
	}

	private static void collect(File dir, List<File> files) {
		File[] list = dir.listFiles();
		// listFiles gives no fixed order; sorting keeps the jar entry order stable between runs.
		Arrays.sort(list);
		for (File f : list) {
			if (f.isDirectory()) {
				collect(f, files);
			} else {
				files.add(f);
			}
		}
	}

	/**
	 * The meaningful lines of a .sil file: labels and ";;" comments dropped (";;!" doc lines
	 * kept), blanks collapsed, empty lines left out.
	 */
	static List<String> silLines(File sil) throws IOException {
		List<String> result = new ArrayList<String>();
		for (String line : read(sil).split("\r?\n")) {
			// Removes only a label definition at the start of a line; label references in operands
			// stay.
			line = line.replaceFirst("^\\s*L[0-9a-zA-Z_]+:", "");
			// ";;!" doc lines are kept whole. Any other ";;" comment is cut off, even after an
			// instruction on the same line.
			if (!line.trim().startsWith(";;!")) {
				line = line.replaceFirst(";;.*", "");
			}
			// Runs of blanks and tabs become one space, e.g. "ld.r.0\t\t;; x" ends up as "ld.r.0".
			line = line.trim().replaceAll("\\s+", " ");
			if (line.length() > 0) {
				result.add(line);
			}
		}
		return result;
	}

	/** The lines from the first one equal to first up to the next ".end". */
	static List<String> section(List<String> lines, String first) {
		// Only the first equal line counts. With no match the list is empty; with no ".end" after
		// it, the section runs to the last line.
		int from = lines.indexOf(first);
		if (from < 0) {
			return new ArrayList<String>();
		}
		int to = from;
		while (to < lines.size() && !lines.get(to).equals(".end")) {
			to++;
		}
		return lines.subList(from, Math.min(to + 1, lines.size()));
	}
}
