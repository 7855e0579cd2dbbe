/*
 * Holds one analytics report definition as a serializable JAXB bean: what to produce (output type,
 * report group, parameters and custom definition), who receives it, which time window it covers,
 * and when and how often it is generated. Every field has a setter and getter pair that only
 * assigns or returns, so no value is checked or normalized here. The XmlType propOrder fixes the
 * element order in XML output. The Summary, SampleValue, SampleJSONValue and SampleClass
 * annotations attach descriptive text and examples to each field.
 */
package com.fenlefen.api.reports.metrics.model;

import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.SampleClass;
import com.fenlefen.api.annotations.md.SampleJSONValue;
import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;

import java.io.Serializable;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB requires propOrder to name every mapped property, so a new XmlElement field must be added
 * to this list too, or creating the JAXB context for this class fails.
 */
@XmlRootElement
@XmlType(propOrder={"id", "name", "type", "reportGroup", "reportParameters", "customReport", "email", "enabled", "range", "fromDate", "toDate", "scheduled", "generateTime", "dayOfWeek", "dayOfMonth", "lastRun", "timeout"})
@Summary("Analytics report definition")
@Description("The __range__, __fromDate__, and __toDate__ fields all have possible values of: today, yesterday, 7days, 30days, 3months, 6months, week, month, year.  In addition __toDay__ may also have a value of: now.")
public class Report implements Serializable {

	// Changing this value makes previously serialized Report instances fail to deserialize with an
	// InvalidClassException.
	private static final long serialVersionUID = 8934601390686203788L;

	// Static, so it is not part of any instance's serialized state; each new Report copies its
	// current value into timeout when it is constructed.
	private static transient long DEFAULT_TIMEOUT = 30000;
	
	@XmlElement
	@Summary("The report identifier.  Automatically assigned.")
	@SampleValue("Id-0001372322567916-ffffffffec92eba7-1")
	private String id;

	@XmlElement
	@Summary("The report name.")
	@SampleValue("My Report")
	private String name;

	@XmlElement
	@Summary("The report type to generate, one of: pdf, csv")
	@SampleValue("pdf")
	private String type;

	@XmlElement
	@Summary("The report group type, one of: SystemOverview, Service, Client, ServiceUsagePerClient, ServiceUsagePerMethod, RemoteHost, or InboundProtocol")
	@SampleValue("ServiceUsagePerClient")
	private String reportGroup;

	// Values are arbitrary objects; the sample holds a boolean and an integer under string keys.
	@XmlElement
	@Summary("Internal use only.  Automatically assigned.")
	@SampleJSONValue("{\"print\":true,\"level\":0}")
	private Map<String,Object> reportParameters;   

	@XmlElement
	@Summary("The report definition.")
	@SampleClass(value=CustomReport.class)
	private CustomReport customReport;

	@XmlElement
	@Summary("Email recipient(s) to receive the generated report.")
	@SampleValue("recipient@mail.example")
	private String email;

	// Defaults to false, so a Report built with the no-arg constructor stays disabled until
	// setEnabled(true) is called or the XML supplies true.
	@XmlElement
	@Summary("Enables the scheduled report for generation.")
	@SampleValue("true")
	private boolean enabled; 

	@XmlElement
	@Summary("Indicates the report should be run on a time range, i.e. __fromDate__ is not a specific date.")
	@SampleValue("today")
	private String range;

	@XmlElement
	@Summary("The starting date for the report.")
	@SampleValue("today")
	private String fromDate;

	@XmlElement
	@Summary("The end date for the report.")
	@SampleValue("today")
	private String toDate;  

	@XmlElement
	@Summary("The schedule frequency of the report, values one of: daily, weekly, monthly.")
	@SampleValue("daily")
	private String scheduled;

	@XmlElement
	@Summary("The time at which the report should be generated in a 24 hour HH:MM format.")
	@SampleValue("09:00")
	private String generateTime; 

	@XmlElement
	@Summary("The day of the week at which the report should be generated, values one of: mon, tue, wed, thu, fri, sat, sun.")
	@SampleValue("fri")
	private String dayOfWeek;	

	@XmlElement
	@Summary("The day of month at which the report should be generated if __schedule__ is *monthly*, values one of: first, last.")
	@SampleValue("first")
	private String dayOfMonth;
	
	// Defaults to 0 until a run time is stored through setLastRun.
	@XmlElement
	@Summary("The timestamp of the last time the report was run.")
	@SampleValue("0")
	private long lastRun;    

	// JAXB builds instances through the no-arg constructor, so unmarshalled XML without a timeout
	// element keeps the 30000 default rather than 0.
	@XmlElement
	@Summary("The maximum amount of time to wait for the report to generate.")
	@SampleValue("30000")
	private long timeout = DEFAULT_TIMEOUT;
	
	// JAXB needs this public no-arg constructor to create instances when unmarshalling.
	public Report() {
		 
	}
	
	public void setId(String id) {
		this.id = id;
	} 
	
	public String getId() {
		return id;
	} 
	
	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setReportGroup(String reportGroup) {
		this.reportGroup = reportGroup;
	}

	public String getReportGroup() {
		return reportGroup;
	}  
  
	// Stores the caller's map itself, so later changes made through either reference show up in
	// this report.
	public void setReportParameters(Map<String,Object> params) {
		reportParameters = params;
	} 

	public Map<String,Object> getReportParameters() {
		return reportParameters;
	}

	public void setCustomReport(CustomReport customReport) {
		this.customReport = customReport;
	}

	public CustomReport getCustomReport() {
		return customReport;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setRange(String range) {
		this.range = range;
	}

	public String getRange() {
		return range;
	}

	public void setFromDate(String fromDate) {
		this.fromDate = fromDate;
	}

	public String getFromDate() {
		return fromDate;
	}

	public void setToDate(String toDate) {
		this.toDate = toDate;
	}
	
	public String getToDate() {
		return toDate;
	}  

	public void setScheduled(String scheduled) {
		this.scheduled = scheduled;
	}
	
	public String getScheduled() {
		return scheduled;
	}

	public void setGenerateTime(String generateTime) {
		this.generateTime = generateTime;
	}
	
	public String getGenerateTime() {
		return generateTime;
	}
	
	public void setDayOfWeek(String dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	public String getDayOfWeek() {
		return dayOfWeek;
	}
	
	public void setDayOfMonth(String dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	public String getDayOfMonth() {
		return dayOfMonth;
	}
	
	public void setLastRun(long lastRun) {
		this.lastRun = lastRun;
	}

	public long getLastRun() {
		return lastRun;
	}	

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public long getTimeout() {
		return timeout;
	}
}
