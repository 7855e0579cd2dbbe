/*
 * Wraps one logged message read from a database row: the constructor takes the raw header and body
 * bytes and the HTTP request-line fields from the ResultSet, then setUpMessageBodyDisplayData
 * parses the header bytes for a content type. For multipart/related or application/dime content it
 * splits the body into parts, stores each non-start part as an Attachment and its serialized bytes
 * by part id, and replaces the body bytes with the serialized start part. Every parse re-reads
 * messageHeaderByteArray, so the header bytes must be set before getBody, getMultipart, getDime or
 * the set-up method run.
 */
package com.fenlefen.reporting.dataholders;

import com.fenlefen.dwe.ByteArrayContentSource;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.CompoundBody;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.mime.Multipart;
import com.fenlefen.mime.dime.Dime;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

public class MessagePayload  {
	private String messageID;
	private int mp_logpointsPK;
    private byte[] messageBodyByteArray;
    private byte[] messageHeaderByteArray;
    private String httpRequestVerb;
    private String httpRequestURI;
    private String httpRequestVersion;
    private String messageHeaderString = "";
    private String messageBodyString = "";
    private String mimeType = "";
    /**
     * Stays -99 until setUpMessageBodyDisplayData sets it to the attachment count, or to 0 for
     * non-compound content.
     */
    private int numAttachments = -99;
    
    private final static String MULTIPART_CONTENT_TYPE = "multipart/related";
    private final static String DIME_CONTENT_TYPE = "application/dime";
    /**
     * Fallback type that getContentType uses when the headers carry no Content-Type.
     */
    private final static String APPLICATION_OCTET_STREAM_DERIVED = "application/octet-stream*";    
    
    /**
     * Filled together with the map below by setUpMessageBodyDisplayData: one Attachment per
     * non-start part, and that same part's serialized bytes keyed by its part id.
     */
    private List<Attachment> attachments = new ArrayList<Attachment>();
    private HashMap<String, byte[]> attachmentsBodyByteArrayMap = new HashMap<String, byte[]>();
    
    private String bodyIdentifier = "";
    
    /**
     * Pairs a part id with its MIME body; the content type is read from the body's Content-Type
     * header once, in the constructor, so body must not be null.
     */
    public class Attachment {
    	String name = "";
    	Body body = null;
    	String contentType = "";
		
    	public Attachment(String name, Body body) {
    		this.name = name;
    		this.body = body;
    		this.contentType = body.getHeaders().getHeader("Content-Type");
    	}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getContentType() {
			return contentType;
		}

		public void setContentType(String contentType) {
			this.contentType = contentType;
		}

		public Body getBody() {
			return body;
		}

		public void setBody(Body body) {
			this.body = body;
		}
		
		/**
		 * Parses the part, then serializes it into memory and returns the bytes; it passes 64 to
		 * write, the same argument the start-part serialization in setUpMessageBodyDisplayData
		 * uses.
		 */
		public byte[] getBodyByteArray() throws IOException {
			body.parse();
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			body.write(byteArrayOutputStream, 64);
			return byteArrayOutputStream.toByteArray();
		}		
    }        
    
    /**
     * Reads from the current row of rs, and session is not used. A null or empty column becomes
     * the UTF-8 bytes of the still-empty string field, which is a zero-length array. An
     * SQLException is logged and not rethrown, so fields not yet assigned keep their defaults,
     * while an IOException from parsing reaches the caller.
     */
    public MessagePayload(ResultSet rs,
    				HttpSession session,
    				String msgID,
					int mp_logpointsPK) throws IOException  {
    	try  {
    		this.messageID = msgID;
    		this.mp_logpointsPK = mp_logpointsPK;
    		messageBodyByteArray = rs.getBytes("messageBody");
    		if(messageBodyByteArray == null || messageBodyByteArray.length == 0)
    			this.messageBodyByteArray = messageBodyString.getBytes("utf-8");
    		messageHeaderByteArray =  rs.getBytes("messageHeader");
    		if(messageHeaderByteArray == null || messageHeaderByteArray.length == 0)
    			this.messageHeaderByteArray = messageHeaderString.getBytes("utf-8");
    		// Must run after both byte arrays are set, because it parses the header bytes and may
    		// overwrite messageBodyByteArray with the start part.
    		setUpMessageBodyDisplayData();
    		this.httpRequestVerb = rs.getString("httpRequestverb");
    		this.httpRequestURI = rs.getString("httpRequestURI");
    		this.httpRequestVersion =  rs.getString("httpRequestVersion");
    		Trace.debug("Created MessagePayload for messageID: " + this.messageID);
    	}  catch  (SQLException sqlEx){
    		Trace.error(sqlEx);
    		Trace.error("Unable to instantiate MessagePayload", sqlEx);
		}
    }
    
