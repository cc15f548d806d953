package com.ibm.bluez.mZc;

import com.ibm.bluez.mZc.code.BranchInst;
import com.ibm.bluez.mZc.code.CallInst;
import com.ibm.bluez.mZc.code.ClazzInstr;
import com.ibm.bluez.mZc.code.FieldInst;
import com.ibm.bluez.mZc.code.Instruction;
import com.ibm.bluez.mZc.code.InstructionSet;
import com.ibm.bluez.mZc.code.LabelInst;
import com.ibm.bluez.mZc.code.Optimizer;
import com.ibm.bluez.mZc.code.ReturnInst;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A unit of conversion: the classes read from one jar, class file, .NET assembly or stub file,
 * grouped by package. The name is written as NAME-M.N when a version is set.
 */
public class Assembly {

	/**
	 * CLI system class names (e.g. System.Byte) and the types they stand for; filled by the CLI
	 * converter, used to turn the signatures of C# doc ids into types.
	 */
	public static final Map<String, Type> CLI_SYSTEM_CLASS_TO_TYPE = new HashMap<String, Type>();

	/**
	 * (.+) is greedy, so "a-b-1.2" gives name "a-b" and version 1.2.
	 */
	private static final Pattern NAME_VERSION = Pattern.compile("(.+)-(\\d+)\\.(\\d+)");

	/** Packages sorted by name; classes in the order they were added. */
	private final Map<String, ArrayList<Clazz>> packages = new TreeMap<String, ArrayList<Clazz>>();
	private String name;
	private boolean hasVersion;
	private byte majorVersion;
	private byte minorVersion;
	private Map<String, List<String>> requires;
	private MethodMember initializer;

	public Assembly() {
	}

	public Assembly(String name) {
		this.name = name;
	}

	/**
	 * No duplicate check: a second class of the same name is kept too, but findClazz returns the
	 * first.
	 */
	public void add(Clazz clazz) {
		String pkg = packageOf(clazz.getType());
		ArrayList<Clazz> classes = packages.get(pkg);
		if (classes == null) {
			classes = new ArrayList<Clazz>();
			packages.put(pkg, classes);
		}
		classes.add(clazz);
	}

	private static String packageOf(ClazzType type) {
		String pkg = type.getPackageName();
		return pkg == null ? "" : pkg;
	}

	/**
	 * Matches by class name within the package; a null type gives null.
	 */
	public Clazz findClazz(ClazzType type) {
		if (type == null) {
			return null;
		}
		ArrayList<Clazz> classes = packages.get(packageOf(type));
		if (classes != null) {
			for (Clazz clazz : classes) {
				if (type.getClazzName().equals(clazz.getType().getClazzName())) {
					return clazz;
				}
			}
		}
		return null;
	}

	public Clazz getClazz(ClazzType type) {
		Clazz clazz = findClazz(type);
		if (clazz == null) {
			throw new ConverterException("missing class " + (type == null ? null : type.getClazzName()));
		}
		return clazz;
	}

	/**
	 * The live map; changes to it change the assembly.
	 */
	public Map<String, ArrayList<Clazz>> getPackages() {
		return packages;
	}

	private List<Clazz> getClazzes() {
		List<Clazz> result = new ArrayList<Clazz>();
		for (ArrayList<Clazz> classes : packages.values()) {
			result.addAll(classes);
		}
		return result;
	}

	// ----[ name and version ]--------------------------------------------//

