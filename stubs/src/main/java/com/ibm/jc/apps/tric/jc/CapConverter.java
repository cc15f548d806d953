// Stand-in for the outside card library's com.ibm.jc.apps.tric.jc.CapConverter (stubs/, not
// the real library). No served package converts class files to CAP files, so this plain
// stand-in reads the package's class files, checks what it can see of the Java Card language
// subset (no long/float/double/char, no multi-dimensional arrays, no synchronized or strictfp
// methods, applet classes with install(byte[],short,byte)) and writes a CAP holding the
// Header, Directory, Import, Applet and StaticField components. It translates no bytecode:
// the CAP has no Class, Method or ConstantPool component.
//
// Arguments: [-dd <dir>] [-d <dir>] [-cp <path>] [-ep <path>] [-ncv] [-g] [-ef] [-em]
//            [-a <aid> <class> ...] <package> <aid> <major> <minor>
// The CAP goes to <dd or d or first cp entry>/<package path>/javacard/<last name>.cap.
package com.ibm.jc.apps.tric.jc;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.ibm.jc.CapFile;
import com.ibm.jc.apps.tric.TricException;

import cardtools.stubs.ApiPackages;
import cardtools.stubs.Bytes;

public class CapConverter {
	private String outDir;
	private final List<String> classPath = new ArrayList<String>();
	private final List<String> exportPath = new ArrayList<String>();
	private final List<String[]> applets = new ArrayList<String[]>();
	private String pkg;
	private byte[] pkgAid;
	private int major, minor;

	private CapConverter() {
	}

	/** Parses the converter arguments. */
	public static CapConverter createConverter(String[] args) throws TricException {
		CapConverter c = new CapConverter();
		if (args.length < 4)
			throw new TricException("usage: [options] <package> <aid> <major> <minor>");
		int n = args.length - 4;
		for (int i = 0; i < n; i++) {
			String a = args[i];
			if (("-dd".equals(a) || "-d".equals(a)) && i + 1 < n) {
				if (c.outDir == null || "-d".equals(a))
					c.outDir = args[i + 1];
				i++;
			} else if ("-cp".equals(a) && i + 1 < n)
				split(args[++i], c.classPath);
			else if ("-ep".equals(a) && i + 1 < n)
				split(args[++i], c.exportPath);
			else if ("-a".equals(a)) {
				while (i + 1 < n && !args[i + 1].startsWith("-")) {
					if (i + 2 >= n)
						throw new TricException("-a needs pairs of <aid> <class>");
					c.applets.add(new String[] { args[i + 1], args[i + 2] });
					i += 2;
				}
			} else if ("-ncv".equals(a) || "-g".equals(a) || "-ef".equals(a) || "-em".equals(a)) {
				// no class verification is done anyway; no Debug component, export map or
				// export file is written by this stand-in
			} else
				throw new TricException("unknown converter option " + a);
		}
		c.pkg = args[n];
		try {
			c.pkgAid = Bytes.parseHex(args[n + 1]);
			c.major = Integer.parseInt(args[n + 2]);
			c.minor = Integer.parseInt(args[n + 3]);
		} catch (IllegalArgumentException e) {
			throw new TricException("bad package AID or version: " + e.getMessage());
		}
		if (c.pkgAid.length < 5 || c.pkgAid.length > 16)
			throw new TricException("package AID must have 5 to 16 bytes");
		if (c.major < 0 || c.major > 255 || c.minor < 0 || c.minor > 255)
			throw new TricException("package version out of range");
		if (c.classPath.isEmpty())
			c.classPath.add(".");
		if (c.outDir == null)
			c.outDir = c.classPath.get(0);
		return c;
	}

	private static void split(String path, List<String> into) {
		for (String p : path.split(File.pathSeparator))
			if (p.length() > 0)
				into.add(p);
	}

