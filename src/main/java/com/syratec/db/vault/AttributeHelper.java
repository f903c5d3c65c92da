package com.syratec.db.vault;

import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** SQL fragments built from the constants of an attribute enum. */
public final class AttributeHelper {

  private AttributeHelper() {}

  /** Every value column, each followed by its vault id column: "a, aVaultId, b, bVaultId". */
  public static <T extends Enum<T> & EncryptedAttribute> String allAttributesString(
      Class<T> attributeClass) {
    return Arrays.stream(attributeClass.getEnumConstants())
        .flatMap(a -> Stream.of(a.getValueAttribute(), a.getVaultIdAttribute()))
        .collect(Collectors.joining(", "));
  }

  /** "a > '' OR b > ''": rows with at least one plain value. */
  public static <T extends Enum<T> & EncryptedAttribute> String valueAttributesQuery(
      Class<T> attributeClass) {
    return Arrays.stream(attributeClass.getEnumConstants())
        .map(EncryptedAttribute::getValueAttribute)
        .collect(Collectors.joining(" > '' OR ", "", " > ''"));
  }

  /** "aVaultId > 0 OR bVaultId > 0": rows that hold at least one vault id. */
  public static <T extends Enum<T> & EncryptedAttribute> String vaultIdAttributesQuery(
      Class<T> attributeClass) {
    return Arrays.stream(attributeClass.getEnumConstants())
        .map(EncryptedAttribute::getVaultIdAttribute)
        .collect(Collectors.joining(" > 0 OR ", "", " > 0"));
  }
}
