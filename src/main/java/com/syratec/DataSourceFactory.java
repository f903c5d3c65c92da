package com.syratec;

import com.re.common.DatabaseAccess;
import com.re.common.ODBCDataSource;

public final class DataSourceFactory {

  private DataSourceFactory() {}

  /**
   * Creates and configures a new {@link ODBCDataSource}:
   *
   * <ul>
   *   <li>driver class is loaded using {@link Class#forName(String)}
   *   <li>{@link DatabaseAccess} instance is created
   *   <li>internally, {@link ODBCDataSource#createDataSource(DatabaseAccess, int)} is called
   * </ul>
   *
   * @return {@link ODBCDataSource} instance
   * @throws ClassNotFoundException if the driver class cannot be found while using {@link
   *     Class#forName(String)}
   * @see EncryptionConfiguration
   */
  public static ODBCDataSource create() throws ClassNotFoundException {
    // Loading the driver class first makes a wrong driver_class fail with ClassNotFoundException
    // before any connection is attempted.
    Class.forName(EncryptionConfiguration.getDriverClass());
    ODBCDataSource dataSource = new ODBCDataSource();
    // Every later getDBAccess call reuses this single data source. The numeric arguments are fixed
    // here, not read from configuration.
    dataSource.createDataSource(
        new DatabaseAccess(
            1,
            EncryptionConfiguration.getConnectionUrl(),
            EncryptionConfiguration.getUsername(),
            EncryptionConfiguration.getPassword(),
            1,
            1,
            1,
            30000,
            1,
            3600),
        1);
    return dataSource;
  }
}
