/*
 * Runs CredentialsEncryption end to end against MariaDB and checks the rows it leaves behind.
 * Before all tests, a root connection creates the program's user, grants it the catalog and loads
 * schema.sql. Before each test, five tables are reset to two tenants with known credentials and
 * then snapshotted, so a full encrypt followed by decrypt must give back that snapshot exactly.
 * main runs the program on a properties file and returns its log. rows, count and snapshot read
 * through fresh root connections, outside the program's connection.
 */
package com.syratec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.re.common.ODBCAccess;
import com.re.common.ODBCDataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the tool against MariaDB: db.url, db.user and db.password (system properties) point the
 * setup at a database where it may create a user and the schema.
 */
class CredentialsEncryptionTest {

  /**
   * The same URL serves the root connections and is written into every properties file, so the
   * program and the checks see one database.
   */
  private static final String URL =
      System.getProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/test");
  private static final String USER = "security_test";
  private static final String PASSWORD = "security-test-pw";
  private static final String MASTER_KEY = "test-master-key";
  /**
   * Has the same shape as valueAttributesQuery builds for MailAccountAttribute.
   */
  private static final String MAIL_PLAIN =
      "SELECT COUNT(*) FROM mailaccounts WHERE password > '' OR smtpPassword > ''";
  /**
   * With the seeded rows this sums 4 profiles and 2 tenants to 6.
   */
  private static final String RIGHT_NOW_PLAIN =
      "SELECT (SELECT COUNT(*) FROM profiles WHERE rightNowPassword > '')"
          + " + (SELECT COUNT(*) FROM tenants WHERE rightNowPassword > '')";

  /**
   * Static, so all tests share one directory for their properties files.
   */
  @TempDir static Path dir;
  private static String properties;
  private List<String> original;

  @BeforeAll
  static void createUserAndSchema() throws Exception {
    try (Connection connection = root();
        Statement statement = connection.createStatement();
        InputStream schema = CredentialsEncryptionTest.class.getResourceAsStream("/schema.sql")) {
      // IF NOT EXISTS lets the setup run again on a server that already has the user.
      statement.execute("CREATE USER IF NOT EXISTS '" + USER + "'@'%' IDENTIFIED BY '" + PASSWORD + "'");
      statement.execute("GRANT ALL ON `" + connection.getCatalog() + "`.* TO '" + USER + "'@'%'");
      // The root connection sets allowMultiQueries, so schema.sql can hold several statements in
      // one execute.
      statement.execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
    }
    properties = writeProperties("password=" + PASSWORD + "\nmaster_key=" + MASTER_KEY);
  }

  @BeforeEach
  void insertTwoTenants() throws Exception {
    // The vault tables are emptied too, so keys and entries don't carry over between tests. There
    // are twelve non-empty credentials: six in mail accounts (a2's smtpPassword is NULL and b2's
    // is empty), four in profiles and two in tenants.
    sql("DELETE FROM mailaccounts", "DELETE FROM profiles", "DELETE FROM tenants",
        "DELETE FROM vault_keys", "DELETE FROM vault_entries",
        "INSERT INTO mailaccounts (id, tenantId, password, smtpPassword) VALUES"
            + " ('a1', 1, 'pw-a1', 'smtp-a1'), ('a2', 1, 'pw-a2', NULL),"
            + " ('b1', 2, 'pw-b1', 'smtp-b1'), ('b2', 2, 'pw-b2', '')",
        "INSERT INTO profiles (id, tenantId, rightNowPassword) VALUES"
            + " (10, 1, 'rn-10'), (11, 1, 'rn-11'), (20, 2, 'rn-20'), (21, 2, 'rn-21')",
        "INSERT INTO tenants (id, rightNowPassword) VALUES (1, 'rn-t1'), (2, 'rn-t2')");
    original = snapshot();
  }

