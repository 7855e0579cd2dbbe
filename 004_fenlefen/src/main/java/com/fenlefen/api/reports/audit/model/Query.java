/*
 * Holds one audit trail query for JAXB and Jackson: an id, a name, the fields to select, condition
 * groups and a summary flag. Field names are upper-cased whenever they are added, so callers may
 * pass any case. getConditionSignature derives one string from all conditions, and the class-level
 * Jackson annotation keeps that derived value out of JSON input.
 */
package com.fenlefen.api.reports.audit.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fenlefen.api.annotations.md.SampleJSONValue;
import com.fenlefen.api.annotations.md.SampleList;
import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = { "id", "name", "fieldsToSelect", "conditionGroups", "summary" })
@JsonIgnoreProperties({"conditionSignature"})
@Summary( "Audit trail query." )
public class Query implements Serializable
{
    private static final long serialVersionUID = -6666755704807064023L;

    @XmlElement
    @Summary( "The query identifier.  Automatically assigned." )
    @SampleValue( "Id-0001372322567916-ffffffffec92eba7-1" )
    private String id;

    @XmlElement
    @Summary( "The friendly name for the query" )
    @SampleValue( "Errors last 5 days" )
    private String name;

    @XmlElement
    @Summary( "Produce an audit trail summary (condense to one row per-message)" )
    @SampleValue( "true" )
    private boolean summary = true;

    @XmlElement
    @Summary( "The list of fields to select" )
    @SampleJSONValue( "[\"ALERTCOUNT\",\"ERRORCOUNT\",\"FATALCOUNT\",\"LASTTEXT\",\"LASTSEVERITY\",\"PASSCOUNT\",\"GATEWAYNAME\",\"LOGTIME\",\"MESSAGEID\"]" )
    private List<String> fieldsToSelect = new ArrayList<String>();

    @XmlElement
    @Summary( "A list of condition groups" )
    @SampleList
    private List<ConditionGroup> conditionGroups = new ArrayList<ConditionGroup>();

    public Query() {}

    public Query(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public List<ConditionGroup> getConditionGroups() { return conditionGroups; }
    // The list may be set to null, and getConditionSignature allows for that by returning an empty
    // string.
    public void setConditionGroups(List<ConditionGroup> conditionGroups) { this.conditionGroups = conditionGroups; }
    
    public List<String> getFieldsToSelect() { return fieldsToSelect; }
    // Clears and refills the existing list rather than swapping it, so a list returned earlier by
    // getFieldsToSelect sees the new contents. A null array, or a null element, throws
    // NullPointerException partway through the refill.
    public void setFieldsToSelect(String[] fields) { 
    	fieldsToSelect.clear();
    	for(int i=0;i<fields.length;i++){
    		fieldsToSelect.add(fields[i].toUpperCase());
    	}
    }
    
    
    public boolean getSummary() { return summary; }
    public void setSummary(boolean f) { summary = f; }
    
    public void addConditionGroups(ConditionGroup g) {
        conditionGroups.add(g);
    }
    public void addFieldToSelect( String f ) {
        fieldsToSelect.add(f.toUpperCase());
    }
    // Concatenates name, operation and value for each condition with no separators. For example,
    // one group holding the condition name A, operation = and value 1 gives "[(A=1)]". An empty
    // list gives "".
    public String getConditionSignature() {
    	if(conditionGroups==null){
    		return "";
    	}
    	StringBuilder res=new StringBuilder();
    	for(final ConditionGroup gr:conditionGroups){
    		res.append("[");
    		for(final Condition c:gr.getConditions()){
    			res.append("(");
    			res.append(c.getName());
    			res.append(c.getOperation());
    			res.append(c.getValue());
    			res.append(")");
    		}
    		res.append("]");
    	}
    	return res.toString();
    }

    

}
