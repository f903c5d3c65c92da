// Stand-in for the outside database library's connection (no registry serves it): one JDBC
// connection with one current prepared statement, with only the members that the project calls.
// Status methods log a failure and report it in their result instead of throwing.
package com.re.common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ODBCAccess {

  private static final Logger LOGGER = LoggerFactory.getLogger(ODBCAccess.class);

  private Connection connection;
  private PreparedStatement statement;

  public boolean ConnectToDataSource(ODBCDataSource dataSource) {
    DatabaseAccess access = dataSource.databaseAccess;
    try {
      connection = DriverManager.getConnection(access.url, access.username, access.password);
      return true;
    } catch (SQLException e) {
      LOGGER.error("Cannot connect to {}: {}", access.url, e.getMessage());
      return false;
    }
  }

  public void Disconnect() {
    try {
      if (connection != null) {
        connection.close();
      }
    } catch (SQLException e) {
      LOGGER.warn("Disconnect failed: {}", e.getMessage());
    }
    connection = null;
    statement = null;
  }

  public boolean setAutoCommit(boolean autoCommit) {
    try {
      connection.setAutoCommit(autoCommit);
      return true;
    } catch (SQLException e) {
      LOGGER.error("setAutoCommit failed: {}", e.getMessage());
      return false;
    }
  }

  public boolean commit() {
    try {
      connection.commit();
      return true;
    } catch (SQLException e) {
      LOGGER.error("Commit failed: {}", e.getMessage());
      return false;
    }
  }

  public boolean rollback() {
    try {
      connection.rollback();
      return true;
    } catch (SQLException e) {
      LOGGER.error("Rollback failed: {}", e.getMessage());
      return false;
    }
  }

  /** The statement closes with the returned result set. */
  public ResultSet Select(String sql) throws SQLException {
    Statement select =
        connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    select.closeOnCompletion();
    return select.executeQuery(sql);
  }

  /** Replaces, and closes, the current prepared statement. */
  public void CreatePrepareStatement(String sql) throws SQLException {
    if (statement != null) {
      statement.close();
    }
    statement =
        connection.prepareStatement(
            sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
  }

  public void SetField(int index, Object value) throws SQLException {
    statement.setObject(index, value);
  }

  public ResultSet Select() throws SQLException {
    return statement.executeQuery();
  }

  /** The update count, or -1 when the statement fails. */
  public int InsertUpdate() {
    try {
      return statement.executeUpdate();
    } catch (SQLException e) {
      LOGGER.error("Update failed: {}", e.getMessage());
      return -1;
    }
  }
}
