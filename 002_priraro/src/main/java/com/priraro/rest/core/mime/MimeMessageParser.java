package com.priraro.rest.core.mime;

import com.priraro.base64.Base64;
import com.priraro.common.PlatformRuntimeException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *
 * This class will take an inbound MIME message and invoke a MimePartHandler
 * for each part in the message.
 *
 * The boundary dividing parts of the message is "--" followed by
 * MimeMessageBuilder.BOUNDARY_TOKEN, followed by either '\r\n' or '--'
 * (the end of the message).
 *
 * NOTE: THIS CLASS WILL INVOKE MARK ON THE PROVIDED INPUTSTREAM WITH A
 *       READ LIMIT OF 512 BYTES. IN THE CASE THAT THE INPUT STREAM IS NOT
 *       INHERENTLY MARK ENABLED THIS CLASS WILL WRAP THE INPUTSTREAM IN A
 *       BUFFEREDINPUTSTREAM.
 *
 *       READING BEYOND THE END OF THE STREAM WILL LEAD TO AN IOEXCEPTION
 *       FROM THIS CLASS.
 */
public class MimeMessageParser {

  /**
   * After a mark, nextByte allows 513 reads before throwing. Each look-ahead must fit within that.
   */
  private static final int MARK_COUNT = 512;

  InputStream mimeStream;
  MimePartHandler partHandler;
  byte[] boundaryBytes;
  /**
   * Bytes read since the last doMark. A value of -1, set by doReset, turns the limit check off.
   */
  int markCount = 0;
  Base64 base64;

  public MimeMessageParser(InputStream mimeStream, MimePartHandler handler,
      Base64 base64) {
    // Wrapped because the parser depends on mark and reset.
    if (! mimeStream.markSupported()) {
      this.mimeStream = new BufferedInputStream(mimeStream);
    } else {
      this.mimeStream = mimeStream;
    }
    partHandler = handler;
    this.base64 = base64;
  }

  class MimeHeader {

    String key;
    String value;

    public String getKey() {
      return key;
    }

    public String getValue() {
      return value;
    }

    public MimeHeader(String key, String value) {
      this.key = key;
      this.value = value;
    }
  }

  /**
   * For each part, reads headers up to the blank line, buffers the body up to the next boundary
   * and hands it to the handler. It stops at "--BOUNDARY--".
   */
  public void parse() throws IOException {
    String boundaryToken = MimeMessageBuilder.BOUNDARY_TOKEN;
    boundaryBytes = ("--" + boundaryToken).getBytes();

    while (advanceToPart()) {
      MimeHeader mimeHeader = readNextHeader();
      MimePart thisPart = new MimePart(base64);
      boolean isEncoded = false;
      while (mimeHeader != null) {

        // Header names are compared exactly and case-sensitively, matching what MimePart.writePart
        // emits.
        if (mimeHeader.getKey().equals("Content-Type")) {
          thisPart.mediaType(mimeHeader.getValue());
          mimeHeader = readNextHeader();
        } else if (mimeHeader.getKey()
                       .equals("Content-Transfer-Encoding")) {
          if (mimeHeader.getValue()
                  .equals(MimeMessageBuilder.MIME_ENCODING.BASE64.toString())) {
            thisPart.transferEncoding(MimeMessageBuilder.MIME_ENCODING.BASE64);
            isEncoded = true;
            mimeHeader = readNextHeader();
          } else {
            // Only "base64" is accepted. MimePart.writePart leaves this header out for NONE.
            throw new PlatformRuntimeException("Unsupported encoding type"
                                                   + mimeHeader.getValue());
          }
        } else if (mimeHeader.getKey().equals("Content-Id")) {
          thisPart.contentId(mimeHeader.getValue());
          mimeHeader = readNextHeader();
        } else {
          // Ignore any other header
          mimeHeader = readNextHeader();
        }
      }

      // The whole body is held in memory. The boundary is not consumed, so advanceToPart finds it
      // next.
      InputStream partStream = getPartStream();

      if (isEncoded) {
        partHandler.handlePart(thisPart, base64.getInputStream(partStream));
      } else {
        partHandler.handlePart(thisPart, partStream);
      }
    }
  }

  private InputStream getPartStream() throws IOException {

    // Buffer the part contents up to the next boundary
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    // The CRLF that MimePart writes before each boundary is dropped from the end of the buffered
    // body.
    while (! peekBytes(boundaryBytes, false)) {
      baos.write(nextByte());
    }

    byte[] body = baos.toByteArray();
    int length = body.length;
    if (length >= 2 && body[length - 2] == '\r' && body[length - 1] == '\n') {
      length -= 2;
    }
    return new ByteArrayInputStream(body, 0, length);
  }


  private void doMark() {
    markCount = 0;
    mimeStream.mark(MARK_COUNT);
  }

