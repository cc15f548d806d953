/*
 * Loads CAP components from a JAR by looking up fixed entry names under the package path plus
 * /javacard/. Each entry that is present is parsed into its component class and passed to the
 * matching CapFile setter. Entries are tried in a fixed order, from Header.cap through Debug.cap.
 * Absent entries are skipped. Any exception while opening or parsing is wrapped in
 * CapFileParseException.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.File;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarContainedCapFile
extends CapFile
{
	public JarContainedCapFile(File capFile, String pkgname) throws CapFileParseException
	{
		// For pkgname com.example.wallet the prefix is com/example/wallet/javacard/, so the header
		// is looked up as com/example/wallet/javacard/Header.cap. A null pkgname throws here,
		// before the try, so that exception is not wrapped.
		String base = pkgname.replace('.', '/') + "/javacard/";
		JarFile jar = null;
		try {
			jar = new JarFile(capFile);
			JarEntry entry = jar.getJarEntry(base + "Header.cap");
			// Each component that checks its tag throws IllegalArgumentException when the entry
			// holds the wrong component. The catch below wraps that too.
			if (entry != null)
				setHeaderComponent(new HeaderComponent(new DataInputStream(jar.getInputStream(entry))));
			entry = jar.getJarEntry(base + "Directory.cap");
			if (entry != null)
				setDirectoryComponent(new DirectoryComponent(new DataInputStream(jar.getInputStream(entry))));
			entry = jar.getJarEntry(base + "Applet.cap");
			if (entry != null)
				setAppletComponent(new AppletComponent(new DataInputStream(jar.getInputStream(entry))));
			entry = jar.getJarEntry(base + "Import.cap");
			if (entry != null)
				setImportComponent(new ImportComponent(new DataInputStream(jar.getInputStream(entry))));
			entry = jar.getJarEntry(base + "ConstantPool.cap");
			if (entry != null)
				setConstantPoolComponent(new ConstantPoolComponent(new DataInputStream(jar.getInputStream(entry))));
			entry = jar.getJarEntry(base + "Class.cap");
			if (entry != null)
				setClassComponent(new ClassComponent(new DataInputStream(jar.getInputStream(entry))));
			entry = jar.getJarEntry(base + "Method.cap");
			if (entry != null)
				setMethodComponent(new MethodComponent(new DataInputStream(jar.getInputStream(entry))));
			entry = jar.getJarEntry(base + "StaticField.cap");
			if (entry != null)
				setStaticFieldComponent(new StaticFieldComponent(new DataInputStream(jar.getInputStream(entry))));
			entry = jar.getJarEntry(base + "RefLocation.cap");
			if (entry != null)
				setReferenceLocationComponent(new ReferenceLocationComponent(new DataInputStream(jar.getInputStream(entry))));
			entry = jar.getJarEntry(base + "Export.cap");
			if (entry != null)
				setExportComponent(new ExportComponent(new DataInputStream(jar.getInputStream(entry))));
			entry = jar.getJarEntry(base + "Descriptor.cap");
			if (entry != null)
				setDescriptorComponent(new DescriptorComponent(new DataInputStream(jar.getInputStream(entry))));
			entry = jar.getJarEntry(base + "Debug.cap");
			if (entry != null)
				setDebugComponent(new DebugComponent(new DataInputStream(jar.getInputStream(entry))));
		} catch (Exception e) {
			// Catching Exception also wraps runtime failures, such as a tag or magic mismatch or a
			// truncated entry, so callers see one exception type.
			throw new CapFileParseException(e);
		} finally {
			// Closing the jar also closes every entry stream opened from it.
			if (jar != null)
				try { jar.close(); } catch (Exception e) {}
		}
	}
}
// vim:ts=4:sw=4:tw=100
