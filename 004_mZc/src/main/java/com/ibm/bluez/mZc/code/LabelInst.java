package com.ibm.bluez.mZc.code;

/**
 * A label is not an instruction; it is used to label an instruction for use as
 * the target of a branch instruction.
 */
public final class LabelInst extends Instruction
{

	/**
	 * Equality and hashing use only this id, so two labels with the same id are interchangeable as
	 * branch targets. A null id would make hashCode and equals throw.
	 */
	private final String id;

	/**
	 * Constructs a new <code>Label</code> with the specified name.
	 * 
	 * @param id
	 *            the label. It should be alphanumeric.
	 */
	public LabelInst(String id)
	{
		// A label has no InstructionSet, so it has no opcode bytes and no stack modifier.
		super(null);
		this.id = id;
	}

	protected void checkContainer()
	{
		// A label has no instruction set, so there is nothing to check.
	}

	/**
	 * @return the id of this label.
	 */
	public String getId()
	{
		return this.id;
	}

	/**
	 * @return the id.
	 */
	public String getArgsAsString()
	{
		return id;
	}

	/**
	 * Returns a string of the form <blockquote>
	 * 
	 * <pre>
	 *     <code>\t<em>id</em>:</code>
	 * </pre>
	 * 
	 * </blockquote> where <em>id</em> is replaced by <code>id</code> and the
	 * tab is actually represented by <code>\t</code>.
	 * 
	 * @return a <code>String</code> representing this <code>Label</code> and
	 *         its name.
	 */
	public String toString()
	{
		// For id "L1" this gives "\tL1:".
		return '\t' + getArgsAsString() + ':';
	}

	/**
	 * @return the id's hash code.
	 */
	public int hashCode()
	{
		// Consistent with equals, which compares ids only.
		return id.hashCode();
	}

	/**
	 * @return whether <code>obj</code> is a <code>Label</code> whose id equals
	 *         this <code>Label</code>'s id.
	 */
	public boolean equals(Object obj)
	{
		if (this == obj) {
			return true;
		} else if (!(obj instanceof LabelInst)) {
			return false;
		} else {
			LabelInst other = (LabelInst) obj;
			return this.id.equals(other.id);
		}
	}

	public void modify(Stack stack)
	{
		// Labels affect control flow not the stack.
		// Hence, nothing to do.
	}

}
