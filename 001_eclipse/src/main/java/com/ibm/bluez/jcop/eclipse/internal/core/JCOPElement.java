/*
 * Base of the JCOP element tree. Each element holds its parent and its children keyed by Java
 * element, and finds its model and project by walking up the parents. Subclasses supply commit,
 * delta handling and optional hooks for move and destroy. The final methods here drive the
 * recursion: destroy and finishMove visit children first, prepMove visits the element first, and
 * elementChanged forwards the child deltas the element returns. Changes are persisted by
 * requesting a project save and touching the nearest underlying resource.
 */
package com.ibm.bluez.jcop.eclipse.internal.core;

import com.ibm.bluez.jcop.eclipse.core.IJCOPElement;
import com.ibm.bluez.jcop.eclipse.core.IJCOPModel;
import com.ibm.bluez.jcop.eclipse.core.IJCOPProject;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaElementDelta;
import org.eclipse.jdt.core.JavaCore;

public abstract class JCOPElement implements IJCOPElement {

	protected final JCOPModel model;
	protected final JCOPProject project;
	protected final JCOPElement parent;
	protected final Map children;

	private String id;
	
	protected JCOPElement( JCOPElement parent ) {
		this.parent = parent;
		// findModel and findProject call getType on this during super construction, so getType
		// must not rely on subclass fields. Each returns null if no element up the chain has the
		// type.
		this.model = findModel();
		this.project = findProject();
		this.children = new HashMap();
		this.id = null;
	}
	
	/**
	 * Joins the ancestors' names with '/'. For example, a unit A.java under parents named X and p
	 * gives X/p/A.java.
	 */
	private String computeId() {
		if( parent != null )
			return new StringBuffer()
				.append(parent.getId())
				.append('/')
				.append(getElementName())
				.toString()
			;
		else
			return getElementName();
	}
	
	public final String getId() {
		// Computed on the first call and cached for every later call.
		if( id == null )
			id = computeId();
		return id;
	}
	
	public boolean hasChildren() {
		return !children.isEmpty();
	}
	
	public final IJCOPElement getParent() {
		return parent;
	}
	
	public IJCOPElement getAncestor(int type) {
		IJCOPElement el = this;
		while( el != null && el.getType() != type ) el = el.getParent();
		return el; 
	}

	public IJCOPModel getJCOPModel() {
		return model;
	}

	public IJCOPProject getJCOPProject() {
		return project;
	}

	public final IJCOPElement[] getChildren() {
		return (IJCOPElement[])getChildren(IJCOPElement.class);
	}

	protected Object[] getChildren(Class clazz) {
		return Helpers.toArray(children.values(), clazz);
	}

	protected final IJCOPElement getChild(IJavaElement jel) {
		return (IJCOPElement)children.get(jel);
	}
	
	/**
	 * Adapts only to IJCOPElement and IJavaElement and returns null for any other class.
	 */
	public Object getAdapter(Class adapter) {
		if( adapter == IJCOPElement.class ) return this;
		if( adapter == IJavaElement.class ) return getJavaElement();
		return null;
	}

	/**
	 * One instance is shared across a change pass. movemap carries applets from prepMove or
	 * removal handling to finishMove, and the three element fields describe the current move.
	 */
	protected static class Context {
		public final HashMap movemap;
		public IJavaElement movedToElement, movedFromElement, currentElement;
		public Context() {
			movemap = new HashMap();
		}
	}

	protected abstract void commit( JCOPMemento toSave, IProgressMonitor monitor );

	protected final void destroy() {
		for( Iterator it = children.values().iterator(); it.hasNext(); )
			((JCOPElement)it.next()).destroy();
		doDestroy();
	}
	protected void doDestroy() {
	}
	
	protected final void prepMove( Context context ) {
		doPrepMove( context );
		for( Iterator it = children.values().iterator(); it.hasNext(); )
			((JCOPElement)it.next()).prepMove( context );
	}
	protected void doPrepMove( Context context ) {
	}

	protected final void finishMove( Context context ) {
		for( Iterator it = children.values().iterator(); it.hasNext(); )
			((JCOPElement)it.next()).finishMove(context);
		doFinishMove(context);
	}
	protected void doFinishMove( Context context ) {
	}

