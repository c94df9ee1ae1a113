package com.priraro.model.api;

import com.priraro.attributes.api.AttributeOrdering;
import com.priraro.attributes.api.ComparisonOperator;

/**
 * Builds a query on one entity type.
 */
public interface ResourceQueryBuilder {

  ResourceQueryBuilder select(String... attributes);

  ResourceQueryBuilder where(String attribute, ComparisonOperator operator, Object value);

  ResourceQueryBuilder orderBy(String attribute, AttributeOrdering.Operator operator);

  ResourceQueryBuilder maxResults(int maxResults);

  ResourceQueryBuilder startPos(int startPos);

  ResourceQueryBuilder pageSize(int pageSize);

  ResourceQuery build();
}
