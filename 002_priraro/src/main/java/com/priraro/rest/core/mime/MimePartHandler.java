/*
 * Callback that receives each parsed part's headers and its decoded body stream.
 */
package com.priraro.rest.core.mime;

import java.io.IOException;
import java.io.InputStream;

public interface MimePartHandler {
  public void handlePart(MimePart mimePart, InputStream partStream) throws IOException;
}
