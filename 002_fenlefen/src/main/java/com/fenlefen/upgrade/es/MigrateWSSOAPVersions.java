/*
 * Adds a soapVersion field to the given type and fills it on operation references of each WSFilter
 * entity that refers to a web service. References without a version get one from their name
 * suffix. Then, where the chain named opChains[0][0] holds fewer references than the chain named
 * opChains[1][0], each of its references is cloned with the opposite SOAP version. All work
 * happens in preEntityMigration; the per-entity hook is empty.
 */
package com.fenlefen.upgrade.es;

import com.fenlefen.client.policy.generator.WSFilterGenerator;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.trace.Trace;
import com.fenlefen.upgrade.es.fivezero.AbstractEntityMigrator;

import java.util.List;

public class MigrateWSSOAPVersions extends AbstractEntityMigrator {

	public MigrateWSSOAPVersions() {}

	@Override
	protected void migrate(EntityStore es, String passphrase, Entity e)
			throws EntityStoreException {
	}

	@Override
	public void preEntityMigration(EntityStore es, EntityType type, EntityStore destStore)
			throws EntityStoreException {
		
		Trace.always("Adding SOAP version information to Web Service operation hooks");
		
		UpgradeUtils.addFieldType(es, type, "soapVersion", "string", "1", null);
		
		/*
		 * For each filter referring to a web service, set the SOAP version of each operation 
		 * reference that has none, based on the suffix of its name.
		 */
        ShorthandKeyFinder shkf = new ShorthandKeyFinder(es);
        List<Entity> wses = shkf.getEntities("/[WebServiceRepository]/[WebServiceGroup]**/[WebService]");
        for (Entity e : wses) {
        	for (ESPK pk : es.findReferringEntities(e.getPK())) {
        		Entity f = es.getEntity(pk);
        		// Only referring entities of type WSFilter are changed.
        		if (f.getType().getName().equals("WSFilter")) {
        			for (Entity occ : shkf.getEntities(f.getPK(), "[OperationCircuitChain]")) {
        				for (Entity ocr : shkf.getEntities(occ.getPK(), "[OperationCircuitReference]")) {
        					String version = ocr.getStringValue("soapVersion");
        					// A reference that already has a version is left alone; otherwise only
        					// a name ending "(SOAP 1.2)" gets 1.2 and every other name gets 1.1.
        					if (version == null) {
        						if (ocr.getStringValue("name").endsWith("(SOAP 1.2)")) {
        							ocr.setStringField("soapVersion", "SOAP 1.2");
        						} else {
        							ocr.setStringField("soapVersion", "SOAP 1.1");
        						}
        						es.updateEntity(ocr);
        					}
        				}
        			}
        			/*
        			 * Where the first operation chain has fewer references than the second, 
        			 * add a copy of each of its references with the other SOAP version
        			 */
        			List<Entity> ocrs = shkf.getEntities(f.getPK(), "[OperationCircuitChain]name=" + 
        					WSFilterGenerator.opChains[1][0] + "/[OperationCircuitReference]");
        			List<Entity> rfcocrs = shkf.getEntities(f.getPK(), "[OperationCircuitChain]name=" + 
        					WSFilterGenerator.opChains[0][0] + "/[OperationCircuitReference]");
        			if (rfcocrs.size() < ocrs.size()) {
        				// Clones take priorities above the originals, offset by the original
        				// count: originals at 0 and 1 give clones at 2 and 3.
        				int inc = rfcocrs.size();
        				for (Entity existing : rfcocrs) {        					
        					Entity ne = existing.cloneEntityFields();
        					ne.setIntegerField("priority", existing.getIntegerValue("priority") + inc);
        					// Each original has a version from the loop above, so the clone takes
        					// the other one.
        					ne.setStringField("soapVersion", 
        							existing.getStringValue("soapVersion").equals("SOAP 1.2") ? "SOAP 1.1" : "SOAP 1.2");
        					String newname = existing.getStringValue("name");
        					// "op (SOAP 1.1)" becomes "op (SOAP 1.2)"; a name without '(' gets the suffix appended.
        					int paren = newname.lastIndexOf('(');
        					newname = (paren < 0 ? newname + " " : newname.substring(0, paren)) + "(" + ne.getStringValue("soapVersion") + ")";
        					ne.setStringField("name", newname);
        					// Each clone is added to the same chain as its original.
        					es.addEntity(existing.getParentPK(), ne);
        				}
        			}
        		}
        	}
        }
		
	}

}
