package com.fenlefen.wsdl;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Port;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap12.SOAP12Binding;

/**
 * An operation of a service as one of its ports binds it. Two operations are equal when they are
 * the same binding operation of the same port of the same service.
 */
public class Operation {
	private final Service service;
	private final Port port;
	private final BindingOperation bop;

	Operation(Service service, Port port, BindingOperation bop) {
		this.service = service;
		this.port = port;
		this.bop = bop;
	}

	public Service getService() {
		return service;
	}

	public Binding getBinding() {
		return port.getBinding();
	}

	public BindingOperation getBindingOperation() {
		return bop;
	}

	public String getOperationName() {
		return bop.getName();
	}

	/** True if the port's binding is a SOAP 1.1 or 1.2 binding. */
	public boolean isSOAPOperation() {
		for (Object ee : getBinding().getExtensibilityElements())
			if (ee instanceof SOAPBinding || ee instanceof SOAP12Binding)
				return true;
		return false;
	}

	/**
	 * Gets the path of the port's address, "/" when it has none.
	 */
	public String getRelativePath() {
		String address = Service.getAddress(port);
		String path = null;
		if (address != null) {
			try {
				path = new URI(address.trim()).getRawPath();
			} catch (URISyntaxException e) {
				path = null;
			}
		}
		return (path == null || path.length() == 0) ? "/" : path;
	}

	private String key() {
		return service.getQName() + "/" + port.getName() + "/" + getBinding().getQName() + ":" + bop.getName() + ":"
				+ (bop.getBindingInput() == null ? "" : bop.getBindingInput().getName()) + ":"
				+ (bop.getBindingOutput() == null ? "" : bop.getBindingOutput().getName());
	}

	public boolean equals(Object o) {
		return o instanceof Operation && key().equals(((Operation) o).key());
	}

	public int hashCode() {
		return Objects.hashCode(key());
	}

	public String toString() {
		return key();
	}
}
