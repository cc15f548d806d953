package com.ibm.bluez.jcop.eclipse.internal.ui;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import java.text.MessageFormat;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.progress.UIJob;

public class UIUtil {
	//**********************
	// layout and widgets
	//**********************

	/**
	 * Returns a new grid layout with the given margins.
	 * @param numCols the number of grid columns
	 * @param marginWidth the margin width
	 * @param marginHeight the margin height
	 */
	public static GridLayout gridLayout(int numCols, int marginWidth, int marginHeight){
		// Passing -1 keeps GridLayout's default horizontal and vertical spacing.
		return gridLayout(numCols, marginWidth, marginHeight, -1, -1);
	}

	/**
	 * Returns a new grid layout with the given parameters.
	 * A <code>-1</code> value will not reset the default value
	 * of the layout.
	 * @param numCols the number of grid columns
	 * @param marginWidth the margin width 
	 * @param marginHeight the margin height
	 * @param horizontalSpacing the horizontal spacing
	 * @param verticalSpacing the vertical spacing
	 */
	public static GridLayout gridLayout(int numCols, int marginWidth, int marginHeight,
										int horizontalSpacing, int verticalSpacing){
		GridLayout gl = new GridLayout(numCols, false);
		// -1 is the "keep default" marker, so a real margin or spacing of -1 cannot be set this
		// way.
		if (marginHeight != -1) gl.marginHeight = marginHeight;
		if (marginWidth != -1) gl.marginWidth = marginWidth;
		if (horizontalSpacing != -1) gl.horizontalSpacing = horizontalSpacing;
		if (verticalSpacing != -1) gl.verticalSpacing = verticalSpacing;
		return gl;
	}

