package com.syratec.db.vault;

import com.re.common.ODBCAccess;

/**
 * One credential of a row: its plain column value and its vault id. The update methods change
 * only this object and the vault; addValue and addVaultId bind the new column values for the
 * caller's UPDATE.
 */
public class VaultValue<A extends EncryptedAttribute> {

  private final A attribute;
  private String value;
  private Long vaultId;

  VaultValue(A attribute, String value, Long vaultId) {
    this.attribute = attribute;
    this.value = value;
    this.vaultId = vaultId;
  }

  public A getAttribute() {
    return attribute;
  }

  public boolean hasVaultId() {
    return vaultId != null && vaultId > 0;
  }

  /** The vault's value when there is a vault id, else the plain column value. */
  public String getValue(VaultAccess vault) throws Exception {
    return hasVaultId() ? vault.getValue(vaultId) : value;
  }

  /**
   * Moves the value into the vault and empties the plain column. An existing entry is rewritten,
   * unless rebuildKey asks for a new one. An empty value without a vault id stays as it is.
   */
  public void updateEncrypted(VaultAccess vault, boolean rebuildKey) throws Exception {
    if (!hasVaultId() && Util.maskNull(value).isEmpty()) {
      return;
    }
    String plainValue = getValue(vault);
    if (hasVaultId() && !rebuildKey) {
      vault.updateValue(vaultId, plainValue);
    } else {
      vaultId = vault.createValue(plainValue);
    }
    value = "";
  }

  public void setUpdatedValue(String value) {
    this.value = value;
  }

  /** Removes the vault entry and clears the vault id; the plain column keeps the set value. */
  public void updatePlainText(VaultAccess vault) throws Exception {
    vault.deleteValue(vaultId);
    vaultId = null;
  }

  public void addValue(int index, ODBCAccess dataAccess) throws Exception {
    dataAccess.SetField(index, value);
  }

  public void addVaultId(int index, ODBCAccess dataAccess) throws Exception {
    dataAccess.SetField(index, vaultId);
  }
}
