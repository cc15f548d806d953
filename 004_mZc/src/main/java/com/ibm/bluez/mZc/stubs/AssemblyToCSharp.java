/*
 * Builds C# stub source text from an Assembly model: getText opens one namespace block per package
 * and passes each class to classToText, which sends delegate classes to delegateToText and
 * otherwise emits attributes, the declaration, fields, properties, methods and, when needed, a
 * default constructor. Property accessor methods are grouped by property name into Prop entries
 * before they are rendered, and all other methods go through methodToText. Method and getter
 * bodies are stubs that return the getSomeValue placeholder of their type. Repository.instance
 * supplies the super class for base(...) calls and for deciding the "new" modifier.
 */
package com.ibm.bluez.mZc.stubs;

import com.ibm.bluez.mZc.Arg;
import com.ibm.bluez.mZc.ArrayType;
import com.ibm.bluez.mZc.Assembly;
import com.ibm.bluez.mZc.Attribute;
import com.ibm.bluez.mZc.Clazz;
import com.ibm.bluez.mZc.ClazzAccess;
import com.ibm.bluez.mZc.ClazzType;
import com.ibm.bluez.mZc.DelegateType;
import com.ibm.bluez.mZc.FieldMember;
import com.ibm.bluez.mZc.Member;
import com.ibm.bluez.mZc.MemberAccess;
import com.ibm.bluez.mZc.MethodMember;
import com.ibm.bluez.mZc.MethodType;
import com.ibm.bluez.mZc.NotSupportedException;
import com.ibm.bluez.mZc.Repository;
import com.ibm.bluez.mZc.Type;

import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 
 * Dumps C# code for setting an assembly
 * 
 */

abstract class AssemblyToCSharp {
	
