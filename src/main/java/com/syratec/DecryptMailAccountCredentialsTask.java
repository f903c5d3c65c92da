/*
 * Decrypts the vault-backed credentials of a tenant's mail accounts in pages of up to 250 ids.
 * getEncryptedMailAccountIds fetches ids greater than the last one seen, in ascending order, each
 * page in its own transaction. decryptCredentials then handles every id in a separate transaction.
 * The column list and the filter condition are built once from MailAccountAttribute by
 * AttributeHelper when the class loads.
 */
package com.syratec;

import com.syratec.db.vault.AttributeHelper;
import com.syratec.db.vault.MailAccountAttribute;
import com.re.common.ODBCAccess;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecryptMailAccountCredentialsTask extends AbstractDecryptionTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(DecryptMailAccountCredentialsTask.class);
    
    private static final String ALL_MAILACCOUNT_ATTRIBUTES_STRING = AttributeHelper.allAttributesString(MailAccountAttribute.class);
    /**
     * Condition text spliced into the id query; it must contain no placeholders or the three bound
     * parameters would shift.
     */
    private static final String MAILACCOUNT_VAULT_ID_ATTRIBUTES_QUERY_STRING = AttributeHelper.vaultIdAttributesQuery(MailAccountAttribute.class);

    public DecryptMailAccountCredentialsTask(Supplier<ODBCAccess> dataAccessFactory) {
        super(dataAccessFactory, LOGGER);
    }

    /**
     * Returns at most limit ids, ascending, that are greater than lastId for the tenant and match
     * the vault id condition. Binding order is tenantId, lastId, limit, matching the placeholders
     * outside the spliced condition.
     */
    private List<String> getEncryptedMailAccountIds(Long tenantId, String lastId, int limit) throws Exception {
        return executeInTransaction(
            dataAccess -> {
                List<String> ids = new ArrayList<>();
                dataAccess.CreatePrepareStatement(
                        "SELECT id FROM mailaccounts WHERE tenantId = ? AND (" + MAILACCOUNT_VAULT_ID_ATTRIBUTES_QUERY_STRING + ") AND id > ? ORDER BY id ASC LIMIT ?"
                );
                int counter = 1;
                dataAccess.SetField(counter++, tenantId);
                dataAccess.SetField(counter++, lastId);
                dataAccess.SetField(counter++, limit);
                try (ResultSet rs = dataAccess.Select()) {
                    while (rs.next()) {
                        ids.add(rs.getString("id"));
                    }
                }        
                LOGGER.info("Found {} accounts for tenantId=[{}], anchorId=[{}] and limit={}", ids.size(), tenantId, lastId, limit);
                return ids;
            }
        );
        
    }

    private void decryptMailAccounts(Long tenantId) throws Exception {
        int processedCount = 0;
        // lastId is the keyset anchor; each page starts after the largest id of the page before.
        String lastId = "";
        // process mail accounts in batches
        while (true) {
            List<String> ids = getEncryptedMailAccountIds(tenantId, lastId, 250);
            // An empty page means no ids remain beyond the anchor, which ends the loop and logs
            // the total.
            if (ids.isEmpty()) {
                LOGGER.info("Finished mail account credentials decryption for tenant {}, processed {} accounts", tenantId, processedCount);
                break;
            }
            // Because ids come back in ascending order, the last one is the largest. For example,
            // a page ending in "m250" makes the next query ask only for ids greater than "m250".
            lastId = ids.get(ids.size() - 1);
            for (String id : ids) {
                // Each id is decrypted in its own transaction; an exception here stops all
                // remaining pages and reaches execute, where it is logged.
                decryptCredentials(tenantId, id, "mailaccounts", ALL_MAILACCOUNT_ATTRIBUTES_STRING, MailAccountAttribute.class);
            }
            processedCount += ids.size();
            LOGGER.info("Processed {} accounts in tenant {}", processedCount, tenantId);
        }
    }

    @Override
    protected void doDecrypt(Long tenantId) throws Exception {
        decryptMailAccounts(tenantId);
    }

}
