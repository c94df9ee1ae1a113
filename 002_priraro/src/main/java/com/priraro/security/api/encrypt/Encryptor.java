package com.priraro.security.api.encrypt;

import com.priraro.inject.Contract;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A named symmetric codec. Text values may be tagged with {@link #getPrefix()}, so encrypted and
 * clear values can be told apart.
 */
@Contract
public interface Encryptor {

  /**
   * @return the name that identifies this encryptor (and its key)
   */
  String getName();

  long getNonce();

  /**
   * @return the tag put before values encoded by the *WithPrefix methods
   */
  String getPrefix();

  /**
   * @return the encrypted bytes, base64 encoded
   */
  String encode(byte[] txt);

  /**
   * @param cipherTxt base64 encoded data from {@link #encode(byte[])}
   * @return the clear text
   */
  String decode(CharSequence cipherTxt);

  /**
   * @return the prefix followed by the encoded text; null for null
   */
  String encodeWithPrefix(String txt);

  /**
   * @return true if the value carries this encryptor's prefix
   */
  boolean isEncodeWithPrefix(String val);

  /**
   * @throws IOException if the value lacks the prefix or cannot be decrypted
   */
  String decodeWithPrefix(String val) throws IOException;

  /**
   * Decodes a value that carries the prefix and returns any other value as is.
   *
   * @param attrDesc what the value is, for the log when it is not encrypted; may be null
   */
  String decodeConditionallyIfPrefix(String attrDesc, String val) throws IOException;

  InputStream decodeStream(InputStream is) throws IOException;

  InputStream decodeWithPrefixStream(InputStream is) throws IOException;

  OutputStream encodeStream(OutputStream os) throws IOException;

  OutputStream encodeWithPrefixStream(OutputStream os) throws IOException;
}
