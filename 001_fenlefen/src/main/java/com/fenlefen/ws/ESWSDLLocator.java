/*
 * Serves a WSDL document and its imports to a WSDL reader from bytes held in a WSResourceSetCache.
 * The base source comes from the cache's primary holder, and imports are looked up by their import
 * location. Each answer is a fresh InputSource over the cached bytes, with the holder's encoding
 * and with its location as the system id. The last import location requested is remembered until
 * close is called.
 */
package com.fenlefen.ws;

import com.fenlefen.trace.Trace;

import java.io.ByteArrayInputStream;

import javax.wsdl.xml.WSDLLocator;

import org.xml.sax.InputSource;

public class ESWSDLLocator implements WSDLLocator
{
  private WSResourceSetCache rc = null;
  private String lastImportURI = null;

  public ESWSDLLocator(WSResourceSetCache r) {
     rc = r;
  }

  public void close() {
     lastImportURI = null;
  }

  /**
   * Return the primary WSDL InputSource
   */
  public InputSource getBaseInputSource() {
    return getInputSourceForHolder(rc.getPrimaryWSDLHolder());
  }

  /**
   * Return the primary WSDL URI
   */
  public String getBaseURI() {
    return rc.primaryWSDLURL;
  }

  /**
   * Return the imported InputSource at importLocation.
   */
  public InputSource getImportInputSource(String parentLocation, final String importLocation) {
     lastImportURI = importLocation;
     ResourceHolder h = rc.getResourceHolderForLocation(importLocation);
     // A missing import is logged, and null is handed back to the reader.
     if (h == null) {
        Trace.error("ESWSDLocator: Couldn't locate resource for importLocation: " + importLocation);
     }
      return getInputSourceForHolder(h);
  }

  private InputSource getInputSourceForHolder(ResourceHolder h) {
    if (h == null)
      return null;
    InputSource is = new InputSource(new ByteArrayInputStream(h.data));
    is.setEncoding(h.encoding);
    is.setSystemId(h.loc);
    return is;
  }

  public String getLatestImportURI() {
     return lastImportURI;
  }

}
