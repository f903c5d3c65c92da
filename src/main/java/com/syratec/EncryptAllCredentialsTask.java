/*
 * Runs mail account encryption and then profile and tenant encryption for one tenant, in that
 * fixed order. The aggregate's execute checks the key once, and each sub-task's execute checks it
 * again.
 */
package com.syratec;

import com.re.common.ODBCAccess;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptAllCredentialsTask extends AbstractEncryptionTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(EncryptAllCredentialsTask.class);

    private final AbstractEncryptionTask tasks[];


    public EncryptAllCredentialsTask(Supplier<ODBCAccess> dataAccessFactory) {
        super(dataAccessFactory, LOGGER);
        tasks = new AbstractEncryptionTask[] {
            new EncryptMailAccountCredentialsTask(dataAccessFactory),
            new EncryptRightNowCredentialsTask(dataAccessFactory)
        };
    }

    @Override
    protected void doEncrypt(Long tenantId) throws Exception {
        // Each sub-task's execute logs its own failures, so an error in the first does not stop
        // the second.
        for (AbstractEncryptionTask task: tasks) {
            task.execute(tenantId); 
        }
    }
    
}