	/**
	 * NAME-M.N when a version is set, else NAME.
	 */
	public String getName() {
		// The version parts are bytes, so values above 127 cannot be set through setNameVersion.
		return hasVersion ? name + "-" + majorVersion + "." + minorVersion : name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * "hello-1.2" sets name hello and version 1.2; a text without a version sets the name and
	 * clears the version.
	 */
	public void setNameVersion(String nameVersion) {
		Matcher m = NAME_VERSION.matcher(nameVersion);
		if (m.matches()) {
			name = m.group(1);
			// Byte.parseByte throws NumberFormatException for parts above 127, e.g. "hello-200.1".
			setVersion(Byte.parseByte(m.group(2)), Byte.parseByte(m.group(3)));
		} else {
			name = nameVersion;
			hasVersion = false;
		}
	}

	/**
	 * "hello-1.0.jar" gives hello-1.0, "Foo.class" gives Foo; a numeric last part is no extension.
	 */
	public void setNameVersionFromFileName(String fileName) {
		String s = new File(fileName).getName();
		int dot = s.lastIndexOf('.');
		// dot > 0 keeps a name that starts with its only dot; "hello-1.0" keeps ".0" because "0"
		// is numeric, and so gets version 1.0.
		if (dot > 0 && !s.substring(dot + 1).matches("\\d*")) {
			s = s.substring(0, dot);
		}
		setNameVersion(s);
	}

	public void setVersion(byte major, byte minor) {
		majorVersion = major;
		minorVersion = minor;
		hasVersion = true;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	/**
	 * The convention is NAME-M.N: a name made of letters, digits, '_', '.' and '-', and a version.
	 */
	public boolean satisfiesNameConvention() {
		// Without a version the convention is never met, whatever the name.
		return hasVersion && name != null && name.matches("[A-Za-z_][A-Za-z0-9_.\\-]*");
	}

	public Map<String, List<String>> getRequires() {
		return requires;
	}

	public void setRequires(Map<String, List<String>> requires) {
		this.requires = requires;
	}

	// ----[ conversion steps ]--------------------------------------------//

	/**
	 * Resolves every class (all of them before any is prepared), then prepares.
	 */
	public void resolveAndPrepare() {
		for (Clazz clazz : getClazzes()) {
			clazz.resolve();
		}
		prepare();
	}

	/**
	 * Prepares every method; safe to call again.
	 */
	public void prepare() {
		for (Clazz clazz : getClazzes()) {
			for (MethodMember method : clazz.getMethods()) {
				method.prepare();
			}
		}
	}

	/**
	 * Runs the Optimizer on every method with code, then merges the static initializers again and
	 * optimizes the result.
	 */
	public void optimize(int level) {
		for (Clazz clazz : getClazzes()) {
			for (MethodMember method : clazz.getMethods()) {
				if (hasCode(method)) {
					Optimizer.optimze(level, method);
				}
			}
		}
		// Rebuilt after the methods are optimized, so the merged code is the optimized one; this
		// replaces any initializer cached earlier.
		initializer = mergeStaticInitializers();
		Optimizer.optimze(level, initializer);
	}

	private static boolean hasCode(MethodMember method) {
		return method.getCode() != null && !method.getCode().isEmpty() && !method.isAbstract()
				&& !method.isNative();
	}

	public void optimizeAccess() {
		for (Clazz clazz : getClazzes()) {
			for (MethodMember method : clazz.getMethods()) {
				method.optimizeAccess();
			}
		}
	}

	/**
	 * The assembly initializer: the static initializers of all classes, each run after those of
	 * the classes its code uses. Never null; without any it only returns.
	 */
	public MethodMember getInitializer() {
		// Built once on first use; optimize replaces it.
		if (initializer == null) {
			initializer = mergeStaticInitializers();
		}
		return initializer;
	}

	private MethodMember mergeStaticInitializers() {
		List<MethodMember> parts = new ArrayList<MethodMember>();
		for (Clazz clazz : getClazzes()) {
			for (MethodMember method : clazz.getMethods()) {
				// Static constructors that do nothing are left out of the merge.
				if (method.isConstructor() && method.isStatic() && hasCode(method) && !method.doNothing()) {
					parts.add(method);
				}
			}
		}
		// node i stands for parts[n-1-i], so that independent initializers keep the class order
		int n = parts.size();
		TopologicalSorter.IntList[] uses = new TopologicalSorter.IntList[n];
		for (int i = 0; i < n; i++) {
			uses[i] = new TopologicalSorter.IntList();
			// Edge i to j when part i's code uses the class of part j; each j is listed once, and
			// a part using its own class adds no edge.
			MethodMember part = parts.get(n - 1 - i);
			for (Instruction inst : part.getCode()) {
				Clazz used = usedClazz(inst);
				for (int j = 0; j < n; j++) {
					if (j != i && used != null && used == parts.get(n - 1 - j).getClazz()
							&& !uses[i].items.contains(j)) {
						uses[i].items.add(j);
					}
				}
			}
		}
		int[] order = new TopologicalSorter(uses).sortGetRightOrder();

		Clazz owner = null;
		boolean onePackage = true;
		ArrayList<Instruction> code = new ArrayList<Instruction>();
		List<List<Attribute>> attrs = new ArrayList<List<Attribute>>();
		List<TryCatchBlock> catchers = new ArrayList<TryCatchBlock>();
		int localSlots = 0;
		for (int k = 0; k < n; k++) {
			// order[k] is a node index; n-1-order[k] maps it back to parts.
			MethodMember part = parts.get(n - 1 - order[k]);
			// The result belongs to the first part's class only while every part is in the same
			// package; otherwise it has no owner.
			if (owner == null) {
				owner = part.getClazz();
			} else if (!packageOf(owner.getType()).equals(packageOf(part.getClazz().getType()))) {
				onePackage = false;
			}
			// a return in the middle jumps to the end of this part, the last one falls through
			LabelInst end = new LabelInst("Linit" + k);
			boolean endUsed = false;
			List<Instruction> partCode = part.getCode();
			for (int ic = 0; ic < partCode.size(); ic++) {
				Instruction inst = partCode.get(ic);
				if (InstructionSet.ret.equals(inst.getSaguaroInstruction())) {
					// The last return is dropped so the code runs on into the next part; the
					// single return added after the loop ends them all. E.g. a part "x; ret; y;
					// ret" becomes "x; goto Linit0; y; Linit0".
					if (ic == partCode.size() - 1) {
						continue;
					}
					inst = new BranchInst.Simple(InstructionSet.xgoto, end);
					endUsed = true;
				}
				code.add(inst);
				// attrs stays index-aligned with code; the label and the final return get empty
				// lists.
				attrs.add(new ArrayList<Attribute>(part.getAttrs(ic)));
			}
			if (endUsed) {
				code.add(end);
				attrs.add(new ArrayList<Attribute>());
			}
			catchers.addAll(part.getCatchers());
			// Parts run one after another, so they share local slots and the largest need is
			// enough.
			localSlots = Math.max(localSlots, part.getLocalSlotsLimit());
		}
		code.add(new ReturnInst(Type.VOID_T));
		attrs.add(new ArrayList<Attribute>());

		// With no parts the owner is null and the code is a single return.
		MethodMember result = new MethodMember(onePackage ? owner : null, MethodMember.CCTOR_NAME,
				MethodType.EMPTY, MemberAccess.ACC_STATIC.getValue());
		result.setCode(code);
		// Added after setCode, at the same indices as the instructions.
		for (int ic = 0; ic < attrs.size(); ic++) {
			result.getAttrs(ic).addAll(attrs.get(ic));
		}
		result.setCatchers(catchers);
		result.setLocalSlots(localSlots);
		return result;
	}

	/**
	 * The class of this assembly whose field, method or type the instruction names, if any.
	 */
	private Clazz usedClazz(Instruction inst) {
		if (inst instanceof FieldInst) {
			return ((FieldInst) inst).getField().getClazz();
		} else if (inst instanceof CallInst) {
			return ((CallInst) inst).getMethod().getClazz();
		} else if (inst instanceof ClazzInstr && ((ClazzInstr) inst).getType() instanceof ClazzType) {
			return findClazz((ClazzType) ((ClazzInstr) inst).getType());
		}
		return null;
	}

	// ----[ documentation ]-----------------------------------------------//

	/**
	 * Reads an XML doc file (&lt;doc&gt;&lt;members&gt;&lt;member name="M:ns.C.m(T,..)"&gt;..) and
	 * sets the doc of the classes (T:), fields (F:), methods (M:) and properties (P:, on their
	 * accessors) it names. lang is "CS" (argument types as System.Int16, ...) or "JAVA" (short,
	 * ...). Ids naming nothing in this assembly are skipped.
	 */
	public void readDoc(String file, String lang) {
		Document xml;
		try {
			xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file));
		} catch (Exception e) {
			throw new ConverterException("Cannot read doc file " + file + ": " + e.getMessage(), e);
		}
		NodeList members = xml.getElementsByTagName("member");
		for (int i = 0; i < members.getLength(); i++) {
			Element member = (Element) members.item(i);
			String id = member.getAttribute("name");
			// Ids need a kind letter, ':' and at least one more character; others are skipped.
			if (id.length() < 3 || id.charAt(1) != ':') {
				continue;
			}
			String doc = docText(member).trim();
			char kind = id.charAt(0);
			id = id.substring(2);
			String args = null;
			if (id.indexOf('(') >= 0) {
				// Arguments are the text between the first '(' and the last ')'.
				args = id.substring(id.indexOf('(') + 1, id.lastIndexOf(')'));
				id = id.substring(0, id.indexOf('('));
			}
			if (kind == 'T') {
				Clazz clazz = findClazz(new ClazzType(id));
				if (clazz != null) {
					clazz.setDoc(doc);
				}
				continue;
			}
			int dot = id.lastIndexOf('.');
			// A member id needs a dot: the class is everything before the last one.
			Clazz clazz = dot < 0 ? null : findClazz(new ClazzType(id.substring(0, dot)));
			if (clazz == null) {
				continue;
			}
			String memberName = id.substring(dot + 1);
			if (kind == 'F') {
				for (FieldMember field : clazz.getFields()) {
					if (field.getName().equals(memberName)) {
						field.setDoc(doc);
					}
				}
			} else if (kind == 'P') {
				for (MethodMember method : clazz.getMethods()) {
					// A property's doc goes to both its get_ and set_ accessors.
					if (method.getName().equals("get_" + memberName) || method.getName().equals("set_" + memberName)) {
						method.setDoc(doc);
					}
				}
			} else if (kind == 'M') {
				// C# doc ids name constructors #ctor and #cctor.
				if (memberName.equals("#ctor")) {
					memberName = MethodMember.CTOR_NAME;
				} else if (memberName.equals("#cctor")) {
					memberName = MethodMember.CCTOR_NAME;
				}
				MethodMember method = findDocMethod(clazz, memberName, args, lang);
				if (method != null) {
					method.setDoc(doc);
				}
			}
		}
	}

