/*
 * Extends the JDK InputStreamReader with a readLine that drops CR and LF characters, and with a
 * running count of read() calls that callers use as an offset into the underlying stream.
 */
package com.priraro.mobileserver.ibinder.restlike.impl;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamReader extends java.io.InputStreamReader {

  long pos;

  public InputStreamReader(final InputStream is) {
    super(is);
  }

  public long getPos() {
    return pos;
  }

  public synchronized String readLine() throws IOException {
    StringBuilder line = new StringBuilder();
    int ch;
    do {
      ch = read();
      // Counted even for the newline and for the -1 at end of input, so after each line the count
      // points past its terminator.
      pos++;
      if (-1 == ch) {
        continue;
      }
      if (0x0A == ch) {
        continue;
      }
      if (0x0D == ch) {
        continue;
      }
      line.append((char) ch);
    } while (-1 != ch && 0x0A != ch);
    return line.toString();
  }

}
