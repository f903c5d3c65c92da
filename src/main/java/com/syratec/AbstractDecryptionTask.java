/*
 * Decrypts vault-backed credential columns and writes the results back, one row at a time. A
 * subclass implements doDecrypt to choose the rows and calls decryptCredentials for each id.
 * execute is the final entry point: it runs doDecrypt, then logs and swallows any exception. Each
 * decryptCredentials call runs inside one executeInTransaction callback. In that callback it reads
 * the row, resolves each attribute that has a vault id through a CustomerVault bound to the same
 * data access, and issues one UPDATE per attribute.
 */
package com.syratec;

import com.syratec.db.vault.CustomerVault;
import com.syratec.db.vault.EncryptedAttribute;
import com.syratec.db.vault.Util;
import com.syratec.db.vault.VaultValue;
import com.syratec.db.vault.VaultValues;
import com.re.common.ODBCAccess;

import java.sql.ResultSet;
import java.util.function.Supplier;

import org.slf4j.Logger;

public abstract class AbstractDecryptionTask extends AbstractTask {
    private final Logger logger;
    
    public AbstractDecryptionTask(Supplier<ODBCAccess> dataAccessFactory, Logger logger) {
        super(dataAccessFactory);
        this.logger = logger;
    }


    /**
     * Subclass hook that selects which rows of the tenant to process; any exception it throws is
     * caught and logged by execute.
     */
    protected abstract void doDecrypt(Long tenantId) throws Exception;

    /**
     * T must be an enum implementing EncryptedAttribute whose constants describe the column pairs
     * VaultValues.create reads from the row. allAttributesString goes verbatim into the SELECT, so
     * it must name every column those constants need.
     */
    protected <T extends Enum<T>&EncryptedAttribute> void decryptCredentials(
        Long tenantId,
        String id,
        String table,
        String allAttributesString,
        Class<T> attributeClass
    ) throws Exception {
        
        // The SELECT, the vault lookups and every UPDATE share the one data access passed to this
        // callback, which returns null because no result is needed.
        executeInTransaction(
            dataAccess -> {
                dataAccess.CreatePrepareStatement("SELECT " + allAttributesString + " FROM " + table + " WHERE id = ?");
                dataAccess.SetField(1, id);
                CustomerVault vaultAccess = new CustomerVault(tenantId, dataAccess);
                VaultValues values;
                try (ResultSet rs = dataAccess.Select()) {
                    // A missing row is logged and skipped instead of failing, so a caller's batch
                    // loop moves on to the next id.
                    if (!rs.first()) {
                        logger.warn("Id not found: {}", id);
                        return null;
                    }
                    values = VaultValues.create(attributeClass, rs);
                }
                for (VaultValue value: values) {
                    // Attributes without a vault id get no UPDATE and keep their current columns.
                    if (!value.hasVaultId()) {
                        continue;
                    }
                    // The value is resolved through the vault and stored as the updated value
                    // before updatePlainText runs with the same vault.
                    value.setUpdatedValue(Util.maskNull(value.getValue(vaultAccess)));
                    value.updatePlainText(vaultAccess);
                    EncryptedAttribute attribute = value.getAttribute();
                    String update = String.format("UPDATE %s SET %s = ?, %s = ? WHERE id = ?", table, attribute.getValueAttribute(), attribute.getVaultIdAttribute());
                    dataAccess.CreatePrepareStatement(update);
                    // Placeholders are bound in the order of the UPDATE text: 1 is the value
                    // column, 2 is the vault id column and 3 is the row id.
                    int counter = 1;
                    value.addValue(counter++, dataAccess);
                    value.addVaultId(counter++, dataAccess);
                    dataAccess.SetField(counter, id);
                    // A negative count throws, and the exception leaves executeInTransaction and
                    // ends the remaining attributes of this row.
                    if (dataAccess.InsertUpdate() < 0) {
                        throw new IllegalStateException("Error updating data in DB: " + id);
                    }
                }
                return null;                
            }
        );
    }

    @Override
    public final void execute(Long tenantId) {
        // Logging with the tenant id and swallowing the exception lets an aggregate task continue
        // with its next sub-task.
        try {
            doDecrypt(tenantId);
        } catch (Exception ex) {
            logger.error("Error processing tenant {}: {}", tenantId, ex.getMessage(), ex);
        }
    }
}