	/**
	 * The method with the name and argument types; else the only one with the name and number of
	 * arguments.
	 */
	private static MethodMember findDocMethod(Clazz clazz, String name, String args, String lang) {
		// Empty or blank argument text means no arguments.
		String[] argNames = args == null || args.trim().length() == 0 ? new String[0] : args.split(",");
		Type[] types = new Type[argNames.length];
		for (int i = 0; i < argNames.length; i++) {
			types[i] = docType(argNames[i].trim(), lang);
		}
		try {
			MethodMember method = clazz.findMethod(name, new MethodType(types, Type.VOID_T, true));
			if (method != null) {
				return method;
			}
		} catch (NotSupportedException e) {
			// a type the converter does not take: go by the number of arguments
		}
		MethodMember found = null;
		for (MethodMember method : clazz.getMethods()) {
			if (method.getName().equals(name) && method.getSignature().getArgs().length == types.length) {
				// Two methods with the name and argument count: no doc is set rather than
				// guessing.
				if (found != null) {
					return null;
				}
				found = method;
			}
		}
		return found;
	}

	private static final Map<String, Type> JAVA_TYPES = new HashMap<String, Type>();
	static {
		// as the Java reader maps them
		JAVA_TYPES.put("boolean", Type.BOOLEAN_T);
		JAVA_TYPES.put("char", Type.BYTE_T);
		JAVA_TYPES.put("byte", Type.CHAR_T);
		JAVA_TYPES.put("short", Type.SHORT_T);
		JAVA_TYPES.put("int", Type.SHORT_T);
		JAVA_TYPES.put("long", Type.INT_T);
	}