	/** Reads the class files, checks them and writes the CAP file. */
	public void createImage() throws TricException, IOException {
		String ppath = pkg.replace('.', '/');
		List<ClassInfo> classes = new ArrayList<ClassInfo>();
		for (String cp : classPath) {
			File[] fs = new File(cp, ppath).listFiles();
			if (fs == null)
				continue;
			for (File f : fs)
				if (f.isFile() && f.getName().endsWith(".class"))
					classes.add(ClassInfo.read(f));
			if (!classes.isEmpty())
				break;
		}
		if (classes.isEmpty())
			throw new TricException("no class files of package " + pkg + " in " + classPath);

		List<TricException> errors = new ArrayList<TricException>();
		boolean ints = false;
		int refs = 0, prims = 0;
		TreeSet<String> used = new TreeSet<String>();
		Map<String, ClassInfo> byName = new HashMap<String, ClassInfo>();
		for (ClassInfo ci : classes) {
			byName.put(ci.name, ci);
			used.addAll(ci.refPackages);
			for (String[] f : ci.fields) {
				String bad = badType(f[1]);
				if (bad != null)
					errors.add(new TricException(ci.source, 0, "field " + f[0] + ": " + bad + " not supported",
							new TricException.MoreInfo(1, f[0], f[1], 0)));
				ints |= f[1].indexOf('I') >= 0 && f[1].indexOf('L') < 0;
				if ((Integer.parseInt(f[2]) & 0x0008) != 0) {
					char t = f[1].charAt(0);
					if (t == 'L' || t == '[')
						refs++;
					else
						prims += t == 'I' ? 4 : t == 'S' ? 2 : 1;
				}
			}
			for (MethodInfo m : ci.methods) {
				if ((m.access & 0x0020) != 0)
					errors.add(new TricException(ci.source, m.line, "method " + m.name + ": synchronized not supported",
							new TricException.MoreInfo(3, m.name, m.desc, 0)));
				if ((m.access & 0x0800) != 0)
					errors.add(new TricException(ci.source, m.line, "method " + m.name + ": strictfp not supported",
							new TricException.MoreInfo(4, m.name, m.desc, 0)));
				List<String> types = paramTypes(m.desc);
				types.add(m.desc.substring(m.desc.indexOf(')') + 1));
				for (int i = 0; i < types.size(); i++) {
					String bad = badType(types.get(i));
					boolean ret = i == types.size() - 1;
					if (bad != null)
						errors.add(new TricException(ci.source, m.line, "method " + m.name + ": " + bad
								+ (ret ? " return type" : " parameter " + (i + 1)) + " not supported",
								new TricException.MoreInfo(2, m.name, m.desc, ret ? -1 : i)));
					ints |= "I".equals(types.get(i)) || "[I".equals(types.get(i));
				}
				for (String[] v : m.locals) {
					String bad = badType(v[1]);
					if (bad != null)
						errors.add(new TricException(ci.source, Integer.parseInt(v[2]), "variable " + v[0] + ": " + bad
								+ " not supported", new TricException.MoreInfo(1, v[0], v[1], 0)));
					ints |= "I".equals(v[1]) || "[I".equals(v[1]);
				}
			}
		}
		List<byte[]> appletAids = new ArrayList<byte[]>();
		for (String[] a : applets) {
			String cls = a[1].replace('.', '/');
			ClassInfo ci = byName.get(cls);
			byte[] aid;
			try {
				aid = Bytes.parseHex(a[0]);
			} catch (IllegalArgumentException e) {
				errors.add(new TricException("applet " + a[1] + ": bad AID " + a[0]));
				continue;
			}
			if (ci == null) {
				errors.add(new TricException("applet class " + a[1] + " is not in package " + pkg));
				continue;
			}
			if (aid.length < 5 || aid.length > 16)
				errors.add(new TricException(ci.source, 0, "applet AID " + a[0] + " must have 5 to 16 bytes", null));
			else if (!Bytes.hex(aid, 0, 5).equals(Bytes.hex(pkgAid, 0, 5)))
				errors.add(new TricException(ci.source, 0, "applet AID " + a[0] + " does not start with the package RID "
						+ Bytes.hex(pkgAid, 0, 5), null));
			boolean install = false;
			for (MethodInfo m : ci.methods)
				install |= m.name.equals("install") && m.desc.equals("([BSB)V") && (m.access & 0x0008) != 0;
			if (!install)
				errors.add(new TricException(ci.source, 0, "applet class " + a[1]
						+ " has no static install(byte[], short, byte) method", null));
			appletAids.add(aid);
		}
		used.remove(ppath);
		List<byte[]> imports = new ArrayList<byte[]>();
		for (String p : used) {
			byte[] imp = findImport(p.replace('/', '.'));
			if (imp == null)
				errors.add(new TricException("no export file for imported package " + p.replace('/', '.')
						+ " in the export path " + exportPath));
			else
				imports.add(imp);
		}
		if (!errors.isEmpty())
			throw errors.size() == 1 ? errors.get(0)
					: new TricException(errors.size() + " errors converting package " + pkg, errors);

		write(ppath, ints, appletAids, imports, refs, prims);
	}

