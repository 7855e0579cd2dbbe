/*
 * Exposes the directory map from Fs as HTTP endpoints under /file: listing directories and files,
 * reading a window of lines, tail, case-insensitive grep, downloading raw bytes, and overwriting a
 * file with text that parses as properties. configure builds the shared Fs from the entity store,
 * and every endpoint uses it, so configure must run before any request. Each line endpoint picks a
 * LineProcessor subclass, runs it over the file Fs.getFile resolves, and wraps the collected lines
 * and counters in a result object.
 */
package com.fenlefen.dwe.file;

import com.fenlefen.api.ApiOperation;
import com.fenlefen.api.annotations.RouterApi;
import com.fenlefen.common.apiserver.filter.CsrfUnprotected;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * List and fetch log files
 */
@Path("/file")
@ApiOperation("file")
@RouterApi
public class Service implements LoadableModule {

	/**
	 * Upper bound on the number of lines that read, grep and tail return.
	 */
	private int maxPageSize = 1000;
	/**
	 * The field is static, so the latest configure call replaces it for every instance.
	 */
	private static Fs fs;
	
	@Override
	public void unload() {}

	@Override
	public void load(LoadableModule parent, String entityType) {}

	@Override
	public void configure(ConfigContext pack, Entity object) throws EntityStoreException {
		fs = new Fs(pack.getStore());
	}	
	
		
	@GET
    @Produces( { MediaType.APPLICATION_JSON })
	public ListResult listDirs (){
	    // One entry per logical directory, named by its key with size and time taken from the real
	    // path. The order follows HashMap iteration and is therefore unspecified.
	    List<DirectoryEntry> result = new ArrayList<>();
	    Map<String, File> dirs = fs.getDirs();
	    for(Map.Entry<String, File> entry : dirs.entrySet()) {
	        String logicalName = entry.getKey();
	        File file = entry.getValue();
	        result.add(new DirectoryEntry(logicalName, file));	        
	    }
	    return new ListResult("/", result);
	}
	    
	@Path("/{dirname}")
	@GET
	@Produces( { MediaType.APPLICATION_JSON })
	public ListResult list (@PathParam("dirname") String dirname) {
		
		List<DirectoryEntry> result = new ArrayList<>(); 
		// An unknown dirname raises UnsupportedOperationException from Fs.
		List<File> files = fs.list(dirname);
        for(File file : files) {
			result.add(new DirectoryEntry(file));
		}
		return new ListResult(dirname,result);
	}
    
	@Path("/{dirname}/{filename}/{from}/{to}")
	@GET
	@Produces( { MediaType.APPLICATION_JSON })
	public ReadResult read (
			@PathParam ("dirname") String dirname, 
			@PathParam ("filename") String filename,
			@PathParam ("from") int from,
			@PathParam ("to") int to) throws Exception {
		
		ReadLineProcessor lp = new ReadLineProcessor(to, from, maxPageSize);
		lp.process(fs.getFile(dirname, filename));
		List<String> result = lp.getResult();
		
		return new ReadResult (
				dirname,
				filename,
				from,
				from + result.size() - 1,
				lp.getLineNumber(),
				result);
	}
	
	
	// tail: return the last nofLines lines of a file
	@Path("/{dirname}/{filename}/{nofLines}")
	@GET
	@Produces( { MediaType.APPLICATION_JSON })
	public ReadResult tail (
			@PathParam ("dirname") String dirname, 
			@PathParam ("filename") String filename,
			@PathParam ("nofLines") int requestedNofLines) throws Exception {
		
		// Only the upper bound is clamped, so 5000 becomes 1000. A value of 0 or less makes the
		// processor stop at once with no lines.
		int nofLines =  requestedNofLines > maxPageSize ? maxPageSize : requestedNofLines;
		
		TailLineProcessor lp = new TailLineProcessor(dirname, filename, nofLines);
		lp.process(fs.getFile(dirname, filename));
		return lp.getResult();
	}
	
	   
	@Path("/{dirname}/{filename}/{from}/{to}/{pattern}")
	@GET
	@Produces( { MediaType.APPLICATION_JSON })
	public GrepResult grep (
			@PathParam ("dirname") String dirname, 
			@PathParam ("filename") String filename, 
			@PathParam ("from") int from,
			@PathParam ("to") int to, 
			@PathParam ("pattern") String pattern) throws Exception {

	    
		GrepLineProcessor lp = new GrepLineProcessor(to, from, maxPageSize, pattern);
		lp.process(fs.getFile(dirname, filename));
		// lineNumber is read straight from the package-visible field and counts the lines the scan
		// read.
		return new GrepResult (dirname, filename, lp.lineNumber, lp.getResult());
		

	}
	

	
	@Path("/{dirname}/{filename}")
	@GET
	@Produces({ MediaType.TEXT_PLAIN })
	public StreamingOutput readAsPlainText (
			@PathParam ("dirname") String dirname, 
			@PathParam ("filename") String filename) throws Exception {
		return readInternal (dirname, filename);
	}
	
	@Path("save/{dirname}/{filename}")
    @GET
    @Produces( { MediaType.APPLICATION_OCTET_STREAM })
    @CsrfUnprotected
    public Response readAsAppOctetStream (
            @PathParam ("dirname") String dirname,
            @PathParam ("filename") String filename) throws Exception {
	    // The file is opened only when the StreamingOutput is written, so a missing file fails
	    // during streaming, after the header is built.
	    String escapedFilename = StringEscapeUtils.escapeHtml(filename);
	    return Response
	            .ok(readInternal (dirname, filename))
	            .header("Content-Disposition" , "attachment; filename='" + escapedFilename + "'")
	            .build();	    
	}
	
	@Path("/{dirname}/{filename}")
	@POST
	@Consumes({MediaType.TEXT_PLAIN})
	public void write (
			@PathParam ("dirname") String dirname, 
			@PathParam ("filename") String filename, 
			String filedata) throws Exception {
		FileOutputStream fos = null;
		try {
			// getBytes uses the platform default charset, and the same bytes are both validated
			// and written.
			byte[] propdata = filedata.getBytes();
			InputStream is = new ByteArrayInputStream(propdata);
			new Properties().load(is); // to validate it
			// Fs.getFile requires the file to exist, so this endpoint can only overwrite a file,
			// never create one. FileOutputStream truncates the file before writing.
			fos = new FileOutputStream(fs.getFile(dirname, filename));
			fos.write(propdata);
		} finally {
			if(fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	private StreamingOutput readInternal (
			final String dirname, 
			final String filename) throws Exception {
		
		// The lookup and the opening happen inside write, when the framework streams the body, so
		// an unknown directory or file surfaces then rather than when this method returns.
		return new StreamingOutput() {
			@Override
			public void write(OutputStream output) throws IOException, WebApplicationException {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(fs.getFile(dirname, filename));   
					// Copies one byte per read call until read returns -1 at end of stream.
					for(int data = fis.read(); data != -1; data = fis.read()) {
						output.write(data);
					}
				} finally {
					if(fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
						}
					}
				}
			}  
		};
		
	}
	
    
}
