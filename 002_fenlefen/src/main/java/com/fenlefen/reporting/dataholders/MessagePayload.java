package com.fenlefen.reporting.dataholders;

import com.fenlefen.common.Constants;
import com.fenlefen.dwe.ByteArrayContentSource;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.CompoundBody;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.mime.Multipart;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

/**
 * Holds one logged message read from a result set row: raw header and body bytes plus the HTTP
 * request line. For multipart/related content, the body is split into a start part, which becomes
 * the displayed body, and attachments keyed by content id.
 */
public class MessagePayload {
	private static final String MULTIPART_CONTENT_TYPE = "multipart/related";
	private static final String APPLICATION_OCTET_STREAM_DERIVED = "application/octet-stream*";
	/**
	 * Sentinel for "not yet determined". It is only replaced once setUpMessageBodyDisplayData
	 * runs, so it survives if the constructor fails before that point.
	 */
	private static final int DEFAULT_NUM_ATTACHMENTS = -99;
	
	private String messageID; // unique messageid
	private int mpLogpointsPK;
	private byte[] messageBodyByteArray;
	private byte[] messageHeaderByteArray; // contains the message headers
	// http request details read from the result set
	private String httpRequestVerb;
	private String httpRequestURI;
	private String httpRequestVersion;
	private String messageHeaderString=""; // holds the message header string
	private String messageBodyString=""; // holds the message body string
	
	// Multipart-specific parameters
	private String mimeType = "";
	private int numAttachments = DEFAULT_NUM_ATTACHMENTS; // Default value signifying that the attachments have not been determined yet
	private List<Attachment> attachments; // Each attachment has a specific name and contentType
    private HashMap<String, byte[]> attachmentsBodyByteArrayMap; // Map containing content id and corresponding attachment data
    private String bodyIdentifier = "";
    
	/**
	 * An SQLException is logged, not thrown, so the object can come back partly filled. If the
	 * byte columns fail, attachments stay at -99 and the request fields stay null. IOException,
	 * also from header parsing, still propagates.
	 */
	public MessagePayload(ResultSet rs, HttpSession session, String msgID, int mpLogpointsPKIn) throws IOException {
		attachments = new ArrayList<Attachment>();
        attachmentsBodyByteArrayMap = new HashMap<String, byte[]>();
        try {
        	messageID = msgID;
        	mpLogpointsPK = mpLogpointsPKIn;
            messageBodyByteArray = rs.getBytes("messageBody");
            // A null or empty column becomes a zero-length array, so later parsing never sees a
            // null body.
            if (messageBodyByteArray == null || messageBodyByteArray.length == 0) {
            	messageBodyByteArray = messageBodyString.getBytes(Constants.DEFAULT_ENCODING_CHARSET);
            }
            messageHeaderByteArray = rs.getBytes("messageHeader");
            if (messageHeaderByteArray == null || messageHeaderByteArray.length == 0) {
            	messageHeaderByteArray = messageHeaderString.getBytes(Constants.DEFAULT_ENCODING_CHARSET);
            }
            // Must run after both byte arrays are set, because it parses them. For multipart
            // content it overwrites messageBodyByteArray with the start part only.
            setUpMessageBodyDisplayData();
            httpRequestVerb = rs.getString("httpRequestverb");
            httpRequestURI = rs.getString("httpRequestURI");
            httpRequestVersion = rs.getString("httpRequestVersion");
            if (Trace.isDebugEnabled()) Trace.debug("Created MessagePayload for messageID: " + messageID);
        } catch (SQLException sqlEx) {
        	Trace.error(sqlEx);
        	Trace.error("Unable to instantiate MessagePayload", sqlEx);
        }
	}

	/**
	 * Defines an attachment, with its body and content type
	 */
	public class Attachment {
        private String name = "";
        private Body body = null;
        private String contentType = "";
        
        public Attachment(String nameIn, Body bodyIn) {
        	name = nameIn;
        	body = bodyIn;
        	// Cached once here, so later header changes on the body are not reflected.
        	contentType = body.getHeaders().getHeader("Content-Type");
        }

		public String getName() {
			return name;
		}

		public void setName(String nameIn) {
			this.name = nameIn;
		}

		public String getContentType() {
			return contentType;
		}

		public void setContentType(String contentTypeIn) {
			this.contentType = contentTypeIn;
		}

		public Body getBody() {
			return body;
		}