	private static Type docType(String name, String lang) {
		if (name.endsWith("[]")) {
			// Arrays are resolved per dimension, e.g. "short[][]" gives an array of arrays.
			return new ArrayType(docType(name.substring(0, name.length() - 2), lang));
		}
		Type type = "CS".equals(lang) ? CLI_SYSTEM_CLASS_TO_TYPE.get(name) : JAVA_TYPES.get(name);
		// Names not in the table are taken as class types.
		return type != null ? type : new ClazzType(name);
	}

	/**
	 * The text of a doc element: summary and remarks as they are, param, returns, exception and
	 * seealso as @param/@return/@exception/@see tags, inline see/paramref as the name they give.
	 */
	private static String docText(Node node) {
		StringBuilder sb = new StringBuilder();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				// Line breaks become "\n", with spaces and tabs around them dropped.
				sb.append(child.getNodeValue().replaceAll("[ \\t]*\\r?\\n[ \\t]*", "\n"));
			} else if (child.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) child;
				String tag = e.getTagName();
				String text = docText(e).trim();
				// Drops the kind prefix, e.g. "T:ns.C" gives "ns.C".
				String cref = e.getAttribute("cref").replaceFirst("^.:", "");
				boolean isTag = tag.equals("param") || tag.equals("returns") || tag.equals("return")
						|| tag.equals("exception") || tag.equals("seealso");
				// Trailing whitespace is trimmed so each block tag starts right after the text on
				// its own line.
				while (isTag && sb.length() > 0 && Character.isWhitespace(sb.charAt(sb.length() - 1))) {
					sb.setLength(sb.length() - 1);
				}
				if (tag.equals("param")) {
					sb.append("\n@param ").append(e.getAttribute("name")).append(' ').append(text);
				} else if (tag.equals("returns") || tag.equals("return")) {
					sb.append("\n@return ").append(text);
				} else if (tag.equals("exception")) {
					sb.append("\n@exception ").append(cref).append(' ').append(text);
				} else if (tag.equals("seealso")) {
					sb.append("\n@see ").append(cref);
				} else if (tag.equals("see")) {
					sb.append(cref);
				} else if (tag.equals("paramref") || tag.equals("typeparamref")) {
					sb.append(e.getAttribute("name"));
				} else {
					sb.append(text);
				}
			}
		}
		return sb.toString();
	}
}
