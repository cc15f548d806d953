/*
 * Wraps another stream and keeps a running total of bytes returned by its reads, readable through
 * getCounter. mark saves the count and reset restores it, so the total follows the wrapped stream
 * when it rewinds. readMSBF and readFully read through this class's own read methods, so the bytes
 * they use are counted too.
 */
package com.ibm.bluez.jcop.eclipse.internal.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends InputStream {
    
    private InputStream in;
    private long counter;
    private long mark;

    public CountingInputStream(InputStream in){
        this.in = in;
        counter = 0;
    }
    
    public long getCounter(){
        return counter;
    }
    
    public int read() throws IOException {
        int b = in.read();
        if (b != -1)
            counter++;
        return b;
    }
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b,off,len);
        // The -1 end-of-stream result must not be added to the count.
        if (n != -1){
            counter += n;
        }
        return n;
    }

    public synchronized void mark(int readlimit) {
        in.mark(readlimit);
        mark = counter;
    }
    public boolean markSupported() {
        return in.markSupported();
    }
    public synchronized void reset() throws IOException {
        in.reset();
        counter = mark;
    }

    public long skip(long n) throws IOException {
        // super.skip reads through read(byte[],int,int), which already counts the bytes
        return super.skip(n);
    }
    public int available() throws IOException {
        return super.available();
    }
    public void close() throws IOException {
        in.close();
    }
    
    public int readMSBF(int nb) throws IOException {
        int n,v;
        for (v=0; nb-- > 0;){
            if ((n=read())==-1) throw new EOFException();
            // For nb=2 and bytes 0x12 then 0x34 the result is 0x1234; with nb above four, the
            // earliest bytes are shifted out of the int.
            v <<= 8;
            v  += n;
        }
        return v;
    }
    
    public void readFully(byte[] b) throws IOException {
        int n;
        for (int l = b.length, o = 0; l > 0;) {
            n = read(b, o, l);
            // If the stream ends before b is full, this throws, and the bytes already read stay
            // counted.
            if (n == -1) throw new EOFException();
            l -= n;
            o += n;
        }
    }
}
