/*
 * REST resource under /file that lists the directories known to Fs, pages through or searches
 * their files line by line, streams whole files, and overwrites existing files with properties
 * text that has passed a parse check. configure must run before any request, because it builds the
 * static Fs that every endpoint uses. The line-based endpoints share maxPageSize: read and grep
 * stop once they have collected that many lines, and tail keeps at most that many.
 */
package com.fenlefen.dwe.file;

import com.fenlefen.api.ApiOperation;
import com.fenlefen.dwe.LoadableModule;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.precipitate.SolutionPack;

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
import javax.ws.rs.core.StreamingOutput;

@Path("/file")
@ApiOperation("file")
public class Service implements LoadableModule {
	private int maxPageSize = 1000;
	private static Fs fs;

	@Override
	public void unload() {}

	@Override
	public void load(LoadableModule parent, String entityType) {}

	@Override
	public void configure(SolutionPack pack, Entity object) throws EntityStoreException {
		// Replaces the shared Fs for all instances of this class.
		fs = new Fs(pack.store);
	}
	
	@Path("/")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public ListResult listDirs() {
		// One entry per logical name, whose length and lastModified are those of the directory
		// itself.
		List<DirectoryEntry> result = new ArrayList<DirectoryEntry>();
		Map<String, File> dirs = fs.getDirs();
		for (Map.Entry<String, File> entry : dirs.entrySet()) {
			String logicalName = entry.getKey();
			File file = entry.getValue();
			result.add(new DirectoryEntry(logicalName, file));
		}
		return new ListResult("/", result);
	}
	
	@Path("/{dirname}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public ListResult list(@PathParam("dirname") String dirname) {
		List<DirectoryEntry> result = new ArrayList<DirectoryEntry>();
		List<File> files = fs.list(dirname);
		for (File file : files) {
			result.add(new DirectoryEntry(file));
		}
		return new ListResult(dirname, result);
	}
	
	@Path("/{dirname}/{filename}/{from}/{to}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public ReadResult read(@PathParam("dirname") String dirname, 
						   @PathParam("filename") String filename, 
						   @PathParam("from") final int from,
						   @PathParam("to") final int to) throws Exception {
		class ReadLineProcessor extends LineProcessor {
			@Override
			protected void process(String line) {
				if (this.lineNumber >= from && (to == 0 || this.lineNumber < to)) {
					result.add(line);
					if (result.size() == maxPageSize) {
						// Setting stop ends the scan once a full page of maxPageSize lines is
						// held.
						this.stop = true;
					}
				}
			}
			List<String> result = new ArrayList<String>();
		}
		ReadLineProcessor lp = new ReadLineProcessor();
		lp.process(fs.getFile(dirname, filename));
		// The end line is derived from the page size, e.g. from 10 with 5 lines gives 14;
		// lineNumber as left after the scan is reported as the file line count.
		return new ReadResult(dirname, filename, from, from + lp.result.size() - 1, lp.lineNumber, lp.result);
	}
	
	@Path("/{dirname}/{filename}/{nofLines}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public ReadResult tail(@PathParam("dirname") String dirname, 
						   @PathParam("filename") String filename, 
						   @PathParam("nofLines") int requestedNofLines) throws Exception {
		// Clamps the request to the range 0 to maxPageSize, e.g. 5000 becomes 1000 and -3 becomes
		// 0.
		final int nofLines = requestedNofLines > maxPageSize ? maxPageSize : Math.max(requestedNofLines, 0);
		class TailLineProcessor extends LineProcessor {
			private int index;
			private String[] temp;
			TailLineProcessor(int nofLines) {
				if (nofLines > maxPageSize) nofLines = maxPageSize;
				index = 0;
				temp = new String[nofLines];
			}
			@Override
			protected void process(String line) {
				if (nofLines == 0) return;
				// Ring buffer in which each line overwrites the oldest slot, so after the scan
				// temp holds the last nofLines lines; with 3 slots and lines a to e, temp ends as
				// d, e, c and index as 2.
				temp[index] = line;
				index = (index + 1) % nofLines;
			}
			ReadResult getResult() {
				List<String> result = new ArrayList<String>();
				int finalIndex = index;
				// Walks the ring once, starting at the oldest slot, so the example above yields c,
				// d, e; empty slots left by files shorter than nofLines are skipped, and with
				// nofLines 0 the list stays empty.
				if (nofLines > 0) do {
					if (temp[index] != null)
						result.add(temp[index]);
					index = (index + 1) % nofLines;
				} while (index != finalIndex);
				// The start is lineNumber minus the number of lines returned, so the range ends at
				// lineNumber - 1.
				return new ReadResult(dirname, filename, lineNumber - result.size(), lineNumber - 1, lineNumber, result);
			}
		}
		TailLineProcessor lp = new TailLineProcessor(nofLines);
		lp.process(fs.getFile(dirname, filename));
		return lp.getResult();
	}
	
