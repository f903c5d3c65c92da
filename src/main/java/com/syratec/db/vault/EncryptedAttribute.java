package com.syratec.db.vault;

/** A credential column whose value can be kept in the tenant's vault. */
public interface EncryptedAttribute {

  /** The column of the plain value. */
  String getValueAttribute();

  /** The column of the value's vault id: the value column's name with "VaultId". */
  default String getVaultIdAttribute() {
    return getValueAttribute() + "VaultId";
  }
}
