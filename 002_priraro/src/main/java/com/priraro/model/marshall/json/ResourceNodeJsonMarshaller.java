package com.priraro.model.marshall.json;

import com.priraro.attributes.api.AttributeContainer;
import com.priraro.common.api.SupportedTargets;
import com.priraro.inject.NamedAlias;
import com.priraro.model.api.Resource;
import com.priraro.model.api.ResourceNode;
import com.priraro.model.api.projection.ResourceProjection;
import com.priraro.model.spi.marshallers.ExtendedMarshaller;
import com.priraro.model.spi.marshallers.JsonEventReader;
import com.priraro.model.spi.marshallers.JsonEventWriter;
import com.priraro.model.spi.marshallers.MarshallingException;
import com.priraro.model.spi.marshallers.common.DataReadHandler;
import com.priraro.model.spi.marshallers.common.DataWriteHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.inject.Singleton;

/**
 * Entities and nodes as JSON: one object, led by "magnet-uri", "magnet-type" or
 * "_projection-type", then the attributes and (for entities) the relations.
 */
@Singleton
@SupportedTargets({ResourceNode.class})
@NamedAlias({"json", "application/json"})
public class ResourceNodeJsonMarshaller extends AbstractJsonMarshaller<ResourceNode>
    implements ExtendedMarshaller<ResourceNode> {

  private static final Set<String> MEDIA_TYPES =
      Collections.unmodifiableSet(new HashSet<>(Arrays.asList("json", "application/json")));

  @Override
  public Set<String> getSupportedMediaTypes() {
    return MEDIA_TYPES;
  }

  @Override
  public void write(ResourceNode node, OutputStream stream, String mediaType) throws IOException {
    write(node, stream, mediaType, null);
  }

  @Override
  public void write(ResourceNode node, OutputStream stream, String mediaType, Map<String, Object> context)
      throws IOException {
    JsonEventWriter w = getJsonEventWriter(stream);
    w.setDataHandler(context != null ? (DataWriteHandler) context.get(DataWriteHandler.class.getName()) : null);
    try {
      w.startDocument();
      if (node instanceof Resource) {
        w.writeEntity((Resource) node);
      } else {
        AttributeContainer container = node.getAttributeContainer();
        w.writeField(node instanceof ResourceProjection ? "_projection-type" : "magnet-type",
            container.getAttributeSchema().getType());
        w.writeAttributes(container, container.getAttributeSchema());
      }
      w.finishDocument();
    } catch (MarshallingException e) {
      throw new IOException(e);
    }
  }

  @Override
  public ResourceNode read(Class<?> type, InputStream stream, String mediaType) throws IOException {
    return read(type, stream, mediaType, null);
  }

  @Override
  public ResourceNode read(Class<?> type, InputStream stream, String mediaType, Map<String, Object> context)
      throws IOException {
    JsonEventReader r = getJsonEventReader(stream);
    r.setDataHandler(context != null ? (DataReadHandler) context.get(DataReadHandler.class.getName()) : null);
    try {
      return r.parseEntity(type);
    } catch (MarshallingException e) {
      throw new IOException(e);
    }
  }
}
