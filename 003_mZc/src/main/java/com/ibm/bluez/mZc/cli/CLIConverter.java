/*
 * Translates a loaded CLI module (its metadata tables, string, blob and user-string heaps, and the
 * raw section bytes holding IL method bodies) into the internal Assembly, Clazz, FieldMember and
 * MethodMember model, and rewrites each CIL body into the internal instruction set. Streams arrive
 * through setCLIStream and addRawData. createInternalRepresentation then builds classes in two
 * passes, delegate types first, and, when given a repository, resolves member references, applies
 * custom attributes and converts every method body. Body conversion walks the CIL instructions and
 * hands each opcode to a shared CodeConverter from CILConverters, which appends to a Code buffer
 * or queues instructions to be spliced in before an earlier CIL instruction. The maps from
 * metadata rows to members and from members to CIL.MethodInfo are filled while classes are built
 * and read later by the resolver and the converters, so streams must be set and classes built
 * before any code is converted.
 */
package com.ibm.bluez.mZc.cli;

import com.ibm.bluez.mZc.Arg;
import com.ibm.bluez.mZc.ArrayType;
import com.ibm.bluez.mZc.Assembly;
import com.ibm.bluez.mZc.Attribute;
import com.ibm.bluez.mZc.Clazz;
import com.ibm.bluez.mZc.ClazzAccess;
import com.ibm.bluez.mZc.ClazzType;
import com.ibm.bluez.mZc.ConverterException;
import com.ibm.bluez.mZc.DelegateType;
import com.ibm.bluez.mZc.FieldMember;
import com.ibm.bluez.mZc.LocalVar;
import com.ibm.bluez.mZc.MemberAccess;
import com.ibm.bluez.mZc.MethodMember;
import com.ibm.bluez.mZc.MethodType;
import com.ibm.bluez.mZc.NotSupportedException;
import com.ibm.bluez.mZc.Repository;
import com.ibm.bluez.mZc.TryCatchBlock;
import com.ibm.bluez.mZc.Type;
import com.ibm.bluez.mZc.code.ArithInstr;
import com.ibm.bluez.mZc.code.ArrayInst;
import com.ibm.bluez.mZc.code.AsmObjInst;
import com.ibm.bluez.mZc.code.AuxiliaryCSR;
import com.ibm.bluez.mZc.code.BranchInst;
import com.ibm.bluez.mZc.code.CallInst;
import com.ibm.bluez.mZc.code.ClazzInstr;
import com.ibm.bluez.mZc.code.ConvInst;
import com.ibm.bluez.mZc.code.DelInst;
import com.ibm.bluez.mZc.code.FieldInst;
import com.ibm.bluez.mZc.code.IllegalInst;
import com.ibm.bluez.mZc.code.Instruction;
import com.ibm.bluez.mZc.code.InstructionSet;
import com.ibm.bluez.mZc.code.LabelInst;
import com.ibm.bluez.mZc.code.LdaLenInst;
import com.ibm.bluez.mZc.code.LdcInst;
import com.ibm.bluez.mZc.code.LocInst;
import com.ibm.bluez.mZc.code.NopInst;
import com.ibm.bluez.mZc.code.ReturnInst;
import com.ibm.bluez.mZc.code.Stack;
import com.ibm.bluez.mZc.code.StackInstr;
import com.ibm.bluez.mZc.code.StackType;
import com.ibm.bluez.mZc.code.ThrowInst;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Converts CIL code to the internal class representation.
 */
@SuppressWarnings("UnusedDeclaration")
class CLIConverter {
	
	/**
	 * Namespace of the CLI base library; convertToGenericAndReduce reduces only classes whose
	 * package equals it, and the short names below are the keys of SYSTEM_CLASS_TO_TYPE.
	 */
	private static final String SYSTEM_PACKAGE = "System";
	private static final String ROOT_CLASS_FULL_NAME = "System.Object";
	private static final String BOOLEAN_CLASS_NAME = "Boolean";
	private static final String BYTE_CLASS_NAME = "Byte";
	/**
	 * Holds the SByte short name, which SYSTEM_CLASS_TO_TYPE maps to the ELEMENT_TYPE_I1 entry,
	 * whose internal type is Type.CHAR_T.
	 */
	private static final String CHAR_CLASS_NAME = "SByte";
	private static final String SHORT_CLASS_NAME = "Int16";
	private static final String USHORT_CLASS_NAME = "UInt16";
	private static final String INT_CLASS_NAME = "Int32";
	private static final String UINT_CLASS_NAME = "UInt32";
	private static final String LONG_CLASS_NAME = "Int64";
	/**
	 * CIL names for instance and static constructors; convertMethodName rewrites them to <init>
	 * and <clinit> before members are created or looked up.
	 */
	private static final String CONSTRUCTOR_NAME = ".ctor";
	private static final String STATIC_CTOR_NAME = ".cctor";
	/**
	 * Pseudo-class holding module-level members; processClasses never turns it into a Clazz.
	 */
	private static final String MODULE_CLASS_NAME = "<Module>";
	/**
	 * Assembly name whose unresolved references are tolerated until they are actually used;
	 * getSystemLib also gives this name to the synthesized system library.
	 */
	private static final String MSCORLIB = "mscorlib";
	/**
	 * isDelegate compares a super class name with this and with the multicast name; a type
	 * extending either gets ACC_DELEGATE and is built in the first class pass.
	 */
	private static final String DELEGATE_CLASS_FULL_NAME = "System.Delegate";
	private static final String MDELEGATE_CLASS_FULL_NAME = "System.MulticastDelegate";
	/**
	 * Apart from the constructor, the only delegate method that internalGetMethod keeps and the
	 * only one callvirt accepts on a delegate.
	 */
	private static final String DELEGATE_INVOKE_METHOD = "Invoke";
	
	/**
	 * Maps each signature element-type code to the internal Type and CIL stack category it
	 * converts to; entries built without a Type are unsupported and carry the message thrown for
	 * them. The one-argument constructor derives that message from the constant name, the
	 * two-argument one takes a custom text, and the three-argument one marks a supported type.
	 * ELEMENT_TYPE_I4 and U4 use the same SHORT_T and USHORT_T as I2 and U2, and I8 maps to INT_T.
	 */
	private enum SignatureElementType {
		ELEMENT_TYPE_END(0x00),
		ELEMENT_TYPE_VOID(0x01, Type.VOID_T, null),
		ELEMENT_TYPE_BOOLEAN(0x02, Type.BOOLEAN_T, CIL.StackType.int32),
		ELEMENT_TYPE_CHAR(0x03),
		ELEMENT_TYPE_I1(0x04, Type.CHAR_T, CIL.StackType.int32),
		ELEMENT_TYPE_U1(0x05, Type.BYTE_T, CIL.StackType.int32),
		ELEMENT_TYPE_I2(0x06, Type.SHORT_T, CIL.StackType.int32),
		ELEMENT_TYPE_U2(0x07, Type.USHORT_T, CIL.StackType.int32),
		ELEMENT_TYPE_I4(0x08, Type.SHORT_T, CIL.StackType.int32),
		ELEMENT_TYPE_U4(0x09, Type.USHORT_T, CIL.StackType.int32),
		ELEMENT_TYPE_I8(0x0A, Type.INT_T, CIL.StackType.int64),
		ELEMENT_TYPE_U8(0x0B, "64-bit int is not supported."),
		ELEMENT_TYPE_R4(0x0C, "Float is not supported."),
		ELEMENT_TYPE_R8(0x0D, "Double is not supported."),
		ELEMENT_TYPE_STRING(0x0E, ArrayType.STRING_T, CIL.StackType.R),
		ELEMENT_TYPE_PTR(0x0F),
		ELEMENT_TYPE_BYREF(0x10),
		ELEMENT_TYPE_VALUETYPE(0x11),
		ELEMENT_TYPE_CLASS(0x12),
		ELEMENT_TYPE_VAR(0x13, "Generics are not supported."),
		ELEMENT_TYPE_ARRAY(0x14),
		ELEMENT_TYPE_GENERICINST(0x15, "Generics are not supported."),
		ELEMENT_TYPE_TYPEDBYREF(0x16),
		ELEMENT_TYPE_I(0x18, Type.SHORT_T, CIL.StackType.int32),
		ELEMENT_TYPE_U(0x19),
		ELEMENT_TYPE_FNPTR(0x1b),
		ELEMENT_TYPE_OBJECT(0x1c, Type.getClazzTypeForName(ROOT_CLASS_FULL_NAME), CIL.StackType.O),
		ELEMENT_TYPE_SZARRAY(0x1d),
		ELEMENT_TYPE_MVAR(0x1e, "Generics are not supported."),
		ELEMENT_TYPE_CMOD_REQD(0x1f),
		ELEMENT_TYPE_CMOD_OPT(0x20),
		ELEMENT_TYPE_INTERNAL(0x21),
		ELEMENT_TYPE_MODIFIER(0x40),
		ELEMENT_TYPE_SENTINEL(0x41),
		ELEMENT_TYPE_PINNED(0x45),
		;
		
		private final int value;
		/** If null then corresponding type is not supported. */
		private final Type type;
		/**
		 * Category used by the CIL stack tracking; null for VOID and for every unsupported entry.
		 */
		private final CIL.StackType stackType;
		private final String unsupportedMessage;
		
		/**
		 * Reverse lookup from code to constant, filled once in the static block below; a code not
		 * listed here gives null.
		 */
		private static final Map<Integer, SignatureElementType> signatureElementType = new HashMap<Integer, SignatureElementType>();
		static {
			for (final SignatureElementType type : values()) {
				signatureElementType.put(type.value, type);
			}
		}

		private SignatureElementType(final int value, final Type type, final CIL.StackType stackType) {
			this.value = value;
			this.type = type;
			this.stackType = stackType;
			unsupportedMessage = null;
		}

		private SignatureElementType(final int value, final String unsupportedMessage) {
			this.value = value;
			this.type = null;
			this.stackType = null;
			this.unsupportedMessage = unsupportedMessage;
		}

		/**
		 * name() already works inside an enum constructor, so ELEMENT_TYPE_PTR, for example, gets
		 * the message "ELEMENT_TYPE_PTR is not supported.".
		 */
		private SignatureElementType(final int value) {
			this.value = value;
			this.type = null;
			this.stackType = null;
			unsupportedMessage = name() + " is not supported.";
		}

		public String getUnsupportedMessage() {
			return unsupportedMessage;
		}
	}
	
	/**
	 * Returns <code>SignatureElementType</code> by code specified.
	 * @param elementType one of ELEMENT_TYPE_ bytes.
	 * @param supportedOnly whether throws exception for unsupported operations.
	 * @return <code>{@link SignatureElementType}</code>
	 */
	public static SignatureElementType getSignatureElementType(final int elementType, final boolean supportedOnly) {
		// readType calls this only after containsKey has succeeded on the same map, so the lookup
		// there always yields a listed constant.
		final SignatureElementType type = SignatureElementType.signatureElementType.get(elementType);
		// With supportedOnly false, unsupported constants are returned as they are, which lets
		// readBlobValue reach its own default branch and name the element type in its message.
		if (supportedOnly && type.type == null) {
			throw new NotSupportedException(type.getUnsupportedMessage());
		}
		return type;
	}
	
	/**
	 * Immutable two-value holder used throughout for (stack category, Type), for (Type, frame
	 * slot) and for the nested result of readMethodSignature.
	 */
	private static class Pair<T1, T2> {
		protected final T1 first;
		protected final T2 second;

		public Pair(final T1 first, final T2 second) {
			this.first = first;
			this.second = second;
		}
	}
	
	/**
	 * Answers type questions from the CIL code analysis (stack-state tracking and traverseBack) by
	 * decoding metadata tokens through this converter's tables; as an inner class it always sees
	 * the current streams and member maps.
	 */
	private class ConverterResolver implements CIL.Resolver {
		@Override
		public CIL.MethodInfo resolveMethodInfo(final int metadataToken) {
			// The resolved row is the key into methodMembers, which internalGetMethod fills for
			// MethodDef rows and resolveExternalLinks fills for MemberRef rows.
			final Row row = tildeStream.resolve(convertHelper.decodeMetadataToken(metadataToken));
			// A row missing from methodMembers was never registered, for instance an mscorlib
			// member that resolveExternalLinks could not match and deferred until use.
			if (!methodMembers.containsKey(row)) {
				String message;
				if (row instanceof RowMemberRef) {
					final RowMemberRef rowMemberRef = (RowMemberRef) row;
					final String fullName = getFullMethodName(rowMemberRef);
					// References into mscorlib become NotSupportedException, with the tailored
					// text from SYSTEM_METHOD_NOT_SUPPORTED_MESSAGES when the formatted name is a
					// key there; references into other assemblies become ConverterException.
					if (MSCORLIB.equals(getAssemblyName(rowMemberRef))) {
						final String unsupportedMessage = SYSTEM_METHOD_NOT_SUPPORTED_MESSAGES.get(fullName);
						throw new NotSupportedException((unsupportedMessage != null) ? unsupportedMessage
								: ("Use of unsupported: " + fullName));
					} else {
						message = "Method not found: " + fullName;
					}
				} else if (row instanceof RowMethodDef) {
					final RowMethodDef rdef = (RowMethodDef) row;
					final String mname = stringsStream.getString(rdef.getNameIndex());
					// The signature is read again here only so that the error message can show it
					// next to the name.
					final Type type = readMethodSignature(rdef.getSignatureIndex()).second;
					message = "Method not found: " + mname + type;
				} else {
					message = "Fatal error. Unknown method " + row;
				}
				throw new ConverterException(message);
			} else {
				// The MethodInfo holds the stack category of the return value and of each
				// argument, with the this argument first for instance methods.
				return methodInfo.get(methodMembers.get(row));
			}
		}

		/**
		 * Field types come from the stack category stored next to each FieldMember when getField
		 * or resolveExternalLinks registered it.
		 */
		@Override
		public CIL.StackType resolveFieldType(final int metadataToken) {
			final TableLink decoded = convertHelper.decodeMetadataToken(metadataToken);
			final Pair<CIL.StackType, FieldMember> field = fieldMemberDef.get(tildeStream.resolve(decoded));
			return field.first;
		}

		/**
		 * Computes the stack category a type token produces. TypeSpec tokens are decoded from
		 * their blob and other tokens name a class; classes are then reduced, so System.Int32
		 * becomes its primitive type and any other class becomes its runtime type.
		 */
		@Override
		public CIL.StackType resolveType(final int metadataToken) {
			final TableLink decoded = convertHelper.decodeMetadataToken(metadataToken);
			Type typeDef = getClazzOrType(decoded);
			if (typeDef instanceof ClazzType) {
				typeDef = convertToGenericAndReduce((ClazzType) typeDef);
			}
			// Internal categories map i to int32, ll to int64, dd to D and r to O; any other
			// category yields null.
			switch (typeDef.toStackType()) {
			case i: return CIL.StackType.int32;
			case ll: return CIL.StackType.int64;
			case dd: return CIL.StackType.D;
			case r: return CIL.StackType.O;
			default: return null;
			}
		}
	}
	
	/**
	 * One resolver shared by every method conversion this converter performs.
	 */
	private final ConverterResolver resolver = new ConverterResolver();
	
	/**
	 * Leading byte of a field signature blob; resolveExternalLinks uses it to tell field
	 * references from method references, and readFieldSignature insists on it.
	 */
	private static final int SIGNATURE_FLAG_FIELD = 0x06;
	
	/**
	 * Calling-convention values found in the first byte of a method signature. readMethodSignature
	 * tests GENERIC as a bit and VARARG by comparing the masked value, because VARARG is a value
	 * in the low bits rather than a single bit.
	 */
	private enum MethodDefFlags {
		HASTHIS(0x20),
		EXPLICITTHIS(0x40),
		DEFAULT(0x0),
		VARARG(0x5),
		GENERIC(0x10),
		;
		
		private final int value;

		MethodDefFlags(final int value) {
			this.value = value;
		}
	}
	
	/**
	 * Output buffer for one method body. Converters append to it, InitArrayConverter reads back
	 * its tail, and internalConvertMethodCode later inserts queued instructions straight into the
	 * list.
	 */
	private static class Code {
		private final ArrayList<Instruction> code = new ArrayList<Instruction>();
		public void write(final Instruction instruction) {
			code.add(instruction);
		}
	}

	/**
	 * Per-method state shared by all converters while one body is converted: the target member,
	 * its CIL info, the address-to-label map, the finally subroutines and the queued insertions.
	 */
	private static class ConversionContext {
		protected final MethodMember method;
		protected final CIL.MethodInfo methodInfo;
		/**
		 * One label per CIL instruction address, built by buildLabelsMap; branch, switch and
		 * handler targets are looked up here, and the map is wrapped read-only.
		 */
		protected final Map<Integer, LabelInst> labelByAddress;
		/**
		 * Finally clauses mapped to the subroutined blocks implementing them.
		 */
		protected final Map<CIL.FinallyClause, SubroutinedFinallyBlock> subroutinedFinals = new HashMap<CIL.FinallyClause, SubroutinedFinallyBlock>();
		/**
		 * Additional instruction sequences, keyed by the index of the CIL instruction they precede.
		 */
		protected final Map<Integer, List<Instruction>> instructionsToInsert = new HashMap<Integer, List<Instruction>>();

		public ConversionContext(final MethodMember method, final CIL.MethodInfo methodInfo, final Map<Integer, LabelInst> labelByAddress) {
			this.method = method;
			this.methodInfo = methodInfo;
			this.labelByAddress = Collections.unmodifiableMap(labelByAddress);
		}

		/**
		 * Adds an instruction sequence _before_ CIL instruction specified (by its index).
		 * @param index index of converted CIL instruction.
		 * @param insts additional instructions.
		 */
		protected void addInstructionsToInsert(final int index, final Instruction... insts) {
			// The list for an index is created on first use, so several converters can queue code
			// before the same CIL instruction.
			if (!instructionsToInsert.containsKey(index)) {
				instructionsToInsert.put(index, new LinkedList<Instruction>());
			}
			final List<Instruction> inserted = instructionsToInsert.get(index);
			// position restarts at 0 on every call, so a sequence queued later lands in front of
			// sequences already queued for the same index while keeping its own order: queuing (x,
			// y) and then (z) at index 5 yields z, x, y.
			int position = 0;
			for(final Instruction inst : insts) {
				inserted.add(position++, inst);
			}
		}
		
		/**
		 * Appends a local at the first free local slot and grows the method's local-slot count by
		 * the type's width, returning the new variable index. Example: with 3 local slots in use
		 * and a two-slot type, the variable gets local slot 3 and the count becomes 5.
		 */
		protected int createNewLocalVar(final Type type) {
			final LocalVar var = new LocalVar(type, method.getLocalSlots());
			final int newIndex = method.addLocalVar(var);
			method.setLocalSlots(var.getSlot() + var.getType().getSlotCount());
			return newIndex;
		}

		/**
		 * Reserves depth consecutive slots as fresh SHORT_T locals and returns the absolute frame
		 * slot of the first one, since storeToIndex is the variable index the first new local
		 * receives. If the slot width overshoots the requested depth, depth ends below zero and
		 * the reservation throws. Each call reserves new slots, so every address-taking
		 * instruction gets its own header area.
		 */
		protected int getSlotForIndirectHeader(int depth) {
			final int storeToIndex = method.getLocalVarCount();
			while (depth > 0) {
				final int varIndex = createNewLocalVar(Type.SHORT_T);
				depth -= method.getLocalVar(varIndex).getType().getSlotCount();
			}
			if (depth != 0) {
				throw new IllegalStateException("! Fatal error. Can't reserve slots on the stack!");
			}			
			return new LocTypeSlotGenerator().getTypeSlot(method, storeToIndex).second; 
		}
	}
	
	/**
	 * Wraps runtime failures other than ConverterException so the message carries the IL offset of
	 * the failing instruction.
	 */
	private static class CodeConversionException extends RuntimeException {
		private CodeConversionException(final String message, final Throwable cause) {
			super(message, cause);
		}
	}	
	
