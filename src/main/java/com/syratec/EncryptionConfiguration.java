package com.syratec;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide static settings, set by initialize and read everywhere else. The getters return
 * null until initialize has run.
 */
public final class EncryptionConfiguration {

  private static final Logger LOGGER = LoggerFactory.getLogger(EncryptionConfiguration.class);

  private static String driverClass;
  private static String connectionUrl;
  private static String username;
  private static String password;
  private static String masterKey;

  private EncryptionConfiguration() {}

  /**
   * Defaults to true, so nothing is persisted unless initialize completes with dryRun set to
   * false.
   */
  private static boolean dryRun = true;

  public static String getDriverClass() {
    return driverClass;
  }

  public static String getConnectionUrl() {
    return connectionUrl;
  }

  public static String getUsername() {
    return username;
  }

  public static String getPassword() {
    return password;
  }

  public static String getMasterKey() {
    return masterKey;
  }
  /**
   * Tells whether the currently ran task should be executed in a dry run, i.e. changes are not
   * persisted.
   *
   * @return <code>true</code> if this should be a dry run, <code>false</code> if changes should
   *     committed
   */
  public static boolean isDryRun() {
    return dryRun;
  }

  /**
   * Null or whitespace-only values count as missing. A valid value is returned untrimmed, e.g. " x
   * " stays " x ".
   */
  private static String getRequiredProperty(Properties properties, String propertyName) {
    String propertyValue = properties.getProperty(propertyName);
    if (propertyValue == null || propertyValue.trim().isEmpty()) {
      throw new IllegalArgumentException("Required property is missing: " + propertyName);
    }
    return propertyValue;
  }
  /**
   * Loads configuration information from the given properties file. Every property is required;
   * a missing or blank one causes an {@link IllegalArgumentException}.
   *
   * @param propertiesFilePath properties file path
   * @param dryRun whether changes should not be persisted
   * @throws IOException If an error occurs when reading from the input stream.
   */
  public static void initialize(String propertiesFilePath, boolean dryRun) throws IOException {
    Properties properties = new Properties();
    try (FileInputStream reader = new FileInputStream(propertiesFilePath)) {
      properties.load(reader);
    }
    driverClass = getRequiredProperty(properties, "driver_class");
    connectionUrl = getRequiredProperty(properties, "connection_url");
    username = getRequiredProperty(properties, "username");
    password = getRequiredProperty(properties, "password");
    masterKey = getRequiredProperty(properties, "master_key");
    // This is assigned last, so if a required property is missing the exception leaves the
    // previous dryRun value in place.
    EncryptionConfiguration.dryRun = dryRun;
  }
  /** Write all values to log, with secrets masked. */
  public static void logSettings() {
    StringBuilder sb = new StringBuilder();
    sb.append("driver_class").append("=").append(driverClass).append(System.lineSeparator());
    sb.append("connection_url").append("=").append(connectionUrl).append(System.lineSeparator());
    sb.append("username").append("=").append(username).append(System.lineSeparator());
    sb.append("password").append("=").append("*****").append(System.lineSeparator());
    sb.append("master_key").append("=").append("*****").append(System.lineSeparator());
    LOGGER.info("Configuration: {}{}", System.lineSeparator(), sb.toString());
  }
}
