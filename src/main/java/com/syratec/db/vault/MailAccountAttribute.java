/*
 * Names the two mailaccounts credential columns; their vault id columns become passwordVaultId and
 * smtpPasswordVaultId.
 */
package com.syratec.db.vault;

/** The credential columns of mailaccounts. */
public enum MailAccountAttribute implements EncryptedAttribute {
  PASSWORD("password"),
  SMTP_PASSWORD("smtpPassword");

  private final String valueAttribute;

  MailAccountAttribute(String valueAttribute) {
    this.valueAttribute = valueAttribute;
  }

  @Override
  public String getValueAttribute() {
    return valueAttribute;
  }
}
