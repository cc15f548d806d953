/*
 * Turns an Assembly into a JSON-style document built through SON calls, then formats it as text or
 * writes it to a file. getText walks each package's classes. classToJson turns each class into
 * modifiers, supertypes, features and doc, and sends delegate classes to delegateToText. Doc
 * strings lose their ";;!" markers, and their tags (@param, @exception, @see, @super, @return,
 * @copyfromsuper, @seealso) are cut out by regex and moved into separate attributes. Every SON
 * setter's return value is reassigned and kept. getText also sets the static SON.STRICT flag to
 * false before formatting, which affects any later SON use.
 */
package com.ibm.bluez.mZc.stubs;

import com.ibm.bluez.mZc.Arg;
import com.ibm.bluez.mZc.Assembly;
import com.ibm.bluez.mZc.Attribute;
import com.ibm.bluez.mZc.Clazz;
import com.ibm.bluez.mZc.ClazzAccess;
import com.ibm.bluez.mZc.ClazzType;
import com.ibm.bluez.mZc.FieldMember;
import com.ibm.bluez.mZc.MemberAccess;
import com.ibm.bluez.mZc.MethodMember;
import com.ibm.bluez.mZc.NotSupportedException;
import com.ibm.bluez.mZc.SON;
import com.ibm.bluez.mZc.Type;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class AssemblyToJson {
			/**
			 * When the path ends in ".js", the JSON is prefixed with "var DOC=" so the file
			 * assigns it to a script variable. An IOException is printed and not rethrown.
			 */
			public static void write(Assembly assembly, String outputFile) {
				try {
					FileWriter out = new FileWriter(outputFile);
					if(outputFile.endsWith(".js")) {
						out.write("var DOC=\n");
					}
					out.write(getText(assembly));
					out.close();
				} catch(IOException ex) {
					ex.printStackTrace();
				}
			}
			
			public static String getText(Assembly assembly) {
				// The array is sized to the package count and filled in map iteration order by
				// index pi.
				Object jPackages = SON.newArray(assembly.getPackages().size());
				int pi = 0;
				for(Map.Entry<String, ArrayList<Clazz>>pkg: assembly.getPackages().entrySet()) {
					Object jElements = SON.newArray(pkg.getValue().size());
					int ci = 0;
					for(Clazz clazz: pkg.getValue()) {
						jElements = SON.setArraySlot(jElements, ci++, classToJson(clazz));
					}
					Object jPackage = SON.newObject("name", pkg.getKey(), "elements", jElements);
					jPackages = SON.setArraySlot(jPackages, pi++, jPackage);
				}
				// getName is read again after this call, so the short name and the major and minor
				// versions come from the state it leaves.
				assembly.setNameVersion(assembly.getName());
				String shortName = assembly.getName();
				// Only the text from the last hyphen on is removed, e.g. "core-1.2" gives "core"
				// and "a-b-3" gives "a-b".
				if(shortName.contains("-")) {
					shortName = shortName.substring(0, shortName.lastIndexOf('-'));
				}
				Object jAssembly = SON.newObject("name", shortName, "major", assembly.getMajorVersion(), "minor", assembly.getMinorVersion());
				// The "requires" attribute is left out entirely when the map is null.
				if(assembly.getRequires() != null) {
					jAssembly = SON.setAttribute(jAssembly, "requires", getRequires(assembly.getRequires()));
				}
				jAssembly = SON.setAttribute(jAssembly, "namespaces", jPackages);
					
				SON.STRICT = false;
				return SON.format(jAssembly, 2);
			}
			
			/**
			 * For each entry, the first list element becomes "file" and any further elements
			 * become "namespaces". For example, "base" mapped to ["base.js","x","y"] gives
			 * {assembly:"base", file:"base.js", namespaces:["x","y"]}. An empty list yields only
			 * the assembly name.
			 */
			private static Object getRequires(Map<String, List<String>> requires) {
				Object jReqs = SON.newArray(requires.size());
				int ri = 0;
				for(Map.Entry<String, List<String>> req: requires.entrySet()) {
					Object jObj = SON.newObject("assembly", req.getKey());
					int len = req.getValue().size();
					if(len > 0) {
						jObj = SON.setAttribute(jObj, "file", req.getValue().get(0));
						if(len > 1) {
							jObj = SON.setAttribute(jObj, "namespaces",  SON.newStringArray(req.getValue().subList(1, len).toArray(new String[len - 1])));
						}
					}
					jReqs = SON.setArraySlot(jReqs, ri++, jObj);
				}
				return jReqs;
			}
			private static Object classToJson(Clazz clazz)  {		
				if(clazz.isDelegate()) {
					return delegateToText(clazz);
				}
				String mods = clazzAccessToString(clazz);
				// A null supertype or one from java.lang comes back as null.
				String superClazz = convertClazzType(clazz.getSuper());
				
				Object jInterfaces = SON.newArray(clazz.getInterfaces().length);
				for(int i = 0; i < clazz.getInterfaces().length; i++) {
					jInterfaces = SON.setArraySlot(jInterfaces, i, convertClazzType(clazz.getInterfaces()[i]));
				}
				// The array is sized for every field and method, but only methods with access type
				// 0 are placed, packed from index 0 after the fields.
				Object jFeatures = SON.newArray(clazz.getFields().size()  + clazz.getMethods().size());
				int fi = 0;
				
				for(FieldMember f: clazz.getFields()) {
					Object jField = fieldToText(f);
					jFeatures = SON.setArraySlot(jFeatures, fi++, jField);
				}
				for(MethodMember m: clazz.getMethods()) {
					if(m.getAccessType() == 0) {
						Object jMember = methodToText(m, m.getDoc());
						jFeatures = SON.setArraySlot(jFeatures, fi++, jMember);
					}
				}
				// get_seeAlso rewrites this buffer in place without its @seealso tags, so it must
				// run before the doc is read at the next step.
				StringBuffer refinedDoc = new StringBuffer(clazz.getDoc());
				Object jSeeAlso = get_seeAlso(refinedDoc);
				
				Object o = SON.newObject("modifiers", mods, "name", clazz.getType().getShortName(), "superClass", superClazz, "interfaces", jInterfaces,
						"features", jFeatures, "doc", docToJson(refinedDoc.toString()), "seealso", jSeeAlso);
				
				return o;
			}
						
			/**
			 * Interfaces report only the public bit; classes report public, final and abstract, in
			 * that order. A public abstract class gives "MOD_CLASS|MOD_PUBLIC|MOD_ABSTRACT".
			 */
			private static String clazzAccessToString(Clazz clazz) {
				StringBuilder sb = new StringBuilder();
				ClazzAccess[] accessTypes;
				int access = clazz.getAccess();
				if(clazz.isInterface()) {
					accessTypes = new ClazzAccess[] {ClazzAccess.ACC_PUBLIC};
					sb.append("MOD_INTERFACE ");
				}
				else {
					accessTypes = new ClazzAccess[] {ClazzAccess.ACC_PUBLIC, ClazzAccess.ACC_FINAL, ClazzAccess.ACC_ABSTRACT};
					sb.append("MOD_CLASS ");
				}
				for(ClazzAccess a: accessTypes) {
					if((access & a.getValue()) != 0) {
						sb.append(a.name().replace("ACC_", "MOD_")).append(' ');
					}
				}
				//Deal with Deprecated
				if(clazz.findAttribute("DEPSOLETE") != null) {
					sb.append("MOD_OBSOLETE ");
				}
				// Trimming drops the trailing space before the remaining spaces become '|'
				// separators.
				return sb.toString().trim().replace(' ', '|');
			}
			
			/**
			 * Holds a member signature and its access bits; only getSetType can change after
			 * construction.
			 */
			private static class Prop {
				final Type signature;
				final int access;
				int getSetType;
				
				public Prop(Type sig, int access, int getSetType) {
					this.signature = sig;
					this.access = access;
					this.getSetType = getSetType;
				}
				
				public boolean isAbstract() {
					return (access & MemberAccess.ACC_ABSTRACT.getValue()) != 0;
				}
			}
						
			/**
			 * A delegate must have exactly one non-constructor method whose name differs from the
			 * class short name; zero or several such methods throw NotSupportedException. The
			 * class doc is parsed as that method's doc, and the parsed method doc is reused as the
			 * class doc.
			 */
			private static Object delegateToText(Clazz clazz) {
				// MOD_PUBLIC is appended only for public delegates, giving
				// "MOD_DELEGATE|MOD_FINAL|MOD_PUBLIC".
				String mods = "MOD_DELEGATE|MOD_FINAL" + (clazz.isPublic()?"|MOD_PUBLIC":"");
				MethodMember method = null;
				for(MethodMember m: clazz.getMethods()) {
					if(!m.isConstructor() && !m.getName().equals(clazz.getType().getShortName())) {
						if(method == null) {
							method = m;
						}
						else {
							throw new NotSupportedException("Delegate class has unexpected method: " + m.fullyQualified());
						}
					}
				}
				if(method == null) {
					throw new NotSupportedException("Delegate class does not have invoke method: " + clazz.getType().getClazzName());
				}
				Object jFeature = methodToText(method, clazz.getDoc());
				Object doc = SON.getAttribute(jFeature, "doc");
				
				Object ret = SON.newObject("modifiers", mods, "name", clazz.getType().getShortName(), "features", SON.newObjectArray(jFeature), "doc", doc);
				return ret;

			}
			/**
			 * A public static final field gives "MOD_FIELD|MOD_PUBLIC|MOD_STATIC|MOD_FINAL"; an
			 * attribute named "DEPSOLETE" adds MOD_OBSOLETE.
			 */
			private static String fieldAccessToString(FieldMember field) {
				StringBuilder sb = new StringBuilder("MOD_FIELD ");
				final MemberAccess[] flist = new MemberAccess[] {
					MemberAccess.ACC_PUBLIC,
					MemberAccess.ACC_PROTECTED,
					MemberAccess.ACC_PRIVATE,
					MemberAccess.ACC_STATIC,
					MemberAccess.ACC_FINAL,
				};
				int access = field.getAccess();
				for(MemberAccess a: flist) {
					if((access & a.getValue()) != 0) {
						sb.append(a.name().replace("ACC_", "MOD_")).append(' ');
					}
				}
				//Deal with Deprecated
				if(field.findAttribute("DEPSOLETE") != null) {
					sb.append("MOD_OBSOLETE ");
				}
				return sb.toString().trim().replace(' ', '|');
			}
			
			
			private static String methodAccessToString(MethodMember method) {
				int access = method.getAccess();
				StringBuilder sb = new StringBuilder();
				sb.append(method.isConstructor()? "MOD_CTOR ": "MOD_METHOD ");
				//Legal modifiers	
				final MemberAccess[] accessTypes = new MemberAccess[] {
					MemberAccess.ACC_PUBLIC,
					MemberAccess.ACC_PROTECTED,
					MemberAccess.ACC_PRIVATE,
					MemberAccess.ACC_STATIC,
					MemberAccess.ACC_ABSTRACT,
					MemberAccess.ACC_OVERRIDE,
					MemberAccess.ACC_VIRTUAL,
					MemberAccess.ACC_NATIVE};
				//Abstract or override should win over virtual
				if((access & MemberAccess.ACC_ABSTRACT.getValue()) != 0 || (access & MemberAccess.ACC_OVERRIDE.getValue()) != 0) {
					// Clearing the virtual bit means an abstract or overriding method shows
					// MOD_ABSTRACT or MOD_OVERRIDE without MOD_VIRTUAL.
					access = access & (~MemberAccess.ACC_VIRTUAL.getValue());
				}
				
				for(MemberAccess a: accessTypes) { 
					if((access & a.getValue()) != 0) {
						sb.append(a.name().replace("ACC_", "MOD_")).append(' ');
					}
				}
				// These flags come after the access flags, so the order is always kind, access
				// bits, NONVIRTUAL, DELEGATE, OBSOLETE.
				if(method.mustBeStatic()) { 
					sb.append("MOD_NONVIRTUAL ");
				}
				if(method.getClazz().isDelegate()) {
					sb.append("MOD_DELEGATE ");
				}
				//Deal with Deprecated
				if(method.findAttribute("DEPSOLETE") != null) {
					sb.append("MOD_OBSOLETE ");
				}
				return sb.toString().trim().replace(' ', '|');
			}
		
			
			private static String convertClazzType(ClazzType t) {
				if(t == null) {
					return null;
				}
				if(t.getPackageName().equals("java.lang")) {
					return null;
				}
				return t.getClazzName();
			}
			
			/**
			 * Group 1 is the tag, group 2 the first word after one space, and group 3 the rest up
			 * to the next '@' (a lookahead). DOTALL lets text span lines. Callers append '@' so
			 * the last tag also ends, and start(1)-1 is the tag's '@'.
			 */
			private static final Pattern PARAM_PATTERN = Pattern.compile(".*?@(param|exception|see|super) (\\S*)(\\s.*?)?(?=@.*)", Pattern.DOTALL); //Compile the pattern
			/**
			 * The space after the tag is optional, and group 3 is the single word that follows.
			 * Callers delete only through the end of group 3, so any later text stays in the doc.
			 */
			private static final Pattern COPY_FROM_SUPER_PATTERN = Pattern.compile(".*?@(copyfromsuper) ?((\\S*)(\\s.*?)?(?=@.*))", Pattern.DOTALL); //Compile the pattern

				
			private static Object fieldToText(FieldMember f) {
				String fdoc = f.getDoc();
				
				fdoc = docToJson(fdoc);
				List<String> see = new ArrayList<String>();
				//handle remains with tags					
				Matcher m = PARAM_PATTERN.matcher(fdoc + '@');
				ArrayList<Integer> toDelete = new ArrayList<Integer>();
				while (m.find()) {
				    if(m.group(1).equals("see")) {
				    	see.add(m.group(2));
				    }
				    // End is pushed before start so that, after reversing, the list holds
				    // start,end pairs from the last match first. Deleting from the back keeps
				    // earlier offsets valid.
				    toDelete.add(m.end());
				    toDelete.add(m.start(1) - 1);
				}
				Collections.reverse(toDelete);
				for(int i = 0; i < toDelete.size(); i += 2) {
					fdoc = delete(fdoc, toDelete.get(i), toDelete.get(i + 1));
				}
				fdoc = fdoc.trim();
				//Construct the json feature object
				Object jField = SON.newObject("name", f.getName(), "modifiers", fieldAccessToString(f), "type", f.getSignature(), "doc", fdoc);
				// A "ConstantValue" attribute is cast to InitValue and emitted as "value".
				Attribute.InitValue initObj = (Attribute.InitValue)f.findAttribute("ConstantValue");
				if(initObj != null) {
					jField = SON.setAttribute(jField, "value", initObj.value());
				}
				if(!see.isEmpty()) {
					jField = SON.setAttribute(jField, "seealso", SON.newStringArray(see.toArray(new String[see.size()])));
				}
				return jField;
			}
			private static Object get_seeAlso(StringBuffer buf) {
				String fdoc = buf.toString();
				fdoc = docToJson(fdoc);
				//handle remains with tags					
				Matcher m = Pattern.compile(".*?@(seealso) (\\S*)(\\s.*?)?(?=@.*)", Pattern.DOTALL).matcher(fdoc + '@');
				
				List<String> seeAlso = new ArrayList<String>();
				ArrayList<Integer> toDelete = new ArrayList<Integer>();
				while (m.find()) {
				    seeAlso.add(m.group(2));
				    toDelete.add(m.end());
				    toDelete.add(m.start(1) - 1);
				}
				Collections.reverse(toDelete);
				for(int i = 0; i < toDelete.size(); i += 2) {
					fdoc = delete(fdoc, toDelete.get(i), toDelete.get(i + 1));
				}
				fdoc = fdoc.trim();
				if(buf.length() > 0) {
					buf.delete(0, buf.length());
					buf.append(fdoc);
				}
				return SON.newStringArray(seeAlso.toArray(new String[seeAlso.size()]));

			}
	
			private static Object methodToText(MethodMember m, String doc) {			
				String fdoc = doc;
				fdoc = docToJson(fdoc);
				Map<String, String> params = new HashMap<String, String>();
				Map<String, String> exceptions = new HashMap<String, String>();
				List<String> see = new ArrayList<String>();
				boolean copyFromSuper = false;
				String superdoc = null;
				//handle remains with tags; @return is treated as a pseudo parameter
				fdoc = fdoc.replace("@return", "@param $$__return__$$");
				Matcher m1 = PARAM_PATTERN.matcher(fdoc + '@');
				ArrayList<Integer> toDelete = new ArrayList<Integer>();
				while (m1.find()) {
					String keyword = m1.group(1);
				    if(keyword.equals("param")) {
				    	// A tag with no description stores ""; a repeated name keeps the later
				    	// text.
				    	params.put(m1.group(2), m1.group(3) == null ? "" : m1.group(3).trim());
				    }
				    else if(keyword.equals("exception")) {
				    	exceptions.put(m1.group(2), m1.group(3) == null ? "" : m1.group(3).trim());
				    }
				    else if(keyword.equals("see")) {
				    	see.add(m1.group(2));
				    }
				    else if(keyword.equals("super")) {
				    	// Only the first word after @super is kept, and a later @super replaces
				    	// it.
				    	superdoc = m1.group(2).trim();
				    }
				    toDelete.add(m1.end());
				    toDelete.add(m1.start(1) - 1);
				}
				Collections.reverse(toDelete);
				for(int i = 0; i < toDelete.size(); i += 2) {
					fdoc = delete(fdoc, toDelete.get(i), toDelete.get(i + 1));
				}
				fdoc = fdoc.trim();
			
				Matcher m2 = COPY_FROM_SUPER_PATTERN.matcher(fdoc + '@');
				toDelete = new ArrayList<Integer>();
				while (m2.find()) {
				    if(m2.group(1).equals("copyfromsuper")) {
				    	copyFromSuper = true;
				    }
				    // For example, "Doc @copyfromsuper Base more" deletes from the space before
				    // '@' through "Base", leaving "Doc more".
				    toDelete.add(m2.end(3));
				    toDelete.add(m2.start(1) - 1);
				}
				Collections.reverse(toDelete);
				for(int i = 0; i < toDelete.size(); i += 2) {
					fdoc = delete(fdoc, toDelete.get(i), toDelete.get(i + 1));
				}
				fdoc = fdoc.trim();
						
				//Json params
				Arg[] args = m.getSignature().getArgs();
				Object jParams = SON.newArray(args.length);
				for(int i = 0; i < args.length; i++) {
					// Each arg's doc is looked up by name and is null when no @param named it.
					jParams = SON.setArraySlot(jParams, i, SON.newObject("name", args[i].getName(), "type", args[i].getType(), "doc", params.get(args[i].getName())));
				}
				Object jMember = SON.newObject("modifiers", methodAccessToString(m), "params", jParams, "doc", fdoc);
				
				//json "exceptions" if any
				if(exceptions.size() > 0) {
					Object jExceptions = SON.newArray(exceptions.size());
					int ei = 0;
					// HashMap iteration decides the exception order, not the order in the doc.
					for(Map.Entry<String, String> ex: exceptions.entrySet()) {
						jExceptions = SON.setArraySlot(jExceptions, ei++, SON.newObject("name", ex.getKey(), "doc", ex.getValue()));
					}
					jMember = SON.setAttribute(jMember, "exceptions", jExceptions);
				}
				if(!see.isEmpty()) {
					jMember = SON.setAttribute(jMember, "seealso", SON.newStringArray(see.toArray(new String[see.size()])));
				}
				// Constructors and delegate methods get no "name" attribute.
				if(!m.isConstructor() && !m.getClazz().isDelegate()) {
					jMember = SON.setAttribute(jMember, "name", m.getName());
				}
				if(copyFromSuper) {
					jMember = SON.setAttribute(jMember, "copyfromsuper", "true");
				}
				if(superdoc != null) {
					jMember = SON.setAttribute(jMember, "super", superdoc);
				}
				//json return if any
				if(!m.isConstructor() && !m.getSignature().getReturnType().equals(Type.VOID_T)) {
					jMember = SON.setAttribute(jMember, "returns", SON.newObject("type", m.getSignature().getReturnType(), "doc", params.get("$$__return__$$")));
				}
				return jMember;
			}

			private static String delete(String doc, Integer start, Integer end) {
				String ret = "";
				if(start > 0) {
					ret = doc.substring(0, start - 1);
				}
				if(end < doc.length()) {
					ret += doc.substring(end);
				}
				return ret;
			}
			private static String docToJson(String doc) {
				// Removes each ";;!" together with the whitespace after it, e.g. "a;;!  b" becomes
				// "ab".
				doc = doc.replaceAll(";;[!]\\s*", "");

				return doc;				
			}
		}
