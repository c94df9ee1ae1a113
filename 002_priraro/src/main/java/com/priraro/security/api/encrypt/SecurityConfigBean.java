package com.priraro.security.api.encrypt;

import com.priraro.config.api.ConfigBean;
import com.priraro.config.api.EnableableConfiguration;
import com.priraro.inject.DefaultValue;

import javax.inject.Named;

/**
 * Settings of an encryptor: the cipher is algo/mode/padding, keyed with the first keySize bytes
 * of the cipher key (which may be "{base64}" followed by its base64 encoding).
 */
@ConfigBean
@Named("Security")
public interface SecurityConfigBean extends EnableableConfiguration {

  @DefaultValue("true")
  boolean isEnabled();

  @DefaultValue("Security")
  String getName();

  @DefaultValue("AES")
  String getAlgo();

  @DefaultValue("CBC")
  String getMode();

  @DefaultValue("PKCS5Padding")
  String getPadding();

  @DefaultValue("SHA1PRNG")
  String getRandomAlgo();

  /**
   * @return the key size in bytes
   */
  @DefaultValue("32")
  int getKeySize();

  /**
   * @return the key; no default, it must be configured
   */
  String getCipherKey();

  @DefaultValue("SHA-256")
  String getHashAlgo();

  /**
   * @return the nonce, or null
   */
  Long getNonce();

  @DefaultValue("5")
  int getPoolSize();
}
