/*
 * For each tenant, opens one transaction and calls ensureKeyExists on that tenant's vault with the
 * configured master key. Whatever that writes is committed only outside dry run.
 */
package com.syratec;

import com.syratec.db.vault.CustomerVault;
import com.re.common.ODBCAccess;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TenantKeyTask extends AbstractTask {

  private static final Logger LOGGER = LoggerFactory.getLogger(TenantKeyTask.class);

  public TenantKeyTask(Supplier<ODBCAccess> databaseAccessSupplier) {
    super(databaseAccessSupplier);
  }

  private void setupTenantKey(Long tenantId) throws Exception {
    executeInTransaction(
        databaseAccess -> {
          LOGGER.info("Ensuring key exists for tenant {}", tenantId);
          CustomerVault vault = new CustomerVault(tenantId, databaseAccess);
          vault.ensureKeyExists(EncryptionConfiguration.getMasterKey());
          LOGGER.info("Ensuring key exists for tenant {}... done", tenantId);
          return null;
        });
  }

  @Override
  protected void execute(Long tenantId) {
    // A failure is logged for this tenant and does not stop the following tenants.
    try {
      setupTenantKey(tenantId);
    } catch (Exception e) {
      LOGGER.error("Error processing tenant {}: {}", tenantId, e.getMessage(), e);
    }
  }
}
