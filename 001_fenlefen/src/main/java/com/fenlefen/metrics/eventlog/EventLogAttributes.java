package com.fenlefen.metrics.eventlog;

/**
 * Defines a schema for existing DWE event log attributes.
 */
public final class EventLogAttributes {

	// Generic event attributes
	public static final String EVENT_TYPE = "type"; // Event type
	/**
	 * These string values are field names in the written event records. Renaming one changes the
	 * record format.
	 */
	public static final String EVENT_TIME = "time"; // Event timestamp

	// Transaction event attributes	
	public static final String TRANSACTION_PATH = "path"; // Service Path
	public static final String TRANSACTION_INBOUND_PROTOCOL_TYPE = "protocol"; // Inbound protocol type
	public static final String TRANSACTION_INBOUND_PROTOCOL_SOURCE = "protocolSrc"; // Inbound protocol source
	public static final String TRANSACTION_PROCESSING_TIME = "duration"; // Processing Time
    /**
     * TRANSACTION_STATUS and SERVICE_CONTEXT_STATUS share the key "status". The same holds for the
     * two "duration" keys. They must not end up in one flat map.
     */
    public static final String TRANSACTION_STATUS = "status"; // Transaction status
    public static final String TRANSACTION_SERVICE_CONTEXTS = "serviceContexts"; // Service Contexts
    public static final String TRANSACTION_CUSTOM_MESSAGE_ATTRIBUTES = "customMsgAtts"; // Custom message attributes
    /**
     * EventLoggingCache appends this key and TRANSACTION_LEGS to every transaction record it
     * writes. A record without a correlation ID gets an empty string here.
     */
    public static final String TRANSACTION_CORRELATION_ID = "correlationId"; // CorrelationID
    public static final String TRANSACTION_LEGS = "legs"; // Array of transaction legs

	//Service Context Ref
	public static final String SERVICE_CONTEXT_MONITOR = "monitor"; // ServiceContextMonitor
	/**
	 * Service context keys are short strings such as "org" and "app". Keep them distinct from each
	 * other within one context object.
	 */
	public static final String SERVICE_CONTEXT_SERVICE = "service"; // ServiceContext.ServiceName
	public static final String SERVICE_CONTEXT_CLIENT = "client"; // ServiceContext.ClientName
	public static final String SERVICE_CONTEXT_ORGANIZATION = "org"; // ServiceContext.OrganizationName
	public static final String SERVICE_CONTEXT_APPLICATION = "app"; // ServiceContext.ApplicationName
	public static final String SERVICE_CONTEXT_METHOD = "method"; // ServiceContext.HTTPMethod
	public static final String SERVICE_CONTEXT_STATUS = "status"; // ServiceContext status
	public static final String SERVICE_CONTEXT_PROCESSING_TIME = "duration"; // ServiceContext.ProcessingTime
	
	// Alert event attributes
	public static final String ALERT_TYPE = "alertType"; // Alert type
	public static final String ALERT_LEVEL = "level"; // Alert level
	public static final String ALERT_ID = "id"; // Alert ID
	public static final String ALERT_SOURCE_ID = "srcId"; // Alert Source ID
	public static final String ALERT_MESSAGE_ID = "msgId"; // Alert message ID
	public static final String ALERT_DEFAULT_MESSAGE = "defaultMsg"; // Alert default message
	public static final String ALERT_CLIENT_IP = "clientIP"; // Alert client IP
	public static final String ALERT_POLICY_NAME = "policy"; // Alert Policy Name
	public static final String ALERT_FILTER_NAME = "filter"; // Alert Filter Name

	// Remote Host event attributes
	public static final String REMOTE_HOST_NAME = "host"; // Remote Host name
	
	//System stats event attributes
	public static final String SYSTEM_DISK_USED = "diskUsed"; // % Disk used
	public static final String SYSTEM_INSTANCE_CPU_USED = "instCpu"; // % Instance CPU
	public static final String SYSTEM_SYSTEM_CPU_USED = "sysCpu"; // % System CPU
	public static final String SYSTEM_INSTANCE_MEMORY_USED = "instMem"; // % Instance memory used
	public static final String SYSTEM_SYSTEM_MEMORY_USED = "sysMem"; // % System memory used
	/**
	 * Unlike the entries above it, this is a total and not a percentage.
	 */
	public static final String SYSTEM_SYSTEM_MEMORY_TOTAL = "sysMemTotal"; // Total system memory
	
	// Custom metric event attributes
	public static final String CUSTOM_METRIC_GROUP = "metricGroup";
	public static final String CUSTOM_METRICS = "metrics";
	public static final String CUSTOM_METRIC_RULE_TYPE = "ruleType";
	public static final String CUSTOM_METRIC_NAME = "metric";
	public static final String CUSTOM_METRIC_VALUE = "value";
	
	// Private constructor
	private EventLogAttributes() {}
}
