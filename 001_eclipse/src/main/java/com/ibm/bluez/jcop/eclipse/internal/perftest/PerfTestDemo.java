/*
 * Builds an Eclipse Forms page that runs a card performance test on the framework's current reader
 * and shows the generated HTML report in an embedded browser. The user can then copy the report
 * files to a chosen directory. createControls lays out sections for the card name, iteration count
 * and test scope, then wires listeners. The Run button builds a TestRunner, runs it under a
 * progress dialog, and the runner's output directory and index file then drive the browser and the
 * Save button. init must run before createControls, which uses framework and name; dispose removes
 * the reader listener that createControls registers. prepareCard reinstalls the test applet on the
 * card through a card configuration spec.
 */
package com.ibm.bluez.jcop.eclipse.internal.perftest;

import com.ibm.bluez.jcop.eclipse.core.IAID;
import com.ibm.bluez.jcop.eclipse.demos.ICardConfigurationSpec;
import com.ibm.bluez.jcop.eclipse.demos.IDemo;
import com.ibm.bluez.jcop.eclipse.demos.IDemoFramework;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.core.AID;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;
import com.ibm.bluez.jcop.eclipse.launcher.IReader;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class PerfTestDemo implements IDemo {

	/**
	 * Upper bound for both scope spinners, and the end value passed to the runner when the "all"
	 * scope is selected.
	 */
	private static final int		MAX_TEST		= 15;
	/**
	 * Data key on the Save button holding the output directory IPath of the last run that produced
	 * an index file; it is reset to null whenever no results are shown.
	 */
	private static final String KEY_BASEPATH = "com.ibm.bluez.jcop.eclipse.perftest.basepath";

	IDemoFramework		framework;
	String				name;
	
	public static final byte[] PARFLET_INST_AID = {'p','e','r','f','l','e','t','.','a','p','p'};
	
	/**
	 * Width hint that makes the description labels wrap instead of widening their grid column.
	 */
	private static final int	WIDTH_HINT	= 100;

	/**
	 * Cached from the parent in createControls so that the listeners can open dialogs; it is null
	 * until createControls has run.
	 */
	Shell shell;
	
	/**
	 * Builds the page and returns the scrolled form as the demo's control. It registers a reader
	 * listener on the framework, so dispose must be called later to remove it.
	 */
	public Control createControls(Composite parent, final FormToolkit toolkit) {
		shell = parent.getShell();
		ScrolledForm sf = toolkit.createScrolledForm(parent);
		sf.setText(name);

		Composite body = sf.getBody();
		body.setLayout(UIUtil.gridLayout(1));

		final Composite co_settings = createSection(toolkit, body,
				Section.TITLE_BAR | Section.TWISTIE,
				JCPlugin.getString("perftest.settings"));
		// Three equal-width columns put the name, iteration and scope sections side by side.
		co_settings.setLayout(new GridLayout(3, true));

		Composite co_name = createSection(toolkit, co_settings,
				Section.SHORT_TITLE_BAR,
				JCPlugin.getString("perftest.cardname"));
		co_name.setLayout(UIUtil.gridLayout(1));
		toolkit.paintBordersFor(co_name);

		toolkit.createLabel(co_name,
				JCPlugin.getString("perftest.cardname.desc"), SWT.WRAP)
				.setLayoutData(
						UIUtil.gridData(GridData.FILL_HORIZONTAL, 1, 1, WIDTH_HINT, -1));

		final Text txtName = toolkit.createText(co_name, null);
		txtName.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL));

		Composite co_iter = createSection(toolkit, co_settings,
				Section.SHORT_TITLE_BAR, JCPlugin
						.getString("perftest.iter"));
		co_iter.setLayout(UIUtil.gridLayout(1));

		toolkit.createLabel(co_iter, JCPlugin.getString("perftest.iter.desc"),
				SWT.WRAP).setLayoutData(
				UIUtil.gridData(GridData.FILL_HORIZONTAL, 1, 1, WIDTH_HINT, -1));

		final Scale sclIterations = new Scale(co_iter, SWT.HORIZONTAL);
		sclIterations.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL));
		toolkit.adapt(sclIterations, true, false);
		// Iteration count ranges from 3 to 25 and defaults to 10; the label below is filled by the
		// scale's selection listener.
		sclIterations.setMinimum(3);
		sclIterations.setMaximum(25);
		sclIterations.setIncrement(1);
		sclIterations.setPageIncrement(2);
		sclIterations.setSelection(10);

		final Label lblIterations = toolkit.createLabel(co_iter, null);
		lblIterations.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL));

		final Composite co_scope = createSection(toolkit, co_settings,
				Section.SHORT_TITLE_BAR, JCPlugin
						.getString("perftest.scope"));
		co_scope.setLayout(UIUtil.gridLayout(2));
		toolkit.paintBordersFor(co_scope);

		final Button optScopeAll = toolkit.createButton(co_scope, JCPlugin
				.getString("perftest.scope.all"), SWT.RADIO);
		optScopeAll.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL, 2, 1));

		final Button optScopeSpecific = toolkit.createButton(co_scope,
				JCPlugin.getString("perftest.scope.specific"), SWT.RADIO);
		optScopeSpecific.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL, 2, 1));

		// The spacer takes the first of the two columns, so the spinner sits indented under its
		// radio button.
		createHorizontalSpacer(toolkit, co_scope);
		final Spinner spnScopeSpecific = new Spinner(co_scope, SWT.NONE);
		spnScopeSpecific.setData(FormToolkit.KEY_DRAW_BORDER,
				FormToolkit.TEXT_BORDER);
		toolkit.adapt(spnScopeSpecific);
		spnScopeSpecific.setMinimum(3);
		spnScopeSpecific.setMaximum(MAX_TEST);

		final Button optScopeUpto = toolkit.createButton(co_scope, JCPlugin
				.getString("perftest.scope.upto"), SWT.RADIO);
		optScopeUpto.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL, 2, 1));

		createHorizontalSpacer(toolkit, co_scope);
		final Spinner spnScopeUpto = new Spinner(co_scope, SWT.NONE);
		spnScopeUpto.setData(FormToolkit.KEY_DRAW_BORDER,
				FormToolkit.TEXT_BORDER);
		toolkit.adapt(spnScopeUpto);
		spnScopeUpto.setMinimum(3);
		spnScopeUpto.setMaximum(MAX_TEST);

		// "All" is the default scope; the initial call to l below disables both spinners to match.
		optScopeAll.setSelection(true);

		Composite co_run = createSection(toolkit, body,
				Section.TITLE_BAR | Section.TWISTIE, JCPlugin
						.getString("perftest.run"));		
		co_run.setLayout(UIUtil.gridLayout(1));
		
		final Label lblTerminal = toolkit.createLabel(co_run, null);
		lblTerminal.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
		
		final Button cmdRun = toolkit.createButton(co_run, JCPlugin.getString("perftest.run.start"), SWT.PUSH);
		cmdRun.setLayoutData(UIUtil.gridData(GridData.VERTICAL_ALIGN_BEGINNING));
				
		final Composite co_results = createSection(toolkit, body,
				Section.TITLE_BAR, JCPlugin
						.getString("perftest.results"), true);
		co_results.setLayout(new GridLayout(1, true));
		toolkit.paintBordersFor(co_results);
				
		final Browser brsResults;
		try {
			brsResults = new Browser(co_results, SWT.NONE);
		}
		catch (Throwable t) { // creation can fail with an error, not only an exception
			throw new RuntimeException(t);
		}
		brsResults.setLayoutData(UIUtil.gridData(GridData.FILL_BOTH));
		brsResults.setData(FormToolkit.KEY_DRAW_BORDER,
				FormToolkit.TREE_BORDER);
		// Placeholder text is styled with the browser's own font until a run produces an index
		// file.
		brsResults.setText(getNoResultsHTML(brsResults.getFont()));
		
		final Button cmdSave = toolkit.createButton(co_results, JCPlugin.getString("perftest.results.save"), SWT.PUSH);
		// Stays disabled until a run leaves an existing index file, because the save handler needs
		// the base path stored on the button.
		cmdSave.setEnabled(false);
		
		/* WIRING UP */

		sclIterations.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				lblIterations.setText(UIUtil.msg("perftest.iter.count", Integer
						.toString(sclIterations.getSelection())));
			}
		});
		// Enables each spinner only while its radio option is selected, and redraws the scope
		// composite only when an enabled state actually changed.
		final Listener l = new Listener() {
			public void handleEvent(Event event) {
				boolean b1 = sync(spnScopeSpecific, optScopeSpecific
						.getSelection());
				boolean b2 = sync(spnScopeUpto, optScopeUpto.getSelection());
				if (b1 || b2)
					co_scope.redraw();
			}
		};
		optScopeAll.addListener(SWT.Selection, l);
		optScopeSpecific.addListener(SWT.Selection, l);
		optScopeUpto.addListener(SWT.Selection, l);

		// Run is enabled only while a reader is selected; the listener is kept in a field so that
		// dispose can remove it.
		framework.addReaderListener(readerListener = new IDemoFramework.ReaderListener() {
			public void readerSelected(IReader reader) {
				if (reader != null) {
					lblTerminal.setText(reader.getName());
					cmdRun.setEnabled(true);
				}
				else {
					lblTerminal.setText(JCPlugin.getString("perftest.run.noreaders"));
					cmdRun.setEnabled(false);
				}
			}});
		
		// init
		UIUtil.notifyListeners(sclIterations, SWT.Selection);
		// The manual init calls fill the iteration label, align the spinners with the default
		// radio, and push the current reader into the listener.
		l.handleEvent(UIUtil.newEvent(optScopeAll, SWT.Selection));
		readerListener.readerSelected(framework.getCurrentReader());
		
		// cmdRun
		cmdRun.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent ev) {
				TestRunner tr = null;
				final int iter = sclIterations.getSelection();
				// Scope mapping: "specific N" runs only test N (from = to = N), "up to N" runs
				// 0..N, and "all" runs 0..MAX_TEST. For example, "up to" with the spinner at 7
				// gives start 0 and end 7.
				final int from, to;
				if (optScopeSpecific.getSelection()) {
					from = to = spnScopeSpecific.getSelection();
				}
				else {
					if (optScopeUpto.getSelection()) {
						from = 0;
						to = spnScopeUpto.getSelection();
					}
					else {
						from = 0;
						to = MAX_TEST;
					}
				}
				final String n, cardname;
				// An empty or whitespace-only name falls back to the localized "Unknown" text.
				if ((n = txtName.getText().trim()).length() == 0) cardname = JCPlugin.getString("common.Unknown");
				else cardname = n;
				IReader reader;
				// The reader is checked again at click time; with none selected, an error dialog
				// is shown and nothing runs or changes.
				if ((reader = framework.getCurrentReader()) == null) {
					ErrorDialog.openError(shell, name, JCPlugin.getString("perftest.run.error"), JCPlugin.newStatus(JCPlugin.getString("perftest.run.noreaders"), null));
					return;
				}
				// make sure it's in
				if (MessageDialog.openConfirm(shell, name, UIUtil.msg("perftest.run.insert", reader.getName()))) {
					try {
						// Forked and cancelable, so the runner works off the UI thread while the
						// dialog shows progress and a Cancel button.
						new ProgressMonitorDialog(shell).run(true, true, tr = new TestRunner(reader, cardname, from, to, iter));
					}
					catch (InvocationTargetException e) {
						// A failure inside run arrives wrapped, and its cause is shown. tr is
						// already set, so an index file written before the failure is still
						// displayed if it exists.
						ErrorDialog.openError(shell, name, JCPlugin.getString("perftest.run.error"), JCPlugin.newStatus(e.getCause()));
					}
					catch (InterruptedException e) {
						// On cancel the handler returns before the results update, so the previous
						// results and Save state are left as they were.
						return;
					}
				}
				IPath path; File file;
				// Results are shown only when the runner set an index file and that file exists on
				// disk; otherwise the panel resets and Save is disabled with its base path
				// cleared.
				if (tr == null || (path = tr.getIndexFile()) == null || !(file = path.toFile()).exists()) {
					brsResults.setText(getNoResultsHTML(brsResults.getFont()));
					cmdSave.setEnabled(false);
					cmdSave.setData(KEY_BASEPATH, null);
				}
				else {
					String url;
					try {
						url = file
								.toURL().toExternalForm();
					}
					catch (MalformedURLException e) {
						JCPlugin.log(e);
						url = new StringBuffer("file://").append(tr.getIndexFile().toString()).toString();						
					}
					brsResults.setUrl(url);
					cmdSave.setData(KEY_BASEPATH, tr.getOutDir());
					cmdSave.setEnabled(true);
				}
			}
		});
		
		// cmdSave
		cmdSave.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dirdlg = new DirectoryDialog(shell);
				String out;
				if ((out = dirdlg.open()) != null) {
					File dest = new File(out);
					// Copies each entry listed directly in the last run's output directory into
					// the chosen directory. This relies on Save being enabled only after the base
					// path was set.
					File src = ((IPath) cmdSave.getData(KEY_BASEPATH)).toFile();
					File[] ls = src.listFiles();
					for (int i = 0; i < ls.length; i++) Helpers.copyFile(ls[i], dest, true);
				}
			}
		});
		return sf;
	}

	/**
	 * Creates an expanded section whose client is a new composite, and returns that composite.
	 * fillVertical selects FILL_BOTH, so the results section takes the remaining height.
	 */
	private static Composite createSection(final FormToolkit toolkit,
			Composite parent, int style, String title, boolean fillVertical) {
		Section scn = toolkit.createSection(parent, style);
		scn.setExpanded(true);
		scn.setText(title);
		scn.setLayoutData(UIUtil.gridData((fillVertical ? GridData.FILL_BOTH
				: GridData.FILL_HORIZONTAL) | GridData.VERTICAL_ALIGN_BEGINNING));

		Composite co = toolkit.createComposite(scn);
		scn.setClient(co);
		return co;
	}

	private static Composite createSection(final FormToolkit toolkit,
			Composite parent, int style, String title) {
		return createSection(toolkit, parent, style, title, false);
	}

	private static void createHorizontalSpacer(FormToolkit toolkit,
			Composite parent) {
		Label lbl = new Label(parent, SWT.NONE);
		toolkit.adapt(lbl, false, false);
		lbl.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL, 1, 1, 20, -1));
	}

	/**
	 * Wraps the localized "no results" text in a paragraph whose inline CSS is derived from the
	 * given font.
	 */
	static String getNoResultsHTML(Font font) {
		return new StringBuffer("<html><body><p style=\"").append(
				fontToStyle(font)).append("\">").append(
				JCPlugin.getString("perftest.results.none")).append(
				"</p></body></html>").toString();
	}

	public void setFocus() {
	}

	/**
	 * Only framework and name are kept; id and attributes are ignored.
	 */
	public void init(String id, String name, Map attributes,
			IDemoFramework framework) {
		this.framework = framework;
		this.name = name;
	}

	public boolean supportsPrepareCard() {
		return true;
	}

	/**
	 * Deletes the application instance before its package, since a Java Card package cannot be
	 * removed while an instance of it exists. It then uploads the cap file and installs the
	 * package again, and framework.process executes the spec and returns its status.
	 */
	public IStatus prepareCard(Shell shell, IProgressMonitor monitor) {
		ICardConfigurationSpec ccs = framework.newCardConfigurationSpec();
		IAID pkgaid = new AID("|perflet"), appaid = new AID("|perflet.app");
		ccs.delete(appaid, true);
		ccs.delete(pkgaid, true);
		ccs.upload(JCPlugin.getBasePath().append("resources/perflet.cap"));
		ccs.install(pkgaid, appaid, null, null);
		return framework.process(this.name, ccs, shell, monitor);
	}

	private IDemoFramework.ReaderListener readerListener;
	/**
	 * Safe to call even if createControls never ran, because readerListener is then null.
	 */
	public void dispose() {
		if (readerListener != null) framework.removeReaderListener(readerListener);
	}

	// + privates + ////////////////////////////////////////////////////////////////

	private static String fontToStyle(Font font) {
		FontData[] fds;
		int n;
		// Returns an empty style when the font has no data. Otherwise it builds a CSS font
		// shorthand from the first FontData's style and height plus every distinct face name; for
		// example, bold 9 pt Arial gives "font: bold 9pt Arial". Face order follows the HashSet's
		// iteration order.
		if ((n = (fds = font.getFontData()).length) == 0) return "";
		Set names = new HashSet();
		for (int i = 0; i < n; i++)
			names.add(fds[i].getName());
		int style = fds[0].getStyle();
		return new StringBuffer("font: ").append(
				(style & SWT.ITALIC) != 0 ? "italic " : "").append(
				(style & SWT.BOLD) != 0 ? "bold " : "").append(
				fds[0].getHeight()).append("pt ").append(Helpers.join(names,
				", ")).toString();
	}

	/**
	 * Runs the performance test in a fresh temporary directory. The UI thread reads indexFile and
	 * out after run returns or fails, and both stay null if run fails before assigning them.
	 */
	static class TestRunner implements IRunnableWithProgress {

		private final IReader	reader;
		private final String	cardName;
		private final int		start;
		private final int		end;
		private final int		iterations;
		private IPath indexFile, out;

		public TestRunner(IReader reader, String cardName, int start, int end,
				int iterations) {
			this.reader = reader;
			this.cardName = cardName;
			this.start = start;
			this.end = end;
			this.iterations = iterations;

		}

		public void run(IProgressMonitor monitor) throws InterruptedException {
			out = JCPlugin.createTemp("perf");
			// A failed mkdir throws, and the progress dialog delivers it to the caller as an
			// InvocationTargetException.
			if (!out.toFile().mkdir()) throw new RuntimeException(JCPlugin.getString("perftest.run.notemp"));
			JCPlugin.deleteOnExit(out);
			// Two image resources are copied next to the report in the output directory.
			Helpers.copyFile(JCPlugin.getBasePath().append("resources/bg.jpg"), out, true);
			Helpers.copyFile(JCPlugin.getBasePath().append("resources/bluez.jpg"), out, true);
			String base = fileStr(cardName);
			// indexFile is set before the test executes, so it may name a file that was never
			// written; the caller therefore checks that the file exists. A card named "Test Card!"
			// gives "test_card_-index.html".
			indexFile = out.append(new StringBuffer(base).append("-index.html").toString());
			PerfTest pt = new PerfTest(reader.getTerminalSpec(), reader
					.getOptionSpec(), cardName, 2, new MiniPurse(), monitor);
			pt.setupOutput(out, base);
			// The value returned by execute is handed straight to completeValuation.
			long val = pt.execute(start, iterations, new int[] { 0, 0, 0, 15, 15,
					35, 35 }, end);
			pt.completeValuation(val, 6600000L);
		}
		public IPath getIndexFile() {
			return indexFile;
		}
		public IPath getOutDir() {
			return out;
		}

		/**
		 * Lowercases letters and digits and turns every other character into an underscore,
		 * keeping the length; for example, "A b" becomes "a_b".
		 */
		private static String fileStr(String fcname) {
			StringBuffer buf = new StringBuffer();
			char[] s = fcname.toCharArray();
			for (int i = 0; i < s.length; i++)
				buf.append(Character.isLetterOrDigit(s[i]) ? Character
						.toLowerCase(s[i]) : '_');
			return buf.toString();
		}
	}
	
    /**
     * Sets the enabled state only when it differs, and returns whether anything changed.
     */
    private static boolean sync(Control c, boolean value) {
    	if (c.getEnabled() != value) {
    		c.setEnabled(value);
    		return true;
    	}
    	else return false;
    }

}
