// Stand-in for the outside card library's com.ibm.jc.CapFile (stubs/, not the real library):
// reads a CAP file (a zip holding the components <pkg path>/javacard/<Name>.cap) into the
// public fields the callers read, and gives the card manager the load file data.
package com.ibm.jc;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CapFile {
	static final int HEADER = 1, DIRECTORY = 2, APPLET = 3, IMPORT = 4, CONSTANT_POOL = 5,
			CLASS = 6, METHOD = 7, STATIC_FIELD = 8, REF_LOCATION = 9, EXPORT = 10,
			DESCRIPTOR = 11, DEBUG = 12;
	/** Component order in a load file. */
	private static final int[] LOAD_ORDER = { HEADER, DIRECTORY, IMPORT, APPLET, CLASS, METHOD,
			STATIC_FIELD, EXPORT, CONSTANT_POOL, REF_LOCATION, DESCRIPTOR };
	private static final int HEADER_MAGIC = 0xDECAFFED;

	/** CAP format version, major in the high nibble, minor in the low one. */
	public int capVersion;
	/** Header flags (0x01 int support, 0x02 export, 0x04 applets). */
	public int flags;
	/** Package version, major in the high byte, minor in the low one. */
	public int pkgVersion;
	/** Load size: the components of the load file (without Debug). */
	public byte[] code;
	/** Size on the card: sum of the s_ values. */
	public int effCodeSize;
	public int s_pkgAID, s_applets, s_classes, s_methods, s_statics, s_exports;
	public byte[] pkgId;
	/** Imported packages: major, minor, then the AID. */
	public byte[][] imports;
	/** Applet AIDs, null without an Applet component. */
	public byte[][] aids;
	/** Package name (dots). */
	public String pkg;

	/** Components by tag (index 1..12), null where absent. */
	private final byte[][] comps = new byte[13][];

	/**
	 * Reads the CAP at path; pkgName (dots) picks the package directory inside the zip, null
	 * takes the first one holding a Header.cap.
	 */
	public CapFile(String path, String pkgName) throws IOException {
		String base = null;
		if (pkgName != null)
			base = pkgName.replace('.', '/') + "/javacard/";
		ZipFile zip = new ZipFile(path);
		try {
			if (base == null) {
				for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();) {
					String n = en.nextElement().getName();
					if (n.endsWith("/javacard/Header.cap")) {
						base = n.substring(0, n.length() - "Header.cap".length());
						break;
					}
				}
				if (base == null)
					throw new IOException(path + ": no javacard/Header.cap in the CAP file");
			}
			for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();) {
				ZipEntry e = en.nextElement();
				String n = e.getName();
				if (e.isDirectory() || !n.startsWith(base) || !n.endsWith(".cap")
						|| n.indexOf('/', base.length()) >= 0)
					continue;
				byte[] c = readAll(zip.getInputStream(e));
				if (c.length < 3)
					throw new IOException(path + ": component " + n + " is too short");
				int tag = c[0] & 0xFF;
				int size = ((c[1] & 0xFF) << 8) | (c[2] & 0xFF);
				if (size != c.length - 3)
					throw new IOException(path + ": component " + n + " says size " + size + " but has " + (c.length - 3));
				if (tag >= HEADER && tag <= DEBUG)
					comps[tag] = c;
			}
		} finally {
			zip.close();
		}
		if (comps[HEADER] == null)
			throw new IOException(path + ": no Header component for " + base);
		parseHeader(pkgName, base);
		parseImports();
		parseApplets();
		parseSizes();
		code = loadFileData(false);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static DataInputStream body(byte[] comp) {
		return new DataInputStream(new java.io.ByteArrayInputStream(comp, 3, comp.length - 3));
	}

	private void parseHeader(String pkgName, String base) throws IOException {
		DataInputStream in = body(comps[HEADER]);
		if (in.readInt() != HEADER_MAGIC)
			throw new IOException("Header component: bad magic");
		int minor = in.readUnsignedByte();
		int major = in.readUnsignedByte();
		capVersion = ((major & 0x0F) << 4) | (minor & 0x0F);
		flags = in.readUnsignedByte();
		int pminor = in.readUnsignedByte();
		int pmajor = in.readUnsignedByte();
		pkgVersion = (pmajor << 8) | pminor;
		pkgId = new byte[in.readUnsignedByte()];
		in.readFully(pkgId);
		if (in.available() > 0) {
			byte[] name = new byte[in.readUnsignedByte()];
			in.readFully(name);
			pkg = new String(name, "UTF-8").replace('/', '.');
		}
		if (pkg == null || pkg.length() == 0)
			pkg = pkgName != null ? pkgName : base.substring(0, base.length() - "/javacard/".length()).replace('/', '.');
	}

	private void parseImports() throws IOException {
		if (comps[IMPORT] == null) {
			imports = new byte[0][];
			return;
		}
		DataInputStream in = body(comps[IMPORT]);
		imports = new byte[in.readUnsignedByte()][];
		for (int i = 0; i < imports.length; i++) {
			int minor = in.readUnsignedByte();
			int major = in.readUnsignedByte();
			byte[] imp = new byte[2 + in.readUnsignedByte()];
			imp[0] = (byte) major;
			imp[1] = (byte) minor;
			in.readFully(imp, 2, imp.length - 2);
			imports[i] = imp;
		}
	}

	private void parseApplets() throws IOException {
		if (comps[APPLET] == null)
			return;
		DataInputStream in = body(comps[APPLET]);
		aids = new byte[in.readUnsignedByte()][];
		for (int i = 0; i < aids.length; i++) {
			aids[i] = new byte[in.readUnsignedByte()];
			in.readFully(aids[i]);
			in.readUnsignedShort(); // install method offset
		}
	}

	private void parseSizes() throws IOException {
		s_pkgAID = pkgId.length;
		s_applets = 0;
		if (aids != null)
			for (byte[] a : aids)
				s_applets += a.length;
		s_classes = comps[CLASS] == null ? 0 : comps[CLASS].length - 3;
		s_methods = comps[METHOD] == null ? 0 : comps[METHOD].length - 3;
		s_exports = comps[EXPORT] == null ? 0 : comps[EXPORT].length - 3;
		s_statics = 0;
		if (comps[DIRECTORY] != null) {
			DataInputStream in = body(comps[DIRECTORY]);
			in.skipBytes(12 * 2);
			s_statics = in.readUnsignedShort(); // static field image size
		}
		effCodeSize = s_pkgAID + s_applets + s_classes + s_methods + s_statics + s_exports;
	}

	/** The components in load order, the Debug component last when withDebug is set. */
	byte[] loadFileData(boolean withDebug) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int tag : LOAD_ORDER)
			if (comps[tag] != null)
				out.write(comps[tag], 0, comps[tag].length);
		if (withDebug && comps[DEBUG] != null)
			out.write(comps[DEBUG], 0, comps[DEBUG].length);
		return out.toByteArray();
	}
}
