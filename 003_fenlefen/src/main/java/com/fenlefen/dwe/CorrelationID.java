package com.fenlefen.dwe;

import com.fenlefen.dispose.Disposable;
import com.fenlefen.dispose.Disposer;
import com.fenlefen.vary.VariantObject;
import com.fenlefen.vary.VariantType;

import java.io.IOException;

public class CorrelationID implements Disposable {
    static {
        // Loads the native library when the class initialises, before any native method can run.
        System.loadLibrary("NetService");
    }
    long cookie;
    public CorrelationID(long cookie) { 
        this.cookie=cookie; 
        // cookie is assigned first, so this native lookup runs against the wrapped handle.
        settings = getAuditSettings();
        // Registered per thread, so disposeN runs when the thread's disposer scope is disposed.
        Disposer.addDisposableForThread(this);
    }
    private static native long nativeConstruct0();
    public CorrelationID() { this.cookie = nativeConstruct0(); 
    	settings = getAuditSettings();
        Disposer.addDisposableForThread(this);
    }
    private static native long nativeConstruct1(AuditSettings settings); 
    AuditSettings settings;
    public CorrelationID(AuditSettings settings) { 
    	// The given settings go to the native constructor and are also kept here for getSettings.
    	this.cookie = nativeConstruct1(settings);
    	this.settings = settings;
        Disposer.addDisposableForThread(this);
    }
    private native AuditSettings getAuditSettings();
    public native String toString();

    /** Dispose is called when the current thread is finished. */
    public void dispose() { disposeN(); }
    private native void disposeN();
    public native String getBaseID();
    public native String newID();

    public native void eventLog(int traceLevel,String tag,byte data[],int off, int len) throws IOException;

    /**
     * A null leg logs against the message itself (leg -1).
     */
    public void eventLog(Leg leg, String tag, byte data[], int off, int len) throws IOException {
        eventLog(leg == null ? -1 : leg.legNo, tag, data, off, len);
    }

    private int legs;

    /**
     * opens a new leg for this correlation id; legs are numbered from 0 in opening order
     */
    public Leg newLeg(VariantType type, boolean primary) {
        return new Leg(this, newLegN(type, primary), primary, legs++);
    }
    private native VariantObject newLegN(VariantType type, boolean primary);
    public native void closeLeg(VariantObject obj);

    public void closeLeg(Leg leg) {
        closeLeg(leg.vo);
    }
    
    /**
     * When no settings are held, returns an OVERRIDE setting that records nothing.
     */
    public AuditSettings getSettings() {
    	if(settings!=null) return settings;
    	else return new AuditSettings("OVERRIDE",false,false,false,false);
    }

    /**
     * call this method to prevent the message being audited upon completion
     * 
     */
	public native void holdAudit();
	
	/**
	 * call this method to allow the message to be audited upon completion
	 */
	public native void resumeAudit();

	/**
	 * make active
	 */
	public native void active();
	
	/**
	 * make inactive
	 */
	public native void inactive();


}
