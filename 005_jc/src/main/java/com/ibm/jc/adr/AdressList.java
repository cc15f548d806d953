package com.ibm.jc.adr;

import java.util.HashMap;

/**
 * Maps a name to the real address in the fabkey area. Also the length of the variable is
 * given
 */
public class AdressList {
	// Keys for mapping the fabkey area
	public static final String JSTACK_START = "HAL_FABKEY_JSTACK_BEG";
	public static final String JSTACK_END = "HAL_FABKEY_JSTACK_END";
	public static final String TABUF_START = "HAL_FABKEY_TABUF_BEG";
	public static final String TABUF_END = "HAL_FABKEY_TABUF_END";
	public static final String CRYCTXT = "HAL_FABKEY_CRYCTXT";
	public static final String KEY_CA = "FABKEY_PERSO_AUTHKEY";
	public static final String KEY_PK = "FABKEY_PERSO_ROOTKEY";

	//Keys for mapping the keys for CM-Authentication
	public static final String KEY_MAC = "CM_INIT_KEY_MAC";
	public static final String KEY_ENC = "CM_INIT_KEY_ENC";
	public static final String KEY_SENS = "CM_INIT_KEY_DATA";
	public static final String KEY_MAC_VERS = "CM_INIT_KEY_MAC_VERS";
	public static final String KEY_ENC_VERS = "CM_INIT_KEY_ENC_VERS";
	public static final String KEY_SENS_VERS = "CM_INIT_KEY_DATA_VERS";

	// Keys for the full crypt modes
	public static final String CRYCTXT_RSA = "CRYCTXT_RSA";
	public static final String CRYCTXT_ECC = "CRYCTXT_ECC";
	public static final String CRYCTXT_AES = "CRYCTXT_AES";
	public static final String CRYCTXT_SEED = "CRYCTXT_SEED";

	// Additional keys for the offset into AdressList.CRYCTXT
	public static final String JCRE_MODE = "JCRE_MODE";
	public static final String JCRE_FT_MODE = "JCRE_FEATURE_MODE";
	public static final String JCRE_GP_MODE = "JCRE_GP_MODE";

	// GP Mode constants
	public static final String GP_MODE_STAT = "GP_MODE_STATIC";
	public static final String GP_MODE_DAP = "GP_MODE_DAP";
	public static final String GP_MODE_CONF = "GP_MODE_CONFIG";
	public static final String GP_MODE_APDU = "GP_MODE_APDUS";
	public static final String GP_MODE_BEH = "GP_MODE_BEHAVIOR";
	public static final String GP_MODE_PRT = "GP_MODE_PROTOCOL";

	// JCRE Mode constants
	public static final String JCRE_MODE_PKG = "JCRE_MODE_GC_NO_PKGDEP";
	public static final String JCRE_MODE_COMP = "JCRE_MODE_GC_NO_COMPACT";
	public static final String JCRE_MODE_OBJ = "JCRE_MODE_GC_NO_OBJ_DEL";
	public static final String JCRE_MODE_VGP = "JCRE_MODE_VGP211";
	public static final String JCRE_MODE_CHNL = "JCRE_MODE_CHNL_ASSIGN";
	public static final String JCRE_MODE_AUTH = "JCRE_MODE_GETDATA_AUTH";
	public static final String JCRE_MODE_MASK =  "JCRE_MODE_CHNL_MASK";

	// Feature Mode constants
	public static final String FEAT_MODE_P1CHKSTD = "FEAT_MODE_P1CHKSTD";
	public static final String FEAT_MODE_CSTCOMP = "FEAT_MODE_CSTCOMP";
	public static final String FEAT_MODE_DBGCOMP = "FEAT_MODE_DBGCOMP";

	// Lists of the keys
	private static final String[] fabList = {JSTACK_START,
											 JSTACK_END,
											 TABUF_START,
											 TABUF_END,
											 CRYCTXT,
											 KEY_CA,
											 KEY_PK };

	/**
	 * checkPos tests this list first, then fabList, then the offset lists; a name listed in two
	 * places gets the first matching type.
	 */
	private static final String[] eepromList = {JCRE_MODE,
												JCRE_FT_MODE,
												JCRE_GP_MODE,
												KEY_MAC,
												KEY_ENC,
												KEY_SENS,
												KEY_MAC_VERS,
												KEY_ENC_VERS,
												KEY_SENS_VERS };

	private static final String[] cryctxtList = { CRYCTXT_RSA,
												 CRYCTXT_ECC,
												 CRYCTXT_AES,
												 CRYCTXT_SEED };

	private static final String[] gpModeList = { GP_MODE_STAT,
												GP_MODE_DAP,
												GP_MODE_CONF,
												GP_MODE_APDU,
												GP_MODE_BEH,
												GP_MODE_PRT };

