/*
 * Models argument-less conversion instructions; the class registers itself as container for the
 * conversion categories and zxi, while r2dd is bound to ToDelegate, and stack effects come from
 * each instruction's own modifier.
 */
package com.ibm.bluez.mZc.code;

public class ConvInst extends Instruction {
	public ConvInst (InstructionSet saguaroInstruction) {
		super(saguaroInstruction);
	}
	
	public String getArgsAsString () {return "";}

	static {
		registerContainer(ConvInst.class, Category.sxb);
		registerContainer(ConvInst.class, Category.zxb);
		registerContainer(ConvInst.class, Category.sxi);
		registerContainer(ConvInst.class, Category.l2i);
		registerContainer(ConvInst.class, Category.i2ui);
		registerContainer(ConvInst.class, InstructionSet.zxi);
	}
	
	public static class ToDelegate extends ConvInst {
		public ToDelegate () {
			// Only a ToDelegate instance passes the container check for r2dd, because that
			// instruction is registered to this subclass.
			super (InstructionSet.r2dd);
		}
		static {registerContainer(ToDelegate.class, InstructionSet.r2dd);}
	}
}