		public void setBody(Body bodyIn) {
			this.body = bodyIn;
		}

		/**
		 * Re-serialises the part on every call. The part is parsed before it is written.
		 */
		public byte[] getBodyByteArray() throws IOException {
			body.parse();
			try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
				body.write(byteArrayOutputStream, 64);
				return byteArrayOutputStream.toByteArray();
			}
		}
	}
	
	/**
	 * @return the httpRequestURI
	 */
	public String getHttpRequestURI() {
		return httpRequestURI;
	}

	/**
	 * @param httpReqURI the httpRequestURI to set
	 */
	public void setHttpRequestURI(String httpReqURI) {
		this.httpRequestURI = httpReqURI;
	}

	/**
	 * @return the httpRequestVerb
	 */
	public String getHttpRequestVerb() {
		return httpRequestVerb;
	}

	/**
	 * @param httpReqVerb the httpRequestVerb to set
	 */
	public void setHttpRequestVerb(String httpReqVerb) {
		this.httpRequestVerb = httpReqVerb;
	}

	/**
	 * @return the httpRequestVersion
	 */
	public String getHttpRequestVersion() {
		return httpRequestVersion;
	}

	/**
	 * @param httpReqVersion the httpRequestVersion to set
	 */
	public void setHttpRequestVersion(String httpReqVersion) {
		this.httpRequestVersion = httpReqVersion;
	}

	
	/**
	 * Re-parses the stored header bytes on each call. IOException is rethrown with the message ID.
	 */
	private HeaderSet parseHeaders() throws IOException {
		// parse request-wide headers (content type, content-id, etc)
		try {
			HeaderSet partHeaders = new HeaderSet();
			try (ByteArrayInputStream headerInputStream = new ByteArrayInputStream(messageHeaderByteArray)) {
				partHeaders.parseMIME(headerInputStream);
			}
			return partHeaders;
		} catch (IOException ioe) {
			throw new IOException("IOException when accessing headers for message " + messageID, ioe);
		}
	}

	/**
	 * Falls back to the derived octet-stream type only when no Content-Type could be obtained from
	 * the headers.
	 */
	private ContentType getContentType() throws IOException {
		// get content-type (or a default content type if it's missing or can't be parsed)
		HeaderSet partHeaders = parseHeaders();	
		ContentType partCt = (ContentType)partHeaders.getParsed(com.fenlefen.mime.ContentType.parser);
		if (partCt == null) 
			partCt = new ContentType(ContentType.Authority.MIME, APPLICATION_OCTET_STREAM_DERIVED);
		return partCt;
	}

	/**
	 * Uses the current body bytes, which after multipart setup hold only the start part, not the
	 * full message.
	 */
	public Body getBody() throws IOException {
		HeaderSet partHeaders = parseHeaders();
		ContentType partCt = getContentType();
		ByteArrayContentSource bsc = new ByteArrayContentSource(messageBodyByteArray);
		return Body.create(partHeaders,partCt,bsc);
	}

	/**
	 * Returns null unless the type is exactly multipart/related (case-insensitive). It parses
	 * messageBodyByteArray, so it must run before that array is replaced by the start part.
	 */
	public CompoundBody getMultipart(String contentTypeString) throws IOException {
		if (! contentTypeString.equalsIgnoreCase(MULTIPART_CONTENT_TYPE)) {
			return null;
		}
		try (ByteArrayInputStream bodyInputStream = new ByteArrayInputStream(messageBodyByteArray)) {
			Multipart multipart = new Multipart(parseHeaders(), getContentType());
			multipart.parse(bodyInputStream);
			return multipart;
		}
    }
	
	public void setUpMessageBodyDisplayData() throws IOException {
		ContentType partCt = getContentType();
    	String contentTypeString = partCt.getType();
    	mimeType = contentTypeString;
    	
    	// if mimetype is multipart then we have multiple attachments besides the start part
        if (contentTypeString.equalsIgnoreCase(MULTIPART_CONTENT_TYPE)) {        	
        		CompoundBody compound = getMultipart(contentTypeString);
        		Body startPart = compound.getStartPart();
        		Map<String, Body> bodyPartsMap = compound.getPartsByIdMap();
        		// bodyPartsMap has all the parts including the startPart. Remove the start part from the map to have just the attachments
        		bodyPartsMap.remove(startPart.getHeaders().getHeader("Content-Id"));

        		// Create an Attachment for each remaining part
        		Set<String> keySet = bodyPartsMap.keySet();
        		Iterator<String> iter = keySet.iterator();
        		while (iter.hasNext()) {
        			String s = iter.next();
        			Body bodee = bodyPartsMap.get(s);
            		String contentType = bodee.getHeaders().getHeader("Content-Type");
            		if ("unknown".equalsIgnoreCase(contentType)) {
            			Trace.debug("Unknown Content-Type");
            		}
        			// store each of the attachments with all of its information
        			Attachment attachment = new Attachment(s, bodee);
        			attachments.add(attachment);
        			// add this attachment's data to the map, keyed by its content id
        			attachmentsBodyByteArrayMap.put(s, attachment.getBodyByteArray());
        		}
        		// Get the number of attachments
        		setNumAttachments(keySet.size());
        	
        		// obtain the data to display from the startParts for now
				startPart.parse();
				try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
					startPart.write(byteArrayOutputStream, 64);
					messageBodyByteArray = byteArrayOutputStream.toByteArray();
				}
        }
        else {
        	// Non-multipart bodies keep their bytes unchanged and report zero attachments.
        	setNumAttachments(0);
        	bodyIdentifier="";
        }
	}
	
	public byte[] getMessageBodyByteArray() {
		return messageBodyByteArray;
	}	
	public String getMessageBodyByteArrayAsString() {
		// Decodes on every call and caches the result in messageBodyString.
		messageBodyString = new String(messageBodyByteArray, Constants.DEFAULT_ENCODING_CHARSET);
		return messageBodyString;
	}
	public void setMessageBodyByteArray(byte[] msgBodyByteArray) {
		this.messageBodyByteArray = msgBodyByteArray;
	}
	
	
	public byte[] getMessageHeaderByteArray() {
		return messageHeaderByteArray;
	}
	public String getMessageHeaderByteArrayAsString() {
		messageHeaderString = new String(messageHeaderByteArray, Constants.DEFAULT_ENCODING_CHARSET);
		return messageHeaderString;
	}	
	public void setMessageHeaderByteArray(byte[] msgHeaderByteArray) {
		this.messageHeaderByteArray = msgHeaderByteArray;
	}
	
	public String getMessageID() {
		return messageID;
	}
	public void setMessageID(String messageId) {
		this.messageID = messageId;
	}

	/**
	 * @return the mpLogpointsPK
	 */
	public int getMpLogpointsPK() {
		return mpLogpointsPK;
	}

	/**
	 * @param mpLogpointsPKIn the mpLogpointsPK to set
	 */
	public void setMpLogpointsPK(int mpLogpointsPKIn) {
		this.mpLogpointsPK = mpLogpointsPKIn;
	}

	public String getMessageHeaderString() {
		return messageHeaderString;
	}
	public void setMessageHeaderString(String messageHeaderStr) {
		messageHeaderString = messageHeaderStr;
	}

	/**
	 * Gets a single line String representation of the HTTP request
	 */
	public String getHttpRequest() {
		// Example: "GET /orders HTTP/1.1". Only the URI is checked, so a missing verb or version
		// prints as "null".
		return isRequestHttp() ? 
				(getHttpRequestVerb() + " " 
						+ getHttpRequestURI() + " " 
						+ "HTTP/" + getHttpRequestVersion()) 
				: null;
	}
	
	/**
	 * Returns true if the HTTP request information is available
	 * for the current event.
	 */
	public boolean isRequestHttp() {
		// A null URI is the sole marker that no HTTP request data exists.
		return httpRequestURI != null;
	}
	public String getMimeType() {
		return mimeType;
	}
	public void setMimeType(String mimeTypeIn) {
		this.mimeType = mimeTypeIn;
	}

	public int getNumAttachments() {
		return numAttachments;
	}
	public void setNumAttachments(int numAttach) {
		this.numAttachments = numAttach;
	}
	
	public List<Attachment> getAttachments() {
		return attachments;
	}
	public void setAttachments(List<Attachment> attachmentsIn) {
		this.attachments = attachmentsIn;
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
	public void setBodyIdentifier(String bodyId) {
		this.bodyIdentifier = bodyId;
	}

	/**
	 * Return true if this message contains multipart data
	 */
	public boolean isMultipart() {
		// mimeType stays empty if setup never ran, so this is then false.
		return mimeType.equalsIgnoreCase(MULTIPART_CONTENT_TYPE);
	}
}
