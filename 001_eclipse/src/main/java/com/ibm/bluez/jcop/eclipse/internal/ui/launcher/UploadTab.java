package com.ibm.bluez.jcop.eclipse.internal.ui.launcher;

import com.ibm.bluez.jcop.eclipse.core.IAID;
import com.ibm.bluez.jcop.eclipse.core.IJCOPApplet;
import com.ibm.bluez.jcop.eclipse.core.IJCOPElement;
import com.ibm.bluez.jcop.eclipse.core.IJCOPPackage;
import com.ibm.bluez.jcop.eclipse.core.IJCOPProject;
import com.ibm.bluez.jcop.eclipse.core.JCOPModelManager;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.builder.BuilderUtil;
import com.ibm.bluez.jcop.eclipse.internal.core.AID;
import com.ibm.bluez.jcop.eclipse.internal.launcher.ConfigurationNode;
import com.ibm.bluez.jcop.eclipse.internal.ui.ImageManager;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.views.explorer.JCOPModelLabelProvider;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;
import com.ibm.bluez.jcop.eclipse.internal.util.Hex;
import com.ibm.bluez.jcop.eclipse.internal.util.Pointer;
import com.ibm.jc.CapFile;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.dialogs.TwoPaneElementSelector;

public class UploadTab extends AbstractLaunchConfigurationTab {

	/**
	 * User interface components.
	 */
	Tree lstUpload;
	private Button cmdAddPackage, cmdAddCapfile, cmdAddApplet, cmdUp, cmdDown, cmdEdit,
			cmdRemove;
	
	/**
	 * Everything below the line is maintained programmatically.
	 * <hr/>
	 */
	UploadList uploads;
	IJCOPPackage[] pkgList;		// all IJCOPPackages of all JCOP projects
	
	private ILabelProvider iconProvider;
	private ImageManager imgman;

	/** Key under which the upload item is stored in its TreeItem. */
	private static final String KEY_ITEM = "com.ibm.bluez.jcop.eclipse.item";

