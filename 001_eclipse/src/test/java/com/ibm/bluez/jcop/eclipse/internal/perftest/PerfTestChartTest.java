package com.ibm.bluez.jcop.eclipse.internal.perftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** PerfTest's main prints its sample bar chart (three columns) as HTML. */
public class PerfTestChartTest {

	@Test
	public void mainPrintsSampleChart() {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// Autoflush, so all output is in buf when main returns; finally puts System.out back for
		// later tests.
		System.setOut(new PrintStream(buf, true));
		try {
			PerfTest.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String html = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
		assertTrue(html, html.startsWith("<table style=\"background-color: silver\">"));
		assertTrue(html.endsWith("</tr></tbody></table>"));
		// Limit -1 keeps trailing empty parts, so the count is the number of column tags.
		assertEquals(3, html.split("<col width=\"25px\">", -1).length - 1);
		// the highest bar (value 9 of column 1, scaled to the 400 px chart) starts at the top
		assertTrue(html.contains("<tr height=\"0px\">"));
		for (String c : new String[] { "rgb(0,0,255)", "rgb(255,0,0)", "rgb(0,255,0)", "rgb(255,255,0)", "rgb(0,0,128)", "rgb(0,128,0)" })
			assertTrue(c, html.contains(c));
	}
}
