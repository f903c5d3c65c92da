/*
 * Keeps one tenant's vault entries encrypted with AES-GCM over a single ODBCAccess connection, and
 * each query replaces that connection's current prepared statement. ensureKeyExists generates the
 * tenant key and wraps it under a key derived by SHA-256 from the given master key string.
 * tenantKey later unwraps it with EncryptionConfiguration.getMasterKey(), so both strings must be
 * equal or the GCM tag check fails. Writes go through update, and every entry query also binds
 * tenantId, so an id belonging to another tenant matches no row. A key row must exist before any
 * entry call, or tenantKey throws.
 */
package com.syratec.db.vault;

import com.re.common.ODBCAccess;
import com.syratec.EncryptionConfiguration;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The vault of one tenant, on the connection it is given, so that its writes join the caller's
 * transaction. The tenant's AES key is stored in vault_keys, encrypted with the master key; the
 * entries in vault_entries hold values encrypted with the tenant key. Both use AES-GCM, stored as
 * Base64 of the IV followed by the cipher text. The constructor runs no SQL.
 */
public class CustomerVault implements VaultAccess {

  /**
   * With NoPadding, GCM output is the plain length plus the 16-byte tag.
   */
  private static final String CIPHER = "AES/GCM/NoPadding";
  /**
   * The 12-byte IV is written in front of the cipher text by encrypt and read back from there by
   * decrypt, so both depend on this length.
   */
  private static final int IV_LENGTH = 12;
  /**
   * Changing the tag size makes every stored value fail to decrypt.
   */
  private static final int TAG_BITS = 128;
  /**
   * A fresh random IV per encryption is required, because GCM must not reuse an IV under the same
   * key.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  private final Long tenantId;
  private final ODBCAccess dataAccess;
  /**
   * Null until the first tenantKey call, then cached for the life of this object.
   */
  private SecretKey tenantKey;

  public CustomerVault(Long tenantId, ODBCAccess dataAccess) {
    this.tenantId = tenantId;
    this.dataAccess = dataAccess;
  }

  /** Creates the tenant's key, stored encrypted with the master key, unless it has one. */
  public void ensureKeyExists(String masterKey) throws Exception {
    // An existing key is kept, so a rerun leaves the key that earlier entries were encrypted with.
    if (keyExists()) {
      return;
    }
    KeyGenerator generator = KeyGenerator.getInstance("AES");
    generator.init(256);
    byte[] key = generator.generateKey().getEncoded();
    // The 32 raw key bytes are stored as 12 IV + 32 + 16 tag = 60 bytes, which is 80 Base64
    // characters.
    update(
        "INSERT INTO vault_keys (tenantId, encryptedKey) VALUES (?, ?)",
        tenantId,
        encrypt(masterKey(masterKey), key));
  }

  @Override
  public boolean keyExists() throws Exception {
    // Only checks that a row exists; the key is not decrypted here.
    return readEncryptedKey() != null;
  }

  @Override
  public String getValue(Long vaultId) throws Exception {
    // Because tenantId is bound too, an entry of another tenant reads as not found.
    dataAccess.CreatePrepareStatement(
        "SELECT encryptedValue FROM vault_entries WHERE id = ? AND tenantId = ?");
    dataAccess.SetField(1, vaultId);
    dataAccess.SetField(2, tenantId);
    try (ResultSet resultSet = dataAccess.Select()) {
      if (!resultSet.next()) {
        // A missing entry throws instead of returning null.
        throw new IllegalStateException("Vault entry not found: " + vaultId);
      }
      // A wrong key or altered data makes decrypt throw a GeneralSecurityException.
      return new String(
          decrypt(tenantKey(), resultSet.getString("encryptedValue")), StandardCharsets.UTF_8);
    }
  }

  @Override
  public Long createValue(String value) throws Exception {
    update(
        "INSERT INTO vault_entries (tenantId, encryptedValue) VALUES (?, ?)",
        tenantId,
        encryptValue(value));
    // LAST_INSERT_ID is per connection, so it has to run on this same dataAccess right after the
    // insert to return the new entry's id.
    try (ResultSet resultSet = dataAccess.Select("SELECT LAST_INSERT_ID()")) {
      resultSet.next();
      return resultSet.getLong(1);
    }
  }

