/*
 * Produces SecurityConfigBean objects for AES in CBC mode with PKCS7 padding, SHA-256 hashing and
 * SHA1PRNG randomness. It also holds the master-key and PBKDF2 constants that AndroidKeychain
 * reads. Each bean is an anonymous class that captures the name, key bytes, codec and nonce when
 * it is created, so its getters return the same values on every call.
 */
package com.priraro.android.security;

import com.priraro.base64.Base64;
import com.priraro.security.api.encrypt.SecurityConfigBean;

/**
 * Create a <code>SecurityConfigBean</code> suitable for Android.
 */
public class EncryptorConfigFactory {
  private static final String CIPHER_AES_ALGO = "AES";
  private static final String CIPHER_CBC_MODE = "CBC";
  private static final String CIPHER_GCM_MODE = "GCM";
  private static final String CIPHER_PKCS7_PADDING = "PKCS7Padding";
  private static final String CIPHER_NO_PADDING = "NoPadding";
  private static final String DIGEST_SHA256 = "SHA-256";
  private static final String RANDOM_SHA1 = "SHA1PRNG";

  public static final String ANDROID_DEFAULT_ALGO = "AES";
  /**
   * Master key length in bytes. Through createSecurityConfigBeanCustom, getKeySize reports this
   * array length, so 32 bytes means AES-256.
   */
  public static final int ANDROID_DEFAULT_CIPHER_KEY_LEN = 32;
  public static final String ANDROID_DEFAULT_RANDOM_ALGO = "SHA1PRNG";
  public static final String ANDROID_DEFAULT_PBKDF2_ALGO = "PBKDF2WithHmacSHA1";
  /**
   * PBKDF2 rounds used to derive the key that wraps the master key. Changing this count changes
   * the derived key, so a master key stored under the old count would no longer decrypt.
   */
  public static final int ANDROID_DEFAULT_PBKDF2_ITER = 1000;


  /**
   * Delegates to createSecurityConfigBeanCustom with a fixed built-in key, so every bean made here
   * shares that key.
   */
  public static SecurityConfigBean createSecurityConfigBean(final String name, final Long nonceValue, final Base64 base64) {

    final long nonce = (null == nonceValue) ?
        System.currentTimeMillis() : nonceValue.longValue();

    final byte[] customKey = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    return createSecurityConfigBeanCustom(name, nonceValue, base64, customKey);
  }


  public static SecurityConfigBean createSecurityConfigBeanCustom(final String name, final Long nonceValue,
      final Base64 base64, final byte[] customKey) {

    // A null nonceValue makes the nonce the current time in milliseconds, captured once. For
    // example, passing 42L makes getNonce return 42 on every call.
    final long nonce = (null == nonceValue) ?
        System.currentTimeMillis() : nonceValue.longValue();

    return new SecurityConfigBean() {

      @Override
      public boolean isEnabled() {
          return true;
      }

      @Override
      public String getName() {
        return name;
      }

      @Override
      public String getAlgo() {
        return CIPHER_AES_ALGO;
      }

      @Override
      public String getMode() {
        return CIPHER_CBC_MODE;
      }

      @Override
      public String getPadding() {
        return CIPHER_PKCS7_PADDING;
      }

      @Override
      public String getRandomAlgo() {
        return RANDOM_SHA1;
      }

      @Override
      public int getKeySize() {
        // Reported in bytes straight from the array. A 32-byte master key gives 32.
        return customKey.length;
      }

      @Override
      public String getCipherKey() {
        // The key leaves the bean only as Base64 text from the supplied codec, and it is
        // re-encoded on each call.
        return base64.encodeToString(customKey);
      }

      @Override
      public String getHashAlgo() {
          return DIGEST_SHA256;
      }


      @Override
      public Long getNonce() {
        return nonce;
      }

      @Override
      public int getPoolSize() {
        // Parses the literal on every call, always giving a pool size of 5.
        return Integer.valueOf("5");
      }

    };

  }

}
