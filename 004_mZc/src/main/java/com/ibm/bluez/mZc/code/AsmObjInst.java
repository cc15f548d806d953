/*
 * Instruction that prints a class name as the operand of asm_obj.
 */
package com.ibm.bluez.mZc.code;

import com.ibm.bluez.mZc.Assembly;
import com.ibm.bluez.mZc.ClazzType;
import com.ibm.bluez.mZc.ConverterException;
import com.ibm.bluez.mZc.NotSupportedException;

public class AsmObjInst extends Instruction {
	static {
		registerContainer(AsmObjInst.class, Category.asm_obj);
	}

	private final ClazzType clazzType;

	/**
	 * This constructor always throws: ConverterException for a null assembly and
	 * NotSupportedException otherwise. Only the ClazzType constructor yields an instance.
	 */
	public AsmObjInst(final Assembly assembly) {
		super(InstructionSet.asm_obj);
		if (assembly == null)
			throw new ConverterException("Null assembly passed to asm.obj instruction.");
		throw new NotSupportedException("AsmObjInst(Assebly) constructor is not supported.");
	}

	public AsmObjInst(final ClazzType clazz) {
		super(InstructionSet.asm_obj);
		clazzType = clazz;
	}

	@Override
	public String getArgsAsString() {
		return clazzType.getClazzName();
	}

}
