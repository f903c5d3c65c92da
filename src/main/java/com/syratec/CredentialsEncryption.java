/*
 * Command-line entry point. It validates three arguments (properties file path, run type and task
 * name), loads the configuration with the dry-run flag and probes the database. It then builds the
 * named task with getDBAccess as its connection supplier and runs it over the tenant ids found in
 * mailaccounts. The configuration must be initialised before initialize(), because the data source
 * is built from it.
 */
package com.syratec;

import com.re.common.ODBCAccess;
import com.re.common.ODBCDataSource;
import com.spinn3r.log5j.LogManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CredentialsEncryption {

  private static final Logger LOGGER = LoggerFactory.getLogger(CredentialsEncryption.class);

  static final String SETUP_KEY_TASK = "setupKey";
  static final String ENCRYPT_CREDENTIALS_TASK = "encryptCredentials";
  static final String DECRYPT_CREDENTIALS_TASK = "decryptCredentials";

  static final String DRY_RUN_TYPE = "--dryRun";
  static final String COMMIT_RUN_TYPE = "--commitRun";

  private ODBCDataSource dataSource;

  /**
   * Builds the shared data source and runs a probe query, so an unreachable or unusable database
   * fails here before any task starts.
   */
  private void initialize() throws Exception {
    dataSource = DataSourceFactory.create();
    ODBCAccess access = getDBAccess();
    try {
      try (ResultSet resultSet = access.Select("SELECT 1")) {
        if (!resultSet.first()) {
          throw new IllegalStateException("Cannot select data");
        }
      }
    } finally {
      access.Disconnect();
    }
  }

  /**
   * Opens a new connection on each call, and tasks call it through the supplier once per
   * transaction. A failed connect is disconnected before the exception is thrown.
   */
  public ODBCAccess getDBAccess() {
    ODBCAccess access = new ODBCAccess();
    if (!access.ConnectToDataSource(dataSource)) {
      access.Disconnect();
      throw new IllegalStateException("Cannot connect to DB");
    }
    return access;
  }

  private List<Long> loadTenants() throws SQLException {
    List<Long> tenants = new ArrayList<>();
    ODBCAccess dbAccess = getDBAccess();
    // Tenants are taken from the mail accounts themselves, so a tenant with no rows in
    // mailaccounts is never passed to a task.
    try (ResultSet resultSet = dbAccess.Select("SELECT DISTINCT tenantId from mailaccounts")) {
      while (resultSet.next()) {
        tenants.add(resultSet.getLong("tenantId"));
      }
      LOGGER.info("Found {} tenants", tenants.size());
    } finally {
      dbAccess.Disconnect();
    }
    return tenants;
  }

  private static boolean isValidTaskName(String taskName) {
    return Tasks.getTaskByName(taskName) != null;
  }

  private static boolean isValidRunTypeArgument(String runTypeArgument) {
    return DRY_RUN_TYPE.equals(runTypeArgument) || COMMIT_RUN_TYPE.equals(runTypeArgument);
  }

  public static void main(String[] args) throws Exception {
    try {
      if (args.length != 3) {
        usage();
        return;
      }

      String propertiesFilePath = args[0];
      String runTypeArgument = args[1];
      String taskName = args[2];

      if (!isValidRunTypeArgument(runTypeArgument) || !isValidTaskName(taskName)) {
        usage();
        return;
      }

      // Both arguments were validated above, so dry run is on for --dryRun and off only for
      // --commitRun.
      EncryptionConfiguration.initialize(
          propertiesFilePath, !COMMIT_RUN_TYPE.equals(runTypeArgument));
      if (EncryptionConfiguration.isDryRun()) {
        LOGGER.warn("***** Executing in dry run mode - changes will NOT be persisted *****");
      } else {
        LOGGER.info("+++++ Executing in commit run mode +++++");
      }
      EncryptionConfiguration.logSettings();

      CredentialsEncryption app = new CredentialsEncryption();
      app.initialize();

      Tasks.getTaskByName(taskName)
          .createTaskInstance(app::getDBAccess)
          .execute(app.loadTenants());
    } finally {
      // Runs on every exit path, including the usage returns and exceptions, and pauses before the
      // logging shutdown.
      Thread.sleep(1500);
      LogManager.shutdown();
    }
  }

  private static void usage() {
    System.err.println(
        MessageFormat.format(
            "Usage: java -jar SoCoCredentialsEncryption.jar <propertiesFilePath> ({0} | {1}) ({2})",
            DRY_RUN_TYPE,
            COMMIT_RUN_TYPE,
            Arrays.stream(Tasks.values()).map(Tasks::toString).collect(Collectors.joining(" | "))));
  }
}
