package com.fenlefen.mime.dime;

import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;

import java.io.IOException;
import java.io.OutputStream;

/**
 * DIME Output Stream
 */
class DimeOutputStream extends OutputStream {
	private byte[] type = null;
	private byte[] id = null;
	private OutputStream downstream;
	private byte[] oneByte = new byte[1];
	private static final byte[] zeroes = new byte[4];
	private byte[] header = new byte[12];

	public DimeOutputStream(OutputStream os) {
		this.downstream = os;

		header[0] = Protocol.VERSION | Protocol.MB;
	}
	@Override
	public void write(int bytev) throws IOException {
		oneByte[0] = (byte)bytev;
		write(oneByte);
	}

	@Override
	public void write(byte[] bytes) throws IOException {
		write(bytes,0,bytes.length);
	}
	
	private void writePadded(byte[] bytes, int off, int length) throws IOException {
		downstream.write(bytes,off,length);
		if (length%4 != 0) {
			downstream.write(zeroes, 0, 4 - (length%4));
		}
	}
	
	private void writePadded(byte[] bytes) throws IOException {
		writePadded(bytes, 0, bytes.length);
	}
	
	@Override
	public void write(byte[] bytes, int off, int len) throws IOException {
		// fill data length field of header
		header[8] = (byte)(len >> 24);
		header[9] = (byte)(len >> 16);
		header[10] = (byte)(len >> 8);
		header[11] = (byte)len;
		
		// write header
		downstream.write(header);
		// now write id
		if (id != null) {
			writePadded(id);
			id = null;
		}
		// now write type
		if (type != null) {
			writePadded(type);
			type = null;
		}
		// finally write bytes
		writePadded(bytes,off,len);

		//
		// now reset the header back for subsequent records
		//
		
		// clear begin flag for subsequent records
		header[0] &= ~Protocol.MB;
		
		// now clear id & type header fields (offsets from begin field in header)
		for (int i=1; i < 8; ++i) {
			header[i] = 0;
		}
	}
	

	void writeBody(Body body, boolean isLast) throws IOException {
		header[0] |= Protocol.CF;

		String s = body.getHeaders().getHeader("Content-Id");
		if (s != null) {

			id = s.getBytes();
			header[4] = (byte) (id.length >> 8);
			header[5] = (byte) (id.length & 0xff);

		} else {
			id = null;
			header[5] = header[4] = 0;
		}

		ContentType ct = body.getContentType();
		if (ct != null) {
			type = ct.getType().getBytes();

			switch (ct.getAuthority()) {
				case URI:
					header[1] = Protocol.TYPE_T_ABSURI;
					break;
				case MIME:
					header[1] = Protocol.TYPE_T_MEDIATYPE;
					break;
				default:
					break;
			}
			header[6] = (byte) (type.length >> 8);
			header[7] = (byte) (type.length & 0xff);
		} else {
			type = null;
			header[1] = Protocol.TYPE_T_NONE;
			header[7] = header[6] = 0;
		}
		
		// write the body content.  data length field is filled in by write()
		body.write(this, 0);
		
		// now clear the CF bit for the subsequent records. (id & type will have already been reset by write())
		header[0] &= ~Protocol.CF;

		// now set ME bit for the final record
		if(isLast) {
			header[0] |= Protocol.ME;
		}
		
		// now send a zero-length chunk to complete the dime record
		write(zeroes,0,0);
	}
}
