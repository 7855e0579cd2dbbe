/*
 * REST endpoints under /file that expose the directories of Fs. They list the logical directories
 * or the files in one, read a line range, tail the last lines, grep case-insensitively, stream the
 * raw bytes as text or as an attachment, and overwrite a file with text that parses as Java
 * properties. configure builds the shared static Fs from the store, and every endpoint resolves
 * files through it, so configure must run before any request. The line endpoints subclass
 * LineProcessor, overriding process(String) and using its lineNumber and stop fields.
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
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

@Path("/file")
@ApiOperation("file")
@RouterApi
public class Service implements LoadableModule {

	/**
	 * Caps the lines returned by read and tail and the matches returned by grep.
	 */
	private int maxPageSize = 1000;

	/**
	 * Static and replaced by each configure call.
	 */
	static private Fs fs;

	@Override
	public void configure(ConfigContext pack, Entity object)
			throws EntityStoreException {
		 fs = new Fs(pack.getStore());
	}

	@Override
	public void load(LoadableModule parent, String entityType) {
	}

	@Override
	public void unload() {
	}

	/**
	 * One entry per registered logical name, reported under the root path "/".
	 */
	@GET
	@Produces({ "application/json" })
	public ListResult listDirs() {
		List<DirectoryEntry> result = new ArrayList<>();
		for (Map.Entry<String, File> entry : fs.getDirs().entrySet()) {
			String logicalName = entry.getKey();
			File file = entry.getValue();
			result.add(new DirectoryEntry(logicalName, file));
		}
		return new ListResult("/", result);
	}

	@GET
	@Path("/{dirname}")
	@Produces({ "application/json" })
	public ListResult list(@PathParam("dirname") String dirname) {
		List<DirectoryEntry> result = new ArrayList<DirectoryEntry>();
		List<File> files = fs.list(dirname);
		for (File file : files) {
			result.add(new DirectoryEntry(file));
		}
		return new ListResult(dirname, result);
	}

	@GET
	@Path("/{dirname}/{filename}/{from}/{to}")
	@Produces({ "application/json" })
	public ReadResult read(@PathParam("dirname") final String dirname,
			@PathParam("filename") final String filename,
			@PathParam("from") final int from, @PathParam("to") final int to)
			throws Exception {

		class ReadLineProcessor extends LineProcessor {
			List<String> result = new ArrayList<String>();

			protected void process(String line) {
				if (lineNumber >= from && (to == 0 || lineNumber < to)) {
					result.add(line);
					if (result.size() == maxPageSize) {
						stop = true;
					}
				}
			}

		}
		;
		ReadLineProcessor lp = new ReadLineProcessor();
		lp.process(fs.getFile(dirname, filename));
		// The last line is derived from the count: from 10 with 10 lines kept gives 19; the final
		// lineNumber is reported as the total.
		return new ReadResult(dirname, filename, from, from + lp.result.size()
				- 1, lp.lineNumber, lp.result);
	}

	@GET
	@Path("/{dirname}/{filename}/{nofLines}")
	@Produces({ "application/json" })
	public ReadResult tail(@PathParam("dirname") String dirname,
			@PathParam("filename") final String filename,
			@PathParam("nofLines") int requestedNofLines) throws Exception {

		// Clamps the request to 0..maxPageSize, so -5 becomes 0 and 5000 becomes 1000.
		final int nofLines = requestedNofLines > maxPageSize ? maxPageSize : Math.max(requestedNofLines, 0);
		// Ring buffer of nofLines slots; once the buffer is full, index points at the oldest line.
		class TailLineProcessor extends LineProcessor {
			private int index;
			private String[] temp;

			TailLineProcessor(int nofLines) {
			if (nofLines > maxPageSize) {
				nofLines = maxPageSize;
			}
			index = 0;
			temp = new String[nofLines];

}

protected void process(String line) {
	// Returns early when there are no slots, which would otherwise index an empty array and take a
	// modulo of zero.
	if (nofLines == 0) return;
	// Each line overwrites the slot at index: with 3 slots and lines L1 to L5 the slots hold [L4,
	// L5, L3] and index is 2.
	temp[index] = line;
	index = (index + 1) % nofLines;
}

/**
 * Walks once around the ring from index, oldest first, skipping null slots left when the file had
 * fewer lines than slots; the example above yields L3, L4, L5.
 */
ReadResult getResult() {
	List<String> result = new ArrayList<String>();
	int finalIndex = index;
	if (nofLines > 0) do {
		if (temp[index] != null)
			result.add(temp[index]);
		index = (index + 1) % nofLines;
	} while (index != finalIndex);
	// The range is computed back from the final lineNumber: first = lineNumber - count, last =
	// lineNumber - 1.
	return new ReadResult(dirname, filename, lineNumber - result.size(), lineNumber - 1,
			lineNumber, result);
}

}
;
TailLineProcessor lp = new TailLineProcessor(nofLines);
lp.process(fs.getFile(dirname, filename));
return lp.getResult();
}

