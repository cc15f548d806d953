/*
 * OutputStream that buffers bytes in a 1024-byte array and appends them to the ShellView as text
 * whenever the buffer fills or flush is called. After close, both writes and flush throw
 * IOException.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.views.shell;

import java.io.IOException;
import java.io.OutputStream;

public class ShellOutputStream extends OutputStream
{
	private ShellView sv;
	private boolean closed;
	private byte[] intbuf;
	private int intbuf_off, intbuf_left;

	public ShellOutputStream(ShellView sv)
	{
		this.sv = sv;
		closed = false;
		intbuf = new byte[1024];
		intbuf_left = intbuf.length;
		intbuf_off = 0;
	}

    public void write(int b) throws IOException
    {
	    write(new byte[] {(byte) b});
    }

    public void write(byte[] b) throws IOException
    {
	    write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
		if (closed)
			throw new IOException();
		
    	while (len > 0)
    	{
    		// Copies at most what fits in the buffer: writing 1500 bytes into an empty buffer
    		// sends 1024 out at once and keeps 476 until the next fill or flush.
    		int n = Math.min(intbuf_left, len);
    		int_write(b, off, n);
    		len -= n;
    		off += n;
    	}
    }

	private void int_write(byte[] cbuf, int off, int len)
	{
		System.arraycopy(cbuf, off, intbuf, intbuf_off, len);
		intbuf_left -= len;
	
		intbuf_off += len;
		if (intbuf_left <= 0)
			write_out();
	}
	
	private void write_out()
	{
		String chunk = new String(intbuf, 0, intbuf_off);
		intbuf_left = intbuf.length;
		intbuf_off = 0;
		sv.append(chunk, ShellView.DEFAULT);
	}

	public void close() throws IOException
	{
		if (closed)
			return;
		
		// flush runs before closed is set, because flush refuses to run once the stream is closed.
		flush();
		closed = true;
	}
    
	public void flush() throws IOException
	{
		if (closed)
			throw new IOException();
		write_out();
	}
}
