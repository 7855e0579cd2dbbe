/*
 * Serves an index page whose link list depends on the caller's roles. Class loading reads
 * indexPageLinks.xml and indexPage.html from webapps/root under the distribution directory into
 * static maps and a template shared by all instances. Each GET or POST builds a subject from role
 * headers and keeps the links RBAC allows for it. It substitutes that markup and the localized
 * resource strings into the template before writing it.
 */
package com.fenlefen.dwe.status.servlet;

import com.fenlefen.circuit.rbac.RbacUtil;
import com.fenlefen.common.Config;
import com.fenlefen.common.PropertiesDictionary;
import com.fenlefen.common.ResourceBase;
import com.fenlefen.el.Selector;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IndexPageServlet extends HttpServlet {
	/**
	 * Both maps are keyed by link path in document order; links holds the resource key for the
	 * link text, and htmls holds any custom markup.
	 */
	private static Map<String, String> links  = new LinkedHashMap<String, String>();
	private static Map<String, String> htmls  = new LinkedHashMap<String, String>();
    private static String indexContent;
    ResourceBase resourceBase = new ResourceBase(this.getClass());

	public String resolve(final String language, final String name, final Object... params) {
		// Looks up a resource string for the given language through resourceBase, passing params
		// along.
		return resourceBase.getResourceStringByLang(language, name, params);
	}

    static {
    	try {
            File webappsRoot = new File(Config.getVDir("VDISTDIR"), "webapps");
            webappsRoot = new File(webappsRoot, "root");

    		File linksXml = new File(webappsRoot, "indexPageLinks.xml");		
    		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		DocumentBuilder db = dbf.newDocumentBuilder();
    		Document doc = db.parse(linksXml);
    		doc.getDocumentElement().normalize();
    		NodeList nodeList = doc.getElementsByTagName("link");
    		for (int i = 0; i < nodeList.getLength(); i++) {
    			Element link = (Element)nodeList.item(i);
                String path = link.getAttribute("path");
   				// A repeated path overwrites the value but keeps its first position, since
   				// LinkedHashMap keeps insertion order when a key is put again.
   				links.put(path, link.getAttribute("resource"));
    			NodeList children = link.getChildNodes();
    			for (int c = 0; c < children.getLength(); c++) {
    				// Only CDATA children count; with several, the last trimmed section wins.
    				if (children.item(c).getNodeType() == Node.CDATA_SECTION_NODE) {
    					CharacterData cdata = (CharacterData)children.item(c);
    					String html = cdata.getData().trim();
   		   				htmls.put(path, html);
    				}
    			}
    		}        		

            File indexHtml = new File(webappsRoot, "indexPage.html");
            indexContent = FileUtils.readFileToString(indexHtml, "UTF-8");
    	} catch (Exception e) {
    		// A failure is only logged; entries added before it stay, and indexContent is set only
    		// if every step before it succeeded.
    		Trace.error(e);
    	}    	
    }
    

    /**
     * Handles POST the same way as GET.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse res)
            throws IOException, FileNotFoundException {
    	doGet(req, res);    	
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse res)
            throws IOException, FileNotFoundException {
    	
    	/*
    	 * Prepare subject for authorization
    	 */
    	String authenticatedRole = req.getHeader("authentication.subject.role");
    	String delimiter = req.getHeader("authentication.subject.role.delimiter");
        // Both role and delimiter come from request headers and are passed to RbacUtil as they
        // are.
        Set<Principal> principals = RbacUtil.getPrincipals(authenticatedRole, delimiter);
        Subject subject = new Subject();
        subject.getPrincipals().addAll(principals);
    	// getLocale falls back to the server default locale when the request sends no
    	// Accept-Language header.
    	String language = req.getLocale().getLanguage();
    	
    	/*
    	 * RBAC controlled content
    	 */
    	StringBuffer wildcardValue = new StringBuffer();
    	Iterator<String> iter = links.keySet().iterator();
    	while (iter.hasNext()) {
    		String fullPath = iter.next();
    		
    		if (RbacUtil.isAllowed(subject, fullPath)) {

    			// A link with no CDATA gets a default list item whose text is its resource key
    			// resolved for the language; otherwise its markup is used verbatim.
    			if (htmls.get(fullPath) == null) {
    				wildcardValue.append("<li><a href=\"" + fullPath  + 
    	                    "\">" + resolve(language, links.get(fullPath)) + "</a></li>\n");
    			} else {
    				wildcardValue.append(htmls.get(fullPath) + "\n");
    			}
    		}
    	}
    	
        /*
         * Substitutions
         */
    	Selector<String> wildcardedIndexPage = new Selector<String>(indexContent, String.class);
       	Properties props = new Properties();
        props.setProperty("RBAC_controlled_links", wildcardValue.toString());

        ResourceBundle bundle = resourceBase.getBundle(language);
		Enumeration<String> keys = bundle.getKeys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			// Bundle keys are set after RBAC_controlled_links, so a bundle key with that name
			// would replace the link markup.
			props.setProperty(key, resolve(language,key));
		}
        
        PropertiesDictionary dictionary = new PropertiesDictionary(props);
        
        /* 
         * Output content
         */
        PrintWriter out = res.getWriter();
        out.print(wildcardedIndexPage.substitute(dictionary));
        out.close();
    }
}