	/** Import entry (minor, major, AID length, AID) of an API package or a converted package on the export path. */
	private byte[] findImport(String name) throws IOException {
		Object[] api = ApiPackages.byName(name);
		if (api != null)
			return Bytes.concat(new byte[] { (byte) (int) (Integer) api[3], (byte) (int) (Integer) api[2] },
					Bytes.lv(Bytes.parseHex((String) api[1])));
		String last = name.substring(name.lastIndexOf('.') + 1);
		List<String> dirs = new ArrayList<String>(exportPath);
		dirs.addAll(classPath);
		for (String d : dirs) {
			File f = new File(new File(d, name.replace('.', '/') + "/javacard"), last + ".cap");
			if (f.isFile()) {
				CapFile cap = new CapFile(f.getPath(), name);
				return Bytes.concat(new byte[] { (byte) cap.pkgVersion, (byte) (cap.pkgVersion >> 8) }, Bytes.lv(cap.pkgId));
			}
		}
		return null;
	}

	private static String badType(String t) {
		if (t.startsWith("[["))
			return "multi-dimensional array";
		String b = t.startsWith("[") ? t.substring(1) : t;
		switch (b.charAt(0)) {
			case 'J': return "long";
			case 'F': return "float";
			case 'D': return "double";
			case 'C': return "char";
		}
		return null;
	}

	private static List<String> paramTypes(String desc) {
		List<String> l = new ArrayList<String>();
		int i = 1;
		while (desc.charAt(i) != ')') {
			int s = i;
			while (desc.charAt(i) == '[')
				i++;
			if (desc.charAt(i) == 'L')
				i = desc.indexOf(';', i);
			i++;
			l.add(desc.substring(s, i));
		}
		return l;
	}

	private static byte[] component(int tag, byte[] body) {
		return Bytes.concat(new byte[] { (byte) tag, (byte) (body.length >> 8), (byte) body.length }, body);
	}

	private static byte[] u2(int v) {
		return new byte[] { (byte) (v >> 8), (byte) v };
	}

