/*
 * Loads audit rules from apiaudit.xml in the user configuration directory once, when the class is
 * initialised, and writes audit records for API calls that match them. audit checks the rules in
 * file order and acts on the first one whose method and path match, writing its message with the
 * service and user IDs as metadata. If the file is missing or fails to unmarshal, the rule list
 * stays empty and nothing is audited.
 */
package com.fenlefen.api.router.audit;

import com.fenlefen.api.topology.model.Service;
import com.fenlefen.audit.Audit;
import com.fenlefen.common.Config;
import com.fenlefen.trace.Trace;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class APIAuditor {

	private static List<APIAuditRule> auditRules = new ArrayList<APIAuditRule>();
	
	static {		
		loadConfig();
	}
	
	private static void loadConfig() {
		try {
			JAXBContext context;

			File file = new File(Config.getUserConf(), "apiaudit.xml");

			if (file.exists()) {
				Trace.debug("Loading API audit configuration file from "
						+ file.getAbsolutePath());
				context = JAXBContext.newInstance(APIAuditLog.class);
				Unmarshaller um = context.createUnmarshaller();
				APIAuditLog entries = (APIAuditLog) um.unmarshal(file);
				auditRules = entries.getAuditEntrys();
			} else {
				Trace.debug("No API audit configuration file found here: "
						+ file.getAbsolutePath());
			}

		} catch (JAXBException e) {
			Trace.error(e);
		}
	}
	
	public static void audit(Service service, String method, String resourcePath, String args, String user) {
		for(APIAuditRule rule : auditRules) {
			if (rule.isMatch(method, resourcePath)) {
				String message = rule.formatOutput(service, method, resourcePath, args);
				if (message!=null) {
					HashMap<String, String> auditMeta = new HashMap<String, String>();					
					auditMeta.put("serviceID", service.getId());
					auditMeta.put("userID", user);
					
					Audit.write(message, 9, user, "success", "", auditMeta);
				}
				// The loop stops at the first matching rule even when that rule gave no message,
				// so later rules are never tried for that request.
				break;
			}
		}
	}
}
