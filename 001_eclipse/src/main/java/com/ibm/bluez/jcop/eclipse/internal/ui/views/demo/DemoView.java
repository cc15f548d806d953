/*
 * Shows a list of demos contributed through an extension point and swaps the chosen demo's
 * controls into one white composite; the home action brings the list back. The view is also the
 * framework that demos call back into. It finds the selected card reader and opens a terminal once
 * the user confirms. It then authenticates to the card manager with the default card type's keys
 * and settings, and applies a configuration spec made of upload, install and delete steps. The
 * reader id is loaded from plugin preferences in the constructor, passed to listeners when it
 * changes, and saved on dispose.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.views.demo;

import com.ibm.bluez.jcop.eclipse.core.IKey;
import com.ibm.bluez.jcop.eclipse.demos.ICardConfigurationSpec;
import com.ibm.bluez.jcop.eclipse.demos.IDemo;
import com.ibm.bluez.jcop.eclipse.demos.IDemoFramework;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.extensions.ExtensionObject;
import com.ibm.bluez.jcop.eclipse.internal.extensions.ExtensionObjectFactory;
import com.ibm.bluez.jcop.eclipse.internal.launcher.CardType;
import com.ibm.bluez.jcop.eclipse.internal.launcher.CardTypeManager;
import com.ibm.bluez.jcop.eclipse.internal.launcher.ReaderManager;
import com.ibm.bluez.jcop.eclipse.internal.ui.ColorManager;
import com.ibm.bluez.jcop.eclipse.internal.ui.LicensedViewPart;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.actions.DisabledAction;
import com.ibm.bluez.jcop.eclipse.internal.ui.actions.DynamicDropDownMenuAction;
import com.ibm.bluez.jcop.eclipse.internal.ui.wizards.StatusInfo;
import com.ibm.bluez.jcop.eclipse.internal.util.Hex;
import com.ibm.bluez.jcop.eclipse.launcher.IReader;
import com.ibm.jc.CapFile;
import com.ibm.jc.CardManager;
import com.ibm.jc.JCException;
import com.ibm.jc.JCTerminal;
import com.ibm.jc.JCard;
import com.ibm.jc.OPKey;
import com.ibm.jc.tools.OPKeyData;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class DemoView
	extends LicensedViewPart
	implements IDemoFramework
{

	/**
	 * Holds exactly one visible child: either the list page built by createDemoList or the active
	 * demo's control. loadDemo and goHome dispose the old child before adding a new one.
	 */
	private Composite cmpDemo;
	/**
	 * Read once in the constructor; the list page is rebuilt from this array every time goHome
	 * runs.
	 */
	private final DemoExt[] demos;
	/**
	 * Demo whose controls are showing, or null while the list page is displayed.
	 */
	IDemo currentDemo;
	private Control currentDemoControl;
	/**
	 * Supplies the card manager class, AID, keys and authentication parameters used by process; it
	 * is fixed when the view is constructed.
	 */
	private CardType ctype = CardTypeManager.getDefault();
	/**
	 * Notified by setReader; being a set, a listener added twice is registered once.
	 */
	private final Set readerListeners;
	private static final String READER_PREF
		= "com.ibm.bluez.jcop.eclipse.views.demo.reader";
	private FormToolkit toolkit;
	private IAction prepCardAction;
	/**
	 * May name a reader that is no longer present; getCurrentReader then falls back to the first
	 * available reader.
	 */
	String readerid;

	/**
	 * The constructor.
	 */
	public DemoView() {
		demos = (DemoExt[])ExtensionObjectFactory.getExtensions(
			DemoExt.EXPOINT_DEMOS, DemoExt.ELEMENT_DEMO, DemoExt.class, DemoExt.class);
		Plugin jcplugin = JCPlugin.getDefault();
		Preferences prefs = jcplugin.getPluginPreferences();
		// Read here and written back in dispose, so the reader choice survives a restart.
		readerid = prefs.getString(READER_PREF);
		readerListeners = new HashSet();
	}

	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	protected void __createPartControl(Composite parent)
	{

		ColorManager cman = new ColorManager(parent);
		parent.setLayout(UIUtil.gridLayout(1, 0, 0));

		cmpDemo = new Composite(parent, SWT.NONE);
		cmpDemo.setBackground(cman.getColor(ColorManager.WHITE));
		cmpDemo.setLayoutData(UIUtil.gridData(GridData.FILL_BOTH));
		cmpDemo.setLayout(UIUtil.gridLayout(1, 0, 0));

		toolkit = new FormToolkit(parent.getDisplay());

		// Runs the demo's prepareCard in a modal progress dialog on the UI thread, with no fork
		// and no cancel. Any exception is turned into an error status so the dialog below can
		// report it.
		prepCardAction = new Action() {
			IStatus result = null;
			public void run() {
				try {
					final ProgressMonitorDialog pmd
						= new ProgressMonitorDialog(getSite().getShell());
					pmd.run(false, false, new IRunnableWithProgress() {
						public void run(IProgressMonitor monitor) {
							try {
								result = currentDemo.prepareCard(pmd.getShell(), monitor);
							} catch (Exception e) {
								result = JCPlugin.newStatus(e);
							}
						}
					});
					// isOK is true only for OK severity, so warnings also open the status dialog.
					if (!result.isOK())
						UIUtil.openStatusDialog(getSite().getShell(),
							JCPlugin.getString("views.demo.prepare"), result);
				} catch (InvocationTargetException e) {
					JCPlugin.log(e);
				} catch (InterruptedException e) {
				}
			}
		};
		UIUtil.setImageDescriptors(prepCardAction, "lcl16", "prep_card.gif");
		prepCardAction.setToolTipText(JCPlugin.getString("views.demo.prepare"));
	
		IAction goHomeAction = new Action() {
			public void run() {
				goHome();
					
			}
		};
		UIUtil.setImageDescriptors(goHomeAction, "lcl16", "home.gif");
		goHomeAction.setToolTipText(JCPlugin.getString("views.demo.home"));

		// The menu is repopulated each time it opens, so readers added or removed since the last
		// open are shown. When no reader exists, a single disabled entry appears instead.
		IAction terminalAction = new DynamicDropDownMenuAction() {
			protected void populate(Menu menu) {
				IReader[] readers = ReaderManager.getReaders();
				if (readers.length > 0) {
					for (int i = 0; i < readers.length; i++) {
						IAction a = new ChooseReaderAction(DemoView.this, readers[i]);
						
						// Only an exact id match is checked. If readerid no longer resolves, no
						// entry is checked even though getCurrentReader would use the first
						// reader.
						if (readers[i].getId().equals(readerid))
							a.setChecked(true);
						UIUtil.addActionToMenu(menu, a);
					}
				} else {
					UIUtil.addActionToMenu(menu, new DisabledAction(JCPlugin.getString("views.demo.menuNoreaders")));
				}
			}
			
		};
		UIUtil.setImageDescriptors(terminalAction, "lcl16", "terminal.gif");
		terminalAction.setToolTipText(JCPlugin.getString("views.demo.selectReader"));

		IActionBars bars = getViewSite().getActionBars();
		IToolBarManager tman = bars.getToolBarManager();
			tman.add(goHomeAction);
			tman.add(new Separator());
			tman.add(terminalAction);
			tman.add(prepCardAction);

		bars.updateActionBars();

		// Must come after prepCardAction is created, because goHome disables it.
		goHome();
		
	}

	 /**
	  * With the list page showing there is no demo, so focus is not passed on.
	  */
	 public void setFocus() {
		if (currentDemo != null)
			currentDemo.setFocus();
	}

	/**
	 * Frees native reaources
	 */
	public void dispose() {
		readerListeners.clear();
		toolkit.dispose();
		Plugin jcplugin = JCPlugin.getDefault();
		Preferences prefs = jcplugin.getPluginPreferences();
		// Persists the selection so the next constructor restores it.
		prefs.setValue(READER_PREF, readerid);
		jcplugin.savePluginPreferences();
	}

	/**
	 * Stores the id first, then notifies each listener. A listener that throws is logged and the
	 * rest still run. The HashSet gives no fixed notification order.
	 */
	private void setReader(IReader reader) {
		readerid = reader.getId();
		for (Iterator it = readerListeners.iterator();it.hasNext();) {
			ReaderListener l = (ReaderListener)it.next();
			try {
				l.readerSelected(reader);
			} catch (Exception e) {
				JCPlugin.log(e);
			}
		}
	}

	/**
	 * Tears down the previous demo and control, then asks the new demo to build its controls
	 * inside cmpDemo. If that throws, every child of cmpDemo is disposed and the exception becomes
	 * the status. If it returns null, a "no controls" status is used instead. Either way the view
	 * goes home and throws CoreException. Because currentDemo is already set to the new demo,
	 * goHome disposes it as well.
	 */
	public void loadDemo(IDemo demo) throws CoreException {
		if (currentDemo != null) {
			currentDemo.dispose();
			currentDemo = null;
		}
		if (currentDemoControl != null) {
			currentDemoControl.dispose();
			currentDemoControl = null;
		}
		currentDemo = demo;

		IStatus status = null;
		try {
			currentDemoControl = demo.createControls(cmpDemo, toolkit);
		} catch (Exception e) {
			// Removes any widgets the demo partly built before failing.
			Control[] c = cmpDemo.getChildren();
			for (int i = 0; i < c.length; i++)
				c[i].dispose();
			status = JCPlugin.newStatus(e);
		}
		if (currentDemoControl == null) {
			if (status == null)
				status = JCPlugin.newStatus(JCPlugin.getString("views.demo.error.nocontrols"), null);
			goHome();
			throw new CoreException(status);
		}
		// Gives the new child the full area and relays out the composite so it actually appears.
		currentDemoControl.setLayoutData(UIUtil.gridData(GridData.FILL_BOTH));
		cmpDemo.layout();
		prepCardAction.setEnabled(currentDemo.supportsPrepareCard());
	}

	/**
	 * A failing demo dispose is logged rather than thrown, so the list page is still rebuilt.
	 */
	final void goHome() {
		if (currentDemo != null) {
			try {
				currentDemo.dispose();
			} catch (Exception e) {
				JCPlugin.log(e);
			}
			currentDemo = null;
		}
		if (currentDemoControl != null) {
			currentDemoControl.dispose();
		}
		// The reference is overwritten at once, so the disposed control is never reused.
		currentDemoControl = createDemoList(cmpDemo);
		currentDemoControl.setLayoutData(UIUtil.gridData(GridData.FILL_BOTH));
		cmpDemo.layout();
		prepCardAction.setEnabled(false);
	}

	/**
	 * Builds a scrolled form with two title-bar sections. The first has one hyperlink per demo, in
	 * array order, each followed by an optional description and an empty spacer label. The second
	 * holds the website link. Each demo link's href is an Action that calls loadDemo, and any
	 * failure is shown in an error dialog titled with the demo's name.
	 */
	private Control createDemoList(Composite parent) {

		ScrolledForm sf = toolkit.createScrolledForm(parent);

		sf.setText(JCPlugin.getString("views.demo.welcome"));
		Composite body = sf.getBody();
		body.setLayout(UIUtil.gridLayout(1));

		HyperlinkManager lman = new HyperlinkManager(getSite().getShell());

		Section scnDemos = toolkit.createSection(body, Section.TITLE_BAR);
		scnDemos.setText(JCPlugin.getString("views.demo.demos"));
		scnDemos.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));

		Composite coDemos = toolkit.createComposite(scnDemos);
		coDemos.setLayout(UIUtil.gridLayout(1));
		scnDemos.setClient(coDemos);

		if (demos.length != 0) {
			for (int i = 0; i < demos.length; i++) {
				DemoExt demo = demos[i];
				Hyperlink link = lman.createHyperlink(toolkit, coDemos, demo.getName(),
					1);
				link.setFont(JFaceResources.getBannerFont());
				link.setHref(new Action() {
					public void run() {
						try {
							// getDemo creates a fresh IDemo instance on every click.
							loadDemo(demo.getDemo(DemoView.this));
						} catch (CoreException e) {
							ErrorDialog.openError(parent.getShell(), demo.getName(),
								JCPlugin.getString("views.demo.error.initdemo"), e.getStatus());
						}
					}
				});
				String desc = demo.description;
				if (desc != null) {
					FormText ft = toolkit.createFormText(coDemos, false);
					// Parsed as form markup only when the text starts with "<form>", otherwise
					// shown as plain text. URLs are not turned into links either way.
					ft.setText(desc, desc.startsWith("<form>"), false);
				}
				toolkit.createLabel(coDemos, null);
			}
		} else {
			toolkit.createLabel(coDemos, JCPlugin.getString("views.demo.nodemos"));
		}

		toolkit.createLabel(body, null);

		Section scnInfo = toolkit.createSection(body, Section.TITLE_BAR);
		scnInfo.setText(JCPlugin.getString("views.demo.learn"));
		scnInfo.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));

		Composite coInfo = toolkit.createComposite(scnInfo);
		coInfo.setLayout(UIUtil.gridLayout(1));
		scnInfo.setClient(coInfo);

		toolkit.createLabel(coInfo, JCPlugin.getString("views.demo.moreinfo"));
			
		String url = JCPlugin.getString("common.WebsiteURL");
		lman.createHyperlink(toolkit, coInfo, url, 0).setHref(url);

		return sf;
	}

	/**
	 * Check-style menu item that selects its reader. Its checked state is set only by populate,
	 * which rebuilds the menu on each open.
	 */
	static class ChooseReaderAction extends Action {
		
		private final DemoView dv;
		private final IReader reader;

		public ChooseReaderAction(DemoView dv, IReader reader) {
			super(reader.getName(), SWT.CHECK);
			this.dv  = dv;
			this.reader = reader;
		}

		public void run() {
			dv.setReader(reader);
		}

	}

	// ----------------------------------------------------------------
	// IDemoFramework Impl
	// ----------------------------------------------------------------

	public IStatus process(JCard card, ICardConfigurationSpec spec,
		IProgressMonitor monitor)
	{

		// Only specs from newCardConfigurationSpec are accepted; any other implementation throws
		// rather than returning a status.
		if (!(spec instanceof CardConfigSpec))
			throw new RuntimeException("Incompatible ICardConfigurationSpecification");
		List specs = ((CardConfigSpec)spec).getSpecs();
		int n = specs.size();
		
		// One unit for preparation, one for authentication and one per spec entry. For example,
		// three entries give five units.
		monitor.beginTask(JCPlugin.getString("views.demo.proc.title"), n + 2);

		// Target of the break taken for an unrecognised entry; the finally block still runs before
		// the throw after the try.
		loading:
		try {

			monitor.subTask(JCPlugin.getString("views.demo.proc.prep"));

			// Instantiated reflectively from the class name the card type gives, so that class
			// needs an accessible no-argument constructor. A failure here becomes an error status
			// through the catch below.
			CardManager cman = (CardManager)Class.forName(
					ctype.getCardManagerClass()).newInstance();
			cman.setCard(card);
			cman.setAID(ctype.getCardMangagerAID().getAid());

			IKey[] keys = ctype.getKeys();
			// parseKey fills ki with three integers that, together with the returned key bytes,
			// build each OPKey; the array is reused for every key.
			int[] ki = new int[3];
			for (int i = 0; i < keys.length; i++) {
				byte[] mat = OPKeyData.parseKey(keys[i].getString(), ki, 3);
				cman.setKey(new OPKey(ki[0], ki[1], ki[2], mat));
			}

			monitor.worked(1);
			monitor.subTask(JCPlugin.getString("views.demo.proc.auth"));

			// Reset, select, then INITIALIZE UPDATE and EXTERNAL AUTHENTICATE open a secure
			// channel before any load, install or delete is sent.
			card.reset();
			cman.select();
			cman.initializeUpdate(ctype.getInitializeUpdateKeyset(),
				0, ctype.getSecureMessagingProtocol());
			cman.externalAuthenticate(ctype.getAPDUSecurityLevel());

			monitor.worked(1);

			// Entries run in list order. The first exception stops the loop and returns an error
			// status, and steps already done stay on the card.
			for (Iterator it = specs.iterator();it.hasNext();) {
				Object o = it.next();
				if (o instanceof CardConfigSpec.Upload) {
					CardConfigSpec.Upload upload = (CardConfigSpec.Upload)o;
					CapFile cap = new CapFile(upload.capfile.toOSString(), null);
					monitor.subTask(UIUtil.msg("views.demo.proc.upload", cap.pkg));
					byte[] paid = cap.pkgId;
					byte[] said = cman.getAID();
					// Names the CAP file's package AID and the card manager's own AID; the
					// optional fields are left null or zero. The load then sends blocks no larger
					// than the card type's maximum.
					cman.installForLoad(paid, 0, paid.length,
						said, 0, said.length, null, 0, null, 0, 0, null, 0);
					cman.load(cap, null, 1, null, ctype.getMaxUploadBlockSize());
				} else if (o instanceof CardConfigSpec.Install) {
					CardConfigSpec.Install install = (CardConfigSpec.Install)o;

					byte[] paid = install.pkgaid.getAid();
					byte[] aaid = install.appaid.getAid();
					// With no instance AID given, the instance takes the application AID.
					byte[] iaid = install.instaid == null ? aaid : install.instaid.getAid();

					int l = install.instdata == null ? 0 : install.instdata.length;

					// Laid out as the byte 0xC9, a one-byte length, then the data. For example,
					// three data bytes d1 d2 d3 give C9 03 d1 d2 d3, five bytes in all; with no
					// data the result is C9 00.
					byte[] params = new byte[2 + l];
					params[0] = (byte)0xc9;
					params[1] = (byte)l;
					if (l > 0)
						System.arraycopy(install.instdata, 0, params, 2, l);
					monitor.subTask(UIUtil.msg("views.demo.proc.install", Hex.toString(iaid)));
					cman.installForInstallAndMakeSelectable(paid, 0, paid.length,
						aaid, 0, aaid.length,
						iaid, 0, iaid.length,
						0, params, 0, params.length,
						null, 0);
				} else if (o instanceof CardConfigSpec.Delete) {
					CardConfigSpec.Delete delete = (CardConfigSpec.Delete)o;
					byte[] oaid = delete.aid.getAid();
					monitor.subTask(UIUtil.msg("views.demo.proc.delete", Hex.toString(oaid)));
					try {
						// When ignoreError is set, a failed delete is skipped and still counts as
						// a completed unit of work.
						cman.deleteObject(oaid, 0, oaid.length, false);
					} catch (JCException jce) {
						if (!delete.ignoreError)
							throw jce;
					}
				} else {
					// an unknown entry aborts with the incompatibility error below
					break loading;
				}
				monitor.worked(1);
			}

			return Status.OK_STATUS;
		} catch (Exception e) {
			// Card, reflection and parse failures all end here. The status message is the
			// exception's toString, and the finally block always closes the monitor.
			return new StatusInfo(IStatus.ERROR, e.toString());
		} finally {
			monitor.done();
		}
		// Reached only through break loading, after monitor.done has run.
		throw new RuntimeException("Incompatible ICardConfigurationSpecification");
	}


	/**
	 * With no reader, returns an error status without prompting. If the user cancels the
	 * insert-card prompt, returns OK without touching any card. Otherwise it runs the card-level
	 * process on a new JCard.
	 */
	public IStatus process(String name, ICardConfigurationSpec spec,
		Shell shell, IProgressMonitor monitor)
	{

		IReader reader = getCurrentReader();
		if (reader == null)
			return JCPlugin.newStatus(JCPlugin.getString("views.demo.noreaders"), null);

		if (MessageDialog.openConfirm(shell, name, UIUtil.msg("views.demo.insert",
			name, reader.getName())))
		{
			// The terminal is opened here and handed to the JCard with the value 500; it is
			// closed once processing ends.
			JCTerminal term = JCTerminal.getInstance(reader.getTerminalSpec(),
				reader.getOptionSpec());
			term.open();
			try {
				return process(new JCard(term, null, 500), spec, monitor);
			} finally {
				term.close();
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * Returns the only spec type that process accepts.
	 */
	public ICardConfigurationSpec newCardConfigurationSpec() {
		return new CardConfigSpec();
	}

	/**
	 * Prefers the saved reader id, then the first known reader. Returns null only when no reader
	 * exists.
	 */
	public IReader getCurrentReader() {
		IReader reader = null;
		if (readerid != null)
			reader = ReaderManager.getReader(readerid);
		if (reader == null) {
			IReader[] readers = ReaderManager.getReaders();
			if (readers.length > 0)
				reader = readers[0];
		}
		return reader;
	}

	public void addReaderListener(ReaderListener listener) {
		readerListeners.add(listener);
	}
	public void removeReaderListener(ReaderListener listener) {
		readerListeners.remove(listener);
	}

	// ----------------------------------------------------------------
	// EXtension
	// ----------------------------------------------------------------

	public static class DemoExt extends ExtensionObject {

		/**
		 * Extension point id scanned in the DemoView constructor to build the demos array.
		 */
		public static final String EXPOINT_DEMOS = "com.ibm.bluez.jcop.eclipse.demos";

		private static final String ELEMENT_DEMO = "demo";
		private static final String ATTR_DEMOCLASS = "demoClass";
		private static final String ELEMENT_DESCRIPTION = "description";
		private static final String ELEMENT_ATTRIBUTES = "attributes";
		private static final String ELEMENT_ATTR = "attr";
		private static final String ATTR_KEY = "key";
		private static final String ATTR_VALUE = "value";

		private String description;
		private final Map attributes = new HashMap();

		/**
		 * Only the first description child is read. Key/value pairs are collected from every attr
		 * under every attributes element. Entries missing either attribute are skipped, and a
		 * later duplicate key overwrites an earlier one.
		 */
		protected void init(IConfigurationElement element) {

			IConfigurationElement[] descs = element.getChildren(ELEMENT_DESCRIPTION);
			if (descs.length > 0)
				description = descs[0].getValue();

			IConfigurationElement[] alists = element.getChildren(ELEMENT_ATTRIBUTES);
			for (int i = 0; i < alists.length; i++) {
				IConfigurationElement[] attrs = alists[i].getChildren(ELEMENT_ATTR);
				for (int j = 0; j < attrs.length; j++) {
					String key, val;
					if ((key = attrs[j].getAttribute(ATTR_KEY)) != null &&
						(val = attrs[j].getAttribute(ATTR_VALUE)) != null)
					{
						attributes.put(key, val);
					}
				}
			}
		}

		/**
		 * Instantiates the class named by demoClass each time it is called. It is initialised with
		 * the id, the name, a read-only view of the attributes and the framework. Any failure is
		 * wrapped in a CoreException.
		 */
		public IDemo getDemo(IDemoFramework framework) throws CoreException {
			try {
				IDemo d = (IDemo)getConfigurationElement().createExecutableExtension(ATTR_DEMOCLASS);
				d.init(getId(), getName(), Collections.unmodifiableMap(attributes), framework);
				return d;
			} catch (Exception e) {
				throw JCPlugin.newCoreException(null, e);
			}
		}
	}

}
