package com.fenlefen.dwe.status.servlet;

import com.fenlefen.common.Config;
import com.fenlefen.common.ResourceBase;
import com.fenlefen.common.ResourceURL;
import com.fenlefen.common.xml.XmlTransformerCache;
import com.fenlefen.dwe.Service;
import com.fenlefen.trace.Trace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.URL;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang.StringEscapeUtils;

public class FileViewerServlet extends HttpServlet {
  
  private static ResourceBase resourceBase = new ResourceBase(FileViewerServlet.class);

  static class DirectoryViewerDetails {
    public  File getDirectory()       { return new File(Config.getVDir("VINSTDIR"), "logs"); }
    public  FileFilter getFileFilter(){ return null; }
    public  String getStyleSheetLocation(){ return "com/fenlefen/dwe/status/servlet/logFileTable.xsl"; }
  }

  final static Hashtable<String, DirectoryViewerDetails> viewerDetails = new Hashtable<String, DirectoryViewerDetails>();
  static {
    viewerDetails.put("audit", new DirectoryViewerDetails());
    viewerDetails.put("trace", new DirectoryViewerDetails() {
      @Override
      public File getDirectory() { return new File(Config.getVDir("VINSTDIR"), "trace"); } 
      @Override
      public  FileFilter getFileFilter() { return null; }
      @Override
      public  String getStyleSheetLocation(){ return "com/fenlefen/dwe/status/servlet/traceFileTable.xsl"; }
    });
  }

  private static final String HEADER = "<html><head><META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><link rel=\"stylesheet\" type=\"text/css\" href=\"/css/float.css\"/></head><body>";
	private static final String FOOTER = "</pre></div></body></html>";

  public static String getResourceString(String language, String name, Object... params) {
    return resourceBase.getResourceStringByLang(language, name, params);
  }
  
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException, FileNotFoundException  {
    doGet(req, res);
  }

  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, FileNotFoundException 
   {
  
      String logName      = baseName(req.getPathInfo());  // If it is non-null we fetch that file else returns a list of files.
      String format       = getResponseFormat(req);  // Returns xml unless a format is requested.
      String language = req.getLocale().getLanguage();
      if ((logName == null) || (logName.length() == 0))
      {
        // This code path lists the files so we can decide which one we want to see.
        
        res.setContentType(getContentType(format));
        
        StringBuilder builder = new StringBuilder();
        
        DirectoryViewerDetails details = getRequestedDirectory(req);
        File parent = details.getDirectory();

        File[]      files = null;
        if (parent.exists()) files = parent.listFiles(details.getFileFilter());
        else files = new File[0];
        
        listFilesAsXML(files, builder);
        
        PrintWriter out = res.getWriter();
        
        // Here we process the request further and output it as HTML instead.
        if (format.equalsIgnoreCase("html"))
        {
          ResourceBundle bundle = resourceBase.getBundle(language);
          Map<String, String> resources = new HashMap<String, String>();
          for (Enumeration<String> keys=bundle.getKeys(); keys.hasMoreElements();){
            String key = keys.nextElement();
            resources.put(key, getResourceString(language, key));
          }
          
          convertXMLtoHTML(new StreamSource(new StringReader(builder.toString())), new StreamResult(out), details.getStyleSheetLocation(), resources);
        } else out.append(builder);
        out.close();
      } else if(logName.equalsIgnoreCase("diagnostics")) {
        res.setContentType("application/zip");
        ServletOutputStream out = res.getOutputStream();
        DiagnosticsTool tool = new DiagnosticsTool(out);
        tool.archiveFiles();
        out.close();
      } else {
        DirectoryViewerDetails details = getRequestedDirectory(req);
      
        File logFile = new File(details.getDirectory(), logName);
  
        // If the requested file does not exist, return with an error.
        if (!logFile.exists()) {
          res.sendError(416, "file does not exist");
          return;
        }
  
        String containingText = req.getParameter("containing");
        String lines = req.getParameter("lines");
        if (lines == null || lines.length() <= 0){ lines = "500"; } // Default to 500 lines.
        String type = getRequestedDirectoryType(req);
        
        // Create a stream for the log file wrapped over a compressed stream if a compressed stream
        // has been requested.
        OutputStream out = getCompressedOutputStream(req, res);
        fetchFile(logFile, out, containingText, lines, type, language);
        
        out.close();
      }
  } 
  
  private static OutputStream getCompressedOutputStream(HttpServletRequest req, HttpServletResponse res) throws IOException {
    // See if we've been asked for compressed output.
    String encodings = req.getHeader("Accept-Encoding");
    if (encodings != null && encodings.length() > 0)
    {
      encodings = encodings.toLowerCase();
      if (encodings.indexOf("gzip") >= 0) {
        res.setHeader("Content-Encoding", "gzip");
        return new GZIPOutputStream(res.getOutputStream());
      } else if (encodings.indexOf("deflate") >= 0) {
        res.setHeader("Content-Encoding", "deflate");
        return new DeflaterOutputStream(res.getOutputStream());
      }
    }
    return res.getOutputStream();
  }
  
