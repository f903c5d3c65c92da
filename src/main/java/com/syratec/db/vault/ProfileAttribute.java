/*
 * Names the single profiles credential column; its vault id column becomes
 * rightNowPasswordVaultId.
 */
package com.syratec.db.vault;

/** The credential columns of profiles. */
public enum ProfileAttribute implements EncryptedAttribute {
  RIGHT_NOW_PASSWORD("rightNowPassword");

  private final String valueAttribute;

  ProfileAttribute(String valueAttribute) {
    this.valueAttribute = valueAttribute;
  }

  @Override
  public String getValueAttribute() {
    return valueAttribute;
  }
}
