// Stand-in for the outside database library's data source (no registry serves it): it holds the
// connection settings that ODBCAccess connects with.
package com.re.common;

public class ODBCDataSource {

  DatabaseAccess databaseAccess;

  public void createDataSource(DatabaseAccess databaseAccess, int count) {
    this.databaseAccess = databaseAccess;
  }
}