  @Test
  void wrongArgumentsPrintTheUsageAndRunNothing() throws Exception {
    // A mode with no task, an unknown mode, and a task name in different letter case.
    String[][] wrong = {
      {properties, "--commitRun"},
      {properties, "--commit", "setupKey"},
      {properties, "--commitRun", "setupkey"}
    };
    for (String[] args : wrong) {
      // System.err is restored in finally, so a failed assertion doesn't leave later output in the
      // buffer.
      PrintStream err = System.err;
      ByteArrayOutputStream usage = new ByteArrayOutputStream();
      System.setErr(new PrintStream(usage, true));
      try {
        // A rejected call must log nothing.
        assertEquals("", main(args));
      } finally {
        System.setErr(err);
      }
      assertTrue(usage.toString().startsWith("Usage: "));
      // The usage text has to name every task.
      for (Tasks task : Tasks.values()) {
        assertTrue(usage.toString().contains(task.toString()), task + " in " + usage);
      }
    }
    assertEquals(0, count("SELECT COUNT(*) FROM vault_keys"));
  }

  @Test
  void settingsAreRequiredAndLoggedMasked() throws Exception {
    String missing = writeProperties("password=" + PASSWORD);
    // A password of only a space is reported as missing.
    String blank = writeProperties("password= \nmaster_key=" + MASTER_KEY);
    assertEquals("Required property is missing: master_key",
        assertThrows(IllegalArgumentException.class, () -> main(missing, "--commitRun", "setupKey"))
            .getMessage());
    assertEquals("Required property is missing: password",
        assertThrows(IllegalArgumentException.class, () -> main(blank, "--commitRun", "setupKey"))
            .getMessage());

    // A dry run still logs its settings, with secrets masked.
    String log = main(properties, "--dryRun", "setupKey");
    assertTrue(log.contains("password=*****") && log.contains("master_key=*****"), log);
    assertTrue(log.contains("username=" + USER), log);
    assertFalse(log.contains(PASSWORD) || log.contains(MASTER_KEY), log);
  }

  @Test
  void unreachableDatabaseStopsTheRun() throws Exception {
    // A wrong password makes the connection fail, and no key may be written.
    String wrong = writeProperties("password=wrong-pw\nmaster_key=" + MASTER_KEY);
    assertThrows(IllegalStateException.class, () -> main(wrong, "--commitRun", "setupKey"));
    assertEquals(0, count("SELECT COUNT(*) FROM vault_keys"));
  }

  @Test
  void setupKeyCreatesOneKeyPerTenantOnce() throws Exception {
    main(properties, "--commitRun", "setupKey");
    List<String> keys = rows("SELECT tenantId, encryptedKey FROM vault_keys ORDER BY tenantId");
    assertEquals(2, keys.size());
    // The second run must leave the stored keys byte-identical.
    main(properties, "--commitRun", "setupKey");
    assertEquals(keys, rows("SELECT tenantId, encryptedKey FROM vault_keys ORDER BY tenantId"));
  }

  @Test
  void encryptAndDecryptCredentialsSkippingATenantWithoutKey() throws Exception {
    main(properties, "--commitRun", "setupKey");
    // Tenant 3 has no key row.
    sql("INSERT INTO mailaccounts (id, tenantId, password) VALUES ('c1', 3, 'pw-c1')");

    String log = main(properties, "--commitRun", "encryptCredentials");
    assertTrue(log.contains("not setup for tenant 3, please run 'setupKey' task first"), log);
    // Only c1, whose tenant was skipped, keeps a plain credential.
    assertEquals(List.of("c1"), rows(MAIL_PLAIN.replace("COUNT(*)", "id")));
    assertEquals(0, count(RIGHT_NOW_PLAIN));
    // One entry for each credential that was not empty, and none of them holds plain text.
    assertEquals(12, count("SELECT COUNT(*) FROM vault_entries"));
    for (String entry : rows("SELECT encryptedValue FROM vault_entries")) {
      assertFalse(entry.contains("pw-") || entry.contains("rn-"), entry);
    }
    // Each of a1, a2, b1 and b2 has a password, so four vault ids are set.
    assertEquals(4, count("SELECT COUNT(*) FROM mailaccounts WHERE passwordVaultId > 0"));

    main(properties, "--commitRun", "decryptCredentials");
    // c1 is removed because the original snapshot lacks it.
    sql("DELETE FROM mailaccounts WHERE id = 'c1'");
    assertEquals(original, snapshot());
    // Decryption must delete the vault entries, not only restore the columns.
    assertEquals(0, count("SELECT COUNT(*) FROM vault_entries"));
  }

