package com.syratec.db.vault;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/** The vault values of one row, one for each attribute of its enum, in declaration order. */
public class VaultValues extends ArrayList<VaultValue<EncryptedAttribute>> {

  private VaultValues() {}

  /** Reads the value and vault id columns of each attribute from the current row. */
  public static <T extends Enum<T> & EncryptedAttribute> VaultValues create(
      Class<T> attributeClass, ResultSet resultSet) throws SQLException {
    VaultValues values = new VaultValues();
    for (T attribute : attributeClass.getEnumConstants()) {
      values.add(
          new VaultValue<>(
              attribute,
              resultSet.getString(attribute.getValueAttribute()),
              resultSet.getObject(attribute.getVaultIdAttribute(), Long.class)));
    }
    return values;
  }
}
