/*
 * Wraps one content type of a method as a MIME type and file extension, plus the PK of its backing
 * entity. It can be built from a stored entity, from a parsed MIME string or from explicit values.
 * Equality and hashing use only mimeType and extension, so instances that differ only in PK are
 * equal.
 */
package com.fenlefen.coreapireg.esdao;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.mime.ContentType;

import java.text.ParseException;
import java.util.Objects;

/**
 * REST API Content Type helper; maps Method Content Type to its PK.
 */
public class RESTAPIContentType {
	private ESPK pk;
	private String mimeType;
	private String extension;

	/**
	 * A null entity leaves all three fields null. Otherwise, missing mimeType or extension
	 * attributes become empty strings.
	 */
	public RESTAPIContentType(Entity e) {
		if (null != e) {
			mimeType = e.getStringValue("mimeType");
			if (null==mimeType) {
				mimeType = "";
			}
			extension = e.getStringValue("extension");
			if (null==extension) {
				extension = "";
			}
			pk = e.getPK();
		}
	}

	/**
	 * Parse failures surface as ParseException. The result has an empty extension and the null PK,
	 * so it is not tied to a stored entity.
	 */
	public RESTAPIContentType(String mimeType) throws ParseException {
		ContentType ct = (ContentType)ContentType.parser.parse(mimeType);
		this.mimeType = ct.getType();
		this.extension = "";
		this.pk = EntityStore.ES_NULL_PK;
	}
	
	public RESTAPIContentType(String mimeType, String extension, ESPK pk) {
		this.mimeType = mimeType;
		this.extension = extension;
		this.pk = pk;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getExtension() {
		return extension;
	}
	
	public void setExtension(String extension) {
		this.extension = extension;
	}

	public ESPK getPK() {
		return pk;
	}

	public void setPK(ESPK pk) {
		this.pk = pk;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RESTAPIContentType)) {
			return false;
		}
		return Objects.equals(this.mimeType, ((RESTAPIContentType)o).mimeType) &&
			Objects.equals(this.extension, ((RESTAPIContentType)o).extension);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mimeType, extension);
	}
}
