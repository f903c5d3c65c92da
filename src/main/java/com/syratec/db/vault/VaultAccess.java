package com.syratec.db.vault;

/** A tenant's vault: its key, and the entries that hold values encrypted with it. */
public interface VaultAccess {

  boolean keyExists() throws Exception;

  /** The decrypted value of the entry. */
  String getValue(Long vaultId) throws Exception;

  /** Stores the value in a new entry and returns its vault id. */
  Long createValue(String value) throws Exception;

  void updateValue(Long vaultId, String value) throws Exception;

  void deleteValue(Long vaultId) throws Exception;
}
