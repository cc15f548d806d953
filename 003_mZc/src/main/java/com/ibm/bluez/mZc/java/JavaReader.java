/*
 * Converts compiled Java class files into the converter's own model: each class becomes a
 * JavaClazz with field and method members, and each method body becomes a list of Instruction
 * objects. ASM's ClassReader drives the work. MyClassVisitor builds the class, then hands each
 * field to a MyFieldVisitor and each method to a MyMethodVisitor. The method visitor collects
 * instructions, labels, locals, catch blocks and line numbers, and stores them on the method in
 * visitEnd. Annotation visitors turn the Slot, Signature, Deprecated, Immutable, Getter, Setter
 * and NonVirtual annotations into attributes or flags. Enums, generic methods, multidimensional
 * arrays and the float and double opcodes, fields and constants handled below raise exceptions,
 * and assemblies are registered in the shared Repository.instance.
 */
package com.ibm.bluez.mZc.java;

import com.ibm.bluez.mZc.Arg;
import com.ibm.bluez.mZc.ArrayType;
import com.ibm.bluez.mZc.Assembly;
import com.ibm.bluez.mZc.Clazz;
import com.ibm.bluez.mZc.ClazzAccess;
import com.ibm.bluez.mZc.ClazzType;
import com.ibm.bluez.mZc.ConverterException;
import com.ibm.bluez.mZc.FieldMember;
import com.ibm.bluez.mZc.FileLineMap;
import com.ibm.bluez.mZc.LocalVar;
import com.ibm.bluez.mZc.Member;
import com.ibm.bluez.mZc.MemberAccess;
import com.ibm.bluez.mZc.MethodMember;
import com.ibm.bluez.mZc.MethodType;
import com.ibm.bluez.mZc.NotSupportedException;
import com.ibm.bluez.mZc.Repository;
import com.ibm.bluez.mZc.TryCatchBlock;
import com.ibm.bluez.mZc.Type;
import com.ibm.bluez.mZc.UnresolvedFieldMember;
import com.ibm.bluez.mZc.code.ArithInstr;
import com.ibm.bluez.mZc.code.ArrayInst;
import com.ibm.bluez.mZc.code.BranchInst;
import com.ibm.bluez.mZc.code.ClazzInstr;
import com.ibm.bluez.mZc.code.ConvInst;
import com.ibm.bluez.mZc.code.Instruction;
import com.ibm.bluez.mZc.code.InstructionSet;
import com.ibm.bluez.mZc.code.LabelInst;
import com.ibm.bluez.mZc.code.LdaLenInst;
import com.ibm.bluez.mZc.code.LdcInst;
import com.ibm.bluez.mZc.code.LocInst;
import com.ibm.bluez.mZc.code.NopInst;
import com.ibm.bluez.mZc.code.ReturnInst;
import com.ibm.bluez.mZc.code.StackInstr;
import com.ibm.bluez.mZc.code.ThrowInst;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Constructing a JavaReader has a side effect: it registers a system assembly in
 * Repository.instance before any file is read.
 */
public class JavaReader implements JConstants {

    /**
     * Matching is case-insensitive through toUpperCase, so a name ending in .Class or .CLASS also
     * counts; isJavaFile follows the same rule for .java.
     */
    private static boolean isClassFile(String name) {
        return name.toUpperCase().endsWith(".CLASS");
    }

    private static boolean isJavaFile(String name) {
        return name.toUpperCase().endsWith(".JAVA");
    }

    /**
     * Registers an assembly named system that holds one class of type ClazzType.OBJECT_T, with no
     * supertype, no access flags and no interfaces, plus a Java no-argument <init>. This gives the
     * repository a root class with a constructor before any user class is read.
     */
    public JavaReader() {
        /* add system assembly (faking java.lang.Object) */
        Assembly systemAssembly = new Assembly("system");
        JavaClazz clazz = new JavaClazz(ClazzType.OBJECT_T, null, 0,
                new ClazzType[0]);
        MethodMember defaultConstructor = new MethodMember(clazz, "<init>",
                MethodType.EMPTY, 0);
        // Setting isJava matches what visitMethod does for every method read from bytecode.
        defaultConstructor.isJava = true;
        clazz.addMethodMember(defaultConstructor);
        systemAssembly.add(clazz);
        Repository.instance.add(systemAssembly);
    }

    /**
     * Reads every .class entry found on the paths given as arguments into one assembly and then
     * resolves it. On any exception it prints the class, message and stack trace to standard
     * output and exits with status 1; otherwise it exits with 0.
     */
    public static void main(String[] args) {
        final Assembly asm = new Assembly("system");
        Repository.instance.add(asm);
        try {
            final JavaReader jr = new JavaReader();
            JPath.Entry[] entries = new JPath(args).getEntries();
            for (JPath.Entry entry : entries) {
                // The listener runs once per file inside the entry; only class files are read, and
                // other names are ignored.
                entry.load(new JPath.Listener() {

                    public void load(JPath.Entry entry, String name,
                            InputStream is) throws IOException {
                        if (isClassFile(name)) {
                            Clazz clazz = jr.readClazz(is);
                            asm.add(clazz);
                        }

                    }
                });
            }
            // Resolution runs once, after every entry of every path has been loaded into the
            // assembly.
            asm.resolveAndPrepare();
        } catch (Exception e) {
            System.out.println("exception: " + e.getClass() + ", "
                    + e.getMessage());
            e.printStackTrace(System.out);
            System.exit(1);
        }
        System.exit(0);
    }

    /**
     * Loads only the first entry the path yields, and names the assembly from the file name
     * without its directories. The assembly is registered in Repository.instance before it is
     * returned. Source (.java) files are matched but add nothing.
     */
    public final Assembly readAssembly(String path) throws IOException {
        final Assembly asm = new Assembly();
        JPath.Entry[] entries = new JPath(new String[] { path }).getEntries();
        JPath.Entry entry = entries[0];
        asm.setNameVersionFromFileName(new File(path).getName());
        entry.load(new JPath.Listener() {

            public void load(JPath.Entry entry, String name, InputStream is)
                    throws IOException {
                if (isClassFile(name)) {
                    Clazz clazz = readClazz(is);
                    asm.add(clazz);
                    // A class of type OBJECT_T in the file duplicates the one the constructor put
                    // in the system assembly; only a warning is printed, and the class is still
                    // added.
                    if (clazz.getType().equals(ClazzType.OBJECT_T)) {
                        System.err.println("? warning: manually added "
                                + ClazzType.OBJECT_T.getClazzName() + " found.");
                    }
                } else if (isJavaFile(name)) {

                }
            }
        });
        Repository.instance.add(asm);
        return asm;
    }

    /**
     * Parses one class file from the stream. Flags 0 keep debug information, so the source file,
     * line numbers and local variable names reach the visitors. The result is the class that
     * MyClassVisitor.visit built, filled in by the field and method visitors.
     */
    public final JavaClazz readClazz(InputStream is) throws IOException {
        ClassReader cr = new ClassReader(is);
        MyClassVisitor mcv = new MyClassVisitor();
        cr.accept(mcv, 0);
        return mcv.getClazz();
    }

    /**
     * Each instance handles exactly one class: visit creates the JavaClazz and throws
     * IllegalStateException if called again, and every later callback assumes clazz is already
     * set.
     */
    private final class MyClassVisitor implements ClassVisitor {
        private JavaClazz clazz;

        private SlotAnnotationVisitor slotAnnotationVisitor;

