/*
 * A single-line text field that checks its own input and shows an error, warning or info icon
 * beside it. Every edit, whether typed or set through setText, runs validate(), which calls the
 * subclass's validate(String). That method records its verdict through setError, setOK or
 * setStatus in the shared StatusInfo. validate() then picks the icon and tooltip from that status.
 * Modify events are re-sent from this composite only after validation, so outside listeners
 * already see the updated status.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.wizards.StatusInfo;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public abstract class ValidatedText extends Composite {

	private final StyledText txtText;
	private final Label lblError;
	private final Composite textComposite;

	private final StatusInfo status;

	private final Color enabledBG;

	private final ImageManager imageManager;

	private final ImageDescriptor imgError;

	private final ImageDescriptor imgWarning;

	private final ImageDescriptor imgInfo;

	/**
	 * Passing callValidate as false skips the first check. This matters because validate(String)
	 * called from this constructor runs before the subclass's own field initializers.
	 */
	protected ValidatedText(Composite parent, int style, Font font,
			boolean callValidate) {

		super(parent, SWT.NONE);
		final boolean flat;
		// FLAT is removed from the text style so the text is not drawn flat itself. The flat look
		// comes from the padded inner composite instead. Non-flat text gets a native SWT.BORDER.
		if ((style & SWT.FLAT) != 0) {
			style &= ~SWT.FLAT;
			flat = true;
		} else {
			style |= SWT.BORDER;
			flat = false;
		}

		setLayout(UIUtil.gridLayout(2, flat ? 2 : 0, flat ? 2 : 0, 1, -1));

		setData("com.ibm.bluez.jcop.eclipse.DO_NOT_CASCADE", Boolean.TRUE);

		imageManager = new ImageManager(this);
		imgError = JCPlugin.getImage("icons/ovr16/error.gif");
		imgWarning = JCPlugin.getImage("icons/ovr16/warning.gif");
		imgInfo = JCPlugin.getImage("icons/ovr16/info.gif");

		status = new StatusInfo();

		lblError = new Label(this, SWT.NONE);
		lblError.setLayoutData(UIUtil.gridData(130, 1, 1, 10, -1));
		lblError.setVisible(false);

		// In flat mode the text sits inside an extra composite with a 2-pixel margin, tagged with
		// data asking a form factory to draw a border around it.
		if (flat) {
			textComposite = new Composite(this, SWT.NONE);
			textComposite.setLayout(UIUtil.gridLayout(1, 2, 0));
			textComposite.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
			textComposite.setData(
					"FormWidgetFactory.drawBorder", 
					"textBorder");
			txtText = new StyledText(textComposite, SWT.SINGLE | style);
		} else {
			textComposite = null;
			txtText = new StyledText(this, SWT.SINGLE | style);
		}

		txtText.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));

		if (font != null) {
			txtText.setFont(font);
		}

		// Keeps typed changes going through validation before listeners hear of them.
		txtText.addListener(SWT.Modify, new Listener() {

			public void handleEvent(Event event) {
				handleModifyEvent(event);
			}

		});

		// Remembers the text's own background so setEnabled can restore it after showing the
		// disabled colour.
		enabledBG = txtText.getBackground();

		if (callValidate) {
			validate();
		}
	}

	public ValidatedText(Composite parent, int style, Font font) {
		this(parent, style, font, true);
	}

	public ValidatedText(Composite parent, int style) {
		this(parent, style, null);
	}

	/**
	 * Validation runs first, so listeners of this composite that call getStatus see the result for
	 * the new text.
	 */
	private void handleModifyEvent(Event event) {
		validate();
		notifyListeners(SWT.Modify, event);
	}

	public void setText(String text) {
		txtText.setText(text);
		validate();
	}

	public String getText() {
		return txtText.getText();
	}

	protected void setStatus(IStatus status) {
		this.status.setStatus(status);
	}

	protected void setError(String errorMessage) {
		status.setError(errorMessage);
	}

	protected void setOK() {
		status.setOK();
	}

	public boolean isOK() {
		return status.isOK();
	}

	public boolean isError() {
		return status.isError();
	}

	public IStatus getStatus() {
		return status;
	}

	/**
	 * When the status is OK, no branch matches. The label keeps its old image but is hidden, and
	 * its tooltip is set to the status message.
	 */
	protected void validate() {
		validate(txtText.getText());
		if (status.isError()) {
			lblError.setImage(imageManager.getImage(imgError));
		} else if (status.isWarning()) {
			lblError.setImage(imageManager.getImage(imgWarning));
		} else if (status.isInfo()) {
			lblError.setImage(imageManager.getImage(imgInfo));
		}
		lblError.setVisible(!status.isOK());
		lblError.setToolTipText(status.getMessage());
	}

	protected abstract void validate(String text);

	public void setTextLimit(int limit) {
		txtText.setTextLimit(limit);
	}

	/**
	 * Throws when the text limit is negative, as it is until setTextLimit sets one. For example, a
	 * limit of 8 with an average character width of 7 gives 20 + 8 * 7 = 76 pixels.
	 */
	public int widthHint() {
		int limit = txtText.getTextLimit();
		if (limit < 0) {
			throw new IllegalStateException();
		}
		return widthHint(limit);
	}

	public int widthHint(int numchars) {
		// The GC is opened on the text widget so the metrics match the text's font. It is disposed
		// at once because it holds a native resource.
		GC gc = new GC(txtText);
		int w = 20 + numchars * gc.getFontMetrics().getAverageCharWidth();
		gc.dispose();

		return w;
	}

	protected StyledText getTextWidget() {
		return txtText;
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		txtText.setEnabled(enabled);
		lblError.setEnabled(enabled);

		// When disabled, the text takes the composite's background so it looks inactive.
		txtText.setBackground(enabled ? enabledBG : getBackground());
	}

	/**
	 * Recolours the label and the inner composite only; the text keeps its own background.
	 */
	public void setBackground(Color color) {
		super.setBackground(color);
		lblError.setBackground(color);
		if (textComposite != null) {
			textComposite.setBackground(color);
		}
	}

	public void setEditable(boolean editable) {
		txtText.setEditable(editable);
	}
	
	public boolean getEditable() {
		return txtText.getEditable();
	}

}
