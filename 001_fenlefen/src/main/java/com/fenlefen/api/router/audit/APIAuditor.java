/*
 * Loads the API audit rules once, when the class initializes, from apiaudit.xml in the user
 * configuration directory. For each request a rule matches, it writes an audit record. A missing
 * file or an unmarshalling error leaves the empty rule list, so nothing is audited.
 */
package com.fenlefen.api.router.audit;

import com.fenlefen.api.topology.model.Service;
import com.fenlefen.audit.Audit;
import com.fenlefen.common.Config;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

public class APIAuditor {

	private static List<APIAuditRule> auditRules = new ArrayList<APIAuditRule>();
	
	static {
		loadConfig();
	}
	
	private static void loadConfig() {
		try {
			File file = new File(Config.getUserConf(), "apiaudit.xml");			
			if (file.exists()) {
				Trace.debug("Loading API audit configuration file from " + file.getAbsolutePath());
				JAXBContext context = JAXBContext.newInstance(APIAuditLog.class );
				Unmarshaller unmarshaller = context.createUnmarshaller();
				APIAuditLog entries = (APIAuditLog)unmarshaller.unmarshal( file );
				auditRules = entries.getAuditEntrys();
			} else 
				Trace.debug("No API audit configuration file found here: " + file.getAbsolutePath());
			
		} catch (JAXBException e) {
			Trace.error(e);
		}
	}
	
	public static void audit(Service service, String method, String resourcePath, String args, String user) {
		for (APIAuditRule rule : auditRules) {
			// Only the first matching rule is used: the loop breaks even when that rule yields no
			// message, so rule order in the file decides the outcome.
			if (rule.isMatch(method, resourcePath)) {
				String message = rule.formatOutput(service, method, resourcePath, args);
				if (message != null) {
					HashMap<String,String> auditMeta = new HashMap<String,String>();
					auditMeta.put("serviceID", service.getId());
					auditMeta.put("userID", user);
					Audit.write(message, 9, auditMeta);
				}
				break;		
			}
		}
	}
}
