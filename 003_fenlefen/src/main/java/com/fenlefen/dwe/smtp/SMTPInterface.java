/*
 * Module bound to a native SMTP library, holding the circuit configured for it and a fault
 * processor created per instance.
 */
package com.fenlefen.dwe.smtp;

import com.fenlefen.circuit.Circuit;
import com.fenlefen.circuit.faulthandlers.GenericFaultProcessor;
import com.fenlefen.dwe.NativeModule;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.precipitate.SolutionPack;

public class SMTPInterface extends NativeModule
{
	Circuit topCircuit;
	final GenericFaultProcessor lastChanceHandler;

	static 
	{
		// Runs once when the class loads: the library must be loaded before the native attach call
		// can resolve.
		System.loadLibrary("SMTPInterface");
		attach();
	}

	public SMTPInterface()
	{
		this.lastChanceHandler = new GenericFaultProcessor();
	}

	private static native void attach();

	public void configure (SolutionPack pack,Entity obj) throws EntityStoreException 
	{
		super.configure (pack, obj);
		this.topCircuit = pack.cache.getCircuit (obj.getReferenceValue ("filterCircuit"));
	}
}