  @Test
  void mailAccountAndRightNowTasksWorkAlone() throws Exception {
    main(properties, "--commitRun", "setupKey");
    main(properties, "--commitRun", "encryptMailAccountCredentials");
    assertEquals(0, count(MAIL_PLAIN));
    // Encrypting mail accounts alone leaves all six rightNowPassword values plain.
    assertEquals(6, count(RIGHT_NOW_PLAIN));

    main(properties, "--commitRun", "encryptRightNowCredentials");
    assertEquals(0, count(RIGHT_NOW_PLAIN));

    main(properties, "--commitRun", "decryptMailAccountCredentials");
    // Each of the four seeded mail accounts has a plain password again.
    assertEquals(4, count(MAIL_PLAIN));
    assertEquals(0, count(RIGHT_NOW_PLAIN));

    main(properties, "--commitRun", "decryptRightNowCredentials");
    assertEquals(original, snapshot());
  }

  @Test
  void dryRunPersistsNothing() throws Exception {
    main(properties, "--dryRun", "setupKey");
    assertEquals(0, count("SELECT COUNT(*) FROM vault_keys"));

    main(properties, "--commitRun", "setupKey");
    // With keys present, a dry encryption run must still leave every row unchanged.
    main(properties, "--dryRun", "encryptCredentials");
    assertEquals(original, snapshot());
    assertEquals(0, count("SELECT COUNT(*) FROM vault_entries"));

    main(properties, "--commitRun", "encryptCredentials");
    List<String> encrypted = snapshot();
    main(properties, "--dryRun", "decryptCredentials");
    assertEquals(encrypted, snapshot());
  }

  @Test
  void credentialAlreadyInTheVaultSurvivesEncryptionAgain() throws Exception {
    main(properties, "--commitRun", "setupKey");
    main(properties, "--commitRun", "encryptCredentials");
    // The id is kept so it can be compared after encrypting again.
    String vaultId = rows("SELECT passwordVaultId FROM mailaccounts WHERE id = 'a1'").get(0);
    // Puts a new plain smtpPassword with no vault id next to a password that is already in the
    // vault.
    sql("UPDATE mailaccounts SET smtpPassword = 'smtp-new', smtpPasswordVaultId = NULL"
        + " WHERE id = 'a1'");

    main(properties, "--commitRun", "encryptCredentials");
    assertEquals(0, count(MAIL_PLAIN));
    // The password must keep the same vault id.
    assertEquals(vaultId, rows("SELECT passwordVaultId FROM mailaccounts WHERE id = 'a1'").get(0));

    main(properties, "--commitRun", "decryptCredentials");
    // Both the old password and the new smtpPassword must come back.
    assertEquals(List.of("pw-a1,smtp-new"),
        rows("SELECT password, smtpPassword FROM mailaccounts WHERE id = 'a1'"));
  }

