package com.ibm.bluez.jcop.eclipse.hosttests;

import static org.junit.Assert.assertTrue;

import com.ibm.bluez.jcop.eclipse.internal.ui.views.jcasm.BytecodeView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
 * (a tiny CAP made here in place of the one built: the converter stand-in writes no Method or
 * Debug component). The CAP: class Calc (Calc.java) with add()S = "sconst_1; bspush 5; sadd;
 * sreturn" on lines 7 and 8.
 */
public class BytecodeViewTest {

	@Test
	public void selectedSourceLineShowsTheDisassembledMethod() throws Exception {
		IProject p = Parts.basicProject("bytecodep", "com.x", "Calc", "A000000077060101", "A00000007706010101");
		writeCap(p.getFile("bin/com/x/javacard/x.cap").getLocation().toFile());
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
		UI.settle(500);
		try {
			String text = UI.sync(new Callable<String>() {
				public String call() throws Exception {
					return ((StyledText)Wizards.field(view, "txtBytecodes")).getText();
				}
			});
			assertTrue(text, text.startsWith("P:0000") && text.contains("sconst_1"));
			assertTrue(text, text.contains("bspush") && text.contains("sadd") && text.contains("sreturn"));
		} finally {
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

	/** The tiny CAP: Header, Method and Debug components of package com.x. */
	static void writeCap(File f) throws IOException {
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(0xdecaffed);
		d.write(new byte[] { 2, 2, 0, 0, 1, 6, (byte)0xA0, 0, 0, 0, 0x77, 6, 3 });
		d.writeBytes("com/x");
		entry(z, "Header.cap", 1, b.toByteArray());
		entry(z, "Method.cap", 7, new byte[] { 0, 0x02, 0x00, 0x04, 0x10, 0x05, 0x41, 0x78 });
		b.reset();
		String[] strings = { "com/x", "Calc", "java/lang/Object", "Calc.java", "add", "()S" };
		d.writeShort(strings.length);
		for (int i = 0; i < strings.length; i++)
			d.writeUTF(strings[i]);
		d.writeShort(0);
		d.writeShort(1);
		d.writeShort(1); d.writeShort(1); d.writeShort(0); d.writeShort(2); d.writeShort(3);
		d.writeByte(0); d.writeShort(0); d.writeShort(1);
		d.writeShort(4); d.writeShort(5); d.writeShort(1); d.writeShort(1); d.writeByte(2); d.writeShort(5);
		d.writeShort(0); d.writeShort(2);
		d.writeShort(0); d.writeShort(1); d.writeShort(7);
		d.writeShort(1); d.writeShort(5); d.writeShort(8);
		entry(z, "Debug.cap", 12, b.toByteArray());
		z.close();
	}

	private static void entry(ZipOutputStream z, String name, int tag, byte[] info) throws IOException {
		z.putNextEntry(new ZipEntry("com/x/javacard/" + name));
		z.write(new byte[] { (byte)tag, (byte)(info.length >> 8), (byte)info.length });
		z.write(info);
		z.closeEntry();
	}
}
