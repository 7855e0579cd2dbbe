/*
 * Static helpers shared by the store implementations. Each message is prefixed with "KPS: ", the
 * store identity and ": ", then either logged through Trace or thrown as a RuntimeException. clone
 * makes a deep copy of an object map by serializing it to bytes and reading it back.
 */
package com.fenlefen.kps.storeImpl;

import com.fenlefen.kps.Store;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

public class Utils
{
	public static String getMsgPrefix(Store store) {
		return "KPS: " + store.getIdentity() + ": ";
	}

	public static void assertNotNull(Object o, Store store, String msg) {
		if (o == null) {
			throw new RuntimeException(getMsgPrefix(store) + msg);
		}
	}

	public static void assertNotNullOrEmpty(String o, Store store, String msg) {
		if (o == null || o.length() == 0){
			throw new RuntimeException(getMsgPrefix(store) + msg);
		}
	}

	/**
	 * Logs the error with its cause before throwing, so the failure reaches the trace even if a
	 * caller swallows the exception.
	 */
	public static void runtimeException(Store store, String msg, Exception e) {
		Trace.error(getMsgPrefix(store) + msg, e);
		throw new RuntimeException(getMsgPrefix(store) + msg, e);
	}

	public static void runtimeException(Store store, String msg) {
		Trace.error(getMsgPrefix(store) + msg);
		throw new RuntimeException(getMsgPrefix(store) + msg);
	}
	
	public static void info(Store store, String msg) {
	    Trace.info(getMsgPrefix(store) + msg);
	}
	
	public static void debug(Store store, String msg) {
	    Trace.debug(getMsgPrefix(store) + msg);
	}
	
	public static void error(Store store, String msg) {
	    Trace.error(getMsgPrefix(store) + msg);
	}

	public static void verbose(Store store, String msg) {
        Trace.verbose(getMsgPrefix(store) + msg);
    }
	
    /**
     * Every key and value in the map must be Serializable; otherwise writeObject fails and the
     * copy ends in runtimeException.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> clone(Store store, Map<String, Object> o) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(o);
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bais);
            return (Map<String, Object>) ois.readObject();
        } catch (Exception e) {
            runtimeException(store, "Cannot clone object. Supported properties types are defined in the KPS user guide.", e);
            // Not reached, because runtimeException always throws; the return only satisfies the
            // compiler.
            return null;
        }
    }
	
}