  @Test
  void callerApi() throws Exception {
    EncryptionConfiguration.initialize(properties, false);
    ODBCDataSource dataSource = DataSourceFactory.create();
    // Each call opens its own connection.
    Supplier<ODBCAccess> supplier =
        () -> {
          ODBCAccess access = new ODBCAccess();
          assertTrue(access.ConnectToDataSource(dataSource));
          return access;
        };
    List<Long> tenantIds = List.of(1L, 2L);
    // Every task runs by name lookup, in enum order; the snapshot check after the loop requires
    // that order to end with all values decrypted.
    for (Tasks task : Tasks.values()) {
      Tasks.getTaskByName(task.toString()).createTaskInstance(supplier).execute(tenantIds);
      if (task == Tasks.ENCRYPT_CREDENTIALS) {
        assertEquals(0, count(MAIL_PLAIN) + count(RIGHT_NOW_PLAIN));
      }
    }
    assertEquals(original, snapshot());

    EncryptCredentialsTask encrypt = new EncryptCredentialsTask(supplier);
    DecryptCredentialsTask decrypt = new DecryptCredentialsTask(supplier);
    // The empty string starts the listing from the first id; "a1" returns only ids after a1; 250
    // limits the result.
    assertEquals(List.of("a1", "a2"), encrypt.getUnencryptedAccountIds(1L, "", 250));
    assertEquals(List.of("a2"), encrypt.getUnencryptedAccountIds(1L, "a1", 250));
    // Encrypting one account must remove it from the unencrypted listing and add it to the
    // encrypted one.
    encrypt.encryptAccountCredentials(1L, "a1");
    assertEquals(List.of("a2"), encrypt.getUnencryptedAccountIds(1L, "", 250));
    assertEquals(List.of("a1"), decrypt.getEncryptedAccountIds(1L, "", 250));
    decrypt.decryptAccountCredentials(1L, "a1");
    assertEquals(original, snapshot());

    // The whole-task execute must also give back the original rows.
    encrypt.execute(tenantIds);
    assertEquals(0, count(MAIL_PLAIN));
    decrypt.execute(tenantIds);
    assertEquals(original, snapshot());
  }

  /** Runs the program and returns what it logged. */
  private static String main(String... args) throws Exception {
    // Collects only what is logged while this run lasts.
    StringWriter log = new StringWriter();
    // The program's log shutdown at its end closes and removes this appender.
    Logger.getRootLogger().addAppender(new WriterAppender(new PatternLayout("%m%n"), log));
    CredentialsEncryption.main(args);
    return log.toString();
  }

  private static String writeProperties(String secrets) throws Exception {
    // Each call writes a new file, so settings used by different tests don't overwrite each other.
    Path file = Files.createTempFile(dir, "encryption", ".properties");
    Files.writeString(file, "driver_class=org.mariadb.jdbc.Driver\nconnection_url=" + URL
        + "\nusername=" + USER + "\n" + secrets + "\n");
    return file.toString();
  }

  private static Connection root() throws Exception {
    Properties info = new Properties();
    // Defaults to the root user with an empty password when db.user and db.password are not set.
    info.setProperty("user", System.getProperty("db.user", "root"));
    info.setProperty("password", System.getProperty("db.password", ""));
    info.setProperty("allowMultiQueries", "true");
    return DriverManager.getConnection(URL, info);
  }

  private static void sql(String... statements) throws Exception {
    // Each call opens its own connection in auto-commit mode, so changes are visible to the
    // program's connection at once.
    try (Connection connection = root(); Statement statement = connection.createStatement()) {
      for (String sql : statements) {
        statement.execute(sql);
      }
    }
  }

  /** Each row as its columns joined with ",". */
  private static List<String> rows(String query) throws Exception {
    List<String> rows = new ArrayList<>();
    try (Connection connection = root();
        Statement statement = connection.createStatement();
        ResultSet resultSet = statement.executeQuery(query)) {
      while (resultSet.next()) {
        List<String> row = new ArrayList<>();
        for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
          row.add(resultSet.getString(i));
        }
        // A NULL column appears as the text null, so NULL and the empty string stay distinct in
        // comparisons.
        rows.add(String.join(",", row));
      }
    }
    return rows;
  }

  private static int count(String query) throws Exception {
    // Reads the first column of the first row as the count.
    return Integer.parseInt(rows(query).get(0));
  }

  private static List<String> snapshot() throws Exception {
    // Ordering by id makes the comparison independent of row order; the vault tables are left out.
    List<String> rows = new ArrayList<>(rows("SELECT * FROM mailaccounts ORDER BY id"));
    rows.addAll(rows("SELECT * FROM profiles ORDER BY id"));
    rows.addAll(rows("SELECT * FROM tenants ORDER BY id"));
    return rows;
  }
}
