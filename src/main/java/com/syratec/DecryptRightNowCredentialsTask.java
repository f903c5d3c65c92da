/*
 * Decrypts credentials kept on a tenant's own tenants row and on each of its profiles, handling
 * the tenant row first. The tenant row is processed only if isEncryptedTenantId finds it under the
 * condition AttributeHelper builds from TenantAttribute. Profiles are paged by id in batches of up
 * to 250, with each page read in one transaction and each id decrypted in another. Column lists
 * and conditions for both tables are built once from ProfileAttribute and TenantAttribute when the
 * class loads.
 */
package com.syratec;

import com.syratec.db.vault.AttributeHelper;
import com.syratec.db.vault.ProfileAttribute;
import com.syratec.db.vault.TenantAttribute;
import com.re.common.ODBCAccess;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecryptRightNowCredentialsTask extends AbstractDecryptionTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(DecryptRightNowCredentialsTask.class);
    
    private static final String ALL_PROFILE_ATTRIBUTES_STRING = AttributeHelper.allAttributesString(ProfileAttribute.class);
    /**
     * This condition and the tenant one below are spliced into queries as text, so they must not
     * add placeholders before the bound ones.
     */
    private static final String PROFILE_VAULT_ID_ATTRIBUTES_QUERY_STRING = AttributeHelper.vaultIdAttributesQuery(ProfileAttribute.class);
    private static final String ALL_TENANT_ATTRIBUTES_STRING = AttributeHelper.allAttributesString(TenantAttribute.class);
    private static final String TENANT_VAULT_ID_ATTRIBUTES_QUERY_STRING = AttributeHelper.vaultIdAttributesQuery(TenantAttribute.class);

    public DecryptRightNowCredentialsTask(Supplier<ODBCAccess> dataAccessFactory) {
        super(dataAccessFactory, LOGGER);
    }

    /**
     * Ids are read as long values and turned into decimal strings; for example 42 becomes "42".
     * That string serves both as the next page anchor and as the row id passed to
     * decryptCredentials.
     */
    private List<String> getEncryptedProfileIds(Long tenantId, String lastId, int limit) throws Exception {
        return executeInTransaction(
            dataAccess -> {
                List<String> ids = new ArrayList<>();
                dataAccess.CreatePrepareStatement(
                        "SELECT id FROM profiles WHERE tenantId = ? AND (" + PROFILE_VAULT_ID_ATTRIBUTES_QUERY_STRING + ") AND id > ? ORDER BY id ASC LIMIT ?"
                );
                int counter = 1;
                dataAccess.SetField(counter++, tenantId);
                dataAccess.SetField(counter++, lastId);
                dataAccess.SetField(counter++, limit);
                try (ResultSet rs = dataAccess.Select()) {
                    while (rs.next()) {
                        ids.add(String.valueOf(rs.getLong("id")));
                    }
                }        
                LOGGER.info("Found {} profiles for tenantId=[{}], anchorId=[{}] and limit={}", ids.size(), tenantId, lastId, limit);
                return ids;
            }
        );
    }

    /**
     * True only when a returned row's id, read as a string, equals the tenant id in decimal form;
     * for example tenant 7 matches id "7". An empty result gives false.
     */
    private boolean isEncryptedTenantId(Long tenantId) throws Exception {
        return executeInTransaction(
            dataAccess -> {
                dataAccess.CreatePrepareStatement(
                    "SELECT id FROM tenants where id = ? AND ("+ TENANT_VAULT_ID_ATTRIBUTES_QUERY_STRING +")"
                );
                dataAccess.SetField(1, tenantId);
                try (ResultSet rs = dataAccess.Select()) {                
                    while (rs.next()) {
                        if (rs.getString("id").equals(tenantId.toString())) {
                            return true;
                        }
                    }        
                }
                return false;
            }
        );
    }

    private void decryptProfiles(Long tenantId) throws Exception {
        int processedCount = 0;
        // Anchor for keyset paging; each page starts after the largest profile id already seen.
        String lastId = "";
        // process profiles in batches
        while (true) {
            List<String> ids = getEncryptedProfileIds(tenantId, lastId, 250);
            // An empty page means nothing remains beyond the anchor, so the loop ends and the
            // total is logged.
            if (ids.isEmpty()) {
                LOGGER.info("Finished profiles credentials decryption for tenant {}, processed {} profiles", tenantId, processedCount);
                break;
            }
            // The list is ascending, so its last element is the largest id and becomes the next
            // anchor.
            lastId = ids.get(ids.size() - 1);
            for (String id : ids) {
                // Each profile is decrypted in its own transaction; an exception ends the loop and
                // reaches execute, where it is logged.
                decryptCredentials(tenantId, id, "profiles", ALL_PROFILE_ATTRIBUTES_STRING, ProfileAttribute.class);
            }
            processedCount += ids.size();
            LOGGER.info("Processed {} profiles in tenant {}", processedCount, tenantId);
        }
    }

    private void decryptTenantCredentials(Long tenantId) throws Exception {
        // A tenant row that does not match skips only this step; doDecrypt still goes on to the
        // profiles.
        if (!isEncryptedTenantId(tenantId)) {
            LOGGER.info("Tenant {} does not contain encrypted credentials", tenantId);
            return;
        }
        // The tenants table is keyed by the tenant id itself, so its decimal string is used as the
        // row id.
        decryptCredentials(tenantId, tenantId.toString(), "tenants", ALL_TENANT_ATTRIBUTES_STRING, TenantAttribute.class);
    }


    @Override
    protected void doDecrypt(Long tenantId) throws Exception {
        // The tenant row comes first; an exception there propagates out of doDecrypt, so profiles
        // are not processed in that run.
        decryptTenantCredentials(tenantId);
        decryptProfiles(tenantId);
    }
}
