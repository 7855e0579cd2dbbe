/*
 * Contract for setting a connection's time zone, failing with SQLException.
 */
package com.fenlefen.common.db.timezone;

import java.sql.Connection;
import java.sql.SQLException;

public interface TimezoneSpecifier
{
    void setTimezone(Connection connection) throws SQLException;
}
