/*
 * Reads and writes a DIME message as a compound body whose parts are its records. Parsing builds
 * one part per record from the record's type and id. Writing hands each part in turn to a
 * DimeOutputStream and marks the final one.
 */
package com.fenlefen.mime.dime;

import com.fenlefen.dwe.InputStreamContentSource;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.BodyFactory;
import com.fenlefen.mime.CompoundBody;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * DIME message
 */
public class Dime extends CompoundBody {

	public static class Factory implements BodyFactory {
		public Body createBodypart(HeaderSet headerSet, ContentType contentType) {
			return new Dime(headerSet, contentType);
		}
	}

	public void writeContent(OutputStream os, int flags)
			throws IOException {
		DimeOutputStream ctx = new DimeOutputStream(os);
		for (Iterator<Body> en = getParts().iterator(); en.hasNext();) {
			Body body = en.next();
			// The flag is true only for the final part, so only that record gets the message-end
			// bit.
			ctx.writeBody(body, !en.hasNext());
		}
	}

	private boolean parsed;

	public Dime(HeaderSet bodyHeaders, ContentType contentType) {
		super(bodyHeaders, contentType);
	}

	public boolean contentAvailable() {
		return parsed;
	}

	public void parse(InputStream source) throws IOException {
		parsed = true;
		for (;;) {
			DimeInputStream dis = new DimeInputStream(source);
			DimeInputStream.RecordDetails details = dis.readRecord();
			Body part = getPart(details.contentId);
			assert part == null;
			HeaderSet bodyHeaders = new HeaderSet();
			bodyHeaders.setHeader("Content-Type", details.contentType);
			bodyHeaders.setHeader("Content-Id", details.contentId);
			part = Body.create(bodyHeaders, details.contentType, new InputStreamContentSource(dis));
			addPart(part);
			// Each record gets a new DimeInputStream over the same source, so this part's data is
			// buffered before the next header is read.
			part.bufferInput();
			if (dis.eom)
				break;
		}
	}
}