	@Path("/{dirname}/{filename}/{from}/{to}/{pattern}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public GrepResult grep(@PathParam("dirname") String dirname, 
						   @PathParam("filename") String filename,
						   @PathParam("from") final int from,
						   @PathParam("to") final int to,
						   @PathParam("pattern") String pattern) throws Exception {
		// Matching is case-insensitive, because both the pattern and each line are lower-cased
		// before contains.
		final String lowerCasePattern = pattern.toLowerCase();
		class GrepLineProcessor extends LineProcessor {
			@Override
			protected void process(String line) {
				if (this.lineNumber >= from && (to == 0 || this.lineNumber < to)) {
					if (line.toLowerCase().contains(lowerCasePattern))
						result.add(this.lineNumber + " " + line);
					// Only matches count toward the page, so the scan may read far past
					// maxPageSize lines before it stops.
					if (result.size() == maxPageSize) {
						this.stop = true;
					}
				}
			}
			List<String> result = new ArrayList<String>();
		}
		GrepLineProcessor lp = new GrepLineProcessor();
		lp.process(fs.getFile(dirname, filename));
		return new GrepResult(dirname, filename, lp.lineNumber, lp.result);
	}
	
	@Path("/{dirname}/{filename}")
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public StreamingOutput readAsPlainText(
    		@PathParam("dirname") String dirname, 
			@PathParam("filename") String filename) throws Exception {
    	// Returns the same bytes as readAsAppOctetStream; only the media type differs.
    	return readInternal(dirname, filename);
    }
    
    @Path("save/{dirname}/{filename}")
    @GET
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public StreamingOutput readAsAppOctetStream(
    		@PathParam("dirname") String dirname, 
			@PathParam("filename") String filename) throws Exception {
    	return readInternal(dirname, filename);
    }
    
	@Path("/{dirname}/{filename}")
	@POST
	@Consumes({MediaType.TEXT_PLAIN})
	public void write(@PathParam("dirname") String dirname, 
					  @PathParam("filename") String filename, 
					  String filedata) throws Exception {
		FileOutputStream fos = null;
		try {
			// getFile requires an existing file, so POST only overwrites files already present.
			// Uses the platform default charset.
			byte[] propdata = filedata.getBytes();
			
			InputStream is = new ByteArrayInputStream(propdata);
			new Properties().load(is);
			
			// Opening the stream truncates the existing file, which is then replaced by exactly
			// the posted bytes.
			fos = new FileOutputStream(fs.getFile(dirname, filename));
			fos.write(propdata);
		}
		finally {
			if(fos != null) {
				try {
					fos.close();
				} catch (IOException ioe) {
					//ignored
				}
			}
		}
	}
	
	private StreamingOutput readInternal(
			final String dirname, final String filename) throws Exception {
		// The file is resolved and opened only when the response is written, so a missing file
		// fails during streaming rather than in the resource method.
		return new StreamingOutput() {
			@Override
			public void write(OutputStream output) throws IOException, WebApplicationException { 
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(fs.getFile(dirname, filename));
					// Copies one byte at a time until read returns -1.
					int data = fis.read(); 
					while (data!= -1) {
						output.write(data);
						data = fis.read(); 
					}
				}
				finally {
					if(fis != null) {
						try {
							fis.close();
						} catch (IOException ioe) {
							//ignored
						}
					}
				}
			}
		};
	}
}
