/*
 * Treats a zip archive as a compound body. Parsing turns each file entry into a buffered part
 * named after the entry, and writing packs each part back into a zip entry. The zip input stream
 * is kept once parsing starts, and contentAvailable checks for it along with the absence of a
 * source.
 */
package com.fenlefen.mime.zip;

import com.fenlefen.common.util.ByteCounterOutputStream;
import com.fenlefen.common.util.FileUtil;
import com.fenlefen.dwe.ContentSource;
import com.fenlefen.dwe.InputStreamContentSource;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.BodyFactory;
import com.fenlefen.mime.CompoundBody;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.system.MimeType;
import com.fenlefen.system.Util;
import com.fenlefen.trace.Trace;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipPart extends CompoundBody {
	private ZipInputStream zipInputStream;

	private static final boolean EXTRACT_ZIP = false;
	
	public static class Factory implements BodyFactory {
		public Body createBodypart(HeaderSet headerSet, ContentType contentType) {
			return new ZipPart(headerSet, contentType);
		}
	}

	public ZipPart(HeaderSet bodyHeaders, ContentType contentType) {
		super(bodyHeaders, contentType);
	}

	public boolean contentAvailable() {
		return zipInputStream != null || getSource() == null;
	}

	protected void parse(InputStream input) throws IOException {
		zipInputStream = new ZipInputStream(input);
		String startId = null;
		for (ZipEntry ze = null; (ze = zipInputStream.getNextEntry()) != null; ) {
			if (ze.isDirectory()) {
				// discard any data of a directory entry
				ByteCounterOutputStream nooutput = new ByteCounterOutputStream();
				// Directory data is drained into a byte counter so the stream moves on to the next
				// entry.
				Util.relay(zipInputStream, nooutput);
			} else {
				HeaderSet headers = new HeaderSet();
				Body part;
				headers.addHeader("Content-ID", ze.getName());
				String ext = FileUtil.getExtension(ze.getName());
				ContentType partCt = MimeType.typeForExtension("." + ext);
				
				Trace.debug ("zip entry: " + ze.getName() + ", extension: " + ext + ", content type: " + partCt.toString());
				InputStream dontclose = new FilterInputStream(zipInputStream) {
					public void close() throws IOException {
						// do nothing: the zip stream must stay open for later entries
					}
				};
				ContentSource partSource = new InputStreamContentSource(dontclose);
				// Buffering copies the entry's bytes now, before getNextEntry moves the shared
				// stream on.
				partSource.buffer();
				part = Body.create(headers, partCt, partSource);
				addPart(part);
				// The first entry whose extension is exactly "xml" becomes the start part, and
				// later xml entries do not replace it.
				if (startId == null && ext.equals("xml")) {
					startId = ze.getName();
					Trace.debug ("using " + startId + " as start part");
					setStartPartID (startId);
				}
			}
		}

	}

	public void writeContent(OutputStream os, int flags)
			throws IOException {
		ZipOutputStream zos = new ZipOutputStream(os);
		int partno = 0;
		for (Body part : getParts()) {
			++partno;
			String cid = part.getHeaders().getHeader("Content-Id");
			if (null == cid) {
				ContentType type = (ContentType) part.getHeaders().getParsed(
						ContentType.parser);
				String extn = MimeType.extensionForMime(type.getType());
				if (null == extn)
					extn = ".dat";
				// Unnamed parts get a numbered name; for example, the third part with an unknown
				// type becomes Part-3.dat. The name is also stored back into the part's headers.
				cid = "Part-" + partno + extn;
				part.getHeaders().setHeader("Content-Id", cid);
			}
			ZipEntry ent = new ZipEntry(cid);
			zos.putNextEntry(ent);
			part.write(zos, flags | Body.WRITE_NO_CTE);
			zos.closeEntry();
		}
		// finish writes the zip directory without closing the caller's stream.
		zos.finish();
	}
}
