package com.priraro.rest.core.marshalling;

import com.priraro.attributes.api.AttributeExpression;
import com.priraro.attributes.api.AttributeOrdering;
import com.priraro.common.api.SupportedTargets;
import com.priraro.inject.NamedAlias;
import com.priraro.model.api.ProjectedRelation;
import com.priraro.model.api.ResourceQuery;
import com.priraro.model.spi.marshallers.common.AbstractMarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Singleton;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Writes a query as the body of a posted query (_magnet_queries), as JSON:
 * {"filter":uri,"attributes":[..],"expressions":[{"key":k,"operator":"GREATER_THAN","value":v},..],
 * "orderings":[{"key":k,"operator":"ASCENDING"},..],"relations":[{"name":r,"query":{..}},..],
 * "maxResults":-1,"startPos":0,"pageSize":10}. The filter is absent when the query has none.
 */
@Singleton
@NamedAlias({"json", "application/json"})
@SupportedTargets({
  ResourceQuery.class
})
public class ResourceQueryJsonMarshaller extends AbstractMarshaller<ResourceQuery> {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  @Override
  public void write(ResourceQuery query, OutputStream stream, String mediaType) throws IOException {
    MAPPER.writeValue(stream, toJson(query));
  }

  private static Map<String, Object> toJson(ResourceQuery query) {
    Map<String, Object> json = new LinkedHashMap<String, Object>();
    if (null != query.getFilter()) {
      json.put("filter", query.getFilter().toString());
    }
    json.put("attributes", new ArrayList<String>(query.getAttributes()));
    List<Object> expressions = new ArrayList<Object>();
    for (AttributeExpression e : query.getExpressions()) {
      Map<String, Object> expression = new LinkedHashMap<String, Object>();
      expression.put("key", e.getKey());
      expression.put("operator", e.getOperator().name());
      // numbers and booleans stay as they are; other values go as text, as in a GET query
      Object value = e.getValue();
      expression.put("value", value instanceof Number || value instanceof Boolean || null == value ? value : value.toString());
      expressions.add(expression);
    }
    json.put("expressions", expressions);
    List<Object> orderings = new ArrayList<Object>();
    for (AttributeOrdering o : query.getOrderings()) {
      Map<String, Object> ordering = new LinkedHashMap<String, Object>();
      ordering.put("key", o.getKey());
      ordering.put("operator", o.getOperator().name());
      orderings.add(ordering);
    }
    json.put("orderings", orderings);
    List<Object> relations = new ArrayList<Object>();
    for (ProjectedRelation r : query.getRelations()) {
      Map<String, Object> relation = new LinkedHashMap<String, Object>();
      relation.put("name", r.getName());
      relation.put("query", toJson(r.getQuery()));
      relations.add(relation);
    }
    json.put("relations", relations);
    json.put("maxResults", query.getMaxResults());
    json.put("startPos", query.getStartPos());
    json.put("pageSize", query.getPageSize());
    return json;
  }

  /**
   * Queries are only posted by the client; it never reads one.
   */
  @Override
  public ResourceQuery read(Class<?> type, InputStream stream, String mediaType) throws IOException {
    throw new UnsupportedOperationException("a ResourceQuery is only written");
  }
}
