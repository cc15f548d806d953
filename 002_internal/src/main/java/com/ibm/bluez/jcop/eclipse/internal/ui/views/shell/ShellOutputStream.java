/*
 * Collects the bytes written to it in a 1024-byte buffer and hands them to the shell view as text
 * whenever the buffer fills or flush is called. Once the stream is closed, writes and flushes
 * throw IOException, and further closes are ignored.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.views.shell;

import java.io.IOException;
import java.io.OutputStream;

public class ShellOutputStream extends OutputStream {

	private ShellView sv;
	private boolean closed;
	private byte[] intbuf;
	private int intbuf_off;
	private int intbuf_left;
	
	public ShellOutputStream(ShellView sv) {
		this.sv = sv;
		closed = false;
		intbuf = new byte[1024];
		intbuf_left = intbuf.length;
		intbuf_off = 0;
	}

	public void write(int b) throws IOException {
		write(new byte[] { (byte)b });
	}

	public void write(byte b[]) throws IOException {
		write(b, 0, b.length);
	}

	public void write(byte b[], int off, int len) throws IOException {
		if (closed)
			throw new IOException();
		while (len > 0) {
			// A large write is split to fit the free space. For example, 1500 bytes sent to an
			// empty buffer: 1024 are copied and sent, and the other 476 wait for the next fill or
			// flush.
			int n = Math.min(intbuf_left, len);
			int_write(b, off, n);
			len -= n;
			off += n;
		}
	}
	
	private void int_write(byte[] cbuf, int off, int len) {
		System.arraycopy(cbuf, off, this.intbuf, this.intbuf_off, len);
		intbuf_left -= len;
		intbuf_off += len;

		if (intbuf_left <= 0) write_out();	
	}

	private void write_out() {
		// The bytes become text in the platform's default charset, and the buffer is then emptied
		// for reuse.
		String chunk = new String(intbuf, 0, intbuf_off);
		intbuf_left = intbuf.length;
		intbuf_off = 0;
		sv.append(chunk, ShellView.DEFAULT);
	}

	public void close() throws IOException {
		if (closed)
			return;
		flush();
		closed = true;
	}

	public void flush() throws IOException {
		if (closed)
			throw new IOException();
		write_out();
	}
		
	
}