	/**
	 * Template for converters that may consume several CIL instructions. Instances live in static
	 * tables and are reused, so these fields describe only the call in progress. performConversion
	 * must move position past every CIL instruction it consumed, because the main loop in
	 * internalConvertMethodCode adds the returned difference to its instruction index.
	 */
	private static abstract class GenericInstructionConverter implements CodeConverter {
		protected CLIConverter converter;
		protected CIL.Code src;
		protected int position;
		protected Code dst;
		protected ConversionContext context;
		
		@Override
		public int convertCode(final CLIConverter converter, final ConversionContext context, final CIL.Code src, final int position, final Code dst) {
			this.converter = converter;
			this.context = context;
			this.src = src; 
			this.dst = dst;
			this.position = position;
			try {
				performConversion();
			} catch(ConverterException e) {
				// ConverterExceptions gain the IL address and the method's debug info so the
				// report can point at source; any other runtime failure becomes a
				// CodeConversionException with a prefix such as "at offset 0x001a: ".
				throw e.attachSourceInfo(src.getAddressByIndex(position), converter.methodDebugInfo.get(context.method));
			} catch(RuntimeException e) {
				throw new CodeConversionException(String.format("at offset 0x%04x: %s", src.getAddressByIndex(position), e.getMessage()), e);
			}
			return this.position - position;
		}

		abstract void performConversion();
	};
	
	/**
	 * Writes a fixed instruction list and consumes nothing itself. It is used directly only for
	 * system-method converters (POP_EMITTER and illegal), which run inside the call converter,
	 * whose own OneInstructionConverter logic advances position.
	 */
	private static class InstructionEmitterConverter extends GenericInstructionConverter {
		private final Instruction[] instructions;

		public InstructionEmitterConverter(final Instruction... instructions) {
			this.instructions = instructions;
		}
		
		@Override
		void performConversion() {
			for (final Instruction instr : instructions) {
				dst.write(instr);
			}
		}
	}

	/**
	 * Emits the instructions given to the constructor, then hands the current CIL instruction's
	 * operand to convertAdditionalBytes and consumes exactly that one instruction.
	 */
	private static abstract class OneInstructionConverter extends InstructionEmitterConverter {
		protected CIL.Instruction cilInstruction;

		public OneInstructionConverter(final Instruction... instr) {
			super(instr);
		}

		@Override
		void performConversion() {
			super.performConversion();
			cilInstruction = src.getInstruction(position);
			final int posBackup = position;
			convertAdditionalBytes(cilInstruction.getArgAsInt());
			// Subclasses must not move position; converters that swallow a following instruction,
			// as ldc_i4 does with conv.i8, extend GenericInstructionConverter instead.
			if (posBackup != position) {
				throw new IllegalStateException("Additional instruction processing detected.");
			}
			++position;
		}

		abstract void convertAdditionalBytes(int arg);
	}
	
	/**
	 * Decodes the operand as a metadata token into a table link before passing it on.
	 */
	private static abstract class MetadataTokenInstructionConverter extends OneInstructionConverter {
		public MetadataTokenInstructionConverter() {
			super();
		}

		public MetadataTokenInstructionConverter(final Instruction instruction) {
			super(instruction);
		}

		@Override
		final void convertAdditionalBytes(final int arg) {
			convertAdditionalBytes(converter.convertHelper.decodeMetadataToken(arg));
		}

		abstract void convertAdditionalBytes(TableLink arg);
	}
	
	/**
	 * Turns the token into the MethodMember registered for its row; a row absent from
	 * methodMembers gives null and then an IllegalStateException.
	 */
	private static abstract class MethodInstructionConverter extends MetadataTokenInstructionConverter {
		@Override
		final void convertAdditionalBytes(final TableLink arg) {
			final MethodMember method = getMethod(arg);
			if (method == null) {
				throw new IllegalStateException("Can't find method for " + arg);
			}
			convertAdditionalBytes(method);
		}
		
		protected MethodMember getMethod(final TableLink arg) {
			return converter.methodMembers.get(converter.tildeStream.resolve(arg)); 
		}

		abstract void convertAdditionalBytes(MethodMember method);
	}
	
	/**
	 * Converts newobj. Delegate construction collapses into one DelInst built from the preceding
	 * ldftn or ldvirtftn, while ordinary construction needs the new object beneath the constructor
	 * arguments, which CIL does not push.
	 */
	private static class NewObjConverter extends MethodInstructionConverter {
		@Override
		void convertAdditionalBytes(final MethodMember method) {
			// CIL builds a delegate from a target object and a function pointer; the ldftn or
			// ldvirtftn before newobj emits nothing itself, and its token picks the method the
			// DelInst refers to.
			if (method.getClazz().isDelegate()) {
				final CIL.Instruction previousInstr = src.getInstruction(position-1);
				if (!CIL.InstructionSet.ldftn.equals(previousInstr.getInstruction()) &&
						!CIL.InstructionSet.ldvirtftn.equals(previousInstr.getInstruction())) {
					throw new NotSupportedException("Creating of delegate must be preceeded by ldftn/ldvirtftn instruction, not " + previousInstr);
				}
				final MethodMember delegateMethod = getMethod(converter.convertHelper.decodeMetadataToken(previousInstr.getArgAsInt()));
				final DelInst delInst = new DelInst(delegateMethod);
				dst.write(delInst);
			} else {
				final ClazzInstr.NewObject newInst = new ClazzInstr.NewObject(method.getClazz().getType());
				/*
				The object should be created before arguments are pushed onto stack.
				*/
				if (CLISystemMethods.hasConverter(method)) {
					dst.write(newInst);
				} else {
					// traverseBack returns the index of the CIL instruction that starts pushing
					// the constructor arguments. When it is found, NewObject and Dup are queued
					// before it, so the stack holds object, object, arguments when the call runs
					// and one reference remains after the call.
					final int prevPosition = src.traverseBack(position, method.getSignature().getArgs().length, converter.resolver);
					if (prevPosition < 0) {
						// Without that index the object is created after the arguments, and the
						// pushing sequence moves two copies of the new reference beneath them.
						dst.write(newInst);
						for(Instruction pushInstr : getPushingSequence(method.getSignature().getArgumentSlots())) {
							dst.write(pushInstr);
						}
					} else {
						context.addInstructionsToInsert(prevPosition, newInst, new StackInstr.Dup(1));
					}
					dst.write(new CallInst(method, false));
				}
			}
		}

		/**
		 * Rows indexed by argument slot count 0, 1 or 2, each rearranging the stack so that two
		 * copies of the new reference lie below the arguments; wider argument lists use the DupNM
		 * form built in getPushingSequence.
		 */
		private static final Instruction[][] pushingSequence = { 
				new Instruction[] { new StackInstr.Dup(1) },
				new Instruction[] {new StackInstr.Swap(1), new StackInstr.Dup(2), new StackInstr.Pop(1), new StackInstr.Swap(1)}, 
				new Instruction[] { new StackInstr.Dup(1), new StackInstr.Swap(2)}
		};

		private static Instruction[] getPushingSequence(final int argSlots) {
			if (argSlots < pushingSequence.length) {
				return pushingSequence[argSlots];
			} else {
				return new Instruction[] { new StackInstr.Dup(1), new StackInstr.DupNM(2+argSlots, 2), new StackInstr.Pop(2) }; 
			}
		}
	}
	
	/**
	 * Converts callvirt. On a delegate only Invoke is accepted; every other method becomes a
	 * virtual CallInst.
	 */
	private static class CallVirtConverter extends MethodInstructionConverter {
		@Override
		void convertAdditionalBytes(final MethodMember method) {
			if (method.getClazz().isDelegate()) {
				if (!DELEGATE_INVOKE_METHOD.equals(method.getName())) {
					throw new NotSupportedException("Unsupported method of delegate: " + method.getName());
				}
				convertDelegateInvoke(method);
			} else {
				dst.write(new CallInst(method, true));
			}
		}

		/**
		 * DelInst.Call addresses the delegate by frame slot, so that slot must be known.
		 * delegateRef is the CIL index where the arguments start and delegateDeref the one that
		 * pushed the delegate. When the delegate came from a single ldarg or ldloc just before the
		 * arguments and nothing stores to that variable or takes its address before the call, its
		 * slot is reused; otherwise a new local of the delegate type is created and the delegate
		 * is stored there.
		 */
		private void convertDelegateInvoke(final MethodMember method) {
			Integer delegatePosition = null;
			final int delegateRef = src.traverseBack(position, method.getSignature().getArgs().length, converter.resolver);
			if (delegateRef < 0) {
				throw new ConverterException("Unable to determine which delegate invoked");
			}
			final int delegateDeref = src.traverseBack(position, method.getSignature().getArgs().length + 1, converter.resolver);
			if (delegateDeref >= 0 && (delegateRef == delegateDeref + 1)) {
				final CIL.Instruction loadInstr = src.getInstruction(delegateDeref);
				delegatePosition = getLoadedSlot(loadInstr);
				if (delegatePosition != null) {
					for(int index = delegateDeref + 1; index < position; ++index) {
						final Integer storedPosition = getStoredSlot(src.getInstruction(index));
						if (delegatePosition.equals(storedPosition)) {
							delegatePosition = null;
							break;
						}
					}
				}
			}
			// DelInst.This is emitted where the arguments begin, before any argument is pushed.
			Instruction[] instructions = new Instruction[] {new DelInst.This()};
			if (delegatePosition == null) {
				final DelegateType delegateType = new DelegateType(method.getClazz().getType());
				final int varIndex = context.createNewLocalVar(delegateType);
				delegatePosition = new LocTypeSlotGenerator().getTypeSlot(context.method, varIndex).second; 
				final LocInst.Store storeDelegate = new LocInst.Store(delegateType, delegatePosition);
				// With a fresh local, Dup(2) and the store run before DelInst.This so that the
				// delegate is saved into the new slot.
				instructions = new Instruction[] { new StackInstr.Dup(2), storeDelegate, instructions[0] };
			}
			// With no arguments, the arguments start at the call itself and the sequence is
			// emitted inline; otherwise it is queued before the first argument.
			if (delegateRef == position) {
				for(final Instruction instruction : instructions) {
					dst.write(instruction);
				}
			} else {
				context.addInstructionsToInsert(delegateRef, instructions);
			}
			final DelInst.Call invokeDelegate = new DelInst.Call(delegatePosition, method.getSignature(), method.getClazz().getType());
			dst.write(invokeDelegate);
		}

		/**
		 * Frame slot read by a short-form argument or local load; any other producer, such as a
		 * field load or a call, yields null and forces a temporary.
		 */
		private Integer getLoadedSlot(final CIL.Instruction instr) {
			switch (instr.getInstruction()) {
			case ldarg_0: return new ArgTypeSlotGenerator().getTypeSlot(context.method, 0).second;
			case ldarg_1: return new ArgTypeSlotGenerator().getTypeSlot(context.method, 1).second;
			case ldarg_2: return new ArgTypeSlotGenerator().getTypeSlot(context.method, 2).second;
			case ldarg_3: return new ArgTypeSlotGenerator().getTypeSlot(context.method, 3).second;
			case ldarg_s: return new ArgTypeSlotGenerator().getTypeSlot(context.method, instr.getArgAsInt()).second;
			case ldloc_0: return new LocTypeSlotGenerator().getTypeSlot(context.method, 0).second;
			case ldloc_1: return new LocTypeSlotGenerator().getTypeSlot(context.method, 1).second;
			case ldloc_2: return new LocTypeSlotGenerator().getTypeSlot(context.method, 2).second;
			case ldloc_3: return new LocTypeSlotGenerator().getTypeSlot(context.method, 3).second;
			case ldloc_s: return new LocTypeSlotGenerator().getTypeSlot(context.method, instr.getArgAsInt()).second;
			default: return null;
			}
		}

		/**
		 * Instructions that may change the variable: stores, and also ldarga.s and ldloca.s, since
		 * writes through the taken address cannot be followed.
		 */
		private Integer getStoredSlot(final CIL.Instruction instr) {
			switch (instr.getInstruction()) {
			case ldarga_s: return new ArgTypeSlotGenerator().getTypeSlot(context.method, instr.getArgAsInt()).second;
			case starg_s: return new ArgTypeSlotGenerator().getTypeSlot(context.method, instr.getArgAsInt()).second;
			case stloc_0: return new LocTypeSlotGenerator().getTypeSlot(context.method, 0).second;
			case stloc_1: return new LocTypeSlotGenerator().getTypeSlot(context.method, 1).second;
			case stloc_2: return new LocTypeSlotGenerator().getTypeSlot(context.method, 2).second;
			case stloc_3: return new LocTypeSlotGenerator().getTypeSlot(context.method, 3).second;
			case stloc_s: return new LocTypeSlotGenerator().getTypeSlot(context.method, instr.getArgAsInt()).second;
			case ldloca_s: return new LocTypeSlotGenerator().getTypeSlot(context.method, instr.getArgAsInt()).second;
			default: return null;
			}
		}
	}
	
	/**
	 * Indirect stores. References are modelled as one-element arrays, so stind becomes an array
	 * store at index 0, and the index must sit between the reference and the value. The index is
	 * queued before the instruction that pushed the value; when that cannot be found it is pushed
	 * after the value and moved beneath it by the sequence for the value's slot width.
	 */
	private static class StIndConverter extends OneInstructionConverter {
		private final Type type;
		
		public StIndConverter(final Type type) {
			this.type = type;
		}

		@Override
		void convertAdditionalBytes(final int token) {
			final LdcInst indexInst = new LdcInst.Short(0);//Index is always zero itself.
			final Type type = getType(token);
			final int prevInstr = src.traverseBack(position, 1, converter.resolver);
			if (prevInstr < 0) {
				dst.write(indexInst);
				// Rows for value widths of 0, 1 and 2 slots.
				for(final Instruction instr : pushingSequence[type.getSlotCount()]) {
					dst.write(instr);
				}
			} else {
				context.addInstructionsToInsert(prevInstr, indexInst);
			}			
			dst.write(new ArrayInst.Store(type));
		}

		/**
		 * A fixed type comes from the opcode, while stobj passes null and decodes its token.
		 * Object stores whose value on the stack is a delegate (D) use the delegate type instead.
		 */
		private Type getType(final int token) {
			Type type = this.type;
			if (type == null) {
				final TableLink decoded = converter.convertHelper.decodeMetadataToken(token);
				type = converter.convertToGenericAndReduce(converter.getClazzType(decoded));
			}
			if (ClazzType.OBJECT_T.equals(type)) {
				if (CIL.StackType.D.equals(src.getStackState(position).last())) {
					type = DelegateType.DELEGATE_T;
				}
			}
			return type;
		}

		private static final Instruction[][] pushingSequence = {
			new Instruction[] {}, 
			new Instruction[] {new StackInstr.Swap(1)}, 
			new Instruction[] {new StackInstr.DupNM(3, 1), new StackInstr.Pop(1)}
		};
	}
	
	private static class StObjConverter extends StIndConverter {
		public StObjConverter() {
			super(null);
		}
	}

	/**
	 * Indirect loads: the reference is already on top, so pushing index 0 after it and loading
	 * element 0 is enough.
	 */
	private static class LdIndConverter extends OneInstructionConverter {
		private final Type type;

		public LdIndConverter(final Type type) {
			this.type = type;
		}
		
		@Override
		void convertAdditionalBytes(final int token) {
			dst.write(new LdcInst.Short(0));//Index is always zero itself.
			final Type type = getType(token);
			dst.write(new ArrayInst.Load(type));
		}

		private Type getType(final int token) {
			Type type = this.type;
			if (type == null) {
				final TableLink decoded = converter.convertHelper.decodeMetadataToken(token);
				type = converter.convertToGenericAndReduce(converter.getClazzType(decoded));
			}
			if (ClazzType.OBJECT_T.equals(type)) {
				// Here the top of the stack is the reference itself, so a by-ref to a delegate
				// (DR) selects the delegate element type.
				if (CIL.StackType.DR.equals(src.getStackState(position).last())) {
					type = DelegateType.DELEGATE_T;
				}
			}
			return type;
		}
	}
	
	private static class LdObjConverter extends LdIndConverter {
		public LdObjConverter() {
			super(null);
		}
	}
	
	/**
	 * Branches. CIL offsets count from the next instruction. Conditional opcodes are those whose
	 * internal name starts with "b" (xgoto does not); for them two-slot operands are first
	 * reduced, int64 through cmp_l and delegates through dd2i or cmp_d, with 0 pushed where the
	 * branch then compares against zero. Example: bgt on two int64 values becomes cmp_l, ldc 0,
	 * bgt.
	 */
	private static class BranchInstructionConverter extends OneInstructionConverter {
		private final InstructionSet branchInstruction;

		private BranchInstructionConverter(final InstructionSet branchInstruction) {
			this.branchInstruction = branchInstruction;
		}

		@Override
		void convertAdditionalBytes(final int offset) {
			if (branchInstruction.toString().startsWith("b")) {
				if (src.getStackState(position).last().equals(CIL.StackType.int64)) {
					if (branchInstruction.toString().startsWith("bz")) {
						dst.write(new LdcInst.Int(0));
						dst.write(new ArithInstr.Int(InstructionSet.cmp_l));
					} else {
						dst.write(new ArithInstr.Int(InstructionSet.cmp_l));
						dst.write(new LdcInst.Short(0));
					}
				} else if (src.getStackState(position).last().equals(CIL.StackType.D)) {
					if (branchInstruction.toString().startsWith("bz")) {
						dst.write(new ArithInstr.Short(InstructionSet.dd2i));
					} else {
						dst.write(new ArithInstr.Del(InstructionSet.cmp_d));
						dst.write(new LdcInst.Short(0));
					}
				}
			}
			dst.write(new BranchInst.Simple(branchInstruction, getLabel(offset)));
		}
		
		/**
		 * Example: a branch whose next instruction is at 0x12 with offset 6 targets 0x18; a
		 * negative offset jumps backward.
		 */
		int getBranchTargetAddress(final int branchOffset) {
			return src.getAddressByIndex(position + 1) + branchOffset;
		}

		LabelInst getLabel(final int offset) {
			// The result is null when the target address is not the start of an instruction.
			return context.labelByAddress.get(getBranchTargetAddress(offset));
		}
	}

	/**
	 * leave empties the evaluation stack, runs as subroutines every finally block the jump exits,
	 * then jumps like br.
	 */
	private static class LeaveConverter extends BranchInstructionConverter {
		private LeaveConverter() {
			super(InstructionSet.xgoto);
		}

		@Override
		void convertAdditionalBytes(final int offset) {
			// Counts the stack slots and pops them two at a time, then one; five slots, for
			// example, give Pop(2), Pop(2), Pop(1).
			int stackSize = 0;
			for(final CIL.StackType type : src.getStackState(position)) {
				stackSize += type.getSlots();
			}
			while (stackSize > 1) {
				dst.write(new StackInstr.Pop(2));
				stackSize -= 2;
			}
			if (stackSize > 0) {
				dst.write(new StackInstr.Pop(1));
			}
			// Finally clauses are called in the order they appear in the method's handler table,
			// each through its own label and return slot.
			final CIL.FinallyClause[] trappingFinals = getFinals(getBranchTargetAddress(offset));
			for(final CIL.FinallyClause handler : trappingFinals) {
				if (!context.subroutinedFinals.containsKey(handler)) {
					throw new ConverterException("Unable to find finally handler");
				}
				final SubroutinedFinallyBlock subRoutine = context.subroutinedFinals.get(handler);
				dst.write(new BranchInst.Sub(subRoutine.getFinallyLabel(), subRoutine.getSlot()));
			}
			if (trappingFinals.length > 1) {
				System.err.println("? several finally{} sections invoked at a time.");
			}
			super.convertAdditionalBytes(offset);
		}

		/**
		 * Returns all finally clauses left when jumping from the current
		 * instruction to the address passed.
		 * @param addressTo code branch target address.
		 * @return finally clauses protecting the current address but not the target.
		 */
		private CIL.FinallyClause[] getFinals(final int addressTo) {
			return getFinals(src.getAddressByIndex(position), addressTo, context.methodInfo.getHandlers());
		}

