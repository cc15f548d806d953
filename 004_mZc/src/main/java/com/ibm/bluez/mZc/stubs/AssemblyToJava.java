/*
 * Generates Java stub source text from an Assembly model and writes it through AssemblySerializer
 * as ".java" files, keyed by each class's short name. getText first files every class whose name
 * holds a '$' under its containing class, then renders each class that is left with its nested
 * classes placed inside it. Rendering emits the package line, Javadoc, Slot, Signature and
 * Deprecated annotations, a header with extends and implements, fields with initial values, and
 * methods whose bodies return a placeholder and call a superclass constructor. The inners map is
 * the only instance state; getText fills it before any class is rendered.
 */
package com.ibm.bluez.mZc.stubs;

import com.ibm.bluez.mZc.Arg;
import com.ibm.bluez.mZc.ArrayType;
import com.ibm.bluez.mZc.Assembly;
import com.ibm.bluez.mZc.AssemblySerializer;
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
import com.ibm.bluez.mZc.Repository;
import com.ibm.bluez.mZc.Type;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class AssemblyToJava {

    /**
     * Maps a containing class to the classes nested in it, in package iteration order; getText
     * fills it and classWithInners reads it while recursing.
     */
    private final Map<Clazz, List<Clazz>> inners;

    private AssemblyToJava() {
        inners = new HashMap<Clazz, List<Clazz>>();
    }

    /**
     * A new instance is created on each call, so inners starts empty for each assembly.
     */
    public static void write(Assembly assembly, String path) {
        AssemblySerializer.writeFiles(
                new AssemblyToJava().getText(assembly), path, ".java"
        );
    }

    private Map<String, String> getText(Assembly assembly) {
        Map<String, String> answer = new HashMap<String, String>();
        Set<Clazz> toLoad = new HashSet<Clazz>();
        // Every class starts as a file candidate; the second pass removes those placed under a
        // containing class.
        for (ArrayList<Clazz> packageList : assembly.getPackages().values()) {
            toLoad.addAll(packageList);
        }
        for (ArrayList<Clazz> packageList : assembly.getPackages().values()) {
            for (Clazz clazz : packageList) {
                String clazzName = clazz.getType().getClazzName();
                // For "a.B$C" the container name is "a.B"; for "a.B$C$D" it is "a.B$C", which is
                // itself nested under "a.B", so deeper nesting is handled by recursion in
                // classWithInners.
                int dollarindex = clazzName.lastIndexOf('$');
                if (dollarindex >= 0) {
                    ClazzType type = ClazzType.getClazzTypeForName(clazzName.substring(0, dollarindex));
                    Clazz containing = assembly.findClazz(type);
                    // If the containing class is not in the assembly, the class stays in toLoad
                    // and is rendered as its own file.
                    if (containing == null) continue;
                    if (!inners.containsKey(containing)) {
                        inners.put(containing, new ArrayList<Clazz>(Collections.singletonList(clazz)));
                    } else {
                        inners.get(containing).add(clazz);
                    }
                    toLoad.remove(clazz);
                }
            }
        }
        // The key is the short name and the value the full file text, including the package line.
        for (Clazz clazz : toLoad) {
            answer.put(clazz.getType().getShortName(), classToText(clazz));
        }
        return answer;
    }

    private String classToText(Clazz clazz) {
        // Every line the generator emits ends in CRLF.
        return "package " + clazz.getType().getPackageName() + ";\r\n" + classWithInners(clazz, "");
    }

    /**
     * Each nesting level adds one tab, and the closing brace is appended after the inner classes
     * so they land inside the outer body.
     */
    private String classWithInners(Clazz clazz, String tab) {
        StringBuilder answer = new StringBuilder();
        answer.append(classToTextWithoutClosing(clazz, tab));
        if (inners.containsKey(clazz))
            for (Clazz inner : inners.get(clazz))
                answer.append(classWithInners(inner, tab + "\t"));
        answer.append("\r\n").append(tab).append("}\r\n");
        return answer.toString();
    }

    private static String classToTextWithoutClosing(Clazz clazz, String tab) {

        StringBuilder result = new StringBuilder();
        result.append("\r\n\r\n").append(tab);
        result.append(docToJava(clazz.getDoc(), tab));
        result.append(getSlotAnnotation(clazz)).append(tab);
        if (clazz.findAttribute("DEPSOLETE") != null)
            result.append("@Deprecated\r\n").append(tab);
        // A non-empty tab means the class is nested, so it is declared as a static nested class.
        result.append(clazzAccessToString(clazz))
                .append("".equals(tab) ? "" : " static");

        result.append(clazz.isInterface() ? " interface " : " class ")
                .append(getClazzDeclaredName(clazz.getType()));

        // At most one extends clause is emitted: delegates use the delegate root class, others
        // their superclass, and the special runtime exception type with no superclass gets the
        // parent runtime exception.
        if (clazz.isDelegate()) { // special case for delegates
            result.append(" extends ").append(ClazzType.DELEGATE_ROOT_CLASS_JAVA.getClazzName());
        } else if (clazz.getSuper() != null) {
            result.append(" extends ").append(convertClazzType(clazz.getSuper()));
        } else if (clazz.getType().equals(ClazzType.MOTE_RUNTIME_EXCEPTION)) {
            result.append(" extends ").append(ClazzType.PARENT_RUNTIME_EXCEPTION.getClazzName());
        }

        boolean first = true;
        // An interface lists its super-interfaces after "extends" and a class after "implements";
        // the first flag puts a comma before every entry but the first.
        if (clazz.getInterfaces().length > 0) {
            if (clazz.isInterface()) {
                result.append(" extends");
            } else {
                result.append(" implements");
            }
            for (ClazzType iface : clazz.getInterfaces()) {
                result.append(first ? " " : ", ").append(convertClazzType(iface));
                first = false;
            }
        }

        result.append(" {");

        for (FieldMember field : clazz.getFields()) {
            result.append("\r\n\t").append(tab)
                    .append(docToJava(field.getDoc(), "\t"))
                    .append(tab);
            result.append(getSlotAnnotation(field, tab + "\t"));
            if (field.findAttribute("DEPSOLETE") != null)
                result.append("@Deprecated\r\n").append(tab);

            result.append(getSignatureAnnotation(field.getSignature(), tab + "\t"))
                    .append(fieldAccessToString(field)).append(" ");
            result.append(typeToJava(field.getSignature()))
                    .append(" ")
                    .append(field.getName());
            // A final field without a ConstantValue attribute gets a placeholder value from
            // getSomeValue, while a constant value is emitted as its text.
            Attribute.InitValue initValue = (Attribute.InitValue) field.findAttribute("ConstantValue");
            if (initValue == null) {
                if (field.isFinal()) {
                    result.append(" = ").append(field.getSignature().getSomeValue());
                }
            } else {
                result.append(" = ");
                // A byte constant above 127 needs a cast, e.g. 200 becomes "(byte) 200", which
                // Java narrows to -56; a value that is not integer text makes parseInt throw
                // NumberFormatException.
                if (Type.BYTE_T.equals(field.getSignature()) && Integer.parseInt(initValue.value().toString()) > 127) {
                    result.append("(byte) ");
                }
                result.append(initValue.value());
            }
            result.append(";\r\n");
        }

        // Classes that are neither interfaces nor delegates get a synthesized no-argument
        // constructor unless a default constructor is already declared.
        boolean needDefConstructor = !clazz.isInterface() && !clazz.isDelegate();
        for (MethodMember method : clazz.getMethods()) {
            result.append(methodToText(method, tab + "\t"));
            if (method.isDefaultConstructor()) {
                needDefConstructor = false;
            }
        }
        if (needDefConstructor) {
            // The synthetic constructor uses the "<init>" name, an empty signature and access 0,
            // and is rendered like any declared method.
            MethodMember defaultConstructor = new MethodMember(clazz, "<init>", MethodType.EMPTY, 0);
            result.append(methodToText(defaultConstructor, tab + "\t"));
        }

        return result.toString();
    }

    /**
     * Keeps only the part after the last '$', e.g. "Outer$Inner" becomes "Inner".
     */
    private static String getClazzDeclaredName(ClazzType clazzType) {
        String shortName = clazzType.getShortName();
        if (shortName.contains("$")) {
            shortName = shortName.substring(shortName.lastIndexOf('$') + 1);
        }
        return shortName;
    }

    /**
     * For methods the annotation lists one marker per parameter, comma-joined, then a marker for
     * the return type. Example: parameters (int, ushort) returning byte give ",u" and then
     * "(,u)b".
     */
    private static String getSignatureAnnotation(Type type, String tab) {
        String result = "";
        if (type instanceof MethodType) {
            MethodType method = (MethodType) type;
            String params = "";
            boolean first = true;
            for (Arg arg : method.getArgs()) {
                if (first) {
                    first = false;
                } else {
                    params += ",";
                }
                params += getTypeAnnotation(arg.getType());
            }
            result = "(" + params + ")" + getTypeAnnotation(method.getReturnType());
            // A method whose parameters and return type all map to empty markers, such as "(,,)",
            // gets no annotation at all.
            if (result.matches("\\(,*\\)")) result = "";
        } else {
            result = getTypeAnnotation(type);
        }
        return "".equals(result) ?
                "" : MessageFormat.format("@{0}(\"{1}\")\r\n{2}",
                "com.ibm.saguaro.system.Signature", result, tab);
    }

    /**
     * Marks ushort and byte types, with their arrays, whose Java rendering (int and byte) does not
     * by itself show the original type; every other type yields an empty marker.
     */
    private static String getTypeAnnotation(Type type) {
        if (Type.USHORT_T.equals(type)) {
            return "u";
        } else if (ArrayType.USHORT_ARRAY_T.equals(type)) {
            return "u[]";
        } else if (Type.BYTE_T.equals(type)) {
            return "b";
        } else if (ArrayType.BYTE_ARRAY_T.equals(type)) {
            return "b[]";
        } else {
            return "";
        }
    }

    /**
     * The member form appends the indent after a non-empty annotation so the next token starts on
     * an indented line; the class form leaves that to its caller.
     */
    private static String getSlotAnnotation(Member member, String tab) {
        String result = getSlotAnnotation(member.findAttribute("Slot"));
        if ("".equals(result)) return "";
        return result + tab;
    }

    private static String getSlotAnnotation(Clazz clazz) {
        return getSlotAnnotation(clazz.findAttribute("Slot"));
    }

    private static String getSlotAnnotation(Attribute slotAttr) {
        if (slotAttr != null) {
            String value = slotAttr.value().toString();
            return MessageFormat.format("@{0}({1})\r\n",
                    "com.ibm.saguaro.system.Slot", value);
        } else {
            return "";
        }
    }

    /**
     * A type in package "System" becomes java.lang plus its short name; any other type keeps its
     * full name with '$' turned into '.', e.g. "a.B$C" becomes "a.B.C".
     */
    private static String convertClazzType(ClazzType clazzType) {
        if (clazzType.getPackageName().equals("System")) {
            return "java.lang." + clazzType.getShortName();
        } else {
            return clazzType.getClazzName().replace('$', '.');
        }
    }

    /**
     * Annotations come in a fixed order: Slot, Deprecated, NonVirtual for static non-constructors,
     * Setter or Getter for access type 1 or 2, then Signature; after them come modifiers, return
     * type, name, parameters, throws clause and body.
     */
    private static String methodToText(MethodMember method, String tab) {

        StringBuilder answer = new StringBuilder();
        answer.append("\r\n\r\n").append(tab)
                .append(docToJava(method.getDoc(), tab));
        answer.append(getSlotAnnotation(method, tab));
        if (method.findAttribute("DEPSOLETE") != null)
            answer.append("@Deprecated\r\n").append(tab);
        if (method.mustBeStatic() && !method.isConstructor()) {
            answer.append('@').append("com.ibm.saguaro.system.NonVirtual").append("\r\n").append(tab);
        }
        if (method.getAccessType() == 1) {
            answer.append('@').append("com.ibm.saguaro.system.Setter").append("\r\n").append(tab);
        } else if (method.getAccessType() == 2) {
            answer.append('@').append("com.ibm.saguaro.system.Getter").append("\r\n").append(tab);
        }
        answer.append(getSignatureAnnotation(method.getSignature(), tab));
        answer.append(methodAccessToString(method.getAccess()).trim()).append(" ");
        Type returnType = method.getSignature().getReturnType();

        String name = method.getName();
        // Constructors take the declared name of their class and get no return type.
        if (method.isConstructor()) {
            name = getClazzDeclaredName(method.getClazz().getType());
        } else {
            answer.append(returnToJava(returnType)).append(" ");
        }

        answer.append(name)
                .append(argsToJava(method.getSignature()));

        Attribute.Exceptions exceptions = (Attribute.Exceptions) method.findAttribute("Exceptions");
        if (exceptions != null) {
            answer.append(" throws ");
            ClazzType[] types = exceptions.getTypes();
            // Exception types are joined with commas, the last one appended without a trailing
            // separator.
            for (int i = 0; i < types.length - 1; ++i) {
                answer.append(types[i].getClazzName()).append(',');
            }
            answer.append(types[types.length - 1].getClazzName());
        }

        // Only methods of concrete classes that are not abstract get a body; constructors start it
        // with a super call, and non-void methods return a placeholder so the stub compiles.
        if (!method.getClazz().isInterface() && !method.isAbstract()) {
            answer.append("{");
            if (method.isConstructor()) {
                answer.append(getSuperInvokation(method));
            }

            if (!returnType.equals(Type.VOID_T)) {
                answer.append("return ").append(returnType.getSomeValue()).append(";");
            }
            answer.append("}");
        } else {
            answer.append(";");
        }

        return answer.toString();
    }

    private static String docToJava(String javadoc, String tab) {
        String result = convertaSignaturesToJava(javadoc).replace("\n", "\n" + tab);
        if (!"".equals(result)) {
            result = result.replace(";;!", " *").replaceFirst(" \\* ",
                    "/**\r\n" + tab + " * ") + " */\r\n" + tab;
        }
        return result;
    }

    private static String convertaSignaturesToJava(String javadoc) {
        String[] rows = javadoc.split(";;!");
        for (int r = 0; r < rows.length; ++r) {
            if (rows[r].startsWith(" @see ")) {
                int openBracketInd = rows[r].indexOf("(");
                int closeBracketInd = rows[r].indexOf(")");
                if (0 <= openBracketInd && openBracketInd < closeBracketInd) {
                    rows[r] = rows[r].substring(0, openBracketInd + 1) +
                            convertSignature(rows[r].substring(openBracketInd + 1, closeBracketInd)) + ")";
                }
                int lastDotInd = rows[r].lastIndexOf('.');
                if (lastDotInd >= 0) {
                    rows[r] = rows[r].substring(0, lastDotInd) + "#" +
                            rows[r].substring(lastDotInd + 1);
                }
            }
        }
        StringBuilder result = new StringBuilder();
        boolean isFirst = true;
        for (String row : rows) {
            if (!isFirst) {
                result.append(";;!");
            }
            isFirst = false;
            result.append(row);
        }
        return result.toString();
    }

    private static String convertSignature(String signature) {
        // The length check matters because splitting "" yields one empty element, which typeToJava
        // cannot convert.
        String[] types = signature.length() == 0 ? new String[0] : signature.split(",\\s*");
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < types.length; ++i) {
            if (i > 0)
                result.append(", ");
            result.append(typeToJava(types[i]));
        }
        return result.toString();
    }

    /**
     * A single character is a primitive code, a trailing "[]" is stripped and re-added recursively
     * (so "u[][]" becomes "int[][]"), and anything else is treated as a class name.
     */
    private static String typeToJava(String t) {
        if (t.length() == 1) {
            return typeToJava(t.charAt(0));
        } else if (t.endsWith("[]")) {
            return typeToJava(t.substring(0, t.length() - 2)) + "[]";
        } else {
            return typeToJava(ClazzType.getClazzTypeForName(t));
        }
    }

    /**
     * Delegate types are rendered as their class type; any type outside these four kinds throws
     * IllegalArgumentException.
     */
    private static String typeToJava(Type type) {
        if (type.isPrimitive()) {
            return typeToJava(type.getType());
        } else if (type.isArray()) {
            return typeToJava(((ArrayType) type).getElementType()) + "[]";
        } else if (type.isClazz()) {
            return convertClazzType((ClazzType) type);
        } else if (type instanceof DelegateType) {
            return convertClazzType(((DelegateType) type).getClazzType());
        } else {
            throw new IllegalArgumentException("Unable to convert to Java data type: " + type);
        }
    }

    /**
     * Codes 'b' and 'c' both map to byte and 'i' and 'u' both map to int, so distinct source types
     * can share one Java type.
     */
    private static String typeToJava(char t) {
        switch (t) {
            case 'z':
                return "boolean";
            case 'b':
            case 'c':
                return "byte";
            case 'i':
            case 'u':
                return "int";
            case 'l':
                return "long";
            case 'L':
                return ClazzType.OBJECT_T.getClazzName();
            default:
                throw new IllegalArgumentException("Unable to convert to Java data type: " + t);
        }
    }

    private static String methodAccessToString(int access) {
        return MemberAccess.flagsToString(access,
                MemberAccess.ACC_PUBLIC,
                MemberAccess.ACC_ABSTRACT,
                MemberAccess.ACC_PROTECTED,
                MemberAccess.ACC_PRIVATE,
                MemberAccess.ACC_STATIC,
                MemberAccess.ACC_FINAL).trim();
    }

    /**
     * Interfaces show only public; classes show public, final and abstract in that order.
     * Delegates are forced abstract, so a public delegate becomes "public abstract".
     */
    private static String clazzAccessToString(Clazz clazz) {
        StringBuilder answer = new StringBuilder();
        int access = clazz.getAccess();
        ClazzAccess[] accesses;
        if (clazz.isInterface()) {
            accesses = new ClazzAccess[]{ClazzAccess.ACC_PUBLIC};
        } else {
            accesses = new ClazzAccess[]{ClazzAccess.ACC_PUBLIC, ClazzAccess.ACC_FINAL, ClazzAccess.ACC_ABSTRACT};
        }
        if (clazz.isDelegate()) {
            access |= ClazzAccess.ACC_ABSTRACT.getValue();
        }
        for (ClazzAccess a : accesses) {
            if ((access & a.getValue()) != 0) {
                answer.append(a.getTextRepresentation()).append(' ');
            }
        }
        return answer.toString().trim();
    }

    private static String fieldAccessToString(FieldMember field) {
        return MemberAccess.flagsToString(field.getAccess()).trim();
    }

    private static String returnToJava(Type type) {
        if (type.equals(Type.VOID_T))
            return "void";
        return typeToJava(type);
    }

    private static String argsToJava(MethodType methodType) {
        StringBuilder result = new StringBuilder("(");
        int i = 0;
        for (Arg arg : methodType.getArgs()) {
            if (i > 0)
                result.append(", ");
            // An unnamed or null-named argument is called "a" plus its position, e.g. the third
            // unnamed argument becomes "a2".
            String aName = "".equals(arg.getName()) || arg.getName() == null ? "a" + i : arg.getName();
            result.append(typeToJava(arg.getType())).append(" ").append(aName);
            i++;
        }
        result.append(")");
        return result.toString();
    }

    /**
     * Uses the first constructor found on the superclass, looked up in the shared Repository; if
     * there is none and the class is a delegate, the constructor's own signature is used,
     * otherwise no call is emitted.
     */
    private static String getSuperInvokation(MethodMember method) {
        Clazz superclass = Repository.instance.lookupClazz(method.getClazz().getSuper());
        if (superclass != null) {
            for (MethodMember m : superclass.getMethods()) {
                if (m.isConstructor()) {
                    return genSuperInvokation(m);
                }
            }
        }
        if (method.getClazz().isDelegate()) {
            return genSuperInvokation(method);
        }
        return "";
    }

    private static String genSuperInvokation(MethodMember constructor) {
        StringBuilder result = new StringBuilder();
        // A constructor with no parameters gets no explicit call, leaving Java's implicit super();
        // otherwise each parameter is passed a placeholder from getSomeValue.
        if (constructor.getSignature().getArgs().length > 0) {
            result.append("super(");
            boolean first = true;
            for (Arg arg : constructor.getSignature().getArgs()) {
                result.append(first ? "" : ", ").append(arg.getType().getSomeValue());
                first = false;
            }
            result.append(");");
        }
        return result.toString();
    }
}
