/*
 * Checks that a tenant has a key, then pages through its mail-account ids that match the
 * value-attribute condition. Each account is processed in its own transaction. For every
 * attribute, the value is read through the tenant's vault, updateEncrypted is applied, both
 * columns are written, and the value is read back. A mismatch aborts that account. execute is the
 * per-tenant entry that drives encryptTenantCredentials.
 */
package com.syratec;

import com.syratec.db.vault.AttributeHelper;
import com.syratec.db.vault.CustomerVault;
import com.syratec.db.vault.EncryptedAttribute;
import com.syratec.db.vault.MailAccountAttribute;
import com.syratec.db.vault.Util;
import com.syratec.db.vault.VaultValue;
import com.syratec.db.vault.VaultValues;
import com.re.common.ODBCAccess;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptCredentialsTask extends AbstractTask {

  private static final Logger LOGGER = LoggerFactory.getLogger(EncryptCredentialsTask.class);

  private static final String ALL_ATTRIBUTES_STRING =
      AttributeHelper.allAttributesString(MailAccountAttribute.class);
  private static final String VALUE_ATTRIBUTES_QUERY_STRING =
      AttributeHelper.valueAttributesQuery(MailAccountAttribute.class);

  public EncryptCredentialsTask(Supplier<ODBCAccess> databaseAccessSupplier) {
    super(databaseAccessSupplier);
  }

  /**
   * Applies the same keyset paging as in decryption: up to limit ids above the anchor, in
   * ascending order, with one short transaction per page.
   */
  public List<String> getUnencryptedAccountIds(Long tenantId, String anchorAccountId, int limit)
      throws Exception {
    return executeInTransaction(
        databaseAccess -> {
          List<String> ids = new ArrayList<>();
          databaseAccess.CreatePrepareStatement(
              "SELECT id FROM mailaccounts WHERE tenantId = ? AND ("
                  + VALUE_ATTRIBUTES_QUERY_STRING
                  + ") AND id > ? ORDER BY id ASC LIMIT ?");
          int index = 1;
          databaseAccess.SetField(index++, tenantId);
          databaseAccess.SetField(index++, anchorAccountId);
          databaseAccess.SetField(index++, limit);
          try (ResultSet resultSet = databaseAccess.Select()) {
            while (resultSet.next()) {
              ids.add(resultSet.getString("id"));
            }
          }
          LOGGER.info(
              "Found {} accounts for tenantId=[{}], anchorId=[{}] and limit={}",
              ids.size(),
              tenantId,
              anchorAccountId,
              limit);
          return ids;
        });
  }

  /**
   * Unlike decryption, every VaultValue of the account is processed, with no vault-id check.
   */
  public void encryptAccountCredentials(Long tenantId, String accountId) throws Exception {
    executeInTransaction(
        databaseAccess -> {
          databaseAccess.CreatePrepareStatement(
              "SELECT " + ALL_ATTRIBUTES_STRING + " FROM mailaccounts WHERE id = ?");
          databaseAccess.SetField(1, accountId);
          CustomerVault customerVault = new CustomerVault(tenantId, databaseAccess);
          VaultValues vaultValues;
          try (ResultSet resultSet = databaseAccess.Select()) {
            if (resultSet.first()) {
              vaultValues = VaultValues.create(MailAccountAttribute.class, resultSet);
            } else {
              LOGGER.warn("E-mail account profile not found: {}", accountId);
              return null;
            }
          }
          for (VaultValue value : vaultValues) {
            // Captured before updateEncrypted changes the value, so it can be compared with what
            // reads back after the row is written.
            String expectedValue = Util.maskNull(value.getValue(customerVault));
            value.updateEncrypted(customerVault, false);

            EncryptedAttribute attribute = value.getAttribute();
            databaseAccess.CreatePrepareStatement(
                String.format(
                    "UPDATE mailaccounts SET %s = ?, %s = ? WHERE id = ?",
                    attribute.getValueAttribute(), attribute.getVaultIdAttribute()));
            int index = 1;
            value.addValue(index++, databaseAccess);
            value.addVaultId(index++, databaseAccess);
            databaseAccess.SetField(index++, accountId);
            // Placeholders are bound as value, vault id, then account id. A negative update count
            // aborts the transaction.
            if (databaseAccess.InsertUpdate() < 0) {
              throw new IllegalStateException("Error updating data in DB: " + accountId);
            }
            // Read back through the vault in the same transaction. A mismatch throws, so this
            // account's updates, earlier attributes included, roll back. The tenant's remaining
            // accounts are then skipped.
            String actualValue = Util.maskNull(value.getValue(customerVault));
            if (!expectedValue.equals(actualValue)) {
              throw new IllegalStateException("Encrypted data verification failed: " + accountId);
            }
          }
          return null;
        });
  }

  private void encryptTenantCredentials(Long tenantId) throws Exception {
    // Checked in its own transaction before any paging. Without a key, the tenant is logged as an
    // error and no accounts are queried.
    boolean keyExists =
        executeInTransaction(
            databaseAccess -> {
              CustomerVault customerVault = new CustomerVault(tenantId, databaseAccess);
              return customerVault.keyExists();
            });
    if (!keyExists) {
      LOGGER.error(
          "Encryption key is not setup for tenant {}, please run '{}' task first",
          tenantId,
          CredentialsEncryption.SETUP_KEY_TASK);
      return;
    }

    int processed = 0;
    // Advancing the anchor guarantees progress even while rows still match, as in dry run where
    // every update rolls back. With 600 matching accounts, pages of 250, 250 and 100 are followed
    // by an empty page that stops the loop.
    String lastOffsetId = "";
    while (true) {
      List<String> accountIds = getUnencryptedAccountIds(tenantId, lastOffsetId, 250);
      if (accountIds.isEmpty()) {
        break;
      }

      lastOffsetId = accountIds.get(accountIds.size() - 1);

      for (String accountId : accountIds) {
        encryptAccountCredentials(tenantId, accountId);
      }
      processed = processed + accountIds.size();
      LOGGER.info("Processed {} accounts in tenant {}", processed, tenantId);
    }
    LOGGER.info(
        "Finished credentials encryption for tenant {}, processed {} accounts",
        tenantId,
        processed);
  }

  @Override
  protected void execute(Long tenantId) {
    // Catching here lets the remaining tenants run after one fails. Accounts already committed for
    // this tenant stay committed.
    try {
      encryptTenantCredentials(tenantId);
    } catch (Exception e) {
      LOGGER.error("Error processing tenant {}: {}", tenantId, e.getMessage(), e);
    }
  }
}
