/*
 * Decodes DIME records from an upstream stream and exposes one record's data, across its chunks,
 * as a plain InputStream. readRecord must run first: it reads the 12-byte header, and
 * RecordDetails then reads the padded options, id and type that follow it. The read methods serve
 * data until the chunk ends, skip its padding, and read the next chunk header while the chunk flag
 * is set.
 */
package com.fenlefen.mime.dime;

import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;

import java.io.IOException;
import java.io.InputStream;

/**
 * DIME Input stream
 */
class DimeInputStream extends InputStream {
	private final InputStream upstream;
	private byte[] header = new byte[12];
	private RecordDetails currentRecord;
	private int dataRemaining = 0;
	private static int unsigned(byte b) {
		// Maps a signed byte to 0..255; for example, -1 becomes 255.
		return (b + 256) % 256; // treat the byte as unsigned
	}

	private byte[] oneByte = new byte[1];

	public DimeInputStream(InputStream upstream) {
		this.upstream = upstream;
	}

	public boolean eom;

	class RecordDetails {
		ContentType contentType;
		String contentId;
		int dimeType;
		int optionsLen;
		int idLen;
		int typeLen;
		int dataLen;
		byte[] options;
		private boolean moreChunks;

		RecordDetails(byte[] header) throws IOException {
			// The top five bits must equal the version value 8, and the low bits carry the flags.
			if ((header[0] & 0xf8) != 8)
				throw new IOException("unsupported DIME version");
			moreChunks = (header[0] & 1) != 0;
			dimeType = header[1] & 0xf0;
			optionsLen = (unsigned(header[2]) << 8) | unsigned(header[3]);
			idLen = (unsigned(header[4]) << 8) | unsigned(header[5]);
			typeLen = (unsigned(header[6]) << 8) | unsigned(header[7]);
			dataLen = (unsigned(header[8]) << 24) | (unsigned(header[9]) << 16)
					| (unsigned(header[10]) << 8) | unsigned(header[11]);
			// A length with its top bit set is negative as an int and is refused.
			if (dataLen < 0)
				throw new IOException("unsupported DIME record data length");
			if (optionsLen != 0) {
				options = readPadded(optionsLen);
			}
			if (idLen != 0) {
				contentId = new String(readPadded(idLen));
			}
			if (typeLen != 0) {
				byte[] bytes = readPadded(typeLen);
				switch (dimeType) {
					case Protocol.TYPE_T_MEDIATYPE:
						contentType = new ContentType(ContentType.Authority.MIME, new String(bytes));
						break;
					case Protocol.TYPE_T_ABSURI:
						contentType = new ContentType(ContentType.Authority.URI, new String(bytes));
						break;
					// Other type formats fall back to octet stream, and with no type bytes
					// contentType stays null.
					default:
						contentType = Body.CT_APP_OCTET_STREAM;
						break;
				}
			}
		}
	}

	public RecordDetails readRecord() throws IOException {
		for (int i = 0; i < 12;) {
			int rc = upstream.read(header, i, 12 - i);
			if (rc <= 0) {
				throw new IOException("short read for DIME record");
			}
			i += rc;
		}

		currentRecord = new RecordDetails(header);
		dataRemaining = currentRecord.dataLen;
		// This is set from every header read, so after chunk headers it reflects the last chunk.
		eom = (header[0] & Protocol.ME) != 0;
		return currentRecord;
	}

	public int read() throws IOException {
		if (read(oneByte) == -1)
			return -1;
		return (oneByte[0] + 256) % 256;
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		while (dataRemaining == 0) { // next record
			// Skips the padding after the finished chunk; for example, 10 data bytes leave 2 pad
			// bytes. Zeroing dataLen stops a repeat call from skipping again.
			int i = currentRecord.dataLen % 4;
			currentRecord.dataLen = 0;
			if (i != 0) {
				skipFully(4 - i);
			}
			if (!currentRecord.moreChunks)
				return -1;
			readRecord();
		}
		int rc = upstream.read(buffer, offset, Math.min(length, dataRemaining));
		if (rc > 0)
			dataRemaining -= rc;
		return rc;
	}

	private byte[] readPadded(int len) throws IOException {
		byte[] data = new byte[len];
		for (int i = 0; i < len;) {
			int rc = upstream.read(data, i, len - i);
			if (rc <= 0) {
				throw new IOException("end of input reading padded block of size " + len);
			}
			i += rc;
		}
		if (len % 4 != 0) {
			skipFully(4 - (len % 4));
		}
		return data;
	}

	private void skipFully(long n) throws IOException {
		while (n > 0) {
			long s = upstream.skip(n);
			// When skip makes no progress, one byte is read instead, and end of input ends the
			// skip quietly.
			if (s <= 0) {
				if (upstream.read() < 0)
					return;
				s = 1;
			}
			n -= s;
		}
	}
}
