/*
 * Feeds each argument's bytes, in order, into one SHA-1 digest and returns it as Base64 text from
 * the injected encoder; handle decides how each argument becomes bytes.
 */
package com.priraro.async.impl;

import com.priraro.attributes.api.Data;
import com.priraro.base64.Base64;
import com.priraro.common.PlatformRuntimeException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Encapsulates a hashing function that provides a single Base64 encoded digest
 * over the string representation of the arguments supplied.
 */
@Singleton
public class Hasher
{
  public static final String HASH_SCHEME = "SHA-1";

  @Inject
  private Base64             base64;

  public String hashOf(Object... data) {
    assert null != data;

    MessageDigest digest = null;

    try {
      digest = MessageDigest.getInstance(HASH_SCHEME);

      for (Object o : data) {
        // A null argument hashes as an empty string, so null and "" give the same digest.
        if (null == o) {
          o = "";
        }

        digest.update(handle(o));
      }

      byte digestBytes[] = digest.digest();
      return base64.encodeToString(digestBytes);
    }
    catch (NoSuchAlgorithmException e) {
      throw new PlatformRuntimeException(e);
    }
  }

  protected byte[] handle(Object o) {
    Class<?> c = o.getClass();

    // String is final, so this matches String alone; its bytes use the platform default charset.
    if (String.class.isAssignableFrom(c)) {
      return String.class.cast(o).getBytes();
    }

    // A Data value is hashed by its toString() text.
    if (Data.class.isAssignableFrom(c)) {
      return Data.class.cast(o).toString().getBytes();
    }

    // only strings and Data are accepted
    throw new UnsupportedOperationException(c.getName());
  }
}
