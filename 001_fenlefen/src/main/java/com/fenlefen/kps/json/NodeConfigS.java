/*
 * JAXB-annotated holder for a group id, an instance id and a free-form config map. Both
 * constructors create an empty HashMap, so a freshly built instance has an empty config rather
 * than null.
 */
package com.fenlefen.kps.json;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder={"groupId", "instanceId", "config"})
@XmlRootElement(name="nodeConfig")
public class NodeConfigS {
    public String groupId;
    public String instanceId;
    public Map<String, Object> config;
    
    public NodeConfigS() {
    	config = new HashMap<String, Object>();
    }
    
    public NodeConfigS(String groupId, String nodeId) {
        this.groupId = groupId;
        // The nodeId argument is stored in instanceId.
        this.instanceId = nodeId;
        config = new HashMap<String, Object>();
    }
}
