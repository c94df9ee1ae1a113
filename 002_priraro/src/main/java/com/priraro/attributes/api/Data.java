package com.priraro.attributes.api;

import java.io.IOException;
import java.io.InputStream;

/**
 * A binary or text payload held as an attribute value.
 */
public interface Data {

  InputStream getInputStream() throws IOException;

  /** Size in bytes, or -1 when unknown. */
  long getSize();

  /** Releases what the payload holds; the value is unusable afterwards. */
  void dispose();

  String getMimeType();
}
