package com.fenlefen.api.topology.model;

import com.fenlefen.common.Config;

import java.io.File;

import org.python.core.PyObject;
import org.python.util.PythonInterpreter;

/**
 * Makes Java objects of Python classes: imports the class from its module (found on the Python
 * path, which includes VDISTDIR/system/lib/python) and hands a new instance out as the Java
 * interface it implements.
 */
public class JythonObjectFactory<T> {
	private final Class<T> interfaceType;
	private final PyObject pyClass;

	public JythonObjectFactory(Class<T> interfaceType, String moduleName, String className) {
		this.interfaceType = interfaceType;
		PythonInterpreter interpreter = new PythonInterpreter();
		interpreter.getSystemState().path.append(new org.python.core.PyString(
				new File(new File(Config.getSystemLib(), "python"), "").getPath()));
		interpreter.exec("from " + moduleName + " import " + className);
		pyClass = interpreter.get(className);
	}

	public T createObject() {
		return interfaceType.cast(pyClass.__call__().__tojava__(interfaceType));
	}
}
