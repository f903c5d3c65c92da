/*
 * Maps each task kind to an external text name and a factory, so callers can find a kind by that
 * name and then build a task instance from a supplier of ODBCAccess.
 */
package com.syratec;

import com.re.common.ODBCAccess;

import java.util.function.Function;
import java.util.function.Supplier;

public enum Tasks {
  SETUP_KEY("setupKey", TenantKeyTask::new),
  ENCRYPT_CREDENTIALS("encryptCredentials", EncryptAllCredentialsTask::new),
  DECRYPT_CREDENTIALS("decryptCredentials", DecryptAllCredentialsTask::new),
  ENCRYPT_MAIL_ACCOUNT_CREDENTIALS("encryptMailAccountCredentials", EncryptMailAccountCredentialsTask::new),
  DECRYPT_MAIL_ACCOUNT_CREDENTIALS("decryptMailAccountCredentials", DecryptMailAccountCredentialsTask::new),
  ENCRYPT_RIGHT_NOW_CREDENTIALS("encryptRightNowCredentials", EncryptRightNowCredentialsTask::new),
  DECRYPT_RIGHT_NOW_CREDENTIALS("decryptRightNowCredentials", DecryptRightNowCredentialsTask::new);


  private final String name;
  /**
   * Each factory is a constructor reference taking the supplier, so every createTaskInstance call
   * builds a new task object.
   */
  private final Function<Supplier<ODBCAccess>, AbstractTask> taskFactory;

  Tasks(String name, Function<Supplier<ODBCAccess>, AbstractTask> taskFactory) {
    this.name = name;
    this.taskFactory = taskFactory;
  }

  /**
   * Returns the external name, e.g. "setupKey" for SETUP_KEY, not the constant name.
   */
  @Override
  public String toString() {
    return name;
  }

  public AbstractTask createTaskInstance(Supplier<ODBCAccess> supplier) {
    return taskFactory.apply(supplier);
  }

  public static Tasks getTaskByName(String name) {
    for (Tasks task : Tasks.values()) {
      // An unknown name falls through to null; a null name throws NullPointerException here.
      if (name.equals(task.name)) {
        return task;
      }
    }
    return null;
  }
}
