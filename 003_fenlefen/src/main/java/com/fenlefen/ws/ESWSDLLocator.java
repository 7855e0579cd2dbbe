package com.fenlefen.ws;

import java.io.ByteArrayInputStream;

import javax.wsdl.xml.WSDLLocator;

import org.xml.sax.InputSource;

/**
 * Supplies the WSDL parser with documents held in memory by the WebService instead of fetching
 * them from their locations.
 */
public class ESWSDLLocator implements WSDLLocator {
	private WebService ws;
	private String lastImportURI;
	
	public ESWSDLLocator(WebService ws) {
		this.ws = ws;
	}
	
	// called by the WSDL4J parser to release any resources for a scan of the wsdl
	public void close() {
		lastImportURI = null;
	}
	
	// called by the WSDL4J parser to get the primary WSDL being parsed and its base URL
	public InputSource getBaseInputSource() {
		return getInputSourceForHolder(ws.getPrimaryWSDLHolder());
	}
	
	public String getBaseURI() {
		return ws.primaryWSDLURL;
	}
	
	// called when the WSDL4J parser gets to an <wsdl:import> statement in the primary XML document or in
	// one of its imports. MUST return null if there is no matching import for the base
	public InputSource getImportInputSource(String parentLocation, String importLocation) {
		// This is recorded before the lookup, so getLatestImportURI also reports an import that
		// could not be resolved.
		lastImportURI = importLocation;
		// A WSDL at the location takes precedence over a schema at the same location. Null is
		// returned when neither matches.
		WSDLHolder wsdlHolder = ws.getWSDLHolderForLocation(importLocation);	
		if(wsdlHolder != null) {	
			return getInputSourceForHolder(wsdlHolder);
		}
		
		SchemaHolder schemaHolder = ws.getSchemaHolderForLocation(importLocation);
		
		return getInputSourceForHolder(schemaHolder);
	}

	private InputSource getInputSourceForHolder(WSDLHolder h) {
		if (h == null) return null;
		
		// The encoding may be null, which leaves the parser to detect it from the bytes.
		InputSource is = new InputSource(new ByteArrayInputStream(h.getWSDL()));
		is.setEncoding(h.getEncoding());
		is.setSystemId(h.getSystemID());
		return is;
	}
	
	private InputSource getInputSourceForHolder(SchemaHolder h) {
		if (h == null) return null;
		
		InputSource is = new InputSource(new ByteArrayInputStream(h.getBytes()));
		is.setEncoding(h.getEncoding());
		is.setSystemId(h.getSystemID());
		return is;
	}

	public String getLatestImportURI() {
		return lastImportURI;
	}
	
	
}