	private void write(String ppath, boolean ints, List<byte[]> appletAids, List<byte[]> imports, int refs, int prims)
			throws IOException {
		byte[] name = ppath.getBytes("UTF-8");
		int flags = (ints ? 0x01 : 0) | (appletAids.isEmpty() ? 0 : 0x04);
		byte[] header = component(1, Bytes.concat(new byte[] { (byte) 0xDE, (byte) 0xCA, (byte) 0xFF, (byte) 0xED,
				2, 2, (byte) flags, (byte) minor, (byte) major }, Bytes.lv(pkgAid), Bytes.lv(name)));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(imports.size());
		for (byte[] i : imports)
			b.write(i, 0, i.length);
		byte[] imp = component(4, b.toByteArray());
		byte[] app = null;
		if (!appletAids.isEmpty()) {
			b = new ByteArrayOutputStream();
			b.write(appletAids.size());
			for (byte[] a : appletAids) {
				// Every applet's install_method_offset is written as 0 here, while the real
				// converter writes the offset of the applet's install method in its Method
				// component.
				byte[] e = Bytes.concat(Bytes.lv(a), u2(0));
				b.write(e, 0, e.length);
			}
			app = component(3, b.toByteArray());
		}
		int image = refs * 2 + prims;
		// Static field initial values are dropped here. All non-reference statics count as
		// default-valued, and no array_init or non_default_values entries are written, while the
		// real converter records constant initializers of static fields.
		byte[] sf = component(8, Bytes.concat(u2(image), u2(refs), u2(0), u2(image - refs * 2), u2(0)));
		int[] sizes = new int[12];
		sizes[0] = header.length - 3;
		sizes[1] = 12 * 2 + 6 + 3;
		sizes[2] = app == null ? 0 : app.length - 3;
		sizes[3] = imp.length - 3;
		sizes[7] = sf.length - 3;
		b = new ByteArrayOutputStream();
		for (int s : sizes)
			b.write(u2(s), 0, 2);
		byte[] rest = Bytes.concat(u2(image), u2(0), u2(0), new byte[] { (byte) imports.size(), (byte) appletAids.size(), 0 });
		b.write(rest, 0, rest.length);
		byte[] dir = component(2, b.toByteArray());

		File out = new File(new File(outDir, ppath), "javacard");
		if (!out.isDirectory() && !out.mkdirs())
			throw new IOException("cannot create " + out);
		String last = pkg.substring(pkg.lastIndexOf('.') + 1);
		String base = ppath + "/javacard/";
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(out, last + ".cap")))) {
			put(zip, base + "Header.cap", header);
			put(zip, base + "Directory.cap", dir);
			put(zip, base + "Import.cap", imp);
			if (app != null)
				put(zip, base + "Applet.cap", app);
			put(zip, base + "StaticField.cap", sf);
		}
	}

	private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	private static class MethodInfo {
		int access;
		String name, desc;
		/** First source line, 0 without line numbers. */
		int line;
		/** name, descriptor, line of each local variable (needs -g). */
		final List<String[]> locals = new ArrayList<String[]>();
	}

	/** The parts of a class file the converter looks at. */
	private static class ClassInfo {
		String name, source;
		/** name, descriptor, access of each field. */
		final List<String[]> fields = new ArrayList<String[]>();
		final List<MethodInfo> methods = new ArrayList<MethodInfo>();
		/** Packages (internal form) of the classes the class refers to. */
		final TreeSet<String> refPackages = new TreeSet<String>();

		static ClassInfo read(File f) throws IOException, TricException {
			try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
				if (in.readInt() != 0xCAFEBABE)
					throw new TricException(f.getName() + " is not a class file");
				in.readUnsignedShort();
				in.readUnsignedShort();
				int n = in.readUnsignedShort();
				Object[] cp = new Object[n];
				int[] tags = new int[n];
				for (int i = 1; i < n; i++) {
					int tag = tags[i] = in.readUnsignedByte();
					switch (tag) {
						case 1: cp[i] = in.readUTF(); break;
						case 3: case 4: in.readInt(); break;
						case 5: case 6: in.readLong(); i++; break;
						case 7: case 8: case 16: case 19: case 20: cp[i] = in.readUnsignedShort(); break;
						case 9: case 10: case 11: case 12: case 17: case 18:
							cp[i] = new int[] { in.readUnsignedShort(), in.readUnsignedShort() }; break;
						case 15: in.readUnsignedByte(); in.readUnsignedShort(); break;
						default: throw new TricException(f.getName() + ": bad constant pool tag " + tag);
					}
				}
				ClassInfo ci = new ClassInfo();
				in.readUnsignedShort();
				ci.name = (String) cp[(Integer) cp[in.readUnsignedShort()]];
				in.readUnsignedShort();
				for (int i = in.readUnsignedShort(); i > 0; i--)
					in.readUnsignedShort();
				for (int i = 1; i < n; i++) {
					if (tags[i] == 7)
						ci.addRef((String) cp[(Integer) cp[i]]);
					else if (tags[i] == 12)
						ci.addDescRefs((String) cp[((int[]) cp[i])[1]]);
				}
				for (int i = in.readUnsignedShort(); i > 0; i--) {
					int acc = in.readUnsignedShort();
					String fn = (String) cp[in.readUnsignedShort()];
					String fd = (String) cp[in.readUnsignedShort()];
					ci.fields.add(new String[] { fn, fd, Integer.toString(acc) });
					ci.addDescRefs(fd);
					skipAttributes(in);
				}
				for (int i = in.readUnsignedShort(); i > 0; i--) {
					MethodInfo m = new MethodInfo();
					m.access = in.readUnsignedShort();
					m.name = (String) cp[in.readUnsignedShort()];
					m.desc = (String) cp[in.readUnsignedShort()];
					ci.addDescRefs(m.desc);
					for (int a = in.readUnsignedShort(); a > 0; a--) {
						String an = (String) cp[in.readUnsignedShort()];
						int len = in.readInt();
						if ("Code".equals(an))
							readCode(in, cp, m);
						else
							in.skipBytes(len);
					}
					ci.methods.add(m);
				}
				for (int a = in.readUnsignedShort(); a > 0; a--) {
					String an = (String) cp[in.readUnsignedShort()];
					int len = in.readInt();
					if ("SourceFile".equals(an))
						ci.source = (String) cp[in.readUnsignedShort()];
					else
						in.skipBytes(len);
				}
				return ci;
			}
		}

		private static void skipAttributes(DataInputStream in) throws IOException {
			for (int a = in.readUnsignedShort(); a > 0; a--) {
				in.readUnsignedShort();
				in.skipBytes(in.readInt());
			}
		}

		private static void readCode(DataInputStream in, Object[] cp, MethodInfo m) throws IOException {
			in.readUnsignedShort();
			in.readUnsignedShort();
			in.skipBytes(in.readInt());
			in.skipBytes(in.readUnsignedShort() * 8);
			List<int[]> lines = new ArrayList<int[]>();
			List<Object[]> vars = new ArrayList<Object[]>();
			for (int a = in.readUnsignedShort(); a > 0; a--) {
				String an = (String) cp[in.readUnsignedShort()];
				int len = in.readInt();
				if ("LineNumberTable".equals(an)) {
					for (int k = in.readUnsignedShort(); k > 0; k--)
						lines.add(new int[] { in.readUnsignedShort(), in.readUnsignedShort() });
				} else if ("LocalVariableTable".equals(an)) {
					for (int k = in.readUnsignedShort(); k > 0; k--) {
						int pc = in.readUnsignedShort();
						in.readUnsignedShort();
						String vn = (String) cp[in.readUnsignedShort()];
						String vd = (String) cp[in.readUnsignedShort()];
						// parameters are reported with the method signature
						if (in.readUnsignedShort() >= paramSlots(m))
							vars.add(new Object[] { pc, vn, vd });
					}
				} else
					in.skipBytes(len);
			}
			for (int[] l : lines)
				if (m.line == 0 || l[1] < m.line)
					m.line = l[1];
			for (Object[] v : vars) {
				int pc = (Integer) v[0], line = 0, best = -1;
				for (int[] l : lines)
					if (l[0] <= pc && l[0] > best) {
						best = l[0];
						line = l[1];
					}
				m.locals.add(new String[] { (String) v[1], (String) v[2], Integer.toString(line) });
			}
		}

		private static int paramSlots(MethodInfo m) {
			int n = (m.access & 0x0008) != 0 ? 0 : 1;
			for (String t : paramTypes(m.desc))
				n += t.equals("J") || t.equals("D") ? 2 : 1;
			return n;
		}

		private void addRef(String cls) {
			if (cls.startsWith("[")) {
				addDescRefs(cls);
				return;
			}
			int s = cls.lastIndexOf('/');
			if (s > 0)
				refPackages.add(cls.substring(0, s));
		}

		private void addDescRefs(String desc) {
			int i = 0;
			while ((i = desc.indexOf('L', i)) >= 0) {
				int e = desc.indexOf(';', i);
				if (e < 0)
					break;
				addRef(desc.substring(i + 1, e));
				i = e + 1;
			}
		}
	}
}
