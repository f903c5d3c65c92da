/*
 * Selects a tenant's mail accounts that match the vault-id attribute condition, page by page. For
 * each account, every attribute that has a vault id has its value and vault-id columns rewritten
 * after updatePlainText. execute drives decryptTenantCredentials, which pages ids and hands each
 * to decryptAccountCredentials. Each page query and each account runs in its own
 * executeInTransaction call.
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

public class DecryptCredentialsTask extends AbstractTask {

  private static final Logger LOGGER = LoggerFactory.getLogger(DecryptCredentialsTask.class);

  private static final String ALL_ATTRIBUTES_STRING =
      AttributeHelper.allAttributesString(MailAccountAttribute.class);
  private static final String VAULT_ID_ATTRIBUTES_QUERY_STRING =
      AttributeHelper.vaultIdAttributesQuery(MailAccountAttribute.class);

  public DecryptCredentialsTask(Supplier<ODBCAccess> databaseAccessSupplier) {
    super(databaseAccessSupplier);
  }

  /**
   * Uses keyset paging: it returns up to limit ids greater than the anchor, in ascending order.
   * The caller passes the last id of one page as the anchor of the next.
   */
  public List<String> getEncryptedAccountIds(Long tenantId, String anchorAccountId, int limit)
      throws Exception {
    return executeInTransaction(
        databaseAccess -> {
          List<String> ids = new ArrayList<>();
          databaseAccess.CreatePrepareStatement(
              "SELECT id FROM mailaccounts WHERE tenantId = ? AND ("
                  + VAULT_ID_ATTRIBUTES_QUERY_STRING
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
   * Loads every attribute column of one account into VaultValues. A missing row is only logged,
   * and the method returns without updates. Any exception rolls back this account alone.
   */
  public void decryptAccountCredentials(Long tenantId, String accountId) throws Exception {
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
            // Attributes without a vault id keep their columns untouched.
            if (!value.hasVaultId()) {
              continue;
            }
            // Reads the current value through the tenant's vault, passes it through Util.maskNull
            // and stores it as the updated value before updatePlainText.
            value.setUpdatedValue(Util.maskNull(value.getValue(customerVault)));
            value.updatePlainText(customerVault);

            EncryptedAttribute attribute = value.getAttribute();
            databaseAccess.CreatePrepareStatement(
                String.format(
                    "UPDATE mailaccounts SET %s = ?, %s = ? WHERE id = ?",
                    attribute.getValueAttribute(), attribute.getVaultIdAttribute()));
            int index = 1;
            value.addValue(index++, databaseAccess);
            value.addVaultId(index++, databaseAccess);
            databaseAccess.SetField(index++, accountId);
            // Placeholders are bound as value, vault id, then account id. A negative count aborts
            // the transaction, which also undoes earlier attributes of this account.
            if (databaseAccess.InsertUpdate() < 0) {
              throw new IllegalStateException("Error updating data in DB: " + accountId);
            }
          }
          return null;
        });
  }

  private void decryptTenantCredentials(Long tenantId) throws Exception {
    int processed = 0;
    // The anchor keeps the loop moving even though dry run rolls every change back; re-querying
    // from the start would return the same page forever. For example, 600 matching accounts give
    // pages of 250, 250 and 100, then an empty page ends the loop.
    String lastOffsetId = "";
    while (true) {
      List<String> accountIds = getEncryptedAccountIds(tenantId, lastOffsetId, 250);
      if (accountIds.isEmpty()) {
        break;
      }

      lastOffsetId = accountIds.get(accountIds.size() - 1);

      for (String accountId : accountIds) {
        decryptAccountCredentials(tenantId, accountId);
      }
      processed = processed + accountIds.size();
      LOGGER.info("Processed {} accounts in tenant {}", processed, tenantId);
    }
    LOGGER.info(
        "Finished credentials decryption for tenant {}, processed {} accounts",
        tenantId,
        processed);
  }

  @Override
  protected void execute(Long tenantId) {
    try {
      decryptTenantCredentials(tenantId);
    } catch (Exception e) {
      LOGGER.error("Error processing tenant {}: {}", tenantId, e.getMessage(), e);
    }
  }
}
