package com.ibm.bluez.jcop.eclipse.internal.ui;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Hands out one Color per RGB for a control, and disposes them with the control.
 */
public class ColorManager {

	public static final RGB BLACK = new RGB(0, 0, 0);
	public static final RGB WHITE = new RGB(255, 255, 255);
	public static final RGB RED = new RGB(255, 0, 0);
	public static final RGB GREEN = new RGB(0, 255, 0);
	public static final RGB DARK_GREEN = new RGB(0, 128, 0);
	public static final RGB BLUE = new RGB(0, 0, 255);
	public static final RGB DARK_BLUE = new RGB(0, 0, 128);
	public static final RGB YELLOW = new RGB(255, 255, 0);

	private final Display display;
	/**
	 * RGB to Color; RGB compares by value, so equal colors share one Color.
	 */
	private final Map colors = new HashMap();

	public ColorManager(Control control) {
		display = control.getDisplay();
		// Colors hold system resources; they are all disposed with the control and must not be
		// used after that.
		control.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				dispose();
			}
		});
	}

	/**
	 * Null for null, which leaves a control at its default color.
	 */
	public Color getColor(RGB rgb) {
		if (rgb == null)
			return null;
		Color c = (Color) colors.get(rgb);
		if (c == null) {
			// Made on first request and reused until the control is disposed.
			c = new Color(display, rgb);
			colors.put(rgb, c);
		}
		return c;
	}

	private void dispose() {
		for (Iterator it = colors.values().iterator(); it.hasNext();)
			((Color) it.next()).dispose();
		// Cleared, so later calls do not hand out disposed colors.
		colors.clear();
	}
}
