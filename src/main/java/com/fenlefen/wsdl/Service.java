package com.fenlefen.wsdl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Port;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.xml.namespace.QName;

/**
 * A service of a WSDL document with the operations of its ports.
 */
public class Service {
	private final javax.wsdl.Service service;
	private final List<Port> soapPorts = new ArrayList<Port>();
	private final List<Operation> operations = new ArrayList<Operation>();

	Service(javax.wsdl.Service service) {
		this.service = service;
		for (Object o : service.getPorts().values()) {
			Port port = (Port) o;
			if (getAddress(port) != null)
				soapPorts.add(port);
			if (port.getBinding() != null)
				for (Object bop : port.getBinding().getBindingOperations())
					operations.add(new Operation(this, port, (BindingOperation) bop));
		}
	}

	/** The location of the port's SOAP address, or null when it has none. */
	static String getAddress(Port port) {
		for (Object ee : port.getExtensibilityElements()) {
			if (ee instanceof SOAPAddress)
				return ((SOAPAddress) ee).getLocationURI();
			if (ee instanceof SOAP12Address)
				return ((SOAP12Address) ee).getLocationURI();
		}
		return null;
	}

	public QName getQName() {
		return service.getQName();
	}

	public String getServiceName() {
		return service.getQName().getLocalPart();
	}

	public List<Port> getSoapPorts() {
		return Collections.unmodifiableList(soapPorts);
	}

	public List<Operation> getOperations() {
		return Collections.unmodifiableList(operations);
	}

	/**
	 * Gets the binding of that name of one of the SOAP ports, or null.
	 */
	public Binding getSOAPBinding(QName name) {
		for (Port port : soapPorts)
			if (port.getBinding() != null && port.getBinding().getQName().equals(name))
				return port.getBinding();
		return null;
	}

	/**
	 * Gets the operation of the binding operation, or null.
	 */
	public Operation getOperation(BindingOperation bop) {
		for (Operation op : operations)
			if (op.getBindingOperation() == bop)
				return op;
		return null;
	}

	public String toString() {
		return getQName().toString();
	}
}
