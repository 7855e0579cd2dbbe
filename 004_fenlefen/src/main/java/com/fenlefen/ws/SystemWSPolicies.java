/*
 * Reads WS-Policy documents from disk at construction into separate lists of endpoint and message
 * policies, each entry pairing a parsed Policy with its ID, a display name, an optional
 * description and a simple flag. Files come from the endpoint and message subdirectories of a base
 * directory, searched recursively for .xml files, with names and types taken from properties files
 * in each subdirectory. The get methods then look policies up by ID.
 */
package com.fenlefen.ws;

import com.sun.xml.ws.policy.Policy;
import com.sun.xml.ws.policy.PolicyException;
import com.sun.xml.ws.policy.sourcemodel.PolicyModelTranslator;
import com.sun.xml.ws.policy.sourcemodel.PolicyModelUnmarshaller;
import com.sun.xml.ws.policy.sourcemodel.PolicySourceModel;
import com.fenlefen.common.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Class responsible for loading WS-Policy documents from the configured source.
 */
public class SystemWSPolicies
{
	/**
	 * The constructor rejects a null name, so each policy ID needs an entry in
	 * resources.properties.
	 */
	public static class PolicyItem
	{
		public final String id, name, description;
		public final Policy policy;
		public final boolean isSimple;
		
		public PolicyItem (String id, String name, String description, Policy policy, boolean simple)
		{
			if (name == null) throw new IllegalArgumentException ("No name specified for Policy with id: " + id);
			
			this.id = id;
			this.name = name;
			this.description = description;
			this.policy = policy;
			this.isSimple = simple;
		}
	}
	
	public SystemWSPolicies ()
	{
		loadPolicyOptions ("endpoint", endpointPolicies);
		loadPolicyOptions ("message", messagePolicies);
	}
	
	public List<PolicyItem> endpointPolicies = new ArrayList<PolicyItem> ();
	public List<PolicyItem> messagePolicies = new ArrayList<PolicyItem> ();
	
	private void loadPolicyOptions (String target, List<PolicyItem> pm)
	{
		String s = System.getProperty ("fenlefen.policy.wspoliciesDir"); 
		// The system property overrides the base directory; without it policies are read from
		// wspolicy/policies under the system configuration directory.
		if (s == null) s = new File (Config.getSystemConf (), "wspolicy/policies").getPath ();
		
		File tDir = new File (s, target);
		// A missing target directory is not treated as empty: construction fails with a
		// RuntimeException.
		if (tDir.exists ())
		{
			try
			{
				final Properties policyNames = getProps (tDir, "resources.properties");
				final Properties policyTypes = getProps (tDir, "policyTypes.properties");

				FilenameFilter xmlFileFilter = new FilenameFilter()
				{
			    		public boolean accept (File dir, String name)
				    	{ return name.endsWith(".xml"); }
				};

				// Walks the target directory and its subdirectories; file order, and so list
				// order, follows File.listFiles.
				for (File policyFile : listFiles (tDir, xmlFileFilter))
				{
					PolicySourceModel psm = getPolicySourceModel(policyFile);
					Policy p = PolicyModelTranslator.getTranslator ().translate (psm);
					
					// The name key equals the policy ID and the description key adds .desc, e.g. a
					// policy with ID p1 reads p1 and p1.desc from resources.properties.
					String name = policyNames.getProperty (p.getId ());
	                                // Only the value simple sets the flag; a missing
	                                // policyTypes.properties or key leaves it false.
	                                boolean simple = policyTypes != null ? "simple".equals (policyTypes.getProperty (p.getId ())) : false;
		                                
		                                                  
					pm.add (new PolicyItem (p.getId (), name, policyNames.getProperty (p.getId () + ".desc"), p, simple));
				}
			} catch (Throwable t)
			{
				// One failing file aborts construction, so no policies are available at all.
				throw new RuntimeException ("Problem initializing WS-Policy fragments for target '" + target + "'", t);
			}
		}
		else throw new RuntimeException ("Cannot locate policies directory at: " + tDir);
	}

	private PolicySourceModel getPolicySourceModel(File policyFile) throws FileNotFoundException, IOException, PolicyException {
		try(FileInputStream in = new FileInputStream(policyFile)
        	) {
            		// Decoded as UTF-8 whatever encoding the XML declares, since the parser
            		// receives a Reader.
            		Reader r = new InputStreamReader(in, "UTF-8");
            		PolicyModelUnmarshaller pmu = PolicyModelUnmarshaller.getXmlUnmarshaller();
            		return pmu.unmarshalModel(r);
        	}
    	}

	private Properties getProps(File tDir, String nomen) throws FileNotFoundException, IOException {
            // Returns null when the file does not exist.
            Properties props = null;
            File propsFile = new File (tDir, nomen);
            
            if (propsFile.exists())
            {
                FileInputStream in = new FileInputStream (propsFile);
                props = new Properties ();
                
                try { 
                    props.load (in);
                } finally { in.close (); }
            }
            return props;
    	}
	
	private Collection<File> listFiles(File directory, FilenameFilter filter) {
        Vector<File> files = new Vector<> ();
        
        File[] entries = directory.listFiles();

        // Go over entries
        for (File entry : entries) {
            // If there is no filter or the filter accepts the 
            // file / directory, add it to the list
	    if (filter == null || filter.accept(directory, entry.getName())) {
	        files.add(entry);
	    }
	    
	    // If the file is a directory, search in subdirectories too
	    if (entry.isDirectory()) files.addAll(listFiles(entry, filter));
	}
	
	return files;
    }
	
	public Policy getEndpointPolicy (String epID)
	{
		// Linear search; a null or unknown ID gives null, and for a repeated ID the first loaded
		// entry wins.
		if (epID != null) for (PolicyItem p : endpointPolicies)
			if (epID.equals (p.id)) return p.policy;
		
		return null;
	}
	
	public Policy getMessagePolicy (String msgID)
	{
                if (msgID != null) for (PolicyItem p : messagePolicies)
                        if (msgID.equals (p.id)) return p.policy;

                return null;
	}
}