		/**
		 * A clause is exited when it protects the source address but not the target; a jump that
		 * stays inside its try block exits none.
		 */
		private static CIL.FinallyClause[] getFinals(final int addressFrom, final int addressTo, final CIL.ExceptionHandler[] handlers) {
			final List<CIL.FinallyClause> handlersBetweenHalfInterval = new ArrayList<CIL.FinallyClause>();
			for (final CIL.ExceptionHandler handler : handlers) {
				if (handler instanceof CIL.FinallyClause) {
					final CIL.FinallyClause finallyClause = (CIL.FinallyClause) handler;
					if (finallyClause.protects(addressFrom) && !finallyClause.protects(addressTo)) {
						handlersBetweenHalfInterval.add(finallyClause);
					}
				}
			}
			return handlersBetweenHalfInterval.toArray(new CIL.FinallyClause[handlersBetweenHalfInterval.size()]);
		}
	}

	/**
	 * Field access. The row is resolved through fieldMemberDef; a static opcode on an instance
	 * field is rejected, while an instance opcode on a static field only warns and pops the unused
	 * object reference. Delegate-typed fields are stored as implicit one-element arrays (see
	 * readFieldSignature), so the subclasses reach them through element 0.
	 */
	private static abstract class StackFldInstructionConverter extends MetadataTokenInstructionConverter {
		private final boolean staticInstruction;

		public StackFldInstructionConverter(final boolean staticInstruction) {
			this.staticInstruction = staticInstruction;
		}

		@Override
		void convertAdditionalBytes(final TableLink arg) {
			final FieldMember field = converter.fieldMemberDef.get(converter.tildeStream.resolve(arg)).second;
			if (field == null) {
				throw new IllegalStateException("Can't find field for " + arg);
			}
			if (staticInstruction && !field.isStatic()) {
				throw new IllegalStateException("Invalid static access to instance field: " + field.fullyQualified());
			} else if (field.isStatic() && !staticInstruction) {
				System.err.println("? Warning: access with instance reference to static field: " + field.fullyQualified());
				dst.write(new StackInstr.Pop(1));
			}
			if (field.getSignature() instanceof ArrayType.Implicit) {
				processImplicitArray(field, ((ArrayType) field.getSignature()).getElementType());
			} else {
				process(field);
			}
		}

		protected abstract void process(final FieldMember field);

		protected abstract void processImplicitArray(final FieldMember field, final Type elementType);
	}

	/**
	 * ldfld and ldsfld; implicit arrays load the array and then its element 0.
	 */
	private static class LdFldInstructionConverter extends StackFldInstructionConverter {
		private LdFldInstructionConverter(final boolean staticInstruction) {
			super(staticInstruction);
		}

		@Override
		protected void process(final FieldMember field) {
			dst.write(new FieldInst.Load(field));
		}

		@Override
		protected void processImplicitArray(final FieldMember field, final Type elementType) {
			dst.write(new FieldInst.Load(field));
			dst.write(new LdcInst.Short(0));
			dst.write(new ArrayInst.Load(elementType));
		}
	}

	/**
	 * stfld and stsfld. For implicit arrays the array and index 0 must lie below the value, so
	 * they are queued before the instruction that pushed the value, where an instance field load
	 * also consumes the object reference. When that point cannot be found, only static fields are
	 * handled, by loading after the value and reordering with Swap(2).
	 */
	private static class StFldInstructionConverter extends StackFldInstructionConverter {
		private StFldInstructionConverter(final boolean staticInstruction) {
			super(staticInstruction);
		}

		@Override
		protected void process(final FieldMember field) {
			if (field.findAttribute("ConstantValue") == null || field.findAttribute("Immutable") == null) {
				dst.write(new FieldInst.Store(field));
			}
		}

		@Override
		protected void processImplicitArray(final FieldMember field, final Type elementType) {
			final int loadInstr = src.traverseBack(position, 1, converter.resolver);
			if (loadInstr < 0) {
				if (field.isStatic()) {
					dst.write(new FieldInst.Load(field));
					dst.write(new LdcInst.Short(0));
					dst.write(new StackInstr.Swap(2));
				} else {
					throw new ConverterException("Unable to store delegate value to field " + field.fullyQualified());
				}
			} else {
				context.addInstructionsToInsert(loadInstr, new FieldInst.Load(field), new LdcInst.Short(0));
			}
			dst.write(new ArrayInst.Store(elementType));
		}
	}

	/**
	 * ldflda and ldsflda. Static fields first push the class's static object through AsmObjInst,
	 * and LoadRef gets three newly reserved header slots. For implicit arrays the field value is
	 * already a reference, so it is loaded as it is.
	 */
	private static class LdFldAddressConverter extends StackFldInstructionConverter {
		public LdFldAddressConverter(final boolean staticInstruction) {
			super(staticInstruction);
		}

		@Override
		protected void process(final FieldMember field) {
			if (field.isStatic()) {
				dst.write(new AsmObjInst(field.getClazz().getType()));
			}
			dst.write(new FieldInst.LoadRef(field, context.getSlotForIndirectHeader(2+1)));
		}

		@Override
		protected void processImplicitArray(final FieldMember field, final Type elementType) {
			dst.write(new FieldInst.Load(field));
		}
	}
	
	/**
	 * Argument and local access; index is fixed for the _0 to _3 forms, and -1 means the index
	 * comes from the instruction operand.
	 */
	private static class StackArgLocInstructionConverter extends OneInstructionConverter {
		private final StackInstructionFactory factory;
		private final TypeSlotGenerator generator;
		private final int index;

		public StackArgLocInstructionConverter(final StackInstructionFactory factory, final TypeSlotGenerator generator) {
			this(factory, generator, -1);
		}

		public StackArgLocInstructionConverter(final StackInstructionFactory factory, final TypeSlotGenerator generator, final int index) {
			this.factory = factory;
			this.generator = generator;
			this.index = index;
		}

		@Override
		void convertAdditionalBytes(final int arg) {
			final Pair<Type, Integer> typeAndSlot = generator.getTypeSlot(context.method, (index < 0) ? arg : index);
			dst.write(factory.getInstruction(typeAndSlot.first, typeAndSlot.second, context));
		}
	}
	
	/**
	 * Maps "ld" to the load factory and "st" to the store factory; any other string gives null.
	 */
	private static class StackInsturctionFactoryFactory {
		private static final StackInstructionFactory ld = new StackInstructionFactory() {
			@Override
			public Instruction getInstruction(final Type type, final int slot, final ConversionContext context) {
				return new LocInst.Load(type, slot);
			}
		};
		
		private static final StackInstructionFactory st = new StackInstructionFactory() {
			@Override
			public Instruction getInstruction(final Type type, final int slot, final ConversionContext context) {
				return new LocInst.Store(type, slot);
			}
		};

		private static StackInstructionFactory getFactory(final String type) {
			return ("ld".equals(type)) ? ld : ("st".equals(type)) ? st : null;
		}
	}
	
	/**
	 * Maps a CIL argument number to (Type, frame slot). Instance methods number this as argument 0
	 * at slot 0, so later arguments shift by one, and a slot is the sum of the widths of the
	 * arguments before it. Example: in an instance method whose first argument takes 2 slots,
	 * argument 2 becomes signature index 1 at slot 1 + 2 = 3.
	 */
	private static class ArgTypeSlotGenerator implements TypeSlotGenerator {
		@Override
		public Pair<Type, Integer> getTypeSlot(final MethodMember method, int arg) {
			int slot = 0;
			Type type;
			if (method.isStatic() || arg > 0) {
				if (!method.isStatic()) {
					--arg;
					++slot;
				}
				type = method.getSignature().getType(arg);
				for(int i=0; i<arg; ++i) {
					slot += method.getSignature().getType(i).getSlotCount();
				}
			} else {
				// Argument 0 of an instance method is this, typed as the declaring class.
				type = method.getClazz().getType();
			}
			return new Pair<Type, Integer>(type, slot);
		}
	}
	
	private static class StackArgInstructionConverter extends StackArgLocInstructionConverter {
		private StackArgInstructionConverter(final String type, final int index) {
			super(StackInsturctionFactoryFactory.getFactory(type), new ArgTypeSlotGenerator(), index);
		}
		
		private StackArgInstructionConverter(final String type) {
			this(type, -1);
		}
	}
	
	/**
	 * Locals follow the arguments in the frame, plus one slot for this in instance methods.
	 * Example: a static method with 3 argument slots places a local at local slot 1 in frame slot
	 * 4.
	 */
	private static class LocTypeSlotGenerator implements TypeSlotGenerator  {
		@Override
		public Pair<Type, Integer> getTypeSlot(final MethodMember method, final int index) {
			final int slot = getSlot(method, index);
			return new Pair<Type, Integer>(method.getLocalVar(index).getType(), slot);
		}

		public static int getSlot(final MethodMember method, final int index) {
			int slot = method.getLocalVar(index).getSlot() + method.getSignature().getArgumentSlots();
			if (!method.isStatic()) {
				++slot;
			}
			return slot;
		}
	}
	
	private static class StackLocInstructionConverter extends StackArgLocInstructionConverter {
		private StackLocInstructionConverter(final String type, final int index) {
			super(StackInsturctionFactoryFactory.getFactory(type), new LocTypeSlotGenerator(), index);
		}

		private StackLocInstructionConverter(final String type) {
			this(type, -1);
		}
	}
	
	/**
	 * ldarga.s and ldloca.s become a LoadRef of the variable's slot with a newly reserved one-slot
	 * header.
	 */
	private static class StackIndirectFactory implements StackInstructionFactory {
		@Override
		public Instruction getInstruction(final Type type, final int slot, final ConversionContext context) {
			return new LocInst.LoadRef(type, slot, context.getSlotForIndirectHeader(1));
		}
	}
	
	/**
	 * Builds the internal opcode name from the operation, a suffix for the operand category and an
	 * optional extra suffix, then looks it up with valueOf, which throws if no such opcode exists.
	 * Example: div.un on int64 gives "div_l_u".
	 */
	private static class ArithmeticConverter extends OneInstructionConverter {
		private final String operation;
		private final String suffix;

		public ArithmeticConverter(final String operation) {
			this.operation = operation;
			this.suffix = "";
		}

		public ArithmeticConverter(final String operation, final String suffix) {
			this.operation = operation;
			this.suffix = suffix;
		}

		private static String getSuffix(CIL.StackType stackType) {
			if (CIL.StackType.O.equals(stackType)) {
				return "_r";
			} else if (CIL.StackType.int32.equals(stackType)) {
				return "";
			} else if (CIL.StackType.int64.equals(stackType)) {
				return "_l";
			}
			throw new IllegalStateException("Arithmetic operation couldn't be performed on " + stackType);
		}

		/**
		 * Binary operations take the category of the top operand; the shift entries override this
		 * to use the next-to-last entry, the value being shifted, because the top is the shift
		 * count.
		 */
		CIL.StackType getOperationType() {
			return src.getStackState(position).last();
		}

		@Override
		void convertAdditionalBytes(final int arg) {
			dst.write(ArithInstr.create(InstructionSet.valueOf(operation + getSuffix(getOperationType()) + suffix)));
		}
	}

	/**
	 * Shared constant instance reused by the comparison sequences below.
	 */
	private static final LdcInst.Short LDC_1 = new LdcInst.Short(1);

	/**
	 * CIL comparisons push 0 or 1. One-slot int32 operands use a short compare and
	 * object-compatible operands an object compare; two-slot operands (int64 or delegate) go
	 * through cmp_l or cmp_d, and longInstrs then turn that result into 0 or 1. If the compare
	 * yields -1, 0 or 1 and shr is arithmetic, ceq maps these through not and "and 1" to 0, 1, 0;
	 * cgt through add 1 and shr 1 to 0, 0, 1; clt through shr 1 and neg to 1, 0, 0.
	 */
	private enum CmpConverter {
		ceq(InstructionSet.ceq, InstructionSet.ceq_r, new ArithInstr.Short(InstructionSet.not), LDC_1, new ArithInstr.Short(InstructionSet.and) ),
		cgt(InstructionSet.cgt, null, LDC_1, new ArithInstr.Short(InstructionSet.add), LDC_1, new ArithInstr.Short(InstructionSet.shr)),
		cgt_un(InstructionSet.cgt_u, InstructionSet.cgt_r),
		clt(InstructionSet.clt, null, LDC_1, new ArithInstr.Short(InstructionSet.shr), new ArithInstr.Short(InstructionSet.neg)),
		clt_un(InstructionSet.clt_u, InstructionSet.clt_r),
		;
		
		private final CodeConverter converter;

		CmpConverter(final InstructionSet shortCmpInstruction,
				final InstructionSet objCmpInstruction, final Instruction... longInstrs) {
			converter = new OneInstructionConverter() {
				@Override
				void convertAdditionalBytes(final int arg) {
					final CIL.StackType last = src.getStackState(position).last();
					if (last.getSlots() == 2) {
						// cgt.un and clt.un are built without a long sequence, so they reject
						// two-slot operands.
						if (longInstrs.length == 0) {
							throw new NotSupportedException("CIL bytecodes cgt.un and clt.un are not supported for long values.");
						}
						switch (last) {
						case int64: dst.write(new ArithInstr.Int(InstructionSet.cmp_l)); break;
						case D: dst.write(new ArithInstr.Del(InstructionSet.cmp_d)); break;
						default:
							throw new IllegalStateException("Unexpected datatype for ceq instruction: " + last);
						}
						for(final Instruction longInst : longInstrs) {
							dst.write(longInst);
						}
					} else if (last == CIL.StackType.int32) {
						dst.write(new ArithInstr.Short(shortCmpInstruction));
					} else if (CIL.StackType.areCompatible(CIL.StackType.O, last)) {
						dst.write(new ArithInstr.Obj(objCmpInstruction));
					} else {
						throw new IllegalStateException("Unexpected datatype for ceq instruction: " + last);
					}
				}
			};
		}

		public CodeConverter getConverter() {
			return converter;
		}
	}
	
	/**
	 * castclass and isinst; the query for the decoded class or TypeSpec may expand into several
	 * instructions.
	 */
	private static CodeConverter createCastQuery(final InstructionSet queryInstruction) {
		return new MetadataTokenInstructionConverter() {
			@Override
			void convertAdditionalBytes(final TableLink arg) {
				for(final Instruction inst : ClazzInstr.QueryInstr.generateQuery(queryInstruction, converter.getClazzOrType(arg))) {
					dst.write(inst);
				}
			}
		};
	}
	
	/**
	 * Narrowing conversions: an int64 operand is first cut with l2i, then each given extension is
	 * applied, such as sxb for conv.i1 and zxb for conv.u1; conv.i2 and conv.i4 add nothing more.
	 */
	private static CodeConverter createShrinker(final InstructionSet... insts) {
		return new OneInstructionConverter() {
			@Override
			void convertAdditionalBytes(final int arg) {
				if (src.getStackState(position).last().equals(CIL.StackType.int64)) {
					dst.write(new ConvInst(InstructionSet.l2i));
				}
				for (final InstructionSet inst : insts) {
					dst.write(new ConvInst(inst));
				}
			}
		};
	}
	
