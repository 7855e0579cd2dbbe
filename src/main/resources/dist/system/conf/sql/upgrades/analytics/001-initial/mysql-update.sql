CREATE TABLE versions (
  Name VARCHAR(64) NOT NULL PRIMARY KEY,
  Value VARCHAR(255)
);
INSERT INTO versions (Name, Value) VALUES ('schema', '');
CREATE TABLE process_groups (
  ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  Name VARCHAR(255),
  TopologyID VARCHAR(255) NOT NULL UNIQUE
);
CREATE TABLE processes (
  ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  Name VARCHAR(255),
  GroupID INT,
  Host VARCHAR(255),
  TopologyID VARCHAR(255) NOT NULL UNIQUE,
  FOREIGN KEY (GroupID) REFERENCES process_groups (ID)
);
CREATE TABLE metric_group_types (
  ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  Name VARCHAR(255) NOT NULL UNIQUE
);
CREATE TABLE metric_types (
  ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  Name VARCHAR(255) NOT NULL UNIQUE,
  AggregationFunction VARCHAR(16) NOT NULL DEFAULT 'Unknown'
);
CREATE TABLE metric_group_types_map (
  MetricGroupTypeID INT NOT NULL,
  MetricTypeID INT NOT NULL,
  PRIMARY KEY (MetricGroupTypeID, MetricTypeID),
  FOREIGN KEY (MetricGroupTypeID) REFERENCES metric_group_types (ID),
  FOREIGN KEY (MetricTypeID) REFERENCES metric_types (ID)
);
CREATE TABLE time_window_types (
  ID INT NOT NULL PRIMARY KEY,
  Name VARCHAR(32) NOT NULL UNIQUE,
  WindowSizeMillis INT NOT NULL
);
INSERT INTO time_window_types (ID, Name, WindowSizeMillis) VALUES (1, '5-minute', 300000);
INSERT INTO time_window_types (ID, Name, WindowSizeMillis) VALUES (2, '1-hour', 3600000);
INSERT INTO time_window_types (ID, Name, WindowSizeMillis) VALUES (0, '5-second', 5000);
CREATE TABLE metric_groups (
  ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  ProcessId INT,
  MetricGroupTypeID INT NOT NULL,
  Name VARCHAR(255) NOT NULL,
  DisplayName VARCHAR(255),
  ParentID INT NOT NULL DEFAULT 0,
  UNIQUE (ProcessId, MetricGroupTypeID, Name, ParentID),
  FOREIGN KEY (ProcessId) REFERENCES processes (ID),
  FOREIGN KEY (MetricGroupTypeID) REFERENCES metric_group_types (ID)
);
CREATE TABLE metrics_data (
  MetricTimestamp DATETIME NOT NULL,
  MetricGroupID INT NOT NULL,
  MetricTypeID INT NOT NULL,
  TimeWindowTypeID INT NOT NULL,
  Value BIGINT,
  PRIMARY KEY (MetricTimestamp, MetricGroupID, MetricTypeID, TimeWindowTypeID),
  FOREIGN KEY (MetricGroupID) REFERENCES metric_groups (ID),
  FOREIGN KEY (MetricTypeID) REFERENCES metric_types (ID),
  FOREIGN KEY (TimeWindowTypeID) REFERENCES time_window_types (ID)
);
CREATE TABLE metrics_alerts (
  ID VARCHAR(128) NOT NULL,
  ProcessID INT NOT NULL,
  AlertTimestamp DATETIME,
  AlertLevel VARCHAR(16),
  AlertType VARCHAR(255),
  Message TEXT,
  MessageID VARCHAR(255),
  PRIMARY KEY (ID, ProcessID),
  FOREIGN KEY (ProcessID) REFERENCES processes (ID)
);
CREATE TABLE transaction_data (
  ProcessID INT NOT NULL,
  MessageID VARCHAR(255) NOT NULL,
  TransactionTimestamp DATETIME,
  AttributeName VARCHAR(255) NOT NULL,
  AttributeValue TEXT,
  PRIMARY KEY (ProcessID, MessageID, AttributeName),
  FOREIGN KEY (ProcessID) REFERENCES processes (ID)
);
CREATE TABLE audit_log_points (
  ID BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  MessageID VARCHAR(255),
  Text TEXT,
  LogLevel INT,
  LogTimestamp DATETIME,
  LogTimeMillis BIGINT,
  FilterName VARCHAR(255),
  FilterType VARCHAR(255),
  ProcessID INT,
  FilterCategory VARCHAR(255),
  INDEX (MessageID),
  INDEX (LogTimestamp),
  FOREIGN KEY (ProcessID) REFERENCES processes (ID)
);
CREATE TABLE audit_message_payload (
  AuditLogPointsID BIGINT NOT NULL PRIMARY KEY,
  MessageHeader LONGBLOB,
  MessageBody LONGBLOB,
  HttpRequestVerb VARCHAR(32),
  HttpRequestURI TEXT,
  HttpRequestVersion VARCHAR(32),
  FOREIGN KEY (AuditLogPointsID) REFERENCES audit_log_points (ID)
);
CREATE TABLE audit_log_sign (
  ProcessID INT NOT NULL,
  MessageID VARCHAR(255) NOT NULL,
  Signature BLOB,
  PRIMARY KEY (ProcessID, MessageID),
  FOREIGN KEY (ProcessID) REFERENCES processes (ID)
);
