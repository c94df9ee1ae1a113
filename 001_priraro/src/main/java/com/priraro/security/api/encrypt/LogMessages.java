package com.priraro.security.api.encrypt;

import com.priraro.i18n.Code;
import com.priraro.i18n.Level;
import com.priraro.i18n.LogBundle;
import com.priraro.i18n.Message;
import com.priraro.i18n.Resource;
import com.priraro.i18n.Severity;
import com.priraro.i18n.Thrown;
import com.priraro.io.FileInfo;

@LogBundle
public interface LogMessages {

  @Message("Attribute {0} is stored in clear text; it is not encrypted")
  @Code(1)
  @Severity(Level.WARNING)
  void attributeNotEncrypted(String attrDesc);

  @Message("Unable to encrypt sensitive configuration values: no security configuration {0}")
  @Code(2)
  @Severity(Level.WARNING)
  void unableToEncrypt_noSecurityConfig(FileInfo file);

  @Message("Unable to encrypt sensitive configuration values: security configuration {0} is disabled")
  @Code(3)
  @Severity(Level.WARNING)
  void unableToEncrypt_disabledSecurityConfig(FileInfo file);

  @Message("Using the encryptor from {0}")
  @Code(4)
  @Severity(Level.INFO)
  void planningToUseEncryptor(Object source);

  @Message("Unable to open security configuration {0}")
  @Code(5)
  @Severity(Level.SEVERE)
  void unableOpenSecurityConfig(FileInfo file, @Thrown Exception e);

  @Message("The hash in {0} does not match its security settings")
  @Code(6)
  @Severity(Level.SEVERE)
  void mismatchingHashes(FileInfo file);

  @Message("{0}")
  @Code(7)
  @Severity(Level.INFO)
  void log(String msg);

  @Resource("Security settings of the encryptor; the hash guards them against change")
  String getConfigComment();
}
