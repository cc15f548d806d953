/*
 * Records a demo's card configuration as an ordered list of upload, install and delete steps. Each
 * call appends one step object with final fields, and getSpecs exposes the list read-only so
 * callers can walk the steps in the order they were requested.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.views.demo;

import com.ibm.bluez.jcop.eclipse.core.IAID;
import com.ibm.bluez.jcop.eclipse.demos.ICardConfigurationSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IPath;

/**
 * Specifies a card configuration for a demo.
 * <p><i>Platform Internal</i></p><br>
 */
public final class CardConfigSpec implements ICardConfigurationSpec {

	/**
	 * Holds Upload, Install and Delete entries in call order; duplicates are kept, so repeating a
	 * call adds another step.
	 */
	private final List specs;
	
	protected CardConfigSpec() {
	    specs = new ArrayList();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void upload(IPath capfile) {
	    specs.add( new Upload(capfile) );
	}
    
	/**
	 * {@inheritDoc}
	 */
	public void install(IAID pkgaid, IAID appaid, IAID instaid, byte[] instdata) {
	    specs.add( new Install(pkgaid, appaid, instaid, instdata));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void delete(IAID aid, boolean ignoreError) {
	    specs.add( new Delete(aid, ignoreError) );
	}

    protected List getSpecs() {
        // Returns a read-only view rather than a copy, so steps added by later calls still show
        // through it.
        return Collections.unmodifiableList(specs);
    }
	
	/**
	 * Step classes have private constructors, so only CardConfigSpec creates them; readers just
	 * use the public fields.
	 */
	public class Upload {

	    public final IPath capfile;
	    
	    private Upload(IPath capfile) {
	        this.capfile = capfile;
	    }
	    
	}
	
	public class Install {

	    public final IAID pkgaid;
	    public final IAID appaid;
	    public final IAID instaid;
	    public final byte[] instdata;
	    
	    private Install(IAID pkgaid, IAID appaid, IAID instaid, byte[] instdata) {
	        this.pkgaid = pkgaid;
	        this.appaid = appaid;
	        this.instaid = instaid;
	        this.instdata = instdata;
	    }
	    
	}
	
	public class Delete {
	    
	    public final IAID aid;
	    public final boolean ignoreError;
	    
	    private Delete(IAID aid, boolean ignoreError) {
	        this.aid = aid;
	        this.ignoreError = ignoreError;
	    }
	    
	}
	
}