	/**
	 * values and valueLabels are matched by index; the first label starts selected and the key and
	 * values are stored on the combo as ControlData.
	 */
	public static Combo getComboBox(Composite parent, String label, String tooltip,
									String key, String[] values, String[] valueLabels, int indent){

		ControlData data= new ControlData(key, values);
		Label labelControl= new Label(parent, SWT.LEFT | SWT.WRAP);
		labelControl.setText(label);
		labelControl.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));

		Combo comboBox = new Combo(parent, SWT.READ_ONLY);
		comboBox.setItems(valueLabels);
		comboBox.setData(data);
		comboBox.setToolTipText(tooltip);
		comboBox.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		comboBox.select(0);
		comboBox.setEnabled(true);
		return comboBox;
	}

	public static class ControlData {
		private String fKey;
		private String[] fValues;
		
		public ControlData(String key, String[] values) {
			fKey= key;
			fValues= values;
		}
		
		public String getKey() {
			return fKey;
		}
		
		public String getValue(boolean selection) {
			// Maps a boolean to the first two values: true gives index 0, false index 1, so at
			// least two values are needed.
			int index= selection ? 0 : 1;
			return fValues[index];
		}

		public String getValue(int index) {
			return fValues[index];
		}

		/**
		 * A null or unknown value returns the last index, so the last entry must act as the
		 * fallback; with three values that is index 2.
		 */
		public int getSelection(String value) {
			if (value != null) {
				for (int i= 0; i < fValues.length; i++) {
					if (value.equals(fValues[i]))
						return i;
				}
			}
			// the last value indicates the 'selection not found' value
			return fValues.length - 1;
		}
		
	}

	public static FillLayout fillLayout(){
		return new FillLayout();
	}

	/**
	 * Returns a new grid layout with the given number
	 * of columns, which need not be of equal width.
	 * @param numCols the number of columns in the layout
	 */
	public static GridLayout gridLayout(int numCols){
		// Columns may differ in width, as the second argument is false.
		return new GridLayout(numCols, false);
	}

	//********************
	// grid data
	//********************

	public static GridData gridData(int style){
		return gridData(style, 1, 1);
	}

	public static GridData gridData(int style, int horizontalSpan, int verticalSpan){
		return gridData(style, horizontalSpan, verticalSpan, -1, -1);
	}

	public static GridData gridData(int style, int horizontalSpan, int verticalSpan,
									int widthHint, int heightHint){
		GridData gd = new GridData(style);
		gd.horizontalSpan = horizontalSpan;
		gd.verticalSpan = verticalSpan;
		// -1 here sets a hint of SWT.DEFAULT, so callers that omit hints get the preferred size.
		gd.widthHint = widthHint;
		gd.heightHint = heightHint;
		return gd;
	}

	//********************
	// localization
	//********************

	/**
	 * Formats a message from the resources, with a single argument.
	 */
	public static String msg(String res, String s0){
		// The resource text uses {0}-style placeholders filled in order from the given strings.
		return MessageFormat.format(JCPlugin.getString(res), new String[] { s0 });
	}

	/**
	 * Formats a message from the resources, with two arguments.
	 */
	public static String msg(String res, String s0, String s1){
		return MessageFormat.format(JCPlugin.getString(res), new String[] { s0, s1 });
	}

	/**
	 * Formats a message from the resources, with three arguments.
	 */
	public static String msg(String res, String s0, String s1, String s2){
		return MessageFormat.format(JCPlugin.getString(res), new String[] { s0, s1, s2 });
	}

	//*******************
	// image descriptors
	//*******************

	/**
	 * Sets the enabled and disabled images to the given action.
	 * @param action The action
	 * @param type The icon folder suffix, appended to "icons/e" and "icons/d"
	 * @param icon The icon file name
	 */
	public static void setImageDescriptors(IAction action, String type, String icon){
		// With type "16" and icon "run.gif" this loads icons/e16/run.gif and icons/d16/run.gif.
		action.setImageDescriptor(JCPlugin.getImage("icons/e" + type + '/' + icon));
		action.setDisabledImageDescriptor(JCPlugin.getImage("icons/d" + type + '/' + icon));
	}

	//*******************
	// eventing
	//*******************

	public static Event newEvent(Widget widget, int type){
		Event e = new Event();
		e.display = widget.getDisplay();
		// Milliseconds cast to int keep only the low 32 bits, so the time wraps and is good only
		// for ordering close events.
		e.time = (int)System.currentTimeMillis();
		e.type = type;
		e.widget = widget;
		return e;
	}

	public static void notifyListeners(Widget widget, int type){
		// The event is delivered synchronously to listeners for the given type on the widget
		// itself.
		widget.notifyListeners(type, newEvent(widget, type));
	}

	//*******************
	// other widget utils
	//*******************

	/**
	 * Creates a default label taking a single column,
	 * and optionaly sets the given text on that label.
	 */
	public static Label label(Composite parent, String res){
		return label(parent, res, 1);
	}

	/**
	 * Creates a default label taking the given number of columns,
	 * and optionaly sets the given text on that label.
	 */
	public static Label label(Composite parent, String res, int horizontalSpan){
		Label lbl = new Label(parent, SWT.NONE);
		lbl.setFont(parent.getFont());
		// A null key leaves the label blank, which serves as an empty grid cell.
		if (res != null){
			lbl.setText(JCPlugin.getString(res));
		}
		lbl.setLayoutData(gridData(GridData.HORIZONTAL_ALIGN_FILL, horizontalSpan, 1));
		return lbl;
	}

	/**
	 * Creates a divider, taking the specified number of columns.
	 */
	public static void createDivider(Composite comp, int horizontalSpan){
		// Height hint of 20 gives vertical room around the separator line.
		new Label(comp, SWT.SEPARATOR | SWT.HORIZONTAL)
				.setLayoutData(gridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER, horizontalSpan, 1, -1, 20));
	}

	/**
	 * Creates a vertical spacer, taking the specified number of columns.
	 */
	public static void createVerticalSpacer(Composite comp, int horizontalSpan){
		new Label(comp, SWT.NONE).setLayoutData(gridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER, horizontalSpan, 1, -1, 20));
	}

	/**
	 * Creates a horizontal spacer, taking a single column.
	 */
	public static void createHorizontalSpacer(Composite comp){
		new Label(comp, SWT.NONE).setLayoutData(gridData(GridData.HORIZONTAL_ALIGN_FILL, 1, 1, 20, -1));
	}

	//*******************
	// progress utils
	//*******************

	public static IProgressMonitor sub(IProgressMonitor monitor){
		return sub(monitor, 1);
	}

	public static IProgressMonitor sub(IProgressMonitor monitor, int ticks){
		// Each call takes the given number of ticks from the parent monitor and shows the parent's
		// label before subtask names.
		return new SubProgressMonitor(monitor, ticks, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
	}

	//*******************************
	// menu utilities
	//*******************************

	public static void addActionToMenu(Menu menu, IAction action){
		// Index -1 appends the item at the end of the menu.
		new ActionContributionItem(action).fill(menu, -1);
	}

	public static void addSeparatorToMenu(Menu menu){
		new MenuItem(menu, SWT.SEPARATOR);
	}

	/**
	 * styles and widths must be at least as long as labels, or an index error is thrown.
	 */
	public static void setColumns(Tree tree, String[] labels, int[] styles, int[] widths){
		for(int i = 0; i < labels.length; i++){
			TreeColumn column = new TreeColumn(tree, styles[i]);
			column.setText(labels[i]);
			column.setWidth(widths[i]);
		}
	}

	//*******************
	// dialog utilities
	//*******************

	/**
	 * Opens a message dialog showing the message of the given status,
	 * with an image matching its severity.
	 */
	public static void openStatusDialog(Shell parent, String title, final IStatus status){
		int imgtype;
		// Any other severity, including OK and CANCEL, shows a dialog without an icon.
		switch(status.getSeverity()){
			case IStatus.INFO:
				imgtype = MessageDialog.INFORMATION;
				break;
			case IStatus.WARNING:
				imgtype = MessageDialog.WARNING;
				break;
			case IStatus.ERROR:
				imgtype = MessageDialog.ERROR;
				break;
			default:
				imgtype = MessageDialog.NONE;
				break;
		}
		new MessageDialog(parent, title, null, status.getMessage(), imgtype, new String[] { IDialogConstants.OK_LABEL }, 0).open();
	}

	//*******************************
	// workbench utilities
	//*******************************

	public static IViewPart findView(String viewId, boolean open){
		ViewFinder job = new ViewFinder(viewId, open);
		job.schedule();
		try{
			job.join();
		}catch(InterruptedException e){
			JCPlugin.log(e);
		}
		return job.getView();
	}

	/**
	 * Unless synchronous, this returns before the perspective is shown.
	 */
	public static void openPerspective(String perspId, boolean synchronous){
		Job job = new PerspectiveOpener(perspId);
		job.schedule();
		if (synchronous){
			try{
				job.join();
			}catch(InterruptedException e){
				JCPlugin.log(e);
			}
		}
	}

	private static class ViewFinder extends UIJob{

		private final String viewId;
		private final boolean open;
		private IViewPart view;

		public ViewFinder(String viewId, boolean open){
			super(viewId);
			setSystem(true); // hide behind the scenes...
			this.viewId = viewId;
			this.open = open;
			view = null;
		}

		public IViewPart getView(){
			return view;
		}

		/**
		 * The first page in any window holding the view wins and the view is activated; otherwise
		 * it is opened only when requested.
		 */
		public IStatus runInUIThread(IProgressMonitor monitor){
			IWorkbenchWindow[] wws = PlatformUI.getWorkbench().getWorkbenchWindows();
			for(int i = 0; i < wws.length; i++){
				IWorkbenchPage[] wps = wws[i].getPages();
				for(int j = 0; j < wps.length; j++){
					IWorkbenchPage wp = wps[j];
					IViewPart vp = wp.findView(viewId);
					if (vp != null){ // found!
						wp.activate(vp);
						view = vp;
						return Status.OK_STATUS;
					}
				}
			}
			if (open){
				try{
					// This chain assumes an active window and page, so it throws when none exists;
					// a failed open is logged and leaves view null.
					view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(viewId);
				}catch(PartInitException e){
					JCPlugin.log(e);
				}
			}
			return Status.OK_STATUS;
		}
	}

	private static class PerspectiveOpener extends UIJob{

		private final String perspId;

		public PerspectiveOpener(String perspId){
			super(perspId);
			setSystem(true); // hide behind the scenes...
			this.perspId = perspId;
		}

		public IStatus runInUIThread(IProgressMonitor monitor){
			IWorkbench wb = PlatformUI.getWorkbench();
			IWorkbenchWindow ww = wb.getActiveWorkbenchWindow();
			// Without an active window, as when called outside the workbench's focus, nothing
			// opens and OK is still returned.
			if (ww != null){
				try{
					wb.showPerspective(perspId, ww);
				}catch(WorkbenchException e){
					JCPlugin.log(e);
				}
			}
			return Status.OK_STATUS;

		}

	}

}
