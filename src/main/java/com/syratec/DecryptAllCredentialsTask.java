/*
 * Runs mail account decryption and then profile and tenant decryption for one tenant, in that
 * fixed order, by calling each sub-task's own execute.
 */
package com.syratec;

import com.re.common.ODBCAccess;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecryptAllCredentialsTask extends AbstractDecryptionTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(DecryptAllCredentialsTask.class);

    private final AbstractDecryptionTask tasks[];


    public DecryptAllCredentialsTask(Supplier<ODBCAccess> dataAccessFactory) {
        super(dataAccessFactory, LOGGER);
        tasks = new AbstractDecryptionTask[] {
            new DecryptMailAccountCredentialsTask(dataAccessFactory),
            new DecryptRightNowCredentialsTask(dataAccessFactory)
        };
    }

    @Override
    protected void doDecrypt(Long tenantId) throws Exception {
        // Each sub-task's execute catches and logs its own exceptions, so a failure in the first
        // still lets the second run.
        for (AbstractDecryptionTask task: tasks) {
            task.execute(tenantId); 
        }
    }
    
}
