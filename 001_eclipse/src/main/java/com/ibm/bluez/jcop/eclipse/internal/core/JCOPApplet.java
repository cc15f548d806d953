/*
 * Represents one applet type in a compilation unit and keeps its AID consistent with the project's
 * AID manager and the saved memento. The constructor starts with the AID the model has scheduled,
 * and a stored memento AID may then replace it. Changing the AID moves its registration, requests
 * a save, touches the resource and fires an event. During a move, the old applet stores itself
 * under a key built from the destination, and the new applet reads that same key to take over the
 * AID.
 */
package com.ibm.bluez.jcop.eclipse.internal.core;

import com.ibm.bluez.jcop.eclipse.core.IAID;
import com.ibm.bluez.jcop.eclipse.core.IJCOPApplet;
import com.ibm.bluez.jcop.eclipse.core.IJCOPElement;
import com.ibm.bluez.jcop.eclipse.core.JCOPElementChangedEvent;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaElementDelta;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;

public class JCOPApplet extends JCOPElement implements IJCOPApplet {

	protected final IType jtype;
	
	private IAID aid;
	
	public JCOPApplet( JCOPCompilationUnit parent, IType jtype, JCOPMemento memento ) {
		super(parent);
		this.jtype = jtype;
		// The model's scheduled AID is the default, and buildModel may replace it.
		aid = model.getScheduledAID(this, jtype);
		buildModel(memento);
	}

	protected void buildModel(JCOPMemento memento) {
		// *** LOAD PRE-RELOAD DATA ***
		if( memento != null ) {
			JCOPMemento aidchild = memento.getChild(IMementoConstants.TYPE_AID, IMementoConstants.ID_APPLET);
			if( aidchild != null ) {
				String aidstring = aidchild.getTextData();
				if( aidstring != null ) {
					aid = new AID(aidstring);
					// Registers with the same argument 2 that setAID uses when it removes and
					// inserts, so a later change finds this entry.
					project.aidmanager.insertAid(aid, this, 2);
				}
			}
		}
	}

	public int getType() {
		return TYPE_APPLET; // applet
	}

	public IJavaElement getJavaElement() {
		return jtype;
	}

	public String getElementName() {
		return jtype.getElementName();
	}

	protected void commit( JCOPMemento memento, IProgressMonitor monitor ) {
		// A null AID is written as empty text, so the AID child is written on every commit.
		memento.createChild(IMementoConstants.TYPE_AID, IMementoConstants.ID_APPLET)
			.putTextData(aid==null?"":aid.getString())
		;
	}

	public IAID getAID() {
		return aid;
	}

	public void setAID(IAID aid, IProgressMonitor monitor) {
		IAID old = this.aid;
		this.aid = aid;
		// An unchanged AID causes no re-registration, save, touch or event.
		if( !Helpers.equals(aid,old) ) {
			project.aidmanager.removeAid(old, this, 2);
			project.aidmanager.insertAid(aid, this, 2);
			requestSave(monitor);
			touch(monitor);
			model.fireEvent(new JCOPElementChangedEvent(this));
		}
	}

	/**
	 * Returns every affected child. An applet has no JCOP children, so the base elementChanged
	 * forwards none of them.
	 */
	protected IJavaElementDelta[] handleElementChanged(IJavaElementDelta delta, JCOPElement.Context context) {
		/* - elements oriented - applet has no children
		 * if element's children have experienced an event of interest,
		 * 	add the delta to the list of deltas to return
		 */
		return delta.getAffectedChildren();
	}
	
	protected void doPrepMove( JCOPElement.Context context ) {
		// Only a real move, with both ends set, stores this applet under its key.
		if( context.movedToElement != null && context.movedFromElement != null )
			context.movemap.put(getKey(context), this);
	}
	protected void doFinishMove( JCOPElement.Context context ) {
		if( context.movedToElement != null && context.movedFromElement != null ) {
			IJCOPElement jcel = (IJCOPElement)context.movemap.get(getKey(context));
			// Copies the AID of the applet that prepMove stored under the same key, passing a null
			// monitor.
			if( jcel.getType() == TYPE_APPLET ) setAID(((IJCOPApplet)jcel).getAID(), null);
		}
	}
	/**
	 * Builds a key that the old and the new applet compute the same way. Moved into package p as
	 * A, the key is p.A. Moved into project P from package p, it is P/p.A. Otherwise the simple
	 * name is used.
	 */
	private String getKey( JCOPElement.Context context ) {
		IJavaElement to = context.movedToElement;
		int type = to.getElementType();
		if( type == IJavaElement.COMPILATION_UNIT ) { // moved inside or to self
			// attempt to find old key from inside compilation unit
			IType[] types;
			try {
				types = ((ICompilationUnit)context.currentElement).getAllTypes();
			} catch (JavaModelException e) {
				types = new IType[0];
			}
			// Uses the type's position among currentElement's types. For example, the third type
			// with destination unit B.java gives B.java.2.
			for( int i=0; i<types.length; i++ ) {
				if( jtype.equals(types[i]) )
					return new StringBuffer().append(((ICompilationUnit)to).getElementName()).append('.').append(i).toString();
			}
		} else if( type == IJavaElement.PACKAGE_FRAGMENT ) { // moved to inside package fragment
			return new StringBuffer().append(to.getElementName()).append('.').append(jtype.getElementName()).toString();
		} else if( type == IJavaElement.JAVA_PROJECT ) { // moved to inside project
			IPackageFragment pf = (IPackageFragment)jtype.getAncestor(IJavaElement.PACKAGE_FRAGMENT);
			if( pf != null )
				return new StringBuffer()
					.append(to.getElementName())
					.append('/')
					.append(pf.getElementName())
					.append('.')
					.append(jtype.getElementName())
					.toString()
				;
		}
		// could not find a better key unique enough
		return jtype.getElementName();

	}
	
}