	/**
	 * The whole text is built by getText before anything is written. An IOException is caught and
	 * its stack trace printed, so callers get no error signal.
	 */
	public static void write(Assembly asm, String path) {
		try {
			FileWriter fileWriter = new FileWriter(path);
			fileWriter.write(getText(asm));
			fileWriter.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * Dumps C# code for setting an assembly
	 * 
	 */
	public static String getText(Assembly asm) {
		StringBuilder sb = new StringBuilder();
		
		// Each package key becomes a namespace block, and the package's class list order decides
		// the class order inside it.
		Iterator<Entry<String, ArrayList<Clazz>>> packages = asm.getPackages().entrySet().iterator();
		while (packages.hasNext()) {
			Entry<String, ArrayList<Clazz>> pck = packages.next();
			sb.append("namespace ").append(pck.getKey()).append(" {\r\n");
			Iterator<Clazz> clazzes = pck.getValue().iterator();
			while (clazzes.hasNext()) {
				Clazz clz = clazzes.next();
				sb.append(classToText(clz));
			}
			sb.append("}");
		}
		
		return sb.toString();
	}

	private static String classToText(Clazz clz) {
		if (clz.isDelegate()) {
			return delegateToText(clz);
		}
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("\r\n");
		
		sb.append(docToCSharp(clz.getDoc(), ""));

		sb.append(getSlotAnnotation(clz));
		
		// A member or class carrying an attribute named "DEPSOLETE" gets [System.Obsolete].
		if (clz.findAttribute("DEPSOLETE") != null) {
			sb.append("[System.Obsolete]\r\n");
		}
		
		sb.append(clazzAccessToString(clz));
		
		sb.append(clz.isInterface() ? " interface " : " class ").append(clz.getType().getShortName());

		ArrayList<ClazzType> superTypes = new ArrayList<ClazzType>(Arrays.asList(clz.getInterfaces()));
		if (clz.getSuper() != null) {
			superTypes.add(0, clz.getSuper());
		}
		//Exception
		if (clz.getType().equals(ClazzType.MOTE_RUNTIME_EXCEPTION)) {
			superTypes.add(0, new ClazzType("System.Exception"));
		}
		
		if (superTypes.size() > 0) {
			boolean first = true;
			for (ClazzType clazzType : superTypes) {
				sb.append(first ? " : " : ", ").append(convertClazzType(clazzType));
				first = false;
			} 
		}
		
		sb.append(" {");

		// Fields
		for (FieldMember field : clz.getFields()) {
			sb.append("\r\n\t").append(docToCSharp(field.getDoc(), "\t"));
			
			sb.append(getSlotAnnotation(field));
			
			if (field.findAttribute("DEPSOLETE") != null) {
				sb.append("[System.Obsolete]\r\n\t");
			}
			
			// A ConstantValue attribute supplies the initializer. Without it, a final field still
			// gets a placeholder value from its type, so the C# declaration always has an
			// initializer.
			Attribute.InitValue cval =
				(Attribute.InitValue)field.findAttribute("ConstantValue");
			// Passing whether ConstantValue exists lets fieldAccessToString turn a static final
			// field into const.
			sb.append(fieldAccessToString(field, cval != null)).append(" ");
			sb.append(typeToCSharp(field
					.getSignature())).append(" ").append(field.getName());
			if (cval != null) {
				sb.append(" = ").append(cval.value());
			} else {
				if (field.isFinal()) {
					sb.append(" = ").append(field.getSignature().getSomeValue());
				}
			}
			sb.append(";");
		}
		//Props    
        sb.append(propsToString(clz.getMethods()));
		
		//Methods (access type 0: not a property accessor)
		boolean generateDefaultConstructor = !clz.isInterface();
		// Only methods with access type 0 are emitted here. Accessor methods (nonzero type) were
		// already emitted as properties by propsToString.
		for (MethodMember mmbr : clz.getMethods()) {
			if (mmbr.getAccessType() == 0)
			{
				sb.append(methodToText(mmbr));
				//Skip if we have user defined constructor
				if (mmbr.isDefaultConstructor()) {
					generateDefaultConstructor = false;
				}
			}
		}
		
		//Create default empty constructor if user has not defined it
		if (generateDefaultConstructor) {
			// A synthetic internal no-argument constructor goes through the same path as declared
			// methods. It therefore also gets a base(...) call when the super class's first
			// constructor takes arguments.
			sb.append(methodToText(new MethodMember(clz, "<init>", MethodType.EMPTY, MemberAccess.ACC_INTERNAL.getValue())));
		}
		
		sb.append("\r\n}\r\n");
		
		return sb.toString();
	}
	
	/**
	 * type and op (access flags) come from the first accessor seen for a property. get accumulates
	 * accessor kinds as bits: 2 means getter and 1 means setter.
	 */
	static private class Prop {
		public final Type type;
		public final int op;
		public int get;
		
		public Prop(Type type, int modificator, int get) {
			this.type = type;
			op = modificator;
			this.get = get;
		}
		
		public boolean isAbstract() {
			return (op & MemberAccess.ACC_ABSTRACT.getValue()) != 0;
		}
	}
	
	/**
	 * Accessors are merged by property name. For example, a getter with type 2 and then a setter
	 * with type 1 for "Size" leave get equal to 3, so both get and set are emitted. Output order
	 * follows HashMap iteration, not method order.
	 */
	private static String propsToString(List<MethodMember> methods) {
		final Map<String, Prop> props = new HashMap<String, Prop>();
		
		//Find prop
		for (MethodMember mm : methods) {
        	final int op = mm.getAccessType();
        	if (op != 0) {
        		final String property = mm.getAccessedProperty();
        		
        		if (props.containsKey(property)) {
        			final Prop p = props.get(property);
        			p.get |= op;
        		} else {
        			props.put(property, new Prop(mm.getAccessedSignature(), mm.getAccess(), op));
        		}
        	}
		}
		
		//Generate all
		StringBuilder sb = new StringBuilder();
		for (Entry<String, Prop> pe : props.entrySet()) {
			sb.append(propToString(pe.getKey(), pe.getValue()));
		}
		
		return sb.toString();
	}
	
	private static String propToString(String name, Prop prop) {
		final StringBuilder sb = new StringBuilder();
		
		sb.append("\r\n\r\n\t")
			.append(propertyAccessToString(prop.op))
			.append(" ");
		sb.append(typeToCSharp(prop.type))
			.append(" ")
			.append(name).append("\r\n\t{");

		// bit 2: getter
		if ((prop.get & 2) != 0) {
			sb.append("\r\n\t\tget");
			if (!prop.isAbstract()) {
				sb.append(" { return ").append(prop.type.getSomeValue()).append("; }");
			} else {
				sb.append(";");
			}
		}
		
		// bit 1: setter
		if ((prop.get & 1) != 0) {
			sb.append("\r\n\t\tset")
			.append(prop.isAbstract() ? ";" : " { }");
		}
		
		sb.append("\r\n\t}");
		
		return sb.toString();
	}
	
	/**
	 * Converts delegate to C#
	 * 
	 * NOTE: delegate is implemented as a class and has single method: invoke, so we need to
	 * convert it to C# delegate type.
	 */
	private static String delegateToText(Clazz delegate) {
		// The delegate's signature is taken from its single invoke method.
		StringBuilder sb = new StringBuilder();
		
		sb.append("\r\n");
		
		sb.append(docToCSharp(delegate.getDoc(), ""));
		
		if (delegate.findAttribute("DEPSOLETE") != null) {
			sb.append("\t[System.Obsolete]\r\n");
		}
		
		sb.append(clazzAccessToString(delegate));
		
		sb.append(" delegate ");
		
		//find invoke
		MethodMember invoke = null;
		// The invoke method is the only method that is neither a constructor nor named like the
		// class. A second such method throws NotSupportedException, and so does finding none.
		for (MethodMember mm : delegate.getMethods()) {
			if (!mm.isConstructor() && !mm.getName().equals(delegate.getType().getShortName())) {
				if (invoke != null) {
					throw new NotSupportedException("Delegate class has unexpected method: " + mm.fullyQualified());
				} else {
					invoke = mm;
				}
			}
		}
		if (invoke == null) {
			throw new NotSupportedException("Delegate class does not have invoke method: " + delegate.getType().getClazzName());
		}
		
		sb.append(returnToCSharp(invoke.getSignature().getReturnType()))
			.append(" ")
			.append(delegate.getType().getShortName());
		
		//Args
		sb.append(argsToCSharp(invoke.getSignature()));
		
		sb.append(";\r\n");
		
		return sb.toString();
	}
	
	/**
	 * Member annotations are followed by a tab because member lines are indented one level. The
	 * class overload below adds none.
	 */
	private static String getSlotAnnotation(Member m) {
		String sa = getSlotAnnotation(m.findAttribute("Slot"));
		return "".equals(sa) ? "" : sa + "\t";
	}
	
	private static String getSlotAnnotation(Clazz clazz) {
		return getSlotAnnotation(clazz.findAttribute("Slot"));
	}
	
	private static String getSlotAnnotation(Attribute slot) {
		if (slot != null) {
			// For a Slot attribute whose value prints as 5, this yields
			// "[com.ibm.saguaro.system.Slot(5)]" plus CRLF.
			return MessageFormat.format("[{0}({1})]\r\n",
					"com.ibm.saguaro.system.Slot",
					slot.value().toString());
		}
		return "";
	}
	/**
	 * Primitive type codes map as follows: z to bool, i to int, u to uint, b to byte, c to sbyte
	 * and l to long. Any other primitive code leaves the switch and reaches the
	 * IllegalArgumentException, as does a type of no known kind.
	 */
	private static String typeToCSharp(Type type) {
		if (type.isPrimitive()) {
			switch (type.getType()) {
				case 'z':
					return "bool";
				case 'i':
					return "int";
				case 'u':
					return "uint";
				case 'b':
					return "byte";
				case 'c':
					return "sbyte";
				case 'l':
					return "long";
			}
		} else if (type.isArray()) {
			return typeToCSharp(((ArrayType)type).getElementType()) + "[]";
		} else if (type.isClazz()) {
			return convertClazzType((ClazzType) type);
		} else if (type instanceof DelegateType) {
	           String out = convertClazzType(((DelegateType)type).getClazzType());
	           return out;
		}
		
		throw new IllegalArgumentException("Unable to convert to C# data type " + type);
	}

	/**
	 * Interfaces only show public. Classes also show final, rendered as sealed, and abstract. trim
	 * drops the trailing space, giving "" when no flag is set.
	 */
	private static String clazzAccessToString(Clazz clazz) {
		StringBuilder sb = new StringBuilder();
		int access = clazz.getAccess();
		ClazzAccess[] accs =
			clazz.isInterface() ? new ClazzAccess[] {ClazzAccess.ACC_PUBLIC}
				: new ClazzAccess[] {ClazzAccess.ACC_PUBLIC, ClazzAccess.ACC_FINAL,
									ClazzAccess.ACC_ABSTRACT};
		for (ClazzAccess ca : accs) {
			if ((access & ca.getValue()) != 0) {
				sb
					.append(ca.equals(ClazzAccess.ACC_FINAL) ? "sealed" 
							: ca.getTextRepresentation())
					.append(' ');
			}
		}

		return sb.toString().trim();
	}

	/**
	 * With a ConstantValue attribute on a static final field, both bits are cleared and "const"
	 * follows the access words. For example, public static final becomes "public const", while
	 * without the attribute it is "public static readonly".
	 */
	private static String fieldAccessToString(FieldMember fld, boolean hasConstantAttribute) {
		StringBuilder sb = new StringBuilder();
		int access = fld.getAccess();
		
		boolean constant = false;
		if (hasConstantAttribute && ((access & MemberAccess.ACC_STATIC.getValue()) != 0)
				&& ((access & MemberAccess.ACC_FINAL.getValue()) != 0)) {
			constant = true;
			access = access & ~MemberAccess.ACC_STATIC.getValue() & ~MemberAccess.ACC_FINAL.getValue();
		}
			
		for (MemberAccess ma : new MemberAccess[] {MemberAccess.ACC_PUBLIC,
						MemberAccess.ACC_PROTECTED, MemberAccess.ACC_PRIVATE,
						MemberAccess.ACC_STATIC, MemberAccess.ACC_FINAL}) {
			if ((access & ma.getValue()) != 0) {
				sb
					.append(ma.equals(MemberAccess.ACC_FINAL) ? "readonly" 
							: ma.getTextRepresentation())
					.append(' ');
			}
		}
		if (constant) {
			sb.append("const ");
		}
		return sb.toString().trim();
	}

	private static String methodAccessToString(int access) {
		StringBuilder sb = new StringBuilder();
		
		final MemberAccess[] accs = new MemberAccess[] {
				MemberAccess.ACC_PUBLIC,
				MemberAccess.ACC_PROTECTED,
				MemberAccess.ACC_PRIVATE,
				MemberAccess.ACC_STATIC,
				MemberAccess.ACC_ABSTRACT,
				MemberAccess.ACC_OVERRIDE,
				MemberAccess.ACC_VIRTUAL,
				MemberAccess.ACC_NATIVE,
				MemberAccess.ACC_INTERNAL
		};
		
		//Can't have virtual if override or abstract
		if (((access & MemberAccess.ACC_ABSTRACT.getValue()) != 0) || ((access & MemberAccess.ACC_OVERRIDE.getValue()) != 0)) {
			access = access & ~MemberAccess.ACC_VIRTUAL.getValue();
		}
		
		for (MemberAccess ma : accs) {
			if ((access & ma.getValue()) != 0) {
				sb.append(ma.equals(MemberAccess.ACC_NATIVE) ? "extern" 
						: ma.getTextRepresentation())
						.append(' ');
			}
		}
		return sb.toString().trim();
	}
	
	private static String propertyAccessToString(int access) {
		return methodAccessToString(access);
	}

	/**
	 * java.lang types map to System plus the short name, so java.lang.String becomes
	 * System.String. Other types keep their full class name.
	 */
	private static String convertClazzType(ClazzType type) {
		if (type.getPackageName().equals("java.lang")) {
			return "System." + type.getShortName();
		}
		return type.getClazzName();
	}

	private static String methodToText(final MethodMember mmbr) {
		final StringBuilder sb = new StringBuilder();
		
		sb.append("\r\n\r\n\t").append(docToCSharp(mmbr.getDoc(), "\t"));

		sb.append(getSlotAnnotation(mmbr));
		
		// Native methods get DllImport("-"). Their ACC_NATIVE flag prints as extern, and they get
		// no body.
		if (mmbr.isNative()) {
			sb.append("[System.Runtime.InteropServices.DllImport(\"-\")]\r\n\t");
		}
	
		if (mmbr.findAttribute("DEPSOLETE") != null) {
			sb.append("[System.Obsolete]\r\n\t");
		}

		//Interface does not have access modif.
		if (!mmbr.getClazz().isInterface()) {
			sb.append(methodAccessToString(mmbr.getAccess())).append(" ");
			
			//Check if 'new directive' required
			if (isNewDirectiveRequired(mmbr)) {
				sb.append("new ");
			}
		}
		
		final Type returnType = mmbr.getSignature().getReturnType();
	
		//name
		String methodName = mmbr.getName();
		// Constructors are named after the class's short name and get no return type.
		if (mmbr.isConstructor()) {
			methodName = mmbr.getClazz().getType().getShortName();
		} else {
			sb.append(returnToCSharp(returnType)).append(" ");
		}
		sb.append(methodName).append(argsToCSharp(mmbr.getSignature()));
	
		//If constructor, insert super
		if (mmbr.isConstructor()) {
			sb.append(getSuperInvokation(mmbr));
		}
		
		//exceptions
		Attribute.Exceptions eatr =
			(Attribute.Exceptions) mmbr.findAttribute("Exceptions");
		// An Exceptions attribute appends a "throws" list of class names joined by commas.
		if (eatr != null) {
			sb.append("\r\n\t\tthrows ");
			ClazzType[] exep = eatr.getTypes();
			for (int i = 0; i < exep.length - 1; i++) {
				sb.append(exep[i].getClazzName()).append(',');
			}
			sb.append(exep[exep.length - 1].getClazzName());
		}
	
		//body
		if (mmbr.getClazz().isInterface() || mmbr.isAbstract() || mmbr.isNative()) {
			sb.append(";");
		} else {
			sb.append("{");
			if (!returnType.equals(Type.VOID_T)) {
				sb.append("return ").append(returnType.getSomeValue()).append(";");
			}
			sb.append("}");
		}
	
		return sb.toString();
	}

	private static String getSuperInvokation(MethodMember mm) {
		// The first constructor found among the super class's methods is the one used. An
		// unresolved super class, or one with no constructor, yields no base call.
		final Clazz cls = Repository.instance.lookupClazz(mm.getClazz().getSuper());
		if (cls != null) {
			for (MethodMember mi : cls.getMethods()) {
				if (mi.isConstructor()) {
					return genSuperInvokation(mi);
				}
			}
		}
		
		return "";
	}

	private static String genSuperInvokation(MethodMember mi) {
		StringBuilder sb = new StringBuilder();
		
		//Check params count
		int len = mi.getSignature().getArgs().length;
		// A no-argument super constructor yields "", leaving the implicit base() call. Otherwise
		// each argument is filled with its type's placeholder, for example " : base(0, null)" if
		// those are the placeholders.
		if (len > 0) {
			sb.append(" : ").append("base(");
			boolean first = true;
			for (Arg a : mi.getSignature().getArgs()) {
				sb.append(first ? "" : ", ").append(a.getType().getSomeValue());
				first = false;
			}
			sb.append(")");
		}
		
		return sb.toString();
	}
	
	/**
	 * 
	 * Check if a non-virtual method hides a method with the same name and
	 * signature in the super class
	 * 
	 */
	private static boolean isNewDirectiveRequired(MethodMember mm) {
		// Only non-virtual, non-constructor methods qualify. The super class is looked up in
		// Repository.instance and asked for a method with the same name and signature, and an
		// unresolved super class gives false.
		if (!mm.isVirtual() && !mm.isConstructor()) {
			final ClazzType type = mm.getClazz().getSuper();
			final Clazz cls = Repository.instance.lookupClazz(type);
			return cls == null ? false : cls.findMethod(mm.getName(), mm.getSignature()) != null;
		}
		
		return false;
	}
	
	/**
	 * Convert extracted MOTE documentation to a valid C# doc string
	 * Converts javadoc formatting tags @param, @exception to C# tags
	 */
	private static String docToCSharp(String doc, String tab) {
		// Doc lines start with ";;! ". Tag lines are first rewritten to XML doc tags, so they no
		// longer match the generic summary rule. The remaining lines are then wrapped in summary
		// tags and adjacent summaries merged. For example, ";;! Adds x\r\n;;! more" becomes "///
		// <summary>Adds x\r\n/// more</summary>". Because "." stops at line ends, each pattern
		// works line by line. Every "\n" is followed by tab, so later lines stay indented while
		// the first line's indent comes from the caller.
		return
		doc
			.replaceAll(";;! @param (\\S*) (.*)", "/// <param name=\"$1\">$2</param>")
			.replaceAll(";;! @exception (\\S*) (.*)", "/// <exception cref=\"$1\">$2</exception>")
			//see
			.replaceAll(";;! @see (\\S*)", "/// <see cref=\"$1\"/>")
			//return
			.replaceAll(";;! @return (.*)", "/// <returns>$1</returns>")
			//Summary
			.replaceAll(";;! (.*)", ";;! <summary>$1</summary>")
			.replaceAll("</summary>[\r\n]+;;! <summary>", "\r\n;;! ")
			//Cleanup multiline assuming java style comment
			.replaceAll("</param>[\r\n]+;;! <summary>([.\n\r]+)</summary>", "\r\n;;! $1</param>")
			.replaceAll("</exception>[\r\n]+;;! <summary>([.\n\r]+)</summary>", "\r\n;;! $1</exception>")
			.replace("\n", "\n" + tab)
			.replace(";;!","///");
		
	}


	private static String returnToCSharp(Type ret) {
		// Void is handled here because typeToCSharp has no void case.
		if (ret.equals(Type.VOID_T)) {
			return "void";
		}
		return typeToCSharp(ret);
	}

	private static String argsToCSharp(MethodType tpay) {
		StringBuilder sb = new StringBuilder("(");
		int cnt = 0;
		for (Arg aa : tpay.getArgs()) {
			if (cnt > 0) {
				sb.append(", ");
			}
			// Unnamed arguments are named a plus their position. For example, an int named x and
			// an unnamed byte give "(int x, byte a1)".
			String nm = aa.getName().equals("") ? "a" + cnt : aa.getName();
			sb.append(typeToCSharp(aa.getType())).append(" ").append(nm);
			cnt++;
		}
		sb.append(")");
		return sb.toString();
	}
}