	public void createControl(Composite parent) {
		Composite co = new Composite(parent, SWT.NONE);
		co.setLayout(UIUtil.gridLayout(2));
		lstUpload = new Tree(co, SWT.BORDER);
		lstUpload.setLayoutData(UIUtil.gridData(GridData.FILL_BOTH, 1, 11));
		UIUtil.setColumns(lstUpload, new String[] {
				"" /* blank for icon */,
				JCPlugin.getString("common.AID"),
				JCPlugin.getString("launcher.tabs.upload.instaid"),
				JCPlugin.getString("launcher.tabs.upload.instdata"),
				JCPlugin.getString("launcher.tabs.upload.privs"),
			},
			new int[] {
				0, 0, 0, 0, 0
			},
			new int[] {
				150, 100, 100, 100, 60
			});
		lstUpload.setHeaderVisible(true);
		iconProvider = new JCOPModelLabelProvider(lstUpload);
		imgman = new ImageManager(lstUpload);
		cmdAddPackage = new Button(co, SWT.NONE);
		cmdAddPackage.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL));
		cmdAddPackage.setText(JCPlugin.getString("launcher.tabs.upload.addPkg"));
		cmdAddCapfile = new Button(co, SWT.NONE);
		cmdAddCapfile.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL));
		cmdAddCapfile.setText(JCPlugin.getString("launcher.tabs.upload.addCap"));
		UIUtil.createVerticalSpacer(co, 1);
		cmdAddApplet = new Button(co, SWT.NONE);
		cmdAddApplet.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL));
		cmdAddApplet.setText(JCPlugin.getString("launcher.tabs.upload.instApplet"));
		UIUtil.createVerticalSpacer(co, 1);
		cmdUp = new Button(co, SWT.NONE);
		cmdUp.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL));
		cmdUp.setText(JCPlugin.getString("common.Up"));
		cmdDown = new Button(co, SWT.NONE);
		cmdDown.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL));
		cmdDown.setText(JCPlugin.getString("common.Down"));
		UIUtil.createVerticalSpacer(co, 1);
		cmdEdit = new Button(co, SWT.NONE);
		cmdEdit.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL));
		cmdEdit.setText(JCPlugin.getString("common.Edit"));
		UIUtil.createVerticalSpacer(co, 1);
		cmdRemove = new Button(co, SWT.NONE);
		cmdRemove.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_BEGINNING));
		cmdRemove.setText(JCPlugin.getString("common.Remove"));
		
		/*
		 * Update the command buttons when the selection changes.
		 */
		lstUpload.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doButtons();
			}
		});	// lstUpload.addSelectionListener()
		lstUpload.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				TreeItem ti = lstUpload.getItem(new Point(e.x, e.y));
				if (ti != null) {
					Object o = ti.getData(KEY_ITEM);
					if (o instanceof Package) {
						addApplet((Package) o);
					} else if (o instanceof Applet) {
						editApplet((Applet) o);
					}
				}
			}
		}); // lstUpload.addMouseListener()
		lstUpload.addTreeListener(new TreeListener() {
			/** Called when the tree is collapsed. */
			public void treeCollapsed(TreeEvent e) {
				expansionChanged(e.item, false);
			}

			/** Called when the tree is expanded. */
			public void treeExpanded(TreeEvent e) {
				expansionChanged(e.item, true);
			}
			
			private void expansionChanged(Widget w, boolean expanded) {
				Object o = w.getData(KEY_ITEM);
				if (o instanceof Package) {
					((Package)o).expanded = expanded;
				}
			}
		});	// lstUpload.addTreeListener()
		
		/*
		 * Add package (command button).
		 */
		cmdAddPackage.addSelectionListener(new SelectionAdapter() {
			@SuppressWarnings("unchecked")
			public void widgetSelected(SelectionEvent e) {
				Device dev = getShell().getDisplay();
				TwoPaneElementSelector tpes = new TwoPaneElementSelector(getShell(),
						new JCOPModelLabelProvider(dev),
						new ProjectLabelProvider(dev));
				tpes.setTitle(JCPlugin.getString("launcher.tabs.upload.addPkg.title"));
				tpes.setMessage(JCPlugin.getString("launcher.tabs.upload.addPkg.msg"));
				// Copies to a mutable list because source packages already in the upload list are
				// hidden from the chooser, so a source package cannot be added twice. CAP files
				// are not checked for duplicates.
				List list = Helpers.toList(pkgList);	// so we can use remove()
				for (Iterator it = uploads.list.iterator(); it.hasNext(); ) {
					Package p = (Package) it.next();
					if (p.isSourcePackage()) {
						list.remove(p.getJCOPPackage());
					}
				}
				tpes.setElements(Helpers.toArray(list, IJCOPPackage.class));
				if (tpes.open() == Window.OK) {
					Object o = tpes.getFirstResult();
					if (o instanceof IJCOPPackage) {
						// The constructor appends the package to the upload list; refreshList()
						// then creates the TreeItem that the selection uses.
						Item it = new SourcePackage(uploads.list,
								(IJCOPPackage) o);
						refreshList();
						setListSelection(it.treeitem);
						doButtons();
						validate();
					}
				}
			}
		});
		/*
		 * Add cap file.
		 */
		cmdAddCapfile.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent ev) {
				FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
				fd.setFilterExtensions(new String[] {
						"*.cap"
					});
				fd.setFilterNames(new String[] {
						JCPlugin.getString("launcher.tabs.upload.addCap.type")
					});
				String file = fd.open();
				if (file != null) {
					Item it;
					try {
						// The dialog's path is used as is. On a load error the constructor has
						// already taken the item back out, so only the error dialog remains.
						it = new CapPackage(uploads.list, new Path(file));
					} catch (IOException e) {
						ErrorDialog.openError(getShell(), null, null,
								JCPlugin.newStatus(JCPlugin.getString("launcher.tabs.upload.addCap.error"),
										e));
						return;
					}
					refreshList();
					setListSelection(it.treeitem);
					doButtons();
					validate();
				}
			}
		});	// cmdAddCapfile.addSelectionListener()
		/*
		 * Add applet (command button).
		 */
		cmdAddApplet.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				TreeItem ti = getListSelection();
				if (ti != null) {
					Object o = ti.getData(KEY_ITEM);
					if (o instanceof Package) {
						addApplet((Package) o);
					}
				}
			}
		});	// cmdAddApplet.addSelectionListener()
		
		/*
		 * Move item up (command button).
		 */
		cmdUp.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				TreeItem ti = getListSelection();
				if (ti != null) {
					Object o = ti.getData(KEY_ITEM);
					if (o instanceof Item) {
						Item item = (Item) o;
						item.moveUp();
						refreshList();
						setListSelection(item.treeitem);
						doButtons();
						validate();
					}
				}
			}
		});	// cmdUp.addSelectionListener()
		
		/*
		 * Move item down (command button).
		 */
		cmdDown.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				TreeItem ti = getListSelection();
				if (ti != null) {
					Object o = ti.getData(KEY_ITEM);
					if (o instanceof Item) {
						Item item = (Item) o;
						item.moveDown();
						refreshList();
						setListSelection(item.treeitem);
						doButtons();
						validate();
					}
				}
			}
		});	// cmdDown.addSelectionListener()
		
		/*
		 * Remove item (command button).
		 */
		cmdRemove.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				TreeItem ti = getListSelection();
				if (ti != null) {
					Object o = ti.getData(KEY_ITEM);
					if (o instanceof Item) {
						Item item = (Item) o;
						// No check for the selected item's kind: removing a package drops its
						// applets with it, since they live only in that package's list.
						item.remove();
						refreshList();
						doButtons();
						validate();
					}
				}
			}
		});	// cmdRemove.addSelectionListener()
		
		/*
		 * Edit applet (command button).
		 */
		cmdEdit.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				TreeItem ti = getListSelection();
				if (ti != null) {
					Object o = ti.getData(KEY_ITEM);
					if (o instanceof Applet) {
						editApplet((Applet) o);
					}
				}
			}
		});
		
		initOnce();
		setControl(co);
	}	// createControl()

	final TreeItem getListSelection() {
		TreeItem[] items = lstUpload.getSelection();
		return (items.length == 0 ? null : items[0]);
	}	// getListSelection()

	final void setListSelection(TreeItem item) {
		if (item == null) {
			lstUpload.deselectAll();
		} else {
			lstUpload.showItem(item);
			lstUpload.setSelection(new TreeItem[] {
				item
			});
		}
	}	// setListSelection()

	/** Adds an applet to a package. */
	@SuppressWarnings("unchecked")
	final void addApplet(Package parent) {
		ElementListSelectionDialog elsd = new ElementListSelectionDialog(getShell(),
				new JCOPModelLabelProvider(getShell().getDisplay()) {
					public String getText(Object element) {
						if (element instanceof byte[]) {
							return Hex.toString((byte []) element, 4);
						}
						return super.getText(element);
					}

					public Image getImage(Object element) {
						if (element instanceof byte[]) {
							return getImage(JCOPModelLabelProvider.getImageDescriptor(4));
						}
						return super.getImage(element);
					}
				});
		elsd.setTitle(JCPlugin.getString("launcher.tabs.upload.instApplet.title"));
		elsd.setMessage(JCPlugin.getString("launcher.tabs.upload.instApplet.msg"));
		SourcePackage sp = null;
		CapPackage cp = null;
		if (parent instanceof SourcePackage) {
			sp = (SourcePackage) parent;
			List list = new ArrayList();
			BuilderUtil.getAllApplets(sp.pkg, list);
			elsd.setElements(Helpers.toArray(list, IJCOPApplet.class));
		} else if (parent instanceof CapPackage) {
			cp = (CapPackage) parent;
			// CAP applets are offered as raw AID byte arrays; the label provider above shows them
			// as hex and uses image descriptor 4 for them.
			elsd.setElements(cp.cap.aids);
		} else {
			return;	// should never get here
		}
		if (elsd.open() == Window.OK) {
			Object o = elsd.getFirstResult();
			Item it;
			if (o instanceof IJCOPApplet) {
				// Only one of sp and cp is non-null, matching the kind of parent; the element
				// types offered in the dialog are such that a source applet always pairs with sp
				// and a byte[] AID with cp.
				it = new SourceApplet(sp.list, (IJCOPApplet) o, sp);
			} else if (o instanceof byte[]) {
				it = new CapApplet(cp.list, (byte []) o, cp);
			} else {
				return;	// should never get here
			}
			refreshList();
			setListSelection(it.treeitem);
			doButtons();
			validate();
		}
	}	// addApplet()
	
	/** Edits an applet. */
	final void editApplet(Applet app) {
		InstallParamDialog ipd = new InstallParamDialog(getShell());
		ipd.setInstAid(app.instAid);
		ipd.setInstData(app.instData);
		ipd.setPrivs(app.privs);
		if (ipd.open() == Window.OK) {
			app.instAid = ipd.getInstAid();
			app.instData = ipd.getInstData();
			app.privs = ipd.getPrivs();
			refreshList();
			doButtons();
			validate();
		}
	}	// editApplet()
	
	/** Enable/disable the command buttons based on selection. */
	final void doButtons() {
		TreeItem ti = getListSelection();
		if (ti != null) {
			Object o = ti.getData(KEY_ITEM);
			if (o instanceof Item) {
				Item item = (Item) o;
				// Up and down move an item within its own container only, so an applet never
				// leaves its package and a package only moves among packages.
				cmdAddApplet.setEnabled((item instanceof Package));
				cmdUp.setEnabled(item.canMoveUp());
				cmdDown.setEnabled(item.canMoveDown());
				cmdRemove.setEnabled(true);
				cmdEdit.setEnabled((item instanceof Applet));
				return;
			}
		}
		cmdAddApplet.setEnabled(false);
		cmdUp.setEnabled(false);
		cmdDown.setEnabled(false);
		cmdRemove.setEnabled(false);
		cmdEdit.setEnabled(false);
	}	// doButtons()
	
	final void validate() {
		updateLaunchConfigurationDialog();
	}	// validate()

	/**
	 * Called once from createControl(); sets up the list of available
	 * packages and the empty upload list.
	 */
	private void initOnce() {
		List list = new ArrayList();
		IJCOPProject[] prjs = JCOPModelManager.getModel().getProjects();
		for (int i = 0; i < prjs.length; i++) {
			BuilderUtil.getSourcePackages(prjs[i], list, false, false);
		}
		pkgList = (IJCOPPackage[]) Helpers.toArray(list, IJCOPPackage.class);
		uploads = new UploadList();
	}	// initOnce()
	
	/** Given <code>uploads</code>, initializes the GUI list of uploads. */
	final void refreshList() {
		// The tree is rebuilt from scratch on every change, so TreeItems held on items stay valid
		// only until the next refresh; callers select through item.treeitem after refreshing.
		lstUpload.removeAll();
		for (Iterator it = uploads.list.iterator(); it.hasNext(); ) {
			Package pkg = (Package) it.next();
			TreeItem parent = pkg.treeitem = addItem(pkg, null);
			for (Iterator jt = pkg.list.iterator(); jt.hasNext(); ) {
				Applet app = (Applet) jt.next();
				app.treeitem = addItem(app, parent);
			}
			// Restores the expansion state the tree listener wrote into the package, because
			// rebuilding would otherwise lose it.
			parent.setExpanded(pkg.expanded);
		}
	}	// refreshList()
	
	/**
	 * Adds an item to <code>lstUpload</code>, given a parent TreeItem.
	 * @param item normally one of SourcePackage, SourceApplet,
	 * CapPackage or CapApplet.
	 */
	private TreeItem addItem(Item item, TreeItem parent) {
		TreeItem ti;
		if (parent != null) {
			ti = new TreeItem(parent, SWT.NONE);
		} else {
			ti = new TreeItem(lstUpload, SWT.NONE);
		}
		ti.setData(KEY_ITEM, item);
		if (item instanceof SourcePackage) {
			IJCOPPackage jcpkg = ((SourcePackage) item).pkg;
			// Shows the package name with its project in parentheses, since package names alone
			// can repeat across projects.
			ti.setText(new StringBuffer(String.valueOf(jcpkg.getElementName()))
					.append(' ')
					.append('(')
					.append(jcpkg.getJCOPProject().getElementName())
					.append(')')
					.toString());
			ti.setImage(iconProvider.getImage(jcpkg));
			ti.setText(1, safeHex(jcpkg.getAID()));
		} else if (item instanceof SourceApplet) {
			SourceApplet sapp = (SourceApplet) item;
			IJCOPApplet jcapp = sapp.app;
			ti.setText(jcapp.getElementName());
			ti.setImage(iconProvider.getImage(jcapp));
			ti.setText(1, safeHex(jcapp.getAID()));
			ti.setText(2, safeHex(sapp.instAid));
			ti.setText(3, safeStr(sapp.instData));
			ti.setText(4, privString(sapp.privs));
		} else if (item instanceof CapPackage) {
			CapPackage cpkg = (CapPackage) item;
			ti.setText(cpkg.cappath.toOSString());
			ti.setImage(imgman.getImage(JCPlugin.getImage("icons/obj16/capfile.gif")));
			ti.setText(1, safeHex(cpkg.getPkgAID()));
		} else if (item instanceof CapApplet) {
			CapApplet capp = (CapApplet) item;
			ti.setText(JCPlugin.getString("common.Unknown"));
			ti.setImage(imgman.getImage(JCOPModelLabelProvider
					.getImageDescriptor(4)));
			ti.setText(1, safeHex(capp.getAppAID()));
			ti.setText(2, safeHex(capp.instAid));
			ti.setText(3, safeStr(capp.instData));
			ti.setText(4, privString(capp.privs));
		} else {
			ti.setText(item.toString());
		}
		return ti;
	}	// addItem()
	
	private String safeHex(IAID aid) {
		if (aid == null) {
			return JCPlugin.getString("common.NotSet");
		}
		return aid.getString();
	}
	
	private String safeStr(String str) {
		if (str == null) {
			return JCPlugin.getString("common.NotSet");
		}
		return str;
	}
	
	/** Renders the privilege bits as one letter per bit, '-' when not set. */
	private String privString(int privs) {
		StringBuffer sb = new StringBuffer();
		// Bit 0x80 maps to the first letter, down to 0x01 for the last; e.g. 0x82 gives
		// "S-----P-". Only the low 8 bits are shown.
		sb.append((privs & 0x80) != 0 ? 'S' : '-');
		sb.append((privs & 0x40) != 0 ? 'V' : '-');
		sb.append((privs & 0x20) != 0 ? 'E' : '-');
		sb.append((privs & 0x10) != 0 ? 'L' : '-');
		sb.append((privs & 0x08) != 0 ? 'T' : '-');
		sb.append((privs & 0x04) != 0 ? 'D' : '-');
		sb.append((privs & 0x02) != 0 ? 'P' : '-');
		sb.append((privs & 0x01) != 0 ? 'M' : '-');
		return sb.toString();
	}	// privString()
	
	/** Called when a new launch configuration is created. */
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		IJavaElement element = JavaCardTabGroup.getContext();
		if (element != null) {
			IJavaProject jp = element.getJavaProject();
			if (jp != null) {
				IJCOPProject jcp = JCOPModelManager.getProject(jp);
				if (jcp != null) {
					init(configuration, jcp);
				}
			}
		}
	}	// setDefaults()

	public void initializeFrom(ILaunchConfiguration configuration) {
		uploads.clear();
		ConfigurationNode root = ConfigurationNode.create(configuration, "com.ibm.bluez.jcop.eclipse.lcc.upload");
		if (root != null) {
			for (Iterator it = root.getChildren().iterator(); it.hasNext(); ) {
				ConfigurationNode pn = (ConfigurationNode) it.next();
				String spec = pn.getValue("pkgspec");
				if (spec != null) {
					Package pkg = getUploadPackage(spec, uploads.list);
					if (pkg != null) {
						// One context per package, so the applet cache in getUploadApplet never
						// crosses packages.
						Pointer context = new Pointer();	// see getUploadApplet()
						for (Iterator jt = pn.getChildren().iterator(); jt.hasNext(); ) {
							ConfigurationNode an = (ConfigurationNode) jt.next();
							spec = an.getValue("appspec");
							if (spec != null) {
								Applet app = getUploadApplet(spec, pkg, context);
								if (app != null) {
									String instAid = an.getValue("instaid");
									app.instAid = (instAid == null ? null : new AID(instAid));
									app.instData = an.getValue("instdata");
									// Entries whose package or applet spec cannot be resolved are
									// dropped silently, and the next apply writes the list without
									// them.
									app.privs = an.getValue("privs", 0);
								}
							}
						}
					}
				}
			}
		}
		refreshList();
		doButtons();
		validate();
	}	// initializeFrom()
	
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		ConfigurationNode root = new ConfigurationNode("com.ibm.bluez.jcop.eclipse.lcc.upload");
		// Child nodes are named by list position ("0", "1", ...). The upload order is the list
		// order, so moving items up or down changes the stored order.
		for (int i = 0, n = uploads.list.size(); i < n; i++) {
			Package pkg = (Package) uploads.list.get(i);
			ConfigurationNode pn = root.newChild(Integer.toString(i));
			pn.setValue("pkgspec", pkg.getSpec());
			for (int j = 0, m = pkg.list.size(); j < m; j++) {
				Applet app = (Applet) pkg.list.get(j);
				ConfigurationNode an = pn.newChild(Integer.toString(j));
				an.setValue("appspec", app.getSpec());
				if (app.instAid != null) {
					an.setValue("instaid", app.instAid.getString());
				}
				// instdata is written even when null, unlike instaid and privs, which are left out
				// when unset.
				an.setValue("instdata", app.instData);
				if (app.privs != 0) {
					an.setValue("privs", app.privs);
				}
			}
		}
		root.dump(configuration);
	}	// performApply()
	
	public String getName() {
		return JCPlugin.getString("launcher.tabs.upload.name");
	}	// getName()
	
	// =================
	// implementation
	// =================
	
    /**
     * Reconstructs an <code>IUploadPackage</code> from a specification
     * produced by <code>IUploadPackage.getSpec()</code> for the same project.
     * <p>
     * If for some reason the reference can't be reconstructed, a null is
     * returned.
     * </p>
     * 
     * @param spec specification
     * @return upload package or null
     */
    public static IUploadPackage getUploadPackage(String spec) {
		return getUploadPackage(spec, null);
    }	// getUploadPackage()

    /**
	 * Gets an <code>IUploadPackage</code> given an <code>IJCOPPackage</code>.
	 * 
	 * @param pkg IJCOPPackage of which to create an IUploadPackage
	 */
    public static IUploadPackage getUploadPackage(IJCOPPackage pkg) {
		return new SourcePackage(null, pkg);
	}	// getUploadPackage()
    
    /**
	 * Reconstructs an <c>UploadPackage</c> from a specification produced by
	 * <c>getSpec()</c> for the same project.
	 * 
	 * @param spec spec to use to reconstruct
	 */
	private static Package getUploadPackage(String spec, List container) {
		int idx;
		if ((idx = spec.indexOf("://")) != -1) {
			String proto = spec.substring(0, idx);
			idx += 3;
			if ("pkg".equals(proto)) {
				int idx2;
				if ((idx2 = spec.indexOf('/', idx)) != -1) {
					IProject prj = ResourcesPlugin.getWorkspace().getRoot()
							.getProject(spec.substring(idx, idx2));
					if (prj.isAccessible()) {
						IJavaProject jp = JavaCore.create(prj);
						try {
							IPackageFragment[] pfs = jp.getPackageFragments();
							for (int i = 0; i < pfs.length; i++) {
								// Only the first package fragment whose name matches and which the
								// model maps to a JCOP package is used.
								if (pfs[i].getElementName().equals(spec.substring(idx2 + 1))) {
									IJCOPPackage jcpkg = (IJCOPPackage)
											JCOPModelManager.getModel().find(pfs[i]);
									if (jcpkg != null) {
										return new SourcePackage(container, jcpkg);
									}
								}
							}
						} catch (JavaModelException e) {
							JCPlugin.log(e);
						}
					}
				}
			} else if ("cap".equals(proto)) {
				try {
					return new CapPackage(container, new Path(spec.substring(idx)));
				} catch (IOException e) {
					JCPlugin.log(e);
				}
			}
		}
		return null;
	}	// getUploadPackage()

	/**
	 * Reconstructs an <c>UploadApplet</c> from a specification produced by
	 * <c>getSpec()</c> for the same project.
	 * 
	 * @param an configuration node to use to reconstruct
	 * @param pkg the applet's container
	 * @param context a pointer used by the private method to cache previously
	 *            discovered applets during the course of a single loop (note
	 *            it is only ever bent and not turned)
	 */
    public static IUploadApplet getUploadApplet(ConfigurationNode an,
			IUploadPackage pkg, Pointer context) {
		String spec = an.getValue("appspec");
		if (spec != null && pkg instanceof Package) {
			Applet app = getUploadApplet(spec, (Package) pkg, context);
			if (app != null) {
				String instAid = an.getValue("instaid");
				app.instAid = (instAid == null ? null : new AID(instAid));
				app.instData = an.getValue("instdata");
				app.privs = an.getValue("privs", 0);
				return app;
			}
		}
		return null;
    }	// getUploadApplet()

    /**
	 * Gets an <code>IUploadApplet</code> given an <code>IJCOPApplet</code> and
	 * its <code>IUploadPackage</code>.
	 * 
	 * @param app IJCOPApplet of which to create an IUploadApplet
	 * @param pkg Package to which the applet app is contained
	 */
    public static IUploadApplet getUploadApplet(IJCOPApplet app, IUploadPackage pkg) {
		return new SourceApplet(null, app, pkg);
	}	// getUploadApplet()
    
    /**
	 * Gets an <c>UploadApplet</c> from its specification and its parent
	 * package.
	 * 
	 * @param spec spec to use to reconstruct
	 * @param parent package that contains this applet
	 * @param context a pointer used by the private method to cache previously
	 *            discovered applets during the course of a single loop (note
	 *            it is only ever bent and not turned)
	 * @return an <c>UploadApplet</c> for the spec
	 */
	@SuppressWarnings("unchecked")
	private static Applet getUploadApplet(String spec, Package parent, Pointer context) {
		if (parent instanceof SourcePackage) {
			// The applet list of the source package is computed on the first call and stored in
			// context, so later calls for the same package reuse it. Callers must start a new
			// Pointer for each package, as initializeFrom does, or applets of the wrong package
			// would be searched.
			List applets = (List) context.pointsTo();
			if (applets == null) {
				applets = new ArrayList();
				BuilderUtil.getAllApplets(((SourcePackage) parent).pkg, applets);
				context.bend(applets);
			}
			for (Iterator it = applets.iterator(); it.hasNext(); ) {
				IJCOPApplet app = (IJCOPApplet) it.next();
				// Source applets are matched by simple element name, so when two applets share a
				// name the first one found wins.
				if (spec.equals(app.getElementName())) {
					return new SourceApplet(parent.list, app, parent);
				}
			}
		} else if (parent instanceof CapPackage) {
			try {
				// For CAP packages the spec is the applet AID in hex; the AID is not checked
				// against the CAP file's own list of applets.
				return new CapApplet(parent.list,
						Hex.toByteArray(spec, null), parent);
			} catch (Hex.HexParseException e) {
				JCPlugin.log(e);
			}
		}
		return null;
	}	// getUploadApplet()
	
	/** Initializes the tab based on an IJCOPProject. */
	@SuppressWarnings("unchecked")
	private void init(ILaunchConfigurationWorkingCopy config, IJCOPProject jcp) {
		// Renames the new configuration after the project so the default name reflects the context
		// element.
		config.rename(getLaunchConfigurationDialog().generateName(jcp.getElementName()));
		ConfigurationNode root = new ConfigurationNode("com.ibm.bluez.jcop.eclipse.lcc.upload");
		try {
			// Runs forked and cancelable. On error or cancel, whatever the Initializer added to
			// root so far is still written to the configuration.
			getLaunchConfigurationDialog().run(true, true,
					new Initializer(jcp, root));
		} catch (InvocationTargetException e) {
			JCPlugin.log(e);
		} catch (InterruptedException e) {
			/* swallowed */
		}
		root.dump(config);
	}	// init()
	
	/**
     * Asynchronously runs initialization stuff. This computes a default upload
     * list based on dependencies among the project's packages in the workspace.
     */
    private static class Initializer implements IRunnableWithProgress {

    	private final IJCOPProject jcp;
    	private final ConfigurationNode root;
    	
		public Initializer(IJCOPProject jcp, ConfigurationNode root) {
    		this.jcp = jcp;
    		this.root = root;
    	}
    	
    	@SuppressWarnings("unchecked")
		public void run(IProgressMonitor monitor) throws InterruptedException {
			// Four units of work: three go to the sub-monitors for collecting, resolving
			// dependencies and sorting, one to the copy loop.
			monitor.beginTask(JCPlugin.getString("common.Initializing"), 4);
			IJavaProject jp = (IJavaProject) jcp.getJavaElement();
			Map packages = new HashMap();
			BuilderUtil.getSourcePackages(jp, packages, false, false, UIUtil.sub(monitor));
			Map dependencies = new HashMap();
			BuilderUtil.computeDependencies(packages, dependencies, jp, UIUtil.sub(monitor));
			List order = new ArrayList(packages.size());
			BuilderUtil.sortPackages(packages, order, dependencies, UIUtil.sub(monitor));
			// copy the sorted package list into the upload list
			for (int i = 0, n = order.size(); i < n; i++) {
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
				IPackageFragment pf = (IPackageFragment) order.get(i);
				IJCOPPackage jcpkg = (IJCOPPackage) jcp.getJCOPModel().find(pf);
				if (jcpkg != null) {
					ConfigurationNode pn = root.newChild(Integer.toString(i));
					pn.setValue("pkgspec", SourcePackage.getSpec(jcpkg));
					List applets = new ArrayList();
					BuilderUtil.getAllApplets(jcpkg, applets);
					for (int j = 0, m = applets.size(); j < m; j++) {
						IJCOPApplet app = (IJCOPApplet) applets.get(j);
						ConfigurationNode an = pn.newChild(Integer.toString(j));
						an.setValue("appspec", SourceApplet.getSpec(app));
					}
				}
			}
			monitor.done();
		}	// run()
    }	// class Initializer
    
	static class ProjectLabelProvider extends JCOPModelLabelProvider {
		
		public ProjectLabelProvider(Device device) {
			super(device);
		}
		
		@Override
		public String getText(Object element) {
			// Labels the right pane by the owning JCOP project, so packages with the same name in
			// different projects can be told apart.
			if (element instanceof IJCOPElement) {
				element = ((IJCOPElement)element).getJCOPProject();
			}
			return super.getText(element);
		}	// getText()
		
		@Override
		public Image getImage(Object element) {
			if (element instanceof IJCOPElement) {
				element = ((IJCOPElement)element).getJCOPProject();
			}
			return super.getImage(element);
		}	// getImage()
	}	// class ProjectLabelProvider
	
	// ==================
	// nested data types
	// ==================
	
	/** Encapsulates the list of things to upload. */
	static class UploadList {
		final List list = new ArrayList();
		
		public UploadList() {}
		
		public void clear() {
			list.clear();
		}	// clear()
	}	// class UploadList
	
	/** Represents an item of an upload list. */
	abstract static class Item {
		/** Container list that holds this item. This field is final. */
		public final List container;

		public TreeItem treeitem;
		
		/**
		 * Passing a list adds this item to it at once, so constructing an item is what inserts it
		 * into the upload list. A null container makes a detached item for callers outside the
		 * tab, but getIdx(), remove() and the move methods then fail on it.
		 */
		public Item(List container) {
			this.container = container;
			if (container != null) {
				container.add(this);
			}
		}	// constructor
		
		public int getIdx() {
			// Lookup is by equals(), which Item does not override, so this finds this exact
			// instance; -1 means the item is no longer in its container.
			return container.indexOf(this);
		}	// getIdx()
		
		public void remove() {
			container.remove(getIdx());
		}	// remove()
		
		/**
		 * Callers must check canMoveUp() first; at index 0 the decrement gives -1 and add() throws
		 * after the item has already been taken out.
		 */
		public void moveUp() {
			int idx = getIdx();
			container.remove(idx);
			container.add(--idx, this);
		}	// moveUp()
		
		/**
		 * Callers must check canMoveDown() first; at the last index the item is removed and
		 * re-added at size()+1, which throws. For example, with 3 items, moving index 2 removes
		 * it, leaving size 2, and adding at 3 fails.
		 */
		public void moveDown() {
			int idx = getIdx();
			container.remove(idx);
			container.add(++idx, this);
		}	// moveDown()
		
		public boolean canMoveDown() {
			if (getIdx() < container.size() - 1) {
				return true;
			}
			return false;
		}	// canMoveDown()
		
		public boolean canMoveUp() {
			if (getIdx() > 0) {
				return true;
			}
			return false;
		}	// canMoveUp()
	}	// class Item
	
	/** Represents a package that will be uploaded. */
	static abstract class Package extends Item implements IUploadPackage {
		/** List of applets. This field is final. */
		public final List list;
		/** The expanded state of this package. */
		public boolean expanded = true;
		
		public Package(List container) {
			super(container);
			list = new ArrayList();
		}	// constructor
		
		public abstract String getSpec();
	}	// class Package
	
	/** Represents a CAP file upload package. */
	static class CapPackage extends Package {
		/** The path to the CAP file used to upload the package. This is final. */
		public final IPath cappath;
		/** The CAP file loaded from cappath. This is final. */
		private final CapFile cap;
		/** Constructor. */
		public CapPackage(List container, IPath filename) throws IOException {
			super(container);
			this.cappath = filename;
			try {
				this.cap = new CapFile(cappath.toOSString(), null);
			} catch (Exception e) {
				// The item added itself to the container in super(); it is taken out again so a
				// CAP file that fails to load never stays in the upload list.
				if (container != null) {
					container.remove(this);		// don't keep on error
				}
				// Any failure from CapFile, not only I/O, is wrapped as an IOException with the
				// real error as its cause, so callers handle one checked type.
				throw (IOException) new IOException().initCause(e);
			}
		}	// constructor
		public String getSpec() {
			return new StringBuffer("cap://")
					.append(cappath)
					.toString();
		}	// getSpec()
		public IPath getCAPFilePath() {
			return cappath;
		}
		public IAID getPkgAID() {
			return AID.create(cap.pkgId);
		}
		public boolean isSourcePackage() {
			return false;
		}
		public IJCOPPackage getJCOPPackage() throws UnsupportedOperationException {
			throw new UnsupportedOperationException();
		}
	}	// class CapPackage

	/** Represents a source code package that will be uploaded. */
	static class SourcePackage extends Package {
		/** The target source package. This is final. */
		public final IJCOPPackage pkg;
		/** Constructor. */
		public SourcePackage(List container, IJCOPPackage pkg) {
			super(container);
			this.pkg = pkg;
		}	// constructor
		public IPath getCAPFilePath() {
			return BuilderUtil.getCapFilePath(pkg);
		}	// getCAPFilePath()
		public IAID getPkgAID() {
			return pkg.getAID();
		}	// getPkgAID()
		public static String getSpec(IJCOPPackage pkg) {
			return new StringBuffer("pkg://")
					.append(pkg.getJCOPProject().getElementName())
					.append('/')
					.append(pkg.getElementName())
					.toString();
		}
		public String getSpec() {
			return getSpec(pkg);
		}	// getSpec()
		public boolean isSourcePackage() {
			return true;
		}
		public IJCOPPackage getJCOPPackage() {
			return pkg;
		}
	}	// class SourcePackage

	/** Represents an applet that will be uploaded. */
	static abstract class Applet extends Item implements IUploadApplet {
		/**
		 * Null means no instance AID is set; the tree shows the "not set" text and performApply
		 * writes no instaid key.
		 */
		public IAID instAid;
		/**
		 * Kept as typed hex text; getInstData() parses it on demand and yields null when it is
		 * null or does not parse, so bad input is never rejected when entered.
		 */
		public String instData;
		public IUploadPackage pkg;
		/**
		 * Privilege bit mask, 0 when none; performApply writes it only when nonzero and
		 * initializeFrom reads it back with a default of 0.
		 */
		public int privs;
		public Applet(IUploadPackage pkg, List container) {
			super(container);
			this.pkg = pkg;
		}
		public abstract String getSpec();
		public IAID getInstAID() {
			return instAid;
		}
		public byte[] getInstData() {
			if (instData == null) {
				return null;
			}
			try {
				return Hex.toByteArray(instData, null);
			} catch (Hex.HexParseException e) {
				return null;
			}
		}
		public IUploadPackage getPackage() {
			return pkg;
		}
		public int getAppPrivileges() {
			return privs;
		}
	}	// class Applet
	
	/** Represents a CAP file applet upload. */
	private static class CapApplet extends Applet {
		/** The AID of the applet class in the CAP file. This is final. */
		public final IAID aid;
		/** Constructor. */
		public CapApplet(List container, byte[] aid, IUploadPackage pkg) {
			super(pkg, container);
			this.aid = AID.create(aid);
		}	// constructor
		public String getSpec() {
			// The CAP applet spec is its AID rendered by toString(0), which getUploadApplet parses
			// back as hex.
			return aid.toString(0);
		}
		public IAID getAppAID() {
			return aid;
		}
		public boolean isSourceApplet() {
			return false;
		}
		public IJCOPApplet getJCOPApplet() throws UnsupportedOperationException {
			throw new UnsupportedOperationException();
		}
	}	// class CapApplet
	
	/**
	 * Represents an applet that will be uploaded from a source package. This
	 * class holds a reference to the target IJCOPApplet and does not automatically
	 * refresh if the model should change.
	 */
	private static class SourceApplet extends Applet {
		public final IJCOPApplet app;
		public SourceApplet(List container, IJCOPApplet app, IUploadPackage pkg) {
			super(pkg, container);
			this.app = app;
		}	// constructor
		public IAID getAppAID() {
			return app.getAID();
		}	// getAppAID()
		/**
		 * The spec is only the simple name; it is resolved inside the parent package by
		 * getUploadApplet.
		 */
		public static String getSpec(IJCOPApplet app) {
			return app.getElementName();
		}	// getSpec()
		public String getSpec() {
			return getSpec(app);
		}	// getSpec()
		public boolean isSourceApplet() {
			return true;
		}
		public IJCOPApplet getJCOPApplet() {
			return app;
		}
	}	// class SourceApplet
}	// class UploadTab
