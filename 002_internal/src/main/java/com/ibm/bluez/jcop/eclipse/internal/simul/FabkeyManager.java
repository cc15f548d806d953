package com.ibm.bluez.jcop.eclipse.internal.simul;

import com.ibm.jc.adr.AdressHelper;
import com.ibm.jc.adr.AdressList;
import com.ibm.jc.adr.AdressListEntry;
import com.ibm.jc.image.DecryptImage;
import com.ibm.jc.image.EncryptImage;
import com.ibm.jc.image.FabkeyHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Class that does all FABKEY stuff like reading FABKEY file, decrypting it
 * and make data available by reading and writting methods. The meaning of data
 * is described by a list of AdressListEntry objects. The comlete data areas of
 * the FABKEY (decrypted) are accessible as string buffer.
 */
public class FabkeyManager {
    private String fabkeyFilename;
    private String adressFilename;
    private String baseAdress;
    private String targetName;
    private String targetVersion;
    private String maskId;
    private StringBuffer fabkeyArea;
    private byte[] fabBuffer;
    private AdressList adrList;
    private String fabfile_suffix;

    public FabkeyManager(String fabkeyFilename, String adressFilename, String fabfile_suffix) {
        this.fabkeyFilename = fabkeyFilename;
        this.adressFilename = adressFilename;
        this.fabfile_suffix = fabfile_suffix;
    }

    /**
     * Initialize fabkey / encryption data by
     * * reading the data file
     * * decrypt fabkey
     * * read address ile
     * @throws Exception
     */
    public void initialize() throws Exception {
        decryptFabkey();

        // When decryption yields null, every derived field stays null, so getFabkeyArea, readData
        // and writeData would then throw a NullPointerException.
        if (fabBuffer != null) {
            HashMap target = FabkeyHelper.readFileHeader(fabBuffer);

            // Each header value that is missing falls back to a fixed default, so later steps and
            // saving always get a non-null string.
            this.baseAdress = (String)target.get("HAL_FABKEY");
            if (baseAdress == null)
                baseAdress = "0xC00000";

            this.targetName = (String)target.get("TARGET_NAME");
            if (targetName == null)
                targetName = "SmartMX";

            this.targetVersion = (String)target.get("TARGET_VERSION");
            if (targetVersion == null)
                targetVersion = "generic";

            this.maskId = (String)target.get("MASK_ID");
            if (maskId == null)
                maskId = "39";

            // get original fabkey area in String representation
            fabkeyArea = FabkeyHelper.readFabkeyArea(fabBuffer);
            // initialze adress list
            adrList = AdressHelper.readAdressFile(adressFilename, baseAdress);
        }
    }

    /**
     * Reads the encrypted file and decrypt it
     * @throws Exception
     */
    private void decryptFabkey() throws Exception {
        InputStream in = new FileInputStream(fabkeyFilename);
        fabBuffer = DecryptImage.decrypt(in);
        // The stream is closed only when decrypt returns normally; if decrypt throws, it stays
        // open.
        in.close();
    }

    // gettters / setters
    public String getAdressFilename() {
        return adressFilename;
    }


    public String getBaseAdress() {
        return baseAdress;
    }


    public String getFabkeyArea() {
        // Throws NullPointerException if initialize has not run or decryption gave null.
        return fabkeyArea.toString();
    }


    public String getFabkeyFilename() {
        return fabkeyFilename;
    }

    private void setFabkeyFilename(String fabkeyFilename) {
        this.fabkeyFilename = fabkeyFilename;
    }

    /**
     * @return Returns the {@link AdressList} built by reading the
     *       {@link #adressFilename}.
     */
    public AdressList getAdrList() {
        return adrList;
    }

    /**
     * Returns hexadecimal kring representation of the data with indicated by
     * paramater <code>adr</code>.<br>
     * This methods assumes the {@link #fabkeyArea} to be initializes already by
     * {@link #initialize()} which e.g. reads fabkey file.
     * @param adr
     * @return Returns the data a <code>adr</code> in hex string representation.
     */
    public String readData(AdressListEntry adr) {
        // The area holds two hex characters per byte, so offsets and lengths are doubled. Example:
        // offset "0x10" with length 4 gives characters 32 to 40.
        return  fabkeyArea.substring(getStart(adr), getEnd(adr));
    }

