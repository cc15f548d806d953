package com.ibm.bluez.jcop.eclipse.internal.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.bluez.jcop.eclipse.core.IJCOPElement;
import com.ibm.bluez.jcop.eclipse.internal.AIDManager;
import com.ibm.bluez.jcop.eclipse.internal.util.Pointer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaElementDelta;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.junit.Test;

/**
 * The project's .jcop file read and written by JCOPProject and its elements. No workspace runs
 * here: the Java project (one package "com.x" with one unit holding one applet class) and its
 * .jcop file are plain stand-ins made with java.lang.reflect.Proxy.
 */
public class JCOPProjectTest {

	/**
	 * Format version 2: project option 1, one package with option 2, its unit and one applet.
	 */
	private static final String SAVED_V2 =
		"<jcop.project version=\"2\" debug_comp=\"1\">"
		+ "<package id=\"com.x\" debug_comp=\"2\" exportmap=\"true\">"
		+ "<aid id=\"package\">A0 00 00 00 62 01</aid><version id=\"package\">1.2</version>"
		+ "<cunit id=\"Purse.java\"><applet id=\"Purse\"><aid id=\"applet\">A000000062010101</aid></applet></cunit>"
		+ "</package></jcop.project>";

	/** Content of the fake .jcop file; null while the file does not exist. */
	private byte[] dotJcop;

	@Test
	public void savedSettingsAreReadWrittenAndReadBack() throws Exception {
		dotJcop = SAVED_V2.getBytes(StandardCharsets.UTF_8);
		JCOPProject first = newProject();
		assertSettings(first);

		// save(null) goes through the fake file's create or setContents, which store the bytes in
		// dotJcop; the next newProject reads them back.
		first.save(null);
		String written = new String(dotJcop, StandardCharsets.UTF_8);
		assertTrue(written, written.contains("<jcop.project"));
		assertSettings(newProject());
	}

	@Test
	public void olderFormatVersionsAreDiscarded() throws Exception {
		dotJcop = SAVED_V2.replace("version=\"2\"", "version=\"1\"").getBytes(StandardCharsets.UTF_8);
		JCOPProject prj = newProject();
		// A version-1 file is ignored: options fall back to 0 and AIDs to null.
		assertEquals(0, prj.getOption(0));
		assertNull(prj.getPackages()[0].getAID());
		// No file at all gives the same defaults.
		dotJcop = null;
		assertNull(newProject().getPackages()[0].getAID());
	}

	@Test
	public void aidManagerKnowsWhoHoldsAnAid() throws Exception {
		// The applet now gets the package's AID, spelled with colons.
		dotJcop = SAVED_V2.replace("A000000062010101", "A0:00:00:00:62:01").getBytes(StandardCharsets.UTF_8);
		JCOPProject prj = newProject();
		JCOPPackage pkg = (JCOPPackage) prj.getPackages()[0];
		IJCOPElement app = pkg.getCompilationUnits()[0].getApplets()[0];

		// package and applet hold the same AID, each in its own role, found by any spelling
		Pointer types = new Pointer();
		// The unspaced spelling still finds both; types receives one role per element, in the same
		// order.
		JCOPElement[] els = prj.aidmanager.getAssignments(new AID("A00000006201"), types);
		assertEquals(2, els.length);
		assertSame(pkg, els[0]);
		assertSame(app, els[1]);
		assertArrayEquals(new int[] { AIDManager.TYPE_PACKAGE, AIDManager.TYPE_APPLET }, (int[]) types.pointsTo());

		// the same assignment twice counts once; a removal takes only its own role
		prj.aidmanager.insertAid(new AID("A00000006201"), pkg, AIDManager.TYPE_PACKAGE);
		assertEquals(2, prj.aidmanager.getAssignments(pkg.getAID(), null).length);
		// pkg.getAID() is still usable for the lookup after destroy.
		pkg.destroy();
		els = prj.aidmanager.getAssignments(pkg.getAID(), types);
		assertEquals(1, els.length);
		assertSame(app, els[0]);
		assertArrayEquals(new int[] { AIDManager.TYPE_APPLET }, (int[]) types.pointsTo());
	}