  @Override
  public void updateValue(Long vaultId, String value) throws Exception {
    // An id with no matching row updates 0 rows, which update accepts without error.
    update(
        "UPDATE vault_entries SET encryptedValue = ? WHERE id = ? AND tenantId = ?",
        encryptValue(value),
        vaultId,
        tenantId);
  }

  @Override
  public void deleteValue(Long vaultId) throws Exception {
    update("DELETE FROM vault_entries WHERE id = ? AND tenantId = ?", vaultId, tenantId);
  }

  /**
   * Binds fields to 1-based parameters in argument order, so the order must match the placeholders
   * in sql.
   */
  private void update(String sql, Object... fields) throws Exception {
    dataAccess.CreatePrepareStatement(sql);
    for (int i = 0; i < fields.length; i++) {
      dataAccess.SetField(i + 1, fields[i]);
    }
    // InsertUpdate returns -1 when the statement throws; a count of 0 passes.
    if (dataAccess.InsertUpdate() < 0) {
      throw new IllegalStateException("Error updating the vault of tenant " + tenantId);
    }
  }

  private String readEncryptedKey() throws Exception {
    dataAccess.CreatePrepareStatement("SELECT encryptedKey FROM vault_keys WHERE tenantId = ?");
    dataAccess.SetField(1, tenantId);
    try (ResultSet resultSet = dataAccess.Select()) {
      // Null means the tenant has no key row.
      return resultSet.next() ? resultSet.getString("encryptedKey") : null;
    }
  }

  /** The tenant key, read once and decrypted with the master_key setting. */
  private SecretKey tenantKey() throws Exception {
    if (tenantKey == null) {
      String encryptedKey = readEncryptedKey();
      if (encryptedKey == null) {
        throw new IllegalStateException("No vault key for tenant " + tenantId);
      }
      // Uses the configured master key, not the one given to ensureKeyExists.
      byte[] key = decrypt(masterKey(EncryptionConfiguration.getMasterKey()), encryptedKey);
      tenantKey = new SecretKeySpec(key, "AES");
    }
    return tenantKey;
  }

  private String encryptValue(String value) throws Exception {
    // A null value is stored as the empty string: 0 plain bytes give 12 + 16 = 28 bytes, which is
    // 40 Base64 characters.
    return encrypt(tenantKey(), Util.maskNull(value).getBytes(StandardCharsets.UTF_8));
  }

  private static SecretKey masterKey(String masterKey) throws GeneralSecurityException {
    // SHA-256 always gives 32 bytes, an AES-256 key, whatever the length of the master key string.
    byte[] digest =
        MessageDigest.getInstance("SHA-256").digest(masterKey.getBytes(StandardCharsets.UTF_8));
    return new SecretKeySpec(digest, "AES");
  }

  private static String encrypt(SecretKey key, byte[] plain) throws GeneralSecurityException {
    byte[] iv = new byte[IV_LENGTH];
    RANDOM.nextBytes(iv);
    Cipher cipher = Cipher.getInstance(CIPHER);
    cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
    // The copy holds the IV in its first 12 bytes and has room for the cipher text and tag; a
    // 5-byte value needs 12 + 21 = 33 bytes.
    byte[] stored = Arrays.copyOf(iv, IV_LENGTH + cipher.getOutputSize(plain.length));
    cipher.doFinal(plain, 0, plain.length, stored, IV_LENGTH);
    return Base64.getEncoder().encodeToString(stored);
  }

  private static byte[] decrypt(SecretKey key, String stored) throws GeneralSecurityException {
    byte[] data = Base64.getDecoder().decode(stored);
    Cipher cipher = Cipher.getInstance(CIPHER);
    // The IV is taken from the first 12 decoded bytes.
    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
    // The remaining bytes are cipher text plus tag; the tag is verified before any plain text is
    // returned.
    return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
  }
}
