/*
 * Reads and writes name/value pairs in the versions table, and each call opens its own connection
 * from the DbConnection given to the constructor. SQL errors are logged at debug level and never
 * thrown: exists then returns false, getValue returns null and insert returns false.
 */
package com.fenlefen.reporting.dao;

import com.fenlefen.common.db.DbConnection;
import com.fenlefen.trace.Trace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Used by the reporting service to store information about name, version etc.
 *
 */
public class VersionsDAO {
	private DbConnection dbConnection;

	public VersionsDAO(DbConnection connection) { 
		dbConnection = connection; 
	}

	public boolean exists(String key) {
		String sql = "SELECT Value FROM versions WHERE Name=?";
		boolean value = false;

		try (Connection connection = dbConnection.getConnection();
				PreparedStatement statement = connection.prepareStatement(sql);
		) {
			statement.setString(1, key);
			try (ResultSet rs = statement.executeQuery()) {
        		// Any matching row makes the key count as present; the value itself is not read.
        		if (rs.next()) { 
					value = true; 
				}
			}
		} catch (SQLException ex) {
			Trace.debug(ex);
		}
		return value;
	}

	public String getValue(String key) {
		String sql = "SELECT Value FROM versions WHERE Name=?";
		String value = null;
		try (Connection connection = dbConnection.getConnection();
				PreparedStatement statement = connection.prepareStatement(sql);
		) {
			statement.setString(1, key);
			try (ResultSet rs = statement.executeQuery()) {
				// Only the first matching row is read, and a missing key and a failed query both
				// give null.
				if (rs.next()) { 
					value = rs.getString(1);
				}
			}
		} catch (SQLException ex) {
			Trace.debug(ex);
		}
		return value;
	}

	public boolean insert(String key, String value) {
		String sql = "INSERT INTO versions(Name,Value) VALUES(?,?)";
		boolean rc = false;

		try (Connection connection = dbConnection.getConnection();
				PreparedStatement statement = connection.prepareStatement(sql);
		) {
			statement.setString(1, key);
			statement.setString(2, value);
			// An INSERT produces an update count, so execute returns false even when the row is
			// written. The result does not tell success from failure.
			rc = statement.execute();

		} catch (SQLException ex) {
			Trace.debug(ex);
		}
		return rc;
	}
}
