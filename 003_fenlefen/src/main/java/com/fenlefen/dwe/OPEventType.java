/*
 * Variant type for operation events with typed field accessors. The shared instance comes from
 * native code, and the opsdb library is loaded when the class initialises.
 */
package com.fenlefen.dwe;

import com.fenlefen.vary.IntegerField;
import com.fenlefen.vary.StringField;
import com.fenlefen.vary.VariantObject;
import com.fenlefen.vary.VariantType;

public class OPEventType extends VariantType{
	
	public native static OPEventType instance();
	
	OPEventType(long cookie){
		super(cookie);
	}
	
	public OPEventType(String name, VariantType superType){
		super(name, superType);
	}
	
	public IntegerField leg;
	public StringField correlationId;
	public IntegerField timestamp;
	public IntegerField duration;
	public StringField serviceName;
	public StringField operation;
	public StringField subject;
	public StringField type;
	public StringField finalStatus;
	
	public static int getLeg(VariantObject e){
		// Reads the leg field through the shared instance's accessor and narrows the value to int.
		return (int)instance().leg.get(e);
	}
	
  static {
		System.loadLibrary("opsdb");
	}	

}
