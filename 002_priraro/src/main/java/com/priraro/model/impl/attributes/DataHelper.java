package com.priraro.model.impl.attributes;

import com.priraro.attributes.api.Data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helper methods to read the entire contents of a Data.
 *
 */
public class DataHelper {
  /**
   * Reads the stream of toRead to its end in 1024-byte chunks and returns the bytes. The stream is
   * closed afterwards.
   */
  public static byte[] getDataBytes(Data toRead) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try (InputStream readData = toRead.getInputStream()) {
      int bytesRead;
      byte[] buffer = new byte[1024];
      while ((bytesRead = readData.read(buffer)) > 0) {
        baos.write(buffer, 0, bytesRead);
      }
    }
    return baos.toByteArray();
  }

  public static String getDataString(Data toRead) throws IOException {
    // Only an exact "text/plain" mime type is accepted. Bytes are decoded with the platform
    // default charset.
    if (!toRead.getMimeType().equals("text/plain")) {
      throw new IllegalArgumentException("This only works for text base data objects");
    }
    return new String(getDataBytes(toRead));
  }
}
