/*
 * Provides the injectable singleton AES encryptor named magnet-encryptor. It is offered only when
 * the Android runtime check passes, and it competes with other services at rank 6. The key is
 * either supplied by the caller or, by default, the app master key from AndroidKeychain. The
 * Base64 codec comes from the global service registry.
 */
package com.priraro.android.security;

import com.priraro.base64.Base64;
import com.priraro.core.NanoServices;
import com.priraro.inject.AvailabilityConstraint;
import com.priraro.inject.ServiceRank;
import com.priraro.mobile.android.bootstrap.AndroidRuntimeEnvValidation;
import com.priraro.security.api.encrypt.DefaultEncryptor;
import com.priraro.security.api.encrypt.SecurityConfigBean;

import javax.inject.Singleton;

/**
 * Generic encryption algorithm for Android.
 * This class is subject to service ranking.
 */
@Singleton
@AvailabilityConstraint(AndroidRuntimeEnvValidation.class)
@ServiceRank(6)
public class AndroidEncryptor extends DefaultEncryptor {
  public static final String NAME = "magnet-encryptor";

  /**
   * AndroidKeychain.getInstance throws unless initInstance has already run. On first use,
   * getAppKey generates and stores a new master key.
   */
  public AndroidEncryptor() throws Exception {
    super(getAndroidConfig());
  }

  public AndroidEncryptor(byte[] customKey) throws Exception {
    super(getAndroidConfigCustom(customKey));
  }

  private static SecurityConfigBean getAndroidConfig() {
    return getAndroidConfigCustom(getAppKey());
  }


  private static SecurityConfigBean getAndroidConfigCustom(final byte[] customKey) {
      // The first registered Base64 implementation wins, so registration order decides which codec
      // encodes the key.
      final Base64 base64 = NanoServices.getGlobalInstance().lookupFirst(Base64.class);
      return EncryptorConfigFactory.createSecurityConfigBeanCustom(NAME, (Long) null, base64, customKey);
  }


  private static byte[] getAppKey() {
      final AndroidKeychain keychain = AndroidKeychain.getInstance();
      return keychain.getAppKey();
  }
}