@GET
@Path("/{dirname}/{filename}/{from}/{to}/{pattern}")
@Produces({ "application/json" })
public GrepResult grep(@PathParam("dirname") final String dirname,
@PathParam("filename") final String filename,
@PathParam("from") final int from, @PathParam("to") final int to,
@PathParam("pattern") String pattern) throws Exception {
final String lowerCasePattern = pattern.toLowerCase();
// Within [from, to), adds lines that contain the pattern case-insensitively, each prefixed by its
// lineNumber and a space; the cap counts matches, not lines scanned.
class GrepLineProcessor extends LineProcessor {
List<String> result = new ArrayList<String>();

protected void process(String line) {
	if (lineNumber >= from && (to == 0 || lineNumber < to)) {
		if (line.toLowerCase().contains(lowerCasePattern)) {
			result.add(lineNumber + " " + line);
		}
		if (result.size() == maxPageSize) {
			stop = true;
		}
	}
}

}
;
GrepLineProcessor lp = new GrepLineProcessor();
lp.process(fs.getFile(dirname, filename));
return new GrepResult(dirname, filename, lp.lineNumber, lp.result);
}

@GET
@Path("/{dirname}/{filename}")
@Produces({ "text/plain" })
public StreamingOutput readAsPlainText(
@PathParam("dirname") final String dirname,
@PathParam("filename") final String filename) throws Exception {
return readInternal(dirname, filename);
}

@GET
@Path("save/{dirname}/{filename}")
@Produces({ "application/octet-stream" })
@CsrfUnprotected
public Response readAsAppOctetStream(
@PathParam("dirname") final String dirname,
@PathParam("filename") final String filename) throws Exception {
// The same byte stream as the plain-text endpoint, marked as a download named after filename.
return Response.ok(readInternal(dirname, filename))
.header("Content-Disposition",
"attachment; filename='" + filename + "'").build();
}

@POST
@Path("/{dirname}/{filename}")
@Consumes({ "text/plain" })
public void write(@PathParam("dirname") final String dirname,
@PathParam("filename") final String filename, String filedata)
throws Exception {

FileOutputStream fos = null;
try {
// parse the data as properties before writing it
byte[] propdata = filedata.getBytes();
InputStream is = new ByteArrayInputStream(propdata);
// A parse failure throws before the output stream is opened, so the file is left untouched.
new Properties().load(is);
// getFile requires the file to exist, and in conf-dir allows only envSettings.props, so write can
// only replace existing files.
fos = new FileOutputStream(fs.getFile(dirname, filename));

fos.write(propdata);
} finally {
if (fos != null)
try {
// Close errors are ignored, so they do not replace an earlier exception.
fos.close();
} catch (IOException ioe) {
}

}

}


/**
 * The file is looked up and opened only when the framework calls write, so a missing file fails
 * during streaming rather than when this method returns; bytes are copied one at a time.
 */
private StreamingOutput readInternal(final String dirname, final String filename)
throws Exception {
return new StreamingOutput() {
@Override
public void write(OutputStream output) throws IOException, WebApplicationException {
FileInputStream fis = null;
try {
fis = new FileInputStream(fs.getFile(dirname, filename));
int data = fis.read();
while(data != -1) {
output.write(data);
data = fis.read();
}
} finally {
if(fis != null)
try {
fis.close();
} catch(IOException ioe) { }

}

}
};
}

}
