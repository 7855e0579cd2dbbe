/*
 * Carries one WSDL document's raw bytes, system ID and encoding; WebService supplies the uri and a
 * null encoding.
 */
package com.fenlefen.ws;

public class WSDLHolder {
	private String sysID;
	private byte [] wsdl;
	private String encoding;
	
	public WSDLHolder(String sysID, String encoding, byte [] wsdl) {
		this.sysID = sysID;
		this.wsdl = wsdl;
		this.encoding = encoding;
	}
	
	public String getSystemID() {
		return sysID;
	}
	
	public String getEncoding() {
		return encoding;
	}
	
	public byte[] getWSDL() {
		return wsdl;
	}
	
}