    public String getHttpRequestURI() {
		return httpRequestURI;
	}

	public void setHttpRequestURI(String htppRequestURI) {
		this.httpRequestURI = htppRequestURI;
	}

	public String getHttpRequestVerb() {
		return httpRequestVerb;
	}

	public void setHttpRequestVerb(String htppRequestVerb) {
		this.httpRequestVerb = htppRequestVerb;
	}

	public String getHttpRequestVersion() {
		return httpRequestVersion;
	}

	public void setHttpRequestVersion(String htppRequestVersion) {
		this.httpRequestVersion = htppRequestVersion;
	}
	
	// helper method
	private HeaderSet parseHeaders() throws IOException {
		// Builds a fresh HeaderSet from the stored header bytes on every call, and rethrows any
		// IOException with the message id added.
		try {
			HeaderSet partHeaders = new HeaderSet();
			ByteArrayInputStream headerInputStream = new ByteArrayInputStream(this.messageHeaderByteArray);
			partHeaders.parseMIME(headerInputStream);
			return partHeaders;
		} catch (IOException ioe) {
			throw new IOException("IOException when accessing headers for message "+messageID, ioe);
		}
	}
	
	/**
	 * Never returns null: when no Content-Type is parsed it falls back to the octet-stream type,
	 * and it re-parses the headers on each call.
	 */
	private ContentType getContentType() throws IOException {
		HeaderSet partHeaders = parseHeaders();
		ContentType partCt = (ContentType) partHeaders.getParsed(ContentType.parser);
		if (partCt == null)
			partCt = new ContentType(ContentType.Authority.MIME, APPLICATION_OCTET_STREAM_DERIVED);
		return partCt;
	}
	
	/**
	 * Builds a single MIME body from the current header and body bytes; after compound set-up the
	 * body bytes hold only the start part.
	 */
	public Body getBody() throws IOException {
		HeaderSet partHeaders = parseHeaders();
		ContentType partCt = getContentType();
		ByteArrayContentSource bsc = new ByteArrayContentSource(this.messageBodyByteArray);
	    Body part = Body.create(partHeaders, partCt, bsc);	
	    return part;
	}	

	/**
	 * Compares contentTypeString case-insensitively, so "Multipart/Related" takes the first
	 * branch; any string other than the two compound types returns null.
	 */
	public CompoundBody getMultipart(String contentTypeString) throws IOException {
		HeaderSet partHeaders = parseHeaders();
		ContentType partCt = getContentType();
		ByteArrayInputStream bodyInputStream = new ByteArrayInputStream(this.messageBodyByteArray);
		CompoundBody compound = null;
	    if (contentTypeString.equalsIgnoreCase(MULTIPART_CONTENT_TYPE)) {
	        Multipart multipart = new Multipart(partHeaders, partCt);
	        multipart.parse(bodyInputStream);	
	        compound = (CompoundBody) multipart;
	    } else if (contentTypeString.equalsIgnoreCase(DIME_CONTENT_TYPE)) {	    	
	        Dime dime = new Dime(partHeaders, partCt);
	        dime.parse(bodyInputStream);	
	        compound = (CompoundBody) dime;
	    }
	    return compound;
	}	
	
	/**
	 * Parses the body as DIME whatever type the headers declare.
	 */
	public Dime getDime() throws IOException {
		HeaderSet partHeaders = parseHeaders();
		ContentType partCt = getContentType();
		ByteArrayInputStream bodyInputStream = new ByteArrayInputStream(this.messageBodyByteArray);  	        
        Dime dime = new Dime(partHeaders, partCt);
        dime.parse(bodyInputStream);	
        return dime;
	}	
	
	/**
	 * Run it once per instance: it appends to the attachment list and replaces the body bytes, so
	 * a second call on compound content would parse only the start part.
	 */
	public void setUpMessageBodyDisplayData() throws IOException {
		ContentType partCt = getContentType();
		String contentTypeString = partCt.getType();
		this.mimeType = contentTypeString;
		
                if( contentTypeString.equalsIgnoreCase(MULTIPART_CONTENT_TYPE) ||
			contentTypeString.equalsIgnoreCase(DIME_CONTENT_TYPE) ) {
	        
	        CompoundBody compound = (CompoundBody) getMultipart(contentTypeString);
			Body startPart = compound.getStartPart();
			Map<String, Body> bodyPartsMap = compound.getPartsByIdMap();
			// Removing the start part by its Content-Id leaves only attachments; for example three
			// parts, one of them the start, give numAttachments 2.
			bodyPartsMap.remove(startPart.getHeaders().getHeader("Content-Id"));
			Set<String> keySet = bodyPartsMap.keySet();
			
			for (String s: keySet) {
				Body bodee = bodyPartsMap.get(s);
				String contentType = bodee.getHeaders().getHeader("Content-Type");
				if ("unknown".equalsIgnoreCase(contentType)) {
				}
				Attachment attachment = new Attachment(s, bodee);
				this.attachments.add(attachment);
				// Serializing here parses each part right away, so a malformed attachment raises
				// IOException out of set-up and out of the constructor.
				this.attachmentsBodyByteArrayMap.put(s, attachment.getBodyByteArray());
			}
			
			this.setNumAttachments(keySet.size());
			
			// load the start part and keep only its serialized form as the message body
			startPart.parse();
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			startPart.write(byteArrayOutputStream, 64);
			// From here on the body bytes are the start part alone, so getBody and the string
			// getters see the main message without its attachments.
			this.messageBodyByteArray = byteArrayOutputStream.toByteArray();
		} else {
			this.setNumAttachments(0);
			this.bodyIdentifier  = "";
		}

		
	}
	
