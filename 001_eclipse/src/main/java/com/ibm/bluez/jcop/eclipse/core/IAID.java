package com.ibm.bluez.jcop.eclipse.core;

/**
 * An application identifier split into a RID part and a PIX part; getPixOffset gives where the PIX
 * part starts within getAid.
 */
public interface IAID  {
    /**
     * Indicates if the AID is valid
     */
    public boolean isValid();

    /**
     * Returns the AID part of this AID.
     */
    public byte[] getAid();

    /**
     * Returns the offset in the AID part at which the PIX part begins.
     */
    public int getPixOffset();
    
    /**
     * Returns the RID part of this AID.
     */
    public byte[] getRid();

    /**
     * Returns true if the given AID has an identical AID part as this AID.
     */
    public boolean aidEquals(IAID aid);

    /**
     * Returns true if the given AID has an identical RID part as this AID.
     */
    public boolean ridEquals(IAID aid);

    /**
     * Implementations are expected to keep equals consistent with aidEquals, so AIDs can serve as
     * map keys.
     */
    public boolean equals(Object obj); 

    /**
     * Returns the standard String representation of the AID.
     */
    public String getString();

   
    /**
     * Returns a human-readable String representation of the AID.
     */
    public String toString(int baseCode);
}
