/*
 * Encrypts a tenant's mail account credentials in pages of up to 250 ids.
 * getUnencryptedMailAccountIds returns ids greater than the last one seen, in ascending order,
 * that match the value condition AttributeHelper builds from MailAccountAttribute.
 * encryptCredentials then encrypts and verifies each id in a separate transaction. The column list
 * and the condition are built once when the class loads.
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

public class EncryptMailAccountCredentialsTask extends AbstractEncryptionTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(EncryptMailAccountCredentialsTask.class);
    
    private static final String ALL_MAILACCOUNT_ATTRIBUTES_STRING = AttributeHelper.allAttributesString(MailAccountAttribute.class);
    /**
     * Spliced into the query text before the tenant placeholder, so it must contain no
     * placeholders or tenantId would no longer bind to index 1.
     */
    private static final String MAILACCOUNT_VALUE_ATTRIBUTES_QUERY_STRING = AttributeHelper.valueAttributesQuery(MailAccountAttribute.class);

    public EncryptMailAccountCredentialsTask(Supplier<ODBCAccess> dataAccessFactory) {
        super(dataAccessFactory, LOGGER);
    }

    /**
     * Returns at most limit ids, ascending, greater than lastId for the tenant and matching the
     * value condition. Parameters bind as tenantId, lastId, limit.
     */
    private List<String> getUnencryptedMailAccountIds(Long tenantId, String lastId, int limit) throws Exception {
        return executeInTransaction(
            dataAccess -> {
                List<String> ids = new ArrayList<>();

                String query = "SELECT id FROM mailaccounts WHERE (" + MAILACCOUNT_VALUE_ATTRIBUTES_QUERY_STRING + ") AND tenantId = ? AND id > ? ORDER BY id ASC LIMIT ?";

                dataAccess.CreatePrepareStatement(query);
                int counter = 1;
                dataAccess.SetField(counter++, tenantId);
                dataAccess.SetField(counter++, lastId);
                dataAccess.SetField(counter++, limit);
                try (ResultSet rs = dataAccess.Select()) {
                    while (rs.next()) {
                        ids.add(rs.getString("id"));
                    }
                }        
                LOGGER.info("Found {} unencrypted accounts for tenantId=[{}], anchorId=[{}] and limit={}", ids.size(), tenantId, lastId, limit);
                return ids;
            }
        );
    }


    private void encryptMailAccounts(Long tenantId) throws Exception {
        int processedCount = 0;
        // lastId is the keyset anchor; each page starts after the largest id already processed.
        String lastId = "";
        // process mail accounts in batches
        while (true) {
            List<String> ids = getUnencryptedMailAccountIds(tenantId, lastId, 250);
            // An empty page ends the loop and logs how many accounts were processed in total.
            if (ids.isEmpty()) {
                LOGGER.info("Finished mail account credentials encryption for tenant {}, processed {} accounts", tenantId, processedCount);
                break;
            }
            // The ids are ascending, so the last one is the largest. For example, a page ending in
            // "k99" makes the next query fetch only ids greater than "k99".
            lastId = ids.get(ids.size() - 1);
            for (String id : ids) {
                // rebuildKey is false here. Each account runs in its own transaction, and a failed
                // write or verification stops the remaining pages.
                encryptCredentials(tenantId, id, "mailaccounts", ALL_MAILACCOUNT_ATTRIBUTES_STRING, false, MailAccountAttribute.class);
            }
            processedCount += ids.size();
            LOGGER.info("Processed {} accounts in tenant {}", processedCount, tenantId);
        }
    }


    @Override
    protected void doEncrypt(Long tenantId) throws Exception {
        encryptMailAccounts(tenantId);
    }    
}
