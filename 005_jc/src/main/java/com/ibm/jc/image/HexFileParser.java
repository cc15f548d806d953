/*
 * Decodes Intel hex text, one record per line, into a flat byte image of at most two 64 KB
 * segments. parseFile reads each record's length, address, type and data and checks its checksum,
 * then dispatches it. Data records are copied into the current segment buffer, type-4 records open
 * a new buffer when the segment bit changes, and the EOF record stores the buffer. The handlers
 * share code, segment, segnum and maxAddress, and a final pass joins the stored buffers into one
 * array.
 */
package com.ibm.jc.image;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class HexFileParser {
    // constants for address range
    public static final int   MAX_SEG_LENGTH = (1 << 16);
    public static final int   MAX_SEG_NUM = 2;
    /**
     * Caps the segment index times 64 KB plus a record's end address, which leaves room for 0x2000
     * bytes in the second segment.
     */
    public static final int   MAX_ADR = 0x12000;

    public static final int RADIX = 16;
    
    // constants for intel hex file blocks
    public static final byte DATA_RECORD         = 0x0;
    public static final byte EOF_RECORD          = 0x1;
    
    public static final int REC_TYPE_DATA         = 0;
    public static final int REC_TYPE_EOF          = 1;
    public static final int REC_TYPE_SEGM         = 4;
    /**
     * Characters 0 to 8 hold the start mark, a two-digit length, a four-digit address and a
     * two-digit type.
     */
    public static final int DATA_START_POS        =  9; // starting position of data bytes in a record
    
    private static boolean DEBUG = false;
    
    static {
        if (System.getProperty("DEBUG")!=null) {
            DEBUG = true;
        }
    }
    
    private BufferedReader br;
    /**
     * Holds the filled segment buffers in the order their type-4 records opened them, and segnum
     * counts how many are filled.
     */
    private byte[] code [] = new byte[MAX_SEG_NUM][];
    /**
     * Data records are written into this buffer. It stays null until the first type-4 record, so
     * data can only come after one, because copying into a null buffer throws.
     */
    private byte[] segment = null;
    /**
     * Holds the low bit of the last type-4 record's second byte. A record with a different bit
     * starts a new segment, and one with the same bit keeps writing into the current one.
     */
    private byte lastSegment;
    private int segnum = 0;
    /**
     * Highest start address of a data record in the current segment. It is reset when a segment
     * opens and grows by the last record's length at EOF, and it sets how many bytes of the last
     * segment are returned.
     */
    private int maxAddress = 0;
    private boolean firstSegment = true;

    public HexFileParser(File file) throws FileNotFoundException{
        if (file==null) {
            throw new NullPointerException("File is null");
        } 
        br = new BufferedReader(new FileReader(file));
    }
    public HexFileParser(InputStream in) throws FileNotFoundException{
        br = new BufferedReader(new InputStreamReader(in));
    }
    
    /**
     * Reads to the end of input, so lines after the EOF record are still parsed, and each line
     * must be a full record because a shorter one makes substring throw. Bad checksums and
     * out-of-range addresses raise IllegalArgumentException naming the 1-based record number.
     */
    public byte[] parseFile() throws IOException{
        int dataLength = 0;
        int address = 0;
        int recordType = 0;
        byte data[] = null; 
        int recordLength = 0;
        int lastRecordLength = 0;
        String record;
        int pos = 0;
        int idx = 0;
        int lastDataIdx = 0;
        int recordNum = 0;
        
        firstSegment = true;

        while((record = br.readLine()) != null){
            recordNum++;
            recordLength = record.length();
            dataLength = Integer.parseInt(record.substring(1,3), RADIX);
            data = new byte[dataLength];
            // Index just past the data. A length of 0x10 puts the data at characters 9 to 40 and
            // this index at 41, where the checksum pair starts.
            lastDataIdx = 2*dataLength + DATA_START_POS;
            address = Integer.parseInt(record.substring(3,7), RADIX); 
            recordType = Integer.parseInt(record.substring(7,9), RADIX);
            if (DEBUG) {
                handleDebug(recordNum, recordType, recordLength, dataLength, address);
                
            }
            // Example: address 0xFFF8 with 16 bytes ends at 0x10008, past 0x10000, so the record
            // is rejected before any copy.
            if (address + dataLength > MAX_SEG_LENGTH) {
                throw new IllegalArgumentException("Invalid address " + address + " in record " + recordNum);
            }
            for(pos=DATA_START_POS, idx=0; pos<lastDataIdx; pos+=2){
                data[idx++] = (byte)Integer.parseInt(record.substring(pos, pos+2), RADIX);
            }
            if (!computeChecksum(record, recordLength, data, dataLength)) {
                throw new IllegalArgumentException("Invalid checksum in record " + recordNum);    
            }
            switch(recordType){
            case REC_TYPE_DATA: 
                handleData(data, dataLength, address);
                // Kept so that the EOF record can add the length of the last data record to
                // maxAddress.
                lastRecordLength = dataLength;
                break;
            case REC_TYPE_EOF: 
                handleLastSegment();
                // maxAddress holds a start address, so adding the length of the data record read
                // last gives the image end when that record is also the highest-addressed one.
                maxAddress += lastRecordLength;
                break;
            case REC_TYPE_SEGM:
                handleSegment(data);
                break;
            default:
                // other record types are ignored
                break;
            }
        }
        int len;
        // With two segments, the first is returned whole and the second is cut to maxAddress, e.g.
        // maxAddress 0x2000 gives 0x10000 + 0x2000 = 0x12000 bytes.
        if (segnum > 1) {
            len = maxAddress + MAX_SEG_LENGTH;
        } else {
            len = maxAddress;
        }
        // With no stored segment nothing is copied, which leaves maxAddress zero bytes.
        byte ans[] = new byte[len];
        for (int i=0; i<segnum; i++) {
            if ((segnum > 1) && (i == 0)) {
                len = MAX_SEG_LENGTH;
            } else {
                len = maxAddress;
            }
            System.arraycopy(code[i], 0, ans, i*MAX_SEG_LENGTH, len);
        }
        return ans;
        
    }
    /**
     * Runs both when a new segment opens and at EOF, and the null check stops the first type-4
     * record from filling a slot with nothing.
     */
    private void handleLastSegment() {
        if (segment != null) {
            code[segnum++] = segment;
        }
    }
    
    /**
     * Writes at the record's 16-bit address in the current buffer. adr32 adds 64 KB for each
     * stored segment, which equals the open segment's index: segnum 1, address 0x1FF0 and 16 bytes
     * give 0x12000, which is allowed, while 17 bytes are rejected.
     */
    private void handleData(byte[] data, int dataLength, int address) {
        System.arraycopy(data, 0, segment, address, dataLength);
        int adr32 = segnum*MAX_SEG_LENGTH + address + dataLength;
        if (address > maxAddress) {
            maxAddress = address;
        }
        if (adr32 > MAX_ADR) {
            throw new IllegalArgumentException("Invalid adress: "+adr32+" - exceeds " + MAX_ADR);
        }
    }
    
    /**
     * Needs exactly two data bytes with the first one zero, and uses only bit 0 of the second to
     * pick the segment. Repeating a record with the same bit keeps the current buffer.
     */
    private void handleSegment(byte[] data) {
    	if (data.length!=2) {
    		throw new IllegalArgumentException("Invalid segment adress length - must be 2!!");
    	}
    	if (data[0]!=0) {
    		throw new IllegalArgumentException("Invalid segment adress byte[0] - must be 0x00 !!");
    	}
    	byte segmentFlag = (byte) (data[1] & 0x01);
    	if ((segmentFlag!=0x00) && (segmentFlag!=0x01))  {
    		throw new IllegalArgumentException("Invalid segment adress byte[1] - must be 0xX0 or 0xX1 !!");
    	} 
    	if (firstSegment || segmentFlag!=lastSegment) {
    		firstSegment = false;
    		lastSegment = segmentFlag;
        	handleLastSegment();
    		// This check runs after storing, so opening a third segment is refused once two
    		// buffers are held.
    		if (segnum>=MAX_SEG_NUM) {
    			throw new IllegalArgumentException("Invalid new segment " + (segnum+1) + " - max. is "+MAX_SEG_NUM);
    		}
            segment = new byte[MAX_SEG_LENGTH];
            maxAddress = 1;
    	}
    }
    
    // return true if checksum is valid
    private boolean computeChecksum(String record, int recordLength, byte data[], int dataLength) {
        byte[] hexVals = null;
        int sum = 0;
        byte checksum = 0x0;
        int pos;
        int idx;

        hexVals = new byte[recordLength / 2];
        
        sum =0;
        for (pos=1, idx=0; pos<recordLength-2; pos+=2, idx++) {
            hexVals[idx] = (byte)Integer.parseInt(record.substring(pos, pos+2), RADIX);	
            sum += hexVals[idx];
        }
        
        byte computedChecksum;
        computedChecksum = (byte) ((sum%256)*0xFF);
        
        checksum = (byte) Integer.parseInt(
                record.substring(recordLength - 2, recordLength), RADIX);
        if (DEBUG) {
            System.out.println("Data: ");
            // Prints the data bytes as signed values and breaks the line after indices 5, 10, 15
            // and so on.
            for (pos=0; pos<dataLength; pos++) {
                System.out.print(data[pos]+"\t");
                if (pos !=0 && pos%5 == 0) {
                    System.out.println();
                }
            }
            if (pos%5 != 1) {
                System.out.println();
            }
            System.out.println("Computed checksum: " + computedChecksum);
            System.out.println("Checksum: " + checksum);
        }
        return (computedChecksum == checksum);
    }
    
    private void  handleDebug(int recordNum, int recordType, int recordLength, int dataLength, int address) {
        // for debugging
        System.out.println("\n********************Record "+(recordNum));
        System.out.println("Record Type " + recordType);
        System.out.println("Record Len: " + recordLength);
        System.out.println("Data Length: " + dataLength);
        System.out.println("Address: " + address);
            
    }
    /**
     * Dumps the image in rows of eight uppercase hex bytes, each row led by C and a five-digit
     * zero-padded address, e.g. "C00010: " for index 0x10. Any exception is printed, not rethrown.
     */
    public static void main(String[] args) {
        try {
            File inputFile = new File(args[0]);
            HexFileParser parser = new HexFileParser(inputFile);
            byte bytes[] = parser.parseFile();
            
            for (int i=0; i<bytes.length; i++) {
                if (i%8 == 0) { // line based output
                    System.out.println();
                    System.out.print("C");
                    String addressText = Integer.toHexString(i);
                    addressText = addressText.toUpperCase();
                    int l = addressText.length();
                    for (int j=l; j<5; j++) {
                        System.out.print("0");
                    }
                    System.out.print(addressText);
                    System.out.print(": ");
                }
                // Masking with 0xff prints bytes of 0x80 and above as two digits rather than as a
                // sign-extended int.
                String s = Integer.toHexString(bytes[i]&0xff).toUpperCase();
                if (s.length()==1) {
                    System.out.print("0");
                }
                System.out.print(s+" ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
