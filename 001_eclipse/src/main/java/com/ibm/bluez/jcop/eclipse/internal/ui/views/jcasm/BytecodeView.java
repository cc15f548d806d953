package com.ibm.bluez.jcop.eclipse.internal.ui.views.jcasm;

import com.ibm.bluez.jcop.eclipse.core.IJCOPPackage;
import com.ibm.bluez.jcop.eclipse.core.JCOPModelManager;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.builder.BuilderUtil;
import com.ibm.bluez.jcop.eclipse.internal.cap.CapFileParseException;
import com.ibm.bluez.jcop.eclipse.internal.cap.JarContainedCapFile;
import com.ibm.bluez.jcop.eclipse.internal.launcher.DebugEventManager;
import com.ibm.bluez.jcop.eclipse.internal.ui.ColorManager;
import com.ibm.bluez.jcop.eclipse.internal.ui.LicensedViewPart;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.debug.core.IJavaArray;
import org.eclipse.jdt.debug.core.IJavaClassType;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaPrimitiveValue;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaType;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.JFacePreferences;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.LineBackgroundEvent;
import org.eclipse.swt.custom.LineBackgroundListener;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.texteditor.AbstractTextEditor;

public class BytecodeView extends LicensedViewPart
		implements
			ISelectionListener,
			IResourceChangeListener,
			DebugEventManager.Listener {

	private SashForm sf;
	private StyledText txtBytecodes;
	private StyledText txtStack;
	private ColorManager colMan;
	private int[] weights;
	
	private IPreferenceStore editorsStore;
	private IPreferenceStore jfaceStore;
	private IPropertyChangeListener jdtUiStoreListener;
	private IPropertyChangeListener jfaceStoreListener;
	
	private RGB rgbCurrentLine;
	private RGB rgbTextBackground;
	private RGB rgbTextForeground;
	
	private DisplayRunnable displayRunnable;
	
	private BackgroundManager bman;
	
	private Disassembler disassembler = new Disassembler();
	
	private IJavaDebugTarget currentTarget;
	
	public void __createPartControl(Composite parent) {
		GridLayout gl = new GridLayout(3, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		parent.setLayout(gl);
		
		//create the sash sub-divided window
		sf = new SashForm(parent, SWT.HORIZONTAL);
		sf.setLayoutData(UIUtil.gridData(GridData.FILL_BOTH));
		txtBytecodes = new StyledText(sf, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY);
		txtStack = new StyledText(sf, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY);
		
		//set the weights for the sub components of the sash form
		Preferences prefs = JCPlugin.getDefault().getPluginPreferences();
		// A stored weight of 0 means none was saved, so it falls back to 2:1 in favour of the
		// bytecode pane.
		weights = new int[2];
		weights[0] = prefs.getInt(WEIGHT_0_PREF);
		weights[1] = prefs.getInt(WEIGHT_1_PREF);
		if (weights[0] == 0) weights[0] = 2;	//default weights
		if (weights[1] == 0) weights[1] = 1;	//default weights
		sf.setWeights(weights);
		txtBytecodes.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event event) {
				// The weights are captured on each resize so dispose can save what the user last
				// set.
				weights = sf.getWeights();
			}
		});
		
		//load the editor colors and fonts
		editorsStore = EditorsUI.getPreferenceStore();
		jfaceStore = JFacePreferences.getPreferenceStore();
		colMan = new ColorManager(txtBytecodes);
		loadColors();
		loadFonts();
		
		//set the editor background manager
		txtBytecodes.addLineBackgroundListener(bman = new BackgroundManager(txtBytecodes, colMan, 2));
				
		//add property change listener to detect latest changes
		//to the styles
		jdtUiStoreListener = new IPropertyChangeListener() {
			public void propertyChange(final PropertyChangeEvent event) {
				String prop = event.getProperty();
				if (
					CURRENT_LINE_COLOR.equals(prop) ||
					BACKGROUND_SYSTEM_DEFAULT_PREF.equals(prop) ||
					BACKGROUND_PREF.equals(prop) ||
					JAVA_DEFAULT_CODE_PREF.equals(prop)
				) {
					// Preference events may arrive off the UI thread, so the widget changes are
					// posted to the display.
					txtBytecodes.getDisplay().asyncExec(new Runnable() {
						public void run() { loadColors(); }
					});
				}
			}
		};
		jfaceStoreListener = new IPropertyChangeListener() {
			public void propertyChange(final PropertyChangeEvent event) {
				String prop = event.getProperty();
				if (JFaceResources.TEXT_FONT.equals(prop)) {
					txtBytecodes.getDisplay().asyncExec(new Runnable() {
						public void run() { loadFonts(); }
					});
				}
			}
		};
		editorsStore.addPropertyChangeListener(jdtUiStoreListener);
		jfaceStore.addPropertyChangeListener(jfaceStoreListener);
		
		//a display thread runnable used to update the ui
		displayRunnable = new DisplayRunnable(this, parent.getDisplay());
		
		//add the view to listen for debug events
		JCPlugin.getDebugEventManager().addListener(this);
		
		//register the view to listen for selection changes
		getViewSite().getPage().addPostSelectionListener(this);
		
		//register the view to listen for resource changes
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_BUILD);
	}
	
	private void loadColors() {
		//get the loaded colors
		rgbCurrentLine = PreferenceConverter.getColor(editorsStore, CURRENT_LINE_COLOR);
		// A null background tells the colour manager to use the system default.
		rgbTextBackground = editorsStore.getBoolean(BACKGROUND_SYSTEM_DEFAULT_PREF) ? null : PreferenceConverter.getColor(editorsStore, BACKGROUND_PREF);
		rgbTextForeground = PreferenceConverter.getColor(editorsStore, JAVA_DEFAULT_CODE_PREF);
		
		//initialize the view's appearance
		txtBytecodes.setBackground(colMan.getColor(rgbTextBackground));
		txtBytecodes.setForeground(colMan.getColor(rgbTextForeground));
		txtStack.setBackground(colMan.getColor(rgbTextBackground));
		txtStack.setForeground(colMan.getColor(rgbTextForeground));
	}
	
	private void loadFonts() {
		//set the font to the text editor font
		txtBytecodes.setFont(JFaceResources.getTextFont());
		txtStack.setFont(JFaceResources.getTextFont());
	}
	
	public void setFocus() {
		//do nothing
	}
	
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		if (selection instanceof ITextSelection) {
			ITextSelection tsel = (ITextSelection)selection;
			
			IEditorPart editor = getSite().getPage().getActiveEditor();
			
			//compute the relevant information
			IJCOPPackage jcpkg = null;
			IMethod method = null;
			String file = null;
			// The text selection gives a 0-based start line; the lookup uses line numbers starting
			// at 1.
			int line = tsel.getStartLine()+1;
			if (editor instanceof AbstractTextEditor) {
				IEditorInput input = editor.getEditorInput();
				file = input.getName();
				IDocument doc = ((AbstractTextEditor)editor).getDocumentProvider().getDocument(input);
				if (doc != null) {
					ICompilationUnit unit = JavaUI.getWorkingCopyManager().getWorkingCopy(input);
					if (unit != null) {
						IJavaElement element;
						try {
							element = unit.getElementAt(tsel.getOffset());
						} catch (JavaModelException ex) {
							element = null;
						}
						if (element != null) {
							IPackageFragment fragment = (IPackageFragment)element.getAncestor(IJavaElement.PACKAGE_FRAGMENT);
							if (fragment != null) jcpkg = (IJCOPPackage)JCOPModelManager.getModel().find(fragment);
							IType type = (IType)element.getAncestor(IJavaElement.TYPE);
							// A method is only looked up inside a type, so code outside any type
							// gives null.
							if (type != null) method = (IMethod)element.getAncestor(IJavaElement.METHOD);
						}
					}
				}
			}
			
			//notify that the selection has changed
			selectionChanged(tmpSelection.set(jcpkg, file, line, method), false);
			
			//send the display thread a runnable to run on the ui and update the view
			//unless the current state has not changed
			display();
		} else if (selection instanceof IStructuredSelection) {
			Object obj = ((IStructuredSelection)selection).getFirstElement();
			if (obj instanceof IDebugElement) {
				IDebugTarget dt = ((IDebugElement)obj).getDebugTarget();
				if (dt instanceof IJavaDebugTarget) {
					currentTarget = (IJavaDebugTarget)dt;
					JCPlugin.getDebugEventManager().setTarget(this, currentTarget);
				}
			}
		}
	}
	
	public void resourceChanged(IResourceChangeEvent event) {
		selectionChanged(currentSelection, true);
		display();
	}
	
	private final Selection tmpSelection = new Selection();
	private final Selection currentSelection = new Selection();
	private final State currentState = new State();
	
	private Lookup.SourceLine cachedSL;
	
	private static final String WEIGHT_0_PREF = "com.ibm.bluez.jcop.eclipse.views.bytecode.weights.0"; //$NON-NLS-1$
	private static final String WEIGHT_1_PREF = "com.ibm.bluez.jcop.eclipse.views.bytecode.weights.1"; //$NON-NLS-1$
	
	//editor preference keys for the view's colors
	private static final String CURRENT_LINE_COLOR = "currentLineColor"; //$NON-NLS-1$
	private static final String BACKGROUND_SYSTEM_DEFAULT_PREF = "AbstractTextEditor.Color.Background.SystemDefault"; //$NON-NLS-1$
	private static final String BACKGROUND_PREF = "AbstractTextEditor.Color.Background"; //$NON-NLS-1$
	private static final String JAVA_DEFAULT_CODE_PREF = "java_default"; //$NON-NLS-1$
	
	private void selectionChanged(Selection selection, boolean forceReload) {
		//stage 1:
		//process the file name and return method(s)
		
		//IMPORTANT:
		//values must be valid from before one of the following
		//returns if they are currently valid.
		
		//invalidate all data
		currentState.changed = true;
		currentState.methodChanged = false;
		currentState.lineChanged = false;
		
		// forceReload uses diff 3 so a post-build event rereads the cap file even when the
		// selection is unchanged. As used here, diff 0 means no change, 1 means the line only, 2
		// means the file and 3 means the package or project; each level below also redoes every
		// lower level.
		int diff = forceReload ? Selection.DIFF_PACKAGE : currentSelection.selectionDiff(selection);
		if (diff == Selection.DIFF_NONE) {
			//invalid, no change to current selection
			currentState.changed = false;
			return;
		}
		
		//commit the congruent selection information
		currentSelection.set(selection);
		
		if (diff >= Selection.DIFF_PACKAGE) {
			//project and above
			
			//clear package reliant data
			currentState.clearPackage();
			
			//get the ijcoppackage for the current file
			IJCOPPackage jcpkg = currentSelection.pkg;
			if (jcpkg == null) {
				//valid fail silently, just remove the invalid information
				currentState.error = ""; //$NON-NLS-1$
				return;
			}
			
			//get the file for the package
			File capFile = BuilderUtil.getCapFilePath(jcpkg).toFile();
			if (!capFile.canRead()) {
				//package not built
				currentState.error = JCPlugin.getString("views.bytecodes.notBuilt"); //$NON-NLS-1$
				return;
			}
			
			try {
				//get the debug info
				currentState.capFile = new JarContainedCapFile(capFile, jcpkg.getElementName());
				currentState.debugInfo = currentState.capFile.getDebugComponent();
				
				//ensure the debug component is found
				if (currentState.debugInfo == null) {
					currentState.error = JCPlugin.getString("views.bytecodes.noDebug"); //$NON-NLS-1$
					return;
				}
				
				//point to the named debugging data
				currentState.lupPackage = new Lookup.Package(currentState.debugInfo);
				
				//package level data loaded
			} catch (CapFileParseException ex) {
				//invalid and show the exception info
				currentState.error = UIUtil.msg("common.ErrorProcessing.2", capFile.toString(), ex.getMessage()); //$NON-NLS-1$
				return;
			}
			
		} else if (!currentState.validPackage()) {
			//invalid, do not process
			currentState.changed = false;
			return;
		}
		
		if (diff >= Selection.DIFF_FILE) {
			//package and above:
			
			//clear file reliant data
			currentState.clearFile();
			
			//load the file information
			//and initialize the line information for the search
			currentState.lupSourceFile = currentState.lupPackage.getFile(currentSelection.file);
			if (currentState.lupSourceFile == null) {
				//null files are valid, just invalidate the data
				currentState.error = JCPlugin.getString("views.bytecodes.noInfoForFile"); //$NON-NLS-1$
				return;
			}
			
			//file level data loaded 
		} else if (!currentState.validFile()) {
			//invalid, do not process
			currentState.changed = false;
			return;
		}
		
		if (diff >= Selection.DIFF_LINE) {
			//file or line changed:
			
			//keep track of method and assembly for change detection
			Lookup.Method oldMethod = currentState.lupMethod;
			String oldAssembly = currentState.assembly;
			
			//clear line reliant data
			currentState.clearLine();
			
			//attempt to select the line exactly
			Lookup.SourceLine sl = currentState.lupSourceFile.getLine(currentSelection.line, false);
			if (sl == null) {
				//no exact line, select the last line before this (non-inclusive)
				sl = currentState.lupSourceFile.getLastLine(currentSelection.line);
				currentState.direct = false;
			} else {
				currentState.direct = true;
			}
			
			if (sl != null) {
				Lookup.Method[] methods = sl.getMethods();
				if (methods.length == 0) {
					//invalid, but no information to pass on
					currentState.error = ""; //$NON-NLS-1$
					return;
				}
				if (methods.length > 1) {
					//invalid, multiple methods occupying the same range
					currentState.error = JCPlugin.getString("views.bytecodes.multipleMethods"); //$NON-NLS-1$
					return;
				}
				currentState.lupMethod = methods[0];
				
				// This compares references, so it relies on the lookup handing back the same
				// Method object for the same method.
				if (oldMethod != currentState.lupMethod) {
					currentState.methodChanged = true;
				}
				
				//line level data loaded
				currentState.lupSourceLine = sl;
				currentState.lineChanged = true;
			} else {
				//process for unterminated method hits
				if (currentSelection.method == null) {
					//invalid
					currentState.error = ""; //$NON-NLS-1$
					return;
				}
				
				//attempt to select the method if the line info has no matches
				currentState.lupMethod = currentState.lupSourceFile.findMethod(methodName(currentSelection.method), methodSig(currentSelection.method));
				if (currentState.lupMethod == null) {
					//invalid
					currentState.error = ""; //$NON-NLS-1$
					return;
				}
				if (oldMethod != currentState.lupMethod) {
					currentState.methodChanged = true;
				}
				
				//line level data loaded
				currentState.lineChanged = true;
			}
			
			//ensure the assembly doesn't already contain the value
			if (currentState.methodChanged) {
				//disassemble the method
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Both arrays are sized by the method body size in bytes. The disassembler fills,
				// for each byte offset, the text line it lands on and whether an instruction
				// starts there.
				currentState.lineOffsets = new int[currentState.lupMethod.body_size];
				currentState.isBytecode = new boolean[currentState.lupMethod.body_size];
				try {
					disassembler.disassemble(currentState.capFile, currentState.lupMethod, currentState.lineOffsets, currentState.isBytecode, 0, out);
				} catch (Exception ex) {
					//disassembly error? return a disassembly error message.
					currentState.error = JCPlugin.getString("views.bytecodes.errorAssembly"); //$NON-NLS-1$
					return;
				}
				currentState.assembly = out.toString();
			} else {
				//restore assembly
				currentState.assembly = oldAssembly;
			}
		} else if (!currentState.validLine()) {
			//invalid, do not process
			currentState.changed = false;
			return;
		}
	}
	
	private void display() {
		//only update the ui when the state has changed
		if (currentState.changed) {
			displayRunnable.runInUi();
		}
	}
	
	//a background manager for the text editor
	//consisting of n priority layers with which
	//to set background color.
	private static class BackgroundManager implements LineBackgroundListener {
		
		private final StyledText text;
		private final ColorManager cman;
		private final RGB[][] colors;
		private int n, cp;
		private int min, max;
		
		public BackgroundManager(StyledText text, ColorManager cman, int prios) {
			this.cman = cman;
			this.text = text;
			colors = new RGB[prios][];
		}
		
		//flush the arrays and set the current priority to 0
		private void reset(int n) {
			//set defaults
			min = Integer.MAX_VALUE;
			max = Integer.MIN_VALUE;
			
			//set the new lowest priority layer to the unformatted
			//color array
			colors[0] = new RGB[n];
			
			//clear all higher priority layers
			for (int i=1; i<colors.length; i++) colors[i] = null;
			
			//set the size and current priority
			this.n = n;
			this.cp = 0;
		}
		
		//returns the color layer
		private RGB[] get(int prio) {
			RGB[] rgb;
			if ((rgb = colors[prio])==null) {
				//it is null, create it and raise the current high priority
				rgb = colors[prio] = new RGB[n];
				if (cp < prio) cp = prio;
			}
			return rgb;
		}
		
		//clears the specific priority layer
		public void clear(int prio) {
			colors[prio] = null; //set to null
			//update the high priority
			while (prio-- > 0) {
				if (colors[prio] != null) { //found an active entry
					cp = prio;
					break;
				}
			}
		}
		
		//sets the line color sensitively
		//only updates if the changes actually alter
		//the line colors and will mark the dirty regions.
		public void setColor(int line, int len, RGB color, int prio) {
			RGB[] rgb = get(prio);
			for (len+=line; line<len; line++) {
				if (!Helpers.equals(rgb[line], color)) {
					min = Math.min(min, line);
					max = Math.max(max, line);
					rgb[line] = color;
				}
			}
		}
		
		//supplies the background color of a line
		public void lineGetBackground(LineBackgroundEvent event) {
			int line;
			// Lines past the layer size keep the default background. This covers text added since
			// the last reset.
			if ((line = text.getLineAtOffset(event.lineOffset)) < n) {
				//line exists in the color layers
				event.lineBackground = cman.getColor(colors[cp][line]);
			}
		}
	}
	
	//the definitions for red and green profiling background colors
	private static final RGB colMprRed = new RGB(255, 128, 128);
	private static final RGB colMprGreen = new RGB(128, 255, 128);
	
	//the names of the method on the virtual machine which return profiling information
	private static final String VMP_CLASS = "VmProfiling";
	private static final String VMP_MPRBYTECODES_FUNC = "mprBytecodes";
	private static final String VMP_MPRBYTECODES_SIG = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)[I"; //$NON-NLS-1$
	
	//implementation of the Listener for debug event management
	public void handleDebugEvent(int state, IJavaThread suspendedThread) {
		if (state == STATE_SUSPENDED) {
			//step update? display any mpr information collected
			int[] data = getProfilingInfo(currentSelection.method, currentTarget, suspendedThread);
			if (data != null) {
				//got some data, go get some colors
				int last = -1;
				for (int i=0; i<data.length; i++) {
					//ensure we only look at bytecodes
					if (currentState.isBytecode[i]) {
						if (last != -1) {
							//set the color for the last cycle on the profiling layer
							int start = currentState.lineOffsets[last];
							int end = currentState.lineOffsets[i-1];
							int n = end-start+1;
							// A count of 0 for an instruction shows red and any other count green.
							// Layer 1 sits above layer 0, which holds the current-line highlight.
							bman.setColor(start, n, data[last]==0?colMprRed:colMprGreen, 1);
						}
						last = i;
					}
				}
				// The last instruction runs to the end of the data, so it gets coloured after the
				// loop.
				if (last != -1) {
					//set the color for the last cycle on the profiling layer
					int start = currentState.lineOffsets[last];
					int end = currentState.lineOffsets[data.length-1];
					int n = end-start+1;
					bman.setColor(start, n, data[last]==0?colMprRed:colMprGreen, 1);
				}
			} else {
				//did not return any data, clear the color
				bman.clear(1);
			}
		} else {
			bman.clear(1);
			//terminated?
			if (state == STATE_LAUNCHREMOVED) {
				//remove the target from the active set
				currentTarget = null;
			}
		}

		//redraw the text
		txtBytecodes.getDisplay().asyncExec(new Runnable() {
			public void run() {
				txtBytecodes.redraw();
			}
		});
	}
	
	//runs a method on the virtual machine to get the mpr information for the current
	//cycles across the method updated on step events.
	private static int[] getProfilingInfo(IMethod method, IJavaDebugTarget target, IJavaThread thread) {
		//check arguments here rather than inline below to avoid multiple-nesting
		if (method == null || target == null || thread == null) return null;
		
		//first attempt to get the types on the virtual machine
		IJavaType[] type;
		try {
			type = target.getJavaTypes(VMP_CLASS);
		} catch (DebugException ex) {
			type = null;
			JCPlugin.log(ex);
		}
		
		//ensure we figured out the type
		if (type != null && type.length > 0 && type[0] instanceof IJavaClassType) {
			try {
				IJavaClassType vmprofiling = (IJavaClassType)type[0];
				IJavaValue ans = vmprofiling.sendMessage(
					VMP_MPRBYTECODES_FUNC,
					VMP_MPRBYTECODES_SIG,
					new IJavaValue[] {
						target.newValue(method.getDeclaringType().getFullyQualifiedName().replace('.', '/')),
						target.newValue(method.getElementName()),
						target.newValue(methodSig(method))
					},
					thread
				);
				if (ans instanceof IJavaArray) {
					IJavaValue[] vals = ((IJavaArray)ans).getValues();
					int[] data = new int[vals.length];
					for (int i=0; i<data.length; i++) {
						// Each element is cast straight to a primitive value. An element of
						// another type throws, and the catch below logs it and returns null.
						data[i] = ((IJavaPrimitiveValue)vals[i]).getIntValue();
					}
					return data;
				}
			} catch (Exception ex) {
				JCPlugin.log(ex);
			}
		}
		
		//no returned data
		return null;
	}
	
	//runnable which runs in the display thread
	//and updates the displays accordingly.
	private static class DisplayRunnable implements Runnable {
		
		private BytecodeView bcview;
		private Display display;
		
		public DisplayRunnable(BytecodeView bcview, Display display) {
			this.bcview = bcview;
			this.display = display;
		}
		
		//sends the update to the ui thread
		//and will block until the runnable has completed.
		public void runInUi() {
			// syncExec blocks the calling thread until the UI has applied the state, so the state
			// cannot be changed underneath the run.
			display.syncExec(this);
		}
		
		/**
		 * This tests whether the half-open ranges [a,b) and [x,y) overlap. For example, [2,5) and
		 * [4,8) overlap, but [2,4) and [4,8) do not.
		 */
		private boolean intersect(int a, int b, int x, int y) {
			int l1 = b-a;
			int l2 = y-x;
			if (a < x) {
				if (a+l1 > x) return true;
			} else {
				if (x+l2 > a) return true;
			}
			return false;
		}
		
		//called when runnable runs in display thread
		public void run() {
			// The view may already be closed by the time this runs.
			if (bcview.txtBytecodes.isDisposed()) return;
			
			//valid state?
			if (bcview.currentState.valid()) {
				
				//method changed (includes file changed)
				if (bcview.currentState.methodChanged) {
					bcview.setContentDescription(titlify(bcview.currentState.lupMethod));
					bcview.setText(bcview.currentState.assembly);
					bcview.txtStack.setText(""); //$NON-NLS-1$
					
					//update the mpr information
					JCPlugin.getDebugEventManager().triggerEvent(bcview);
				}
				
				//line changed
				if (bcview.currentState.lineChanged) {
					
					//update the highlight
					bcview.updateHighlight();
					
					//update the stack information
					if (bcview.currentState.lupSourceLine != null) {
						Lookup.Range[] ranges = bcview.currentState.lupSourceLine.getRanges();
						int n = bcview.currentState.lupMethod.locals.length;
						StringBuffer buf = new StringBuffer();
						for (int i=0; i<n; i++) {
							buf.append("S:"); //$NON-NLS-1$
							buf.append(Helpers.toHexString(i, 2));
							buf.append(Helpers.charString(' ', 3));
							
							//do the lookup and ensure there are no duplicates
							Set ls = new HashSet();
							boolean dup = false;
							for (int j=0; j<bcview.currentState.lupMethod.locals[i].length; j++) {
								Lookup.LocalVariable lv = bcview.currentState.lupMethod.locals[i][j];
								for (int k=0; k<ranges.length; k++) {
									if (
										intersect(ranges[k].start, ranges[k].end, lv.start, lv.end) &&
										ls.add(new UniqueLocalVariable(lv))
									) {
										if (dup) {
											buf.append('\n');
											buf.append(Helpers.charString(' ', 7));
										} else dup=true;
										buf.append(lv.name+" ("+lv.sig+')'); //$NON-NLS-1$
									}
								}
							}
							
							buf.append('\n');
						}
						bcview.txtStack.setText(buf.toString());
					} else {
						//clear the stack
						bcview.txtStack.setText(""); //$NON-NLS-1$
					}
				}
			} else {
				//invalid state, clear the view
				bcview.setContentDescription(""); //$NON-NLS-1$
				bcview.txtStack.setText(""); //$NON-NLS-1$
				if (bcview.currentState.error != null) {
					//error set, show it
					bcview.setText(bcview.currentState.error);
				} else {
					//no error
					bcview.setText(""); //$NON-NLS-1$
				}
			}
		}
	}
	
	//a facade class to hash unique local variables for use in set
	//based organizations.
	private static class UniqueLocalVariable {
		
		public final String name;
		public final String sig;
		private final int hash;
		
		public UniqueLocalVariable(Lookup.LocalVariable lv) {
			this.name = lv.name;
			this.sig = lv.sig;
			this.hash = (lv.name+'^'+lv.sig).hashCode();
		}
		
		public boolean equals(Object obj) {
			if (obj == this) return true;
			if (obj instanceof UniqueLocalVariable) {
				UniqueLocalVariable oulv = (UniqueLocalVariable)obj;
				return oulv.name.equals(name) && oulv.sig.equals(sig);
			}
			return false;
		}
		
		public int hashCode() {
			return hash;
		}
	}
	
	//high level utilities
	
	//sets the text of the view and flushes the line numbers
	private void setText(String text) {
		txtBytecodes.setText(text);
		// The layers are resized to the new line count. cachedSL is dropped because its line
		// offsets belonged to the old text.
		bman.reset(txtBytecodes.getLineCount());
		
		//flush source line cache (build at new offsets)
		cachedSL = null;
	}
	
	//updates the highlight of the view
	private void updateHighlight() {
		// rdMin and rdMax gather the lines whose background changed, so that only that span gets
		// redrawn.
		int rdMin = Integer.MAX_VALUE;
		int rdMax = Integer.MIN_VALUE;
		// The previous line's ranges are uncoloured first so the old highlight does not stay
		// behind.
		if (cachedSL != null) {
			//reset the currently cached source line...
			Lookup.Range[] ranges = cachedSL.getRanges();
			for (int i=0; i<ranges.length; i++) {
				//reset range
				if (currentState.lineOffsets != null) {
					//reset lines
					int start = currentState.lineOffsets[ranges[i].start];
					int end = currentState.lineOffsets[ranges[i].end];
					int n = end-start+1;
					bman.setColor(start, n, null, 0);
					rdMin = Math.min(rdMin, start);
					rdMax = Math.max(rdMax, end);
				}
			}
		}
		if (currentState.lupSourceLine != null) {
			//exact hit? set direct selections
			if (currentState.direct) {
				//set direct selections
				Lookup.Range[] ranges = currentState.lupSourceLine.getRanges();
				StyleRange[] styles = new StyleRange[ranges.length];
				for (int i=0; i<ranges.length; i++) {
					int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
					if (currentState.lineOffsets != null) {
						//set lines
						int start = currentState.lineOffsets[ranges[i].start];
						int end = currentState.lineOffsets[ranges[i].end];
						int n = end-start+1;
						if (start < min) min = start;
						if (end > max) max = end;
						min = Math.min(min, start);
						max = Math.max(max, end);
						rdMin = Math.min(rdMin, start);
						rdMax = Math.max(rdMax, end);
						bman.setColor(start, n, rgbCurrentLine, 0);
						//set range
						styles[i] = new StyleRange((start = txtBytecodes.getOffsetAtLine(start)), txtBytecodes.getOffsetAtLine(end+1)-start, null, null, SWT.BOLD);
					} else {
						//set default range
						styles[i] = new StyleRange();
					}
					if (max >= min) {
						//set the selection
						txtBytecodes.setSelection((min = txtBytecodes.getOffsetAtLine(min)), txtBytecodes.getOffsetAtLine(max+1));
						txtBytecodes.setSelection(min);
					}
				}
				txtBytecodes.setStyleRanges(styles);
			} else {
				txtBytecodes.setStyleRanges(new StyleRange[0]);
			}
		} else {
			txtBytecodes.setSelection(0);
			txtBytecodes.setStyleRanges(new StyleRange[0]);
		}
		if (rdMax >= rdMin) {
			int start = txtBytecodes.getOffsetAtLine(rdMin);
			int len = txtBytecodes.getOffsetAtLine(rdMax+1)-start;
			txtBytecodes.redrawRange(start, len, true);
		}
		cachedSL = currentState.lupSourceLine;
	}
	
	//cleanup listeners and resources for the gc
	public void dispose() {
		//save the current state of the view
		Preferences prefs = JCPlugin.getDefault().getPluginPreferences();
		// Saved on close so the next view opened gets the same split.
		prefs.setValue(WEIGHT_0_PREF, weights[0]);
		prefs.setValue(WEIGHT_1_PREF, weights[1]);
		JCPlugin.getDefault().savePluginPreferences();
		
		//remove listeners on view close
		JCPlugin.getDebugEventManager().removeListener(this);
		getSite().getPage().removePostSelectionListener(this);
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		editorsStore.removePropertyChangeListener(jdtUiStoreListener);
		jfaceStore.removePropertyChangeListener(jfaceStoreListener);
		super.dispose();
	}
	
	//miscellaneous utilities
	
	//lookup based utilities
	private String methodName(IMethod method) {
		String name = method.getElementName();
		// A method named after its declaring type is a constructor, which the VM knows as <init>.
		if (name.equals(method.getDeclaringType().getElementName())) return "<init>";
		return name;
	}
	
	private static String methodSig(IMethod method) {
		//get signature context for the type
		IType context = method.getDeclaringType();
		
		//qualify the method signature using the
		//type context.
		try {
			char[] sig = method.getSignature().toCharArray();
			char[][] params = Signature.getParameterTypes(sig);
			// Parameter and return types written unresolved (Q form) are turned into fully
			// qualified form, because the debug data names classes by their full names.
			for (int i=0; i<params.length; i++) params[i] = qualify(params[i], context);
			return new String(
				Signature.createMethodSignature(
					params,
					qualify(
						Signature.getReturnType(sig),
						context
					)
				)
			).replace('.', '/');
		} catch (JavaModelException ex) {
			return null;
		}
	}
	
	private static char[] qualify(char[] param, IType context) {
		//check for array wrappers and strip
		int arrct = Signature.getArrayCount(param);
		char[] etype = Signature.getElementType(param);
		
		//the base type is a Q (unresolved class)?
		if (etype[0]=='Q') {
			//attempt to find the class
			try {
				// This strips the leading 'Q' and the trailing ';', so QString; becomes String.
				String sig = new String(etype, 1, etype.length-2);
				String[][] resolved = context.resolveType(sig);
				if (resolved == null || resolved.length <= 0) return param;
				// The array depth that was stripped above is put back onto the resolved type.
				return Signature.createArraySignature(
					Signature.createCharArrayTypeSignature(
						Signature.toQualifiedName(new char[][] {
							resolved[0][0].toCharArray(),
							resolved[0][1].toCharArray()
						}),
						true
					),
					arrct
				);
			} catch (JavaModelException ex) {
				return param;
			}
		}
		
		//does not need to be qualified
		return param;
	}
	
	private static String titlify(Lookup.Method method) {
		return UIUtil.msg(
			"views.bytecodes.methodTitle", //$NON-NLS-1$
			Signature.toString(method.sig, method.name, null, false, true),
			Integer.toString(method.body_size)
		);
	}
}
