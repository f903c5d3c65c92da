// Stand-in for the outside database library's connection settings (no registry serves it):
// it keeps the url, username and password that ODBCAccess connects with.
package com.re.common;

public class DatabaseAccess {

  final String url;
  final String username;
  final String password;

  /** The numeric settings of the outside library (ids, pool sizes, timeouts) are not used here. */
  public DatabaseAccess(
      int id,
      String url,
      String username,
      String password,
      int minConnections,
      int maxConnections,
      int increment,
      int timeout,
      int retries,
      int maxAge) {
    this.url = url;
    this.username = username;
    this.password = password;
  }
}
