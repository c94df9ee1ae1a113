package com.priraro.security.api.encrypt.common;

import com.priraro.security.api.encrypt.Encryptor;

import java.io.IOException;

/**
 * Base of encryptors: the prefix handling of text values, on top of {@link #encode(byte[])} and
 * {@link #decode(CharSequence)}. The prefix is the name in braces, e.g. "{Security}".
 */
public abstract class AbstractEncryptor implements Encryptor {

  public String getVersion() {
    return "2.2.1";
  }

  @Override
  public String getPrefix() {
    return "{" + getName() + "}";
  }

  /**
   * The text is turned into bytes with the platform charset, as decode turns them back.
   */
  @Override
  public String encodeWithPrefix(String txt) {
    if (null == txt) {
      return null;
    }
    return getPrefix() + encode(txt.getBytes());
  }

  @Override
  public boolean isEncodeWithPrefix(String val) {
    return (null != val) && val.startsWith(getPrefix());
  }

  @Override
  public String decodeWithPrefix(String val) throws IOException {
    if (!isEncodeWithPrefix(val)) {
      throw new IOException("value is not encoded by " + getPrefix());
    }
    try {
      return decode(val.substring(getPrefix().length()));
    } catch (RuntimeException e) {
      throw new IOException(e);
    }
  }

  @Override
  public String decodeConditionallyIfPrefix(String attrDesc, String val) throws IOException {
    if (isEncodeWithPrefix(val)) {
      return decodeWithPrefix(val);
    }
    if (null != val) {
      logAttributeNotEncrypted(attrDesc);
    }
    return val;
  }

  /**
   * Called when a value expected to be encrypted is in clear text.
   *
   * @param attrDesc what the value is, or null
   */
  protected void logAttributeNotEncrypted(String attrDesc) {
  }
}
