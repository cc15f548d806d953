package com.ibm.bluez.jcop.eclipse.hosttests;

import static org.junit.Assert.assertTrue;

import com.ibm.bluez.jcop.eclipse.internal.ui.views.jcasm.BytecodeView;

import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.Test;

/**
 * The bytecode view disassembles the method of the selected source line from the package's CAP
 * (the tiny CAP of 001_eclipse's test data, calc.cap, in place of the one built: the converter stand-in writes no Method or
 * Debug component). The CAP: class Calc (Calc.java) with add()S = "sconst_1; bspush 5; sadd;
 * sreturn" on lines 7 and 8.
 */
public class BytecodeViewTest {

	@Test
	public void selectedSourceLineShowsTheDisassembledMethod() throws Exception {
		IProject p = Parts.basicProject("bytecodep", "com.x", "Calc", "A000000077060101", "A00000007706010101");
		// The built CAP is overwritten with calc.cap. The target name follows the package's last
		// segment: com.x gives javacard/x.cap.
		Files.copy(BytecodeViewTest.class.getClassLoader().getResourceAsStream(
				"com/ibm/bluez/jcop/eclipse/internal/ui/views/jcasm/calc.cap"),
				p.getFile("bin/com/x/javacard/x.cap").getLocation().toFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
		final IFile src = p.getFile("src/com/x/Calc.java");
		final Shell[] shell = new Shell[1];
		final BytecodeView view = new BytecodeView();
		final ITextEditor[] ed = new ITextEditor[1];
		UI.sync(new Callable<Object>() {
			public Object call() throws Exception {
				shell[0] = new Shell(UI.display());
				view.init(Parts.site());
				Parts.createPastLicence(view, shell[0]);
				ed[0] = (ITextEditor)IDE.openEditor(UI.page(), src);
				IDocument doc = ed[0].getDocumentProvider().getDocument(ed[0].getEditorInput());
				// the caret on line 8 of Calc.java
				view.selectionChanged(ed[0], new TextSelection(doc, doc.getLineOffset(7), 0));
				return null;
			}
		});
		// The view's text is read only after the UI has had time to handle the selection.
		UI.settle(500);
		try {
			String text = UI.sync(new Callable<String>() {
				public String call() throws Exception {
					// A private field read by name, so renaming txtBytecodes in BytecodeView
					// breaks this test.
					return ((StyledText)Wizards.field(view, "txtBytecodes")).getText();
				}
			});
			// The method's listing starts at P:0000 and holds the four instructions of add().
			assertTrue(text, text.startsWith("P:0000") && text.contains("sconst_1"));
			assertTrue(text, text.contains("bspush") && text.contains("sadd") && text.contains("sreturn"));
		} finally {
			// Disposed in finally, so a failed check leaves no shell or editor open for the next
			// test classes.
			UI.sync(new Callable<Object>() {
				public Object call() {
					view.dispose();
					shell[0].dispose();
					ed[0].close(false);
					return null;
				}
			});
		}
	}

}
