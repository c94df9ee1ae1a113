package com.priraro.base64;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.inject.Singleton;

/**
 * Base64 codec on java.util.Base64, with the alphabet of the Android codec: URL-safe, no line
 * breaks, "=" padding. So data encoded by either decodes with the other.
 */
@Singleton
public class JvmBase64 implements Base64 {

  private final Charset charset = Charset.defaultCharset();

  @Override
  public byte[] decode(byte[] base64) {
    return java.util.Base64.getUrlDecoder().decode(base64);
  }

  @Override
  public byte[] decode(String base64) {
    return decode(base64.getBytes(charset));
  }

  @Override
  public String decodeToString(String base64) {
    return new String(decode(base64), charset);
  }

  @Override
  public byte[] encode(byte[] binary) {
    return java.util.Base64.getUrlEncoder().encode(binary);
  }

  @Override
  public byte[] encode(String binary) {
    return encode(binary.getBytes(charset));
  }

  @Override
  public String encodeToString(byte[] binary) {
    return new String(encode(binary), charset);
  }

  @Override
  public String encodeToString(String binary) {
    return encodeToString(binary.getBytes(charset));
  }

  @Override
  public Charset getCharset() {
    return charset;
  }

  @Override
  public OutputStream getOutputStream(OutputStream wrapped) {
    return java.util.Base64.getUrlEncoder().wrap(wrapped);
  }

  @Override
  public InputStream getInputStream(InputStream wrapped) {
    // Line breaks are skipped, as the Android codec does (MIME parts keep CRLF around the body).
    return java.util.Base64.getUrlDecoder().wrap(new FilterInputStream(wrapped) {
      @Override
      public int read() throws IOException {
        int b;
        do {
          b = super.read();
        } while (b == '\r' || b == '\n');
        return b;
      }

      @Override
      public int read(byte[] buffer, int offset, int length) throws IOException {
        int read;
        int kept;
        do {
          read = super.read(buffer, offset, length);
          kept = 0;
          for (int i = 0; i < read; i++) {
            if (buffer[offset + i] != '\r' && buffer[offset + i] != '\n') {
              buffer[offset + kept++] = buffer[offset + i];
            }
          }
        } while (read > 0 && kept == 0);
        return read == -1 ? -1 : kept;
      }
    });
  }
}
