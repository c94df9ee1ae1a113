/*
 * Collects MIME parts in a FIFO queue and streams them as a multipart/related body delimited by
 * the fixed BOUNDARY token. Callers add parts with addPart, optionally set a content id or
 * encoding on the returned MimePart, then call writeTo once. Each part writes its own delimiter
 * line and headers, and writeTo appends the closing delimiter after the last part.
 */
package com.priraro.rest.core.mime;

import com.priraro.base64.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.Queue;

import javax.ws.rs.core.MediaType;

/**
 *
 * This class provides a simple mechanism for creating and buffering a MIME
 * formatted message.
 *
 * Usage Pattern is:
 *    Call addPart with the MimePartWriter you wish to add.
 *    Call writeTo to write the message to the target stream.
 *
 */
public class MimeMessageBuilder {

  public static final String BOUNDARY_TOKEN = "BOUNDARY";
  public static final String MULTIPART_CONTENT_HEADER =
    "multipart/related; boundary=" + BOUNDARY_TOKEN;
  public static final String MULTIPART_CONTENT_BASE = "multipart/related";

  /**
   * The leading CRLF puts the closing delimiter on its own line after the last body, and the
   * trailing "--" is what MimeMessageParser checks to stop reading parts.
   */
  private static final byte[] MULTIPART_CONTENT_FOOTER =
                              ("\r\n--" + BOUNDARY_TOKEN + "--").getBytes();

  public enum  MIME_ENCODING {
    NONE(0, "none"),
    BASE64(1, "base64");

    private final int id;
    private final String value;

    private MIME_ENCODING(int id, String value) {
      this.id = id;
      this.value = value;
    }

    public int getId() {
      return id;
    }

    @Override
    public String toString() {
      return value;
    }
  }

  private Base64 base64;
  Queue<MimePart> parts = new LinkedList<MimePart>();

  public MimeMessageBuilder(Base64 base64) {
    this.base64 = base64;
  }

  public MimePart addPart(MediaType entityMediaType, MimePartWriter mimePartWriter) {
    return addPart(entityMediaType.toString(), mimePartWriter);
  }

  public MimePart addPart(String entityMediaType, MimePartWriter mimePartWriter) {
    MimePart part = new MimePart(entityMediaType, mimePartWriter, base64);
    parts.add(part);
    return part;
  }

  public void writeTo(OutputStream entityStream) throws IOException {

    MimePart nextPart;

    // poll empties the queue, so the builder is single-use: a second writeTo emits only the
    // footer.
    while ((nextPart = parts.poll())!= null) {
      nextPart.writePart(entityStream);
    }

    entityStream.write(MULTIPART_CONTENT_FOOTER);
    entityStream.flush();
  }

}
