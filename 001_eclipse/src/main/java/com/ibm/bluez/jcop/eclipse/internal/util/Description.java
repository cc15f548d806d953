package com.ibm.bluez.jcop.eclipse.internal.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A read-only, wrapping text area showing a description; null text shows nothing.
 */
public class Description extends Composite {

	private final Text text;

	public Description(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		text = new Text(this, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.V_SCROLL);
		// The parent's font at creation; later font changes of the parent are not followed.
		text.setFont(parent.getFont());
	}

	public void setText(String s) {
		// Text.setText does not accept null, so null is shown as empty.
		text.setText((s == null) ? "" : s);
	}
}