	/**
	 * One constant per CIL opcode, named exactly like CIL.InstructionSet because the static block
	 * looks them up by name. Constants without an argument get no converter, and getConverter
	 * reports the opcode as unsupported; constants given a bare Instruction emit it unchanged and
	 * must be operand-free opcodes.
	 */
	private enum CILConverters {
		nop(new NopInst()),
		xbreak,
		ldarg_0(new StackArgInstructionConverter("ld", 0)),
		ldarg_1(new StackArgInstructionConverter("ld", 1)),
		ldarg_2(new StackArgInstructionConverter("ld", 2)),
		ldarg_3(new StackArgInstructionConverter("ld", 3)),
		ldloc_0(new StackLocInstructionConverter("ld", 0)),
		ldloc_1(new StackLocInstructionConverter("ld", 1)),
		ldloc_2(new StackLocInstructionConverter("ld", 2)),
		ldloc_3(new StackLocInstructionConverter("ld", 3)),
		stloc_0(new StackLocInstructionConverter("st", 0)),
		stloc_1(new StackLocInstructionConverter("st", 1)),
		stloc_2(new StackLocInstructionConverter("st", 2)),
		stloc_3(new StackLocInstructionConverter("st", 3)),
		ldarg_s(new StackArgInstructionConverter("ld")),
		ldarga_s(new StackArgLocInstructionConverter(new StackIndirectFactory(), new ArgTypeSlotGenerator())),
		starg_s(new StackArgInstructionConverter("st")),
		ldloc_s(new StackLocInstructionConverter("ld")),
		ldloca_s(new StackArgLocInstructionConverter(new StackIndirectFactory(), new LocTypeSlotGenerator())),
		stloc_s(new StackLocInstructionConverter("st")),
		ldnull(new OneInstructionConverter() {
			@Override
			void convertAdditionalBytes(final int arg) {
				dst.write(new LdcInst.Null());
				// The stack state recorded for the next index shows the category the tracker gave
				// to the pushed null.
				if (src.getStackState(position + 1).last().equals(CIL.StackType.D)) {
					//CIL code for creating delegate instance ends with ldnull followed by ldftn/ldvirtftn.
					//However, original ldnull could not be ignored, as `==' and `!=' should be processed correctly.  
					dst.write(new ConvInst.ToDelegate());
				} else if (src.getStackState(position + 1).last().equals(CIL.StackType.NULL)) {
					System.err.println("? Warning: NULL on the stack");
				}
			}
		}),
		ldc_i4_m1(new LdcInst.Short(-1)),
		ldc_i4_0(new LdcInst.Short(0)),
		ldc_i4_1(new LdcInst.Short(1)),
		ldc_i4_2(new LdcInst.Short(2)),
		ldc_i4_3(new LdcInst.Short(3)),
		ldc_i4_4(new LdcInst.Short(4)),
		ldc_i4_5(new LdcInst.Short(5)),
		ldc_i4_6(new LdcInst.Short(6)),
		ldc_i4_7(new LdcInst.Short(7)),
		ldc_i4_8(new LdcInst.Short(8)),
		ldc_i4_s(new OneInstructionConverter() {
			@Override
			void convertAdditionalBytes(final int arg) {
				dst.write(new LdcInst.Short(arg));
			}
		}),
		/**
		 * Consumes ldc.i4 itself, plus a following conv.i8 or conv.u8 when the constant needs 32
		 * bits. Values below -32768 whose upper 16 bits are all ones are masked to 16 bits: -40000
		 * (0xFFFF63C0) becomes 25536. Values up to 65535 that are not widened become short
		 * constants, such as 40000; 100000 followed by conv.i8 becomes an Int constant, and 100000
		 * without it is rejected.
		 */
		ldc_i4(new GenericInstructionConverter() {
			@Override
			void performConversion() {
				// position is advanced here, so the later getInstruction(position) calls look at
				// the instruction after the constant.
				int value = src.getInstruction(position++).getArgAsInt();
				if ((-32768 > value || value > 65535) && ((value >> 16) & 0xFFFF) == 0xFFFF) {
					System.err.println("? Warning: short constant " + value + "/0x" + Integer.toHexString(value) + 
							" is out of range, possibly due to constant folding.\n" +
							"           To get rid of this warning replace 'expr' by '(0xFFFF & expr)'.");
					value = value & 0xFFFF;
				}
				if (-32768 <= value && value <= 32767) {
					dst.write(new LdcInst.Short(value));
				} else if ((-32768 <= value && value <= 65535) && 
						!src.getInstruction(position).getInstruction().equals(CIL.InstructionSet.conv_i8) &&
						!src.getInstruction(position).getInstruction().equals(CIL.InstructionSet.conv_u8)) {
					dst.write(new LdcInst.Short(value));
				} else if (src.getInstruction(position).getInstruction().equals(CIL.InstructionSet.conv_i8) ||
						src.getInstruction(position).getInstruction().equals(CIL.InstructionSet.conv_u8)) {
					dst.write(new LdcInst.Int(value));
					position++;//the following conv.i8/conv.u8 is consumed here
				} else {
					throw new NotSupportedException("Short constant is too big: " + value + " (are you missing an explicit cast to long?)");
				}
			}
		}),
		/**
		 * The 8-byte operand is read as a low and a high 32-bit word. It is accepted only when the
		 * high word is zero, or all ones with a negative low word, and it becomes a 32-bit
		 * constant; -5, for example, passes with high word -1 and low word -5.
		 */
		ldc_i8(new GenericInstructionConverter() {
			@Override
			void performConversion() {
				final CIL.Instruction ld = src.getInstruction(position);
				final long dword = new BinaryArrayReader(ld.getArgs(), 0).readDWord();
				final long dword2 = new BinaryArrayReader(ld.getArgs(), 4).readDWord();
				if (has32zeroes((int) dword2) || has33ones((int) dword2, (int) dword)) {
					dst.write(new LdcInst.Int((int) dword));
					position++;
				} else {
					throw new NotSupportedException("64-bit constants are not supported. Probably you missed explicit cast to int.");
				}
			}

			private boolean has32zeroes(final int dword) {
				return dword == 0;
			}

			private boolean has33ones(final int dword, final int word) {
				return dword == -1 && word < 0;
			}
		}),
		ldc_r4,
		ldc_r8,
		/**
		 * Duplicates or drops as many slots as the top entry occupies, so a two-slot int64 is
		 * handled as one value.
		 */
		dup(new OneInstructionConverter() {
			@Override
			void convertAdditionalBytes(final int arg) {
				dst.write(new StackInstr.Dup(src.getStackState(position).last().getSlots()));
			}
		}),
		pop(new OneInstructionConverter() {
			@Override
			void convertAdditionalBytes(final int arg) {
				dst.write(new StackInstr.Pop(src.getStackState(position).last().getSlots()));
			}
		}),
		jmp,
		/**
		 * Calls to system methods run their converter at the current position; its return value is
		 * ignored because this converter already consumes the call, and the system converter
		 * writes the replacement code.
		 */
		call(new MethodInstructionConverter() {
			@Override
			void convertAdditionalBytes(final MethodMember method) {
				if (CLISystemMethods.hasConverter(method)) {
					CLISystemMethods.getConverter(method).convertCode(converter, context, src, position, dst);
				} else {
					dst.write(new CallInst(method, false));
				}
			}			
		}),
		calli,
		/**
		 * The return instruction is typed from the method's own signature.
		 */
		ret(new OneInstructionConverter() {
			@Override
			void convertAdditionalBytes(final int arg) {
				final Type type = context.method.getSignature().getReturnType();
				dst.write(new ReturnInst(type));
			}
		}),
		br_s(new BranchInstructionConverter(InstructionSet.xgoto)),
		brfalse_s(new BranchInstructionConverter(InstructionSet.bzeq)),
		brtrue_s(new BranchInstructionConverter(InstructionSet.bzne)),
		beq_s(new BranchInstructionConverter(InstructionSet.beq)),
		bge_s(new BranchInstructionConverter(InstructionSet.bge)),
		bgt_s(new BranchInstructionConverter(InstructionSet.bgt)),
		ble_s(new BranchInstructionConverter(InstructionSet.ble)),
		blt_s(new BranchInstructionConverter(InstructionSet.blt)),
		bne_un_s(new BranchInstructionConverter(InstructionSet.bne)),
		bge_un_s(new BranchInstructionConverter(InstructionSet.bge_u)),
		bgt_un_s(new BranchInstructionConverter(InstructionSet.bgt_u)),
		ble_un_s(new BranchInstructionConverter(InstructionSet.ble_u)),
		blt_un_s(new BranchInstructionConverter(InstructionSet.blt_u)),
		br(new BranchInstructionConverter(InstructionSet.xgoto)),
		brfalse(new BranchInstructionConverter(InstructionSet.bzeq)),
		brtrue(new BranchInstructionConverter(InstructionSet.bzne)),
		beq(new BranchInstructionConverter(InstructionSet.beq)),
		bge(new BranchInstructionConverter(InstructionSet.bge)),
		bgt(new BranchInstructionConverter(InstructionSet.bgt)),
		ble(new BranchInstructionConverter(InstructionSet.ble)),
		blt(new BranchInstructionConverter(InstructionSet.blt)),
		bne_un(new BranchInstructionConverter(InstructionSet.bne)),
		bge_un(new BranchInstructionConverter(InstructionSet.bge_u)),
		bgt_un(new BranchInstructionConverter(InstructionSet.bgt_u)),
		ble_un(new BranchInstructionConverter(InstructionSet.ble_u)),
		blt_un(new BranchInstructionConverter(InstructionSet.blt_u)),
		/**
		 * Switch targets arrive as CIL instruction indices and are turned into labels; the table
		 * covers 0 to n-1, and the default label, at offset 0 from the next instruction, is the
		 * fall-through.
		 */
		xswitch(new BranchInstructionConverter(null) {
			@Override
			void convertAdditionalBytes(final int offset) {
				final int[] targets = src.getSwitchTargetIndices(position);
				final LabelInst[] repackedTargets = new LabelInst[targets.length];
				for(int i=0; i < targets.length; ++i) {
					repackedTargets[i] = context.labelByAddress.get(src.getAddressByIndex(targets[i]));
				}
				dst.write(new BranchInst.Table(0, targets.length - 1, getLabel(0), repackedTargets));
			}			
		}),
		ldind_i1(new LdIndConverter(Type.CHAR_T)),
		ldind_u1(new LdIndConverter(Type.BYTE_T)),
		ldind_i2(new LdIndConverter(Type.SHORT_T)),
		ldind_u2(new LdIndConverter(Type.USHORT_T)),
		ldind_i4(new LdIndConverter(Type.SHORT_T)),
		ldind_u4(new LdIndConverter(Type.USHORT_T)),
		ldind_i8(new LdIndConverter(Type.INT_T)),
		ldind_i,
		ldind_r4,
		ldind_r8,
		ldind_ref(new LdIndConverter(ClazzType.OBJECT_T)),
		stind_ref(new StIndConverter(ClazzType.OBJECT_T)),
		stind_i1(new StIndConverter(Type.BYTE_T)),
		stind_i2(new StIndConverter(Type.SHORT_T)),
		stind_i4(new StIndConverter(Type.SHORT_T)),
		stind_i8(new StIndConverter(Type.INT_T)),
		stind_r4,
		stind_r8,
		/**
		 * Arithmetic opcodes pick their internal variant from the operand category; see
		 * ArithmeticConverter.
		 */
		add(new ArithmeticConverter("add")),
		sub(new ArithmeticConverter("sub")),
		mul(new ArithmeticConverter("mul")),
		div(new ArithmeticConverter("div")),
		div_un(new ArithmeticConverter("div", "_u")),
		rem(new ArithmeticConverter("rem")),
		rem_un(new ArithmeticConverter("rem", "_u")),
		and(new ArithmeticConverter("and")),
		or(new ArithmeticConverter("or")),
		xor(new ArithmeticConverter("xor")),
		shl(new ArithmeticConverter("shl") {
			@Override
			CIL.StackType getOperationType() {
				return src.getStackState(position).nextToLast();
			}
		}),
		shr(new ArithmeticConverter("shr") {
			@Override
			CIL.StackType getOperationType() {
				return src.getStackState(position).nextToLast();
			}
		}),
		shr_un(new ArithmeticConverter("shr_u") {
			@Override
			CIL.StackType getOperationType() {
				return src.getStackState(position).nextToLast();
			}
		}),
		neg(new ArithmeticConverter("neg")),
		not(new ArithmeticConverter("not")),
		conv_i1(createShrinker(InstructionSet.sxb)),
		conv_i2(createShrinker()),
		conv_i4(createShrinker()),
		/**
		 * Only int32 values need widening, by sign extension with sxi here and zero extension with
		 * zxi for conv.u8; int64 operands emit nothing.
		 */
		conv_i8(new OneInstructionConverter() {
			@Override
			void convertAdditionalBytes(final int arg) {
				if (src.getStackState(position).last().equals(CIL.StackType.int32)) {
					dst.write(new ConvInst(InstructionSet.sxi));
				}
			}
		}),
		conv_r4(),
		conv_r8(),
		conv_u4(createShrinker()),
		conv_u8(new OneInstructionConverter() {
			@Override
			void convertAdditionalBytes(final int arg) {
				if (src.getStackState(position).last().equals(CIL.StackType.int32)) {
					dst.write(new ConvInst(InstructionSet.zxi));
				}
			}
		}),
		callvirt(new CallVirtConverter()),
		cpobj,
		ldobj(new LdObjConverter()),
		/**
		 * ldstr emits nothing; strings only feed s2b calls, whose converter reads this
		 * instruction's token. The string counts as used if the stack two instructions later is
		 * not empty, as after ldstr followed by an s2b call, and a failing lookup there is
		 * ignored.
		 */
		ldstr(new OneInstructionConverter() {
			@Override
			void convertAdditionalBytes(final int arg) {
				boolean failed = false;
				try {
					failed = src.getStackState(position + 2).getStack().isEmpty();
				} catch(Exception e) {
					//ignore
				}
				if (failed) {
					throw new NotSupportedException("String constants must be wrapped with " +
						ClazzType.MOTE_CSR_CLASS.getClazzName() + ".s2b method.");
				}
			}
		}),
		newobj(new NewObjConverter()),
		castclass(createCastQuery(InstructionSet.ckcast)),
		isinst(createCastQuery(InstructionSet.asinst)),
		conv_r_un(),
		unbox(),
		xthrow(new ThrowInst()),
		/**
		 * Always rejected; user code must name the caught exception and throw it explicitly.
		 */
		rethrow(new OneInstructionConverter() {
			@Override
			void convertAdditionalBytes(final int arg) {
				throw new NotSupportedException("Rethrow ('throw;' statement) is not supported. " +
						"Please use explicit form: catch (MoteException me) {... throw me;}.");
			}
		}),
		ldfld(new LdFldInstructionConverter(false)),
		ldflda(new LdFldAddressConverter(false)),
		stfld(new StFldInstructionConverter(false)),
		ldsfld(new LdFldInstructionConverter(true)),
		ldsflda(new LdFldAddressConverter(true)),
		stsfld(new StFldInstructionConverter(true)),
		stobj(new StObjConverter()),
		conv_ovf_i1_un(),
		conv_ovf_i2_un(),
		conv_ovf_i4_un(),
		conv_ovf_i8_un(),
		conv_ovf_u1_un(),
		conv_ovf_u2_un(),
		conv_ovf_u4_un(),
		conv_ovf_u8_un(),
		conv_ovf_i_un(),
		conv_ovf_u_un(),
		box(),
		/**
		 * The element class is reduced, so an array of Int32 uses the primitive type.
		 */
		newarr(new MetadataTokenInstructionConverter() {
			@Override
			void convertAdditionalBytes(final TableLink arg) {
				final ClazzType clazzType = converter.getClazzType(arg);
				final Type type = converter.convertToGenericAndReduce(clazzType);
				dst.write(new ClazzInstr.NewArray(type));
			}
		}),
		ldlen(new LdaLenInst()),
		/**
		 * The element reference gets three newly reserved header slots.
		 */
		ldelema(new MetadataTokenInstructionConverter() {
			@Override
			void convertAdditionalBytes(final TableLink arg) {
				final ClazzType clazzType = converter.getClazzType(arg);
				final Type type = converter.convertToGenericAndReduce(clazzType);
				dst.write(new ArrayInst.LoadRef(context.getSlotForIndirectHeader(3), type));
			}
		}),
		/**
		 * Loads the element and then sign-extends it with sxb.
		 */
		ldelem_i1(new OneInstructionConverter(new ArrayInst.Load(Type.BYTE_T)) {
			@Override
			void convertAdditionalBytes(final int arg) {
				dst.write(new ConvInst(InstructionSet.sxb));
			}
		}),
		ldelem_u1(new ArrayInst.Load(Type.CHAR_T)),
		ldelem_i2(new ArrayInst.Load(Type.SHORT_T)),
		ldelem_u2(new ArrayInst.Load(Type.USHORT_T)),
		ldelem_i4(new ArrayInst.Load(Type.SHORT_T)),
		ldelem_u4(new ArrayInst.Load(Type.USHORT_T)),
		ldelem_i8(new ArrayInst.Load(Type.INT_T)),
		ldelem_i(),
		ldelem_r4(),
		ldelem_r8(),
		/**
		 * The array sits below the index, so the next-to-last stack entry tells whether it is a
		 * delegate array (DA).
		 */
		ldelem_ref(new OneInstructionConverter() {
			@Override
			void convertAdditionalBytes(final int arg) {
				final Type elementType = CIL.StackType.DA.equals(src.getStackState(position).nextToLast()) ? DelegateType.DELEGATE_T : ClazzType.OBJECT_T;
				dst.write(new ArrayInst.Load(elementType));
			}
		}),
		stelem_i(),
		stelem_i1(new ArrayInst.Store(Type.BYTE_T)),
		stelem_i2(new ArrayInst.Store(Type.SHORT_T)),
		stelem_i4(new ArrayInst.Store(Type.SHORT_T)),
		stelem_i8(new ArrayInst.Store(Type.INT_T)),
		stelem_r4(),
		stelem_r8(),
		/**
		 * The stack holds array, index, value; the array category (third from the top) and the
		 * value category must agree, a delegate with a delegate array and an object with an object
		 * array.
		 */
		stelem_ref(new OneInstructionConverter() {
			@Override
			void convertAdditionalBytes(final int arg) {
				final boolean delegateArray = CIL.StackType.DA.equals(src.getStackState(position).thirdLast());
				final boolean delegate = CIL.StackType.D.equals(src.getStackState(position).last());
				if (!delegateArray && delegate) {
					throw new ConverterException("Unable to store delegate in object array");
				} else if (delegateArray && !delegate) {
					throw new ConverterException("Unable to store object in delegate array");
				} else {
					dst.write(new ArrayInst.Store(delegateArray ? DelegateType.DELEGATE_T : ClazzType.OBJECT_T));
				}
			}
		}),
		ldelem(new MetadataTokenInstructionConverter() {
			@Override
			void convertAdditionalBytes(final TableLink arg) {
				dst.write(new ArrayInst.Load(converter.getClazzType(arg)));
			}
		}),
		stelem(new MetadataTokenInstructionConverter() {
			@Override
			void convertAdditionalBytes(final TableLink arg) {
				dst.write(new ArrayInst.Store(converter.getClazzType(arg)));
			}
		}),
		unbox_any(),
		conv_ovf_i1(),
		conv_ovf_u1(),
		conv_ovf_i2(),
		conv_ovf_u2(),
		conv_ovf_i4(createShrinker()),
		conv_ovf_u4(createShrinker()),
		conv_ovf_i8(),
		conv_ovf_u8(),
		refanyval(),
		ckfinite(),
		mkrefany(),
		/**
		 * InitArrayConverter reads this token back from the CIL when it converts the
		 * InitializeArray call that follows.
		 */
		ldtoken(new MetadataTokenInstructionConverter() {
			@Override
			void convertAdditionalBytes(final TableLink arg) {
				//empty, this is just part of common initArray idiom
			}
		}),
		conv_u2(createShrinker()),
		conv_u1(createShrinker(InstructionSet.zxb)),
		conv_i(),
		conv_ovf_i(createShrinker()),
		conv_ovf_u(),
		/**
		 * Overflow-checked additions are converted as plain adds, with no overflow check.
		 */
		add_ovf(new ArithmeticConverter("add")),
		add_ovf_un(new ArithmeticConverter("add")),
		mul_ovf(),
		mul_ovf_un(),
		sub_ovf(),
		sub_ovf_un(),
		/**
		 * Finds the first finally clause whose handler contains this address and jumps to its
		 * return label, where the subroutine returns to whichever leave or exception path called
		 * it.
		 */
		endfinally(new OneInstructionConverter() {
			@Override
			void convertAdditionalBytes(final int arg) {
				for(final CIL.ExceptionHandler hdlr : context.methodInfo.getHandlers()) {
					if (hdlr instanceof CIL.FinallyClause) {
						final CIL.FinallyClause finallyClause = (CIL.FinallyClause) hdlr;
						if (finallyClause.contains(src.getAddressByIndex(position))) {
							if (context.subroutinedFinals.containsKey(finallyClause)) {
								final SubroutinedFinallyBlock subRoutn = context.subroutinedFinals.get(finallyClause);
								dst.write(new BranchInst.Simple(InstructionSet.xgoto, subRoutn.getRetLabel()));
							}
							break;
						}
					}
				}
			}
		}),
		leave(new LeaveConverter()),
		leave_s(new LeaveConverter()),
		stind_i(),
		conv_u(new OneInstructionConverter() {
			@SuppressWarnings("EmptyMethod")
			@Override
			void convertAdditionalBytes(final int arg) {
				//no conversion needed
			}
		}),
		ceq(CmpConverter.ceq.getConverter()),
		cgt(CmpConverter.cgt.getConverter()),
		cgt_un(CmpConverter.cgt_un.getConverter()),
		clt(CmpConverter.clt.getConverter()),
		clt_un(CmpConverter.clt_un.getConverter()),
		ldftn(new MethodInstructionConverter() {
			@SuppressWarnings("EmptyMethod")
			@Override
			void convertAdditionalBytes(final MethodMember method) {
				//Delegates handling is done next instruction - newobj.
			}			
		}),
		/**
		 * ldvirtftn consumes an object reference in CIL; Pop(1) drops it, and modify pops it as a
		 * reference from the tracked stack model.
		 */
		ldvirtftn(new MethodInstructionConverter() {
			@Override
			void convertAdditionalBytes(final MethodMember method) {
				dst.write(new StackInstr.Pop(1) {
					@Override
					public void modify(final Stack stack) {
						stack.pop(StackType.r);
					}
				});
			}
		});

		private final CodeConverter codeConverter;
		private static final Map<CIL.InstructionSet, CodeConverter> converters = new HashMap<CIL.InstructionSet, CodeConverter>();

		static {
			// Every CIL.InstructionSet constant needs a same-named entry here, or valueOf throws
			// during class initialization.
			for (final CIL.InstructionSet instr : CIL.InstructionSet.values()) {
				converters.put(instr, CILConverters.valueOf(instr.name()).codeConverter);
			}
		}

		CILConverters() {
			codeConverter = null;
		}

		/**
		 * An opcode with operand bytes cannot be served by a fixed instruction, so the mismatch is
		 * reported when the enum is initialized.
		 */
		CILConverters(final Instruction instruction) {
			final int additionalBytes = CIL.InstructionSet.valueOf(name()).getAdditionalByteCount();
			if (additionalBytes != 0) {
				throw new IllegalArgumentException("Converter for " + name() + " expected to process additional bytes.");
			}
			codeConverter = new OneInstructionConverter(instruction) {
				@SuppressWarnings("EmptyMethod")
				@Override
				void convertAdditionalBytes(final int arg) {
					//Instructions without additional bytes.
				}
			};
		}
		
		CILConverters(final CodeConverter converter) {
			this.codeConverter = converter;
		}

		/**
		 * Opcodes listed without a converter reach the exception here.
		 */
		public static CodeConverter getConverter(final CIL.InstructionSet cilInstr) {
			final CodeConverter converter = converters.get(cilInstr);
			if (converter == null) {
				throw new IllegalStateException("Code converter not specified for CIL instruction: " + cilInstr);
			}
			return converter;
		}
	}
	
