package com.priraro.rest.core.marshalling;

import com.priraro.common.api.SupportedTargets;
import com.priraro.inject.NamedAlias;
import com.priraro.model.api.Resource;
import com.priraro.model.impl.RestGenericCollection;
import com.priraro.model.spi.marshallers.common.AbstractMarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Singleton;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Reads/writes a page of entity URLs with its paging fields as JSON:
 * {"type":"ENTITY","page":[url,...],"startPos":0,"pageSize":2,"totalSize":5,"nextPageUrl":url,"byValue":false}.
 * The next-page URL names the server's cursor; it is absent on a last page.
 */
@Singleton
@NamedAlias({"json", "application/json"})
@SupportedTargets({
  RestGenericCollection.class
})
public class RestGenericCollectionJsonMarshaller extends
    AbstractMarshaller<RestGenericCollection<URL, Resource>> {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  @Override
  public void write(RestGenericCollection<URL, Resource> collection, OutputStream stream, String mediaType)
      throws IOException {
    Map<String, Object> json = new LinkedHashMap<String, Object>();
    json.put("type", collection.getType().name());
    List<String> page = new ArrayList<String>();
    for (URL url : collection.getPage()) {
      page.add(url.toString());
    }
    json.put("page", page);
    json.put("startPos", collection.getStartPos());
    json.put("pageSize", collection.getPageSize());
    json.put("totalSize", collection.getTotalSize());
    if (null != collection.getNextPageUrl()) {
      json.put("nextPageUrl", collection.getNextPageUrl().toString());
    }
    json.put("byValue", collection.isByValue());
    MAPPER.writeValue(stream, json);
  }

  /**
   * Only pages of URLs (entities not sent by value) are read.
   */
  @Override
  public RestGenericCollection<URL, Resource> read(Class<?> type, InputStream stream, String mediaType)
      throws IOException {
    JsonNode json = MAPPER.readTree(stream);
    if (!"ENTITY".equals(json.path("type").getTextValue()) || json.path("byValue").getBooleanValue()) {
      throw new IOException("only pages of entity URLs are read: " + json);
    }
    List<URL> page = new ArrayList<URL>();
    for (JsonNode url : json.path("page")) {
      page.add(new URL(url.getTextValue()));
    }
    String next = json.path("nextPageUrl").getTextValue();
    return new RestGenericCollection<URL, Resource>(RestGenericCollection.Type.ENTITY, page,
        json.path("startPos").getIntValue(), json.path("pageSize").getIntValue(),
        json.path("totalSize").getIntValue(), null == next ? null : new URL(next), false);
  }
}
