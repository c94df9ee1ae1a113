/*
 * Holds one part's media type, transfer encoding, content id and content writer, and renders that
 * part into a multipart body. MimeMessageBuilder creates parts with a writer and calls writePart.
 * MimeMessageParser uses the Base64-only constructor and fills in the headers it reads, so those
 * parts have no writer.
 */
package com.priraro.rest.core.mime;

import com.priraro.base64.Base64;
import com.priraro.rest.core.mime.MimeMessageBuilder.MIME_ENCODING;

import java.io.IOException;
import java.io.OutputStream;

/**
 *
 * Data bucket for all data about a specific mime part.
 * Enables the building of a mime message.
 *
 * NOTE: transferEncoding, contentId and mediaType return 'this' to support
 * chaining.
 */
public class MimePart {

  private String mediaType;
  private MimePartWriter partWriter;
  private MIME_ENCODING transferEncoding = MIME_ENCODING.NONE;
  private String contentId = null;
  private Base64 base64 = null;

  public  MimePart(Base64 base64) {
    this.base64 = base64;
  }

  public MimePart(String mediaType, MimePartWriter partWriter, Base64 base64) {
    this.mediaType = mediaType;
    this.partWriter = partWriter;
    this.base64 = base64;
  }

  public String getMediaType() {
    return mediaType;
  }

  public String getMediaSubType() {
    // Takes the text after the first slash, so "application/json" gives "json". A media type with
    // no slash throws ArrayIndexOutOfBoundsException.
    return mediaType.split("/")[1];
  }

  public MIME_ENCODING getTransferEncoding() {
    return transferEncoding;
  }

  public String getContentId() {
    return contentId;
  }

  public MimePart transferEncoding(MIME_ENCODING encoding) {
    transferEncoding = encoding;
    return this;
  }

  public MimePart contentId(String id) {
    contentId = id;
    return this;
  }

  public MimePart mediaType(String mediaType) {
    this.mediaType = mediaType;
    return this;
  }

  /*
   * Set up the Part headers, then indicate that the partWriter should write the part
   */
  void writePart(OutputStream entityStream) throws IOException {

   // The leading CRLF ends the previous part's body before the delimiter, and the parser strips
   // exactly that CRLF from each buffered body.
   StringBuilder headers = new StringBuilder("\r\n--")
        .append(MimeMessageBuilder.BOUNDARY_TOKEN)
        .append("\r\n").append("Content-Type: ").append(mediaType);

    if (transferEncoding != MimeMessageBuilder.MIME_ENCODING.NONE) {
      headers.append("\r\nContent-Transfer-Encoding: ").append(transferEncoding.toString());
    }

    if (contentId != null) {
      headers.append("\r\nContent-Id: ").append(contentId);
    }

    headers.append("\r\n\r\n");

    entityStream.write(headers.toString().getBytes());

    // Only the body is encoded; the headers written above stay plain.
    if (transferEncoding == MimeMessageBuilder.MIME_ENCODING.BASE64) {
      entityStream = base64.getOutputStream(entityStream);
    }

    partWriter.writeContents(entityStream);
    // Only the encoding wrapper is closed here. The plain branch just flushes, so the stream stays
    // open for later parts and the footer.
    if (transferEncoding == MimeMessageBuilder.MIME_ENCODING.BASE64) {
      entityStream.close();
    } else {
      entityStream.flush();
    }
  }
}
