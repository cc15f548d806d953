/*
 * Turns an Assembly into text files of assembly directives, one per package, and writes them to
 * disk. writeTo builds a shared header, and only the first package taken from the map gets the
 * .requires line and, when it belongs to no class, the initializer. toText then lays out classes
 * before interfaces: classToText renders fields and methods, and codeToString renders each method
 * body. Source locations go through FileLineMap whenever its fileHash is set; otherwise raw file
 * names and line info are printed. Lines end with CRLF, and columns are aligned by tabsTo using
 * tab stops every eight characters.
 */
package com.ibm.bluez.mZc;

import com.ibm.bluez.mZc.code.Instruction;
import com.ibm.bluez.mZc.code.LabelInst;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public abstract class AssemblySerializer {

    /**
     * Writes each map value to targetDir/key+extension in UTF-8, creating the directory first, and
     * closes each writer in finally even if the write fails. An IOException is printed and stops
     * the remaining files instead of propagating.
     */
    public static void writeFiles(Map<String, String> files, String targetDir, String extension) {
	File dir = new File(targetDir);
	
	// Throws only when the path is not an existing directory and mkdirs also returns false, for
	// example when a plain file occupies the path.
	if (!(dir.exists() && dir.isDirectory()) && !dir.mkdirs()) {
		    throw new IllegalStateException("Unable to find or create directory " + targetDir);
	}
	
	try {
	    for (Map.Entry<String, String> entry : files.entrySet()) {
		Writer out = new BufferedWriter(
			new OutputStreamWriter(new FileOutputStream(dir.getPath() + "/" +
				entry.getKey() + extension), "UTF-8"));
		try {
		    out.write(entry.getValue());
		} finally {
		    out.close();
		}
	    }
	} catch (IOException ex) {
	    ex.printStackTrace();
	}	
    }
    
    public static void writeTo(Assembly assembly, String targetDir) {
    	Map<String, String> silCode = new HashMap<String, String>();
    	// first is true only for the first package in the map's iteration order, so that package
    	// alone gets the .requires line and may receive an initializer that belongs to no class.
    	boolean first = true;
	String commonHeader = getCommonHeader(assembly);
	for (Map.Entry<String,ArrayList<Clazz>> entry : assembly.getPackages().entrySet()) {						
		String initializerText = getInitializerText(assembly, entry.getKey(), first);
		String requires = first? getRequires(assembly) : "";
		
		String text = toText(commonHeader + requires, entry.getKey(), entry.getValue(), initializerText);
		silCode.put(entry.getKey(), text);
		first = false;
	}    	
    	// Each package ends up as <package>.sil under targetDir.
    	writeFiles(silCode, targetDir, ".sil");
    }
    
	/**
	 * Returns the initializer as text when it does something and either belongs to a class in
	 * packageName or has no class while addToThis is set; otherwise it returns an empty string.
	 */
	public static String getInitializerText(Assembly assembly,
			String packageName, boolean addToThis) {
		MethodMember initializer = assembly.getInitializer();
		if (!initializer.doNothing() && (initializer.getClazz()!=null || addToThis)
				&&
			( initializer.getClazz()==null || packageName.equals(initializer.getClazz().getType().getPackageName())) ) {				
							
				// The class name passed on is the assembly name stripped of everything but
				// letters, digits and underscore, so my-asm.v1 becomes myasmv1; withTabs is false,
				// so no leading tab is written.
				String cuid = assembly.getName().replaceAll("[^a-zA-Z0-9_]", "");
				return AssemblySerializer.methodToText(initializer, true, cuid, false);
			}
		return "";
	}
    
	public static String getCommonHeader(Assembly assembly) {
		StringBuilder header = new StringBuilder();		
		header.append("; -*- asm -*-\r\n");		
		header.append(".sil-version 2.0\r\n");
		header.append(".assembly ").append(assembly.getName()).append("\r\n");
		return header.toString();
	}   
	
    /**
     * Puts every used assembly other than this one on a single .requires line, or returns an empty
     * string when none remain.
     */
    public static String getRequires(Assembly assembly) {
		StringBuilder sb = new StringBuilder();
		Set<String> requires = getRequires();
		requires.remove(assembly.getName());
		if (requires.size()>0) {
			sb.append(".requires");
			for (String aname : requires) {				 
				sb.append(" ").append(aname);
			}
			sb.append("\r\n");
		}
		return sb.toString();
    }
    
    /**
     * Collects the names of assemblies used by the Repository singleton, skipping names that match
     * csharp-aux-<digits>.<digits> and two hard-coded core names; the HashSet drops duplicates and
     * gives no fixed order.
     */
    private static Set<String> getRequires() {
    	Set<String> requires = new HashSet<String>();
    	for (Assembly assembly : Repository.instance.getUsedAssemblies()) {
    		if (!assembly.getName().matches("csharp-aux-\\d+.\\d+") )
    			requires.add(assembly.getName());    			
    	}    	
    	requires.remove("mscorlib");
    	requires.remove("system");
    	return requires;
    }

    /**
     * Builds a package file in a fixed order: header, .namespace line, classes, interfaces,
     * initializer text, then .end.
     */
    public static String toText(String header, String pkg, List<Clazz> classes, String init) {
        StringBuilder sb = new StringBuilder(header);
        sb.append(".namespace ").append(pkg).append("\r\n");        
        sb.append(getClasses(classes));
        sb.append(getInterfaces(classes));
        sb.append(init).append("\r\n");
        sb.append(".end\r\n");
        return sb.toString();
    }
        
    /**
     * Pairs an object with an int sort key; compareTo subtracts the keys, which here are only 0 or
     * 1, so the subtraction cannot overflow.
     */
    private static class ValuedObject <T> implements Comparable<ValuedObject<T>> {
    	private final int value;
    	private final T object;
    	private ValuedObject(int value, T object) {
    		this.value = value;
    		this.object = object;
    	}
    	public int compareTo(ValuedObject<T> o) {
    		return value - o.value;
    	}
    }
            
    /**
     * Public non-interface classes get key 0 and the rest key 1, so the stable sort puts public
     * classes first while each group keeps its input order.
     */
    private static String getClasses(List<Clazz> classes) {
    	List<ValuedObject<Clazz>> values = new ArrayList<ValuedObject<Clazz>>();
    	for (Clazz clazz : classes) {
    		if (!clazz.isInterface())
    			values.add(new ValuedObject<Clazz>(clazz.isPublic()? 0: 1, clazz));
    	}
    	Collections.sort(values);
	    StringBuilder sb = new StringBuilder();
	    for (ValuedObject<Clazz> v: values) {
		    Clazz clazz = v.object;
			// Only visible classes are emitted, and a [Deprecated] marker on its own line precedes
			// the class text.
			if (clazz.isVisible()) {
			    if (clazz.findAttribute("DEPSOLETE") != null) {
				sb.append("\r\n[Deprecated]");
			    }
			    sb.append(classToText(clazz)).append("\r\n");
			}
		}
		return sb.toString();
    }

    /**
     * Uses the same public-first ordering as getClasses but for interfaces, and applies no
     * visibility filter.
     */
    private static String getInterfaces(List<Clazz> classes) {
    	List<ValuedObject<Clazz>> values = new ArrayList<ValuedObject<Clazz>>();
    	for (Clazz clazz : classes) {
    		if (clazz.isInterface())
    			values.add(new ValuedObject<Clazz>(clazz.isPublic()? 0: 1, clazz));
    	}
    	Collections.sort(values);
	    StringBuilder sb = new StringBuilder();
	    for (ValuedObject<Clazz> v: values) {
		    Clazz clazz = v.object;
			sb.append(intfToText(clazz)).append("\r\n");		    
		}
		return sb.toString();
    }   
    
    /**
     * Delegates are handed to delegateToText. Any other class gets a .class header with an
     * optional #slot, access words and short name, a source comment, .super and .intfs lines, then
     * its fields and methods, closed by .end.
     */
    private static String classToText(Clazz clazz) {        
        if (clazz.isDelegate()) {
            return delegateToText(clazz);
        }

        StringBuilder sb = new StringBuilder();

        sb.append("\r\n").append(getDoc(clazz.getDoc(), ""));
        sb.append(".class");
        Attribute slot = clazz.findAttribute("Slot");
        if (slot != null) {
            sb.append("#").append(slot.value());
        }
        sb.append(" ").append(clazzAccessToString(clazz)).append(clazz.getType().getShortName());
        
		sb.append(" ;; "); 
		// With fileHash set, the file name and the class's source line are mapped through
		// FileLineMap; otherwise the plain source file name is written.
		if (FileLineMap.fileLineMap.fileHash!=null) {
			sb.append( FileLineMap.fileLineMap.mapSourceFile(clazz.getSourceFile(), clazz.sourceLine) ); 
		} else {
			 sb.append( clazz.getSourceFile() ); 
		}

        // No .super line is written for a missing or root superclass, nor for the
        // MOTE_RUNTIME_EXCEPTION type itself.
        if (clazz.getSuper() != null && !clazz.getSuper().isRoot() && !clazz.getType().equals(ClazzType.MOTE_RUNTIME_EXCEPTION)) {
            sb.append("\r\n    .super ").append(clazz.getSuper().getClazzName());
        }

        if (clazz.getInterfaces().length > 0) {
            sb.append("\r\n    .intfs");
            boolean first = true;
            for (ClazzType intf : clazz.getInterfaces()) {
                // first picks a space before the first name and a comma before each later one, so
                // interfaces A and B give .intfs A, B.
                sb.append(first ? " " : ", ").append(intf.getClazzName());
                first = false;
            }
        }

        if (clazz.getFields().size() > 0) {
            sb.append("\r\n");
        }


        for (FieldMember field : clazz.getFields()) {
            if (field.findAttribute("DEPSOLETE") != null) {
                sb.append("\r\n\t[Deprecated]");
            }
            if (field.getSignature() instanceof ArrayType.Implicit) {
                sb.append("\r\n\t[DIBox]");
            }
            sb.append("\r\n").append(getDoc(field.getDoc(), "\t")).append("\t.field");

            slot = field.findAttribute("Slot");
            if (slot != null) {
                sb.append("#").append(slot.value());
            }
            Attribute attribute = field.findAttribute("Signature");
            // A Signature attribute overrides the field's declared signature when its type is
            // printed.
            Type type = attribute == null ? field.getSignature() : (Type) attribute.value();
            sb.append(" ").append(fieldAccessToString(field)).append(type).append(" ").append(field.getName());
            attribute = field.findAttribute("ConstantValue");
            // ConstantValue follows a comma, so a field x with value 5 ends in x,5.
            if (attribute != null) {
                sb.append(',').append(attribute.value());
            }
        }

        if (clazz.getMethods().size() > 0) {
            sb.append("\r\n");
        }

        for (MethodMember method : clazz.getMethods()) {
            if (method.isConstructor() && method.isStatic()) {//skip static constructors
                continue;
            }
            sb.append(methodToText(method));
        }

        sb.append("\r\n.end");
        return sb.toString();
    }

    /**
     * Renders a delegate as one .delegate line using the signature of its single method that is
     * neither a constructor nor named like the class. A second such method, or none at all, throws
     * NotSupportedException.
     */
    private static String delegateToText(Clazz clazz) {
        StringBuilder sb = new StringBuilder();
        
        Attribute attribute = clazz.findAttribute("DEPSOLETE");
        if (attribute != null) {
            sb.append("\r\n[Deprecated]");
        }

        sb.append("\r\n").append(getDoc(clazz.getDoc(), ""));
        sb.append(".delegate ");
        if (clazz.isPublic()) {
            sb.append("public ");
        }

        sb.append(clazz.getType().getShortName());

        MethodMember invoke = null;
        for (MethodMember mm : clazz.getMethods()) {
            if (!mm.isConstructor() && !mm.getName().equals(clazz.getType().getShortName())) {
                if (invoke != null) {
                    throw new NotSupportedException("Delegate class has unexpected method: " + mm.fullyQualified());
                }
                invoke = mm;
            }
        }
        if (invoke == null) {
            throw new NotSupportedException("Delegate class does not have invoke method: " + clazz.getType().getClazzName());
        }
        sb.append(invoke.getSignature());
        return sb.toString();
    }

    /**
     * Tests the access bits against a fixed list (public only, for interfaces) and writes each set
     * flag's text followed by a space, so the result is either empty or ends in a space ready for
     * the name.
     */
    private static String clazzAccessToString(Clazz clazz) {
        StringBuilder sb = new StringBuilder();
        int access = clazz.getAccess();
        ClazzAccess[] all;
        if (clazz.isInterface()) {
            all = new ClazzAccess[] {ClazzAccess.ACC_PUBLIC};
        } else {
            all = new ClazzAccess[] {ClazzAccess.ACC_PUBLIC, ClazzAccess.ACC_PROTECTED, ClazzAccess.ACC_FINAL, ClazzAccess.ACC_ABSTRACT};
        }
        for (ClazzAccess a : all)  {
            if ((access & a.getValue()) != 0) {
                sb.append(a.getTextRepresentation()).append(' ');
            }
        }
        return sb.toString();
    }

    /**
     * Applies the same bit test to fields, in the order public, protected, private, static, final.
     */
    private static String fieldAccessToString(FieldMember field) {
        StringBuilder sb = new StringBuilder();
        int access = field.getAccess();
        MemberAccess[] all = new MemberAccess[] {MemberAccess.ACC_PUBLIC, MemberAccess.ACC_PROTECTED, MemberAccess.ACC_PRIVATE, MemberAccess.ACC_STATIC, MemberAccess.ACC_FINAL};
        for (MemberAccess a : all)  {
            if ((access & a.getValue()) != 0) {
                sb.append(a.getTextRepresentation()).append(' ');
            }
        }
        return sb.toString();
    }

    /**
     * These are the flag lists per method kind: constructors print only visibility, interface
     * methods only final, native and override, and all other methods the full list.
     */
    private static final MemberAccess[] forCtor = {MemberAccess.ACC_PUBLIC, MemberAccess.ACC_PROTECTED, MemberAccess.ACC_PRIVATE};
    private static final MemberAccess[] forIntf = {MemberAccess.ACC_FINAL, MemberAccess.ACC_NATIVE, MemberAccess.ACC_OVERRIDE};
    private static final MemberAccess[] forRest = {MemberAccess.ACC_PUBLIC, MemberAccess.ACC_PROTECTED, MemberAccess.ACC_PRIVATE, MemberAccess.ACC_ABSTRACT, MemberAccess.ACC_STATIC, MemberAccess.ACC_FINAL, MemberAccess.ACC_NATIVE, MemberAccess.ACC_OVERRIDE};


    private static String methodAccessToString(MethodMember method) {
        return MemberAccess.flagsToString(method.getAccess(), method.isConstructor()? forCtor: (method.getClazz().isInterface()? forIntf: forRest));
    }

    private static  String methodToText(MethodMember method) {
        // Bodies are printed only for methods that are neither abstract nor native and whose class
        // is not an interface; a tab lead is always used here.
        return methodToText(method, !method.getClazz().isInterface() && !method.isNative() && !method.isAbstract(),
                method.getClazz().getType().getShortName(), true);
    }

    /**
     * Turns doc text into comment lines that start with lead plus ;;!, replacing each line break
     * and the spaces or tabs after it with a new prefixed line; null or empty docs give an empty
     * string. For example, a tab lead and a\n  b give <tab>;;! a, a newline, then <tab>;;! b
     * followed by CRLF.
     */
    private static String getDoc(String doc, String lead) {
	if (doc == null || "".equals(doc)) {
	    return "";
	}

	doc = doc.trim();
	String tab = lead + ";;! ";
	doc = tab + doc;
	doc = doc.replaceAll("\r*\n[ \\t]*", "\n" + tab);
	return doc + "\r\n";
    }

    private static String methodToText(MethodMember method, boolean withCode, String className, boolean withTabs) {
	StringBuilder sb = new StringBuilder();

	String methodName = method.getName();
	String instruction = ".method";
	// Constructors print as .init under className; other methods print as .method with their own
	// name.
	if (method.isConstructor()) {
	    methodName = className;
	    instruction = ".init";
	}

	String lead = withTabs? "\t": "";
	sb.append("\r\n\r\n").append(getDoc(method.getDoc(), lead));

	if (method.findAttribute("DEPSOLETE") != null) {
	    sb.append(lead).append("[Deprecated]\r\n");
	}

	StringBuilder gettingSb = new StringBuilder();
	gettingSb.append(lead).append(instruction);
	Attribute attribute = method.findAttribute("Slot");
	if (attribute != null) {
	    gettingSb.append("#").append(attribute.value());
	}
	gettingSb.append(" ").append(methodAccessToString(method));

	attribute = method.findAttribute("Signature");
	MethodType type = attribute == null ? method.getSignature() : (MethodType) attribute.value();
	gettingSb.append(methodName);
	// .method uses the signature string with argument names. The .init branch prints the chosen
	// MethodType, which comes from the Signature attribute when present, with toString(false) for
	// constructors.
	if (".method".equals(instruction)) {
	    gettingSb.append(method.getSignatureStringWithNames());
	} else {
		if (method.isConstructor())
			gettingSb.append(type.toString(false));
		else gettingSb.append(type.toString(true));
	}

	attribute = method.findAttribute("SourceFile");
	if (attribute != null) {
    	// tabsTo(11, ...) pads the header toward column 88 before the source comment. With
    	// fileHash set, the method must also have a LineNumber attribute, because its value is
    	// read without a null check.
    	if (FileLineMap.fileLineMap.fileHash!=null) 
    		gettingSb.append(tabsTo(11,gettingSb)).append(" ;; ").append(FileLineMap.fileLineMap.mapSourceFile((String) attribute.value(), (String) method.findAttribute("LineNumber").value()));
    	else
    		gettingSb.append(tabsTo(11,gettingSb)).append(" ;; ").append((String) attribute.value());
	}

	sb.append(gettingSb);

	Attribute.Exceptions ex = (Attribute.Exceptions) method.findAttribute("Exceptions");
	if (ex != null) {
	    sb.append("\r\n\t\t.excpt ");
	    ClazzType[] types = ex.getTypes();
	    // All exception names but the last are followed by a comma, and the last is written alone,
	    // so A and B give .excpt A,B.
	    for (int i = 0; i < types.length - 1; i++) {
		sb.append(types[i].getClazzName()).append(',');
	    }
	    sb.append(types[types.length - 1].getClazzName());

	}

	if (withCode) {
	    // The body is followed by the lead and .end, which closes the method.
	    sb.append(codeToString(method, method.getCode())).append(lead).append(".end");
	}
	return sb.toString();
    }

    /**
     * Prints the stack and local limits, then one line per instruction with an optional label,
     * padding, the line-number comment and the stack state after it. instNum counts every list
     * item consumed, labels included, and indexes the per-position attributes, locals and stack
     * states.
     */
    private static String codeToString(MethodMember method, List<Instruction> instructions) {
	StringBuilder sb = new StringBuilder();
	//stack
	sb.append("\r\n\t\t\t.limit stack,").append(method.getMaxStack());

	//locals
	sb.append("\r\n\t\t\t.limit local,").append(method.getLocalSlotsLimit());
	sb.append("\r\n\r\n");

	Set<TryCatchBlock> caughts = new HashSet<TryCatchBlock>();
	int instNum = 0;

	// Local-variable attributes for position 0 are printed before any instruction.
	for (Attribute att : method.getLocalVarAttrs(instNum))  {
		sb.append(tabsTo(3, "")).append(att).append("\r\n");
	    }
	
	for (ListIterator<Instruction> iter = instructions.listIterator(); iter.hasNext();) {
	    Instruction inst = iter.next();

	    //catch handlers starting at this label
	    if (inst instanceof LabelInst) {
		// Each try-catch block whose handler is this label is printed before the label itself.
		for (TryCatchBlock block : method.getCatchers()) {
		    if (block.getHandler().equals((LabelInst) inst)) {
			sb.append("\t").append(block).append("\r\n");
			caughts.add(block);
		    }
		}
	    }

	    //adjust instruction if label followed
	    String lineNumbersString = null;
	    // A label is joined with the next item on one line. When that item is also a label, only
	    // the first label is printed and the iterator steps back so the next pass sees the second
	    // one. Otherwise instNum moves past the label, the locals at the instruction's position
	    // are printed, and the label is followed by padding to column 24 and the instruction.
	    if (inst instanceof LabelInst && iter.hasNext()) {
		LabelInst li = (LabelInst) inst;

		String instStr = tabsTo(3, li);

		inst = iter.next();
		if (inst instanceof LabelInst) {
			sb.append(li);
			iter.previous();
			sb.append(tabsTo(3, ""));
		} else {
			// Line info is taken at the label's position, before instNum moves on to the
			// instruction.
			lineNumbersString = getLineNumberInfo(method, instNum);
			instNum++;
			
			for (Attribute att : method.getLocalVarAttrs(instNum))  {
				sb.append(tabsTo(3, "")).append(att).append("\r\n");
			    }
			
			sb.append(li);
			sb.append(instStr).append(inst);
		}
	    } else {
		if (inst instanceof LabelInst) {
		    sb.append(inst).append(tabsTo(3, ""));
		} else {
		    sb.append(tabsTo(3, "")).append(inst);
		}
	    }

	    // The padding toward column 64 is measured from the width of inst's own text only.
	    sb.append(tabsTo(8, inst));

	    if (lineNumbersString == null) {
	    	lineNumbersString = getLineNumberInfoNotNull(method, instNum);		
	    }
	    
	    String lineNumbersStringNew = lineNumbersString;
	    // With fileHash set, the leading " ;; " (four characters) is cut off and the rest is
	    // mapped through FileLineMap; otherwise a space is appended.
	    if (FileLineMap.fileLineMap.fileHash!=null) {
	    	lineNumbersStringNew = ";; " + FileLineMap.fileLineMap.mapLineNumber(lineNumbersString.substring(4).trim());
	    } else {
	    	lineNumbersStringNew = lineNumbersString + " ";
	    }

	    // The stack state after this position is printed with its spaces removed.
	    sb.append(lineNumbersStringNew).append(tabsTo(2, lineNumbersStringNew)).append(method.getStackAfter(instNum).toString().replace(" ", ""));
	    
	    sb.append("\r\n");
	    instNum++;
	    // Locals for the next position are printed after each line, so they appear just before the
	    // item they belong to.
	    for (Attribute att : method.getLocalVarAttrs(instNum))  {
			sb.append(tabsTo(3, "")).append(att).append("\r\n");
	    }		    
	}
	return sb.toString();
    }

    private static String getLineNumberInfoNotNull(MethodMember method, int instNum) {
	String result = getLineNumberInfo(method, instNum);
	return result == null ? " ;; " : result;
    }

    private static String getLineNumberInfo(MethodMember method, int instNum) {
	Attribute lineNumberAttr = method.getInstructionAttr(instNum, "LineNumber");
	if (lineNumberAttr == null) {
	    return null;
	}
	Attribute srcAttr = method.getInstructionAttr(instNum, "SourceFile");
	return " ;; " + lineNumberAttr + (srcAttr==null? "": " " + srcAttr + " " );
    }

    /**
     * Returns enough tabs to reach column tabsTo*8 from the text's width, and never a negative
     * count; for example, text 10 wide with tabsTo 3 gets 3-1=2 tabs, landing on column 24.
     */
    private static String tabsTo(int tabsTo, Object instStr) {
	char[] tabs = new char[Math.max(0, tabsTo - width(instStr.toString())/8)];
	Arrays.fill(tabs, '\t');
	return new String(tabs);
    }

    /**
     * Measures display width with tab stops every eight columns, so ab\t is 8 wide and abcdefgh\t
     * is 16.
     */
    private static int width(String s) {
	int width = 0;
	for (char c : s.toCharArray()) {
	    width += (c == '\t') ? (8-width%8) : 1;
	}
	return width;
    }


    /**
     * Interfaces print access words and short name, a .intfs line, their fields, and then their
     * methods without bodies, closed by .end.
     */
    private static String intfToText(Clazz clazz) {
       StringBuilder sb = new StringBuilder();

	if(clazz.findAttribute("DEPSOLETE")!=null) sb.append("\t[Deprecated]\r\n");	         
        sb.append("\r\n.interface ").append(clazzAccessToString(clazz)).append(clazz.getType().getShortName());
        
        List<ClazzType> interfaces = new ArrayList<ClazzType>(Arrays.asList(clazz.getInterfaces()));
        if (clazz.getSuper() != null && !clazz.getSuper().isRoot()) {
        	interfaces.add(clazz.getSuper());
        }
        // The check uses the combined list, so a non-root super is listed even when no
        // interface is declared.
        if (interfaces.size() > 0) {
            sb.append("\r\n    .intfs");
            boolean first = true;
            for (ClazzType intf : interfaces) {
                sb.append(first ? " " : ", ").append(intf.getClazzName());
                first = false;
            }
        }        
        for (FieldMember fm : clazz.getFields()) {
		// Primitive fields print as a dot plus the lowercased type name, and other fields as .type
		// followed by the signature, then the field name.
		sb.append("\r\n    ").append(fm.signature.isPrimitive() ? "." + fm.signature.toString().toLowerCase() : (".type " + fm.signature)).append(' ').append(fm.getName());            
        }  
        
        for (MethodMember method : clazz.getMethods()) {            
            sb.append(methodToText(method));
        }
        
        sb.append("\r\n.end");
        return sb.toString();
    }

}