	private static final String[] jcreModeList = { JCRE_MODE_PKG,
												  JCRE_MODE_COMP,
												  JCRE_MODE_OBJ,
												  JCRE_MODE_VGP,
												  JCRE_MODE_CHNL,
												  JCRE_MODE_AUTH,
												  JCRE_MODE_MASK };

	private static final String[] featureModeList = { FEAT_MODE_P1CHKSTD,
													 FEAT_MODE_CSTCOMP,
													 FEAT_MODE_DBGCOMP };

	//Adress list
	private HashMap adressList = new HashMap();
	private String baseAdress;

	/**
	 * Adds new information to the adress list
	 * @param pos Name or identifier of the variable
	 * @param adr Hex base adress of the variable
	 * @param len Length in bytes of the variable
	 */
	public void addAdress(String pos, String adr, String len) throws Exception {
		// isValidAdr never returns false, it throws, so an invalid address aborts the whole file
		// read.
		if (isValidAdr(adr)) {
			// Integer.decode accepts "0x", "#" and decimal forms; a length like "0x10" becomes 16,
			// and bad input throws NumberFormatException.
			Integer xLen = Integer.decode(len);

			switch (checkPos(pos)) {
				case AdressListEntry.ADR_TYP_FAB:
					// Only fabkey entries keep the base address; getAdr adds it to the offset for
					// this type only.
					adressList.put(pos, new AdressListEntry(AdressListEntry.ADR_TYP_FAB,
														 getBaseAdress(),
														 adr,
														 xLen.intValue()));
					break;
				case AdressListEntry.ADR_TYP_EEPROM:
					adressList.put(pos, new AdressListEntry(AdressListEntry.ADR_TYP_EEPROM,
															adr,
															xLen.intValue()));
					break;
				case AdressListEntry.ADR_TYP_OFF:
					adressList.put(pos, new AdressListEntry(AdressListEntry.ADR_TYP_OFF,
															adr,
															xLen.intValue()));
					break;
				default:
					throw new Exception("undefined adress identifier: "+pos);
			}
		}
	}

	/**
	 * @param pos Name or identifier of the variable
	 * @return AdressListEntry of the variable. The entry offers access to adress and len
	 */
	public AdressListEntry getAdress(String pos) {
		// Keys are stored with the spelling from the file, while the lists match ignoring case, so
		// a lookup here must use that same spelling.
		return (AdressListEntry)adressList.get(pos);
	}

	//Check correctness of hex adress
	private boolean isValidAdr(String adr) throws Exception {
		// Four characters is the shortest "0x" plus two digits form, e.g. "0x1F".
		if (adr == null || adr.length() < 4) {
			throw new Exception("adress must be a String with min. 2 HEX-Digits");
		}
		try {
			Integer.decode(adr);
		} catch (NumberFormatException exc) {
			throw new Exception("adress must be a valid HEX-String");
		}
		return true;
	}

	//Check position name is fabkey entry
	private boolean isValidFabPos(String pos) {
		for (int i=0; i<fabList.length; i++) {
			if (fabList[i].equalsIgnoreCase(pos)) {
				return true;
			}
		}
		return false;
	}

	//Check position name is of general eeprom parameter
	private boolean isValidEepromPos(String pos) {
		for (int i=0; i<eepromList.length; i++) {
			if (eepromList[i].equalsIgnoreCase(pos)) {
				return true;
			}
		}
		return false;
	}

	//Check position name is offset entry
	private boolean isValidOffsetPos(String pos) {
		for (int i=0; i<cryctxtList.length; i++) {
			if (cryctxtList[i].equalsIgnoreCase(pos)) {
				return true;
			}
		}
		for (int i=0; i<gpModeList.length; i++) {
			if (gpModeList[i].equalsIgnoreCase(pos)) {
				return true;
			}
		}
		for (int i=0; i<jcreModeList.length; i++) {
			if (jcreModeList[i].equalsIgnoreCase(pos)) {
				return true;
			}
		}
		for (int i=0; i<featureModeList.length; i++) {
			if (featureModeList[i].equalsIgnoreCase(pos)) {
				return true;
			}
		}
		return false;
	}

	//method for checking position for validation
	private int checkPos(String pos) {
		if (isValidEepromPos(pos)) {
			return AdressListEntry.ADR_TYP_EEPROM;
		} else if (isValidFabPos(pos)) {
			return AdressListEntry.ADR_TYP_FAB;
		} else if (isValidOffsetPos(pos)) {
			return AdressListEntry.ADR_TYP_OFF;
		} else {
			return AdressListEntry.ADR_TYP_UNDEF;
		}
	}

	/**
	 * @return String the HEX base adress of the device
	 */
	public String getBaseAdress() {
		return baseAdress;
	}

	/**
	 * Use to set the base adress of the target
	 * @param baseAdress
	 */
	public void setBaseAdress(String baseAdress) {
		this.baseAdress = baseAdress;
	}
}
