package com.ibm.bluez.jcop.eclipse.internal.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.bluez.jcop.eclipse.internal.util.Hex;
import com.ibm.bluez.jcop.eclipse.internal.util.Pointer;

import org.junit.Test;

public class AIDKeyTest {

	@Test
	public void aidTextFormsGiveTheSameBytes() throws Exception {
		AID a = new AID("A0 00 00 00 03 00 00 00");
		assertTrue(a.isValid());
		assertEquals("A0 00 00 00 03 00 00 00", a.getString());
		assertEquals(new AID("A000000003000000"), a);
		assertEquals(new AID("A000000003000000").hashCode(), a.hashCode());
		// The RID is the first five bytes of the AID.
		assertArrayEquals(Hex.toByteArray("A000000003"), a.getRid());
		// the shell commands get toString(0), which parses back
		assertEquals(a, new AID(a.toString(0)));
		assertEquals(a, AID.create(a.getAid()));
		// "|" starts ASCII, as the perf-test demo names its applet
		assertArrayEquals("perflet.app".getBytes("US-ASCII"), new AID("|perflet.app").getAid());
		// Hex digits up to "|", then the ASCII bytes of "pkg" are appended.
		assertArrayEquals(Hex.toByteArray("A000000003706B67"), AID.parse("A000000003|pkg", null));
		// The first five bytes are the same, so the RIDs match though the AIDs differ.
		assertTrue(new AID("A0000000030101").ridEquals(a));
		assertFalse(new AID("A0000000030101").aidEquals(a));
	}

	@Test
	public void aidParseErrors() {
		assertAidError("A0 00 00 03", AID.PARSE_ERROR_SHORT_RID, 0, 4);
		assertAidError("", AID.PARSE_ERROR_SHORT_RID, 0, 0);
		// the 17th byte is where the AID became too long
		assertAidError("00112233445566778899AABBCCDDEEFF10", AID.PARSE_ERROR_LONG_AID, 32, 16);
		assertAidError("A000000003Z", AID.PARSE_ERROR_UNEXPECTED_CHAR, 10, 5);
		// An odd last digit ends the text mid-byte; offset 11 is the text length.
		assertAidError("A0000000030", AID.PARSE_ERROR_UNEXPECTED_EOS, 11, 5);
		AID bad = new AID("A0 00");
		assertFalse(bad.isValid());
		// An invalid AID still gives back its text as typed, and is not equal to the same bytes
		// written without a space.
		assertEquals("A0 00", bad.toString(0));
		assertFalse(bad.equals(new AID("A000")));
	}

	@Test
	public void aidParserReportsTheRidSpanForHighlighting() throws Exception {
		Pointer p = new Pointer();
		AID.parse("A0 00 00 00 03 01", p);
		// Index 5 is the sixth byte, which starts at text offset 15.
		assertEquals(15, ((int[]) p.pointsTo())[5]);
	}

	private static void assertAidError(String text, int code, int offset, int partial) {
		try {
			AID.parse(text, null);
			fail(text);
		} catch (AID.AIDParseException e) {
			assertEquals(text, code, e.getErrorCode());
			assertEquals(text, offset, e.getOffset());
			assertEquals(text, partial, e.getPartial().length);
		}
	}

	@Test
	public void keyTextRoundTrip() {
		Key k = new Key("255/1/DES-ECB/404142434445464748494a4b4c4d4e4f");
		assertEquals(255, k.getKeyset());
		assertEquals(1, k.getId());
		assertEquals("DES-ECB", k.getType());
		assertEquals(16, k.getKeymat().length);
		// Key text is keyset/id/type/keymat; the hex comes back upper case.
		assertEquals("255/1/DES-ECB/404142434445464748494A4B4C4D4E4F", k.getString());
		assertEquals(k.getString(), new Key(k.getKeyset(), k.getId(), k.getType(), k.getKeymat()).getString());
	}

	@Test
	public void badKeyTextIsRefused() {
		// Missing keymat, keyset above 255, non-numeric id, empty type, bad hex digit, empty
		// keymat.
		String[] bad = { "255/1/DES-ECB", "256/1/DES-ECB/4041", "1/x/DES-ECB/4041", "1/1//4041",
			"1/1/DES-ECB/40G1", "1/1/DES-ECB/" };
		for (int i = 0; i < bad.length; i++) {
			try {
				new Key(bad[i]);
				fail(bad[i]);
			} catch (IllegalArgumentException e) {
				// CardType logs and drops such keys
			}
		}
	}
}