	/**
	 * Each child commits into a new memento child of the given type, named by the child's element
	 * name.
	 */
	protected final void commitKids( JCOPMemento memento, String type, IProgressMonitor monitor ) {
		JCOPElement el;
		for( Iterator it = children.values().iterator(); it.hasNext(); ) {
			el = (JCOPElement)it.next();
			el.commit(memento.createChild(type, el.getElementName()), monitor);
		}
	}
	
	protected void requestSave(IProgressMonitor monitor) {
		// Only an element under a project can request a save; one with no project throws.
		if( project != null )
			model.requestSave(project, monitor);
		else
			throw new UnsupportedOperationException();
	}

	protected abstract IJavaElementDelta[] handleElementChanged(IJavaElementDelta delta, Context context);

	protected final void elementChanged(IJavaElementDelta delta, Context context) {
		/* - elements oriented - can have children, handleElementChanged returns
		 * deltas for children that have experienced some event of interest (is in 'delta')
		 */
		IJavaElementDelta cdeltas[] = handleElementChanged(delta, context);
		if( children != null ) {
			JCOPElement jcel;
			for( int i=0; i<cdeltas.length; i++ ) {
				// Deltas for Java elements that have no JCOP child are ignored.
				jcel = (JCOPElement)children.get(cdeltas[i].getElement());
				if( jcel != null ) jcel.elementChanged(cdeltas[i], context);
			}
		}
	}

	private JCOPModel findModel() {
		JCOPElement el = this;
		while( el != null && el.getType() != TYPE_MODEL ) el = el.parent;
		return (JCOPModel)el;
	}
	private JCOPProject findProject() {
		JCOPElement el = this;
		while( el != null && el.getType() != TYPE_PROJECT ) el = el.parent;
		return (JCOPProject)el;
	}

	protected void touch( IProgressMonitor monitor )  {
		try {
			// Runs as one workspace operation; a CoreException is logged, not thrown.
			model.jmodel.getWorkspace().run(new TouchRunnable(this), monitor);
		} catch (CoreException e) {
			JCPlugin.log(e);
		}
	}
	
	private static class TouchRunnable implements IWorkspaceRunnable {
		private IJCOPElement el;
		public TouchRunnable( IJCOPElement el ) {
			this.el = el;
		}
		/**
		 * Touches the nearest element, going upward, that has an underlying resource; if none is
		 * found, nothing is touched. A touched folder or project reports no change, so the
		 * compilation units in it are touched: a package's own, all of a project's.
		 */
		public void run( final IProgressMonitor monitor ) throws CoreException {
			IResource res;
			while( el != null ) {
				if( (res = el.getJavaElement().getUnderlyingResource()) != null ) {
					res.accept( new IResourceVisitor() {
						public boolean visit( IResource r ) throws CoreException {
							if( JavaCore.create( r ) instanceof ICompilationUnit )
								r.touch( monitor );
							// Returning true lets the visit go down into members as far as the
							// chosen depth allows.
							return true;
						}
					}, res.getType() == IResource.FOLDER ? IResource.DEPTH_ONE : IResource.DEPTH_INFINITE, false );
					break;
				}
				el = el.getParent();
			}
		}
	}
	
	public String toString() {
		return new StringBuffer()
			.append("JCOP Element (")
			.append(typeToString(getType()))
			.append(") ")
			.append(getId())
			.toString()
		;
	}

	public void setOption(int option, int setting, IProgressMonitor monitor) {
		// Unless overridden, both option methods reject every option with
		// IllegalArgumentException.
		throw new IllegalArgumentException("This option is not applicable to this JCOP Element");
	}
	public int getOption(int option) {
		throw new IllegalArgumentException("This option is not applicable to this JCOP Element");
	}
	
	private static final String typeToString( int type ) {
		// Maps element type constants to the labels that toString prints; any other code gives
		// "unknown".
		switch( type ) {
		case TYPE_MODEL :
			return "model";
		case TYPE_PROJECT :
			return "project";
		case TYPE_PACKAGE :
			return "package";
		case TYPE_CUNIT :
			return "cunit";
		case TYPE_APPLET :
			return "applet";
		default :
			return "unknown";
		}
	}

}