        private DeprecatedAnnotationVisitor deprecatedAnnotationVisitor;

        /**
         * Set by visitSource and copied into each method's SourceFile attribute; it stays null
         * when the class file has no source attribute, because ASM then never calls visitSource.
         */
        private String sourceFile;

        public JavaClazz getClazz() {
            return clazz;
        }

        /**
         * Both class-level annotation visitors are built once and reused; they write into clazz
         * through the outer reference, so they only work after visit has set it.
         */
        public MyClassVisitor() {
            slotAnnotationVisitor = new SlotAnnotationVisitor() {

                @Override
                protected void addAttribute(com.ibm.bluez.mZc.Attribute.Slot slot) {
                    MyClassVisitor.this.clazz.addAttribute(slot);
                }

            };
            deprecatedAnnotationVisitor = new DeprecatedAnnotationVisitor() {

                @Override
                protected void addAttribute(com.ibm.bluez.mZc.Attribute.Depsolete depsolete) {
                    MyClassVisitor.this.clazz.addAttribute(depsolete);
                }
            };
        }

        /**
         * Translates the class header. Subclasses of java/lang/Enum are refused. The superclass is
         * dropped for MOTE_RUNTIME_EXCEPTION. When the superclass is DELEGATE_ROOT_CLASS_JAVA, the
         * class gets ACC_DELEGATE instead of a supertype; any other superclass becomes superType.
         * A class whose superName is null keeps superType null.
         */
        public void visit(int version, int access, String name,
                String signature, String superName, String[] interfaces) {
            if (clazz != null) {
                throw new IllegalStateException();
            }
            if ("java/lang/Enum".equals(superName)) {
                throw new NotSupportedException("Enum is not supported ("
                        + name + ")");
            }
            int mag3Access = Util.clazzAccess2saguaro(access);
            ClazzType type = new ClazzType(Util.cn2saguaro(name));
            ClazzType superType = null;
            if (superName != null
                    && !type.equals(ClazzType.MOTE_RUNTIME_EXCEPTION)) {
                // Extending the delegate root gives the delegate flag and leaves the class with no
                // superclass at all.
                if (Util.cn2saguaro(superName).equals(
                        ClazzType.DELEGATE_ROOT_CLASS_JAVA.getClazzName())) {
                    mag3Access |= ClazzAccess.ACC_DELEGATE.getValue();
                } else {
                    superType = new ClazzType(Util.cn2saguaro(superName));
                }
            }
            // Interfaces keep their declared order in ifc_s; an empty array is passed when the
            // class implements none.
            ClazzType[] ifc_s = new ClazzType[interfaces.length];

            for (int i = 0; i < interfaces.length; i++) {
                ifc_s[i] = new ClazzType(Util.cn2saguaro(interfaces[i]));
            }

            clazz = new JavaClazz(type, superType, mag3Access, ifc_s);
        }

        /**
         * The line map for the source file is read on every call, before the class's source file
         * is checked.
         */
        public void visitSource(String source, String debug) {
            this.sourceFile = source;

            /* read the line map for this source file */
            FileLineMap.fileLineMap.readMapFile(sourceFile);

            /* only set the source file once */
            if (clazz.getSourceFile() == null) {
                clazz.setSourceFile(sourceFile);
            }
        }

        public void visitOuterClass(String owner, String name, String desc) {
        }

        /**
         * Only class-level Slot and Deprecated annotations are read; returning null makes ASM skip
         * the values of any other annotation.
         */
        public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
            if (extractClassName(desc).equals("com.ibm.saguaro.system.Slot")) {
                return slotAnnotationVisitor;
            } else if (extractClassName(desc).equals("java.lang.Deprecated")) {
                return deprecatedAnnotationVisitor;
            } else {
                return null;
            }
        }

        public AnnotationVisitor visitEnum(String name, String desc,
                String cstName) {
            throw new NotSupportedException("Enum is not supported (" + name
                    + ")");

        }

        public void visitAttribute(Attribute attr) {
        }

        public void visitInnerClass(String name, String outerName,
                String innerName, int access) {
        }

        /**
         * Fields of primitive type are built as FieldMember; any other type, such as an object or
         * array reference, becomes an UnresolvedFieldMember. The field is added to the class
         * before its visitor is returned, so its annotations attach to a member that is already in
         * place.
         */
        public FieldVisitor visitField(int access, String fieldName,
                String desc, String signature, Object value) {
            try {
                Type type = Util.type2saguaro(org.objectweb.asm.Type.getType(desc));
                FieldMember fld;

                int mag3Access = Util.memberAccess2saguaro(access);

                if (type.isPrimitive()) {
                    fld = new FieldMember(clazz, fieldName, type, mag3Access);
                } else {
                    fld = new UnresolvedFieldMember(clazz, fieldName, type,
                            mag3Access);
                }
                clazz.addFieldMember(fld);

                // A constant from the field's ConstantValue attribute, as for a static final int,
                // is kept as an InitValue attribute; null means the field has none.
                if (value != null)
                    fld.addAttribute(new com.ibm.bluez.mZc.Attribute.InitValue(value));
                return new MyFieldVisitor(fld);
            } catch (IllegalArgumentException e) {
                throw new NotSupportedException(((org.objectweb.asm.Type
                        .getType(desc).getSort() == org.objectweb.asm.Type.FLOAT) ? "Float"
                        : "Double")
                        + " is not supported.");
            }
        }

        /**
         * Rejects any method with a generic signature, computes access flags, builds a Java
         * MethodMember, adds it to the class and returns a MyMethodVisitor for its body. The
         * member is in the class before its annotations and code are visited.
         */
        public MethodVisitor visitMethod(int access, String name, String desc,
                String signature, String[] exceptions) {
            // if generic...
            if (signature != null) {
                throw new IllegalArgumentException(
                        "Generic types are not supported.");
            }
            MethodMember method;
            String mname = name;
            int mag3Access = Util.memberAccess2saguaro(access);
            // Non-static, non-private methods other than constructors are the only ones marked
            // virtual. The NonVirtual annotation can clear this flag again.
            if ((access & Modifier.STATIC) != 0 && name.equals("<clinit>")) {
                // static class initializer
                mname = "<clinit>";
            } else {
                // Example: a public instance method run() gets ACC_VIRTUAL, while a private
                // helper, a static method or <init> does not; the static <clinit> branch never
                // gets the flag.
                if ((access & Modifier.STATIC) == 0
                        && ((access & Modifier.PRIVATE) == 0)
                        && !name.equals("<init>")) {
                    // virtual
                    mag3Access |= MemberAccess.ACC_VIRTUAL.getValue();
                }
            }

            try {
                method = new MethodMember(clazz, mname, Util.mt2saguaro(desc, false),
                        mag3Access);
                method.isJava = true;
            } catch (NotSupportedException nse) {
                // The class name in the message is the type's string without its first two
                // characters, since ClazzType strings begin with a prefix such as r: (as the s2b
                // check below compares).
                throw new NotSupportedException(nse.getMessage()
                        + " for method " + name + " in class "
                        + clazz.getType().toString().substring(2));
            } catch (IllegalArgumentException ilae) {
                // An IllegalArgumentException from signature conversion is always reported with
                // the Float message.
                throw new NotSupportedException("Float is not supported.");
            }

            clazz.addMethodMember(method);

            // A throws clause becomes one Exceptions attribute listing all declared types; methods
            // without one get no such attribute.
            if (exceptions != null && exceptions.length > 0) {
                ClazzType[] excpts = new ClazzType[exceptions.length];
                for (int i = 0; i < excpts.length; i++) {
                    excpts[i] = new ClazzType(Util.cn2saguaro(exceptions[i]));
                }
                method.addAttribute(new com.ibm.bluez.mZc.Attribute.Exceptions(excpts));
            }
            // Every method records sourceFile, which is still null when visitSource was not
            // called.
            method.addAttribute(new com.ibm.bluez.mZc.Attribute.SourceFile(sourceFile));
            return new MyMethodVisitor(method);
        }

