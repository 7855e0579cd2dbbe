/*
 * A saved audit query: an id, a name, selected field names, condition groups and a summary flag
 * that starts as true. As a FileCache.Entry it can be stored and found by id or name, and
 * compareTo orders entries by name. getConditionSignature flattens the conditions into one string;
 * the Jackson annotation keeps that property out of JSON input.
 */
package com.fenlefen.api.reports.audit.model;

import com.fenlefen.api.common.FileCache;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement
@XmlType(propOrder = { "id", "name", "fieldsToSelect", "conditionGroups", "summary"})
@JsonIgnoreProperties("conditionSignature")
public class Query implements FileCache.Entry {
    @XmlElement
    private String id;
    @XmlElement
    private String name;
    @XmlElement
    private boolean summary = true;
    @XmlElement
    private List<String> fieldsToSelect = new ArrayList<>();
    @XmlElement
    private List<ConditionGroup> conditionGroups = new ArrayList<>();

    public Query() {
    }

    public Query(String id, String name) {
      this.id = id;
      this.name = name;
    }
    
    @Override
    public String getId() {
    	return id;
    }

    @Override
    public void setId(String id) {
    	this.id = id;
    }
    
    @Override
    public String getName() {
    	return name;
    }

    @Override
    public void setName(String name) {
    	this.name = name;
    }

    public List<ConditionGroup> getConditionGroups() {
      return this.conditionGroups;
    }

    public void setConditionGroups(List<ConditionGroup> conditionGroups) {
    	this.conditionGroups = conditionGroups;
    }

    public List<String> getFieldsToSelect() {
      return fieldsToSelect;
    }

    // Replaces the whole selection rather than appending; each name is upper-cased as in
    // addFieldToSelect.
    public void setFieldsToSelect(String[] fields) {
      fieldsToSelect.clear();
      for (int i = 0; i < fields.length; i++)
        fieldsToSelect.add(fields[i].toUpperCase());
    }

    public boolean getSummary() {
    	return summary;
    }
    
    public void setSummary(boolean f) {
    	this.summary = f;
    }
    
    public void addConditionGroups(ConditionGroup g) {
    	this.conditionGroups.add(g);
    }
    
    public void addFieldToSelect(String f) {
      fieldsToSelect.add(f.toUpperCase());
    }   

    // Each group becomes brackets and each condition parentheses, with name, operation and value
    // joined with no separator. E.g. one group holding STATUS EQ OPEN gives [(STATUSEQOPEN)]. A
    // null or empty group list gives an empty string.
    public String getConditionSignature(){
        if(conditionGroups == null) return "";
        StringBuilder res = new StringBuilder();
        for(ConditionGroup gr : this.conditionGroups){
            res.append("[");
            for(Condition c :  gr.getConditions()){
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
    
    @Override
    public int compareTo(FileCache.Entry o) {
        return name.compareTo(o.getName());
    }       
}
