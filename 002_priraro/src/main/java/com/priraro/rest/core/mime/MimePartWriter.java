/*
 * Callback that writes one part's body into the stream MimePart supplies.
 */
package com.priraro.rest.core.mime;

import java.io.IOException;
import java.io.OutputStream;

public interface MimePartWriter {

  public void writeContents(OutputStream outputStream) throws IOException;
}
