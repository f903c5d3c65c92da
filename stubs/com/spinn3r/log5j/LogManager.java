// Stand-in for the outside logging library's shutdown (no registry serves it): it hands on to
// reload4j, which writes the program's log.
package com.spinn3r.log5j;

public final class LogManager {

  private LogManager() {}

  public static void shutdown() {
    org.apache.log4j.LogManager.shutdown();
  }
}
