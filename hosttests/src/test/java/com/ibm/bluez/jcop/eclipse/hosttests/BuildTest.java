package com.ibm.bluez.jcop.eclipse.hosttests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.Test;

import com.ibm.bluez.jcop.eclipse.internal.builder.BuilderUtil;

/** Saving an applet runs ConverterBuilder: the CAP file, and a converter error as a marker on its line. */
public class BuildTest {

	@Test
	public void savedAppletIsConvertedAndConverterErrorsAreMarkedOnTheirLine() throws Exception {
		// Wizards run on the UI thread.
		UI.sync(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				try {
					return Wizards.newProject("buildp", Wizards.BASIC, "com.acme.build", "Purse",
						"A000000077020101", "A00000007702010101");
				} catch (Throwable e) {
					// A Callable may only throw Exception, so errors such as AssertionError are
					// wrapped to reach the test.
					throw new Exception(e);
				}
			}
		});
		final IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("buildp");
		final IFile cap = p.getFile("bin/com/acme/build/javacard/build.cap");
		// The build runs in the background, so the test waits until the CAP file appears.
		assertTrue("CAP built", UI.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cap.exists();
			}
		}));
		assertEquals("no problems after the first build", "[]", errors(p).toString());

		// the user adds a method with a long local variable and saves
		final IFile src = p.getFile("src/com/acme/build/Purse.java");
		final int[] line = new int[1];
		UI.sync(new Callable<Object>() {
			public Object call() throws Exception {
				ITextEditor ed = (ITextEditor)IDE.openEditor(UI.page(), src);
				IDocument doc = ed.getDocumentProvider().getDocument(ed.getEditorInput());
				// The last '}' is the class's closing brace, so the method is inserted inside the
				// class.
				int at = doc.get().lastIndexOf('}');
				// getLineOfOffset is 0-based. The brace's line is L, so "long total" lands on
				// 1-based line L+3, which is line[0]+1 below.
				line[0] = doc.getLineOfOffset(at) + 2;
				// The local of type long is what the converter is expected to report; the one
				// marker must name "total".
				doc.replace(at, 0, "\n\tvoid sum() {\n\t\tlong total = 5;\n\t\ttotal++;\n\t}\n");
				ed.doSave(null);
				// Already saved, so closing without saving asks nothing.
				ed.close(false);
				return null;
			}
		});
		// The wait result is ignored; the marker count below reports a timeout with the problem
		// list.
		UI.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return src.findMarkers("com.ibm.bluez.jcop.eclipse.jcopmarker", false, IResource.DEPTH_ZERO).length > 0;
			}
		});
		IMarker[] ms = src.findMarkers("com.ibm.bluez.jcop.eclipse.jcopmarker", false, IResource.DEPTH_ZERO);
		assertEquals(errors(p).toString(), 1, ms.length);
		assertTrue(ms[0].getAttribute(IMarker.MESSAGE, ""), ms[0].getAttribute(IMarker.MESSAGE, "").contains("total"));
		assertEquals(line[0] + 1, ms[0].getAttribute(IMarker.LINE_NUMBER, -1));
		String text = new String(src.getContents().readAllBytes(), "UTF-8");
		// CHAR_START and CHAR_END must span exactly the declaration statement, not the whole line.
		assertEquals("long total = 5;", text.substring(ms[0].getAttribute(IMarker.CHAR_START, 0), ms[0].getAttribute(IMarker.CHAR_END, 0)));
	}

	@Test
	public void projectReachedAlongSeveralPathsIsNoCycle() throws Exception {
		// x is reached through b, through c and directly from r. getExportPaths must return
		// without treating the second visit as a cycle.
		IProject r = Parts.basicProject("cycr", "com.acme.cycr", "R", "A0000000770A0101", "A0000000770A010101");
		IProject b = Parts.basicProject("cycb", "com.acme.cycb", "B", "A0000000770B0101", "A0000000770B010101");
		IProject c = Parts.basicProject("cycc", "com.acme.cycc", "C", "A0000000770C0101", "A0000000770C010101");
		IProject x = ResourcesPlugin.getWorkspace().getRoot().getProject("cycx");
		x.create(null);
		x.open(null);
		// b and c need x, and r needs b, c and x
		dependsOn(b, x);
		dependsOn(c, x);
		dependsOn(r, b, c, x);
		BuilderUtil.getExportPaths(r);
	}

	static void dependsOn(IProject p, IProject... on) throws Exception {
		IJavaProject jp = JavaCore.create(p);
		List<IClasspathEntry> cp = new ArrayList<IClasspathEntry>(Arrays.asList(jp.getRawClasspath()));
		for (IProject o : on)
			cp.add(JavaCore.newProjectEntry(o.getFullPath()));
		jp.setRawClasspath(cp.toArray(new IClasspathEntry[0]), null);
	}

	/**
	 * Problem markers of all subtypes in the whole project, errors only, as "file:line message".
	 */
	static List<String> errors(IProject p) throws Exception {
		List<String> l = new ArrayList<String>();
		for (IMarker m : p.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE))
			if (m.getAttribute(IMarker.SEVERITY, 0) == IMarker.SEVERITY_ERROR)
				l.add(m.getResource().getName() + ":" + m.getAttribute(IMarker.LINE_NUMBER, 0) + " " + m.getAttribute(IMarker.MESSAGE, ""));
		return l;
	}
}
