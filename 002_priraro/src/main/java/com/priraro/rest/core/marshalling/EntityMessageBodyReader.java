/*
 * Turns a request body into an entity. It either hands the body straight to a marshaller or, for
 * multipart/related bodies, parses it into MIME parts. In the multipart case, the JSON part is
 * read by the marshaller, which may call registerDataReference to record which container attribute
 * waits for a part with a given id. Each other part is then buffered and stored into that
 * attribute. Because the id-to-attribute map links these two steps, the JSON part has to arrive
 * before the parts it refers to.
 */
package com.priraro.rest.core.marshalling;

import com.priraro.attributes.api.AttributeContainerWriteable;
import com.priraro.attributes.api.AttributeType;
import com.priraro.attributes.api.Data;
import com.priraro.base64.Base64;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReference;
import com.priraro.common.api.Reference;
import com.priraro.model.spi.marshallers.ExtendedMarshaller;
import com.priraro.model.spi.marshallers.Marshaller;
import com.priraro.model.spi.marshallers.common.DataReadHandler;
import com.priraro.rest.core.mime.MimeMessageParser;
import com.priraro.rest.core.mime.MimePart;
import com.priraro.rest.core.mime.MimePartHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class EntityMessageBodyReader {
  protected Marshaller<?> marshaller;
  protected Base64 base64;
  
  public EntityMessageBodyReader(Marshaller<?> marshaller,
                                 Base64 base64) {
    this.marshaller = marshaller;
    this.base64 = base64;
  }

  /**
   * Read data from the specified input stream.
   *
   * @param type the type of object that is to be read.
   * @param mediaType the media type of the entity.
   * @param entityStream the input stream to read the data from.
   * @return the value that was read from the input stream.
   * @throws java.io.IOException if reading the stream fails.
   */
  public Object readFrom(Class<?> type, String mediaType, InputStream entityStream) throws IOException {
    Object object;
    // This is a case-sensitive prefix match on the full media type, so parameters such as a
    // boundary after multipart/related do not stop it.
    if (mediaType.startsWith("multipart/related")) {

      EntityPartHandler partHandler = new EntityPartHandler(type, marshaller, mediaType);

      MimeMessageParser messageParser = new MimeMessageParser(entityStream, partHandler, base64);
      messageParser.parse();

      // The entity is whatever the JSON part produced, and it stays null if no part had subtype
      // json.
      object = partHandler.getEntity();


    } else {
      object = marshaller.read(type, entityStream, mediaType);
    }

    return object;
  }

  /**
   * readFrom creates a new handler for each call; the handler holds the resulting entity and the
   * map from ids to attribute slots.
   */
  static class EntityPartHandler implements MimePartHandler, DataReadHandler {

    Object toReturn = null;
    Class<?> toRead;
    Marshaller<?> marshaller;
    String mediaType;
    HashMap<String, DataPropertyRef> propertyRefHashMap = new HashMap<String, DataPropertyRef>();

    public EntityPartHandler(Class<?> toRead, Marshaller<?> marshallerIn, String mediaType) {
      this.toRead = toRead;
      this.marshaller = marshallerIn;
      this.mediaType = mediaType;
    }

    public Object getEntity() {
      return toReturn;
    }


    @Override
    public void handlePart(final MimePart part, InputStream entityStream) throws IOException {

      String mediaSubType = part.getMediaSubType();
      // Only a part whose subtype is exactly json is read as the entity, and the outer multipart
      // media type, not the part's own, is passed to the marshaller.
      if (mediaSubType.equals("json")) {
        // Only an ExtendedMarshaller receives this handler, in an options map keyed by the
        // DataReadHandler class name. A plain marshaller has no way to register references, so
        // later binary parts find no slot.
        if (ExtendedMarshaller.class.isInstance(marshaller)) {
          DataReadHandler dataReadHandler = this;
          toReturn = ExtendedMarshaller.class.cast(marshaller).read(toRead, entityStream, mediaType,
                                                                                            Collections.singletonMap(DataReadHandler.class.getName(),
                                                                                                                     dataReadHandler));
        } else {
          toReturn = marshaller.read(toRead, entityStream, mediaType);
        }
      } else {
        // Any other part is copied fully into memory in 1 KB chunks.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] byteBuffer = new byte[1024];
        int bytesRead = entityStream.read(byteBuffer);
        while (bytesRead != -1) {
          baos.write(byteBuffer, 0, bytesRead);
          bytesRead = entityStream.read(byteBuffer);
        }
        final byte[] contentBytes = baos.toByteArray();
        // dispose drops the array, after which getInputStream throws IllegalStateException; before
        // that, each call returns a new stream over the same bytes.
        Data dataWrapper = new Data() {
          byte[] bytesReference = contentBytes;

          @Override
          public InputStream getInputStream() {
            if (bytesReference == null) {
              throw new IllegalStateException("data already disposed");
            }
            return new ByteArrayInputStream(bytesReference);
          }

          @Override
          public long getSize() {
            return bytesReference.length;
          }

          @Override
          public void dispose() {
            bytesReference = null;
          }

          @Override
          public String getMimeType() {
            return part.getMediaType();
          }

        };

        // The part's content id must match a resourceId registered while the JSON part was read;
        // otherwise the request fails with PlatformRuntimeException.
        DataPropertyRef dataPropertyRef = propertyRefHashMap.get(part.getContentId());
        if (dataPropertyRef == null) {
          throw new PlatformRuntimeException("missing content part for " + part.getContentId());
        }
        AttributeContainerWriteable attributeContainerWriteable = dataPropertyRef.attributeContainer;
        String propertyName = dataPropertyRef.attributeName;
        AttributeType attributeType = attributeContainerWriteable.getAttributeSchema().getTypeForAttributeName(propertyName);
        // The attribute's declared class decides how the part is stored. For a List, the current
        // list is copied and the Data appended, so several ids bound to one list accumulate. For a
        // Reference, the Data is wrapped in a SimpleReference. Otherwise the Data is set directly.
        if (List.class.isAssignableFrom(attributeType.getActualClass())) {
          List<Data> toUpdate = (List<Data>)attributeContainerWriteable.getValue(propertyName);
          ArrayList<Data> addList = new ArrayList<Data>(toUpdate);
          addList.add(dataWrapper);
          attributeContainerWriteable.setAttribute(propertyName, addList);
        } else if (Reference.class.isAssignableFrom(attributeType.getActualClass())) {
          attributeContainerWriteable.setAttribute(propertyName, new SimpleReference<Data>(dataWrapper));
        } else {
          attributeContainerWriteable.setAttribute(propertyName,dataWrapper);
        }

      }
    }



    @Override
    public void registerDataReference(AttributeContainerWriteable attributeContainer,
                                      String attributeName,
                                      String resourceId) {
      // A repeated resourceId replaces its earlier slot, so only the last registration for that id
      // receives the part.
      this.propertyRefHashMap.put(resourceId, new DataPropertyRef(attributeContainer, attributeName));
    }

    private class DataPropertyRef {
      AttributeContainerWriteable attributeContainer;
      String attributeName;
      DataPropertyRef(AttributeContainerWriteable attributeContainer, String attributeName) {
        this.attributeContainer = attributeContainer;
        this.attributeName = attributeName;
      }
    }
  }


}
