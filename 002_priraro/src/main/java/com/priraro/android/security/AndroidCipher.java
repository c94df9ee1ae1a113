/*
 * Builds an AES encryptor named omm-android-cipher from an EncryptorConfigFactory config, with one
 * static Android Base64 codec shared by all instances. The public constructor puts the caller's
 * key bytes into the config. The private no-argument path uses the factory's built-in key instead.
 */
package com.priraro.android.security;

import com.priraro.base64.Base64;
import com.priraro.mobile.android.bootstrap.AndroidBase64;
import com.priraro.security.api.encrypt.DefaultEncryptor;
import com.priraro.security.api.encrypt.SecurityConfigBean;

/**
 * Generic encryption algorithm for Android.
 */
public class AndroidCipher extends DefaultEncryptor {
  public static final String NAME = "omm-android-cipher";
  private static Base64 sBase64 = new AndroidBase64();

  private AndroidCipher() throws Exception {
    super(getAndroidConfig());
  }

  private static SecurityConfigBean getAndroidConfig() {
    return getAndroidConfigDefault();
  }

  private static SecurityConfigBean getAndroidConfigDefault() {
    return EncryptorConfigFactory.createSecurityConfigBean(NAME, (Long) null, sBase64);
  }


  /**
   * AndroidKeychain uses this to wrap and unwrap its master key with a password-derived key. The
   * config's key size is the length of customKey.
   */
  public AndroidCipher(byte[] customKey) throws Exception {
    super(sBase64, getAndroidConfigCustom(customKey, sBase64));
  }

  private static SecurityConfigBean getAndroidConfigCustom(final byte[] customKey, final Base64 base64) {
    return EncryptorConfigFactory.createSecurityConfigBeanCustom(NAME, (Long) null, base64, customKey);
  }
}
