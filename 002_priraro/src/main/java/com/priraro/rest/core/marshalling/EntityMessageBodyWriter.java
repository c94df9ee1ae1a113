package com.priraro.rest.core.marshalling;

import com.priraro.attributes.api.Data;
import com.priraro.base64.Base64;
import com.priraro.controller.marshalling.ControllerParametersEntity;
import com.priraro.model.api.ResourceNode;
import com.priraro.model.spi.marshallers.common.DataWriteHandler;
import com.priraro.model.spi.publishers.ExtendedPublisher;
import com.priraro.model.spi.publishers.Publisher;
import com.priraro.rest.core.mime.MimeMessageBuilder;
import com.priraro.rest.core.mime.MimePart;
import com.priraro.rest.core.mime.MimePartWriter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.MediaType;

/**
 * Writes an entity either straight through the publisher or as a multipart/related message. In the
 * multipart case the entity is the first part, and each data attribute met while it is written
 * becomes a later base64 part.
 */
public class EntityMessageBodyWriter implements DataWriteHandler {

  // Media type of the main entity part when a multipart media type is requested
  private static final String DEFAULT_ENTITY_MEDIA_TYPE = MediaType.APPLICATION_JSON;

  private static final String APPLICATION_OCTETSTREAM
      = MediaType.APPLICATION_OCTET_STREAM;

  protected final Publisher<Object> publisher;
  protected MimeMessageBuilder messageBuilder;
  protected Base64 base64;

  // Counter used to build the content ids of the data parts
  int currentDataId = 1;


  public EntityMessageBodyWriter(Publisher<?> publisher, Base64 base64) {
    this.publisher = (Publisher<Object>) publisher;
    this.base64 = base64;
  }

  public void writeTo(Object toWrite, Class<?> type, String mediaType, OutputStream entityStream)
      throws IOException {

    boolean isMultiPart = false;

    String entityMediaType = mediaType;

    // A new builder for every call. handleDataAttribute adds parts to this field, so it only works
    // while writeTo is running.
    messageBuilder = new MimeMessageBuilder(base64);

    // The check is case-sensitive. Any type beginning with "multipart" makes the entity part JSON.
    if (mediaType.startsWith("multipart")) {

      entityMediaType = DEFAULT_ENTITY_MEDIA_TYPE;
      isMultiPart = true;

    }

    // If anything is uploaded, the first part is the json/xml/whatever for the
    // main entity.  All subsequent parts are named with a particular scheme
    // and are base64 encoded.
    if (! isMultiPart || ! (ResourceNode.class.isAssignableFrom(type) || List.class.isAssignableFrom(type) || ControllerParametersEntity.class.isAssignableFrom(type))) {
      // Not multipart, or not an entity, entity collection or controller parameters - just
      // write through - there is no MIME here
      publisher.write(toWrite, entityStream, mediaType);
      return;
    }

    writeFirstPart(toWrite, entityStream, entityMediaType);
  }

  private void writeFirstPart(final Object toWrite,
      final OutputStream entityStream, final String entityMediaType) throws IOException {

    final String mediaTypeToSend = entityMediaType;
    final DataWriteHandler dataWriteHandler = this;

    // Data parts are queued while this writer runs inside messageBuilder.writeTo. The builder
    // polls its queue until it is empty, so they are still written, after this part.
    messageBuilder.addPart(entityMediaType, new MimePartWriter() {

      @Override
      public void writeContents(OutputStream outputStream) throws IOException {
        // This is the marshalling part of processing
        // Do not close the output stream here
        if (ExtendedPublisher.class.isInstance(EntityMessageBodyWriter.this.publisher)) {
          ExtendedPublisher.class.cast(EntityMessageBodyWriter.this.publisher)
              .write(toWrite, outputStream, mediaTypeToSend, Collections.singletonMap(DataWriteHandler.class.getName(), dataWriteHandler));
        } else {
          EntityMessageBodyWriter.this.publisher.write(toWrite, outputStream, mediaTypeToSend);
        }
        // Flush before the builder writes the next part's boundary and headers.
        outputStream.flush();
      }
    });

    // Create a filter output stream to protect the entityStream from being closed.
    // Then write data to that stream.
    OutputStream wrappedStream = new IgnoreCloseOutputStream(entityStream);
    messageBuilder.writeTo(wrappedStream);
    wrappedStream.flush();
  }

  private void addOneDataPart(MimeMessageBuilder messageBuilder,
      final String contentId, final Data finalData) {

    MimePart partBuilder =
      messageBuilder.addPart(finalData.getMimeType(), new MimePartWriter() {

      @Override
      public void writeContents(OutputStream outputStream) throws IOException {
        // Copies the data in chunks of at most 1024 bytes. The data's input stream is left open
        // here.
        InputStream fromData = finalData.getInputStream();
        byte[] byteBuffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = fromData.read(byteBuffer, 0, 1024)) != -1) {
          outputStream.write(byteBuffer, 0, bytesRead);
        }
      }
    });

    // These must be set before messageBuilder.writeTo reaches this part, because writePart reads
    // them to build the headers.
    partBuilder.contentId(contentId)
          .transferEncoding(MimeMessageBuilder.MIME_ENCODING.BASE64);
  }

  String formatContentId(int id) {
    // For example, 7 gives "DATA_00007". Ids above 99999 simply get more digits.
    return String.format("DATA_%05d", id);
  }

  @Override
  public String handleDataAttribute(Data toWrite) {
    // The counter is never reset, so ids keep rising across writeTo calls on the same instance.
    String contentId = formatContentId(currentDataId++);
    addOneDataPart(messageBuilder, contentId, toWrite);
    return contentId;
  }

  private class IgnoreCloseOutputStream extends FilterOutputStream {

    /**
     * Only flushes, so closing this wrapper leaves the caller's stream open.
     */
    @Override
    public void close() throws IOException {
      flush();
    }

    public IgnoreCloseOutputStream(OutputStream stream) {
      super(stream);
    }
  }

}
