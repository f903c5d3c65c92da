-- The tables that the tool reads and writes. Each credential has a value column and a vault id
-- column named after it with "VaultId".
CREATE TABLE IF NOT EXISTS mailaccounts (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  tenantId BIGINT NOT NULL,
  password VARCHAR(255),
  passwordVaultId BIGINT,
  smtpPassword VARCHAR(255),
  smtpPasswordVaultId BIGINT
) ENGINE = InnoDB;

CREATE TABLE IF NOT EXISTS profiles (
  id BIGINT NOT NULL PRIMARY KEY,
  tenantId BIGINT NOT NULL,
  rightNowPassword VARCHAR(255),
  rightNowPasswordVaultId BIGINT
) ENGINE = InnoDB;

CREATE TABLE IF NOT EXISTS tenants (
  id BIGINT NOT NULL PRIMARY KEY,
  rightNowPassword VARCHAR(255),
  rightNowPasswordVaultId BIGINT
) ENGINE = InnoDB;

-- The vault: one key a tenant, encrypted with the master key, and the entries encrypted with it.
CREATE TABLE IF NOT EXISTS vault_keys (
  tenantId BIGINT NOT NULL PRIMARY KEY,
  encryptedKey VARCHAR(255) NOT NULL
) ENGINE = InnoDB;

CREATE TABLE IF NOT EXISTS vault_entries (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  tenantId BIGINT NOT NULL,
  encryptedValue TEXT NOT NULL
) ENGINE = InnoDB;