	public byte[] getMessageBodyByteArray() {
		return messageBodyByteArray;
	}	
	
	/**
	 * Decodes the body bytes as UTF-8 into messageBodyString on each call; if decoding fails, the
	 * previous string, at first empty, is returned.
	 */
	public String getMessageBodyByteArrayAsString() throws IOException{  	
    	try {
    		messageBodyString = new String(messageBodyByteArray, "utf-8");
    	} catch (UnsupportedEncodingException unsupportedEncExc) {
    		Trace.error(unsupportedEncExc);
			Trace.error("Error converting message body to string",  unsupportedEncExc);
    	}	
		return messageBodyString;
	}	

	public void setMessageBodyByteArray(byte[] messageBodyByteArray) {
		this.messageBodyByteArray = messageBodyByteArray;
	}
	
	public byte[] getMessageHeaderByteArray() {
		return messageHeaderByteArray;
	}

	/**
	 * Same as the body getter: it decodes afresh each call and caches the result in
	 * messageHeaderString.
	 */
	public String getMessageHeaderByteArrayAsString() {
    	try {
    		messageHeaderString = new String(messageHeaderByteArray, "utf-8");
    	} catch (UnsupportedEncodingException unsupportedEncExc) {
    		Trace.error(unsupportedEncExc);
			Trace.error("Error converting message header to string",  unsupportedEncExc);
    	}		
		return messageHeaderString;
	}

	public void setMessageHeaderByteArray(byte[] messageHeaderByteArray) {
		this.messageHeaderByteArray = messageHeaderByteArray;
	}	

	public String getMessageID() {
		return messageID;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	public int getMp_logpointsPK() {
		return mp_logpointsPK;
	}

	public void setMp_logpointsPK(int mp_logpointsPK) {
		this.mp_logpointsPK = mp_logpointsPK;
	}

	public String getMessageHeaderString() {
		return messageHeaderString;
	}

	public void setMessageHeaderString(String messageHeaderString) {
		this.messageHeaderString = messageHeaderString;
	}
	
	/**
	 * For example verb GET, URI /svc and version 1.1 give "GET /svc HTTP/1.1"; returns null when
	 * no URI is stored.
	 */
	public String getHttpRequest() {
		String httpRequestString = null;
		if (isRequestHttp())
			httpRequestString = getHttpRequestVerb() + " " + getHttpRequestURI() + " HTTP/" + getHttpRequestVersion();
		return httpRequestString;
	}

	/**
	 * A non-null URI is the only test; verb and version are not checked.
	 */
	public boolean isRequestHttp(){
		if(this.httpRequestURI != null)
			return true;
		else
			return false;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public int getNumAttachments() {
		return numAttachments;
	}

	public void setNumAttachments(int numAttachments) {
		this.numAttachments = numAttachments;
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<Attachment> attachments) {
		this.attachments = attachments;
	}
  
	public HashMap<String, byte[]> getAttachmentsBodyByteArrayMap() {
		return attachmentsBodyByteArrayMap;
	}

	public void setAttachmentsBodyByteArrayMap(HashMap<String, byte[]> attachmentsMap) {
		this.attachmentsBodyByteArrayMap = attachmentsMap;
	}

	public String getBodyIdentifier() {
		return bodyIdentifier;
	}

	public void setBodyIdentifier(String bodyIdentifier) {
		this.bodyIdentifier = bodyIdentifier;
	}

	/**
	 * multipart/related always counts, but DIME counts only with at least one attachment, so
	 * before set-up (numAttachments -99) a DIME message is not multipart.
	 */
	public boolean isMultipart() {
		if (mimeType.equalsIgnoreCase(MULTIPART_CONTENT_TYPE) ||
			(mimeType.equalsIgnoreCase(DIME_CONTENT_TYPE) && numAttachments > 0))
			return true;
		else
			return false;

	}
	
}
