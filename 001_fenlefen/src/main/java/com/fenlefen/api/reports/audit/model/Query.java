/*
 * Describes a saved audit-trail query. It holds an id, a display name, a flag for condensing
 * results to one row per message, the upper-cased fields to select and the condition groups.
 * getConditionSignature flattens the groups into a string built from each condition's name,
 * operation and value. JsonIgnoreProperties keeps that derived property out of JSON.
 */
package com.fenlefen.api.reports.audit.model;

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

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement
@XmlType(propOrder = {"id", "name", "fieldsToSelect", "conditionGroups", "summary"})
@JsonIgnoreProperties("conditionSignature")
@Summary("Audit trail query.")
public class Query implements Serializable {
    private static final long serialVersionUID = -6666755704807064023L;

    @XmlElement
    @Summary("The query identifier.  Automatically assigned.")
    @SampleValue("Id-0001372322567916-ffffffffec92eba7-1")
    private String id;

    @XmlElement
    @Summary("The friendly name for the query")
    @SampleValue("Errors last 5 days")
    private String name;

    // Defaults to true, so a query built without setting it asks for the condensed summary.
    @XmlElement
    @Summary("Produce an audit trail summary (condense to one row per-message)")
    @SampleValue("true")
    private boolean summary = true;

    // Stays the same list object: setFieldsToSelect clears and refills this list rather than
    // replacing it.
    @XmlElement
    @Summary("The list of fields to select")
    @SampleJSONValue("[\"ALERTCOUNT\",\"ERRORCOUNT\",\"FATALCOUNT\",\"LASTTEXT\",\"LASTSEVERITY\",\"PASSCOUNT\",\"GATEWAYNAME\",\"LOGTIME\",\"MESSAGEID\"]")
    private List<String> fieldsToSelect = new ArrayList<String>();


    @XmlElement
    @Summary("A list of condition groups")
    @SampleList
    private List<ConditionGroup> conditionGroups = new ArrayList<ConditionGroup>();

    public Query() {
    }

    public Query(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ConditionGroup> getConditionGroups() {
        return conditionGroups;
    }

    public void setConditionGroups(List<ConditionGroup> conditionGroups) {
        this.conditionGroups = conditionGroups;
    }


    public List<String> getFieldsToSelect() {
        return fieldsToSelect;
    }

    // Upper-cases every name on the way in. A null array throws NullPointerException only after
    // the list has already been cleared.
    public void setFieldsToSelect(String[] fields) {
        fieldsToSelect.clear();
        for (int i = 0; i < fields.length; i++) {
            fieldsToSelect.add(fields[i].toUpperCase());
        }
    }
    
    public boolean getSummary() {
        return summary;
    }

    public void setSummary(boolean b) {
        this.summary = b;
    }

	public void addConditionGroups(ConditionGroup conditionGroup) {
		this.conditionGroups.add(conditionGroup);
	}

	public void addFieldToSelect(String field) {
		this.fieldsToSelect.add(field.toUpperCase());
		
	}
	
	// Each group becomes a pair of brackets and each condition a pair of parentheses holding name,
	// operation and value run together. E.g. one group with HOST EQ x and PORT GT 5 gives
	// "[(HOSTEQx)(PORTGT5)]". An empty group gives "[]", and a null value appends "null".
	public String getConditionSignature() {
		// A null group list gives an empty string rather than an exception.
		if (this.conditionGroups == null)
			return "";
		
		StringBuilder res = new StringBuilder();
		for (ConditionGroup conditionGroup : conditionGroups) {
			res.append("[");
			for (Condition condition : conditionGroup.getConditions()) {
				res.append("("); 
				res.append(condition.getName());
				res.append(condition.getOperation());
				res.append(condition.getValue());
				res.append(")"); 
			}
			
			res.append("]");
		}
		
		return res.toString();
	}

}
