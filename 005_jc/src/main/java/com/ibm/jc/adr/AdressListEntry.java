package com.ibm.jc.adr;

/**
 *	Represents an entry in the adress list with name, adress and lenght
 */
public class AdressListEntry {
	public static final int ADR_LEN = 6;
	public static final int ADR_TYP_UNDEF = 0;
	public static final int ADR_TYP_FAB = 1;
	public static final int ADR_TYP_EEPROM = 2;
	public static final int ADR_TYP_OFF = 3;
	String base;
	String offset;
	int len;
	int type;

	/**
	 * Creates an instance of the entry for the adress list
	 *
	 * @param type  Type is 1 for fabkey, 2 for eeprom and 3 for offset
	 * @param base  Base adress in fabkey area
	 * @param offset Offset for the variable in fabkey area
	 * @param len Bytelength of the variable
	 */
	public AdressListEntry(int type, String base, String offset, int len) {
		this.type = type;
		this.base = base;
		this.offset = offset;
		this.len = len;
	}

	/**
	 * Alternative constructor for the case that there is no base address used.
	 */
	public AdressListEntry(int type, String offset, int len) {
		this(type, null, offset, len);
	}

	/**
	 * @return The base adress of the variable
	 */
	public String getBase() {
		return base;
	}

	/**
	 *  @return The first adress as HEX-String for the variable
	 */
	public String getAdr() throws Exception {
		Integer xBase;
		if (type == AdressListEntry.ADR_TYP_FAB) {
			xBase = Integer.decode(base);
		} else {
			xBase = new Integer(0);
		}
		Integer xOff = Integer.decode(offset);
		// For example, base 0xC00000 plus offset 0x10 gives "c00010"; toHexString writes lowercase
		// digits without leading zeros.
		String result = Integer.toHexString(xBase.intValue() + xOff.intValue());
		// A sum below 0x100000 has fewer than six digits and is rejected rather than padded.
		if (result.length() == ADR_LEN) {
			return result;
		} else {
			throw new Exception("adress must be 6 HEX-digits and is: "+result);
		}
	}

	/**
	 *  @return The first adress for the variable as HEX-String with leading 0x.
	 */
	public String getAdrHex() throws Exception {
		return "0x"+getAdr();
	}

	/**
	 * @return The offset adress of the variable
	 */
	public String getOffset() {
		return offset;
	}

	/**
	 *  @return The length in bytes of the variable
	 */
	public int getLen() {
		return len;
	}
}