	@Test
	public void addedTypeBecomesAnAppletOnlyIfItIsOne() throws Exception {
		dotJcop = SAVED_V2.getBytes(StandardCharsets.UTF_8);
		JCOPCompilationUnit cu = (JCOPCompilationUnit) newProject().getPackages()[0].getCompilationUnits()[0];
		// The added type is not a class, so it must not become an applet; only Purse remains.
		final IType helper = fake(IType.class, (name, args) ->
			name.equals("getElementType") ? IJavaElement.TYPE : name.equals("isClass") ? (Object) false : "Helper");
		final IJavaElementDelta added = fake(IJavaElementDelta.class, (name, args) ->
			name.equals("getElement") ? helper : name.equals("getKind") ? (Object) IJavaElementDelta.ADDED : null);
		// The outer delta answers every call with its one child, the ADDED delta.
		cu.handleElementChanged(fake(IJavaElementDelta.class, (name, args) -> new IJavaElementDelta[] { added }),
				new JCOPElement.Context());
		assertEquals(1, cu.getApplets().length);
	}

	private static void assertSettings(JCOPProject prj) {
		assertEquals(1, prj.getOption(0));
		assertEquals(1, prj.getPackages().length);
		JCOPPackage pkg = (JCOPPackage) prj.getPackages()[0];
		assertEquals(new AID("A00000006201"), pkg.getAID());
		assertEquals("1.2", pkg.getVersion().getString());
		assertEquals(2, pkg.getOption(0));
		assertTrue(pkg.getExportMap());
		assertEquals(new AID("A000000062010101"), pkg.getCompilationUnits()[0].getApplets()[0].getAID());
		assertSame(pkg, prj.aidmanager.getAssignments(new AID("A00000006201"), null)[0]);
	}

	// + stand-ins for the Java model and the workspace file ////////////////////////////////

	private JCOPProject newProject() {
		JCOPModel model = new JCOPModel(fake(IJavaModel.class, null));
		return new JCOPProject(model, javaProject());
	}

	private IJavaProject javaProject() {
		final IType appletBase = fake(IType.class, (name, args) ->
			name.equals("getFullyQualifiedName") ? "javacard.framework.Applet" : null);
		// Every type but the applet base answers with the applet base, so Purse looks like a
		// subclass of javacard.framework.Applet.
		final ITypeHierarchy hierarchy = fake(ITypeHierarchy.class, (name, args) ->
			args[0] == appletBase ? null : appletBase);
		final IType purse = fake(IType.class, (name, args) -> {
			switch (name) {
				case "getElementName": return "Purse";
				case "getFullyQualifiedName": return "com.x.Purse";
				case "isClass": return true;
				case "getFlags": return 0;
				case "newSupertypeHierarchy": return hierarchy;
				default: return null;
			}
		});
		final ICompilationUnit cu = fake(ICompilationUnit.class, (name, args) ->
			name.equals("getAllTypes") ? new IType[] { purse } : "Purse.java");
		final IPackageFragment pf = fake(IPackageFragment.class, (name, args) -> {
			switch (name) {
				case "getKind": return IPackageFragmentRoot.K_SOURCE;
				case "getCompilationUnits": return new ICompilationUnit[] { cu };
				default: return "com.x";
			}
		});
		final IWorkspace ws = fake(IWorkspace.class, (name, args) -> true); // isTreeLocked: no refresh
		final IFile file = fake(IFile.class, (name, args) -> {
			switch (name) {
				case "getWorkspace": return ws;
				case "isAccessible":
				// The file exists only while dotJcop holds content.
				case "exists": return dotJcop != null;
				case "getContents": return new ByteArrayInputStream(dotJcop);
				case "create":
				case "setContents": dotJcop = ((InputStream) args[0]).readAllBytes(); return null;
				// Any other file call fails the test instead of quietly answering null.
				default: throw new UnsupportedOperationException(name);
			}
		});
		// Every project call answers with the one .jcop file.
		final IProject project = fake(IProject.class, (name, args) -> file);
		return fake(IJavaProject.class, (name, args) -> {
			switch (name) {
				case "getProject": return project;
				case "getPackageFragments": return new IPackageFragment[] { pf };
				// Any other call, such as the element name, answers "jcop1".
				default: return "jcop1";
			}
		});
	}

	interface Answer {
		Object answer(String method, Object[] args) throws Exception;
	}

	@SuppressWarnings("unchecked")
	private static <T> T fake(Class<T> type, final Answer answer) {
		InvocationHandler h = (proxy, m, args) -> {
			switch (m.getName()) {
				case "equals": return proxy == args[0];
				case "hashCode": return System.identityHashCode(proxy);
				case "toString": return type.getSimpleName();
				default: return answer.answer(m.getName(), args);
			}
		};
		return (T) Proxy.newProxyInstance(JCOPProjectTest.class.getClassLoader(), new Class[] { type }, h);
	}
}
