/*
 * Runs per-tenant maintenance tasks. execute(List) visits the tenant ids in list order and calls
 * the subclass's per-tenant execute for each one. Subclasses do their database work through
 * executeInTransaction. That method takes a fresh connection from the supplier on every call and
 * disconnects it in its finally block.
 */
package com.syratec;

import com.re.common.ODBCAccess;

import java.util.List;
import java.util.function.Supplier;

public abstract class AbstractTask {

  private final Supplier<ODBCAccess> databaseAccessSupplier;

  public AbstractTask(Supplier<ODBCAccess> databaseAccessSupplier) {
    this.databaseAccessSupplier = databaseAccessSupplier;
  }

  protected <T> T executeInTransaction(TransactionAction<T> action) throws Exception {
    boolean success = false;
    ODBCAccess databaseAccess = databaseAccessSupplier.get();
    try {
      databaseAccess.setAutoCommit(false);
      T result = action.execute(databaseAccess);
      success = true;
      return result;
    } finally {
      // A commit happens only after the action returned and outside dry run. A false commit result
      // becomes a rollback below, and dry run rolls back instead of committing.
      if (success && !EncryptionConfiguration.isDryRun()) {
        success = databaseAccess.commit();
      }
      if (!success || EncryptionConfiguration.isDryRun()) {
        databaseAccess.rollback();
      }
      databaseAccess.setAutoCommit(true);
      databaseAccess.Disconnect();
    }
  }

  public void execute(List<Long> tenantIds) {
    for (Long tenantId : tenantIds) {
      execute(tenantId);
    }
  }

  protected abstract void execute(Long tenantId);

  protected interface TransactionAction<T> {

    T execute(ODBCAccess databaseAccess) throws Exception;
  }
}
