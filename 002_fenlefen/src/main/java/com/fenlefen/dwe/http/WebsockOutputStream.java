package com.fenlefen.dwe.http;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

/**
 * Buffers up to SIZE bytes and emits each full buffer as one WebSocket frame. Only the first frame
 * carries the given opcode, and later ones are continuations.
 */
public class WebsockOutputStream extends FilterOutputStream {

	
	/**
	 * first form of frame sent is as designated at creation
	 * scaling up to continuation for rest of f frame.
	 * 
	 */
	

	private enum Opcode {
		Continuation(0),
		Text(1),
		Binary(2),
		ReservedNonCtl3(3),
		ReservedNonCtl4(4),
		ReservedNonCtl5(5),
		ReservedNonCtl6(6),
		ReservedNonCtl7(7),
		Close(8),
		Ping(9),
		Pong(10),
		Undefined(-1),
		;
		
		int value;
		
		Opcode(int value){
			this.value = value;
		}
		
		/**
		 * Values outside 0 to 10 map to Undefined.
		 */
		static Opcode getOpcode(int value) {
			switch(value) {
			case 0 : return Continuation;
			case 1 : return Text;
			case 2 : return Binary;
			case 3 : return ReservedNonCtl3;
			case 4 : return ReservedNonCtl4;
			case 5 : return ReservedNonCtl5;
			case 6 : return ReservedNonCtl6;
			case 7 : return ReservedNonCtl7;
			case 8 : return Close;
			case 9 : return Ping;
			case 10 : return Pong;
			default:
				return Undefined;
			}
			
		}
	}

	private boolean first = true;
	private final boolean mask;
	SecureRandom rand = new SecureRandom();
	private static final int SIZE = 1024; 
	

	byte[] buffer = new byte[SIZE];
	int off = 0;

	Opcode opcode;
	
	public WebsockOutputStream(boolean mask, OutputStream ds, int opcode) {
		super(ds);
		this.mask = mask;
		this.opcode = Opcode.getOpcode(opcode);
	}
	

	@Override
	public void write(int b) throws IOException {
		// A full buffer is sent as a non-final frame before the new byte is stored, so off stays
		// within 0 to SIZE.
		if (off == SIZE)
			sync(false);
		buffer[off++] = (byte)b;
	}

    @Override
    public void write(byte[] b) throws IOException {
            write(b, 0, b.length);
    }
	
	private void sync(boolean eom) throws IOException {

		//if off is SIZE then einther more data coming or we are just larger than
		//sie bytes
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		// FIN_RSLT_OPCODE
		byte b = 0;
		// The FIN bit is set only by close, so only the last frame ends the message.
		if (eom)
			b |= 0x80;
		Opcode code = first ? opcode : Opcode.Continuation;
		b |= code.value;
		bos.write(b);
		
		// MASK_NBYTES
		b = mask ? (byte)0x80 : 0;
		//
		//Extended payload length is in a network byte order, which is big-endian.
		//e.g. if the extended payload length is 1000000000 (0x3B9ACA00), then its network byte order is 0x00 0x00 0x00 0x00 0x3B 0x9A 0xCA 0x00
		//
		if (off > 0xffff) {
			// extra length bytes
			bos.write(0x7f | b);
			// 64 bit length
			for (int i = 8; i-- > 0;) 
				bos.write((off >> (i * 8)) & 0xff);
		} else if (off > 0x7d) {
			// extra length bytes
			bos.write(0x7e | b);
			//lsb for extended length (64 bit needed only
			bos.write((off >> 8) & 0xff);
			// Payloads of 126 to 65535 bytes use marker 0x7e and a 2-byte big-endian length. For
			// example, off = 1024 gives 0x7e, 0x04, 0x00. Payloads up to 125 bytes fit in the
			// length byte itself.
			bos.write(off & 0xff);
		} else
			bos.write(off | b);

		// apply mask
		if (mask) {
			// A fresh random 4-byte key for each frame. Payload byte i is XORed with key[i % 4].
			byte[] key = new byte[4];
			rand.nextBytes(key);
			bos.write(key);
			for (int i = 0; i < off; i++)
				bos.write(buffer[i] ^ key[i % 4]);
		} else
			bos.write(buffer, 0, off);
		off = 0;

		byte[] bytes = bos.toByteArray();
		// After the first frame is sent, later frames use the Continuation opcode.
		first = false;
		out.write(bytes, 0, bytes.length);
	}

	public void write(byte[] b, int offset, int len) throws IOException {
		while (len != 0) {
			if (off == SIZE)
				sync(false);
			// Copies at most the free space left in the buffer, so a long array is split across
			// several frames.
			int chunk = Math.min(len, SIZE - off);
			System.arraycopy(b, offset, buffer, off, chunk);
			offset += chunk;
			len -= chunk;
			off += chunk;
		}
	}


	@Override
	public void flush() throws IOException
	{
 	   if(closed)
 	   	return;
	   // Always emits a non-final frame, even one with an empty payload when nothing is buffered.
	   sync(false);
	   super.flush();
	}

	private boolean closed = false;
	
	@Override
	public void close() throws IOException
	{
		// A second close is a no-op, and so is any flush after close.
		if(!closed) {
			closed = true;
			sync(true);
			super.close();
		}
	}
}