  private void doReset() throws IOException {
    markCount = -1;
    mimeStream.reset();
  }

  /**
   * A line starting with '\r' ends the headers. That '\r' and an immediately following '\n' are
   * consumed.
   */
  private MimeHeader readNextHeader() throws IOException {
    // headerKey is everything to the ':',
    // The header value is everything before the newline

    doMark();
    byte nextByte = nextByte();
    if (nextByte == '\r') {
      doMark();
      if (nextByte() != '\n') {
        doReset();
      }
      return null;
    }

    doReset();
    // For example, "Content-Id: DATA_00001\r\n" gives the key "Content-Id" and the value
    // "DATA_00001". The key is not trimmed.
    String headerKey = tokenize(':', false);
    String headerValue = tokenize('\r', true);

    return new MimeHeader(headerKey, headerValue);
  }

  // Checking the end of a message involves checking for the occurance of '--'
  // after the boundary - to check enough data to see if there is more
  // going to be found we must mark and have enough data to reset to.

  private boolean advanceToPart() throws IOException {
    // Read to and past a boundary - then scan for a newline

    // Look for the boundary token - return is when we find it.
    while (! peekBytes(boundaryBytes, true)) {
      nextByte();
    }

    // After a boundary, "--" ends the message and CRLF starts the headers. Anything else is
    // rewound and handled by finishLine.
    doMark();
    byte nextByte = nextByte();
    byte nextNextByte = nextByte();
    if (nextByte == '-' && nextNextByte == '-') {
      return false;
    } else if (nextByte == '\r' && nextNextByte == '\n') {
      return true;
    } else {
      doReset();
      finishLine();
      return true;
    }
  }

  /**
   * Needs a non-empty array. On a mismatch it rewinds to the mark and returns false. On a match it
   * rewinds only when consume is false.
   */
  boolean peekBytes(byte[] expected, boolean consume)
      throws IOException {
    doMark();
    int i = 0;
    byte nextByte = nextByte();

    do {
      if (expected[i++] != nextByte) {
        mimeStream.reset();
        return false;
      } else if (i == expected.length) {
        if (! consume) {
          mimeStream.reset();
        }
        return true;
      }
      nextByte = nextByte();
    } while (true);
  }

  /**
   * Consumes the bytes and throws PlatformRuntimeException at the first mismatch. Leading spaces
   * are skipped when trim is set.
   */
  void expectBytes(byte[] expected, boolean trim) throws IOException {
    int i = 0;
    byte nextByte = nextByte();

    if (trim) {
      while (nextByte == ' ') {
        nextByte = nextByte();
      }
    }

    do {
      if (expected[i++] != nextByte) {
        throw new PlatformRuntimeException("Unexpected token");
      } else if (i == expected.length) {
        return;
      }
      nextByte = nextByte();
    } while (true);
  }

  /**
   * Skips any run of '\r' and '\n' bytes and stops just before the first other byte.
   */
  void finishLine() throws IOException {
    byte nextByte;

    do {
      doMark();
      nextByte = nextByte();
    } while (nextByte == '\r' || nextByte == '\n');

    doReset();

  }

  /**
   * Scans ahead to the token, rewinds, then reads the bytes before it in one go. Skipped spaces
   * plus the token text must fit within the mark limit.
   */
  String tokenize(char token, boolean trim) throws IOException {

    byte[] toRead;
    int bytesRead, skipCount, readCount;

    doMark();
    byte nextByte = nextByte();
    skipCount = 0;
    readCount = 0;

    if (trim) {
      while (nextByte == ' ') {
        nextByte = nextByte();
        skipCount++;
      }
    }

    while (nextByte != token) {
      nextByte = nextByte();
      readCount++;
    }

    toRead = new byte[readCount];

    doReset();
    mimeStream.skip(skipCount);
    // Relies on the marked bytes still being buffered, so a single read returns them all.
    bytesRead = mimeStream.read(toRead);
    if (bytesRead != toRead.length) {
      throw new AssertionError("we should never read fewer than the expected bytes.");
    }

    mimeStream.skip(1); // Skip the token
    // For a '\r' token, an immediately following '\n' is consumed as well.
    if (token == '\r') {
      // Skip any newline in addition to a carriage return.
      doMark();
      if ((nextByte = nextByte()) != '\n') {
        doReset();
      }
    }

    // Decoded with the platform default charset.
    return new String(toRead);
  }

  private byte nextByte() throws IOException {
    if (markCount != -1 && markCount++ > MARK_COUNT) {
      // We were marked but read beyond the mark.

      throw new IOException("Read past he end of the mark buffer");
    }

    int nextByte = mimeStream.read();
    if (nextByte == -1) {
      throw new IOException("Unexpected end of stream");
    }

    return (byte)nextByte;
  }
}
