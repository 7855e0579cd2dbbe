/*
 * Sets a MySQL connection's session time zone by running a SET time_zone statement built from the
 * offset string DateUtility supplies; only when debug tracing is on does it then read back the
 * system, global and session zones and log them.
 */
package com.fenlefen.common.db.timezone;

import com.fenlefen.common.util.DateUtility;
import com.fenlefen.trace.Trace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MySQLTimezoneSpecifier implements TimezoneSpecifier
{
    private String sql;

    @Override
    public void setTimezone(Connection connection) throws SQLException
    {
        PreparedStatement stmt = null;

        try {
            sql = createSQL();

            if (Trace.isDebugEnabled()) Trace.debug("MySQLTimezoneSpecifier.setTimezone: sql=" + sql);

            stmt = connection.prepareStatement(sql);
            stmt.executeQuery();

            // Confirm timezone
            if (Trace.isDebugEnabled()) {
                // The first statement is closed before the variable is reused, since the finally
                // block closes only the last statement it holds.
                stmt.close();
                stmt = connection.prepareStatement("SELECT @@system_time_zone, @@global.time_zone, @@session.time_zone");
                ResultSet resultSet = stmt.executeQuery();
                while (resultSet.next()) {
                    Trace.debug("MySQLTimezoneSpecifier.setTimezone: system=[" + resultSet.getString(1) + "] global=[" + resultSet.getString(2) + "] session=[" + resultSet.getString(3) + "]");
                }
            }
        } finally {
            if (stmt != null) stmt.close();
        }
    }

    private String createSQL()
    {
        // The statement is built once per instance and kept in the sql field, so later calls reuse
        // the first offset computed.
        if (sql != null) return sql;

        String metricsLoggerTimeZoneOffset = DateUtility.getTimeZoneOffsetString();
        return "SET time_zone = '" + metricsLoggerTimeZoneOffset + "'";
    }
}
