/*
 * Wraps a Java compilation unit and keeps one JCOPApplet child, keyed by IType, for each concrete
 * class that extends javacard.framework.Applet. Children are built from the unit's types at
 * construction, each restoring state from the memento child with its simple name. Java model
 * deltas keep the children current when types gain or lose that superclass, are added or are
 * removed. Each change in membership fires a change event for this unit.
 */
package com.ibm.bluez.jcop.eclipse.internal.core;

import com.ibm.bluez.jcop.eclipse.core.IJCOPApplet;
import com.ibm.bluez.jcop.eclipse.core.IJCOPCompilationUnit;
import com.ibm.bluez.jcop.eclipse.core.JCOPElementChangedEvent;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaElementDelta;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaModelException;

public class JCOPCompilationUnit extends JCOPElement implements IJCOPCompilationUnit {

	private ICompilationUnit junit;
	
	public JCOPCompilationUnit( JCOPPackage parent, ICompilationUnit junit, JCOPMemento memento ) {
		super(parent);
		this.junit = junit;
		buildModel(memento);
	}

	protected void buildModel(JCOPMemento memento) {
		IType[] types;
		try {
			types = junit.getAllTypes();
		} catch (JavaModelException e) {
			JCPlugin.log(e);
			// If the Java model fails, the unit is left with no applet children and the error is
			// only logged.
			return;
		}
		for( int i=0; i<types.length; i++ ) {
			IType type = types[i];
			if( isApplet(type) ) {
				// Each applet looks up its saved state by the type's simple name under the applet
				// memento type.
				children.put(type, new JCOPApplet(this, type, JCOPMemento.getChild(memento, IMementoConstants.TYPE_APPLET, type.getElementName(), true)));
			}
		}
	}
	
	private boolean isApplet( IType type ) {
		try {
			// Interfaces and abstract classes never count as applets.
			if( type.isClass() && !Flags.isAbstract(type.getFlags()) ) {
				ITypeHierarchy th = type.newSupertypeHierarchy(null);
				// The walk starts at the type itself, so a class whose own name is
				// javacard.framework.Applet also matches.
				for( IType suptype = type; suptype != null; suptype = th.getSuperclass(suptype) ) {
					if( "javacard.framework.Applet".equals(suptype.getFullyQualifiedName()) )
						return true;
				}
				return false;
			}
		} catch( JavaModelException e ) {
			JCPlugin.log(e);
		}
		return false;
	}
	
	protected void commit( JCOPMemento memento, IProgressMonitor monitor ) {
		// Saves each applet as a TYPE_APPLET child named by its simple name, which matches the
		// lookup in buildModel.
		commitKids(memento, IMementoConstants.TYPE_APPLET, monitor);
	}
	
	public int getType() {
		return TYPE_CUNIT; // compilation unit
	}

	public IJavaElement getJavaElement() {
		return junit;
	}

	public String getElementName() {
		return junit.getElementName();
	}

	public IJCOPApplet[] getApplets() {
		return (IJCOPApplet[])getChildren(IJCOPApplet.class);
	}

	protected IJavaElementDelta[] handleElementChanged(IJavaElementDelta delta, JCOPElement.Context context) {
		/* - elements oriented - can have Class children,
		 * if element's children have experienced an event of interest,
		 * 	add the delta to the list of deltas to return
		 */
		IJavaElementDelta[] deltas = delta.getAffectedChildren();
		for( int i=0; i<deltas.length; i++ ) {
			IJavaElement jel = deltas[i].getElement();
			if( jel.getElementType() == IJavaElement.TYPE ) {
				int flags;
				switch( deltas[i].getKind() ) {
				case IJavaElementDelta.CHANGED :
					flags = deltas[i].getFlags();
					// Only a supertype change can turn a type into an applet or stop it being one,
					// so other changes are ignored here.
					if((deltas[i].getFlags() & IJavaElementDelta.F_SUPER_TYPES) != 0) {
						if( isApplet((IType)jel) ) {
							if( !children.containsKey(jel) ) {
								children.put(jel, new JCOPApplet(this, (IType)jel, null));
								model.fireEvent(new JCOPElementChangedEvent(this));
							}
						} else {
							if( children.containsKey(jel) && !isApplet((IType)jel) ) {
								((JCOPElement)children.remove(jel)).destroy();
								model.fireEvent(new JCOPElementChangedEvent(this));
							}
						}
					}
					break;
				// An added type is registered only if it is an applet.
				case IJavaElementDelta.ADDED :
					if( !children.containsKey(jel) && isApplet((IType)jel) ) {
						children.put(jel, new JCOPApplet(this, (IType)jel, null));
						model.fireEvent(new JCOPElementChangedEvent(this));
					}
					break;
				case IJavaElementDelta.REMOVED :
					JCOPApplet jcapp = (JCOPApplet)children.get(jel);
					if( jcapp != null ) {
						children.remove(jel);
						flags = deltas[i].getFlags();
						if((flags & IJavaElementDelta.F_MOVED_TO) != 0)
							context.movemap.put(deltas[i].getMovedToElement(), jcapp);
						jcapp.destroy();
						model.fireEvent(new JCOPElementChangedEvent(this));
					}
					break;
				}
			}
		}
		// Returns all child deltas so elementChanged forwards each one to a matching applet child.
		return deltas;
	}

}
