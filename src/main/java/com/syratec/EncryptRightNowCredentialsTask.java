/*
 * Encrypts credentials on a tenant's own tenants row and on each of its profiles, handling the
 * tenant row first. isUnencryptedTenantId decides whether the tenant row matches the value
 * condition built from TenantAttribute. Profiles matching the ProfileAttribute value condition are
 * paged by id in batches of up to 250, and each id is encrypted and verified in its own
 * transaction. All column lists and conditions are built once by AttributeHelper when the class
 * loads.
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

public class EncryptRightNowCredentialsTask extends AbstractEncryptionTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(EncryptRightNowCredentialsTask.class);
    
    private static final String ALL_PROFILE_ATTRIBUTES_STRING = AttributeHelper.allAttributesString(ProfileAttribute.class);
    private static final String ALL_TENANT_ATTRIBUTES_STRING = AttributeHelper.allAttributesString(TenantAttribute.class);
    /**
     * These value conditions are spliced into queries as text, so they must not introduce
     * placeholders of their own.
     */
    private static final String PROFILE_VALUE_ATTRIBUTES_QUERY_STRING = AttributeHelper.valueAttributesQuery(ProfileAttribute.class);
    private static final String TENANT_VALUE_ATTRIBUTES_QUERY_STRING = AttributeHelper.valueAttributesQuery(TenantAttribute.class);

    public EncryptRightNowCredentialsTask(Supplier<ODBCAccess> dataAccessFactory) {
        super(dataAccessFactory, LOGGER);
    }

    /**
     * Returns at most limit profile ids, ascending, greater than lastId for the tenant and
     * matching the value condition. Ids are read as strings and bound as tenantId, lastId, limit.
     */
    private List<String> getUnencryptedProfileIds(Long tenantId, String lastId, int limit) throws Exception {
        return executeInTransaction(
            dataAccess -> {
                List<String> ids = new ArrayList<>();

                String query = "SELECT id FROM profiles WHERE tenantId = ? AND (" + PROFILE_VALUE_ATTRIBUTES_QUERY_STRING + ")  AND id > ? ORDER BY id ASC LIMIT ?";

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
                LOGGER.info("Found {} unencrypted profiles for tenantId=[{}], anchorId=[{}] and limit={}", ids.size(), tenantId, lastId, limit);
                return ids;
            }
        );
    }


    /**
     * True only when a returned row's id, read as a string, equals the tenant id in decimal form;
     * for example tenant 12 matches "12". No rows gives false.
     */
    private boolean isUnencryptedTenantId(Long tenantId) throws Exception {
        return executeInTransaction(
            dataAccess -> {
                String query = "SELECT id FROM tenants where id = ? AND (" + TENANT_VALUE_ATTRIBUTES_QUERY_STRING + ")";
                dataAccess.CreatePrepareStatement(query);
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

    private void encryptTenant(Long tenantId) throws Exception {
        // A tenant row that does not match skips only this step; doEncrypt still goes on to the
        // profiles.
        if (!isUnencryptedTenantId(tenantId)) {
            LOGGER.info("Tenant {} does not contain encrypted credentials", tenantId);
            return;
        }
        // The tenants row is keyed by the tenant id itself, so its decimal string is the row id.
        // rebuildKey is false, as in the other encryption calls.
        encryptCredentials(tenantId, tenantId.toString(), "tenants", ALL_TENANT_ATTRIBUTES_STRING, false, TenantAttribute.class);
    }

    private void encryptProfiles(Long tenantId) throws Exception {
        int processedCount = 0;
        // lastId is the keyset anchor; each page starts after the largest profile id of the page
        // before.
        String lastId = "";
        // process profiles in batches
        while (true) {
            List<String> ids = getUnencryptedProfileIds(tenantId, lastId, 250);
            // An empty page means no matching ids remain beyond the anchor, so the loop ends.
            if (ids.isEmpty()) {
                LOGGER.info("Finished profile credentials encryption for tenant {}, processed {} profiles", tenantId, processedCount);
                break;
            }
            // Ascending order makes the last id the largest, and it becomes the next anchor.
            lastId = ids.get(ids.size() - 1);
            for (String id : ids) {
                // Each profile is encrypted and verified in its own transaction; an exception ends
                // the loop and reaches execute, where it is logged.
                encryptCredentials(tenantId, id, "profiles", ALL_PROFILE_ATTRIBUTES_STRING, false, ProfileAttribute.class);
            }
            processedCount += ids.size();
            LOGGER.info("Processed {} profiles in tenant {}", processedCount, tenantId);
        }
    }

    @Override
    protected void doEncrypt(Long tenantId) throws Exception {
        // The tenant row comes first; an exception there propagates out of doEncrypt, so profiles
        // are not processed in that run.
        encryptTenant(tenantId);
        encryptProfiles(tenantId);
    }
}
