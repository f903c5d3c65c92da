/*
 * Moves plain credential columns into the tenant's vault row by row and verifies each write.
 * execute first runs its own transaction in which a CustomerVault reports whether the tenant has a
 * key. Without a key, execute logs a hint to run the Tasks.SETUP_KEY task and returns before
 * doEncrypt. Subclasses implement doEncrypt to pick rows and call encryptCredentials per id. That
 * method selects the row, encrypts each attribute, writes the value and vault id back, then reads
 * the value again through the vault and compares it with the original.
 */
package com.syratec;

import com.syratec.db.vault.CustomerVault;
import com.syratec.db.vault.EncryptedAttribute;
import com.syratec.db.vault.Util;
import com.syratec.db.vault.VaultAccess;
import com.syratec.db.vault.VaultValue;
import com.syratec.db.vault.VaultValues;
import com.re.common.ODBCAccess;

import java.sql.ResultSet;
import java.util.function.Supplier;

import org.slf4j.Logger;

public abstract class AbstractEncryptionTask extends AbstractTask {
    private final Logger logger;
    
    public AbstractEncryptionTask(Supplier<ODBCAccess> dataAccessFactory, Logger logger) {
        super(dataAccessFactory);
        this.logger = logger;
    }
    
    
    protected abstract void doEncrypt(Long tenantId) throws Exception;

    /**
     * rebuildKey is passed unchanged to updateEncrypted for every attribute of the row; each
     * subclass shown passes false.
     */
    protected <T extends Enum<T>&EncryptedAttribute> void encryptCredentials(
        Long tenantId,
        String id,
        String table,
        String allAttributesString,
        boolean rebuildKey,
        Class<T> attributeClass
    ) throws Exception {
        executeInTransaction(
            dataAccess -> {
                dataAccess.CreatePrepareStatement("SELECT " + allAttributesString + " FROM " + table + " WHERE id = ?");
                dataAccess.SetField(1, id);
                VaultAccess vaultAccess = new CustomerVault(tenantId, dataAccess);
                VaultValues values;
                try (ResultSet rs = dataAccess.Select()) {
                    // A missing row is logged and skipped instead of failing the caller's batch.
                    if (!rs.first()) {
                        logger.warn("Id not found: {}", id);
                        return null;
                    }
                    values = VaultValues.create(attributeClass, rs);
                }
                // Unlike decryption, no attribute is filtered out here; each one is encrypted and
                // written back.
                for (VaultValue<? super T> value: values) {
                    // The plain value is captured before updateEncrypted so the round trip can be
                    // checked after the UPDATE.
                    String unencryptedValue = Util.maskNull(value.getValue(vaultAccess));
                    value.updateEncrypted(vaultAccess, rebuildKey);
                    EncryptedAttribute attribute = value.getAttribute();
                    String update = String.format("UPDATE %s SET %s = ?, %s = ? WHERE id = ?", table, attribute.getValueAttribute(), attribute.getVaultIdAttribute());
                    dataAccess.CreatePrepareStatement(update);
                    // Placeholders follow the UPDATE text: 1 is the value column, 2 is the vault
                    // id column and 3 is the row id.
                    int counter = 1;
                    value.addValue(counter++, dataAccess);
                    value.addVaultId(counter++, dataAccess);
                    dataAccess.SetField(counter, id);
                    if (dataAccess.InsertUpdate() < 0) {
                        throw new IllegalStateException("Error updating data in DB: " + id);
                    }
                    // Reading the value back through the vault must reproduce the captured plain
                    // text. For example, if "abc" was captured and the read-back gives anything
                    // else, an exception naming the row id leaves executeInTransaction.
                    String encryptedValue = Util.maskNull(value.getValue(vaultAccess));
                    if (!unencryptedValue.equals(encryptedValue)) {
                        throw new IllegalStateException("Encrypted data verification failed: " + id);
                    }
                }
                return null;                
            }
        );
    }

    @Override
    protected void execute(Long tenantId) {
        try {
            // The key check runs in a separate transaction before any row is touched.
            Boolean keyExists = executeInTransaction(
                dataAccess -> {
                    VaultAccess customerVault = new CustomerVault(tenantId, dataAccess);
                    return customerVault.keyExists();
                }
            );
            // Boolean.TRUE.equals treats a null result the same as false, so both stop the task.
            if (!Boolean.TRUE.equals(keyExists)) {
                logger.error("Encryption key is not setup for tenant {}, please run '{}' task first", tenantId, Tasks.SETUP_KEY);
                return;
            }
            doEncrypt(tenantId);
        } catch (Exception ex) {
            logger.error("Error processing tenant {}: {}", tenantId, ex.getMessage(), ex);
        }
    }
    
}
