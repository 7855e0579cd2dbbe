/*
 * Records directory-scanner traffic as dirscan event legs on a message's correlation ID. onInFile
 * and onResultFile fill in a leg's file name, path, last-modified time, size, hidden flag and
 * read-only flag, then mark it Success. The two error handlers mark a leg Failed and store the
 * exception message. Each handler closes its leg in a finally block, and does nothing unless the
 * matching inbound or outbound recording setting is on. onInFile stores its leg under "leg0" in
 * the message, and onCircuitPath writes a circuit-path event only when that key is present, so it
 * depends on onInFile having run first.
 */
package com.fenlefen.dwe.dirscan;

import com.fenlefen.circuit.Message;
import com.fenlefen.dwe.CircuitPath;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.dwe.EventStream;
import com.fenlefen.dwe.OPEventType;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.XMLBody;
import com.fenlefen.trace.Trace;
import com.fenlefen.vary.StringField;
import com.fenlefen.vary.VariantObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.commons.io.IOUtils;

public class DirectoryScannerTrafficMonitor  {

	/**
	 * Event type whose StringField members name the values a dirscan leg carries; each is set on a
	 * VariantObject leg through the single shared instance.
	 */
	static class DirScanProtocolEvent extends OPEventType {
		public StringField fileName       = new StringField(this, "fileName");
		public StringField filePath    = new StringField(this, "filePath");
		public StringField fileLastModified   = new StringField(this, "fileLastModified");
		public StringField fileSize   = new StringField(this, "fileSize");
		public StringField fileHidden        = new StringField(this, "fileHidden");
		public StringField readOnly = new StringField(this, "readOnly");
		public StringField emsStatus   = new StringField(this, "emsStatus");
		public StringField emsStatusText = new StringField(this, "emsStatusText");
	
		
		DirScanProtocolEvent() {
			super("dirscan", OPEventType.instance());
		}
		/**
		 * Shared descriptor used by every handler below; the fields hold no per-leg values, since
		 * the leg object is passed to each set call.
		 */
		public static DirScanProtocolEvent instance = new DirScanProtocolEvent();
	}

	/**
	 * Delegates to the getLeg lookup of the dirscan event type.
	 */
	public static int getLeg(VariantObject o) {
		return DirScanProtocolEvent.getLeg(o);
	}
	
	/**
	 * On Inbound file creation
	 * @param fenlefenMsg
	 * @param filename
	 * @param filePath
	 * @param fileSize
	 * @param isHidden
	 * @param isReadOnly
	 * @param o
	 * @param leg
	 * @throws IOException
	 */
	public void onInFile(Message fenlefenMsg, String filename, String filePath, String lastModified, String fileSize, String isHidden, String isReadOnly, VariantObject o, int leg ) throws IOException {
		// When inbound recording is off nothing is recorded, and the leg is not closed here
		// either.
		if (fenlefenMsg.correlationId.getSettings().isRecordInboundTxns()) {
			try {
				DirScanProtocolEvent.instance.fileName.set(o, filename);
				DirScanProtocolEvent.instance.filePath.set(o, filePath);
				DirScanProtocolEvent.instance.fileLastModified.set(o, lastModified);
				DirScanProtocolEvent.instance.fileSize.set(o, fileSize);
				DirScanProtocolEvent.instance.fileHidden.set(o, isHidden);
				DirScanProtocolEvent.instance.readOnly.set(o, isReadOnly);
				DirScanProtocolEvent.instance.emsStatus.set(o, "Success");
	
				// Runs before the leg is stored under "leg0"; if it throws, the leg is still
				// closed but never stored, so onCircuitPath later skips the message.
				writePayload(fenlefenMsg, leg);
				fenlefenMsg.put("leg0", o);
			} finally {
				fenlefenMsg.correlationId.closeLeg(o);
			}
		}

	}
	
	/**
	 * On write_file filter file creation	
	 * @param fenlefenMsg
	 * @param o
	 * @param leg
	 * @param file
	 * @throws IOException
	 */
	