	/**
	 * Write the last lines of the file, wrapped in an HTML page with a filter
	 * form, to the given OutputStream.
	 * 
	 * @param logFile
	 *            the File to send.
	 * @param out
	 *            the output stream to copy to.
	 * @param containing
	 *            the text to use as a filter on the log text. Any lines that do
	 *            not include the text will be excluded from the file fetch.
	 * @param lineCount
	 *            the maximum number of lines to show.
	 * @param type
	 *            the requested directory type.
	 * @param language
	 *            the language used for the form resources.
	 * @throws IOException
	 *             if there is a problem copying the data.
	 * @throws FileNotFoundException
	 *             if the file can not be found or read from.
	 */
  public static void fetchFile(File logFile, OutputStream out, String containing, String lineCount, String type, String language) throws FileNotFoundException, IOException  {
    out.write(HEADER.getBytes());
    
    if (containing == null) containing = "";
    else containing = URLDecoder.decode(containing, "utf-8");
    String form = MessageFormat.format(getResourceString(language, "TRACE_AUDIT_FILTER_FORM"),
        StringEscapeUtils.escapeHtml(containing), StringEscapeUtils.escapeHtml(lineCount), StringEscapeUtils.escapeHtml(type));
    out.write(form.getBytes());
    
    int count = Integer.parseInt(lineCount);
    StringBuilder buf = tail(logFile, count, containing);
    
    if (buf != null) out.write(StringEscapeUtils.escapeHtml(buf.toString()).getBytes());
    
    out.write("</pre>".getBytes());
    out.write(FOOTER.getBytes());
  }

  
  public static StringBuilder tail(File file, int numLines, String filter) throws IOException {
    StringBuilder buf = new StringBuilder();
    if (file == null) return null;
    
    if (numLines <= 0) return buf;
    
    if( !file.exists() || !file.canRead() )
        throw new IOException( "Inaccessible file: " + file );
    if( file.isDirectory() )
        throw new IOException( "File is a directory: " + file );
    
    // Queue holding the last numLines matching lines.
    ArrayDeque<String> strings = new ArrayDeque<String>();
    
    BufferedReader reader = null;
    
    try {
        reader = new BufferedReader( new FileReader( file ) );
        String line = null;
        while( null != ( line = reader.readLine() ) )
        {
            if (filter == null || filter.length() == 0 || line.contains(filter)) {
                if (strings.size() >= numLines)
                    strings.removeFirst();
                strings.addLast(line + "\n");
            }
        }

        for (String value : strings)
        {
            buf.append(value);
        }
    } catch(Exception exp) {
        Trace.error(exp);
    } finally {
        try {
            reader.close();
        } catch (IOException e){ Trace.error(e); }
    }
    return buf;
  }
  /**
   * Read in a text document that is currently being used or elsewhere. Optionally allow
   * only the last set of lines and apply a filter over the file lines if it has been
   * supplied.
   * 
   * @param file <code>File</code> to read.
   * @param maxNumLines Maximum number of lines to read from file.
   * @param startAtBeginning If a limit on lines is applied only whether to start at the beginning
   * or the end of the file.
   * @param filter Optional text that will be used to filter with. Only lines
   * containing this text will be returned. A null value is equivalent to no
   * filter.
   * @return <code>String</code> of the file's contents or null if the file
   * doesn't exist.
   */
  public static String readTextFile(File file, int maxNumLines, boolean startAtBeginning, String filter) {
    if (!file.exists()) return null;
    FileInputStream fis = null;
    
    try {
      fis = new FileInputStream(file);
      BufferedReader in = new BufferedReader(new InputStreamReader(fis));
      List<String> lines = new ArrayList<String>(maxNumLines);
      String line;
      int count = 0;
      while ((line = in.readLine()) != null) {
        if (filter != null && line.contains(filter)) {
          lines.add(line);
          count++;
        } else if (filter == null) {
          lines.add(line);
          count++;
        }
        if (lines.size() >= maxNumLines) {
          if (startAtBeginning) break;
          else lines.remove(0);
        }
      }
      StringBuffer buf = new StringBuffer(lines.size() * 80);
      for (int i = 0; i < lines.size(); i++) {
        buf.append(lines.get(i)).append('\n');
      }
      return buf.toString();
    } catch (IOException ioe) {
      return null;
    } finally {
      if (fis != null) try { fis.close(); } catch (IOException ioe) { }
    }
  }

  
  /**
   * Copy the file to the given OutputStream.
   *
   * @param logFile the File to send.
   * @param out the output stream to copy to.
   * @throws IOException if there is a problem copying the data.
   * @throws FileNotFoundException if the file can not be found or read from.    
   */
  public static void fetchFileContents(File logFile, OutputStream out) throws FileNotFoundException, IOException {
    long startPos = 0;
    
    long length = logFile.length();
    byte[]               buf = new byte[16384];
    
    RandomAccessFile in = new RandomAccessFile(logFile, "r");
    if (startPos > 0) in.seek(startPos);
    
    while (length > 0) {
      int byteCount = in.read(buf, 0, length > buf.length ? buf.length : (int) length);
      if (byteCount <= 0) break;
      
      out.write(buf, 0, byteCount);
      length -= byteCount;
    }
    
    in.close();
  }
  
