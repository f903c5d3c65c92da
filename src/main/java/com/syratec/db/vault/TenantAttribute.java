/*
 * Names the single tenants credential column; its vault id column becomes rightNowPasswordVaultId.
 */
package com.syratec.db.vault;

/** The credential columns of tenants. */
public enum TenantAttribute implements EncryptedAttribute {
  RIGHT_NOW_PASSWORD("rightNowPassword");

  private final String valueAttribute;

  TenantAttribute(String valueAttribute) {
    this.valueAttribute = valueAttribute;
  }

  @Override
  public String getValueAttribute() {
    return valueAttribute;
  }
}
