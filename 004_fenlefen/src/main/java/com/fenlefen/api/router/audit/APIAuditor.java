/*
 * Writes audit records for API calls routed to services. The rules are unmarshalled once, when the
 * class is initialised, from apiaudit.xml in the user configuration directory. If that file is
 * absent or fails to parse, the rule list stays empty and audit writes nothing. audit checks the
 * rules in list order and acts only on the first one whose method and path match.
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
		// Runs once per class load, so edits to the file are not picked up until the class is
		// loaded again.
		loadConfig();
	}

	private static void loadConfig() {
		try {
			File file = new File(Config.getUserConf(),"apiaudit.xml");
			if(file.exists()) {
				Trace.debug("Loading API audit configuration file from "+file.getAbsolutePath());
				JAXBContext ctx = JAXBContext.newInstance(APIAuditLog.class);
				Unmarshaller um = ctx.createUnmarshaller();
				APIAuditLog entries = (APIAuditLog)um.unmarshal(file);
				// Replaces the empty default list with the rules read from the file.
				auditRules = entries.getAuditEntrys();				
			}
			else {
				Trace.debug("No API audit configuration file found here: "+file.getAbsolutePath());
			}
		} catch (JAXBException e) {
			// A parse failure is only logged, and the previous empty list stays in place.
			Trace.error(e);
		}
	}


	public static void audit(Service service, String method, String resourcePath, String args, String user) {

		// Only the first matching rule counts. The break ends the scan even when that rule's
		// formatted message is null, so later rules are not tried.
		for(APIAuditRule rule : auditRules) {
			if(rule.isMatch(method, resourcePath)) {
				String message = rule.formatOutput(service, method, resourcePath, args);
				if(message != null) {
					HashMap<String, String> auditMeta = new HashMap<String, String>();
					// Records the service id and user alongside the message. service must be
					// non-null once a rule produces a message.
					auditMeta.put("serviceID", service.getId());
					auditMeta.put("userID", user);
					Audit.write(message, 9, user, "success", "", auditMeta);
				}	
				break;
			}
		}

	}

}
