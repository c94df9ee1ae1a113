package com.priraro.base64;

import com.priraro.inject.Contract;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Base64 codec. Plain text is converted to and from bytes with {@link #getCharset()}.
 */
@Contract
public interface Base64 {

  byte[] decode(byte[] base64);

  byte[] decode(String base64);

  String decodeToString(String base64);

  byte[] encode(byte[] binary);

  byte[] encode(String binary);

  String encodeToString(byte[] binary);

  String encodeToString(String binary);

  Charset getCharset();

  /**
   * @return a stream that encodes what is written to it into wrapped; closing it writes the last
   * partial group
   */
  OutputStream getOutputStream(OutputStream wrapped);

  /**
   * @return a stream that decodes what it reads from wrapped
   */
  InputStream getInputStream(InputStream wrapped);
}
