package com.fenlefen.dwe.http;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

/**
 * Buffers up to SIZE bytes and emits each buffer as one WebSocket frame. The first frame is Text,
 * later frames are Continuation, and only close sets FIN.
 */
public class WebsockOutputStream extends FilterOutputStream {
	
	private long cookie;
	private boolean first = true;
	private final boolean mask;
	Random rand = new Random();
	
	private static enum Opcode
	{
		Continuation(0),
		Text(1),
		Binary(2),
		Close(8),
		Ping(9),
		Pong(10);
		
		Opcode(int value) {
			this.value = value;
		}
		
		int value;
	}

	/*
	bit 0 - FIN
	bit 1,2,3 - RSV
	bits 4-7 OPcode

	bit 8 - mask (0=no mask')
	7 bits when used length <= 125
	7 bits set to 126, then next 2 bytes its the length
	7 bits set to 127, then next 8 bytes are the length



	if mask bit set, there is a 32bit mask key after length.

	then the payload.
	*/
	private final static int SIZE = 1024;
	
	byte[] buffer = new byte[SIZE];
	int off = 0;
	
	@Override
	public void write(int b) throws IOException
	{		
		// A full buffer is sent as a non-final frame before the byte is added, so off never
		// exceeds SIZE.
		if ( off == SIZE)
			sync(false);
		
		buffer[off++] = (byte)b;		
	}
	
	@Override
	public void write(byte[] b) throws IOException
	{
		write(b, 0, b.length);
	}

	private void sync(boolean eom) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int b = 0;
		if ( eom )
			b |= 0x80;
		
		Opcode code = first ? Opcode.Text : Opcode.Continuation;
		b |= code.value;
		bos.write(b);

// Payload Length:  7 bits, 7+16 bits, or 7+64 bits

// If 0-125, that is the payload length.

// If 126, the following 2 bytes interpreted as a 16 bit unsigned integer are the payload length.

// If 127, the following 8 bytes interpreted as a 64-bit unsigned integer (the most significant bit MUST be 0) are the payload length.
		
		b = 0;
		if ( mask ) // set the mask bit
			b = 0x80;
		
		if ( off > 65535 )
		{
			bos.write(0x7f | b);
			for (int i = 8; i-- > 0 ; )
				bos.write(off >> (i*8) & 0xff);
		}
		else
		if ( off > 125 )
		{
			bos.write(0x7e | b);
			bos.write((off >> 8) & 0xff);
			bos.write(off & 0xff);
		}
		else
			bos.write(off | b);

		// A fresh random 4-byte key is written after the length. Payload byte i is XORed with
		// key[i % 4].
		if ( mask ) {
			byte[] key = new byte[4];
			rand.nextBytes(key);
			bos.write(key);
			for(int i=0; i < off; i++) {
				bos.write(buffer[i] ^ key[i%4]);
			}
		} else
			bos.write(buffer, 0, off);
			
		off = 0;

		// convert the entire message into a byte array
		byte[] bytes = bos.toByteArray();
		first = false;
		
		out.write(bytes, 0, bytes.length);
	}

	@Override
	public void write(byte[] data, int ofs, int len) throws IOException {
		while ( len != 0 )
		{
			if ( off == SIZE)
				sync(false);
			
			int chunk = Math.min(len, SIZE-off);
			
			System.arraycopy(data, ofs, buffer, off, chunk);
			ofs+=chunk;
			len-=chunk;
			off+=chunk;
		}	
	}
	
	@Override
	public void flush() throws IOException {
		if ( closed )
			return;
		
		// Each flush emits a non-final frame, which is empty when nothing is buffered.
		sync(false);
		super.flush();
	}
	
	public WebsockOutputStream(boolean mask, OutputStream ds) {
		super(ds);
		this.mask = mask;
	}

	
	private boolean closed = false;
	
	@Override
	public void close() throws IOException
	{
		// Only the first close sends the final FIN frame, which may be empty, and closes the
		// underlying stream.
		if ( !closed )
		{
			closed = true;
			sync(true);
			super.close();
		}
	}

}