    /**
     * Writes <code>String</code> data given by paramter <code>dataText</code>
     * into the memory indeicated by paramater <code>adr</code>.
     * This methods assumes the {@link #fabkeyArea} to be initializes already by
     * {@link #initialize()} which e.g. reads fabkey file.
     * @param adr
     * @param dataText
     */
    public void writeData(AdressListEntry adr, String dataText) {
        // If dataText is longer or shorter than the field, everything after it shifts and all
        // later offsets point at the wrong bytes; callers must pass exactly getLen()*2 characters.
        fabkeyArea.replace(getStart(adr), getEnd(adr), dataText);
    }

    /**
     * @param adr
     * @return Returns field the data end postion for {@link #readData(AdressListEntry)}
     * and {@link #writeData(AdressListEntry, String)}.
     */
    private int getEnd(AdressListEntry adr) {
        return getStart(adr) + ( adr.getLen() * 2 );
    }

    /**
     * @param adr
     * @return Returns the data start postion for {@link #readData(AdressListEntry)}
     * and {@link #writeData(AdressListEntry, String)}.
     */
    private int getStart(AdressListEntry adr) {
        // Integer.decode accepts "0x", "#" and leading-zero octal forms, so "010" is read as 8,
        // not 10. A malformed offset throws NumberFormatException.
        return Integer.decode(adr.getOffset()).intValue() * 2;
    }

    /**
     * Encrypt fabkey and overwrite it.
     * @throws Exception
     */
    public void saveFabdata() throws Exception {
        // always create a new fabfile, if a special suffix is set
        if (fabfile_suffix != null) {
            // This switches fabkeyFilename to the new file first, so the encrypt below writes
            // there and the source file stays as it was.
            createNewFabFile();
        }
        // When no suffix is set, this overwrites the file that initialize read.
        EncryptImage.encrypt(getFabkeyFilename(),
                FabkeyHelper.convertHexString2Byte(fabkeyArea),
                targetName,
                targetVersion,
                maskId);
    }

    /**
     * Creates a new file keeping existing file untouched.
     * @throws IOException
     */
    private void createNewFabFile() throws IOException {
        // first - provide a new name for a new fabkey file
        File origFile = new File(getFabkeyFilename());
        // Uses the canonical path so the new file lands in the same directory as the resolved
        // original.
        String fileName = origFile.getCanonicalPath();
        StringBuffer outputFile = new StringBuffer();
        // Throws StringIndexOutOfBoundsException when the path has no dot; a dot in a directory
        // name with none in the file name cuts the path at that directory.
        outputFile.append(fileName.substring(0, fileName.lastIndexOf(".")));
        outputFile.append(fabfile_suffix);
        outputFile.append(".dat");
        // Each save with a suffix builds the new name from the current name, so repeated saves
        // stack the suffix, for example "fab_x.dat" then "fab_x_x.dat".
        setFabkeyFilename(outputFile.toString());

        // second - create new fabfile with the new name
        origFile = new File(getFabkeyFilename());
        // createNewFile does nothing when the file already exists; the encrypt step then
        // overwrites it.
        origFile.createNewFile();
    }


    /**
     * @return Returns the {@link #maskId}.
     */
    public String getMaskId() {
        return maskId;
    }


    /**
     * @return Returns the {@link #targetName}.
     */
    public String getTargetName() {
        return targetName;
    }


    /**
     * @return Returns the {@link #targetVersion}.
     */
    public String getTargetVersion() {
        return targetVersion;
    }

    /**
     * Sets the base adress of Fabkey data.
     * @param baseAdress The value to store in {@link #baseAdress}.
     */
    public void setBaseAdress(String baseAdress) {
        this.baseAdress = baseAdress;
    }
}
