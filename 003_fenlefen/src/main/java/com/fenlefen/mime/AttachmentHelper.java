/*
 * Handles attachments that sit beside a SOAP body part. It can list the content types of the other
 * parts of a compound body, and it can wrap an X.509 certificate as a base64 text/plain body and
 * add it to the message. When the SOAP part has no parent yet, addCertificateAttachment first
 * builds a multipart/related container with the SOAP part as its start part. It then stores that
 * container in the message under "content.body", so later attachments join the same container.
 */
package com.fenlefen.mime;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.base64.Encoder;
import com.fenlefen.dwe.ByteArrayContentSource;
import com.fenlefen.security.sig.TemplateMessageDetails;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class AttachmentHelper {

	
	
	/**
	 * The SOAP part is skipped by identity (==), not equality. Each other part adds its bare type,
	 * so SOAP plus two image/png parts gives a list with "image/png" twice.
	 */
	public static ArrayList<String> getAttachmentTypes(Body soapPart, CompoundBody compound )
		throws IOException {
		
		ArrayList<String > atts = new ArrayList<String>();

		for(Body body : compound.getParts() ) {
			if(body == soapPart)
				continue;

			String contentType = body.getContentType().getType();
			atts.add(contentType);
			Trace.debug("AttachmentHelper.getAttachmentTypes:  contentType="+contentType);
		}
		
		return atts;
	}
	
    public static void addCertificateAttachment(Message m, TemplateMessageDetails msg,Body certificateAttachment,String certAttachmentId) throws IOException, FenlefenException {
		
		CompoundBody parent = msg.soap.getParent();
		
		if (parent==null)
		{		
			ContentType multipartContent = new ContentType(ContentType.Authority.MIME, "multipart/related");
			// When the SOAP part has no Content-ID header, the id "xml-root" serves both as the
			// start parameter and as the key under which the SOAP part is added.
			ContentID soapId = (ContentID) msg.soap.getHeaders().getParsed(ContentID.headerParser);
			if (soapId == null)
				soapId = new ContentID("xml-root");
			multipartContent.put("start", "<"+ soapId.getId() +">");
			// The Math.random suffix gives each new container its own boundary.
			String boundaryString = "FENLEFEN-VHTTPD-MULTIPART-BOUNDARY-"+Math.random();
			multipartContent.put("boundary", boundaryString);
			parent = new com.fenlefen.mime.Multipart(null, multipartContent);
			parent.addPart(soapId.getId(), msg.soap);
			m.put("content.body", parent);
		}
		
		// Duplicate ids are rejected before anything is added. This check also runs against a
		// container that was only just created.
		if (parent.getPartsById().contains(certAttachmentId))
			throw new FenlefenException("Cannot add attachment ID="+certAttachmentId+": already present in body");
				
        parent.addPart( certAttachmentId, certificateAttachment );
    }

    public static Body generateCertificateAttachment(X509Certificate certificate)
    throws CertificateEncodingException, IOException {
		// The DER bytes are base64 encoded and stored as the body bytes. No
		// Content-Transfer-Encoding header is set, so Body.write passes these bytes through
		// unchanged.
		String base64Cert = Encoder.encode(certificate.getEncoded());

		HeaderSet headers = new HeaderSet();
		ContentType contentType = Body.CT_TEXT_PLAIN;
		headers.setHeader("Content-Type", contentType);
		return Body.create(headers, contentType, new ByteArrayContentSource(base64Cert.getBytes()));
    }
}
