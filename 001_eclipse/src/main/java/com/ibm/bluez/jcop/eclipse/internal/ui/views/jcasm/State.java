/*
 * Holds the assembly view's selection and result state in three levels: package (CAP file, debug
 * component, package lookup), source file, and method with its assembly text. Each valid* check
 * tests one level's required fields, each clear* method nulls the same level, and valid() is true
 * only when all three levels pass.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.views.jcasm;

import com.ibm.bluez.jcop.eclipse.internal.cap.CapFile;
import com.ibm.bluez.jcop.eclipse.internal.cap.DebugComponent;

public class State {
    public String error;

    public boolean changed;
    public boolean methodChanged;
    public boolean lineChanged;

    public int[] lineOffsets;
    public boolean[] isBytecode;

    public CapFile capFile;
    public DebugComponent debugInfo;


    public Lookup.Package lupPackage;
    public Lookup.SourceFile lupSourceFile;
    public Lookup.Method lupMethod;
    public Lookup.SourceLine lupSourceLine;

    public boolean direct;

    public String assembly;

    public boolean validPackage()
    {
	if (capFile == null || debugInfo == null || lupPackage == null) {
	    return false;
	} else {
	    return true;
	}
    }
    
    public boolean validFile()
    {
	if (lupSourceFile == null) {
	    return false;
	} else {
	    return true;
	}
    }

    public boolean validLine()
    {
	// lupSourceLine is not checked here, so a line counts as valid once a method and assembly text
	// exist.
	if (lupMethod == null || assembly == null) {
	    return false;
	} else {
	    return true;
	}
    }

    public boolean valid()
    {
	if (!validPackage() || !validFile() || !validLine()) {
	    return false;
	} else {
	    return true;
	}
    }
    
    public void clearPackage()
    {
	capFile = null;
	debugInfo = null;
	lupPackage = null;
    }

    public void clearFile()
    {
	lupSourceFile = null;
    }

    public void clearLine()
    {
	lupMethod = null;
	lupSourceLine = null;
	// direct is reset along with the line fields, so a cleared line never keeps the previous flag.
	direct = false;
	assembly = null;
    }

}
