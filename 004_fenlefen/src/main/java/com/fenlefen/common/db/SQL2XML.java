/*
 * Streams a JDBC result set to an output stream as XML, in the layout shown in the class comment:
 * a metadata block naming each column, then one row element per record with one val element per
 * column. write walks the metadata and then the rows. Each cell goes through convertSQLValue,
 * which picks a string form from its java.sql.Types code, and then through XMLUtils.escape. The
 * three date formatters belong to the instance and are reused for every cell.
 */
package com.fenlefen.common.db;

import com.fenlefen.common.xml.XMLUtils;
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

/**
 * <pre>
 *
 * XML format
 * &lt;data&gt;
 *   &lt;metadata columnCount="n"&gt;
 *     &lt;column name="xxxx" tableName="yyyy"/&gt;
 *     ...
 *   &lt;/metadata&gt;
 *   &lt;row&gt;&lt;val&gt;x&lt;/val&gt;&lt;val&gt;y&lt;/val&gt;...&lt;/row&gt;
 *   &lt;row&gt;&lt;val&gt;a&lt;/val&gt;&lt;val&gt;b&lt;/val&gt;...&lt;/row&gt;
 *   ...
 * &lt;/data&gt;
 *
 * </pre>
 */
public class SQL2XML {
  /**
   * Patterns for SimpleDateFormat; for example, a TIME value of 9 hours, 5 minutes and 3 seconds
   * renders as 09:05:03 under HH:mm:ss.
   */
  private static final String DEFAULT_DATE_FORMAT = "dd.MM.yyyy";
  private static final String DEFAULT_TIME_FORMAT = "HH:mm:ss";
  private static final String DEFAULT_TIMESTAMP_FORMAT = "dd.MM.yyyy HH:mm:ss";

  private final SimpleDateFormat dateFormat;
  private final SimpleDateFormat timeFormat;
  private final SimpleDateFormat timestampFormat;

  public SQL2XML() {
    dateFormat = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
    timeFormat = new SimpleDateFormat(DEFAULT_TIME_FORMAT);
    timestampFormat = new SimpleDateFormat(DEFAULT_TIMESTAMP_FORMAT);
  }

  /**
   * Writes the whole document in one pass and leaves the result set cursor after its last row; it
   * closes neither the result set nor the stream. The same tableName is repeated on every column
   * element.
   */
  public void write(ResultSet rs, OutputStream out, String tableName) throws SQLException, IOException {
    out.write("<data>\n".getBytes());

    ResultSetMetaData md = rs.getMetaData();
    int columnCount = md.getColumnCount();

    out.write("<metadata ".getBytes());
    out.write(("columnCount=\"" + String.valueOf(columnCount) + "\">\n").getBytes());
    // JDBC column indexes are 1-based, so the loop runs from 1 to columnCount inclusive.
    for (int i = 1; i <= columnCount; i++) {
      out.write("<column ".getBytes());
      out.write(("name=\"" + md.getColumnName(i) + "\" ").getBytes());
      out.write(("tableName=\"" + tableName + "\" ").getBytes());
      out.write("/>\n".getBytes());
    }
    out.write("</metadata>\n".getBytes());

    while (rs.next()) {
      out.write("<row>".getBytes());
      for (int i = 1; i <= columnCount; i++) {
        String value = null;
        // A failure in reading or converting one cell does not stop the export: the exception text
        // is escaped and written as that cell's value, and the next column is processed.
        try {
          value = convertSQLValueToXML(rs.getObject(i), md.getColumnType(i));
        } catch (Exception e) {
          value = XMLUtils.escape(e.toString());
        }
        out.write("<val>".getBytes());
        // A null value is written as an empty val element, so every row still holds columnCount
        // val elements.
        out.write((value == null ? "" : value).getBytes());
        out.write("</val>".getBytes());
      }
      out.write("</row>\n".getBytes());
    }
    out.write("</data>\n".getBytes());
  }

  private String convertSQLValueToXML(Object sqlValue, int sqlType) {
    return XMLUtils.escape(convertSQLValue(sqlValue, sqlType));
  }

  /* Converts the input value to default string, based on sql type of the value.
   */
  @SuppressWarnings("deprecation")
  private String convertSQLValue(Object sqlValue, int sqlType) {
    // SQL NULL becomes an empty string, so in the output it looks the same as an empty VARCHAR.
    if (sqlValue == null) {
      return "";
    }
    String ret = null;
    try {
      switch (sqlType) {
      // const defined in {@link java.sql.Types}
      case Types.TIMESTAMP: // Timestamp
        /* Note: java.sql.Timestamp.getTime() -- The precision of the Date value will be to milliseconds */
        if (sqlValue instanceof TIMESTAMP) {
          ret = timestampFormat.format(((TIMESTAMP) sqlValue).timestampValue());
        }
        else {
          ret = timestampFormat.format((java.util.Date) sqlValue);
        }
        break;
      case Types.TIME: // Time
        /* Note: java.sql.time.getTime() -- Only hours, minutes, and seconds are set in the value */
        ret = timeFormat.format((java.util.Date) sqlValue);
        break;
      case Types.DATE: // Date
        /* Note: java.sql.Date.getTime() -- Only year, month, and day are set in the value */
        ret = dateFormat.format((java.util.Date) sqlValue);
        break;
      case Types.CHAR: // String
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
      case Types.CLOB:
        ret = sqlValue.toString();
        break;
      case Types.BIT: // Boolean
        ret = ((Boolean) sqlValue).toString();
        break;
      case Types.TINYINT: // Byte
      case Types.SMALLINT: // Short
      case Types.INTEGER: // Int
      case Types.BIGINT: // Long
      case Types.NUMERIC: // BigDecimal
      case Types.DECIMAL:
      case Types.FLOAT: // Float, Double
      case Types.REAL:
      case Types.DOUBLE:
        ret = ((Number) sqlValue).toString();
        break;
      default:
        ret = String.valueOf(sqlValue);
        break;
      }
    } catch (Exception e) {
      Trace.error("Error converting sql input: '" + sqlValue + "', sql type: " + sqlType + ", " + "returning default string value.");
      Trace.error(e);
      ret = String.valueOf(sqlValue);
    }
    return ret;
  }
}