	/**
	 * Short names of System value classes mapped to the internal type of the matching element
	 * type; the static block also publishes them, prefixed with "System.", into
	 * Assembly.CLI_SYSTEM_CLASS_TO_TYPE through a raw cast.
	 */
	private static final Map<String, Type> SYSTEM_CLASS_TO_TYPE = new HashMap<String, Type>();
	static {
		SYSTEM_CLASS_TO_TYPE.put(BYTE_CLASS_NAME, SignatureElementType.ELEMENT_TYPE_U1.type);
		SYSTEM_CLASS_TO_TYPE.put(CHAR_CLASS_NAME, SignatureElementType.ELEMENT_TYPE_I1.type);
		SYSTEM_CLASS_TO_TYPE.put(BOOLEAN_CLASS_NAME, SignatureElementType.ELEMENT_TYPE_BOOLEAN.type);
		SYSTEM_CLASS_TO_TYPE.put(SHORT_CLASS_NAME, SignatureElementType.ELEMENT_TYPE_I2.type);
		SYSTEM_CLASS_TO_TYPE.put(USHORT_CLASS_NAME, SignatureElementType.ELEMENT_TYPE_U2.type);
		SYSTEM_CLASS_TO_TYPE.put(INT_CLASS_NAME, SignatureElementType.ELEMENT_TYPE_I4.type);
		SYSTEM_CLASS_TO_TYPE.put(UINT_CLASS_NAME, SignatureElementType.ELEMENT_TYPE_U4.type);
		SYSTEM_CLASS_TO_TYPE.put(LONG_CLASS_NAME, SignatureElementType.ELEMENT_TYPE_I8.type);
		for (final Map.Entry<String, Type> entry : SYSTEM_CLASS_TO_TYPE.entrySet()) {
			((Map) Assembly.CLI_SYSTEM_CLASS_TO_TYPE).put(SYSTEM_PACKAGE + "." + entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * System.Int32 and the other listed System classes reduce to their primitive Type; any other
	 * class is looked up locally, then in the repository, and yields its runtime type, with a
	 * ConverterException when it is unknown.
	 */
	private Type convertToGenericAndReduce(final ClazzType clazzType) {
		if (clazzType.getPackageName().equals(SYSTEM_PACKAGE) &&
				SYSTEM_CLASS_TO_TYPE.containsKey(clazzType.getShortName())) {
			return SYSTEM_CLASS_TO_TYPE.get(clazzType.getShortName());
		}
		return getClazz(clazzType).getRuntimeType();
	}
	
	/**
	 * Cursor over a decoded signature; readType advances position as it consumes each element.
	 */
	private static class PositionedIntArray {
		final int[] data;
		int position;

		PositionedIntArray(final int[] data, final int position) {
			this.data = data;
			this.position = position;
		}
	}

	/**
	 * Raw section blocks keyed by their start RVA; getRawData finds the block that contains an
	 * address.
	 */
	private final Map<Long, byte[]> rawData = new HashMap<Long, byte[]>();
	private CLIConvertHelper convertHelper;
	private TildeStream tildeStream;
	private StringsStream stringsStream;
	private BlobStream blobStream;
	private USStream usStream;
	private Assembly assembly;
	private DebugInfo debugInfo;
	/**
	 * Keyed by both MethodDef rows (local methods) and MemberRef rows (external references), so a
	 * token of either kind resolves to a member.
	 */
	private final Map<Row, MethodMember> methodMembers = new HashMap<Row, MethodMember>();
	/**
	 * Each entry also keeps the stack category of the field type for the resolver.
	 */
	private final Map<Row, Pair<CIL.StackType, FieldMember>> fieldMemberDef = new HashMap<Row, Pair<CIL.StackType, FieldMember>>();
	private final Map<MethodMember, CIL.MethodInfo> methodInfo = new HashMap<MethodMember, CIL.MethodInfo>();
	private final Map<MethodMember, DebugInfo.Method> methodDebugInfo = new HashMap<MethodMember, DebugInfo.Method>();
	/**
	 * Built lazily on first use by getConstantRow.
	 */
	private Map<RowField, RowConstant> constantRows;
	
	/**
	 * Keys must match the exact output format of getFullMethodName, including the bracketed
	 * assembly and the signature text.
	 */
	private static final Map<String, String> SYSTEM_METHOD_NOT_SUPPORTED_MESSAGES = new HashMap<String, String>();
	/**
	 * Base-class constructors called from derived constructors do nothing here except discard the
	 * this reference.
	 */
	private static final CodeConverter POP_EMITTER = new InstructionEmitterConverter(new StackInstr.Pop(1));
	static {
		SYSTEM_METHOD_NOT_SUPPORTED_MESSAGES.put(
				"[mscorlib] System.Delegate.Combine(r:System.Delegate,r:System.Delegate)r:System.Delegate", 
				"Multicast delegates are not supported.");
		SYSTEM_METHOD_NOT_SUPPORTED_MESSAGES.put(
				"[mscorlib] System.Delegate.Remove(r:System.Delegate,r:System.Delegate)r:System.Delegate", 
				"Multicast delegates are not supported.");
	}
	
	/**
	 * Dispatches by stream type; the tilde stream also supplies the helper that decodes metadata
	 * tokens. GUID streams are accepted and ignored, and any other stream is an error.
	 */
	public void setCLIStream(final CLIStream stream) {
		if (stream instanceof TildeStream) {
			tildeStream = (TildeStream) stream;
			convertHelper = tildeStream.getConvertHelper();
		} else if (stream instanceof StringsStream) {
			stringsStream = (StringsStream) stream;
		} else if (stream instanceof USStream) {
			usStream = (USStream) stream;
		} else if (stream instanceof BlobStream) {
			blobStream = (BlobStream) stream;
		} else if (!(stream instanceof GUIDStream)) {
			throw new IllegalArgumentException("Unknown type of stream.");
		}
	}
	
	/**
	 * Optional; when set, createInternalRepresentation maps its per-method entries to the
	 * registered members.
	 */
	public void setDebugInfo(final DebugInfo debugInfo) {
		this.debugInfo = debugInfo;
	}
	
	/**
	 * Converts loaded CIL program to an assembly of interpreted classes.
	 * @param repo Repository to search foreign types. Can be null.
	 * @return generated dictionary.
	 */
	public Assembly createInternalRepresentation(final Repository repo) {
		// Without a repository only public types are built and no code is converted. With one, all
		// types are built, and the system library and this assembly are added before the name
		// check, link resolution and attribute processing.
		if (repo == null) {
			createInternalRepresentation(true);
		} else {
			//Classes are built first; method code is converted after
			//external links and attributes are resolved.
			createInternalRepresentation(false);
			repo.add(CLISystemMethods.getSystemLib());
			repo.add(assembly);
			repo.checkClassNameDuplications();
			resolveExternalLinks(repo);
			processAttributes();
			assembly.optimizeAccess();
			// Interface methods carry no bodies to convert.
			for(ArrayList<Clazz> classes : assembly.getPackages().values()) {
				for(Clazz clazz : classes) {
					if (!clazz.isInterface()) {
						for ( final MethodMember method : clazz.getMethods() ) {
							convertMethodCode(method);
						}
					}
				}
			}
		}
		return assembly;
	}

	private void createInternalRepresentation(boolean publicOnly) {
		assembly = new Assembly();
		// Name and version come from the first Assembly table row; a 0.0 version is left unset,
		// and major and minor are cut to bytes.
		if (tildeStream.getTableRows(MetadataTable.Assembly).length > 0) {
			final RowAssembly asm = (RowAssembly) tildeStream.getTableRow(MetadataTable.Assembly, 0);
			assembly.setName(stringsStream.getString(asm.getNameIndex()));
			if (asm.getMajorVersion() != 0 || asm.getMinorVersion() != 0) {
				assembly.setVersion((byte) asm.getMajorVersion(),(byte) asm.getMinorVersion());
			}
			if (!assembly.satisfiesNameConvention()) {
			}
		}
		// Delegate types are built first so that, when other classes' signatures are read,
		// findClazz already knows them and readClazzType can type them as delegates.
		processClasses(publicOnly, true);
		processClasses(publicOnly, false);
		if (debugInfo != null) {
			setDebugInfo();
		}
	}

	/**
	 * Walks the TypeDef table and builds a Clazz for each type the filters keep. A type's fields
	 * and methods run from its own list index to the next row's list index, or to the end of the
	 * table for the last row. processProperties runs after each pass, over the methods registered
	 * so far.
	 */
	private void processClasses(boolean publicOnly, boolean delegatesOnly) {
		final RowTypeDef[] types = (RowTypeDef[]) tildeStream.getTableRows(MetadataTable.TypeDef);
		for (int i = 0; i < types.length; i++) {
			final RowTypeDef rowTypeDef = types[i];
			int access = RowTypeDef.CorTypeAttr.convertToClazzAccess(rowTypeDef.getFlags());
			final ClazzType superClazzType = getClazzType(rowTypeDef.getExtendsLink());
			boolean skip;
			// Only direct subclasses of Delegate or MulticastDelegate count as delegates.
			if (isDelegate(superClazzType)) {
				access |= ClazzAccess.ACC_DELEGATE.getValue(); 
				skip = !delegatesOnly;
			} else {
				skip = delegatesOnly;
			}
			skip |= publicOnly && ((access & ClazzAccess.ACC_PUBLIC.getValue()) == 0);
			ClazzType clazzType = getClazzType(rowTypeDef);
			// Nested types (visibility at or above nested-public), the module pseudo-class and
			// names starting with "<" are skipped; the non-short-circuit | evaluates all three.
			skip |= ((rowTypeDef.getFlags() & RowTypeDef.CorTypeAttr.tdVisibilityMask.getValue()) >= RowTypeDef.CorTypeAttr.tdNestedPublic.getValue()) |
					clazzType.getShortName().equals(MODULE_CLASS_NAME) |
					clazzType.getShortName().startsWith("<");
			if (!skip) {
				CSharpClazz clazz = new CSharpClazz(); 
				clazz.setAccess(access);
				clazz.setType(clazzType);
				clazz.setSuper(superClazzType);
				assembly.add(clazz);
				// The next row is taken even if it is skipped itself, since it only bounds this
				// type's ranges.
				final RowTypeDef nextRowTypeDef = (i + 1 < types.length) ? types[i+1] : null; 
				processFields(clazz, rowTypeDef, nextRowTypeDef);
				processMethods(clazz, rowTypeDef, nextRowTypeDef);
				final List<ClazzType> interfaceList = new ArrayList<ClazzType>();
				// The whole InterfaceImpl table is scanned for each class, matching rows whose
				// class index equals this type's row index i.
				for(final Row interfaceImplRows : tildeStream.getTableRows(MetadataTable.InterfaceImpl)) {
					final RowInterfaceImpl interfaceImpl = (RowInterfaceImpl) interfaceImplRows;
					if (interfaceImpl.getClassIndex().getRowIndex() == i) {
						final ClazzType interfaceClass = getClazzType(interfaceImpl.getInterfaceIndex());
						interfaceList.add(interfaceClass);
					}
				}
				clazz.setInterfaces(interfaceList.toArray(new ClazzType[interfaceList.size()]));
			}
		}
		processProperties();
	}

	/**
	 * Registers this type's MethodDef rows in their range and names each argument from the Param
	 * rows between this method's param list and the next method's.
	 */
	private void processMethods(CSharpClazz clazz, RowTypeDef rowTypeDef, RowTypeDef nextRowTypeDef) {
		RowMethodDef[] methodsRow = (RowMethodDef[]) tildeStream.getTableRows(MetadataTable.MethodDef); 
		final RowParam[] params = (RowParam[]) tildeStream.getTableRows(MetadataTable.Param);
		int methodStart = rowTypeDef.getMethodList().getRowIndex();
		final int methodEnd;
		if (nextRowTypeDef != null) {
			methodEnd = nextRowTypeDef.getMethodList().getRowIndex();
		} else {
			methodEnd = tildeStream.getTableRows(MetadataTable.MethodDef).length; 
		}
		// Debug info is keyed by method token: the table index shifted into the top byte, ORed
		// with the 1-based row number, hence methodIndex + 1.
		long base = MetadataTable.MethodDef.getIndex() << 24;
		final Map<Long, DebugInfo.Method> methodInfo = (debugInfo == null) ? Collections.<Long, DebugInfo.Method>emptyMap() : debugInfo.getMethodInfo();  
		for(int methodIndex = methodStart; methodIndex < methodEnd; ++methodIndex) {
			final MethodMember method = getMethod(clazz, methodsRow[methodIndex], methodInfo.get(base | methodIndex + 1));
			// null means a delegate method other than the constructor and Invoke, which is not
			// kept.
			if (method != null) {
				clazz.addMethodMember(method);
				final int start = methodsRow[methodIndex].getParamList().getRowIndex();
				final int finish;
				if (methodIndex < methodsRow.length - 1) {
					finish =  methodsRow[methodIndex+1].getParamList().getRowIndex();
				} else {
					finish = params.length;
				}
				final Arg[] methodArgs = method.getSignature().getArgs();
				// The number of Param rows must equal the signature's argument count, otherwise
				// conversion stops.
				if (methodArgs.length != finish - start) {
					throw new ConverterException("invalid number of method arguments: " + method.fullyQualified());
				}
				for(int param = start; param < finish; ++param) {
					final String name = stringsStream.getString(params[param].getNameIndex());
					methodArgs[param - start].setName(name); 
				}
			}
		}
	}

	private void processFields(CSharpClazz clazz, RowTypeDef rowTypeDef, RowTypeDef nextRowTypeDef) {
		final int fieldStart = rowTypeDef.getFieldList().getRowIndex();
		final int fieldEnd;
		if (nextRowTypeDef != null) {
			fieldEnd = nextRowTypeDef.getFieldList().getRowIndex();
		} else {
			fieldEnd = tildeStream.getTableRows(MetadataTable.Field).length;
		}
		for(int fieldIndex = fieldStart; fieldIndex < fieldEnd; ++fieldIndex) {
			final RowField fieldItem = (RowField) tildeStream.getTableRows(MetadataTable.Field)[fieldIndex]; 
			final FieldMember fieldMember = getField(clazz, fieldItem, getConstantRow(fieldItem));
			clazz.addFieldMember(fieldMember);
		}
	}

	/**
	 * Searches extended metadata about constants.
	 * @param field Field to find constant info for.
	 * @return Full info about constant.
	 */
	private RowConstant getConstantRow(final RowField field) {
		// Builds, once, a map from each field to its Constant row by resolving every Constant
		// row's parent; constants whose parent is not a field are dropped. Returns null for fields
		// without a constant.
		if (constantRows == null) {
			constantRows = new HashMap<RowField, RowConstant>();
			for(final Row constRow : tildeStream.getTableRows(MetadataTable.Constant)) {
				final RowConstant constRowTmp = (RowConstant) constRow; 
				final TableLink linkToParent = constRowTmp.getParent();
				final Row parent = tildeStream.resolve(linkToParent);
				if (parent instanceof RowField) {
					constantRows.put((RowField) parent, constRowTmp);
				}
			}
		}
		return constantRows.get(field);
	}
	
	/**
	 * Records getter or setter roles from MethodSemantics rows of registered methods. A row that
	 * is both or neither only warns, event semantics are rejected, and associations with other
	 * tables warn.
	 */
	private void processProperties() {
		for(final RowMethodSemantics semanticRow : (RowMethodSemantics[]) tildeStream.getTableRows(MetadataTable.MethodSemantics)) {
			final MethodMember method = methodMembers.get(tildeStream.resolve(semanticRow.getMethod()));
			if (method != null) {
				final TableLink tableLink = semanticRow.getAssociation();
				final MetadataTable metadataTable = tableLink.getMetadataTable();
				if (MetadataTable.Property.equals(metadataTable)) {
					final RowProperty property = (RowProperty) tildeStream.resolve(tableLink);
					if (semanticRow.isSetter() ^ semanticRow.isGetter()) {
						method.setAccessedProperty(semanticRow.isSetter(), stringsStream.getString(property.getNameIndex()));
					} else {
						System.err.println("? warning: property semantics not supported: " + semanticRow.semanticsAsString());
					}
				} else if (MetadataTable.Event.equals(metadataTable)) {
					throw new NotSupportedException("Events are not supported.");
				} else {
					System.err.println("? warning: semantics not supported for table: " + metadataTable.name());
				}
			}
		}
	}

	/**
	 * A null super class, as for a type with no base, is not a delegate.
	 */
	private boolean isDelegate(final ClazzType clazz) {
		return (clazz != null) && (DELEGATE_CLASS_FULL_NAME.equals(clazz.getClazzName()) ||
				MDELEGATE_CLASS_FULL_NAME.equals(clazz.getClazzName()));
	}
	
	/**
	 * Debug info is keyed by method token; only tokens that resolve to a registered member are
	 * kept.
	 */
	private void setDebugInfo() {
		for (final Map.Entry<Long, DebugInfo.Method> methodInfo : debugInfo.getMethodInfo().entrySet()) {
			final Row row = tildeStream.resolve(convertHelper.decodeMetadataToken(methodInfo.getKey()));
			if (methodMembers.containsKey(row)) {
				methodDebugInfo.put(methodMembers.get(row), methodInfo.getValue());
			}
		}
	}

	/**
	 * Applies the recognized custom attributes: Slot to classes, methods and fields, Immutable to
	 * static fields only, and ObsoleteAttribute as Depsolete. The attribute's Type column names
	 * its constructor, a MemberRef for external attribute classes or a MethodDef for local ones;
	 * other attributes are ignored.
	 */
	private void processAttributes() {
		Row[] customAttributeRows = tildeStream.getTableRows(MetadataTable.CustomAttribute);
		for(final Row customAttrRow : customAttributeRows) {
			final RowCustomAttribute customAttribute = (RowCustomAttribute) customAttrRow; 
			final Row typeRow = tildeStream.resolve(customAttribute.getType());
			ClazzType attrType = null;
			if (typeRow instanceof RowMemberRef) {
				final RowMemberRef memberRef = (RowMemberRef) typeRow;
				attrType = getClazzType(memberRef.getClassIndex());
			} else if (methodMembers.containsKey(typeRow)) {
				attrType = methodMembers.get(typeRow).getClazz().getType();
			}
			if (attrType != null) {
				if ("com.ibm.saguaro.system.Slot".equals(attrType.getClazzName())) {
					final Attribute slotAttr = getSlotAttribute(customAttribute);
					final Row parent = tildeStream.resolve(customAttribute.getParent());
					if (parent instanceof RowTypeDef) {
						final ClazzType clazzType = getClazzType((RowTypeDef) parent);
						final Clazz clazz = assembly.getClazz(clazzType);
						clazz.addAttribute(slotAttr);
					} else if (parent instanceof RowMethodDef) {
						methodMembers.get(parent).addAttribute(slotAttr);
					} else if (parent instanceof RowField) {
						fieldMemberDef.get(parent).second.addAttribute(slotAttr);
					} else {
						System.err.println("? warning: slot attribute found on unexpected item: " + parent);
					}					
				} else if ("com.ibm.saguaro.system.Immutable".equals(attrType.getClazzName())) {
					final Attribute.Immutable immutable = new Attribute.Immutable();
					final Row parent = tildeStream.resolve(customAttribute.getParent());
					if (parent instanceof RowField) {
						final FieldMember field = fieldMemberDef.get(parent).second;
						if (field.isStatic()) {
							field.addAttribute(immutable);
						} else {
							throw new ConverterException("immutable fields must be static: " + parent);
						}
					} else {
						System.err.println("? warning: Immutable attribute found on unexpected item: " + parent);
					}					
				} else if ("System.ObsoleteAttribute".equals(attrType.getClazzName())) {
					final Attribute.Depsolete depsolete = new Attribute.Depsolete();
					final Row parent = tildeStream.resolve(customAttribute.getParent());
					if (parent instanceof RowTypeDef) {
						final ClazzType clazzType = getClazzType((RowTypeDef) parent);
						final Clazz clazz = assembly.getClazz(clazzType);
						clazz.addAttribute(depsolete);
					} else if (parent instanceof RowMethodDef) {
						methodMembers.get(parent).addAttribute(depsolete);
					} else if (parent instanceof RowField) {
						fieldMemberDef.get(parent).second.addAttribute(depsolete);
					} else {
						System.err.println("? warning: Obsolete attribute found on unexpected item: " + parent);
					}					
				}
			}
		}
	}

	/**
	 * The value blob must start with the prolog 0x0001 stored low byte first, followed by the
	 * 32-bit slot argument. Example: bytes 01 00 05 00 00 00 give slot 5 if the word is read low
	 * byte first.
	 */
	private Attribute getSlotAttribute(RowCustomAttribute customAttribute) {
		final byte[] rawAttrib = blobStream.readArray(customAttribute.getValueIndex());
		if (rawAttrib[0] == 1 && rawAttrib[1] == 0) {
			final BinaryArrayReader reader = new BinaryArrayReader(rawAttrib, 2);
			final int slot = (int) reader.readDWord();
			return new Attribute.Slot(slot);
		} else {
			throw new ConverterException(String.format(
					"Custom attribute Prolog must be 0x0001, not 0x%02x%02x.", rawAttrib[1], rawAttrib[0]));
		}
	}
	
	/**
	 * Resolves cross module references.
	 * Resolves cross class references.
	 * @param repo to resolve links in.
	 */
	private void resolveExternalLinks(Repository repo) {
		// For each MemberRef the referenced class is looked up in the repository. Field references
		// must match exactly one field by name; method references are looked up by converted name
		// and signature and registered with their MethodInfo. Failures against mscorlib are
		// deferred until the member is used, others throw with Class.member appended, and the Slot
		// and Immutable attribute classes are skipped.
		repo.getUsedAssemblies().clear();
		for(Row row : tildeStream.getTableRows(MetadataTable.MemberRef)) {
			RowMemberRef memberRefRow = (RowMemberRef) row;
			// Member references are handled here only with a TypeRef parent.
			RowTypeRef typeRefRow = (RowTypeRef) tildeStream.resolve(memberRefRow.getClassIndex());
			ClazzType clazzType = getClazzType(typeRefRow);
			if (clazzType.getClazzName().equals("com.ibm.saguaro.system.Slot") || 
				clazzType.getClazzName().equals("com.ibm.saguaro.system.Immutable")) {
				continue; //The Slot and Immutable attribute class declarations are ignored.
			}
			final Clazz clazz = repo.lookupClazz(clazzType);
			if (clazz != null) {
				String name = stringsStream.getString(memberRefRow.getNameIndex());
				try {
					final int[] signature = blobStream.readCompressedArray(memberRefRow.getSignatureIndex());
					if (signature[0] == SIGNATURE_FLAG_FIELD) {
						Pair<CIL.StackType, Type> fieldType = readFieldSignature(signature);
						int found = 0;
						for(final FieldMember fieldMember : clazz.getFields()) {
							if (name.equals(fieldMember.getName())) {
								fieldMemberDef.put(row, new Pair<CIL.StackType, FieldMember>(fieldType.first, fieldMember));
								++found;
							}
						}
						if (found != 1) {
							throw new ConverterException("unable to resolve external field reference");
						}
					} else {
						name = convertMethodName(memberRefRow.getNameIndex());
						final Pair<Pair<CIL.StackType, CIL.StackType[]>, Type> methodType = readMethodSignature(signature);
						try {
							final MethodMember method = clazz.getMethod(name, (MethodType) methodType.second);
							methodMembers.put(memberRefRow, method);
							// Instance methods get this prepended to their argument categories, D
							// in delegate classes and O otherwise.
							final CIL.StackType[] argsWithThisTypes = getArgsWtihThis(clazz.isDelegate(), method.isStatic(), methodType.first.second);
							final CIL.MethodInfo methodInf = new CIL.MethodInfo(methodType.first.first, argsWithThisTypes);
							this.methodInfo.put(method, methodInf);							
						} catch(ConverterException e) {
							//unresolved mscorlib methods are reported only when used
							if (!MSCORLIB.equals(getAssemblyName(typeRefRow))) {
								throw e;
							}
						}
					}
				} catch (ConverterException e) {
					throw e.appendPositionInfo(clazz.getType().getClazzName() + "." + name);
				}
			} else {
				if (!MSCORLIB.equals(getAssemblyName(typeRefRow))) {
					throw new ConverterException("Class refrence can't be resolved: " + clazzType);
				}
			}
		}
	}
	
	/**
	 * Holds the names and the shared Assembly used by the CLISystemMethods constructors. Interface
	 * fields are implicitly static and belong to the interface, so the enum constructors can read
	 * them, unlike the enum's own non-constant static fields, which the language does not let enum
	 * constructors reference.
	 */
	private interface CLISystemMethod {
		static final String MATH_CLASS_FULL_NAME = "System.Math";
		static final String EXCEPTION_CLASS_FULL_NAME = "System.Exception";
		static final String ATTR_CLASS_FULL_NAME = "System.Attribute"; 
		final Assembly assembly = new Assembly(); 
	}
	
	/**
	 * Math.Max for one-slot values: with a below b on the stack, Dup(2) copies both, the branch
	 * keeps the order when it finds a at least b and otherwise Swap(1) exchanges them, and Pop(1)
	 * then drops the top, so the larger value remains.
	 */
	private static class MaxInstructionConverter extends GenericInstructionConverter {
		/**
		 * Static counter, so labels stay distinct across all methods converted in the process.
		 */
		private static int labelCounter = 0; //Use quite unique labels to prevent conflicts. 
		private final boolean isUnsigned;

		private MaxInstructionConverter(final boolean isUnsigned) {
			this.isUnsigned = isUnsigned;
		}

		@Override
		void performConversion() {
			final LabelInst Lmax = new LabelInst("LMax" + labelCounter++);
			dst.write(new StackInstr.Dup(2));
			dst.write(new BranchInst.Simple(isUnsigned ? InstructionSet.bge_u : InstructionSet.bge, Lmax));
			dst.write(new StackInstr.Swap(1));
			dst.write(Lmax);
			dst.write(new StackInstr.Pop(1));
		}
	}

	/**
	 * Same shape as the maximum sequence but with ble, so the smaller operand remains.
	 */
	private static class MinInstructionConverter extends GenericInstructionConverter {
		private static int labelCounter = 0;//Use quite unique labels to prevent conflicts.
		private final boolean isUnsigned;
		
		private MinInstructionConverter(final boolean isUnsigned) {
			this.isUnsigned = isUnsigned;
		}

		@Override
		void performConversion() {
			final LabelInst Lmin = new LabelInst("LMin" + labelCounter++);
			dst.write(new StackInstr.Dup(2));
			dst.write(new BranchInst.Simple(isUnsigned ? InstructionSet.ble_u : InstructionSet.ble, Lmin));
			dst.write(new StackInstr.Swap(1));
			dst.write(Lmin);
			dst.write(new StackInstr.Pop(1));
		}
	}
	
	/**
	 * Expands the array initializer idiom newarr, dup, ldtoken field, call InitializeArray into
	 * explicit element stores. The ldtoken at position - 1 names a field with RVA data, the newarr
	 * at position - 3 gives the element class, and the already emitted NewArray and the short
	 * constant before it give the internal type and the length.
	 */
	private static class InitArrayConverter extends GenericInstructionConverter {
		@Override
		void performConversion() {
			final CIL.Instruction tokenLoader = src.getInstruction(position - 1);
			if (!tokenLoader.getInstruction().equals(CIL.InstructionSet.ldtoken)) {
				throw new ConverterException("InitializeArray invocation must be preceeded by ldtoken instruction.");
			}
			final TableLink decoded = converter.convertHelper.decodeMetadataToken(tokenLoader.getArgAsInt());
			if (!MetadataTable.Field.equals(decoded.getMetadataTable())) {
				throw new NotSupportedException("ldtoken instruction supported only for fields.");
			}
			final RowField f = (RowField) converter.tildeStream.resolve(decoded);
			if ((f.getFlags() & RowField.CorFieldAttr.fdHasFieldRVA.getValue()) == 0) {
				throw new ConverterException("Field with array initialization data supposed to have RVA. " +
						"Field name: " + converter.stringsStream.getString(f.getNameIndex()));
			}

			final BinaryArrayReader rawData = findFieldRawData(decoded);
			final CIL.Instruction newArr = src.getInstruction(position - 3);
			if (!newArr.getInstruction().equals(CIL.InstructionSet.newarr)) {
				throw new ConverterException("InitializeArray invocation can't determine array base type.");
			}
			// k = 1 skips the emitted Dup, so this finds the NewArray; k = 2 finds the length
			// constant before it.
			final Instruction typeLoaderInstr = findKthLastInstructionSkipLabels(dst.code, 1);
			if (!(typeLoaderInstr instanceof ClazzInstr.NewArray)) {
				throw new ConverterException("InitializeArray invocation can't determine array base type.");
			}
			final Instruction arraySizeInstr = findKthLastInstructionSkipLabels(dst.code, 2);
			if (!(arraySizeInstr instanceof LdcInst.Short)) {
				throw new ConverterException("InitializeArray invocation can't determine array size.");
			}
			final ClazzType arrayElementType = converter.getClazzType(converter.convertHelper.decodeMetadataToken(newArr.getArgAsInt()));
			final Type type = ((ClazzInstr) typeLoaderInstr).getType();
			final int arraySize = ((LdcInst) arraySizeInstr).getValue();
			final LdcInst[] values = new LdcInst[arraySize];
			for(int index = 0; index < arraySize; ++index) {
				values[index] = readValueGetLdcInst(rawData, arrayElementType, type);
			}
			copyByElement(type, values);
		}

		/**
		 * The converted CIL dup already provides the first copy of the array, so a Dup is emitted
		 * only from the second element on, and one array reference remains afterwards. Example for
		 * 2 elements: index 0, value, store, then dup, index 1, value, store.
		 */
		private void copyByElement(final Type type, final LdcInst[] values) {
			for(int i = 0; i < values.length; ++i) {
				if (i > 0) {
					dst.write(new StackInstr.Dup(1));
				}
				dst.write(new LdcInst.Short(i));
				dst.write(values[i]);
				dst.write(new ArrayInst.Store(type));
			}
		}

		/**
		 * Returns the non-label instruction that has k non-label instructions after it, skipping
		 * labels along the way; labels appear because one is written before every CIL instruction.
		 */
		private static Instruction findKthLastInstructionSkipLabels(final ArrayList<Instruction> code, int k) {
			int index = code.size() - 1;
			while (k > 0 || code.get(index) instanceof LabelInst) {
				if (!(code.get(index) instanceof LabelInst)) {
					--k;
				}
				--index;
			}
			return code.get(index);
		}

		/**
		 * Chooses the raw width from the internal type code and, for 'i' and 'u', from the System
		 * element class: 4 bytes for Int32 and UInt32, 2 for Int16 and UInt16. Byte types read one
		 * byte, and 'l' reads 8 bytes and keeps the low 32 bits.
		 */
		private static LdcInst readValueGetLdcInst(final BinaryArrayReader rawData, final ClazzType arrayElementType, final Type type) {
			switch (type.getType()) {
				case 'b': return new LdcInst.Short(rawData.read());
				case 'c': return new LdcInst.Short(rawData.read());
				case 'i': {
					if (arrayElementType.getPackageName().equals("System")) {
						if (arrayElementType.getShortName().equals("Int32")) {
							return new LdcInst.Short((int) rawData.readDWord());
						} else if (arrayElementType.getShortName().equals("Int16")) {
							return new LdcInst.Short((int) rawData.readWord());
						}
					}
					throw new NotSupportedException("Array initializer not supported for type " + arrayElementType);
				}
				case 'l': {
					return new LdcInst.Int((int) rawData.readQWord());
				}
				case 'u': {
					if (arrayElementType.getPackageName().equals("System")) {
						if (arrayElementType.getShortName().equals("UInt32")) {
							return new LdcInst.Short((int) rawData.readDWord());
						} else if (arrayElementType.getShortName().equals("UInt16")) {
							return new LdcInst.Short((int) rawData.readWord());
						}
					}
					throw new NotSupportedException("Array initializer not supported for type " + arrayElementType);
				}
				default: throw new NotSupportedException("Array initializer not supported for type " + type);
			}
		}

		/**
		 * Finds the FieldRVA row for the field and opens a reader at its RVA.
		 */
		private BinaryArrayReader findFieldRawData(final TableLink decoded) {
			for(final Row fieldRVARow : converter.tildeStream.getTableRows(MetadataTable.FieldRVA)) {
				final RowFieldRVA fieldRVA = (RowFieldRVA) fieldRVARow; 
				if (decoded.equals(fieldRVA.getField())) {
					return converter.getRawData(fieldRVA.getRVA());
				}
			}
			throw new ConverterException("Can't find raw data for field " + decoded);
		}
	}

	/**
	 * Reinterpreting an array between signed and unsigned needs no code; the argument stays on the
	 * stack as the result.
	 */
	private static class Unsigned2SignedConverter extends GenericInstructionConverter {
		@SuppressWarnings("EmptyMethod")
		@Override
		void performConversion() {
			//Nothing to emit.
		}
	}
	
	private static class StringToBytesConverter extends GenericInstructionConverter {
		private final String encoding;

		/**
		 * Constructs converter for double argument version of s2b
		 * method of Mote CSR class; the encoding is taken from a string
		 * constant on the stack.
		 */
		public StringToBytesConverter() {
			encoding = null;
		}

		/**
		 * Constructs converter for single argument version of s2b
		 * method of Mote CSR class, using the encoding given.
		 */
		public StringToBytesConverter(final String encoding) {
			this.encoding = encoding;
		}
		
		/**
		 * The value must have been pushed by an ldstr directly before stackIndex, so expressions
		 * and fields are rejected. The token's top byte must select the user-string heap, and its
		 * low 24 bits give the offset.
		 */
		String getStringFromStack(final int stackIndex) {
			final int ldstr = src.traverseBack(stackIndex, 1, converter.resolver);
			if (ldstr != stackIndex - 1 || ldstr < 0 || !CIL.InstructionSet.ldstr.equals(src.getInstruction(ldstr).getInstruction())) {
				throw new NotSupportedException("String expressions and fields are not supported. Use constant strings.");
			} else {
				final int token = src.getInstruction(ldstr).getArgAsInt();
				if ((token >> 24) != 0x70) {
					throw new ConverterException("ldstr bytecode argument must refer to userstring (0x70) heap.");
				}
				return converter.usStream.getString(token & 0xFFFFFF);
			}
		}

		@Override
		void performConversion() {
			// In the two-argument form the encoding is the last argument, pushed just before the
			// call, and the text the one before it; the post-decrement makes the first lookup use
			// the call's index and the second the index before it.
			int currentPos = position;
			final String encoding = (this.encoding == null) ? getStringFromStack(currentPos--) : this.encoding;
			final String constant = getStringFromStack(currentPos);
			// The class supplies a field for this string and encoding; both ldstr instructions
			// emitted nothing, so this load is the only code produced.
			final FieldMember stringField = context.method.getClazz().getFieldForString(constant, encoding);
			dst.write(new FieldInst.Load(stringField));
		}
	}
	
	/**
	 * Emits the per-method instructions supplied by the AuxiliaryCSR entry, then calls the generic
	 * alloca member.
	 */
	private static class AllocaConverter extends GenericInstructionConverter {
		private final AuxiliaryCSR method;

		public AllocaConverter(final AuxiliaryCSR method) {
			this.method = method;
		}

		@Override
		void performConversion() {
			for(final Instruction inst : method.getInstructions(context.method)) {
				dst.write(inst);
			}
			dst.write(new CallInst(CLISystemMethods.alloca.methodMember, false));
		}
	};
	
	/**
	 * Binds selected library methods (class, name, signature) to converters that replace a call.
	 * The constructor reuses a class from the shared assembly or from Repository.instance; a class
	 * found in the repository lends its existing member, otherwise a placeholder class and member
	 * are created in the shared assembly. The static map keyed by member is what hasConverter and
	 * getConverter consult for both call and newobj.
	 */
	private enum CLISystemMethods implements CLISystemMethod {
		/**
		 * Object, Attribute and Exception constructors are public instance methods; calls to them
		 * only pop this.
		 */
		rootCtor(ROOT_CLASS_FULL_NAME, "<init>", MethodType.EMPTY, MemberAccess.ACC_PUBLIC.getValue(), POP_EMITTER ),
		attrCtor(ATTR_CLASS_FULL_NAME, "<init>", MethodType.EMPTY, MemberAccess.ACC_PUBLIC.getValue(), POP_EMITTER ),
		exceptionCtor(EXCEPTION_CLASS_FULL_NAME, "<init>", MethodType.EMPTY, MemberAccess.ACC_PUBLIC.getValue(), POP_EMITTER ),
		/**
		 * Max and Min overloads per small integer type; only the USHORT_T variants compare
		 * unsigned.
		 */
		maxB(MATH_CLASS_FULL_NAME, "Max", getMinMaxSignature(Type.BYTE_T), new MaxInstructionConverter(false)),
		maxC(MATH_CLASS_FULL_NAME, "Max", getMinMaxSignature(Type.CHAR_T), new MaxInstructionConverter(false)),
		maxU(MATH_CLASS_FULL_NAME, "Max", getMinMaxSignature(Type.USHORT_T), new MaxInstructionConverter(true)),
		maxS(MATH_CLASS_FULL_NAME, "Max", getMinMaxSignature(Type.SHORT_T), new MaxInstructionConverter(false)),
		minB(MATH_CLASS_FULL_NAME, "Min", getMinMaxSignature(Type.BYTE_T), new MinInstructionConverter(false)),
		minC(MATH_CLASS_FULL_NAME, "Min", getMinMaxSignature(Type.CHAR_T), new MinInstructionConverter(false)),
		minU(MATH_CLASS_FULL_NAME, "Min", getMinMaxSignature(Type.USHORT_T), new MinInstructionConverter(true)),
		minS(MATH_CLASS_FULL_NAME, "Min", getMinMaxSignature(Type.SHORT_T), new MinInstructionConverter(false)),
		/**
		 * Calls to RuntimeHelpers.InitializeArray expand the array initializer idiom.
		 */
		initArray("System.Runtime.CompilerServices.RuntimeHelpers", 
				"InitializeArray", new MethodType(Type.VOID_T, new ClazzType("System.Array"), 
				new ClazzType("System.RuntimeFieldHandle")), new InitArrayConverter()),
		illegal(ClazzType.MOTE_CSR_CLASS.getClazzName(),
				"illegal", MethodType.EMPTY, new InstructionEmitterConverter(new IllegalInst())),
		/**
		 * Signed and unsigned array reinterpretations, which produce no code.
		 */
		byte2sbyte(ClazzType.MOTE_CSR_CLASS.getClazzName(), "byte2sbyte", 
				new MethodType(ArrayType.BYTE_ARRAY_T, ArrayType.BYTE_ARRAY_T), new Unsigned2SignedConverter()),
		sbyte2byte(ClazzType.MOTE_CSR_CLASS.getClazzName(), "sbyte2byte", 
				new MethodType(ArrayType.BYTE_ARRAY_T, ArrayType.BYTE_ARRAY_T), new Unsigned2SignedConverter()),
		uint2int(ClazzType.MOTE_CSR_CLASS.getClazzName(), "uint2int", 
				new MethodType(ArrayType.SHORT_ARRAY_T, ArrayType.SHORT_ARRAY_T), new Unsigned2SignedConverter()),
		int2uint(ClazzType.MOTE_CSR_CLASS.getClazzName(), "int2uint", 
				new MethodType(ArrayType.SHORT_ARRAY_T, ArrayType.SHORT_ARRAY_T), new Unsigned2SignedConverter()),
		/**
		 * One-argument s2b uses UTF8; the two-argument ss2b takes its encoding from a string
		 * constant argument.
		 */
		s2b(ClazzType.MOTE_CSR_CLASS.getClazzName(), "s2b", 
				new MethodType(ArrayType.BYTE_ARRAY_T, ArrayType.BYTE_ARRAY_T), new StringToBytesConverter("UTF8")),
		ss2b(ClazzType.MOTE_CSR_CLASS.getClazzName(), "s2b", 
				new MethodType(ArrayType.BYTE_ARRAY_T, ArrayType.BYTE_ARRAY_T, ArrayType.BYTE_ARRAY_T),
				new StringToBytesConverter()),
		alloca(AuxiliaryCSR.alloca),
		allocaIntArray(AuxiliaryCSR.allocaIntArray),
		allocaByteArray(AuxiliaryCSR.allocaByteArray),
		allocaLongArray(AuxiliaryCSR.allocaLongArray),
		allocaUIntArray(AuxiliaryCSR.allocaUIntArray),
		allocaSByteArray(AuxiliaryCSR.allocaSByteArray),
		allocaObjectArray(AuxiliaryCSR.allocaObjectArray),
		;

		/**
		 * Keyed by MethodMember, so a call is converted specially only when its resolved member is
		 * the instance stored here.
		 */
		private static final Map<MethodMember, CodeConverter> converters = new HashMap<MethodMember, CodeConverter>();
		static {
			for(final CLISystemMethods systemMethod : values()) {
				converters.put(systemMethod.methodMember, systemMethod.converter);
			}
		}

		private final MethodMember methodMember;
		private final CodeConverter converter;

		/**
		 * Default access is public static.
		 */
		CLISystemMethods(final String classFullName, final String methodName,
				final MethodType signature, final CodeConverter converter) {
			this(classFullName, methodName, signature, 
					MemberAccess.ACC_PUBLIC.getValue() | MemberAccess.ACC_STATIC.getValue(), converter);
		}

		CLISystemMethods(final String classFullName, final String methodName,
				final MethodType signature, final int access, final CodeConverter converter) {
			this.converter = converter;
			final ClazzType classType = Type.getClazzTypeForName(classFullName);
			Clazz clazz = assembly.findClazz(classType);
			if (clazz == null) {
				clazz = Repository.instance.lookupClazz(classType);
				if (clazz != null) {
					methodMember = clazz.getMethod(methodName, signature);
					return;
				}
			}
			if (clazz == null) {
				clazz = new CSharpClazz();
				clazz.setType(classType);
				assembly.add(clazz);
			}
			methodMember = new MethodMember(clazz, methodName, signature, access);
			clazz.addMethodMember(methodMember);
		}
		
		CLISystemMethods(final AuxiliaryCSR csrMethod) {
			this(csrMethod.getClazzType().getClazzName(), csrMethod.getName(), csrMethod.getSignature(), new AllocaConverter(csrMethod));
		}

		private static MethodType getMinMaxSignature(final Type minMaxType) {
			return new MethodType(new Type[]{minMaxType, minMaxType}, minMaxType);
		}

		public static CodeConverter getConverter(final MethodMember method) {
			return converters.get(method);
		}

		public static boolean hasConverter(final MethodMember method) {
			return converters.containsKey(method);
		}

		/**
		 * Naming the shared assembly mscorlib lets MemberRefs into mscorlib resolve to these
		 * members once it is added to the repository.
		 */
		public static Assembly getSystemLib() {
			assembly.setName(MSCORLIB);
			return assembly;
		}
	}
	
	/**
	 * Stores a raw block under its start RVA; getRawData later searches these blocks.
	 */
	public void addRawData(byte[] data, long RVA) {
		rawData.put(RVA, data);
	}

	/**
	 * Registers the field with its stack category and, for literal fields whose Constant row
	 * belongs to this field, attaches the initial value. String literals must be private; they are
	 * kept as UTF-8 bytes, marked Immutable and registered with the class as string constants.
	 */
	private FieldMember getField(final Clazz clazz, final RowField rowField, final RowConstant constant) {
		final String fieldName = stringsStream.getString(rowField.getNameIndex());
		final long signatureIndex = rowField.getSignatureIndex();
		final Pair<CIL.StackType, Type> fieldType = readFieldSignature(blobStream.readCompressedArray(signatureIndex));
		final int access = RowField.CorFieldAttr.convertToMemeberAccess(rowField.getFlags());
		final FieldMember fieldMember = new FieldMember(clazz, fieldName, fieldType.second, access);
		fieldMemberDef.put(rowField, new Pair<CIL.StackType, FieldMember>(fieldType.first, fieldMember));
		if ((rowField.getFlags() & RowField.CorFieldAttr.fdLiteral.getValue()) != 0
				&& tildeStream.resolve(constant.getParent()) == rowField) {
			Object constantRaw = readBlobValue(constant.getType(), constant.getValueIndex());
			if (constant.getType() == SignatureElementType.ELEMENT_TYPE_STRING.value) {
				if ((access & MemberAccess.ACC_PRIVATE.getValue()) == 0) {
					throw new NotSupportedException(fieldMember.fullyQualified() + ": string constants must be private.");
				}
				final byte[] bytes;
				try {
					bytes = constantRaw.toString().getBytes("UTF8");
				} catch (UnsupportedEncodingException e) {
					throw new NotSupportedException(e.getMessage());
				}
				fieldMember.addAttribute(new Attribute.Immutable());
				fieldMember.addAttribute(new Attribute.InitValue(new Attribute.InitValue.Array(bytes)));
				clazz.addStringConst(fieldMember, constantRaw.toString());
			} else {
				final Attribute.InitValue initValue = new Attribute.InitValue(constantRaw);
				fieldMember.addAttribute(initValue);
			}
		}
		return fieldMember;
	}

	/**
	 * Decodes a constant blob by element type: booleans become "0" or "1", integers are read by
	 * width with int64 cut to int, strings are UTF-16LE, and class constants allow only the null
	 * reference, four zero bytes returned as "null".
	 */
	private Object readBlobValue(final int type, final long index) {
		final byte[] rawValue = blobStream.readArray(index);
		final BinaryArrayReader reader = new BinaryArrayReader(rawValue, 0);
		final SignatureElementType elementType = getSignatureElementType(type, false);
		switch (elementType) {
			case ELEMENT_TYPE_BOOLEAN:
				return (reader.read() == 0) ? "0" : "1";
			case ELEMENT_TYPE_I1:
				return reader.readS1();
			case ELEMENT_TYPE_U1:
				return reader.read();
			case ELEMENT_TYPE_I2:
			case ELEMENT_TYPE_U2:
				return reader.readWord();
			case ELEMENT_TYPE_I4:
			case ELEMENT_TYPE_U4:
				return (int)reader.readDWord();
			case ELEMENT_TYPE_I8:
				return (int)reader.readQWord();
			case ELEMENT_TYPE_STRING:
				try {
					return new String(rawValue, "UTF-16LE");
				} catch(final UnsupportedEncodingException e) {
					throw new NotSupportedException(e.getMessage());
				}
			case ELEMENT_TYPE_CLASS: {
				final long dword = reader.readDWord();
				if (dword == 0) {
					return "null";
				} else {
					throw new NotSupportedException("Only null supported as object constant value");
				}
			}
			default: throw new NotSupportedException("Type " + elementType + " is not supported for declaring constants.");
		}
	}

	/**
	 * The CIL constructor names become the internal <init> and <clinit>; other names pass
	 * unchanged.
	 */
	private String convertMethodName(final long nameIndex) {
		String name = stringsStream.getString(nameIndex);
		if (CONSTRUCTOR_NAME.equals(name)) {
			name = "<init>";
		} else if (STATIC_CTOR_NAME.equals(name)) {
			name = "<clinit>";
		}
		return name;
	}

	private String getAssemblyName(final RowMemberRef memberRef) {
		return getAssemblyName((RowTypeRef) tildeStream.resolve(memberRef.getClassIndex()));
	}

	/**
	 * The resolution scope is cast to AssemblyRef, whose name is the referenced assembly's.
	 */
	private String getAssemblyName(RowTypeRef typeRef) {
		final RowAssemblyRef assemblyRef = (RowAssemblyRef) tildeStream.resolve(typeRef.getResolutionScope());
		final String asmName = stringsStream.getString(assemblyRef.getNameIndex());
		return asmName;
	}

	private String getFullMethodName(final RowMemberRef rowMemberRef) {
		final RowTypeRef typeRef = (RowTypeRef) tildeStream.resolve(rowMemberRef.getClassIndex());
		return getFullMethodName(getAssemblyName(typeRef), getClazzType(typeRef),
				stringsStream.getString(rowMemberRef.getNameIndex()), readMethodSignature(rowMemberRef.getSignatureIndex()).second);
	}

	/**
	 * Formats a method reference as "[assembly] Class.method(signature)".
	 * @param assemblyName short name of assembly.
	 * @param clazzType full class name with package.
	 * @param methodName full method name.
	 * @param type method signature.
	 * @return The formatted method reference.
	 */
	private static String getFullMethodName(final String assemblyName, final ClazzType clazzType, final String methodName, final Type type) {
		// Produces the "[assembly] Class.method" plus signature form that the keys of
		// SYSTEM_METHOD_NOT_SUPPORTED_MESSAGES use.
		return String.format("[%s] %s.%s%s", assemblyName, clazzType.getClazzName(), methodName, type);
	}
	
	private MethodMember getMethod(final Clazz clazz, final RowMethodDef rowMethodDef, final DebugInfo.Method debugInfo) {
		// Errors gain Class.method and the method's debug info at offset 0.
		try {
			return internalGetMethod(clazz, rowMethodDef);
		} catch (final ConverterException e) {
			throw e.appendPositionInfo(clazz.getType().getClazzName() + "." + stringsStream.getString(rowMethodDef.getNameIndex()))
					.attachSourceInfo(0, debugInfo);
		}
	}

	/**
	 * Builds the member for a MethodDef row, registers it, then parses its IL header. A tiny
	 * header keeps the code size in the upper six bits of its single byte; a fat header, marked
	 * when both low bits are set, has its code size and local-signature token after three skipped
	 * bytes. Example: the tiny byte 0x1A gives format 2 and a 6-byte body.
	 */
	private MethodMember internalGetMethod(final Clazz clazz, final RowMethodDef rowMethodDef) {
		String methodName = convertMethodName(rowMethodDef.getNameIndex());
		if (clazz.isDelegate() && !"<init>".equals(methodName) && !DELEGATE_INVOKE_METHOD.equals(methodName)) {
			return null;
		}
		final Pair<Pair<CIL.StackType, CIL.StackType[]>, Type> methodType = readMethodSignature(rowMethodDef.getSignatureIndex());
		final int access = RowMethodDef.CorMethodAttr.convertToMemeberAccess(rowMethodDef.getFlags());
		final MethodMember methodMember = new MethodMember(clazz, methodName, methodType.second, access);
		methodMembers.put(rowMethodDef, methodMember);
		final CIL.StackType[] withThisTypes = getArgsWtihThis(clazz.isDelegate(), methodMember.isStatic(), methodType.first.second);
		final CIL.MethodInfo methodInfo;
		final long rva = rowMethodDef.getRVA();
		if (rva > 0) {
			BinaryArrayReader body = getRawData(rva);
			int code = body.read();
			int size;
			long signature;
			if ((code & CorILMethod_FatFormat) == CorILMethod_FatFormat) {
				body.skip(3);
				size = (int) body.readDWord();
				signature = body.readDWord();
			} else {
				size = code >> 2;
				code = code & 0x3;
				signature = 0;
			}
			final Pair<CIL.StackType[], LocalVar[]> localVarInfo = getLocalVarsInfo(signature);
			methodMember.setLocalVars(localVarInfo.second, true);
			final byte[] rawCode = new byte[size];
			body.read(rawCode, 0, rawCode.length);
			CIL.ExceptionHandler[] extraSects = new CIL.ExceptionHandler[0];
			if ((code & CorILMethod_MoreSects) != 0) {
				// Extra sections start at the next 4-byte boundary after the code.
				body.skipToMultipleOf(4);
				extraSects = readMoreSects(body);
			}
			methodInfo = new CIL.MethodInfo(methodType.first.first, withThisTypes, localVarInfo.first, rawCode, extraSects);
		} else {
			methodInfo = new CIL.MethodInfo(methodType.first.first, withThisTypes);
			// A method without a body is allowed only in interfaces, as abstract or native, or in
			// delegates.
			if (!clazz.isInterface() && !methodMember.isAbstract() && !methodMember.isNative()
					&& !clazz.isDelegate()) {
				throw new ConverterException("Invalid method declaration. Do you use `extern' keyword without DllImport attribute?");
			}
		}
		this.methodInfo.put(methodMember, methodInfo);
		return methodMember;
	}

	/**
	 * Static methods keep their argument categories; instance methods get this first, D in
	 * delegate classes and O otherwise.
	 */
	private static CIL.StackType[] getArgsWtihThis(final boolean isDelegate, boolean isStatic, CIL.StackType[] argsTypes) {
		if (isStatic) {
			return argsTypes;
		}
		final CIL.StackType[] argsWithThisTypes = new CIL.StackType[argsTypes.length + 1];
		argsWithThisTypes[0] = isDelegate ? CIL.StackType.D : CIL.StackType.O;
		System.arraycopy(argsTypes, 0, argsWithThisTypes, 1, argsTypes.length);
		return argsWithThisTypes;
	}

	/**
	 * Flag bits of the IL method header's first byte and of the extra-section headers.
	 */
	private static final int CorILMethod_FatFormat = 0x3;
	private static final int CorILMethod_MoreSects = 0x8;
	private static final int CorILMethod_InitLocals = 0x10;

	private static final int CorILMethod_Sect_EHTable = 0x1;
	private static final int CorILMethod_Sect_FatFormat = 0x40;
	private static final int CorILMethod_Sect_MoreSects = 0x80;

	private static final int COR_ILEXCEPTION_CLAUSE_EXCEPTION = 0x0;
	private static final int COR_ILEXCEPTION_CLAUSE_FINALLY = 0x2;

	/**
	 * Reads exception-handling sections until one lacks the MoreSects flag. A small section has a
	 * one-byte size, two reserved zero bytes and 12-byte clauses; a fat one has a three-byte size
	 * and 24-byte clauses, and in both 4 header bytes precede the clauses. Example: a small
	 * section of size 28 holds (28 - 4) / 12 = 2 clauses.
	 */
	private CIL.ExceptionHandler[] readMoreSects(final BinaryArrayReader body) {
		final List<CIL.ExceptionHandler> handlers = new ArrayList<CIL.ExceptionHandler>();
		do {
			int kind = body.read();
			int dataSize = body.read();
			if ((kind & CorILMethod_Sect_EHTable) != 0) {
				boolean isFat = (kind & CorILMethod_Sect_FatFormat) != 0;
				int increment;
				if (!isFat) {
					if (body.readWord() != 0) {
						throw new IllegalStateException("Field Reserved must be zero in exception handlers table. See ECMA standard 25.4.5.");
					}
					increment = 12;
				} else {
					dataSize += body.readWord() << 8;
					increment = 24;
				}
				for(int clauseIndex = 0; clauseIndex < (dataSize - 4) / increment; ++clauseIndex) {
					final int flags, tryOffset, tryLength, handlerOffset, handlerLength;
					if (!isFat) {
						flags = body.readWord();
						tryOffset = body.readWord();
						tryLength = body.read();
						handlerOffset = body.readWord();
						handlerLength = body.read();
					} else {
						flags = (int) body.readDWord();
						tryOffset = (int) body.readDWord();
						tryLength = (int) body.readDWord();
						handlerOffset = (int) body.readDWord();
						handlerLength = (int) body.readDWord();
					}
					// The last word is read for every clause; only catch clauses use it, as the
					// exception class token.
					final TableLink classToken = convertHelper.decodeMetadataToken(body.readDWord());
					if (flags == COR_ILEXCEPTION_CLAUSE_EXCEPTION) {
						handlers.add(new CIL.ExceptionCatcher(tryOffset, tryOffset + tryLength, handlerOffset, classToken));
					} else if (flags == COR_ILEXCEPTION_CLAUSE_FINALLY) {
						// Try and handler ranges become half-open address intervals from offset to
						// offset + length.
						handlers.add(new CIL.FinallyClause(tryOffset, tryOffset + tryLength,
								handlerOffset, handlerOffset + handlerLength));
					} else {
						throw new NotSupportedException("Only try-catch-finally construction is supported; filter and fault are not supported.");
					}
				}
			}
			if ((kind & CorILMethod_Sect_MoreSects) == 0) {
				break;
			}
		} while(true);
		return handlers.toArray(new CIL.ExceptionHandler[handlers.size()]);
	}

	/**
	 * Adds source file and line attributes when debug info names a file, then converts the body
	 * unless the method is native, abstract or a delegate member. Failures other than
	 * ConverterException become IllegalStateException prefixed with the method name.
	 */
	@SuppressWarnings({"AssignmentToCatchBlockParameter", "IfMayBeConditional"})
	private void convertMethodCode(final MethodMember method) {
		try {
			DebugInfo.Method debug = methodDebugInfo.get(method);
			if (debug != null && debug.getFileName() != null) {
				method.addAttribute(new Attribute.SourceFile(debug.getFileName()));
				method.addAttribute(new Attribute.LineNumber(debug.getLineNumber()));
			}
			if (method.isNative() || method.isAbstract() || method.getClazz().isDelegate()) {
				// nothing to do
			} else {
				internalConvertMethodCode(method, debug);
			}
		} catch(ConverterException e) {
			throw e.appendPositionInfo(method.fullyQualified());
		} catch(Exception e) {
			throw new IllegalStateException(MessageFormat.format("{0}: {1}", method.fullyQualified(), e.getMessage()), e);
		}
	}

	/**
	 * Converts one body: decodes the CIL with the resolver, builds labels and catchers, then runs
	 * every instruction through its converter, writing its label first. addresses records, per CIL
	 * index, the output position just after that label, so queued inserts land after the label and
	 * branches to the label also execute them. Line, local-variable and argument scopes are
	 * attached as attributes, and the queued inserts are spliced in last.
	 */
	@SuppressWarnings({"OverlyCoupledMethod", "OverlyComplexMethod"})
	private void internalConvertMethodCode(final MethodMember method, final DebugInfo.Method debug) {
		final CIL.MethodInfo methodInfo = this.methodInfo.get(method);
		final CIL.Code code = methodInfo.createMethod(resolver, debug).getCode();
		final ConversionContext context = new ConversionContext(method, methodInfo, buildLabelsMap(code));
		// Catchers are built before the body, so the locals holding finally return addresses are
		// allocated before any converter reserves temporaries.
		final List<TryCatchBlock> catchers = getCatchers(methodInfo.getHandlers(), method, context);
		method.getCatchers().addAll(catchers);
		final Code dst = new Code();
		final Map<Integer, Integer> addresses = new HashMap<Integer, Integer>();
		int ins = 0;
		while (ins < code.size()) {
			final CIL.Instruction instr = code.getInstruction(ins);
			final CodeConverter converter = CILConverters.getConverter(instr.getInstruction());
			final LabelInst label = context.labelByAddress.get(code.getAddressByIndex(ins));
			dst.write(label);
			addresses.put(ins, dst.code.size());
			// A finally handler's prologue (see SubroutinedFinallyBlock.generate) is emitted right
			// after its handler label, before the handler's first CIL instruction.
			for(final TryCatchBlock block : method.getCatchers()) {
				if (block.getHandler().equals(label)) {
					if (block instanceof AdditionalInstructionsGenerator) {
						for(final Instruction inst : ((AdditionalInstructionsGenerator) block).generate()) {
							dst.write(inst);
						}
					}
				}
			}
			ins += converter.convertCode(this, context, code, ins, dst);
		}
		// Sentinel entry for the end of the code, so scopes and inserts can refer to the index one
		// past the last instruction.
		addresses.put(ins, dst.code.size());
		final ArrayList<List<Attribute>> attributes = new ArrayList<List<Attribute>>();
		// One attribute list per output position, plus one for the end of the code.
		for(int i = 0; i <= dst.code.size(); ++i) {
			attributes.add(new LinkedList<Attribute>());
		}
		if (debug != null) {
			for(final DebugInfo.SequencePoint sp : debug.getPoints()) {
				final Attribute.LineNumber lineNumber = new Attribute.LineNumber(sp.toString());
				final Integer position = code.getIndexByAddress(sp.getILOffset());
				// Sequence points and scopes whose IL offsets do not map to a recorded index are
				// dropped.
				if (addresses.containsKey(position)) {
					attributes.get(addresses.get(position)).add(lineNumber);
				}
			}
			final TypeSlotGenerator typeSlotGen = new LocTypeSlotGenerator();
			for(final DebugInfo.LocalVar var : debug.getLocalVars()) {
				final Integer from = code.getIndexByAddress(var.getIlStart());
				final Integer to = code.getIndexByAddress(var.getIlEnd());
				if (addresses.containsKey(from) && addresses.containsKey(to)) {
					final Pair<Type, Integer> typeAndSlot = typeSlotGen.getTypeSlot(method, var.getIlIndex());
					attributes.get(addresses.get(from)).add(new Attribute.LocalVarStart(typeAndSlot.first, typeAndSlot.second, var.getName()));
					attributes.get(addresses.get(to)).add(new Attribute.LocalVarEnd(typeAndSlot.second));
				}
			}
			final TypeSlotGenerator argTypeSlotGen = new ArgTypeSlotGenerator();
			int argsCount = method.getSignature().getArgs().length;
			if (!method.isStatic()) {
				++argsCount;
			}
			// Arguments, this included, are in scope over the whole body.
			for(int i = 0; i < argsCount; ++i) {
				final Pair<Type, Integer> typeAndSlot = argTypeSlotGen.getTypeSlot(method, i);
				final String name;
				if (method.isStatic()) {
					name = method.getSignature().getArgs()[i].getName();
				} else {
					if (i == 0) {
						name = "this";
					} else {
						name = method.getSignature().getArgs()[i-1].getName();
					}
				}
				attributes.get(0).add(new Attribute.LocalVarStart(typeAndSlot.first, typeAndSlot.second, name));
				attributes.get(dst.code.size()).add(new Attribute.LocalVarEnd(typeAndSlot.second));
			}
		}
		// Inserts are applied from the highest CIL index down, so positions recorded for lower
		// indices stay valid while the list grows. Example: with inserts for CIL 3 at output 10
		// and CIL 7 at output 20, those at 20 go in first. Target positions must strictly
		// decrease, and equal positions would mean two CIL indices map to the same output.
		final List<Integer> inserters = new ArrayList<Integer>(context.instructionsToInsert.keySet());
		Collections.sort(inserters);
		Collections.reverse(inserters);
		int previousInserterPosition = Integer.MAX_VALUE;
		for(final int index : inserters) {
			// An index missing from addresses was consumed by another instruction's converter, as
			// conv.i8 after ldc.i4 is, so there is nowhere to insert before it.
			if (!addresses.containsKey(index)) {
				throw new ConverterException(
						"Unable to find branch target. Probably several instructions compressed were processed at one time?");
			}
			int targetPosition = addresses.get(index);
			if (previousInserterPosition > targetPosition) {
				previousInserterPosition = targetPosition;
			} else {
				throw new IllegalStateException("Error while adding the labels into the code.");
			}
			final List<Instruction> inserterList = context.instructionsToInsert.get(index);
			for(final Instruction inserter : inserterList) {
				dst.code.add(targetPosition, inserter);
				// An empty attribute list goes in with each instruction, keeping attributes
				// aligned with the code.
				attributes.add(targetPosition, new LinkedList<Attribute>());
				++targetPosition;
			}
		}
		method.setCode(dst.code);
		method.setCodeAttrs(attributes);
	}

	/**
	 * Static counter that gives each label a unique suffix across all methods. Example: address
	 * 0x1a with counter 7 yields "L001a_7", the hex part keeping only the last four digits.
	 */
	private static int labelSuffixCount = 0;
	private static HashMap<Integer, LabelInst> buildLabelsMap(final CIL.Code code) {
		final HashMap<Integer, LabelInst> labelMap = new HashMap<Integer, LabelInst>();
		for(int i = 0; i < code.size(); ++i) {
			final int idx = code.getAddressByIndex(i);
			final String hexIdx = "0000" + Integer.toHexString(idx);
			final String label = "L" + hexIdx.substring(hexIdx.length() - 4) + "_" + (labelSuffixCount++);
			LabelInst labelInst = new LabelInst(label);
			labelMap.put(idx, labelInst);
		}
		return labelMap;
	}

	/**
	 * A try block with no exception class, used for finally clauses.
	 */
	private static abstract class TryFinallyBlock extends TryCatchBlock {
		public TryFinallyBlock(final LabelInst start, final LabelInst end, final LabelInst handler) {
			super(start, end, handler, null);
		}
	}

	/**
	 * Compiles a finally clause as a subroutine whose return address lives in a local slot. At the
	 * handler label, generate emits the exception path: call the body at finallyLabel, then throw;
	 * then retLabel, where endfinally jumps and the subroutine returns to its caller; then
	 * finallyLabel, followed by the finally body itself. leave reaches the same body through
	 * BranchInst.Sub.
	 */
	private static class SubroutinedFinallyBlock extends TryFinallyBlock implements AdditionalInstructionsGenerator {
		private final LabelInst retLabel;
		private final LabelInst finallyLabel;
		private final int slot;

		public SubroutinedFinallyBlock(final LabelInst start, final LabelInst end, final LabelInst handler, final int slot) {
			super(start, end, handler);
			// Label names derive from the handler label, such as "L001a_7ret" and "L001a_7fin".
			this.retLabel = new LabelInst(handler.getId() + "ret"); 
			this.finallyLabel = new LabelInst(handler.getId() + "fin");
			this.slot = slot;
		}

		@Override
		public List<? extends Instruction> generate() {
			return Arrays.asList(
					new BranchInst.Sub(finallyLabel, slot),
					new ThrowInst(),
					retLabel,
					new ReturnInst.Sub(slot),
					finallyLabel);
		}
		
		public LabelInst getRetLabel() {
			return retLabel;
		}
		
		public LabelInst getFinallyLabel() {
			return finallyLabel;
		}
		
		public int getSlot() {
			return slot;
		}
	}
	
	/**
	 * Turns CIL handlers into TryCatchBlocks. Finally clauses at the same nesting depth share one
	 * new local for their return address, so a finally nested inside another's handler uses a
	 * different slot and leaves the outer return address intact.
	 */
	private List<TryCatchBlock> getCatchers(final CIL.ExceptionHandler[] handlers,
			final MethodMember method,
			final ConversionContext context) {
		final List<TryCatchBlock> catchers = new ArrayList<TryCatchBlock>();
		final Map<Integer, Integer> finallySlots = new HashMap<Integer, Integer>();
		final Map<CIL.FinallyClause, int[]> finalsInfo = getFinallyDepthAndTryCount(handlers);  
		for (final CIL.ExceptionHandler handler : handlers) {
			final LabelInst tryStart = context.labelByAddress.get(handler.getTryStart());
			final LabelInst tryEnd = context.labelByAddress.get(handler.getTryEnd());
			final LabelInst hdlrStart = context.labelByAddress.get(handler.getHandlerStart());
			if (handler instanceof CIL.ExceptionCatcher) {
				catchers.add(new TryCatchBlock(tryStart, tryEnd, hdlrStart,
						getExceptionClass((CIL.ExceptionCatcher) handler)));
			} else {
				final CIL.FinallyClause finallyBlock = (CIL.FinallyClause) handler;
				final int finallyDepth = finalsInfo.get(finallyBlock)[0]; 
				if (!finallySlots.containsKey(finallyDepth)) {
					final int newVarIndex = context.createNewLocalVar(Type.SHORT_T);
					final int tmpVarSlot = LocTypeSlotGenerator.getSlot(method, newVarIndex);
					finallySlots.put(finallyDepth, tmpVarSlot);
				}
				final int slot = finallySlots.get(finallyDepth);
				final SubroutinedFinallyBlock finallyTry = new SubroutinedFinallyBlock(tryStart, tryEnd, hdlrStart, slot);
				catchers.add(finallyTry);
				context.subroutinedFinals.put(finallyBlock, finallyTry);
			}
		}
		return catchers;
	}

	/**
	 * Returns {depth, count} for each finally clause: depth counts the finally handlers that
	 * contain its handler start, itself included, and count counts the handlers whose try starts
	 * inside its handler.
	 */
	private static Map<CIL.FinallyClause, int[]> getFinallyDepthAndTryCount(CIL.ExceptionHandler[] handlers) {
		final Map<CIL.FinallyClause, int[]> finallyDepth = new HashMap<CIL.FinallyClause, int[]>();
		for(final CIL.ExceptionHandler item : handlers) {
			if (item instanceof CIL.FinallyClause) {
				final CIL.FinallyClause current = (CIL.FinallyClause) item;
				int depth = 0;
				int count = 0;
				for(final CIL.ExceptionHandler handler : handlers) {
					if (handler instanceof CIL.FinallyClause) {
						if (((CIL.FinallyClause) handler).contains(item.getHandlerStart())) {
							++depth;
						}
					}
					if (current.contains(handler.getTryStart())) {
						++count;
					}
				}
				finallyDepth.put(current, new int[]{depth, count});
			}
		}
		return finallyDepth;
	}

	private ClazzType getExceptionClass(final CIL.ExceptionCatcher catcher) {
		final ClazzType type = getClazzType(catcher.getType());
		// A catch of System.Object is stored with a null class.
		return type.getClazzName().equals(ROOT_CLASS_FULL_NAME) ? null : type;
	}

	private ClazzType getClazzType(final TableLink token) {
		// A negative row index marks an empty coded index, such as a missing base class, and
		// yields null.
		if (token.getRowIndex() <  0) {//no type referenced
			return null;
		} else {
			final Row classLink = tildeStream.resolve(token);
			// Only rows that carry a name and namespace, as TypeDef and TypeRef rows do, can name
			// a class; other tables are errors.
			if (classLink instanceof TypeNamePath) {
				return getClazzType((TypeNamePath) classLink);
			} else {
				throw new IllegalStateException(MessageFormat.format(
					"This is {0} table. What to do with it?", token.getMetadataTable()));
			}
		}
	}

	private Type getClazzOrType(final TableLink link) {
		// TypeSpec rows, such as array types, are read from their signature blob.
		if (MetadataTable.TypeSpec.equals(link.getMetadataTable())) {
			RowTypeSpec typeSpec = (RowTypeSpec) tildeStream.resolve(link);
			return readType(blobStream.readCompressedArray(typeSpec.getSignatureIndex()), 0).second;
		} else {
			return getClazzType(link);
		}
	}

	private ClazzType getClazzType(final TypeNamePath classLink) {
		final String namespace = stringsStream.getString(classLink.getTypeNamespaceIndex());
		final String className = stringsStream.getString(classLink.getTypeNameIndex());
		return Type.getClazzTypeForName(namespace + '.' + className);
	}

	/**
	 * Delegate-typed fields are wrapped into an implicit one-element array with stack category D,
	 * which the field converters reach through element 0.
	 */
	private Pair<CIL.StackType, Type> readFieldSignature(final int[] signature) {
		if (signature[0] != SIGNATURE_FLAG_FIELD) {
			throw new IllegalStateException("Wrong field signature. 0x06 constant expected. See ECMA standard 23.2.4.");
		}
		final Pair<CIL.StackType, Type> type = readType(signature, 1);
		if (type.second instanceof DelegateType) {
			return new Pair<CIL.StackType, Type>(CIL.StackType.D, new ArrayType.Implicit(type.second));
		} else {
			return type;
		}
	}

	private Pair<CIL.StackType[], LocalVar[]> getLocalVarsInfo(long signature) {
		// A zero token means the method declares no locals.
		if (signature > 0) {
			final Row link = tildeStream.resolve(convertHelper.decodeMetadataToken(signature));
			if (link instanceof RowStandAloneSig) {
				long sigIndex = ((RowStandAloneSig) link).getSignatureIndex();
				return readLocalVarSignature(blobStream.readCompressedArray(sigIndex));
			} else {
				throw new IllegalStateException("Unkown type of localVarSigTok");
			}
		} else {
			return new Pair<CIL.StackType[], LocalVar[]>(new CIL.StackType[0], new LocalVar[0]);
		}
	}

	/**
	 * Local signature layout: the 0x07 lead, the count, then one type per local. Locals get
	 * consecutive slots by type width, so a two-slot local followed by a one-slot local gets slots
	 * 0 and 2.
	 */
	@SuppressWarnings("ForLoopReplaceableByForEach")
	private Pair<CIL.StackType[], LocalVar[]> readLocalVarSignature(final int[] signature) {
		//Pinned markers are skipped.
		if (signature[0] != 0x07) {
			throw new IllegalStateException("Wrong field signature. 0x07 constant expected. See ECMA standard 23.2.6.");
		}
		final LocalVar[] result = new LocalVar[signature[1]];
		final CIL.StackType[] stackTypes = new CIL.StackType[signature[1]];
		final PositionedIntArray data = new PositionedIntArray(signature, 2);
		int currentSlot = 0;
		for(int i = 0; i < result.length; ++i) {
			if (data.data[data.position] == SignatureElementType.ELEMENT_TYPE_PINNED.value) {
				++data.position;
			}
			final Pair<CIL.StackType, Type> resultRaw = readType(data);
			final Type type = resultRaw.second;
			result[i] = new LocalVar(type, currentSlot);
			currentSlot += type.getSlotCount();
			stackTypes[i] = resultRaw.first;
		}
		return new Pair<CIL.StackType[], LocalVar[]>(stackTypes, result);
	}

	private Pair<CIL.StackType, Type> readType(final int[] signature, final int position) {
		return readType(new PositionedIntArray(signature, position));
	}

	/**
	 * The assembly being converted is searched before the global repository.
	 */
	private Clazz findClazz(final ClazzType clazzType) {
		 Clazz result = assembly.findClazz(clazzType);
		 if (result == null) {
			 result = Repository.instance.lookupClazz(clazzType);
		 }
		return result;
	}

	private Clazz getClazz(final ClazzType clazzType) {
		Clazz clazz = findClazz(clazzType);
		if (clazz == null) {
			throw new ConverterException("unable to find class " + clazzType.getClazzName());
		}
		return clazz;
	}

	private Pair<CIL.StackType, Type> readClazzType(final PositionedIntArray data) {
		// Reads a TypeDefOrRef coded index; classes known as delegates get DelegateType with
		// category D, and all others get category O.
		final ClazzType clazzType = getClazzType(convertHelper.decodeTableLink(MetadataTableGroup.TypeDefOrRef, data.data[data.position++]));
		final Clazz clazz = findClazz(clazzType);
		if (clazz != null && clazz.isDelegate()) {
			return new Pair<CIL.StackType, Type>(CIL.StackType.D, new DelegateType(clazzType));
		} else {
			return new Pair<CIL.StackType, Type>(CIL.StackType.O, clazzType);
		}
	}

	/**
	 * Reads one type element, recursing for by-ref and array element types. By-ref types become
	 * ArrayType with the ref flag and category R, or DR for delegates, and a by-ref to a class
	 * other than System.Object is rejected. Single-dimension arrays get category DA when their
	 * elements are delegates and O otherwise; other codes go through SignatureElementType, which
	 * throws for unsupported types.
	 */
	@SuppressWarnings("IfMayBeConditional")
	private Pair<CIL.StackType, Type> readType(final PositionedIntArray data) {
		final int byteType = data.data[data.position++];
		final CIL.StackType stackType;
		final Type type;
		if (byteType == SignatureElementType.ELEMENT_TYPE_CLASS.value) {
			return readClazzType(data);
		} else if (byteType == SignatureElementType.ELEMENT_TYPE_VALUETYPE.value) {
			return readClazzType(data);
		} else if (byteType == SignatureElementType.ELEMENT_TYPE_BYREF.value) {
			final Pair<CIL.StackType, Type> referedType = readType(data);
			type = new ArrayType(referedType.second, true);
			stackType = (CIL.StackType.D.equals(referedType.first)) ? CIL.StackType.DR : CIL.StackType.R;
			if (referedType.second instanceof ClazzType) {
				final String clazzName = ((ClazzType) referedType.second).getClazzName();
				if (!ROOT_CLASS_FULL_NAME.equals(clazzName)) {
					throw new NotSupportedException("Arguments passed by reference may not be " + clazzName + 
							". Use 'ref object' or some delegate class.");
				}
			}
		} else if (byteType == SignatureElementType.ELEMENT_TYPE_SZARRAY.value) {
			final Pair<CIL.StackType, Type> arrayType = readType(data);
			type = new ArrayType(arrayType.second);
			stackType = CIL.StackType.D.equals(arrayType.first) ? CIL.StackType.DA : CIL.StackType.O;
		} else if (SignatureElementType.signatureElementType.containsKey(byteType)) {
			final SignatureElementType element = getSignatureElementType(byteType, true);
			type = element.type;
			stackType = element.stackType;
		} else {
			throw new IllegalStateException("Unknown type: " + byteType + 
					". See ECMA Standard 23.1.16 (ECMA_335_CLI.pdf) or 22.1.15 (book)."); 
		}
		return new Pair<CIL.StackType, Type>(stackType, type);
	}
	
	private Pair<Pair<CIL.StackType, CIL.StackType[]>, Type> readMethodSignature(final long signature) {
		return readMethodSignature(blobStream.readCompressedArray(signature));
	}

	/**
	 * Layout: calling convention, argument count, return type, then each argument type. Returns
	 * ((return category, argument categories), MethodType); this is not part of the result and is
	 * added later by getArgsWtihThis.
	 */
	private Pair<Pair<CIL.StackType, CIL.StackType[]>, Type> readMethodSignature(final int[] signature) {
		int flags = signature[0];
		if ((flags & MethodDefFlags.GENERIC.value) != 0) {
			throw new NotSupportedException("Generics are not supported.");
		}
		if ((flags & MethodDefFlags.VARARG.value) == MethodDefFlags.VARARG.value) {
			throw new NotSupportedException("VARARG (variable number of arguments) is not supported.");
		}
		final PositionedIntArray data = new PositionedIntArray(signature, 1);
		final int argCount = signature[data.position++];
		if (signature[data.position] == SignatureElementType.ELEMENT_TYPE_TYPEDBYREF.value) {
			throw new NotSupportedException("What is ELEMENT_TYPE_TYPEDBYREF?");
		}
		final Pair<CIL.StackType, Type> returnType = readType(data);
		final Arg[] args = new Arg[argCount];
		final Pair<CIL.StackType, CIL.StackType[]> stackTypes =
			new Pair<CIL.StackType, CIL.StackType[]>(returnType.first, new CIL.StackType[argCount]);
		for(int i = 0; i < args.length; ++i) {
			final Pair<CIL.StackType, Type> pair = readType(data);
			args[i] = new Arg(pair.second);
			stackTypes.second[i] = pair.first;
		}
		return new Pair<Pair<CIL.StackType, CIL.StackType[]>, Type>(stackTypes, new MethodType(args, returnType.second));
	}

	/**
	 * Linear search for the block containing the RVA. Example: a block at 0x2000 of length 0x100
	 * serves RVA 0x2050 with the reader at offset 0x50.
	 */
	protected BinaryArrayReader getRawData(long rva) {
		for(Map.Entry<Long, byte[]> entry : rawData.entrySet()) {
			if (entry.getKey() <= rva && rva < entry.getKey() + entry.getValue().length) {
				final int position = (int)(rva - entry.getKey());
				return new BinaryArrayReader(entry.getValue(), position);
			}
		}
		throw new IllegalArgumentException("No raw data found for RVA = " + rva);
	}

	/**
	 * Allows generation of additional instruction sequences emitted
	 * right after the handler label of a block.
	 */
	private static interface AdditionalInstructionsGenerator {
		/**
		 * Generates instruction sequence emitted after the handler label.
		 * @return the instructions to be emitted.
		 */
		List<? extends Instruction> generate();
	}
	
	/**
	 * Maps an argument or local index of a method to its type and absolute frame slot.
	 */
	private interface TypeSlotGenerator {
		Pair<Type, Integer> getTypeSlot(MethodMember method, int index);
	}

	/**
	 * Builds the load, store or reference instruction for a variable's type and frame slot.
	 */
	private interface StackInstructionFactory {
		Instruction getInstruction(Type type, int slot, ConversionContext context);
	}	

	/**
	 * Converts the instruction at from and returns how many CIL instructions it consumed.
	 */
	private interface CodeConverter {
		int convertCode(CLIConverter converter, ConversionContext context, CIL.Code src, int from, Code dst);
	}
}
