package com.ibm.bluez.jcop.eclipse.internal.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class HexTest {

	private static final byte[] DATA = { (byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x7F, (byte) 0xFF };

	@Test
	public void everyWrittenFormatReadsBack() throws Exception {
		// Format 0 writes no separator, 3 a space, 4 a colon.
		assertEquals("A0000000037FFF", Hex.toString(DATA, 0, DATA.length, 0));
		assertEquals("00 03 7F", Hex.toString(DATA, 3, 3, 3));
		assertEquals("A0:00:00", Hex.toString(DATA, 0, 3, 4));
		for (int format : new int[] { 0, 3, 4 })
			assertArrayEquals(DATA, Hex.toByteArray(Hex.toString(DATA, format), null));
		// Reading takes either case and any mix of spaces, tabs and colons.
		assertArrayEquals(DATA, Hex.toByteArray("a0:00 00\t00 03 7f ff"));
	}

	@Test
	public void offsetsPointAtEachByte() throws Exception {
		Pointer p = new Pointer();
		Hex.toByteArray(" A0 0102", p);
		// The text offset where each byte's first digit stands.
		assertArrayEquals(new int[] { 1, 4, 6 }, (int[]) p.pointsTo());
	}

	@Test
	public void badTextReportsCodeOffsetAndPartialBytes() {
		assertParseError("A0 0G", Hex.ERROR_UNEXPECTED_CHAR, 4, new byte[] { (byte) 0xA0 });
		assertParseError("A0 x1", Hex.ERROR_UNEXPECTED_CHAR, 3, new byte[] { (byte) 0xA0 });
		// A lone digit followed by a space is refused at the space.
		assertParseError("A0 0 1", Hex.ERROR_UNEXPECTED_CHAR, 4, new byte[] { (byte) 0xA0 });
		// Offset 4 is the text length; the whole bytes read so far are kept.
		assertParseError("A0 0", Hex.ERROR_UNEXPECTED_EOS, 4, new byte[] { (byte) 0xA0 });
		try {
			Hex.toByteArray("ABC");
			fail();
		} catch (IllegalArgumentException e) {
			// the one-argument form is for constants
		}
	}

	private static void assertParseError(String text, int code, int offset, byte[] partial) {
		try {
			Hex.toByteArray(text, null);
			fail(text);
		} catch (Hex.HexParseException e) {
			assertEquals(text, code, e.getErrorCode());
			assertEquals(text, offset, e.getOffset());
			assertArrayEquals(text, partial, e.getPartial());
		}
	}
}