  public static void listFilesAsXML(File[] files, StringBuilder out) throws IOException, FileNotFoundException {
    // Sort files in reverse chronological order so the most recent files are listed at the
    // top.
    Arrays.sort(files, new Comparator(){
        @Override
        public int compare(Object o1, Object o2) {
            if (((File)o1).lastModified() > ((File)o2).lastModified()) 
                return -1; 
            else if (((File)o1).lastModified() < ((File)o2).lastModified()) 
                return 1; 
            else return 0;
        }
    });
    out.append("<files>");
    
    out.append("<summary>");
    out.append("<hostname>" + Service.getInstance().getLocalHostName() + "</hostname>");
    out.append("<productname>" + Service.getInstance().getID() + "</productname>");
    out.append("</summary>");
    
    for (int i = 0; i < files.length; i++) {
      File f = files[i];
      if( f.isDirectory() ) continue;
      out.append("<file>");
        out.append("<name>" + files[i].getName() + "</name>");
        out.append("<length>" + f.length() + "</length>");
        out.append("<timestamp>" + new Date(f.lastModified()) + "</timestamp>");
      out.append("</file>");
    }
    
    out.append("</files>");
  }
  
  private static String baseName(String name) {
    if (name != null) {
      int sep = name.lastIndexOf('/');
      if (File.separatorChar != '/') sep = Math.max(sep, name.lastIndexOf(File.separatorChar));
      return name.substring(sep + 1);
    } else return null;
  }
  
  private String getContentType(String format) {
    if(format == null) return "text/xml";
    if(format.equalsIgnoreCase("html")) return "text/html";
    if(format.equalsIgnoreCase("xml"))  return "text/xml";
    return "text/xml";
  }
  
  private DirectoryViewerDetails getRequestedDirectory(HttpServletRequest req) {
    String key = getQueryStringValue("type", req);
    if (key == null) key = "audit";
    DirectoryViewerDetails details = viewerDetails.get(key);
    if (details == null) details = new DirectoryViewerDetails();
    return details;
  }
  
  private String getRequestedDirectoryType(HttpServletRequest req) {
    String key = getQueryStringValue("type", req);
    if (key == null) key = "audit";
    return key;
  }
  
  private String getResponseFormat(HttpServletRequest req) {
    String value = getQueryStringValue("format", req);
    if(value == null) {
      return "xml";
    } else return value;
  }
  
  
	/**
	 * Get the values of the query string parameter with the given name.
	 * 
	 * @param name
	 *            <code>String</code> representation of the parameter name
	 * @return <code>String[]</code> of values associated with this name or null
	 *         if this parameter cannot be found.
	 */
	public String[] getQueryStringValues(String name, HttpServletRequest req) 
	{	
		if(name == null) return null;
		if(req == null) return null;
		
		return req.getParameterValues(name); 
	}
	
	/**
	 * Get the first value of the query string parameter with the given name.
	 * 
	 * @param name
	 *            <code>String</code> representation of the parameter name
	 * @return <code>String</code> value associated with this name or null if
	 *         this parameter cannot be found.
	 */
	public String getQueryStringValue(String name, HttpServletRequest req) 
	{
		String[] values = getQueryStringValues(name, req);
		
		if (values == null || values.length == 0) return null;
		else return values[0];
	}
  
  public void convertXMLtoHTML(Source source, Result outputTarget, String styleSheetLocation, Map<String, String> resources){
    try {
      TransformerFactory factory = XmlTransformerCache.getFactory();
      
      URL url = ResourceURL.get(styleSheetLocation);
      Source stylesheetSource = new StreamSource(url.openStream());
      Templates stylesheet = factory.newTemplates(stylesheetSource);
      Transformer transformer = stylesheet.newTransformer();

      // Add the resource bundle entries to the XSL transformer as parameters.
      for (String resourceKey : resources.keySet())
        transformer.setParameter(resourceKey, resources.get(resourceKey));
      
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");

      transformer.transform(source, outputTarget);

    } catch(Exception e) { e.printStackTrace(); }
  }
}