        public void visitEnd() {
        }

    }

    /**
     * Turns an annotation descriptor into a dotted class name by dropping the first and last
     * characters: Ljava/lang/Deprecated; gives java.lang.Deprecated.
     */
    private static String extractClassName(String desc) {
        return desc.substring(1, desc.length() - 1).replace('/', '.');
    }

    /**
     * Forwards only the element named value to processAnnotation; nested annotations and arrays
     * are skipped by returning null, and enum values are ignored.
     */
    private abstract static class GenericAnnotationVisitor implements
            AnnotationVisitor {

        public void visit(String name, Object value) {
            if ("value".equals(name)) {
                processAnnotation(value);
            }
        }

        protected abstract void processAnnotation(Object value);

        public void visitEnum(String name, String desc, String cstName) {

        }

        public AnnotationVisitor visitAnnotation(String cstName, String desc) {
            return null;
        }

        public AnnotationVisitor visitArray(String cstName) {
            return null;
        }

        public void visitEnd() {
        }
    }

    /**
     * The value element must be an Integer, or the cast throws ClassCastException. The subclass
     * decides whether the Slot attribute goes to the class or to a member.
     */
    private abstract static class SlotAnnotationVisitor extends
            GenericAnnotationVisitor {

        @Override
        protected void processAnnotation(Object value) {
            addAttribute(new com.ibm.bluez.mZc.Attribute.Slot((Integer) value));
        }

        protected abstract void addAttribute(com.ibm.bluez.mZc.Attribute.Slot slot);
    }

    /**
     * Deprecated carries no elements, so visit ignores everything and the attribute is added when
     * the annotation ends; processAnnotation ignores its argument, which is why null is passed.
     */
    private abstract static class DeprecatedAnnotationVisitor extends
            GenericAnnotationVisitor {

        @Override
        public void visit(String name, Object value) {

        }

        @Override
        public void visitEnd() {
            processAnnotation(null);
        }

        @Override
        protected void processAnnotation(Object value) {
            addAttribute(new com.ibm.bluez.mZc.Attribute.Depsolete());
        }

        protected abstract void addAttribute(com.ibm.bluez.mZc.Attribute.Depsolete dep);
    }

    /**
     * Handles one field's annotations: Immutable is checked here, while Slot, Signature and
     * Deprecated go through MyMemberVisitor.
     */
    private final class MyFieldVisitor extends MyMemberVisitor implements
            FieldVisitor {

        private FieldMember field;

        public MyFieldVisitor(FieldMember field) {
            super(field);
            this.field = field;
        }

        public void visitAttribute(Attribute attr) {
        }

        public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
            AnnotationVisitor result;
            // Immutable is accepted only on static fields; an instance field with it stops the
            // conversion with a ConverterException naming the field.
            if (extractClassName(desc).equals("com.ibm.saguaro.system.Immutable")) {
                if (field.isStatic()) {
                    field.addAttribute(new com.ibm.bluez.mZc.Attribute.Immutable());
                    return null;
                } else {
                    throw new ConverterException(
                            "Immutable fields must be static: "
                                    + field.toString());
                }
            } else if ((result = super.visitAnnotation(desc, visible)) != null) {
                return result;
            }
            return null;
        }

        public void visitEnd() {
        }

        /**
         * A field's Signature annotation narrows its type through changeType; for example, a short
         * field with value u yields USHORT_T. The result is added as a Signature attribute, and no
         * new type is set on the field here.
         */
        @Override
        public AnnotationVisitor getSignatureAnnotationVisitor() {
            return new SignatureAnnotationVisitor() {
                @Override
                protected void processSignature(String sign) {
                    field.addAttribute(new com.ibm.bluez.mZc.Attribute.Signature(changeType(
                            field.getSignature(), sign, field)));
                }
            };
        }

    }

    /**
     * Shared annotation dispatch for fields and methods. The Slot and Deprecated visitors are
     * created lazily, once per member visitor, and write into the member given at construction.
     * Each subclass supplies its own Signature visitor, because fields and methods apply the new
     * type differently.
     */
    private static abstract class MyMemberVisitor {

        private final Member member;

        private SlotAnnotationVisitor slotAnnotationVisitor = null;

        private DeprecatedAnnotationVisitor deprecatedAnnotationVisitor = null;

        public MyMemberVisitor(Member member) {
            this.member = member;
        }

        /**
         * Unknown annotations return null, so ASM skips their contents.
         */
        public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
            String cn = extractClassName(desc);
            if (cn.equals("com.ibm.saguaro.system.Slot")) {
                return getSlotAnnotationVisitor();
            }
            if (cn.equals("com.ibm.saguaro.system.Signature")) {
                return getSignatureAnnotationVisitor();
            }
            if (cn.equals("java.lang.Deprecated")) {
                return getDeprecatedAnnotationVisitor();
            }
            return null;
        }

        public abstract AnnotationVisitor getSignatureAnnotationVisitor();

        public AnnotationVisitor getSlotAnnotationVisitor() {
            if (slotAnnotationVisitor == null) {
                slotAnnotationVisitor = new SlotAnnotationVisitor() {
                    @Override
                    protected void addAttribute(com.ibm.bluez.mZc.Attribute.Slot slot) {
                        JavaReader.MyMemberVisitor.this.member
                                .addAttribute(slot);
                    }
                };
            }
            return slotAnnotationVisitor;
        }

        public AnnotationVisitor getDeprecatedAnnotationVisitor() {
            if (deprecatedAnnotationVisitor == null) {
                deprecatedAnnotationVisitor = new DeprecatedAnnotationVisitor() {

                    @Override
                    protected void addAttribute(com.ibm.bluez.mZc.Attribute.Depsolete depsolete) {
                        JavaReader.MyMemberVisitor.this.member
                                .addAttribute(depsolete);
                    }
                };
            }
            return deprecatedAnnotationVisitor;
        }
    }

    private static abstract class SignatureAnnotationVisitor extends
            GenericAnnotationVisitor {

        @Override
        protected void processAnnotation(Object value) {
            processSignature((String) value);
        }

        protected abstract void processSignature(String sign);

        /**
         * Allows only four narrowings, keyed by the Signature text: u turns SHORT_T into USHORT_T,
         * u[] turns a short array into an unsigned short array, b turns CHAR_T into BYTE_T, and
         * b[] turns a char array into a byte array. An empty text keeps the original type. Any
         * other pairing, such as u on an int, throws a ConverterException naming class, member and
         * both types, with a hint when the text was one of the four.
         */
        protected static Type changeType(Type orig, String sign, Member member) {
            // The message is built before the checks even when it goes unused; a doubled quote in
            // a MessageFormat pattern prints as one quote.
            String msg = MessageFormat.format(
                    "{0}.{1}: type change `{2}'' -> `{3}'' is not allowed",
                    new Object[] {
                            member.getClazz().getType().getClazzName(), member,
                            orig, sign });
            if ("".equals(sign))
                return orig;
            if ("u".equals(sign)) {
                if (Type.SHORT_T.equals(orig))
                    return Type.USHORT_T;
                msg += ". Try `i' -> `u'";
            } else if ("u[]".equals(sign)) {
                if (ArrayType.SHORT_ARRAY_T.equals(orig))
                    return ArrayType.USHORT_ARRAY_T;
                msg += ". Try `i[]' -> `u[]'";
            } else if ("b".equals(sign)) {
                if (Type.CHAR_T.equals(orig))
                    return Type.BYTE_T;
                msg += ". Try `c' -> `b'";
            } else if ("b[]".equals(sign)) {
                if (ArrayType.CHAR_ARRAY_T.equals(orig))
                    return ArrayType.BYTE_ARRAY_T;
                msg += ". Try `c[]' -> `b[]'";
            }
            throw new ConverterException(msg + ".");
        }
    }

    /**
     * Collects one method body as ASM walks it. Each visit call appends Instruction objects to
     * instrs in bytecode order, labels are shared through getLabelInst, and locals, try/catch
     * blocks and line numbers are gathered alongside. Nothing about the body is stored on the
     * method until visitEnd.
     */
    private class MyMethodVisitor extends MyMemberVisitor implements
            MethodVisitor {

        private MethodMember method;

        /**
         * Maps each ASM Label to exactly one LabelInst, so a branch that names a label before it
         * is placed and the later visitLabel share one object.
         */
        private HashMap<Label, LabelInst> labels;

        private ArrayList<Instruction> instrs;

        private ArrayList<LocalVar> locals;

        private ArrayList<TryCatchBlock> catchers;

        /**
         * Line number for each label that starts a line; filled by visitLineNumber and turned into
         * attributes by setDebugInfo.
         */
        private Map<LabelInst, Integer> lineInfo;

        /**
         * Index 0 holds the Getter visitor and index 1 the Setter visitor, each created on first
         * use.
         */
        private final GetterSetterAnnotationVisitor[] getterSetterVisitor = new GetterSetterAnnotationVisitor[2];

        public MyMethodVisitor(MethodMember method) {
            super(method);
            this.method = method;
            labels = new HashMap<Label, LabelInst>();
            instrs = new ArrayList<Instruction>();
            locals = new ArrayList<LocalVar>();
            catchers = new ArrayList<TryCatchBlock>();
            lineInfo = new HashMap<LabelInst, Integer>();
        }

        /**
         * The LabelInst is named with the label's toString; repeated calls for one Label return
         * the same instance.
         */
        private LabelInst getLabelInst(Label label) {
            LabelInst inst = labels.get(label);
            if (inst == null) {
                inst = new LabelInst(label.toString());
                labels.put(label, inst);
            }
            return inst;
        }

        /**
         * Getter and Setter go to the property visitors. NonVirtual clears the ACC_VIRTUAL flag
         * set in visitMethod, but only final methods may carry it, otherwise a ConverterException
         * is thrown. Any other annotation goes to the shared member handling.
         */
        public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
            String cn = extractClassName(desc);
            if (cn.equals("com.ibm.saguaro.system.Getter")) {
                return getGetterSetterAnnotationVisitor(0);
            }
            if (cn.equals("com.ibm.saguaro.system.Setter")) {
                return getGetterSetterAnnotationVisitor(1);
            }
            if (cn.equals("com.ibm.saguaro.system.NonVirtual")) {
                if (!method.isFinal())
                    throw new ConverterException(
                            "Method annotated as non virtual must be marked as final: "
                                    + method.fullyQualified());
                method.setAccess(method.getAccess()
                        & ~MemberAccess.ACC_VIRTUAL.getValue());
                return null;
            }
            return super.visitAnnotation(desc, visible);
        }

        // kind: 0 = getter, 1 = setter
        private AnnotationVisitor getGetterSetterAnnotationVisitor(final int kind) {
            if (getterSetterVisitor[kind] == null) {
                getterSetterVisitor[kind] = new GetterSetterAnnotationVisitor(
                        kind) {
                    @Override
                    protected String methodName() {
                        return method.getName();
                    }

                    @Override
                    protected void markAsGetterSetter(int getterSetter,
                            String property) {
                        // setAccessedProperty receives true for a setter and false for a getter,
                        // with the property name.
                        method.setAccessedProperty(getterSetter != 0,
                                property);
                    }
                };
            }
            return getterSetterVisitor[kind];
        }

        public AnnotationVisitor visitAnnotationDefault() {
            return null;
        }

        public AnnotationVisitor visitParameterAnnotation(int param,
                String desc, boolean visible) {
            return null;
        }

        public void visitAttribute(Attribute attr) {
        }

        public void visitCode() {
        }

        public void visitFrame(int arg0, int arg1, Object[] arg2, int arg3,
                Object[] arg4) {
        }

        public void visitInsn(int opcode) {
            // One bytecode can yield two instructions here: baload is first appended as a load,
            // then followed by an sxb conversion.
            Instruction instr = getInstruction(opcode);
            instrs.add(instr);

            if (opcode == 0x33) { // 51 baload
                // sign-extend the loaded byte
                instrs.add(new ConvInst(InstructionSet.sxb));
            }
        }

        /**
         * Maps each zero-operand opcode to a new instruction object. Java int operations use the
         * Short forms and long operations the Int forms, so iadd becomes ArithInstr.Short(add) and
         * ladd becomes ArithInstr.Int(add_l). Every float and double opcode throws
         * NotSupportedException, and any unlisted opcode throws one naming it through OPC_NAMES.
         */
        private Instruction getInstruction(int opcode) {
            switch (opcode) {
            /*
             * nop
             */
            case 0x00: { // 0
                return new NopInst();
            }

                /*
                 * ldc
                 */
            case 0x01: { // 1 aconst_null
                return new LdcInst.NullFlex();
            }
            case 0x02: { // 2 iconst_m1
                // iconst values become Short constants and lconst values Int constants, following
                // the same int-to-Short, long-to-Int rule.
                return new LdcInst.Short(-1);
            }
            case 0x03: { // 3 iconst_0
                return new LdcInst.Short(0);
            }
            case 0x04: { // 4 iconst_1
                return new LdcInst.Short(1);
            }
            case 0x05: { // 5 iconst_2
                return new LdcInst.Short(2);
            }
            case 0x06: { // 6 iconst_3
                return new LdcInst.Short(3);
            }
            case 0x07: { // 7 iconst_4
                return new LdcInst.Short(4);
            }
            case 0x08: { // 8 iconst_5
                return new LdcInst.Short(5);
            }
            case 0x09: { // 9 lconst_0
                return new LdcInst.Int(0);
            }
            case 0x0a: { // 10 lconst_1
                return new LdcInst.Int(1);
            }
            case 0x0b: // 11 fconst_0
            case 0x0c: // 12 fconst_1
            case 0x0d: // 13 fconst_2
                throw new NotSupportedException("Float is not supported.");
            case 0x0e: // 14 dconst_0
            case 0x0f: // 15 dconst_1
                throw new NotSupportedException("Double is not supported.");
            case 0x17: // 23 fload
            case 0x38: // 56 fstore
                throw new NotSupportedException("Float is not supported.");
            case 0x18: // 24 dload
            case 0x39: // 57 dstore
                throw new NotSupportedException("Double is not supported.");

                /*
                 * ALOAD
                 */
            case 0x2e: // 46 iaload
                return new ArrayInst.Load(ClazzType.SHORT_T);
            case 0x2f: // 47 laload
                return new ArrayInst.Load(ClazzType.INT_T);
            case 0x32: // 50 aaload
                // Reference arrays use the Flex forms of load and store, built with OBJECT_T.
                return new ArrayInst.LoadFlex(ClazzType.OBJECT_T);
            case 0x33: // 51 baload ** always bytes
                // Byte arrays load with CHAR_T; the sxb that visitInsn adds afterwards makes the
                // value signed.
                return new ArrayInst.Load(ClazzType.CHAR_T);
            case 0x35: // 53 saload
                return new ArrayInst.Load(ClazzType.SHORT_T);
            case 0x30: // 48 faload
                throw new NotSupportedException("Float is not supported.");
            case 0x31: // 49 daload
                throw new NotSupportedException("Double is not supported.");

                /*
                 * ASTORE
                 */
            case 0x4f: // 79 iastore
                return new ArrayInst.Store(ClazzType.SHORT_T);
            case 0x50: // 80 lastore
                return new ArrayInst.Store(ClazzType.INT_T);
            case 0x51: // 81 fastore
                throw new NotSupportedException("Float is not supported.");
            case 0x52: // 82 dastore
                throw new NotSupportedException("Double is not supported.");
            case 0x53: // 83 aastore
                return new ArrayInst.StoreFlex(ClazzType.OBJECT_T);
            case 0x54: // 84 bastore ** always bytes
                return new ArrayInst.Store(ClazzType.CHAR_T);
            case 0x56: // 86 sastore
                return new ArrayInst.Store(ClazzType.SHORT_T);
            case 0x57: // 87 pop
                // pop2 and dup2 pass 2 as the count. For the dup_x forms the first argument grows
                // with how deep the copy is placed and the second is 1 for dup and 2 for dup2,
                // from DupNM(2, 1) for dup_x1 to DupNM(4, 2) for dup2_x2.
                return new StackInstr.Pop(1);
            case 0x58: // 88 pop2
                return new StackInstr.Pop(2);
            case 0x59: // 89 dup
                return new StackInstr.DupFlex(1);
            case 0x5a: // 90 dup_x1
                return new StackInstr.DupNM(2, 1);
            case 0x5b: // 91 dup_x2
                return new StackInstr.DupNM(3, 1);
            case 0x5c: // 92 dup2
                return new StackInstr.DupFlex(2);
            case 0x5d: // 93 dup2_x1
                return new StackInstr.DupNM(3, 2);
            case 0x5e: // 94 dup2_x2
                return new StackInstr.DupNM(4, 2);
            case 0x5f: // 95 swap
                return new StackInstr.Swap(1);
            case 0x60: // 96 iadd
                return new ArithInstr.Short(InstructionSet.add);
            case 0x61: // 97 ladd
                return new ArithInstr.Int(InstructionSet.add_l);
            case 0x62: // 98 fadd
                throw new NotSupportedException("Float is not supported.");
            case 0x63: // 99 dadd
                throw new NotSupportedException("Double is not supported.");
            case 0x64: // 100 isub
                return new ArithInstr.Short(InstructionSet.sub);
            case 0x65: // 101 lsub
                return new ArithInstr.Int(InstructionSet.sub_l);
            case 0x66: // 102 fsub
                throw new NotSupportedException("Float is not supported.");
            case 0x67: // 103 dsub
                throw new NotSupportedException("Double is not supported.");
            case 0x68: // 104 imul
                return new ArithInstr.Short(InstructionSet.mul);
            case 0x69: // 105 lmul
                return new ArithInstr.Int(InstructionSet.mul_l);
            case 0x6a: // 106 fmul
                throw new NotSupportedException("Float is not supported.");
            case 0x6b: // 107 dmul
                throw new NotSupportedException("Double is not supported.");
            case 0x6c: // 108 idiv
                return new ArithInstr.Short(InstructionSet.div);
            case 0x6d: // 109 ldiv
                return new ArithInstr.Int(InstructionSet.div_l);
            case 0x6e: // 110 fdiv
                throw new NotSupportedException("Float is not supported.");
            case 0x6f: // 111 ddiv
                throw new NotSupportedException("Double is not supported.");
            case 0x70: // 112 irem
                return new ArithInstr.Short(InstructionSet.rem);
            case 0x71: // 113 lrem
                return new ArithInstr.Int(InstructionSet.rem_l);
            case 0x72: // 114 frem
                throw new NotSupportedException("Float is not supported.");
            case 0x73: // 115 drem
                throw new NotSupportedException("Double is not supported.");
            case 0x74: // 116 ineg
                return new ArithInstr.Short(InstructionSet.neg);
            case 0x75: // 117 lneg
                return new ArithInstr.Int(InstructionSet.neg_l);
            case 0x76: // 118 fneg
                throw new NotSupportedException("Float is not supported.");
            case 0x77: // 119 dneg
                throw new NotSupportedException("Double is not supported.");
            case 0x78: // 120 ishl
                return new ArithInstr.Short(InstructionSet.shl);
            case 0x79: // 121 lshl
                return new ArithInstr.Int(InstructionSet.shl_l);

            case 0x7a: // 122 ishr
                return new ArithInstr.Short(InstructionSet.shr);
            case 0x7b: // 123 lshr
                return new ArithInstr.Int(InstructionSet.shr_l);

            case 0x7c: // 124 iushr
                return new ArithInstr.Short(InstructionSet.shr_u);
            case 0x7d: // 125 lushr
                return new ArithInstr.Int(InstructionSet.shr_u);

            case 0x7e: // 126 iand
                return new ArithInstr.Short(InstructionSet.and);
            case 0x7f: // 127 land
                return new ArithInstr.Int(InstructionSet.and_l);

            case 0x80: // 128 ior
                return new ArithInstr.Short(InstructionSet.or);
            case 0x81: // 129 lor
                return new ArithInstr.Int(InstructionSet.or_l);

            case 0x82: // 130 ixor
                return new ArithInstr.Short(InstructionSet.xor);
            case 0x83: // 131 lxor
                return new ArithInstr.Int(InstructionSet.xor_l);

            case 0x85: // 133 i2l
                // i2l sign-extends with sxi, l2i narrows, and i2b sign-extends with sxb, while i2s
                // becomes a NopInst since int values are already in the Short form.
                return new ConvInst(InstructionSet.sxi);
            case 0x86: // 134 i2f
                throw new NotSupportedException("Float is not supported.");
            case 0x87: // 135 i2d
                throw new NotSupportedException("Double is not supported.");
            case 0x88: // 136 l2i
                return new ConvInst(InstructionSet.l2i);
            case 0x8b: // 139 f2i
            case 0x8c: // 140 f2l
            case 0x8d: // 141 f2d
                throw new NotSupportedException("Float is not supported.");
            case 0x8e: // 142 d2i
            case 0x8f: // 143 d2l
                throw new NotSupportedException("Double is not supported.");
            case 0x90: // 144 d2f
                throw new NotSupportedException("Float is not supported.");
            case 0x91: // 145 i2b ** signed
                return new ConvInst(InstructionSet.sxb);
            case 0x93: // 147 i2s
                return new NopInst();
            case 0x94: // 148 lcmp
                // lcmp becomes the Int arithmetic op cmp_l; in bytecode its result is then tested
                // by the if branch that follows.
                return new ArithInstr.Int(InstructionSet.cmp_l);
            case 0x95: // 149 fcmpl
            case 0x96: // 150 fcmpg
                throw new NotSupportedException("Float is not supported.");
            case 0x97: // 151 dcmpl
            case 0x98: // 152 dcmpg
                throw new NotSupportedException("Double is not supported.");

                /*
                 * return
                 */
            case 0xac: // 172 ireturn
                return new ReturnInst(ClazzType.SHORT_T);
            case 0xad: // 173 lreturn
                return new ReturnInst(ClazzType.INT_T);
            case 0xae: // 174 freturn
                throw new NotSupportedException("Float is not supported.");
            case 0xaf: // 175 dreturn
                throw new NotSupportedException("Double is not supported.");
            case 0xb0: // 176 areturn
                // areturn is the only return built with the method itself, in the Flex form; the
                // others carry a fixed type.
                return new ReturnInst.Flex(method, ClazzType.OBJECT_T);
            case 0xb1: // 177 return
                return new ReturnInst(ClazzType.VOID_T);

                /*
                 * arraylength, athrow
                 */
            case 0xbe: // 190 arraylength
                return new LdaLenInst();
            case 0xbf: // 191 athrow
                return new ThrowInst();
            default: {
                throw new NotSupportedException(MessageFormat.format(
                        "Unexpected opcode {0} in method {1}.{2}", new Object[] {
                                OPC_NAMES[opcode],
                                method.getClazz().getType().getClazzName(),
                                method }));
            }
            }
        }

        /**
         * bipush and sipush both become Short constants; the cast to short keeps the value, since
         * bipush operands fit a byte and sipush operands a short. Anything other than these two
         * and newarray throws UnsupportedOperationException.
         */
        public void visitIntInsn(int opcode, int operand) {
            Instruction instr;
            switch (opcode) {
            // bipush
            case 0x10: { // 16
                instr = new LdcInst.Short((short) operand);
                break;
            }
            // sipush
            case 0x11: { // 17
                instr = new LdcInst.Short((short) operand);
                break;
            }
            // newarray
            case 0xBC: { // 188
                Type type;
                // The operand is the JVM element type code: boolean 4 gives BOOLEAN_T, short 9 and
                // int 10 both give SHORT_T, long 11 gives INT_T, codes 5 and 8 give BYTE_T and
                // CHAR_T, and float, double or unknown codes throw.
                switch (operand) {
                case 4:
                    type = ClazzType.BOOLEAN_T;
                    break;
                case 5:
                    type = ClazzType.BYTE_T;
                    break;
                case 8:
                    type = ClazzType.CHAR_T;
                    break;
                case 9:
                    type = ClazzType.SHORT_T;
                    break;
                case 10:
                    type = ClazzType.SHORT_T;
                    break;
                case 11:
                    type = ClazzType.INT_T;
                    break;
                case 6: // float
                case 7: // double
                default:
                    throw new UnsupportedOperationException(
                            "unexpected array type");
                }
                instr = new ClazzInstr.NewArray(type);
                break;
            }
            default:
                throw new UnsupportedOperationException("unexpected opcode "
                        + OPC_NAMES[opcode]);
            }
            instrs.add(instr);
        }

        /**
         * int locals use Short loads and stores and long locals Int ones; reference loads and
         * stores are built with the method in their Flex forms. Any other opcode, such as fload or
         * dload, throws UnsupportedOperationException.
         */
        public void visitVarInsn(int opcode, int var) {
            LocInst inst;
            switch (opcode) {
            /*
             * load
             */
            case 0x15: { // 21 iload
                inst = new LocInst.Load(ClazzType.SHORT_T, var);
                break;
            }
            case 0x16: { // 22 lload
                inst = new LocInst.Load(ClazzType.INT_T, var);
                break;
            }
            case 0x19: { // 25 aload
                inst = new LocInst.LoadFlex(var, method);
                break;
            }
            /*
             * store
             */
            case 0x36: { // 54 istore
                inst = new LocInst.Store(ClazzType.SHORT_T, var);
                break;
            }
            case 0x37: { // 55 lstore
                inst = new LocInst.Store(ClazzType.INT_T, var);
                break;
            }
            case 0x3a: { // 58 astore
                inst = new LocInst.StoreFlex(var, method);
                break;
            }

            default:
                throw new UnsupportedOperationException("unexpected opcode "
                        + OPC_NAMES[opcode]);
            }

            instrs.add(inst);
        }

        /**
         * The operand may be an array descriptor or a class name, both handled by
         * an_or_cn2saguaro. getTypeInst returns a list because checkcast and instanceof go through
         * generateQuery, whose result is added in full.
         */
        public void visitTypeInsn(int opcode, String type) {
            instrs.addAll(getTypeInst(opcode, Util.an_or_cn2saguaro(type)));
        }

        private List<? extends Instruction> getTypeInst(int opcode, Type type) {
            switch (opcode) {
            case Opcodes.NEW: { // 187
                return Collections.singletonList(new ClazzInstr.NewObjectFlex(
                        type));
            }

            case Opcodes.ANEWARRAY: { // 189
                return Collections.singletonList(new ClazzInstr.NewArrayFlex(
                        type));
            }

            case Opcodes.CHECKCAST: { // 192
                return ClazzInstr.QueryInstr.generateQuery(
                        InstructionSet.ckcast, type);
            }
            case Opcodes.INSTANCEOF: { // 193
                return ClazzInstr.QueryInstr.generateQuery(
                        InstructionSet.isinst, type);
            }
            default:
                throw new UnsupportedOperationException("unexpected opcode "
                        + OPC_NAMES[opcode]);
            }
        }

        /**
         * Static accesses use the _asm operations and instance accesses the plain ones. The field
         * is not looked up here: an UnresolvedMemberInst keeps owner, name, type and the original
         * opcode. Any non-field opcode throws IllegalArgumentException.
         */
        public void visitFieldInsn(int opcode, String owner, String name,
                String desc) {
            InstructionSet operation;

            switch (opcode) {
            case Opcodes.PUTSTATIC:
                operation = InstructionSet.stf_r_asm;
                break;
            case Opcodes.GETSTATIC:
                operation = InstructionSet.ldf_r_asm;
                break;
            case Opcodes.PUTFIELD:
                operation = InstructionSet.stf_r;
                break;
            case Opcodes.GETFIELD:
                operation = InstructionSet.ldf_r;
                break;
            default:
                throw new IllegalArgumentException();
            }

            UnresolvedMemberInst inst = new UnresolvedMemberInst(operation,
                    new ClazzType(Util.cn2saguaro(owner)), name,
                    Util.type2saguaro(desc), opcode);
            instrs.add(inst);
        }

        /**
         * Each invoke kind picks its call operation: invokevirtual call_virt, invokespecial
         * call_inst, invokestatic call_asm, invokeinterface call_ifc. As with fields, the target
         * stays unresolved and keeps the original opcode.
         */
        public void visitMethodInsn(int opcode, String owner, String name,
                String desc) {
            UnresolvedMemberInst inst;
            switch (opcode) {
            case Opcodes.INVOKEVIRTUAL:
                inst = new UnresolvedMemberInst(InstructionSet.call_virt,
                        new ClazzType(Util.cn2saguaro(owner)), name,
                        Util.mt2saguaro(desc, false), opcode);
                break;
            case Opcodes.INVOKESPECIAL:
                inst = new UnresolvedMemberInst(InstructionSet.call_inst,
                        new ClazzType(Util.cn2saguaro(owner)), name,
                        Util.mt2saguaro(desc, false), opcode);
                break;
            case Opcodes.INVOKESTATIC:
                ClazzType signatureClazz = new ClazzType(Util.cn2saguaro(owner));
                // Only the static call s2b on com.ibm.saguaro.system.csr passes true to
                // mt2saguaro; every other call passes false.
                boolean isS2B = signatureClazz.toString().equals(
                        "r:com.ibm.saguaro.system.csr")
                        && name.equals("s2b");

                inst = new UnresolvedMemberInst(InstructionSet.call_asm,
                        signatureClazz, name, Util.mt2saguaro(desc, isS2B), opcode);
                break;
            case Opcodes.INVOKEINTERFACE:
                inst = new UnresolvedMemberInst(InstructionSet.call_ifc,
                        new ClazzType(Util.cn2saguaro(owner)), name,
                        Util.mt2saguaro(desc, false), opcode);
                break;
            default:
                throw new UnsupportedOperationException("unsupported opcode "
                        + OPC_NAMES[opcode]);
            }

            // Drop calls into the parent RuntimeException made from the mote
            // RuntimeException class
            if (ClazzType.PARENT_RUNTIME_EXCEPTION.equals(inst.getClazzType())
                    && ClazzType.MOTE_RUNTIME_EXCEPTION.equals(method.getClazz()
                            .getType()))
                return;
            instrs.add(inst);
        }

        public void visitJumpInsn(int opcode, Label label) {
            // The target label may not be placed yet; getLabelInst returns the same LabelInst that
            // visitLabel appends later.
            LabelInst labelInst = getLabelInst(label);
            InstructionSet inst;
            // Null tests share the zero tests, ifnull using bzeq like ifeq and ifnonnull bzne like
            // ifne, and if_acmpeq and if_acmpne reuse beq and bne from the int compares.
            switch (opcode) {
            case 0xc6: // 198 ifnull
            case 0x99: { // 153 ifeq
                inst = InstructionSet.bzeq;
                break;
            }
            case 0xc7: // 199 ifnonnull
            case 0x9a: { // 154 ifne
                inst = InstructionSet.bzne;
                break;
            }
            case 0x9b: { // 155 iflt
                inst = InstructionSet.bzlt;
                break;
            }
            case 0x9c: { // 156 ifge
                inst = InstructionSet.bzge;
                break;
            }
            case 0x9d: { // 157 ifgt
                inst = InstructionSet.bzgt;
                break;
            }
            case 0x9e: { // 158 ifle
                inst = InstructionSet.bzle;
                break;
            }
            case 0x9f: { // 159 if_icmpeq
                inst = InstructionSet.beq;
                break;
            }
            case 0xa0: { // 160 if_icmpne
                inst = InstructionSet.bne;
                break;
            }
            case 0xa1: { // 161 if_icmplt
                inst = InstructionSet.blt;
                break;
            }
            case 0xa2: { // 162 if_icmpge
                inst = InstructionSet.bge;
                break;
            }
            case 0xa3: { // 163 if_icmpgt
                inst = InstructionSet.bgt;
                break;
            }
            case 0xa4: { // 164 if_icmple
                inst = InstructionSet.ble;
                break;
            }
            case 0xa5: { // 165 if_acmpeq
                inst = InstructionSet.beq;
                break;
            }
            case 0xa6: { // 166 if_acmpne
                inst = InstructionSet.bne;
                break;
            }
            case 0xa7: { // 167 goto
                inst = InstructionSet.xgoto;
                break;
            }
            default: {
                throw new UnsupportedOperationException("unsupported opcode "
                        + OPC_NAMES[opcode]);
            }
            }
            // Every jump becomes a BranchInst.Simple; switches use the Table and Lookup forms
            // below.
            instrs.add(new BranchInst.Simple(inst, labelInst));
        }

        /**
         * Labels are placed in the instruction list, marking the position that branches, try/catch
         * ranges, local scopes and line numbers refer to.
         */
        public void visitLabel(Label label) {
            LabelInst labelInst = getLabelInst(label);
            instrs.add(labelInst);
        }

        /**
         * Integer constants are cast to short, keeping the low 16 bits: 70000 is 0x11170 and
         * becomes 0x1170, which is 4464. Long constants are cast to int the same way, strings
         * become StringConst, and float, double or class constants throw.
         */
        public void visitLdcInsn(Object value) {
            if (value instanceof Integer) {
                instrs.add(new LdcInst.Short((short) ((Integer) value)
                        .intValue()));
            } else if (value instanceof Long) {
                instrs.add(new LdcInst.Int((int) ((Long) value).longValue()));
            } else if (value instanceof String) {
                instrs.add(new LdcInst.StringConst((String) value));
            } else if (value instanceof Float || value instanceof Double) {
                throw new UnsupportedOperationException("invalid float "
                        + "or double " + value);
            } else if (value instanceof org.objectweb.asm.Type) {
                throw new UnsupportedOperationException("invalid class "
                        + "constant " + value);
            }
        }

        /**
         * iinc expands to the instructions from getIncSequence for a Short local at slot var with
         * increment val, appended in order.
         */
        public void visitIincInsn(int var, int val) {
            instrs.addAll(Arrays.asList(LocInst.Incr.getIncSequence(Type.SHORT_T, var, val)));
        }

        /**
         * labels[i] is the target for key min + i, so with min 3 and three labels, key 5 goes to
         * labels[2]; dflt covers keys outside min..max.
         */
        public void visitTableSwitchInsn(int min, int max, Label dflt,
                Label[] labels) {
            LabelInst _dflt = getLabelInst(dflt);
            LabelInst[] _dests = new LabelInst[labels.length];
            for (int i = 0; i < _dests.length; i++) {
                _dests[i] = getLabelInst(labels[i]);
            }
            BranchInst.Table tbl = new BranchInst.Table(min, max, _dflt, _dests);
            instrs.add(tbl);
        }

        /**
         * keys[i] pairs with labels[i] in the order ASM gives them, and dflt covers any key not
         * listed.
         */
        public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
            LabelInst[] _labels = new LabelInst[labels.length];
            for (int i = 0; i < _labels.length; i++) {
                _labels[i] = getLabelInst(labels[i]);
            }
            BranchInst.Lookup instr = new BranchInst.Lookup(keys,
                    getLabelInst(dflt), _labels);
            instrs.add(instr);
        }

        /**
         * Any multianewarray, such as new int[2][3], stops the conversion.
         */
        public void visitMultiANewArrayInsn(String desc, int dims) {

            throw new UnsupportedOperationException(
                    "multidimensional arrays unsupported");
        }

        public void visitTryCatchBlock(Label start, Label end, Label handler,
                String type) {
            // A null type means the handler catches every exception, as for a finally block, and
            // is kept as a null catchType.
            ClazzType catchType = type == null ? null : new ClazzType(
                    Util.cn2saguaro(type));
            TryCatchBlock tcb = new TryCatchBlock(getLabelInst(start),
                    getLabelInst(end), getLabelInst(handler), catchType);
            // Blocks are kept in the order ASM reports them.
            catchers.add(tcb);
        }

        /**
         * Entries come only from the class file's local variable table, which reaches here because
         * readClazz parses with flags 0; without that table locals stays empty.
         */
        public void visitLocalVariable(String name, String desc,
                String signature, Label start, Label end, int idx) {
            LocalVar loc = new LocalVar(name, Util.type2saguaro(desc),
                    getLabelInst(start), getLabelInst(end), idx);
            locals.add(loc);
        }

        /**
         * Keys are the LabelInst where each line starts; if two lines are reported for one label,
         * the later replaces the earlier.
         */
        public void visitLineNumber(int line, Label start) {
            lineInfo.put(getLabelInst(start), line);
        }

        /**
         * maxLocals counts JVM slots, where a long takes two, and becomes the method's local slot
         * count.
         */
        public void visitMaxs(int maxStack, int maxLocals) {
            method.setLocalSlots(maxLocals);
            method.setMaxStack(maxStack);
        }

        /**
         * Runs once ASM has delivered the whole body: stores the instruction list, tries to name
         * the arguments from the local variable table, then stores locals, catch blocks and line
         * attributes.
         */
        public void visitEnd() {

            method.setCode(instrs);

            int arg_idx = 0;
            // singlesig drops the first and the last two characters of the signature string and
            // splits the rest on commas; its length sets how many names are copied. A string
            // shaped (A,B)R gives A and B, so two iterations.
            String[] singlesig = method
                    .getSignature()
                    .toString()
                    .substring(
                            1,
                            method.getSignature().toString().length() - 2)
                    .split(",");
            // Slot 0 of an instance method holds this, so argument names start from the second
            // entry by slot.
            if (!method.isStatic()) {
                arg_idx++; // skip instance for non static methods
            }

            Arg[] args = method.getSignature().getArgs();

            /* fix argument names */
            // The parameters hold the lowest slots, but the table may list other locals first.
            List<LocalVar> bySlot = new ArrayList<LocalVar>(locals);
            // Sorting a copy leaves locals in table order for setLocalVars; bySlot is used only
            // for naming.
            Collections.sort(bySlot, new Comparator<LocalVar>() {
                public int compare(LocalVar a, LocalVar b) {
                    return a.getSlot() - b.getSlot();
                }
            });
            try {
                // With no arguments the loop is skipped, because splitting an empty string still
                // yields one element.
                if (args.length > 0) {
                    for (int i = 0; i < singlesig.length; i++) {
                        // If the table is missing or shorter, get() throws and the catch below
                        // leaves the remaining names unset.
                        LocalVar arg = bySlot.get(arg_idx);
                        args[i].setName(arg.getName());
                        arg_idx++;
                    }
                    // The renamed array is written back to the signature.
                    method.getSignature().setArgs(args);
                }
            } catch (Exception e) {
            }

            method.setLocalVars(locals);
            method.setCatchers(catchers);

            // setDebugInfo runs last because it indexes the finished instrs list.
            setDebugInfo();

        }

        public void setDebugInfo() {
            Map<LabelInst, Integer> addr = new HashMap<LabelInst, Integer>();
            ArrayList<List<com.ibm.bluez.mZc.Attribute>> codeAttrs = new ArrayList<List<com.ibm.bluez.mZc.Attribute>>();

            for (Instruction instr: instrs) {
                if (instr instanceof LabelInst) {
                    addr.put((LabelInst) instr, codeAttrs.size());
                }
                codeAttrs.add(new LinkedList<com.ibm.bluez.mZc.Attribute>());
            }

            // expected holds the line of whichever entry the HashMap yields first; with no line
            // numbers it stays null, and that null is what reaches the method and class.
            String expected = null;

            for (Map.Entry<LabelInst, Integer> i : lineInfo.entrySet()) {
                if (expected == null) {
                    expected = i.getValue().toString();
                }
                // addr has the label because ASM calls visitLabel for a label before reporting its
                // line number.
                codeAttrs.get(addr.get(i.getKey())).add(
                        new com.ibm.bluez.mZc.Attribute.LineNumber(i.getValue().toString()));
            }

            method.setCodeAttrs(codeAttrs);
            // method-level line attribute taken from the line table
            method.addAttribute(new com.ibm.bluez.mZc.Attribute.LineNumber(expected));
            // The class line is set by the first method that provides a non-null one; later
            // methods leave it unchanged.
            if (method.clazz.sourceLine == null) {
                method.clazz.sourceLine = expected;
            }
        }

        @Override
        public AnnotationVisitor getSignatureAnnotationVisitor() {
            // Checks a method's Signature value against the form (TYPE[,TYPE]*)TYPE. The text
            // after the closing parenthesis is the return part and the text before it splits into
            // argument parts on commas. Each part goes through changeType, and the new MethodType
            // becomes a Signature attribute and replaces the method's signature.
            return new SignatureAnnotationVisitor() {
                @Override
                protected void processSignature(String sign) {
                    // Example: (u,)b becomes u,)b and splits into u, and b; splitting u, on commas
                    // gives only u, because Java drops trailing empty strings, so the second
                    // argument gets an empty text and keeps its type. For (u) the only part is u,
                    // so parts.length is 1 and the return type is kept.
                    String cpy = sign.replaceAll("\\(", "");
                    String[] parts = cpy.split("\\)");
                    final String type = "(|u|u\\[\\]|b|b\\[\\])";
                    if (!sign.matches(MessageFormat.format(
                            "\\({0}(,{0})*\\){0}", new Object[] { type }))) {
                        throw new ConverterException(
                                MessageFormat
                                        .format("Signature attribute `{0}' is malformed. Required format is: (TYPE[,TYPE]*)TYPE, where TYPE is: <empty>|u|u[]|b|b[]",
                                                new Object[] { sign }));
                    }
                    Type returnType = changeType(method.getSignature()
                            .getReturnType(), parts.length < 2 ? "" : parts[1],
                            method);
                    String[] argSigns = parts[0].split(",");
                    // Arguments are rebuilt with empty names; visitEnd, which runs after the
                    // annotations, fills them in on this new signature when the local variable
                    // table allows.
                    Arg[] args = new Arg[method.getSignature().getArgs().length];
                    for (int i = 0; i < args.length; i++) {
                        args[i] = new Arg("", changeType(method.getSignature()
                                .getType(i), i < argSigns.length ? argSigns[i]
                                : "", method));
                    }
                    MethodType mt = new MethodType(args, returnType);
                    method.addAttribute(new com.ibm.bluez.mZc.Attribute.Signature(mt));

                    method.setSignature(mt);
                }
            };
        }

    }

    /**
     * Derives a property name from the method name: a getter must be named get_X and a setter
     * set_X, and the text after the four-character prefix is the property. An explicit value
     * element is passed on as it arrives, and visitEnd then passes the name-derived property after
     * it.
     */
    private static abstract class GetterSetterAnnotationVisitor extends
            GenericAnnotationVisitor {

        // 0 = getter, 1 = setter
        private final int getterSetter;

        public GetterSetterAnnotationVisitor(int getterSetter) {
            this.getterSetter = getterSetter;
        }

        @Override
        public void visit(String name, Object value) {
            if ("value".equals(name)) {
                processAnnotation(value);
            }
        }

        @Override
        public void visitEnd() {
            // Example: the getter get_Speed gives property Speed, while a getter named speed or a
            // setter named get_Speed throws a ConverterException.
            String methodName = methodName();
            if (methodName.startsWith("get_") && getterSetter == 0) {
                processAnnotation(methodName.substring(4));
            } else if (methodName.startsWith("set_") && getterSetter == 1) {
                processAnnotation(methodName.substring(4));
            } else if (getterSetter == 0) {
                throw new ConverterException(
                        "Property getter name must start with get_, but found: "
                                + methodName);
            } else {
                throw new ConverterException(
                        "Property setter name must start with set_, but found: "
                                + methodName);
            }
        }

        @Override
        protected void processAnnotation(Object value) {
            // toString turns both the annotation's value and the derived String into the property
            // name.
            markAsGetterSetter(getterSetter, value.toString());
        }

        protected abstract String methodName();

        protected abstract void markAsGetterSetter(int kind, String property);
    }
}
