package com.ibm.bluez.jcop.eclipse.internal.cap;

import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.graphics.Point;

// A JavaCard method assembly
public class MethodAssembly
{
	/**
	 * All lines joined by newlines. Label lines are left flush and every other line is indented
	 * four spaces.
	 */
	private String bctext;
	/**
	 * Maps each value taken from lineOffsets to a Point. Its x is the first line index of a run of
	 * lines and its y is the run's length.
	 */
	private Map ranges;
	private String name;

	public MethodAssembly(String name, String[] lines, Integer[] linesnos, Map lineOffsets)
	{
		this.name = name;
		int[] offsets = new int[lines.length];
		int last = -1;
		// A line number with no entry gets -1 so later passes fill it in. Indexes at or past
		// linesnos.length keep the array default of 0.
		for (int i = 0; i < linesnos.length; i++) {
			Integer l = (Integer)lineOffsets.get(linesnos[i]);
			if (l != null)
				offsets[i] = last = l.intValue();
			else
				offsets[i] = -1;
		}
		this.ranges = new HashMap();
		last = -1;
		// Walking backwards, each label line takes the value of the nearest following non-label
		// line, so a label is grouped with the code after it.
		for (int i = lines.length-1; i >= 0; i--) {
			if (lines[i].endsWith(":"))
				offsets[i] = last;
			else
				last = offsets[i];
		}
		StringBuffer buf = new StringBuffer();
		last = -1;
		Point pt = null;
		// For example, values 5, -1, 7, 7 give 5 -> (0,2) and 7 -> (2,2), because the -1 line
		// inherits 5. A value that recurs later replaces its earlier run.
		for (int i = 0; i < lines.length; i++) {
			if (offsets[i] == -1)
				offsets[i] = last;
			if (last != offsets[i]) {
				last = offsets[i];
				ranges.put(new Integer(offsets[i]), pt = new Point(i, 0));
			}
			// Label?
			if (!lines[i].endsWith(":"))
				buf.append("    ");
			buf.append(lines[i]);
			buf.append('\n');
			pt.y++;
		}
		this.bctext = buf.toString();
	}

	public String getBytecodeText() { return this.bctext; }

	public Integer[] getLines()
	{
		Set set = ranges.keySet();
		// Keys come back in HashMap order, not in line order.
		return (Integer[])Helpers.toArray(set,  Integer.class);
	}

	public Point getLineRange(int line)
	{
		// One is added before the lookup, so callers pass one less than the stored key.
		return (Point)ranges.get(new Integer(line+1));
	}

	public String toString() { return getName(); }
	public String getName() { return this.name; }
}
// vim:ts=4:sw=4:tw=100
