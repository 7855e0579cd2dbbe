/*
 * Streams a ResultSet to an OutputStream as simple XML. The output is a data root element, then a
 * metadata block giving the column count and each column's name with the supplied table name, then
 * one row element per record with a val element per column. Each cell is converted to text
 * according to its JDBC type and then XML-escaped. If a cell fails, its escaped exception text is
 * written in place of the value. The three date formats are shared statics, so formatDate locks
 * each one while formatting.
 */
package com.fenlefen.common.db;

import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.sql.TIMESTAMP;

import org.apache.axis.utils.XMLUtils;

public class SQL2XML {
	private static final String DEFAULT_DATE_FORMAT = "dd.MM.yyyy";
	private static final String DEFAULT_TIME_FORMAT = "HH:mm:ss";
	private static final String DEFAULT_TIMESTAMP_FORMAT = "dd.MM.yyyy HH:mm:ss";
	
	/**
	 * Shared by all threads; SimpleDateFormat is not thread-safe, so every use goes through
	 * formatDate's lock.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat(DEFAULT_TIME_FORMAT);
	private static final SimpleDateFormat timestampFormat = new SimpleDateFormat(DEFAULT_TIMESTAMP_FORMAT);
	
	public static void write(ResultSet rs, OutputStream out, String tableName) throws SQLException, IOException {
		// getBytes() uses the platform default charset throughout this method.
		out.write("<data>\n".getBytes());		
		// Add some metadata describing the table
		ResultSetMetaData md = rs.getMetaData();
		int columnCount = md.getColumnCount();
		out.write("<metadata ".getBytes());
		out.write(("columnCount=\""+String.valueOf(columnCount)+"\">\n").getBytes());
		for(int i=1; i <= columnCount; i++){
			out.write("<column ".getBytes());
			out.write(("name=\""+md.getColumnName(i)+"\" ").getBytes());
			out.write(("tableName=\""+tableName+"\" ").getBytes());			
			out.write("/>\n".getBytes());			
		}
		out.write("</metadata>\n".getBytes());
		

		// Add some data
		while(rs.next()){
			out.write("<row>".getBytes());
			for(int i=1; i <= columnCount; i++){				
				String value = null; 
				try{
					// The declared column type, not the value's Java class, picks the conversion
					// branch.
					value = convertSQLValueToXML(rs.getObject(i), md.getColumnType(i));
				}catch(Exception e){
					// Any exception from conversion or escaping becomes the cell text, so one bad
					// cell does not stop the stream.
					value = XMLUtils.xmlEncodeString(e.toString());
				}
				
				out.write("<val>".getBytes());
				out.write((value != null ? value : "").getBytes());
				out.write("</val>".getBytes());
			}
			out.write("</row>\n".getBytes());
		}
		out.write("</data>\n".getBytes());
	}
	
	private static String convertSQLValueToXML(Object sqlValue, int sqlType){		
		return XMLUtils.xmlEncodeString(convertSQLValue(sqlValue, sqlType));
	}
	
	private static String formatDate(SimpleDateFormat format, Date date){
		synchronized(format){
			return format.format(date);
		}
	}
	
	private static String convertSQLValue(Object sqlValue, int sqlType){
		// SQL NULL becomes an empty string, so it writes the same empty val as an empty text
		// column.
		if(sqlValue == null){
			return "";
		}
		
		try{
			switch (sqlType) {
				// A value of an unexpected class throws ClassCastException here; the catch below
				// falls back to String.valueOf.
				case Types.BIT:                                     return ((Boolean)sqlValue).toString();
				case Types.TINYINT:
				case Types.BIGINT:
				case Types.NUMERIC:
				case Types.DECIMAL:
				case Types.INTEGER:
				case Types.SMALLINT:
				case Types.FLOAT:
				case Types.REAL:
				case Types.DOUBLE:                                  return ((Number)sqlValue).toString();
				case Types.LONGVARCHAR:
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.CLOB:                                    return sqlValue.toString();                              
				// java.sql.Date and java.sql.Time extend java.util.Date, so the casts hold for
				// standard driver values.
				case Types.DATE:                                    return formatDate(dateFormat, (Date)sqlValue);
				case Types.TIME:                                    return formatDate(timeFormat, (Date)sqlValue);
				case Types.TIMESTAMP:
					// Oracle's TIMESTAMP is not a java.util.Date, so it is first converted with
					// timestampValue.
					if(sqlValue instanceof TIMESTAMP){
						return formatDate(timestampFormat, ((TIMESTAMP)sqlValue).timestampValue());
					}
					return formatDate(timestampFormat, (Date)sqlValue);
					
				default:                                            return String.valueOf(sqlValue);
			}
		}catch(Exception e){
			Trace.error("Error converting sql input: '"+sqlValue+"', sql type: "+sqlType+", returning default string value.");
			Trace.error(e);
			return String.valueOf(sqlValue);
		}
	}	

}