	public void onResultFile(Message fenlefenMsg, VariantObject o, int leg, File file) throws IOException {
		if (fenlefenMsg.correlationId.getSettings().isRecordOutboundTxns()) {
			try {
				String absolutePath = file.getAbsolutePath();
				int index = absolutePath.lastIndexOf(file.getName());
				// Cuts off the file name and the separator before it, e.g. "/data/out/a.xml" with
				// name "a.xml" gives index 10 and path "/data/out".
				String path = absolutePath.substring(0, index - 1); //we subtract the últimate "/" from the result
				
				DirScanProtocolEvent.instance.fileName.set(o, file.getName());
				DirScanProtocolEvent.instance.filePath.set(o, path);
				DirScanProtocolEvent.instance.fileLastModified.set(o, String.valueOf(file.lastModified()));
				DirScanProtocolEvent.instance.fileSize.set(o, String.valueOf(file.length()));
				DirScanProtocolEvent.instance.fileHidden.set(o, String.valueOf(file.isHidden()));
				// Read-only is the negation of canWrite, so a file this process cannot write
				// counts as read-only.
				DirScanProtocolEvent.instance.readOnly.set(o, String.valueOf(!file.canWrite()));
	
				DirScanProtocolEvent.instance.emsStatus.set(o, "Success");
			} finally {
				fenlefenMsg.correlationId.closeLeg(o);
			}
		}
	}	
	
	/**
	 * Reads the whole "content.body" stream, as text for an XMLBody and as bytes otherwise, and
	 * reports its size (and, for XML, the text) at debug level; the message must hold a Body under
	 * that key.
	 */
	private void writePayload(Message fenlefenMsg, int leg) throws IOException {
		Body b  = (Body) fenlefenMsg.get("content.body");
		InputStream is = null;
		try {
			if (b instanceof XMLBody){
				is = ((Body) b).getInputStream(0);
				// The stream is consumed in full even when debug tracing is off; the finally block
				// closes it either way.
				String text = IOUtils.toString(is);
				if(Trace.isDebugEnabled()) Trace.debug("Writing Message with a string  of size ("+text.length()+") and text of : "+text
						+ " to .dat file");				
			}else{
				is = ((Body) b).getInputStream(0);
				byte[] bytes = IOUtils.toByteArray(is);
				if(Trace.isDebugEnabled())Trace.debug("Writing Message of byte array size " + bytes.length+" to .dat file");
			}
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}
	
	public void onErrorInFile(CorrelationID correlationId, Throwable exp) {
		if (correlationId.getSettings().isRecordInboundTxns()) {
			// Unlike the other handlers, this one creates its own leg from the correlation ID, so
			// no earlier leg is needed.
			VariantObject o = correlationId.newLeg(DirScanProtocolEvent.instance, true);
			try {
				// Fields are set only on a non-null leg, but closeLeg is called either way.
				if (o != null) {
					DirScanProtocolEvent.instance.emsStatus.set(o, "Failed");
					DirScanProtocolEvent.instance.emsStatusText.set(o, exp.getMessage());
				}
			} finally {
				correlationId.closeLeg(o);
			}
		}
	}

	/**
	 * Mirrors the inbound error path but updates a leg supplied by the caller, gated by the
	 * outbound recording setting.
	 */
	public void onErrorResultFile(CorrelationID correlationId, VariantObject o, int leg, Throwable exp) {
		if (correlationId.getSettings().isRecordOutboundTxns()) {
			try {
				if (o != null) {
					DirScanProtocolEvent.instance.emsStatus.set(o, "Failed");
					DirScanProtocolEvent.instance.emsStatusText.set(o, exp.getMessage());
				}
			} finally {
				correlationId.closeLeg(o);
			}
		}
	}	
	


	public void onCircuitPath(Message message) {
		try {
			VariantObject obj  = (VariantObject)message.get("leg0");
			// Requires both the leg stored by onInFile and the circuit-path setting.
			if ((obj!=null) && message.correlationId.getSettings().isRecordCircuitPath()) {
				// Circuit paths are written as text through an event stream tagged "circuitpath"
				// with leg -1.
				Writer output = new OutputStreamWriter(new BufferedOutputStream(new EventStream(message.correlationId, "circuitpath", -1)));
				CircuitPath.dumpPaths(output, message);
				output.close();
			}
		} catch (Exception e) {
			Trace.error("error populating event record",e);
		}
	}
	

	

}
